/*
 * Draws the level-select loading screen and the pause screen, and forwards a few key and state
 * events to GameScreen2 and GameScreen3. loadImages must run first: it stores the parent screen
 * and fills the shared static sprite array that paintLevelSelect indexes by position. Each paint
 * of the level-select screen draws a red frame, a row of six tiles, an orange bar, three
 * characters that bounce in turn and a tip text. The tip text goes through the shared
 * GameScreen3.drawer, which is reset on the first painted frame only.
 */
import java.io.IOException;
import app.combat.engine.GraphicsCanvas;
import app.combat.engine.Sprite;
import app.combat.movement.Game;

public class LevelSelectScreen {

    GameScreen2 game;
    int frameCount = 0;
    int yOffset = 0;

    /**
     * The order is fixed because paintLevelSelect picks sprites by index: 0 to 2 are the bouncing
     * characters, 3 and 4 build the tile row, and 6 and 5 are passed to Particles.drawFrame.
     */
    public String[] imageNames = {
        "du",
        "qu",
        "zhong",
        "duqu_jiao",
        "duqu_bian",
        "duqu_lift_up",
        "duqu_lift",
        "duqu_d"};

    /**
     * The array is static, so every instance shares it. Entries whose file failed to load stay
     * null.
     */
    public static Sprite[] images;

    protected void loadImages(GameScreen2 parent) {
        this.game = parent;
        images = new Sprite[this.imageNames.length];
        for (int i = 0; i < this.imageNames.length; i++) {
            try {
                images[i] = Sprite.load(this.imageNames[i] + ".dat");
            } catch (IOException ioe) {
                // A file that fails to load is only logged, and the loop goes on with the next
                // name.
                System.out.println("图片错误跳过");
            }
        }
    }

    protected void releaseImages() {

        // paintLevelSelect indexes this array, so loadImages has to run again before the next
        // paint.
        LevelSelectScreen.images = null;

    }

    protected void onKeyAction(int key, int keyCode) {

        // Only keyCode 0 has any effect. Every other code is ignored here.
        if (keyCode == 0) {
            this.game.resumeIfIdle();
        }

    }

    protected void onKeyPressed(int key, int keyCode) {
    }

    protected void onKeyRepeated(int key, int keyCode) {
    }

    protected void paintLevelSelect(GraphicsCanvas g, int boxWidth, int lineHeight) {
        if (!GameScreen.firstRun) {
            // frameCount is still 0 only before the first increment below, so the drawer is reset
            // once per run of this screen, not on every frame.
            if (frameCount == 0) {
                GameScreen3.drawer.reset();
            }
            frameCount++;

            g.clearScreen(0, 0, 0);
            Particles.drawFrame(g, 0x7d1c1a, 0, 0, Game.width, Game.height, images[6], images[5]);

            // The tiles sit 20 px apart from centerX - 60 to centerX + 40. Slot 0 draws sprite 3
            // with transform 2, slot 5 draws sprite 3 plain, and slots 1 to 4 use sprite 4.
            for (int i = 0; i < 6; i++) {
                if (i == 0) {
                    g.drawSpriteTransformed(images[3], Game.centerX - 60 + i * 20, Game.height - 50, 0, 2);
                } else if (i == 5) {

                    g.drawSprite(images[3], Game.centerX - 60 + i * 20, Game.height - 50, 0);
                } else {
                    g.drawSprite(images[4], Game.centerX - 60 + i * 20, Game.height - 50, 0);

                }

            }
            g.setPenColor(0xffaa00);
            g.fillArea((Game.width - lineHeight) / 2 - 2, Game.height - 45, boxWidth + 3, 3);

            for (int i = 0; i < 3; i++) {

                // One character at a time is lifted 2 px. At frameCount 7, 7 % 5 = 2, so the third
                // is raised. At remainders 3 and 4 none of the three is raised.
                if (frameCount % 5 == i) {
                    yOffset = -2;
                } else {

                    yOffset = 0;
                }

                g.drawSprite(images[i], Game.centerX - 20 + i * 20, Game.height - 60 + yOffset, 3);
            }
            // The tip index is chosen again on every paint by Particles.pick(1, 11), and the text
            // is wrapped to width Game.width - 30.
            GameScreen3.drawer.setText(GameScreen3.tips[Particles.pick(1, 11)], Game.width - 30, 260, false, 0);
            g.setPenColor(0xffffff);
            GameScreen3.drawer.drawAt(g, 20, 45);
        } else {
            // While GameScreen.firstRun is set, the whole screen is filled white and nothing else
            // is drawn.
            g.setPenColor(0xffffff);
            g.fillArea(0, 0, Game.width, Game.height);
        }
    }

    protected void paintPaused(GraphicsCanvas g) {
        g.clearScreen(0, 0, 0);
        g.setPenColor(0xffffff);
        g.drawText("暂停", Game.centerX, 10, 17);
        g.drawText("按任意键恢复", Game.centerX, 35, 17);
    }

    protected void onTick(int ticks) {
         
    }

    protected void setTextColor(int c) {
    }

    protected void paintLeftItem(GraphicsCanvas g, byte menuType, int sx, int sy, int font, int idx) {
        // The value 36 equals Graphics.BOTTOM | Graphics.LEFT, and 40 on the right item equals
        // BOTTOM | RIGHT. This anchors the two labels to the bottom corners.
        g.drawText(GameScreen2.labels[menuType], 5, Game.height - 5, 36);

    }

    protected void paintRightItem(GraphicsCanvas g, byte menuType, int sx, int sy, int font, int idx) {
        g.drawText(GameScreen2.labels[menuType], Game.width - 5, Game.height - 5, 40);

    }

    protected void logDivider() {
        System.out.println("-----------------");
    }

    protected void logWarning() {
        System.out.println("!!!!!!!!!!!!!!!");
    }

    protected void paintOverlay(GraphicsCanvas g) {
        GameScreen3.drawResult(g);

    }

    protected void onStateSwitch(int next) {
    
        GameScreen3.handleKey(next);
    }

}
