package org.briviro.plugin.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.cmgame.billing.api.GameInterface;

import com.a.a.bu.h;
import com.app.core.PluginManager;

import java.time.Duration;

import org.briviro.core.MessageDispatcher;
import org.briviro.core.SoundManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zalsalio.cmcc02.AppActivity;

/** CMBilling as the runtime loads it from raw/device and sends it messages. */
@RunWith(RobolectricTestRunner.class)
public class CMBillingTest {
    private AppActivity started;

    /**
     * The calls are cleared before setup, so initializeApp is always the first recorded call.
     */
    private AppActivity start() {
        GameInterface.calls.clear();
        return started = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** The game sends a text message; the runtime hands it to the plug-ins. */
    private static boolean sms(String address, String text) {
        // Message 15391744 carries the address and text. The return value tells whether a plug-in
        // consumed it.
        boolean consumed = MessageDispatcher.dispatch(MessageDispatcher.obtainMessage(15391744, new h(address, text)));
        idle();
        return consumed;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastCall() {
        return GameInterface.calls.get(GameInterface.calls.size() - 1);
    }

    @After
    public void tearDown() {
        // Every test calls start(). This resets the billing result and music flag so the next test
        // begins from the defaults.
        started.quit();
        GameInterface.setTestResult(2);
        GameInterface.setTestMusicEnabled(true);
    }

    @Test
    public void smsBillsItsIndexOnceAndQuitsWhenUnpaid() {
        AppActivity activity = start();
        // Only the address 10658 is handled; any other address is not consumed.
        assertFalse(sms("sms://+8613800138000", "true:::false:::002"));
        h order = new h("10658", "false:::true:::002");
        // Without idling the looper the billing answer is still pending, and the midlet stays
        // paused meanwhile.
        assertTrue(MessageDispatcher.dispatch(MessageDispatcher.obtainMessage(15391744, order)));
        assertTrue(activity.midlet.paused);
        assertTrue(sms("10658", "false:::true:::002"));
        // The two sends of one text bill only once. The text's fields "false:::true:::002" reach
        // doBilling in order; cp0001 comes from raw/device.
        assertEquals("[initializeApp, doBilling false true 002 cp0001]", GameInterface.calls.toString());
        assertEquals("计费失败", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // An unpaid result quits, but only after a delay of at most 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badSmsContentKeepsTheSettingsOfRawDevice() {
        start();
        // Text without the ":::" fields falls back to the raw/device settings: true, false, 001.
        assertTrue(sms("10658", "hello"));
        assertEquals("doBilling true false 001 cp0001", lastCall());
    }

    @Test
    public void paidIndexIsStoredAndNotBilledAgain() {
        // The result is set before start so the first billing already succeeds.
        GameInterface.setTestResult(1);
        AppActivity activity = start();
        sms("10658", "true:::false:::002");
        assertFalse(activity.midlet.paused);
        assertTrue(activity.getPreferences(0).getAll().toString().contains("_002=true"));
        GameInterface.calls.clear();
        assertTrue(sms("10658", "true:::false:::002"));
        assertTrue(GameInterface.calls.isEmpty());
        assertEquals("该计费点已经激活", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failureWithoutActivationTrackingResumes() {
        AppActivity activity = start();
        // The plug-in is reloaded with only FEE=true; an unpaid result then resumes the game
        // instead of quitting.
        PluginManager.loadPlugins("org.briviro.plugin.feature.CMBilling|FEE=true");
        sms("10658", "true:::false:::002");
        assertEquals("计费失败", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(activity.isFinishing());
        assertFalse(activity.midlet.paused);
    }

    @Test
    public void feeFalseTurnsBillingOff() {
        start();
        PluginManager.loadPlugins("org.briviro.plugin.feature.CMBilling|FEE=false");
        AbstractPaymentManager manager = new AbstractPaymentManager() { };
        // Event 61697 hands the manager to the plug-ins. With FEE=false none registers and SMS are
        // not consumed.
        MessageDispatcher.sendEvent(61697, manager);
        assertFalse(sms("10658", "true:::false:::002"));
        assertEquals("[initializeApp]", GameInterface.calls.toString());
        assertTrue(manager.payments.isEmpty());
    }

    @Test
    public void paymentRegistersWithTheManager() {
        start();
        AbstractPaymentManager manager = new AbstractPaymentManager() { };
        MessageDispatcher.sendEvent(61697, manager);
        assertEquals("CMBilling", manager.payments.get(0).getPaymentName());
    }

    @Test
    public void backOpensExitDialogThatCancelResumesAndConfirmQuits() {
        AppActivity activity = start();
        // Back pauses the midlet and opens the exit dialog; cancel resumes and confirm quits.
        activity.onBackPressed();
        assertTrue(activity.midlet.paused);
        idle();
        GameInterface.answerExit(false);
        assertFalse(activity.midlet.paused);
        MessageDispatcher.sendSignal(44036);
        idle();
        assertFalse(activity.isFinishing());
        GameInterface.answerExit(true);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreGamesSkipsExitDialogForSkipDelay() throws InterruptedException {
        AppActivity activity = start();
        // After this signal, back shows more games instead of the exit dialog until the delay
        // ends.
        MessageDispatcher.sendSignal(-2023686143);
        activity.onBackPressed();
        idle();
        assertEquals("[initializeApp, viewMoreGames]", GameInterface.calls.toString());
        assertFalse(activity.isFinishing());
        // 1.3 s is past the skip delay, so back calls exit again.
        Thread.sleep(1300);
        activity.onBackPressed();
        idle();
        assertEquals("exit", lastCall());
        MessageDispatcher.sendEvent(40969, Boolean.TRUE);
        assertFalse(activity.midlet.paused);
    }

    @Test
    public void startMutesForASecondWhenMusicIsOff() throws InterruptedException {
        GameInterface.setTestMusicEnabled(false);
        SoundManager.setVolume(80);
        start();
        // With music off the volume reads -2 for about a second, then 80 again.
        assertEquals(-2, SoundManager.getVolume());
        Thread.sleep(1300);
        assertEquals(80, SoundManager.getVolume());
    }
}
