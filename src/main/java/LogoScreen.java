/*
 * Runs the opening logo sequence and the exit dialogs for a MIDlet. paint moves through three
 * states: logo with star rating, then a still intro, then a stepped animation driven by
 * levelLayout. frameTick counts paints, and the state changes when it passes a threshold. In state
 * 0 with backEnabled set, the screen waits for a soft key instead. handleSoftKey then calls
 * setPlaying, which starts or stops the MIDI player and moves to state 1. The static dialog
 * painters and key handlers share screenWidth, screenHeight, confirmOnLeft, exitMode and
 * backImage, so the constructor must run before they are used.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class LogoScreen {

    /**
     * Indices used elsewhere: 0 is the intro background, 1 and 2 are empty and filled stars, 3 is
     * the rating label, 8 to 11 are the sound prompt and its soft-key labels, and 3 to 7 are
     * animation pieces.
     */
    Image[] logoImages;//背景的很多块图片
    Image logoGame;//游戏logo图片
    Image logoCompany;//公司logo图片
    Image logoSound;//SP logo图片
    /**
     * These are static so the static dialog methods can lay themselves out from the size the
     * constructor stored.
     */
    static int screenWidth;//屏幕宽度
    static int screenHeight;//屏幕高度

    /**
     * Holds the number of filled stars out of five. -1 hides the stars and centres the label image
     * alone.
     */
    byte starCount;//星星的数量

    byte state = 0;//logo显示的状态，0=SHOW_LOGO,1=SHOW_COMPANY,2=SHOW_LEVEL
    int frameTick = 0;//用于控制logo显示的帧数
    byte levelIndex = 0;//当前段落logo
    int animTick = 0;//动画行走的数据
    final static int SHOW_LOGO = 0;//显示logo的代码
    final static int SHOW_LEVEL = 2;//显示走步动画
    static boolean confirmOnLeft = true;//确认按键放在左边的变量
    /**
     * Set once the sound prompt is shown. handleSoftKey ignores keys until then.
     */
    boolean exitReady = false;//是否已经显示玩游戏界面
    /**
     * Set near the end of the animation in state 2 and not read in this class.
     */
    boolean levelDone = false;//走步动画是否完成
    /**
     * When true, state 0 stops after 15 frames and shows the sound prompt instead of moving on by
     * itself.
     */
    boolean backEnabled = false;//是否显示按键确认提示
    Player player = null;

    static Image backImage;//退出界面的背景图片
    //每一段行走时选哪个小块图片组合而成
    int[][][] levelLayout = {
        {{3, 14, 81}, {4, 66, 87}},
        {{3, 14, 91}, {4, 66, 97}},
        {{-1}},
        {{5, 64, 68}},
        {{-1}},
        {{5, 64, 68}, {6, 114, 73}},
        {{6, 10, 73}, {7, 114, 73}},
        {{7, 10, 73}, {6, 114, 73}, {5, 64, 68}},
        {{6, 10, 73}, {7, 114, 73}},
        {{3, 64, 95}, {5, 115, 70}},
        {{3, 64, 81}, {5, 12, 70}},
        {{3, 64, 81}, {5, 115, 70}},
        {{3, 64, 81}, {30, 12, 90}},
        {{3, 64, 81}, {30, 12, 81}, {5, 115, 70}},
        {{3, 64, 81}, {30, 12, 81}, {31, 115, 90}},
        {{3, 64, 81}, {30, 12, 81}, {31, 115, 81}}};

    final static int EXIT_CONFIRM = 0;//确认退出
    final static int EXIT_SURE = 1;//推荐游戏频道
    final static int VISIT_PAGE = 2;//确认访问游戏频道
    /**
     * exitMode is static, so the dialog stage persists across calls. EXIT_CONFIRM leads to
     * EXIT_SURE; VISIT_PAGE changes the text and the return value of handleExitKey.
     */
    static int exitMode = EXIT_CONFIRM; //退出时，出现界面的模式
    /**
     * Guards handleSoftKey so only the first matching key press changes the music or the state.
     */
    boolean actionFired = false;//记录按键相关的事件，防止多次触发

    public LogoScreen(int holegram, int playSound, int musicCount, boolean confirmLeft, boolean isQuality) {

        screenWidth = holegram;
        screenHeight = playSound;
        System.out.println("height" + screenHeight);
        this.starCount = (byte) musicCount;
        LogoScreen.confirmOnLeft = confirmLeft;
        this.backEnabled = isQuality;
        // The loop below loads files 0.png to 11.png. One failure skips the remaining loads in
        // this block, leaving later images null.
        logoImages = new Image[12];

        try {
            for (int i = 0; i < logoImages.length; i++) {
                logoImages[i] = Image.createImage("/logo/" + i + ".png");
            }
            logoGame = Image.createImage("/logo/GameLogo.png");
            logoCompany = Image.createImage("/logo/CPLogo.png");
            logoSound = Image.createImage("/logo/SPLogo.png");


        } catch (Exception e) {
            System.out.println("ShowLogo Load Image Error");
        }


        try {
            player = Manager.createPlayer("".getClass().getResourceAsStream("/logo/sound1.mid"), "audio/midi");
            // The player is only realized here. Playback starts in setPlaying, and the volume is
            // set to 50 on the 0 to 100 scale of VolumeControl.
            player.realize();
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(50);
        } catch (Exception e1) {
            System.out.println("ShowLogo Load mid Error");
        }
    }

    /**
     * 清空图片、动画、音频等资源，其中player需要进行显示stop、close的操作
     */
    public void release() {
        if (logoImages != null) {
            for (int i = 0; i < logoImages.length; i++) {
                logoImages[i] = null;
            }
            logoImages = null;
        }
        logoGame = null;
        logoCompany = null;
        logoSound = null;
        levelLayout = null;
        if (player != null) {
            try {
                // stop can throw MediaException. It is caught here so close and the null
                // assignment still run.
                player.stop();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
            player.close();
            player = null;
        }
    }

    public void paint(Graphics g) {
        switch (state) {
            case SHOW_LOGO:
                paintLogo(g);
                break;
            case 1:
                paintIntro(g);
                break;
            case SHOW_LEVEL:
                paintLevels(g);
                break;

        }

        // frameTick counts up after every state's paint. The state painters test it and set it
        // back to 0 when they change state.
        frameTick++;
    }

    //绘制游戏logo和星级
    private void paintLogo(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Block height is the logo plus a 10 px gap plus the label image. pEx centres that block,
        // less half the logo height, vertically.
        int oringe = logoGame.getHeight() + 10 + logoImages[3].getHeight(); //数字空间+数字的高度+数字上下间距

        int pEx = (screenHeight - oringe - logoGame.getHeight() / 2) / 2;
        //绘制游戏logo

        g.drawImage(logoGame, screenWidth / 2, pEx, Graphics.TOP | Graphics.HCENTER);

        // Row width is the label, a 3 px gap, then five stars each followed by 1 px. pStarX
        // centres that row.
        int oringeWidth = logoImages[3].getWidth() + 3 + logoImages[1].getWidth() * 5 + 5;//数字宽度+3px间距+整个数字块宽度+数字块间距
        int pStarX = (screenWidth - oringeWidth) / 2;//星星起点位置X

        if (starCount != -1) {
            for (int i = 0; i < 5; i++) {
                // With starCount 3, slots 0 to 2 draw the filled star (image 2) and slots 3 and 4
                // the empty one (image 1).
                if (i < starCount) {
                    g.drawImage(logoImages[2], pStarX + logoImages[3].getWidth() + 3 + i * logoImages[1].getWidth() + i, pEx + logoGame.getHeight() + 20, Graphics.TOP | Graphics.LEFT);

                } else {
                    g.drawImage(logoImages[1], pStarX + logoImages[3].getWidth() + 3 + i * logoImages[1].getWidth() + i, pEx + logoGame.getHeight() + 20, Graphics.TOP | Graphics.LEFT);
                }

            }
            g.drawImage(logoImages[3], pStarX, pEx + logoGame.getHeight() + 10, Graphics.TOP | Graphics.LEFT);
        } else {
            //绘制数字图片
            g.drawImage(logoImages[3], screenWidth / 2, pEx + logoGame.getHeight() + 10, Graphics.TOP | Graphics.HCENTER);
        }
        // After 16 paints, either move to the intro or show the prompt. The prompt is redrawn
        // every frame until setPlaying changes the state.
        if (frameTick > 15) {

            if (!backEnabled) {
                state = 1;
                frameTick = 0;
            } else {
                exitReady = true;
                g.drawImage(logoImages[8], screenWidth / 2, screenHeight - logoImages[10].getHeight() - 5 - logoImages[9].getHeight() - logoImages[8].getHeight(), Graphics.TOP | Graphics.HCENTER);
                // One tile more than screenWidth / tileWidth is drawn, so a partial tile covers
                // the right edge.
                for (int i = 0; i < (screenWidth / logoImages[9].getWidth()) + 1; i++) {
                    g.drawImage(logoImages[9], i * logoImages[9].getWidth(), screenHeight - logoImages[10].getHeight() - 4 - logoImages[9].getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                // The two soft-key labels swap sides with confirmOnLeft, in the same way the key
                // handlers swap the key codes.
                if (confirmOnLeft) {
                    g.drawImage(logoImages[10], 2, screenHeight - logoImages[10].getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(logoImages[11], screenWidth - logoImages[11].getWidth() - 2, screenHeight - logoImages[11].getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(logoImages[11], 2, screenHeight - logoImages[11].getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(logoImages[10], screenWidth - logoImages[10].getWidth() - 2, screenHeight - logoImages[10].getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }

    //绘制过渡画面
    private void paintIntro(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int pX = (screenWidth - logoImages[0].getWidth()) / 2;
        int pY = (screenHeight - logoImages[0].getHeight()) / 2;

        g.drawImage(logoImages[0], pX, pY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(logoImages[3], pX + 14, pY + 81, Graphics.TOP | Graphics.LEFT);
        g.drawImage(logoImages[4], pX + logoImages[3].getWidth() + 18, pY + 87, Graphics.TOP | Graphics.LEFT);

        // After 16 paints the intro gives way to the animation, with frameTick reset so state 2
        // counts from zero.
        if (frameTick > 15) {
            state = SHOW_LEVEL;
            frameTick = 0;
        }
    }

    //绘制显示走步
    private void paintLevels(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int pX = (screenWidth - logoImages[0].getWidth()) / 2;
        int pY = (screenHeight - logoImages[0].getHeight()) / 2;
        //绘制公用背景图片
        g.drawImage(logoImages[0], pX, pY, Graphics.TOP | Graphics.LEFT);

        // Every entry of the current row is drawn at the background origin plus its offsets.
        for (int i = 0; i < levelLayout[levelIndex].length; i++) {
            if (levelLayout[levelIndex][i][0] != -1) {
                if (levelLayout[levelIndex][i][0] == 30) {
                    g.drawImage(logoCompany, pX + levelLayout[levelIndex][i][1], pY + levelLayout[levelIndex][i][2], Graphics.TOP | Graphics.LEFT);
                } else if (levelLayout[levelIndex][i][0] == 31) {
                    g.drawImage(logoSound, pX + levelLayout[levelIndex][i][1], pY + levelLayout[levelIndex][i][2], Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(logoImages[levelLayout[levelIndex][i][0]], pX + levelLayout[levelIndex][i][1], pY + levelLayout[levelIndex][i][2], Graphics.TOP | Graphics.LEFT);
                }

            }

        }
        //每两帧前进一段
        animTick++;
        // levelIndex advances on every second paint.
        if (animTick % 2 == 0) {

            // The increment is clamped to the last row, so with 16 rows the index stops at 15
            // after 30 paints of this state.
            levelIndex = ++levelIndex > levelLayout.length - 1 ? (byte) (levelLayout.length - 1) : levelIndex;

            // At index 15 the row holds three entries, so 15 > 2 holds. levelDone is then set once
            // frameTick passes 60, that is on the 62nd paint of this state.
            if (levelIndex > levelLayout[levelIndex].length - 1) {
                if (frameTick > 60) {
                    levelDone = true;
                }


            }

        }
    }

    public void setPlaying(boolean play) {
        // This acts only while the logo is showing. Later calls neither restart nor stop the
        // music.
        if (state == 0) {
            this.state = 1;
            this.frameTick = 0;
            try {
                if (play && player != null) {

                    player.start();
                } else if (player != null) {

                    player.stop();
                }
            } catch (MediaException me) {
                me.printStackTrace();
            }
        }
    }

    /**
     * 显示是否访问确认弹出框
     */
    public static void paintVisitConfirm(Graphics g) {
        // The clip is reset so the dialog covers the whole screen whatever clip the caller left.
        g.setClip(0, 0, screenWidth, screenHeight);
        //背景
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        //文字
        g.setColor(0xffffff);
        g.drawString("你确定要访问", screenWidth / 2, screenHeight / 2 - 25, Graphics.HCENTER | Graphics.TOP);
        g.drawString("游戏频道并退", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
        g.drawString("出游戏吗？", screenWidth / 2, screenHeight / 2 + 25, Graphics.HCENTER | Graphics.TOP);
        //底部
        if (LogoScreen.confirmOnLeft) {
            g.drawString("确认", 2, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
            g.drawString("返回", screenWidth - 2 - g.getFont().stringWidth("返回"), screenHeight - 25, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString("返回", 2, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
            g.drawString("确认", screenWidth - 2 - g.getFont().stringWidth("确认"), screenHeight - 25, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 显示退出对话框
     */
    public static void paintExitDialog(Graphics g) {
        if (exitMode == EXIT_CONFIRM) {
            //黑背景
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            //文字
            g.setColor(0xffffff);
            g.drawString("确认退出", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
            if (confirmOnLeft) {
                g.setColor(0x6da82f);
                g.drawString("否", 2, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xff0000);
                g.drawString("是", screenWidth - 2 - g.getFont().stringWidth("返"), screenHeight - 25, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0xff0000);
                g.drawString("是", 2, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x6da82f);
                g.drawString("否", screenWidth - 2 - g.getFont().stringWidth("确"), screenHeight - 25, Graphics.TOP | Graphics.LEFT);
            }
        } else {

            // The background is loaded lazily and cached in the static field. The key handlers
            // null it when the dialog closes.
            if (backImage == null) {
                try {
                    backImage = Image.createImage("/logo/back.png");
                } catch (Exception e) {
                    System.out.println("DrawExit Load Image Error");
                }
            }
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(backImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            if (exitMode == VISIT_PAGE) {
                //显示文字
                g.setColor(0xffffff);
                g.drawString("确认访问游", screenWidth / 2, screenHeight / 2 - 25, Graphics.HCENTER | Graphics.TOP);
                g.drawString("戏频道并退", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                g.drawString("出游戏", screenWidth / 2, screenHeight / 2 + 25, Graphics.HCENTER | Graphics.TOP);
                //显示底部
                if (!confirmOnLeft) {
                    g.drawString("否", 2, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
                    g.drawString("是", screenWidth - 2 - g.getFont().stringWidth("退"), screenHeight - 25, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("是", 2, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
                    g.drawString("否", screenWidth - 2 - g.getFont().stringWidth("确"), screenHeight - 25, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                //显示文字
                g.setColor(0xffffff);
                g.drawString("更多精彩游戏", screenWidth / 2, screenHeight / 2 - 25, Graphics.HCENTER | Graphics.TOP);
                g.drawString("尽在游戏频道", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                g.drawString("    ", screenWidth / 2, screenHeight / 2 + 25, Graphics.HCENTER | Graphics.TOP);
                //显示底部
                if (confirmOnLeft) {
                    g.setColor(0xff0000);
                    g.drawString("确认", 2, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0x6da82f);
                    g.drawString("退出", screenWidth - 2 - g.getFont().stringWidth("退出"), screenHeight - 25, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0x6da82f);
                    g.drawString("退出", 2, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xff0000);
                    g.drawString("确认", screenWidth - 2 - g.getFont().stringWidth("确认"), screenHeight - 25, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * 退出键监听
     */
    public static int handleExitKey(int keyCode, int kLeftCode, int kRightCode, int kUpCode, int kDownCode, MIDlet midlet) {
        // After this swap, kLeftCode is the key on the side confirmOnLeft names. Only the local
        // copies change, not the caller's values.
        if (!confirmOnLeft) {
            //如果确认在右边，交换左右两个按键值
            int temp = kLeftCode;
            kLeftCode = kRightCode;
            kRightCode = temp;
        }
        // Return values: 0 closes the first dialog, -1 means no decision yet (including the move
        // to EXIT_SURE), 1 or VISIT_PAGE means the second stage ended.
        if (exitMode == EXIT_CONFIRM) {
            if (keyCode == kLeftCode) {
                backImage = null;
                return 0;
            } else if (keyCode == kRightCode) {
                exitMode = EXIT_SURE;
            }
        } else {
            if (keyCode == kLeftCode) {
                try {
                    // If platformRequest throws, the MIDlet is destroyed and the method still
                    // returns as if the request had been made.
                    midlet.platformRequest("  ");
                } catch (Exception e) {
                    midlet.notifyDestroyed();
                    e.printStackTrace();
                }

                return exitMode == VISIT_PAGE ? VISIT_PAGE : 1;
            } else if (keyCode == kRightCode) {
                backImage = null;
                return 1;
            }
        }
        return -1;
    }

    /**
     * 出现确认对话框，对键盘上的按键进行监听
     */
    public static int checkExitKey(int keyCode, int kLeftCode, int kRightCode, int kUpCode, int kDownCode, MIDlet midlet) {
        if (!confirmOnLeft) {
            //如果确认在右边，交换左右两个按键值
            int temp = kLeftCode;
            kLeftCode = kRightCode;
            kRightCode = temp;
        }
        // Up and down count the same as the confirm key: 1 for those, 0 for the other soft key, -1
        // for anything else.
        if (keyCode == kLeftCode || keyCode == kDownCode || keyCode == kUpCode) {
            return 1;
        } else if (keyCode == kRightCode) {
            return 0;
        }
        return -1;
    }

    /**
     * 对软键盘按键事件进行监听
     */
    public boolean handleSoftKey(int keyCode, int kLeftCode, int kRightCode, int kUpCode, int kDownCode, boolean bFeeGameOK) {
        // After the first accepted key, or before the prompt shows, bFeeGameOK is returned
        // unchanged.
        if (!actionFired) {
            if (!confirmOnLeft) {
                //如果确认在右边，交换左右两个按键值
                int temp = kLeftCode;
                kLeftCode = kRightCode;
                kRightCode = temp;
            }
            if (exitReady) {
                if (keyCode == kLeftCode || keyCode == kDownCode || keyCode == kUpCode) {
                    actionFired = true;
                    // The confirm side, or up or down, starts the music and reports true. The
                    // other soft key stops it and reports false.
                    setPlaying(true);
                    bFeeGameOK = true;
                } else if (keyCode == kRightCode) {
                    actionFired = true;
                    setPlaying(false);
                    bFeeGameOK = false;
                }
            }
        }
        return bFeeGameOK;
    }
}
