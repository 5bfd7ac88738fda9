/*
 * Reads article data and per-profile category data for a numeric article id from the database and
 * returns each as an XML element. The constructor opens the connection through the superclass and
 * prepares both queries once, and each lookup clears and rebinds the shared statement's parameters
 * before running it. Failures are logged and reported as an error child element rather than
 * thrown.
 */
package org.elroro.jscan.db;

import electric.xml.Element;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.elroro.db.DbUtil;
import org.elroro.util.Log;

public class JournalScanDb extends SybaseConnection{


	Statement st = null;
	PreparedStatement ps1 = null;
	PreparedStatement ps2 = null;

	public JournalScanDb(String host, String dbname, String user, String password){

		super(host,dbname,user,password);  // setup connection

		Log.console("host: " + host + " db: " + dbname + " user: " + user);

		try{
			// If the superclass could not connect, con is null and this throws, leaving the
			// statements null; later lookups then return an error element.
			st = con.createStatement();

			ps1 = con.prepareStatement(
				"SELECT * FROM jsArticles WHERE pmID = ? ");

			ps2 = con.prepareStatement(
				"SELECT pc.* FROM jsProfileArticleCats pac " + 
				"JOIN jsProfileCats pc ON pc.pcID = pac.pacPCID " +
				"WHERE pac.pacPID = ? AND pac.pacPMID = ? ");

		}catch(Exception exp){
			Log.exception("JournalScanDb",exp);
		}

  	}

	public Element getPmid(String pmid){

		Element e = new Element("pmid");
		e.setAttribute("id", pmid);

		ResultSet rs = null;
		try{
			ps1.clearParameters();
			// A non-numeric id throws here and becomes an error element, not an exception for the
			// caller.
			ps1.setInt(1, Integer.parseInt(pmid));

			rs = ps1.executeQuery();
			// Only the first matching row is used.
			if(rs.next()){
				e.setText("journal",rs.getString("jName"));
				e.setText("title",rs.getString("jTitle"));
				e.setText("authors",rs.getString("jAuthors"));
				e.setText("date",rs.getString("jDate"));
				e.setText("date-entered",rs.getString("jDateEntered"));
				e.setText("citation",rs.getString("jCitation"));
				e.setText("abstract",rs.getString("jAbstract"));
			}else{
				e.setText("error", "no data");
			}

		}catch(Exception exp){
			Log.exception("getPmid",exp);
			e.setText("error",exp.toString());
		}finally{
			DbUtil.close(rs);
		}
		return e;
  	}


	public Element getPmidCats(int pid, String pmid){

		Element e = new Element("cats");
		e.setAttribute("id", pmid);

		ResultSet rs = null;
		try{
			ps2.clearParameters();
			ps2.setInt(1, pid);
			ps2.setInt(2, Integer.parseInt(pmid));

			rs = ps2.executeQuery();
			while(rs.next()){
				Element cat = new Element("cat");
				e.addElement(cat);
				cat.setAttribute("id", rs.getString("pcCATID") );

				Log.console("CAT FROM DB: " + rs.getString("pcCATID") );

				cat.setAttribute("oid", rs.getString("pcID") );
				cat.setString( rs.getString("pcTitle") );
			}

		}catch(Exception exp){
			Log.exception("getPmidCats",exp);
			// The error child sits beside any cat children already added, so a caller reading only
			// cat elements still sees the rows read before the failure.
			e.setText("error",exp.toString());
		}finally{
			DbUtil.close(rs);
		}
		return e;
  	}
}
