/*
 * Runs JScanUpdate twice over a temporary base directory holding jscan.xml and one summary file,
 * with SybDriver reaching MariaDB through the sybase.mariadb account properties. The first run
 * writes one pmid-N.xml per article and index-1.xml for profile 1. The test then changes rows and
 * the config, and checks that the second run rewrites changed articles, skips pmids with no row or
 * marked noupdate, and updates index entries in place.
 */
package org.elroro.jscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.elroro.jscan.utils.JScanUpdate;
import org.elroro.jscan.xml.PublishDoc;
import org.elroro.util.XmlUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/** JScanUpdate BASEDIR PID through the stubs/ SybDriver against MariaDB. */
public class JScanUpdateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// The reset comes first because the second half of the test renames articles in the shared
		// database.
		JScanDb.reset();
		System.setProperty("sybase.mariadb.user", "jscan");
		System.setProperty("sybase.mariadb.password", "jscan");
	}

	@After
	public void tearDown() {
		// Cleared so that later tests do not inherit the account.
		System.clearProperty("sybase.mariadb.user");
		System.clearProperty("sybase.mariadb.password");
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void publishesArticlesAndIndexThenUpdatesInPlace() throws Exception {
		File base = tmp.getRoot();
		// Creates the p90-js/data output directory; only jscan.xml and the summary js-1001.xml are
		// copied in.
		new File(base, "p90-js/data").mkdirs();
		Files.copy(new File("src/main/webapp/jscan.xml").toPath(), new File(base, "jscan.xml").toPath());
		Files.copy(new File("src/main/webapp/p90-js/js-1001.xml").toPath(), new File(base, "p90-js/js-1001.xml").toPath());

		// The arguments are the base directory and the profile id, here 1.
		JScanUpdate.main(new String[] {base.getPath(), "1"});
		String article = read("p90-js/data/pmid-1001.xml");
		assertTrue(article, article.contains("<pmid id='1001' js-date='2009-06-01' co='co-1' sumcom='js-1001'>"));
		// The stored citation leaves out the journal name that comes before it in the full
		// citation.
		assertTrue("citation trimmed of the journal", article.contains("<citation>2009;12(1):1-9</citation>"));
		Document index = XmlUtil.parseDocument(new File(base, "p90-js/data/index-1.xml"));
		assertEquals(3, XmlUtil.getElementsByTagName((org.w3c.dom.Element) index.getElementsByTagName("pmids").item(0), "pmid").size());
		assertEquals(4, index.getElementsByTagName("cat").getLength());
		String indexText = read("p90-js/data/index-1.xml");
		assertTrue(indexText.replaceAll("\\s+", " ").contains("<cat id='drugs' oid='2' title='Drugs'> <pmid id='1001' co='co-1' sumcom='js-1001'> <js-authors>"));

		try (Connection con = DriverManager.getConnection("jdbc:mariadb://localhost:3306/jscan", "jscan", "jscan")) {
			con.createStatement().executeUpdate("UPDATE jsArticles SET jTitle = 'Renamed' WHERE pmID IN (1002, 1003)");
			con.createStatement().executeUpdate("UPDATE jsArticles SET jCitation = NULL WHERE pmID = 1002");
		}
		// The edited config drops co from 1002 and adds pmid 9999, which has no jsArticles row.
		Files.write(new File(base, "jscan.xml").toPath(), read("jscan.xml").replace("<pmid co=\"co-1\">1002</pmid>", "<pmid>1002</pmid><pmid>9999</pmid>").getBytes(StandardCharsets.UTF_8));
		JScanUpdate.main(new String[] {base.getPath(), "1"});
		assertTrue("no citation", read("p90-js/data/pmid-1002.xml").contains("<title>Renamed</title>"));
		assertFalse("a pmid with no row is not published", new File(base, "p90-js/data/pmid-9999.xml").exists());
		// 1003 keeps its old title even though its row was renamed.
		assertTrue("noupdate keeps the file", read("p90-js/data/pmid-1003.xml").contains("<title>Heart failure clinics</title>"));
		index = XmlUtil.parseDocument(new File(base, "p90-js/data/index-1.xml"));
		assertEquals("entries updated, not added", 3, XmlUtil.getElementsByTagName((org.w3c.dom.Element) index.getElementsByTagName("pmids").item(0), "pmid").size());
		// The 1002 entry, whose config entry lost co, is now an empty element.
		assertTrue(read("p90-js/data/index-1.xml").contains("<pmid id='1002'/>"));

		PublishDoc pub = new PublishDoc(new File(base, "jscan.xml").getPath());
		assertEquals("localhost", pub.getFromHost());
		assertEquals("jscan", pub.getFromDb());
		assertEquals(4, pub.getPubPmids().size());
	}
}
