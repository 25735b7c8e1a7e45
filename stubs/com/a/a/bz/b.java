/*
 * Stand-in for the J2ME runtime's plug-in settings parser (obfuscated name kept). Settings are
 * KEY=VALUE pairs separated by ';', as a raw/device line gives them after '|'.
 */
package com.a.a.bz;

import java.util.HashMap;
import java.util.Map;

public final class b {
    private final Map<String, String> values = new HashMap<String, String>();

    public b(String content) {
        for (String pair : content.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }

    /** The value of the key, or null. */
    public String dE(String key) {
        return values.get(key);
    }
}
