package app.game.io;

/**
 * The largest size the sprite draw queue has reached (PathDrawer.drawQueued raises it); starts at 0.
 */
public final class State {
    public static int peakQueueSize;
}
