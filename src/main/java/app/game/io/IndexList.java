package app.game.io;

/**
 * Ring of capacity slots linked by next and prev, starting as 0→1→…→capacity-1→0. A capacity of at
 * least 2 is needed for a consistent ring.
 */
public final class IndexList {
    private short base;
    private short head;
    private short size;
    private short capacity;
    private short[] next;
    private short[] prev;

    /**
     * The arrays are dropped, so getNext and claim cannot be used afterwards.
     */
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

    /**
     * An out-of-range index returns -1.
     */
    public final short getNext(final int n) {
        short n3;
        if (n >= this.capacity || n < 0) {
            final String string = new StringBuffer("索引越界 ").append(n).append("/").append(this.capacity).toString();
            n3 = -1;
        } else {
            n3 = this.next[n];
        }
        return n3;
    }

    /**
     * Only head and size move. The links stay as they are.
     */
    public final void rewind() {
        this.head = this.base;
        this.size = 0;
    }

    /**
     * Returns the slot taken, which is not n unless n is head or base. If n is base, base steps
     * back one and that slot is returned. A full list or an out-of-range n returns 0 with size
     * unchanged, and 0 is also a valid slot.
     */
    public final short claim(final int n) {
        short head;
        if (this.size == this.capacity) {
            final String string = new StringBuffer("容量满了:").append(this.size).append("/").append(this.capacity).toString();
            head = 0;
        } else {
            if (n >= this.capacity || n < 0) {
                final String string2 = new StringBuffer("索引越界 ").append(n).append("/").append(this.capacity).toString();
                head = 0;
            } else {
                if (this.head == n) {
                    head = this.head;

                    this.head = this.next[this.head];
                } else if (this.base == n) {
                    this.base = this.prev[this.base];
                    head = this.base;
                } else {
                    // 取出当前头节点，插到 n 之前
                    final int n2 = this.head;
                    this.head = this.next[this.head];
                    this.next[this.prev[n2]] = this.next[n2];
                    this.prev[this.next[n2]] = this.prev[n2];
                    this.prev[n2] = this.prev[n];
                    this.next[n2] = (short)n;
                    this.next[this.prev[n2]] = (short)n2;
                    this.prev[this.next[n2]] = (short)n2;
                    head = (short)n2;
                }
                ++this.size;

            }
        }
        return head;
    }
}
