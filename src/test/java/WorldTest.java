import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import zalsalio.cmcc02.AppActivity;

/** The field: touch movement with walls, followers, encounters, item lists and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class WorldTest {
    /**
     * Starts the app as its host does, lets the game thread load the world, then stops the thread
     * and runs the ticks here; a fresh world, with the title screen dismissed.
     */
    static ActivityController<AppActivity> startField() throws Exception {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // The game thread sets loop only once the activity's setup has started it, so this polls
        // until it exists.
        while (IMARPG24.game.loop == null) {
            Thread.sleep(5);
        }
        Thread loop = IMARPG24.game.loop;
        // Pausing ends the game thread and join waits for it, so every tick below runs on this
        // thread alone and the positions repeat from run to run.
        controller.pause();
        loop.join();
        GameScreen.loadWorld();
        Engine.newGameData();
        GameScreen.pauseShown = false;
        Engine.actionQueue[0] = -1;
        if (Engine.root != null) {
            Engine.close(Engine.root);
        }
        // The asserted positions and the encounter group depend on this fixed seed.
        GameScreen.random.setSeed(1);
        Engine.setSound(true);
        return controller;
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            GameScreen.tick();
        }
    }

    @Before
    public void setUp() throws Exception {
        startField();
    }

    @Test
    public void touchWalksTheHeroUntilAWallAndTheFollowerFollows() {
        Actor hero = GameScreen.controlActor;
        Actor ally = GameScreen.party[1];
        assertEquals(88, hero.posX);
        // Screen coordinates are world coordinates minus the camera, so this press lands 100 px
        // left of the hero.
        IMARPG24.game.pointerPressed(hero.posX - GameScreen.cameraX - 100, hero.posY - GameScreen.cameraY);
        GameScreen.tick();
        // One tick is one 6 px step: 88 becomes 82.
        assertEquals(82, hero.posX);
        assertEquals(7, hero.animState);
        ticks(20);
        // The wall column 0 ends at x 15; the 16 px box (centred) stops with its left edge on 16.
        assertEquals(24, hero.posX);
        assertEquals(88, hero.posY);
        // The follower trails the hero and ends at 52 when the hero has stopped at 24.
        assertEquals(52, ally.posX);
        IMARPG24.game.pointerReleased(0, 0);
        GameScreen.tick();
        assertEquals(-1, GameScreen.cursorDir);
        assertEquals(3, hero.animState);
        IMARPG24.game.repaint();
        // A finger held still 40 px to the right: the hero stops within a step of it, idle.
        int x = hero.posX - GameScreen.cameraX + 40;
        int y = hero.posY - GameScreen.cameraY;
        IMARPG24.game.pointerPressed(x, y);
        for (int i = 0; i < 20; i++) {
            IMARPG24.game.pointerDragged(x, y);
            GameScreen.tick();
        }
        assertEquals(60, hero.posX);
        assertEquals(1, hero.animState);
        // Dragging 30 px further moves the target ahead, so the hero steps again: 60 becomes 66.
        IMARPG24.game.pointerDragged(x + 30, y);
        GameScreen.tick();
        assertEquals(66, hero.posX);
    }

    @Test
    public void thePauseHoldsTheGameAndTheTapThatEndsItGoesNoFurther() {
        Engine.toast("+1");
        GameScreen.pauseShown = true;
        ticks(5);
        // After five paused ticks the toast still reads a lifetime of 30.
        assertEquals(30, Engine.root.lifetime);
        // the menu button's tap only ends the pause; the next one opens the menu
        ScriptTest.tap(606, 22);
        ticks(1);
        assertFalse(GameScreen.pauseShown);
        assertEquals(64, Engine.root.kind);
        ScriptTest.tap(606, 22);
        ticks(1);
        assertEquals(2, Engine.root.kind);
    }

    @Test
    public void aBlockedMoveSlidesAroundTheCorner() {
        Actor hero = GameScreen.controlActor;
        // Under the house's bottom-right corner (tiles up to x 463, y 239), the box 456..472 wide.
        hero.setPosition(464, 248);
        GameScreen.cursorDir = 0;
        GameScreen.tick();
        // At 470 the box spans 462..478 and still meets the house edge at 463, so the up move
        // keeps sliding right.
        assertEquals(470, hero.posX);
        assertEquals(248, hero.posY);
        GameScreen.tick();
        assertEquals(476, hero.posX);
        // At 476 the box spans 468..484 and clears the corner, so the up move goes through: y 248
        // becomes 242.
        GameScreen.tick();
        assertEquals(476, hero.posX);
        assertEquals(242, hero.posY);
        assertEquals(0, GameScreen.slideDirection(100, 100, 16, 16, 0));
    }

    @Test
    public void theMapEdgeStopsAMoveThatIgnoresTiles() {
        Actor hero = GameScreen.controlActor;
        assertTrue(GameScreen.isOutOfBounds(-1, -1));
        assertFalse(GameScreen.isOutOfBounds(0, 0));
        assertTrue(GameScreen.isOutOfBounds(GameScreen.mapWidth * 16, 5));
        // With flags[15] set the move skips the tiles and only the map edge at x 0 limits it. A 6
        // px step left from 12 ends at 9, and stepped stays 0.
        hero.flags[15] = 1;
        hero.setPosition(12, 100);
        hero.moveWithCollision(3, 6, true, true);
        assertEquals(9, hero.posX);
        assertEquals(0, hero.stepped);
    }

    @Test
    public void aChasingEnemyStartsTheBattleAndCoolsDownAfterIt() {
        Actor hero = GameScreen.controlActor;
        Actor enemy = GameScreen.actors[4];
        // Far from the hero, the enemy wanders on: new spots for as long as the field runs.
        Set<Integer> spots = new HashSet<Integer>();
        for (int i = 0; i < 40; i++) {
            ticks(10);
            // This key stays unique while posY is below 1000.
            spots.add(enemy.posX * 1000 + enemy.posY);
        }
        assertTrue(spots.size() > 20);
        // The hero is placed 40 px to the enemy's left so that the chase begins.
        hero.setPosition(enemy.posX - 40, enemy.posY);
        // The loop is capped at 20 ticks, so a chase that never ends the field fails the assert
        // below.
        for (int i = 0; i < 20 && !GameScreen.busy; i++) {
            GameScreen.tick();
        }
        assertTrue(GameScreen.busy);
        assertTrue(Engine.inBattle());
        assertTrue(GameScreen.encounterGroup == 0 || GameScreen.encounterGroup == 1);
        assertEquals(0, enemy.flags[1]);
        Engine.endBattle();
        assertFalse(GameScreen.busy);
        // The hero moves back to the start, away from the enemy, while the cooldown runs.
        hero.setPosition(88, 88);
        ticks(10);
        // After ten ticks flags[9] is at most 50 and flags[1] is still 0. It turns back to 1 only
        // after fifty more ticks.
        assertTrue(enemy.flags[9] <= 50);
        assertEquals(0, enemy.flags[1]);
        ticks(50);
        assertEquals(1, enemy.flags[1]);
    }

    @Test
    public void itemsMergeIntoTheListsAndLeaveAtZero() {
        Actor hero = GameScreen.controlActor;
        hero.addSkill(3, 2);
        assertEquals(3, hero.getNode(3).value);
        assertEquals(3, hero.altSkills.findByKey(7).value);
        // Adding -3 to a count of 3 reaches zero, which removes the key from both lists.
        hero.addSkill(3, -3);
        assertNull(hero.getNode(3));
        assertNull(hero.altSkills.findByKey(7));
        assertEquals(1, GameScreen.evaluateCompare(4, 1, 4));
        assertEquals(7, GameScreen.evaluateCompare(4, 0, 7));
        // the anchor's own key at zero: the head stays out of the pool
        LinkedNode head = Engine.anchor();
        LinkedNode.addOrMerge(head, -1, 0, 0, 0, 0);
        assertNotSame(head, LinkedNode.obtain());
    }

    @Test
    public void directionsAndOverlaps() {
        // The larger axis wins and y grows downward: 0 is up, 1 right, 2 down, 3 left, and -1 is
        // the same point.
        assertEquals(0, GameScreen.directionTo(10, 10, 12, 0));
        assertEquals(1, GameScreen.directionTo(10, 10, 30, 12));
        assertEquals(2, GameScreen.directionTo(10, 10, 10, 11));
        assertEquals(3, GameScreen.directionTo(10, 10, 0, 10));
        assertEquals(-1, GameScreen.directionTo(10, 10, 10, 10));
        // The edges are exclusive, so rectangles that only touch at x 10 do not overlap.
        assertFalse(GameScreen.rectsOverlap(0, 0, 10, 10, 10, 0, 10, 10));
        assertTrue(GameScreen.rectsOverlap(0, 0, 10, 10, 9, 9, 10, 10));
    }
}
