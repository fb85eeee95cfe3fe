/*
 * Keeps a fixed ring of slot numbers 0 to capacity-1, linked through the next and prev arrays,
 * from which claim hands out slots and moves them into position. base and head are positions in
 * the ring: claims at head move head forward, claims at base move base back, and other claims pull
 * the head slot out and splice it in elsewhere. size counts claims since construction or rewind,
 * and rewind makes the ring reusable from base without relinking.
 */
package app.game.io;

public final class IndexList {
    private short base;
    private short head;
    private short size;
    private short capacity;
    private short[] next;
    private short[] prev;

    public final void reset() {
        this.base = 0;
        this.head = 0;
        this.size = 0;
        this.next = null;
        this.prev = null;
    }

    public IndexList(short capacity) {
        this.next = null;
        this.prev = null;
        this.capacity = capacity;
        this.next = new short[this.capacity];
        this.prev = new short[this.capacity];
        this.base = 0;
        this.head = 0;
        this.size = 0;
        this.next[0] = 1;
        // Builds the ring in index order; with capacity 4, next becomes {1,2,3,0} and prev becomes
        // {3,0,1,2}.
        this.prev[0] = (short)(this.capacity - 1);
        this.next[this.capacity - 1] = 0;
        this.prev[this.capacity - 1] = (short)(this.capacity - 2);
        int i = 1;
        while (i < this.capacity - 1) {
            this.next[i] = (short)(i + 1);
            this.prev[i] = (short)(i - 1);
            ++i;
        }
    }

    public final short getHead() {
        return this.head;
    }

    public final short getBase() {
        return this.base;
    }

    public final short getCapacity() {
        return this.capacity;
    }

    public final short getSize() {
        return this.size;
    }

    public final short getNext(final int index) {
        short result;
        if (index >= this.capacity || index < 0) {
            // -1 marks an index outside the ring, since no slot number can be negative.
            result = -1;
        } else {
            result = this.next[index];
        }
        return result;
    }

    public final void rewind() {
        this.head = this.base;
        // The links are left as they are, so after a rewind slots come back in the order the last
        // round left them.
        this.size = 0;
    }

    /**
     * Takes the head slot, links it in just ahead of before and returns it. If before is head, head
     * just steps on; if before is base, base steps back one and that slot is returned. A full list
     * or an out-of-range before returns 0 with size unchanged, and 0 is also a valid slot.
     */
    public final short claim(final int before) {
        short slot;
        if (this.size == this.capacity) {
            slot = 0;
        } else {
            if (before >= this.capacity || before < 0) {
                slot = 0;
            } else {
                if (this.head == before) {
                    slot = this.head;

                    this.head = this.next[this.head];
                } else if (this.base == before) {
                    this.base = this.prev[this.base];
                    slot = this.base;
                } else {
                    // 取出当前头节点，插到 before 之前
                    final int node = this.head;
                    // head has to step on before the unlink, because the splice below rewrites
                    // next[node] to point at before.
                    this.head = this.next[this.head];
                    // Closes the gap left by the old head so that its two neighbours now link to
                    // each other.
                    this.next[this.prev[node]] = this.next[node];
                    this.prev[this.next[node]] = this.prev[node];
                    // Splices the node between before's old predecessor and before, then points
                    // both neighbours at it.
                    this.prev[node] = this.prev[before];
                    this.next[node] = (short)before;
                    this.next[this.prev[node]] = (short)node;
                    this.prev[this.next[node]] = (short)node;
                    slot = (short)node;
                }
                ++this.size;

            }
        }
        return slot;
    }
}
