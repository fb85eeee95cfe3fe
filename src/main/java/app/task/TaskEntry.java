/*
 * Reads one task record from a binary file: after a two-byte header and a table of int offsets, it
 * seeks to the record for a slot and reads a label, a type, a target triple, a name, an extra
 * string and type-dependent params. TaskManager reads the public fields to match and track the
 * task.
 */
package app.task;

import app.game.io.DataReader;

import java.io.IOException;

final class TaskEntry {
    /**
     * Record index that was loaded; TaskManager finds tasks by this value.
     */
    public int slot;
    private String label;
    private String extra;
    /**
     * Chooses the params layout: 0 and 1 give id/count pairs, 3 gives five region values, other
     * types leave params null.
     */
    public byte type;
    public short[] params;
    private String tag;
    public String name;
    public short targetKind;
    public byte targetScene;
    public short targetId;

    public final void release() {
        if (this.label != null) {
            this.label = null;
        }
        if (this.extra != null) {
            this.extra = null;
        }
        if (this.params != null) {
            this.params = null;
        }
        if (this.tag != null) {
            this.tag = null;
        }
        if (this.name != null)
            this.name = null;
    }

    public TaskEntry() {
    }

    /**
     * The slot id is also the record index in the file.
     */
    public final void load(String path, int slotId) throws IOException {
        this.slot = slotId;
        DataReader dataReader = new DataReader();

        dataReader.open(path);
        // The two-byte header is read and discarded.
        dataReader.readShort();
        // jump into the offset table, then on to this entry's record
        dataReader.skip(slotId * 4);
        int skip = dataReader.readInt();
        // Stored offsets count from the file start, so the bytes already read are subtracted: with
        // slot id 3 and offset 100, 100 - (12 + 2 + 4) = 82 bytes are skipped.
        skip -= slotId * 4 + 2 + 4;

        dataReader.skip(skip);

        this.label = dataReader.readUtf8String();
        this.type = dataReader.readByte();
        this.targetKind = dataReader.readShort();
        this.targetScene = dataReader.readByte();
        this.targetId = dataReader.readShort();

        this.name = dataReader.readUtf8String();
        // "n" in the file marks a task with no name, which makes TaskManager.getFinishName return
        // null.
        if (this.name.equals("n")) {
            this.name = null;
        }

        this.extra = dataReader.readUtf8String();

        // tag is set here and never read from the file.
        this.tag = "none";

        // Two bytes are skipped to reach the params section.
        dataReader.readByte();
        dataReader.readByte();

        if (this.type == 0 || this.type == 1) {
            byte count = dataReader.readByte();
            // Two shorts per entry: a count of 3 gives {id0, n0, id1, n1, id2, n2}, with even
            // positions holding ids and odd positions holding counts.
            this.params = new short[count << 1];
            for (byte k = 0; k < count; k++) {
                this.params[k << 1] = dataReader.readShort();
                this.params[(k << 1) + 1] = dataReader.readByte();
            }
        } else if (this.type == 3) {

            // Layout: id, sub id, centre x, centre y, half-size; TaskManager tests a point against
            // the square these describe.
            this.params = new short[5];
            this.params[0] = dataReader.readByte();
            this.params[1] = dataReader.readByte();
            this.params[2] = dataReader.readShort();
            this.params[3] = dataReader.readShort();
            this.params[4] = dataReader.readByte();
        }
        dataReader.close();
    }
}
