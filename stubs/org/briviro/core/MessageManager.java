/*
 * Stand-in for the J2ME runtime's MessageManager (the real runtime is not available here): the
 * message bus under another name. It hands everything on to MessageDispatcher.
 */
package org.briviro.core;

import java.util.HashMap;
import java.util.Map;

public final class MessageManager {
    public interface MessageConsumer extends MessageDispatcher.Consumer {
    }

    /** Message names by id, as plug-ins register them. */
    private static final Map<Integer, String> names = new HashMap<Integer, String>();

    private MessageManager() {
    }

    public static synchronized void registerMessage(int what, String name) {
        names.put(what, name);
    }

    public static void registerConsumer(MessageConsumer consumer) {
        MessageDispatcher.register(consumer);
    }

    public static void sendMessage(int what, Object obj) {
        MessageDispatcher.sendEvent(what, obj);
    }
}
