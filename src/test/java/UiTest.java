import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import zalsalio.cmcc02.AppActivity;

/** The screens outside battle, from the game's start through touches. */
@RunWith(RobolectricTestRunner.class)
public class UiTest {
    private ActivityController<AppActivity> app;

    @Before
    public void start() throws Exception {
        app = Robolectric.buildActivity(AppActivity.class).setup();
        // Waits at most 2 seconds (200 × 10 ms) for the first screen.
        for (int i = 0; i < 200 && Engine.root == null; i++) {
            Thread.sleep(10);
        }
        // The game loop ends with the pause; from here the test ticks and paints by hand.
        app.pause();
        // Gives the loop 150 ms to see the pause before the game state below is reset.
        Thread.sleep(150);
        // Clears the pause flag the pause above may have set.
        GameScreen.pauseShown = false;
        GameScreen.loadWorld();
        // Deletes any saved slot from another test and marks slot 0 unread, so the next read
        // starts from nothing.
        javax.microedition.rms.RecordStore.deleteRecordStore("save0");
        Engine.slotRead[0] = false;
        Engine.startGame();
    }

    private static void tick(int n) {
        for (int i = 0; i < n; i++) {
            GameScreen.tick();
        }
    }

    private static void tap(int x, int y) {
        IMARPG24.game.pointerPressed(x, y);
        IMARPG24.game.pointerReleased(x, y);
        tick(1);
    }

    private static void tickUntil(int kind) {
        // The 400-tick cap lets the assertion report the kind actually reached.
        for (int i = 0; i < 400 && kind() != kind; i++) {
            tick(1);
        }
        assertEquals(kind, kind());
    }

    /** New game, then every message and choice of the opening script tapped away. */
    private static void toField() {
        toTitle();
        tap(320, 295);
        playOpening();
    }

    private static void playOpening() {
        // Stops after three loops in a row with no screen open and no script running, or after
        // 2000 loops.
        for (int i = 0, calm = 0; i < 2000 && calm < 3; i++) {
            if (kind() == 63) {
                tap(320, 300);
            } else if (kind() == 26) {
                int[] b = Engine.root.bounds;
                // b[1] + 40 lands in the first entry, so it is always picked.
                tap(320, b[1] + 40);
            } else if (!GameScreen.scriptRunning() && kind() != 67) {
                // Kind 67 is the wait for the opening script and must not be tapped away; other
                // screens close by the back tap.
                tap(500, 296);
            } else {
                tick(1);
            }
            calm = Engine.uiOpen() || GameScreen.scriptRunning() ? 0 : calm + 1;
        }
        // The message gives the kind, script state and pause flag to show where the opening stuck.
        assertFalse("kind " + kind() + " " + GameScreen.scriptRunning() + " " + GameScreen.pauseShown, Engine.uiOpen());
    }

    /** Opens the field menu by its button and activates a row (a row zone: select, then activate). */
    private static void menu(int row) {
        // The field menu button; its rows lie 35 pixels apart from y 89, so row 2 is at 159.
        tap(606, 22);
        assertEquals(2, kind());
        // Row 0 starts selected and needs only the activating tap.
        if (row != 0) {
            tap(320, 89 + 35 * row);
        }
        tap(320, 89 + 35 * row);
        tick(1);
    }

    /** The node that has input now: the root or its active child, all the way down. */
    private static UiNode active() {
        UiNode node = Engine.root;
        // A negative index means this node itself has the input.
        while (node.activeChildIndex >= 0) {
            node = node.children[node.activeChildIndex];
        }
        return node;
    }

    private static int kind() {
        return Engine.root == null ? -1 : Engine.root.kind;
    }

    /** The pixel at x, y of a freshly painted frame. */
    private static int pixel(int x, int y) {
        IMARPG24.game.repaint();
        Bitmap screen = IMARPG24.game.screen;
        // Drops the alpha byte so pixels compare as 0xRRGGBB.
        return screen.getPixel(x, y) & 0xffffff;
    }

    /** Splash, sound question (no), title prompt: the title's entries show. */
    private static void toTitle() {
        tickUntil(65);
        tap(380, 180);
        tickUntil(46);
        tick(1);
        tap(320, 200);
    }

    @Test
    public void newGameFromTheTitleReachesTheField() {
        toTitle();
        tap(320, 295);
        tickUntil(67);
        // the wait for the opening script shows the field (grass at the top left), no stale fill
        assertEquals(0x58a848, pixel(20, 20));
        playOpening();
        assertFalse(Engine.soundOn);
        assertEquals(0x6695bf, pixel(590, 30));
        assertEquals(2, Engine.availableCount);
    }

    @Test
    public void titleArrowsWrapAndTheEntriesAct() {
        toTitle();
        // The left arrow wraps from entry 0 to 6. Three right taps then go 6, 0, 1, 2.
        tap(232, 293);
        assertEquals(6, Engine.slotSelection[1]);
        tap(402, 293);
        tap(402, 293);
        tap(402, 293);
        assertEquals(2, Engine.slotSelection[1]);
        // Entry 2 turns the sound on.
        tap(320, 295);
        assertTrue(Engine.soundOn);
        tap(402, 293);
        tap(320, 295);
        tick(1);
        assertEquals(48, kind());
        assertEquals(Engine.textOf(849).substring(0, 10), Engine.layout(tickAndMode())[0].substring(0, 10));
        tap(320, 150);
        tap(320, 150);
        assertEquals(48, kind());
        tap(320, 150);
        tick(1);
        assertEquals(46, kind());
        tick(1);
        for (int i = 0; i < 4; i++) {
            tap(402, 293);
        }
        tap(320, 295);
        tick(2);
        assertEquals(49, kind());
        tap(500, 296);
        tick(1);
        assertEquals(46, kind());
    }

    private static int tickAndMode() {
        tick(1);
        return Engine.root.mode;
    }

    @Test
    public void fieldMenuClosesBackToTheField() {
        toField();
        menu(0);
        assertEquals(7, kind());
        tap(500, 296);
        tick(1);
        assertEquals(2, kind());
        tap(500, 296);
        tick(1);
        assertFalse(Engine.uiOpen());
    }

    @Test
    public void anItemIsUsedOnAMember() {
        toField();
        Actor hero = Engine.member(0);
        // The bar reads 10 as a sixth of 60. The potion adds 30, and 40 is two thirds of 60.
        hero.stats[3] = 10;
        int potions = Engine.countOf(0);
        menu(0);
        tap(346, 140);
        tap(272, 100);
        assertEquals(5, active().kind);
        // the member's card shows its HP bar, a sixth full, then two thirds after the potion
        assertEquals(0x404040, pixel(230, 146));
        tap(230, 147);
        assertEquals(40, hero.stats[3]);
        assertEquals(0x40c040, pixel(230, 146));
        assertEquals(potions - 1, Engine.countOf(0));
        assertEquals(57, active().kind);
        assertEquals("Potion", Engine.layout(active().mode)[0]);
    }

    @Test
    public void theGearScreenEquipsAndRemoves() {
        toField();
        // Item 8, the Wood Sword: a weapon, attack +3.
        Engine.addItem(8, 1);
        Actor hero = Engine.member(0);
        int attack = hero.stats[4];
        menu(1);
        assertEquals(6, kind());
        tap(210, 94);
        assertEquals(20, active().kind);
        tap(270, 98);
        assertEquals(17, active().kind);
        tap(277, 100);
        tick(1);
        assertEquals(6, active().kind);
        assertEquals(8, hero.equipment[0]);
        // Equipping adds the sword's +3 and takes it from the bag. Removing undoes both.
        assertEquals(attack + 3, hero.stats[4]);
        assertEquals(0, Engine.countOf(8));
        tap(210, 94);
        tap(270, 128);
        tap(270, 128);
        assertEquals(-1, hero.equipment[0]);
        assertEquals(attack, hero.stats[4]);
        assertEquals(1, Engine.countOf(8));
    }

    /** Item rows 8.. as weapons (kind 1, attack +3, price 40) for the scrolling test. */
    private static void addGearRows() {
        // Keeps the first 8 rows. Row 8, the Wood Sword, is replaced too.
        int[][] table = new int[24][];
        System.arraycopy(GameScreen.itemStats, 0, table, 0, 8);
        for (int i = 8; i < table.length; i++) {
            table[i] = new int[25];
            table[i][5] = 1;
            table[i][7] = 4;
            table[i][8] = 3;
            table[i][16] = -1;
            table[i][17] = -1;
            table[i][24] = 40;
        }
        GameScreen.itemStats = table;
    }

    @Test
    public void skillsShowPerMemberWithDetails() {
        toField();
        menu(2);
        assertEquals(10, kind());
        int heroSkills = Engine.root.itemCount;
        assertEquals(Engine.member(0).getLastIndex(), heroSkills);
        tap(290, 129);
        assertEquals(25, active().kind);
        tap(320, 200);
        assertEquals(10, active().kind);
        tap(379, 91);
        tap(379, 91);
        assertEquals(Engine.member(1).getLastIndex(), Engine.root.itemCount);
    }

    @Test
    public void statusOpensTheFormationWhichSwapsMembers() {
        toField();
        Actor hero = Engine.member(0);
        menu(3);
        assertEquals(37, kind());
        // The card's value is MEMBER_KEY plus the hero's spawnId.
        assertEquals(Engine.MEMBER_KEY + hero.spawnId, Engine.root.children[2].values[1]);
        tap(320, 95);
        tick(1);
        assertEquals(1, kind());
        // Marks member 0. Two taps on the second slot swap them, and controlActor follows
        // party[0].
        tap(195, 162);
        assertEquals(0, Engine.marked);
        tap(245, 162);
        tap(245, 162);
        assertEquals(hero, Engine.member(1));
        assertEquals(hero, GameScreen.party[1]);
        assertEquals(GameScreen.party[0], GameScreen.controlActor);
    }

    @Test
    public void theShopSellsClampsTheQuantityAndBuysBack() {
        toField();
        Engine.openScreen(4);
        int gold = Engine.gold;
        int potions = Engine.countOf(0);
        tap(242, 106);
        assertEquals(32, active().kind);
        tap(325, 150);
        tap(220, 125);
        assertEquals(33, active().kind);
        // Lowering from the start leaves index 0, a quantity of 1. Raising once gives 2 potions
        // for 20 gold.
        tap(330, 165);
        assertEquals(0, Engine.slotSelection[26]);
        tap(330, 135);
        tap(280, 220);
        assertEquals(gold - 20, Engine.gold);
        assertEquals(potions + 2, Engine.countOf(0));
        tap(320, 180);
        // Each opening of the spinner starts at 1 and offers no more than the gold buys.
        Engine.gold = 25;
        tap(220, 125);
        tap(220, 125);
        assertEquals(33, active().kind);
        assertEquals(0, Engine.slotSelection[26]);
        for (int i = 0; i < 3; i++) {
            tap(330, 135);
        }
        tap(280, 220);
        assertEquals(5, Engine.gold);
        assertEquals(potions + 4, Engine.countOf(0));
        // Restores the gold before selling: one potion sold returns 5, so the total is gold - 15.
        Engine.gold = gold - 20;
        tap(320, 180);
        tap(382, 88);
        tap(382, 88);
        tap(382, 88);
        tick(1);
        assertEquals(9, kind());
        tap(356, 140);
        tap(277, 100);
        assertEquals(18, active().kind);
        assertEquals(gold - 15, Engine.gold);
        assertEquals(potions + 3, Engine.countOf(0));
    }

    @Test
    public void aSavedGameContinuesFromTheTitle() {
        toField();
        menu(5);
        tap(280, 180);
        tick(1);
        assertEquals(13, kind());
        tap(328, 131);
        // the note waits for the next tap
        tick(2);
        assertEquals(57, active().kind);
        // Slot 0 records the gold it was saved with.
        assertEquals(Engine.gold, Engine.slotInfo(0)[0]);
        int gold = Engine.gold;
        // Spoils gold, hit points, flags and the follower's place, so the checks below show the
        // loaded values.
        Engine.gold = 1;
        Engine.member(0).stats[3] = 1;
        GameScreen.storyFlags = new int[32];
        GameScreen.party[1].setPosition(600, 400);
        Engine.startGame();
        toTitle();
        tap(402, 293);
        tap(320, 295);
        assertEquals(12, active().kind);
        tap(328, 131);
        tick(20);
        assertEquals(39, kind());
        assertEquals(gold, Engine.gold);
        // stats[3] is back to stats[6] though set to 1 before the load.
        assertEquals(Engine.member(0).stats[6], Engine.member(0).stats[3]);
        // the opening script's flag is back, and the follower stands with the hero
        assertEquals(1, GameScreen.storyFlags[0]);
        assertEquals(GameScreen.controlActor.posX, GameScreen.party[1].posX);
        tick(45);
        assertFalse(Engine.uiOpen());
    }

    @Test
    public void scriptsShowMessagesAndChoices() {
        toField();
        String text = "A message long enough that it needs more than one line in the box, as the words go on and on past the edge.";
        Engine.showMessage(text);
        assertTrue(Engine.messageShowing());
        String[] lines = Engine.layout(Engine.root.mode);
        assertTrue(lines.length > 1);
        for (String line : lines) {
            // Every line fits 560 - 24 = 536 pixels.
            assertTrue(LayoutConstants.font.ch(line) <= 560 - 24);
        }
        tap(320, 300);
        assertFalse(Engine.messageShowing());
        Engine.offerChoice(new String[] {"Yes", "No"});
        assertEquals(-1, Engine.choiceResult());
        // bounds[1] + 70 is the second entry, "No", so the result is 1.
        tap(320, Engine.root.bounds[1] + 70);
        assertEquals(1, Engine.choiceResult());
        assertFalse(Engine.uiOpen());
    }

    @Test
    public void anEmptyTabShowsNothingAndTheGridScrolls() {
        toField();
        addGearRows();
        // Items 8 to 23 are 16 weapons, the 16 rows counted below.
        for (int i = 8; i < 24; i++) {
            Engine.addItem(i, 1);
        }
        menu(0);
        tap(220, 146);
        assertEquals(0, Engine.root.children[2].itemCount);
        tap(346, 140);
        assertEquals(7, active().kind);
        tap(220, 121);
        assertEquals(16, Engine.root.children[2].itemCount);
        tap(346, 140);
        for (int i = 0; i < 3; i++) {
            tap(440, 190);
        }
        UiNode grid = Engine.root.children[2];
        assertEquals(12, Engine.slotSelection[grid.slot]);
        assertEquals(1, grid.scrollOffset);
        assertEquals(20, grid.scrollHead.key);
    }

    @Test
    public void theTrainerTeachesTheLeader() {
        toField();
        Engine.openScreen(8);
        assertNull(Engine.member(0).getNode(6));
        tap(290, 96);
        tick(1);
        assertEquals(22, active().kind);
        int gold = Engine.gold;
        tap(320, 180);
        // The first skill costs 100 gold.
        assertEquals(gold - 100, Engine.gold);
        assertTrue(Engine.member(0).getNode(6) != null);
        // after the host animation, the card of what was learned until a tap
        tick(20);
        assertEquals(66, active().kind);
        assertTrue(Engine.layout(active().mode)[0].startsWith(Engine.textOf(672) + ": "));
        tap(320, 100);
        tick(2);
        assertEquals(8, active().kind);
        // Blade Storm needs Power Strike itself, not only Strike before it in the chain.
        gold = Engine.gold;
        tap(290, 157);
        tap(290, 157);
        tick(1);
        assertEquals(22, active().kind);
        tap(320, 180);
        // Without the needed skill, no gold is taken and nothing is learned.
        assertEquals(gold, Engine.gold);
        assertNull(Engine.member(0).getNode(7));
        Engine.member(0).addSkill(4, 1);
        tap(320, 180);
        // Once skill 4 is known, the same purchase takes 200 gold.
        assertEquals(gold - 200, Engine.gold);
        assertTrue(Engine.member(0).getNode(7) != null);
    }

    @Test
    public void lootQuestsAndKeyItemsShowTheirLists() {
        toField();
        // Empties list 5, so the given Hi-Potion is its only entry.
        Engine.emptyList(Engine.itemSlots[5]);
        Engine.giveItem(1, 2);
        Engine.showLoot();
        assertEquals(38, kind());
        assertEquals("Hi-Potion", Engine.layout(Engine.root.children[2].mode)[0]);
        tap(500, 296);
        tick(1);
        // Closing the loot screen empties list 5 again.
        assertNull(Engine.itemSlots[5].next);
        Engine.openScreen(3);
        tap(320, 84 + 20);
        assertEquals(3, Engine.root.children[0].scrollHead.key);
        // the status box tells which quest of how many, for a moment
        assertEquals(31, active().kind);
        assertEquals("Quests 2/2", Engine.layout(active().mode)[0]);
        // The status box lasts 21 ticks before the list takes the input back.
        tick(21);
        assertEquals(3, active().kind);
        tap(100, 100);
        tick(1);
        assertFalse(Engine.uiOpen());
        menu(4);
        assertEquals(11, kind());
        assertEquals(0, Engine.root.children[1].values[1]);
        // the new game's document shows on the Documents tab, with its text
        tap(330, 85);
        tap(330, 85);
        tick(1);
        assertEquals(14, Engine.root.children[1].values[1]);
        assertEquals("Old letter: \"Meet me by the falls.\"", Engine.layout(Engine.root.children[1].mode)[0]);
    }
}
