/*
 * Drives the game from one thread: a splash phase repaints every 50 ms until paint sees the splash
 * finish, a one-time loading pass builds the font, renderer and game state, and then a fixed-delay
 * loop handles queued input, updates, repaints and ends each frame. Key events arrive on the UI
 * thread and are stored in three fields, then replayed to the game at the start of the next frame.
 * Paint branches on running and loading, so one method draws the splash, the loading text or the
 * game. Calling clearReady ends the loop, after which the game is released and the MIDlet
 * destroyed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;
import app.game.io.Painter;
import app.game.io.TextMetrics;
import app.game.world.GameData;

public class GameCanvas extends Canvas implements Runnable {

    /** 游戏更新主线程 */
    Thread thread = null;
    /** 主循环运行标志：标志画面结束后置位，清除后主循环结束 */
    boolean running = false;
    /** 主Midlet引用 */
    public MainMid midlet;
    /** 游戏主循环 */
    GameStateManager game = new GameStateManager();
    /** 图形上下文 */
    static Graphics graphics;
    /** Sprite专用画布 */
    static Painter renderer;
    /** 字体 */
    static TextMetrics font;
    /** 按下的键值 */
    int holdKey = 125;
    /**
     * 125 is the no-key value for all three key fields; keyPressed sets pressedKey and holdKey,
     * keyReleased sets releasedKey and resets holdKey, and processInput clears the one-shot fields
     * after dispatch.
     */
    int pressedKey = 125;
    int releasedKey = 125;
    /** 目标帧延迟 (ms) */
    int frameMillis = 55;
    /**
     * Time the current frame began; the loop yields until frameMillis have passed since it, so a
     * frame whose work took 20 ms waits about 35 ms more.
     */
    long frameStart;
    /** FPS 统计 */
    long lastFpsTime;
    /**
     * Frames counted since lastFpsTime; once a second has passed, fps takes this value and
     * counting restarts from zero.
     */
    int frameCount;
    int fps;
    /** 加载阶段标志 */
    boolean loading = true;

    /**
     * The game index from GameData, not the raw device code, is what processInput later sends to
     * the game.
     */
    private int mapKey(int key) {
        int code = GameData.indexOfKey(key);
        return code;
    }

    /**
     * Release is dispatched before press, so a key that goes down and up within one frame reaches
     * the game as a release followed by a press.
     */
    private void processInput() {
        if (game != null) {
            // Runs every frame with no new press. holdKey keeps the code while the key stays
            // down and is 125 after keyReleased.
            if (pressedKey == 125) {
                game.handleKeyHold(holdKey);
            }

            if (releasedKey != 125) {
                game.handleKeyRelease(releasedKey);
                releasedKey = 125;
            }

            if (pressedKey != 125) {
                game.handleKey(pressedKey);
                pressedKey = 125;
            }
        }
    }

    /**
     * Only the first call creates the thread, and the key fields are reset so no stale input
     * reaches the first frame.
     */
    protected void start() {
        if (thread == null) {
            holdKey = 125;
            pressedKey = 125;
            releasedKey = 125;
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void keyPressed(int key) {
        // While loading, keys only set choice through the logo screen and are not queued.
        if (loading) {
            // The returned value replaces game.choice, which the loading pass later reads to
            // decide whether music starts on.
            game.choice = MenuScreen.splashScreen.handleKeyInput(key, -6, -7, -5, -5, game.choice);
        } else {
            pressedKey = mapKey(key);
            holdKey = pressedKey;
        }

    }

    protected void keyReleased(int key) {
        releasedKey = mapKey(key);
        holdKey = 125;
    }

    /**
     * The loop stops after its current frame; with loading already false, run then releases the
     * game and destroys the MIDlet.
     */
    protected void clearReady() {
        running = false;
    }

    protected void paint(Graphics g) {
        graphics = g;

        if (running) {
            if (loading) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0xffffff);
                g.drawString("加载中请稍等", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            } else {
                // The screen size is pushed to GameData only when flagged, before the renderer is
                // bound with that size.
                if (GameData.screenChanged) {
                    GameData.setScreenSize(getWidth(), getHeight());
                    GameData.screenChanged = false;
                }

                renderer.bind(g, GameData.screenWidth, GameData.screenHeight);
                renderer.setFont(font);
                game.render(renderer);
                renderer.setColorRgb(0, 0, 255);
                renderer.setColorRgb(255, 255, 255);
            }
        } else {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());

            // Drawing goes straight to the Graphics here, since renderer is first assigned in the
            // loading pass.
            MenuScreen.splashScreen.drawFrame(graphics);

            // Setting running here is what ends the splash wait loop in run.
            if (MenuScreen.splashScreen.finished) {
                running = true;
            }

        }
    }

    public void run() {
        System.out.print("启动剩余内存：" + Runtime.getRuntime().freeMemory());

        // Paint sets running once the logo screen reports finished.
        while (!running && loading) {
            repaintNow();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        while (running) {
            // The first iteration repaints while loading is still true, so the loading text is on
            // screen before the slow setup below; clearing loading then switches paint to the game
            // renderer.
            if (loading) {
                repaintNow();
                loading = false;
                font = new TextMetrics(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                font.measured = true;
                font.computeMetrics(((byte) 16), ((byte) 12), ((byte) 8), ((byte) 20));

                game.init(this);

                renderer = new Painter();
                lastFpsTime = System.currentTimeMillis();

                // MenuScreen.splashScreen can be cleared here: paint and keyPressed use it only before
                // running is set or while loading.
                if (MenuScreen.splashScreen.finished) {
                    MenuScreen.splashScreen.release();
                    MenuScreen.splashScreen = null;
                    game.setState((byte) 2);


                    // Both branches select the same track; choice only decides whether music
                    // starts on.
                    if (game.choice) {
                        MenuScreen.musicOn = true;
                        MusicPlayer.setMusicName("/1.mid");
                    } else {
                        MusicPlayer.setMusicName("/1.mid");
                        MenuScreen.musicOn = false;

                    }

                }
            }
            frameStart = System.currentTimeMillis();
            processInput();
            game.update();
            repaintNow();
            game.endFrame();

            while (System.currentTimeMillis() - frameStart < frameMillis) {
                Thread.yield();
            }

            if (System.currentTimeMillis() - lastFpsTime >= 1000L) {
                fps = frameCount;
                frameCount = 0;
                lastFpsTime = System.currentTimeMillis();
            } else {
                frameCount++;
            }
        }

        // loading is still true only if the main loop never ran, in which case game was never
        // initialised and nothing is released.
        if (!loading) {
            game.release();
            game = null;
            System.out.print("退出剩余内存：" + Runtime.getRuntime().freeMemory());

            try {
                midlet.destroyApp(true);
            } catch (MIDletStateChangeException e) {
                e.printStackTrace();
            }

        }
    }

    protected void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * game is set to null after the loop, but by then running is false, so these guards also keep
     * both callbacks away from the released game.
     */
    protected void hideNotify() {
        if (running) {
            game.suspend();
        }
    }

    protected void showNotify() {
        if (running) {
            game.resumeFromHide();
        }
    }

    public GameCanvas(MainMid midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        
        // Creating the splash here lets paint draw it as soon as the canvas is shown, even before
        // the thread starts.
        MenuScreen.splashScreen = new SplashScreen(240, 320, 0xffffffff, true, true);
    }
}
