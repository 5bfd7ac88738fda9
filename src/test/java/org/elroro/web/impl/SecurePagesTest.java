/*
 * Logs in to the secure servlet over HTTP, keeping the session cookie in a field between calls.
 * JUnit 4 builds a new instance for each test method, so each test starts logged out. Other tests
 * call ResourceDocument, SecurityRequest and DefaultApplicationContext directly on the server's
 * context.
 */
package org.elroro.web.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;

import org.elroro.web.SecurityRequest;
import org.elroro.web.WebTestServer;
import org.elroro.web.WebTestServer.Answer;
import org.junit.Test;

/** Secured pages of DefaultApplicationServlet, logging in through ExampleSecurity. */
public class SecurePagesTest {
	/**
	 * Null until the server first sends Set-Cookie; it is then sent on every later call of the
	 * same test.
	 */
	private String cookie;

	/**
	 * Sends a GET when post is null and a POST otherwise, then keeps any new cookie. For example,
	 * "JSESSIONID=abc; Path=/secure" keeps only "JSESSIONID=abc".
	 */
	private Answer call(String query, String post) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(WebTestServer.url("/secure" + query)).openConnection();
		if (cookie != null) {
			con.setRequestProperty("Cookie", cookie);
		}
		if (post != null) {
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(post.getBytes(StandardCharsets.UTF_8));
			}
		}
		Answer a = WebTestServer.read(con);
		String set = con.getHeaderField("Set-Cookie");
		if (set != null) {
			cookie = set.split(";")[0];
		}
		return a;
	}

	private Answer login(String user, String pass) throws Exception {
		// The credentials go into the body without URL encoding, so an empty user or password
		// reaches the server as an empty field.
		return call("", "page=login&login-type=form&pgid=admin&user=" + user + "&pass=" + pass);
	}

	@Test
	public void loginThenSecuredPageThenLogout() throws Exception {
		String first = call("?page=admin", null).body();
		assertTrue(first.contains("<h1>Please log in</h1>"));
		String page = login("alice@example.com", "wonderland").body();
		assertTrue(page, page.contains("<h1>Members area</h1>"));
		assertTrue(page.contains("<p class='user'>alice</p><p class='group'>member</p>"));
		assertTrue(call("?page=admin", null).body().contains("<h1>Members area</h1>"));
		// Alice is only in group member, and the reports page needs a group she lacks, so the
		// answer is 401 even though she is logged in.
		assertEquals("groups lack sec-gp", 401, call("?page=reports", null).status);

		assertTrue(call("?page=logout", null).body().contains("You are logged out"));
		assertTrue(call("?page=admin", null).body().contains("<h1>Please log in</h1>"));
	}

	@Test
	public void failedLoginsGiveTheirReasons() throws Exception {
		// Asking for reports first makes the successful login below return that page rather than a
		// default one.
		call("?page=reports", null);
		assertTrue(login("alice@example.com", "bad").body().contains("<p class='reason'>Invalid Password</p>"));
		assertTrue(login("", "x").body().contains("<p class='reason'>No email entered</p>"));
		assertTrue(login("alice@example.com", "").body().contains("<p class='reason'>No password entered</p>"));
		assertTrue(login("carol@example.com", "gone").body().contains("<p class='reason'>Email account not found in the database</p>"));
		assertTrue(login("dave@example.com", "guest").body().contains("<p class='reason'>Not permitted for assigned group level access</p>"));
		String reports = login("bob@example.com", "builder").body();
		assertTrue("the page first asked for", reports.contains("<h1>Reports for managers</h1>"));
		assertFalse(reports.contains("reason"));
	}

	@Test
	public void documentGroups() {
		org.elroro.web.ResourceDocument doc = new org.elroro.web.ResourceDocument(
				new DefaultApplicationContext(contextOrFail()).getResourceContext("localhost", 8080, "/secure", "reports"));
		// Reports admits a user who has manager among the groups; member alone or no groups at all
		// is refused.
		assertTrue(doc.allowUserGroup(new String[] {"member", "manager"}));
		assertFalse(doc.allowUserGroup(new String[] {"member"}));
		assertFalse(doc.allowUserGroup(null));
	}

	@Test
	public void reasonsAndSecuredDirs() throws Exception {
		SecurityRequest srq = new SecurityRequest();
		srq.authorized = true;
		// Setting a reason code clears authorized and prefixes the text, as "System Error: boom".
		// An unknown code such as 99 is still stored.
		srq.setReasonForCode(SecurityRequest.REASON_SYSTEM_ERROR, "boom");
		assertFalse(srq.authorized);
		assertEquals("System Error: boom", srq.reason);
		srq.setReasonForCode(99);
		assertEquals(99, srq.reason_no);
		assertArrayEquals(new String[] {"secure", "secure"}, new DefaultApplicationContext(WebTestServer.context()).getSecuredDirs());
	}

	@Test
	public void openConnectionByDsid() throws Exception {
		try (Connection con = new DefaultApplicationContext(WebTestServer.context()).openConnection("auth-ds");
				ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM users")) {
			rs.next();
			// The users table of the auth-ds data source holds four rows.
			assertEquals(4, rs.getInt(1));
		}
	}

	/**
	 * Wraps the checked exception in an AssertionError so the context can be fetched inside an
	 * expression in a test that declares no exceptions.
	 */
	private static javax.servlet.ServletContext contextOrFail() {
		try {
			return WebTestServer.context();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
