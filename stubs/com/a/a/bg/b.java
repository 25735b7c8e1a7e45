/* Stand-in for the J2ME runtime's GCF Connection (obfuscated name kept). */
package com.a.a.bg;

import java.io.IOException;

public interface b {
    void close() throws IOException;
}
