/*
 * Stand-in for the J2ME runtime's StatusManager (the real runtime is not available here). The
 * runtime keeps no status that a billing dialog could disturb, so there is nothing to prepare.
 */
package org.briviro.core;

public final class StatusManager {
    private StatusManager() {
    }

    public static void prepareForBilling() {
    }
}
