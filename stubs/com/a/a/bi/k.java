/* Stand-in for the J2ME runtime's MIDP Displayable (obfuscated name kept). */
package com.a.a.bi;

public abstract class k {
}
