/*
 * Stand-in for the J2ME runtime's device plug-in base (the real runtime is not available here).
 * The runtime makes the device a message consumer; openConnection opens an http URL as a real
 * HTTP connection.
 */
package org.briviro.plugin.device;

import android.os.Message;

import org.briviro.core.MessageDispatcher;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public abstract class MIDPDevice implements MessageDispatcher.Consumer {

    @Override
    public boolean consume(Message msg) {
        return false;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    /** Opens the URL (mode and timeouts are the MIDP Connector's; HTTP ignores them here). */
    public com.a.a.bg.b openConnection(String url, int mode, boolean timeouts) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("not an http URL: " + url);
        }
        return new Http((HttpURLConnection) connection);
    }

    private static final class Http implements com.a.a.bg.h {
        private final HttpURLConnection c;

        Http(HttpURLConnection c) {
            this.c = c;
        }

        @Override
        public void close() {
            c.disconnect();
        }

        @Override
        public long getDate() {
            return c.getDate();
        }

        @Override
        public String getEncoding() {
            return c.getContentEncoding();
        }

        @Override
        public long getExpiration() {
            return c.getExpiration();
        }

        @Override
        public String getFile() {
            return c.getURL().getPath();
        }

        @Override
        public String getHeaderField(int n) {
            return c.getHeaderField(n);
        }

        @Override
        public String getHeaderField(String key) {
            return c.getHeaderField(key);
        }

        @Override
        public long getHeaderFieldDate(String name, long def) {
            return c.getHeaderFieldDate(name, def);
        }

        @Override
        public int getHeaderFieldInt(String name, int def) {
            return c.getHeaderFieldInt(name, def);
        }

        @Override
        public String getHeaderFieldKey(int n) {
            return c.getHeaderFieldKey(n);
        }

        @Override
        public String getHost() {
            return c.getURL().getHost();
        }

        @Override
        public long getLastModified() {
            return c.getLastModified();
        }

        @Override
        public long getLength() {
            return c.getContentLengthLong();
        }

        @Override
        public int getPort() {
            return c.getURL().getPort();
        }

        @Override
        public String getProtocol() {
            return c.getURL().getProtocol();
        }

        @Override
        public String getQuery() {
            return c.getURL().getQuery();
        }

        @Override
        public String getRef() {
            return c.getURL().getRef();
        }

        @Override
        public String getRequestMethod() {
            return c.getRequestMethod();
        }

        @Override
        public String getRequestProperty(String key) {
            return c.getRequestProperty(key);
        }

        @Override
        public int getResponseCode() throws IOException {
            return c.getResponseCode();
        }

        @Override
        public String getResponseMessage() throws IOException {
            return c.getResponseMessage();
        }

        @Override
        public String getType() {
            return c.getContentType();
        }

        @Override
        public String getURL() {
            return c.getURL().toString();
        }

        @Override
        public DataOutputStream jA() throws IOException {
            return new DataOutputStream(jB());
        }

        @Override
        public OutputStream jB() throws IOException {
            c.setDoOutput(true);
            return c.getOutputStream();
        }

        @Override
        public DataInputStream jy() throws IOException {
            return new DataInputStream(jz());
        }

        @Override
        public InputStream jz() throws IOException {
            return c.getInputStream();
        }

        @Override
        public void setRequestMethod(String method) throws IOException {
            c.setRequestMethod(method);
        }

        @Override
        public void setRequestProperty(String key, String value) {
            c.setRequestProperty(key, value);
        }
    }
}
