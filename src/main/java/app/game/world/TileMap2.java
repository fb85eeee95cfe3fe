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
    public final boolean collides(int aLayer, int aIndex, byte aMode, int bLayer, int bIndex, byte bMode) {
        int left1 = 0;
        int right1 = 0;
        int top1 = 0;
        int bottom1 = 0;
        int left2 = 0;
        int right2 = 0;
        int top2 = 0;
        int bottom2 = 0;
        if (aMode == 1) {
            left1 = tileX(aLayer, aIndex);
            top1 = tileY(aLayer, aIndex);
            right1 = tileXEnd(aLayer, aIndex);
            bottom1 = tileYEnd(aLayer, aIndex);
        } else if (aMode == 0) {
            left1 = getLeft(aLayer, aIndex);
            top1 = getTop(aLayer, aIndex);
            right1 = getRight(aLayer, aIndex);
            bottom1 = getBottom(aLayer, aIndex);
        } else if (aMode == 2) {
            left1 = tileLeft(aLayer, aIndex);
            top1 = tileTop(aLayer, aIndex);
            right1 = tileRight(aLayer, aIndex);
            bottom1 = tileBottom(aLayer, aIndex);
        }
        if (bMode == 1) {
            left2 = tileX(2, bIndex);
            top2 = tileY(2, bIndex);
            right2 = tileXEnd(2, bIndex);
            bottom2 = tileYEnd(2, bIndex);
        } else if (bMode == 0) {
            left2 = getLeft(2, bIndex);
            top2 = getTop(2, bIndex);
            right2 = getRight(2, bIndex);
            bottom2 = getBottom(2, bIndex);
        } else if (bMode == 2) {
            left2 = tileLeft(2, bIndex);
            top2 = tileTop(2, bIndex);
            right2 = tileRight(2, bIndex);
            bottom2 = tileBottom(2, bIndex);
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

    public final int computeSpriteData(int layer, int index) {
        return tileIndices[layer][index];
    }

    public final void setMirrorX(int layer, int index, byte dx) {
        stepX[layer][index] = dx;
    }

    public final void setMirrorY(int layer, int index, byte dy) {
        stepY[layer][index] = dy;
    }

    /**
     * Scene params A and B offset the position, and C and D give the width and height. With posX
     * 100, A -4 and C 16, left is 96 and right is 112.
     */
    public final int getLeft(int layer, int index) {
        return getPosX(layer, index)
                + GameData.sceneParamA[(tileIndices[layer][index])];
    }

    public final int getRight(int layer, int index) {
        return getLeft(layer, index)
                + GameData.sceneParamC[(tileIndices[layer][index])];
    }

    public final int getTop(int layer, int index) {
        return getPosY(layer, index)
                + GameData.sceneParamB[(tileIndices[layer][index])];
    }

    public final int getBottom(int layer, int index) {
        return getTop(layer, index)
                + GameData.sceneParamD[tileIndices[layer][index]];
    }

    public final int getWidth(int layer, int index) {
        return GameData.sceneParamC[tileIndices[layer][index]];
    }

    public final int getHeight(int layer, int index) {
        return GameData.sceneParamD[tileIndices[layer][index]];
    }

    private int tileLeft(int layer, int index) {
        return getPosX(layer, index) + getBodyX(layer, index);
    }

    private int tileRight(int layer, int index) {
        return tileLeft(layer, index) + getBodyWidth(layer, index);
    }

    private int tileTop(int layer, int index) {
        return getPosY(layer, index) + getDeltaYB(layer, index);
    }

    private int tileBottom(int layer, int index) {
        return tileTop(layer, index) + getBodyHeight(layer, index);
    }

    private int tileX(int layer, int index) {
        return getPosX(layer, index) + getAttackX(layer, index);
    }

    private int tileXEnd(int layer, int index) {
        return tileX(layer, index) + getAttackWidth(layer, index);
    }

    private int tileY(int layer, int index) {
        return getPosY(layer, index) + getAttackY(layer, index);
    }

    private int tileYEnd(int layer, int index) {
        return tileY(layer, index) + getAttackHeight(layer, index);
    }

    public final void setChecker(CollisionChecker checker) {
        collisionChecker = checker;
    }

    /**
     * Deltas apply only when the checker allows it and layerPaused for the layer is 0.
     */
    protected final void onUpdate(int layer, int index) {
        if (collisionChecker.canEnter(layer, index) && layerPaused[(layer)] == 0) {
            applyDeltas(layer, index);
        }
    }

    /**
     * Reverts the tile to its stored attribute, which applyTile took from sceneTileC or
     * applyTileAction wrote.
     */
    protected final void onFrameEnd(int layer, int index) {
        if (collisionChecker.canLeave(layer, index)) {
            setTileId(layer, index, attributes[(layer)][index]);
        }
    }

    protected final void onBeforePaint(int layer, Painter painter, int index) {
        collisionChecker.drawTile(painter, layer, index);
    }

    protected final void onAfterPaint(int layer, Painter painter, int index) {
        CollisionChecker checker = collisionChecker;
    }

    /**
     * Every per-slot table, including the SpriteStore instances, is sized here, so allocateRow
     * must follow for each slot before use.
     */
    protected final void allocateRows(int layerCount) {
        allocateSlots(layerCount);
        tileIds = new byte[layerCount][];
        tileIndices = new byte[layerCount][];
        tileFlags = new byte[layerCount][];
        tileData = new int[layerCount][][];
        attributes = new byte[layerCount][];
        SpriteStore.allocateInstances(layerCount);
    }

    protected final void allocateRow(int layer, int capacity) {
        allocateSlotData(layer, capacity);
        tileIds[layer] = new byte[capacity];
        tileIndices[layer] = new byte[capacity];
        tileFlags[layer] = new byte[capacity];
        tileData[layer] = new int[capacity][];
        attributes[layer] = new byte[capacity];
        SpriteStore.allocateInstanceRow(layer, capacity);
    }

    protected final void releaseTiles() {
        for (int layer = 0; layer < getSlotTotal(); layer++) {
            for (int index = 0; index < getSlotWidth(layer); index++) {
                tileData[layer][index] = null;
            }
            tileData[layer] = null;
            tileIds[layer] = null;
            attributes[layer] = null;
            tileIndices[layer] = null;
            tileFlags[layer] = null;
        }
        tileData = null;
        tileIds = null;
        tileIndices = null;
        tileFlags = null;
        attributes = null;
        SpriteStore.freeAll();
        releaseAll();
    }

    public final byte tileIdAt(int layer, int index) {
        return tileIds[layer][index];
    }

    public final byte getRowTwoAttribute(int layer, int index) {
        return attributes[2][index];
    }

    public final byte tileFlagAt(int layer, int index) {
        return tileFlags[layer][index];
    }

    /**
     * Keeps the current flag. The sprite is always reinitialised when the id changes.
     */
    public final void setTileId(int layer, int index, byte state) {
        applyTile(layer, index, state, tileFlags[layer][index], true);
    }

    public final void setTileFlag(int layer, int index, byte direction) {
        applyTile(layer, index, tileIds[layer][index], direction, false);
    }

    public final void refreshTile(int layer, int index) {
        // The follow-up id comes from the scene's sceneAttrs entry for the current tile id.
        setTileId(layer, index, GameData.sceneAttrs[tileIndices[layer][index]][(tileIds[layer][index])]);
    }

    public final void setNextState(int layer, int index, byte state) {
        attributes[layer][index] = state;
    }

    /**
     * The sprite slot comes from sceneIds, so loadScene must have bound resId first.
     */
    public final int addTile(int layer, int x, int y, short type, byte state, byte direction, byte attribute, byte attributeB, byte level, short spriteCode) {
        int spriteType = GameData.sceneIds[type];
        int index = addSpriteAuto(layer, (byte) spriteType, x, y, type, (byte) 0, false, "", attribute, attributeB, level, (byte) 0, spriteCode);
        placeTile(layer, index, type, state, direction);
        return index;
    }

    public final void addTileAt(int layer, int index, int x, int y, short type, byte state, byte direction, byte attribute, byte attributeB, byte level, short spriteCode) {
        int spriteType = GameData.sceneIds[type];
        addSprite(layer, index, (byte) spriteType, x, y, type, (byte) 0, false, "", attribute, attributeB, level, (byte) 0, spriteCode);
        placeTile(layer, index, type, state, direction);
    }

    private void placeTile(int layer, int index, int type, byte state, byte direction) {
        int data = (type);
        // The scene index is stored as a byte, so it must be at most 127.
        tileIndices[layer][index] = (byte) (data);
        if (tileData[layer][index] != null) {
            tileData[layer][index] = null;
        }

        if (GameData.sceneShortCounts[tileIndices[layer][index]] > 0) {
            // Each entry gets its own copy of the scene shorts, so later changes stay per entry.
            tileData[layer][index] = new int[GameData.sceneShortCounts[tileIndices[layer][index]]];
            for (int i = 0; i < GameData.sceneShortCounts[tileIndices[layer][index]]; i++) {
                data = i;
                tileData[layer][index][data] = GameData.sceneShorts[tileIndices[layer][index]][data];
            }
        }
        // Forces the change test in applyTile to pass even when the new id equals the previous
        // occupant's.
        tileIds[layer][index] = -1;
        applyTile(layer, index, state, direction, true);

    }

    /**
     * A negative id marks the entry as skipped and leaves its state alone. Nothing changes when
     * the id and flag both match the stored ones.
     */
    private void applyTile(int layer, int index, byte state, byte direction, boolean forceRestart) {
        if (state < 0) {
            setSkipped(layer, index, true);
            return;
        }
        byte facingKind = (byte) (GameData.sceneTileB[tileIndices[layer][index]][(state)]);
        int action = GameData.sceneTileA[tileIndices[layer][index]][(state)];
        if (tileIds[layer][index] != state || tileFlags[layer][index] != direction) {
            tileIds[layer][index] = state;
            attributes[layer][index] = ((byte) GameData.sceneTileC[tileIndices[layer][index]][state]);
            tileFlags[layer][index] = direction;
            boolean mirror = false;
            // 根据图块类型与翻转标志调整帧号和镜像
            if (facingKind == behaviorA) {
                if (direction == 2) {
                    mirror = true;
                } else if (direction == 1 || direction == 0) {
                    mirror = isMirrored(layer, index);
                }
            } else if (facingKind == behaviorB) {
                if (direction == 1) {
                    action += 1;
                } else if (direction == 2) {
                    action += 2;
                    mirror = true;
                } else if (direction == 3) {
                    action += 2;
                }
            } else if (facingKind == behaviorC) {
                if (direction == 2) {
                    mirror = true;
                } else if (direction == 1) {
                    action += 1;
                    mirror = isMirrored(layer, index);
                } else if (direction == 0) {
                    mirror = isMirrored(layer, index);
                }
            }
            // A flag-only change reinitialises the sprite only when the frame differs from the
            // base frame.
            if (forceRestart || action != getCurrentAction(layer, index)) {
                initSprite(layer, index, action, 0);
            }

            setMirrored(layer, index, mirror);
        }
    }
}
