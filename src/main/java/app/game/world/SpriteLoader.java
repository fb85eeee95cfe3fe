package app.game.world;

import app.game.io.DataReader;
import app.game.io.Painter;
import app.game.io.SpriteSheet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loads sprite sets (.frm frame definitions and .act action definitions,
 * plus a .dat image) into fixed-size slots.
 */
public final class SpriteLoader {

    /** Number of reserved slots, set by allocate. */
    private static int reservedSlots;

    /** Image set for each slot; null means no image loaded. */
    private static SpriteSheet[] sheets;

    /** Palette index per slot (-1 for none). */
    private static byte[] paletteIndices;

    /** Filename stem for each slot. */
    private static String[] names;

    /** Character id held by each slot; 1000 marks a free slot. */
    private static short[] ids;

    /** Short table; only cleared on release. */
    private static short[] slotFlags;

    /** Directory prefix for .frm and .act files. */
    private static String basePath;

    /** Frame definitions, indexed by slot. */
    private static byte[][] frameData;

    /** Action definitions, indexed by slot. */
    private static byte[][] actionData;

    /**
     * These buffers are shared. Each getter call overwrites one and returns it, so a caller must
     * copy the bytes before the next call.
     */
    private static byte[] headerBuf;
    private static byte[] actionBuf;
    private static byte[] frameBuf;

    protected SpriteLoader() {
    }

    /** Set the data directory and allocate the scratch buffers. */
    protected static void init(String baseDir) {
        // This must run before any getter or load, since the getters write into these buffers.
        basePath = baseDir;
        headerBuf = new byte[8];
        actionBuf = new byte[12];
        frameBuf = new byte[8];
    }

    /** Free everything. */
    protected static void release() {
        // Slots are released first, while the tables still exist, so that palettes are returned
        // through SpriteSheet.reserved.
        releaseSlots(true);
        frameData = null;
        actionData = null;
        sheets = null;
        paletteIndices = null;
        names = null;
        ids = null;
        slotFlags = null;
        headerBuf = null;
        actionBuf = null;
        frameBuf = null;
        headerBuf = null;
        actionBuf = null;
        frameBuf = null;
        basePath = null;
        System.gc();
    }

    /** Allocates the slot table. */
    protected static void allocate(int totalSlots, int reserved) {
        // Any exception is caught and the method returns, which can leave the tables partly
        // allocated. slotFlags is not allocated here.
        try {
            reservedSlots = reserved;
            sheets = new SpriteSheet[totalSlots];
            paletteIndices = new byte[totalSlots];
            frameData = new byte[totalSlots][];
            actionData = new byte[totalSlots][];
            names = new String[totalSlots];
            ids = new short[totalSlots];

            // Every slot starts as free (id 1000), which findFreeSlot relies on. paletteIndices
            // start at 0 until a sheet is loaded.
            for (int i = 0; i < ids.length; i++)
                ids[i] = 1000;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Frees loaded slots: all of them when the parameter is true,
     * otherwise only the slots from reservedSlots upward.
     */
    protected static void releaseSlots(boolean all) {
        // When sheets is null, nothing is released.
        try {
            if (sheets != null) {
                // A partial release keeps slots 0 to reservedSlots - 1 and clears the rest.
                if (!all) {
                    for (int i = reservedSlots; i < sheets.length; i++) {
                        frameData[i] = null;
                        actionData[i] = null;
                        names[i] = null;
                        ids[i] = 1000;
                        if (sheets[i] != null) {
                            sheets[i].reset();
                            sheets[i] = null;
                            // A palette is handed back only for a slot that had a sheet, and only
                            // once, since the index is then set to -1.
                            if (paletteIndices[i] != -1) {
                                SpriteSheet.reserved(paletteIndices[i]);
                                paletteIndices[i] = -1;
                            }
                        }
                    }
                    return ;
                }

                for (int i = 0; i < sheets.length; i++) {
                    frameData[i] = null;
                    actionData[i] = null;
                    names[i] = null;
                    ids[i] = 1000;
                    if (sheets[i] != null) {
                        sheets[i].reset();
                        sheets[i] = null;
                        if (paletteIndices[i] != -1) {
                            SpriteSheet.reserved(paletteIndices[i]);
                            paletteIndices[i] = -1;
                        }
                    }
                }
                return ;
            }
        } catch (Exception e) {
            return ;
        }

    }

    /* Load this character's image, frames and actions into a slot unless its id is already loaded */
    protected static void loadCharacter(short characterID, String fileName, int slot) {
        // If the id is already held by any slot, nothing is loaded, even when that slot is not
        // the given slot. An id of 999 never counts as already loaded.
        try {
            byte heldSlot = -1;
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == characterID && ids[i] != 999) {
                    heldSlot = (byte)i;
                    break;
                }
            }
            if (heldSlot == -1) {
                // An occupied slot is never overwritten; the call just returns.
                if (sheets[slot] != null) {
                    return ;
                }

                // The .dat name is passed without basePath, while the .frm and .act names get
                // basePath.
                sheets[slot] = SpriteSheet.loadImage((new StringBuffer(String.valueOf(fileName))).append(".dat").toString());
                // A value of -1 means release returns no palette for this slot.
                paletteIndices[slot] = -1;
                frameData[slot] = loadFrames((new StringBuffer(String.valueOf(basePath))).append(fileName).append(".frm").toString());
                actionData[slot] = loadActions((new StringBuffer(String.valueOf(basePath))).append(fileName).append(".act").toString());
                // A frame or action file that fails to load leaves the slot free, as a failed
                // image load does.
                if (frameData[slot] == null || actionData[slot] == null) {
                    sheets[slot].reset();
                    sheets[slot] = null;
                    return ;
                }
                names[slot] = fileName;
                // The id is written last, so the slot still counts as free to findFreeSlot until
                // all three loads have returned.
                ids[slot] = characterID;
                return ;
            }
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Start of the dynamic slots, equal to the count of reserved static slots.
     */
    protected static int getReservedSlots() {
        return reservedSlots;
    }

    /**
     * Returns the first free slot index at or after start.
     * Returns -1 if all slots are occupied.
     */
    protected static int findFreeSlot(int start) {
        int result = -1;

        // If start is at or beyond the table length, the result is -1; a negative start throws.
        for (int i = start; i < sheets.length; i++) {
            if (ids[i] == 1000) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the slot index holding the given file name, or -1.
     */
    protected static byte findByName(String fileName) {
        byte result = -1;

        // Empty (null) names never match. A null fileName throws.
        for (int i = 0; i < names.length; i++) {
            if (fileName.equals(names[i])) {
                result = (byte) i;
                break;
            }
        }
        return result;
    }

    /** Returns the 8-byte header of an action in the given slot. */
    protected static byte[] getHeader(int slot, int action) {

        // Action table layout: bytes 0-1 hold the count, then one 8-byte entry per action. Each
        // entry holds the little-endian record address, five bytes from the file, and the record
        // count. For action 2, the entry starts at byte 18 and the address is bytes 18-19.
        short dataAddress = (short)((0xff & actionData[slot][(action << 3) + 2]) | (actionData[slot][(action << 3) + 3] << 8));

        // Low byte first, then the high byte, keeping the little-endian order of the table.
        headerBuf[0] = (byte)(dataAddress << 8 >> 8);
        headerBuf[1] = (byte)(dataAddress >> 8);
        // Entry bytes 4-9 (the five file bytes and the record count) become header bytes 2-7.
        System.arraycopy(actionData[slot], (action << 3) + 4, headerBuf, 2, 6);

        return headerBuf;
    }

    protected static byte[] getActionRecord(int slot, int record, short dataAddress) {
        // Record Data Length = 12
        System.arraycopy(actionData[slot], (short)(dataAddress + record * 12), actionBuf, 0, 12);
        return actionBuf;
    }

    /** Returns the 8 bytes that follow the last piece of a frame in the given slot. */
    protected static byte[] getFrameRecord(int slot, int frameIndex) {
        // A frame index stored as a signed byte maps -128..-1 onto 128..255.
        int index = frameIndex;
        if (index < 0)
            index = frameIndex + 256;

        // Frame table layout: bytes 0-1 hold the count, then 3 bytes per frame (a 2-byte address
        // and a piece count). Frame 1's entry starts at byte 5.
        short dataAddress = (short)((0xff & frameData[slot][(index * 3) + 2]) | (frameData[slot][(index * 3) + 3] << 8));
        byte pieceCount = frameData[slot][(index * 3) + 4];

        // The 8 trailing bytes follow pieceCount 7-byte pieces; address 100 with 2 pieces gives
        // offset 114.
        System.arraycopy(frameData[slot], dataAddress + pieceCount * 7, frameBuf, 0, 8);

        return frameBuf;
    }

    /**
     *  Draws a frame of a slot's character at world position (worldX, worldY),
     *  mirrored when reverse is set.
     */
    protected static void drawCharacter(Painter g, int worldX, int worldY, int slot, int frameIndex, boolean reverse) {
        int x = TileMap.toLocalX(worldX);
        int y = TileMap.toLocalY(worldY);
        int index = frameIndex;
        if (index < 0)
            index = frameIndex + 256;

        short dataAddress = (short)((0xff & frameData[slot][(index * 3) + 2]) | (frameData[slot][(index * 3) + 3] << 8));
        byte pieceCount = frameData[slot][(index * 3) + 4];

        // The clip is reset to the full area so that an earlier clip cannot cut off pieces.
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);

        for (int i = 0; i < pieceCount; i++) {
            // Each piece is 7 bytes: a little-endian image index, signed x and y offsets, and a
            // flip byte.
            short imageIndex = (short)((0xff & frameData[slot][(dataAddress) + (i * 7)]) | (frameData[slot][(dataAddress) + (i * 7) + 1] << 8));
            short addX = (short)((0xff & frameData[slot][(dataAddress) + (i * 7) + 2]) | (frameData[slot][(dataAddress) + (i * 7) + 3] << 8));
            short addY = (short)((0xff & frameData[slot][(dataAddress) + (i * 7) + 4]) | (frameData[slot][(dataAddress) + (i * 7) + 5] << 8));
            byte flip = frameData[slot][(dataAddress) + (i * 7) + 6];

            // Images are decoded on first use, with the slot's palette.
            if (sheets[slot].isFrameMissing(imageIndex))
                    sheets[slot].decodeFrame(paletteIndices[slot], imageIndex);

            if (reverse) {

                // When mirrored, the piece's right edge lands where its left edge would be. With
                // x=100, addX=10 and width 30, the piece spans 60 to 90, mirroring 110 to 140.
                int ax = (x - addX) - sheets[slot].getFrameWidth(imageIndex);
                int ay = y + addY;
                int sw = sheets[slot].getFrameWidth(imageIndex);
                int sh = sheets[slot].getFrameHeight(imageIndex);

                // Only pieces lying wholly outside the clip area are skipped; a piece touching an
                // edge is still drawn.
                if ((ax + sw) < 0 || ax > GameData.screenWidth ||
                    (ay + sh) < 0 || ay > GameData.screenHeight)
                    continue;

                // In mirrored mode, flips 0 and 1 swap, and so do the transforms used for 2
                // and 3. A flip outside 0 to 3 draws nothing.
                switch (flip) {
                    case 0:
                        g.drawTile(sheets[slot], imageIndex, ax, ay, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_MIRROR);
                        break;
                    case 1:
                        g.drawFrame(sheets[slot], imageIndex, ax, ay, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        g.drawTile(sheets[slot], imageIndex, ax, ay, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_ROT180);
                        break;
                    case 3:
                        g.drawTile(sheets[slot], imageIndex, ax, ay, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_MIRROR_ROT180);
                        break;
                }
            } else {
                int ax = x + addX;
                int ay = y + addY;
                int sw = sheets[slot].getFrameWidth(imageIndex);
                int sh = sheets[slot].getFrameHeight(imageIndex);

                if ((ax + sw) < 0 || ax > GameData.screenWidth ||
                    (ay + sh) < 0 || ay > GameData.screenHeight)
                    continue;

                switch (flip) {
                    case 0:
                        g.drawFrame(sheets[slot], imageIndex, ax, ay, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        g.drawTile(sheets[slot], imageIndex, ax, ay, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_MIRROR);
                        break;
                    case 2:
                        g.drawTile(sheets[slot], imageIndex, ax, ay, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_MIRROR_ROT180);
                        break;
                    case 3:
                        g.drawTile(sheets[slot], imageIndex, ax, ay, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_ROT180);
                        break;
                }
            }
        }

    }

    /**
     * The file is read twice: first to size the output, then to fill it. The result is null if
     * either pass fails.
     */
    private static byte[] loadFrames(String fileName) {
        byte[] frameFile = null;
        byte[] countBytes = new byte[2];
        try {
            DataReader dr = new DataReader();
            dr.open(fileName);
            dr.skip(20);
            short count = dr.readShort();
            // For frames with 1 and 3 pieces: 2 + 6 = 8, then +15, then +29, giving 52 bytes.
            // Sizes are shorts, so totals above 32767 wrap.
            short totalSize = (short)(2 + (count * 3));
            for (int i = 0; i < count; i++) {
                short pieceCount = dr.readUnsignedByte();
                totalSize = (short)(totalSize + (pieceCount * 7) + 8);
                dr.skip((pieceCount * 7) + 8);
            }

            dr.close();
            dr.open(fileName);
            frameFile = new byte[totalSize];
            dr.skip(20);
            countBytes[0] = dr.readByte();
            countBytes[1] = dr.readByte();
            // The count is rebuilt from its raw bytes so that those same bytes can be copied into
            // the output unchanged.
            short rawCount = (short)(((countBytes[1] << 8) | (countBytes[0] & 0xFF)));
            frameFile[0] = countBytes[0];
            frameFile[1] = countBytes[1];
            short address = (short)(2 + (rawCount * 3));
            for (int i = 0; i < rawCount; i++) {
                short pieceCount = dr.readUnsignedByte();
                frameFile[2 + (i * 3)] = (byte)(address << 8 >> 8);
                frameFile[3 + (i * 3)] = (byte)(address >> 8);
                frameFile[4 + (i * 3)] = (byte)pieceCount;
                // The pieces and the 8 trailing bytes are copied as they are, at this frame's
                // address.
                dr.readBytes(frameFile, address, (pieceCount * 7) + 8);
                address = (short)(address + (pieceCount * 7) + 8);
            }

            dr.close();
        } catch (Exception e) {
            return null;
        }

        return frameFile;
    }

    /**
     * Each action in the file has 20 skipped bytes, a record count, 5 kept bytes, and then 22-byte
     * records that shrink to 12 bytes here.
     */
    private static byte[]loadActions(String fileName) {
        byte[] actionFile = null;
        byte[] countBytes = new byte[2];
        try {
            DataReader dr = new DataReader();
            dr.open(fileName);
            dr.skip(20);
            short count = dr.readShort();
            // For actions with 3 and 1 records: 2 + 16 = 18, then +36, then +12, giving 66.
            short totalSize = (short)(2 + (count << 3));
            for (int i = 0; i < count; i++) {
                dr.skip(20);
                short recordCount = dr.readUnsignedByte();
                totalSize = (short)(totalSize + (recordCount * 12));
                dr.skip((recordCount * 22) + 5);
            }

            dr.close();
            dr.open(fileName);
            actionFile = new byte[totalSize];
            dr.skip(20);
            countBytes[0] = dr.readByte();
            countBytes[1] = dr.readByte();
            short rawCount = (short)((countBytes[1] << 8) | (countBytes[0] & 0xFF));
            actionFile[0] = countBytes[0];
            actionFile[1] = countBytes[1];
            short address = (short)(2 + (rawCount << 3));
            for (int i = 0; i < rawCount; i++) {
                dr.skip(20);
                short recordCount = dr.readUnsignedByte();
                actionFile[2 + (i << 3)] = (byte)(address << 8 >> 8);
                actionFile[3 + (i << 3)] = (byte)(address >> 8);
                // The five file bytes fill entry bytes 4-8; the count goes into byte 9.
                dr.readBytes(actionFile, 4 + (i << 3), 5);
                actionFile[9 + (i << 3)] = (byte)recordCount;
                for (int i2 = 0; i2 < recordCount; i2++) {
                    actionFile[address + (i2 * 12)] = dr.readByte();
                    actionFile[1 + address + (i2 * 12)] = dr.readByte();
                    actionFile[2 + address + (i2 * 12)] = dr.readByte();
                    // One byte is dropped after the third kept byte and after each one after it:
                    // 12 kept plus 10 dropped makes 22.
                    dr.readByte();
                    actionFile[3 + address + (i2 * 12)] = dr.readByte();
                    dr.readByte();
                    actionFile[4 + address + (i2 * 12)] = dr.readByte();
                    dr.readByte();
                    actionFile[5 + address + (i2 * 12)] = dr.readByte();
                    dr.readByte();
                    actionFile[6 + address + (i2 * 12)] = dr.readByte();
                    dr.readByte();
                    actionFile[7 + address + (i2 * 12)] = dr.readByte();
                    dr.readByte();
                    actionFile[8 + address + (i2 * 12)] = dr.readByte();
                    dr.readByte();
                    actionFile[9 + address + (i2 * 12)] = dr.readByte();
                    dr.readByte();
                    actionFile[10 + address + (i2 * 12)] = dr.readByte();
                    dr.readByte();
                    actionFile[11 + address + (i2 * 12)] = dr.readByte();
                    dr.readByte();
                }

                address = (short)(address + recordCount * 12);
            }
            dr.close();
        } catch (Exception e) {
            return null;
        }
        return actionFile;
    }
}
