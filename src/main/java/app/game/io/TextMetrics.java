/*
 * Holds a font with cached character widths and line height for text layout, plus static
 * byte-joining helpers that DataReader uses to build numbers. computeMetrics fills the cached
 * fields from the font only when measured is true and uses fixed defaults otherwise, while
 * measureText always asks the font directly.
 */
package app.game.io;

import javax.microedition.lcdui.Font;

public class TextMetrics {
    protected Font font;
    public boolean measured;
    public byte cjkWidth;
    public byte capMWidth;
    public byte lowerMWidth;
    public byte lineHeight;

    public TextMetrics() {
    }

    /**
     * Joins two bytes into a short. With bigEndian true, b0 is the high byte. Example: 0x12, 0x34
     * gives 0x1234 when true and 0x3412 when false.
     */
    public static short joinShort(final byte b0, final byte b1, final boolean bigEndian) {
        short value;
        if (bigEndian) {
            value = (short)((b1 & 0xFF) | b0 << 8 & 0xFF00);
        } else {
            value = (short)((b0 & 0xFF) | b1 << 8 & 0xFF00);
        }
        return value;
    }

    public static int joinInt(final byte b0, final byte b1, final byte b2, final byte b3, final boolean bigEndian) {
        int value;
        if (bigEndian) {
            // With bigEndian false b0 is lowest: 0x78, 0x56, 0x34, 0x12 gives 0x12345678. Masking
            // each shifted byte stops the sign extension of a negative byte from spilling into
            // higher bits.
            value = (b3 & 0xFF) | b2 << 8 & 0xFF00 | b1 << 16 & 0xFF0000 | b0 << 24 & 0xFFFFFF00;
        } else {
            value = (b0 & 0xFF) | b1 << 8 & 0xFF00 | b2 << 16 & 0xFF0000 | b3 << 24 & 0xFFFFFF00;
        }
        return value;
    }

    public static int toUnsigned(final byte b) {
        int value = b;
        if (b < 0) {
            // Adding 256 maps negative bytes onto 128 to 255: -1 gives 255 and -128 gives 128.
            value = b + 256;
        }
        return value;
    }

    public TextMetrics(final Font font) {
        this.measured = false;
        this.cjkWidth = 16;
        this.capMWidth = 16;
        this.lowerMWidth = 16;
        this.lineHeight = 20;
        this.font = font;
        if (this.measured) {
            this.computeMetrics((byte)16, (byte)16, (byte)8, (byte)20);
        }
    }

    public int measureText(final String s) {
        final char[] charArray = s.toCharArray();
        // Uses the font's own widths over the whole string rather than the cached fields.
        return this.font.charsWidth(charArray, 0, charArray.length);
    }

    // 只有大写宽度的默认值会被使用
    public void computeMetrics(final byte cjkDefault, final byte capMDefault, final byte lowerMDefault, final byte heightDefault) {
        if (this.measured) {
            // Each result is narrowed to byte, so a width over 127 wraps negative and then falls
            // back below; 200 becomes -56 and then 16.
            this.cjkWidth = (byte)this.font.charWidth('\u56fd');
            this.capMWidth = (byte)this.font.charWidth('M');
            this.lowerMWidth = (byte)this.font.charWidth('m');
            this.lineHeight = (byte)this.font.getHeight();
            if (this.cjkWidth <= 0) {
                this.cjkWidth = 16;
            }
            if (this.capMWidth <= 0) {
                this.capMWidth = capMDefault;
            }
            if (this.lowerMWidth <= 0) {
                this.lowerMWidth = 8;
            }
            if (this.lineHeight <= 0) {
                this.lineHeight = 20;
            }
        } else {
            // Without measuring, the fields take fixed values, except capMWidth, which comes from
            // the argument.
            this.cjkWidth = 16;
            this.capMWidth = capMDefault;
            this.lowerMWidth = 8;
            this.lineHeight = 20;
        }
    }
}
