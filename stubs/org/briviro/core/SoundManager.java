/*
 * Stand-in for the J2ME runtime's SoundManager (the real runtime is not available here). It keeps
 * the volume and the muted state; there is no audio device behind it.
 */
package org.briviro.core;

public final class SoundManager {
    private static volatile int volume = 100;
    private static volatile boolean muted;

    private SoundManager() {
    }

    public static int getVolume() {
        return volume;
    }

    public static void setVolume(int value) {
        volume = value;
    }

    public static void setMuted(boolean value) {
        muted = value;
    }
}
