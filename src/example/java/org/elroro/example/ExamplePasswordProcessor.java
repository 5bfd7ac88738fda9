package org.elroro.example;

import java.sql.Connection;
import java.sql.ResultSet;

import org.elroro.db.DbUtil;
import org.elroro.util.Log;
import org.elroro.web.forms.PasswordProcessor;

/**
 * The example webapp's password lookup: the page names the JNDI datasource (store) and the query,
 * whose one parameter is the e-mail address.
 */
public class ExamplePasswordProcessor extends PasswordProcessor {

	protected String getPassword(String store, String query, String email) {
		Connection con = DbUtil.getConnectionFromDatasource(store);
		if (con == null || query == null || email == null) {
			DbUtil.close(con);
			return null;
		}
		ResultSet rs = ExampleSecurity.query(con, query, email);
		try {
			return rs != null && rs.next() ? rs.getString(1) : null;
		} catch (Exception e) {
			Log.exception("ExamplePasswordProcessor lookup failed", e);
			return null;
		} finally {
			DbUtil.close(rs);
			DbUtil.close(con);
		}
	}
}
