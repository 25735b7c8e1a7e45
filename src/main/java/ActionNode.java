/**
 * Pooled tree of task nodes, each stepped once per update through state 0 (setup), 1 (ready), 2
 * (running) and 3 (finished). runAction starts a node by handing it to the GameScreen routine
 * chosen by kind, and updateRunning then runs the matching per-tick check, which may move the node
 * on to state 3. Each update also steps every child, and a parent counts as done only when it and
 * all its children are in state 3. Nodes come from a 32-slot static pool that initPool fills.
 * obtain pops a node and recycle pushes a whole subtree back, so initPool must run before any
 * obtain.
 */
public final class ActionNode implements LayoutConstants {
    /**
     * 0 waits for setup, 1 is ready to start, 2 is running and 3 is finished; update dispatches on
     * it and allChildrenDone tests for 3.
     */
    int state;
    /**
     * Counts ticks: updateRunning adds one after each running step, and reset and resetTimer set
     * it back to zero.
     */
    int timer;
    int kind;
    int arg;
    int[] data;
    ActionNode[] children;
    int childCount;
    int flags;
    /**
     * Only kind 1 reads it, to run its children in two stages.
     */
    int phase;
    int id;
    int frame;
    int param;
    int unusedX;
    int paramCount;
    int[] params;
    /**
     * Cleared by obtain and by any update that is not yet done; nothing in this class sets it to
     * true.
     */
    static boolean busy;
    static int counter;
    /**
     * Stack of free nodes; poolTop indexes the top free slot, obtain reads then decrements, and
     * recycle increments then stores.
     */
    private static ActionNode[] pool = null;
    static int poolTop = 0;

    /**
     * Private, so nodes come only from the pool; the arrays hold at most eight children and eight
     * params per node.
     */
    private ActionNode() {
        children = new ActionNode[8];
        params = new int[8];
        childCount = 0;
        flags = 0;
    }

    /**
     * Leaves kind, state, arg and flags alone; reset sets those when the node is reused.
     */
    private void clearData() {
        childCount = 0;
        paramCount = 0;
        data = null;
    }

    /**
     * Only arg 0 moves the node to state 1; with any other arg it stays in setup on every update
     * until its state is set elsewhere.
     */
    private void updateSetup() {
        switch (arg) {
            case 0:
                state = 1;
                break;
            default:
                break;
        }
    }

    private void runAction() {
        // Set before the handler runs, so a handler that writes state itself, for example to
        // finish at once, keeps its value.
        state = 2;
        // Prints the kind to standard output each time a node starts.
        System.out.println(new StringBuffer().append("m_type").append(kind).toString());
        switch (kind) {
            case 0:
                GameScreen.queueSyncMessage(this);
                break;
            case 1:
                GameScreen.copyCharacter(this);
                break;
            case 2:
                GameScreen.expandScriptTask(this);
                break;
            case 3:
                GameScreen.runMoveTask(this);
                break;
            case 4:
                GameScreen.runTimerTask(this);
                break;
            case 5:
                GameScreen.runWalkToTask(this);
                break;
            case 6:
                GameScreen.runEffectTask(this);
                break;
            case 7:
                GameScreen.runWaitTask(this);
                break;
            case 8:
                GameScreen.applyEvent(this);
                break;
            case 9:
                GameScreen.runScreenTask(this);
                break;
            case 10:
                GameScreen.runPauseTask(this);
                break;
            case 11:
                GameScreen.runSoundTask(this);
                break;
            case 12:
                // The only kind whose handler is not given this node.
                GameScreen.initState();
                break;
            case 13:
                GameScreen.buildMenuEntries(this);
                break;
            case 14:
                GameScreen.resetSpriteStates(this);
                break;
            case 15:
                GameScreen.queueOwnMessage(this);
                break;
            case 16:
                GameScreen.playSceneMusic(this);
                break;
            default:
                break;
        }
    }

    private void updateRunning() {
        // Kinds 0 and 8 finish on their first running tick; the other kinds pass the node to a
        // GameScreen check each tick.
        switch (kind) {
            case 0:
                state = 3;
                break;
            case 1:
                // Needs at least two children: when all are done in phase 0, children[1] is set
                // back to state 1 and phase becomes 1, and in phase 1 the node finishes once all
                // children are done again.
                switch (phase) {
                    case 0:
                        if (allChildrenDone()) {
                            children[1].resetTimer();
                            phase = 1;
                        }
                        timer++;
                        // Returns early but still counts the tick, just as the shared timer++
                        // below does for other kinds.
                        return;
                    case 1:
                        if (allChildrenDone()) {
                            state = 3;
                        }
                        timer++;
                        return;
                    default:
                        timer++;
                        return;
                }
            case 2:
                GameScreen.runScript(this);
                break;
            case 3:
                GameScreen.finishIfDone(this);
                break;
            case 4:
                GameScreen.checkPending(this);
                break;
            case 5:
                GameScreen.processMove(this);
                break;
            case 6:
                GameScreen.finishIfEffectDone(this);
                break;
            case 7:
                GameScreen.finishTask(this);
                break;
            case 8:
                state = 3;
                break;
            case 9:
                GameScreen.runSelectTask(this);
                break;
            case 10:
                GameScreen.checkPending(this);
                break;
            case 11:
                GameScreen.stopSoundIfDone(this);
                break;
            case 12:
                GameScreen.runCheckTask(this);
                break;
            case 13:
                GameScreen.finishIfChosen(this);
                break;
            case 14:
                GameScreen.allSpritesReady(this);
                break;
            case 15:
                GameScreen.showQueuedMessages(this);
                break;
            case 16:
                GameScreen.finishIfReady(this);
                break;
            default:
                break;
        }
        timer++;
    }

    /**
     * Does not reset the node, so it keeps its old kind, state and timer until reset is called;
     * right after initPool the first call returns pool[31] and leaves poolTop at 30.
     */
    static ActionNode obtain() {
        final ActionNode node = pool[poolTop--];
        busy = false;
        return node;
    }

    /**
     * Only params[0] is written; paramCount is set directly, so entries 1 to paramCount-1 keep
     * whatever was there before.
     */
    final void setParams(final int id, final int frame, final int param, final int firstParam, final int paramCount) {
        this.id = id;
        this.frame = frame;
        this.param = param;
        params[0] = firstParam;
        this.paramCount = paramCount;
    }

    /**
     * Children keep the order they are added in; firstLeaf follows index 0 and kind 1 restarts
     * index 1.
     */
    final void addChild(final ActionNode node) {
        children[childCount++] = node;
    }

    /**
     * Back in state 1, the node runs runAction again on its next update.
     */
    final void resetTimer() {
        state = 1;
        timer = 0;
    }

    /**
     * State 0 sends the next update to updateSetup; children and params are left as they are.
     */
    final void reset(final int kind, final int arg) {
        this.kind = kind;
        this.arg = arg;
        state = 0;
        flags = 0;
        timer = 0;
        phase = 0;
    }

    /**
     * Depth first: each child goes back to the pool before its parent, and its slot is set to
     * null.
     */
    final void recycle() {
        for (int i = 0; i < childCount; i++) {
            children[i].recycle();
            children[i] = null;
        }
        clearData();
        poolTop++;
        pool[poolTop] = this;
    }

    /**
     * Follows children[0] down to a node with no children; returns this when it has none.
     */
    final ActionNode firstLeaf() {
        ActionNode node = this;
        if (childCount > 0) {
            node = children[0];
            while (node.childCount > 0) {
                node = node.children[0];
            }
        }
        return node;
    }

    /**
     * True for a node with no children.
     */
    final boolean allChildrenDone() {
        for (int i = 0; i < childCount; i++) {
            if (children[i].state != 3) {
                return false;
            }
        }
        return true;
    }

    // Advances this node and all its children; true only when every one of them has finished.
    final boolean update() {
        boolean done;
        switch (state) {
            case 0:
                updateSetup();
                done = false;
                break;
            case 1:
                // Falls through to default, so a node that starts this tick reports not done; its
                // first running step comes on the next update.
                runAction();
            default:
                done = false;
                break;
            case 2:
                updateRunning();
                done = false;
                break;
            case 3:
                done = true;
                break;
        }
        // Children are stepped on every tick, even while the parent is still in setup; &= does not
        // short-circuit, so every child is updated even after one reports not done.
        for (int i = 0; i < childCount; i++) {
            done &= children[i].update();
        }
        if (!done) {
            busy = false;
        }
        return done;
    }

    final void allocData() {
        // Fresh 74-int array; clearData drops it when the node is recycled.
        data = new int[74];
    }

    final void addParam(final int val) {
        params[paramCount++] = val;
    }

    static void initPool() {
        // Runs once; later calls keep the existing pool and poolTop.
        if (pool == null) {
            pool = new ActionNode[32];
            poolTop = 31;
            for (int i = 0; i < 32; i++) {
                pool[i] = new ActionNode();
            }
        }
    }
}
