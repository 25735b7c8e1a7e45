/**
 * Pooled, doubly linked nodes that form lists ordered by key and anchored by a head node the
 * caller holds. addOrMerge either combines a value into the node with a matching key or links a
 * new node after the last node with a smaller key. It takes nodes from a static pool of 1280 made
 * by initPool and, once a merged value falls to zero or below, returns that node through release.
 * obtain and release move poolTop like a stack, so initPool must run before any obtain. findByKey
 * skips the head, while count and last include it.
 */
public final class LinkedNode implements LayoutConstants {

    LinkedNode prev;
    LinkedNode next;
    byte flag;
    int key;
    int value;
    int kind;
    int extra;
    short tag;
    static LinkedNode[] pool = null;
    static int poolTop = 0;

    private LinkedNode() {
        reset();
    }

    // Combines the value into the node with the given key, inserting a new node in key order
    // when none exists; a node other than the head whose value drops to zero or below is unlinked and
    // returned to the pool.
    static void addOrMerge(final LinkedNode head, final int key, final int op, final int value, final int kind, final int extra) {
        if (head == null) {
            return;
        }
        // A smaller key gets a new node linked in front of head through node.insertAfter(head);
        // the head variable still refers to the old head. A value of zero or less adds nothing.
        if (key < head.key) {
            if (value > 0) {
                final LinkedNode node = obtain();
                node.key = key;
                node.value = value;
                node.kind = kind;
                node.extra = extra;
                node.insertAfter(head);
            }
            return;
        }
        
        // Not null here, because key is at least head.key. For keys 2, 5, 9 and key 7 it returns
        // node 5, and the new node goes between 5 and 9.
        LinkedNode existing = head.findNodeAtOrBefore(key);
        if (existing.key == key) {
            existing.value = GameScreen.evaluateCompare(existing.value, op, value);
            // A value of zero or less means the entry is gone. The node goes back to the pool only
            // after it is unlinked. The head anchors the list and stays.
            if (existing.value <= 0 && !head.equals(existing)) {
                existing.unlink();
                existing.release();
            }
        } else if (value > 0) {
            final LinkedNode node = obtain();
            node.key = key;
            node.value = value;
            node.kind = kind;
            node.extra = extra;
            existing.insertAfter(node);
        }
    }

    private LinkedNode findNodeAtOrBefore(final int k) {
        LinkedNode node = this;
        if (node.key == k) {
            return node;
        }
        if (node.key > k) {
            return null;
        }
        // Stops at the first successor whose key exceeds k, so with repeated keys the last of them
        // is returned.
        while (node.next != null && node.next.key <= k) {
            node = node.next;
        }
        return node;
    }

    /**
     * extra and tag are not cleared; addOrMerge sets extra on every node it creates.
     */
    private void reset() {
        this.prev = null;
        this.next = null;
        this.flag = 0;
        this.key = 0;
        this.value = 0;
        this.kind = 0;
    }

    static void initPool() {
        if (pool == null) {
            pool = new LinkedNode[1280];
            poolTop = 1279;
            for (int i = 0; i < 1280; i++) {
                pool[i] = new LinkedNode();
            }
        }
    }

    static LinkedNode obtain() {
        final LinkedNode node = pool[poolTop--];
        node.reset();
        return node;
    }

    /**
     * Zero steps returns this; each step follows one next link.
     */
    final LinkedNode getAt(final int steps) {
        if (steps < 0) {
            return null;
        }
        LinkedNode node = this;
        for (int i = 0; i < steps; i++) {
            node = node.next;
        }
        return node;
    }

    /**
     * Splices node directly after this node and keeps the old successor behind node.
     */
    final void insertAfter(final LinkedNode node) {
        if (this.next != null) {
            this.next.prev = node;
            node.next = this.next;
        }
        this.next = node;
        node.prev = this;
    }

    /**
     * Starts from this whatever its key; for keys 1, 3, 5 and k 5 it returns node 3.
     */
    final LinkedNode seekBefore(final int k) {
        LinkedNode node = this;
        while (node != null && node.next != null && node.next.key < k) {
            node = node.next;
        }
        return node;
    }

    final void copyFrom(final LinkedNode o) {
        this.key = o.key;
        this.flag = o.flag;
        this.value = o.value;
        this.kind = o.kind;
        this.extra = o.extra;
    }

    final LinkedNode findByKey(final int k) {
        LinkedNode node = this.next;
        while (node != null) {
            if (node.key == k) {
                return node;
            }
            node = node.next;
        }
        return null;
    }

    /**
     * Only pushes the node onto the pool; addOrMerge unlinks a node before releasing it.
     */
    final void release() {
        poolTop++;
        pool[poolTop] = this;
    }

    /**
     * Nodes after this one go back to the pool with their links intact, and obtain clears those
     * links on reuse; this node itself is not released.
     */
    final void releaseChain() {
        LinkedNode node = this.next;
        while (node != null) {
            node.release();
            node = node.next;
        }
    }

    /**
     * Counts this node too, so a head with two followers gives 3.
     */
    final int count() {
        int n = 0;
        LinkedNode node = this;
        while (node != null) {
            n++;
            node = node.next;
        }
        return n;
    }

    final LinkedNode last() {
        LinkedNode node = this;
        while (node.next != null) {
            node = node.next;
        }
        return node;
    }

    /**
     * Joins the two neighbours before clearing this node's links; works at either end because each
     * side is checked for null.
     */
    final void unlink() {
        if (this.prev != null) {
            this.prev.next = this.next;
        }
        if (this.next != null) {
            this.next.prev = this.prev;
        }
        this.next = null;
        this.prev = null;
    }
}
