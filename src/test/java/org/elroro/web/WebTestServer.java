package org.elroro.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Serves src/main/webapp in a real Jetty on a free loopback port, once per test JVM, the way
 * <code>mvn jetty:run</code> does.
 */
public final class WebTestServer {
	private static Server server;
	private static int port;

	private WebTestServer() {
	}

	public static synchronized String url(String path) throws Exception {
		if (server == null) {
			server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setHost("127.0.0.1");
			server.addConnector(connector);
			WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
			webapp.setParentLoaderPriority(true);
			server.setHandler(webapp);
			server.start();
			port = connector.getLocalPort();
		}
		return "http://127.0.0.1:" + port + path;
	}

	/** Answer of one request: status, headers through the connection, and the body as text. */
	public static class Answer {
		public int status;
		public HttpURLConnection con;
		public byte[] bytes;

		public String body() {
			return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	public static Answer get(String path, String... headers) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url(path)).openConnection();
		for (int i = 0; i + 1 < headers.length; i += 2) {
			con.setRequestProperty(headers[i], headers[i + 1]);
		}
		return read(con);
	}

	public static Answer read(HttpURLConnection con) throws IOException {
		Answer a = new Answer();
		a.con = con;
		a.status = con.getResponseCode();
		InputStream in = a.status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
		}
		a.bytes = out.toByteArray();
		return a;
	}
}
