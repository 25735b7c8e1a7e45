package org.briviro.plugin.device;

import android.os.Message;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

public final class ModMIDPDevice extends MIDPDevice {

	private int responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
	private boolean answered;
	
	@Override
	public boolean consume(Message msg) {
		boolean consumed = true;
		if ( msg.what == 61698 ) { // billing succeeded
			this.responseCode = HttpURLConnection.HTTP_OK;
			synchronized( this ) {
				this.answered = true;
				this.notifyAll();
			}
		} else if ( msg.what == 61699 ){ // billing failed
			this.responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			synchronized ( this ){
				this.answered = true;
				this.notifyAll();
			}
		} else{
			consumed = super.consume(msg);
		}
		return consumed;
	};
	
	@Override
	public com.a.a.bg.b openConnection(final String url, final int mode,
			final boolean timeouts) throws IOException {
		Log.d(getName(), "Connector open " + url + ".");
		String aUrl = url.trim();
		com.a.a.bg.b con = null;
		if (aUrl.startsWith(
				"http://10.0.0.172/bizcontrol/OrderSingleGame")) {
			con = new FakeHttpConnection(aUrl, mode, timeouts);
		} else {
			con = super.openConnection(aUrl, mode, timeouts);
		}
		return con;
	}

	private final class FakeHttpConnection implements
			com.a.a.bg.h {

		private URL url;
		private String requestMethod = "GET";
		private HashMap<String, String> requestProperties;

		public FakeHttpConnection(String url, int mode, boolean timeouts) {
			try {
				this.url = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			this.requestProperties = new HashMap<String, String>();
		}

		@Override
		public void close() {

		}

		@Override
		public long getDate() {
			return new Date().getTime();
		}

		@Override
		public String getEncoding() {
			return "utf-8";
		}

		@Override
		public long getExpiration() {
			return 0;
		}

		@Override
		public String getFile() {
			return this.url.getFile();
		}

		@Override
		public String getHeaderField(int n) {
			return "";
		}

		@Override
		public String getHeaderField(String key) {
			return "";
		}

		@Override
		public long getHeaderFieldDate(String name, long def) {
			return 0;
		}

		@Override
		public int getHeaderFieldInt(String name, int def) {
			return 0;
		}

		@Override
		public String getHeaderFieldKey(int n) {
			return "";
		}

		@Override
		public String getHost() {
			return this.url.getHost();
		}

		@Override
		public long getLastModified() {
			return 0;
		}

		@Override
		public long getLength() {
			return this.responseBody ==null ? 60 : this.responseBody.length;
		}

		@Override
		public int getPort() {
			return this.url.getPort();
		}

		@Override
		public String getProtocol() {
			return this.url.getProtocol();
		}

		@Override
		public String getQuery() {
			return this.url.getQuery();
		}

		@Override
		public String getRef() {
			return this.url.getRef();
		}

		@Override
		public String getRequestMethod() {
			return this.requestMethod;
		}

		@Override
		public String getRequestProperty(String key) {
			return this.requestProperties.containsKey(key) ? this.requestProperties
					.get(key) : "";
		}

		private byte[] responseBody;

		@Override
		public int getResponseCode() {

			// Start the billing and wait until it reports success or failure.
			ModMIDPDevice.this.answered = false;
			org.briviro.core.MessageDispatcher.sendSignal(15391744);

			synchronized ( ModMIDPDevice.this ) {
				try {
					while (!ModMIDPDevice.this.answered) ModMIDPDevice.this.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			this.responseBody = buildResponseBody();

			return ModMIDPDevice.this.responseCode;
		}

		private byte[] buildResponseBody(){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			try {
				dos.writeChar('\r');
				dos.write(("hRet="+( responseCode == HttpURLConnection.HTTP_OK ? 0 : 1 )).getBytes("UTF8"));
				dos.writeChar('\r');
				dos.write(("status="+( responseCode == HttpURLConnection.HTTP_OK ? 1300 : 0 )).getBytes("UTF8"));
				
				dos.flush();
				dos.close();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return baos.toByteArray();
		}
		
		@Override
		public String getResponseMessage() {
			return new String( this.responseBody );
		}

		@Override
		public String getType() {
			return null;
		}

		@Override
		public String getURL() {
			return this.url.getPath();
		}

		@Override
		public DataOutputStream jA() {
			return new DataOutputStream(jB());
		}

		@Override
		public OutputStream jB() {
			return new ByteArrayOutputStream();
		}

		@Override
		public DataInputStream jy() {
			return new DataInputStream(jz());
		}

		@Override
		public InputStream jz() {
			return new ByteArrayInputStream(responseBody);
		}

		@Override
		public void setRequestMethod(String method) {
			this.requestMethod  = method;
		}

		@Override
		public void setRequestProperty(String key, String value) {
			this.requestProperties.put(key, value);
		}
	}
}
