package app.game.world;

import app.game.io.Painter;

/**
 * Per-entry hooks TileMap2 calls: canEnter on each update (true applies the step), canLeave when an
 * action ends (true switches to the next state) and drawTile before the sprite is drawn.
 */
public interface CollisionChecker {
    public boolean canEnter(int layer,int index);

    public boolean canLeave(int layer,int index);
    public void drawTile(Painter painter,int layer, int index);
}
