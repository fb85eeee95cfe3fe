package app.game.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a classpath resource. Multi-byte values are little-endian.
 */
public final class DataReader {
    private DataInputStream dataInputStream;
    private static int readMode = 2;
    private static boolean formatCheck = false;

    public DataReader() {
        super();
        this.dataInputStream = null;
    }

    /**
     * Closes any previous stream first so one reader can be reused. A missing resource only shows
     * up at the first read.
     */
    public final void open(final String s) throws IOException {
        if (this.dataInputStream != null) {
            this.dataInputStream.close();
            this.dataInputStream = null;
        }
        this.dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(s));
    }

    //关闭
    public final void close() throws IOException {
        if (this.dataInputStream != null) {
            this.dataInputStream.close();
            this.dataInputStream = null;
        }
    }

    public final void skip(final int count) throws IOException {
        this.dataInputStream.readFully(new byte[count]);
    }

    public final byte[] readBytes(final byte[] a1, final int a2, final int a3) throws IOException {
        this.dataInputStream.readFully(a1, a2, a3);
        return a1;
    }

    /**
     * readFully throws EOFException at end of stream, so a byte of -1 here is the data byte 0xFF.
     */
    public final byte readByte() throws IOException {
        final byte[] array = new byte[1];
        this.dataInputStream.readFully(array);
        return array[0];
    }

    // 读取无符号byte
    public final short readUnsignedByte() throws IOException {
        return (short)TextMetrics.toUnsigned(this.readByte());
    }

    // 读取short
    public final short readShort() throws IOException {
        // The first byte is the low byte.
        return TextMetrics.readShort(this.readByte(), this.readByte(),false);
    }

    // 读取int
    public final int readInt() throws IOException {
        return TextMetrics.readInt(this.readByte(), this.readByte(), this.readByte(), this.readByte(), false);
    }

    /**
     * Reads one or two bytes. A first byte up to 127 is the value. Otherwise a second byte of 0 or
     * 1 leaves the first byte as the value, and any other second byte gives second<<7 | (first &
     * 0x7F). Example: 0x85, 0x02 gives 261.
     */
    private int readVarInt() throws IOException {
        final short unsignedByte;
        int n;
        if ((unsignedByte = this.readUnsignedByte()) > 127) {
            short unsignedByte2;
            if ((unsignedByte2 = this.readUnsignedByte()) != 0 && unsignedByte2 != 1) {
                n = ((unsignedByte2 & 0xFF) << 7 | (unsignedByte & 0x7F));
            } else {
                n = unsignedByte;
            }
        } else {
            n = unsignedByte;
        }
        return n;
    }

    /**
     * A non-negative first byte is the value (0 to 127). Otherwise a 14-bit magnitude is built,
     * and the second byte's top bit makes it negative. Example: 0x81, 0x01 gives 129, and 0x81,
     * 0x81 gives -129.
     */
    public final short readVarShort() throws IOException {
        byte nRight;
        short n2;
        if ((nRight = this.readByte()) < 0) {
            byte nLeft;
            short n = (short)(((nLeft = this.readByte()) & 0x7F) << 7 | (nRight & 0x7F));
            if (nLeft < 0) {
                n = (short)(-n);
            }
            n2 = n;
        } else {
            n2 = nRight;
        }
        return n2;
    }

    public final short readCompactInt() throws IOException {
        return (short)this.readVarInt();
    }

    // 读取UTF-8字段，空格被跳过
    public final String readUtf8String() throws IOException {
        // The length counts every byte, spaces included. Spaces are dropped, so the string can be
        // shorter than the length.
        int varInt = this.readVarInt();

        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int n = 0;
        while (n < varInt) {
            final byte byte1;
            if ((byte1 = this.readByte()) != 32) {
                byteArrayOutputStream.write(byte1);
            }
            ++n;
        }
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.reset();
        byteArrayOutputStream.close();
        return new String(byteArray, "UTF-8");
    }

    // 读取一行文本，跳过只含空格的行
    public final String readLine() throws IOException {
        // i stays 1 while only spaces have been read, so empty or all-space lines are skipped. The
        // \n left by a CRLF ending is skipped the same way. A 0xFF byte at the start of a line
        // returns null, and mid-line it ends the line. End of stream throws instead of returning a
        // last unterminated line.
        int i = 1;
        byte nRight = -1;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        while (true) {
            if (nRight == -1) {
                nRight = this.readByte();
                if (nRight == -1) {
                    return null;
                }
            }else {
                nRight = this.readByte();
            }
          
            if (nRight == -1) {
                break;
            }
            // 是否换行
            if (nRight == '\n'||nRight=='\r') {
                // 目前只读到空格时继续读下一行
                if (i!=0) {
                    // Resetting to -1 sends the next pass through the start-of-line branch; the
                    // skipped line's spaces are dropped.
                    nRight = -1;
                    byteArrayOutputStream.reset();
                    continue;
                }
                break;
            } else {
                // 读到非空格字符
                if (nRight != ' ') {
                    i = 0;
                }
                byteArrayOutputStream.write(nRight);
            }
        }
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.reset();
        byteArrayOutputStream.close();
        return new String(byteArray,"UTF-8");
    }

}
