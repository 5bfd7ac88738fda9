/*
 * Static JDBC helpers for reading the last generated identity key, obtaining a connection by JNDI
 * name or by driver and URL, and closing connections, result sets and statements. Failures are
 * logged and turned into null results or ignored rather than thrown.
 */
package org.elroro.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.elroro.util.Log;
import org.elroro.util.StringUtil;

public class DbUtil {

	/**
	 * Tries the first identity query and, if it yields null because it failed or returned no row,
	 * tries the second; a key object printing as "42" becomes 42, a non-numeric key makes
	 * Integer.valueOf throw, and null comes back when both queries give nothing.
	 */
	public static Integer getGeneratedIntegerKey(Connection conn) {
		Object key = retrieveKey(conn, "SELECT @@identity");
		if(key == null) key = retrieveKey(conn, "values IDENTITY_VAL_LOCAL()");
		return key != null ? Integer.valueOf(key.toString()) : null;
	}
	
	/**
	 * Returns the first column of the first row, or null when there is no row or the query fails;
	 * the finally block closes the result set and statement even on the early returns.
	 */
	private static Object retrieveKey(Connection conn, String query) {
		Statement st = null;
		ResultSet rs = null;
		try {
			st = conn.createStatement();
			rs = st.executeQuery(query);
			if(!rs.next()) return null;
			return rs.getObject(1);
		}
		catch(SQLException sqle) {
			Log.exception("Unable to retrieve key", sqle);
			return null;
		}
		finally {
			close(rs);
			close(st);
		}
	}
	
	public static Connection getConnectionFromDatasource(String id) {
		// An empty name gives null without a lookup; any lookup or connection failure is logged
		// and also gives null.
		if(StringUtil.isEmpty(id)) return null;		
		try {
			Log.console("DbUtil.getConnectionFromDatasource() : grabbing from data source [" + id + "]");
			Context ctx = new InitialContext();
			DataSource ds = (DataSource) ctx.lookup(id);
			return ds.getConnection();
		}
		catch(Exception e) {
			Log.exception("Unable to retrieve connection [" + id + "]", e);
			return null;
		}
	}
	
	public static Connection getConnection(String driver, String url, Properties props) {
		// Without a driver and URL no connection is attempted.
		if(StringUtil.isEmpty(driver) || StringUtil.isEmpty(url)) return null;
		try {
			Log.console("DbUtil.getConnection() : driver [" + driver + "] url [" + url + "]");
			Class.forName(driver).newInstance();
			// Null properties select the URL-only overload.
			return props != null ? DriverManager.getConnection(url, props) : DriverManager.getConnection(url);
		}
		catch(Exception e) {
			Log.exception("Unable to retrieve connection", e);
			return null;
		}
	}
	
	/**
	 * Closes the specified connection object, logging any errors
	 * @param	conn	connection to close
	 */
	public static void close(Connection conn) {
		// Null is accepted so callers can close in finally blocks without checking what was
		// opened.
		if(conn == null) return;
		try { conn.close(); }
		catch(SQLException sqle) {
			Log.exception("Unable to close result connection", sqle);
		}
	}
	
	/**
	 * Closes the specified result set object, logging any errors
	 * @param	rs	result set to close
	 */
	public static void close(ResultSet rs) {
		if(rs == null) return;
		try { rs.close(); }
		catch(SQLException sqle) {
			Log.exception("Unable to close result set", sqle);
		}
	}
	
	/**
	 * Closes the specified statement object, logging any errors
	 * @param	stmt	statement to close
	 */
	public static void close(Statement stmt) {
		if(stmt == null) return;
		try { stmt.close(); }
		catch(SQLException sqle) {
			Log.exception("Unable to close statement", sqle);
		}
	}

}
