/*
 * Runs the front-end menus as a state machine: the byte state picks one draw method in render and
 * one key method in handleKey, and both work on the same fields. init must run before either of
 * them: it loads the UI sheet, sprites, images and string tables and sets the first state, and
 * release drops most of these again. Keys change screens by assigning state, and some paths end by
 * calling host.startGame or ending the midlet. The frame counter, advanced once per render, drives
 * the blinking and sliding, and music goes through MusicPlayer, keyed on the static musicOn flag.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.combat.data.ui.UiSheet;
import app.combat.engine.GraphicsCanvas;
import app.combat.engine.PanelView;
import app.combat.engine.SaveStore;
import app.combat.engine.Sprite;
import app.combat.engine.SpriteDrawer;
import app.combat.movement.Game;

public class GameScreen {
    static LogoScreen util;

    GameScreen2 host;
    Image menuImage;

    /**
     * Current screen code. render and handleKey switch on it, and the numeric value, not the
     * constant name, decides what is shown: 4 draws the menu picture with a blinking prompt, 5 the
     * icon menu strip, 6 the music switch, 12 the continue or new-game choice, 14 the intro slides
     * and 19 the exit dialog. It starts at 4, and init moves it to 5 on every run after the first.
     */
    private byte state = 4;
    private final byte stateSplash = 0;
    private final byte stateMainMenu = 1;
    private final byte stateSound = 2;
    private final byte stateTitle = 3;
    private final byte stateMenuList = 4;
    private final byte stateSoundSettings = 5;
    private final byte stateLoad = 6;
    private final byte stateNewGame = 7;
    private final byte stateScore = 8;
    private final byte stateMoreGames = 9;
    private final byte stateNoArchive = 10;
    private final byte stateAbout = 11;
    private final byte stateConfirm = 12;
    private final byte stateExit = 13;
    private final byte stateNewGameConfirm = 14;
    private final byte stateMenuAction = 15;
    private final byte stateSkipIntro = 16;
    private final byte stateBlank = 17;
    private final byte stateRecommend = 18;
    private final byte stateGame = 19;
    static boolean firstRun = true;

    /**
     * Number of splash layers that updateSplash steps through. It stays 0 until resetLayers sets
     * it to 2, and with 0 the first splash frame leaves at once.
     */
    private byte layerCount = 0;
    private byte[][] layerFlags;

    private String currentText = "";
    private String pendingText = "";


    /**
     * Frames each splash layer is held. tick counts 0..45, so a layer lasts 46 render calls unless
     * a key skips it.
     */
    private final byte frameLimit = 45;
    private int tick = 0;
    private Image moreImage = null;
    /**
     * Shared by two screens: in the splash state it counts layers already shown, and in state 5 it
     * is the highlighted slot, 0..5, of menuItems. updateSplash sets it back to 0 before it hands
     * over.
     */
    private byte menuIndex;
    /**
     * Paged text panel used by both the score screen and the recommend screen. An empty panel is
     * laid out on the next drawScore, and reset empties it again.
     */
    PanelView scoreCounter = new PanelView();
    int stepCount = 0;
    /**
     * Static, so the music choice outlives init and release. restartMusic plays only while it is
     * true.
     */
    public static boolean musicOn = false;
    /**
     * 0 shows the continue or new-game list in state 12, and 1 replaces it with the overwrite
     * warning until the choice is confirmed or dismissed.
     */
    int dialogMode = 0;

    public Sprite[] sprites;
    /**
     * Each entry i is loaded as sprites[i] from name plus ".dat", except index 2, which loads
     * menu.png into menuImage and leaves sprites[2] null. Indexes 17 to 19 are the three intro
     * slides.
     */
    public String[] resourceNames = {
            "sound_0", "sound_1", "menu", "an_0", "an_1", "00", "01", "02", "03", "04", "05", "06", "07", "08",
            "09", "10", "11", "donghua1", "donghua2", "donghua3", "sphinx_0"
    };
    /**
     * Maps a slot on the menu strip to its action code: slot 0 to code 0, slot 1 to code 5, and
     * slots 2 to 5 to codes 1 to 4. keyMenuList switches on the code, and drawMenuList draws
     * sprite 6 plus the code as the slot icon.
     */
    public int[] menuItems;
    /**
     * Counts render calls. Animations sample it as (frame / 2) % 2 or (frame / 4) % 2, so they
     * toggle every 2 or 4 frames.
     */
    public int frame;
    /**
     * Row picked on the state 12 screen, either 0 for continue or 1 for new game. Up and down keys
     * wrap it between the two.
     */
    public int selection;
    public UiSheet uiSheet;
    public boolean ready;


    public int scrollX;
    /**
     * Horizontal position of the current intro slide. It moves by 8 pixels per frame until the
     * slide is in place.
     */
    public int skipX = 0;
    public int animTimer = 0;


    /**
     * Intro slide index 0..2. It chooses sprite 17 + helpPage and the text menuTexts[helpPage].
     */
    public int helpPage;
    /**
     * Frames the finished slide and its text have been shown. The next slide starts after 60.
     */
    public int waitTicks;
    public short[][] menuTexts;
    static short[][] helpTexts;
    /**
     * Set once the current intro slide has reached its resting x. Only then is its text drawn and
     * waitTicks counted.
     */
    public boolean helpDone;
    private byte lastKey;

    /**
     * Loads every resource this screen draws. A failed load is only printed: the UI sheet or a
     * sprite slot is then left unloaded, and later draws that use it will hit it. It has to run
     * again after release before render or handleKey are used.
     */
    protected void init(GameScreen2 midlet) {
        this.host = midlet;

        // Only the first call in the process keeps the default state 4. Later calls select the
        // first track, restart it if music was on and go straight to the menu strip.
        if (firstRun) {
            firstRun = false;
            ready = false;
        } else {

            playMusic("/1.mid");
            restartMusic();
            state = stateSoundSettings;
        }
        stepCount = 0;
        // Slot-to-action table. Slot 1 holds code 5, the one drawn with moreImage instead of a
        // sprite.
        menuItems = new int[6];
        menuItems[0] = 0;
        menuItems[1] = 5;
        menuItems[2] = 1;
        menuItems[3] = 2;
        menuItems[4] = 3;
        menuItems[5] = 4;

        menuIndex = 0;
        selection = 0;

        lastKey = 0;
        try {
            uiSheet = new UiSheet();
            uiSheet.load("ui.dat", "/da/ui.bin");
        } catch (IOException e) {
            System.out.println("在载UI错误");
        }
        // One slot per resource name. Slot 2 stays null because its image goes to menuImage, so no
        // code may draw sprites[2].
        sprites = new Sprite[resourceNames.length];
        for (int i = 0; i < resourceNames.length; i++) {
            try {
                if (i != 2) {
                    sprites[i] = Sprite.load(resourceNames[i] + ".dat");
                } else {
                    menuImage = Image.createImage("/menu.png");
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }

        }

        try {
            moreImage = Image.createImage("/more.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        helpPage = 0;
        waitTicks = 0;
        menuTexts = SpriteDrawer.loadStrings("/menu.str");
        helpTexts = SpriteDrawer.loadStrings("/help.str");
        helpDone = false;
    }

    /**
     * Drops the loaded resources and resets the menu position. It calls uiSheet.release, so
     * uiSheet must still be set, and calling it twice would fail on the null left by the first
     * call.
     */
    protected void release() {
        menuImage = null;
        host = null;
        sprites = null;
        uiSheet.release();
        uiSheet = null;
        menuItems = null;
        frame = 0;
        menuIndex = 0;
        selection = 0;

        menuTexts = null;
    }


    /**
     * Prepares two splash layers with three zeroed flags each. layerCount must be set before the
     * array is sized from it.
     */
    void resetLayers() {
        layerCount = 2;
        layerFlags = new byte[layerCount][3];
        for (int i = 0; i < layerFlags.length; i++) {
            for (int j = 0; j < layerFlags[i].length; j++) {
                layerFlags[i][j] = 0;
            }
        }
    }

    /**
     * Frees the layer table. It does nothing when the table is already null, so it can be called
     * more than once.
     */
    void clearLayers() {
        if (layerFlags != null) {
            for (int i = 0; i < layerFlags.length; i++) {
                if (layerFlags[i] != null) {
                    layerFlags[i] = null;
                }
            }
            layerFlags = null;
        }
    }


    /**
     * Advances the splash one frame. Each layer holds for frameLimit frames, then menuIndex moves
     * on. When menuIndex reaches layerCount, the layers and the shared text drawer are cleared and
     * state 1 follows. For example, with 2 layers the handover comes after about 2 × 46 frames
     * plus one.
     */
    private void updateSplash(GraphicsCanvas g) {
        if (menuIndex >= layerCount) {
            tick = 0;
            menuIndex = 0;
            clearLayers();
            GameScreen3.drawer.clear();
            state = 1;
        } else if (tick < frameLimit) {
            tick = tick + 1;
        } else if (menuIndex < layerCount) {
            tick = 0;
            menuIndex++;
        }
    }

    /**
     * Any key ends the current layer at once. The next updateSplash either starts the following
     * layer or leaves the splash.
     */
    private void handleSplashKey(int key) {
        tick = 0;
        menuIndex++;
    }

    private void drawCopyright(GraphicsCanvas g) {
        g.fillScreen(0, 0, 0);
        g.setRGB(0xff, 0xff, 0xff);
        g.drawString("版权信息", Game.centerX, 10, Graphics.TOP | Graphics.HCENTER);

        GameScreen3.drawer.setText(GameScreen3.texts[28], Game.screenWidth - 30, 310, false, 0);
        g.setColor(0xffffff);
        GameScreen3.drawer.draw(g, 20, 45);

        host.drawSoftKeys(g, (byte) 0, (byte) 5, 0, 0, Game.screenWidth, Game.screenHeight);
    }


    /**
     * State 1 keys: key 12 goes on to state 3, and key 13 quits through the host.
     */
    private void keyMain(int key) {
        if (key == 12) {
            state = stateTitle;
        } else if (key == 13) {
            host.quit();
        }
    }

    /**
     * Draws sprites 0 and 1 stacked at the centre, the second 5 pixels below the height of the
     * first. These are the two choices of the music prompt that keyTitle answers.
     */
    private void drawMainMenu(GraphicsCanvas g) {
        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        g.drawSprite(sprites[0], Game.centerX, Game.centerY, Graphics.HCENTER | Graphics.VCENTER);
        g.drawSprite(sprites[1], Game.centerX, Game.centerY + sprites[0].getHeight() + 5, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0xffffff);
        host.drawSoftKeys(g, (byte) 2, (byte) 3, 0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Answers the music prompt. Both keys select the first track and move to state 4, but only key
     * 12 turns music on and starts it looping.
     */
    private void keyTitle(int key) {
        if (key == 12) {
            state = stateMenuList;
            musicOn = true;
            MusicPlayer.setMusicName("/1.mid");
            MusicPlayer.playMusic(true, 50);
        } else if (key == 13) {
            state = stateMenuList;
            MusicPlayer.setMusicName("/1.mid");
            musicOn = false;
        }
    }

    /**
     * Draws nothing, and on the second call moves to the music prompt. stepCount is 0 after init,
     * so state 3 lasts exactly two frames, and the shared titleData is released on the way out.
     */
    private void drawTitle(GraphicsCanvas g) {
        if (stepCount >= 1) {
            state = stateSound;
            if (GameMenuScreen.titleData != null) {
                GameMenuScreen.titleData = null;
            }
        }
        stepCount++;
    }

    private void keyNone(int key) {
    }

    /**
     * Shows the menu picture with a prompt blinking between sprites 3 and 4 every 2 frames, 30
     * pixels above the bottom edge.
     */
    private void drawBlank(GraphicsCanvas g) {
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(0xffffff);
        GameCanvas.graphics.drawImage(menuImage, Game.centerX, Game.centerY, Graphics.HCENTER | Graphics.VCENTER);
        g.drawSprite(sprites[3 + (frame / 2) % 2], Game.centerX, Game.screenHeight - 30, Graphics.TOP | Graphics.HCENTER);
    }


    /**
     * Any key leaves the state 4 picture for the menu strip.
     */
    private void handleKeyState(int key) {
        state = stateSoundSettings;
    }

    /**
     * Draws the six menu slots in a row, 25 pixels apart from centerX - 90, so slot 5 starts at
     * centerX + 35. The highlighted slot is raised by 15 or 16 pixels, alternating every 4 frames,
     * and two bobbing arrow icons, one mirrored, frame the row.
     */
    private void drawMenuList(GraphicsCanvas g) {
        int x0 = 0;
        int y0 = 0;
        int z0 = 0;
        int spread = 90;
        int unused = 0;
        int spreadAdjust = 15;

        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(0xffffff);
        GameCanvas.graphics.drawImage(menuImage, Game.centerX, Game.centerY, Graphics.HCENTER | Graphics.VCENTER);

        for (int index = 0; index < menuItems.length; index++) {
            int lift;
            if (menuIndex == index) {
                lift = 15 + ((frame / 4) % 2);
            } else {
                lift = 0;
            }
            g.drawSprite(sprites[15], Game.centerX - spread + index * 25, Game.screenHeight - 90 - lift, 0);

            // Slot 1 holds code 5, so it takes moreImage. Code 5 plus 6 would otherwise point at
            // sprite 11.
            if (index == 1) {   //第2项使用单独的图片
                GameCanvas.graphics.drawImage(moreImage, Game.centerX - spread + 5 + index * 25, Game.screenHeight - 85 - lift, 0);
            } else {
                g.drawSprite(sprites[6 + menuItems[index]], Game.centerX - spread + 5 + index * 25, Game.screenHeight - 85 - lift, 0);
            }
        }

        g.drawFrame(uiSheet.getIcons(), 30, Game.centerX - spread + ((frame / 4) % 2) - 10, Game.screenHeight - 60, 0);
        g.drawFrameTransformed(uiSheet.getIcons(), 30, Game.centerX + spread - ((frame / 4) % 2) - spreadAdjust, Game.screenHeight - 60, 0, 2);
    }

    /**
     * Menu strip keys: key 2 and key 3 move the highlight and wrap, and keys 12, 18 and 4 run the
     * action coded for the highlighted slot. Codes 2 and 3 clear the shared text drawer first, so
     * their paged screens start empty.
     */
    private void keyMenuList(int key) {
        if (key == 2) {
            menuIndex--;
            // Wrap on the way down: from slot 0 the byte becomes -1 and is replaced by 5.
            menuIndex = (byte) (menuIndex < 0 ? menuItems.length - 1 : menuIndex);
        } else if (key == 3) {
            menuIndex++;
            // Wrap on the way up: from slot 5 it becomes 6 and is replaced by 0.
            menuIndex = (byte) (menuIndex > menuItems.length - 1 ? 0 : menuIndex);
        } else if (key == 12 || key == 18 || key == 4) {
            System.out.println("menuData[mMenuIndex]" + menuItems[menuIndex]);
            switch (menuItems[menuIndex]) {
                case 0:
                    state = 12;
                    break;
                case 1:
                    state = 6;
                    break;
                case 2:
                    GameScreen3.drawer.clear();
                    state = 7;
                    break;
                case 3:
                    GameScreen3.drawer.clear();
                    state = 8;
                    break;
                case 4:
                    state = 19;
                    break;
                // Code 5 sends a platform request and then ends the midlet. The catch ends it as
                // well, so the midlet closes even when the request throws.
                case 5:
                    try {
                        host.host.midlet.platformRequest("      ");
                        host.host.midlet.notifyDestroyed();
                    } catch (Exception e) {
                        host.host.midlet.notifyDestroyed();
                        e.printStackTrace();
                    }

                    break;
                case 8:
                    state = 18;
                    break;
            }
        }

    }

    /**
     * Music switch screen on a framed background. The centre shows one of two labels depending on
     * musicOn, and the corners show the two soft-key labels.
     */
    private void drawSoundSettings(GraphicsCanvas g) {
        int width = Game.screenWidth;
        int height = Game.screenHeight;
        int x0 = 0;
        int y0 = 0;


        g.setColor(0x75A9);
        g.fillRect(0, 0, width, height);
        Particles.drawFrame(g, 0x7D1C1A, 0, 0, Game.screenWidth, Game.screenHeight, LevelSelectScreen.images[6], LevelSelectScreen.images[5]);
        g.setColor(0xffffff);
        if (musicOn) {
            g.drawString("开", Game.screenWidth / 2 - 10, Game.screenHeight / 2, 0);
        } else {
            g.drawString("关", Game.screenWidth / 2 - 10, Game.screenHeight / 2, 0);
        }
        g.setColor(0xFFFFFF);
        g.drawString("返回", Game.screenWidth - 5, Game.screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
        g.drawString("确定", 5, Game.screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM);

    }

    /**
     * Key 12 flips musicOn and stops or starts the player to match. Key 13 goes back to the menu
     * strip. Errors from the player are printed and the flag keeps its new value.
     */
    private void keySoundSettings(int key) {
        try {
            if (key == 12) {
                if (musicOn) {
                    musicOn = false;
                    MusicPlayer.stopMusic();
                    MusicPlayer.stopPlayer();

                } else {
                    musicOn = true;
                    MusicPlayer.playMusic(true, 50);
                }
            } else if (key == 13) {
                state = 5;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Help screen: lays out helpTexts[0] for the text drawer and draws its current page. Two
     * glyphs near the bottom centre come from helpTexts entries that the drawer picks as its
     * previous and next arrows.
     */
    private void drawLoadScreen(GraphicsCanvas g) {
        int width = Game.screenWidth;
        int height = Game.screenHeight;
        int x0 = 0;
        int y0 = 0;

        g.setColor(0x75A9);
        g.fillRect(0, 0, width, height);
        uiSheet.drawScreen(g, 19, null, x0, y0);

        g.setColor(0xffffff);


        // The text is laid out again on every frame with the same width and height. Paging keys
        // move only the drawer's page, which is kept between frames.
        GameScreen3.drawer.setText(helpTexts[0], Game.screenWidth - 30, 260, false, 0);

        GameScreen3.drawer.draw(g, 20, 45);
        GameScreen3.drawer.drawText(g, helpTexts[GameScreen3.drawer.prevArrowIndex()], Game.centerX - 10, Game.screenHeight - 10, Graphics.HCENTER | Graphics.VCENTER);
        GameScreen3.drawer.drawText(g, helpTexts[GameScreen3.drawer.nextArrowIndex()], Game.centerX + 10, Game.screenHeight - 10, Graphics.HCENTER | Graphics.VCENTER);

    }

    /**
     * Keys 14 and 0 page back, keys 15 and 1 page forward, and key 13 returns to the menu strip.
     */
    private void keyLoadScreen(int key) {
        if (key == 14 || key == 0) {
            GameScreen3.drawer.prevPage();
        } else if (key == 15 || key == 1) {
            GameScreen3.drawer.nextPage();
        } else if (key == 13) {
            state = stateSoundSettings;
        }
    }


    /**
     * Score screen. An empty panel is filled from GameMenuScreen.gameInfo inside a 15-pixel
     * margin, and that frame draws only the page numbers. Later frames draw the panel at (15, 40).
     */
    private void drawScore(GraphicsCanvas g) {
        int width = Game.screenWidth;
        int height = Game.screenHeight;
        int x0 = 0;
        int y0 = 0;

        int margin = 15;

        int bottom = 40;

        uiSheet.drawScreen(g, 20, null, x0, y0);
        g.setColor(0xffffff);
        if (scoreCounter.isEmpty()) {
            scoreCounter.setText(GameMenuScreen.gameInfo, Game.screenWidth - margin * 2, Game.screenHeight - bottom - 30, false, 0);
        } else {
            scoreCounter.draw(g, margin, bottom);
        }

        // The page total sits right of centre and the current page left of centre, 30 pixels
        // apart, so together they read as current page then total.
        g.drawString(scoreCounter.pageCount() + "", Game.screenWidth / 2 + 15, Game.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(scoreCounter.currentPage() + "", Game.screenWidth / 2 - 15, Game.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Key 13 also resets the panel, so the next visit lays the text out again. Key 12 does
     * nothing.
     */
    private void keyScore(int key) {

        if (key == 12) {
        } else if (key == 13) {
            state = stateSoundSettings;
            scoreCounter.reset();
        } else if (key == 0 || key == 14) {
            scoreCounter.prevPage();
        } else if (key == 1 || key == 15) {
            scoreCounter.nextPage();
        }

    }

    private void drawMoreGames(GraphicsCanvas g) {
        g.fillScreen(0, 0, 0);
        g.setRGB(0xff, 0xff, 0xff);
        g.drawString("更多游戏", Game.screenWidth / 2, 5, Graphics.TOP | Graphics.HCENTER);
        g.drawString("请访问：" + GameMenuScreen.dataFields[1], Game.screenWidth / 2, Game.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        g.drawLine(Game.screenWidth / 2 - 40, 30, Game.screenWidth / 2 + 40, 30);
        host.drawSoftKeys(g, (byte) 0, (byte) 1, 0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Key 12 requests GameMenuScreen.label from the platform and then ends the midlet whether or
     * not the request failed. Key 13 returns to the menu strip.
     */
    private void keyMoreGames(int key) {
        if (key == 12) {
            try {
                host.host.midlet.platformRequest(GameMenuScreen.label);
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
            host.host.midlet.notifyDestroyed();
        } else if (key == 13) {
            state = stateSoundSettings;
        }
    }

    private void drawNoArchive(GraphicsCanvas g) {
        g.fillScreen(0, 0, 0);
        g.setRGB(0xff, 0xff, 0xff);
        Particles.drawFrame(g, 0x7D1C1A, 0, 0, Game.screenWidth, Game.screenHeight, LevelSelectScreen.images[6], LevelSelectScreen.images[5]);
        g.setColor(0xffffff);
        g.drawString("无存档", Game.centerX, Game.centerY - 10, Graphics.TOP | Graphics.HCENTER);
        g.drawString("请返回菜单开始新游戏", Game.centerX, Game.centerY + 10, Graphics.TOP | Graphics.HCENTER);

        host.drawSoftKeys(g, (byte) -1, (byte) 1, 0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Only key 13 leaves the no-save notice, and it goes back to the state 12 choice.
     */
    private void keyNoArchive(int key) {
        if (key == 13) {
            state = stateConfirm;
        }
    }

    /**
     * Draws a quit prompt over a fixed 240 by 320 black area. keyAbout handles its keys.
     */
    private void drawExitConfirm(GraphicsCanvas g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setRGB(0xff, 0xff, 0xff);

        g.drawString("是否退出", Game.centerX - 30, 160, 0);
        host.drawSoftKeys(g, (byte) 0, (byte) 1, 0, 0, Game.screenWidth, Game.screenHeight);
    }

    private void keyAbout(int key) {
        if (key == 12) {
            host.quit();
        } else if (key == 13) {
            state = stateSoundSettings;
        }
    }

    /**
     * State 12 screen. dialogMode 0 draws UI screen 18 with two arrows at y 90 + selection × 37,
     * so row 1 sits at y 127. dialogMode 1 draws the overwrite warning and its two soft-key labels
     * instead.
     */
    private void drawNewGameConfirm(GraphicsCanvas g) {
        int width = Game.screenWidth;
        int height = Game.screenHeight;
        int x0 = 0;
        int y0 = 0;

        g.setColor(0x75A9);
        g.fillRect(0, 0, width, height);
        if (dialogMode == 0) {
            uiSheet.drawScreen(g, 18, null, x0, y0);

            g.drawFrame(uiSheet.getIcons(), 30, x0 + (frame / 2) % 2 + 200, y0 + 90 + selection * 37, 0);
            g.drawFrameTransformed(uiSheet.getIcons(), 30, x0 - (frame / 2) % 2 + 30, y0 + 90 + selection * 37, 0, 2);
        } else {
            g.setColor(0x75A9);
            g.fillRect(0, 0, width, height);
            g.setColor(0xffffff);
            g.drawString("新建游戏将", width / 2, height / 2 - 15, Graphics.TOP | Graphics.HCENTER);
            g.drawString("会覆盖进度", width / 2, height / 2 + 15, Graphics.TOP | Graphics.HCENTER);

            g.drawString("确定", 5, height - 5, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("返回", width - 5, height - 5, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Continue or new game. Continue needs a save with Flags.savePrefix and starts the game in
     * restarting mode, and without one it shows the no-save notice. New game with a save first
     * opens the warning, and a second confirm starts the intro. New game without a save starts the
     * intro at once. Starting the intro sets state 14, lays out slide helpPage and switches to the
     * second track.
     */
    private void keyMenuAction(int key) {

        if (key == 12 || key == 18 || key == 4) {
            if (selection == 0) {
                if (SaveStore.exists(Flags.savePrefix)) {
                    GameScreen3.restarting = true;
                    GameScreen3.drawer.clear();
                    host.startGame();
                    GameScreen3.soundOn = true;
                } else {
                    state = stateNoArchive;
                }
            } else {
                if (SaveStore.exists(Flags.savePrefix)) {
                    // First confirm only raises the warning. The intro starts on the next confirm
                    // while dialogMode is 1.
                    if (dialogMode == 0) {
                        dialogMode = 1;
                    } else if (dialogMode == 1) {
                        GameScreen3.restarting = false;
                        GameScreen3.soundOn = false;
                        state = stateNewGameConfirm;
                        startTransition();
                        playMusic("/2.mid");
                        restartMusic();
                        dialogMode = 0;
                    }

                } else {
                    GameScreen3.restarting = false;
                    GameScreen3.soundOn = false;
                    state = stateNewGameConfirm;
                    startTransition();
                    playMusic("/2.mid");
                    restartMusic();
                }
            }
        } else if (key == 14 || key == 0) {
            selection = selection - 1;
            selection = selection < 0 ? 1 : selection;
        } else if (key == 15 || key == 1) {
            selection = selection + 1;
            selection = selection > 1 ? 0 : selection;
        } else if (key == 13) {
            // Back closes the warning first, and only a second press leaves for the menu strip.
            if (dialogMode == 1) {
                dialogMode = 0;
            } else {
                state = stateSoundSettings;
            }
        }

    }


    /**
     * Plays the intro slides. Each slide moves 8 pixels per frame toward x 0: slides 0 and 2 from
     * the left and slide 1 from the right. For example, a slide 100 pixels wide starts at -100 and
     * steps to -4, then 4, where it stops because 4 is no longer below 0. Then its text shows for
     * 60 frames before the next slide, and after slide 2 the game starts.
     */
    private void drawSkipIntro(GraphicsCanvas g) {
        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

        g.drawSprite(sprites[17 + helpPage], skipX, 0, 0);

        g.setColor(0xFFFFFF);
        g.drawString("跳过", Game.screenWidth, Game.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

        if ((helpPage == 0) || (helpPage == 2)) {
            // Stops at the first x that is not negative, which may pass 0 by up to 7 pixels.
            if (skipX < 0) {
                skipX += 8;
            } else {
                helpDone = true;
            }
        } else if (helpPage == 1) {
            if (skipX > 0) {
                skipX -= 8;
            } else {
                helpDone = true;
            }
        }

        if (helpDone) {
            g.setColor(0xFFFFFF);
            GameScreen3.drawer.draw(g, 20, Game.centerY);
            if (waitTicks < 60) {
                waitTicks++;
            } else {
                // startTransition resets helpDone and waitTicks and places the next slide, so the
                // count starts again for it.
                if (helpPage < 2) {
                    helpPage++;
                    startTransition();
                } else {
                    GameScreen3.drawer.clear();
                    host.startGame();
                }
            }
        }
    }

    /**
     * Only Game.fireKey skips the intro. It clears the shared text drawer before the game starts,
     * the same as the natural end of the intro.
     */
    private void keySkip(int key) {
        if (key == Game.fireKey) {
            GameScreen3.drawer.clear();
            host.startGame();
        }
    }

    private void drawBlankOverlay(GraphicsCanvas g) {


    }

    private void keyBlankAction(int key) {
    }

    public void drawOverlay(GraphicsCanvas g) {

    }

    public void drawRecommend(GraphicsCanvas g) {
        int panelX = 15;
        int panelY = 105;
        Particles.drawFrame(g, 0x7D1C1A, 0, 0, Game.screenWidth, Game.screenHeight, LevelSelectScreen.images[6], LevelSelectScreen.images[5]);
        g.setColor(0xffff00);
        g.drawString("推荐游戏", Game.centerX, 10, Graphics.TOP | Graphics.HCENTER);
        g.drawFrame(uiSheet.getIcons(), 13, Game.screenWidth - 5, Game.screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
        scoreCounter.draw(g, panelX, panelY);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.drawString("↑↓", Game.screenWidth / 2, Game.screenHeight - 2,
                Graphics.HCENTER | Graphics.BOTTOM);

    }


    /**
     * Hands the key to the handler for the current state. States 13 and 16 ignore keys, and states
     * 17, 18 and 19 are handled inline.
     */
    protected void handleKey(int key) {
        switch (state) {
            case stateSplash:
                handleSplashKey(key);
                break;
            case stateMainMenu:
                keyMain(key);
                break;
            case stateSound:
                keyTitle(key);
                break;
            case stateTitle:
                keyNone(key);
                break;
            case stateMenuList:
                handleKeyState(key);
                break;
            case stateSoundSettings:
                keyMenuList(key);
                break;
            case stateLoad:
                keySoundSettings(key);
                break;
            case stateNewGame:
                keyLoadScreen(key);
                break;
            case stateScore:
                keyScore(key);
                break;
            case stateMoreGames:
                keyMoreGames(key);
                break;
            case stateNoArchive:
                keyNoArchive(key);
                break;
            case stateAbout:
                keyAbout(key);
                break;
            case stateConfirm:
                keyMenuAction(key);
                break;
            case stateExit:
                keyBlankAction(key);
                break;

            case stateNewGameConfirm:
                keySkip(key);
                break;
            case stateSkipIntro:
                break;
            case stateBlank:
                if (key == 12) {
                } else if (key == 13) {
                    state = stateSoundSettings;
                }
                break;
            case stateRecommend:
                if (key == 12) {
                } else if (key == 13) {
                    state = stateSoundSettings;
                    scoreCounter.reset();
                } else if (key == 0 || key == 1 || key == 14 || key == 15) {
                    // Paging keys only reset the panel in this state.
                    scoreCounter.reset();
                }
                break;
            case stateGame:

                // The result from LogoScreen is read together with LogoScreen.exitMode. Result 0
                // in mode 0 goes back to the menu strip, result 1 in mode 1 or result 2 in mode 2
                // ends the midlet, and result 1 in mode 2 returns to the menu strip with the mode
                // cleared. Any other pair keeps this state.
                int result = LogoScreen.handleExitKey(key, 12, 13, 4, 18, host.host.midlet);
                if (result == 0 && LogoScreen.exitMode == 0) {
                    state = stateSoundSettings;
                } else if (result == 1 && LogoScreen.exitMode == 1) {
                    host.host.midlet.notifyDestroyed();
                } else if (result == 1 && LogoScreen.exitMode == 2) {
                    state = 5;
                    LogoScreen.exitMode = 0;
                } else if (result == 2 && LogoScreen.exitMode == 2) {
                    host.host.midlet.notifyDestroyed();
                }
                break;
        }

    }

    /**
     * Draws the current state, and for states 0, 3 and 14 also advances their logic, so those
     * screens step once per render call.
     */
    protected void render(GraphicsCanvas g) {
        switch (state) {
            case stateSplash:
                updateSplash(g);
                break;
            case stateMainMenu:
                drawCopyright(g);
                break;
            case stateSound:
                drawMainMenu(g);
                break;
            case stateTitle:
                drawTitle(g);
                break;
            case stateMenuList:
                drawBlank(g);
                break;
            case stateSoundSettings:
                drawMenuList(g);
                break;
            case stateLoad:
                drawSoundSettings(g);
                break;
            case stateNewGame:
                drawLoadScreen(g);
                break;
            case stateScore:
                drawScore(g);
                break;
            case stateMoreGames:
                drawMoreGames(g);
                break;
            case stateNoArchive:
                drawNoArchive(g);
                break;
            case stateAbout:
                drawExitConfirm(g);
                break;
            case stateConfirm:
                drawNewGameConfirm(g);
                break;
            case stateExit:
                drawBlankOverlay(g);
                break;
            case stateNewGameConfirm:
                drawSkipIntro(g);
                break;
            case stateBlank:
                drawOverlay(g);
                break;
            case stateRecommend:
                drawRecommend(g);
                break;
            case stateGame:
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                LogoScreen.paintExitDialog(GameCanvas.graphics);
                break;
        }
        // Counted after every render, even in states that draw nothing, so blink phases keep
        // moving.
        frame++;
    }

    /**
     * Starts intro slide helpPage: clears the ready flag and wait count, puts the slide just off
     * screen on the side it enters from, and lays out menuTexts[helpPage] in a width of screen
     * width minus 40. helpPage must already be the slide to show. init sets it to 0 and
     * drawSkipIntro advances it.
     */
    public void startTransition() {
        helpDone = false;
        waitTicks = 0;
        if (helpPage == 0 || helpPage == 2) {
            skipX = 0 - sprites[17 + helpPage].getWidth();
        } else {
            skipX = Game.screenWidth;
        }
        GameScreen3.drawer.clear();
        GameScreen3.drawer.setText(menuTexts[helpPage], Game.screenWidth - 40, 50, true, -2);
    }


    /**
     * Only selects the track, and any error is ignored. restartMusic is what starts playback.
     */
    static void playMusic(String m) {
        try {
            MusicPlayer.setMusicName(m);

        } catch (Exception e) {
        }
    }


    /**
     * Starts the selected track looping only while musicOn is set. Errors are ignored.
     */
    static void restartMusic() {
        if (musicOn) {
            try {
                System.out.println("111111111111111111111111111");
                MusicPlayer.playMusic(true, 50);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops the track and the player without touching musicOn. Errors are ignored.
     */
    public static void stopMusic() {

        try {
            MusicPlayer.stopMusic();
            MusicPlayer.stopPlayer();

        } catch (Exception e) {
        }
    }

}
