import app.combat.movement.Game;
import app.combat.movement.Hud;
import app.combat.movement.MathUtil;
import app.combat.graphics.GraphicsCanvas;
import app.combat.graphics.Sprite;
import java.io.IOException;

/**
 * Fixed pools of 100 particles held in parallel arrays that share one index; loadTiles must run
 * before spawning or drawing.
 */
public class Particles {

    static int GRID_SIZE = 16;
    public static int life[], velX[], velY[], posX[], posY[];
    public static int baseIndex[];
    public static Sprite tiles[];
    public static int slot;
    
    public static int randomRange(int elseValue, int condition) {
        return MathUtil.randomBetween(elseValue, condition);
    }

    public static int abs(int v) {
        return v >= 0 ? v : -v;
    }

    // Draws a number digit by digit from a horizontal strip of digit frames, rightmost digit first.
    static void drawDigits(GraphicsCanvas graphics, Sprite sprite, int numDigits, int width, int xPos, int yPos, int rightAligned, boolean hasDecimal) {
        int powerOfTen = 1;

        int digitValue = 0;
        for (int i = 0; i < rightAligned; i++) {

            // Positions above the value's top digit keep digitValue 0, so hasDecimal pads with
            // leading zeros.
            if (numDigits >= powerOfTen) {
                digitValue = numDigits / powerOfTen % 10;
            }

            if (hasDecimal) {
                graphics.setClip(xPos + (rightAligned - 1 - i) * sprite.getWidth() / width, yPos, sprite.getWidth() / width, sprite.getHeight());
                graphics.drawSprite(sprite, (xPos + (rightAligned - 1 - i) * sprite.getWidth() / width) - (sprite.getWidth() / width * digitValue), yPos, 0);
            } else if (powerOfTen <= numDigits || (numDigits == 0 && i == 0)) {
                // With width 11, each digit is pulled i pixels left, which narrows the spacing.
                if (width == 11) {
                    graphics.setClip((xPos + (rightAligned - 1 - i) * sprite.getWidth() / width) - i, yPos, sprite.getWidth() / width, sprite.getHeight());
                    graphics.drawSprite(sprite, ((xPos + (rightAligned - 1 - i) * sprite.getWidth() / width) - (sprite.getWidth() / width * digitValue)) - i, yPos, 0);
                } else {
                    graphics.setClip(xPos + (rightAligned - 1 - i) * sprite.getWidth() / width, yPos, sprite.getWidth() / width, sprite.getHeight());
                    graphics.drawSprite(sprite, (xPos + (rightAligned - 1 - i) * sprite.getWidth() / width) - (sprite.getWidth() / width * digitValue), yPos, 0);
                }
            }

            powerOfTen *= 10;
            digitValue = 0;
        }

        // Restores the full-screen clip so later drawing is not cut to the last digit.
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    public static void drawFrame(GraphicsCanvas graphics, int color, int x, int y, int width, int height, Sprite cornerSprite, Sprite edgeSprite) {
        // Fills width / 16 - 2 tiles of 16 px, starting one tile in from the left edge.
        for (int i = 0; i < (width / 16) - 2; i++) {
            graphics.drawTransformed(LevelSelectScreen.images[7], x + (i * 16) + 16, y + 16, 36, 0);
            graphics.drawTransformed(LevelSelectScreen.images[7], x + (i * 16) + 16, y + height, 36, 1);
        }

        graphics.setColor(color);
        graphics.fillRect(x + 5, y + 5, width - 18, height - 10);

        for (int i = 0; i < (height / 16) - 2; i++) {
            graphics.drawSprite(cornerSprite, x, y + (i * 16) + 16, 0);
            graphics.drawTransformed(cornerSprite, x + width, y + (i * 16) + 16, 24, 3);
        }

        graphics.drawSprite(edgeSprite, x, y, 0);
        graphics.drawTransformed(edgeSprite, x, y + height, 36, 1);
        graphics.drawTransformed(edgeSprite, x + width, y, 24, 2);
        graphics.drawTransformed(edgeSprite, x + width, y + height, 40, 3);
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    public static void loadTiles() {
        life = new int[100];
        velX = new int[100];
        velY = new int[100];
        posX = new int[100];
        posY = new int[100];
        baseIndex = new int[100];
        tiles = new Sprite[10];

        try {
            // If a load throws, it and the later entries stay null and the error is only printed.
            tiles[0] = Sprite.load("tx30.dat");
            tiles[1] = Sprite.load("tx40.dat");
            tiles[2] = Sprite.load("tx60.dat");
            tiles[3] = Sprite.load("tx80.dat");
            tiles[4] = Sprite.load("tx100.dat");
            tiles[5] = Sprite.load("r20.dat");
            tiles[6] = Sprite.load("r40.dat");
            tiles[7] = Sprite.load("r60.dat");
            tiles[8] = Sprite.load("r80.dat");
            tiles[9] = Sprite.load("r100.dat");

        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
    }

    /**
     * After this, spawnParticles and drawParticles need loadTiles again.
     */
    public static void unloadTiles() {
        life = null;
        velX = null;
        velY = null;
        posX = null;
        posY = null;
        baseIndex = null;
        tiles = null;
    }

    public static void drawParticles(GraphicsCanvas graphics) {
        int maxX = Hud.toScreenX(Game.Grid.getX(2, Game.activeIndex)) - 5;
        int maxY = Hud.toScreenY(Game.Grid.getY(2, Game.activeIndex)) - 10;
        int i;

        for (i = 0; i < 100; i++) {
            if (life[i] > 0) {
                // The decrement comes first, so a particle spawned with life n is drawn n times.
                // The frame stays in its five-frame set only while life / 2 is at most 4.
                life[i]--;

                posX[i] += velX[i];
                posY[i] += velY[i];

                // the frame shrinks as the particle's remaining life runs down
                graphics.drawSprite(tiles[baseIndex[i] + (life[i] / 2)], posX[i], posY[i], 0);
            }
        }
    }

    /**
     * Writes slots slot to slot + count - 1 and overwrites any live particles there. Since slot is
     * below 90 after each call, counts up to 10 stay inside the arrays. For example, slot 85 with
     * count 10 fills 85..94 and resets slot to 0.
     */
    public static void spawnParticles(int tileIndex, int count, int startX, int startY) {
        int i;

        for (i = 0; i < count; i++) {
            // Picks the second set of five frames (tiles 5–9); otherwise the first set (0–4).
            if (tileIndex > 5) {
                baseIndex[slot + i] = 5;
            } else {
                baseIndex[slot + i] = 0;
            }

            life[slot + i] = randomRange(4, 11);
            posX[slot + i] = startX;
            posY[slot + i] = startY;
            velX[slot + i] = MathUtil.random(10);
            velY[slot + i] = MathUtil.random(10);

            // A zero velocity becomes 3 so the particle moves on both axes.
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
