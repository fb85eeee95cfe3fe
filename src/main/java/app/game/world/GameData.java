package app.game.world;

import app.game.io.DataReader;
import app.game.io.IndexList;
import app.game.io.SpriteSheet;
import app.game.io.TextMetrics;
import java.io.IOException;

public final class GameData {

    // 画面分辨率，由 config.dat 设置
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int halfScreenWidth = 120;
    public static int halfScreenHeight = 160;

    // =========================================================================
    // 按键索引：由 config.dat 中的键值经 indexOfKey 换算得到
    // =========================================================================
    public static byte fontSize = 12;
    public static byte lineHeight = 13;

    /**
     * Halves round down, so 240x320 gives a centre of 120,160, and an odd width of 241 still gives
     * 120.
     */
    public static void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        halfScreenWidth = screenWidth >> 1;
        halfScreenHeight = screenHeight >> 1;
    }

    /**
     * Maps a raw key code to its slot in keyCodes, or to 125 when nothing matches. With the small
     * key set, slots 14..18 are tried first and reported as 0..4, and then only slots 0..13 are
     * searched. With the default table, code 50 sits in slot 14 and returns 0.
     */
    public static int indexOfKey(int keycode) {
        int length = 19;
        if (useSmallKeySet) {
            for (int i = 14; i <= 18; i++) {
                if (keyCodes[i] == keycode) {
                    return i - 14;
                }
            }
            length = 14;
        }
        for (int i = 0; i < length; i++) {
            if (keyCodes[i] == keycode) {
                return i;
            }
        }
        return 125;
    }

    public static byte flagA = 0;
    public static byte flagB = 0;
    private static int configFlags;
    private static boolean useSmallKeySet = true;
    // 是否已经加载
    public static boolean loaded = false;
    // 玩家：层 playerLayer（2）的第 playerIndex 槽
    public static int playerIndex;
    public static int playerLayer = 2;
    public static boolean screenChanged;
    // 图像和地图指针
    public static SceneLoader sprites;
    public static TileMap screen;
    public static TileMap2 tileMap;
    public static PathDrawer objects;
    public static boolean hasObjects = false;
    public static boolean sceneHasObjects[];
    private static String gameDataFile = "game.dat";
    private static String objectDataFile = "object.dat";
    public static byte tileSizeShift = 2;
    public static byte tileSizeMask = 3;
    private static short sceneCount;
    private static byte[] sceneKinds;
    private static byte[] sceneLoadFlags;
    private static byte[] sceneRecordCounts;
    public static byte[] sceneShortCounts;
    public static byte[] sceneIds;
    private static String[] sceneNames;
    public static short[] sceneParamA;
    public static short[] sceneParamB;
    public static short[] sceneParamC;
    public static short[] sceneParamD;
    public static short[][] sceneShorts;
    public static byte[][] sceneTileA;
    public static byte[][] sceneTileB;
    public static byte[][] sceneTileC;
    public static short[][] sceneTileD;
    public static byte[][] sceneAttrs;
    private static byte[][] tileRuleIndex;
    private static byte[][] tileRules;
    /**
     * Holds nineteen codes. indexOfKey and every tileRuleIndex row assume this length.
     */
    private static byte[] keyCodes = new byte[]{1, 6, 2, 5, 8, 48, 49, 51, 55, 57, 42, 35, -6, -7, 50, 56, 52, 54, 53};

    /**
     * Runs the tile rule bound to the tile at col,row for this key slot. Only key slots 0..18 can
     * match, so the 125 from indexOfKey is dropped here.
     */
    public static void applyTileAction(int op, int keyIndex, int layer, int index) {
        if (tileRuleIndex == null || keyIndex < 0 || keyIndex >= 19 || keyIndex == 125) {
            return;
        }
        byte tileId = tileMap.tileIdAt(layer, index);
        if (tileId < tileRuleIndex.length && tileRuleIndex[tileId] != null && tileRuleIndex[tileId][keyIndex] > 0) {
            // Stored indices are one-based, so 0 means there is no rule for this key.
            int ruleIdx = tileRuleIndex[tileId][keyIndex] - 1;
            if (op == tileRules[ruleIdx][0]) {
                // 修改tileMap行为
                int tileMapFlag = (tileRules[ruleIdx][1] >> 2) & 7;
                // The flag is written before the id because setTileId reapplies the tile with
                // whatever flag is stored.
                if (tileMapFlag > 0) {
                    tileMap.setTileFlag(layer, index, (byte) (tileMapFlag - 1));
                }
                int stateOp = tileRules[ruleIdx][1] & 3;
                if (stateOp == 1) {
                    tileMap.setTileId(layer, index, tileRules[ruleIdx][2]);
                } else if (stateOp == 2) {
                    tileMap.setNextState(layer, index, tileRules[ruleIdx][2]);
                }
                int velocityOp = (tileRules[ruleIdx][1] >> 5) & 3;
                if (velocityOp == 1) {
                    tileMap.setMirrorX(layer, index, tileRules[ruleIdx][3]);
                } else if (velocityOp == 2) {
                    tileMap.setMirrorY(layer, index, tileRules[ruleIdx][4]);
                } else if (velocityOp == 3) {
                    tileMap.setOffsets(layer, index, tileRules[ruleIdx][3], tileRules[ruleIdx][4]);
                }
            }
        }
    }

    /**
     * Layout: a tile count, then one presence byte per tile, followed by 19 rule slots when that
     * byte is 1. Then comes a rule count and five bytes per rule. Both counts are signed bytes.
     */
    private static void loadTileRules(DataReader reader) throws IOException {
        int cntTileId = reader.readByte();
        tileRuleIndex = new byte[cntTileId][];
        for (int i = 0; i < cntTileId; i++) {
            byte exist = reader.readByte();
            if (exist == 1) {
                tileRuleIndex[i] = new byte[19];
                tileRuleIndex[i] = reader.readBytes(tileRuleIndex[i], 0, 19);
            }
        }
        int cntRule = reader.readByte();
        tileRules = new byte[cntRule][5];
        for (int i = 0; i < cntRule; i++) {
            tileRules[i] = reader.readBytes(tileRules[i], 0, 5);
        }
    }

    /**
     * Both files are read strictly in stream order, so every read here must match the file layout
     * field for field.
     */
    public static void load() throws IOException {
        DataReader reader = new DataReader();
        // 游戏配置数据（屏幕尺寸 + 配置标志 + 按键）
        reader.open(new StringBuffer().append("/gd/").append("config.dat").toString());
        setScreenSize(reader.readCompactInt(), reader.readCompactInt());
        configFlags = reader.readByte();
        // This must be set before the two indexOfKey calls below, which depend on it.
        useSmallKeySet = (configFlags & 0b00000001) == 1;
        keyCodes = new byte[19];
        // The table is replaced before those lookups so they match against the configured codes.
        keyCodes = reader.readBytes(keyCodes, 0, keyCodes.length);
        // 两个按键索引
        fontSize = (byte) indexOfKey(reader.readByte());
        lineHeight = (byte) indexOfKey(reader.readByte());
        reader.close();
        // 载入调色板
        SpriteSheet.loadPalettes("pt.plte");
        // 游戏地图数据，图像使用的数据
        tileMap = new TileMap2();
        sprites = new SceneLoader();
        screen = new TileMap();
        SpriteLoader.init("/sp/");
        reader = new DataReader();
        reader.open(new StringBuffer().append("/gd/").append(gameDataFile).toString());
        // 分配图像位图内存
        SpriteLoader.allocate(reader.readByte(), reader.readByte());
        // 载入图块场景
        tileMap.allocateRows(reader.readByte());
        // 载入路径地图
        hasObjects = reader.readByte() == 1;
        if (hasObjects) {
            objects = new PathDrawer();
            // The path buffers hold the product of the two bytes; for example, 10 by 12 gives 120
            // entries.
            int queueSize = reader.readByte() * reader.readByte();
            objects.pathX = new int[queueSize];
            objects.pathY = new int[queueSize];
            objects.pathQueue = new IndexList((short) queueSize);
            objects.reversed = true;
            sceneHasObjects = new boolean[tileMap.getSlotTotal()];
        }
        // 读取各地图数据
        int capacity;
        for (int c = 0; c < tileMap.getSlotTotal(); c++) {
            // Read unsigned, so a slot holds up to 255 entries. The object flag byte follows only
            // when hasObjects is set.
            capacity = reader.readUnsignedByte();
            tileMap.allocateRow(c, capacity);
            tileMap.markReady(c, true);
            if (hasObjects) {
                sceneHasObjects[c] = reader.readByte() == 1;
            }
        }
        // 扫描半径
        tileMap.setScanWindow(reader.readByte());
        // 保留字
        reader.readByte(); // reserved
        reader.readByte(); // reserved
        // 碰撞标记数据
        SpriteMover.loadBlockFlags(reader);
        reader.close();
    }

    /**
     * After this, load must run again before indexOfKey, applyTileAction or the tile map are used.
     */
    public static void unload() {
        if (hasObjects) {
            objects.pathX = null;
            objects.pathY = null;
            objects.pathQueue.reset();
            objects = null;
        }
        sprites = null;
        SpriteLoader.release();
        // sceneKinds stays null when loadObjects never ran or found no scenes, so the scene tables
        // are skipped.
        if (sceneKinds != null) {
            for (int i = 0; i < sceneCount; i++) {
                sceneNames[i] = null;
                unloadScene(i);
            }

            sceneKinds = null;
            sceneLoadFlags = null;
            sceneRecordCounts = null;
            sceneShortCounts = null;
            sceneIds = null;
            sceneNames = null;
            sceneShorts = null;
            sceneTileA = null;
            sceneTileB = null;
            sceneTileC = null;
        }
        screen.destroy();
        screen = null;
        tileMap.releaseTiles();
        tileMap = null;
        SpriteSheet.clearPalettes();
        keyCodes = null;
    }

    /**
     * Binds the scene to a sprite slot, then reads its record block from vReader. A name that is
     * already loaded reuses that slot instead of loading again.
     */
    static void loadScene(DataReader vReader, int type) throws IOException {
        byte slot = SpriteLoader.findByName(sceneNames[type]);
        if (slot == -1) {
            // Bit 0 clear means on-demand, with the free slot searched from the loader capacity.
            // Bit 0 set means resident, searched from slot 0.
            if ((sceneLoadFlags[type] & 1) == 0) {
                //按需加载
                sceneIds[type] = (byte) SpriteLoader.findFreeSlot(SpriteLoader.getReservedSlots());
                SpriteLoader.loadCharacter((short) type, sceneNames[type], sceneIds[type]);
                new StringBuffer().append("加载场景资源 ").append(sceneNames[type]).append(",").append(sceneIds[type]).toString();
            } else if ((sceneLoadFlags[type] & 1) == 1) {
                // 常驻资源
                sceneIds[type] = (byte) SpriteLoader.findFreeSlot(0);
                SpriteLoader.loadCharacter((short) type, sceneNames[type], sceneIds[type]);
                new StringBuffer().append("加载常驻资源 ").append(sceneNames[type]).append(",").append(sceneIds[type]).toString();
            }
        } else {
            sceneIds[type] = (byte) slot;
        }
        if (sceneShortCounts[type] > 0) {
            sceneShorts[type] = new short[sceneShortCounts[type]];
            for (int z = 0; z < sceneShortCounts[type]; z++) {
                sceneShorts[type][z] = vReader.readShort();
            }
        }
        sceneTileA[type] = new byte[sceneRecordCounts[type]];
        sceneTileB[type] = new byte[sceneRecordCounts[type]];
        sceneTileC[type] = new byte[sceneRecordCounts[type]];
        sceneTileD[type] = new short[sceneRecordCounts[type]];
        sceneAttrs[type] = new byte[sceneRecordCounts[type]];
        short j;
        // Each record is stored as A, B, C, the attribute byte, then the D short, which differs
        // from the array order above.
        for (j = 0; j < sceneRecordCounts[type]; j++) {
            sceneTileA[type][j] = vReader.readByte();
            sceneTileB[type][j] = vReader.readByte();
            sceneTileC[type][j] = vReader.readByte();
            sceneAttrs[type][j] = vReader.readByte();
            sceneTileD[type][j] = vReader.readShort();
        }
        // Reads the rest of this scene's block from the same stream, so it must come after the
        // records.
        SpriteStore.loadSprite(type, vReader);
    }

    private static void unloadScene(int i) {
        // The five record arrays are allocated together, so testing sceneTileA covers them all.
        if (sceneShorts[i] != null) {
            sceneShorts[i] = null;
        }
        if (sceneTileA[i] != null) {
            sceneTileA[i] = null;
            sceneTileB[i] = null;
            sceneTileC[i] = null;
            sceneTileD[i] = null;
            sceneAttrs[i] = null;
        }
        SpriteStore.freeSprite(i);
    }

    /**
     * Only on-demand scenes are freed. Resident scenes and all names stay, so loadScene can bind
     * them again.
     */
    static void unloadAllScenes() {
        for (int i = 0; i < sceneCount; i++) {
            if ((sceneLoadFlags[i] & 1) == 0) {
                new StringBuffer().append("释放场景资源:").append(i).append(" ").append(sceneNames[i]).toString();
                unloadScene(i);
            }
        }
    }

    public static void loadObjects() throws IOException {
        int i;
        DataReader reader = new DataReader();
        reader.open(new StringBuffer().append("/gd/").append(objectDataFile).toString());
        // The stream lists each per-scene byte field for all scenes in turn, then gives each scene
        // a name and four shorts.
        sceneCount = (short) TextMetrics.toUnsigned(reader.readByte());
        if (sceneCount > 0) {
            sceneKinds = new byte[sceneCount];
            sceneLoadFlags = new byte[sceneCount];
            sceneRecordCounts = new byte[sceneCount];
            sceneShortCounts = new byte[sceneCount];
            sceneIds = new byte[sceneCount];
            sceneNames = new String[sceneCount];
            sceneShorts = new short[sceneCount][];
            sceneTileA = new byte[sceneCount][];
            sceneTileB = new byte[sceneCount][];
            sceneTileC = new byte[sceneCount][];
            sceneAttrs = new byte[sceneCount][];
            sceneTileD = new short[sceneCount][];
            sceneParamA = new short[sceneCount];
            sceneParamB = new short[sceneCount];
            sceneParamC = new short[sceneCount];
            sceneParamD = new short[sceneCount];
            SpriteStore.allocateSprites((short) sceneCount);
            sceneKinds = reader.readBytes(sceneKinds, 0, sceneCount);
            sceneLoadFlags = reader.readBytes(sceneLoadFlags, 0, sceneCount);
            sceneRecordCounts = reader.readBytes(sceneRecordCounts, 0, sceneCount);
            sceneShortCounts = reader.readBytes(sceneShortCounts, 0, sceneCount);
            for (i = 0; i < sceneCount; i++) {
                sceneNames[i] = reader.readUtf8String();
                sceneParamA[i] = reader.readShort();
                sceneParamB[i] = reader.readShort();
                sceneParamC[i] = reader.readShort();
                sceneParamD[i] = reader.readShort();
                byte loadflag = (byte) (sceneLoadFlags[i] & 1);
                // Resident scenes read their record block inline, right after their header, so the
                // next scene's name follows that block in the file.
                if (loadflag == 1) {
                    loadScene(reader, i);
                }
            }
        }
        // This is read even when there are no scenes, so the tile rules always follow at the same
        // position.
        reader.readByte();//reserved
        loadTileRules(reader);
        reader.close();
    }
}
