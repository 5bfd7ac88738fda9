/*
 * Copies the rows of every table in one database schema into the same-named tables of another
 * database, as an Ant task whose setters receive the attributes before execute runs. execute
 * splits the from and to strings into five fields and opens both connections, optionally from a
 * properties file. It runs the optional extra statement on the target, then hands each source
 * table to processTable. processTable builds one INSERT from the table's column list and replays
 * the source rows through it one at a time.
 */
package org.elroro.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.elroro.util.Log;
import org.elroro.util.StringUtil;

/**
 * Task that copies data from one database into another
 */
public class CopyDbData extends Task {
	
	/**
	 * Pipe-delimited source settings; after splitting, field 0 is the driver class, 1 the URL, 2
	 * and 3 the credentials, and 4 the schema used to list tables and columns.
	 */
	private String from;
	private String to;
	/**
	 * Stays null when the given path does not exist, and then the credentials in the from string
	 * are used instead.
	 */
	private File fromProps;
	private File toProps;
	/**
	 * Must match a whole table name for that table to be skipped; stays null (copy everything)
	 * when no valid pattern was given.
	 */
	private Pattern skipTables;
	/**
	 * Runs once on the target connection before any rows are copied.
	 */
	private String statement;
	
	/**
	 * Urls are pipe delimited [driver]|[url]|[uid]|[pwd]|[schema]
	 * @param	from	url
	 */
	public void setFrom(String from) {
		this.from = from;
	}

	public void setFromProps(String props) {
		// A path that does not exist is silently treated as no properties file.
		this.fromProps = getFile(props);
	}
	
	/**
	 * Urls are pipe delimited [driver]|[url]|[uid]|[pwd]|[schema]
	 * @param	to	url
	 */
	public void setTo(String to) {
		this.to = to;
	}
	
	public void setToProps(String props) {
		this.toProps = getFile(props);		
	}
	
	public void setSkipTables(String skipTables) {
		try {
			// On a bad pattern the field keeps its earlier value, which is null unless a valid
			// pattern was set before.
			this.skipTables = Pattern.compile(skipTables);
		}
		catch(PatternSyntaxException pse) {
			Log.console("CopyDbData.setSkipTables() : bad pattern [" + skipTables + "], ignoring...");
		}
	}
	
	public void setExtraStatement(String statement) {
		if(StringUtil.isEmpty(statement)) return;
		// unresolved property placeholders are skipped
		if(statement.startsWith("$")) return; 
		this.statement = statement;
	}

	@Override
	public void execute() throws BuildException {
		// Only from and to are required; the properties files, skip pattern and extra statement
		// are optional.
		checkParams(from, to);
		Connection c1 = null, c2 = null;
		// The regex escape is needed because a bare pipe would split between every character; note
		// that split drops trailing empty strings, so "d|u|x|y|" yields four fields and
		// getConnection rejects it.
		String[] fromParams = from.split("\\|");
		String[] toParams = to.split("\\|");
		try {
			c1 = getConnection(fromParams, fromProps);
			c2 = getConnection(toParams, toProps);
			if(statement != null) {
				Log.console("CopyDbData.execute() : exec [" + statement + "]");
				PreparedStatement s = c2.prepareStatement(statement);
				s.execute();
				s.close();
			}
			// A null catalog and null name and type patterns list every table the driver reports
			// in the source schema.
			ResultSet tables = c1.getMetaData().getTables(null, fromParams[4], null, null);
			while(tables.next()) {
				String name = tables.getString("TABLE_NAME");
				processTable(c1, c2, name, fromParams[4]);
			}
		}
		catch(Exception e) {
			Log.exception("Unable to perform extraction", e);
			// Any failure ends the whole copy; tables already processed keep their inserted rows,
			// and both connections are closed in the finally block.
			throw new BuildException(e);
		}
		finally {
			DbUtil.close(c1);
			DbUtil.close(c2);
		}
	}
	
	private Connection getConnection(String[] config, File propFile) throws BuildException {
		if(config.length != 5) throw new BuildException("configuration must have 5 parameters");
		try {
			Log.console("CopyDbData.getConnection() : url [" + config[1] + "]");
			Log.console("CopyDbData.getConnection() : uid [" + config[2] + "]");
			// Loading the driver class lets it register with DriverManager before the URL is
			// resolved.
			Class.forName(config[0]).newInstance();
			if(propFile == null) {
				// Without a properties file the user and password come from fields 2 and 3; with
				// one, those fields are only logged and the file supplies the connection
				// properties.
				return DriverManager.getConnection(config[1], config[2], config[3]);
			}
			else {
				Properties props = new Properties();
				FileInputStream fis = new FileInputStream(propFile);
				try {
					props.load(fis);
				}
				finally {
					if(fis != null) fis.close();
				}
				return DriverManager.getConnection(config[1], props);
			}
		}
		catch(Exception e) {
			throw new BuildException(e);
		}
	}
	
	private void processTable(Connection from, Connection to, String table, String schema) throws SQLException, IOException {
		if(skipTables != null && skipTables.matcher(table).matches()) return;
		DatabaseMetaData md = from.getMetaData();
		// Maps column name to JDBC type; the map is not changed after it is filled, so both keySet
		// loops below visit columns in the same order and parameter positions line up.
		HashMap<String,Integer> columns = new HashMap<String,Integer>();
		ResultSet rs = md.getColumns(null, schema, table, null);
		while(rs.next()) {
			columns.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
		}
		rs.close();
		Log.console("CopyDbData.processTable() : processing [" + table + "] with " + columns.size() + " columns");
		StringBuffer insert = new StringBuffer("INSERT INTO " + table + " (");
		StringBuffer marks = new StringBuffer();
		// For columns ID and NAME this builds "INSERT INTO T (ID,NAME" and "?,?,", trimmed below
		// to "INSERT INTO T (ID,NAME) VALUES (?,?)".
		for(String next : columns.keySet()) {
			insert.append(next + ",");
			marks.append("?,");
		}
		insert.delete(insert.length()-1, insert.length());
		// A table with no reported columns leaves marks empty, so this delete gets a start of -1
		// and throws, which aborts the task through execute's catch.
		marks.delete(marks.length()-1, marks.length());
		insert.append(") VALUES (" + marks.toString() + ")");
		rs = from.createStatement().executeQuery("SELECT * FROM " + table);
		while(rs.next()) {
			// Each source row gets its own prepared statement and update.
			PreparedStatement stmt = to.prepareStatement(insert.toString());
			int x = 0;
			for(String next : columns.keySet()) {
				x++;
				// Values are read by column name and bound by position, leaving type conversion to
				// the two drivers.
				Object o = rs.getObject(next);
				stmt.setObject(x, o);
			}
			stmt.executeUpdate();
			stmt.close();
		}
		// Closes the statement created for the SELECT.
		rs.getStatement().close();
		rs.close();
	}
	
	private void checkParams(Object... params) throws BuildException {
		for(Object param : params) {
			// Any null argument stops the task before a connection is opened.
			if(param == null) throw new BuildException("You must set from and to");
		}
	}
	
	private File getFile(String name) {
		File f = new File(name);
		// Returns null for a missing path so callers fall back to the inline credentials.
		return f.exists() ? f : null;
	}
}
