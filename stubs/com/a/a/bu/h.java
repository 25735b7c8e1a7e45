/*
 * Stand-in for the J2ME runtime's WMA TextMessage (obfuscated name kept): the text message a
 * MIDlet sends, which the runtime passes to the plug-ins as message 15391744.
 */
package com.a.a.bu;

public final class h {
    private final String address;
    private final String text;

    public h(String address, String text) {
        this.address = address;
        this.text = text;
    }

    public String getAddress() {
        return address;
    }

    /** getPayloadText: the message's text. */
    public String ok() {
        return text;
    }
}
