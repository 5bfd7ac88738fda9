/*
 * Requests the JournalScanAccess calls through /simple with page=journal and checks their XML: all
 * articles, counts by category, one category, one article, an article with its commentary and
 * related articles, and a category view. The last test checks that pmid or pid values reaching
 * outside the scan directory load nothing, and that the same article renders as HTML without
 * skip=1.
 */
package org.elroro.jscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.elroro.web.WebTestServer;
import org.junit.Test;

/** The JournalScanAccess pages of src/main/webapp/p90-js over what JScanUpdate published. */
public class JournalPagesTest {

	/**
	 * Same shape as in the editor tests: status 200 is expected and whitespace between tags is
	 * removed.
	 */
	private static String xml(String query) throws Exception {
		WebTestServer.Answer a = WebTestServer.get("/simple?skip=1&" + query);
		assertEquals(200, a.status);
		return a.body().replaceAll(">\\s+<", "><");
	}

	@Test
	public void allArticlesAndByCategory() throws Exception {
		String all = xml("page=journal&post=0");
		assertTrue(all.contains("<getAllArticles count='3'>"));
		assertTrue(all.contains("<js-authors><js-author>Dr. Ann Editor</js-author></js-authors></article>"));
		String cats = xml("page=journal&post=1");
		assertTrue(cats.contains("<getAllWebArticles count='5'>"));
		assertTrue(cats.contains("<cat id='drugs' pid='1' cat-title='Drugs' count='2'>"));
		assertTrue(cats.contains("<cat id='clinics' pid='1' cat-title='Clinics' count='1'>"));
	}

	@Test
	public void oneCategoryByCatidOrPagePrefix() throws Exception {
		assertTrue(xml("page=journal&post=2&catid=care").contains("<articles cat-title='Care' cat-id='care' count='1'>"));
		// With no catid, the category comes from the page name before -list, here drugs.
		assertTrue(xml("page=drugs-list&post=2").contains("<articles cat-title='Drugs' cat-id='drugs' count='2'>"));
		assertTrue(xml("page=journal&post=2&catid=none").contains("<articles count='0'/>"));
	}

	@Test
	public void articleWithCommentaryAndSeeOthers() throws Exception {
		String one = xml("page=journal&post=3&pmid=1002");
		assertTrue(one.contains("<getWebArticle count='1'><article id='1002' js-date='2009-06-01' co='co-1'>"));
		String com = xml("page=journal&post=4&pmid=1001");
		assertTrue(com.contains("<getWebArticleCommentary count='1'><article id='1001'"));
		assertTrue(com.contains("<summary>Beta blockers after a heart attack save lives.</summary>"));
		assertTrue(com.contains("<commentary>Both papers point the same way for prevention.</commentary>"));
		assertTrue(com.contains("<see-others><other id='1002'"));
		// Profile 7 has no index file, so the commentary call finds nothing.
		assertTrue("no index for the pid", xml("page=journal&post=4&pmid=1001&pid=7").contains("<getWebArticleCommentary count='0'"));
		String org = xml("page=journal&post=5&catid=drugs&pmid=1001");
		assertTrue(org.contains("<getWebArticleCommentary count='1'><article id='1001'"));
		assertTrue(org.contains("<see-others><other id='1002'"));
		// Call 5 without a category falls back to the plain article call.
		assertTrue("without a category the plain article", xml("page=journal&post=5&pmid=1002").contains("<getWebArticle count='1'>"));
	}

	@Test
	public void pathsOutsideTheScanDirLoadNothing() throws Exception {
		// Relative paths that climb out of the scan directory give a count of 0.
		assertTrue(xml("page=journal&post=0&pid=../../WEB-INF/web").contains("<getAllArticles count='0'/>"));
		assertTrue(xml("page=journal&post=3&pmid=../../jscan").contains("<getWebArticle count='0'/>"));
		String html = WebTestServer.get("/simple?page=journal&post=3&pmid=1001").body();
		assertTrue(html.contains("<h2>Beta blockers after infarction</h2><p>Smith A, Jones B. J Cardiol. 2009;12(1):1-9</p>"));
	}
}
