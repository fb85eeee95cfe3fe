/*
 * Draws onto a MIDP Graphics, keeping a full-area size that is used to reset the clip and to fill
 * the whole surface. bind must be called, directly or through create, before any drawing, since
 * each method forwards to the bound Graphics. Sprite drawing takes a SpriteSheet and a frame
 * number and draws nothing for a null sheet or a frame out of range; the At variants always use
 * frame 0. alignX is a standalone helper that turns an anchored coordinate into a left or top
 * edge.
 */
package app.game.io;

import javax.microedition.lcdui.Graphics;

public final class Painter {
    Graphics graphics;
    private int clipWidth;
    private int clipHeight;

    public final void bind(final Graphics g, final int width, final int height) {
        this.graphics = g;
        this.clipWidth = width;
        this.clipHeight = height;
    }

    public final void setFont(final TextMetrics metrics) {
        this.graphics.setFont(metrics.font);
    }

    // 在图块的第一帧上创建Painter
    public static Painter create(final SpriteSheet spriteSheet) {
        final Painter painter;
        (painter = new Painter()).bind(spriteSheet.frames[0].getGraphics(), spriteSheet.getWidth(), spriteSheet.getHeight());
        return painter;
    }

    public final void drawFrame(final SpriteSheet spriteSheet, int frame, final int x, final int y, final int anchor) {

        // A null sheet or an out-of-range frame draws nothing.
        if (spriteSheet == null) {
            return;
        } else if (frame < 0 || frame >= spriteSheet.getFrameCount()) {
            // 图块超出索引：不画
        } else {
            // anchor takes the Graphics anchor flags, such as TOP | LEFT.
            this.graphics.drawImage(spriteSheet.frames[frame], x, y, anchor);
        }
    }

    // transform sprite 翻转图片
    public final void drawTile(SpriteSheet spriteSheet, int frame, int x, int y, int anchor, int transform) {
        // Passes the whole frame from its top-left corner, so the only difference from drawFrame
        // is the transform.
        this.drawRegion(spriteSheet, frame, x, y, anchor, transform, 0, 0, spriteSheet.getFrameWidth(frame), spriteSheet.getFrameHeight(frame));
    }

    // 绘制局部区域 
    public final void drawRegion(SpriteSheet spriteSheet, int frame, int x, int y, int anchor, int transform, int srcX, int srcY, int srcWidth, int srcHeight) {
        if (spriteSheet == null) {
            return;
        } else if (frame < 0 || frame >= spriteSheet.getFrameCount()) {
            // 图块超出索引：不画
        } else {
            // Graphics.drawRegion applies transform, one of the Sprite TRANS constants, to the
            // source area before placing the result by anchor.
            this.graphics.drawRegion(spriteSheet.frames[frame], srcX, srcY, srcWidth, srcHeight, transform, x, y, anchor);
        }
    }

    public final void drawAt(final SpriteSheet spriteSheet, final int x, final int y, final int anchor) {
        this.drawFrame(spriteSheet, 0, x, y, anchor);
    }

    public final void drawTileAt(final SpriteSheet spriteSheet, final int x, final int y, final int anchor, final int transform) {
        this.drawTile(spriteSheet, 0, x, y, anchor, transform);
    }

    public final void drawRegionAt(final SpriteSheet spriteSheet, final int x, final int y, final int unused, final int srcX, final int srcY, final int srcWidth, final int srcHeight) {
        // Graphics treats anchor 0 as TOP | LEFT, and transform 0 is Sprite.TRANS_NONE.
        this.drawRegion(spriteSheet, 0, x, y, 0, 0, srcX, srcY, srcWidth, srcHeight);
    }

    public final void setColor(final int color) {
        this.graphics.setColor(color);
    }

    public final void setColorRgb(final int red, final int green, final int blue) {
        this.graphics.setColor(red, green, blue);
    }

    public final void setClip(final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void resetClip() {
        // Restores the full area given to bind, undoing any narrower clip set since.
        this.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(final int x, final int y, final int width, final int height) {
        this.graphics.drawRect(x, y, width, height);
    }

    public final void fillRect(final int x, final int y, final int width, final int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public final void drawString(final String s, final int x, final int y, final int anchor) {
        this.graphics.drawString(s, x, y, anchor);
    }

    public final void fillBackground(final int red, final int green, final int blue) {
        this.setColorRgb(red, green, blue);
        // Covers the full bound area rather than the current clip rectangle, though Graphics still
        // limits the fill to the clip.
        this.fillRect(0, 0, this.clipWidth, this.clipHeight);
    }

    public final void fillWithColor(final int color) {
        this.setColor(color);
        this.fillRect(0, 0, this.clipWidth, this.clipHeight);
    }

    // 对齐
    public static int alignX(final int x, final int size, final int anchor, final int halfMask, final int fullMask) {
        int aligned = x;
        // The full-size test runs first, so a mask matching both flags subtracts the whole size.
        // Example: x 100, size 20 gives 80 for the full size and 90 for half.
        if ((anchor & fullMask) == fullMask) {
            aligned = x - size;
        } else if ((anchor & halfMask) == halfMask) {
            aligned = x - (size >> 1);
        }
        return aligned;
    }
}
