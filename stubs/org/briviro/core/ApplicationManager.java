/*
 * Stand-in for the J2ME runtime's ApplicationManager (the real runtime is not available here):
 * AppManager under another name; it hands on to AppManager.
 */
package org.briviro.core;

public final class ApplicationManager {
    private ApplicationManager() {
    }

    public static String getAppName() {
        return AppManager.getAppName();
    }
}
