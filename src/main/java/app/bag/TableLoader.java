/*
 * Reads a table of short rows from a file through DataReader, and resolves a row cell into a
 * second table that setSource loads; getEntry uses rows[row][col] as the index, so both load and
 * setSource must run first.
 */
package app.bag;

import app.game.io.DataReader;
import app.game.io.TextRenderer;

import java.io.IOException;

public final class TableLoader {

    short[][] rows;
    private short[][] table;

    public final void setSource(String file) {
        table = TextRenderer.loadText(file);
    }

    public final void load(String file) throws IOException {
        DataReader loadBuffer;
        (loadBuffer = new DataReader()).open(file);
        short rowCount = loadBuffer.readVarShort();
        rows = new short[rowCount][];
        for (int l = 0; l < rowCount; l++) {
            int len;
            // A stored length is one more than the number of values after it: 4 gives a row of 3,
            // and 1 or less leaves the row null.
            if ((len = loadBuffer.readVarShort() - 1) > 0) {
                rows[l] = new short[len];
                for (int k = 0; k < len; k++) {
                    rows[l][k] = loadBuffer.readVarShort();
                }

            }
        }
        loadBuffer.close();
    }

    public final short[] getEntry(int row, int col) {
        return table[rows[row][col]];
    }
}
