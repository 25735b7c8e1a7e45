/*
 * Stand-in for the J2ME runtime's plug-in registry (the real runtime is not available here). It
 * creates the plug-ins that the device configuration (raw/device) lists, one a line as
 * "fully.qualified.Class|settings", '#' starting a comment line, and passes each its settings.
 */
package com.app.core;

import org.briviro.core.MessageDispatcher;
import org.briviro.plugin.device.MIDPDevice;
import org.briviro.plugin.feature.AbstractPaymentManager;

import java.util.ArrayList;
import java.util.List;

public final class PluginManager {
    public interface Plugin {
        void onCreate(String settings);

        String getName();

        String getDescription();

        void onPause();

        void onDestroy();
    }

    private static final List<Object> plugins = new ArrayList<Object>();

    private PluginManager() {
    }

    /**
     * Replaces the plug-ins (and the message consumers) of an earlier start by those the
     * configuration lists. A Plugin or a Payment gets onCreate(settings); a MIDPDevice becomes a
     * message consumer.
     */
    public static synchronized void loadPlugins(String deviceConfig) {
        plugins.clear();
        MessageDispatcher.clear();
        for (String line : deviceConfig.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int bar = line.indexOf('|');
            String name = (bar < 0 ? line : line.substring(0, bar)).trim();
            String settings = bar < 0 ? "" : line.substring(bar + 1);
            Object plugin;
            try {
                plugin = Class.forName(name).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
            plugins.add(plugin);
            if (plugin instanceof Plugin) {
                ((Plugin) plugin).onCreate(settings);
            } else if (plugin instanceof AbstractPaymentManager.Payment) {
                ((AbstractPaymentManager.Payment) plugin).onCreate(settings);
            } else if (plugin instanceof MIDPDevice) {
                MessageDispatcher.register((MIDPDevice) plugin);
            } else {
                throw new IllegalStateException(name + " is not a plug-in");
            }
        }
    }

    /** The loaded plug-in of the given type, or null. */
    public static synchronized <T> T get(Class<T> type) {
        for (Object plugin : plugins) {
            if (type.isInstance(plugin)) {
                return type.cast(plugin);
            }
        }
        return null;
    }

    /** The activity's pause, passed to each Plugin. */
    public static synchronized void onPause() {
        for (Object plugin : plugins) {
            if (plugin instanceof Plugin) {
                ((Plugin) plugin).onPause();
            }
        }
    }

    /** The activity's destroy, passed to each Plugin and Payment. */
    public static synchronized void onDestroy() {
        for (Object plugin : plugins) {
            if (plugin instanceof Plugin) {
                ((Plugin) plugin).onDestroy();
            } else if (plugin instanceof AbstractPaymentManager.Payment) {
                ((AbstractPaymentManager.Payment) plugin).onDestroy();
            }
        }
    }
}
