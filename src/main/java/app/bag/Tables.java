/*
 * Static access to one shared TableLoader, which must be assigned and loaded before any lookup.
 */
package app.bag;

public final class Tables {

    public static TableLoader table;

    public static int valueAt(int row, int col) {
        return table.rows[row][col];
    }

    public static short[] entryAt(int row, int col) {
        return table.getEntry(row, col);
    }
}
