import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;
import app.combat.movement.Game;
import app.combat.graphics.GraphicsCanvas;
import app.combat.graphics.Panel;

/**
 * Shows the logo screen until it finishes, then runs input, update and paint on its own thread.
 */
public class GameCanvas extends Canvas implements Runnable {

    /** 游戏更新主线程 */
    Thread thread = null;
    /** 游戏资源加载完成状态 */
    static boolean ready = false;
    /** 主Midlet引用 */
    public MainMid midlet;
    /** 游戏主循环 */
    GameScreen2 game = new GameScreen2();
    /** 图形上下文 */
    static Graphics graphics;
    /** Sprite专用画布 */
    static GraphicsCanvas renderer;
    /** 字体 */
    static Panel panel;
    /** 按下的键值 */
    int pendingKey = 125;
    /**
     * 125 marks "no key" in all three key fields.
     */
    int heldKey = 125;
    int releasedKey = 125;
    /** 目标帧延迟 (ms) */
    int frameMillis = 55;
    long frameStart;
    /** FPS 统计 */
    long lastFpsTime;
    int frameCount;
    int fps;
    /** 加载阶段标志 */
    boolean loading = true;

    private int mapKey(int key) {
        int code = Game.mapKeyCode(key);
        return code;
    }

    private void processInput() {
        if (game != null) {
            // Runs every frame with no new press. pendingKey keeps the code while the key stays
            // down and is 125 after keyReleased.
            if (heldKey == 125) {
                game.handleKeyRelease(pendingKey);
            }

            // Each release and each press is delivered once and then cleared. If both land in one
            // frame, the release goes first.
            if (releasedKey != 125) {
                game.handleKeyRepeat(releasedKey);
                releasedKey = 125;
            }

            if (heldKey != 125) {
                game.handleKeyPress(heldKey);
                heldKey = 125;
            }
        }
    }

    protected void start() {
        if (thread == null) {
            pendingKey = 125;
            heldKey = 125;
            releasedKey = 125;
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void keyPressed(int key) {
        // While loading, keys only toggle soundEnabled through the logo screen and are not queued.
        if (loading) {
            game.soundEnabled = GameScreen.util.handleSoftKey(key, -6, -7, -5, -5, game.soundEnabled);
        } else {
            heldKey = mapKey(key);
            pendingKey = heldKey;
        }

    }

    protected void keyReleased(int key) {
        releasedKey = mapKey(key);
        pendingKey = 125;
    }

    protected void clearReady() {
        ready = false;
    }

    protected void paint(Graphics g) {
        graphics = g;

        if (ready) {
            if (loading) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0xffffff);
                g.drawString("加载中请稍等", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            } else {
                // The new size is applied before drawing, on the paint thread.
                if (Game.sizeChanged) {
                    Game.setScreenSize(getWidth(), getHeight());
                    Game.sizeChanged = false;
                }

                renderer.begin(g, Game.screenWidth, Game.screenHeight);
                renderer.setPanel(panel);
                game.draw(renderer);
                renderer.setRgb(0, 0, 255);
                renderer.setRgb(255, 255, 255);
            }
        } else {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());

            GameScreen.util.paint(graphics);

            if (GameScreen.util.levelDone) {
                ready = true;
            }

        }
    }

    public void run() {
        System.out.print("启动剩余内存：" + Runtime.getRuntime().freeMemory());

        // Paint sets ready once the logo screen reports levelDone.
        while (!ready && loading) {
            repaintNow();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        while (ready) {
            if (loading) {
                // Painting while loading is still true shows the wait text during the setup below.
                repaintNow();
                loading = false;
                panel = new Panel(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                panel.enabled = true;
                panel.setMargins(((byte) 16), ((byte) 12), ((byte) 8), ((byte) 20));

                game.initialize(this);

                renderer = new GraphicsCanvas();
                lastFpsTime = System.currentTimeMillis();

                // GameScreen.util can be cleared here: paint and keyPressed use it only before
                // ready or while loading.
                if (GameScreen.util.levelDone) {
                    GameScreen.util.release();
                    GameScreen.util = null;
                    game.setState((byte) 2);


                    if (game.soundEnabled) {
                        GameScreen.musicOn = true;
                        MusicPlayer.setMusicName("/1.mid");
                    } else {
                        MusicPlayer.setMusicName("/1.mid");
                        GameScreen.musicOn = false;

                    }

                }
            }
            frameStart = System.currentTimeMillis();
            processInput();
            game.updateFrame();
            repaintNow();
            game.handlePointerRelease();

            // Busy-yields until 55 ms have passed, capping the loop near 18 frames a second.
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

        // The game is released only after the main loop has run. The loop ends when clearReady
        // runs.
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
        // serviceRepaints blocks until paint finishes, so updates and drawing never overlap.
        repaint();
        serviceRepaints();
    }

    protected void hideNotify() {
        if (ready) {
            game.suspendGame();
        }
    }

    protected void showNotify() {
        if (ready) {
            game.restoreGame();
        }
    }

    public GameCanvas(MainMid midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        
        GameScreen.util = new LogoScreen(240, 320, 0xffffffff, true, true);
    }
}
