/*
 * Loads a scene file into the shared map and actor table, then keeps the scene's entrance table so
 * a point can be hit-tested against it and the matching target scene loaded. loadScene reads the
 * map name, the sprite types, the per-layer sprite records and then the 9-byte entrance records,
 * in that order. findEntrance must match before loadSceneByPort runs, because it caches the record
 * offset that loadSceneByPort reads. The unload methods clear entrances, map and actors and
 * release types and sprite slots; they differ only in the flag passed to
 * SpriteLoader.releaseSlots.
 */
package app.game.world;

import app.game.io.DataReader;
import app.game.io.TextMetrics;
import java.io.IOException;

/** 场景加载与精灵表现的编排器（世界状态本身由 GameData/TileMap 持有）。 */
public final class SceneLoader {
    /**
     * Packed 9-byte records: bytes 0 and 1 are the unsigned rectangle corner in cell units, 2 and
     * 3 its signed size, 4 and 5 the target family and variant, 6 and 7 the unsigned arrival cell,
     * 8 the arrival direction.
     */
    private byte[] entrances;
    /**
     * Byte offset of the record last matched by findEntrance; a miss or a reload leaves the
     * previous value in place.
     */
    private int entryOffset;
    private byte entranceCount;
    private byte sceneId;

    public final byte getSceneId() {
        return sceneId;
    }

    /**
     * Family 3 with variant 1 opens /sc/scene_3_1.dat. The reads below must follow the file layout
     * exactly, since each one consumes bytes from the same stream.
     */
    public final void loadScene(int sceneFamily, int variant) throws IOException {
        // Cast to byte, so a family above 127 reads back negative from getSceneId.
        this.sceneId = (byte) sceneFamily;
        DataReader reader = new DataReader();
        reader.open("/sc/scene_" + sceneFamily + "_" + variant + ".dat");

        GameData.map.loadMap(reader.readUtf8String());
        GameData.map.moveCameraTo(0, 0);

        readSceneEntries(reader);
        // The old table is dropped before reading the new one. A scene with no entrances leaves
        // entrances null and entranceCount 0.
        this.clearEntrances();

        this.entranceCount = reader.readByte();
        // A count of 3 gives a 27-byte table. entranceCount is a signed byte, so a count byte of
        // 128 or more gives a negative len and no table is read.
        int len = this.entranceCount * 9;
        if (len > 0) {
            this.entrances = new byte[len];
            this.entrances = reader.readBytes(this.entrances, 0, len);
        }
        reader.close();
    }

    /**
     * Releases on-demand types and sprite slots but, unlike unloadScene, keeps the map, the actors
     * and the entrance table.
     */
    public static void resetScene() {
        GameData.unloadOnDemandTypes();
        SpriteLoader.releaseSlots(false);
    }

    public final void unloadScene() {
        this.clearEntrances();
        GameData.map.clearAll();
        GameData.actors.resetAll();
        GameData.unloadOnDemandTypes();
        SpriteLoader.releaseSlots(false);
    }

    /**
     * Same steps as unloadScene except that releaseSlots gets true.
     */
    public final void unloadSceneQuiet() {
        this.clearEntrances();
        GameData.map.clearAll();
        GameData.actors.resetAll();
        GameData.unloadOnDemandTypes();
        SpriteLoader.releaseSlots(true);
    }

    /**
     * A sprite record is 23 bytes: 12 for addActorAt, then 11 for setupInstance. One count byte
     * is read for every layer, even an empty one.
     */
    private static void readSceneEntries(DataReader reader) throws IOException {
        // Each type entry is an id byte, then whatever GameData.loadType consumes from the same
        // reader.
        byte typeCount = reader.readByte();
        for (int i = 0; i < typeCount; i++) {
            GameData.loadType(reader, reader.readByte());
        }

        // The file must hold one block per layer, in layer order; idx becomes the slot index
        // within that layer.
        for (int layer = 0; layer < GameData.actors.getLayerCount(); layer++) {
            byte entries = reader.readByte();
            if (entries > 0) {
                for (int idx = 0; idx < entries; idx++) {
                    short posX = reader.readShort();
                    short posY = reader.readShort();
                    byte spriteType = reader.readByte();
                    byte state = reader.readByte();
                    byte direction = reader.readByte();
                    byte attribute = reader.readByte();
                    byte attributeB = reader.readByte();
                    byte level = reader.readByte();
                    short spriteCode = reader.readShort();
                    GameData.actors.addActorAt(layer, idx, posX, posY, spriteType, state, direction, attribute, attributeB, level, spriteCode);

                    byte moveMode = reader.readByte();
                    short zoneLeft = reader.readShort();
                    short zoneTop = reader.readShort();
                    short zoneWidth = reader.readShort();
                    short zoneHeight = reader.readShort();
                    byte extent = reader.readByte();
                    byte height = reader.readByte();

                    SpriteStore.setupInstance(layer, idx, spriteType, posX, posY,
                            moveMode, zoneLeft, zoneTop, zoneWidth, zoneHeight, extent, height);
                }
            }
        }
    }

    private void clearEntrances() {
        this.entrances = null;
        this.entranceCount = 0;
    }

    /** 按缓存的入口记录加载目标场景，并设置其位置与朝向。 */
    public final void loadSceneByPort() throws IOException {
        // Cells are shifted up to map units and posY then drops by one: with a shift of 4, cell 5
        // gives 80, then 79.
        int posX = TextMetrics.toUnsigned(this.entrances[this.entryOffset + 6]) << TileMap.defaultShiftX;
        int posY = TextMetrics.toUnsigned(this.entrances[this.entryOffset + 7]) << TileMap.defaultShiftY;
        posY -= 1;
        byte direction = this.entrances[this.entryOffset + 8];

        // Position and direction were copied out above, because loadScene clears and reloads
        // entrances. These two arguments are read before the call runs.
        this.loadScene(this.entrances[this.entryOffset + 4], this.entrances[this.entryOffset + 5]);
        // The player is unskipped and placed after the scene loads, so the entrance position and
        // direction replace whatever the scene file gave the player.
        GameData.actors.setSkipped(GameData.playerLayer, GameData.playerIndex, false);
        GameData.actors.setPosition(GameData.playerLayer, GameData.playerIndex, posX, posY);
        GameData.actors.setDirection(GameData.playerLayer, GameData.playerIndex, direction);

        GameData.map.followTarget(GameData.playerLayer, GameData.playerIndex);
    }

    /** 命中测试：返回命中入场精灵点的下标；未命中返回 -1（顺带缓存偏移供 loadSceneByPort 使用）。 */
    public final int findEntrance(int posX, int posY) {
        // Records are tested in order against the point converted to cells, so overlapping
        // entrances resolve to the lowest index. With shifts of 4, point (100, 40) is tested as
        // cell (6, 2).
        int offset = 0;
        byte index = 0;
        while (true) {
            if (index >= this.entranceCount) {
                offset = -1;
                break;
            }
            if (MathUtils.rectContains(posX >> TileMap.defaultShiftX, posY >> TileMap.defaultShiftY,
                    TextMetrics.toUnsigned(this.entrances[offset]), TextMetrics.toUnsigned(this.entrances[offset + 1]),
                    this.entrances[offset + 2], this.entrances[offset + 3])) {
                break;
            }
            index++;
            offset += 9;
        }

        if (offset == -1) {
            return -1;
        } else {
            this.entryOffset = offset;
            // offset steps by 9 per record, so offset / 9 equals the loop's index.
            return offset / 9;
        }
    }
}
