/*
 * Builds and runs a tree of pooled UI nodes. Each node's kind code picks a builder in activate(),
 * which sets its bounds, frame sprites, selection style, drawn children, focus nodes and invisible
 * hit-zones. On each tick, update() follows activeChildIndex down to one node. That node reads
 * pointer or scripted input, passes itself to a kind-specific Engine or local handler, then
 * updates its focus nodes. render() draws the frame, the kind-specific content, the overlay and
 * the visible children. Shared static state holds the pool, pointer position, input mode and
 * scripted commands. Each node's selection lives in Engine.slotSelection[slot], with scrollHead
 * and scrollCursor walking a linked list in step.
 */
import com.a.a.bi.Graphics;
import com.a.a.bi.Image;

/**
 * A node's kind decides both what activate() builds and which handlers update() and render() call.
 * Nodes are made only by initPool() and are handed out and taken back by obtain() and release().
 */
public final class UiNode implements LayoutConstants {
    /**
     * Supplies the frame sprites and their sizes for drawBackground() and setImage(), and plays
     * the kind 61 animation, so setHost() must run before any node with frame indexes of 0 or more
     * is drawn or given fill mode 1.
     */
    static Actor uiHost;

    /**
     * Read only at the end of update(); when set, it is cleared there together with skipRequested
     * and cancelRequested, after the focus nodes have updated.
     */
    static boolean resetPending = false;
    /**
     * applyCommand() reads this pair but does not clear it, so the same command runs again on
     * every call until it is changed; -1 matches no case and does nothing.
     */
    static int pendingCommand = -1;
    static int pendingArgument = -1;

    /**
     * Set by command 2 and cleared only through resetPending.
     */
    static boolean skipRequested = false;
    /**
     * Set by command 3; in scripted input modes updateInput() treats it as a request to finish the
     * active node.
     */
    static boolean cancelRequested = false;
    /**
     * Scripted delay. While it is positive, updateInput() in inputMode 1 or 2 counts it down and
     * skips all scripted selection for that tick.
     */
    static int waitTicks = 0;

    // Fixed pool of reusable nodes: obtain() pops from the top, release() pushes back.
    private static UiNode[] pool = null;
    /**
     * Index of the topmost free node: 127 when all 128 are free. obtain() reads and then
     * decrements it, and release() increments and then writes, so the two must stay paired.
     */
    static int poolTop = 0;

    /**
     * 0 means pointer input through selectItem(), and 1 or 2 mean scripted input; command 5 sets
     * it by casting the argument to a byte. endInteraction() clears focus only when it is not 0.
     */
    static byte inputMode = 0;

    /**
     * Together with pointerY, -1 means no pointer. Because containsPointer() uses strict
     * comparisons, -1 never falls inside a zone whose x and y are -1 or more.
     */
    static int pointerX = -1;
    static int pointerY = -1;

    /**
     * The list node of the selected item. moveSelection() and applyCommand() walk it one link per
     * step of selection change, so it stays aligned with Engine.slotSelection[slot].
     */
    LinkedNode scrollHead = null;
    /**
     * The list node of the first visible row, moved together with scrollOffset, one link per item
     * scrolled.
     */
    LinkedNode scrollCursor = null;
    /**
     * Focus nodes are updated after their owner's handler in update(), so they see this tick's
     * selection; focusStack holds at most three and is only cleared, not released, by
     * clearFocus().
     */
    int focusCount = 0;
    UiNode[] focusStack = new UiNode[3];

    /**
     * Invisible hit-zones tested by selectItem() in the order they were added, so the first zone
     * under the pointer wins. render() never draws them and update() never runs them, and
     * clearPending() returns them to the pool.
     */
    UiNode[] deferredChildren = new UiNode[65];
    byte deferredCount = 0;
    /**
     * Up to eight drawn children. update() goes into only the one at activeChildIndex, while
     * render() draws every visible child in order, so later children draw on top.
     */
    int childCount = 0;
    UiNode[] children = new UiNode[8];
    /**
     * Holds the corner frame, horizontal edge frame, vertical edge frame, fill colour and fill
     * mode. A negative frame index skips that part of the frame, a negative colour skips the fill,
     * and fill mode 1 draws the cached image instead of a rectangle.
     */
    int[] styleParams = new int[5];

    /**
     * Set only by addChild(). It stays null for roots and for zones added with addDeferred(),
     * which is what sends endInteraction() on a zone to the lazyInit branch.
     */
    UiNode parent;
    int kind = 0;
    /**
     * Advanced by advanceRepeat() on each update of its owner, reset with resetCursor(), drawn
     * before the children, and released with its owner; no builder here assigns it.
     */
    UiNode overlay;
    /**
     * For a working node: -1 after close, 4 after a backward move, 5 after a forward move, and 6
     * after a wrap or the sound branch of scripted input. For a zone it is the action code that
     * selectItem() switches on.
     */
    int outcome = 0;
    /**
     * Set only by startTimedFade(); it lets a zone or other parentless node call
     * Engine.releaseLazy() when endInteraction() runs.
     */
    boolean lazyInit = false;
    /**
     * The position in children or in deferredChildren, whichever list added the node. resetWith()
     * uses it to make the parent's activeChildIndex point back at this node.
     */
    int indexInParent = 0;
    boolean visible;
    /**
     * -1 means this node handles input itself; otherwise update() forwards to
     * children[activeChildIndex] and this node's own handler does not run that tick.
     */
    int activeChildIndex;
    /**
     * Flipped by command 6. In scripted input modes a toggled node takes no scripted action.
     */
    boolean toggled;
    int param;
    /**
     * phase and repeatCount are cursor timers cleared by resetCursor(). repeatCount is also what
     * advanceRepeat() counts while it keeps an overlay hidden.
     */
    int phase;
    int repeatCount;
    /**
     * A per-kind data array with valueCount entries used. reserveValues() creates it once,
     * addValue() grows it by 8 when full, and several builders write fixed indexes into it
     * directly.
     */
    int[] values;
    int valueCount;
    /**
     * -1 (the value set by activate()) means no limit. A positive value drops by one at the end of
     * each update(), and when updateInput() finds it at 0 the node finishes as if handled. With
     * 20, the node finishes on the 21st update.
     */
    int lifetime;
    /**
     * Holds x, y, width and height. Builders that read it need setupItem() or setBounds() to have
     * run before activate().
     */
    int[] bounds;
    /**
     * Holds LayoutConstants.fontHeight in some builders or the Engine.layoutText() result passed
     * through setMode().
     */
    int mode;
    /**
     * Three style values from setStyle(). A non-null spec is what makes updateInput() handle input
     * at all, so builders that only allocate it (all zeros) still enable pointer zones.
     */
    int[] spec;
    /**
     * Index into Engine.slotSelection. activate() and clearState() do not change it, so a builder
     * that never calls setStyle() keeps whatever slot the node last had.
     */
    int slot;
    boolean wrapAround;
    int columns;
    /**
     * For lists, the number of items. For zones it is instead the row offset that selectItem()
     * adds to the owner's scrollOffset.
     */
    int itemCount;
    int visibleRows;
    /**
     * -1 when nothing was picked this tick. It is otherwise copied from Engine.lastCycled by
     * updateInput(), or set to the tapped item when handleSlider() sees a tap on the current
     * selection.
     */
    int hitIndex;
    /**
     * Index of the first visible row; list scrolling keeps it between 0 and itemCount -
     * visibleRows.
     */
    int scrollOffset;
    /**
     * Created by setImage() only when fill mode is 1 and no image exists yet, so it keeps its
     * first size until clearState() drops it.
     */
    Image image;

    /**
     * Private so that every node comes from initPool() and passes through obtain() and release().
     */
    private UiNode() {}

    /**
     * Runs first in every update() of the node that handles input. It sets outcome and hitIndex
     * for this tick, and it finishes the node when input was handled or its lifetime ran out.
     */
    private void updateInput() {
        // Read before any move so the scripted branch compares against the selection from before
        // this tick.
        int selected = Engine.slotSelection[slot];
        // Cleared every tick, so the kind handler that runs after this sees only this tick's
        // outcome.
        outcome = 0;
        boolean handled;
        if (spec != null) {
            // inputMode 0 takes the pointer. 1 and 2 follow scripted commands. Other values do
            // nothing.
            switch (inputMode) {
                case 0:
                    // selectItem() sets outcome to -1 only for a zone with action 4, so handled
                    // here means a close zone was touched.
                    selectItem();
                    handled = outcome == -1;
                    break;
                case 1:
                case 2:
                    // A toggled node ignores the script entirely and never finishes through this
                    // branch.
                    if (toggled) {
                        handled = false;
                    } else if (waitTicks > 0) {
                        // The early return also skips the lifetime check below, so a node cannot
                        // finish on a waiting tick, though update() still counts lifetime down.
                        waitTicks--;
                        return;
                    } else {
                        // Only the direction is used: with selected 2 and freeIndex 4 the outcome
                        // is 5, and with freeIndex 1 it is 4. The selection itself is not moved
                        // here.
                        int freeIndex = Engine.findFirstFree(this);
                        // The cancel flag alone decides whether the scripted node finishes; the
                        // outcome set below is overwritten with -1 in that case when the action
                        // queue is empty.
                        handled = cancelRequested;
                        // The sound flag is tested first, so when it is on, the free-index
                        // comparison is never reached.
                        if (Engine.soundOn) {
                            outcome = 6;
                            resetCursor();
                        } else if (freeIndex > selected) {
                            outcome = 5;
                            resetCursor();
                        } else if (freeIndex < selected) {
                            outcome = 4;
                            resetCursor();
                        }
                    }
                    break;
                default:
                    handled = false;
            }
        } else {
            handled = false;
        }
        // Finishing hands control to Engine.openQueued() while actions are queued. With an empty
        // queue it closes the node with outcome -1.
        if (handled || lifetime == 0) {
            if (Engine.actionQueue[0] >= 0) {
                Engine.openQueued();
            } else {
                outcome = -1;
                resetCursor();
            }
        } else {
            // When the node is not finishing, Engine.lastCycled carries the pick: selectItem()
            // resets it to -1 and then sets it only for zones with actions 1, 2 or 3.
            hitIndex = Engine.lastCycled;
        }
    }

    /**
     * Clears the cursor timers on this node and on each overlay in the chain. An overlay reset
     * this way is hidden again by advanceRepeat() for the next eleven ticks.
     */
    private void resetCursor() {
        phase = 0;
        repeatCount = 0;
        if (overlay != null) {
            overlay.resetCursor();
        }
    }

    /**
     * Keeps the node hidden while repeatCount climbs from 0 to 11, one step per call, and shows it
     * from the twelfth call after a reset on.
     */
    private void advanceRepeat() {
        if (repeatCount <= 10) {
            repeatCount++;
            visible = false;
        } else {
            visible = true;
        }
    }

    /**
     * Kind 58 grid with columns per row and visibleRows rows starting at row scrollOffset. It
     * handles a tap on a cell, then a row step from Engine.findNearestDir(), and ends the
     * interaction whenever either acted.
     */
    private void handleSlider() {
        int selected = Engine.slotSelection[slot];
        // Engine.blinkTicks is zeroed on every tick this grid handles input.
        Engine.blinkTicks = 0;
        int left = bounds[0];
        int top = bounds[1];
        int cellW = bounds[2];
        int cellH = bounds[3];
        int cols = columns;
        int rows = visibleRows;
        int firstRow = scrollOffset;
        // The probe is a 55-wide strip starting 20 px left of the grid's right edge and running 20
        // px past its top and bottom. Its result is used below only as 2 (one row forward) or 0
        // (one row back).
        int hit = Engine.findNearestDir((cellH * rows >> 1) + top, cellW * cols + left - 20, top - (cellH >> 1) - 20, 55, cellH * rows + 40);
        // Cells are centred on left + col * cellW and top + row * cellH, so each test box starts
        // half a cell up and to the left. The row is found first, then the column inside it.
        for (int row = 0; row < rows; row++) {
            if (containsPointer(left - (cellW >> 1), row * cellH + top - (cellH >> 1), cellW * cols, cellH)) {
                for (int col = 0; col < cols; col++) {
                    if (containsPointer(col * cellW + left - (cellW >> 1), row * cellH + top - (cellH >> 1), cellW, cellH)) {
                        // The first visible row is row 0 of the screen, so scrollOffset is added.
                        // With 4 columns, scrollOffset 1, screen row 0 and column 2, the item is 2
                        // + 1 * 4 = 6.
                        int index = col + (row + firstRow) * cols;
                        // A tap on the item that is already selected is reported as a pick in
                        // hitIndex; a tap elsewhere moves the selection and sets outcome 4 or 5.
                        if (selected == index) {
                            hitIndex = selected;
                        } else {
                            moveSelection(selected, index);
                        }
                        break;
                    }
                }
                // This break leaves the row loop once the pointer's row is found, whether or not a
                // column matched.
                break;
            }
        }
        // Row stepping is skipped when this tick already moved, closed or picked. hitIndex may
        // come from the tap above or from updateInput() via Engine.lastCycled.
        if (outcome != 5 && outcome != 4 && outcome != -1 && hitIndex < 0) {
            if (hit == 2) {
                // A forward step needs an item after the selection and more items than one row
                // holds. It moves a full row or only to the last item: with 10 items, 4 columns
                // and selection 7, the step is 2 and the selection becomes 9.
                if (itemCount - selected - 1 > 0 && itemCount > columns) {
                    int step;
                    if (itemCount - selected - 1 >= columns) {
                        step = columns;
                    } else {
                        step = itemCount - selected - 1;
                    }
                    Engine.slotSelection[slot] += step;
                    // scrollHead follows the selection by the same number of links and stops at
                    // the end of the list.
                    if (scrollHead != null) {
                        for (int index = 0; index < step; index++) {
                            if (scrollHead.next != null) {
                                scrollHead = scrollHead.next;
                            }
                        }
                    }
                    // Uses the selection from before the step. With 3 visible rows, scrollOffset 0
                    // and old selection 9 in row 2, 2 >= 2, so the grid scrolls one row and
                    // scrollCursor moves one row of links.
                    if (selected / columns - scrollOffset >= visibleRows - 1) {
                        scrollOffset++;
                        if (scrollCursor != null) {
                            for (int index = 0; index < columns; index++) {
                                if (scrollCursor.next != null) {
                                    scrollCursor = scrollCursor.next;
                                }
                            }
                        }
                    }
                    // outcome 5 tells the kind handlers a forward move happened. endInteraction()
                    // then clears the pointer and hands control back to the parent.
                    outcome = 5;
                    resetCursor();
                    endInteraction();
                }
            } else if (hit == 0 && selected >= columns) {
                // Only reached when the selection is not in the first row, so subtracting columns
                // never goes below 0.
                Engine.slotSelection[slot] -= columns;
                if (scrollHead != null) {
                    for (int index = 0; index < columns; index++) {
                        if (scrollHead.prev != null) {
                            scrollHead = scrollHead.prev;
                        }
                    }
                }
                // Scrolls back when the old selection's row is at or above the first visible row.
                // With scrollOffset 1 and old selection 5 in row 1, the offset becomes 0.
                if (selected / columns <= scrollOffset) {
                    scrollOffset--;
                    if (scrollCursor != null) {
                        for (int index = 0; index < columns; index++) {
                            if (scrollCursor.prev != null) {
                                scrollCursor = scrollCursor.prev;
                            }
                        }
                    }
                }
                outcome = 4;
                resetCursor();
                endInteraction();
            }
        } else {
            // A tap that moved, picked or closed also ends the interaction; when nothing happened
            // at all this tick, control stays here.
            endInteraction();
        }
    }

    /**
     * Kind 61: each tick either plays one more frame of the host animation or, once it has
     * finished, closes with outcome -1 and hides this node.
     */
    private void waitForHostAnimation() {
        if (uiHost.finished) {
            outcome = -1;
            deactivate();
        } else {
            uiHost.advanceFrame();
        }
    }

    /**
     * Kind 62: the same wait-then-close loop as waitForHostAnimation(), driven by
     * Engine.splashAnim instead of the host.
     */
    private void waitForSplashAnimation() {
        if (Engine.splashAnim.finished) {
            outcome = -1;
            deactivate();
        } else {
            Engine.splashAnim.advanceFrame();
        }
    }

    /**
     * Kind 33: splits the panel below LayoutConstants.footerY into a left half with action 1 (pick
     * current) and a right half with action 4 (close). Two stacked 80x20 buttons step the
     * selection forward (6) and back (5).
     */
    private void buildPanelPair() {
        setImage(3, 4, 5, 16770483, 0);
        setStyle(258, 16388, 264224, false, 26);
        UiNode left = obtain();
        UiNode right = obtain();
        UiNode button1 = obtain();
        UiNode button2 = obtain();
        // Both halves are half of bounds[2] wide; the right one starts where the left one ends.
        left.setupZone(bounds[0], bounds[1] + LayoutConstants.footerY, bounds[2] >> 1, bounds[3] - LayoutConstants.footerY, 1, 0);
        right.setupZone((bounds[2] >> 1) + bounds[0], LayoutConstants.footerY + bounds[1], bounds[2] >> 1, bounds[3] - LayoutConstants.footerY, 4, 0);
        // The two buttons share x = bounds[0] + 50 and sit 30 px apart vertically, at bounds[1] +
        // 15 and bounds[1] + 45.
        button1.setupZone(bounds[0] + 80 - 30, bounds[1] + 25 - 10, 80, 20, 6, 0);
        button2.setupZone(bounds[0] + 80 - 30, bounds[1] + 55 - 10, 80, 20, 5, 0);
        addDeferred(left);
        addDeferred(right);
        addDeferred(button1);
        addDeferred(button2);
    }

    /**
     * Kind 11: a two-tab panel with a scrolling list (kind 55) and a description box (kind 14).
     * Both are focus nodes, so they update after this panel's handler each tick.
     */
    private void buildKeyItems() {
        itemCount = 2;
        setImage(0, 1, 2, 6723007, 0);
        setStyle(4112, 1032, 0, false, 13);
        UiNode list = obtain();
        // setupItem() runs the list's own builder first, so the list is already filled when
        // fillListFrom() refills it from Engine.itemSlots[6].
        list.setupItem(55, bounds[0] + 245, bounds[1] + 75, 50, 38, true);
        list.setStyle(16388, 258, 0, false, 14);
        list.visibleRows = 3;
        Engine.fillListFrom(0, list, Engine.itemSlots[6]);
        addChild(list);
        UiNode textBox = obtain();
        textBox.setupItem(14, bounds[0] + 10, bounds[1] + 134, 260, 95, true);
        // The description box shows the first listed key, or -1 when the list is empty. Its text
        // is laid out only when the list has a head.
        textBox.values[1] = list.scrollHead == null ? -1 : list.scrollHead.key;
        textBox.values[0] = 6;
        textBox.values[2] = 1;
        textBox.values[4] = 0;
        if (list.scrollHead != null) {
            textBox.setMode(Engine.layoutText(Engine.textOf(list.scrollHead.key + Engine.T_KEY), 180, 1));
        }
        addChild(textBox);
        addFocus(list);
        addFocus(textBox);
        for (int index = 0; index < itemCount; index++) {
            UiNode item = obtain();
            // The -20 and +20 cancel out, so tab i spans 100 px from bounds[0] + 35 + i * 100;
            // action 2 means a first tap selects and a second tap on the same tab picks.
            item.setupZone(bounds[0] + 35 - 20 + index * 100 + 20, bounds[1] + 10 + 15, 100, 32, 2, index);
            addDeferred(item);
        }
        addCloseZone();
        // The row zones belong to the list node, not this panel, so they are tested only while the
        // list handles input. They use absolute coordinates, 22 px apart from y 117.
        for (int index = 0; index < list.visibleRows; index++) {
            UiNode item = obtain();
            item.setupZone(202, index * 22 + 102 + 15, 180, 22, 2, index);
            list.addDeferred(item);
        }
    }

    /**
     * Kind 46: seven title entries with one visible row and wrapping selection. It builds six
     * full-size or fixed layers and three zones: a centre button that picks (1) and arrows that
     * step back (5) and forward (6).
     */
    private void buildTitleScreen() {
        itemCount = 7;
        visibleRows = 1;
        setStyle(20500, 1290, 264224, true, 1);
        UiNode node = obtain();
        node.setupItem(12, 180, 50, 280, 260, false);
        addChild(node);
        UiNode node1 = obtain();
        node1.setupItem(0, 180, 50, 280, 260, false);
        addChild(node1);
        UiNode node2 = obtain();
        // Kind 50 is activated without bounds and hidden, so drawBackground() skips it and
        // render() skips it until something makes it visible.
        node2.activate(50);
        node2.visible = false;
        addChild(node2);
        UiNode node3 = obtain();
        node3.setupItem(56, 239, 150, 162, 60, false);
        addChild(node3);
        UiNode node4 = obtain();
        node4.setupItem(51, 0, 0, 640, 360, false);
        addChild(node4);
        UiNode node5 = obtain();
        node5.setupItem(27, 0, 0, 640, 360, false);
        addChild(node5);
        UiNode node6 = obtain();
        UiNode node7 = obtain();
        UiNode node8 = obtain();
        // Because wrapAround is on with seven items, action 5 from item 0 targets -1, so
        // moveSelection() jumps to item 6 and reports outcome 6.
        node6.setupZone(265, 278, 110, 35, 1, 0);
        node7.setupZone(210, 273, 45, 40, 5, 0);
        node8.setupZone(380, 273, 45, 40, 6, 0);
        addDeferred(node6);
        addDeferred(node7);
        addDeferred(node8);
    }

    /**
     * Kind 56: splits the node into left and right halves, items 0 and 1, each with action 3,
     * which selects and picks in one tap.
     */
    private void buildYesNo() {
        itemCount = 2;
        mode = LayoutConstants.fontHeight;
        setImage(3, 4, 5, 14543359, 0);
        setStyle(4112, 1032, 264224, false, 21);
        for (int index = 0; index < itemCount; index++) {
            UiNode node = obtain();
            // With bounds[2] of 200, the zones start at bounds[0] and bounds[0] + 100 and are each
            // 100 wide.
            node.setupZone(bounds[0] + (bounds[2] >> 1) * index, bounds[1], bounds[2] >> 1, bounds[3], 3, index);
            addDeferred(node);
        }
    }

    /**
     * Kind 65: sets up the same two half-width select-and-pick zones as buildYesNo(); only the
     * handlers chosen by kind differ.
     */
    private void buildSoundQuestion() {
        itemCount = 2;
        mode = LayoutConstants.fontHeight;
        setImage(3, 4, 5, 14543359, 0);
        setStyle(4112, 1032, 264224, false, 21);
        for (int index = 0; index < itemCount; index++) {
            UiNode node = obtain();
            node.setupZone(bounds[0] + (bounds[2] >> 1) * index, bounds[1], bounds[2] >> 1, bounds[3], 3, index);
            addDeferred(node);
        }
    }

    /**
     * Kind 63 gets only a frame and fill; its content and input come from the kind 63 handlers.
     */
    private void buildScriptMessage() {
        setImage(3, 4, 5, 16770483, 0);
    }

    /**
     * Kind 57: one zone over the whole node with action 1, so a tap anywhere inside reports the
     * current selection as picked.
     */
    private void buildPopup() {
        setImage(3, 4, 5, 14543359, 0);
        mode = LayoutConstants.fontHeight;
        UiNode node = obtain();
        // The zone copies this node's bounds, so the popup must have bounds before activate()
        // runs.
        node.setupZone(bounds[0], bounds[1], bounds[2], bounds[3], 1, 0);
        addDeferred(node);
    }

    /**
     * Kind 64: used by setupZone() for every hit-zone. The 20-tick lifetime lets a root that is
     * not a child call Engine.releaseLazy() when it ends.
     */
    private void startTimedFade() {
        setImage(3, 4, 5, 16777215, 0);
        lifetime = 20;
        lazyInit = true;
        // resetWith() also clears pointer state, hitIndex and outcome and shows the node.
        // setupZone() writes the zone's action into outcome only after this, which is why the
        // action survives.
        resetWith(20);
        mode = LayoutConstants.fontHeight;
    }

    /**
     * Kind 40: command grid. Engine.writeGridEntries() fills values, and each entry uses three
     * values after two leading values.
     */
    private void buildCommandGrid() {
        setImage(0, 1, 2, 6723007, 0);
        setBounds(180, 103, 280, 155);
        visibleRows = 3;
        reserveValues(30);
        Engine.writeGridEntries(this);
        // Two leading values are skipped and each entry takes three: with valueCount 11, itemCount
        // is 3.
        itemCount = (valueCount - 2) / 3;
        // An all-zero spec is enough to make updateInput() test this node's zones.
        spec = new int[3];
        // This close zone sits at y 226, 50 px above the spot addCloseZone() uses.
        addZone(460, 226, 80, 40, 4, 0);
    }

    /**
     * Kind 41: a fixed result panel filled by Engine.writeAttackResults(), three values per entry.
     * It has a kind 43 stats row below it and one full-panel zone that reports the current
     * selection as picked.
     */
    private void buildResultLog() {
        setImage(0, 1, 2, 6723007, 0);
        setBounds(245, 95, 150, 170);
        reserveValues(12);
        Engine.writeAttackResults(this);
        // No leading values here: 9 written values give 3 entries.
        itemCount = valueCount / 3;
        UiNode node = obtain();
        node.setupItem(43, 180, LayoutConstants.bottomY, 280, LayoutConstants.buttonHeight, false);
        addChild(node);
        UiNode node1 = obtain();
        spec = new int[3];
        // spec only has to exist when updateInput() runs, so creating it after obtaining the zone
        // node is fine.
        node1.setupZone(bounds[0], bounds[1], bounds[2], bounds[3], 1, 0);
        addDeferred(node1);
    }

    /**
     * Kind 43: a framed node with room for eight values; the kind 43 handlers fill and draw them.
     */
    private void buildStatsRow() {
        setImage(0, 1, 2, 6723007, 0);
        reserveValues(8);
    }

    /**
     * Kind 42: a fixed bar positioned from LayoutConstants; it keeps no values.
     */
    private void buildHeaderBar() {
        setImage(3, 4, 5, 14543359, 0);
        setBounds(232, LayoutConstants.barY, 176, LayoutConstants.barHeight);
    }

    /**
     * Kind 1: a row of six 50x50 zones with action 2, a kind 0 child that has no builder, and a
     * close zone placed from the row's width.
     */
    private void buildRowGrid() {
        itemCount = 6;
        setImage(-1, -1, -1, -1, 0);
        setStyle(4112, 1032, 264224, true, 2);
        UiNode node = obtain();
        // activate(0) matches no builder and gives the child no bounds, so it draws no frame and
        // dispatches to no kind handler.
        node.activate(0);
        addChild(node);
        Engine.updateSpritesCache();
        for (int index = 0; index < itemCount; index++) {
            UiNode node1 = obtain();
            // Zone i starts at bounds[0] - 20 + i * 50 and bounds[1] - 13, so the six zones tile
            // 300 px without gaps.
            node1.setupZone(bounds[0] - 12 + index * 50 - 8, bounds[1] - 1 - 12, 50, 50, 2, index);
            addDeferred(node1);
        }
        // With six items this is bounds[0] + 278, so the close zone sits just right of the last
        // item's zone.
        addZone(bounds[0] + itemCount * 50 - 80 + 58, bounds[1] + bounds[3] + 81, 80, 40, 4, 0);
    }

    /**
     * Kinds 12 and 13: two save cards (kind 45) 101 px apart, with a select-and-pick zone over
     * each one and a close zone.
     */
    private void buildSaveSlots() {
        setImage(0, 1, 2, 6723007, 0);
        setStyle(16388, 258, 264224, true, 15);
        itemCount = 2;
        for (int index = 0; index < itemCount; index++) {
            UiNode node = obtain();
            // Cards start at y 75 and 176; the matching zones start 6 px lower and are 16 px wider
            // than the cards.
            node.setupItem(45, 191, index * 101 + 75, 258, 100, true);
            addChild(node);
        }
        UiNode node = obtain();
        node.setupItem(56, 239, 150, 162, 60, false);
        addChild(node);
        UiNode node1 = obtain();
        node1.setupItem(57, 250, LayoutConstants.titleY, 140, LayoutConstants.titleHeight, false);
        addChild(node1);
        for (int index = 0; index < itemCount; index++) {
            UiNode node2 = obtain();
            node2.setupZone(191, index * 101 + 81, 274, 100, 3, index);
            addDeferred(node2);
        }
        addCloseZone();
    }

    /**
     * Kind 47: a single entry with two 80x35 zones side by side, both using action 3 on item 0,
     * plus a close zone.
     */
    private void buildLeaveGame() {
        setImage(0, 1, 2, 6723007, 0);
        setStyle(16388, 258, 264224, true, 29);
        itemCount = 1;
        addCloseZone();
        for (int index = 0; index < itemCount; index++) {
            UiNode node = obtain();
            node.setupZone(bounds[0] + 111 - 40, index * 25 + (bounds[1] + 59), 80, 35, 3, index);
            addDeferred(node);
            UiNode node1 = obtain();
            node1.setupZone(bounds[0] + 186 - 40, index * 25 + (bounds[1] + 59), 80, 35, 3, index);
            addDeferred(node1);
        }
    }

    /**
     * Kind 48: frame, a fixed param and a close zone. This builder does not create spec, so
     * updateInput() does not test the close zone for this node.
     */
    private void buildHelpPages() {
        setImage(0, 1, 2, 6723007, 0);
        param = 849;
        addCloseZone();
    }

    /**
     * Kind 49: like the help pages, but an all-zero spec is created, so updateInput() does test
     * the close zone here.
     */
    private void buildAboutPages() {
        setImage(0, 1, 2, 6723007, 0);
        param = 860;
        spec = new int[3];
        addCloseZone();
    }

    /**
     * Reuses an existing bounds array, so the four values are replaced in place.
     */
    private void setBounds(int x, int y, int w, int h) {
        if (bounds == null) {
            bounds = new int[4];
        }
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
    }

    /**
     * Every hit-zone is a visible kind 64 node. Its outcome field is the action that selectItem()
     * switches on, and its itemCount is the row offset added to the owner's scrollOffset.
     */
    private void setupZone(int x, int y, int w, int h, int outcome, int itemCount) {
        setupItem(64, x, y, w, h, true);
        // Must follow setupItem(), because activate() and startTimedFade() zero outcome and
        // itemCount.
        this.outcome = outcome;
        this.itemCount = itemCount;
    }

    /**
     * Stores the three style values, the wrap flag used by moveSelection(), and the slot whose
     * selection this node drives. spec is created here if missing, which enables input in
     * updateInput().
     */
    private void setStyle(int slotSel, int cursorMax, int selDelta, boolean wrap, int slotIndex) {
        if (spec == null) {
            spec = new int[3];
        }
        spec[0] = slotSel;
        spec[1] = cursorMax;
        spec[2] = selDelta;
        wrapAround = wrap;
        slot = slotIndex;
    }

    /**
     * Must be set before any node draws a frame, builds a fill image or uses kind 61.
     */
    static void setHost(Actor host) {
        uiHost = host;
    }

    /**
     * Kind 38: a 4x3 grid of entries from Engine.itemSlots[5] (kind 58), a detail box (kind 36)
     * and a title (kind 57). The grid and the box are focus nodes, and the close zone belongs to
     * the grid.
     */
    private void buildLoot() {
        setImage(0, 1, 2, 6723007, 0);
        // The slot is set directly, without setStyle(), so spec stays unset and updateInput()
        // takes no input for this outer node.
        slot = 12;
        UiNode node = obtain();
        node.setupItem(58, bounds[0] + 35, bounds[1] + 51, 60, 33, true);
        node.columns = 4;
        node.visibleRows = 3;
        // The grid starts at the first linked entry after the list head in slot 5; its count sets
        // itemCount.
        node.scrollHead = Engine.itemSlots[5].next;
        node.scrollCursor = node.scrollHead;
        node.itemCount = node.scrollHead.count();
        node.param = 1;
        addChild(node);
        UiNode node1 = obtain();
        node1.setupItem(36, bounds[0] + 8, bounds[1] + 175, 264, 55, true);
        node1.values[0] = 5;
        node1.values[1] = node.scrollHead.key;
        // The text width is the box width minus 10, which gives 254 for this 264-wide box.
        node1.setMode(Engine.layoutText(Engine.textOf(node.scrollHead.key + Engine.T_DESC), node1.bounds[2] - 10, 1));
        addChild(node1);
        UiNode node2 = obtain();
        node2.setupItem(57, 250, LayoutConstants.titleY, 140, LayoutConstants.titleHeight, false);
        addChild(node2);
        addFocus(node);
        addFocus(node1);
        node2.setMode(Engine.layoutText(Engine.textOf(node.scrollHead.key + Engine.T_NAME), node2.bounds[2] - 10, 0));
        // The close zone is added to the grid node, so it is tested while the grid handles input.
        node.addCloseZone();
    }

    /**
     * Kind 39: a framed node with eight values for its drawing handler.
     */
    private void buildBanner() {
        setImage(3, 4, 5, 16770483, 0);
        reserveValues(8);
    }

    /**
     * Kind 8: an ability list (kind 21), a description box (kind 14), a backdrop and a title. The
     * list and the box are focus nodes, and their text comes from the first listed ability.
     */
    private void buildAbilityScreen() {
        setImage(0, 1, 2, 6723007, 0);
        setStyle(0, 0, 264224, true, 34);
        itemCount = 2;
        visibleRows = 3;
        UiNode node = obtain();
        // The kind 21 builder fills the list's scrollHead during this call, so the lines below can
        // already read it.
        node.setupItem(21, 200, 90, 170, 66, true);
        addChild(node);
        UiNode node1 = obtain();
        node1.setupItem(14, 200, 185, 240, 95, true);
        node1.values[0] = 10;
        // The key falls back to -1 for an empty list. It is written again below together with the
        // text, when a head exists.
        node1.values[1] = node.scrollHead == null ? -1 : node.scrollHead.key;
        node1.values[2] = 1;
        addChild(node1);
        UiNode node2 = obtain();
        node2.setupItem(22, 180, 50, 280, 260, false);
        addChild(node2);
        UiNode node3 = obtain();
        node3.setupItem(57, 250, LayoutConstants.titleY, 140, LayoutConstants.titleHeight, false);
        addChild(node3);
        addFocus(node);
        addFocus(node1);
        if (node.scrollHead != null) {
            node1.values[1] = node.scrollHead.key;
            // Here the width passed is the box height minus 10, which is 85 for this 95-tall box.
            node1.setMode(Engine.layoutText(Engine.textOf(node.scrollHead.key + Engine.T_ABILITY_DESC), node1.bounds[3] - 10, 1));
        }
        addCloseZone();
    }

    /**
     * Kind 21: fills its own list from Engine.itemSlots[10], shows three rows and lays out the
     * first entry's text. It adds a close zone and three row zones with action 2.
     */
    private void buildAbilityList() {
        setImage(-1, -1, -1, -1, 0);
        visibleRows = 3;
        setStyle(16388, 258, 264224, false, 35);
        // fillListFrom() sets itemCount and scrollHead, and the branch below relies on both.
        Engine.fillListFrom(0, this, Engine.itemSlots[10]);
        int key;
        // An empty list lays out the text for key 0 + T_ABILITY instead of reading a head.
        if (itemCount > 0) {
            key = scrollHead.key;
        } else {
            key = 0;
        }
        key += Engine.T_ABILITY;
        // 95 is the width limit passed to layoutText.
        setMode(Engine.layoutText(Engine.textOf(key), 95, 0));
        addCloseZone();
        for (int index = 0; index < visibleRows; index++) {
            UiNode node = obtain();
            // Row i spans 170x31 from x bounds[0] + 3 and y bounds[1] - 9 + i * 31.
            node.setupZone(bounds[0] + 36 - 33, bounds[1] - 4 + index * 31 - 5, 170, 31, 2, index);
            addDeferred(node);
        }
    }

    /**
     * Kind 66: a frame plus a title and a full-screen kind 27 layer.
     */
    private void buildAbilityCard() {
        setImage(0, 1, 2, 6723007, 0);
        UiNode node = obtain();
        node.setupItem(57, 250, LayoutConstants.titleY, 140, LayoutConstants.titleHeight, false);
        addChild(node);
        UiNode node1 = obtain();
        node1.setupItem(27, 0, 0, 640, 360, false);
        addChild(node1);
    }

    /**
     * Kind 22: an offer panel with an all-zero spec, a kind 23 info child, a kind 61 host
     * animation and a kind 59 frame child, plus a close zone.
     */
    private void buildAbilityOffer() {
        setImage(0, 1, 2, 6723007, 0);
        setStyle(0, 0, 264224, false, 0);
        reserveValues(12);
        UiNode node = obtain();
        node.setupItem(23, 180, 80, 280, LayoutConstants.menuHeight, false);
        addChild(node);
        UiNode node1 = obtain();
        // The host animation child uses bounds 238,143,165,75, so startHostAnimation() centres it
        // at 238 + 82 = 320 and 143 + 37 = 180.
        node1.setupItem(61, 238, 143, 165, 75, false);
        addChild(node1);
        UiNode node2 = obtain();
        node2.setupItem(59, 238, 143, 165, 75, false);
        addChild(node2);
        addCloseZone();
    }

    /**
     * Kind 23: twelve values, a kind 66 card and a full-screen kind 27 layer; it has no spec or
     * zones.
     */
    private void buildInfoScreen() {
        setImage(3, 4, 5, 16770483, 0);
        reserveValues(12);
        UiNode node = obtain();
        node.setupItem(66, 180, 80, 280, LayoutConstants.menuHeight, false);
        addChild(node);
        UiNode node1 = obtain();
        node1.setupItem(27, 0, 0, 640, 360, false);
        addChild(node1);
    }

    /**
     * Kind 61: centers the host animation in this node and makes it play once.
     * waitForHostAnimation() then waits for it to finish.
     */
    private void startHostAnimation() {
        setImage(3, 4, 5, 14876594, 0);
        // Halving uses shifts, so odd sizes round down: a width of 165 adds 82.
        uiHost.setPosition(bounds[0] + (bounds[2] >> 1), (bounds[3] >> 1) + bounds[1]);
        uiHost.loops = false;
    }

    /**
     * Kind 62: plays the Engine splash animation once at 320,180, the center of the 640x360 layout
     * used by the full-screen panels.
     */
    private void startSplashAnimation() {
        setImage(-1, -1, -1, -1, 0);
        Engine.splashAnim.setPosition(320, 180);
        Engine.splashAnim.loops = false;
    }

    /**
     * Kind 51: every frame index is -1 and the colour is 0, which is not negative, so
     * drawBackground() fills the whole bounds with colour 0 and draws no edges.
     */
    private void buildBlackFill() {
        setImage(-1, -1, -1, 0, 0);
    }

    /**
     * Kind 3: a kind 28 list as focus node, a kind 29 box also in focus, and three fixed layers.
     * The box gets the first quest's text and its first item when the list is not empty.
     */
    private void buildQuestLog() {
        setImage(0, 1, 2, 6723007, 0);
        itemCount = 4;
        setStyle(4112, 1032, 264224, true, 30);
        UiNode node = obtain();
        // activate(28) runs without bounds, so the list draws no frame. Its builder sets
        // visibleRows, and the line after addChild() replaces that with 4.
        node.activate(28);
        addChild(node);
        node.visibleRows = 4;
        UiNode node1 = obtain();
        node1.setupItem(29, 188, 189, 264, 50, true);
        addChild(node1);
        UiNode node2 = obtain();
        node2.setupItem(57, 250, LayoutConstants.titleY, 140, LayoutConstants.titleHeight, false);
        addChild(node2);
        UiNode node3 = obtain();
        node3.setupItem(30, 180, 50, 280, 260, false);
        addChild(node3);
        UiNode node4 = obtain();
        node4.setupItem(31, 240, LayoutConstants.boxY, 160, LayoutConstants.boxHeight, false);
        addChild(node4);
        addFocus(node);
        addFocus(node1);
        if (node.scrollHead != null) {
            node1.setMode(Engine.layoutText(Engine.textOf(node.scrollHead.key + Engine.T_QUEST), 204, 1));
            // Runs only when the list has a head, after the box's text is laid out.
            Engine.copyFirstItem(node, node1);
        }
    }

    /**
     * Kind 28: fills its list from Engine.itemSlots[9] and lays out the first entry's text, or the
     * text for key 0 + 671 when the list is empty.
     */
    private void buildQuestScreen() {
        setImage(3, 4, 5, 14876594, 0);
        // Integer division: with a font height of 20, five rows fit.
        visibleRows = 101 / LayoutConstants.fontHeight;
        setStyle(16388, 258, 264224, false, 31);
        Engine.fillListFrom(0, this, Engine.itemSlots[9]);
        int key;
        if (itemCount > 0) {
            key = scrollHead.key;
        } else {
            key = 0;
        }
        key += 671;
        setMode(Engine.layoutText(Engine.textOf(key), 95, 0));
    }

    /**
     * Kind 29: a framed box with eight values.
     */
    private void buildQuestBox() {
        setImage(3, 4, 5, 14876594, 0);
        reserveValues(8);
    }

    /**
     * Kind 30: an all-zero style on slot 0 and eighteen values.
     */
    private void buildQuestPage() {
        setImage(0, 1, 2, 16625779, 0);
        setStyle(0, 0, 0, false, 0);
        reserveValues(18);
    }

    /**
     * Kind 31: a framed node with sixteen values.
     */
    private void buildQuestStatus() {
        setImage(3, 4, 5, 14876594, 0);
        reserveValues(16);
    }

    /**
     * Tests the pointer against the zones in the order they were added, runs the first matching
     * zone's action, and clears the pointer so the same tap is not seen again next tick. If no
     * zone contains the pointer, nothing changes besides Engine.lastCycled.
     */
    private void selectItem() {
        // Reset first, so a tick without a pick leaves -1 for updateInput() to copy into hitIndex.
        Engine.lastCycled = -1;
        int index = 0;
        while (index < deferredCount) {
            UiNode node = deferredChildren[index];
            // index only advances on a miss; a hit returns from inside the loop.
            if (!containsPointer(node.bounds[0], node.bounds[1], node.bounds[2], node.bounds[3])) {
                index++;
            } else {
                int selected = Engine.slotSelection[slot];
                // Zones are numbered by visible row: with scrollOffset 2, the zone for row 1
                // targets item 3.
                int target = scrollOffset + node.itemCount;
                // The touched child's outcome code decides how selection and scrolling react.
                switch (node.outcome) {
                    case 0:
                        // Action 0 only moves; action 2 moves on the first tap and picks when the
                        // same item is tapped again; action 3 moves and picks at once.
                        moveSelection(selected, target);
                        break;
                    case 1:
                        // Action 1 picks whatever is already selected, without moving.
                        Engine.lastCycled = selected;
                        break;
                    case 2:
                        if (selected == target) {
                            Engine.lastCycled = target;
                        } else {
                            moveSelection(selected, target);
                        }
                        break;
                    case 3:
                        moveSelection(selected, target);
                        Engine.lastCycled = target;
                        break;
                    case 4:
                        // Action 4 makes updateInput() treat the node as handled, which closes it
                        // or opens the next queued action.
                        outcome = -1;
                        break;
                    case 5:
                        // Actions 5 and 6 step the selection by one and leave the scroll as it is.
                        moveSelection(selected, selected - 1);
                        break;
                    case 6:
                        moveSelection(selected, selected + 1);
                        break;
                    case 7:
                        // Actions 7 and 8 scroll by one row and leave the selection alone. With 10
                        // items and 3 visible rows, scrollOffset stays between 0 and 7.
                        if (scrollOffset > 0) {
                            scrollOffset--;
                            if (scrollCursor != null) {
                                scrollCursor = scrollCursor.prev;
                            }
                        }
                        break;
                    case 8:
                        // Actions 9 and 10, handled below, step the selection and also scroll when
                        // the scroll limit allows.
                        if (scrollOffset < itemCount - visibleRows) {
                            scrollOffset++;
                            if (scrollCursor != null) {
                                scrollCursor = scrollCursor.next;
                            }
                        }
                        break;
                    case 9:
                        moveSelection(selected, selected - 1);
                        if (scrollOffset > 0) {
                            scrollOffset--;
                            if (scrollCursor != null) {
                                scrollCursor = scrollCursor.prev;
                            }
                        }
                        break;
                    case 10:
                        moveSelection(selected, selected + 1);
                        if (scrollOffset < itemCount - visibleRows) {
                            scrollOffset++;
                            if (scrollCursor != null) {
                                scrollCursor = scrollCursor.next;
                            }
                        }
                        break;
                }
                // Clearing here makes a tap act exactly once.
                setPointer(-1, -1);
                return;
            }
        }
    }

    /**
     * The shared close zone: 80x40 at 460,276, with action 4.
     */
    private void addCloseZone() {
        addZone(460, 276, 80, 40, 4, 0);
    }

    /**
     * Kind 27: a frame and a title; it also restarts Engine.loadingTicks.
     */
    private void buildLoadingScene() {
        UiNode node = obtain();
        setImage(0, 1, 2, 6723007, 0);
        node.setupItem(57, 250, LayoutConstants.titleY, 140, LayoutConstants.titleHeight, false);
        addChild(node);
        Engine.loadingTicks = 0;
    }

    /**
     * Kind 26: lists the entries counted by Engine.countEntries(7, -1), one full-width zone per
     * entry with action 3, 30 px apart, under a kind 0 child and a title.
     */
    private void buildScriptChoice() {
        setImage(0, 1, 2, 6723007, 0);
        visible = true;
        setStyle(16388, 258, 264224, false, 28);
        param = -1;
        // param is set to -1 first because it is passed as the second argument here.
        itemCount = Engine.countEntries(7, param);
        // The list head is read right after counting, from the shared Engine.countedEntries list.
        scrollHead = Engine.countedEntries.next;
        scrollCursor = scrollHead;
        UiNode node = obtain();
        // Kind 0 is only stored; the node is never activated, so it keeps whatever bounds and
        // visible flag it had in the pool.
        node.kind = 0;
        addChild(node);
        UiNode node1 = obtain();
        node1.setupItem(57, 250, LayoutConstants.titleY, 140, LayoutConstants.titleHeight, false);
        addChild(node1);
        addCloseZone();
        for (int index = 0; index < itemCount; index++) {
            UiNode node2 = obtain();
            node2.setupZone(bounds[0], index * 30 + (bounds[1] + 35), bounds[2], LayoutConstants.fontHeight, 3, index);
            addDeferred(node2);
        }
    }

    /**
     * Kind 32: two tabs over a 4x2 grid (kind 58) that owns two description boxes as its focus
     * nodes. The focus boxes update only while the grid is the active child.
     */
    private void buildSpinnerScreen() {
        setImage(0, 1, 2, 6723007, 0);
        setStyle(4112, 1032, 264224, true, 19);
        itemCount = 2;
        UiNode node = obtain();
        node.setupItem(58, 220, 125, 58, 36, true);
        node.visibleRows = 2;
        node.columns = 4;
        // The grid reads the entries after the list head in Engine.itemSlots[3] and falls back to
        // 0 items when there are none.
        node.scrollHead = Engine.itemSlots[3].next;
        node.scrollCursor = node.scrollHead;
        node.itemCount = node.scrollHead == null ? 0 : node.scrollHead.count();
        addChild(node);
        UiNode node1 = obtain();
        node1.setupItem(14, 189, 226, 265, 55, true);
        node1.values[2] = 0;
        node1.values[4] = 1;
        addChild(node1);
        UiNode node2 = obtain();
        node2.setupItem(14, 189, 186, 265, 40, true);
        node2.values[3] = 1;
        node2.values[4] = 1;
        addChild(node2);
        UiNode node3 = obtain();
        node3.setupItem(33, 240, 110, 160, 140, false);
        addChild(node3);
        UiNode node4 = obtain();
        node4.setupItem(57, 250, LayoutConstants.titleY, 140, LayoutConstants.titleHeight, false);
        addChild(node4);
        // These are added to the grid's focus list, not this screen's, so they run only inside the
        // grid's update().
        node.addFocus(node1);
        node.addFocus(node2);
        addCloseZone();
        // Tabs are 115 wide from bounds[0] + 30 with action 2. The 270x86 zone added next, with
        // action 1, picks the current tab.
        for (int index = 0; index < itemCount; index++) {
            UiNode node5 = obtain();
            node5.setupZone(bounds[0] + 30 + index * 115, bounds[1] + 23, 115, 30, 2, index);
            addDeferred(node5);
        }
        UiNode node5 = obtain();
        node5.setupZone(190, 107, 270, 86, 1, 0);
        addDeferred(node5);
        // The grid gets close zones (action 4) over the same tab areas, so touching a tab while
        // the grid is active closes the grid.
        for (int index = 0; index < itemCount; index++) {
            node.addZone(bounds[0] + 30 + index * 115, bounds[1] + 23, 115, 30, 4, index);
        }
        node.addCloseZone();
        node2.addCloseZone();
    }

    /**
     * Kind 24: one 125x30 tab per available entry, placed just above the bounds with action 2,
     * plus a close zone.
     */
    private void buildShopScreen() {
        reserveValues(8);
        setImage(-1, -1, -1, -1, 0);
        setStyle(4112, 1032, 264224, false, 25);
        itemCount = Engine.availableCount;
        // activate() zeroes this same entry again after the builder returns.
        Engine.slotSelection[slot] = 0;
        for (int index = 0; index < itemCount; index++) {
            UiNode node = obtain();
            node.setupZone(bounds[0] + index * 125, bounds[1] - 30, 125, 30, 2, index);
            addDeferred(node);
        }
        addCloseZone();
    }

    /**
     * Kind 10: list over the first available unit's skills. Its description box falls back to key
     * -1 for an empty list.
     */
    private void buildSkills() {
        reserveValues(8);
        setImage(0, 1, 2, 6723007, 0);
        setStyle(16388, 258, 264224, false, 11);
        visibleRows = 3;
        // Reads the skill list of the unit at Engine.availableIndices[0].
        scrollHead = Engine.unitSprites[Engine.availableIndices[0]].skills.next;
        scrollCursor = scrollHead;
        itemCount = scrollHead == null ? 0 : scrollHead.count();
        UiNode node = obtain();
        // A 0x0 node: containsPointer() and drawBackground() both reject zero sizes, so it only
        // dispatches for kind 24.
        node.setupItem(24, 192, 106, 0, 0, true);
        addChild(node);
        UiNode node1 = obtain();
        node1.setupItem(25, 180, 50, 280, 260, false);
        addChild(node1);
        UiNode node2 = obtain();
        node2.setupItem(14, 190, 206, 260, 73, false);
        node2.visible = true;
        node2.values[0] = 1;
        node2.values[2] = 1;
        if (scrollHead != null) {
            node2.values[1] = scrollHead.key;
        } else {
            node2.values[1] = -1;
        }
        addChild(node2);
        addFocus(node);
        addFocus(node2);
        node2.setMode(Engine.layoutText(Engine.textOf(scrollHead.key + Engine.T_NAME), node2.bounds[2] - 10, 1));
        UiNode node3 = obtain();
        node3.setupItem(57, 250, LayoutConstants.titleY, 140, LayoutConstants.titleHeight, false);
        addChild(node3);
        addCloseZone();
        // Three 27-tall row zones with action 2 from bounds[1] + 62.
        for (int index = 0; index < visibleRows; index++) {
            UiNode node4 = obtain();
            node4.setupZone(bounds[0] + 20, bounds[1] + 67 + index * 27 - 5, 180, 27, 2, index);
            addDeferred(node4);
        }
    }

    /**
     * Kind 25: an all-zero style on slot 32, eighteen values, a title and a close zone.
     */
    private void buildSkillDetails() {
        setImage(0, 1, 2, 6723007, 0);
        setStyle(0, 0, 264224, false, 32);
        reserveValues(18);
        UiNode node = obtain();
        node.setupItem(57, 250, LayoutConstants.titleY, 140, LayoutConstants.titleHeight, false);
        addChild(node);
        addCloseZone();
    }

    /**
     * Kind 14: a framed box whose values are set by the builder that creates it. Several builders
     * write values[0] to values[4] directly, so eight slots are reserved.
     */
    private void buildDescriptionBox() {
        setImage(3, 4, 5, 16777215, 0);
        reserveValues(8);
    }

    /**
     * Kind 36: the same frame and value space as kind 14; only the handlers differ.
     */
    private void buildDetailBox() {
        setImage(3, 4, 5, 16777215, 0);
        reserveValues(8);
    }

    /**
     * Kind 5: one 85-wide kind 15 column per available entry, each storing its entry index as its
     * first value. A kind 60 target panel shares slot 3, with a select-and-pick zone over each
     * column.
     */
    private void buildCounterScreen() {
        itemCount = Engine.availableCount;
        setImage(0, 1, 2, 6723007, 0);
        setStyle(4112, 1032, 264224, true, 3);
        reserveValues(8);
        for (int index = 0; index < Engine.availableCount; index++) {
            UiNode node = obtain();
            // Column i starts at x 188 + i * 85, so three entries cover 188 to 443.
            node.setupItem(15, index * 85 + 188, 74, 85, 146, true);
            node.addValue(Engine.availableIndices[index]);
            addChild(node);
        }
        UiNode node = obtain();
        node.setupItem(60, 180, 212, 277, 75, false);
        // Frame indexes -1 leave the panel's spec with -1 values, but it uses the same slot 3 as
        // this screen, so both drive one shared selection.
        node.setStyle(-1, -1, 264224, false, 3);
        addChild(node);
        UiNode node1 = obtain();
        node1.setupItem(57, 250, LayoutConstants.titleY, 140, LayoutConstants.titleHeight, false);
        addChild(node1);
        for (int index = 0; index < itemCount; index++) {
            UiNode node2 = obtain();
            node2.setupZone(index * 85 + 188, 74, 85, 146, 3, index);
            addDeferred(node2);
        }
        // This panel's first zone covers the whole 280x260 area with action 4, so any tap there
        // closes the panel while it handles input.
        node.addZone(180, 50, 280, 260, 4, 0);
        addCloseZone();
        node.addCloseZone();
    }

    /**
     * Kind 15: a framed node with eight values and a close zone.
     */
    private void buildEquipScreen() {
        setImage(3, 4, 5, 16777215, 0);
        reserveValues(8);
        addCloseZone();
    }

    /**
     * Kind 60: a framed node with eight values.
     */
    private void buildTargetPanel() {
        setImage(3, 4, 5, 14876594, 0);
        reserveValues(8);
    }

    /**
     * Kind 52: twenty-four values, shown as eight items with all eight rows visible.
     */
    private void buildItemCard() {
        setImage(3, 4, 5, 16777215, 0);
        reserveValues(24);
        itemCount = 8;
        visibleRows = 8;
    }

    /**
     * Kind 6: one zone per entry in LayoutConstants.indices, each centred on a point from
     * progressSizes and progressOffsets. A stepper (kind 16) and two description boxes are focus
     * nodes, and the boxes show the selected unit's equipment.
     */
    private void buildVerticalScreen() {
        // The indices table length sets the item count, so the zone loop below reads that many
        // entries from both position tables.
        itemCount = LayoutConstants.indices.length;
        setImage(0, 1, 2, 6723007, 0);
        setStyle(16388, 258, 264224, true, 5);
        UiNode node = obtain();
        node.setupItem(16, 180, 50, 280, 89, true);
        addChild(node);
        addFocus(node);
        UiNode node1 = obtain();
        // The side list is placed from this node's bounds, so those must be set before activate()
        // runs.
        node1.setupItem(20, bounds[0] + 90, bounds[1] + 23, 68, 72, false);
        addChild(node1);
        UiNode node2 = obtain();
        node2.setupItem(17, 180, 50, 280, 260, false);
        addChild(node2);
        UiNode node3 = obtain();
        node3.setupItem(18, 180, 50, 280, 260, false);
        addChild(node3);
        UiNode node4 = obtain();
        node4.setupItem(14, bounds[0] + 9, bounds[1] + 190, 184, 40, true);
        // values[2] is 1 when the equipment slot of the selected unit and this node's selection is 0
        // or more, otherwise 0.
        node4.values[2] = Engine.unitSprites[Engine.availableIndices[Engine.slotSelection[node.slot]]].equipment[Engine.slotSelection[slot]] >= 0 ? 1 : 0;
        node4.values[0] = 2;
        node4.values[1] = Engine.unitSprites[Engine.availableIndices[0]].equipment[0];
        node4.values[4] = 1;
        addChild(node4);
        addFocus(node4);
        UiNode node5 = obtain();
        node5.setupItem(14, bounds[0] + 9, bounds[1] + 100 + 48, 184, 40, true);
        node5.values[2] = Engine.unitSprites[Engine.availableIndices[Engine.slotSelection[node.slot]]].equipment[Engine.slotSelection[slot]] >= 0 ? 1 : 0;
        node5.values[0] = 2;
        node5.values[1] = Engine.unitSprites[Engine.availableIndices[0]].equipment[0];
        node5.values[3] = 1;
        node5.values[4] = 1;
        addChild(node5);
        addFocus(node5);
        // Each slot index is read through Engine.slotSelection, so the stepper's selection picks
        // the unit and the box's selection picks the equipment entry.
        int unitIndex = Engine.slotSelection[node.slot];
        int statIndex = Engine.slotSelection[node4.slot];
        // The text key is that equipment id plus T_EQUIP, with a width limit of 184.
        node4.setMode(Engine.layoutText(Engine.textOf(Engine.unitSprites[Engine.availableIndices[unitIndex]].equipment[statIndex] + Engine.T_EQUIP), 184, 0));
        UiNode node6 = obtain();
        node6.setupItem(57, 250, LayoutConstants.titleY, 140, LayoutConstants.titleHeight, false);
        addChild(node6);
        for (int index = 0; index < itemCount; index++) {
            UiNode node7 = obtain();
            // Each zone is 40x30 and centred on its point: it starts 20 px left and 15 px above.
            node7.setupZone(node.bounds[0] + LayoutConstants.progressSizes[index] - 20, node.bounds[1] + LayoutConstants.progressOffsets[index] - 15, 40, 30, 2, index);
            addDeferred(node7);
        }
        addCloseZone();
        node1.addCloseZone();
    }

    /**
     * Kind 16: a wrapping selection over the available entries. Its first value is -1, and two
     * 30x40 arrow zones step back (5) and forward (6).
     */
    private void buildChoiceScreen() {
        setImage(-1, -1, -1, -1, 0);
        setStyle(4112, 1032, 264224, true, 4);
        itemCount = Engine.availableCount;
        reserveValues(8);
        // reserveValues() runs first, so addValue() writes index 0 without growing.
        addValue(-1);
        UiNode node = obtain();
        UiNode node1 = obtain();
        // The arrows sit at bounds[0] + 55 and bounds[0] + 110, both 60 px below the top.
        node.setupZone(bounds[0] + 55, bounds[1] + 60, 30, 40, 5, 0);
        node1.setupZone(bounds[0] + 110, bounds[1] + 60, 30, 40, 6, 0);
        addDeferred(node);
        addDeferred(node1);
    }

    /**
     * Kind 17: five entries, two description boxes and an empty 4x3 grid (kind 58). The first box
     * and the grid are focus nodes, and the grid gets its own close zone.
     */
    private void buildGearPicker() {
        setImage(0, 1, 2, 6723007, 0);
        setStyle(0, 0, 264224, false, 36);
        itemCount = 5;
        reserveValues(8);
        UiNode node = obtain();
        node.setupItem(14, 186, 245, 268, 36, true);
        node.values[2] = 1;
        node.values[0] = 2;
        node.values[4] = 1;
        addChild(node);
        UiNode node1 = obtain();
        node1.setupItem(14, 186, 209, 268, 36, true);
        node1.values[2] = 1;
        node1.values[0] = 2;
        node1.values[3] = 1;
        addChild(node1);
        UiNode node2 = obtain();
        // param 1 is set on this grid as on the loot grid; no list is filled here.
        node2.setupItem(58, 277, 100, 40, 35, true);
        node2.columns = 4;
        node2.visibleRows = 3;
        node2.param = 1;
        addChild(node2);
        addFocus(node);
        addFocus(node2);
        addCloseZone();
        for (int index = 0; index < node.itemCount; index++) {
            UiNode node3 = obtain();
            node3.setupZone(bounds[0] + 0, bounds[1] + 15 + index * 35, bounds[2], 35, 2, index);
            node.addDeferred(node3);
        }
        node2.addCloseZone();
    }

    /**
     * Kind 9: a 4x3 grid filled by Engine.fillList() that owns two description boxes as focus
     * nodes. It has five entry zones with action 2 and a pick area.
     */
    private void buildChoiceScreenAlt() {
        setImage(0, 1, 2, 6723007, 0);
        setStyle(16388, 258, 264224, true, 5);
        itemCount = 5;
        UiNode node = obtain();
        node.setupItem(14, 186, 245, 268, 36, true);
        node.values[0] = 2;
        node.values[4] = 1;
        addChild(node);
        UiNode node1 = obtain();
        node1.setupItem(14, 186, 209, 268, 36, true);
        node1.values[0] = 2;
        node1.values[3] = 1;
        node1.values[4] = 1;
        node1.visible = true;
        addChild(node1);
        UiNode node2 = obtain();
        node2.setupItem(58, 277, 100, 40, 35, true);
        node2.columns = 4;
        node2.visibleRows = 3;
        // Fills from the first entry of LayoutConstants.indices; the last argument is -1.
        Engine.fillList(LayoutConstants.indices[0], node2, -1);
        addChild(node2);
        UiNode node3 = obtain();
        node3.setupItem(18, 180, 50, 280, 260, false);
        addChild(node3);
        UiNode node4 = obtain();
        node4.setupItem(57, 250, LayoutConstants.titleY, 140, LayoutConstants.titleHeight, false);
        addChild(node4);
        // As on the spinner screen, the boxes update only while the grid is the active child.
        node2.addFocus(node);
        node2.addFocus(node1);
        addCloseZone();
        for (int index = 0; index < itemCount; index++) {
            UiNode node5 = obtain();
            node5.setupZone(bounds[0] + 63 - 66, bounds[1] + 21 + index * 26, 70, 26, 2, index);
            addDeferred(node5);
        }
        UiNode node5 = obtain();
        // A 207x116 area with action 1 that picks the current entry.
        node5.setupZone(253, 82, 207, 116, 1, 0);
        addDeferred(node5);
        for (int index = 0; index < itemCount; index++) {
            // While the grid is active, the entry rows become 60-wide close zones.
            node2.addZone(bounds[0] + 63 - 66, bounds[1] + 21 + index * 26, 60, 26, 4, index);
        }
        node2.addCloseZone();
    }

    /**
     * Kind 19: the only builder with fill mode 1, so setImage() builds the fill image from bounds
     * here, and bounds must be set first.
     */
    private void buildTintedPanel() {
        // The frame sizes used for the image come from uiHost, so setHost() must have run.
        setImage(3, 4, 5, 14543359, 1);
        reserveValues(22);
    }

    /**
     * Kind 20: three 68x30 rows with action 2 at x bounds[0] - 30, stacked 30 px apart from
     * bounds[1] + 10.
     */
    private void buildSideList() {
        setImage(-1, -1, -1, -1, 0);
        setStyle(16388, 258, 264224, true, 6);
        itemCount = 3;
        for (int index = 0; index < itemCount; index++) {
            UiNode node = obtain();
            node.setupZone(bounds[0] - 28 - 17 + 15, bounds[1] + 10 + index * 30, 68, 30, 2, index);
            addDeferred(node);
        }
    }

    /**
     * Kind 18: an all-zero style on slot 32, twelve values, a title and a close zone.
     */
    private void buildNoticeScreen() {
        setImage(0, 1, 2, 6723007, 0);
        setStyle(0, 0, 264224, false, 32);
        reserveValues(12);
        UiNode node = obtain();
        node.setupItem(57, 250, LayoutConstants.titleY, 140, LayoutConstants.titleHeight, false);
        addChild(node);
        addCloseZone();
    }

    /**
     * Kind 7: three side entries over a 4x3 grid filled from Engine.itemSlots[0]. The grid owns
     * two description boxes as focus nodes, with a pick area and close zones as on the kind 9
     * screen.
     */
    private void buildStorageScreen() {
        itemCount = 3;
        setImage(0, 1, 2, 6723007, 0);
        setStyle(16388, 258, 264224, true, 7);
        reserveValues(8);
        UiNode node = obtain();
        node.setupItem(14, 186, 245, 268, 36, true);
        node.values[2] = 0;
        node.values[0] = 0;
        node.values[4] = 1;
        addChild(node);
        UiNode node1 = obtain();
        node1.setupItem(14, 186, 209, 268, 36, true);
        node1.values[2] = 0;
        node1.values[0] = 0;
        node1.values[3] = 1;
        node1.values[4] = 1;
        node1.visible = true;
        addChild(node1);
        UiNode node2 = obtain();
        node2.setupItem(58, 272, 100, 40, 35, true);
        node2.visibleRows = 3;
        node2.columns = 4;
        // Fills the grid after its builder has run, so this fill decides the grid's contents.
        Engine.fillListFrom(0, node2, Engine.itemSlots[0]);
        addChild(node2);
        node2.addFocus(node);
        node2.addFocus(node1);
        UiNode node3 = obtain();
        node3.setupItem(5, 180, 50, 280, 260, false);
        addChild(node3);
        UiNode node4 = obtain();
        node4.setupItem(57, 250, LayoutConstants.titleY, 140, LayoutConstants.titleHeight, false);
        addChild(node4);
        UiNode node5 = obtain();
        node5.setupItem(52, 240, 110, 160, 140, false);
        addChild(node5);
        addCloseZone();
        for (int index = 0; index < itemCount; index++) {
            UiNode node6 = obtain();
            node6.setupZone(bounds[0] + 10, bounds[1] + 30 + index * 25, 60, 32, 2, index);
            addDeferred(node6);
        }
        UiNode node6 = obtain();
        // A 187x116 area with action 1 that picks the current entry.
        node6.setupZone(253, 82, 187, 116, 1, 0);
        addDeferred(node6);
        for (int index = 0; index < itemCount; index++) {
            node2.addZone(bounds[0] + 10, bounds[1] + 30 + index * 25, 60, 32, 4, index);
        }
        node2.addCloseZone();
    }

    /**
     * Kind 2: six 29-tall rows with action 2, 35 px apart, each spanning the full width, with a
     * kind 0 child, a panel and a title.
     */
    private void buildOptionList() {
        setImage(0, 1, 2, 6723007, 0);
        setStyle(16388, 258, 264224, true, 9);
        itemCount = 6;
        UiNode node = obtain();
        // Kind 0 runs no builder, so this child adds nothing but a dispatch slot.
        node.activate(0);
        addChild(node);
        UiNode node1 = obtain();
        node1.setupItem(56, 239, 150, 162, 60, false);
        addChild(node1);
        UiNode node2 = obtain();
        node2.setupItem(57, 250, LayoutConstants.titleY, 140, LayoutConstants.titleHeight, false);
        addChild(node2);
        for (int index = 0; index < itemCount; index++) {
            UiNode node3 = obtain();
            node3.setupZone(bounds[0], bounds[1] + 30 + index * 35 - 5, bounds[2], 29, 2, index);
            addDeferred(node3);
        }
        addCloseZone();
    }

    /**
     * Kind 4: a list of the entries counted by Engine.countEntries(12, -1), with a zone per entry
     * 43 px apart and a kind 32 child holding eight values.
     */
    private void buildEntryList() {
        setImage(0, 1, 2, 6723007, 0);
        setStyle(16388, 258, 264224, false, 33);
        itemCount = Engine.countEntries(12, -1);
        // Every entry is visible, so this list never scrolls.
        visibleRows = itemCount;
        // The list head is taken from the shared Engine.countedEntries just after counting.
        scrollHead = Engine.countedEntries.next;
        scrollCursor = scrollHead;
        UiNode node = obtain();
        node.setupItem(32, 180, 50, 280, 260, false);
        node.reserveValues(8);
        addChild(node);
        for (int index = 0; index < itemCount; index++) {
            UiNode node1 = obtain();
            node1.setupZone(bounds[0] + 22, bounds[1] + 40 + index * 43, 80, 33, 2, index);
            addDeferred(node1);
        }
        addCloseZone();
    }

    /**
     * Kind 55: all frame parts and the fill are off, so only the kind handlers show anything.
     */
    private void buildEmptyScreen() {
        setImage(-1, -1, -1, -1, 0);
    }

    /**
     * Kind 58 sets only its style; its list, columns, rows and zones come from the builder that
     * creates it.
     */
    private void buildGridPanel() {
        setImage(-1, -1, -1, -1, 0);
        setStyle(4112, 1032, 264224, false, 23);
    }

    /**
     * Kind 34: five select-and-pick zones of 100x55, each centred on a point from
     * LayoutConstants.slotCenterXs and slotCenterYs.
     */
    private void buildCommandPad() {
        int index = 0;
        itemCount = 5;
        visibleRows = 5;
        setStyle(4112, 1032, 264224, true, 17);
        UiNode node = obtain();
        node.setupItem(57, 250, LayoutConstants.titleY, 140, LayoutConstants.titleHeight, false);
        addChild(node);
        for (; index < 5; index++) {
            UiNode node1 = obtain();
            node1.setupZone(LayoutConstants.slotCenterXs[index] - 50, LayoutConstants.slotCenterYs[index] - 27, 100, 55, 3, index);
            addDeferred(node1);
        }
    }

    /**
     * Kind 35 only reserves eight values.
     */
    private void buildNewGame() {
        reserveValues(8);
    }

    /**
     * Kind 37: a party list (kind 55) starting at Engine.partyHead() with three visible rows, a
     * title and a detail box. Both the list and the box are focus nodes, and the row zones belong
     * to the list.
     */
    private void buildPartyScreen() {
        setImage(0, 1, 2, 6723007, 0);
        UiNode node = obtain();
        node.slot = slot;
        node.setupItem(55, bounds[0] + 248, bounds[1] + 45, 50, 60, true);
        node.setStyle(16388, 258, 264224, false, 11);
        node.scrollHead = Engine.partyHead();
        node.scrollCursor = node.scrollHead;
        node.itemCount = node.scrollHead.count();
        node.visibleRows = 3;
        addChild(node);
        UiNode node1 = obtain();
        node1.setupItem(57, 250, LayoutConstants.titleY, 140, LayoutConstants.titleHeight, false);
        addChild(node1);
        UiNode node2 = obtain();
        node2.setupItem(36, bounds[0] + 8, bounds[1] + 140, 264, 88, true);
        node2.values[0] = 1;
        node2.values[1] = node.scrollHead.key;
        addChild(node2);
        addFocus(node);
        addFocus(node2);
        node.setMode(Engine.layoutText(Engine.textOf(node.scrollHead.key + Engine.T_MEMBER), 180, 1));
        node2.setMode(Engine.layoutText(Engine.textOf(node.scrollHead.key + Engine.T_NAME), node2.bounds[2] - 10, 1));
        // Only as many zones as rows actually shown: with two members and three rows, two zones
        // are added.
        int min = Math.min(node.visibleRows, node.itemCount);
        for (int index = 0; index < min; index++) {
            UiNode node3 = obtain();
            node3.setupZone(bounds[0] + 17, bounds[1] + 35 + index * 33 - 5, 180, 33, 2, index);
            node.addDeferred(node3);
        }
        node.addCloseZone();
    }

    /**
     * Builds one hit-zone and adds it to this node's zones; nothing else refers to it.
     */
    private void addZone(int x, int y, int w, int h, int outcome, int itemCount) {
        UiNode node = obtain();
        node.setupZone(x, y, w, h, outcome, itemCount);
        addDeferred(node);
    }

    /**
     * Adds without a bound check, so a node has room for three focus nodes.
     */
    private void addFocus(UiNode node) {
        focusStack[focusCount] = node;
        focusCount++;
    }

    /**
     * Draws the frame and fill inside bounds from styleParams and uiHost sprites. It does nothing
     * when bounds is null or either size is 0 or less.
     */
    private void drawBackground(Graphics graphics) {
        if (bounds != null) {
            if (bounds[2] > 0) {
                if (bounds[3] > 0) {
                    int corner = styleParams[0];
                    int horizontalEdge = styleParams[1];
                    int verticalEdge = styleParams[2];
                    int fillColor = styleParams[3];
                    int edgeH = 0;
                    int edgeW = 0;
                    int cornerH;
                    int cornerW;
                    // Corner size is taken from one frame and is used for all four corners, each
                    // drawn with a different last argument.
                    if (corner >= 0) {
                        cornerW = uiHost.getFrameWidth(corner);
                        cornerH = uiHost.getFrameHeight(corner);
                    } else {
                        cornerH = 0;
                        cornerW = 0;
                    }
                    if (horizontalEdge >= 0) {
                        edgeH = uiHost.getFrameHeight(horizontalEdge);
                    }
                    if (verticalEdge >= 0) {
                        edgeW = uiHost.getFrameWidth(verticalEdge);
                    }
                    // The inner rectangle is inset by one edge size on each side: bounds 100x60
                    // with 6-wide vertical and 8-tall horizontal edges gives 88x44 at x+6, y+8.
                    int innerX = bounds[0] + edgeW;
                    int innerY = bounds[1] + edgeH;
                    int innerW = bounds[2] - (edgeW << 1);
                    int innerH = bounds[3] - (edgeH << 1);
                    // The clip is left set to bounds, so the kind-specific drawing that render()
                    // does next is clipped to this node too.
                    graphics.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
                    if (fillColor >= 0) {
                        // Fill mode 1 draws the image built by setImage() at the inner corner; any
                        // other mode fills the inner rectangle with the colour.
                        if (styleParams[4] == 1) {
                            graphics.drawImage(image, innerX, innerY, 0);
                        } else {
                            graphics.setColor(fillColor);
                            graphics.fillRect(innerX, innerY, innerW, innerH);
                        }
                    }
                    if (horizontalEdge >= 0) {
                        int x = bounds[0] + cornerW;
                        int y = bounds[1];
                        int edgeWidth = uiHost.getFrameWidth(horizontalEdge);
                        // Tiles run between the corners. With width 100, corners 10 and tiles 16,
                        // they start at 10, 26, 42 and 58, stopping before 74, and the extra tile
                        // below covers 74 to 90.
                        for (; x < bounds[0] + bounds[2] - edgeWidth - cornerW; x += edgeWidth) {
                            uiHost.drawSprite(graphics, horizontalEdge, x, y, 0);
                            uiHost.drawSprite(graphics, horizontalEdge, x, innerY + innerH, 1);
                        }
                        // The extra tile sits flush against the right corner and covers any gap
                        // the loop left; it is drawn only when the width exceeds both corners.
                        if (bounds[2] > cornerW << 1) {
                            uiHost.drawSprite(graphics, horizontalEdge, bounds[2] + bounds[0] - edgeWidth - cornerW, y, 0);
                            uiHost.drawSprite(graphics, horizontalEdge, bounds[2] + bounds[0] - edgeWidth - cornerW, innerY + innerH, 1);
                        }
                    }
                    // Same tiling down the left and right sides, with the extra tile placed flush
                    // above the bottom corner.
                    if (verticalEdge >= 0) {
                        int x = bounds[0];
                        int y = bounds[1] + cornerH;
                        int edgeHeight = uiHost.getFrameHeight(verticalEdge);
                        for (; y < bounds[1] + bounds[3] - edgeHeight - cornerH; y += edgeHeight) {
                            uiHost.drawSprite(graphics, verticalEdge, x, y, 0);
                            uiHost.drawSprite(graphics, verticalEdge, innerX + innerW, y, 2);
                        }
                        if (bounds[3] > cornerH << 1) {
                            uiHost.drawSprite(graphics, verticalEdge, x, bounds[1] + bounds[3] - edgeHeight - cornerH, 0);
                            uiHost.drawSprite(graphics, verticalEdge, innerX + innerW, bounds[1] + bounds[3] - edgeHeight - cornerH, 2);
                        }
                    }
                    // Corners are drawn last, so they cover the ends of the edge tiles.
                    if (corner >= 0) {
                        uiHost.drawSprite(graphics, corner, bounds[0], bounds[1], 0);
                        uiHost.drawSprite(graphics, corner, bounds[0] + bounds[2] - cornerW, bounds[1], 2);
                        uiHost.drawSprite(graphics, corner, bounds[0], bounds[1] + bounds[3] - cornerH, 1);
                        uiHost.drawSprite(graphics, corner, bounds[0] + bounds[2] - cornerW, bounds[1] + bounds[3] - cornerH, 3);
                    }
                }
            }
        }
    }

    /**
     * All four comparisons are strict, so the border pixels of a zone do not count. A zone at x 10
     * with width 20 accepts pointer x 11 to 29.
     */
    private static boolean containsPointer(int x, int y, int w, int h) {
        return w > 0 && h > 0 && pointerX > x && pointerX < x + w && pointerY > y && pointerY < y + h;
    }

    /**
     * Zones get no parent, which makes their endInteraction() use the lazyInit branch.
     * deferredChildren has room for 65 zones.
     */
    private void addDeferred(UiNode node) {
        deferredChildren[deferredCount] = node;
        node.indexInParent = deferredCount;
        deferredCount++;
    }

    /**
     * Only sets the pointer used by containsPointer(); Engine.pointerX and pointerY are separate.
     */
    static void setPointer(int x, int y) {
        UiNode.pointerX = x;
        UiNode.pointerY = y;
    }

    /**
     * Sets the slot's selection to target and walks scrollHead by the difference, reporting 5 for
     * forward and 4 for backward; outcome is left unchanged when the target equals the current
     * selection.
     */
    private void moveSelection(int current, int target) {
        int step = 0;
        // Wrapping jumps from -1 to the last item or from itemCount to 0, sets outcome 6, and
        // leaves scrollHead where it is.
        if (wrapAround) {
            if (target < 0) {
                outcome = 6;
                Engine.slotSelection[slot] = itemCount - 1;
                return;
            }
            if (target >= itemCount) {
                outcome = 6;
                Engine.slotSelection[slot] = 0;
                return;
            }
        } else {
            // Without wrap, the target is clamped: with 5 items, 7 becomes 4 and -2 becomes 0, and
            // with 0 items the result is 0.
            target = Math.max(0, Math.min(target, itemCount - 1));
        }
        // The difference is taken after clamping, so a clamped move can be shorter than asked, or
        // zero.
        int delta = target - current;
        Engine.slotSelection[slot] = target;
        if (delta > 0) {
            outcome = 5;
            if (scrollHead != null) {
                for (; step < delta; step++) {
                    scrollHead = scrollHead.next;
                }
            }
        } else if (delta < 0) {
            outcome = 4;
            int abs = Math.abs(delta);
            if (scrollHead != null) {
                for (; step < abs; step++) {
                    scrollHead = scrollHead.prev;
                }
            }
        }
    }

    /**
     * Creates the 128 nodes once; later calls do nothing, so the pool is never grown or refilled.
     */
    static void initPool() {
        if (pool == null) {
            pool = new UiNode[128];
            poolTop = 127;
            for (int index = 0; index < 128; index++) {
                pool[index] = new UiNode();
            }
        }
    }

    /**
     * Returns the top free node without checking, so initPool() must have run and fewer than 128
     * nodes may be out at once.
     */
    static UiNode obtain() {
        UiNode node = pool[poolTop];
        poolTop--;
        return node;
    }

    /**
     * Drops the references only; the focus nodes are also children and are released through the
     * children list.
     */
    final void clearFocus() {
        for (int index = 0; index < focusCount; index++) {
            focusStack[index] = null;
        }
        focusCount = 0;
    }

    /**
     * Runs one tick for the subtree. The node without an active child reads input, runs its kind
     * handler, then its focus nodes and overlay; a node with an active child passes the tick down.
     */
    final void update() {
        // Only the deepest node whose activeChildIndex is -1 takes input, so one node handles the
        // pointer per tick.
        if (activeChildIndex < 0) {
            // Runs before the kind handler, so each handler sees this tick's outcome and hitIndex.
            updateInput();
            switch (kind) {
                case 1:
                    Engine.stepMenuScreen(this);
                    break;
                case 2:
                    Engine.handleMenuInput(this);
                    break;
                case 3:
                    Engine.updateQuestLog(this);
                    break;
                case 4:
                    Engine.updateVendors(this);
                    break;
                case 5:
                    Engine.handleSelectionChange(this);
                    break;
                case 6:
                    Engine.updateMenu(this);
                    break;
                case 7:
                    Engine.updateBag(this);
                    break;
                case 8:
                    Engine.updateTrainer(this);
                    break;
                case 9:
                    Engine.updateTradePanel(this);
                    break;
                case 10:
                    Engine.updateSkills(this);
                    break;
                case 11:
                    Engine.updateKeyItems(this);
                    break;
                case 12:
                case 13:
                    Engine.updateSaveSlots(this);
                    break;
                case 14:
                    Engine.updateDescriptionBox(this);
                    break;
                case 15:
                    Engine.refreshPanel(this);
                    break;
                case 17:
                    Engine.updateGearPicker(this);
                    break;
                case 18:
                    Engine.updateNotice(this);
                    break;
                case 20:
                    Engine.updateSlotActions(this);
                    break;
                case 21:
                    // Kind 21 uses the local vertical probe: 50x60 at 225,11 from the node's
                    // corner, extended 30 px above and below.
                    handleSlide(true, 225, 11, 50, 60);
                    break;
                case 22:
                    Engine.updateAbilityOffer(this);
                    break;
                case 23:
                    Engine.updateOfferInfo(this);
                    break;
                case 25:
                    Engine.updateSkillDetails(this);
                    break;
                case 26:
                    Engine.updateScriptChoice(this);
                    break;
                case 27:
                    Engine.updateLoadingScene(this);
                    break;
                case 29:
                    Engine.updateQuestBox(this);
                    break;
                case 30:
                    Engine.updateQuestPage(this);
                    break;
                case 31:
                    Engine.updateQuestStatus(this);
                    break;
                case 32:
                    Engine.updateTradeMenu(this);
                    break;
                case 33:
                    Engine.updateQuantity(this);
                    break;
                case 34:
                    Engine.handleInput(this);
                    break;
                case 35:
                    Engine.updateNewGame(this);
                    break;
                case 36:
                    Engine.updateDetailBox(this);
                    break;
                case 37:
                    Engine.updateStatus(this);
                    break;
                case 38:
                    Engine.updateLoot(this);
                    break;
                case 40:
                    Engine.updateBattleMenu(this);
                    break;
                case 41:
                    Engine.updateResultPanel(this);
                    break;
                case 42:
                    Engine.updateActionStrip(this);
                    break;
                case 43:
                    Engine.updateStatsRow(this);
                    break;
                case 46:
                    Engine.updateMainMenu(this);
                    break;
                case 47:
                    Engine.updateLeaveGame(this);
                    break;
                case 48:
                    Engine.updateHelpPages(this);
                    break;
                case 49:
                    Engine.updateAboutPages(this);
                    break;
                case 50:
                    Engine.updateTouchPrompt();
                    break;
                case 51:
                    Engine.updateTitleFade();
                    break;
                case 52:
                    Engine.updateItemCard(this);
                    break;
                case 56:
                    Engine.updateYesNo(this);
                    break;
                case 57:
                case 64:
                    Engine.updateDialog(this);
                    break;
                case 58:
                    handleSlider();
                    break;
                case 60:
                    Engine.initContext(this);
                    break;
                case 61:
                    waitForHostAnimation();
                    break;
                case 62:
                    waitForSplashAnimation();
                    break;
                case 63:
                    Engine.updateScriptMessage(this);
                    break;
                case 65:
                    Engine.updateAlert(this);
                    break;
                case 66:
                    Engine.updateAbilityCard(this);
                    break;
                case 67:
                    Engine.updateCutSceneWait(this);
                    break;
            }
            // Focus nodes run after this node's handler, so they see any selection change it made
            // this tick.
            for (int index = 0; index < focusCount; index++) {
                focusStack[index].update();
            }
            // Drives the overlay's hide-then-show count once per tick of its owner.
            if (overlay != null) {
                overlay.advanceRepeat();
            }
            // Clearing here, after handlers and focus nodes have run, lets all of them see the
            // scripted flags for one tick.
            if (resetPending) {
                resetPending = false;
                skipRequested = false;
                cancelRequested = false;
            }
        } else {
            // Passing the tick down means the parent's own handler, focus nodes and overlay do not
            // run while a child is active.
            children[activeChildIndex].update();
        }
        // Lifetime counts down on every tick, even when a child is active or the wait branch
        // returned early.
        if (lifetime > 0) {
            lifetime--;
        }
    }

    /**
     * Runs the stored scripted command against this node. Commands outside 0 to 6 are ignored.
     */
    final void applyCommand() {
        int step = 0;
        switch (pendingCommand) {
            case 0:
                // Waits add up, so two wait commands of 5 delay scripted selection by 10 ticks.
                waitTicks += pendingArgument;
                break;
            case 1:
                // Jumps straight to the argument with no clamping or wrap, walking scrollHead by
                // the difference as moveSelection() does; a node whose slot is negative is
                // skipped.
                if (slot >= 0) {
                    int delta = pendingArgument - Engine.slotSelection[slot];
                    Engine.slotSelection[slot] = pendingArgument;
                    if (delta > 0) {
                        outcome = 5;
                        if (scrollHead != null) {
                            for (; step < delta; step++) {
                                scrollHead = scrollHead.next;
                            }
                        }
                    } else if (delta < 0) {
                        outcome = 4;
                        int abs = Math.abs(delta);
                        if (scrollHead != null) {
                            for (; step < abs; step++) {
                                scrollHead = scrollHead.prev;
                            }
                        }
                    }
                }
                break;
            case 2:
                skipRequested = true;
                break;
            case 3:
                cancelRequested = true;
                break;
            case 4:
                // Zeroes the selection without moving scrollHead.
                if (slot >= 0) {
                    Engine.slotSelection[slot] = 0;
                }
                break;
            case 5:
                // The byte cast keeps the low 8 bits of the argument.
                inputMode = (byte) pendingArgument;
                break;
            case 6:
                // -1 flips this node; 3 or more flips every entry of focusStack; 0 to 2 flips only
                // that entry.
                if (pendingArgument == -1) {
                    toggled = !toggled;
                } else if (pendingArgument >= focusStack.length) {
                    for (int index = 0; index < focusStack.length; index++) {
                        focusStack[index].toggled = !focusStack[index].toggled;
                    }
                } else {
                    focusStack[pendingArgument].toggled = !focusStack[pendingArgument].toggled;
                }
                break;
        }
    }

    /**
     * Stores the frame and fill settings for drawBackground(). For fill mode 1 it also builds the
     * fill image once, sized to the inner area.
     */
    final void setImage(int corner, int horizontalEdge, int verticalEdge, int fillColor, int fillMode) {
        int index = 0;
        styleParams[0] = corner;
        styleParams[1] = horizontalEdge;
        styleParams[2] = verticalEdge;
        styleParams[3] = fillColor;
        styleParams[4] = fillMode;
        // Only the first call with fill mode 1 builds the image; a later call with new bounds or
        // colour keeps the old one until clearState().
        if (fillMode == 1 && image == null) {
            int edgeH;
            if (styleParams[1] >= 0) {
                edgeH = uiHost.getFrameHeight(styleParams[1]);
            } else {
                edgeH = 0;
            }
            int edgeW;
            if (styleParams[2] >= 0) {
                edgeW = uiHost.getFrameWidth(styleParams[2]);
            } else {
                edgeW = 0;
            }
            // The image covers the inner area: bounds 200x100 with 6-wide vertical and 8-tall
            // horizontal edges gives 188 * 84 = 15792 pixels.
            int[] pixels = new int[(bounds[2] - (edgeW << 1)) * (bounds[3] - (edgeH << 1))];
            for (; index < pixels.length; index++) {
                // Each pixel is the fill colour with its top byte forced to 0xe0.
                pixels[index] = 0xe0000000 | fillColor;
            }
            image = Image.createRGBImage(pixels, bounds[2] - (edgeW << 1), bounds[3] - (edgeH << 1), true);
        }
    }

    /**
     * Bounds and visibility are set before activate(), because many builders read bounds while
     * building.
     */
    final void setupItem(int kind, int x, int y, int w, int h, boolean visible) {
        // Builders such as the zone and panel builders copy or offset these bounds.
        setBounds(x, y, w, h);
        this.visible = visible;
        activate(kind);
    }

    /**
     * Sets parent and index so resetWith() on the child can make this node forward to it; the
     * children array has room for eight.
     */
    final void addChild(UiNode node) {
        node.parent = this;
        children[childCount] = node;
        children[childCount].indexInParent = childCount;
        childCount++;
    }

    /**
     * Draws the frame and kind content only when visible, then the overlay and visible children in
     * order. Zones are never drawn.
     */
    final void render(Graphics graphics) {
        // The visible check covers only this node's own drawing; its overlay and children are
        // still checked and drawn.
        if (visible) {
            drawBackground(graphics);
            switch (kind) {
                case 1:
                    Engine.drawMenuPanel(graphics, this);
                    break;
                case 2:
                    Engine.drawPickerList(graphics, this);
                    break;
                case 3:
                    Engine.drawQuestLog(graphics, this);
                    break;
                case 4:
                    Engine.drawVendors(graphics, this);
                    break;
                case 5:
                    Engine.drawUseOnWhom(graphics, this);
                    break;
                case 6:
                    Engine.drawUnitPanel(graphics, this);
                    break;
                case 7:
                    Engine.drawBag(graphics, this);
                    break;
                case 8:
                    Engine.drawTrainer(graphics, this);
                    break;
                case 9:
                    Engine.drawSlotPanel(graphics, this);
                    break;
                case 10:
                    Engine.drawSkills(graphics, this);
                    break;
                case 11:
                    Engine.drawKeyItems(graphics, this);
                    break;
                case 12:
                case 13:
                    Engine.drawSaveSlots(graphics, this);
                    break;
                case 14:
                    Engine.drawDescriptionBox(graphics, this);
                    break;
                case 15:
                    Engine.drawMemberColumn(graphics, this);
                    break;
                case 16:
                    Engine.drawMemberStepper(graphics, this);
                    break;
                case 17:
                    Engine.drawSlotPanel(graphics, this);
                    break;
                case 18:
                    Engine.drawNotice(graphics, this);
                    break;
                case 20:
                    Engine.drawListRows(graphics, this);
                    break;
                case 21:
                    Engine.drawAbilityList(graphics, this);
                    break;
                case 22:
                    Engine.drawAbilityOffer(graphics, this);
                    break;
                case 23:
                    Engine.drawOfferInfo(graphics, this);
                    break;
                case 24:
                    Engine.drawTabBar(graphics, this);
                    break;
                case 25:
                    Engine.drawSkillDetails(graphics, this);
                    break;
                case 26:
                    Engine.drawScriptChoice(graphics, this);
                    break;
                case 27:
                    Engine.drawLoadingScene(graphics, this);
                    break;
                case 29:
                    Engine.drawQuestBox(graphics, this);
                    break;
                case 30:
                    Engine.drawQuestPage(graphics, this);
                    break;
                case 31:
                    Engine.drawQuestStatus(graphics, this);
                    break;
                case 32:
                    Engine.drawVendorGoods(graphics, this);
                    break;
                case 33:
                    Engine.drawQuantity(graphics, this);
                    break;
                case 34:
                    Engine.drawCommandPad(graphics, this);
                    break;
                case 36:
                    Engine.drawDetailBox(graphics, this);
                    break;
                case 37:
                    Engine.drawStatus(graphics, this);
                    break;
                case 38:
                    Engine.drawLoot(graphics, this);
                    break;
                case 39:
                    Engine.drawMessage(graphics, this);
                    break;
                case 40:
                    Engine.drawPanel(graphics, this);
                    break;
                case 41:
                    Engine.drawResultLog(graphics, this);
                    break;
                case 42:
                    Engine.drawLabels(graphics, this);
                    break;
                case 43:
                    Engine.drawStatsRow(graphics, this);
                    break;
                case 45:
                    Engine.drawSaveCard(graphics, this);
                    break;
                case 46:
                    Engine.drawTitleScreen(graphics, this);
                    break;
                case 47:
                    Engine.drawLeaveGame(graphics, this);
                    break;
                case 48:
                    Engine.drawTextPages(graphics, this);
                    break;
                case 49:
                    Engine.drawAboutPages(graphics, this);
                    break;
                case 50:
                    Engine.drawTouchPrompt(graphics);
                    break;
                case 52:
                    Engine.drawItemCard(graphics, this);
                    break;
                case 56:
                    Engine.drawYesNo(graphics, this);
                    break;
                case 57:
                    Engine.drawPopup(graphics, this);
                    break;
                case 58:
                    Engine.drawGridPanel(graphics, this);
                    break;
                case 59:
                    Engine.drawActorFrame(graphics, this);
                    break;
                case 60:
                    Engine.drawTargetPanel(graphics, this);
                    break;
                case 61:
                    Engine.drawHostAnim(graphics);
                    break;
                case 62:
                    Engine.drawSplash(graphics);
                    break;
                case 63:
                    Engine.drawScriptMessage(graphics, this);
                    break;
                case 64:
                    Engine.drawToast(graphics, this);
                    break;
                case 65:
                    Engine.drawSoundQuestion(graphics, this);
                    break;
                case 66:
                    Engine.drawAbilityCard(graphics, this);
                    break;
            }
        }
        // The overlay draws before the children, so the children cover it.
        if (overlay != null && overlay.visible) {
            overlay.render(graphics);
        }
        // Children are drawn in the order added, so a later full-screen child covers earlier ones.
        for (int index = 0; index < childCount; index++) {
            if (children[index].visible) {
                children[index].render(graphics);
            }
        }
    }

    /**
     * Steps the selection by one when the probe returns 2 (forward) or 0 (back), and scrolls one
     * row whenever the scroll limits allow. Other results change nothing.
     */
    final void handleSlide(boolean vertical, int x, int y, int w, int h) {
        int selected = Engine.slotSelection[slot];
        int left = bounds[0];
        int top = bounds[1];
        int hit;
        // The vertical probe is extended 30 px above and below the given box; the horizontal probe
        // uses the box as given.
        if (vertical) {
            hit = Engine.findNearestDir(top + y + (h >> 1), left + x - (w >> 1), top + y - 30, w, h + 60);
        } else {
            hit = Engine.findNearestDirHorizontal(left + x + (w >> 1), left + x - (w >> 1), top + y, w, h);
        }
        // With 6 items and 3 visible rows, a forward step scrolls only while scrollOffset is below
        // 3. The scroll does not depend on where the selection is.
        if (hit == 2) {
            moveSelection(selected, selected + 1);
            if (scrollOffset < itemCount - visibleRows) {
                scrollOffset++;
                if (scrollCursor != null) {
                    scrollCursor = scrollCursor.next;
                }
            }
            resetCursor();
        } else if (hit == 0) {
            // Backward mirrors forward: step back, then scroll back unless already at row 0.
            moveSelection(selected, selected - 1);
            if (scrollOffset > 0) {
                scrollOffset--;
                if (scrollCursor != null) {
                    scrollCursor = scrollCursor.prev;
                }
            }
            resetCursor();
        }
    }

    /**
     * Returns every zone to the pool and empties the zone list; zones own no children, so each
     * release() is shallow.
     */
    final void clearPending() {
        for (int index = 0; index < deferredCount; index++) {
            deferredChildren[index].release();
            deferredChildren[index] = null;
        }
        deferredCount = 0;
    }

    /**
     * Returns this node and everything under it to the pool: children, overlay and zones, each
     * through its own release().
     */
    final void release() {
        // Runs while childCount still holds the count, before clearState() zeroes it.
        for (int index = 0; index < childCount; index++) {
            children[index].release();
            children[index] = null;
        }
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }
        // clearState() does not touch deferredCount, so clearPending() can still release the zones
        // after it.
        clearState();
        clearPending();
        // The node is pushed only after its subtree, so a node obtained later has been fully
        // cleared.
        poolTop++;
        pool[poolTop] = this;
    }

    /**
     * Clears the pointer on both sides and returns control upward: a child makes its parent handle
     * input again, and a parentless kind 64 node calls Engine.releaseLazy().
     */
    final void endInteraction() {
        Engine.pointerX = -1;
        Engine.pointerY = -1;
        Engine.clearCursorDir();
        setPointer(Engine.pointerX, Engine.pointerY);
        // A parent whose activeChildIndex is -1 handles input again on the next tick.
        if (parent != null) {
            parent.activeChildIndex = -1;
        } else if (lazyInit) {
            Engine.releaseLazy();
        }
        // In pointer mode the focus list stays, so focus nodes keep updating after the interaction
        // ends.
        if (focusCount > 0 && inputMode != 0) {
            clearFocus();
        }
    }

    /**
     * Restarts the node with no lifetime limit.
     */
    final void resetDefault() {
        resetWith(-1);
    }

    /**
     * Releases only the drawn children and leaves zones, focus references and overlay in place.
     */
    final void clearChildList() {
        for (int index = 0; index < childCount; index++) {
            children[index].release();
            children[index] = null;
        }
        childCount = 0;
    }

    /**
     * Makes this node the one that handles input: its parent forwards to it, it forwards to no
     * child, it is shown, and it starts with no pick, no outcome and the given lifetime.
     */
    final void resetWith(int lifetime) {
        Engine.pointerX = -1;
        Engine.pointerY = -1;
        Engine.clearCursorDir();
        setPointer(Engine.pointerX, Engine.pointerY);
        // The parent forwards to this node only if indexInParent came from addChild().
        if (parent != null) {
            parent.activeChildIndex = indexInParent;
        }
        // Any previously active child of this node stops getting ticks.
        activeChildIndex = -1;
        visible = true;
        hitIndex = -1;
        outcome = 0;
        // -1 means no limit; 20 lets the node finish after 20 ticks through updateInput().
        this.lifetime = lifetime;
    }

    /**
     * Allocates only when there is no array; an existing array keeps its length, smaller or
     * larger, and valueCount is not reset.
     */
    final void reserveValues(int size) {
        if (values == null) {
            values = new int[size];
        }
    }

    /**
     * Grows the array by eight slots when full: a full 8-slot array becomes 16 and the new value
     * goes to index 8.
     */
    final void addValue(int value) {
        if (valueCount >= values.length) {
            int[] grown = new int[values.length + 8];
            System.arraycopy(values, 0, grown, 0, values.length);
            values = grown;
        }
        values[valueCount] = value;
        valueCount++;
    }

    /**
     * The new mode comes with a cursor reset, so the timers and the overlay's hidden period
     * restart.
     */
    final void setMode(int mode) {
        this.mode = mode;
        resetCursor();
    }

    /**
     * Hands control back as endInteraction() does, then hides the node so render() skips its own
     * drawing.
     */
    final void deactivate() {
        endInteraction();
        visible = false;
    }

    /**
     * Resets the per-kind fields, runs the builder for the kind, then zeroes the selection in the
     * node's slot. Builders append children, zones and focus nodes, so activating a node twice
     * without release() adds a second set.
     */
    final void activate(int kind) {
        // activate() leaves bounds, visible, spec, slot, values, children, zones and focus as they
        // were; only the fields set here start over.
        this.kind = kind;
        itemCount = 0;
        outcome = 0;
        activeChildIndex = -1;
        hitIndex = -1;
        lazyInit = false;
        scrollOffset = 0;
        lifetime = -1;
        phase = 0;
        mode = 0;
        param = 0;
        toggled = false;
        switch (kind) {
            case 1:
                buildRowGrid();
                break;
            case 2:
                buildOptionList();
                break;
            case 3:
                buildQuestLog();
                break;
            case 4:
                buildEntryList();
                break;
            case 5:
                buildCounterScreen();
                break;
            case 6:
                buildVerticalScreen();
                break;
            case 7:
                buildStorageScreen();
                break;
            case 8:
                buildAbilityScreen();
                break;
            case 9:
                buildChoiceScreenAlt();
                break;
            case 10:
                buildSkills();
                break;
            case 11:
                buildKeyItems();
                break;
            case 12:
            case 13:
                buildSaveSlots();
                break;
            case 14:
                buildDescriptionBox();
                break;
            case 15:
                buildEquipScreen();
                break;
            case 16:
                buildChoiceScreen();
                break;
            case 17:
                buildGearPicker();
                break;
            case 18:
                buildNoticeScreen();
                break;
            case 19:
                buildTintedPanel();
                break;
            case 20:
                buildSideList();
                break;
            case 21:
                buildAbilityList();
                break;
            case 22:
                buildAbilityOffer();
                break;
            case 23:
                buildInfoScreen();
                break;
            case 24:
                buildShopScreen();
                break;
            case 25:
                buildSkillDetails();
                break;
            case 26:
                buildScriptChoice();
                break;
            case 27:
                buildLoadingScene();
                break;
            case 28:
                buildQuestScreen();
                break;
            case 29:
                buildQuestBox();
                break;
            case 30:
                buildQuestPage();
                break;
            case 31:
                buildQuestStatus();
                break;
            case 32:
                buildSpinnerScreen();
                break;
            case 33:
                buildPanelPair();
                break;
            case 34:
                buildCommandPad();
                break;
            case 35:
                buildNewGame();
                break;
            case 36:
                buildDetailBox();
                break;
            case 37:
                buildPartyScreen();
                break;
            case 38:
                buildLoot();
                break;
            case 39:
                buildBanner();
                break;
            case 40:
                buildCommandGrid();
                break;
            case 41:
                buildResultLog();
                break;
            case 42:
                buildHeaderBar();
                break;
            case 43:
                buildStatsRow();
                break;
            case 45:
                // Kind 45 needs no builder method: it only sets its frame.
                setImage(3, 4, 5, 14876594, 0);
                break;
            case 46:
                buildTitleScreen();
                break;
            case 47:
                buildLeaveGame();
                break;
            case 48:
                buildHelpPages();
                break;
            case 49:
                buildAboutPages();
                break;
            case 51:
                buildBlackFill();
                break;
            case 52:
                buildItemCard();
                break;
            case 55:
                buildEmptyScreen();
                break;
            case 56:
                buildYesNo();
                break;
            case 57:
                buildPopup();
                break;
            case 58:
                buildGridPanel();
                break;
            // Kind 59 turns all frame parts and the fill off.
            case 59:
                setImage(-1, -1, -1, -1, 0);
                break;
            case 60:
                buildTargetPanel();
                break;
            case 61:
                startHostAnimation();
                break;
            case 62:
                startSplashAnimation();
                break;
            case 63:
                buildScriptMessage();
                break;
            case 64:
                startTimedFade();
                break;
            case 65:
                buildSoundQuestion();
                break;
            case 66:
                buildAbilityCard();
                break;
        }
        // Runs after the builder, so it zeroes the slot the builder chose; a selection a builder
        // set, as the shop screen does, is overwritten with the same 0.
        Engine.slotSelection[slot] = 0;
    }

    /**
     * Drops the node's data, links and image and empties its focus list. It leaves deferredCount,
     * kind, slot and overlay alone, which lets release() clear the zones afterwards.
     */
    final void clearState() {
        valueCount = 0;
        childCount = 0;
        spec = null;
        parent = null;
        scrollHead = null;
        scrollCursor = null;
        image = null;
        clearFocus();
        bounds = null;
        values = null;
    }
}
