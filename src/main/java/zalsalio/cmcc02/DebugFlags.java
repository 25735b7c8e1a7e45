package zalsalio.cmcc02;

/** Debugging flags */
public final class DebugFlags {
	public static final boolean DEBUG = false;
}
