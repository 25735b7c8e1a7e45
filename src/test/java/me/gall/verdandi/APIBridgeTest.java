package me.gall.verdandi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** APIBridge loading the implementations in test/java/me/gall/verdandi/impl/Social.java. */
public class APIBridgeTest {
    /**
     * The APIBridge getters throw a checked exception, which rules out Supplier here.
     */
    interface Getter {
        Object get() throws APINotAvailableException;
    }

    private static String messageOf(Getter getter) {
        try {
            return "loaded " + getter.get();
        } catch (APINotAvailableException e) {
            return e.getMessage();
        }
    }

    @Test
    public void loadsAnImplementationOnceAndKeepsIt() throws APINotAvailableException {
        ISocial social = APIBridge.getSNSUtil();
        assertEquals("me.gall.verdandi.impl.Social", social.getClass().getName());
        // The second call returns the same instance, so the implementation is loaded once and
        // kept.
        assertSame(social, APIBridge.getSNSUtil());
    }

    @Test
    public void saysWhichImplementationIsMissingOrUnusable() {
        // There is one message prefix for each failure: a missing class, an interface that cannot
        // be instantiated, and a class that is not public.
        assertTrue(messageOf(APIBridge::getDeviceUtil).startsWith("me.gall.verdandi.impl.Device is not found"));
        assertTrue(messageOf(APIBridge::getGraphicsUtil).startsWith("me.gall.verdandi.impl.Graphics could not be right"));
        assertTrue(messageOf(APIBridge::getLoggerUtil).startsWith("me.gall.verdandi.impl.Logger could not be access"));
    }
}
