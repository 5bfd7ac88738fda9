/*
 * Sends requests to /simple on the shared Jetty and checks the HTML or raw XML of the answer: page
 * lookup, post choice, titles and meta tags, CSS class choice, XSL lookup, uploads, variables, and
 * local and remote includes. The last tests call SimpleApplicationContext, Log.search and
 * RelativeResolver directly. Several tests write under src/main/webapp, java.io.tmpdir or
 * target/test-classes and delete what they made, so they share state on disk.
 */
package org.elroro.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;
import org.elroro.web.WebTestServer.Answer;
import org.junit.Test;

/** Pages of src/main/webapp served by SimpleApplicationServlet. */
public class PagesTest {

	private static String page(String query) throws Exception {
		Answer a = WebTestServer.get("/simple?" + query);
		// The query is the failure message, so a non-200 answer shows which request failed.
		assertEquals(query, 200, a.status);
		return a.body();
	}

	@Test
	public void findsPageByIdSuffixAliasAndServletPath() throws Exception {
		assertTrue(page("page=home").contains("<h1>Welcome</h1>"));
		assertTrue(page("page=news-print").contains("<h1>Today</h1>"));
		// page=start is an alias that resolves to home, and news-print is found through a suffix.
		assertTrue(page("page=start").contains("<h1>Welcome</h1>"));
		// A bare /simple with no query still gives the home page.
		Answer byPath = WebTestServer.get("/simple");
		assertTrue(byPath.body().contains("<h1>Welcome</h1>"));
		assertEquals(404, WebTestServer.get("/simple?page=missing").status);
	}

	@Test
	public void postTemplateTitleAndMetaTags() throws Exception {
		// The raw XML shows page-post page-0 by default, so post=1 chooses the second post, whose
		// title and keywords come from that post.
		String second = page("page=home&post=1");
		assertTrue(second.contains("<h1>Second</h1>"));
		assertTrue(second.contains("<title>Second post</title>"));
		assertTrue(second.contains("<meta name='description' content='elroro home page'/><meta name='keywords' content='second'/>"));
		// cf and build both select the print class, and none is used otherwise.
		assertTrue(page("page=home&cf=print").contains("<body class='print'>"));
		assertTrue(page("page=home&build=print").contains("<body class='print'>"));
		assertTrue(page("page=home").contains("<body class='none'>"));
		// A post with no title of its own falls back to the title "elroro", the value of
		// page-title-default.
		assertTrue(page("page=news&post=1").contains("<title>elroro</title>"));
	}

	@Test
	public void xslFromPageDirWithIncludeElseXslDir() throws Exception {
		// news has XSL in its own page directory that includes para.xsl, while home uses the
		// shared XSL directory.
		String news = page("page=news");
		assertTrue(news.contains("<div class='news'>"));
		assertTrue("included XSL resolved", news.contains("<p class='para'>"));
		assertTrue(page("page=home").contains("<div class='content'>"));
	}

	@Test
	public void rawXmlAndTransformedXml() throws Exception {
		// skiptransform answers the page XML itself as text/xml.
		Answer raw = WebTestServer.get("/simple?page=home&skiptransform=true");
		assertTrue(raw.con.getContentType().startsWith("text/xml"));
		assertTrue(raw.body().contains("<page-post>page-0</page-post>"));
		assertTrue(page("page=home&skip=1").contains("<doc ss='main' title='Home'>"));
		// xsl names another stylesheet and ctype sets the answer's content type.
		Answer t = WebTestServer.get("/simple?page=home&skip=1&xsl=xsl/raw.xsl&ctype=text/plain");
		assertTrue(t.con.getContentType().startsWith("text/plain"));
		assertTrue(t.body().contains("<h>Second</h>"));
		// An xsl path that leads out of the webapp still answers the page's doc.
		Answer outside = WebTestServer.get("/simple?page=home&skip=1&xsl=../../../pom.xml");
		assertTrue(outside.body().contains("<doc ss='main'"));
	}

	private static Answer upload(String name, byte[] content) throws Exception {
		// The note value holds a non-ASCII letter, to check that multipart text fields are decoded
		// as UTF-8.
		return WebTestServer.upload("/simple?page=home&post=2&skip=1", name, content, "note", "hi Zo\u00eb");
	}

	@Test
	public void uploadStoresFileUnderUniqueName() throws Exception {
		String xml = upload("up.txt", "hello".getBytes(StandardCharsets.UTF_8)).body();
		// Pulls the stored file name out of the doc element of the answer.
		String stored = xml.replaceAll("(?s).*<doc>([^<]*)</doc>.*", "$1");
		assertTrue(xml, xml.contains("<note>hi Zo\u00eb</note>"));
		assertTrue(xml.contains("<uploadfileids>doc</uploadfileids>"));
		File file = new File("src/main/webapp/app-uploads/" + stored);
		assertEquals("hello", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		String again = upload("up.txt", "x".getBytes(StandardCharsets.UTF_8)).body();
		// A second upload with the same name is stored under a different name.
		assertFalse(again.contains("<doc>" + stored + "</doc>"));
		// Both stored files are removed so app-uploads does not grow with each run.
		file.delete();
		new File("src/main/webapp/app-uploads/" + again.replaceAll("(?s).*<doc>([^<]*)</doc>.*", "$1")).delete();
	}

	@Test
	public void uploadOverMaxSizeSetsErrorAndPageAnswers() throws Exception {
		// 200000 bytes is over the upload limit. The page still answers 200 and reports
		// upload-error.
		Answer a = upload("big.bin", new byte[200000]);
		assertEquals(200, a.status);
		assertTrue(a.body().contains("<upload-error>"));
	}

	@Test
	public void dynamicTitleAndTargetVariables() throws Exception {
		String news = page("page=news");
		assertTrue(news.contains("<title>News: Today</title>"));
		assertTrue(news.contains("<body class='news'>"));
		// post=3 defines no variable, so the var-refs default class plain is used.
		assertTrue("no var: the var-refs default", page("page=news&post=3").contains("<body class='plain'>"));
	}

	@Test
	public void localAndNamedRemoteIncludes() throws Exception {
		String local = page("page=news&post=1");
		assertTrue(local.contains("<div class='included'>Welcome</div>"));

		String url = "http://localhost:8080/simple?page=home&skiptransform=true&post=1";
		// The cache file name is the MD5 hex of the full remote URL, under remoteIncludeCache in
		// java.io.tmpdir. Deleting it forces a fetch.
		File cache = new File(System.getProperty("java.io.tmpdir"), "remoteIncludeCache/" + DigestUtils.md5Hex(url) + ".xml");
		cache.delete();
		assertTrue(page("page=news&post=2").contains("<div class='included'>Second</div>"));
		assertTrue(cache.exists());

		Files.write(cache.toPath(), "<doc><page-1><heading>Cached</heading></page-1></doc>".getBytes(StandardCharsets.UTF_8));
		// A cached file still within its timeout is used as it is, even after it is rewritten.
		assertTrue("reused within timeout", page("page=news&post=2").contains("<div class='included'>Cached</div>"));
		// Setting it back 700000 ms, about 11.7 minutes, must put it past the timeout, so the next
		// request fetches again.
		cache.setLastModified(System.currentTimeMillis() - 700000);
		assertTrue("fetched again after timeout", page("page=news&post=2").contains("<div class='included'>Second</div>"));

		File disabled = new File("target/test-classes/remote-include.xml");
		// Written to target/test-classes, the test classpath, with remote-disabled set, so the
		// remote include is left out.
		Files.write(disabled.toPath(), "<remote-include remote-disabled='true'><server name='local' url='http://localhost:8080/simple'/></remote-include>".getBytes(StandardCharsets.UTF_8));
		try {
			cache.delete();
			String off = page("page=news&post=2");
			assertFalse(off.contains("class='included'"));
		} finally {
			// Removed in finally so later tests see remote includes enabled.
			disabled.delete();
		}
	}

	@Test
	public void searchLogAppendsQuery() throws Exception {
		AbstractApplicationContext ac = new org.elroro.web.impl.SimpleApplicationContext(WebTestServer.context());
		AbstractResourceContext rc = ac.getResourceContext("localhost", 8080, "/simple", "home");
		// FileHandler rotates over two generations, so the current file is search.log.0.
		File log = new File("src/main/webapp/app-logs/search.log.0");
		// nanoTime makes the query unique, so the check cannot match an entry from an earlier run.
		String query = "find " + System.nanoTime();
		org.elroro.util.Log.search(query, rc);
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("query [" + query + "]"));
	}

	@Test
	public void applicationContextCalls() throws Exception {
		org.elroro.web.impl.SimpleApplicationContext ac = new org.elroro.web.impl.SimpleApplicationContext(WebTestServer.context());
		assertEquals("elroro", ac.getConfigValue("page-title-default"));
		assertEquals("fallback", ac.getConfigValue("no-such-value", "fallback"));
		assertEquals("page.xml", ac.getConfigValueWithId("std"));
		assertEquals("print.xml", ac.getPageBuild("print"));
		// An unknown build name falls back to page.xml, the same file as std.
		assertEquals("page.xml", ac.getPageBuild("unknown"));
		assertEquals(Arrays.asList("/home", "/news"), Arrays.asList(ac.getSearchIncludes()));
		// Pages without a list of their own get only /home. An unknown page has no excludes, while
		// news has one.
		assertEquals(Arrays.asList("/home"), Arrays.asList(ac.getSearchIncludes("other")));
		assertEquals(0, ac.getSearchExcludes("other").length);
		assertEquals(1, ac.getSearchExcludes("news").length);
		assertTrue(ac.getFile("app/page.xml").contains("<content/>"));
		assertEquals("doc", ac.getDoc(ac.getAppWebDir() + "/home/home.xml").getRoot().getName());
		assertTrue(ac.getAppTopDir().endsWith("src/main/"));
		assertEquals("page-title", ac.getCssClassWithId("title"));
		assertEquals("/img/logo.png", ac.getResourceElement("logo").getString());
		assertNotNull(ac.getResourceContext("localhost", 8080, "/simple", "news"));
	}

	@Test
	public void relativeResolverUsesWebDir() throws Exception {
		AbstractApplicationContext ac = new org.elroro.web.impl.SimpleApplicationContext(WebTestServer.context());
		// Paths resolve against the web directory, so xsl/inc/para.xsl is found and a bare
		// para.xsl gives null.
		assertNotNull(new org.elroro.web.util.RelativeResolver(ac).resolve("xsl/inc/para.xsl", null));
		assertEquals(null, new org.elroro.web.util.RelativeResolver(ac).resolve("para.xsl", null));
	}
}
