package app.game.io;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Named frames loaded from .dat files under basePath. 8-bit sheets need loadPalettes to have run
 * first.
 */
public final class SpriteSheet {
    String name;
    protected Image[] frames;
    private static String basePath;
    private static int[][] palettes;
    private static int loadedCount;

    public static void setBasePath(final String basePath) {
        SpriteSheet.basePath = basePath;
    }

    public final boolean isFrameMissing(final int n) {
        return this.frames[n] == null;
    }

    // 读取调色板
    public static void loadPalettes(String a1) throws IOException {
        final DataReader dataReader;
        (dataReader = new DataReader()).open(new StringBuffer(String.valueOf(SpriteSheet.basePath)).append(a1).toString());
        // 读取调色板数量
        short unsignedByte = dataReader.readUnsignedByte();
        if (unsignedByte != 0) {
            new StringBuffer("颜色表数量为:").append(unsignedByte).toString();
        }
        // A count of 0 leaves the previous palettes in place.
        if (unsignedByte > 0) {
            // 全局调色数组
            SpriteSheet.palettes = new int[unsignedByte][];

            int unsignedByte2 = 0;
            while (unsignedByte2 < unsignedByte) {
                // 颜色数量，0 表示 256
                int unsignedByte3;
                if ((unsignedByte3 = dataReader.readUnsignedByte()) == 0) {
                    unsignedByte3 = 256;
                }
                SpriteSheet.palettes[unsignedByte2] = new int[unsignedByte3];
                int i = 0;
                while (i < unsignedByte3) {
                    // ff00ff 为透明色
                    final short unsignedByte4 = dataReader.readUnsignedByte();
                    final short unsignedByte5 = dataReader.readUnsignedByte();
                    final short unsignedByte6 = dataReader.readUnsignedByte();
                    int alpha;
                    if (unsignedByte4 == 255 && unsignedByte5 == 0 && unsignedByte6 == 255) {
                        alpha = 0;
                    } else {
                        alpha = 255;
                    }
                    SpriteSheet.palettes[unsignedByte2][i] = (alpha << 24 | (unsignedByte4 << 16 | unsignedByte5 << 8 | unsignedByte6));
                    ++i;
                }

                ++unsignedByte2;
            }
        }

        dataReader.close();
    }

    // 调色板清空
    public static void clearPalettes() {
        // After this, palettes must be loaded again before any SEPNG8 sheet is read.
        if (SpriteSheet.palettes != null) {
            for (int i = 0; i < SpriteSheet.palettes.length; ++i) {
                SpriteSheet.palettes[i] = null;
            }
            SpriteSheet.palettes = null;
        }
    }

    // 高，宽
    public final int getHeight2() {
        // Only frame 0 is measured, so this is the sheet size only when all frames match.
        return this.frames[0].getHeight();
    }

    public final int getWidth2() {
        return this.frames[0].getWidth();
    }

    // 一帧的高，宽
    public final int getFrameHeight(final int n) {
        return this.frames[n].getHeight();
    }

    public final int getFrameWidth(final int n) {
        return this.frames[n].getWidth();
    }

    // 帧数
    public final int getFrameCount() {
        return this.frames.length;
    }

    // 否同名
    private boolean isSameName(final String anObject) {
        return this.name != null && this.name.equals(anObject);
    }

    public final void reset() {
        this.name = null;
        this.releaseFrames();
    }

    private void releaseFrames() {
        if (this.frames != null) {
            for (int i = 0; i < this.frames.length; ++i) {
                this.frames[i] = null;
            }
            this.frames = null;
        }
    }

    // 创建图片
    private static Image createImage(int[] array, int width, int height) {

        final Image rgbImage;
        // processAlpha true keeps the alpha-0 palette colour transparent.
        rgbImage = Image.createRGBImage(array, width, height, true);
        return rgbImage;
    }

    //图片另一种存储形势
    private void loadRgbFrames(final DataReader dataReader, final boolean[] array) throws IOException {
        // Format: a short frame count, then for each frame two varShort dimensions and 4 ARGB
        // bytes per pixel, high byte first. A false entry in array releases or skips that frame.
        // Frames already loaded are kept, and the frame array is reused when the count matches.
        boolean load = true;
        final short short1 = dataReader.readShort();
        if (this.frames == null) {
            this.frames = new Image[short1];
        } else if (this.frames.length != short1) {
            this.releaseFrames();
            this.frames = new Image[short1];
        }
        for (int i = 0; i < short1; ++i) {
            // The size is read even for skipped frames so the stream stays aligned.
            final short varShort = dataReader.readVarShort();
            final short varShort2 = dataReader.readVarShort();
            final int n = varShort * varShort2;
            if (array != null) {
                load = array[i];
            }
            if (this.frames[i] == null && load) {
                final int[] array2 = new int[n];

                for (int j = 0; j < n; ++j) {
                    array2[j] = (dataReader.readByte() << 24 & 0xFF000000 | dataReader.readByte() << 16 & 0xFF0000 | dataReader.readByte() << 8 & 0xFF00 | dataReader.readByte() & 0xFF);
                }

                // 创建图片
                this.frames[i] = createImage(array2, varShort, varShort2);
                final String string = new StringBuffer("create Image:").append(i).toString();
            } else {
                // 删除图片
                if (!load && this.frames[i] != null) {
                    this.frames[i] = null;
                    final String string2 = new StringBuffer("delete Image:").append(i).toString();
                } else {
                    final String string3 = new StringBuffer("skip Image:").append(i).toString();
                }

                // Skips 4 bytes per pixel.
                dataReader.skip(n << 2);
            }
        }
    }

    // 加载文件
    private void loadFile(final String s, final boolean[] array) throws IOException {
        final DataReader dataReader;
        (dataReader = new DataReader()).open(s);
        // Only a leading int of 400 with tag SEPNG8 or SEPNG24 is decoded. Anything else leaves
        // the frames untouched.
        final int int1 = dataReader.readInt();
        final String utf8String = dataReader.readUtf8String();
        if (int1 == 400) {
            if (utf8String.equals("SEPNG8")) {
                // 调色版 8位 
                final DataReader dataReader2 = dataReader;
                final boolean[] array2 = array;

                final SpriteSheet sheet = this;
                boolean load = true;
                final short short1 = dataReader2.readShort();
                if (sheet.frames == null) {
                    sheet.frames = new Image[short1];
                } else if (sheet.frames.length != short1) {
                    sheet.releaseFrames();
                    sheet.frames = new Image[short1];
                }
                for (int i = 0; i < short1; ++i) {
                    final short varShort = dataReader2.readVarShort();
                    final short varShort2 = dataReader2.readVarShort();
                    final int n = varShort * varShort2;
                    if (array2 != null) {
                        load = array2[i];
                    }
                    // Frames already present are kept, and their data is skipped.
                    if (sheet.frames[i] == null && load) {
                        final int[] array3 = new int[n];
                        // 首字节右移一位为调色板序号
                        final byte byte3 = dataReader2.readByte();
                        final int n2 = byte3 >> 1;

                        // Each pixel byte is an unsigned index into the chosen palette.
                        for (int j = 0; j < n; ++j) {
                            array3[j] = SpriteSheet.palettes[n2][dataReader2.readUnsignedByte()];
                        }

                        sheet.frames[i] = createImage(array3, varShort, varShort2);
                    } else {
                        // 删除图片
                        if (!load && sheet.frames[i] != null) {
                            sheet.frames[i] = null;
                            final String string3 = new StringBuffer("delete Image:").append(i).toString();
                        } else {
                            final String string4 = new StringBuffer("skip Image:").append(i).toString();
                        }

                        // Skips the palette byte plus one byte per pixel.
                        dataReader2.skip(1 + n);
                    }
                }
            } else if (utf8String.equals("SEPNG24")) {
                loadRgbFrames(dataReader, array);
            }
        }
        dataReader.close();
    }

    /**
     * An equal name returns without reading, so a new mask on the same file has no effect. The
     * name is set before reading and stays set even if the read throws.
     */
    public final void load(final String s, final boolean[] array) throws IOException {
        if (this.isSameName(s)) {
            return;
        }
        // 更新图块名称
        this.name = null;
        this.name = s;
        // A name without .dat only records the name.
        if (s.indexOf(".dat") != -1) {
            // 加载图像文件
            loadFile(new StringBuffer(String.valueOf(SpriteSheet.basePath)).append(s).toString(), array);
        }
    }

    //空白图块
    public static SpriteSheet createBlank(final int width, final int height) {
        final SpriteSheet sheet;
        (sheet = new SpriteSheet()).frames = new Image[1];
        // The image is mutable, so it can be used with Painter.create.
        sheet.frames[0] = Image.createImage(width, height);
        return sheet;
    }

    //加载dat图片文件
    public static SpriteSheet loadImage(final String fileName) throws IOException {
        new StringBuffer("se_loadImage:").append(fileName).toString();
        final SpriteSheet se;
        (se = new SpriteSheet()).name = fileName;
        se.loadImageFile(new StringBuffer(String.valueOf(SpriteSheet.basePath)).append(fileName).toString());
        return se;
    }

    /**
     * Compares against the full path. loadImage stores the bare file name first, so the check
     * fails and the load proceeds, and the name ends up as the full path.
     */
    public final void loadImageFile(final String s) throws IOException {
        if (this.isSameName(s)) {
            return;
        }
        this.name = null;
        this.name = s;
        if (s.indexOf(".dat") != -1) {
            // 加载完整图片列表
            this.loadFile(s, null);
        }
    }

    public static void reserved(final int n) {
    }

    public final void decodeFrame(final int n, final int n2) {
        final int[] pixels = new int[((byte[]) null).length - 3];
        final byte b;
        final int n3 = (b = ((byte[]) null)[0]) >> 1;
        final byte b2 = ((byte[]) null)[1];
        final byte b3 = ((byte[]) null)[2];
        short n4;
        if (b2 < 0) {
            n4 = (short)(b2 + 256);
        } else {
            n4 = (short)b2;
        }
        short n5;
        if (b3 < 0) {
            n5 = (short)(b3 + 256);
        } else {
            n5 = (short)b3;
        }
        for (int i = 3; i < ((byte[]) null).length; ++i) {
            final byte b4 = ((byte[]) null)[i];
            final int n6 = b4 < 0 ? b4 + 256 : (int) b4;
            pixels[i - 3] = SpriteSheet.palettes[n3][n6];
        }
        this.frames[n2] = createImage(pixels, n4, n5);
    }

    public SpriteSheet() {
        super();
        this.name = null;
    }

    static {
        SpriteSheet.basePath = "/da/";
        SpriteSheet.loadedCount = 0;
    }
}
