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
    public static byte confirmKey = 12;
    public static byte cancelKey = 13;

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
    public static SceneLoader scene;
    public static TileMap map;
    public static ActorTable actors;
    public static PathDrawer drawQueue;
    public static boolean hasDrawQueue = false;
    public static boolean layerQueued[];
    private static String gameDataFile = "game.dat";
    private static String objectDataFile = "object.dat";
    public static byte tileSizeShift = 2;
    public static byte tileSizeMask = 3;
    private static short typeCount;
    private static byte[] typeKinds;
    private static byte[] typeLoadFlags;
    private static byte[] typeStateCounts;
    public static byte[] typeShortCounts;
    public static byte[] typeSlots;
    private static String[] typeNames;
    public static short[] typeBoxX;
    public static short[] typeBoxY;
    public static short[] typeBoxWidth;
    public static short[] typeBoxHeight;
    public static short[][] typeShorts;
    public static byte[][] typeActions;
    public static byte[][] typeDirModes;
    public static byte[][] typeNextStates;
    public static short[][] typeMoveFlags;
    public static byte[][] typeEventStates;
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
        byte tileId = actors.stateAt(layer, index);
        if (tileId < tileRuleIndex.length && tileRuleIndex[tileId] != null && tileRuleIndex[tileId][keyIndex] > 0) {
            // Stored indices are one-based, so 0 means there is no rule for this key.
            int ruleIdx = tileRuleIndex[tileId][keyIndex] - 1;
            if (op == tileRules[ruleIdx][0]) {
                // 修改tileMap行为
                int tileMapFlag = (tileRules[ruleIdx][1] >> 2) & 7;
                // The flag is written before the id because setState reapplies the tile with
                // whatever flag is stored.
                if (tileMapFlag > 0) {
                    actors.setDirection(layer, index, (byte) (tileMapFlag - 1));
                }
                int stateOp = tileRules[ruleIdx][1] & 3;
                if (stateOp == 1) {
                    actors.setState(layer, index, tileRules[ruleIdx][2]);
                } else if (stateOp == 2) {
                    actors.setNextState(layer, index, tileRules[ruleIdx][2]);
                }
                int velocityOp = (tileRules[ruleIdx][1] >> 5) & 3;
                if (velocityOp == 1) {
                    actors.setStepX(layer, index, tileRules[ruleIdx][3]);
                } else if (velocityOp == 2) {
                    actors.setStepY(layer, index, tileRules[ruleIdx][4]);
                } else if (velocityOp == 3) {
                    actors.setOffsets(layer, index, tileRules[ruleIdx][3], tileRules[ruleIdx][4]);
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
        confirmKey = (byte) indexOfKey(reader.readByte());
        cancelKey = (byte) indexOfKey(reader.readByte());
        reader.close();
        // 载入调色板
        SpriteSheet.loadPalettes("pt.plte");
        // 游戏地图数据，图像使用的数据
        actors = new ActorTable();
        scene = new SceneLoader();
        map = new TileMap();
        SpriteLoader.init("/sp/");
        reader = new DataReader();
        reader.open(new StringBuffer().append("/gd/").append(gameDataFile).toString());
        // 分配图像位图内存
        SpriteLoader.allocate(reader.readByte(), reader.readByte());
        // 分配精灵层
        actors.allocateRows(reader.readByte());
        // 可选的按 Y 排序的延后绘制队列
        hasDrawQueue = reader.readByte() == 1;
        if (hasDrawQueue) {
            drawQueue = new PathDrawer();
            // The path buffers hold the product of the two bytes; for example, 10 by 12 gives 120
            // entries.
            int queueSize = reader.readByte() * reader.readByte();
            drawQueue.nodeLayer = new int[queueSize];
            drawQueue.nodeIndex = new int[queueSize];
            drawQueue.queue = new IndexList((short) queueSize);
            drawQueue.reversed = true;
            layerQueued = new boolean[actors.getLayerCount()];
        }
        // 读取各层容量
        int capacity;
        for (int c = 0; c < actors.getLayerCount(); c++) {
            // Read unsigned, so a slot holds up to 255 entries. The draw-queue flag byte follows
            // only when the draw queue is on.
            capacity = reader.readUnsignedByte();
            actors.allocateRow(c, capacity);
            actors.markFullScan(c, true);
            if (hasDrawQueue) {
                layerQueued[c] = reader.readByte() == 1;
            }
        }
        // 扫描半径
        actors.setScanWindow(reader.readByte());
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
        if (hasDrawQueue) {
            drawQueue.nodeLayer = null;
            drawQueue.nodeIndex = null;
            drawQueue.queue.reset();
            drawQueue = null;
        }
        scene = null;
        SpriteLoader.release();
        // typeKinds stays null when loadObjects never ran or found no types, so the type tables
        // are skipped.
        if (typeKinds != null) {
            for (int i = 0; i < typeCount; i++) {
                typeNames[i] = null;
                unloadType(i);
            }

            typeKinds = null;
            typeLoadFlags = null;
            typeStateCounts = null;
            typeShortCounts = null;
            typeSlots = null;
            typeNames = null;
            typeShorts = null;
            typeActions = null;
            typeDirModes = null;
            typeNextStates = null;
        }
        map.destroy();
        map = null;
        actors.releaseActors();
        actors = null;
        SpriteSheet.clearPalettes();
        keyCodes = null;
    }

    /**
     * Binds the type to a sprite slot, then reads its record block from vReader. A name that is
     * already loaded reuses that slot instead of loading again.
     */
    static void loadType(DataReader vReader, int type) throws IOException {
        byte slot = SpriteLoader.findByName(typeNames[type]);
        if (slot == -1) {
            // Bit 0 clear means on-demand, with the free slot searched after the reserved slots.
            // Bit 0 set means resident, searched from slot 0.
            if ((typeLoadFlags[type] & 1) == 0) {
                //按需加载
                typeSlots[type] = (byte) SpriteLoader.findFreeSlot(SpriteLoader.getReservedSlots());
                SpriteLoader.loadCharacter((short) type, typeNames[type], typeSlots[type]);
            } else if ((typeLoadFlags[type] & 1) == 1) {
                // 常驻资源
                typeSlots[type] = (byte) SpriteLoader.findFreeSlot(0);
                SpriteLoader.loadCharacter((short) type, typeNames[type], typeSlots[type]);
            }
        } else {
            typeSlots[type] = slot;
        }
        if (typeShortCounts[type] > 0) {
            typeShorts[type] = new short[typeShortCounts[type]];
            for (int z = 0; z < typeShortCounts[type]; z++) {
                typeShorts[type][z] = vReader.readShort();
            }
        }
        typeActions[type] = new byte[typeStateCounts[type]];
        typeDirModes[type] = new byte[typeStateCounts[type]];
        typeNextStates[type] = new byte[typeStateCounts[type]];
        typeMoveFlags[type] = new short[typeStateCounts[type]];
        typeEventStates[type] = new byte[typeStateCounts[type]];
        short j;
        // Each record is stored as action, direction mode, next state and event state bytes, then
        // the move flags short, which differs from the array order above.
        for (j = 0; j < typeStateCounts[type]; j++) {
            typeActions[type][j] = vReader.readByte();
            typeDirModes[type][j] = vReader.readByte();
            typeNextStates[type][j] = vReader.readByte();
            typeEventStates[type][j] = vReader.readByte();
            typeMoveFlags[type][j] = vReader.readShort();
        }
        // Reads the rest of this type's block from the same stream, so it must come after the
        // records.
        SpriteStore.loadSprite(type, vReader);
    }

    private static void unloadType(int i) {
        // The five record arrays are allocated together, so testing the first covers them all.
        if (typeShorts[i] != null) {
            typeShorts[i] = null;
        }
        if (typeActions[i] != null) {
            typeActions[i] = null;
            typeDirModes[i] = null;
            typeNextStates[i] = null;
            typeMoveFlags[i] = null;
            typeEventStates[i] = null;
        }
        SpriteStore.freeSprite(i);
    }

    /**
     * Only on-demand types are freed. Resident types and all names stay, so loadType can bind
     * them again.
     */
    static void unloadOnDemandTypes() {
        for (int i = 0; i < typeCount; i++) {
            if ((typeLoadFlags[i] & 1) == 0) {
                unloadType(i);
            }
        }
    }

    public static void loadObjects() throws IOException {
        int i;
        DataReader reader = new DataReader();
        reader.open(new StringBuffer().append("/gd/").append(objectDataFile).toString());
        // The stream lists each per-type byte field for all types in turn, then gives each type a
        // name and four shorts.
        typeCount = (short) TextMetrics.toUnsigned(reader.readByte());
        if (typeCount > 0) {
            typeKinds = new byte[typeCount];
            typeLoadFlags = new byte[typeCount];
            typeStateCounts = new byte[typeCount];
            typeShortCounts = new byte[typeCount];
            typeSlots = new byte[typeCount];
            typeNames = new String[typeCount];
            typeShorts = new short[typeCount][];
            typeActions = new byte[typeCount][];
            typeDirModes = new byte[typeCount][];
            typeNextStates = new byte[typeCount][];
            typeEventStates = new byte[typeCount][];
            typeMoveFlags = new short[typeCount][];
            typeBoxX = new short[typeCount];
            typeBoxY = new short[typeCount];
            typeBoxWidth = new short[typeCount];
            typeBoxHeight = new short[typeCount];
            SpriteStore.allocateSprites(typeCount);
            typeKinds = reader.readBytes(typeKinds, 0, typeCount);
            typeLoadFlags = reader.readBytes(typeLoadFlags, 0, typeCount);
            typeStateCounts = reader.readBytes(typeStateCounts, 0, typeCount);
            typeShortCounts = reader.readBytes(typeShortCounts, 0, typeCount);
            for (i = 0; i < typeCount; i++) {
                typeNames[i] = reader.readUtf8String();
                typeBoxX[i] = reader.readShort();
                typeBoxY[i] = reader.readShort();
                typeBoxWidth[i] = reader.readShort();
                typeBoxHeight[i] = reader.readShort();
                byte loadflag = (byte) (typeLoadFlags[i] & 1);
                // Resident types read their record block inline, right after their header, so the
                // next type's name follows that block in the file.
                if (loadflag == 1) {
                    loadType(reader, i);
                }
            }
        }
        // This is read even when there are no types, so the tile rules always follow at the same
        // position.
        reader.readByte();//reserved
        loadTileRules(reader);
        reader.close();
    }
}
