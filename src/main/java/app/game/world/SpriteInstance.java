package app.game.world;

/**
 * One placed copy of a SpriteInfo: position, animation frame, timing.
 */
final class SpriteInstance {

    /** Which animation frame is currently drawn. */
    int frameIndex;

    /** Frame timing counter. */
    int frameTime;

    /** Ticks elapsed on the current frame. */
    int frameElapsed;

    /** Scratch buffer, one entry per frame piece of the sprite. */
    int[] frameBuffer;

    /** Index into the SpriteStore tables. */
    int spriteId;

    /** World position. */
    int x;
    int y;

    /** On-screen width. */
    int width;

    /** Position and size of the hit/clip rectangle. */
    public int rectLeft;
    public int rectTop;
    public int rectWidth;
    public int rectHeight;

    /** Extent value; not set by setup. */
    int extent;

    /** Counter reset to zero by setup. */
    public int loopCount = 0;

    /** Bind this instance to a sprite and reset all playback state. */
    public final void setup(int spriteId, int x, int y, int width,
                            int rectLeft, int rectTop, int rectWidth,
                            int rectHeight, int extent, int height) {
        // Every playback counter goes back to zero, so a reused instance starts again from its
        // first frame.
        this.loopCount = 0;
        this.spriteId = spriteId;
        this.x = x;
        this.y = y;
        this.width = width;
        this.rectLeft = rectLeft;
        this.rectTop = rectTop;
        this.rectWidth = rectWidth;
        this.rectHeight = rectHeight;
        this.frameIndex = 0;
        this.frameTime = 0;
        this.frameElapsed = 0;
        // The sprite at spriteId must already be loaded, or this line throws. If the count is zero
        // or negative, the buffer keeps whatever the instance held before.
        if (SpriteStore.sprites[spriteId].frameCount > 0) {
            this.frameBuffer = null;
            // There is one int per frame piece; a sprite with 4 pieces gets int[4].
            this.frameBuffer = new int[SpriteStore.sprites[spriteId].frameCount];
        }
    }
}
