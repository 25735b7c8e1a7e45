/*
 * Stand-in for the J2ME runtime's ConfigParser (the real runtime is not available here): a
 * plug-in's settings; Config is com.a.a.bz.b under another name and hands on to it.
 */
package com.app.core;

import com.a.a.bz.b;

public final class ConfigParser {
    private ConfigParser() {
    }

    public static final class Config {
        private final b settings;

        public Config(String content) {
            settings = new b(content);
        }

        /** The value of the key, or null. */
        public String getValue(String key) {
            return settings.dE(key);
        }
    }
}
