/*
 * Stand-in for the operator billing SDK's GameInterface (the SDK is not available here). It never
 * pays: doBilling reports result 2 (failed) unless a test sets another answer with
 * setTestResult; its exit dialog stays open until a test answers it with answerExit. It records
 * its calls in `calls` for tests.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GameInterface {
    public interface IPayCallback {
        /** resultCode: 1 paid, 2 failed, 3 cancelled by the user. */
        void onResult(int resultCode, String billingIndex, Object obj);
    }

    public interface GameExitCallback {
        void onConfirmExit();

        void onCancelExit();
    }

    /** The calls made so far, e.g. "doBilling true false 001 cp". For tests. */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();
    private static volatile int testResult = 2;
    private static volatile boolean testMusicEnabled = true;
    private static volatile GameExitCallback openExitDialog;

    private GameInterface() {
    }

    public static void initializeApp(Activity activity) {
        calls.add("initializeApp");
    }

    public static void doBilling(Context context, boolean useSms, boolean repeat, String index, String cpParam,
            IPayCallback callback) {
        calls.add("doBilling " + useSms + " " + repeat + " " + index + " " + cpParam);
        callback.onResult(testResult, index, null);
    }

    /** Opens the exit dialog; it stays open until answerExit. */
    public static void exit(Context context, GameExitCallback callback) {
        calls.add("exit");
        openExitDialog = callback;
    }

    public static void viewMoreGames(Context context) {
        calls.add("viewMoreGames");
    }

    public static boolean isMusicEnabled() {
        return testMusicEnabled;
    }

    /** For tests only: the result the next billings report (2 unless a test sets it). */
    public static void setTestResult(int resultCode) {
        testResult = resultCode;
    }

    /** For tests only: what isMusicEnabled answers (true unless a test sets it). */
    public static void setTestMusicEnabled(boolean enabled) {
        testMusicEnabled = enabled;
    }

    /** For tests only: the player answers the open exit dialog. */
    public static void answerExit(boolean confirm) {
        GameExitCallback callback = openExitDialog;
        openExitDialog = null;
        if (confirm) {
            callback.onConfirmExit();
        } else {
            callback.onCancelExit();
        }
    }
}
