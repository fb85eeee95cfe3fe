package app.game.world;

/**
 * One sprite's template: header values plus its frame pieces.
 */
final class SpriteInfo {

    /**
     * Header bytes, kept in the same order loadSprite reads them.
     */
    byte flags;
    byte pivotX;
    byte pivotY;
    byte hitX;
    byte hitY;

    /** Bounds read from the sprite header. */
    public short boundLeft;
    public short boundTop;
    public short boundRight;
    public short boundBottom;

    // read from the header
    byte auxFirst;
    byte auxSecond;

    /** Number of frame pieces; zero means none are stored. */
    byte frameCount;
    /** One entry per frame piece. */
    Piece[] frames;

    byte originX;
    byte width;
    byte height;
    byte depth;

    /** Drop this sprite's frames. */
    public final void clear() {
        // Each piece is nulled, and then the array itself. A second call finds frames null and
        // returns at once.
        int i = 0;
        if (this.frames != null) {
            i = 0;
            while (i < this.frames.length) {
                if (this.frames[i] != null) {
                    final Piece[] pieces = this.frames;
                    this.frames[i] = null;
                }
                ++i;
            }
            this.frames = null;
        }
    }
}
