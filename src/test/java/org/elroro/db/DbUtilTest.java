/*
 * Checks the ways DbUtil gets a connection or a value: by driver class and URL against in-memory
 * H2, by JNDI name through a Jetty naming resource, and the last generated key on MariaDB. A
 * lookup that cannot succeed is expected to return null rather than throw.
 */
package org.elroro.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.util.Properties;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

/** DbUtil connections by driver and URL, by JNDI name, and the generated key. */
public class DbUtilTest {

	/** MariaDB on this machine, as .ci/run sets it up. */
	static Connection mariadb() {
		// Needs a MariaDB server on localhost:3306 with this account. The URL names no database,
		// so the test selects one itself.
		Properties props = new Properties();
		props.put("user", "jscan");
		props.put("password", "jscan");
		return DbUtil.getConnection("org.mariadb.jdbc.Driver", "jdbc:mariadb://localhost:3306/", props);
	}

	@Test
	public void connectionByDriverAndUrl() throws Exception {
		try (Connection con = DbUtil.getConnection("org.h2.Driver", "jdbc:h2:mem:dbutil", null)) {
			assertNotNull(con);
		}
		assertNull(DbUtil.getConnection("no.such.Driver", "jdbc:none:x", null));
		assertNull(DbUtil.getConnection("", "jdbc:h2:mem:x", null));
	}

	@Test
	public void connectionByJndiName() throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:mem:dbutil-jndi");
		// Constructing the Jetty Resource binds the H2 datasource under this name in Jetty's JNDI,
		// where DbUtil then looks it up.
		new org.eclipse.jetty.plus.jndi.Resource(null, "jdbc/DbUtilTest", ds);
		try (Connection con = DbUtil.getConnectionFromDatasource("jdbc/DbUtilTest")) {
			assertNotNull(con);
		}
		assertNull(DbUtil.getConnectionFromDatasource("jdbc/Unbound"));
		assertNull(DbUtil.getConnectionFromDatasource(null));
	}

	@Test
	public void generatedKey() throws Exception {
		try (Connection con = mariadb()) {
			con.createStatement().execute("CREATE DATABASE IF NOT EXISTS elroro_test");
			con.createStatement().execute("USE elroro_test");
			con.createStatement().execute("CREATE OR REPLACE TABLE keyed (id INT AUTO_INCREMENT PRIMARY KEY, v VARCHAR(10))");
			con.createStatement().execute("INSERT INTO keyed (v) VALUES ('a'), ('b')");
			con.createStatement().execute("INSERT INTO keyed (v) VALUES ('c')");
			// The two inserts leave three rows with ids 1, 2 and 3. The expected 3 is the key of
			// the last single-row insert, not a key from the earlier two-row insert.
			assertEquals(Integer.valueOf(3), DbUtil.getGeneratedIntegerKey(con));
		}
		try (Connection h2 = DbUtil.getConnection("org.h2.Driver", "jdbc:h2:mem:nokey", null)) {
			assertNull("neither form understood", DbUtil.getGeneratedIntegerKey(h2));
		}
	}
}
