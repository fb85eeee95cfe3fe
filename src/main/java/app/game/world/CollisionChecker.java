package app.game.world;

import app.game.io.Painter;

/**
 * Hooks TileMap2 calls to gate updates, frame-end resets and drawing.
 */
public interface CollisionChecker {
    public boolean canEnter(int x,int y);

    public boolean canLeave(int x,int y);
    public void drawTile(Painter painter,int id, int ex);
}
