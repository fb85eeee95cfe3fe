package app.game.world;

import app.game.io.DataReader;
import java.io.IOException;

/**
 * Pool of sprite definitions and the placed instances that use them.
 */
public class SpriteStore {

    /** All loaded sprite definitions. */
    protected static SpriteInfo[] sprites;

    /** Placed instances, grouped in rows. */
    protected static SpriteInstance[][] instances;

    /** Reserve space for all sprite definitions. */
    public static void allocateSprites(int count) {
        sprites = new SpriteInfo[count];
    }

    /** Reserve space for the instance rows (no instances exist yet). */
    public static void allocateInstances(int capacity) {
        instances = new SpriteInstance[capacity][];
    }

    /** Read one sprite definition from data reader. */
    public static void loadSprite(int type, DataReader dr) throws IOException {
        sprites[type] = new SpriteInfo();
        SpriteInfo info = sprites[type];
        info.idleFrame = dr.readByte();
        info.walkFrame = dr.readByte();
        info.alertFrame = dr.readByte();
        // One byte between pivotY and hitX is read and not kept.
        dr.readByte();
        info.backFrame = dr.readByte();
        info.stepMode = dr.readByte();
        info.sightX = dr.readShort();
        info.sightY = dr.readShort();
        info.sightWidth = dr.readShort();
        info.sightHeight = dr.readShort();
        info.minWait = dr.readByte();
        info.maxWait = dr.readByte();
        // Three shorts (six bytes) after auxSecond are read and not kept.
        dr.readShort();
        dr.readShort();
        dr.readShort();
        info.moveMode = dr.readByte();
        info.height = dr.readByte();
        info.depth = dr.readByte();
        info.cooldown = dr.readByte();
        info.stepCount = dr.readByte();
        // frameCount is a byte, so zero or a negative count reads no pieces and leaves frames
        // null.
        if (info.stepCount > 0) {
            info.steps = new Piece[info.stepCount];
            for (int fi = 0; fi < info.stepCount; fi++) {
                info.steps[fi] = new Piece();
                info.steps[fi].state = dr.readByte();
                info.steps[fi].cooldown = dr.readByte();
                info.steps[fi].chance = dr.readByte();
                info.steps[fi].left = dr.readShort();
                info.steps[fi].top = dr.readShort();
                info.steps[fi].width = dr.readShort();
                info.steps[fi].height = dr.readShort();
            }
        }
    }

    /** Drop a single sprite definition. */
    public static void freeSprite(int type) {
        // Clearing an empty slot does nothing; type must still be inside the sprites array.
        if (sprites[type] != null) {
            sprites[type].clear();
            sprites[type] = null;
        }
    }

    /** Reserve one row of instance slots. */
    public static void allocateInstanceRow(int row, int capacity) {
        instances[row] = new SpriteInstance[capacity];
    }

    /** Sets up an instance of sprite 76 at (x, y) with a 50x50 zone centred on it. */
    public static void setupMinion(int layer, int index, int spriteId, int x, int y,
                                    int zoneWidth, int zoneHeight) {
        // An instance object is created once per slot and later only rebound by setup. The row
        // must already exist through allocateInstanceRow.
        if (instances[layer][index] == null)
            instances[layer][index] = new SpriteInstance();
        // This call depends on sprite 76 being loaded before it runs.
        instances[layer][index].setup(76, x, y,
                sprites[76].moveMode,
                x - 25, y - 25, 50, 50,
                sprites[76].height, sprites[76].depth);
    }

    public static void setupInstance(int layer, int index, int spriteId,
                                    int x, int y, int moveMode, int zoneLeft,
                                    int zoneTop, int zoneWidth,
                                    int zoneHeight, int extent, int height) {
        if (instances[layer][index] == null)
            instances[layer][index] = new SpriteInstance();
        instances[layer][index].setup(spriteId, x, y, moveMode,
                zoneLeft, zoneTop, zoneWidth,
                zoneHeight, extent, height);
    }

    /** Free all sprite definitions and instances. */
    public static void freeAll() {
        // Calling this again, or before any allocation, does nothing, because each table is
        // checked for null first.
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].clear();
                    sprites[i] = null;
                }
            }
            sprites = null;
        }
        if (instances != null) {
            for (int row = 0; row < instances.length; row++) {
                if (instances[row] != null) {
                    for (int si = 0; si < instances[row].length; si++) {
                        if (instances[row][si] != null) {
                            // Only the buffer is dropped here; the rest of the instance goes with
                            // the slot.
                            instances[row][si].stepCooldowns = null;
                            instances[row][si] = null;
                        }
                    }
                    instances[row] = null;
                }
            }
            instances = null;
        }
    }
}
