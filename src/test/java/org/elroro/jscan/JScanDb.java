/*
 * Runs the whole sample-data script as a single execute on the local MariaDB jscan database. The
 * allowMultiQueries=true setting on the URL lets the driver accept the script's many statements at
 * once.
 */
package org.elroro.jscan;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;

/** Puts the journal-scan sample data (src/main/db/jscan-data.sql) back into MariaDB. */
public final class JScanDb {
	private JScanDb() {
	}

	public static void reset() throws Exception {
		String sql = new String(Files.readAllBytes(Paths.get("src/main/db/jscan-data.sql")), "UTF-8");
		try (Connection con = DriverManager.getConnection("jdbc:mariadb://localhost:3306/jscan?allowMultiQueries=true", "jscan", "jscan")) {
			con.createStatement().execute(sql);
		}
	}
}
