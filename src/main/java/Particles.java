/*
 * Provides drawing helpers for numbers and bordered panels, plus a short-lived particle effect.
 * spawnParticles writes a block of slots at a rotating cursor, and drawParticles, called once per
 * frame, moves, draws and ages every live particle, choosing one of the ten loaded images from its
 * remaining life. Number and panel drawing both narrow or change the clip and finish by restoring
 * it to the full screen size held in GameData. release drops the pools and images so their memory
 * can be reclaimed.
 */
import app.game.io.Painter;
import app.game.io.SpriteSheet;
import app.game.world.GameData;
import app.game.world.MathUtils;
import app.game.world.TileMap;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Fixed pools of 100 particles held in parallel arrays that share one index; loadFrames must run
 * before spawning or drawing.
 */
public class Particles {

    static int GRID_SIZE = 16;
    /**
     * Per-particle state; a particle is live while its frameCounter is above zero, and each draw
     * moves it by its velX and velY.
     */
    public static int frameCounter[], velX[], velY[], posX[], posY[];
    /**
     * First frame of the particle's five-image set, either 0 or 5.
     */
    public static int baseIndex[];
    public static SpriteSheet frames[];
    /**
     * Index where the next spawn starts writing; it wraps to 0 once it reaches 90.
     */
    public static int slot;
    
    public static int randomRange(int min, int max) {
        return MathUtils.randomInRange(min, max);
    }

    public static int abs(int v) {
        return v >= 0 ? v : -v;
    }

    // Draws a number digit by digit from a horizontal strip of digit frames, rightmost digit first.
    static void drawNumber(Painter graphics, SpriteSheet sprite, int value, int xPos, int yPos, int digitCount, int stripFrames, boolean zeroPad) {
        // For value 305, four digits and a 100-pixel strip of 10 frames, each cell is 10 wide: i=0
        // draws 5 at xPos+30 with the strip shifted left 50 so the clip shows frame 5, then 0 at
        // xPos+20 and 3 at xPos+10; at i=3 the power 1000 exceeds 305, so zeroPad draws a 0 at
        // xPos and otherwise nothing is drawn.
        int powerOfTen = 1;

        int digitValue = 0;
        for (int i = 0; i < digitCount; i++) {

            // Positions above the value's top digit keep digitValue 0, so zeroPad pads with
            // leading zeros.
            if (value >= powerOfTen) {
                digitValue = value / powerOfTen % 10;
            }

            if (zeroPad) {
                graphics.setClip(xPos + (digitCount - 1 - i) * sprite.getWidth() / stripFrames, yPos, sprite.getWidth() / stripFrames, sprite.getHeight());
                graphics.drawAt(sprite, (xPos + (digitCount - 1 - i) * sprite.getWidth() / stripFrames) - (sprite.getWidth() / stripFrames * digitValue), yPos, 0);
            } else if (powerOfTen <= value || (value == 0 && i == 0)) {
                // With stripFrames 11, each digit is pulled i pixels left, which narrows the spacing.
                if (stripFrames == 11) {
                    graphics.setClip((xPos + (digitCount - 1 - i) * sprite.getWidth() / stripFrames) - i, yPos, sprite.getWidth() / stripFrames, sprite.getHeight());
                    graphics.drawAt(sprite, ((xPos + (digitCount - 1 - i) * sprite.getWidth() / stripFrames) - (sprite.getWidth() / stripFrames * digitValue)) - i, yPos, 0);
                } else {
                    graphics.setClip(xPos + (digitCount - 1 - i) * sprite.getWidth() / stripFrames, yPos, sprite.getWidth() / stripFrames, sprite.getHeight());
                    graphics.drawAt(sprite, (xPos + (digitCount - 1 - i) * sprite.getWidth() / stripFrames) - (sprite.getWidth() / stripFrames * digitValue), yPos, 0);
                }
            }

            // digitValue is reset each position so a position above the top digit does not reuse
            // the previous digit.
            powerOfTen *= 10;
            digitValue = 0;
        }

        // Restores the full-screen clip that the per-digit clips narrowed.
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
    }

    /**
     * Edges are tiled every 16 pixels, leaving the first and last 16 for corners, which are drawn
     * last with mirror and rotation transforms so one corner image serves all four; for width 64,
     * width/16-2 gives two top tiles at x+16 and x+32. The top and bottom edges use
     * UiHelper.sprites[7], not either sprite argument.
     */
    public static void drawPanel(Painter graphics, int color, int x, int y, int width, int height, SpriteSheet sideSprite, SpriteSheet cornerSprite) {
        for (int i = 0; i < (width / 16) - 2; i++) {
            graphics.drawTileAt(UiHelper.sprites[7], x + (i * 16) + 16, y + 16, Graphics.BOTTOM | Graphics.LEFT, Sprite.TRANS_NONE);
            graphics.drawTileAt(UiHelper.sprites[7], x + (i * 16) + 16, y + height, Graphics.BOTTOM | Graphics.LEFT, Sprite.TRANS_MIRROR_ROT180);
        }

        graphics.setColor(color);
        // The fill is inset 5 pixels from the left and top so the border images cover its edges.
        graphics.fillRect(x + 5, y + 5, width - 18, height - 10);

        for (int i = 0; i < (height / 16) - 2; i++) {
            graphics.drawAt(sideSprite, x, y + (i * 16) + 16, 0);
            graphics.drawTileAt(sideSprite, x + width, y + (i * 16) + 16, Graphics.TOP | Graphics.RIGHT, Sprite.TRANS_ROT180);
        }

        graphics.drawAt(cornerSprite, x, y, 0);
        graphics.drawTileAt(cornerSprite, x, y + height, Graphics.BOTTOM | Graphics.LEFT, Sprite.TRANS_MIRROR_ROT180);
        graphics.drawTileAt(cornerSprite, x + width, y, Graphics.TOP | Graphics.RIGHT, Sprite.TRANS_MIRROR);
        graphics.drawTileAt(cornerSprite, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT, Sprite.TRANS_ROT180);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
    }

    /**
     * Allocates fresh pools, so any live particles are discarded while slot keeps its old value.
     * If a load throws, that image and every later one stay null and the exception is only
     * printed.
     */
    public static void loadFrames() {
        frameCounter = new int[100];
        velX = new int[100];
        velY = new int[100];
        posX = new int[100];
        posY = new int[100];
        baseIndex = new int[100];
        frames = new SpriteSheet[10];

        try {
            frames[0] = SpriteSheet.loadImage("tx30.dat");
            frames[1] = SpriteSheet.loadImage("tx40.dat");
            frames[2] = SpriteSheet.loadImage("tx60.dat");
            frames[3] = SpriteSheet.loadImage("tx80.dat");
            frames[4] = SpriteSheet.loadImage("tx100.dat");
            frames[5] = SpriteSheet.loadImage("r20.dat");
            frames[6] = SpriteSheet.loadImage("r40.dat");
            frames[7] = SpriteSheet.loadImage("r60.dat");
            frames[8] = SpriteSheet.loadImage("r80.dat");
            frames[9] = SpriteSheet.loadImage("r100.dat");

        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
    }

    /**
     * After this, spawnParticles and drawParticles need loadFrames again.
     */
    public static void release() {
        frameCounter = null;
        velX = null;
        velY = null;
        posX = null;
        posY = null;
        baseIndex = null;
        frames = null;
    }

    public static void drawParticles(Painter graphics) {
        int playerScreenX = TileMap.toLocalX(GameData.actors.getPosX(2, GameData.playerIndex)) - 5;
        int playerScreenY = TileMap.toLocalY(GameData.actors.getPosY(2, GameData.playerIndex)) - 10;
        int i;

        // Each call ages every live particle by one, so particle life is counted in calls to this
        // method rather than in time. A particle at 7 drops to 6 and is drawn with frame
        // baseIndex+3; at 1 it drops to 0, is drawn once more with frame baseIndex and is skipped
        // from then on.
        for (i = 0; i < 100; i++) {
            if (frameCounter[i] > 0) {
                frameCounter[i]--;

                // Position is advanced before drawing, so a particle is first shown one velocity
                // step away from where it spawned.
                posX[i] += velX[i];
                posY[i] += velY[i];

                // the frame shrinks as the particle's remaining life runs down
                graphics.drawAt(frames[baseIndex[i] + (frameCounter[i] / 2)], posX[i], posY[i], 0);
            }
        }
    }

    /**
     * Writes count consecutive slots starting at slot, so slot plus count must stay within 100;
     * since slot is below 90 before each call, any count up to 10 fits. For slot 85 and count 8 it
     * fills 85 to 92, slot becomes 93 and wraps to 0, and later spawns overwrite slots from 0
     * whether or not those particles are still live.
     */
    public static void spawnParticles(int variant, int count, int startX, int startY) {
        int i;

        for (i = 0; i < count; i++) {
            // Picks the second set of five frames (frames 5–9); otherwise the first set (0–4).
            if (variant > 5) {
                baseIndex[slot + i] = 5;
            } else {
                baseIndex[slot + i] = 0;
            }

            frameCounter[slot + i] = randomRange(4, 11);
            posX[slot + i] = startX;
            posY[slot + i] = startY;
            velX[slot + i] = MathUtils.randomInt(10);
            velY[slot + i] = MathUtils.randomInt(10);

            // A zero step is replaced by 3 so each particle moves on both axes.
            if (velX[slot + i] == 0) {
                velX[slot + i] = 3;
            }

            if (velY[slot + i] == 0) {
                velY[slot + i] = 3;
            }
        }

        slot += count;

        if (slot >= 90) {
            slot = 0;
        }
    }
}
