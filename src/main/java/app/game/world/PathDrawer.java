package app.game.world;

import app.game.io.IndexList;
import app.game.io.Painter;
import app.game.io.State;

/** 按 Y 坐标排序、延后绘制精灵的队列。 */
public final class PathDrawer {
    int[] nodeLayer;
    int[] nodeIndex;
    boolean reversed;
    IndexList queue;

    /**
     * Draws queued sprites from the base node in queue order. It then raises State.peakQueueSize to
     * the queue size when that is larger, and rewinds the queue. An exception stops drawing, but
     * the queue is still rewound.
     */
    public final void drawQueued(Painter painter) {
        try {
            short node = this.queue.getBase();

            for (int offset = 0; offset < this.queue.getSize(); offset++) {
                int layer = this.nodeLayer[node];
                int index = this.nodeIndex[node];

                GameData.actors.paintSprite(layer, painter, index);
                node = this.queue.getNext(node);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (State.peakQueueSize < this.queue.getSize()) {
            State.peakQueueSize = this.queue.getSize();
        }

        this.queue.rewind();
    }
}
