/*
 * Saves and loads one record per named RMS record store. For saving, open starts an in-memory
 * DataOutputStream, writeInt appends values to it, and close writes the whole buffer as the
 * store's single record. For loading, exists reads that record into a DataInputStream, and readInt
 * then returns its ints in the order they were written. All of this state is static, so a second
 * open replaces any buffer still being written, and a later exists replaces the input that readInt
 * reads.
 */
package app.game.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 存档：每个记录仓库只存一条记录（第 1 条）。
 * open/writeInt/close 写一条记录；exists 把记录读进来，再用 readInt 依次读出。
 */
public class ByteStore {

    private static String openName;

    private static ByteArrayOutputStream outBytes;

    private static DataOutputStream out;

    private static DataInputStream in;

    public static void open(String name, int size) {
        openName = name;
        outBytes = new ByteArrayOutputStream(size);
        out = new DataOutputStream(outBytes);
    }

    public static void writeInt(int value) {
        try {
            // Works only between open and close, the only time out is set.
            out.writeInt(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void close() {
        byte[] data = outBytes.toByteArray();
        // Clearing the streams after the write means any further writeInt needs a new open.
        write(openName, data, data.length);
        out = null;
        outBytes = null;
    }

    /**
     * 记录仓库存在且有记录时为真，并把记录读进来供 readInt 读
     */
    public static boolean exists(String name) {
        byte[] data = read(name);
        if (data == null) {
            return false;
        }
        in = new DataInputStream(new ByteArrayInputStream(data));
        return true;
    }

    public static int readInt() {
        try {
            // When more ints are read than were written, the end-of-stream IOException is printed
            // and 0 is returned instead.
            return in.readInt();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 读出记录；仓库不存在或没有记录时返回 null
     */
    public static byte[] read(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // A missing store makes openRecordStore throw a RecordStoreException, caught below, so
            // both a missing store and an empty one give null.
            if (store.getNumRecords() < 1) {
                return null;
            }
            return store.getRecord(1);
        } catch (RecordStoreException e) {
            return null;
        } finally {
            // store stays null when the open failed, and closeStore skips it.
            closeStore(store);
        }
    }

    public static void write(String name, byte[] data, int len) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // An empty store gets the data as a new record; otherwise record 1 is overwritten in
            // place.
            if (store.getNumRecords() < 1) {
                store.addRecord(data, 0, len);
            } else {
                store.setRecord(1, data, 0, len);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }
}
