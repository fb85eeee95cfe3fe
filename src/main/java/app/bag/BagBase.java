package app.bag;

/**
 * A scrolling cursor over size() entries. windowStart is the first position shown, and cursor is the
 * cursor's offset within a window of unitSize * unitLimit positions.
 */
public abstract class BagBase {

    public byte unitSize;

    public byte unitLimit;
    private short windowStart = 0;
    private short cursor = 0;
    public byte filterKey = -1;
    short[] matchIndex;
    short matchCount;
    private boolean capped;

    abstract int size();

    abstract int valueAt(int index);

    public final int cursorRow() {
        return cursor / unitSize;
    }

    public final void reset(int size, int limit, boolean addend) {
        unitSize = 1;
        unitLimit = 10;
        windowStart = 0;
        cursor = 0;
        capped = false;
    }

    /**
     * Steps back inside the window first, then scrolls. A step larger than both returns to the
     * very start.
     */
    public final void moveBack(int amount) {
        if (cursor >= amount) {
            cursor -= amount;
        } else if (windowStart >= amount) {
            windowStart -= amount;
        } else {
            windowStart = 0;
            cursor = 0;
        }
    }

    /**
     * Moves the cursor forward until the window is full, then scrolls instead. Reaching the end
     * pins the cursor to the last entry: total 25 with limit 10 gives cursor 9, windowStart 15. A list
     * shorter than the window does not move.
     */
    public final void moveForward(int amount) {
        int limit = unitSize * unitLimit;
        int total = entryCount();
        if (windowStart + cursor + amount >= total && !capped) {
            if (limit > total) {
                return;
            }
            cursor = (short) (limit - 1);
            windowStart = (short) (total - limit);
            return;
        }
        if (cursor + amount < limit) {
            cursor += amount;
        } else {
            windowStart += amount;
        }
    }

    protected final int peekOffset(int offset) {
        return mapIndex(windowStart + offset);
    }

    /**
     * With a filter, position k maps to the k-th matching entry. -1 means there is no entry at
     * that position.
     */
    private int mapIndex(int index) {
        if (filterKey == -1) {
            return index;
        }
        if (matchCount == 0) {
            return -1;
        }
        if (index < matchCount) {
            return matchIndex[index];
        }
        return -1;
    }

    protected final int currentIndex() {
        return mapIndex(windowStart + cursor);
    }

    protected final int entryCount() {
        if (filterKey == -1) {
            return size();
        }
        return matchCount;
    }

    /**
     * The key is stored as a byte. -1 turns filtering off, and any other negative key leaves
     * matchCount at 0, so nothing matches. The cursor restarts at 0 because old positions belong
     * to the previous mapping.
     */
    public final void setFilter(int key) {
        filterKey = (byte) key;
        windowStart = 0;
        cursor = 0;
        if (matchIndex != null) {
            matchIndex = null;
        }
        matchCount = 0;
        if (filterKey >= 0) {
            for (int k = 0; k < size(); k++) {
                if (valueAt(k) == key) {
                    matchCount++;
                }
            }

            // Matches are counted first so the index array is sized exactly. Indexes are stored as
            // short, so size() must stay below 32768.
            if (matchCount > 0) {
                matchIndex = new short[matchCount];
                int j = 0;
                for (int l = 0; l < size(); l++) {
                    if (valueAt(l) == key) {
                        matchIndex[j++] = (short) l;
                    }
                }

            }
        }
    }
}
