/*
 * Tests AuthFilter, which checks HTTP Basic credentials with an LDAP bind. It is run through
 * WebTestServer's /members against the in-memory LDAP server on port 10389. It is also run on its
 * own Jetty server pointed at a port where no LDAP answers, in which case the filter lets requests
 * through.
 */
package org.elroro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.elroro.web.WebTestServer;
import org.elroro.web.WebTestServer.Answer;
import org.junit.Test;

/** web.xml's AuthFilter on /members against the in-memory LDAP server. */
public class AuthFilterTest {

	/**
	 * Encodes user:pass in Base64, taking the bytes from the platform's default charset because
	 * getBytes is given none.
	 */
	private static String basic(String user, String pass) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes());
	}

	@Test
	public void basicLoginAgainstLdap() throws Exception {
		Answer none = WebTestServer.get("/members");
		assertEquals(401, none.status);
		assertTrue(none.con.getHeaderField("WWW-Authenticate").startsWith("Basic realm="));
		assertEquals(401, WebTestServer.get("/members", "Authorization", basic("ann", "wrong")).status);
		// An empty password is refused like a wrong one, not passed on as an anonymous bind.
		assertEquals(401, WebTestServer.get("/members", "Authorization", basic("ann", "")).status);

		Answer ok = WebTestServer.get("/members", "Authorization", basic("ann", "annpass"));
		assertEquals(200, ok.status);
		assertTrue(ok.body().contains("<h1>Welcome</h1>"));
		// Keeps only the name=value part of the cookie; the later request sends it with no
		// Authorization header.
		String session = ok.con.getHeaderField("Set-Cookie").split(";")[0];
		assertEquals("session keeps the user", 200, WebTestServer.get("/members", "Cookie", session).status);
		// No open connection to the LDAP port may remain after the binds.
		assertEquals("each bind's connection closed", 0, OpenFiles.connectionsTo(10389));
	}

	public static class Ok extends HttpServlet {
		private static final long serialVersionUID = 1L;

		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
			resp.getWriter().print("ok");
		}
	}

	@Test
	public void refusedFirstBindDisablesFilter() throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// The connector's default port 0 lets Jetty choose a free port, which is read back with
		// getLocalPort.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		FilterHolder filter = context.addFilter(AuthFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// Nothing listens on port 1, so the filter's first bind is refused.
		filter.setInitParameter("url", "ldap://127.0.0.1:1");
		filter.setInitParameter("dn", "uid=?,ou=people,dc=example,dc=com");
		context.addServlet(new ServletHolder(new Ok()), "/*");
		server.setHandler(context);
		server.start();
		try {
			HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + connector.getLocalPort() + "/x").openConnection();
			// A refused first bind disables the filter, so the request reaches the servlet without
			// credentials.
			assertEquals(200, con.getResponseCode());
		} finally {
			server.stop();
		}
	}
}
