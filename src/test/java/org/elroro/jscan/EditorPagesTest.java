/*
 * Drives the editor page's numbered calls over HTTP through WebTestServer, then checks both the
 * XML returned and the rows left in the MariaDB jscan database. The post parameter picks the call:
 * 0 is login, 1 to 5 are reads, 6 and 7 move a status forward and back, 8 deletes, 9 sets
 * categories, 10 sets commentary, and 11 to 13 list, read and add notes. Every test starts from
 * freshly reloaded sample data, because most calls change rows.
 */
package org.elroro.jscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.elroro.web.WebTestServer;
import org.junit.Before;
import org.junit.Test;

/** The web.JournalScan calls of src/main/webapp/jscan-edit over jdbc/JScanPooledDS. */
public class EditorPagesTest {

	@Before
	public void resetData() throws Exception {
		JScanDb.reset();
	}

	/**
	 * Asserts status 200 and removes whitespace between tags, so the checks can match compact
	 * markup.
	 */
	private static String call(int post, String query) throws Exception {
		WebTestServer.Answer a = WebTestServer.get("/simple?page=editor&skip=1&post=" + post + "&" + query);
		assertEquals(200, a.status);
		return a.body().replaceAll(">\\s+<", "><");
	}

	/**
	 * Reads the first column of the first row straight from MariaDB, or gives null when the query
	 * returns no row.
	 */
	private static String one(String sql) throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:mariadb://localhost:3306/jscan", "jscan", "jscan");
				ResultSet rs = con.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	public void loginCheckMovesCurrentToLast() throws Exception {
		assertTrue(call(0, "id=1&pw=annpw").contains("<getLogin login-ok='true'"));
		// The first login fills uCurrent and leaves uLast empty; the second login moves the
		// earlier uCurrent into uLast.
		assertNull(one("SELECT uLast FROM jsUsers WHERE uID = 1"));
		String first = one("SELECT uCurrent FROM jsUsers WHERE uID = 1");
		assertNotNull(first);
		call(0, "id=1&pw=annpw");
		assertEquals(first, one("SELECT uLast FROM jsUsers WHERE uID = 1"));
		assertTrue(call(0, "id=1&pw=wrong").contains("<getLogin login-ok='false'"));
	}

	@Test
	public void usersProfilesJournalsAndArticles() throws Exception {
		String pu = call(1, "");
		assertTrue(pu.contains("<getProfilesUsers profile-cnt='2'>"));
		assertTrue(pu, pu.contains("<profile id='2'><name>Oncology scan</name>"));
		String user = call(2, "id=2");
		assertTrue(user.contains("<user id='2'><name>Bob Reviewer</name><counts uid='2' total='3'><count id='0' name='New'>3</count>"));
		assertTrue(user.contains("<up-counts uid='2' pid='2' total='2'>"));
		// Splitting on the tag gives one more piece than there are occurrences, so 3 pieces here
		// means 2 users.
		assertEquals(2, call(2, "").split("<user id=").length - 1);
		String journals = call(3, "id=1&pid=1");
		assertTrue(journals.contains("<journal nlm='0001' name='J Cardiol'><counts><count name='0' not-zero='true' pa='1'>1</count>"));
		String articles = call(4, "id=1&pid=1&nlm=0001&lstat=5");
		assertTrue(articles.contains("<journal nlmid='0001' name='J Cardiol'><article id='1002'"));
		assertTrue(articles.contains("<article commentary='1' id='1001' date='2009 Jan' user-status='Published' profile-status='Published'>"));
		assertEquals(3, articles.split("<article ").length - 1);
		assertTrue(articles.contains("article-cnt='3'"));
		String article = call(5, "id=1&pid=1&pmid=1001");
		assertTrue(article.contains("<article commentary='1' stat='5'><title>Beta blockers after infarction</title>"));
		assertTrue(article.contains("<selected-categories><selected-cat id='1' id-name='prevention' title='Prevention' checked='checked'><selected-cat id='2' id-name='drugs'"));
		assertFalse(article.contains("update-error"));
	}

	@Test
	public void statusWorkflowWithCategoriesAndCounts() throws Exception {
		// Moving article 1006 from status 0 to 1 stores select type 2 and leaves both the user's
		// and the profile's counters at new 0 and selected 1.
		String sel = call(6, "id=1&pid=1&pmid=1006&stat=0&newstat=1&type=2");
		assertTrue(sel.contains("<stat>1</stat>"));
		assertTrue(sel.contains("<article stat='1'>"));
		assertEquals("2", one("SELECT paSelectType FROM jsProfileArticles WHERE paPID = 1 AND paPMID = 1006"));
		assertEquals("0 1", one("SELECT CONCAT(uNew, ' ', uSel) FROM jsUsers WHERE uID = 1"));
		assertEquals("0 1", one("SELECT CONCAT(pNew, ' ', pSel) FROM jsProfiles WHERE pID = 1"));

		String cat = call(6, "id=1&pid=1&pmid=1006&stat=1&newstat=3");
		assertTrue("category tree at the category stage", cat.contains("<categories><cat id='1' id-name='prevention' title='Prevention' depth='0'><cat id='2'"));
		String cats = call(9, "id=1&pid=1&pmid=1006&catid=2&catid=5");
		assertTrue(cats.contains("<cat id='2' id-name='drugs' title='Drugs' depth='1' checked='checked'/>"));
		assertTrue(cats.contains("<cat id='5' id-name='clinics' title='Clinics' depth='1' checked='checked'/>"));
		assertEquals("2", one("SELECT COUNT(*) FROM jsProfileArticleCats WHERE pacPID = 1 AND pacPMID = 1006"));
		// Posting call 9 with no catid unchecks every category. The next call restores drugs and
		// clinics for the step to status 4.
		call(9, "id=1&pid=1&pmid=1006");
		assertEquals("every box unchecked", "0", one("SELECT COUNT(*) FROM jsProfileArticleCats WHERE pacPID = 1 AND pacPMID = 1006"));
		call(9, "id=1&pid=1&pmid=1006&catid=2&catid=5");

		String pen = call(6, "id=1&pid=1&pmid=1006&stat=3&newstat=4");
		assertTrue(pen.contains("<article stat='4'>"));
		assertTrue(pen.contains("<selected-categories><selected-cat id='1' id-name='prevention' title='Prevention'><selected-cat id='2'"));
		// Status 4 is counted in the user-profile column upPen, which reaches 1.
		assertEquals("1", one("SELECT upPen FROM jsUserProfile WHERE upUID = 1 AND upPID = 1"));

		String back = call(7, "id=1&pid=1&pmid=1006&stat=4&newstat=3");
		assertTrue(back.contains("<stat>3</stat>") && back.contains("<article stat='3'>"));
		// Stepping back from 3 to 1 removes the article's categories and moves the user's count
		// from uCat back to uSel, giving 1 and 0.
		call(7, "id=1&pid=1&pmid=1006&stat=3&newstat=1");
		assertEquals("categories dropped on the way back", "0", one("SELECT COUNT(*) FROM jsProfileArticleCats WHERE pacPID = 1 AND pacPMID = 1006"));
		assertEquals("1 0", one("SELECT CONCAT(uSel, ' ', uCat) FROM jsUsers WHERE uID = 1"));
	}

	@Test
	public void deleteCheckedArticlesAndToggleCommentary() throws Exception {
		// Call 8 deletes the checked pmids 1004 and 1005 for user 2 in profile 2: upNew ends at 0,
		// upDel at 2, and the profile's pDel at 2.
		String del = call(8, "id=2&pid=2&cb-pmid=1004&cb-pmid=1005&nlm=0002&lstat=2");
		assertEquals(2, del.split("user-status='Deleted'").length - 1);
		assertEquals("0 2", one("SELECT CONCAT(upNew, ' ', upDel) FROM jsUserProfile WHERE upUID = 2 AND upPID = 2"));
		assertEquals("2", one("SELECT pDel FROM jsProfiles WHERE pID = 2"));
		assertTrue(call(10, "id=1&pid=1&pmid=1006&commentary=3").contains("<article commentary='3' stat='0'>"));
	}

	@Test
	public void notesAddedAndListed() throws Exception {
		String added = call(13, "id=1&pid=1&pmid=1006&note=Check+the+dose");
		// Note ids start at 1 in the reset data. The second note, from another user, gets id 2,
		// which call 12 reads back by noteid.
		assertTrue(added, added.contains("<getNote uid='1' pid='1' pmid='1006' noteid='1' note-count='1'>"));
		assertTrue(added.contains("<note><text>Check the dose</text></note>"));
		call(13, "id=2&pid=1&pmid=1006&note=Agreed");
		assertTrue(call(12, "id=1&pid=1&pmid=1006&noteid=2").contains("<text>Agreed</text>"));
		String notes = call(11, "id=1&pid=1&pmid=1006");
		assertTrue(notes.contains("note-count='2'"));
		// Call 11 lists notes in id order, each with its author's name and a yyyy-MM-dd HH:mm:ss
		// timestamp.
		assertTrue(notes.matches(".*<note id='1' uname='Ann Editor' timestamp='\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d'><text>Check the dose</text></note><note id='2' uname='Bob Reviewer'.*"));
	}

	@Test
	public void badParametersLeaveDataAsItWas() throws Exception {
		// Each call has one bad or missing parameter: a non-numeric id, a non-numeric pid, no
		// pmid, or no note.
		call(6, "id=abc&pid=1&pmid=1006&stat=0&newstat=1&type=1");
		call(8, "id=1&pid=x&cb-pmid=1006&nlm=0001&lstat=2");
		call(9, "id=1&pid=1&catid=2");
		call(13, "id=1&pid=1&pmid=1006");
		assertEquals("0", one("SELECT uaStatus FROM jsUserArticles WHERE uaUID = 1 AND uaPID = 1 AND uaPMID = 1006"));
		assertEquals("0", one("SELECT COUNT(*) FROM jsProfileArticleCats WHERE pacPMID = 1006"));
		assertEquals("1", one("SELECT uNew FROM jsUsers WHERE uID = 1"));
		// Only the note call changes data: it adds one row even without note text.
		assertEquals("a missing note is stored empty", "1", one("SELECT COUNT(*) FROM jsProfileArticleNotes"));
	}
}
