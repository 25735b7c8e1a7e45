/*
 * Stand-in for the J2ME runtime's MIDlet (the real runtime is not available here). Names follow
 * the runtime: a() start, a(boolean) destroy, b() pause, mv() notifyDestroyed, mw() notifyPaused.
 */
package javax.microedition.midlet;

public abstract class MIDlet {
    /**
     * What the runtime does when the MIDlet says it has ended (finish its activity); set by the
     * runtime right after construction. Only java.* types here: test sandboxes share javax.* classes.
     */
    public Runnable onDestroyed;
    public boolean paused;
    public boolean destroyed;

    public abstract void a();

    public abstract void a(boolean unconditional);

    public abstract void b();

    /** notifyDestroyed: the MIDlet has ended, so the runtime ends its activity. */
    public final void mv() {
        destroyed = true;
        if (onDestroyed != null) {
            onDestroyed.run();
        }
    }

    /** notifyPaused: the MIDlet has entered the paused state. */
    public final void mw() {
        paused = true;
    }
}
