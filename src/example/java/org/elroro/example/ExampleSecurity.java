/*
 * Supplies DbSecurity with the example schema's user-id and group-name columns and three queries
 * on the given connection: an active user with the login e-mail, a row matching e-mail and
 * password, and the user's group names. Each query goes through query, which
 * ExamplePasswordProcessor also calls.
 */
package org.elroro.example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.elroro.db.auth.DbSecurity;
import org.elroro.util.Log;
import org.elroro.web.SecurityRequest;
import org.elroro.web.impl.DefaultApplicationContext;
import org.elroro.web.impl.DefaultResourceContext;

/**
 * The example webapp's auth class: users, passwords and groups of the tables in
 * example/auth.sql, over the datasource that the secured page's dsid names.
 */
public class ExampleSecurity extends DbSecurity {

	public ExampleSecurity(DefaultApplicationContext ctx, DefaultResourceContext rc) {
		super(ctx, rc);
	}

	protected String getUserIdColumn() {
		return "user_id";
	}

	protected String getGroupNameColumn() {
		return "group_name";
	}

	protected ResultSet executeUserQuery(SecurityRequest srq, Connection con) {
		return query(con, "SELECT user_id FROM users WHERE email = ? AND active = TRUE", srq.user);
	}

	protected ResultSet executeAuthQuery(SecurityRequest srq, Connection con) {
		return query(con, "SELECT user_id FROM users WHERE email = ? AND password = ?", srq.user, srq.pass);
	}

	protected ResultSet executeGroupQuery(SecurityRequest srq, Connection con) {
		return query(con, "SELECT g.group_name FROM user_groups g JOIN users u ON u.user_id = g.user_id WHERE u.email = ?", srq.user);
	}

	/**
	 * Binds each value as a string in order, with JDBC parameters counted from 1, and returns the
	 * open result set for the caller to read and close. A failure to prepare or execute is logged
	 * and gives null instead of an exception.
	 */
	static ResultSet query(Connection con, String sql, String... values) {
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				ps.setString(i + 1, values[i]);
			}
			return ps.executeQuery();
		} catch (SQLException e) {
			Log.exception("ExampleSecurity query failed", e);
			return null;
		}
	}
}
