/*
 * Writes the rows of every table in a schema to a file as one SQL INSERT statement per row, as an
 * Ant task. execute loads the driver, connects and passes each table to processTable. processTable
 * keeps the columns not matched by the skip pattern, then turns each row into text, quoting values
 * by their JDBC type and doubling embedded single quotes. The writer is opened on the first row
 * written and passed to FileUtil.close at the end, so a schema with no rows never opens the output
 * file.
 */
package org.elroro.db;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.elroro.util.FileUtil;
import org.elroro.util.Log;

/**
 * Task that dumps database data as insert statements into a file
 */
public class ExtractDbData extends Task {
	
	private String url;
	private String driver;
	private String username;
	private String password;
	/**
	 * Not required; when null, getTables and getColumns do not narrow by schema.
	 */
	private String schema;
	/**
	 * A column whose whole name matches is left out of both the column list and the values.
	 */
	private Pattern skipColumns;
	
	private File file;
	
	/**
	 * Created by getWriter on first use and shared by every table.
	 */
	private BufferedWriter writer;

	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setDriver(String driver) {
		this.driver = driver;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setSchema(String schema) {
		this.schema = schema;
	}

	public void setFile(File file) {
		this.file = file;
	}
	
	public void setSkipColumns(String skipColumns) {
		try {
			this.skipColumns = Pattern.compile(skipColumns);
		}
		catch(PatternSyntaxException pse) {
			Log.console("ExtractDbData.setSkipColumns() : bad pattern [" + skipColumns + "], ignoring...");
		}
	}

	@Override
	public void execute() throws BuildException {
		// Schema and the skip pattern are optional; everything else must be set.
		checkParams(url, driver, username, password, file);
		Connection c = null;
		try {
			Class.forName(driver).newInstance();
			c = DriverManager.getConnection(url, username, password);
			ResultSet tables = c.getMetaData().getTables(null, schema, null, null);
			while(tables.next()) {
				String name = tables.getString("TABLE_NAME");
				processTable(c, name);
			}
		}
		catch(Exception e) {
			Log.exception("Unable to perform extraction", e);
			throw new BuildException(e);
		}
		finally {
			DbUtil.close(c);
			FileUtil.close(writer);
		}
		
	}
	
	private void processTable(Connection c, String table) throws SQLException, IOException {
		DatabaseMetaData md = c.getMetaData();
		// Column name to JDBC type; filled once per table, so each row iterates the columns in the
		// same order for names and values.
		HashMap<String,Integer> columns = new HashMap<String,Integer>();
		ResultSet rs = md.getColumns(null, schema, table, null);
		while(rs.next()) {
			String name = rs.getString("COLUMN_NAME");
			if(skipColumns != null && skipColumns.matcher(name).matches()) continue;
			columns.put(name, rs.getInt("DATA_TYPE"));
		}
		rs.close();
		Log.console("ExtractDbData.processTable() : processing [" + table + "] with " + columns.size() + " columns");
		// All columns are selected, but only those kept in the map are read.
		rs = c.createStatement().executeQuery("SELECT * FROM " + table);
		while(rs.next()) {
			StringBuffer insert = new StringBuffer("INSERT INTO " + table + " (");
			StringBuffer data = new StringBuffer("VALUES (");
			for(String next : columns.keySet()) {
				insert.append(next + ',');
				// Values are taken as text; for a VARCHAR "O'Brien" escape gives "O''Brien".
				String val = escape(rs.getString(next));
				// Quoted types give 'O''Brien', numeric types are written bare such as 5, and a
				// null value is appended as the bare text null, which reads as SQL NULL.
				data.append(isQuoted(columns.get(next)) && val != null ? '\'' + val + '\'' : val);
				data.append(',');
			}
			insert.delete(insert.length()-1, insert.length());
			data.delete(data.length()-1, data.length());
			// For columns ID and NAME this writes "INSERT INTO T (ID,NAME) VALUES (5,'O''Brien');"
			// followed by a newline.
			getWriter().write(insert + ") " + data + ");\n");
		}
		rs.getStatement().close();
	}

	private String escape(String string) {
		if(string == null) return null;
		// Doubling a single quote is the standard SQL way to embed it in a quoted literal.
		return string.replace("'", "''");
	}
	
	/**
	 * Returns true for every type not listed, including dates, times and binary types, so those
	 * values are written as quoted strings.
	 */
	private boolean isQuoted(int key) {
		return !(key == Types.BIGINT || key == Types.BIT ||
				key == Types.BOOLEAN || key == Types.DECIMAL || key == Types.DOUBLE ||
				key == Types.FLOAT || key == Types.INTEGER || key == Types.NUMERIC ||
				key == Types.REAL || key == Types.SMALLINT || key == Types.TINYINT);
	}
	
	private void checkParams(Object... params) throws BuildException {
		for(Object param : params) {
			if(param == null) throw new BuildException("You must set url, driver, username, password and file");
		}
	}
	
	private BufferedWriter getWriter() throws IOException {
		if(writer == null) {
			// Opening here rather than in execute means the file is only opened once a row is
			// written, and it is overwritten, not appended to.
			writer = new BufferedWriter(new FileWriter(file));
		}
		return writer;
	}
}
