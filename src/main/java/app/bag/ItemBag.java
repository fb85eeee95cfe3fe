/*
 * Keeps an inventory of item stacks in parallel arrays of up to maxSlots entries, and feeds the
 * inherited scrolling and filtering cursor by answering size and valueAt. Item properties come
 * from each item id's row in Tables: column 0 is the value a filter matches, column 5 the stack
 * limit, column 6 the length of a slot's extras array. addItems tops up an existing stack or
 * appends a slot through addItem. save and load move the whole bag to and from one ByteStore
 * record in the same field order. clearArrays drops every array, so the constructor calls it
 * before allocating.
 */
package app.bag;

import app.game.io.ByteStore;
import app.game.io.TextMetrics;

public final class ItemBag extends BagBase {

    /**
     * Capacity of every slot array; the constructor allocates itemIds, amounts and extras with
     * this length.
     */
    private short maxSlots = 130;
    /**
     * Number of filled slots: slots 0 to usedSlots - 1 are in use, and addItem writes at this
     * index.
     */
    private short usedSlots;
    private short[] itemIds;
    private short[] amounts;
    /**
     * Optional per-slot array, null when the slot's item has no extras.
     */
    private short[][] extras;
    private short[] scratch;
    private byte scratchLen = 1;
    /**
     * Static, so every bag shares one value, which save writes first and load overwrites.
     */
    private static int saveKey;

    final int valueAt(int i) {
        // setFilter compares this column-0 value with the filter key to decide which slots match.
        return Tables.valueAt(itemIds[i], 0);
    }

    final int size() {
        return usedSlots;
    }

    public final void save(int saveSlot) {
        // 6 header bytes, 5 bytes per slot (id, amount, extras count), plus 2 bytes per extra. Two
        // slots, one with 3 extras, give 6 + 10 + 6 = 22 bytes.
        int size = 6 + usedSlots * 5;
        for (int k = 0; k < usedSlots; k++) {
            if (extras[k] != null) {
                size += extras[k].length << 1;
            }
        }
        byte data[] = new byte[size];
        int pos = 0;
        // Low byte first, for the key and then for the slot count.
        data[pos++] = (byte) saveKey;
        data[pos++] = (byte) (saveKey >> 8);
        data[pos++] = (byte) (saveKey >> 16);
        data[pos++] = (byte) (saveKey >>> 24);
        data[pos++] = (byte) usedSlots;
        data[pos++] = (byte) (usedSlots >> 8);
        for (int i1 = 0; i1 < usedSlots; i1++) {
            data[pos++] = (byte) itemIds[i1];
            data[pos++] = (byte) (itemIds[i1] >> 8);
            data[pos++] = (byte) amounts[i1];
            data[pos++] = (byte) (amounts[i1] >> 8);
            if (extras[i1] != null) {
                // The extras count takes one byte; a slot without extras writes a count of 0.
                data[pos++] = (byte) extras[i1].length;
                for (int k1 = 0; k1 < extras[i1].length; k1++) {
                    data[pos++] = (byte) extras[i1][k1];
                    data[pos++] = (byte) (extras[i1][k1] >> 8);
                }

            } else {
                data[pos++] = 0;
            }
        }

        ByteStore.write(new StringBuffer("bag").append(0).toString(), data, size);
    }

    /**
     * The arrays must already be allocated by the constructor. A slot read back with no extras
     * drops whatever extras array it had.
     */
    public final void load(int saveSlot) {
        byte data[] = ByteStore.read(new StringBuffer("bag").append(0).toString());
        int pos = 0;
        // Java evaluates arguments left to right, so the pos++ reads pass the bytes in the order
        // save wrote them.
        saveKey = TextMetrics.joinInt(data[pos++], data[pos++], data[pos++], data[pos++],
                false);
        usedSlots = TextMetrics.joinShort(data[pos++], data[pos++], false);
        for (int k = 0; k < usedSlots; k++) {
            itemIds[k] = TextMetrics.joinShort(data[pos++], data[pos++], false);
            amounts[k] = TextMetrics.joinShort(data[pos++], data[pos++], false);
            byte extraCount;
            // A count byte of 0 or below means the slot has no extras.
            if ((extraCount = data[pos++]) > 0) {
                if (extras[k] != null) {
                    extras[k] = null;
                }
                extras[k] = new short[extraCount];
                for (int l = 0; l < extraCount; l++) {
                    extras[k][l] = TextMetrics.joinShort(data[pos++], data[pos++], false);
                }

            } else {
                extras[k] = null;
            }
        }

    }

    public ItemBag(int slots, int scratchSize) {
        // scratch gets scratchLen (1) entries, each set to -1 below.
        scratch = new short[scratchLen];
        {
            // clearArrays nulls the arrays, so it has to run before they are allocated; the other
            // order would leave the bag with null arrays.
            clearArrays();
            itemIds = new short[maxSlots];
            amounts = new short[maxSlots];
            extras = new short[maxSlots][];
            for (int i1 = 0; i1 < scratchLen; i1++) {
                scratch[i1] = -1;
            }

            usedSlots = 0;
            // Puts the inherited window back at the start and removes any filter.
            setFilter(-1);
        }
    }

    /**
     * Afterwards the bag has no arrays, and any slot access throws until they are allocated again,
     * as the constructor does right after calling this.
     */
    public final void clearArrays() {
        if (itemIds != null) {
            itemIds = null;
        }
        if (amounts != null) {
            amounts = null;
        }
        if (extras != null) {
            for (int i = 0; i < extras.length; i++) {
                if (extras[i] != null) {
                    extras[i] = null;
                }
            }

            extras = null;
        }
        if (matchIndex != null) {
            matchIndex = null;
        }
        // filterKey -1 means no filter, so entryCount falls back to size.
        matchCount = 0;
        filterKey = -1;
    }

    public final int getEntryCount() {
        return entryCount();
    }

    public final int itemIdAt(int col, int row) {
        int index;
        // Reads column col of row row in the visible window. With unitSize 4, (2, 1) reads position
        // windowStart + 6. A position outside the bag or the filter returns -1.
        if ((index = peekOffset(col + row * unitSize)) >= 0 && index < usedSlots) {
            return itemIds[index];
        }
        return -1;
    }

    public final int amountAt(int col, int row) {
        int index;
        // Uses the same position mapping as itemIdAt, and gives -1 for a position outside the bag
        // or the filter.
        if ((index = peekOffset(col + row * unitSize)) >= 0 && index < usedSlots) {
            return amounts[index];
        }
        return -1;
    }

    /**
     * Adds one unit of item itemId. Column 5 is the stack limit and must be at least 1, or the
     * divisions below throw.
     */
    public final boolean addItems(int itemId, int requested) {
        // amount is 1, so each call adds exactly one unit.
        int amount = 1;
        int needed = amount;
        // 0: no room, 1: new slots only, 2: top up existing stacks first
        int result;
        fits: {
            stacks: {
                // Only stackable items (limit above 1) look for a stack with room. With limit 5
                // and stacks at 5 and 3, the second has room 2, needed drops to -1, and the
                // labelled break jumps to result 2.
                if (Tables.valueAt(itemId, 5) > 1) {
                    for (int i1 = 0; i1 < usedSlots; i1++) {
                        if (itemIds[i1] == itemId && Tables.valueAt(itemId, 5) > amounts[i1]) {
                            needed -= Tables.valueAt(itemId, 5) - amounts[i1];
                        }
                        if (needed <= 0) {
                            break stacks;
                        }
                    }
                }
                // A new slot is needed here, so a full bag rejects the add.
                if (usedSlots >= maxSlots) {
                    result = 0;
                    break fits;
                }
                // Ceiling division: needed 1 with limit 5 gives 0, plus 1 for the remainder, so
                // one slot.
                int slotsNeeded = needed / Tables.valueAt(itemId, 5);
                if (needed % Tables.valueAt(itemId, 5) != 0) {
                    slotsNeeded++;
                }
                // Rejects when the new slots would go past maxSlots; the last slot can be filled.
                if (usedSlots + slotsNeeded > maxSlots) {
                    result = 0;
                    break fits;
                }
                // needed still equal to amount means no stack had room, so only new slots are
                // used.
                if (needed == amount) {
                    result = 1;
                    break fits;
                }
            }
            result = 2;
        }
        if (result == 0) {
            return false;
        }
        int remaining = 1;
        if (result == 2) {
            // Tops up the first stack that has room; in the example above, the stack at 3 becomes
            // 4 and the method returns.
            for (int i1 = 0; i1 < usedSlots; i1++) {
                if (itemIds[i1] == itemId && Tables.valueAt(itemId, 5) > amounts[i1]) {
                    if (amounts[i1] + remaining <= Tables.valueAt(itemId, 5)) {
                        amounts[i1] += remaining;
                        return true;
                    }
                    remaining -= Tables.valueAt(itemId, 5) - amounts[i1];
                    amounts[i1] = (short) Tables.valueAt(itemId, 5);
                }
            }

        }
        // For result 1 with limit 1, fullStacks is 1 and one slot of amount 1 is added; with limit
        // 5, fullStacks is 0 and the remainder 1 adds one slot of amount 1.
        int fullStacks = remaining / Tables.valueAt(itemId, 5);
        for (int n = 0; n < fullStacks; n++) {
            addItem(itemId, Tables.valueAt(itemId, 5));
        }

        int rest;
        if ((rest = remaining % Tables.valueAt(itemId, 5)) != 0) {
            addItem(itemId, rest);
        }
        return true;
    }

    public final int countOf(int itemId) {
        // Sums every stack of the item across the whole bag, regardless of filter or window.
        int total = 0;
        for (int k = 0; k < usedSlots; k++) {
            if (itemIds[k] == itemId) {
                total += amounts[k];
            }
        }

        return total;
    }

    /**
     * The cursor must be on an entry. With a filter and no match, currentIndex is -1 and the
     * lookup throws.
     */
    public final int currentItemId() {
        return itemIds[currentIndex()];
    }

    /**
     * Has the same precondition as currentItemId.
     */
    public final int currentAmount() {
        return amounts[currentIndex()];
    }

    /**
     * Appends without a bounds check; addItems checks for room before calling. An item whose
     * column 6 is positive gets a new zero-filled extras array of that length.
     */
    private void addItem(int itemId, int amount) {
        itemIds[usedSlots] = (short) itemId;
        amounts[usedSlots] = (short) amount;
        if (Tables.valueAt(itemId, 6) > 0) {
            extras[usedSlots] = null;
            extras[usedSlots] = new short[Tables.valueAt(itemId, 6)];
        }
        usedSlots++;
    }
}
