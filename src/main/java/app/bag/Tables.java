package app.bag;

/**
 * table must be assigned before either accessor is called.
 */
public final class Tables {

    public static TableLoader table;

    public static int valueAt(int i, int j) {
        return table.rows[i][j];
    }

    public static short[] entryAt(int k, int l) {
        return table.getEntry(k, l);
    }
}
