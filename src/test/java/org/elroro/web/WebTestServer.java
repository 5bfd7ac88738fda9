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
 * Serves src/main/webapp in a real Jetty on port 8080, once per test JVM, the way
 * <code>mvn jetty:run</code> does.
 */
public final class WebTestServer {
	private static Server server;
	private static WebAppContext webapp;
	/** The SMTP server of mail/MailSession (localhost:3025), started with the webapp. */
	public static com.icegreen.greenmail.util.GreenMail mail;
	/** The port of <code>mvn jetty:run</code>, which remote-include.xml names too. */
	private static final int port = 8080;

	private WebTestServer() {
	}

	public static synchronized String url(String path) throws Exception {
		if (server == null) {
			server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setPort(port);
			server.addConnector(connector);
			webapp = new WebAppContext("src/main/webapp", "/");
			webapp.setParentLoaderPriority(true);
			// As jetty:run: WEB-INF/jetty-env.xml binds the JNDI names.
			webapp.setConfigurations(new org.eclipse.jetty.webapp.Configuration[] {
					new org.eclipse.jetty.webapp.WebInfConfiguration(), new org.eclipse.jetty.webapp.WebXmlConfiguration(),
					new org.eclipse.jetty.webapp.MetaInfConfiguration(), new org.eclipse.jetty.plus.webapp.EnvConfiguration(),
					new org.eclipse.jetty.plus.webapp.PlusConfiguration(), new org.eclipse.jetty.webapp.JettyWebXmlConfiguration() });
			startLdap();
			mail = new com.icegreen.greenmail.util.GreenMail(new com.icegreen.greenmail.util.ServerSetup(3025, "127.0.0.1", "smtp"));
			mail.start();
			server.setHandler(webapp);
			server.start();
		}
		return "http://localhost:" + port + path;
	}

	/**
	 * The directory that web.xml's AuthFilter binds to: an in-memory LDAP server on
	 * localhost:10389 with the user uid=ann (password annpass) under ou=people,dc=example,dc=com.
	 */
	private static void startLdap() throws Exception {
		com.unboundid.ldap.listener.InMemoryDirectoryServerConfig config =
				new com.unboundid.ldap.listener.InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(com.unboundid.ldap.listener.InMemoryListenerConfig.createLDAPConfig("ldap", 10389));
		com.unboundid.ldap.listener.InMemoryDirectoryServer ldap = new com.unboundid.ldap.listener.InMemoryDirectoryServer(config);
		ldap.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: people");
		ldap.add("dn: uid=ann,ou=people,dc=example,dc=com", "objectClass: top", "objectClass: inetOrgPerson",
				"uid: ann", "cn: Ann", "sn: Example", "userPassword: annpass");
		ldap.startListening();
	}

	/** The servlet context of the served webapp, as its servlets get it. */
	public static javax.servlet.ServletContext context() throws Exception {
		url("/");
		return webapp.getServletContext();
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

	/** A multipart POST: the text fields (name, value, ...) then the file in field "doc". */
	public static Answer upload(String path, String fileName, byte[] content, String... fields) throws Exception {
		String boundary = "----b" + System.nanoTime();
		HttpURLConnection con = (HttpURLConnection) new URL(url(path)).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		StringBuilder head = new StringBuilder();
		for (int i = 0; i + 1 < fields.length; i += 2) {
			head.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n");
		}
		head.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		try (java.io.OutputStream out = con.getOutputStream()) {
			out.write(head.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
			out.write(content);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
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
