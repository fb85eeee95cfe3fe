package app.game.io;

/**
 * One process-wide int shared through the static field. It starts at 0.
 */
public final class State {
    public static int value;
}
