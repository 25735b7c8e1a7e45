/*
 * Stand-in for the J2ME runtime's MIDP HttpConnection (obfuscated name kept). jA, jB, jy and jz
 * are openDataOutputStream, openOutputStream, openDataInputStream and openInputStream.
 */
package com.a.a.bg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface h extends b {
    long getDate() throws IOException;

    String getEncoding();

    long getExpiration() throws IOException;

    String getFile();

    String getHeaderField(int n) throws IOException;

    String getHeaderField(String key) throws IOException;

    long getHeaderFieldDate(String name, long def) throws IOException;

    int getHeaderFieldInt(String name, int def) throws IOException;

    String getHeaderFieldKey(int n) throws IOException;

    String getHost();

    long getLastModified() throws IOException;

    long getLength();

    int getPort();

    String getProtocol();

    String getQuery();

    String getRef();

    String getRequestMethod();

    String getRequestProperty(String key);

    int getResponseCode() throws IOException;

    String getResponseMessage() throws IOException;

    String getType();

    String getURL();

    DataOutputStream jA() throws IOException;

    OutputStream jB() throws IOException;

    DataInputStream jy() throws IOException;

    InputStream jz() throws IOException;

    void setRequestMethod(String method) throws IOException;

    void setRequestProperty(String key, String value) throws IOException;
}
