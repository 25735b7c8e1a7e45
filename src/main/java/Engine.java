import com.a.a.bi.Graphics;
import com.a.a.bi.Image;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The game's UI state, texts and the update and draw handler of each UiNode kind outside battle.
 * One root screen is open at a time; while it is open the field is frozen. Screens by kind:
 * 46 title (7 entries), 62 splash, 65 sound question, 2 field menu, 7 bag, 5/15/60 "use on whom",
 * 52 item card, 11 key items, 3/28/29/30/31 quest log (31 its status box), 6/16/20/17/18
 * equipment, 10/24/25 skills, 37/55/36 status, 1 formation, 4/32/33 shop (vendors, stock,
 * quantity), 9 sell, 8/21/22/23/61/59 trainer (66 the learned ability's card), 12 load and 13 save
 * (45 cards, 56 yes/no, 57 popup), 47 leave game, 48 help and 49 about pages, 38 loot, 26 script
 * choice, 63 script message, 39 banner, 64 toast, 19 fade, 35 new game, 67 wait for a cut-scene
 * script, 50/51/27 the title's touch prompt, fade and loading scene.
 */
final class Engine extends Battle implements LayoutConstants {
    /**
     * Selection index per UiNode slot (node.slot). Tabs, grids, lists and steppers keep their
     * choice here between ticks.
     */
    static int[] slotSelection = new int[40];
    /** Sound option; in scripted selection (UiNode.inputMode 1, 2) it also reports outcome 6. */
    static boolean soundOn = true;
    /** Root kinds to open in turn, -1 ends the queue. */
    static int[] actionQueue = {-1, -1, -1, -1};
    /**
     * popup resets this so a note's activation does not pick up the tap that opened it.
     */
    static int lastCycled = -1;
    /** Ticks since a grid last took input; the grid cursor blinks while another node has input. */
    static int blinkTicks;
    static Actor splashAnim;
    /**
     * Item lists (anchors with key -1): 0 consumables, 1 equipment, 2 materials, 3 the open vendor's
     * stock, 4 the sell view of one category, 5 items just received, 6 key items, 7 documents,
     * 9 quests, 10 the trainer's abilities.
     */
    static LinkedNode[] itemSlots = new LinkedNode[11];
    /** Entries counted by countEntries: script choices (type 7) or the shop's vendors (type 12). */
    static LinkedNode countedEntries;
    /**
     * Ticks the loading scene has run; it sets the bar's width.
     */
    static int loadingTicks;
    static int availableCount;
    static int[] availableIndices = new int[6];
    static Actor[] unitSprites = new Actor[6];
    /** The tap for this tick, in screen pixels; -1 when there is none. */
    static int pointerX = -1;
    static int pointerY = -1;
    /** A tap from the input thread, taken at the next tick. */
    static volatile int tapX = -1;
    static volatile int tapY = -1;
    /** A release on the field menu button from the input thread; the next tick opens the menu. */
    static volatile boolean menuTapped;

    /**
     * Columns of GameScreen.itemStats read here: 0 heal, 2 effect row, 3 turns (as in battle), 5 kind,
     * 7 the stat gear raises, 8 by how much, 9 the skill an item teaches (0 none), 24 the price.
     */
    static final int COL_HEAL = 0, COL_EFFECT = 2, COL_TURNS = 3, COL_KIND = 5, COL_PRICE = 24, COL_STAT = 7, COL_BONUS = 8, COL_TEACH = 9;
    /** Item kinds in COL_KIND. */
    static final int K_CONSUMABLE = 0, K_WEAPON = 1, K_ARMOR = 2, K_ACCESSORY = 3, K_MATERIAL = 4;
    /** Text offsets: descriptions, equipment lines, names, key items, member list lines, quests, abilities. */
    static final int T_DESC = 47, T_EQUIP = 207, T_NAME = 394, T_KEY = 561, T_MEMBER = 588, T_QUEST = 670, T_ABILITY = 672, T_ABILITY_DESC = 681;
    /** UI words: title entries 0-6, menu 7-12, system 13-14, yes/no 15-16, and so on. */
    static final int U_TITLE = 0, U_MENU = 7, U_SYSTEM = 13, U_YES = 15, U_SOUND = 17, U_BAG = 20, U_SIDE = 23, U_NAME = 26,
            U_GOLD = 27, U_NOTE = 28, U_TOUCH = 36, U_LEAVE = 37, U_SELL = 40, U_STATS = 45, U_WORDS = 46;
    /** Notes at U_NOTE + n. */
    static final int N_SAVED = 0, N_LOADED = 1, N_GOLD = 2, N_BOUGHT = 3, N_NO_EFFECT = 5, N_NO_GEAR = 6, N_LEARNED = 7;
    /** Words of the list at U_WORDS. */
    static final int M_MENU = 0, M_BUY = 1, M_SELL = 2, M_QUESTS = 3, M_DOCS = 4, M_WHOM = 5, M_OVERWRITE = 6, M_LOADING = 7,
            M_NO_SKILL = 8, M_SLOT = 9, M_QTY = 10, M_TOTAL = 11, M_COST = 12, M_KNOWN = 13, M_CANNOT = 14, M_PLACE = 15,
            M_LEARN = 16, M_VENDOR = 17, M_RECEIVED = 20, M_EMPTY = 21, M_NOTHING = 22, M_KEYS = 23, M_SHOP = 24, M_SOLD = 25,
            M_HELP = 26, M_ABOUT = 27, M_TRAINER = 28, M_STATUS = 29, M_SKILLS = 30, M_GEAR = 31;
    /** Party list keys start here, clear of the item ids that share the name texts. */
    static final int MEMBER_KEY = 60;
    /** Index of "/UI" and "/splashAnim" in resourcePaths. */
    static final int UI_SHEET = 6, SPLASH_SHEET = 10;
    /** layoutText results start here, so a plain mode such as fontHeight is never taken for a layout. */
    static final int LAYOUT_BASE = 1000;
    /** Field menu button, top right. */
    static final int MENU_X = 576, MENU_Y = 4, MENU_W = 60, MENU_H = 36;

    /** The open root screen, or null while the field has control. */
    static UiNode root;
    /** A root kind to open after this tick's update (handlers never replace the node they run in). */
    static int nextKind = -1;
    /** The root to reopen when the current one closes (the field menu, the title), or -1. */
    static int returnKind = -1;
    /**
     * Set by a handler to close the root after this tick's update; cleared every tick.
     */
    static boolean closeRequested;
    static Actor uiHost;
    /**
     * Starting gold, set again by newGameData.
     */
    static int gold = 300;
    /** The gold the field last showed; more than this shows as a toast. */
    static int shownGold = 300;
    /**
     * Set while a battle runs. Back on the field it sends the drops to the loot screen, or the
     * gold won to a toast.
     */
    static boolean afterBattle;
    static String[] texts;
    /**
     * Laid-out lines by id - LAYOUT_BASE, and the ids by cache key. Both only grow.
     */
    static Vector layouts = new Vector();
    static Hashtable layoutIds = new Hashtable();
    static String[] choiceEntries;
    /**
     * -1 until the player picks an entry.
     */
    static int choiceResult = -1;
    /**
     * The last script message; the banner and the script choice's question read it.
     */
    static String messageText = "";
    /** The item being used from the bag, the member marked in formation, the vendor and slot picked. */
    static int usingItem = -1;
    /**
     * The view place picked up in the formation, or -1.
     */
    static int marked = -1;
    /**
     * Vendor ids, by place in the shop's list.
     */
    static int[] vendors = {0, 1, 2};
    static int pendingSlot = -1;
    static LinkedNode partyList;
    /**
     * The open title, set each tick it runs; close clears it.
     */
    static UiNode titleScreen;
    /**
     * The grid that keeps input: a grid gives input back after every step (UiNode.handleSlider),
     * so its screen hands it straight back until the grid is closed.
     */
    static UiNode activeGrid;
    /** The title's touch prompt shows once per start. */
    static boolean promptShown;

    // ---------------------------------------------------------------- start, tick, paint, pointer

    /** Called once by GameScreen after the world is loaded: pools, UI sheet, data, then the splash. */
    static void startGame() {
        UiNode.initPool();
        LinkedNode.initPool();
        Image sheet = GameScreen.loadSheet(UI_SHEET);
        // Without the sheet the panels keep their fills and go without frames.
        uiHost = sheet == null ? new Actor(0, UI_SHEET, -1) : new Actor(0, UI_SHEET, -1, sheet, false);
        UiNode.setHost(uiHost);
        Image splash = GameScreen.loadSheet(SPLASH_SHEET);
        splashAnim = new Actor(0, SPLASH_SHEET, -1);
        // A splash with no image or no animation counts as finished at once, so the splash screen
        // ends without showing anything.
        if (splash != null && hasAnim(SPLASH_SHEET)) {
            splashAnim.setImage(splash);
            splashAnim.setAnimState(0);
        } else {
            splashAnim.finished = true;
        }
        newGameData();
        nextKind = -1;
        returnKind = -1;
        promptShown = false;
        // After the splash (62) comes the sound question (65), then the title (46), each opened
        // when the one before closes.
        actionQueue[0] = 65;
        actionQueue[1] = 46;
        actionQueue[2] = -1;
        openScreen(62);
    }

    static boolean hasAnim(int sheet) {
        return Actor.animOffsets != null && sheet < Actor.animOffsets.length && Actor.animOffsets[sheet] != null
                && Actor.animOffsets[sheet].length > 1;
    }

    static void tick() {
        blinkTicks++;
        if (inBattle()) {
            afterBattle = true;
            battleTick();
        }
        UiNode current = root;
        // Only tapX is reset. It alone marks a pending tap, and tapY is always written before it.
        if (tapX >= 0) {
            pointerX = tapX;
            pointerY = tapY;
            tapX = -1;
        }
        if (current != null) {
            UiNode.setPointer(pointerX, pointerY);
            current.update();
            // The tap is cleared after one update so it acts once. A screen opened later in this
            // tick never sees it.
            pointerX = -1;
            pointerY = -1;
            UiNode.setPointer(-1, -1);
            // A handler may open another root directly (a script message through openScreen), and
            // that new root must not be closed here. The root is closed only when it is still the
            // one that ran and it asked to end.
            if (root == current && (closeRequested || current.outcome == -1)) {
                close(current);
            }
        }
        // A close request lasts one tick; a request made while no root was open would otherwise
        // close the next screen.
        closeRequested = false;
        if (menuTapped) {
            menuTapped = false;
            // The menu button does nothing while a screen, a battle or a script holds the game.
            // The tap is dropped, not kept for later.
            if (!uiOpen() && !inBattle() && !GameScreen.scriptRunning()) {
                clearCursorDir();
                switchTo(2, -1);
            }
        }
        // Gold spent or earned while a screen is open (shop, trainer, sale) counts as already
        // shown, so closing the screen does not toast it.
        if (root != null && !inBattle()) {
            shownGold = gold;
        }
        // A pending kind opens first. The after-battle check waits for a tick with no root and
        // nothing pending.
        if (nextKind >= 0) {
            int kind = nextKind;
            nextKind = -1;
            openScreen(kind);
        } else if (root == null && !inBattle() && !GameScreen.scriptRunning()) {
            // Back on the field after a battle: its drops show on the loot screen, or the gold
            // won as a toast. Items a script gives are announced by the script itself.
            if (!afterBattle) {
                // Items listed while no battle ran are dropped here, so the next loot screen lists
                // only that battle's drops.
                emptyList(itemSlots[5]);
            } else if (itemSlots[5].next != null) {
                showLoot();
            } else if (gold > shownGold) {
                toast("+" + (gold - shownGold) + " " + textOf(U_GOLD));
            }
            afterBattle = false;
            shownGold = gold;
        }
    }

    static void paint(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, 640, 360);
        if (inBattle()) {
            paintBattle(g);
        } else if (!uiOpen() && !GameScreen.scriptRunning()) {
            frame(g, MENU_X, MENU_Y, MENU_W, MENU_H, 0x6695bf);
            text(g, uiWord(M_MENU), MENU_X + MENU_W / 2, MENU_Y + 10, 0xffffff, Graphics.HCENTER);
        }
        if (root != null) {
            root.render(g);
        }
        g.setClip(0, 0, 640, 360);
    }

    /** A screen holds the field; a toast (kind 64) does not. */
    static boolean uiOpen() {
        UiNode node = root;
        return node != null && node.kind != 64;
    }

    static boolean pointerPressed(int x, int y) {
        return uiOpen() || onToast(x, y) || !inBattle() && inside(x, y, MENU_X, MENU_Y, MENU_W, MENU_H);
    }

    static boolean pointerDragged(int x, int y) {
        return uiOpen();
    }

    /** A tap completes on release: the open screen gets it next tick, else the menu button opens the field menu. */
    static boolean pointerReleased(int x, int y) {
        if (uiOpen() || onToast(x, y)) {
            // tapY is written before tapX because tick takes tapX >= 0 as the sign of a new tap
            // and reads tapY right after. The other order could pair a new x with an old y.
            tapY = y;
            tapX = x;
            return true;
        }
        if (!inBattle() && inside(x, y, MENU_X, MENU_Y, MENU_W, MENU_H)) {
            menuTapped = true;
            return true;
        }
        return false;
    }

    /** A tap on a toast is the toast's (it ends it); the field keeps the others. */
    static boolean onToast(int x, int y) {
        return root != null && inside(x, y, root.bounds[0], root.bounds[1], root.bounds[2], root.bounds[3]);
    }

    static boolean inside(int x, int y, int bx, int by, int bw, int bh) {
        // Edges are outside: the menu button at x 576, width 60 takes taps at x 577 to 635 only.
        return x > bx && x < bx + bw && y > by && y < by + bh;
    }

    /** True when this tick's tap lies in the node's bounds. */
    static boolean tapped(UiNode node) {
        return node.bounds != null && inside(pointerX, pointerY, node.bounds[0], node.bounds[1], node.bounds[2], node.bounds[3]);
    }

    /** Opens a root screen in place of the open one. */
    static UiNode open(int kind, int x, int y, int w, int h) {
        // The old root goes back to the pool before the new node is taken. No one may keep a
        // reference to a replaced root.
        if (root != null) {
            root.release();
        }
        // The tap that led here must not also act on the new screen. A grid left in input mode on
        // the old screen is forgotten with it.
        pointerX = -1;
        pointerY = -1;
        tapX = -1;
        activeGrid = null;
        UiNode node = UiNode.obtain();
        root = node;
        node.setupItem(kind, x, y, w, h, true);
        node.resetDefault();
        return node;
    }

    /** Opens a root screen at its usual place (the standard panel for most). */
    static UiNode openScreen(int kind) {
        switch (kind) {
            case 1:
                return open(1, 190, 150, 260, 40);
            case 19:
                UiNode fade = open(19, 0, 0, 640, 360);
                // Lifetimes count ticks: the fade lasts 12, the banner 40 and the toast 30.
                fade.lifetime = 12;
                return fade;
            case 46:
                // The title's builder sets no frame: a dark screen behind it.
                UiNode title = open(46, 0, 0, 640, 360);
                title.setImage(-1, -1, -1, 0x1c2a44, 0);
                return title;
            case 62: case 35: case 67:
                // 35 and 67 have no builder: no frame and no fill, whatever the pooled node had.
                UiNode plain = open(kind, 0, 0, 640, 360);
                plain.setImage(-1, -1, -1, -1, 0);
                return plain;
            case 39:
                UiNode banner = open(39, 200, 16, 240, 44);
                banner.lifetime = 40;
                banner.setMode(layoutText(messageText, 228, 0));
                return banner;
            case 47: case 65:
                return open(kind, 200, 110, 240, 140);
            case 63:
                return open(63, 40, 240, 560, 110);
            case 64:
                return open(64, 200, 150, 240, 50);
            default:
                return open(kind, 180, 50, 280, 260);
        }
    }

    /** Closes a root screen (the battle closes its own through here too). */
    static void close(UiNode node) {
        if (node != root) {
            return;
        }
        node.release();
        root = null;
        titleScreen = null;
        // Queued kinds come before the return kind, and the return kind is kept until the queue is
        // empty. This is how the formation comes back to the status screen and the status screen
        // then returns to the field menu.
        if (actionQueue[0] >= 0) {
            openQueued();
        } else if (returnKind >= 0 && nextKind < 0 && !inBattle()) {
            nextKind = returnKind;
            returnKind = -1;
        }
    }

    /** Opens a root in place of the current one after this tick; closing it returns to back (or -1). */
    static void switchTo(int kind, int back) {
        nextKind = kind;
        returnKind = back;
        closeRequested = false;
    }

    /** Takes the next queued root kind; it opens after this tick's update. */
    static void openQueued() {
        nextKind = actionQueue[0];
        // Shifts the queue one place: {65, 46, -1, -1} opens 65 and leaves {46, -1, -1, -1}.
        for (int i = 0; i < actionQueue.length - 1; i++) {
            actionQueue[i] = actionQueue[i + 1];
        }
        actionQueue[actionQueue.length - 1] = -1;
    }

    /** Ends a lazily released root (a toast that was tapped away). */
    static void releaseLazy() {
        closeRequested = true;
    }

    /** A tap given to the UI must not also steer the hero. */
    static void clearCursorDir() {
        GameScreen.cursorDir = -1;
    }

    // ---------------------------------------------------------------- scripts

    static void showMessage(String text) {
        messageText = text;
        UiNode node = openScreen(63);
        node.setMode(layoutText(text, node.bounds[2] - 24, 1));
    }

    static boolean messageShowing() {
        return root != null && root.kind == 63;
    }

    /** Shows the entries as a list; choiceResult() gives the tapped index (closing picks the last). */
    static void offerChoice(String[] entries) {
        choiceEntries = entries;
        choiceResult = -1;
        // The list is 50 pixels plus 30 per entry, centred on y 180. Three entries give height 140
        // at y 110.
        int h = 50 + 30 * entries.length;
        open(26, 180, 180 - h / 2, 280, h);
    }

    static int choiceResult() {
        return choiceResult;
    }

    /** Shows a short note that goes away by itself or when tapped. */
    static void toast(String text) {
        UiNode node = openScreen(64);
        node.lifetime = 30;
        node.setMode(layoutText(text, node.bounds[2] - 16, 0));
    }

    /** Shows the items just received (itemSlots[5]) on the loot screen. */
    static void showLoot() {
        if (itemSlots[5].next != null) {
            openScreen(38);
        }
    }

    /** After a lost battle: a fade, then the title. */
    static void gameOver() {
        // The fade opens first, and the title follows from the queue when the fade closes. Nothing
        // returns to the field.
        actionQueue[0] = 46;
        nextKind = 19;
        returnKind = -1;
    }

    // ---------------------------------------------------------------- items, party and lists

    static LinkedNode anchor() {
        LinkedNode node = LinkedNode.obtain();
        node.key = -1;
        return node;
    }

    static void emptyList(LinkedNode head) {
        head.releaseChain();
        head.next = null;
    }

    /** Empties every list, then sets the starting gold, bag, key item, document, quests and the trainer's abilities. */
    static void newGameData() {
        for (int i = 0; i < itemSlots.length; i++) {
            if (itemSlots[i] == null) {
                itemSlots[i] = anchor();
            } else {
                emptyList(itemSlots[i]);
            }
        }
        // countedEntries and partyList are created together on the first run. Later runs keep
        // their anchors, and the loop above empties the item lists in place.
        if (countedEntries == null) {
            countedEntries = anchor();
            partyList = anchor();
        }
        gold = 300;
        shownGold = gold;
        addItem(0, 3);
        addItem(1, 1);
        addItem(2, 1);
        // Key items, documents and quests carry only a text key; their count of 1 has no further
        // use here.
        LinkedNode.addOrMerge(itemSlots[6], 0, 6, 1, 0, 0);
        LinkedNode.addOrMerge(itemSlots[7], 14, 6, 1, 0, 0);
        LinkedNode.addOrMerge(itemSlots[9], 0, 6, 1, 0, 0);
        LinkedNode.addOrMerge(itemSlots[9], 3, 6, 1, 0, 0);
        // Abilities: key = text key, value = price, extra = the skill taught.
        LinkedNode.addOrMerge(itemSlots[10], 0, 6, 100, 0, 6);
        LinkedNode.addOrMerge(itemSlots[10], 3, 6, 150, 0, 4);
        LinkedNode.addOrMerge(itemSlots[10], 6, 6, 200, 0, 7);
        updateSpritesCache();
    }

    /** A column of the item's row in GameScreen.itemStats, 0 where the table has none. */
    static int stat(int item, int column) {
        int[][] table = GameScreen.itemStats;
        // Rows outside the table, columns past a row's end, and a table not yet loaded all read 0.
        // Item id 0's own row is read normally.
        return table == null || item < 0 || item >= table.length || column >= table[item].length ? 0 : table[item][column];
    }

    static int bagOf(int item) {
        int kind = stat(item, COL_KIND);
        // Only consumables (0) and materials (4) have bags of their own. Weapons, armor,
        // accessories and any other kind go to bag 1.
        return kind == K_CONSUMABLE ? 0 : kind == K_MATERIAL ? 2 : 1;
    }

    static int colorOf(int item) {
        // Column 23 is clamped to 0..2 before it indexes paletteRgb, so any value gives one of
        // three colours.
        return paletteRgb[Math.max(0, Math.min(2, stat(item, 23)))];
    }

    /** Adds items to the bag (a negative count takes them away); the entry's extra is the price. */
    static void addItem(int item, int count) {
        // Bag entries: key item id, value count, kind the icon colour, extra the price. Vendor
        // stock in itemSlots[3] stores price and id the other way round.
        LinkedNode.addOrMerge(itemSlots[bagOf(item)], item, 6, count, colorOf(item), stat(item, COL_PRICE));
    }

    /** Items received from a chest, an event or a battle: into the bag and onto the loot list. */
    static void giveItem(int item, int count) {
        addItem(item, count);
        // The loot list gets the same entry as the bag so the loot screen can show what just came
        // in.
        LinkedNode.addOrMerge(itemSlots[5], item, 6, count, colorOf(item), stat(item, COL_PRICE));
    }

    static int countOf(int item) {
        LinkedNode node = itemSlots[bagOf(item)].findByKey(item);
        return node == null ? 0 : node.value;
    }

    /** Rebuilds the party view from GameScreen.party: the members with stats are available. */
    static void updateSpritesCache() {
        Actor[] party = GameScreen.party;
        int size = party == null ? 0 : Math.min(GameScreen.partySize, unitSprites.length);
        availableCount = 0;
        for (int i = 0; i < unitSprites.length; i++) {
            unitSprites[i] = i < size ? party[i] : null;
            // Members without stats are left out. availableIndices maps a place in the party view
            // (0 .. availableCount-1) to its unit index, and member, swapMembers and the menus all
            // count in view places.
            if (unitSprites[i] != null && unitSprites[i].stats != null) {
                availableIndices[availableCount++] = i;
            }
        }
        emptyList(partyList);
        for (int i = 0; i < availableCount; i++) {
            LinkedNode node = LinkedNode.obtain();
            // Member keys are MEMBER_KEY plus spawn id so they stay apart from item ids in the
            // shared name and description texts.
            node.key = MEMBER_KEY + unitSprites[availableIndices[i]].spawnId;
            node.value = availableIndices[i];
            partyList.last().insertAfter(node);
        }
    }

    /** The first party entry (key MEMBER_KEY + the member's spawn id, value its unit index), or null with no party. */
    static LinkedNode partyHead() {
        return partyList.next;
    }

    static Actor member(int available) {
        return available >= 0 && available < availableCount ? unitSprites[availableIndices[available]] : null;
    }

    static String memberName(int unit) {
        return memberName(unitSprites[unit]);
    }

    /** A member's name: text T_MEMBER + MEMBER_KEY + spawn id (its description is at T_NAME + the same key). */
    static String memberName(Actor unit) {
        return textOf(T_MEMBER + MEMBER_KEY + unit.spawnId);
    }

    /** Takes one item from the bag; false when there is none. */
    static boolean takeItem(int item) {
        if (countOf(item) <= 0) {
            return false;
        }
        addItem(item, -1);
        return true;
    }

    /** Swaps two members' places in the party order. */
    static void swapMembers(int a, int b) {
        Actor[] party = GameScreen.party;
        // a and b are view places, not party slots; availableIndices turns them into slots.
        Actor held = party[availableIndices[a]];
        party[availableIndices[a]] = party[availableIndices[b]];
        party[availableIndices[b]] = held;
        // The first member leads on the field; the others follow it.
        GameScreen.controlActor = party[0];
        // After a swap, party[0] leads and the trail is reset so the followers fall in behind the
        // new leader.
        GameScreen.resetTrail();
        updateSpritesCache();
    }

    /** Rebuilds countedEntries with the entries of one type: 7 script choices, 12 the shop's vendors. */
    static int countEntries(int type, int param) {
        emptyList(countedEntries);
        // Any other type leaves the list empty and returns 0.
        int count = type == 7 ? (choiceEntries == null ? 0 : choiceEntries.length) : type == 12 ? vendors.length : 0;
        for (int i = 0; i < count; i++) {
            LinkedNode node = LinkedNode.obtain();
            node.key = i;
            node.kind = type;
            node.value = type == 12 ? vendors[i] : i;
            countedEntries.seekBefore(i).insertAfter(node);
        }
        return count;
    }

    /** Points the list node at the entries after head, skipping first, from the top. */
    static void fillListFrom(int first, UiNode node, LinkedNode head) {
        // first counts entries after the anchor. An empty list leaves the node with no head and no
        // items.
        LinkedNode entry = head.next == null ? null : head.next.getAt(first);
        node.scrollHead = entry;
        node.scrollCursor = entry;
        node.itemCount = entry == null ? 0 : entry.count();
        node.scrollOffset = 0;
        Engine.slotSelection[node.slot] = 0;
    }

    /** Fills the sell grid with copies of the bag entries of one category (0 consumables .. 4 materials). */
    static void fillList(int category, UiNode node, int param) {
        LinkedNode view = itemSlots[4];
        emptyList(view);
        // The sell view scans all three bags, because the sell tabs are item kinds (0 to 4) and
        // weapons, armor and accessories share bag 1.
        for (int bag = 0; bag < 3; bag++) {
            for (LinkedNode entry = itemSlots[bag].next; entry != null; entry = entry.next) {
                if (stat(entry.key, COL_KIND) == category) {
                    LinkedNode copy = LinkedNode.obtain();
                    // Copies, not the bag's own nodes: emptying the view returns only the copies
                    // to the pool.
                    copy.copyFrom(entry);
                    view.last().insertAfter(copy);
                }
            }
        }
        fillListFrom(0, node, view);
    }

    /** Binds the text box to the list's first entry. */
    static void copyFirstItem(UiNode list, UiNode box) {
        box.values[0] = 9;
        box.values[1] = list.scrollHead.key;
    }

    /** The entry at a list index (counted from the top of the list), or null. */
    static LinkedNode entryAt(UiNode node, int index) {
        // The list walks from scrollCursor, which is the first visible entry. With 4 columns and
        // scrollOffset 2 it stands at index 8, so index 9 is one step on. An index before the top
        // or past the end gives null.
        int step = index - node.scrollOffset * Math.max(1, node.columns);
        LinkedNode entry = node.scrollCursor;
        for (; entry != null && step > 0; step--) {
            entry = entry.next;
        }
        return step == 0 ? entry : null;
    }

    /** Moves a list's selection to index without zones (the quest list has none). */
    static void selectIndex(UiNode list, int index) {
        if (index < 0 || index >= list.itemCount) {
            return;
        }
        LinkedNode entry = entryAt(list, index);
        if (entry != null) {
            Engine.slotSelection[list.slot] = index;
            list.scrollHead = entry;
        }
    }

    /** Points a grid or list at a new list head, with the selection back at the top. */
    static void refill(UiNode node, LinkedNode head) {
        fillListFrom(0, node, head);
    }

    // ---------------------------------------------------------------- texts

    static String textOf(int index) {
        if (texts == null) {
            texts = loadTexts();
        }
        // Indexes outside the table and lines never given give "", so callers can test a missing
        // text by its length.
        return index >= 0 && index < texts.length && texts[index] != null ? texts[index] : "";
    }

    /** Reads /texts.txt: "index=text" lines; "\n" in a text breaks the line. */
    static String[] loadTexts() {
        // The table has room for text indexes 0 to 999.
        String[] table = new String[1000];
        try {
            InputStream in = Engine.class.getResourceAsStream("/texts.txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            for (int start = 0; start < all.length();) {
                int end = all.indexOf('\n', start);
                end = end < 0 ? all.length() : end;
                String line = all.substring(start, end).trim();
                start = end + 1;
                int eq = line.indexOf('=');
                // Only lines that start with a digit and have '=' after the number count. Blank
                // lines and other lines are skipped, and trimming removes a trailing carriage
                // return.
                if (eq > 0 && Character.isDigit(line.charAt(0))) {
                    // A two-character "\n" in the file becomes a real line break.
                    table[Integer.parseInt(line.substring(0, eq))] = line.substring(eq + 1).replace("\\n", "\n");
                }
            }
        } catch (Exception e) {
            // A missing table leaves every text empty.
        }
        return table;
    }

    static String uiWord(int index) {
        String all = textOf(U_WORDS);
        int start = 0;
        // Words are split at '|': in "A|B|C", index 2 gives "C" and index 3 gives "".
        for (int i = 0; i < index && start >= 0; i++) {
            // indexOf gives -1 when no bar is left, so start becomes 0. A found bar always gives
            // at least 1, which is why 0 can only mean the word is missing.
            start = all.indexOf('|', start) + 1;
            start = start == 0 ? -1 : start;
        }
        if (start < 0) {
            return "";
        }
        int end = all.indexOf('|', start);
        return all.substring(start, end < 0 ? all.length() : end);
    }

    /**
     * Lays the text out within limit pixels: flag 1 breaks it into lines (at spaces where it can,
     * and at each line break), flag 0 keeps the first line cut to fit. Returns the layout's id,
     * which setMode stores and drawLayout draws; the same text, limit and flag give the same id.
     */
    static int layoutText(String text, int limit, int flag) {
        // The flag, limit and text together are the cache key, so one text laid out at two widths
        // gets two layouts.
        String id = flag + ":" + limit + ":" + text;
        Integer known = (Integer) layoutIds.get(id);
        if (known != null) {
            return known.intValue();
        }
        Vector lines = new Vector();
        for (int start = 0; start < text.length();) {
            int end = start;
            int lastSpace = -1;
            // The line grows one character at a time while the text from start still passes the
            // limit test, and it stops before a line break.
            while (end < text.length() && text.charAt(end) != '\n' && font.ch(text.substring(start, end + 1)) <= limit) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // Only a line cut for width breaks back at its last space. A line ending at the text's
            // end or at a break keeps everything, and a space at start itself is never a break
            // point.
            if (flag == 1 && end < text.length() && text.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            // Each line takes at least one character so the loop always moves on, even when one
            // character alone is over the limit. "ab\n\ncd" lays out as "ab", "" and "cd": the
            // second break becomes an empty line.
            end = Math.max(end, start + 1);
            lines.addElement(text.substring(start, end).trim());
            if (flag == 0) {
                break;
            }
            start = end;
            // One break or space after a line is dropped so the next line does not start with it.
            if (start < text.length() && (text.charAt(start) == '\n' || text.charAt(start) == ' ')) {
                start++;
            }
        }
        String[] laidOut = new String[lines.size()];
        lines.copyInto(laidOut);
        // Layouts are never removed. Each distinct text, limit and flag keeps its place for the
        // run, and the first gets id 1000.
        layouts.addElement(laidOut);
        int result = LAYOUT_BASE + layouts.size() - 1;
        layoutIds.put(id, Integer.valueOf(result));
        return result;
    }

    static String[] layout(int mode) {
        // Plain modes below LAYOUT_BASE and unknown ids give no lines.
        return mode >= LAYOUT_BASE && mode - LAYOUT_BASE < layouts.size() ? (String[]) layouts.elementAt(mode - LAYOUT_BASE) : new String[0];
    }

    // ---------------------------------------------------------------- rules the screens act on

    static void setSound(boolean on) {
        soundOn = on;
        org.briviro.core.SoundManager.setMuted(!on);
    }

    /** Uses a bag item on a member: teaches its skill, heals, starts its effect row. Returns the note to show. */
    static String useItem(int item, Actor actor) {
        boolean used = false;
        int skill = stat(item, COL_TEACH);
        if (skill > 0) {
            // A skill book the member already knows is not used up. A missing prerequisite stops
            // it the same way, before any healing.
            if (actor.getNode(skill) != null) {
                return uiWord(M_KNOWN);
            }
            // Column 16 of the skill's own row names the skill that must be known first; a
            // negative value needs none.
            int needs = stat(skill, 16);
            if (needs >= 0 && actor.getNode(needs) == null) {
                return uiWord(M_CANNOT);
            }
            actor.addSkill(skill, 1);
            used = true;
        }
        int heal = stat(item, COL_HEAL);
        // stats[3] is current HP and stats[6] its maximum. Healing only counts at less than full
        // and never goes past the maximum: 40/50 healed by 30 gives 50.
        if (heal > 0 && actor.stats[3] < actor.stats[6]) {
            actor.stats[3] = Math.min(actor.stats[6], actor.stats[3] + heal);
            used = true;
        }
        int effect = stat(item, COL_EFFECT);
        // Rows 40 to 73 are the effect timers, the same range the status box counts. An effect
        // lasts at least one turn.
        if (effect >= 40 && effect < 74 && actor.timers != null) {
            actor.timers[effect] = Math.max(1, stat(item, COL_TURNS));
            actor.recalcStats();
            used = true;
        }
        // The item is spent only when something took effect, and the note then names it.
        if (!used) {
            return textOf(U_NOTE + N_NO_EFFECT);
        }
        addItem(item, -1);
        return textOf(T_NAME + item);
    }

    /** The item kind an equipment slot takes: 0 weapon, 1-2 armor, 3-5 accessories. */
    static int slotKind(int slot) {
        // Slot 0 takes a weapon, 1 and 2 armor, 3 to 5 accessories.
        return slot == 0 ? K_WEAPON : slot < 3 ? K_ARMOR : K_ACCESSORY;
    }

    static void equip(Actor unit, int slot, int item) {
        // The old item comes off first, giving back its bonus and returning to the bag, so a bonus
        // is never counted twice.
        unequip(unit, slot);
        unit.equipment[slot] = item;
        addItem(item, -1);
        int target = stat(item, COL_STAT);
        // Stat 0 and indexes past the stats array are never changed, in equip and in unequip
        // alike.
        if (target > 0 && target < unit.stats.length) {
            unit.stats[target] += stat(item, COL_BONUS);
        }
    }

    static void unequip(Actor unit, int slot) {
        int item = unit.equipment[slot];
        if (item >= 0) {
            int target = stat(item, COL_STAT);
            if (target > 0 && target < unit.stats.length) {
                unit.stats[target] -= stat(item, COL_BONUS);
            }
            addItem(item, 1);
            unit.equipment[slot] = -1;
        }
    }

    /** The bag's gear that fits the slot, copied into itemSlots[4]. */
    static LinkedNode gearFor(int slot) {
        // This shares itemSlots[4] with the sell view, and whichever filled it last owns it.
        emptyList(itemSlots[4]);
        for (LinkedNode entry = itemSlots[1].next; entry != null; entry = entry.next) {
            if (stat(entry.key, COL_KIND) == slotKind(slot)) {
                LinkedNode copy = LinkedNode.obtain();
                copy.copyFrom(entry);
                itemSlots[4].last().insertAfter(copy);
            }
        }
        return itemSlots[4];
    }

    /** The vendors' goods: item ids by vendor (0 items, 1 weapons, 2 armor); ids past the item table are left out. */
    static final int[][] STOCK = {{0, 1, 2, 14}, {8, 9, 12}, {10, 11}};

    /** Puts a vendor's goods in itemSlots[3]; each entry's value is its price. */
    static void stockVendor(int vendor) {
        emptyList(itemSlots[3]);
        int[] goods = STOCK[vendor];
        // Goods stop at the first id past the item table. Prices are at least 1 so the buy
        // division never divides by 0.
        for (int i = 0; i < goods.length && goods[i] < GameScreen.itemStats.length; i++) {
            LinkedNode.addOrMerge(itemSlots[3], goods[i], 6, Math.max(1, stat(goods[i], COL_PRICE)), colorOf(goods[i]), goods[i]);
        }
    }

    // ---------------------------------------------------------------- shared update helpers

    static UiNode childOf(UiNode node, int kind) {
        for (int i = 0; i < node.childCount; i++) {
            if (node.children[i].kind == kind) {
                return node.children[i];
            }
        }
        return null;
    }

    /** Shows a one-line note in the screen's popup (its kind-57 child), which takes input until tapped. */
    static void popup(UiNode screen, String note) {
        UiNode box = childOf(screen, 57);
        box.setMode(layoutText(note, box.bounds[2] - 10, 0));
        box.resetDefault();
        // The tap that opened the note must not close it: neither its pointer nor its activation
        // (a note has no spec, so it would read the slot's lastCycled) reaches the note.
        lastCycled = -1;
        pointerX = -1;
        pointerY = -1;
        UiNode.setPointer(-1, -1);
    }

    /** Binds a text box to an entry: the text at base + key, laid out within limit. */
    static void showEntry(UiNode box, LinkedNode entry, int base, int limit) {
        int key = entry == null ? -1 : entry.key;
        int mode = layoutText(key < 0 ? "" : textOf(base + key), limit, 1);
        box.values[1] = key;
        // Setting the same mode again is skipped, so a box that shows the same entry keeps its
        // state from tick to tick.
        if (box.mode != mode) {
            box.setMode(mode);
        }
    }

    /** Sets a box's text when it differs from the shown one. */
    static void showText(UiNode box, String text, int flag) {
        int mode = layoutText(text, box.bounds[2] - 12, flag);
        if (box.mode != mode) {
            box.setMode(mode);
        }
    }

    /** A child that closed itself (its close zone) gives input back to its parent. */
    static boolean closedChild(UiNode node) {
        if (node.outcome == -1) {
            node.deactivate();
            return true;
        }
        return false;
    }

    static boolean zoneTapped(UiNode node, int zone) {
        int[] b = node.deferredChildren[zone].bounds;
        return inside(pointerX, pointerY, b[0], b[1], b[2], b[3]);
    }

    /** Ticks the list's activation once: the index the player activated last tick, or -1. */
    static int takeHit(UiNode list) {
        int hit = list.hitIndex;
        list.hitIndex = -1;
        // The hit is taken even when the list is empty, so it can never fire later on a refilled
        // list.
        return list.scrollHead == null ? -1 : hit;
    }

    // ---------------------------------------------------------------- title, start, system

    /** Kind 46, the title: 0 new game, 1 continue, 2 sound, 3 help, 4 about, 5 intro, 6 exit. */
    static void updateMainMenu(UiNode node) {
        titleScreen = node;
        // param 0 marks the title's first tick. On the first start the touch prompt takes the
        // screen and the entries wait for the next tick.
        if (node.param == 0) {
            node.param = 1;
            if (!promptShown) {
                promptShown = true;
                node.children[2].resetDefault();
                return;
            }
        }
        switch (node.hitIndex) {
            case 0:
                node.children[4].resetWith(8);
                break;
            case 1:
                node.children[0].resetDefault();
                break;
            case 2:
                setSound(!soundOn);
                break;
            case 3:
                switchTo(48, 46);
                break;
            case 4:
                switchTo(49, 46);
                break;
            case 5:
                if (hasAnim(SPLASH_SHEET)) {
                    splashAnim.finished = false;
                    splashAnim.setAnimState(0);
                }
                switchTo(62, 46);
                break;
            case 6:
                // Exit asks first. Only a yes on the title's question acts, in updateYesNo.
                UiNode ask = node.children[3];
                ask.param = U_YES;
                ask.resetDefault();
                break;
        }
    }

    /** Kind 50: the title's "touch the screen" prompt gives way to the entries on a tap. */
    static void updateTouchPrompt() {
        if (pointerX >= 0) {
            titleScreen.children[2].deactivate();
        }
    }

    /** Kind 51: the title's fade to black; when it ends the new game starts. */
    static void updateTitleFade() {
        // The fade child ending closes the title and opens the new game (35).
        if (titleScreen.children[4].outcome == -1) {
            closeRequested = true;
            nextKind = 35;
        }
    }

    /** Kind 27: a loading scene; when its time is up the loaded game shows. */
    static void updateLoadingScene(UiNode node) {
        loadingTicks++;
        if (node.outcome == -1) {
            closeRequested = true;
            messageText = textOf(U_NOTE + N_LOADED);
            nextKind = 39;
        }
    }

    /** Kind 35: sets up a new game, starts the opening script and waits for it. */
    static void updateNewGame(UiNode node) {
        // values[0] counts this node's ticks. The first sets up the world and starts the opening
        // script, the second closes the screen. A script still running then gets the wait screen
        // (67) so the field stays frozen.
        if (node.values[0]++ == 0) {
            // A new game starts from the world as it ships, whatever was played or loaded before.
            GameScreen.loadWorld();
            newGameData();
            GameScreen.startScript(0);
        } else {
            node.outcome = -1;
            if (GameScreen.scriptRunning()) {
                nextKind = 67;
            }
        }
    }

    /** Kind 67: holds the field while a cut-scene script runs. */
    static void updateCutSceneWait(UiNode node) {
        if (!GameScreen.scriptRunning()) {
            node.outcome = -1;
        }
    }

    /** Kind 65: "Enable sound?" yes or no. */
    static void updateAlert(UiNode node) {
        if (node.hitIndex >= 0) {
            setSound(node.hitIndex == 0);
            node.outcome = -1;
        }
    }

    /** Kind 56: a two-way choice inside the field menu (save, quit), the save screen (overwrite) or the title (exit). */
    static void updateYesNo(UiNode node) {
        int hit = node.hitIndex;
        if (hit < 0) {
            return;
        }
        UiNode screen = node.parent;
        node.deactivate();
        // In the field menu yes opens the save screen and no the leave screen, and both come back
        // to the field menu.
        if (screen.kind == 2) {
            switchTo(hit == 0 ? 13 : 47, 2);
        } else if (screen.kind == 46 && hit == 0) {
            IMARPG24.instance.a(true);
        } else if ((screen.kind == 12 || screen.kind == 13) && hit == 0) {
            saveGame(pendingSlot);
            popup(screen, textOf(U_NOTE + N_SAVED));
        }
    }

    /** Kinds 12 (load, inside the title) and 13 (save): a tapped slot card loads or saves. */
    static void updateSaveSlots(UiNode node) {
        if (node.parent != null && closedChild(node)) {
            return;
        }
        int slot = node.hitIndex;
        if (slot < 0) {
            return;
        }
        // The slot is kept for updateYesNo, which saves it when overwriting is confirmed.
        pendingSlot = slot;
        if (node.kind == 13) {
            // An empty slot saves at once, and a slot in use asks first.
            if (slotInfo(slot) != null) {
                UiNode ask = childOf(node, 56);
                ask.param = U_YES;
                ask.resetDefault();
            } else {
                saveGame(slot);
                popup(node, textOf(U_NOTE + N_SAVED));
            }
        } else if (loadGame(slot)) {
            // After a load the slot list hides and the title's loading scene (its sixth child)
            // runs. updateLoadingScene then shows the loaded note.
            node.visible = false;
            loadingTicks = 0;
            node.parent.children[5].resetWith(15);
        } else {
            popup(node, uiWord(M_EMPTY));
        }
    }

    /** Kind 47: leave the game, to the title (left) or out of the app (right). */
    static void updateLeaveGame(UiNode node) {
        if (node.hitIndex >= 0) {
            // The left half of the screen goes to the title. The queue is cleared so nothing
            // queued opens after it.
            if (pointerX < node.bounds[0] + node.bounds[2] / 2) {
                switchTo(46, -1);
                actionQueue[0] = -1;
            } else {
                IMARPG24.instance.a(true);
            }
        }
    }

    /** Kind 48: help pages from text 849 on; a tap turns the page, the close zone or the last page ends. */
    static void updateHelpPages(UiNode node) {
        turnPage(node, zoneTapped(node, 0));
    }

    /** Kind 49: about pages from text 860 on. */
    static void updateAboutPages(UiNode node) {
        turnPage(node, false);
    }

    static void turnPage(UiNode node, boolean close) {
        if (close || node.outcome == -1) {
            node.outcome = -1;
        } else if (node.mode < LAYOUT_BASE) {
            node.setMode(layoutText(textOf(node.param), node.bounds[2] - 24, 1));
        } else if (pointerX >= 0) {
            // scrollOffset counts pages. With param 849, the third tap reads text 852, and the
            // first empty text ends the pages.
            String page = textOf(node.param + ++node.scrollOffset);
            if (page.length() == 0) {
                node.outcome = -1;
            } else {
                node.setMode(layoutText(page, node.bounds[2] - 24, 1));
            }
        }
    }

    /** Kind 63: a script's message waits for a tap. */
    static void updateScriptMessage(UiNode node) {
        if (pointerX >= 0) {
            node.outcome = -1;
        }
    }

    /** Kind 26: a script's choice; the close zone picks the last entry. */
    static void updateScriptChoice(UiNode node) {
        if (node.outcome == -1) {
            // Closing the list counts as picking its last entry.
            choiceResult = choiceEntries.length - 1;
        } else if (node.hitIndex >= 0) {
            choiceResult = node.hitIndex;
            node.outcome = -1;
        }
    }

    /** Kinds 57 and 64: a popup or toast goes away when tapped. */
    static void updateDialog(UiNode node) {
        if (pointerX >= 0 || node.hitIndex >= 0) {
            // A toast is a root and ends its interaction, while a popup is a child and gives input
            // back to its screen.
            if (node.parent == null) {
                node.endInteraction();
            } else {
                node.deactivate();
            }
        }
    }

    // ---------------------------------------------------------------- field menu and its screens

    /** Kind 2, the field menu: items, equipment, skills, status, key items, system. */
    static void handleMenuInput(UiNode node) {
        switch (node.hitIndex) {
            case 0:
                switchTo(7, 2);
                break;
            case 1:
                if (availableCount > 0) {
                    switchTo(6, 2);
                }
                break;
            case 2:
                Actor first = member(0);
                // Skills open only when the first member has at least one skill after the anchor.
                if (first != null && first.skills != null && first.skills.next != null) {
                    switchTo(10, 2);
                } else {
                    popup(node, uiWord(M_NO_SKILL));
                }
                break;
            case 3:
                if (availableCount > 0) {
                    switchTo(37, 2);
                }
                break;
            case 4:
                switchTo(11, 2);
                break;
            case 5:
                UiNode ask = childOf(node, 56);
                ask.param = U_SYSTEM;
                ask.resetDefault();
                break;
        }
    }

    /** Kind 7, the bag: a tab (items, gear, materials) shows its list; activating it gives the grid input. */
    static void updateBag(UiNode node) {
        UiNode grid = node.children[2];
        int tab = slotSelection[node.slot];
        // param holds tab + 1, so 0 means the grid was never filled. The grid refills only when
        // the tab changes.
        if (node.param != tab + 1) {
            node.param = tab + 1;
            refill(grid, itemSlots[tab]);
        }
        updateDescriptionBox(node.children[1]);
        if (node.hitIndex >= 0 && grid.itemCount > 0) {
            enterGrid(grid);
        }
    }

    /** A grid's selected cell was activated again: what it does depends on the screen. */
    static void gridActivated(UiNode screen, UiNode grid) {
        LinkedNode entry = grid.scrollHead;
        if (entry == null) {
            return;
        }
        if (screen.kind == 7) {
            // Only consumables (tab 0) can be used on a member, and only when there is one. Every
            // other tab shows the item's card.
            if (slotSelection[screen.slot] == 0 && availableCount > 0) {
                usingItem = entry.key;
                UiNode picker = childOf(screen, 5);
                childOf(picker, 60).visible = true;
                picker.resetDefault();
            } else {
                UiNode card = childOf(screen, 52);
                card.values[0] = entry.key;
                card.setMode(layoutText(textOf(T_DESC + entry.key), card.bounds[2] - 12, 1));
                card.resetDefault();
            }
        } else if (screen.kind == 32) {
            // At most 99, and at most what the gold buys: 300 gold at price 40 gives 7. Less gold
            // than one price gives 0 and the note.
            int most = Math.min(99, gold / Math.max(1, entry.value));
            if (most == 0) {
                popup(screen, textOf(U_NOTE + N_GOLD));
            } else {
                UiNode spinner = childOf(screen, 33);
                spinner.itemCount = most;
                slotSelection[spinner.slot] = 0;
                // The spinner gets the item id and the unit price; updateQuantity spends by them.
                spinner.values = new int[] {entry.key, entry.value};
                spinner.resetDefault();
            }
        } else if (screen.kind == 9) {
            // The sell price is half the bag entry's price, at least 1: a price of 15 gives 7, a
            // price of 0 or 1 gives 1.
            int price = Math.max(1, entry.extra / 2);
            addItem(entry.key, -1);
            gold += price;
            // The view is rebuilt from the bag after every sale, and that puts the selection back
            // at the top.
            fillList(slotSelection[screen.slot], grid, -1);
            UiNode notice = childOf(screen, 18);
            notice.setMode(layoutText(textOf(T_NAME + entry.key) + ": " + uiWord(M_SOLD) + " " + price + " " + textOf(U_GOLD), 250, 1));
            notice.resetDefault();
        }
    }

    /** Kind 14, a description box: it follows its list and passes the grid's activation to the screen. */
    static void updateDescriptionBox(UiNode box) {
        UiNode screen = box.parent;
        UiNode grid = childOf(screen, 58);
        // Only the box marked by values[3] == 1 follows the grid. The gear picker (17) drives its
        // own boxes.
        if (grid == null || box.values[3] != 1 || screen.kind == 17) {
            return;
        }
        LinkedNode entry = grid.scrollHead;
        // In the shop the grid entry's value is the price; elsewhere it is the count.
        String name = entry == null ? "" : textOf(T_NAME + entry.key) + (screen.kind == 32 ? "  " + entry.value + " " + textOf(U_GOLD) : "  x" + entry.value);
        showText(box, name, 0);
        UiNode lower = screen.kind == 32 ? screen.children[1] : screen.children[0];
        showEntry(lower, entry, T_DESC, lower.bounds[2] - 12);
        if (takeHit(grid) >= 0) {
            gridActivated(screen, grid);
        }
        // A grid that closed or ran empty leaves input mode. Otherwise, while it is the active
        // grid and the screen holds input, the screen gives input straight back to it.
        if (grid.outcome == -1 || grid.itemCount == 0) {
            activeGrid = null;
            grid.outcome = 0;
        } else if (activeGrid == grid && screen.activeChildIndex < 0) {
            grid.resetDefault();
        }
    }

    static void enterGrid(UiNode grid) {
        activeGrid = grid;
        grid.resetDefault();
    }

    /** Kind 5, "use on whom": the tapped member's column receives the item. */
    static void handleSelectionChange(UiNode node) {
        // The picker closes when its close zone is used or the item is used up, and the bag grid
        // is rebuilt from the consumables.
        if (closedChild(node) || countOf(usingItem) <= 0) {
            node.deactivate();
            refill(node.parent.children[2], itemSlots[0]);
            return;
        }
        if (node.hitIndex >= 0) {
            popup(node, useItem(usingItem, member(node.hitIndex)));
        }
    }

    /** Kind 52, the item card: a tap puts it away. */
    static void updateItemCard(UiNode node) {
        if (pointerX >= 0) {
            node.deactivate();
        }
    }

    /** Kind 11, key items and documents. */
    static void updateKeyItems(UiNode node) {
        UiNode list = node.children[0];
        int tab = slotSelection[node.slot];
        if (node.param != tab + 1) {
            node.param = tab + 1;
            refill(list, itemSlots[6 + tab]);
        }
        showEntry(node.children[1], list.scrollHead, T_KEY, 180);
    }

    /** Kind 3, the quest log: tap a row to read it, tap outside to close. */
    static void updateQuestLog(UiNode node) {
        UiNode list = node.children[0];
        if (pointerX >= 0) {
            if (!tapped(node)) {
                node.outcome = -1;
                return;
            }
            // Rows start 34 pixels below the log's top and are fontHeight + 8 tall. With
            // fontHeight 16, a tap 50 pixels into the rows is row 2. Java division rounds toward
            // zero, so a tap less than one row above the first row also counts as that row.
            int index = list.scrollOffset + (pointerY - node.bounds[1] - 34) / (fontHeight + 8);
            // A tap on the row already selected opens its page: the title text (T_QUEST + 1 +
            // key), a blank line, then the body (T_QUEST + key).
            if (index == slotSelection[list.slot] && list.scrollHead != null) {
                UiNode page = node.children[3];
                page.setMode(layoutText(textOf(T_QUEST + 1 + list.scrollHead.key) + "\n\n" + textOf(T_QUEST + list.scrollHead.key), page.bounds[2] - 24, 1));
                page.resetDefault();
                return;
            }
            selectIndex(list, index);
            // The status box appears only when the tap actually moved the selection.
            if (index == slotSelection[list.slot] && list.scrollHead != null) {
                // The bottom status box (31) tells which quest of how many for a moment.
                UiNode status = node.children[4];
                status.setMode(layoutText(uiWord(M_QUESTS) + " " + (index + 1) + "/" + list.itemCount, status.bounds[2] - 12, 0));
                status.resetWith(20);
            }
        }
        showEntry(node.children[1], list.scrollHead, T_QUEST, 204);
    }

    /** Kind 6, equipment: the stepper picks the member, a slot zone picks the slot, activating it opens the side list. */
    static void updateMenu(UiNode node) {
        // slotSelection[4] holds the member stepper's choice.
        Actor unit = member(slotSelection[4]);
        if (unit == null) {
            return;
        }
        int slot = slotSelection[node.slot];
        int item = unit.equipment[slot];
        UiNode lower = node.children[4];
        lower.visible = node.children[5].visible = true;
        lower.values[2] = item >= 0 ? 1 : 0;
        showText(lower, textOf(T_EQUIP + item), 1);
        showText(node.children[5], uiWord(M_SLOT) + " " + (slot + 1) + ": " + (item >= 0 ? textOf(T_NAME + item) : uiWord(M_EMPTY)), 0);
        if (node.hitIndex >= 0) {
            node.children[1].resetDefault();
        }
    }

    /** Kind 20, the slot's side list: equip, remove, back. */
    static void updateSlotActions(UiNode node) {
        int hit = node.hitIndex;
        if (closedChild(node) || hit < 0) {
            return;
        }
        node.deactivate();
        UiNode screen = node.parent;
        Actor unit = member(slotSelection[4]);
        int slot = slotSelection[screen.slot];
        if (hit == 0) {
            LinkedNode gear = gearFor(slot);
            if (gear.next == null) {
                UiNode notice = childOf(screen, 18);
                notice.setMode(layoutText(textOf(U_NOTE + N_NO_GEAR), 250, 1));
                notice.resetDefault();
            } else {
                UiNode pick = childOf(screen, 17);
                refill(pick.children[2], gear);
                pick.resetDefault();
                // The slot's boxes make way for the picker's own description until it closes.
                screen.children[4].visible = screen.children[5].visible = false;
            }
        } else if (hit == 1) {
            unequip(unit, slot);
        }
    }

    /** Kind 17, the gear that fits the slot: activating a cell equips it. */
    static void updateGearPicker(UiNode node) {
        UiNode grid = node.children[2];
        if (closedChild(node) || grid.outcome == -1) {
            grid.outcome = 0;
            node.deactivate();
            return;
        }
        showEntry(node.children[0], grid.scrollHead, T_EQUIP, 256);
        showText(node.children[1], grid.scrollHead == null ? "" : textOf(T_NAME + grid.scrollHead.key), 0);
        if (takeHit(grid) >= 0) {
            equip(member(slotSelection[4]), slotSelection[5], grid.scrollHead.key);
            node.deactivate();
        }
    }

    /** Kind 18, a notice: a tap puts it away. */
    static void updateNotice(UiNode node) {
        if (pointerX >= 0 || node.outcome == -1) {
            node.deactivate();
        }
    }

    /** Kind 10, skills of one member (tabs pick the member); activating a skill shows its details. */
    static void updateSkills(UiNode node) {
        int tab = slotSelection[25];
        Actor unit = member(tab);
        if (node.param != tab + 1 && unit != null && unit.skills != null) {
            node.param = tab + 1;
            // While timer 23 runs, the member's second skill list is shown instead.
            LinkedNode list = unit.timers != null && unit.timers[23] > 0 ? unit.altSkills : unit.skills;
            node.scrollHead = list.next;
            node.scrollCursor = list.next;
            // count() includes the anchor, hence the - 1.
            node.itemCount = unit.timers == null ? list.count() - 1 : unit.getLastIndex();
            node.scrollOffset = 0;
            slotSelection[node.slot] = 0;
        }
        UiNode box = node.children[2];
        showEntry(box, node.scrollHead, T_NAME, box.bounds[2] - 10);
        LinkedNode skill = node.scrollHead;
        if (node.hitIndex >= 0 && skill != null) {
            UiNode detail = node.children[1];
            detail.setMode(layoutText(textOf(T_NAME + skill.key) + "\n" + textOf(T_DESC + skill.key)
                    + (skill.tag > 0 ? "\n(" + skill.tag + ")" : ""), detail.bounds[2] - 24, 1));
            detail.resetDefault();
        }
    }

    /** Kind 25, a skill's details: a tap or the close zone puts them away. */
    static void updateSkillDetails(UiNode node) {
        updateNotice(node);
    }

    /** Kind 37, status: the list picks a member, the box shows the member's stats; activating a member opens the formation. */
    static void updateStatus(UiNode node) {
        UiNode list = node.children[0];
        if (list.outcome == -1) {
            node.outcome = -1;
            return;
        }
        UiNode box = node.children[2];
        // The list's value is the unit index of the member shown.
        if (list.scrollHead != null && unitSprites[list.scrollHead.value].timers != null) {
            // The effect slots follow the active effects before the box shows them.
            unitSprites[list.scrollHead.value].recalcStats();
        }
        showEntry(box, list.scrollHead, T_NAME, box.bounds[2] - 140);
        if (takeHit(list) >= 0) {
            // The formation comes back to the status, which keeps its own return.
            actionQueue[0] = 37;
            switchTo(1, returnKind);
        }
    }

    /** Kind 1, the formation: activate a member to pick it up, then activate another to swap them. */
    static void stepMenuScreen(UiNode node) {
        // Any member marked on an earlier visit is dropped when the formation opens.
        if (node.param == 0) {
            node.param = 1;
            marked = -1;
        }
        int hit = node.hitIndex;
        if (hit < 0 || hit >= availableCount) {
            return;
        }
        if (marked < 0) {
            marked = hit;
        } else {
            // Activating the marked member again drops the mark without a swap.
            if (marked != hit) {
                swapMembers(marked, hit);
            }
            marked = -1;
        }
    }

    /** Kind 4, the shop: a vendor's button opens its goods. */
    static void updateVendors(UiNode node) {
        if (node.hitIndex >= 0 && node.scrollHead != null) {
            stockVendor(vendors[node.hitIndex]);
            UiNode window = node.children[0];
            refill(window.children[0], itemSlots[3]);
            window.resetDefault();
        }
    }

    /** Kind 32, a vendor's goods: buy (the grid takes input) or sell (the sell screen). */
    static void updateTradeMenu(UiNode node) {
        if (closedChild(node)) {
            return;
        }
        updateDescriptionBox(node.children[2]);
        if (node.hitIndex == 1) {
            switchTo(9, 4);
        } else if (node.hitIndex == 0 && node.children[0].itemCount > 0) {
            enterGrid(node.children[0]);
        }
    }

    /** Kind 33, how many to buy: +1 and -1 buttons, confirm on the left, cancel on the right. */
    static void updateQuantity(UiNode node) {
        if (closedChild(node)) {
            return;
        }
        if (node.hitIndex >= 0) {
            // The selection counts from 0, so the amount is 1 to the most the gold allows, and the
            // spend can never pass the gold.
            int count = slotSelection[node.slot] + 1;
            gold -= count * node.values[1];
            addItem(node.values[0], count);
            node.deactivate();
            popup(node.parent, textOf(U_NOTE + N_BOUGHT));
        }
    }

    /** Kind 9, selling: five category tabs; activating a cell sells one for half its price. */
    static void updateTradePanel(UiNode node) {
        UiNode grid = node.children[2];
        int tab = slotSelection[node.slot];
        if (node.param != tab + 1) {
            node.param = tab + 1;
            fillList(tab, grid, -1);
        }
        updateDescriptionBox(node.children[1]);
        if (node.hitIndex >= 0 && grid.itemCount > 0) {
            enterGrid(grid);
        }
    }

    /** Kind 8, the trainer: activating an ability offers it (kind 22). */
    static void updateTrainer(UiNode node) {
        UiNode list = node.children[0];
        if (list.outcome == -1) {
            node.outcome = -1;
            return;
        }
        showEntry(node.children[1], list.scrollHead, T_ABILITY_DESC, node.children[1].bounds[2] - 10);
        if (takeHit(list) >= 0) {
            UiNode offer = node.children[2];
            offer.param = 0;
            offer.values[0] = list.scrollHead.key;
            // The offer keeps the text key, the price and the skill taught.
            offer.values[1] = list.scrollHead.value;
            offer.values[2] = list.scrollHead.extra;
            UiNode info = offer.children[0];
            info.visible = true;
            info.setMode(layoutText(uiWord(M_COST) + " " + list.scrollHead.value + " " + textOf(U_GOLD), 260, 0));
            offer.resetDefault();
        }
    }

    /**
     * Kind 22, the offer: a tap on it teaches the leader the ability and plays the host animation
     * (61); then the info box (23) holds the card of what was learned (66) until a tap.
     */
    static void updateAbilityOffer(UiNode node) {
        if (closedChild(node)) {
            return;
        }
        // param steps 0 (waiting for a tap), 1 (learned: the next tick shows the card) and 2 (the
        // tick after, the offer closes).
        if (node.param == 1) {
            node.param = 2;
            UiNode info = node.children[0];
            UiNode card = info.children[0];
            int skill = node.values[0];
            card.setMode(layoutText(textOf(T_ABILITY + skill) + ": " + textOf(T_ABILITY_DESC + skill), card.bounds[2] - 12, 1));
            info.resetDefault();
            card.resetDefault();
            return;
        }
        if (node.param == 2) {
            node.deactivate();
            return;
        }
        if (!tapped(node)) {
            return;
        }
        Actor leader = member(0);
        UiNode info = node.children[0];
        int price = node.values[1];
        int skill = node.values[2];
        // Checks run in order: already known, prerequisite missing, not enough gold. Gold is spent
        // only when all pass.
        if (leader == null || leader.skills == null || leader.getNode(skill) != null) {
            info.setMode(layoutText(uiWord(M_KNOWN), 260, 0));
        } else if (stat(skill, 16) >= 0 && leader.getNode(stat(skill, 16)) == null) {
            // The skill before it in the chain (itemStats column 16) comes first.
            info.setMode(layoutText(uiWord(M_CANNOT), 260, 0));
        } else if (gold < price) {
            info.setMode(layoutText(textOf(U_NOTE + N_GOLD), 260, 0));
        } else {
            gold -= price;
            leader.addSkill(skill, 1);
            node.param = 1;
            info.setMode(layoutText(textOf(U_NOTE + N_LEARNED), 260, 0));
            // Without a host animation it counts as finished at once.
            uiHost.finished = !hasAnim(UI_SHEET);
            if (!uiHost.finished) {
                uiHost.setAnimState(0);
            }
            node.children[2].visible = true;
            node.children[1].resetDefault();
        }
    }

    /** Kind 38, items received: the grid shows them; closing empties the list. */
    static void updateLoot(UiNode node) {
        UiNode grid = node.children[0];
        if (grid.outcome == -1) {
            emptyList(itemSlots[5]);
            node.outcome = -1;
            return;
        }
        UiNode title = node.children[2];
        title.visible = true;
        // The title is laid out again only when the selection moves. showEntry just below then
        // records the new key in the box.
        if (grid.scrollHead != null && node.children[1].values[1] != grid.scrollHead.key) {
            title.setMode(layoutText(textOf(T_NAME + grid.scrollHead.key), title.bounds[2] - 10, 0));
        }
        showEntry(node.children[1], grid.scrollHead, T_DESC, node.children[1].bounds[2] - 10);
    }

    // Boxes, columns and panels that their screens drive: nothing of their own to do.

    static void refreshPanel(UiNode node) {}
    static void initContext(UiNode node) {}
    static void updateDetailBox(UiNode node) {}
    /** Kind 23 takes input only to hold its card (66): once the card is put away, input goes back. */
    static void updateOfferInfo(UiNode node) {
        node.endInteraction();
    }

    /** Kind 66, the learned ability's card: a tap puts it away. */
    static void updateAbilityCard(UiNode node) {
        if (pointerX >= 0) {
            node.deactivate();
        }
    }

    static void updateQuestBox(UiNode node) {}
    /** Kind 30, a quest's page: a tap puts it away. */
    static void updateQuestPage(UiNode node) {
        updateItemCard(node);
    }
    /** Kind 31, the quest log's status box: it goes when its time is up or at a tap. */
    static void updateQuestStatus(UiNode node) {
        // The box goes when its lifetime reaches 0 or at a tap.
        if (node.lifetime == 0 || pointerX >= 0) {
            node.deactivate();
        }
    }

    /** Scripted selection (UiNode.inputMode 1, 2) steps toward this index: the first empty place of the screen. */
    static int findFirstFree(UiNode node) {
        if (node.kind == 6) {
            Actor unit = member(slotSelection[4]);
            // The equipment screen steps to its first empty slot, and the formation to the place
            // past its last member.
            for (int i = 0; unit != null && i < unit.equipment.length; i++) {
                if (unit.equipment[i] < 0) {
                    return i;
                }
            }
        }
        return node.kind == 1 ? availableCount : 0;
    }

    /** Grid arrows: 2 for a tap on the lower half of the strip, 0 for the upper half, -1 off it. */
    static int findNearestDir(int midY, int x, int y, int w, int h) {
        return !inside(UiNode.pointerX, UiNode.pointerY, x, y, w, h) ? -1 : UiNode.pointerY >= midY ? 2 : 0;
    }

    /** The horizontal twin: 2 right of midX, 0 left of it, -1 off the strip. */
    static int findNearestDirHorizontal(int midX, int x, int y, int w, int h) {
        return !inside(UiNode.pointerX, UiNode.pointerY, x, y, w, h) ? -1 : UiNode.pointerX >= midX ? 2 : 0;
    }

    // ---------------------------------------------------------------- shared drawing

    static void text(Graphics g, String s, int x, int y, int color, int anchor) {
        g.setColor(color);
        g.drawString(s, x, y, anchor | Graphics.TOP);
    }

    static void frame(Graphics g, int x, int y, int w, int h, int fill) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
    }

    static void highlight(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xffd030);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    /** Text colour on the node's fill: white on the blue panels and on no fill, dark on the light boxes. */
    static int ink(UiNode node) {
        int fill = node.styleParams[3];
        // A fill of 0 or below means no fill.
        return fill <= 0 || fill == 0x6695bf ? 0xffffff : 0x202020;
    }

    /** Draws a layoutText layout line by line; lines that do not fit the height are left out. */
    static void drawLayout(Graphics g, int mode, int x, int y, int h, int color) {
        String[] lines = layout(mode);
        // Only lines that fit whole are drawn: 50 pixels at fontHeight 16 take 3 lines.
        for (int i = 0; i < lines.length && (i + 1) * fontHeight <= h; i++) {
            text(g, lines[i], x, y + i * fontHeight, color, Graphics.LEFT);
        }
    }

    /** A text box: its layout inside the bounds, centred when it is one short line. */
    static void drawBox(Graphics g, UiNode node) {
        int[] b = node.bounds;
        // A box shorter than two lines plus 8 centres its single line, and taller boxes start 8
        // pixels down.
        int top = b[3] < fontHeight * 2 + 8 ? (b[3] - fontHeight) / 2 : 8;
        drawLayout(g, node.mode, b[0] + 6, b[1] + top, b[3] - top, ink(node));
    }

    static void caption(Graphics g, UiNode node, String s) {
        text(g, s, node.bounds[0] + node.bounds[2] / 2, node.bounds[1] + 6, ink(node), Graphics.HCENTER);
    }

    static void drawGold(Graphics g, UiNode node) {
        text(g, gold + " " + textOf(U_GOLD), node.bounds[0] + node.bounds[2] - 10, node.bounds[1] + node.bounds[3] - fontHeight - 6, ink(node), Graphics.RIGHT);
    }

    /** Rows, tabs and buttons at the node's hit-zones: each row zone shows its entry, the selected one marked; close zones show "Back". */
    static void drawZones(Graphics g, UiNode owner) {
        g.setClip(0, 0, 640, 360);
        int selected = slotSelection[owner.slot];
        for (int i = 0; i < owner.deferredCount; i++) {
            UiNode zone = owner.deferredChildren[i];
            int[] b = zone.bounds;
            // A zone's itemCount is its row within the visible rows; the scroll offset turns it
            // into a list index.
            int index = owner.scrollOffset + zone.itemCount;
            // An 80 by 40 close zone is drawn as the "Back" button.
            if (zone.outcome == 4 && b[2] == 80 && b[3] == 40) {
                frame(g, b[0] + 4, b[1] + 4, b[2] - 8, b[3] - 8, 0x46678a);
                text(g, textOf(U_SIDE + 2), b[0] + b[2] / 2, b[1] + (b[3] - fontHeight) / 2, 0xffffff, Graphics.HCENTER);
            } else if ((zone.outcome == 2 || zone.outcome == 3) && index < owner.itemCount && rowText(owner, index).length() > 0) {
                int color = ink(owner);
                // The selection is marked only on nodes with a spec.
                if (index == selected && owner.spec != null) {
                    g.setColor(0xffe070);
                    g.fillRect(b[0] + 2, b[1] + 1, b[2] - 4, b[3] - 2);
                    color = 0x202020;
                }
                // A label wider than its zone (a tab) is cut at the zone's edge.
                g.setClip(b[0], b[1], b[2], b[3]);
                text(g, rowText(owner, index), b[0] + 8, b[1] + (b[3] - fontHeight) / 2, color, Graphics.LEFT);
                g.setClip(0, 0, 640, 360);
            }
        }
    }

    /** The part of a name before its colon (names and descriptions share a text). */
    static String shortName(String s) {
        int end = s.indexOf(':');
        return end < 0 ? s : s.substring(0, end);
    }

    static String part(String all, int index) {
        int start = 0;
        for (int i = 0; i < index && start >= 0; i++) {
            int bar = all.indexOf('|', start);
            start = bar < 0 ? -1 : bar + 1;
        }
        if (start < 0) {
            return "";
        }
        int end = all.indexOf('|', start);
        return all.substring(start, end < 0 ? all.length() : end);
    }

    /** What a row, tab or cell of the node shows for the entry at index. */
    static String rowText(UiNode node, int index) {
        LinkedNode entry = entryAt(node, index);
        switch (node.kind) {
            case 1:
            case 24:
                // The formation and the skills tabs name members by view place.
                return index < availableCount ? shortName(memberName(availableIndices[index])) : "";
            case 2:
                return textOf(U_MENU + index);
            case 4:
                return uiWord(M_VENDOR + vendors[index]);
            case 7:
                return textOf(U_BAG + index);
            case 9:
                return textOf(U_SELL + index);
            case 10:
                return entry == null ? "" : shortName(textOf(T_NAME + entry.key)) + (entry.tag > 0 ? " (" + entry.tag + ")" : "");
            case 11:
                return uiWord(index == 0 ? M_KEYS : M_DOCS);
            case 20:
                return textOf(U_SIDE + index);
            case 21:
                return entry == null ? "" : textOf(T_ABILITY + entry.key) + "  " + entry.value;
            case 26:
                return choiceEntries[index];
            case 32:
                return uiWord(index == 0 ? M_BUY : M_SELL);
            case 55:
                return entry == null ? "" : shortName(textOf((node.parent.kind == 37 ? T_MEMBER : T_KEY) + entry.key));
            case 56:
                return textOf(node.param + index);
            case 65:
                return textOf(U_YES + index);
            default:
                return "";
        }
    }

    /** Kind 58, a grid: one cell per entry (icon in the entry's colour, count), the selection marked, arrows when it scrolls. */
    static void drawGridPanel(Graphics g, UiNode node) {
        int w = node.bounds[2];
        int h = node.bounds[3];
        // bounds[0] and bounds[1] are the centre of the first cell, and bounds[2], bounds[3] the
        // size of one cell. Cell (col, row) sits at left + col*w, top + row*h.
        int left = node.bounds[0] - w / 2;
        int top = node.bounds[1] - h / 2;
        int selected = slotSelection[node.slot];
        boolean active = node.parent != null && node.parent.activeChildIndex == node.indexInParent;
        g.setClip(0, 0, 640, 360);
        if (node.itemCount == 0) {
            text(g, uiWord(M_NOTHING), left + 4, top + 4, 0xffffff, Graphics.LEFT);
        }
        LinkedNode entry = node.scrollCursor;
        int index = node.scrollOffset * node.columns;
        for (int row = 0; row < node.visibleRows; row++) {
            for (int col = 0; col < node.columns && entry != null; col++, index++, entry = entry.next) {
                int x = left + col * w;
                int y = top + row * h;
                frame(g, x + 2, y + 2, w - 4, h - 4, 0xf4f4f4);
                g.setColor(entry.kind);
                g.fillRect(x + 6, y + 6, h - 12, h - 12);
                // param 1 hides the counts.
                if (node.param != 1) {
                    text(g, String.valueOf(entry.value), x + w - 5, y + h - fontHeight - 3, 0x202020, Graphics.RIGHT);
                }
                // The selected cell is always marked while the grid has input. Otherwise it
                // blinks, four ticks on and four off.
                if (index == selected && (active || (blinkTicks >> 2 & 1) == 0)) {
                    highlight(g, x, y, w, h);
                }
            }
        }
        // Arrows show only when there are more entries than visible cells.
        if (node.itemCount > node.columns * node.visibleRows) {
            int x = left + w * node.columns + 8;
            text(g, "\u25b2", x, top, 0xffffff, Graphics.LEFT);
            text(g, "\u25bc", x, top + h * node.visibleRows - fontHeight, 0xffffff, Graphics.LEFT);
        }
        drawZones(g, node);
    }

    /** A member's HP line and bar. */
    static void drawHp(Graphics g, Actor unit, int x, int y, int w, int color) {
        text(g, part(textOf(U_STATS), 0) + " " + unit.stats[3] + "/" + unit.stats[6], x, y, color, Graphics.LEFT);
        g.setColor(0x404040);
        g.fillRect(x, y + fontHeight + 2, w, 5);
        g.setColor(0x40c040);
        // The bar scales HP to w: 30 of 120 HP on an 88-pixel bar is 22 pixels. Negative HP shows
        // none, and a maximum of 0 is taken as 1.
        g.fillRect(x, y + fontHeight + 2, w * Math.max(0, unit.stats[3]) / Math.max(1, unit.stats[6]), 5);
    }

    // ---------------------------------------------------------------- draw handlers

    static void drawMenuPanel(Graphics g, UiNode node) {
        g.setClip(0, 0, 640, 360);
        text(g, uiWord(M_PLACE), 320, node.bounds[1] - 40, 0xffffff, Graphics.HCENTER);
        for (int i = 0; i < 6; i++) {
            int[] b = node.deferredChildren[i].bounds;
            Actor unit = member(i);
            frame(g, b[0] + 3, b[1] + 3, b[2] - 6, b[3] - 6, unit == null ? 0x505050 : 0x6695bf);
            if (i == marked) {
                g.setColor(0xff4040);
                g.drawRect(b[0] + 1, b[1] + 1, b[2] - 3, b[3] - 3);
            }
            if (i == slotSelection[node.slot]) {
                highlight(g, b[0], b[1], b[2], b[3]);
            }
        }
        drawZones(g, node);
    }

    static void drawPickerList(Graphics g, UiNode node) {
        caption(g, node, uiWord(M_MENU));
        drawZones(g, node);
        drawGold(g, node);
    }

    static void drawQuestLog(Graphics g, UiNode node) {
        caption(g, node, uiWord(M_QUESTS));
        UiNode list = node.children[0];
        int rowH = fontHeight + 8;
        if (list.itemCount == 0) {
            text(g, uiWord(M_NOTHING), node.bounds[0] + 16, node.bounds[1] + 34, 0xffffff, Graphics.LEFT);
        }
        for (int i = 0; i < list.visibleRows && list.scrollOffset + i < list.itemCount; i++) {
            int index = list.scrollOffset + i;
            LinkedNode entry = entryAt(list, index);
            int y = node.bounds[1] + 34 + i * rowH;
            if (index == slotSelection[list.slot]) {
                g.setColor(0xffe070);
                g.fillRect(node.bounds[0] + 10, y, node.bounds[2] - 20, rowH - 2);
            }
            text(g, textOf(T_QUEST + 1 + entry.key), node.bounds[0] + 16, y + 4, index == slotSelection[list.slot] ? 0x202020 : 0xffffff, Graphics.LEFT);
        }
    }

    static void drawVendors(Graphics g, UiNode node) {
        caption(g, node, uiWord(M_SHOP));
        drawZones(g, node);
        drawGold(g, node);
    }

    static void drawUseOnWhom(Graphics g, UiNode node) {
        caption(g, node, uiWord(M_WHOM));
    }

    static void drawMemberColumn(Graphics g, UiNode node) {
        Actor unit = unitSprites[node.values[0]];
        int[] b = node.bounds;
        frame(g, b[0] + 4, b[1] + 4, b[2] - 8, 40, 0x6695bf);
        text(g, shortName(memberName(node.values[0])), b[0] + b[2] / 2, b[1] + 16, 0xffffff, Graphics.HCENTER);
        drawHp(g, unit, b[0] + 6, b[1] + 56, b[2] - 12, 0x202020);
    }

    static void drawTargetPanel(Graphics g, UiNode node) {
        text(g, shortName(textOf(T_NAME + usingItem)) + "  x" + countOf(usingItem), node.bounds[0] + 10, node.bounds[1] + 10, 0x202020, Graphics.LEFT);
    }

    static void drawUnitPanel(Graphics g, UiNode node) {
        Actor unit = member(slotSelection[4]);
        for (int i = 0; i < 6 && unit != null; i++) {
            int[] b = node.deferredChildren[i].bounds;
            int item = unit.equipment[i];
            frame(g, b[0], b[1], b[2], b[3], item >= 0 ? colorOf(item) : 0x505050);
            text(g, String.valueOf(i + 1), b[0] + b[2] / 2, b[1] + (b[3] - fontHeight) / 2, 0xffffff, Graphics.HCENTER);
            if (i == slotSelection[node.slot]) {
                highlight(g, b[0], b[1], b[2], b[3]);
            }
        }
        drawZones(g, node);
    }

    static void drawMemberStepper(Graphics g, UiNode node) {
        g.setClip(0, 0, 640, 360);
        Actor unit = member(slotSelection[node.slot]);
        if (unit != null) {
            text(g, shortName(memberName(availableIndices[slotSelection[node.slot]])), 320, node.bounds[1] + 6, 0xffffff, Graphics.HCENTER);
            drawHp(g, unit, 236, node.bounds[1] + 106, 88, 0xffffff);
        }
        for (int i = 0; i < node.deferredCount; i++) {
            int[] b = node.deferredChildren[i].bounds;
            frame(g, b[0], b[1], b[2], b[3], 0x46678a);
            text(g, i == 0 ? "<" : ">", b[0] + b[2] / 2, b[1] + (b[3] - fontHeight) / 2, 0xffffff, Graphics.HCENTER);
        }
    }

    static void drawBag(Graphics g, UiNode node) {
        drawZones(g, node);
        drawGold(g, node);
    }

    static void drawTrainer(Graphics g, UiNode node) {
        caption(g, node, uiWord(M_TRAINER));
        drawGold(g, node);
    }

    static void drawSlotPanel(Graphics g, UiNode node) {
        if (node.kind == 17) {
            caption(g, node, uiWord(M_GEAR));
        }
        drawZones(g, node);
        drawGold(g, node);
    }

    static void drawSkills(Graphics g, UiNode node) {
        caption(g, node, uiWord(M_SKILLS));
        drawZones(g, node);
    }

    static void drawKeyItems(Graphics g, UiNode node) {
        drawZones(g, node);
        drawZones(g, node.children[0]);
    }

    static void drawSaveSlots(Graphics g, UiNode node) {
        boolean asking = node.activeChildIndex >= 0 && node.children[node.activeChildIndex].kind == 56;
        caption(g, node, asking ? uiWord(M_OVERWRITE) : node.kind == 13 ? textOf(U_SYSTEM) : textOf(U_TITLE + 1));
        drawZones(g, node);
    }

    static void drawSaveCard(Graphics g, UiNode node) {
        // Save cards are the first children of their screen, so a card's place is its slot.
        int slot = node.indexInParent;
        int[] info = slotInfo(slot);
        int[] b = node.bounds;
        text(g, uiWord(M_SLOT) + " " + (slot + 1), b[0] + 10, b[1] + 10, 0x202020, Graphics.LEFT);
        text(g, info == null ? uiWord(M_EMPTY) : info[0] + " " + textOf(U_GOLD) + "   " + info[1] + " / " + info[2], b[0] + 10, b[1] + 20 + fontHeight, 0x202020, Graphics.LEFT);
        if (slotSelection[node.parent.slot] == slot) {
            highlight(g, b[0], b[1], b[2], b[3]);
        }
    }

    /** Kind 20 stands over other text: a panel goes behind its rows. */
    static void drawListRows(Graphics g, UiNode node) {
        if (node.deferredCount > 0) {
            int[] first = node.deferredChildren[0].bounds;
            g.setClip(0, 0, 640, 360);
            // The panel is as tall as every row, measured from the first row zone.
            frame(g, first[0] - 4, first[1] - 4, first[2] + 8, node.itemCount * first[3] + 8, 0x46678a);
        }
        drawZones(g, node);
    }

    static void drawAbilityList(Graphics g, UiNode node) {
        if (node.itemCount == 0) {
            text(g, uiWord(M_NOTHING), node.bounds[0] + 8, node.bounds[1], 0xffffff, Graphics.LEFT);
        }
        drawZones(g, node);
        if (node.itemCount > node.visibleRows) {
            text(g, "\u25b2", node.bounds[0] + 225, node.bounds[1] + 11, 0xffffff, Graphics.HCENTER);
            text(g, "\u25bc", node.bounds[0] + 225, node.bounds[1] + 71 - fontHeight, 0xffffff, Graphics.HCENTER);
        }
    }

    static void drawAbilityOffer(Graphics g, UiNode node) {
        caption(g, node, textOf(T_ABILITY + node.values[0]));
        text(g, uiWord(M_LEARN) + "?", 320, node.bounds[1] + 180, 0xffffff, Graphics.HCENTER);
        drawZones(g, node);
    }

    static void drawTabBar(Graphics g, UiNode node) {
        drawZones(g, node);
    }

    /** Kind 26 (a script's choice): the last message's question, its last line, stands over the rows. */
    static void drawScriptChoice(Graphics g, UiNode node) {
        // The same text and width give the same layout as the message, so the cached layout is
        // reused.
        String[] lines = layout(layoutText(messageText, node.bounds[2] - 16, 1));
        if (lines.length > 0) {
            g.setClip(node.bounds[0], node.bounds[1], node.bounds[2], node.bounds[3]);
            caption(g, node, lines[lines.length - 1]);
        }
        drawZones(g, node);
    }

    static void drawLoadingScene(Graphics g, UiNode node) {
        text(g, uiWord(M_LOADING), 320, 160, 0xffffff, Graphics.HCENTER);
        g.setColor(0xffffff);
        // The bar grows 14 pixels a tick and is full at 200 pixels from tick 15 on.
        g.fillRect(220, 190, Math.min(200, loadingTicks * 14), 8);
    }

    static void drawVendorGoods(Graphics g, UiNode node) {
        caption(g, node, uiWord(M_VENDOR + vendors[Math.max(0, slotSelection[33])]));
        drawZones(g, node);
        drawGold(g, node);
    }

    static void drawQuantity(Graphics g, UiNode node) {
        int[] b = node.bounds;
        int count = slotSelection[node.slot] + 1;
        text(g, uiWord(M_QTY) + " " + count, b[0] + 8, b[1] + 28, 0x202020, Graphics.LEFT);
        text(g, uiWord(M_TOTAL) + " " + count * node.values[1], b[0] + 8, b[1] + 66, 0x202020, Graphics.LEFT);
        for (int i = 0; i < node.deferredCount; i++) {
            int[] z = node.deferredChildren[i].bounds;
            int action = node.deferredChildren[i].outcome;
            // Zone actions: 6 is "+", 5 is "-", 1 is yes, anything else no.
            String label = action == 6 ? "+" : action == 5 ? "-" : action == 1 ? textOf(U_YES) : textOf(U_YES + 1);
            frame(g, z[0] + 2, z[1] + 2, z[2] - 4, z[3] - 4, 0x6695bf);
            text(g, label, z[0] + z[2] / 2, z[1] + (z[3] - fontHeight) / 2, 0xffffff, Graphics.HCENTER);
        }
    }

    static void drawDetailBox(Graphics g, UiNode node) {
        // Members on the status screen get the stats panel; other entries get the plain box.
        if (node.values[0] == 1 && node.values[1] >= MEMBER_KEY && node.parent.kind == 37) {
            Actor unit = unitSprites[node.parent.children[0].scrollHead.value];
            String labels = textOf(U_STATS);
            int x = node.bounds[0] + 8;
            int y = node.bounds[1] + 6;
            drawHp(g, unit, x, y, 110, 0x202020);
            text(g, part(labels, 1) + " " + attackOf(unit) + "   " + part(labels, 2) + " " + defenseOf(unit), x, y + fontHeight + 10, 0x202020, Graphics.LEFT);
            int effects = 0;
            // Counts the effect timers 40 to 73 that are running.
            for (int i = 40; unit.timers != null && i < 74; i++) {
                effects += unit.timers[i] > 0 ? 1 : 0;
            }
            text(g, part(labels, 3) + " " + effects, x, y + fontHeight * 2 + 14, 0x202020, Graphics.LEFT);
            drawLayout(g, node.mode, x + 130, y, node.bounds[3] - 10, 0x202020);
        } else {
            drawBox(g, node);
        }
    }

    static void drawStatus(Graphics g, UiNode node) {
        caption(g, node, uiWord(M_STATUS));
        drawZones(g, node.children[0]);
    }

    static void drawLoot(Graphics g, UiNode node) {
        caption(g, node, uiWord(M_RECEIVED));
        drawZones(g, node.children[0]);
    }

    static void drawTitleScreen(Graphics g, UiNode node) {
        frame(g, 200, 70, 240, 120, 0x6695bf);
        g.setColor(0xffd030);
        g.fillRect(290, 100, 60, 60);
        text(g, textOf(U_NAME), 320, 76, 0xffffff, Graphics.HCENTER);
        // While the touch prompt shows, the entries are not drawn.
        if (node.children[2].visible) {
            return;
        }
        int entry = slotSelection[node.slot];
        // The sound entry shows on or off; the others show their own title word.
        String label = entry == 2 ? textOf(U_SOUND + (soundOn ? 1 : 2)) : textOf(U_TITLE + entry);
        for (int i = 0; i < node.deferredCount; i++) {
            int[] b = node.deferredChildren[i].bounds;
            int action = node.deferredChildren[i].outcome;
            frame(g, b[0], b[1], b[2], b[3], 0x46678a);
            text(g, action == 1 ? label : action == 5 ? "<" : ">", b[0] + b[2] / 2, b[1] + (b[3] - fontHeight) / 2, 0xffffff, Graphics.HCENTER);
        }
    }

    static void drawLeaveGame(Graphics g, UiNode node) {
        caption(g, node, textOf(U_LEAVE));
        for (int i = 0; i < node.deferredCount; i++) {
            int[] b = node.deferredChildren[i].bounds;
            if (node.deferredChildren[i].outcome == 3) {
                frame(g, b[0], b[1], b[2], b[3], 0x46678a);
                text(g, textOf(U_LEAVE + i), b[0] + b[2] / 2, b[1] + (b[3] - fontHeight) / 2, 0xffffff, Graphics.HCENTER);
            }
        }
        drawZones(g, node);
    }

    static void drawTextPages(Graphics g, UiNode node) {
        caption(g, node, uiWord(node.kind == 48 ? M_HELP : M_ABOUT));
        drawLayout(g, node.mode, node.bounds[0] + 12, node.bounds[1] + 14 + fontHeight, node.bounds[3] - 24 - fontHeight, 0xffffff);
        drawZones(g, node);
    }

    static void drawAboutPages(Graphics g, UiNode node) {
        drawTextPages(g, node);
    }

    /** Kind 50, the title's touch prompt (it blinks). */
    static void drawTouchPrompt(Graphics g) {
        // Shown eight ticks, hidden eight.
        if ((blinkTicks >> 3 & 1) == 0) {
            text(g, textOf(U_TOUCH), 320, 290, 0xffffff, Graphics.HCENTER);
        }
    }

    static void drawItemCard(Graphics g, UiNode node) {
        int item = node.values[0];
        caption(g, node, shortName(textOf(T_NAME + item)));
        drawLayout(g, node.mode, node.bounds[0] + 6, node.bounds[1] + 10 + fontHeight, node.bounds[3] - 30 - fontHeight * 2, 0x202020);
        text(g, stat(item, COL_PRICE) + " " + textOf(U_GOLD), node.bounds[0] + 6, node.bounds[1] + node.bounds[3] - fontHeight - 8, 0x202020, Graphics.LEFT);
    }

    static void drawYesNo(Graphics g, UiNode node) {
        drawZones(g, node);
    }

    static void drawSoundQuestion(Graphics g, UiNode node) {
        drawZones(g, node);
        text(g, textOf(U_SOUND), 320, node.bounds[1] + 16, 0x202020, Graphics.HCENTER);
    }

    static void drawActorFrame(Graphics g, UiNode node) {
        g.setColor(0xffd030);
        g.drawRect(node.bounds[0], node.bounds[1], node.bounds[2] - 1, node.bounds[3] - 1);
    }

    /** Kind 61: the UI host's animation. */
    static void drawHostAnim(Graphics g) {
        if (hasAnim(UI_SHEET)) {
            uiHost.drawParts(g, 0, 0);
        }
    }

    /** Kind 62: the splash animation on black. */
    static void drawSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 640, 360);
        if (splashAnim.image != null) {
            splashAnim.drawParts(g, 0, 0);
        }
    }

    // Text boxes, popups, notices and messages: their layout inside their frame.

    static void drawDescriptionBox(Graphics g, UiNode node) {
        drawBox(g, node);
    }

    static void drawPopup(Graphics g, UiNode node) {
        drawBox(g, node);
    }

    static void drawToast(Graphics g, UiNode node) {
        drawBox(g, node);
    }

    static void drawMessage(Graphics g, UiNode node) {
        drawBox(g, node);
    }

    static void drawScriptMessage(Graphics g, UiNode node) {
        drawBox(g, node);
    }

    static void drawOfferInfo(Graphics g, UiNode node) {
        drawBox(g, node);
    }

    static void drawAbilityCard(Graphics g, UiNode node) {
        drawBox(g, node);
    }

    static void drawQuestBox(Graphics g, UiNode node) {
        drawBox(g, node);
    }

    static void drawQuestPage(Graphics g, UiNode node) {
        drawLayout(g, node.mode, node.bounds[0] + 12, node.bounds[1] + 12, node.bounds[3] - 24, 0x202020);
    }

    static void drawQuestStatus(Graphics g, UiNode node) {
        drawBox(g, node);
    }

    static void drawSkillDetails(Graphics g, UiNode node) {
        drawBox(g, node);
        drawZones(g, node);
    }

    static void drawNotice(Graphics g, UiNode node) {
        int[] b = node.bounds;
        drawLayout(g, node.mode, b[0] + 14, b[1] + b[3] / 2 - fontHeight, b[3] / 2, 0xffffff);
        drawZones(g, node);
    }

    // ---------------------------------------------------------------- save and load (MIDP record store "save0", "save1")

    static int[][] slotCache = new int[2][];
    /**
     * false makes slotInfo read the slot again.
     */
    static boolean[] slotRead = new boolean[2];

    /** Writes gold, the leader's HP, the party (stats, gear, effects, skills), every item list, the hero's place and the story flags. */
    static void saveGame(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Actor lead = member(0);
            // The first three ints (gold, leader HP, leader max HP) are all that slotInfo reads
            // for a save card, so they must stay first and in this order. loadGame reads every
            // later field back in exactly the order written here.
            out.writeInt(gold);
            out.writeInt(lead == null ? 0 : lead.stats[3]);
            out.writeInt(lead == null ? 0 : lead.stats[6]);
            int size = GameScreen.party == null ? 0 : GameScreen.partySize;
            out.writeInt(size);
            for (int i = 0; i < size; i++) {
                Actor unit = GameScreen.party[i];
                writeInts(out, unit == null ? null : unit.stats);
                writeInts(out, unit == null ? null : unit.equipment);
                writeInts(out, unit == null ? null : unit.timers);
                writeList(out, unit == null ? null : unit.skills);
                writeList(out, unit == null ? null : unit.altSkills);
            }
            for (int i = 0; i < itemSlots.length; i++) {
                writeList(out, itemSlots[i]);
            }
            Actor hero = GameScreen.controlActor;
            out.writeShort(hero == null ? -1 : hero.posX);
            out.writeShort(hero == null ? -1 : hero.posY);
            writeInts(out, GameScreen.storyFlags);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save" + slot, true);
            // Each slot's store holds one record. The first record added to a MIDP record store
            // gets id 1, which later saves replace and readSlot reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Nothing saved: the slot keeps what it had.
        }
        // The slot card reads the store again on its next draw, so it shows what was just written.
        slotRead[slot] = false;
    }

    static boolean loadGame(int slot) {
        byte[] data = readSlot(slot);
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            gold = in.readInt();
            // Leader HP and max HP are stored only for the save card; each member's own stats
            // array below carries them again.
            in.readInt();
            in.readInt();
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                // Saved members beyond the current party are still read in full so the stream
                // stays in step. Their skills go into itemSlots[4] as scratch, and the item lists
                // read below refill that list anyway.
                Actor unit = GameScreen.party != null && i < GameScreen.partySize ? GameScreen.party[i] : null;
                int[] stats = readInts(in);
                int[] gear = readInts(in);
                int[] timers = readInts(in);
                // A member that never had skill lists gets its anchors here so readList has a head
                // to fill.
                if (unit != null && unit.skills == null) {
                    unit.skills = anchor();
                    unit.altSkills = anchor();
                }
                readList(in, unit == null ? itemSlots[4] : unit.skills);
                readList(in, unit == null ? itemSlots[4] : unit.altSkills);
                if (unit != null) {
                    unit.stats = stats;
                    unit.equipment = gear;
                    unit.timers = timers;
                }
            }
            for (int i = 0; i < itemSlots.length; i++) {
                readList(in, itemSlots[i]);
            }
            short x = in.readShort();
            short y = in.readShort();
            GameScreen.storyFlags = readInts(in);
            // A saved x of -1 means no hero was on the field, and the party stays where it is.
            if (GameScreen.controlActor != null && x >= 0) {
                GameScreen.placeParty(x, y);
            }
        } catch (Exception e) {
            return false;
        }
        // Stats arrays were replaced, so the party view and its list are rebuilt from them.
        updateSpritesCache();
        return true;
    }

    static byte[] readSlot(int slot) {
        try {
            // Opening without create fails for a slot never saved, and that shows as no data.
            RecordStore store = RecordStore.openRecordStore("save" + slot, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** A slot's gold and leader HP (current, max) for its card, or null when it is empty. */
    static int[] slotInfo(int slot) {
        if (!slotRead[slot]) {
            slotRead[slot] = true;
            byte[] data = readSlot(slot);
            slotCache[slot] = null;
            try {
                // An absent slot gives null data, which ends in the catch, and the slot shows as
                // empty. The result is kept until the next save to this slot.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                slotCache[slot] = new int[] {in.readInt(), in.readInt(), in.readInt()};
            } catch (Exception e) {
                // An empty or unreadable slot shows as empty.
            }
        }
        return slotCache[slot];
    }

    static void writeInts(DataOutputStream out, int[] values) throws java.io.IOException {
        // A null array is written as length -1, and readInts gives it back as null.
        out.writeInt(values == null ? -1 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    static int[] readInts(DataInputStream in) throws java.io.IOException {
        int length = in.readInt();
        int[] values = length < 0 ? null : new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    static void writeList(DataOutputStream out, LinkedNode head) throws java.io.IOException {
        // count() includes the anchor, so the count written is entries only; a null list counts as
        // 0.
        out.writeInt(head == null ? 0 : head.count() - 1);
        for (LinkedNode entry = head == null ? null : head.next; entry != null; entry = entry.next) {
            out.writeInt(entry.key);
            out.writeInt(entry.value);
            out.writeInt(entry.kind);
            out.writeInt(entry.extra);
            out.writeShort(entry.tag);
        }
    }

    static void readList(DataInputStream in, LinkedNode head) throws java.io.IOException {
        // The list is emptied before reading, so a load replaces entries and never adds to them.
        emptyList(head);
        for (int n = in.readInt(); n > 0; n--) {
            LinkedNode entry = LinkedNode.obtain();
            entry.key = in.readInt();
            entry.value = in.readInt();
            entry.kind = in.readInt();
            entry.extra = in.readInt();
            // tag takes a short on disk, so values outside the short range do not survive a save.
            entry.tag = in.readShort();
            head.last().insertAfter(entry);
        }
    }
}
