/*
 * Moves one actor per call: it takes the entry's step from ActorTable, clips it against the map
 * edges and against tiles whose blockFlags bits match the move flags of the entry's type and
 * state, and stores the result with setOffsets. Tile flags come from loadBlockFlags, which
 * GameData.load calls, and hasFlag looks them up by tile id minus one. Slope tiles (bits 64 and
 * 128) are tested first. Only when neither is found do the edge bits 1, 2, 4 and 8, landing bit 32
 * and ground bit 16 apply, and the last two can switch the entry to its event state.
 */
package app.game.world;

import app.game.io.DataReader;
import java.io.IOException;

public final class SpriteMover {
    private static short[] blockFlags;

    protected static void loadBlockFlags(DataReader vReader) throws IOException {
        // The count is a signed byte, so at most 127 tile ids carry flags. A count of zero or less
        // allocates nothing.
        byte count = vReader.readByte();
        if (count > 0) {
            blockFlags = new short[count];
            for (int i = 0; i < count; i++) {
                blockFlags[i] = vReader.readShort();
            }
        }
    }

    public static boolean hasFlag(int x, int y, int flag) {
        int cell = GameData.map.getTileAt(x, y);
        // Tile 0 and negative ids carry no flags, and tile n reads blockFlags[n - 1].
        if (cell <= 0) {
            return false;
        }
        // Every bit of flag must be set. For example, entry 65 matches flag 64 and flag 1 but not
        // 66.
        return (blockFlags[cell - 1] & flag) == flag;
    }

    /**
     * Computes the next dx,dy for entry layer,index and clamps it against the map edges and flagged
     * tiles. The result is stored as byte offsets, so it must fit in -128..127.
     */
    public static void moveSprite(int layer, int index) {
        short moveFlags = GameData.typeMoveFlags[GameData.actors.typeAt(layer, index)][GameData.actors.stateAt(layer, index)];
        int dx = GameData.actors.getStepX(layer, index);
        int dy = GameData.actors.getStepY(layer, index);
        int l = GameData.actors.getLeft(layer, index);
        int r = GameData.actors.getRight(layer, index);
        int t = GameData.actors.getTop(layer, index);
        int b = GameData.actors.getBottom(layer, index);
        // The slope probes use the position x and the box bottom b, while the edge probes use the
        // box edges.
        int x = GameData.actors.getPosX(layer, index);
        int y = GameData.actors.getPosY(layer, index);
        boolean onSlope = false;

        // Clamps to the left map edge. With a tile mask of 7, l 5 and dx -10, dx becomes -4 and
        // the left edge lands at 1.
        if (dx < 0 && l + dx < 0) {
            dx = -(l & TileMap.getTileMaskX()) + 1;
        } else if (dx > 0 && r + dx > GameData.map.getMapWidth()) {
            // With mask 7, r 100, dx 5 and map width 104: r + dx is 105, 105 & 7 is 1, so dx
            // becomes 3 and the right edge lands at 103.
            dx -= ((r + dx) & TileMap.getTileMaskX()) + 1;
        }
        if (dy < 0 && t + dy < 0) {
            dy = -(t & TileMap.getTileMaskY()) + 1;
        } else if (dy > 0 && b + dy > GameData.map.getMapHeight()) {
            dy -= ((b + dy) & TileMap.getTileMaskY()) + 1;
        }
        //阻塞格优先处理
        if ((moveFlags & 64) == 64 || (moveFlags & 128) == 128) {
            // Probes the column below the foot at the new x and the old x. A bit-64 slope sets dy
            // to minus dx, so moving right climbs.
            if ((dx != 0 && hitsHorizontal(x + dx, b, b + 8, 8, 64)) || hitsHorizontal(x, b, b + 8, 8, 64)) {
                onSlope = true;
                dy = -dx;
                // If the slope still lies under either point after the move, dy stays at minus dx.
                // Otherwise, moving right lifts the foot just above its tile row when that tile is
                // a slope, or else keeps dy 0, and moving left drops the foot to just above the
                // row it would reach.
                if (hasFlag(x + dx, b + dy, 64) || hasFlag(x, b + dy, 64)) {
                } else if (dx > 0) {
                    if (hasFlag(x, b, 64)) {
                        dy = -((b & TileMap.getTileMaskY()) + 1);
                    } else {
                        dy = 0;
                    }
                } else if (dx < 0) {
                    dy -= ((b + dy) & TileMap.getTileMaskY()) + 1;
                }
            } else if ((dx != 0 && hitsHorizontal(x + dx, b, b + 8, 8, 128)) || hitsHorizontal(x, b, b + 8, 8, 128)) {
                onSlope = true;
                // A bit-128 slope is the mirror case: dy equals dx, so moving left climbs, and the
                // snap rules for right and left swap.
                dy = dx;
                if (hasFlag(x + dx, b + dy, 128) || hasFlag(x, b + dy, 128)) {
                } else if (dx > 0) {
                    dy -= ((b + dy) & TileMap.getTileMaskY()) + 1;
                } else if (dx < 0) {
                    if (hasFlag(x, b, 128)) {
                        dy = -((b & TileMap.getTileMaskY()) + 1);
                    } else {
                        dy = 0;
                    }
                }
            }
        }
        // 边界检测
        if (!onSlope) {
            // Only one vertical and one horizontal edge test runs, chosen by the sign of the step.
            // The snap formulas match the map-edge clamps above.
            if ((moveFlags & 1) == 1 && dy < 0) {
                // 顶边非阻塞
                if (hitsVertical(t + dy, l, r, 8, 1)) {
                    dy = -(t & TileMap.getTileMaskY()) + 1;
                }
            } else if ((moveFlags & 2) == 2 && dy > 0) {
                // 底边非阻塞
                if (hitsVertical(b + dy, l, r, 8, 2)) {
                    dy -= ((b + dy) & TileMap.getTileMaskY()) + 1;
                }
            }
            if ((moveFlags & 4) == 4 && dx < 0) {
                // 左边非阻塞
                if (hitsHorizontal(l + dx, t, b, 8, 4)) {
                    dx = -(l & TileMap.getTileMaskX()) + 1;
                }
            } else if ((moveFlags & 8) == 8 && dx > 0) {
                // 右边非阻塞
                if (hitsHorizontal(r + dx, t, b, 8, 8)) {
                    dx -= ((r + dx) & TileMap.getTileMaskX()) + 1;
                }
            }
            // Landing applies only while moving down. It tests the new foot point for slopes
            // first, then the new bottom span, and every hit enters the event state.
            if ((moveFlags & 32) == 32 && dy > 0) {
                int newx = x + dx;
                int newy = b + dy;
                int px = (newx & TileMap.getTileMaskX());
                int py = (newy & TileMap.getTileMaskY());
                if (hasFlag(x + dx, b + dy, 64)) {
                    // Puts the foot on the bit-64 slope surface by its offset px within the tile.
                    // With mask 7 and px 2, dy loses py and gains 5.
                    dy = dy - py + (TileMap.getTileMaskX() - px);
                    GameData.actors.enterEventState(layer, index);
                } else if (hasFlag(x + dx, b + dy, 128)) {

                    dy = dy - py + (px);
                    GameData.actors.enterEventState(layer, index);
                } else if (hitsVertical(b + dy, l + dx, r + dx, 8, 32)) {
                    dy -= ((b + dy) & TileMap.getTileMaskY()) + 1;
                    GameData.actors.enterEventState(layer, index);
                }
            }
            // This runs even when landing already fired, so one call can enter the event state
            // twice, with the second step following typeEventStates from the new state.
            if ((moveFlags & 16) == 16) {
                if (!(hitsVertical(b + 1, l + dx, r + dx, 8, 16))) {//向下探测到空缺
                    GameData.actors.enterEventState(layer, index);
                }
            }
        }
        GameData.actors.setOffsets(layer, index, (byte) dx, (byte) dy);
    }

    public static boolean hitsVertical(int y, int x1, int x2, int tileSize, int flag) {
        // Samples every 8 pixels from x1 up to but not including x2, then x2 itself, so the far
        // end is always tested. For example, 0 to 20 samples 0, 8, 16 and 20.
        for (int x = x1; x < x2; x += 8) {
            if (hasFlag(x, y, flag)) {
                return true;
            }
        }
        //补点
        if (hasFlag(x2, y, flag)) {
            return true;
        }
        return false;
    }

    public static boolean hitsHorizontal(int x, int y1, int y2, int tileSize, int flag) {
        // Uses the same sampling as hitsVertical, along y at a fixed x.
        for (int y = y1; y < y2; y += 8) {
            if (hasFlag(x, y, flag)) {
                return true;
            }
        }
        //补点
        if (hasFlag(x, y2, flag)) {
            return true;
        }
        return false;
    }
}
