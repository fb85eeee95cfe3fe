/*
 * Holds every sprite instance as parallel per-layer arrays indexed by layer and slot.
 * allocateSlots creates the layers, and allocateSlotData sizes one layer and empties it. addSprite
 * and addSpriteAuto fill a slot and start an action: initSprite reads the action header and
 * loadRecord copies the current 12-byte record (paint frame, duration, movement, attack and body
 * boxes). paintQueue runs per layer per frame and drives the animation, the onUpdate hook, the
 * visibility test and the drawing, which is either direct or through the posY-sorted PathDrawer
 * queue that drawQueued later paints via paintSprite. A true skipped flag marks a slot as free
 * throughout.
 */
package app.game.world;

import app.game.io.Painter;
import app.game.io.TextMetrics;

/** 精灵实例表：按层保存精灵属性，做每帧的动画推进、可见性判断与绘制。 */
public class SpriteTable {
    /**
     * Matched by findSprite; several slots may share a code.
     */
    private short[][] spriteCode;
    /**
     * Ticks the current record lasts (record byte 1), compared with frameCounter in paintQueue.
     */
    private byte[][] frameLimit;
    /**
     * Per-tick movement from record bytes 2 and 3, before mirroring.
     */
    private byte[][] moveX;
    private byte[][] moveY;
    /**
     * Ticks spent in the current record; reset to 1 whenever a record or action starts.
     */
    private byte[][] frameCounter;
    /**
     * Header byte 3; becomes recordIndex when a chained action ends with reverseLoop set, which is
     * the value onFrameEnd sees.
     */
    private byte[][] loopFrames;
    /**
     * Header byte 4: the action a chained action switches to once its records run out.
     */
    private byte[][] nextAction;
    private byte[][] attribute;
    private byte[][] attributeB;
    /**
     * Attack box from record bytes 4 to 7; x and y are signed, while the getters read width and
     * height unsigned.
     */
    private byte[][] attackX;
    private byte[][] attackY;
    private byte[][] attackWidth;
    private byte[][] attackHeight;
    /**
     * Body box from record bytes 8 to 11, read the same way as the attack box.
     */
    private byte[][] bodyX;
    private byte[][] bodyY;
    private byte[][] bodyWidth;
    private byte[][] bodyHeight;
    /**
     * Record byte 0: the frame drawn by SpriteLoader and looked up for the visibility box.
     */
    private byte[][] paintFrame;
    /**
     * Step that applyDeltas adds to the position; paintQueue rewrites it from moveX and moveY on
     * every visit.
     */
    protected byte[][] stepX;
    protected byte[][] stepY;
    private byte[][] currentAction;
    /**
     * Key for every SpriteLoader lookup of headers, records and frames, and for drawing.
     */
    private byte[][] spriteType;
    /**
     * Header bytes 0 and 1 as a little-endian short, passed with recordIndex to fetch each record.
     */
    private short[][] recordAddress;
    /**
     * Position within the current action, normally 0 up to recordCount - 1; updateLoop acts once
     * it reaches recordCount.
     */
    private short[][] recordIndex;
    /**
     * Header byte 7, the number of records in the action.
     */
    private short[][] recordCount;
    private String[][] labels;
    private short[][] level;
    /**
     * Each entry's type id. The row length is used as the layer's capacity by getSlotWidth and
     * every scan loop.
     */
    private short[][] typeIds;
    private int[][] posX;
    private int[][] posY;
    /**
     * Horizontal flip: the X step is negated and the boxes are reflected about x = 0.
     */
    private boolean[][] mirrored;
    /**
     * Header byte 5: when set, running out of records starts nextAction instead of looping.
     */
    private boolean[][] chainsToNext;
    /**
     * Header byte 2: picks loopFrames rather than the last index as the value set when a chained
     * action ends.
     */
    private boolean[][] reverseLoop;
    /**
     * Result of the last visibility test; addSprite starts it at true.
     */
    private boolean[][] onScreen;
    /**
     * A true entry marks a free slot: paintQueue passes over it, findSprite ignores it and
     * addSpriteAuto reuses it.
     */
    private boolean[][] skipped;
    /**
     * When set, paintQueue starts at slot 0 and never stops early for this layer.
     */
    private boolean[] fullScan;
    /**
     * Slot where addSpriteAuto starts its search; addSprite leaves it one past the slot it filled.
     */
    private int[] slotCursor;
    /**
     * This is the first slot paintQueue visits without fullScan. It is moved each frame
     * to scanWindow slots before the first visible sprite.
     */
    private int[] scanStart;
    /**
     * Number of slots before the first visible sprite that the next frame's scan starts early.
     */
    private int scanWindow = 4;

    private byte[] headerBytes;
    private byte[] recordBytes;

    // 每层的暂停标志：非 0 时不推进帧计数
    byte[] layerPaused;

    // 只在 addSprite 中置为 -1
    private byte[][] extraFlagA;
    private byte[][] extraFlagB;

    // 每精灵的绘制冷却：与 cooldownMask 相与非 0 时跳过绘制，每帧自减
    private byte[][] cooldown;
    /**
     * Cooldown 60 is 0b111100, so bit 1 is clear and the sprite is drawn; 59 and 58 have it set
     * and are skipped; 57 and 56 are drawn. The sprite blinks two frames on and two off until the
     * cooldown reaches 0.
     */
    private byte cooldownMask = 2;

    // 帧记录的临时缓冲
    private byte[] frameBytes;
    private short[] frameBox;

    private int layerCount;

    public final void setLayerPaused(int layer, byte value) {
        this.layerPaused[layer] = value;
    }

    // 忽略传入值，恒写 60
    public final void setCooldown(int layer, int index, byte value) {
        // paintQueue counts this down by one only on frames where it reaches this slot's cooldown
        // step.
        this.cooldown[layer][index] = 60;
    }

    /**
     * Creates only the outer per-layer arrays and the scratch buffers; each layer's rows stay null
     * until allocateSlotData runs for it, and resetAll or paintQueue on such a layer throws.
     */
    protected final void allocateSlots(int layerCount) {
        this.recordBytes = new byte[12];
        this.frameBox = new short[4];
        this.frameBytes = new byte[4];
        this.headerBytes = new byte[6];
        this.layerCount = layerCount;
        this.fullScan = new boolean[layerCount];
        this.scanStart = new int[layerCount];
        this.slotCursor = new int[layerCount];
        this.frameLimit = new byte[layerCount][];
        this.moveX = new byte[layerCount][];
        this.moveY = new byte[layerCount][];
        this.frameCounter = new byte[layerCount][];
        this.loopFrames = new byte[layerCount][];
        this.nextAction = new byte[layerCount][];
        this.attributeB = new byte[layerCount][];
        this.attackX = new byte[layerCount][];
        this.attackY = new byte[layerCount][];
        this.attackWidth = new byte[layerCount][];
        this.attackHeight = new byte[layerCount][];
        this.bodyX = new byte[layerCount][];
        this.bodyY = new byte[layerCount][];
        this.bodyWidth = new byte[layerCount][];
        this.bodyHeight = new byte[layerCount][];
        this.paintFrame = new byte[layerCount][];
        this.stepX = new byte[layerCount][];
        this.stepY = new byte[layerCount][];
        this.currentAction = new byte[layerCount][];
        this.animFlags = new byte[layerCount][];
        this.attribute = new byte[layerCount][];
        this.spriteType = new byte[layerCount][];
        this.recordAddress = new short[layerCount][];
        this.recordIndex = new short[layerCount][];
        this.recordCount = new short[layerCount][];
        this.labels = new String[layerCount][];
        this.level = new short[layerCount][];
        this.typeIds = new short[layerCount][];
        this.spriteCode = new short[layerCount][];
        this.posX = new int[layerCount][];
        this.posY = new int[layerCount][];
        this.mirrored = new boolean[layerCount][];
        this.chainsToNext = new boolean[layerCount][];
        this.reverseLoop = new boolean[layerCount][];
        this.onScreen = new boolean[layerCount][];
        this.skipped = new boolean[layerCount][];
        this.extraFlagA = new byte[layerCount][];
        this.extraFlagB = new byte[layerCount][];
        this.cooldown = new byte[layerCount][];
        this.layerPaused = new byte[layerCount];
    }

    /**
     * Sizes every row of one layer to entryCount and marks all its slots skipped, so the layer
     * starts empty; running it again discards the layer's sprites.
     */
    protected final void allocateSlotData(int layer, int entryCount) {
        this.frameLimit[layer] = new byte[entryCount];
        this.moveX[layer] = new byte[entryCount];
        this.moveY[layer] = new byte[entryCount];
        this.frameCounter[layer] = new byte[entryCount];
        this.loopFrames[layer] = new byte[entryCount];
        this.nextAction[layer] = new byte[entryCount];
        this.attributeB[layer] = new byte[entryCount];
        this.attackX[layer] = new byte[entryCount];
        this.attackY[layer] = new byte[entryCount];
        this.attackWidth[layer] = new byte[entryCount];
        this.attackHeight[layer] = new byte[entryCount];
        this.bodyX[layer] = new byte[entryCount];
        this.bodyY[layer] = new byte[entryCount];
        this.bodyWidth[layer] = new byte[entryCount];
        this.bodyHeight[layer] = new byte[entryCount];
        this.paintFrame[layer] = new byte[entryCount];
        this.stepX[layer] = new byte[entryCount];
        this.stepY[layer] = new byte[entryCount];
        this.currentAction[layer] = new byte[entryCount];
        this.animFlags[layer] = new byte[entryCount];
        this.attribute[layer] = new byte[entryCount];
        this.spriteType[layer] = new byte[entryCount];
        this.level[layer] = new short[entryCount];
        this.recordCount[layer] = new short[entryCount];
        this.recordIndex[layer] = new short[entryCount];
        this.labels[layer] = new String[entryCount];
        this.recordAddress[layer] = new short[entryCount];
        this.typeIds[layer] = new short[entryCount];
        this.spriteCode[layer] = new short[entryCount];
        this.posX[layer] = new int[entryCount];
        this.posY[layer] = new int[entryCount];
        this.mirrored[layer] = new boolean[entryCount];
        this.chainsToNext[layer] = new boolean[entryCount];
        this.reverseLoop[layer] = new boolean[entryCount];
        this.onScreen[layer] = new boolean[entryCount];
        this.skipped[layer] = new boolean[entryCount];
        this.slotCursor[layer] = 0;
        this.extraFlagA[layer] = new byte[entryCount];
        this.extraFlagB[layer] = new byte[entryCount];
        this.cooldown[layer] = new byte[entryCount];

        // typeIds was just sized, so this runs over all entryCount slots.
        int i = 0;
        while (i < this.typeIds[layer].length) {
            this.skipped[layer][i] = true;
            i++;
        }
    }

    protected final void setScanWindow(int window) {
        this.scanWindow = window;
    }

    /**
     * Once set, the flag stays on: nothing in this class clears it.
     */
    public final void markFullScan(int layer, boolean value) {
        this.fullScan[layer] = true;
    }

    public final void setPosition(int layer, int index, int x, int y) {
        this.posX[layer][index] = x;
        this.posY[layer][index] = y;
    }

    public final void setPosX(int layer, int index, int value) {
        this.posX[layer][index] = value;
    }

    public final void setPosY(int layer, int index, int value) {
        this.posY[layer][index] = value;
    }

    /**
     * paintQueue overwrites these on the sprite's next visit, so they last only until then.
     */
    public final void setOffsets(int layer, int index, byte offsetX, byte offsetY) {
        this.stepX[layer][index] = offsetX;
        this.stepY[layer][index] = offsetY;
    }

    protected final void setMirrored(int layer, int index, boolean flag) {
        this.mirrored[layer][index] = flag;
    }

    public final void setAttribute(int layer, int index, byte value) {
        this.attribute[layer][index] = value;
    }

    public final void setSkipped(int layer, int index, boolean skipped) {
        this.skipped[layer][index] = skipped;
    }

    public final short getSpriteCode(int layer, int index) {
        return this.spriteCode[layer][index];
    }

    /**
     * Returns the lowest unskipped slot whose code equals targetCode, or -1 after a full pass with
     * no match.
     */
    public final int findSprite(int layer, int targetCode) {
        int index = 0;

        while (true) {
            if (index >= this.spriteCode[layer].length) {
                index = -1;
                break;
            }

            if (this.spriteCode[layer][index] == targetCode && !this.skipped[layer][index]) {
                break;
            }

            index++;
        }

        return index;
    }

    /**
     * Mirroring reflects the box about x = 0. An unmirrored box at x 4 with width 10 spans 4..14;
     * mirrored it returns -14 and spans -14..-4. The result is cast back to byte.
     */
    public final byte getAttackX(int layer, int index) {
        return this.mirrored[layer][index]
                ? (byte) (-this.attackX[layer][index] - TextMetrics.toUnsigned(this.attackWidth[layer][index]))
                : this.attackX[layer][index];
    }

    public final byte getAttackY(int layer, int index) {
        return this.attackY[layer][index];
    }

    public final int getAttackWidth(int layer, int index) {
        return TextMetrics.toUnsigned(this.attackWidth[layer][index]);
    }

    public final int getAttackHeight(int layer, int index) {
        return TextMetrics.toUnsigned(this.attackHeight[layer][index]);
    }

    /**
     * This uses the same reflection as getAttackX, applied to the body box.
     */
    public final byte getBodyX(int layer, int index) {
        return this.mirrored[layer][index]
                ? (byte) (-this.bodyX[layer][index] - TextMetrics.toUnsigned(this.bodyWidth[layer][index]))
                : this.bodyX[layer][index];
    }

    public final byte getBodyY(int layer, int index) {
        return this.bodyY[layer][index];
    }

    public final int getBodyWidth(int layer, int index) {
        return TextMetrics.toUnsigned(this.bodyWidth[layer][index]);
    }

    public final int getBodyHeight(int layer, int index) {
        return TextMetrics.toUnsigned(this.bodyHeight[layer][index]);
    }

    protected final int getCurrentAction(int layer, int index) {
        return this.currentAction[layer][index];
    }

    public final int getRecordIndex(int layer, int index) {
        return this.recordIndex[layer][index];
    }

    public final int getPosX(int layer, int index) {
        return this.posX[layer][index];
    }

    public final int getPosY(int layer, int index) {
        return this.posY[layer][index];
    }

    public final int getStepX(int layer, int index) {
        return this.stepX[layer][index];
    }

    public final int getStepY(int layer, int index) {
        return this.stepY[layer][index];
    }

    protected final boolean isMirrored(int layer, int index) {
        return this.mirrored[layer][index];
    }

    public final boolean isSkipped(int layer, int index) {
        return this.skipped[layer][index];
    }

    public final boolean isOnScreen(int layer, int index) {
        return this.onScreen[layer][index];
    }

    public final byte getAttribute(int layer, int index) {
        return this.attribute[layer][index];
    }

    public final short getLevel(int layer, int index) {
        return this.level[layer][index];
    }

    public final int getSlotWidth(int layer) {
        return this.typeIds[layer].length;
    }

    public final int getLayerCount() {
        return this.layerCount;
    }

    /**
     * Adds the per-frame step that paintQueue stores in stepX/stepY, which is already negated
     * for mirrored sprites.
     */
    protected final void applyDeltas(int layer, int index) {
        this.posX[layer][index] = this.posX[layer][index] + this.stepX[layer][index];
        this.posY[layer][index] = this.posY[layer][index] + this.stepY[layer][index];
    }

    /**
     * Restarts the given action at time 0. spriteType must already be set, because the header
     * lookup uses it. The header must be at least 8 bytes, since byte 7 is read.
     */
    protected final void initSprite(int layer, int index, int action, int unused) {
        this.recordIndex[layer][index] = 0;
        this.currentAction[layer][index] = (byte) action;
        this.headerBytes = SpriteLoader.getHeader(this.spriteType[layer][index], this.currentAction[layer][index]);
        // Little-endian: bytes 0x34, 0x12 give 0x1234. The low byte is masked so its sign bit does
        // not spill into the high byte.
        this.recordAddress[layer][index] = (short) ((this.headerBytes[1] << 8) | (this.headerBytes[0] & 255));
        this.reverseLoop[layer][index] = this.headerBytes[2] != 0;
        this.loopFrames[layer][index] = this.headerBytes[3];
        this.nextAction[layer][index] = this.headerBytes[4];
        this.chainsToNext[layer][index] = this.headerBytes[5] != 0;
        this.recordCount[layer][index] = this.headerBytes[7];
        // With frameLimit 3, paintQueue takes the counter 1 to 2 to 3 and advances on the third
        // visit, so a record reached by advancing is drawn on three visits.
        this.frameCounter[layer][index] = 1;
        this.loadRecord(layer, index);
    }

    /**
     * Copies the 12-byte action record for the current recordIndex into the sprite. This must rerun
     * whenever recordIndex or currentAction changes.
     */
    private final void loadRecord(int layer, int index) {
        // Reads the record picked by spriteType, recordIndex and recordAddress; the other records
        // of the action are not cached.
        this.recordBytes = SpriteLoader.getActionRecord(this.spriteType[layer][index], this.recordIndex[layer][index], this.recordAddress[layer][index]);
        this.paintFrame[layer][index] = this.recordBytes[0];
        this.frameLimit[layer][index] = this.recordBytes[1];
        this.moveX[layer][index] = this.recordBytes[2];
        this.moveY[layer][index] = this.recordBytes[3];
        this.attackX[layer][index] = this.recordBytes[4];
        this.attackY[layer][index] = this.recordBytes[5];
        this.attackWidth[layer][index] = this.recordBytes[6];
        this.attackHeight[layer][index] = this.recordBytes[7];
        this.bodyX[layer][index] = this.recordBytes[8];
        this.bodyY[layer][index] = this.recordBytes[9];
        this.bodyWidth[layer][index] = this.recordBytes[10];
        this.bodyHeight[layer][index] = this.recordBytes[11];
    }

    /**
     * Does nothing until recordIndex reaches recordCount. A chained action then switches through
     * initSprite, which also resets recordIndex to 0 and reloads the header and record.
     */
    private final void updateLoop(int layer, int index) {
        if (this.chainsToNext[layer][index]) {
            if (this.recordIndex[layer][index] >= this.recordCount[layer][index]) {
                // Cleared at the limit; initSprite takes it afresh from the next action's header.
                this.chainsToNext[layer][index] = false;
                // With recordCount 4, reaching index 4 gives 3 without reverseLoop, or loopFrames
                // with it.
                this.recordIndex[layer][index] = this.reverseLoop[layer][index] ? (short) this.loopFrames[layer][index] : (short) (this.recordIndex[layer][index] - 1);
                this.onFrameEnd(layer, index);
                this.initSprite(layer, index, this.nextAction[layer][index], 0);
            }
        } else if (this.recordIndex[layer][index] >= this.recordCount[layer][index]) {
            // When recordIndex reaches recordCount, the action restarts at 0 with a fresh counter
            // before onFrameEnd runs. The caller reloads the record afterwards.
            this.recordIndex[layer][index] = 0;
            this.frameCounter[layer][index] = 1;
            this.onFrameEnd(layer, index);
        }
    }

    /**
     * The hooks bracket only actual draws, whether this is called from paintQueue or from
     * PathDrawer.drawQueued.
     */
    protected final void paintSprite(int layer, Painter painter, int index) {
        this.onBeforePaint(layer, painter, index);
        SpriteLoader.drawCharacter(painter, this.posX[layer][index], this.posY[layer][index], this.spriteType[layer][index],
                this.paintFrame[layer][index], this.mirrored[layer][index]);
        this.onAfterPaint(layer, painter, index);
    }

    /**
     * Runs once each time an action runs out of records, after recordIndex has been set as
     * updateLoop describes.
     */
    protected void onFrameEnd(int layer, int index) {
    }

    protected void onBeforePaint(int layer, Painter painter, int index) {
    }

    protected void onAfterPaint(int layer, Painter painter, int index) {
    }

    /**
     * Runs after the step is stored and before the visibility test; setting skipped here frees the
     * slot and stops the rest of this frame's work for it.
     */
    protected void onUpdate(int layer, int index) {
    }

    /**
     * Writes the slot without checking skipped, so it replaces any live sprite there. The
     * frameCounter and currentAction set here are overwritten by initSprite.
     */
    protected final void addSprite(int layer, int slotIndex, byte spriteType, int posX, int posY, short typeId, byte animFlag, boolean mirror, String variant, byte attribute, byte attributeB, byte level, byte action, short spriteCode) {
        this.slotCursor[layer] = (short) slotIndex;
        this.spriteCode[layer][slotIndex] = spriteCode;
        this.posX[layer][slotIndex] = posX;
        this.posY[layer][slotIndex] = posY;
        this.animFlags[layer][slotIndex] = animFlag;
        this.labels[layer][slotIndex] = variant;
        this.spriteType[layer][slotIndex] = spriteType;
        this.typeIds[layer][slotIndex] = typeId;
        this.skipped[layer][slotIndex] = false;
        this.mirrored[layer][slotIndex] = mirror;
        this.onScreen[layer][slotIndex] = true;
        this.attribute[layer][slotIndex] = attribute;
        this.attributeB[layer][slotIndex] = attributeB;
        this.level[layer][slotIndex] = level;
        this.frameCounter[layer][slotIndex] = -1;
        this.currentAction[layer][slotIndex] = action;
        this.extraFlagA[layer][slotIndex] = -1;
        this.extraFlagB[layer][slotIndex] = -1;
        this.initSprite(layer, slotIndex, action, 0);
        this.slotCursor[layer]++;
    }

    /**
     * Searches free slots from slotCursor to the end and then, on a second pass, from 0; it
     * returns the slot filled or -1. With capacity 8, cursor 5, slots 5 to 7 in use and slot 2
     * free, the first pass resets the cursor to 0 and the second finds 2.
     */
    protected final int addSpriteAuto(int layer, byte spriteType, int posX, int posY, short typeId, byte animFlag, boolean mirror, String variant, byte attribute, byte attributeB, byte level, byte action, short spriteCode) {
        int slotIndex = -1;

        byte attempt = 0;
        while (attempt < 2) {
            // A cursor at the last slot or beyond restarts at 0, so the last slot is reached only
            // by scanning through from an earlier one.
            this.slotCursor[layer] = this.slotCursor[layer] >= this.typeIds[layer].length - 1 ? 0 : this.slotCursor[layer];
            int candidate = this.slotCursor[layer];

            while (true) {
                if (candidate >= this.typeIds[layer].length) {
                    this.slotCursor[layer] = 0;
                    break;
                }

                if (this.skipped[layer][candidate]) {
                    slotIndex = candidate;
                    break;
                }

                this.slotCursor[layer]++;
                candidate++;
            }

            if (slotIndex != -1) {
                break;
            }

            attempt++;
        }

        if (slotIndex != -1) {
            this.addSprite(layer, slotIndex, spriteType, posX, posY, typeId, animFlag, mirror, variant, attribute, attributeB, level, action, spriteCode);
        }

        return slotIndex;
    }

    /**
     * Animates, updates, tests visibility and draws or queues each visited slot of one layer.
     * Positions are not moved here; applyDeltas is a separate call.
     */
    public final void paintQueue(int layer, Painter painter) {
        try {
            // A layer without fullScan resumes from the scanStart found on the previous frame.
            this.scanStart[layer] = this.fullScan[layer] ? 0 : this.scanStart[layer];
            boolean foundVisible = false;

            // Slots before scanStart are not animated, updated or drawn on this frame.
            for (int index = this.scanStart[layer]; index < this.typeIds[layer].length; index++) {
                try {
                    if (this.skipped[layer][index]) {
                        continue;
                    }

                    // frameCounter counts ticks within one record, and reaching frameLimit moves
                    // recordIndex to the next record. A non-zero layerPaused entry freezes both
                    // counters, but the loop check and record reload still run.
                    if (this.frameCounter[layer][index] >= this.frameLimit[layer][index]) {
                        if (this.layerPaused[layer] == 0) {
                            this.recordIndex[layer][index]++;
                        }

                        this.frameCounter[layer][index] = 1;
                        this.updateLoop(layer, index);
                        this.loadRecord(layer, index);
                    } else {
                        if (this.layerPaused[layer] == 0) {
                            this.frameCounter[layer][index]++;
                        }

                        this.updateLoop(layer, index);
                    }

                    // The step is stored in stepX/stepY for applyDeltas. Its X part is negated
                    // for mirrored sprites.
                    this.stepX[layer][index] = this.mirrored[layer][index] ? (byte) (-this.moveX[layer][index]) : this.moveX[layer][index];
                    this.stepY[layer][index] = this.moveY[layer][index];

                    // Checked again because onFrameEnd, run from updateLoop, may have freed the
                    // slot.
                    if (!this.skipped[layer][index]) {
                        this.onUpdate(layer, index);

                        // onUpdate may also have freed the slot.
                        if (!this.skipped[layer][index]) {
                            int localX = TileMap.toLocalX(this.posX[layer][index]);
                            int localY = TileMap.toLocalY(this.posY[layer][index]);
                            this.frameBytes = SpriteLoader.getFrameRecord(this.spriteType[layer][index], this.paintFrame[layer][index]);

                            // The frame record is four little-endian shorts: x offset, y offset,
                            // width, height.
                            this.frameBox[0] = (short) ((this.frameBytes[1] << 8) | (this.frameBytes[0] & 255));
                            this.frameBox[1] = (short) ((this.frameBytes[3] << 8) | (this.frameBytes[2] & 255));
                            this.frameBox[2] = (short) ((this.frameBytes[5] << 8) | (this.frameBytes[4] & 255));
                            this.frameBox[3] = (short) ((this.frameBytes[7] << 8) | (this.frameBytes[6] & 255));

                            // A negative width or height gets 256 added: a stored -16 becomes 240.
                            int boxWidth = this.frameBox[2] < 0 ? this.frameBox[2] + 256 : this.frameBox[2];
                            int boxHeight = this.frameBox[3] < 0 ? this.frameBox[3] + 256 : this.frameBox[3];
                            // After this, frameBox holds left, top, right and bottom relative to
                            // the sprite. An x offset of 5 with width 20 spans 5..25; mirrored it
                            // spans -25..-5.
                            this.frameBox[0] = (short) (this.mirrored[layer][index] ? -this.frameBox[0] - boxWidth : this.frameBox[0]);
                            this.frameBox[2] = (short) (this.frameBox[0] + boxWidth);
                            this.frameBox[3] = (short) (this.frameBox[1] + boxHeight);

                            // The box must overlap the view to count as on screen; touching an
                            // edge exactly counts as off screen.
                            if (this.onScreen[layer][index]) {
                                if (localX + this.frameBox[2] <= 0 || localY + this.frameBox[3] <= 0 || localX + this.frameBox[0] >= TileMap.getViewWidth() || localY + this.frameBox[1] >= TileMap.getViewHeight()) {
                                    this.onScreen[layer][index] = false;
                                }
                            } else if (localX + this.frameBox[2] > 0 && localY + this.frameBox[3] > 0 && localX + this.frameBox[0] < TileMap.getViewWidth() && localY + this.frameBox[1] < TileMap.getViewHeight()) {
                                this.onScreen[layer][index] = true;
                            } else {
                                this.onScreen[layer][index] = false;
                            }

                            if (!foundVisible && this.onScreen[layer][index]) {
                                // With scanWindow 4 and the first visible sprite in slot 10, the
                                // next frame starts at slot 6; slot 2 gives 0.
                                this.scanStart[layer] = index - this.scanWindow < 0 ? 0 : index - this.scanWindow;
                                foundVisible = true;
                            }

                            // Without fullScan, the first off-screen sprite past the
                            // view's right edge ends the frame for this layer. This assumes later
                            // slots lie further right. Later sprites are neither updated nor drawn
                            // and their cooldowns do not count down.
                            if (!this.fullScan[layer] && !this.onScreen[layer][index] && foundVisible && this.posX[layer][index] > TileMap.getViewX() + TileMap.getViewWidth()) {
                                return;
                            }

                            if (this.onScreen[layer][index] && (this.cooldown[layer][index] & this.cooldownMask) == 0) {
                                if (GameData.hasDrawQueue && GameData.layerQueued[layer]) {
                                    // 按 posY 顺序插入延后绘制队列
                                    PathDrawer drawer = GameData.drawQueue;
                                    // A full queue means this sprite is neither queued nor drawn
                                    // on this frame. Otherwise the walk goes from the queue base
                                    // to the first node at or above sortY (at or below when
                                    // reversed), or else takes getHead, and claim returns the node
                                    // that takes this layer and index.
                                    if (drawer.queue.getSize() != drawer.queue.getCapacity()) {
                                        int sortY = GameData.actors.getPosY(layer, index);
                                        short node = drawer.queue.getBase();
                                        short insertAt;
                                        int step = 0;
                                        while (true) {
                                            if (step >= drawer.queue.getSize()) {
                                                insertAt = drawer.queue.getHead();
                                                break;
                                            }
                                            int nodeY = GameData.actors.getPosY(drawer.nodeLayer[node], drawer.nodeIndex[node]);
                                            if (drawer.reversed && nodeY >= sortY || !drawer.reversed && nodeY <= sortY) {
                                                insertAt = node;
                                                break;
                                            }
                                            step++;
                                            node = drawer.queue.getNext(node);
                                        }
                                        if (insertAt >= 0) {
                                            short slot = drawer.queue.claim(insertAt);
                                            drawer.nodeLayer[slot] = layer;
                                            drawer.nodeIndex[slot] = index;
                                        }
                                    }
                                } else {
                                    this.paintSprite(layer, painter, index);
                                }
                            }

                            // Only slots that get this far count down: visited, not skipped, and
                            // before any early stop.
                            if (this.cooldown[layer][index] > 0) {
                                this.cooldown[layer][index]--;
                            }
                        }
                    }
                } catch (Exception ex) {
                    // 该精灵绘制出错：跳过，继续下一个
                }
            }
        } catch (Exception ex) {
            // 本层绘制出错：放弃本层
        }
    }

    // 把所有槽标为空闲并重置游标；cooldown 不清零
    public final void resetAll() {
        for (int layer = 0; layer < this.typeIds.length; layer++) {
            for (int index = 0; index < this.typeIds[layer].length; index++) {
                this.skipped[layer][index] = true;
            }
        }

        // scanStart is rewound too, so the next paintQueue begins at slot 0.
        for (int layer = 0; layer < this.typeIds.length; layer++) {
            this.slotCursor[layer] = 0;
            this.scanStart[layer] = 0;
        }
    }

    /**
     * Unlike resetAll, leaves this layer's slotCursor and scanStart as they are.
     */
    public final void resetLayer(int layer) {
        for (int index = 0; index < this.typeIds[layer].length; index++) {
            this.skipped[layer][index] = true;
        }
    }

    /**
     * Rows are nulled before the outer arrays. Every accessor then throws NullPointerException
     * until allocateSlots and allocateSlotData run again. layerCount is kept.
     */
    protected final void releaseAll() {
        for (int layer = 0; layer < this.frameLimit.length; layer++) {
            this.frameLimit[layer] = null;
            this.moveX[layer] = null;
            this.moveY[layer] = null;
            this.frameCounter[layer] = null;
            this.loopFrames[layer] = null;
            this.nextAction[layer] = null;
            this.animFlags[layer] = null;
            this.attribute[layer] = null;
            this.attributeB[layer] = null;
            this.attackX[layer] = null;
            this.attackY[layer] = null;
            this.attackWidth[layer] = null;
            this.attackHeight[layer] = null;
            this.bodyX[layer] = null;
            this.bodyY[layer] = null;
            this.bodyWidth[layer] = null;
            this.bodyHeight[layer] = null;
            this.paintFrame[layer] = null;
            this.stepX[layer] = null;
            this.stepY[layer] = null;
            this.currentAction[layer] = null;
            this.spriteType[layer] = null;
            this.recordCount[layer] = null;
            this.recordIndex[layer] = null;
            this.level[layer] = null;
            this.labels[layer] = null;
            this.recordAddress[layer] = null;
            this.typeIds[layer] = null;
            this.posX[layer] = null;
            this.posY[layer] = null;
            this.mirrored[layer] = null;
            this.chainsToNext[layer] = null;
            this.reverseLoop[layer] = null;
            this.onScreen[layer] = null;
            this.skipped[layer] = null;
            this.extraFlagA[layer] = null;
            this.extraFlagB[layer] = null;
            this.cooldown[layer] = null;
        }

        this.frameLimit = null;
        this.moveX = null;
        this.moveY = null;
        this.frameCounter = null;
        this.loopFrames = null;
        this.nextAction = null;
        this.animFlags = null;
        this.attribute = null;
        this.attributeB = null;
        this.attackX = null;
        this.attackY = null;
        this.attackWidth = null;
        this.attackHeight = null;
        this.bodyX = null;
        this.bodyY = null;
        this.bodyWidth = null;
        this.bodyHeight = null;
        this.paintFrame = null;
        this.stepX = null;
        this.stepY = null;
        this.currentAction = null;
        this.spriteType = null;
        this.recordCount = null;
        this.recordIndex = null;
        this.level = null;
        this.labels = null;
        this.recordAddress = null;
        this.typeIds = null;
        this.slotCursor = null;
        this.scanStart = null;
        this.posX = null;
        this.posY = null;
        this.mirrored = null;
        this.chainsToNext = null;
        this.reverseLoop = null;
        this.onScreen = null;
        this.skipped = null;
        this.extraFlagA = null;
        this.extraFlagB = null;
        this.cooldown = null;
        this.headerBytes = null;
        this.recordBytes = null;
        this.frameBox = null;
        this.frameBytes = null;
        this.layerPaused = null;

        // System.gc only requests a collection; the VM decides when it runs.
        System.gc();
    }

    /**
     * Filled from addSprite's animFlag, and allocated and released with the other rows.
     */
    private byte[][] animFlags;
}
