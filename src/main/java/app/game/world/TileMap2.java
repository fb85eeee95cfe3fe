package app.game.world;

import app.game.io.Painter;

/**
 * Per-entry tile state layered on SpriteTable: the tile id, scene index and flag, the copied scene
 * shorts, and the attribute used as the follow-up tile id.
 */
public final class TileMap2 extends SpriteTable {
    private byte[][] tileIds;
    private byte[][] tileIndices;
    private byte[][] tileFlags;
    private int[][][] tileData;
    private byte[][] attributes;
    private byte behaviorA = 0;
    private byte behaviorB = 1;
    private byte behaviorC = 3;
    private CollisionChecker collisionChecker;

    /**
     * Box test between entry aId and an entry of slot 2. Mode 0 uses the scene bounds, mode 1 the
     * attack boxes and mode 2 the body boxes. Any other mode leaves a zero box.
     */
    public final boolean collides(int aId, int aDataId, byte aMode, int bId, int bDataId, byte bMode) {
        int left1 = 0;
        int right1 = 0;
        int top1 = 0;
        int bottom1 = 0;
        int left2 = 0;
        int right2 = 0;
        int top2 = 0;
        int bottom2 = 0;
        if (aMode == 1) {
            left1 = tileX(aId, aDataId);
            top1 = tileY(aId, aDataId);
            right1 = tileXEnd(aId, aDataId);
            bottom1 = tileYEnd(aId, aDataId);
        } else if (aMode == 0) {
            left1 = getLeft(aId, aDataId);
            top1 = getTop(aId, aDataId);
            right1 = getRight(aId, aDataId);
            bottom1 = getBottom(aId, aDataId);
        } else if (aMode == 2) {
            left1 = tileLeft(aId, aDataId);
            top1 = tileTop(aId, aDataId);
            right1 = tileRight(aId, aDataId);
            bottom1 = tileBottom(aId, aDataId);
        }
        if (bMode == 1) {
            left2 = tileX(2, bDataId);
            top2 = tileY(2, bDataId);
            right2 = tileXEnd(2, bDataId);
            bottom2 = tileYEnd(2, bDataId);
        } else if (bMode == 0) {
            left2 = getLeft(2, bDataId);
            top2 = getTop(2, bDataId);
            right2 = getRight(2, bDataId);
            bottom2 = getBottom(2, bDataId);
        } else if (bMode == 2) {
            left2 = tileLeft(2, bDataId);
            top2 = tileTop(2, bDataId);
            right2 = tileRight(2, bDataId);
            bottom2 = tileBottom(2, bDataId);
        }
        // A zero-width box never collides, which also covers an unknown mode.
        if ((left1 == right1) || (left2 == right2)) {
            return false;
        }
        // Edges are inclusive, so boxes that only touch still collide.
        if ((right1 < left2) || (left1 > right2)
                || (top1 > bottom2) || (bottom1 < top2)) {
            return false;
        }
        return true;
    }

    public final int computeSpriteData(int id, int steps) {
        return tileIndices[id][steps];
    }

    public final void setMirrorX(int id, int steps, byte dx) {
        stepX[id][steps] = dx;
    }

    public final void setMirrorY(int id, int steps, byte dy) {
        stepY[id][steps] = dy;
    }

    /**
     * Scene params A and B offset the position, and C and D give the width and height. With posX
     * 100, A -4 and C 16, left is 96 and right is 112.
     */
    public final int getLeft(int id, int steps) {
        return getPosX(id, steps)
                + GameData.sceneParamA[(tileIndices[id][steps])];
    }

    public final int getRight(int id, int steps) {
        return getLeft(id, steps)
                + GameData.sceneParamC[(tileIndices[id][steps])];
    }

    public final int getTop(int id, int steps) {
        return getPosY(id, steps)
                + GameData.sceneParamB[(tileIndices[id][steps])];
    }

    public final int getBottom(int id, int steps) {
        return getTop(id, steps)
                + GameData.sceneParamD[tileIndices[id][steps]];
    }

    public final int getWidth(int id, int steps) {
        return GameData.sceneParamC[tileIndices[id][steps]];
    }

    public final int getHeight(int id, int steps) {
        return GameData.sceneParamD[tileIndices[id][steps]];
    }

    private int tileLeft(int id, int steps) {
        return getPosX(id, steps) + getBodyX(id, steps);
    }

    private int tileRight(int id, int steps) {
        return tileLeft(id, steps) + getBodyWidth(id, steps);
    }

    private int tileTop(int id, int steps) {
        return getPosY(id, steps) + getDeltaYB(id, steps);
    }

    private int tileBottom(int id, int steps) {
        return tileTop(id, steps) + getBodyHeight(id, steps);
    }

    private int tileX(int id, int steps) {
        return getPosX(id, steps) + getAttackX(id, steps);
    }

    private int tileXEnd(int id, int steps) {
        return tileX(id, steps) + getAttackWidth(id, steps);
    }

    private int tileY(int id, int steps) {
        return getPosY(id, steps) + getAttackY(id, steps);
    }

    private int tileYEnd(int id, int steps) {
        return tileY(id, steps) + getAttackHeight(id, steps);
    }

    public final void setChecker(CollisionChecker checker) {
        collisionChecker = checker;
    }

    /**
     * Deltas apply only when the checker allows it and layerPaused for the layer is 0.
     */
    protected final void onUpdate(int id, int steps) {
        if (collisionChecker.canEnter(id, steps) && layerPaused[(id)] == 0) {
            applyDeltas(id, steps);
        }
    }

    /**
     * Reverts the tile to its stored attribute, which applyTile took from sceneTileC or
     * applyTileAction wrote.
     */
    protected final void onFrameEnd(int id, int steps) {
        if (collisionChecker.canLeave(id, steps)) {
            setTileId(id, steps, attributes[(id)][steps]);
        }
    }

    protected final void onBeforePaint(int id, Painter vriables, int steps) {
        collisionChecker.drawTile(vriables, id, steps);
    }

    protected final void onAfterPaint(int id, Painter vriables, int steps) {
        CollisionChecker checker = collisionChecker;
    }

    /**
     * Every per-slot table, including the SpriteStore instances, is sized here, so allocateRow
     * must follow for each slot before use.
     */
    protected final void allocateRows(int colCount) {
        allocateSlots(colCount);
        tileIds = new byte[colCount][];
        tileIndices = new byte[colCount][];
        tileFlags = new byte[colCount][];
        tileData = new int[colCount][][];
        attributes = new byte[colCount][];
        SpriteStore.allocateInstances(colCount);
    }

    protected final void allocateRow(int id, int rowTileCount) {
        allocateSlotData(id, rowTileCount);
        tileIds[id] = new byte[rowTileCount];
        tileIndices[id] = new byte[rowTileCount];
        tileFlags[id] = new byte[rowTileCount];
        tileData[id] = new int[rowTileCount][];
        attributes[id] = new byte[rowTileCount];
        SpriteStore.allocateInstanceRow(id, rowTileCount);
    }

    protected final void releaseTiles() {
        for (int col = 0; col < getSlotTotal(); col++) {
            for (int row = 0; row < getSlotWidth(col); row++) {
                tileData[col][row] = null;
            }
            tileData[col] = null;
            tileIds[col] = null;
            attributes[col] = null;
            tileIndices[col] = null;
            tileFlags[col] = null;
        }
        tileData = null;
        tileIds = null;
        tileIndices = null;
        tileFlags = null;
        attributes = null;
        SpriteStore.freeAll();
        releaseAll();
    }

    public final byte tileIdAt(int col, int row) {
        return tileIds[col][row];
    }

    public final byte getRowTwoAttribute(int col, int row) {
        return attributes[2][row];
    }

    public final byte tileFlagAt(int col, int row) {
        return tileFlags[col][row];
    }

    /**
     * Keeps the current flag. The sprite is always reinitialised when the id changes.
     */
    public final void setTileId(int col, int row, byte tileId) {
        applyTile(col, row, tileId, tileFlags[col][row], true);
    }

    public final void setTileFlag(int col, int row, byte flag) {
        applyTile(col, row, tileIds[col][row], flag, false);
    }

    public final void refreshTile(int col, int row) {
        // The follow-up id comes from the scene's sceneAttrs entry for the current tile id.
        setTileId(col, row, GameData.sceneAttrs[tileIndices[col][row]][(tileIds[col][row])]);
    }

    public final void setNextState(int col, int row, byte attr) {
        attributes[col][row] = attr;
    }

    /**
     * The sprite slot comes from sceneIds, so loadScene must have bound resId first.
     */
    public final int addTile(int viewId, int x, int y, short resId, byte tileId, byte tileFlag, byte hotFlag, byte count, byte capacityMax, short vAxisMax) {
        int data = GameData.sceneIds[resId];
        int steps = addSpriteAuto(viewId, (byte) data, x, y, resId, (byte) 0, false, "", hotFlag, count, capacityMax, (byte) 0, vAxisMax);
        placeTile(viewId, steps, resId, tileId, tileFlag);
        return steps;
    }

    public final void addTileAt(int viewId, int step, int x, int y, short resId, byte tileId, byte tileFlag, byte hotFlag, byte count, byte capacityMax, short vAxisMax) {
        int data = GameData.sceneIds[resId];
        addSprite(viewId, step, (byte) data, x, y, resId, (byte) 0, false, "", hotFlag, count, capacityMax, (byte) 0, vAxisMax);
        placeTile(viewId, step, resId, tileId, tileFlag);
    }

    private void placeTile(int viewId, int steps, int tileIndex, byte tileId, byte tileFlag) {
        int data = (tileIndex);
        // The scene index is stored as a byte, so it must be at most 127.
        tileIndices[viewId][steps] = (byte) (data);
        if (tileData[viewId][steps] != null) {
            tileData[viewId][steps] = null;
        }

        if (GameData.sceneShortCounts[tileIndices[viewId][steps]] > 0) {
            // Each entry gets its own copy of the scene shorts, so later changes stay per entry.
            tileData[viewId][steps] = new int[GameData.sceneShortCounts[tileIndices[viewId][steps]]];
            for (int i = 0; i < GameData.sceneShortCounts[tileIndices[viewId][steps]]; i++) {
                data = i;
                tileData[viewId][steps][data] = GameData.sceneShorts[tileIndices[viewId][steps]][data];
            }
        }
        // Forces the change test in applyTile to pass even when the new id equals the previous
        // occupant's.
        tileIds[viewId][steps] = -1;
        applyTile(viewId, steps, tileId, tileFlag, true);

    }

    /**
     * A negative id marks the entry as skipped and leaves its state alone. Nothing changes when
     * the id and flag both match the stored ones.
     */
    private void applyTile(int id, int steps, byte tileId, byte tileFlag, boolean rewriteTileId) {
        if (tileId < 0) {
            setSkipped(id, steps, true);
            return;
        }
        byte type = (byte) (GameData.sceneTileB[tileIndices[id][steps]][(tileId)]);
        int frame = GameData.sceneTileA[tileIndices[id][steps]][(tileId)];
        if (tileIds[id][steps] != tileId || tileFlags[id][steps] != tileFlag) {
            tileIds[id][steps] = tileId;
            attributes[id][steps] = ((byte) GameData.sceneTileC[tileIndices[id][steps]][tileId]);
            tileFlags[id][steps] = tileFlag;
            boolean templateMirror = false;
            // 根据图块类型与翻转标志调整帧号和镜像
            if (type == behaviorA) {
                if (tileFlag == 2) {
                    templateMirror = true;
                } else if (tileFlag == 1 || tileFlag == 0) {
                    templateMirror = isMirrored(id, steps);
                }
            } else if (type == behaviorB) {
                if (tileFlag == 1) {
                    frame += 1;
                } else if (tileFlag == 2) {
                    frame += 2;
                    templateMirror = true;
                } else if (tileFlag == 3) {
                    frame += 2;
                }
            } else if (type == behaviorC) {
                if (tileFlag == 2) {
                    templateMirror = true;
                } else if (tileFlag == 1) {
                    frame += 1;
                    templateMirror = isMirrored(id, steps);
                } else if (tileFlag == 0) {
                    templateMirror = isMirrored(id, steps);
                }
            }
            // A flag-only change reinitialises the sprite only when the frame differs from the
            // base frame.
            if (rewriteTileId || frame != getCurrentAction(id, steps)) {
                initSprite(id, steps, frame, 0);
            }

            setMirrored(id, steps, templateMirror);
        }
    }
}
