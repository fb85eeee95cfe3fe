package app.game.world;

/**
 * One placed copy of a SpriteInfo: state, timers, home point and zone.
 */
final class SpriteInstance {

    /** State of the BoardUpdater state machine. */
    int state;

    /** Wait timer, counted down while moving or resting. */
    int waitTimer;

    /** Shared cooldown after a step. */
    int cooldown;

    /** Cooldown of each step of the sprite. */
    int[] stepCooldowns;

    /** Index into the SpriteStore tables. */
    int spriteId;

    /** Home point in the world. */
    int anchorX;
    int anchorY;

    /** Move mode: 0 and 1 wander, any other value stands still. */
    int moveMode;

    /** Position and size of the zone the instance keeps to. */
    public int zoneLeft;
    public int zoneTop;
    public int zoneWidth;
    public int zoneHeight;

    /** Extent value; not set by setup. */
    int extent;

    /** Current step, reset to zero by setup. */
    public int stepIndex = 0;

    /** Bind this instance to a sprite and reset all playback state. */
    public final void setup(int spriteId, int anchorX, int anchorY, int moveMode,
                            int zoneLeft, int zoneTop, int zoneWidth,
                            int zoneHeight, int extent, int height) {
        // Every playback counter goes back to zero, so a reused instance starts again from its
        // first frame.
        this.stepIndex = 0;
        this.spriteId = spriteId;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.moveMode = moveMode;
        this.zoneLeft = zoneLeft;
        this.zoneTop = zoneTop;
        this.zoneWidth = zoneWidth;
        this.zoneHeight = zoneHeight;
        this.state = 0;
        this.waitTimer = 0;
        this.cooldown = 0;
        // The sprite at spriteId must already be loaded, or this line throws. If the count is zero
        // or negative, the buffer keeps whatever the instance held before.
        if (SpriteStore.sprites[spriteId].stepCount > 0) {
            this.stepCooldowns = null;
            // There is one int per step; a sprite with 4 steps gets int[4].
            this.stepCooldowns = new int[SpriteStore.sprites[spriteId].stepCount];
        }
    }
}
