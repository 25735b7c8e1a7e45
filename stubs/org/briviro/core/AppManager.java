/*
 * Stand-in for the J2ME runtime's AppManager (the real runtime is not available here): the running
 * activity and its MIDlet, as BriviroActivity.instance holds them.
 */
package org.briviro.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.Timer;

public final class AppManager {
    private static Timer timer;

    private AppManager() {
    }

    public static BriviroActivity getActivity() {
        return BriviroActivity.instance;
    }

    /** A handler of the main thread. */
    public static Handler getHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public static synchronized Timer getTimer() {
        if (timer == null) {
            timer = new Timer("AppManager", true);
        }
        return timer;
    }

    public static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** Pauses the MIDlet. */
    public static void pause() {
        getActivity().pauseMidlet();
    }

    /** Resumes the MIDlet. */
    public static void resume() {
        getActivity().resumeMidlet();
    }

    /** Resumes the game after a dialog: the MIDlet is resumed. */
    public static void resumeGame() {
        resume();
    }

    /** Ends the MIDlet and the activity. */
    public static void quit() {
        getActivity().quit();
    }

    /** Shows a toast on the main thread. */
    public static void showToast(final String text, final int duration) {
        final BriviroActivity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, duration).show();
            }
        });
    }

    public static String getAppName() {
        BriviroActivity activity = getActivity();
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    /** The device's user id (its Android id). */
    public static String getUserId() {
        return Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
