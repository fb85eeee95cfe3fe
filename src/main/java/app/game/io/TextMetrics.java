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
     * Joins two bytes into a short. With a3 true, a1 is the high byte. Example: 0x12, 0x34 gives
     * 0x1234 when true and 0x3412 when false.
     */
    public static short readShort(final byte a1, final byte a2, final boolean a3) {
        short n;
        if (a3) {
            n = (short)((a2 & 0xFF) | a1 << 8 & 0xFF00);
        } else {
            n = (short)((a1 & 0xFF) | a2 << 8 & 0xFF00);
        }
        return n;
    }

    public static int readInt(final byte a1, final byte a2, final byte a3, final byte a4, final boolean a5) {
        int n;
        if (a5) {
            // The masks keep sign extension of the lower bytes out of the higher bits.
            n = (a4 & 0xFF) | a3 << 8 & 0xFF00 | a2 << 16 & 0xFF0000 | a1 << 24 & 0xFFFFFF00;
        } else {
            n = (a1 & 0xFF) | a2 << 8 & 0xFF00 | a3 << 16 & 0xFF0000 | a4 << 24 & 0xFFFFFF00;
        }
        return n;
    }

    /**
     * Maps -128..-1 to 128..255, so -1 becomes 255.
     */
    public static int toUnsigned(final byte a1) {
        int n = a1;
        if (a1 < 0) {
            n = a1 + 256;
        }
        return n;
    }

    public TextMetrics(final Font font) {
        this.measured = false;
        this.cjkWidth = 16;
        this.capMWidth = 16;
        this.lowerMWidth = 16;
        this.lineHeight = 20;
        this.font = font;
        // measured was just set false, so this branch is not taken and the defaults above stay.
        if (this.measured) {
            this.computeMetrics((byte)16, (byte)16, (byte)8, (byte)20);
        }
    }

    public int measureText(final String s) {
        final char[] charArray = s.toCharArray();
        return this.font.charsWidth(charArray, 0, charArray.length);
    }

    // 只有大写宽度的默认值会被使用
    public void computeMetrics(final byte cjkDefault, final byte capMDefault, final byte lowerMDefault, final byte heightDefault) {
        if (this.measured) {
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
            this.cjkWidth = 16;
            this.capMWidth = capMDefault;
            this.lowerMWidth = 8;
            this.lineHeight = 20;
        }
    }
}
