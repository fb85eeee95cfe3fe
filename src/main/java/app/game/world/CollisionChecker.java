package app.game.world;

import app.game.io.Painter;

/**
 * Per-entry hooks ActorTable calls: updateActor on each update (true applies the step), endAction
 * when an action ends (true switches to the next state) and drawOverlay before the sprite is drawn.
 */
public interface CollisionChecker {
    public boolean updateActor(int layer,int index);

    public boolean endAction(int layer,int index);
    public void drawOverlay(Painter painter,int layer, int index);
}
