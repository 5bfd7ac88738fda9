/*
 * Requests the home page with different Accept-Encoding headers and checks that the reply is
 * gzip-compressed only when gzip is accepted.
 */
package org.elroro.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

import org.elroro.web.WebTestServer;
import org.elroro.web.WebTestServer.Answer;
import org.junit.Test;

public class GZIPFilterTest {

	@Test
	public void compressesWhenAccepted() throws Exception {
		Answer a = WebTestServer.get("/simple?page=home", "Accept-Encoding", "gzip");
		assertEquals(200, a.status);
		assertEquals("gzip", a.con.getHeaderField("Content-Encoding"));
		// The raw bytes are used because HttpURLConnection does not unpack gzip by itself, so the
		// test inflates them here.
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(a.bytes));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// read returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		assertTrue(out.toString("UTF-8").contains("<h1>Welcome</h1>"));
	}

	@Test
	public void plainWhenNotAccepted() throws Exception {
		// With identity there is no Content-Encoding header, and the body reads as plain text.
		Answer a = WebTestServer.get("/simple?page=home", "Accept-Encoding", "identity");
		assertNull(a.con.getHeaderField("Content-Encoding"));
		assertTrue(a.body().contains("<h1>Welcome</h1>"));
	}
}
