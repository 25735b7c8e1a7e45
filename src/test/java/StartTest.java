import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.a.a.bi.j;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import zalsalio.cmcc02.AppActivity;
import zalsalio.cmcc02.CmgameApplication;

/** The app starts from its manifest, the runtime runs the MIDlet, and the lifecycle reaches it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsTheMidletAndPaintsFrames() throws Exception {
        // setup() runs create, start and resume.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(RuntimeEnvironment.getApplication() instanceof CmgameApplication);
        assertSame(controller.get().midlet, IMARPG24.instance);
        assertSame(IMARPG24.game, j.a(IMARPG24.instance).getCurrent());
        int frames = IMARPG24.game.frames;
        // Frames rise only if the game loop runs on its own thread while the test sleeps.
        Thread.sleep(500);
        assertTrue(IMARPG24.game.frames > frames);
        controller.pause().stop().destroy();
    }

    @Test
    public void pauseAndFinishReachTheMidlet() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // Cleared first so only the pause below can set it.
        GameScreen.wasPaused = false;
        controller.pause();
        assertTrue(GameScreen.wasPaused);
        assertTrue(IMARPG24.instance.paused);
        controller.resume();
        assertFalse(IMARPG24.instance.paused);
        // finish() marks the activity as finishing before the lifecycle runs down to destroy.
        controller.get().finish();
        controller.pause().stop().destroy();
        assertTrue(IMARPG24.instance.destroyed);
    }
}
