/*
 * Reads a classpath resource as a stream of little-endian integers, variable-length numbers,
 * space-stripped strings and text lines. open wraps the resource and must come before any read.
 * Calling open again closes the previous stream first, and close releases it. Every read goes
 * through readByte or readFully, so running out of data throws EOFException instead of returning a
 * marker. Multi-byte values are assembled with the TextMetrics joining helpers.
 */
package app.game.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class DataReader {
    private DataInputStream dataInputStream;
    private static int readMode = 2;
    private static boolean formatCheck = false;

    public DataReader() {
        super();
        this.dataInputStream = null;
    }

    public final void open(final String path) throws IOException {
        if (this.dataInputStream != null) {
            this.dataInputStream.close();
            this.dataInputStream = null;
        }
        // getResourceAsStream resolves a path starting with a slash from the classpath root, which
        // is how SpriteSheet builds its paths from its base path.
        this.dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
    }

    //关闭
    public final void close() throws IOException {
        if (this.dataInputStream != null) {
            this.dataInputStream.close();
            this.dataInputStream = null;
        }
    }

    public final void skip(final int count) throws IOException {
        // Skipping reads the bytes into a throwaway array, so skipping past the end throws
        // EOFException like any other read.
        this.dataInputStream.readFully(new byte[count]);
    }

    public final byte[] readBytes(final byte[] buffer, final int offset, final int length) throws IOException {
        this.dataInputStream.readFully(buffer, offset, length);
        return buffer;
    }

    public final byte readByte() throws IOException {
        final byte[] array = new byte[1];
        // readFully throws EOFException at end of stream, and every single-value reader below
        // builds on this method, so none of them can return a partial value.
        this.dataInputStream.readFully(array);
        return array[0];
    }

    // 读取无符号byte
    public final short readUnsignedByte() throws IOException {
        return (short)TextMetrics.toUnsigned(this.readByte());
    }

    // 读取short
    public final short readShort() throws IOException {
        // Java evaluates arguments left to right, so the first byte read is b0. With bigEndian
        // false, b0 is the low byte, so 0x34 then 0x12 gives 0x1234.
        return TextMetrics.joinShort(this.readByte(), this.readByte(),false);
    }

    // 读取int
    public final int readInt() throws IOException {
        // Same order over four bytes with the first byte lowest: 0x78, 0x56, 0x34, 0x12 gives
        // 0x12345678.
        return TextMetrics.joinInt(this.readByte(), this.readByte(), this.readByte(), this.readByte(), false);
    }

    private int readVarInt() throws IOException {
        final short first;
        int value;
        // A first byte up to 127 is the value itself. Above that a second byte is always read; it
        // supplies the bits from 7 up and the first byte's low 7 bits fill the bottom, so 0x85,
        // 0x02 gives 2 << 7 | 5 = 261. A second byte of 0 or 1 leaves the value as the first byte,
        // so 0x85, 0x01 gives 133.
        if ((first = this.readUnsignedByte()) > 127) {
            short second;
            if ((second = this.readUnsignedByte()) != 0 && second != 1) {
                value = ((second & 0xFF) << 7 | (first & 0x7F));
            } else {
                value = first;
            }
        } else {
            value = first;
        }
        return value;
    }

    public final short readVarShort() throws IOException {
        byte first;
        short value;
        // A non-negative first byte is the value, 0 to 127. A set high bit means a second byte
        // follows: its low 7 bits sit above the first byte's low 7, and its own high bit makes the
        // result negative. Example: 0x81, 0x01 gives 129, and 0x81, 0x81 gives -129.
        if ((first = this.readByte()) < 0) {
            byte second;
            short combined = (short)(((second = this.readByte()) & 0x7F) << 7 | (first & 0x7F));
            if (second < 0) {
                combined = (short)(-combined);
            }
            value = combined;
        } else {
            value = first;
        }
        return value;
    }

    public final short readCompactInt() throws IOException {
        // Narrowing to short wraps any decoded value above 32767 to a negative number.
        return (short)this.readVarInt();
    }

    // 读取UTF-8字段，空格被跳过
    public final String readUtf8String() throws IOException {
        // The length counts bytes in the stream, including dropped spaces, so the stream always
        // advances by exactly length bytes even when the string comes out shorter.
        int length = this.readVarInt();

        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i = 0;
        while (i < length) {
            final byte b;
            if ((b = this.readByte()) != 32) {
                byteArrayOutputStream.write(b);
            }
            ++i;
        }
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.reset();
        byteArrayOutputStream.close();
        // Decoding happens after every 0x20 byte is removed, so spaces inside the text are lost as
        // well as padding.
        return new String(byteArray, "UTF-8");
    }

    // 读取一行文本，跳过只含空格的行
    public final String readLine() throws IOException {
        // blank stays 1 while only spaces have been read, so empty or all-space lines are skipped. The
        // \n left by a CRLF ending is skipped the same way. A 0xFF byte at the start of a line
        // returns null, and mid-line it ends the line. End of stream throws instead of returning a
        // last unterminated line.
        int blank = 1;
        byte b = -1;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        while (true) {
            if (b == -1) {
                b = this.readByte();
                if (b == -1) {
                    return null;
                }
            }else {
                b = this.readByte();
            }
          
            if (b == -1) {
                break;
            }
            // 是否换行
            if (b == '\n'||b=='\r') {
                // 目前只读到空格时继续读下一行
                if (blank!=0) {
                    // Resetting to -1 sends the next pass through the start-of-line branch; the
                    // skipped line's spaces are dropped.
                    b = -1;
                    byteArrayOutputStream.reset();
                    continue;
                }
                break;
            } else {
                // 读到非空格字符
                if (b != ' ') {
                    blank = 0;
                }
                byteArrayOutputStream.write(b);
            }
        }
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.reset();
        byteArrayOutputStream.close();
        return new String(byteArray,"UTF-8");
    }

}
