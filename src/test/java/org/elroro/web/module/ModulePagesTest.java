/*
 * Requests module pages and checks the navigation, print and complete-module XML, with whitespace
 * flattened as in xml(). The 404 cases cover unknown modules, unknown pages and paths that leave
 * the modules directory. ModuleName and ModuleCntl are also tested directly on the files under
 * src/main/webapp/modules. moduleWithoutTitle writes its own module md-8 and removes it in
 * finally.
 */
package org.elroro.web.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elroro.util.FileUtil;
import org.elroro.web.WebTestServer;
import org.elroro.web.WebTestServer.Answer;
import org.junit.Test;

/** The module pages of src/main/webapp/modules, over HTTP. */
public class ModulePagesTest {

	/**
	 * The query is the assertion message, so a failing status names the request that caused it.
	 */
	private static String xml(String query) throws Exception {
		Answer a = WebTestServer.get("/simple?page=module&skip=1&" + query);
		assertEquals(query, 200, a.status);
		return a.body().replaceAll(">\\s+<", "><").replaceAll("\\s+", " ");
	}

	@Test
	public void moduleNavigationPageAndTools() throws Exception {
		// The mod reference is module-chapter-section-page, as moduleNameParts shows: 1-2-1-0 is
		// section 1 of chapter 2 of module 1, so that chapter and section are marked selected.
		String x = xml("mod=1-2-1-0");
		assertTrue(x, x.contains("<mod-title>Module One</mod-title><mod-img-sub>img/md-1-sub.png</mod-img-sub>"));
		assertTrue(x.contains("<item ref='1-1-0-0'><title>Introduction</title></item>"));
		assertTrue(x.contains("<item-selected ref='1-2-0-0'><title>Methods</title><section-selected ref='1-2-1-0'><title>Design</title></section-selected></item-selected>"));
		assertTrue("bottom nav from the control file", x.contains("<col-center><h>Design</h><bottomnav><next ref='1-2-1-1'>Design detail</next></bottomnav></col-center>"));
		assertTrue(x.contains("<col-right><tools>"));
		assertTrue("title and the document's stylesheet set on the post", x.contains("<page-0 ss='module' title='Design'>"));

		String top = xml("mod=1");
		assertTrue(top.contains("<mod-img>img/md-1.png</mod-img>"));

		// The title joins three resource kinds as "a, b and c" in an order the test doesn't fix,
		// so it checks the shape and each name separately.
		String intro = xml("mod=1-1-0-0");
		Matcher m = Pattern.compile("<incl-resources title='([^']*)'>").matcher(intro);
		assertTrue(m.find());
		String title = m.group(1);
		assertTrue(title, title.matches("\\w+, \\w+ and \\w+") && title.contains("Tables") && title.contains("Figures") && title.contains("Charts"));
		assertTrue(intro.contains("<rsc id='1-t1' no='1' maintitle='Tables' ref='1-t1'>Table one</rsc>"));
	}

	@Test
	public void printPageInlinesResourcesAndDropsNav() throws Exception {
		// post=1 is the print view: resources are inlined, a resource without a file is kept as it
		// is, and the navigation columns are dropped.
		String x = xml("mod=1-1-0-0&post=1");
		assertTrue(x.contains("<module><col-center ref='1-1-0-0'>"));
		assertTrue(x.contains("<rsc><row><cell>1</cell>"));
		assertTrue("a resource without a file stays", x.contains("<incl-resource id='1-f2'"));
		assertFalse(x.contains("bottomnav"));
		assertFalse(x.contains("col-left"));
	}

	@Test
	public void completeModuleNumbersReferences() throws Exception {
		// post=2 prints the whole module. References are numbered across pages: Jones keeps 2 on
		// the second page, Brown takes 3, and the index lists the references by their new numbers.
		String x = xml("mod=1&post=2");
		assertTrue("chapter order", x.matches(".*<h>Methods</h>.*<h>Design</h>.*<h>Design detail</h>.*<h>Index of references</h>.*"));
		assertTrue(x.contains("Smith <ref no='1'/> and Jones <ref no='2'/>"));
		assertTrue(x.contains("<references file='1-refs'><ref no='1'>Smith, A. (2001) First paper.</ref><ref no='2'>Jones"));
		assertTrue(x.contains("Jones <ref no='2'/> again, then Brown <ref no='3'/>"));
		assertTrue(x.contains("<references file='1-refs'><ref no='2'>Jones, B. (2003) Second paper.</ref><ref no='3'>Brown"));
		assertTrue("index renumbered", x.contains("<references index='true'><ref no='3'/><ref no='1'/></references>"));
		assertFalse("noprint page left out", x.contains("<h>Quiz</h>"));
	}

	@Test
	public void unknownModuleOrPathOutsideIs404() throws Exception {
		// An unknown module, an unknown page, a ../ path and the skip=1 form of the first case all
		// give 404.
		assertEquals(404, WebTestServer.get("/simple?page=module&mod=9").status);
		assertEquals(404, WebTestServer.get("/simple?page=module&mod=1-9-0-0").status);
		assertEquals(404, WebTestServer.get("/simple?page=module&mod=../../x").status);
		assertEquals(404, WebTestServer.get("/simple?page=module&skip=1&mod=9").status);
	}

	@Test
	public void moduleWithoutTitle() throws Exception {
		// The control file of md-8 gives a chapter but no module title, and the page must still
		// render.
		File dir = new File("src/main/webapp/modules/md-8");
		dir.mkdirs();
		try {
			Files.write(new File(dir, "md-8-cntl.xml").toPath(), "<module-cntl><chapter ref='8-1-0-0'><title>Only</title></chapter></module-cntl>".getBytes(StandardCharsets.UTF_8));
			Files.write(new File(dir, "md-8-1-0-0.xml").toPath(), "<mpage><h>Only page</h></mpage>".getBytes(StandardCharsets.UTF_8));
			String x = xml("mod=8-1-0-0");
			assertTrue(x, x.contains("<h>Only page</h>"));
		} finally {
			FileUtil.delete(dir);
		}
	}

	@Test
	public void moduleNameParts() {
		// "md-1-2-3-a" splits into module 1, chapter 2, section 3 and page a. "1" has no chapter
		// and an empty name no module, and both give null.
		ModuleName n = new ModuleName("md-1-2-3-a");
		assertEquals("1", n.getModuleNumber());
		assertEquals("2", n.getChapterNumber());
		assertEquals("3", n.getSectionNumber());
		assertEquals("a", n.getPageNumber());
		assertNull(new ModuleName("1").getChapterNumber());
		assertNull(new ModuleName("").getNumber(ModuleName.MODULE_NO));
	}

	@Test
	public void controlFileValidityAndRefs() {
		String dir = "src/main/webapp/modules";
		// Module 1 is valid. Page 1-7-0-0 does not exist in it, and module 2 is not valid.
		assertTrue(new ModuleCntl(dir, "1").isValid());
		assertFalse(new ModuleCntl(dir, "1-7-0-0").isValid());
		assertFalse(new ModuleCntl(dir, "2").isValid());
		// References come back in control-file order, with sections right after their chapter.
		assertArrayEquals(new String[] {"1-1-0-0", "1-2-0-0", "1-2-1-0", "1-2-1-1", "1-3-0-0", "1-4-0-0"},
				new ModuleCntl(dir, "1").getAllRefs());
	}
}
