/*
 * Loads one script stage from three resources that share a base name under ScriptRunner.scriptDir:
 * a name list (.stn), a binary table (.sct), and a string file read either as Strings or as char
 * texts. The constructor loads them in that order, and any IOException leaves the object unbuilt.
 * readData fills counts, offsets, flags, lookup and data from the .sct stream in file order.
 * release drops the references held in the fields.
 */
package app.script;

import app.game.io.TextRenderer;
import app.game.world.MathUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class StageData {
    /**
     * Sized by the first byte of the .sct file; its elements are not filled here.
     */
    int[] counts;
    int[] offsets;
    String[] names;
    String baseName;
    byte[] data;
    private String[] strings;
    short[][] texts;
    private int[] lookup;
    /**
     * flags[i] holds the value stored for entry i - 1, so flags[0] is always 0.
     */
    byte[] flags;

    protected final void release() {
        if (this.counts != null) {
            this.counts = null;
        }
        if (this.offsets != null) {
            this.offsets = null;
        }
        if (this.names != null) {
            // Each element is cleared before the array reference itself is dropped.
            for (int i = 0; i < this.names.length; i++) {
                if (this.names[i] != null) {
                    this.names[i] = null;
                }
            }
            this.names = null;
        }
        if (this.baseName != null) {
            this.baseName = null;
        }
        if (this.data != null) {
            this.data = null;
        }
        if (this.strings != null) {
            for (int i = 0; i < this.strings.length; i++) {
                if (this.strings[i] != null) {
                    this.strings[i] = null;
                }
            }
            this.strings = null;
        }
        if (this.lookup != null) {
            this.lookup = null;
        }
        if (this.flags != null)
            this.flags = null;
    }

    /**
     * Big-endian layout: a byte sizing counts, int entryCount, entryCount int offsets, entryCount int
     * flags, int lookupCount with that many ints, then int dataLen and dataLen raw bytes.
     */
    private void readData(String path) throws IOException {

        InputStream is = getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(is);
        // readByte is signed, so a stored byte of 128 or more gives a negative size and the
        // allocation throws.
        this.counts = new int[dis.readByte()];
        int entryCount = dis.readInt();
        this.offsets = new int[entryCount];
        for (int i = 0; i < entryCount; i++) {
            this.offsets[i] = dis.readInt();
        }

        // flags are shifted by one entry; the last stored value is read and discarded
        this.flags = new byte[entryCount];
        // entryCount must be at least one, since flags[0] is written before the loop.
        this.flags[0] = (byte) 0;
        // With entryCount 3 and stored values a, b, c, flags becomes {0, a, b} and c is read only
        // to keep the stream aligned.
        for (int i = 0; i < entryCount; i++) {
            if (i != entryCount - 1) {
                this.flags[i + 1] = (byte) dis.readInt();
                continue;
            }
            dis.readInt();
        }

        int lookupCount = dis.readInt();
        this.lookup = new int[lookupCount];
        for (int i = 0; i < lookupCount; i++) {
            this.lookup[i] = dis.readInt();
        }

        int dataLen = dis.readInt();
        this.data = new byte[dataLen];
        // readFully blocks until dataLen bytes arrive or throws EOFException at end of stream.
        dis.readFully(this.data, 0, dataLen);
        is.close();
    }


    protected StageData(String baseName, boolean asStrings) throws IOException {
        this.baseName = baseName;

        // With base name "s1" this is scriptDir + "s1.stn"; the .sct and string paths are built
        // the same way.
        String indexFile = new StringBuffer().append(ScriptRunner.scriptDir).append(baseName).append(".stn").toString();
        this.names = MathUtils.readStringArray(this.names, indexFile, true);
        String dataFile = new StringBuffer().append(ScriptRunner.scriptDir).append(baseName).append(".sct").toString();
        readData(dataFile);
        // Both branches read the same file; asStrings decides whether it is parsed as Strings or as
        // char texts, so only one of strings and texts is set.
        if (asStrings) {
            String stringFile = new StringBuffer().append(ScriptRunner.scriptDir).append(baseName).append(ScriptRunner.stringExt).toString();
            this.strings = MathUtils.readStringArray(this.strings, stringFile, true);
        } else {
            String textFile = new StringBuffer().append(ScriptRunner.scriptDir).append(baseName).append(ScriptRunner.stringExt).toString();
            this.texts = TextRenderer.loadText(textFile);
        }
    }
}
