package app.game.world;

import app.game.io.IndexList;
import app.game.io.Painter;
import app.game.io.State;

/** 按 Y 坐标排序、延后绘制精灵的队列。 */
public final class PathDrawer {
    int[] pathX;
    int[] pathY;
    boolean reversed;
    IndexList pathQueue;

    /**
     * Draws queued sprites from the base node in queue order. It then raises State.peakQueueSize to
     * the queue size when that is larger, and rewinds the queue. An exception stops drawing, but
     * the queue is still rewound.
     */
    public final void drawPath(Painter painter) {
        try {
            short node = this.pathQueue.getBase();

            for (int offset = 0; offset < this.pathQueue.getSize(); offset++) {
                int layer = this.pathX[node];
                int index = this.pathY[node];

                GameData.actors.paintSprite(layer, painter, index);
                node = this.pathQueue.getNext(node);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (State.peakQueueSize < this.pathQueue.getSize()) {
            State.peakQueueSize = this.pathQueue.getSize();
        }

        this.pathQueue.rewind();
    }
}
