package org.elroro.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import electric.xml.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of ElectricUtil, StringUtil, ArrayUtils, FileUtil, IOUtils and ServletUtil. */
public class UtilitiesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void electricUtil() throws Exception {
		Element root = new electric.xml.Document("<r a='1'><x ref='1'><y ref='2'>t</y></x><y/><z></z></r>").getRoot();
		assertEquals(2, ElectricUtil.getAllElementsWithAttribute(root, "ref").length);
		assertEquals(2, ElectricUtil.getAllElementsNamed(root, "y").length);
		assertEquals("t", ElectricUtil.getFirstElementNamed(root, "y").getString());
		assertEquals("dflt", ElectricUtil.getChildValue(root, "z", "dflt"));
		Element to = new Element("to");
		to.setAttribute("a", "keep");
		ElectricUtil.copyAttributes(root, to, false);
		assertEquals("keep", to.getAttribute("a"));
		ElectricUtil.copyAttributes(root, to, true);
		assertEquals("1", to.getAttribute("a"));
		assertEquals(3, ElectricUtil.setChildren(root, to).getElements().size());
		assertEquals("b", ElectricUtil.readElement("t", "a <b>b</b> &amp; &copy;").getString("b"));
		assertEquals("a < b", ElectricUtil.readElement("t", "a < b").getString());
		assertArrayEquals(new String[] {"t", null}, ElectricUtil.childVals(new electric.xml.Document("<r><y>t</y><y/></r>").getRoot(), "y"));
	}

	@Test
	public void stringUtil() {
		assertEquals("report.1.doc", StringUtil.createUniqueFileName("report.doc"));
		assertEquals("report.3.doc", StringUtil.createUniqueFileName("report.2.doc"));
		assertEquals("report.1.noext", StringUtil.createUniqueFileName("report"));
		assertEquals("a.b.1.doc", StringUtil.createUniqueFileName("a.b.doc"));
		assertEquals("a-b-", StringUtil.append(new String[] {"a", null, "b", "c"}, 3, "-"));
		assertEquals("&lt;a&gt;", StringUtil.xmlEncode("<a>"));
		assertTrue(StringUtil.contains(new String[] {"a", "b"}, "b"));
		assertFalse(StringUtil.contains(null, "b"));
	}

	@Test
	public void arrayUtils() {
		Object[] joined = ArrayUtils.append(new String[] {"a"}, new String[] {"b", "c"}, String.class);
		assertArrayEquals(new String[] {"a", "b", "c"}, joined);
		assertEquals("a,c", ArrayUtils.commaString(new String[] {"a", null, "c"}));
		assertNull(ArrayUtils.commaString(new String[0]));
		assertArrayEquals(new String[] {"a", "c"}, ArrayUtils.removeNulls(new String[] {null, "a", null, "c"}, String.class));
		assertTrue(ArrayUtils.isEmpty(new String[] {"", null}));
		assertTrue(ArrayUtils.contains(new Object[] {1, 2}, 2));
		assertFalse(ArrayUtils.contains(new Object[] {1, 2}, null));
	}

	@Test
	public void fileUtil() throws Exception {
		File dir = tmp.newFolder("d");
		File f = new File(dir, "a.txt");
		FileUtil.writeFile(f, "line1\nline2");
		assertEquals("a.1.txt", FileUtil.generateUniqueFile(f.getPath()).getName());
		assertArrayEquals(new String[] {"line1", "line2"}, FileUtil.readFileIntoStrings(f));
		FileUtil.replaceEnd(f, 1, "X");
		assertTrue(FileUtil.readFile(f).startsWith("line1\nlineX"));
		File sub = new File(dir, "s");
		sub.mkdir();
		FileUtil.copy(f, new File(sub, "b.txt"));
		FileUtil.move(new File(sub, "b.txt"), new File(sub, "c.xml"));
		List<File> xml = new ArrayList<File>();
		FileUtil.recursiveAdd(dir, "xml", xml);
		assertEquals(Arrays.asList(new File(sub, "c.xml")), xml);
		assertEquals("/a/c", FileUtil.normalizePath("/a/b/../c/./"));
		assertEquals("a/c", FileUtil.normalizePath("a/b/../c"));
		assertEquals(new File("pom.1.xml"), FileUtil.generateUniqueFile("pom.xml"));
		FileUtil.recursiveAdd(f, "xml", xml);
		assertEquals("a plain file adds nothing", 1, xml.size());
		try {
			FileUtil.writeFile(new File("/dev/full"), "data");
			fail("the disk is full");
		} catch (java.io.IOException expected) {
		}
		try {
			FileUtil.replaceEnd(new File(dir, "none"), 1, "x");
			fail();
		} catch (java.io.IOException expected) {
		}
	}

	@Test
	public void ioUtilsSshAcknowledgements() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtils.sendSSHAck(out);
		IOUtils.waitForSSHAck(new ByteArrayInputStream(out.toByteArray()));
		String[][] answers = {{"\u0001bad thing\n", "server indicated an error: bad thing"},
				{"\u0002worse\n", "server indicated a fatal error: worse"}, {"", "No response from server"}};
		for (String[] answer : answers) {
			try {
				IOUtils.waitForSSHAck(new ByteArrayInputStream(answer[0].getBytes(StandardCharsets.ISO_8859_1)));
				fail();
			} catch (GeneralException expected) {
				assertEquals(answer[1], expected.getMessage());
			}
		}
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		IOUtils.write(text, "hello");
		assertEquals("hello", IOUtils.read(new ByteArrayInputStream(text.toByteArray())));
	}

	@Test
	public void servletUtil() {
		String[][] params = ServletUtil.parseQueryParams("http://h/p?a=1&b&a=2#top");
		assertArrayEquals(new String[] {"a", "1"}, params[0]);
		assertArrayEquals(new String[] {"b", null}, params[1]);
		assertArrayEquals(new String[] {"a", "2"}, params[2]);
		assertArrayEquals(new String[] {"#", "top"}, params[3]);
		assertEquals(0, ServletUtil.parseQueryParams(null).length);

		final Map<String, String> values = new HashMap<String, String>();
		values.put("x", "1");
		values.put("y", "");
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getRequestURI": return "/app/page";
					case "getQueryString": return values.isEmpty() ? null : "x=1";
					case "getParameter": return values.get(args[0]);
					default: return null;
					}
				});
		assertEquals("/app/page?x=1", ServletUtil.getUrl(req));
		Map<String, String> map = ServletUtil.getParamMap(req, new HashSet<String>(Arrays.asList("x", "y", "z")));
		assertEquals(1, map.size());
		assertEquals("1", map.get("x"));
		values.clear();
		assertEquals("/app/page", ServletUtil.getUrl(req));
	}

	@Test
	public void cacheUtilAcrossNamedCaches() {
		CacheUtil.put("one", "k", "v1");
		CacheUtil.put("two", "k", "v2");
		assertEquals("v1", CacheUtil.get("one", "k"));
		assertEquals("v2", CacheUtil.get("two", "k"));
		assertTrue(CacheUtil.contains("one", "k"));
		assertFalse(CacheUtil.contains("one", "other"));
		assertNull(CacheUtil.get("three", "k"));
	}

	@Test
	public void pooledThreadRunsOnPoolWithPriority() throws Exception {
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		final String[] ran = new String[1];
		PooledThread job = new PooledThread() {
			public void run() {
				ran[0] = Thread.currentThread().getName();
				done.countDown();
			}
		};
		job.queue(Thread.MIN_PRIORITY);
		assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(Thread.MIN_PRIORITY, job.getPriority());
		assertTrue(ran[0], ran[0].startsWith("pool-"));
		assertFalse(job.isAlive());
	}
}
