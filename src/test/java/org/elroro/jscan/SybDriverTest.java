/*
 * Checks SybDriver's rewriting of the SQL dialect on MariaDB's jscan schema, and JournalScanDb's
 * reads through it. KEY JOIN becomes JOIN ... ON using the foreign-key columns of the two tables,
 * and an ON already written is appended with AND. Tables without a foreign key raise SQLException,
 * and CURRENT TIMESTAMP runs. Wrong accounts and foreign URLs give null instead of a connection.
 */
package org.elroro.jscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.elroro.jscan.db.JournalScanDb;
import org.elroro.jscan.db.SybaseConnection;
import org.junit.Test;

import com.sybase.jdbc2.jdbc.SybDriver;

/** The SQL Anywhere stand-in: what it translates and what it leaves alone. */
public class SybDriverTest {

	private static Connection connect() throws Exception {
		Properties p = new Properties();
		p.put("user", "jscan");
		p.put("password", "jscan");
		// Connects directly through the driver rather than through DriverManager, with the account
		// passed in the properties.
		return new SybDriver().connect("jdbc:sybase:Tds:localhost:2638?ServiceName=jscan", p);
	}

	@Test
	public void keyJoinFollowsForeignKeysAndKeepsOn() throws Exception {
		try (Connection con = connect()) {
			// Each KEY JOIN links to the table before it, so jsJournals joins through jsArticles'
			// nlmID.
			assertEquals("SELECT * FROM jsUserArticles ua JOIN jsArticles a ON (ua.uaPMID = a.pmID) JOIN jsJournals j ON (a.nlmID = j.nlmID) WHERE j.nlmID = ?",
					con.nativeSQL("SELECT * FROM jsUserArticles ua KEY JOIN jsArticles a KEY JOIN jsJournals j WHERE j.nlmID = ?"));
			assertEquals("SELECT * FROM jsUserProfile up JOIN jsProfiles p ON (up.upPID = p.pID) AND p.pName <> 'x'",
					con.nativeSQL("SELECT * FROM jsUserProfile up KEY JOIN jsProfiles p ON p.pName <> 'x'"));
			ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM jsUserArticles ua KEY JOIN jsUsers u WHERE u.uName = 'Bob Reviewer'");
			rs.next();
			assertEquals(3, rs.getInt(1));
			try {
				con.nativeSQL("SELECT * FROM jsJournals j KEY JOIN jsUsers u");
				fail("no foreign key between them");
			} catch (SQLException expected) {
			}
			rs = con.prepareStatement("SELECT CURRENT TIMESTAMP > '2000-01-01'").executeQuery();
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
		// Following the JDBC Driver contract, a URL the driver does not handle gives null.
		assertNull(new SybDriver().connect("jdbc:mariadb://localhost/jscan", new Properties()));
	}

	@Test
	public void journalScanDbReadsArticlesAndCategories() throws Exception {
		JScanDb.reset();
		System.setProperty("sybase.mariadb.user", "jscan");
		System.setProperty("sybase.mariadb.password", "jscan");
		try {
			JournalScanDb db = new JournalScanDb("localhost", "jscan", "dba", "ignored");
			assertEquals("Statins in the elderly", db.getPmid("1002").getString("title"));
			assertEquals("no data", db.getPmid("9999").getString("error"));
			// Bad input comes back as an error field naming the exception instead of being thrown.
			assertTrue(db.getPmid("abc").getString("error").contains("NumberFormatException"));
			assertEquals(2, db.getPmidCats(1, "1001").getElements("cat").size());
			db.closeConnection();
		} finally {
			System.clearProperty("sybase.mariadb.user");
			System.clearProperty("sybase.mariadb.password");
		}
		// Once the properties are cleared, a failed login leaves con null.
		assertNull("a wrong account gives no connection", new SybaseConnection("localhost", "jscan", "nobody", "x").con);
	}
}
