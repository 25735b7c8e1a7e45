/*
 * Stand-in for the J2ME runtime's message bus (the real runtime is not available here). A message
 * goes to the registered consumers in the order they registered until one consumes it.
 * MessageManager is the same bus under another name.
 */
package org.briviro.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessageDispatcher {
    public interface Consumer {
        /** Returns true when the message is consumed, so no later consumer receives it. */
        boolean consume(Message msg);
    }

    private static final List<Consumer> consumers = new CopyOnWriteArrayList<Consumer>();

    private MessageDispatcher() {
    }

    public static void register(Consumer consumer) {
        consumers.add(consumer);
    }

    /** Forgets every consumer; the runtime calls it before it loads the plug-ins again. */
    public static void clear() {
        consumers.clear();
    }

    public static Message obtainMessage(int what, Object obj) {
        return Message.obtain(null, what, obj);
    }

    /** Delivers the message now, on the calling thread; returns whether a consumer consumed it. */
    public static boolean dispatch(Message msg) {
        for (Consumer consumer : consumers) {
            if (consumer.consume(msg)) {
                return true;
            }
        }
        return false;
    }

    public static void sendSignal(int what) {
        dispatch(obtainMessage(what, null));
    }

    public static void sendEvent(int what, Object obj) {
        dispatch(obtainMessage(what, obj));
    }

    /** Delivers the message later, on the main thread. */
    public static void postEvent(final int what, final Object obj) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sendEvent(what, obj);
            }
        });
    }
}
