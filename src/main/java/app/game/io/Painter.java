package app.game.io;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps a Graphics along with the width and height used by resetClip and the full fills.
 */
public final class Painter {
    Graphics graphics;
    private int clipWidth;
    private int clipHeight;

    public final void bind(final Graphics a1, final int a2, final int a3) {
        this.graphics = a1;
        this.clipWidth = a2;
        this.clipHeight = a3;
    }

    public final void setFont(final TextMetrics metrics) {
        this.graphics.setFont(metrics.font);
    }

    // 在图块的第一帧上创建Painter
    public static Painter create(final SpriteSheet spriteSheet) {
        // Draws into frame 0's image. Image.getGraphics needs a mutable image, such as one from
        // createBlank, and throws IllegalStateException on immutable ones.
        final Painter painter;
        (painter = new Painter()).bind(spriteSheet.frames[0].getGraphics(), spriteSheet.getWidth2(), spriteSheet.getHeight2());
        return painter;
    }

    public final void drawFrame(final SpriteSheet spriteSheet, int n, final int n2, final int n3, final int n4) {

        // A null sheet or an out-of-range frame draws nothing. The message string is only built.
        if (spriteSheet == null) {
            return;
        } else if (n < 0 || n >= spriteSheet.getFrameCount()) {
            final String string = new StringBuffer(String.valueOf(spriteSheet.name)).append(" 图块超出索引:").append(n).append("/").append(spriteSheet.getFrameCount()).toString();
        } else {
            this.graphics.drawImage(spriteSheet.frames[n], n2, n3, n4);
        }
    }

    // transform sprite 翻转图片
    public final void drawTile(SpriteSheet spriteSheet, int n, int n2, int n3, int n4, int n5) {
        // 源 图素
        // 帧数
        // 目标x
        // 目标y
        // 目标锚点
        // 翻转角度
        this.drawRegion(spriteSheet, n, n2, n3, n4, n5, 0, 0, spriteSheet.getFrameWidth(n), spriteSheet.getFrameHeight(n));
    }

    // 绘制局部区域 
    public final void drawRegion(SpriteSheet spriteSheet, int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8, int n9) {
        if (spriteSheet == null) {
            return;
        } else if (n < 0 || n >= spriteSheet.getFrameCount()) {
            final String string = new StringBuffer(String.valueOf(spriteSheet.name)).append(" 图块超出索引:").append(n).append("/").append(spriteSheet.getFrameCount()).toString();
        } else {
            this.graphics.drawRegion(spriteSheet.frames[n], n6, n7, n8, n9, n5, n2, n3, n4);
        }
    }

    public final void drawAt(final SpriteSheet spriteSheet, final int n, final int n2, final int n3) {
        // 要画的sprite
        // 目标x
        // 目标y
        // 目标锚点
        this.drawFrame(spriteSheet, 0, n, n2, n3);
    }

    public final void drawTileAt(final SpriteSheet spriteSheet, final int n, final int n2, final int n3, final int n4) {
        // 要画的图片
        // 目标x
        // 目标y
        // 目标锚点
        // 翻转
        this.drawTile(spriteSheet, 0, n, n2, n3, n4);
    }

    /**
     * Draws the source rectangle at its own size, with no transform and anchor 0.
     */
    public final void drawRegionScaled(final SpriteSheet spriteSheet, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        // 图片
        // 目标x
        // 目标y
        // 未使用
        // 源x
        // 源y
        // 源宽
        // 源高
        this.drawRegion(spriteSheet, 0, n, n2, 0, 0, n4, n5, n6, n7);
    }

    public final void setColor(final int color) {
        this.graphics.setColor(color);
    }

    public final void setColorRgb(final int a1, final int a2, final int a3) {
        this.graphics.setColor(a1, a2, a3);
    }

    public final void setClip(final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void resetClip() {
        this.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public final void drawLine(final int n, final int n2, final int n3, final int n4) {
        this.graphics.drawLine(n, n2, n3, n4);
    }

    public final void drawRect(final int n, final int n2, final int n3, final int n4) {
        this.graphics.drawRect(n, n2, n3, n4);
    }

    public final void fillRect(final int n, final int n2, final int n3, final int n4) {
        this.graphics.fillRect(n, n2, n3, n4);
    }

    public final void drawString(final String s, final int n, final int n2, final int n3) {
        this.graphics.drawString(s, n, n2, n3);
    }

    public final void fillBackground(final int a1, final int a2, final int a3) {
        this.setColorRgb(a1, a2, a3);
        this.fillRect(0, 0, this.clipWidth, this.clipHeight);
    }

    public final void fillWithColor(final int n) {
        this.setColor(n);
        this.fillRect(0, 0, this.clipWidth, this.clipHeight);
    }

    // 对齐
    public static int alignX(final int n, final int n2, final int n3, final int left, final int bottom) {
        // 目标x
        // 尺寸
        // 目标锚点
        // 匹配时减去一半尺寸
        // 匹配时减去整个尺寸
        int n4 = n;
        // The full-size test runs first, so a mask matching both flags subtracts the whole size.
        // Example: n 100, size 20 gives 80 for the full size and 90 for half.
        if ((n3 & bottom) == bottom) {
            n4 = n - n2;
        } else if ((n3 & left) == left) {
            n4 = n - (n2 >> 1);
        }
        return n4;
    }
}
