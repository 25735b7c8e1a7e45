import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import zalsalio.cmcc02.AppActivity;

/** Battles from an encounter on the field, played by touches on the battle screens. */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {
    /**
     * Comes from WorldTest.startField in setUp and is stopped and destroyed in tearDown.
     */
    private ActivityController<AppActivity> controller;

    @Before
    public void setUp() throws Exception {
        controller = WorldTest.startField();
    }

    @After
    public void tearDown() {
        // Static battle state outlives the test: leave no battle running for the next one.
        if (Engine.inBattle()) {
            Engine.endBattle();
        }
        controller.stop().destroy();
    }

    /**
     * Presses and releases at one point, then ticks once, so callers can read the effect of the
     * touch right away.
     */
    private static void tap(int x, int y) {
        IMARPG24.game.pointerPressed(x, y);
        IMARPG24.game.pointerReleased(x, y);
        GameScreen.tick();
    }

    /**
     * Gives -1 when no screen is open, so comparisons with screen kinds fail instead of throwing.
     */
    private static int kind() {
        return Engine.root == null ? -1 : Engine.root.kind;
    }

    /** Ticks until the pad (or the results) waits for a touch. */
    private static void waitForInput() {
        GameScreen.tick();
        // Runs while the battle is still acting or the root is neither the pad (34) nor the
        // results (41). The 200-tick cap makes a stuck battle fail the caller's assertion instead
        // of hanging.
        for (int i = 0; i < 200 && (Battle.phase == Battle.ACT || kind() != 34 && kind() != 41); i++) {
            GameScreen.tick();
            IMARPG24.game.repaint();
        }
    }

    private static void startAgainst(int group) {
        // Starts a battle against the given group without walking into an enemy.
        GameScreen.encounterGroup = group;
        GameScreen.busy = true;
        GameScreen.tick();
        waitForInput();
        assertEquals(34, kind());
    }

    /** Taps a pad button, then (for attacks) the first living enemy; the action plays out. */
    private static void command(int button) {
        tap(LayoutConstants.slotCenterXs[button], LayoutConstants.slotCenterYs[button]);
        // One more tick before the target tap.
        GameScreen.tick();
        if (button == Battle.ATTACK) {
            // Fighters 4 to 7 are the enemy side, so the first living one is the target.
            for (int i = 4; i < 8; i++) {
                if (Battle.alive(i)) {
                    tap(Battle.fighters[i].posX, Battle.fighters[i].posY);
                    break;
                }
            }
        }
        waitForInput();
    }

    @Test
    public void anEncounterIsWonByTouchesAndTheFieldComesBack() {
        Actor hero = GameScreen.controlActor;
        Actor enemy = GameScreen.actors[4];
        int gold = Engine.gold;
        // Puts the hero 40 pixels left of the enemy so the touch starts the battle within the 20
        // ticks below.
        hero.setPosition(enemy.posX - 40, enemy.posY);
        for (int i = 0; i < 20 && !Engine.inBattle(); i++) {
            GameScreen.tick();
        }
        assertTrue(Engine.inBattle());
        assertEquals(enemy, Battle.encounterActor);
        waitForInput();
        assertEquals(Battle.PICK, Battle.phase);
        // The same array, not a copy, so battle damage stays on the hero afterwards.
        assertEquals(hero.stats, Battle.fighters[0].stats);
        // Results (41) are tapped away; otherwise the hero attacks. 40 turns bound a battle that
        // never ends.
        for (int turn = 0; turn < 40 && Battle.outcome == Battle.FIGHTING; turn++) {
            if (kind() == 41) {
                tap(320, 180);
                waitForInput();
            } else {
                command(Battle.ATTACK);
            }
        }
        assertEquals(Battle.WON, Battle.outcome);
        assertEquals(41, kind());
        // The round's results list each strike: fighter | verb << 4, target, amount.
        assertTrue(Engine.root.itemCount > 0);
        assertEquals(Battle.HIT, Engine.root.values[0] >> 4);
        assertTrue(Engine.root.children[0].visible);
        assertTrue(hero.stats[3] > 0);
        // Closes the results of the won battle.
        tap(100, 340);
        GameScreen.tick();
        assertFalse(Engine.inBattle());
        assertFalse(GameScreen.busy);
        assertEquals(gold + Battle.goldWon, Engine.gold);
        assertTrue(Battle.goldWon > 0);
        // The cool-down of the enemy that started the battle restarts on the return.
        assertEquals(enemy.flags[8], enemy.flags[9]);
        assertEquals(0, enemy.flags[1]);
    }

    @Test
    public void aLostBattleFadesToTheTitle() {
        // Every member at 1 in stats[3], so guarding loses within the 10 turns below.
        for (int i = 0; i < GameScreen.partySize; i++) {
            GameScreen.party[i].stats[3] = 1;
        }
        startAgainst(2);
        for (int turn = 0; turn < 10 && Battle.outcome == Battle.FIGHTING; turn++) {
            command(Battle.GUARD);
        }
        assertEquals(Battle.LOST, Battle.outcome);
        assertEquals(41, kind());
        tap(320, 180);
        GameScreen.tick();
        assertFalse(Engine.inBattle());
        // Kind 19 holds for some ticks before the title (46) shows.
        assertEquals(19, kind());
        for (int i = 0; i < 30 && kind() == 19; i++) {
            GameScreen.tick();
        }
        assertEquals(46, kind());
    }

    @Test
    public void anItemsEffectRaisesAttackThenWearsOff() {
        Actor hero = GameScreen.controlActor;
        // High values so the hero survives the three rounds of guarding below.
        hero.stats[3] = hero.stats[6] = 999;
        GameScreen.party[1].stats[3] = GameScreen.party[1].stats[6] = 999;
        int power = Engine.countOf(2);
        startAgainst(0);
        int attack = Battle.attackOf(hero);
        command(Battle.ITEM);
        assertEquals(40, kind());
        // The grid lists the bag's items usable in battle; item 2 starts effect row 42.
        UiNode grid = Engine.root;
        int row = 0;
        while (grid.values[2 + row * 3] != 2) {
            row++;
        }
        assertEquals(power, grid.values[3 + row * 3]);
        // Row 0 gives y = 103 + 30 + 20 = 153, the same first row the skill test taps.
        tap(250, 103 + 30 + 20 + row * 40);
        assertEquals(Battle.TARGET, Battle.phase);
        GameScreen.tick();
        tap(Battle.fighters[0].posX, Battle.fighters[0].posY);
        waitForInput();
        // Row 42 adds its % of the attack through recalcStats for three rounds.
        int raised = attack + attack * GameScreen.effectTable[42][1] / 100;
        assertTrue(raised > attack);
        assertEquals(power - 1, Engine.countOf(2));
        for (int round = 0; round < 3; round++) {
            assertEquals(raised, Battle.attackOf(hero));
            while (kind() != 41) {
                command(Battle.GUARD);
            }
            tap(320, 180);
            waitForInput();
        }
        // After three rounds the bonus is gone and the effect's timer for row 42 is back at 0.
        assertEquals(attack, Battle.attackOf(hero));
        assertEquals(0, hero.timers[42]);
    }

    @Test
    public void theSkillGridComesFromWriteTurnPacketsWithCoolDowns() {
        Actor hero = GameScreen.controlActor;
        hero.stats[3] = 999;
        // The entry after the list head, so count() is one more than the grid's rows.
        LinkedNode skill = hero.skills.next;
        startAgainst(0);
        command(Battle.SKILL);
        assertEquals(40, kind());
        UiNode grid = Engine.root;
        // Two leading values (command, acting fighter), then key, count, cool-down per skill.
        assertEquals(hero.skills.count() - 1, grid.itemCount);
        assertEquals(Battle.SKILL, grid.values[0]);
        assertEquals(0, grid.values[1]);
        assertEquals(skill.key, grid.values[2]);
        assertEquals(skill.value, grid.values[3]);
        assertEquals(0, grid.values[4]);
        int foe = Battle.fighters[4].stats[3];
        // y 153 is the grid's first row.
        tap(250, 153);
        GameScreen.tick();
        tap(Battle.fighters[4].posX, Battle.fighters[4].posY);
        waitForInput();
        assertTrue(Battle.fighters[4].stats[3] < foe);
        while (kind() != 41) {
            command(Battle.GUARD);
        }
        tap(320, 180);
        waitForInput();
        command(Battle.SKILL);
        // The skill rests its cool-down (column 4) for the next round: its row does not pick.
        assertEquals(GameScreen.itemStats[skill.key][4], Engine.root.values[4]);
        tap(250, 153);
        // The phase stays LIST because the resting row cannot be picked.
        assertEquals(Battle.LIST, Battle.phase);
        // Leaves the list and returns to the pad.
        tap(500, 246);
        GameScreen.tick();
        assertEquals(34, kind());
        assertEquals(Battle.PICK, Battle.phase);
    }
}
