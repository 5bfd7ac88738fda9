package com.sybase.jdbc2.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the jConnect driver of SQL Anywhere, which can't be had here. It accepts
 * <code>jdbc:sybase:Tds:HOST:PORT?ServiceName=DB</code> and hands on to MariaDB on HOST, database
 * DB. The MariaDB port is the system property <code>sybase.mariadb.port</code> (default 3306);
 * the account is the caller's <code>user</code>/<code>password</code>, unless the system
 * properties <code>sybase.mariadb.user</code>/<code>sybase.mariadb.password</code> are set.
 * It translates only what MariaDB lacks in the SQL it is given: <code>CURRENT TIMESTAMP</code>,
 * and <code>A KEY JOIN B</code>, joined on the foreign key between B and the tables before it
 * (read from the database's metadata), keeping any <code>ON</code> the SQL gives.
 */
public class SybDriver implements Driver {
	private static final String PREFIX = "jdbc:sybase:Tds:";
	private static final Pattern URL = Pattern.compile("jdbc:sybase:Tds:([^:/?]+)(?::\\d+)?(?:/([^?]*))?(?:\\?(.*))?");
	private static final Pattern TABLE = Pattern.compile("(?i)\\b(FROM|(KEY\\s+)?JOIN)\\s+(\\w+)(?:\\s+(?:AS\\s+)?(?!(?:ON|KEY|JOIN|WHERE|ORDER|GROUP|INNER|LEFT|RIGHT)\\b)(\\w+))?(\\s+ON\\b)?");

	static {
		try {
			DriverManager.registerDriver(new SybDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Matcher m = URL.matcher(url);
		if (!m.matches()) {
			throw new SQLException("Bad URL " + url);
		}
		String db = m.group(2) != null ? m.group(2) : "";
		if (m.group(3) != null) {
			for (String param : m.group(3).split("&")) {
				if (param.regionMatches(true, 0, "ServiceName=", 0, 12)) {
					db = param.substring(12);
				}
			}
		}
		Properties props = new Properties();
		String user = System.getProperty("sybase.mariadb.user", info == null ? null : info.getProperty("user"));
		String password = System.getProperty("sybase.mariadb.password", info == null ? null : info.getProperty("password"));
		if (user != null) {
			props.setProperty("user", user);
		}
		if (password != null) {
			props.setProperty("password", password);
		}
		String target = "jdbc:mariadb://" + m.group(1) + ":" + System.getProperty("sybase.mariadb.port", "3306") + "/" + db;
		Connection con = new org.mariadb.jdbc.Driver().connect(target, props);
		return (Connection) wrap(con, Connection.class, con);
	}

	/** Wraps a Connection or Statement so that each SQL string it is given is translated first. */
	private static Object wrap(final Object target, Class<?> type, final Connection con) {
		InvocationHandler handler = (proxy, method, args) -> {
			if (args != null && args.length > 0 && args[0] instanceof String && translates(method.getName())) {
				args[0] = translate((String) args[0], con);
			}
			try {
				Object result = method.invoke(target, args);
				if (result instanceof CallableStatement) {
					return wrap(result, CallableStatement.class, con);
				}
				if (result instanceof PreparedStatement) {
					return wrap(result, PreparedStatement.class, con);
				}
				if (result instanceof Statement) {
					return wrap(result, Statement.class, con);
				}
				return result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		};
		return Proxy.newProxyInstance(SybDriver.class.getClassLoader(), new Class<?>[] {type}, handler);
	}

	private static boolean translates(String method) {
		return method.startsWith("prepare") || method.startsWith("execute") || method.equals("addBatch")
				|| method.equals("nativeSQL");
	}

	static String translate(String sql, Connection con) throws SQLException {
		sql = sql.replaceAll("(?i)\\bCURRENT\\s+TIMESTAMP\\b", "CURRENT_TIMESTAMP");
		if (!sql.toUpperCase().matches("(?s).*\\bKEY\\s+JOIN\\b.*")) {
			return sql;
		}
		List<String[]> scope = new ArrayList<String[]>();
		StringBuffer out = new StringBuffer();
		Matcher m = TABLE.matcher(sql);
		while (m.find()) {
			String table = m.group(3);
			String alias = m.group(4) != null ? m.group(4) : table;
			String replacement = m.group();
			if (m.group(2) != null) {
				String on = keyCondition(table, alias, scope, con);
				replacement = "JOIN " + table + " " + alias + " ON " + on + (m.group(5) != null ? " AND" : "");
			}
			scope.add(new String[] {table, alias});
			m.appendReplacement(out, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(out);
		return out.toString();
	}

	/** The foreign-key join condition between the table and those already in the FROM clause. */
	private static String keyCondition(String table, String alias, List<String[]> scope, Connection con) throws SQLException {
		List<String> terms = new ArrayList<String>();
		DatabaseMetaData md = con.getMetaData();
		for (String[] left : scope) {
			addKeys(md.getImportedKeys(con.getCatalog(), null, table), left[0], alias, left[1], terms);
			addKeys(md.getImportedKeys(con.getCatalog(), null, left[0]), table, left[1], alias, terms);
		}
		if (terms.isEmpty()) {
			throw new SQLException("No foreign key between " + table + " and the tables before it");
		}
		return "(" + String.join(" AND ", terms) + ")";
	}

	/** Adds "fkAlias.fkColumn = pkAlias.pkColumn" for each imported key that points at pkTable. */
	private static void addKeys(ResultSet keys, String pkTable, String fkAlias, String pkAlias, List<String> terms) throws SQLException {
		try {
			while (keys.next()) {
				if (keys.getString("PKTABLE_NAME").equalsIgnoreCase(pkTable)) {
					terms.add(fkAlias + "." + keys.getString("FKCOLUMN_NAME") + " = " + pkAlias + "." + keys.getString("PKCOLUMN_NAME"));
				}
			}
		} finally {
			keys.close();
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 5;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
