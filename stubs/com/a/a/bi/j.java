/* Stand-in for the J2ME runtime's MIDP Display (obfuscated name kept): a(midlet) gives the
 * Display of a MIDlet, a(k) shows a Displayable. */
package com.a.a.bi;

import java.util.WeakHashMap;

import javax.microedition.midlet.MIDlet;

public final class j {
    private static final WeakHashMap<MIDlet, j> displays = new WeakHashMap<MIDlet, j>();
    private volatile k current;

    public static synchronized j a(MIDlet midlet) {
        j display = displays.get(midlet);
        if (display == null) {
            display = new j();
            displays.put(midlet, display);
        }
        return display;
    }

    public void a(k displayable) {
        current = displayable;
    }

    public k getCurrent() {
        return current;
    }
}
