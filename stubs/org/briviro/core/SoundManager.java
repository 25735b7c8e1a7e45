/*
 * Stand-in for the J2ME runtime's SoundManager (the real runtime is not available here). It keeps
 * the volume and the muted state; there is no audio device behind it, so it keeps track of what
 * plays: one looping track (music) and one sound.
 */
package org.briviro.core;

public final class SoundManager {
    private static volatile int volume = 100;
    private static volatile boolean muted;
    private static volatile int track = -1;
    private static volatile int sound = -1;

    private SoundManager() {
    }

    public static int getVolume() {
        return volume;
    }

    public static void setVolume(int value) {
        volume = value;
    }

    /** Muting stops what plays; nothing starts while muted. */
    public static void setMuted(boolean value) {
        muted = value;
        if (value) {
            track = -1;
            sound = -1;
        }
    }

    /** Plays id in place of the track (loop) or the sound. */
    public static void play(int id, boolean loop) {
        if (!muted) {
            if (loop) {
                track = id;
            } else {
                sound = id;
            }
        }
    }

    public static void stop(boolean loop) {
        if (loop) {
            track = -1;
        } else {
            sound = -1;
        }
    }

    /** The track (loop) or the sound that plays, -1 for none. */
    public static int playing(boolean loop) {
        return loop ? track : sound;
    }
}
