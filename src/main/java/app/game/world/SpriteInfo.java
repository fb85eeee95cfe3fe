package app.game.world;

/**
 * One sprite's template: the frames its states use, sight box, timings and its steps.
 */
final class SpriteInfo {

    /**
     * Frames for idle, walk, alert and back-off, then the step mode; in loadSprite's read order.
     */
    byte idleFrame;
    byte walkFrame;
    byte alertFrame;
    byte backFrame;
    byte stepMode;

    /** Sight box: offset from the position, then its width and height. */
    public short sightX;
    public short sightY;
    public short sightWidth;
    public short sightHeight;

    // bounds of the random wait timer
    byte minWait;
    byte maxWait;

    /** Number of steps; zero means none are stored. */
    byte stepCount;
    /** One entry per step. */
    Piece[] steps;

    byte cooldown;
    byte moveMode;
    byte height;
    byte depth;

    /** Drop this sprite's steps. */
    public final void clear() {
        // Each piece is nulled, and then the array itself. A second call finds steps null and
        // returns at once.
        int i = 0;
        if (this.steps != null) {
            i = 0;
            while (i < this.steps.length) {
                if (this.steps[i] != null) {
                    this.steps[i] = null;
                }
                ++i;
            }
            this.steps = null;
        }
    }
}
