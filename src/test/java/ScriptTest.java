import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.briviro.core.SoundManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Event scripts from their triggers, run by the field loop until the root task reports done. */
@RunWith(RobolectricTestRunner.class)
public class ScriptTest {
    /** The entry play() picks from a script's menu. */
    static int pick;

    @Before
    public void setUp() throws Exception {
        WorldTest.startField();
        // Resets the pick, so each test starts by choosing the first menu entry.
        pick = 0;
    }

    static void tap(int x, int y) {
        IMARPG24.game.pointerPressed(x, y);
        IMARPG24.game.pointerReleased(x, y);
    }

    /** Ticks until the script ends; the player taps each message away and picks entry pick of a menu. */
    static int play() {
        int ticks = 0;
        // The 600-tick cap makes a script that never ends fail the assertion below instead of
        // hanging.
        for (; ticks < 600 && GameScreen.scriptRunning(); ticks++) {
            GameScreen.tick();
            if (Engine.messageShowing()) {
                tap(320, 300);
            } else if (Engine.root != null && Engine.root.kind == 26) {
                int[] box = Engine.root.bounds;
                // Centre of entry pick. For example, box top 200, pick 1 and font height 20 give
                // 200 + 35 + 30 + 10 = 275.
                tap(box[0] + box[2] / 2, box[1] + 35 + pick * 30 + LayoutConstants.fontHeight / 2);
            }
        }
        assertFalse(GameScreen.scriptRunning());
        return ticks;
    }

    /**
     * The node takes the kind, then id, frame and param. Each extra value is appended as a further
     * param, in order.
     */
    static ActionNode task(int kind, int id, int frame, int param, int... params) {
        ActionNode node = ActionNode.obtain();
        node.reset(kind, 0);
        node.setParams(id, frame, param, 0, 0);
        for (int value : params) {
            node.addParam(value);
        }
        return node;
    }

    @Test
    public void theNewGameScriptRunsEveryKind() {
        Engine.openScreen(35);
        GameScreen.tick();
        // The new game loaded the world afresh.
        Actor hero = GameScreen.controlActor;
        assertTrue(GameScreen.scriptRunning());
        play();
        // kinds 11, 16 through the sound service: the music plays on, every sound (one under the check) ended
        assertEquals(1, SoundManager.playing(true));
        assertEquals(-1, SoundManager.playing(false));
        assertEquals(5, GameScreen.messagesShown);
        // kinds 1, 3, 14: the double appeared, took the hero's state and walked its path
        Actor double_ = GameScreen.actors[6];
        assertEquals(264, double_.posX);
        assertEquals(136, double_.posY);
        assertSame(hero.stats, double_.stats);
        assertEquals(74, double_.timers.length);
        // kinds 5, 6, 10: the hero went to its mark under an effect that played out; the field moves again
        assertEquals(120, hero.posX);
        assertTrue(hero.effect.finished);
        assertFalse(GameScreen.fieldPaused);
        // kinds 8, 12, 13: a flag set, the first choice taken, and the items it gives
        assertEquals(1, GameScreen.storyFlags[0]);
        assertEquals(0, GameScreen.storyFlags[1]);
        assertEquals(5, Engine.countOf(0));
        // kind 9 drove the field menu's selection and handed the pointer back
        assertEquals(1, Engine.slotSelection[9]);
        assertEquals(0, UiNode.inputMode);
        assertNull(GameScreen.scriptScreen);
    }

    @Test
    public void touchingAnNpcRunsItsScriptWhileInputIsHeldAndOpensItsShop() {
        Actor hero = GameScreen.controlActor;
        // Screen coordinates are world minus camera. The press is held, not released, so the hero
        // keeps walking right.
        IMARPG24.game.pointerPressed(hero.posX - GameScreen.cameraX + 100, hero.posY - GameScreen.cameraY);
        for (int i = 0; i < 40 && !GameScreen.scriptRunning(); i++) {
            GameScreen.tick();
        }
        assertTrue(GameScreen.scriptRunning());
        assertEquals(184, hero.posX);
        for (int i = 0; i < 20 && !Engine.messageShowing(); i++) {
            GameScreen.tick();
        }
        // lifting the walking finger is no tap on the message that opened meanwhile
        IMARPG24.game.pointerReleased(320, 300);
        GameScreen.tick();
        assertTrue(Engine.messageShowing());
        assertEquals(1, GameScreen.messagesShown);
        // A press during the script does not move the hero; posX stays 184.
        IMARPG24.game.pointerPressed(hero.posX - GameScreen.cameraX - 100, hero.posY - GameScreen.cameraY);
        GameScreen.tick();
        assertEquals(184, hero.posX);
        play();
        assertEquals(1, GameScreen.storyFlags[2]);
        assertEquals(4, Engine.countOf(0));
        assertEquals(2, GameScreen.messagesShown);
        // the menu's first entry left the shop open: a potion bought (vendor, buy, cell, confirm)
        assertEquals(4, Engine.root.kind);
        int gold = Engine.gold;
        // Each tap is followed by a tick so the next screen is open before the next tap.
        for (int[] at : new int[][] {{242, 106}, {325, 150}, {220, 125}, {280, 220}}) {
            tap(at[0], at[1]);
            GameScreen.tick();
        }
        // One potion costs 10 gold.
        assertEquals(gold - 10, Engine.gold);
        assertEquals(5, Engine.countOf(0));
        // the second talk skips the gift, and its last entry leaves
        pick = 3;
        GameScreen.startScript(1);
        play();
        assertEquals(5, Engine.countOf(0));
        assertEquals(3, GameScreen.messagesShown);
        assertFalse(Engine.uiOpen());
        IMARPG24.game.pointerPressed(hero.posX - GameScreen.cameraX - 100, hero.posY - GameScreen.cameraY);
        GameScreen.tick();
        // With the script over, the held press moves the hero again, from 184 to 178 in one tick.
        assertEquals(178, hero.posX);
    }

    @Test
    public void theChestGivesItsTonicOnceUnderItsEffectAndSound() {
        Actor hero = GameScreen.controlActor;
        int tonics = Engine.countOf(2);
        // Pressed 100 pixels below the hero, toward the chest.
        IMARPG24.game.pointerPressed(hero.posX - GameScreen.cameraX, hero.posY - GameScreen.cameraY + 100);
        for (int i = 0; i < 60 && !GameScreen.scriptRunning(); i++) {
            GameScreen.tick();
        }
        play();
        Actor chest = GameScreen.actors[3];
        assertTrue(chest.effect.finished);
        assertEquals(0, chest.flags[10]);
        // Only the chest took the effect.
        assertNull(GameScreen.actors[4].effect);
        assertEquals(-1, SoundManager.playing(false));
        assertEquals(tonics + 1, Engine.countOf(2));
        // Running the chest's script again gives nothing more.
        GameScreen.startScript(2);
        play();
        assertEquals(tonics + 1, Engine.countOf(2));
        assertEquals(1, GameScreen.messagesShown);
    }

    @Test
    public void kindOneRunsItsChildrenThenChildOneAgain() {
        // A group (kind 1) holding a wait (kind 7, param 3) and a sound (kind 11, id 4).
        ActionNode group = task(1, -1, 0, 0);
        ActionNode wait = task(7, 0, 0, 3);
        ActionNode beep = task(11, 4, 1, 0);
        group.addChild(wait);
        group.addChild(beep);
        GameScreen.script = group;
        // Ticks until the wait reaches state 3; the group is still on its first child and no sound
        // plays yet.
        while (wait.state != 3) {
            GameScreen.tick();
        }
        assertEquals(0, group.phase);
        assertEquals(-1, SoundManager.playing(false));
        // The next tick moves the group to its second child, which starts sound 4.
        GameScreen.tick();
        assertEquals(1, group.phase);
        assertEquals(4, SoundManager.playing(false));
        play();
        assertEquals(-1, SoundManager.playing(false));
    }

    @Test
    public void uiCommandsDriveAScreensSelection() {
        // scripted mode 2, jump to 4, reset to 0, cancel: it closes though frame 1 would keep it
        GameScreen.script = task(9, 2, 1, 0, 5, 2, 1, 4, 4, 0, 3, 0);
        // Two ticks open screen kind 2 before the mode command applies.
        GameScreen.tick();
        GameScreen.tick();
        assertEquals(2, Engine.root.kind);
        GameScreen.tick();
        assertEquals(2, UiNode.inputMode);
        GameScreen.tick();
        assertEquals(4, Engine.slotSelection[9]);
        GameScreen.tick();
        assertEquals(0, Engine.slotSelection[9]);
        play();
        assertEquals(0, UiNode.inputMode);
        assertNull(Engine.root);
        // After script 4 the cancel request is cleared.
        GameScreen.startScript(4);
        play();
        assertFalse(UiNode.cancelRequested);
    }
}
