/*
 * Opens and closes one JDBC connection to a Sybase server, keeping the host, database and
 * credentials so that openConnection() can reconnect with the same settings. con is public and is
 * null whenever opening fails.
 */
package org.elroro.jscan.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.elroro.db.DbUtil;
import org.elroro.util.Log;

public class SybaseConnection{

	public Connection con = null;
	String defaultHost = "";
	String defaultName = "";
	String defaultUser = "";
	String defaultPass = "";

	public SybaseConnection(){
  	}

	public SybaseConnection(String host, String dbname, String user, String password){

		defaultHost = host;
		defaultName = dbname;
		defaultUser = user;
		defaultPass = password;

		openConnection(defaultHost, defaultName, defaultUser, defaultPass);
  	}

	public void openConnection(){
		openConnection(defaultHost, defaultName, defaultUser, defaultPass);
	}

	public void openConnection(String dbHost, String dbName, String user, String password){

		Properties props = new Properties();
		props.put("user", user);
		props.put("password", password);
		props.put("JCONNECT_VERSION","5");

		// The port is fixed in the URL, and the database is selected through the ServiceName
		// parameter.
		String url = "jdbc:sybase:Tds:" + dbHost + ":2638?ServiceName=" + dbName;
		try{

			// Loading the driver class by name registers it with DriverManager before the
			// connection is requested.
			Class.forName("com.sybase.jdbc2.jdbc.SybDriver").newInstance();
			con = DriverManager.getConnection(url,props);

		}catch(Exception exp){
			Log.exception("org.elroro.db.SybaseConnection",exp);
			con = null;
		}
  	}

	public void closeConnection(){
		DbUtil.close(con);
  	}

}
