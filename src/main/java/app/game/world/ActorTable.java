/*
 * Keeps per-entry actor state in row arrays indexed [layer][index], layered over SpriteTable's
 * slot data, and turns a state and facing direction into a sprite action through GameData's
 * per-type tables. addActor and addActorAt place a sprite, then initActor copies the type's shorts
 * and goes through applyState, which setState, setDirection and the frame-end hook also use. The
 * CollisionChecker given to setHooks is called on update, frame end and paint, so it must be set
 * before those run. allocateRows must come before allocateRow for each layer, and releaseActors
 * drops these rows before SpriteTable's own data.
 */
package app.game.world;

import app.game.io.Painter;

/**
 * Per-entry actor state layered on SpriteTable: the state, type and facing direction, the copied
 * type shorts, and the next state taken when an action ends.
 */
public final class ActorTable extends SpriteTable {
    /**
     * Current state per entry, used with the type as the row index into every GameData per-state
     * table.
     */
    private byte[][] states;
    private byte[][] types;
    private byte[][] directions;
    /**
     * Per-entry copy of the type's shorts, widened to int, or null when the type has none.
     */
    private int[][][] typeShorts;
    /**
     * State taken at frame end. applyState reloads it from typeNextStates whenever state or
     * direction changes, so a value from setNextState lasts only until then.
     */
    private byte[][] nextStates;
    /**
     * These three values are compared with typeDirModes entries in applyState. A mode that matches
     * none of them keeps the base action and clears the mirror flag.
     */
    private byte singleActionKind = 0;
    private byte threeActionKind = 1;
    private byte twoActionKind = 3;
    private CollisionChecker hooks;

    /**
     * Box test between (aLayer, aIndex) and entry bIndex of layer 2. Mode 0 uses the type bounds,
     * mode 1 the attack boxes and mode 2 the body boxes. Any other mode leaves a zero box.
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
            left1 = attackLeft(aLayer, aIndex);
            top1 = attackTop(aLayer, aIndex);
            right1 = attackRight(aLayer, aIndex);
            bottom1 = attackBottom(aLayer, aIndex);
        } else if (aMode == 0) {
            left1 = getLeft(aLayer, aIndex);
            top1 = getTop(aLayer, aIndex);
            right1 = getRight(aLayer, aIndex);
            bottom1 = getBottom(aLayer, aIndex);
        } else if (aMode == 2) {
            left1 = bodyLeft(aLayer, aIndex);
            top1 = bodyTop(aLayer, aIndex);
            right1 = bodyRight(aLayer, aIndex);
            bottom1 = bodyBottom(aLayer, aIndex);
        }
        if (bMode == 1) {
            left2 = attackLeft(2, bIndex);
            top2 = attackTop(2, bIndex);
            right2 = attackRight(2, bIndex);
            bottom2 = attackBottom(2, bIndex);
        } else if (bMode == 0) {
            left2 = getLeft(2, bIndex);
            top2 = getTop(2, bIndex);
            right2 = getRight(2, bIndex);
            bottom2 = getBottom(2, bIndex);
        } else if (bMode == 2) {
            left2 = bodyLeft(2, bIndex);
            top2 = bodyTop(2, bIndex);
            right2 = bodyRight(2, bIndex);
            bottom2 = bodyBottom(2, bIndex);
        }
        // A zero-width box, which any mode other than 0, 1 or 2 produces, never collides. A zero
        // height is not tested here.
        if ((left1 == right1) || (left2 == right2)) {
            return false;
        }
        // Edges are inclusive: with right1 10 and left2 10 the boxes still overlap, so boxes that
        // only touch count as a hit.
        if ((right1 < left2) || (left1 > right2)
                || (top1 > bottom2) || (bottom1 < top2)) {
            return false;
        }
        return true;
    }

    public final int typeAt(int layer, int index) {
        return types[layer][index];
    }

    public final void setStepX(int layer, int index, byte dx) {
        stepX[layer][index] = dx;
    }

    public final void setStepY(int layer, int index, byte dy) {
        stepY[layer][index] = dy;
    }

    /**
     * Type box edges are the position plus the type offsets. For example, posX 100 and typeBoxX -8
     * give left 92, and getRight adds typeBoxWidth 16 to give 108.
     */
    public final int getLeft(int layer, int index) {
        return getPosX(layer, index)
                + GameData.typeBoxX[(types[layer][index])];
    }

    public final int getRight(int layer, int index) {
        return getLeft(layer, index)
                + GameData.typeBoxWidth[(types[layer][index])];
    }

    public final int getTop(int layer, int index) {
        return getPosY(layer, index)
                + GameData.typeBoxY[(types[layer][index])];
    }

    public final int getBottom(int layer, int index) {
        return getTop(layer, index)
                + GameData.typeBoxHeight[types[layer][index]];
    }

    public final int getWidth(int layer, int index) {
        return GameData.typeBoxWidth[types[layer][index]];
    }

    public final int getHeight(int layer, int index) {
        return GameData.typeBoxHeight[types[layer][index]];
    }

    /**
     * Body and attack boxes use SpriteTable's per-entry offsets and sizes relative to the
     * position, not the type tables.
     */
    private int bodyLeft(int layer, int index) {
        return getPosX(layer, index) + getBodyX(layer, index);
    }

    private int bodyRight(int layer, int index) {
        return bodyLeft(layer, index) + getBodyWidth(layer, index);
    }

    private int bodyTop(int layer, int index) {
        return getPosY(layer, index) + getBodyY(layer, index);
    }

    private int bodyBottom(int layer, int index) {
        return bodyTop(layer, index) + getBodyHeight(layer, index);
    }

    private int attackLeft(int layer, int index) {
        return getPosX(layer, index) + getAttackX(layer, index);
    }

    private int attackRight(int layer, int index) {
        return attackLeft(layer, index) + getAttackWidth(layer, index);
    }

    private int attackTop(int layer, int index) {
        return getPosY(layer, index) + getAttackY(layer, index);
    }

    private int attackBottom(int layer, int index) {
        return attackTop(layer, index) + getAttackHeight(layer, index);
    }

    public final void setHooks(CollisionChecker checker) {
        hooks = checker;
    }

    /**
     * Deltas apply only when the checker allows it and layerPaused for the layer is 0.
     */
    protected final void onUpdate(int layer, int index) {
        // updateActor runs on every update, even on a paused layer, because && evaluates it before
        // the pause check.
        if (hooks.updateActor(layer, index) && layerPaused[(layer)] == 0) {
            applyDeltas(layer, index);
        }
    }

    /**
     * Switches to the stored next state, which applyState took from typeNextStates or
     * applyTileAction wrote.
     */
    protected final void onFrameEnd(int layer, int index) {
        // If the stored next state equals the current state and the direction is unchanged,
        // applyState does nothing, so the action does not restart. A negative next state marks the
        // entry skipped.
        if (hooks.endAction(layer, index)) {
            setState(layer, index, nextStates[(layer)][index]);
        }
    }

    protected final void onBeforePaint(int layer, Painter painter, int index) {
        hooks.drawOverlay(painter, layer, index);
    }

    protected final void onAfterPaint(int layer, Painter painter, int index) {
    }

    /**
     * Sizes only the outer arrays. Each layer's rows stay unset until allocateRow gives them
     * capacity entries.
     */
    protected final void allocateRows(int layerCount) {
        allocateSlots(layerCount);
        states = new byte[layerCount][];
        types = new byte[layerCount][];
        directions = new byte[layerCount][];
        typeShorts = new int[layerCount][][];
        nextStates = new byte[layerCount][];
        SpriteStore.allocateInstances(layerCount);
    }

    protected final void allocateRow(int layer, int capacity) {
        allocateSlotData(layer, capacity);
        states[layer] = new byte[capacity];
        types[layer] = new byte[capacity];
        directions[layer] = new byte[capacity];
        typeShorts[layer] = new int[capacity][];
        nextStates[layer] = new byte[capacity];
        SpriteStore.allocateInstanceRow(layer, capacity);
    }

    protected final void releaseActors() {
        for (int layer = 0; layer < getLayerCount(); layer++) {
            // The loops still read SpriteTable's layer count and slot widths, so releaseAll is
            // called only after them.
            for (int index = 0; index < getSlotWidth(layer); index++) {
                typeShorts[layer][index] = null;
            }
            typeShorts[layer] = null;
            states[layer] = null;
            nextStates[layer] = null;
            types[layer] = null;
            directions[layer] = null;
        }
        typeShorts = null;
        states = null;
        types = null;
        directions = null;
        nextStates = null;
        SpriteStore.freeAll();
        releaseAll();
    }

    public final byte stateAt(int layer, int index) {
        return states[layer][index];
    }

    public final byte getLayerTwoNextState(int layer, int index) {
        return nextStates[2][index];
    }

    public final byte directionAt(int layer, int index) {
        return directions[layer][index];
    }

    /**
     * Keeps the current direction. The action always restarts when the state changes.
     */
    public final void setState(int layer, int index, byte state) {
        applyState(layer, index, state, directions[layer][index], true);
    }

    public final void setDirection(int layer, int index, byte direction) {
        // Passing false means the animation restarts only when the resolved action number changes.
        // Otherwise only the mirror flag is updated, as when a two-action mode turns from
        // direction 0 to 2.
        applyState(layer, index, states[layer][index], direction, false);
    }

    public final void enterEventState(int layer, int index) {
        // The new state comes from the type's typeEventStates entry for the current state.
        setState(layer, index, GameData.typeEventStates[types[layer][index]][(states[layer][index])]);
    }

    public final void setNextState(int layer, int index, byte state) {
        nextStates[layer][index] = state;
    }

    /**
     * The sprite slot comes from typeSlots, so GameData.loadType must have bound the type first.
     */
    public final int addActor(int layer, int x, int y, short type, byte state, byte direction, byte attribute, byte attributeB, byte level, short spriteCode) {
        int spriteType = GameData.typeSlots[type];
        // addSpriteAuto chooses the index, and that same index then keys every actor row.
        int index = addSpriteAuto(layer, (byte) spriteType, x, y, type, (byte) 0, false, "", attribute, attributeB, level, (byte) 0, spriteCode);
        initActor(layer, index, type, state, direction);
        return index;
    }

    public final void addActorAt(int layer, int index, int x, int y, short type, byte state, byte direction, byte attribute, byte attributeB, byte level, short spriteCode) {
        int spriteType = GameData.typeSlots[type];
        addSprite(layer, index, (byte) spriteType, x, y, type, (byte) 0, false, "", attribute, attributeB, level, (byte) 0, spriteCode);
        initActor(layer, index, type, state, direction);
    }

    private void initActor(int layer, int index, int type, byte state, byte direction) {
        // The type is stored as a byte, so it must be at most 127.
        types[layer][index] = (byte) type;
        // Clears a copy left by an earlier occupant of this slot, so it stays null when the new
        // type has no shorts.
        if (typeShorts[layer][index] != null) {
            typeShorts[layer][index] = null;
        }

        if (GameData.typeShortCounts[types[layer][index]] > 0) {
            // Each entry gets its own copy of the type's shorts, so later changes stay per entry.
            typeShorts[layer][index] = new int[GameData.typeShortCounts[types[layer][index]]];
            for (int i = 0; i < GameData.typeShortCounts[types[layer][index]]; i++) {
                typeShorts[layer][index][i] = GameData.typeShorts[types[layer][index]][i];
            }
        }
        // Forces the change test in applyState to pass even when the new state equals the
        // previous occupant's.
        states[layer][index] = -1;
        applyState(layer, index, state, direction, true);

    }

    /**
     * A negative state marks the entry as skipped and leaves its state alone. Nothing changes when
     * the state and direction both match the stored ones.
     */
    private void applyState(int layer, int index, byte state, byte direction, boolean forceRestart) {
        if (state < 0) {
            setSkipped(layer, index, true);
            return;
        }
        // Both lookups index by state, so state must be below the type's state count. They run
        // before the change test, so even a call that changes nothing reads the tables.
        byte facingKind = GameData.typeDirModes[types[layer][index]][(state)];
        int action = GameData.typeActions[types[layer][index]][(state)];
        if (states[layer][index] != state || directions[layer][index] != direction) {
            states[layer][index] = state;
            nextStates[layer][index] = GameData.typeNextStates[types[layer][index]][state];
            directions[layer][index] = direction;
            boolean mirror = false;
            // 根据朝向类型与朝向调整动作号和镜像
            if (facingKind == singleActionKind) {
                if (direction == 2) {
                    mirror = true;
                } else if (direction == 1 || direction == 0) {
                    mirror = isMirrored(layer, index);
                }
            } else if (facingKind == threeActionKind) {
                if (direction == 1) {
                    action += 1;
                } else if (direction == 2) {
                    action += 2;
                    mirror = true;
                } else if (direction == 3) {
                    action += 2;
                }
            } else if (facingKind == twoActionKind) {
                if (direction == 2) {
                    mirror = true;
                } else if (direction == 1) {
                    action += 1;
                    mirror = isMirrored(layer, index);
                } else if (direction == 0) {
                    mirror = isMirrored(layer, index);
                }
            }
            // A direction-only change restarts the action only when it differs from the current
            // action.
            if (forceRestart || action != getCurrentAction(layer, index)) {
                initSprite(layer, index, action, 0);
            }

            // The mirror flag is written even when the action was not restarted.
            setMirrored(layer, index, mirror);
        }
    }
}
