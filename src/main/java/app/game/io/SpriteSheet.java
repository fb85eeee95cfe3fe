/*
 * Loads sets of frames from .dat resources under a static base path and keeps them as MIDP images
 * for Painter to draw. A file starts with a 4-byte little-endian 400 and a tag. "SEPNG8" frames
 * hold one index byte per pixel into the static palettes, so loadPalettes has to run before any
 * such file loads, while "SEPNG24" frames hold ARGB pixels. An optional mask picks which frames to
 * decode, and frames masked off are skipped in the stream and released if loaded. A sheet
 * remembers the name it last loaded and ignores a request for the same name.
 */
package app.game.io;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    String name;
    /**
     * One entry per frame; a null entry is a frame that was not decoded, which isFrameMissing
     * reports.
     */
    protected Image[] frames;
    private static String basePath;
    /**
     * Shared by every sheet and indexed by palette number, then colour index, each entry an ARGB
     * value.
     */
    private static int[][] palettes;
    private static int loadedCount;

    public static void setBasePath(final String basePath) {
        SpriteSheet.basePath = basePath;
    }

    public final boolean isFrameMissing(final int frame) {
        return this.frames[frame] == null;
    }

    // 读取调色板
    public static void loadPalettes(String fileName) throws IOException {
        final DataReader dataReader;
        (dataReader = new DataReader()).open(new StringBuffer(String.valueOf(SpriteSheet.basePath)).append(fileName).toString());
        // 读取调色板数量
        short paletteCount = dataReader.readUnsignedByte();
        if (paletteCount != 0) {
            // 有颜色表
        }
        if (paletteCount > 0) {
            // 全局调色数组
            SpriteSheet.palettes = new int[paletteCount][];

            int p = 0;
            while (p < paletteCount) {
                // 颜色数量，0 表示 256
                int colorCount;
                // A stored count of 0 means 256 colours, since one byte cannot hold 256.
                if ((colorCount = dataReader.readUnsignedByte()) == 0) {
                    colorCount = 256;
                }
                SpriteSheet.palettes[p] = new int[colorCount];
                int i = 0;
                while (i < colorCount) {
                    // ff00ff 为透明色
                    final short red = dataReader.readUnsignedByte();
                    final short green = dataReader.readUnsignedByte();
                    final short blue = dataReader.readUnsignedByte();
                    int alpha;
                    // Magenta FF00FF becomes fully transparent. Example: 0x12, 0x34, 0x56 gives
                    // 0xFF123456, while 255, 0, 255 gives 0x00FF00FF.
                    if (red == 255 && green == 0 && blue == 255) {
                        alpha = 0;
                    } else {
                        alpha = 255;
                    }
                    SpriteSheet.palettes[p][i] = (alpha << 24 | (red << 16 | green << 8 | blue));
                    ++i;
                }

                ++p;
            }
        }

        dataReader.close();
    }

    // 调色板清空
    public static void clearPalettes() {
        if (SpriteSheet.palettes != null) {
            for (int i = 0; i < SpriteSheet.palettes.length; ++i) {
                SpriteSheet.palettes[i] = null;
            }
            SpriteSheet.palettes = null;
        }
    }

    // 高，宽
    public final int getHeight() {
        // The size of frame 0 stands for the size of the whole sheet.
        return this.frames[0].getHeight();
    }

    public final int getWidth() {
        return this.frames[0].getWidth();
    }

    // 一帧的高，宽
    public final int getFrameHeight(final int frame) {
        return this.frames[frame].getHeight();
    }

    public final int getFrameWidth(final int frame) {
        return this.frames[frame].getWidth();
    }

    // 帧数
    public final int getFrameCount() {
        return this.frames.length;
    }

    // 否同名
    private boolean isSameName(final String otherName) {
        // A null name never matches, so a new or reset sheet always loads.
        return this.name != null && this.name.equals(otherName);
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
    private static Image createImage(int[] pixels, int width, int height) {

        final Image rgbImage;
        // processAlpha true keeps per-pixel alpha, so palette colours made transparent stay
        // see-through when drawn.
        rgbImage = Image.createRGBImage(pixels, width, height, true);
        return rgbImage;
    }

    //图片另一种存储形势
    private void loadRgbFrames(final DataReader dataReader, final boolean[] mask) throws IOException {
        // Format: a short frame count, then for each frame two varShort dimensions and 4 ARGB
        // bytes per pixel, high byte first. A false entry in mask releases or skips that frame.
        // Frames already loaded are kept, and the frame array is reused when the count matches.
        boolean load = true;
        final short count = dataReader.readShort();
        if (this.frames == null) {
            this.frames = new Image[count];
        } else if (this.frames.length != count) {
            this.releaseFrames();
            this.frames = new Image[count];
        }
        for (int i = 0; i < count; ++i) {
            final short width = dataReader.readVarShort();
            final short height = dataReader.readVarShort();
            // A 16 x 8 frame is 128 pixels, which the skip below turns into 512 bytes.
            final int pixelCount = width * height;
            if (mask != null) {
                load = mask[i];
            }
            if (this.frames[i] == null && load) {
                final int[] pixels = new int[pixelCount];

                for (int j = 0; j < pixelCount; ++j) {
                    pixels[j] = (dataReader.readByte() << 24 & 0xFF000000 | dataReader.readByte() << 16 & 0xFF0000 | dataReader.readByte() << 8 & 0xFF00 | dataReader.readByte() & 0xFF);
                }

                // 创建图片
                this.frames[i] = createImage(pixels, width, height);
            } else {
                // 删除图片
                if (!load && this.frames[i] != null) {
                    this.frames[i] = null;
                } else {
                    // 跳过图片
                }

                dataReader.skip(pixelCount << 2);
            }
        }
    }

    // 加载文件
    private void loadFile(final String path, final boolean[] mask) throws IOException {
        final DataReader dataReader;
        (dataReader = new DataReader()).open(path);
        // The tag is read before either check. A magic other than 400 or an unknown tag loads
        // nothing and leaves the frames as they were.
        final int magic = dataReader.readInt();
        final String tag = dataReader.readUtf8String();
        if (magic == 400) {
            if (tag.equals("SEPNG8")) {
                // 调色版 8位 

                boolean load = true;
                // Frame count and array reuse follow the same rules as loadRgbFrames.
                final short count = dataReader.readShort();
                if (this.frames == null) {
                    this.frames = new Image[count];
                } else if (this.frames.length != count) {
                    this.releaseFrames();
                    this.frames = new Image[count];
                }
                for (int i = 0; i < count; ++i) {
                    final short width = dataReader.readVarShort();
                    final short height = dataReader.readVarShort();
                    final int pixelCount = width * height;
                    if (mask != null) {
                        load = mask[i];
                    }
                    if (this.frames[i] == null && load) {
                        final int[] pixels = new int[pixelCount];
                        // 首字节右移一位为调色板序号
                        final byte paletteByte = dataReader.readByte();
                        // Shifting right by one gives the palette number, so a byte of 6 selects
                        // palette 3.
                        final int palette = paletteByte >> 1;

                        for (int j = 0; j < pixelCount; ++j) {
                            // Each pixel byte is read unsigned, 0 to 255, and looked up in the
                            // chosen palette.
                            pixels[j] = SpriteSheet.palettes[palette][dataReader.readUnsignedByte()];
                        }

                        this.frames[i] = createImage(pixels, width, height);
                    } else {
                        // 删除图片
                        if (!load && this.frames[i] != null) {
                            this.frames[i] = null;
                        } else {
                            // 跳过图片
                        }

                        // Skips one palette byte plus one byte per pixel, so a 10 x 10 frame skips
                        // 101 bytes.
                        dataReader.skip(1 + pixelCount);
                    }
                }
            } else if (tag.equals("SEPNG24")) {
                loadRgbFrames(dataReader, mask);
            }
        }
        dataReader.close();
    }

    public final void load(final String fileName, final boolean[] mask) throws IOException {
        // A repeated name returns at once, so calling again with only a different mask changes
        // nothing.
        if (this.isSameName(fileName)) {
            return;
        }
        // 更新图块名称
        this.name = null;
        this.name = fileName;
        // A name without ".dat" is still stored, but nothing is read and the frames stay as they
        // were.
        if (fileName.indexOf(".dat") != -1) {
            // 加载图像文件
            loadFile(new StringBuffer(String.valueOf(SpriteSheet.basePath)).append(fileName).toString(), mask);
        }
    }

    //空白图块
    public static SpriteSheet createBlank(final int width, final int height) {
        final SpriteSheet sheet;
        (sheet = new SpriteSheet()).frames = new Image[1];
        // Image.createImage with a size gives a mutable image, white in MIDP, which Painter.create
        // can draw onto.
        sheet.frames[0] = Image.createImage(width, height);
        return sheet;
    }

    //加载dat图片文件
    public static SpriteSheet loadImage(final String fileName) throws IOException {
        final SpriteSheet sheet;
        (sheet = new SpriteSheet()).name = fileName;
        // The name is set to fileName here and then replaced by the full path inside
        // loadImageFile.
        sheet.loadImageFile(new StringBuffer(String.valueOf(SpriteSheet.basePath)).append(fileName).toString());
        return sheet;
    }

    public final void loadImageFile(final String path) throws IOException {
        if (this.isSameName(path)) {
            return;
        }
        this.name = null;
        this.name = path;
        if (path.indexOf(".dat") != -1) {
            // 加载完整图片列表
            this.loadFile(path, null);
        }
    }

    public static void reserved(final int paletteIndex) {
    }

    public final void decodeFrame(final int paletteIndex, final int frame) {
        final int[] pixels = new int[((byte[]) null).length - 3];
        final byte paletteByte;
        final int palette = (paletteByte = ((byte[]) null)[0]) >> 1;
        final byte widthByte = ((byte[]) null)[1];
        final byte heightByte = ((byte[]) null)[2];
        short width;
        if (widthByte < 0) {
            width = (short)(widthByte + 256);
        } else {
            width = (short)widthByte;
        }
        short height;
        if (heightByte < 0) {
            height = (short)(heightByte + 256);
        } else {
            height = (short)heightByte;
        }
        for (int i = 3; i < ((byte[]) null).length; ++i) {
            final byte pixelByte = ((byte[]) null)[i];
            final int colorIndex = pixelByte < 0 ? pixelByte + 256 : (int) pixelByte;
            pixels[i - 3] = SpriteSheet.palettes[palette][colorIndex];
        }
        this.frames[frame] = createImage(pixels, width, height);
    }

    public SpriteSheet() {
        super();
        this.name = null;
    }

    static {
        // Default base path; setBasePath replaces it for all later loads by every sheet.
        SpriteSheet.basePath = "/da/";
        SpriteSheet.loadedCount = 0;
    }
}
