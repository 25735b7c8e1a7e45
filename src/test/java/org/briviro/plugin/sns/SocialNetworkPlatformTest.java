package org.briviro.plugin.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.app.core.PluginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.briviro.core.MessageDispatcher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zalsalio.cmcc02.AppActivity;
import zalsalio.cmcc02.R;

/** SocialNetworkPlatform through a subclass that the runtime loads as a plug-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialNetworkPlatformTest {
    /**
     * The plug-in is built by PluginManager, so its hooks can only reach a static log.
     */
    static final List<Object> log = new ArrayList<Object>();

    /** A platform that logs what reaches its hooks. */
    public static class Platform extends SocialNetworkPlatform {
        protected void launch(int mode) { log.add("launch " + mode); }
        protected void update() { log.add("update"); }
        protected void updateBilling(Billing billing) { log.add(billing); }
        protected void updateAchievement(Achievement achievement) { log.add(achievement); }
        protected void updateScore(Score score) { log.add(score); }
        protected void handleChallenge(Challenge challenge) { log.add(challenge); }
        protected void handleData(Data data) { log.add(data); }
        protected void handleSettings(Settings settings) { log.add(settings); }
        protected void init() { log.add("init"); }
        public String getDescription() { return "test platform"; }
        public void onDestroy() { }
        public void onPause() { }
        public String getName() { return "Platform"; }
        public String getPaymentName() { return getName(); }
        public void pay() { }
    }

    private static Platform load(String settings) {
        log.clear();
        // "$" names the nested class, and the settings follow "|".
        PluginManager.loadPlugins("org.briviro.plugin.sns.SocialNetworkPlatformTest$Platform|" + settings);
        return PluginManager.get(Platform.class);
    }

    private static boolean send(int what, Object obj) {
        return MessageDispatcher.dispatch(MessageDispatcher.obtainMessage(what, obj));
    }

    @Test
    public void firstStartInitsOnce() {
        load("");
        // Sending the first-start signal twice still calls init once.
        MessageDispatcher.sendSignal(47618);
        MessageDispatcher.sendSignal(47618);
        assertEquals(Arrays.asList("init"), log);
    }

    @Test
    public void launchPassesItsModeAndAutoScoreSendsElapsedTime() throws InterruptedException {
        load("");
        assertTrue(send(SocialNetworkPlatform.MSG_SOCIAL_PLATFORM_LAUNCH, SocialNetworkPlatform.LEADERBOARDS));
        // A null mode launches with -1.
        send(SocialNetworkPlatform.MSG_SOCIAL_PLATFORM_LAUNCH, null);
        assertEquals(Arrays.asList("launch 2", "launch -1"), log);
        load("AUTOSCORE=10");
        // At least 60 ms pass, so with AUTOSCORE=10 the elapsed-time score is at least 6.
        Thread.sleep(60);
        send(SocialNetworkPlatform.MSG_SOCIAL_PLATFORM_LAUNCH, null);
        Score score = (Score) log.get(1);
        assertEquals(1, score.id);
        assertTrue(score.score >= 6);
    }

    @Test
    public void updatePayloadsReachTheirHooks() {
        load("");
        Challenge.StateListener listener = (state, challenge) -> { };
        Challenge challenge = new Challenge();
        challenge.setListener(listener);
        List<Object> payloads = Arrays.asList(new Score(), new Achievement(), new Billing(), new Data(),
                new Settings(), challenge);
        for (Object payload : payloads) {
            assertTrue(send(SocialNetworkPlatform.MSG_SOCIAL_PLATFORM_UPDATE, payload));
        }
        assertEquals(payloads, log);
        log.clear();
        // Of these two sends only one reaches a hook, and that hook is update().
        send(SocialNetworkPlatform.MSG_SOCIAL_PLATFORM_UPDATE, new Challenge());
        send(SocialNetworkPlatform.MSG_SOCIAL_PLATFORM_UPDATE, null);
        assertEquals(Arrays.asList("update"), log);
        // The request builds an active challenge with the given listener and passes it to
        // handleChallenge, as entry 1 after "update".
        send(SocialNetworkPlatform.MSG_SOCIAL_REQUEST_CHALLENGE, listener);
        Challenge requested = (Challenge) log.get(1);
        assertTrue(requested.active);
        assertSame(listener, requested.getListener());
        assertFalse(send(12345, null));
    }

    @Test
    public void billingResultsGoOutThenReachTheListener() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Platform platform = load("");
        // This handler records each message's what and any String[] payload. It returns false so
        // it consumes nothing.
        MessageDispatcher.register(msg -> {
            log.add(msg.what);
            if (msg.obj instanceof String[]) {
                log.addAll(Arrays.asList((String[]) msg.obj));
            }
            return false;
        });
        Billing billing = new Billing();
        billing.setListener(new Billing.Listener() {
            public void onSuccess(Billing b) { log.add("onSuccess"); }
            public void onFail(Billing b) { log.add("onFail"); }
            public void onChange(Billing b) { log.add("onChange"); }
        });
        platform.billingSucceeded(billing);
        platform.billingFailed(billing);
        platform.billingChanged(billing);
        String app = activity.getString(R.string.app_name);
        // Success and failure each send their own message, then 47904 with the result and app
        // name, then reach the listener. A change reaches only the listener.
        assertEquals(Arrays.asList(61698, 47904, "BillingSuccess", app, "onSuccess",
                61699, 47904, "BillingFail", app, "onFail", "onChange"), log);
        activity.quit();
    }
}
