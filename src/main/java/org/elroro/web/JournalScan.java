/*
 * Tracks the status of journal articles for each user and profile through six statuses: New,
 * Selected, Deleted, Category, Pending and Published. It also stores each article's notes and
 * category assignments. Each public method takes the servlet request and the posted XML element,
 * reads ids such as id, pid, pmid and nlm from request parameters, and runs SQL or stored
 * procedures on a connection from the JNDI data source. It returns an electric.xml Element tree
 * describing the page. Update methods write first, release their connection, then call
 * getUserArticle, getUserArticles or getNote to rebuild the page, passing update-error and noteid
 * along as request attributes. A status moves through the code as an index from 0 to 5 into four
 * parallel static arrays, while the database holds the matching flag value from statusIdx, and
 * most failures are logged and yield a partial or empty element instead of an exception.
 */
package org.elroro.web;

import electric.xml.Document;
import electric.xml.Element;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.elroro.db.DbUtil;
import org.elroro.util.Log;

public class JournalScan implements PageClassCall {
	/**
	 * Short status names, indexed like the other three arrays; the helpers append them to u, p or
	 * up to form column names such as uSel or upPub, and the length of this array sets how many
	 * count elements each helper builds.
	 */
	private static String[] jNames = { "New", "Sel", "Del", "Cat", "Pen", "Pub" };
	/**
	 * Tag names for the child element that getStatus(String, int) nests inside a status element,
	 * one per status index.
	 */
	private static String[] tNames = { "status-new", "status-sel", "status-del", "status-cat", "status-pen", "status-pub" };
	/**
	 * Display names written into state, user-status and profile-status values, one per status
	 * index.
	 */
	private static String[] jStatNames = { "New", "Selected", "Deleted", "Category", "Pending", "Published" };
	/**
	 * Flag value stored in the database for each status index: index 3 (Category) is stored as 4
	 * and index 5 (Published) as 16. Code works with positions 0 to 5, and statusIdx turns a
	 * position into the value sent to SQL.
	 */
	private static int[] statusIdx = { 0, 1, 2, 4, 8, 16 };

	/**
	 * Neither context is kept; the methods work from the request and the JNDI data source.
	 */
	@Override
	public void setApplicationContext(AbstractApplicationContext appCtx) {
	}

	@Override
	public void setResourceContext(AbstractResourceContext resCtx) {
	}

	/**
	 * Moves each article whose cb-pmid box was checked from flag 0 to flag 2 through a stored
	 * procedure, one call per id. It then redraws the list with getUserArticles, so the request
	 * must also carry nlm and lstat. A bad pmid or a failing call is logged and skipped without
	 * stopping the others. Only a failure outside that loop, such as a non-numeric id or pid, sets
	 * update-error.
	 */
	public Element updateDeleted (HttpServletRequest request, Element post_e) {
		Connection con = openConnection();
		boolean updateError = false;
		try {
			CallableStatement cs = null;
			String uid = request.getParameter("id");
			int userID = Integer.parseInt(uid);
			String pid = request.getParameter("pid");
			int profID = Integer.parseInt(pid);
			String[] pmIDs;
			int pmid = 0;
			pmIDs = request.getParameterValues("cb-pmid");
			// Without checked boxes there are no parameter values at all, so nothing changes and
			// the list is only redrawn.
			if (pmIDs != null) {
				cs = con.prepareCall("CALL updateNewToDelStatus(?,?,?,?,?) ");
				for (int i = 0; i < pmIDs.length; i++) {
					Log.debug("delete pmid: " + pmIDs[i]);
					try {
						pmid = Integer.parseInt(pmIDs[i]);
						// One prepared call is reused for every id; clearing drops the previous
						// id's bindings before the new ones are set.
						cs.clearParameters();
						cs.setInt(1, userID);
						cs.setInt(2, profID);
						cs.setInt(3, pmid);
						cs.setInt(4, statusIdx[0]);	// only new
						cs.setInt(5, statusIdx[2]);	// to deleted
						cs.execute();
					} catch (Exception expSql) {
						Log.exception("expSQL: ", expSql);
					}
				}
				cs.close();
			}
		} catch (Exception exp) {
			Log.exception("updateDeleted: ", exp);
			updateError = true;
		}
		// The connection is released before the redraw, which opens connections of its own.
		DbUtil.close(con);
		if (updateError)
			request.setAttribute("update-error", "yes");
		return (getUserArticles(request, post_e));
	}

	/**
	 * Checks the id and pw parameters against jsUsers and reports login-ok as true or false. The
	 * following update uses the same filter, so it moves uCurrent into uLast and stamps uCurrent
	 * only when the pair matched a row. With no match it changes nothing.
	 */
	public Element getLogin (HttpServletRequest request, Element post_e) {
		Connection con = openConnection();
		Element new_e = new Element("getLogin");
		int cnt = 0;
		try {
			final String uid = request.getParameter("id");
			final String pwd = request.getParameter("pw");
			PreparedStatement ps = con.prepareStatement("SELECT * FROM jsUsers "
				+ "WHERE uID = ? AND uPwd = ? ");
			ps.clearParameters();
			ps.setString(1, uid);
			ps.setString(2, pwd);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				new_e.setAttribute("login-ok", "true");
			} else
				new_e.setAttribute("login-ok", "false");
			rs.close();
			ps.close();
			
			ps = con.prepareStatement("UPDATE jsUsers SET uLast = uCurrent, uCurrent = CURRENT TIMESTAMP "
				+ "WHERE uID = ? AND uPwd = ? ");
			ps.clearParameters();
			ps.setString(1, uid);
			ps.setString(2, pwd);
			ps.executeUpdate();
		} catch (Exception exp) {
			Log.exception("getLogin: ", exp);
		}
		DbUtil.close(con);
		new_e.setAttribute("note-count", String.valueOf(cnt));
		return (new_e);
	} // end getLogin

	/**
	 * Builds the notes page for one profile article: user, profile and article data, then each
	 * stored note for pid and pmid in date order. Each note is parsed from its stored XML and
	 * tagged with its id, the author's name and the time. note-count is the number of notes
	 * parsed. A note whose XML fails to parse ends the loop through the outer catch and keeps the
	 * notes read before it.
	 */
	public Element getNotes (HttpServletRequest request, Element post_e) {
		Connection con = openConnection();
		Element new_e = new Element("getNotes");
		getUserArticle(new_e, request);			// get user, profile and article data
		new_e.addElement(getUserArticle(new_e, request));
		int cnt = 0;
		try {
			// A missing or non-numeric id, pid or pmid throws here after the article data is
			// already built, so the result keeps the article but has no user, profile or notes.
			int userID = Integer.parseInt(request.getParameter("id"));
			int profID = Integer.parseInt(request.getParameter("pid"));
			int pmid = Integer.parseInt(request.getParameter("pmid"));
			new_e.addElement(getUserData(userID));
			new_e.addElement(getProfileData(profID));
			// The inner join to jsUsers supplies the author's name from panUID, so a note whose
			// author has no jsUsers row is not listed.
			PreparedStatement ps = con.prepareStatement("SELECT n.panID, n.panDate, n.panNoteXml, u.uID, u.uName "
				+ "FROM jsProfileArticleNotes n JOIN jsUsers u ON u.uID = n.panUID "
				+ "WHERE n.panPID = ? AND n.panPMID = ? ORDER BY n.panDate");
			ps.clearParameters();
			ps.setInt(1, profID);
			ps.setInt(2, pmid);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Timestamp ts = rs.getTimestamp("panDate");
				Document doc = new Document(rs.getString("panNoteXml"));
				Element doc_e = doc.getRoot();
				doc_e.setAttribute("id", String.valueOf(rs.getInt("panID")));
				doc_e.setAttribute("uname", rs.getString("uName"));
				// Timestamp.toString always includes a fraction of at least one digit, such as .0,
				// so indexOf finds a dot and the cut keeps whole seconds.
				String tmsp = ts.toString();
				tmsp = tmsp.substring(0, tmsp.indexOf("."));	// chop off the fractional seconds
				doc_e.setAttribute("timestamp", tmsp);
				new_e.addElement(doc_e);
				cnt++;
			}
			rs.close();
			ps.close();
		} catch (Exception exp) {
			Log.exception("getNotes: ", exp);
		}
		DbUtil.close(con);
		new_e.setAttribute("note-count", String.valueOf(cnt));
		return (new_e);
	} // end getNotes

	/**
	 * Shows one note by its panID together with the user, profile and article data. Without a
	 * usable note id no query runs and note-count stays 0. The uid, pid, pmid and noteid values
	 * are echoed as attributes on the result.
	 */
	public Element getNote (HttpServletRequest request, Element post_e) {
		Element new_e = new Element("getNote");
		getUserArticle(new_e, request);			// get user, profile and article data
		new_e.addElement(getUserArticle(new_e, request));
		int cnt = 0;

		// the note id is set as a request attribute for a new note, or as a request param if it already exists
		String noteids = null;
		noteids = (String)request.getAttribute("noteid");	// if just a new note was added, get the pan_id from the request object
		if (noteids == null)								// otherwise, get it from a request param
			noteids = request.getParameter("noteid");
		if (noteids != null && noteids.length() > 0) {
			Connection con = openConnection();
			try {
				String userID = request.getParameter("id");
				int uid = Integer.parseInt(userID);
				String profID = request.getParameter("pid");
				int pid = Integer.parseInt(profID);
				String pmID = request.getParameter("pmid");
				// A non-numeric note id throws here, before the attributes and the query, and the
				// exception is only logged.
				int noteid = Integer.parseInt(noteids);		// the panID
				new_e.addElement(getUserData(uid));
				new_e.addElement(getProfileData(pid));
				new_e.setAttribute("uid", userID);
				new_e.setAttribute("pid", profID);
				new_e.setAttribute("pmid", pmID);
				new_e.setAttribute("noteid", noteids);
				PreparedStatement ps = con.prepareStatement("SELECT panDate, panNoteXml FROM jsProfileArticleNotes WHERE panID = ? ");
				ps.clearParameters();
				ps.setInt(1, noteid);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					Document doc = new Document(rs.getString(2));	// panNoteXml column
					Element e = doc.getRoot();
					new_e.addElement(e);
					cnt++;
				}
				rs.close();
				ps.close();
			} catch (Exception exp) {
				Log.exception("getNote: ", exp);
			}
			DbUtil.close(con);
		}
		new_e.setAttribute("note-count", String.valueOf(cnt));
		return (new_e);
	} // end getNote

	/**
	 * Inserts a new note when no noteid parameter is given, then shows the note through getNote.
	 * The trimmed text goes into a text child of a note root, and the serialized document is
	 * stored with pid, pmid, the user id and the current time. When a noteid parameter is present
	 * nothing is written, and getNote reads that note again.
	 */
	public Element updateNote (HttpServletRequest request, Element post_e) {
		String noteids = request.getParameter("noteid");
		Connection con = openConnection();
		if (noteids == null || noteids.length() <= 0) {// no note id yet, so insert a new note
			try {
				int userID = Integer.parseInt(request.getParameter("id"));
				int profID = Integer.parseInt(request.getParameter("pid"));
				int pmid = Integer.parseInt(request.getParameter("pmid"));
				String note = getString(request.getParameter("note"));
				Document doc = new Document(new Element("note"));
				Element doc_e = doc.getRoot();
				doc_e.setString("text", note);
				
				// Without a column list the values must follow the table's own column order, with
				// NULL in the first column for the key the database assigns.
				PreparedStatement ps = con.prepareStatement("INSERT INTO jsProfileArticleNotes VALUES(NULL, ?,?,?, CURRENT TIMESTAMP, ?)");
				ps.clearParameters();
				ps.setInt(1, profID);
				ps.setInt(2, pmid);
				ps.setInt(3, userID);
				ps.setString(4, doc.toString());
				ps.executeUpdate();
				ps.close();
				// @@identity returns the key generated by the last insert on this connection, so
				// it must run on the same connection before that connection is released. The key
				// goes into the noteid request attribute, which getNote reads before the
				// parameter.
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT @@identity ");
				if (rs.next()) {
					noteids = String.valueOf(rs.getInt(1));
				}
				rs.close();
				request.setAttribute("noteid", noteids);
			} catch (Exception exp) {
				Log.exception("updateNote: ", exp);
			}
		}
		// If the insert failed, noteids is still null or empty, so getNote reads no note.
		DbUtil.close(con);
		return (getNote(request, post_e));
	} // end updateNote

	/**
	 * Returns the categories selected for this profile article, grouped
	 * under their top-level category.
	 * @param request
	 * @return root element containing the selected categories
	 */
	private Element readCats (HttpServletRequest request) {
		Connection con = openConnection();
		Element doc_e = new Element("selected-categories");
		Element not_e = new Element("not-categories");
		try {
			final String profileID = request.getParameter("pid");
			final int profID = Integer.parseInt(profileID);
			final String pmID = request.getParameter("pmid");
			final int pmid = Integer.parseInt(pmID);
			// Rows are ordered by pcID, and the grouping below relies on each top-level row coming
			// before its children and before the next top-level row, since a child is filed under
			// the most recent top-level element. Because the self-join is inner, a row appears
			// only if its parent id matches an existing pcID, so top-level rows with parent 0 need
			// a category row with id 0.
			PreparedStatement st = con.prepareStatement("SELECT pc.*, pcx.pcID AS 'PARENTCATID' FROM jsProfileCats pc "
				+ "JOIN jsProfileCats pcx ON pcx.pcID = pc.pcParentID WHERE pc.pcID > 0 AND pc.pcPID = ? "
				+ "ORDER BY pc.pcID");
			// Counts the links between this profile article and one category; a count above zero
			// means the category is selected.
			PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM jsProfileArticleCats WHERE pacPID = ? AND pacPMID = ? AND pacPCID = ? ");
			Element parent_e = null;
			st.clearParameters();
			st.setInt(1, profID);
			ResultSet rs = st.executeQuery();
			// saveParent becomes true once the current top-level element or any of its children is
			// selected, and decides whether that element is kept when the next top-level row or
			// the end of the rows closes it. Example: for rows 1 (top, unchecked), 2 (child of 1,
			// checked) and 3 (top, unchecked), reaching row 3 keeps element 1 with child 2, and
			// element 3 is not added at the end.
			boolean saveParent = false;
			while (rs.next()) {
				final int parentID = rs.getInt("pcParentID");
				if (parentID == 0) {					// we're at the top level (root)
					if (saveParent) {					// this is a selected category
						if (parent_e != null)
							doc_e.addElement(parent_e);
					} else {							// this is not a selected category so put into Not category
						if (parent_e != null)
							not_e.addElement(parent_e);
					}
					parent_e = new Element("selected-cat");
					saveParent = false;
					parent_e.setAttribute("id", rs.getString("pcID"));
					parent_e.setAttribute("id-name", rs.getString("pcCATID"));
					parent_e.setAttribute("title", rs.getString("pcTitle"));
					final String catID = rs.getString("pcID");
					try {
						final int catid = Integer.parseInt(catID);
						ps.clearParameters();
						ps.setInt(1, profID);
						ps.setInt(2, pmid);
						ps.setInt(3, catid);
						ResultSet rs1 = ps.executeQuery();
						if (rs1.next()) {
							final int cnt = rs1.getInt(1);
							if (cnt > 0) { 
								parent_e.setAttribute("checked", "checked");
								saveParent = true;		// this one is selected, save it
							}
						}
						rs1.close();
					} catch (Exception expSql) {
						Log.exception("readCats1: ", expSql);
					}
				} else {									// we're at one of the children lists
					final Element e = new Element("selected-cat");
					final String catID = rs.getString("pcID");
					e.setAttribute("id", catID);
					e.setAttribute("id-name", rs.getString("pcCATID"));
					e.setAttribute("title", rs.getString("pcTitle"));
					try {
						final int catid = Integer.parseInt(catID);
						ps.clearParameters();
						ps.setInt(1, profID);
						ps.setInt(2, pmid);
						ps.setInt(3, catid);
						ResultSet rs1 = ps.executeQuery();
						if (rs1.next()) {
							final int cnt = rs1.getInt(1);
							if (cnt > 0) {
								e.setAttribute("checked", "checked");
								// Only selected children are attached, so a kept parent lists just
								// its checked subcategories.
								parent_e.addElement(e);
								saveParent = true;		// ok, this sub category is selected, save the parent
							}
						}
						rs1.close();
					} catch (Exception expSql) {
						Log.exception("readCats2: ", expSql);
					}
				}
			}
			if (saveParent)				// the very last parent has not been added yet
				doc_e.addElement(parent_e);

			rs.close();
			st.close();
		} catch (Exception exp) {
			Log.exception("readAllCats: ", exp);
		}
		DbUtil.close(con);
		return (doc_e);
	} // end readCats

	/**
	 * Returns all categories of the profile as a tree, marking the ones
	 * selected for this profile article.
	 * @param request
	 * @return root element containing all categories
	 */
	private Element readAllCats (HttpServletRequest request) {
		Connection con = openConnection();
		Element doc_e = new Element("categories");
		try {
			final String profileID = request.getParameter("pid");
			final int profID = Integer.parseInt(profileID);
			final String pmID = request.getParameter("pmid");
			final int pmid = Integer.parseInt(pmID);
			// Same ordered, inner-joined category list as readCats. A child can only be placed if
			// its parent's row has a lower pcID and was already added.
			PreparedStatement st = con.prepareStatement("SELECT pc.*, pcx.pcID AS 'PARENTCATID' FROM jsProfileCats pc "
				+ "JOIN jsProfileCats pcx ON pcx.pcID = pc.pcParentID WHERE pc.pcID > 0 AND pc.pcPID = ? "
				+ "ORDER BY pc.pcID");
			PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM jsProfileArticleCats WHERE pacPID = ? AND pacPMID = ? AND pacPCID = ? ");
			Element parent_e = null;
			// lastParentID records which parent parent_e holds. Top-level rows set it to 0, so the
			// first child after any top-level row always looks its parent up, while consecutive
			// children of one parent reuse it.
			int lastParentID = -1;
			int depth = 0;
			st.clearParameters();
			st.setInt(1, profID);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				final int parentID = rs.getInt("pcParentID");
				if (parentID == 0) {					// we're at the top level (root)
					parent_e = new Element("cat");
					doc_e.addElement(parent_e);
					parent_e.setAttribute("id", rs.getString("pcID"));
					parent_e.setAttribute("id-name", rs.getString("pcCATID"));
					parent_e.setAttribute("title", rs.getString("pcTitle"));
					lastParentID = parentID;
					final String catID = rs.getString("pcID");
					depth = 0;
					parent_e.setAttribute("depth", "0");
					try {
						final int catid = Integer.parseInt(catID);
						ps.clearParameters();
						ps.setInt(1, profID);
						ps.setInt(2, pmid);
						ps.setInt(3, catid);
						ResultSet rs1 = ps.executeQuery();
						if (rs1.next()) {
							final int cnt = rs1.getInt(1);
							if (cnt > 0)
								parent_e.setAttribute("checked", "checked");
						}
						rs1.close();
					} catch (Exception expSql) {
						Log.exception("expSql: ", expSql);
					}

				} else {	// we're at one of the children lists
					if (parentID != lastParentID) {		// this tests if we need to get the parent
						// PARENTCATID equals the child's pcParentID through the join, so this
						// fetches the already-built element carrying that id attribute.
						parent_e = doc_e.getElementWithId(String.valueOf(rs.getInt("PARENTCATID")));
						lastParentID = parentID;
					}
					// Depth is read back from the parent's depth attribute and raised by one.
					// Example: top row 1 gets depth 0, row 5 under 1 gets depth 1, and a row under
					// 5 gets depth 2.
					depth = Integer.parseInt(parent_e.getAttribute("depth"));
					depth++;
					final Element e = new Element("cat");
					parent_e.addElement(e);
					final String catID = rs.getString("pcID");
					e.setAttribute("id", catID);
					e.setAttribute("id-name", rs.getString("pcCATID"));
					e.setAttribute("title", rs.getString("pcTitle"));
					e.setAttribute("depth", String.valueOf(depth));
					try {
						final int catid = Integer.parseInt(catID);
						ps.clearParameters();
						ps.setInt(1, profID);
						ps.setInt(2, pmid);
						ps.setInt(3, catid);
						ResultSet rs1 = ps.executeQuery();
						if (rs1.next()) {
							final int cnt = rs1.getInt(1);
							if (cnt > 0)
								e.setAttribute("checked", "checked");
						}
						rs1.close();
					} catch (Exception expSql) {
						Log.exception("expSql: ", expSql);
					}
				}
			}
			rs.close();
			st.close();
		} catch (Exception exp) {
			Log.exception("readAllCats: ", exp);
		}
		DbUtil.close(con);
		return (doc_e);
	} // end readAllCats


	/**
	 * Sets paCommentary for the profile article to the integer in the commentary parameter, then
	 * redraws the article with getUserArticle. Without that parameter nothing is written. A value
	 * of 0 removes the commentary attribute, which getUserArticle sets only for values above zero.
	 * A non-numeric value is logged and the article is shown unchanged.
	 */
	public Element toggleCommentary (HttpServletRequest request, Element post_e) {
		Connection conn = openConnection();
		boolean updateError = false;
		try {
			String tglStatus = request.getParameter("commentary");
			if (tglStatus != null) {
				int profID = Integer.parseInt(request.getParameter("pid"));
				int pmid = Integer.parseInt(request.getParameter("pmid"));
				int toggle = Integer.parseInt(request.getParameter("commentary"));
				PreparedStatement ps = conn.prepareStatement("UPDATE jsProfileArticles SET paCommentary = ? WHERE paPID = ? AND paPMID = ? ");
				ps.setInt(1, toggle);
				ps.setInt(2, profID);
				ps.setInt(3, pmid);
				ps.executeUpdate();
			}
		} catch (Exception exp) {
			Log.exception("toggleCommentary: ", exp);
		}
		DbUtil.close(conn);
		if (updateError)
			request.setAttribute("update-error", "yes");
		return (getUserArticle(request, post_e));
	} // end toggleCommentary

	/**
	 * Replaces the category links of one profile article with the posted catid values. All
	 * existing links for pid and pmid are deleted, then one row is inserted per value. The delete
	 * and each insert are separate statements: a failed delete is logged and the inserts still
	 * run, and a non-numeric or rejected id is skipped while the rest are inserted.
	 */
	public Element updateCats (HttpServletRequest request, Element post_e) {
		Connection conn = openConnection();
		boolean updateError = false;
		try {
			// pid and pmid are parsed first, so without them nothing is deleted or inserted.
			int profID = Integer.parseInt(request.getParameter("pid"));
			int pmid = Integer.parseInt(request.getParameter("pmid"));
			// No box checked sends no catid: the delete still runs and no category is inserted.
			String[] checked = request.getParameterValues("catid");
			String[] params = checked != null ? checked : new String[0];
			{
				PreparedStatement ps = null;
				try {
					ps = conn.prepareStatement("DELETE FROM jsProfileArticleCats WHERE pacPID = ? AND pacPMID = ? ");
					ps.clearParameters();
					ps.setInt(1, profID);
					ps.setInt(2, pmid);
					ps.executeUpdate();
					ps.close();
				} catch (Exception expSql) {
					Log.exception("expSql: ", expSql);
				}
				// Without a column list the values follow the table's column order, with NULL
				// first for the key.
				ps = conn.prepareStatement("INSERT INTO jsProfileArticleCats VALUES(NULL, ?,?,?) ");
				for (int j = 0; j < params.length; j++) {
					try {
						int catid = Integer.parseInt(params[j]);
						ps.clearParameters();
						ps.setInt(1, profID);
						ps.setInt(2, pmid);
						ps.setInt(3, catid);
						ps.execute();
					} catch (Exception expParam) {
						Log.exception("expParam: ", expParam);
					}
				}
				ps.close();
			}
		} catch (Exception exp) {
			Log.exception("updateCats: ", exp);
		}
		DbUtil.close(conn);
		if (updateError)
			request.setAttribute("update-error", "yes");
		return (getUserArticle(request, post_e));
	} // end updateCats

	/**
	 * Moves an article back a stage for its user, choosing the stored procedure by the current
	 * status index in stat, from 1 (Selected) to 5 (Published) as in jStatNames. Index 0 or any
	 * other value runs nothing and still counts as success. stat and newstat are sent as flag
	 * values through statusIdx, so an index outside 0 to 5 throws and sets update-error. On
	 * success newstat is written into the stat child of the posted params element before the
	 * article is redrawn.
	 */
	public Element reduceUserArticleStatus (HttpServletRequest request, Element post_e) {
		Element doc_e = post_e.getRoot();
		Element param_e = doc_e.getElement("params");
		int userID = 0;
		int profID = 0;
		int pmid = 0;
		int oldStat = 0;
		int newStat = 0;
		Connection conn = openConnection();
		boolean updateError = false;
		try {
			CallableStatement cs = null;
			userID = Integer.parseInt(request.getParameter("id"));
			profID = Integer.parseInt(request.getParameter("pid"));
			pmid = Integer.parseInt(request.getParameter("pmid"));
			oldStat = Integer.parseInt(request.getParameter("stat"));
			newStat = Integer.parseInt(request.getParameter("newstat"));
			switch (oldStat) {
			case 1:					// Selected
				try {
					cs = conn.prepareCall("CALL updateSelToNewStatus(?,?,?,?,?) ");
					cs.clearParameters();
					cs.setInt(1, userID);
					cs.setInt(2, profID);
					cs.setInt(3, pmid);
					cs.setInt(4, statusIdx[oldStat]);
					cs.setInt(5, statusIdx[newStat]);
					cs.execute();
				} catch (Exception exp) {
					Log.exception("case1: ", exp);
					updateError = true;
				}
				break;
			case 2:					// Deleted
				try {
					cs = conn.prepareCall("CALL updateDelToNewStatus(?,?,?,?,?) ");
					cs.clearParameters();
					cs.setInt(1, userID);
					cs.setInt(2, profID);
					cs.setInt(3, pmid);
					cs.setInt(4, statusIdx[oldStat]);
					cs.setInt(5, statusIdx[newStat]);
					cs.execute();
				} catch (Exception exp) {
					Log.exception("case2: ", exp);
					updateError = true;
				}
				break;
			case 3:				// Category (back to selected)
				try {
					cs = conn.prepareCall("CALL updateCatToSelStatus(?,?,?,?,?) ");
					cs.clearParameters();
					cs.setInt(1, userID);
					cs.setInt(2, profID);
					cs.setInt(3, pmid);
					cs.setInt(4, statusIdx[oldStat]);
					cs.setInt(5, statusIdx[newStat]);
					cs.execute();
					// Leaving the Category stage also deletes every category link of this profile
					// article, so the checkboxes that readAllCats draws later start unchecked.
					PreparedStatement ps = conn.prepareStatement("DELETE FROM jsProfileArticleCats WHERE pacPID = ? AND pacPMID = ? ");
					ps.clearParameters();
					ps.setInt(1, profID);
					ps.setInt(2, pmid);
					ps.executeUpdate();
					ps.close();
				} catch (Exception exp) {
					Log.exception("case3: ", exp);
					updateError = true;
				}
				break;
			case 4:					// Pending
				try {
					cs = conn.prepareCall("CALL updatePenToCatStatus(?,?,?,?,?) ");
					cs.clearParameters();
					cs.setInt(1, userID);
					cs.setInt(2, profID);
					cs.setInt(3, pmid);
					cs.setInt(4, statusIdx[oldStat]);
					cs.setInt(5, statusIdx[newStat]);
					cs.execute();
				} catch (Exception exp) {
					Log.exception("case4: ", exp);
					updateError = true;
				}
				break;
			case 5:				// Published
				try {
					cs = conn.prepareCall("CALL updatePubToPenStatus(?,?,?,?,?) ");
					cs.clearParameters();
					cs.setInt(1, userID);
					cs.setInt(2, profID);
					cs.setInt(3, pmid);
					cs.setInt(4, statusIdx[oldStat]);
					cs.setInt(5, statusIdx[newStat]);
					cs.execute();
				} catch (Exception exp) {
					Log.exception("case5: ", exp);
					updateError = true;
				}
				break;
			default:
				break;
			}

		} catch (Exception exp) {
			Log.exception("update: ", exp);
			updateError = true;
		}
		DbUtil.close(conn);
		if (updateError)
			request.setAttribute("update-error", "yes");
		else
			param_e.setText("stat", String.valueOf(newStat));
		return (getUserArticle(request, post_e));
	} // end reduceUserArticleStatus

	/**
	 * Moves an article forward for its user, choosing the stored procedure by the target index in
	 * newstat rather than the current one. stat and newstat are passed as flag values through
	 * statusIdx. Target 1 also needs a numeric type parameter as the sixth argument, and target 0
	 * or an unknown index runs nothing and counts as success. A failure sets update-error.
	 * Otherwise the stat child of the posted params element receives newstat, or a console message
	 * is written when there is no params element.
	 */
	public Element updateUserArticleStatus (HttpServletRequest request, Element post_e) {
		Element doc_e = post_e.getRoot();
		Element param_e = null;
		int userID = 0;
		int profID = 0;
		int pmid = 0;
		int oldStat = 0;
		int newStat = 0;
		Connection conn = openConnection();
		boolean updateError = false;
		try {
			param_e = doc_e.getElement("params");
			CallableStatement cs = null;
			userID = Integer.parseInt(request.getParameter("id"));
			profID = Integer.parseInt(request.getParameter("pid"));
			pmid = Integer.parseInt(request.getParameter("pmid"));
			oldStat = Integer.parseInt(request.getParameter("stat"));
			newStat = Integer.parseInt(request.getParameter("newstat"));
			switch (newStat) {
			case 1:					// Selected
				try {
					int type = Integer.parseInt(request.getParameter("type"));
					cs = conn.prepareCall("CALL updateNewToSelStatus(?,?,?,?,?,?) ");
					cs.clearParameters();
					cs.setInt(1, userID);
					cs.setInt(2, profID);
					cs.setInt(3, pmid);
					cs.setInt(4, statusIdx[oldStat]);
					cs.setInt(5, statusIdx[newStat]);
					cs.setInt(6, type);
					cs.execute();
				} catch (Exception exp) {
					Log.exception("case1: ", exp);
					updateError = true;
				}
				break;
			case 2:					// Deleted
				try {
					cs = conn.prepareCall("CALL updateNewToDelStatus(?,?,?,?,?) ");
					cs.clearParameters();
					cs.setInt(1, userID);
					cs.setInt(2, profID);
					cs.setInt(3, pmid);
					cs.setInt(4, statusIdx[oldStat]);
					cs.setInt(5, statusIdx[newStat]);
					cs.execute();
				} catch (Exception exp) {
					Log.exception("case2: ", exp);
					updateError = true;
				}
				break;
			case 3:					// Category (from selected)
				try {
					cs = conn.prepareCall("CALL updateSelToCatStatus(?,?,?,?,?) ");
					cs.clearParameters();
					cs.setInt(1, userID);
					cs.setInt(2, profID);
					cs.setInt(3, pmid);
					cs.setInt(4, statusIdx[oldStat]);
					cs.setInt(5, statusIdx[newStat]);
					cs.execute();
				} catch (Exception exp) {
					Log.exception("case3: ", exp);
					updateError = true;
				}
				break;
			case 4:					// Pending
				try {
					cs = conn.prepareCall("CALL updateCatToPenStatus(?,?,?,?,?) ");
					cs.clearParameters();
					cs.setInt(1, userID);
					cs.setInt(2, profID);
					cs.setInt(3, pmid);
					cs.setInt(4, statusIdx[oldStat]);
					cs.setInt(5, statusIdx[newStat]);
					cs.execute();
				} catch (Exception exp) {
					Log.exception("case4: ", exp);
					updateError = true;
				}
				break;
			case 5:					// Published
				try {
					cs = conn.prepareCall("CALL updatePenToPubStatus(?,?,?,?,?) ");
					cs.clearParameters();
					cs.setInt(1, userID);
					cs.setInt(2, profID);
					cs.setInt(3, pmid);
					cs.setInt(4, statusIdx[oldStat]);
					cs.setInt(5, statusIdx[newStat]);
					cs.execute();
				} catch (Exception exp) {
					Log.exception("case5: ", exp);
					updateError = true;
				}
				break;
			default:
				break;
			}

		} catch (Exception exp) {
			Log.exception("update: ", exp);
			updateError = true;
		}
		DbUtil.close(conn);
		if (updateError)
			request.setAttribute("update-error", "yes");
		else {
			Log.debug("stat update");
			if (param_e != null)
				param_e.setText("stat", String.valueOf(newStat));
			else
				Log.console("stat /pg/params/stat update error!");
		}
		return (getUserArticle(request, post_e));
	}

	/**
	 * Wraps the article element from the private overload in a getUserArticle element, which the
	 * overload also fills with uid, user, pid and profile children. It copies an update-error
	 * request attribute onto the wrapper so the update methods that end here can report failure.
	 */
	public Element getUserArticle (HttpServletRequest request, Element post_e) {
		Element new_e = new Element("getUserArticle");
		try {
			new_e.addElement(getUserArticle(new_e, request));
		} catch (Exception exp) {
			Log.exception("getUserArticle 1: ", exp);
		}
		if (request.getAttribute("update-error") != null) {
			new_e.setAttribute("update-error", "yes");
		}
		return (new_e);
	}

	// returns an ARTICLE Element detailing the User Article info
	private Element getUserArticle (Element new_e, HttpServletRequest request) {
		// requires valid PID, PMID, UID values in the query string
		final String userID = request.getParameter("id");
		final String profID = request.getParameter("pid");
		final String pmid = request.getParameter("pmid");
		Element art_e = new Element("article");
		Connection conn = openConnection();
		try {
			// KEY JOIN joins the tables on their declared foreign keys, and the explicit join adds
			// the profile-level status, selection type and commentary. Non-numeric ids or no
			// matching row leave the article element empty apart from update-error.
			final PreparedStatement ps = conn.prepareStatement("SELECT  u.uID, u.uName, p.pID, p.pName, a.*, pa.paSelectType, pa.paStatus, ua.uaStatus, pa.paCommentary "
				+ "FROM jsUserArticles ua KEY JOIN jsArticles a KEY JOIN jsProfiles p KEY JOIN jsUsers u "
				+ "JOIN jsProfileArticles pa ON pa.paPID = ua.uaPID AND pa.paPMID = a.pmID "
				+ "WHERE ua.uaPID = ? AND ua.uaUID = ? AND ua.uaPMID = ?");
			ps.clearParameters();
			ps.setInt(1, Integer.parseInt(profID));
			ps.setInt(2, Integer.parseInt(userID));
			ps.setInt(3, Integer.parseInt(pmid));
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				final int x = rs.getInt("paCommentary");
				if (x > 0)
					art_e.setAttribute("commentary", String.valueOf(x));
				// These four values go on the caller's element, not on the returned article.
				new_e.setString("uid", rs.getString("uID"));
				new_e.setString("user", rs.getString("uName"));
				new_e.setString("pid", rs.getString("pID"));
				new_e.setString("profile", rs.getString("pName"));
				art_e.setString("title", rs.getString("jTitle"));
				art_e.setString("authors", rs.getString("jAuthors"));
				art_e.setString("citation", rs.getString("jCitation"));
				art_e.setString("abstract", rs.getString("jAbstract"));
				art_e.setString("date", rs.getString("jDate"));
				art_e.setString("pubtype", rs.getString("jType"));
				art_e.setString("seltype", rs.getString("paSelectType"));
				// Both statuses are stored as flag values and mapped to indexes with getStatus; an
				// unknown flag maps to 0, New.
				art_e.setAttribute("stat", String.valueOf(getStatus(rs.getInt("uaStatus"))));
				art_e.addElement(getStatus("user-status", getStatus(rs.getInt("uaStatus"))));
				art_e.addElement(getStatus("profile-status", getStatus(rs.getInt("paStatus"))));
				// Index 3 (Category) shows the full category tree for checking, indexes 4 and 5
				// show only the selected categories, and lower indexes show none. Each of these
				// calls opens its own connection while this one is still open.
				int status = rs.getInt("uaStatus");
				if (getStatus(status) == 3)
					art_e.addElement(readAllCats(request));
				else if (getStatus(status) > 3)
					art_e.addElement(readCats(request));
			} // end rs.next
			rs.close();
			ps.close();
		} catch (Exception exp) {
			Log.exception("getUserArticle 2: ", exp);
		}
		DbUtil.close(conn);
		if (request.getAttribute("update-error") != null)
			art_e.setAttribute("update-error", "yes");
		return (art_e);
	} // end getUserArticle

	/**
	 * Maps a stored flag value to its status index by exact match. Example: 8 gives 4 (Pending),
	 * and a value not in statusIdx, such as 3, gives 0 (New).
	 */
	private int getStatus (int state) {
		int rtn = 0;
		try {
			for (int x = 0; x < 6; x++)
				if (state == statusIdx[x]) {
					rtn = x;
					break;
				}
		} catch (Exception exp) {
			Log.exception("getStatus int: ", exp);
		}
		return (rtn);
	}

	/**
	 * Builds a status element. Example: ("user-status", 1) yields a user-status element with state
	 * Selected, holding a status-sel child whose text is Selected. An index outside 0 to 5 is
	 * logged and leaves the element without attribute or child.
	 */
	private Element getStatus (String tagName, int state) {
		Element new_e = new Element(tagName);
		try {
			new_e.setAttribute("state", jStatNames[state]);
			Element e = new Element(tNames[state]);
			e.setString(jStatNames[state]);
			new_e.addElement(e);
		} catch (Exception exp) {
			Log.exception("getStatus: ", exp);
		}

		return (new_e);
	} // end getStatus

	/**
	 * Lists one user's articles in one journal (nlm) with one status index (lstat) for a profile,
	 * preceded by user, profile, user-profile counts and the journal name. A missing or
	 * non-numeric id, pid or lstat throws to the caller, because these are parsed before the try.
	 * An lstat outside 0 to 5 fails inside the try, is logged, and leaves the result without
	 * articles or counts.
	 */
	public Element getUserArticles (HttpServletRequest request, Element post_e) {
		final String userID = request.getParameter("id");
		final int uid = Integer.parseInt(userID);
		final String profID = request.getParameter("pid");
		final int pid = Integer.parseInt(profID);
		final String nlmID = request.getParameter("nlm");
		final String status = request.getParameter("lstat");
		final int lstat = Integer.parseInt(status);
		Element new_e = new Element("getUserArticles");
		new_e.setAttribute("pid", profID);
		new_e.setAttribute("uid", userID);
		new_e.setAttribute("nlm", nlmID);
		new_e.setAttribute("status", status);
		Element ue = null;		// profile element
		Element je = null;		// journal element
		Connection conn = openConnection();
		int cnt = 0;
		int[] aTotal = { 0, 0, 0, 0, 0, 0 };
		int[] jTotal = { 0, 0, 0, 0, 0, 0 };
		try {
			new_e.addElement(getUserData(uid));
			ue = new_e.addElement(getProfileData(pid));
			ue.addElement(getUserProfileData(uid, pid));
			je = new_e.addElement(getJournal(nlmID));
			PreparedStatement ps1 = conn.prepareStatement("SELECT  a.*, pa.paStatus, pa.paCommentary, ua.uaStatus "
				+ "FROM jsUserArticles ua KEY JOIN jsArticles a KEY JOIN jsJournals j "
				+ "JOIN jsProfileArticles pa ON pa.paPID = ua.uaPID AND pa.paPMID = a.pmID "
				+ "WHERE ua.uaPID = ? AND ua.uaUID = ? AND j.nlmID = ? AND ua.uaStatus = ? "
				+ "ORDER BY j.jName, j.nlmID, a.jdate, a.pmID, ua.uaUID");
			ps1.clearParameters();
			ps1.setInt(1, pid);
			ps1.setInt(2, uid);
			ps1.setString(3, nlmID);
			ps1.setInt(4, statusIdx[lstat]); // ua status (eg. selected)
			ResultSet rs1 = ps1.executeQuery();
			Element art_e = null;
			// Each row becomes an article under the journal element, and aTotal counts rows per
			// user-status index. Because the query filters on one status, only that slot ends up
			// above zero.
			while (rs1.next()) {
				art_e = new Element("article");
				je.addElement(art_e);
				cnt++;
				final int x = rs1.getInt("paCommentary");
				if (x > 0) {
					art_e.setAttribute("commentary", String.valueOf(x));
				}
				art_e.setAttribute("id", rs1.getString("pmID"));
				art_e.setAttribute("date", rs1.getString("jDate"));
				art_e.setString("title", rs1.getString("jTitle"));
				art_e.setString("author", rs1.getString("jAuthors"));
				art_e.setString("citation", rs1.getString("jCitation"));
				int sts = getStatusIdx(rs1.getInt("uaStatus"));
				try {
					aTotal[sts]++;
					art_e.setAttribute("user-status", jStatNames[sts]);
				} catch (Exception exp) {
				}
				sts = getStatusIdx(rs1.getInt("paStatus"));
				try {
					art_e.setAttribute("profile-status", jStatNames[sts]);
				} catch (Exception exp) {
				}
			}
			// The counts go on the top element, then are added into jTotal and reset; with a
			// single journal per call the Total block repeats them.
			addCounts(new_e, aTotal);	// add result counts
			for (int i = 0; i < 6; i++) {
				jTotal[i] += aTotal[i];
				aTotal[i] = 0;
			}
			rs1.close();
			Element e = new Element("journal-total");
			e.setAttribute("id", "");
			e.setAttribute("name", "Total");
			new_e.addElement(e);
			addCounts(e, jTotal);
			ps1.close();
		} catch (Exception expMain) {
			Log.exception("getArticles: ", expMain);
		}
		DbUtil.close(conn);
		new_e.setAttribute("article-cnt", String.valueOf(cnt));
		return (new_e);
	} // end getUserArticles

	/**
	 * Summarizes one user's articles in a profile per journal: one journal element per nlmID, with
	 * counts of user and profile statuses, and a journals-total element with the sums. Rows arrive
	 * sorted by journal name and nlmID, and a change of nlmID closes the previous journal.
	 * journal-cnt is the number of article rows read. A non-numeric id or pid throws to the
	 * caller, since both are parsed before the try.
	 */
	public Element getUserJournals (HttpServletRequest request, Element post_e) {
		final String userID = request.getParameter("id");
		final int uid = Integer.parseInt(userID);
		final String profID = request.getParameter("pid");
		final int pid = Integer.parseInt(profID);
		Element new_e = new Element("getUserJournals");
		Element ue = null;		// profile element
		new_e.setAttribute("pid", profID);
		new_e.setAttribute("uid", userID);
		Connection conn = openConnection();
		int cnt = 0;
		int[] uaTotal = { 0, 0, 0, 0, 0, 0 };
		int[] paTotal = { 0, 0, 0, 0, 0, 0 };
		int[] uTotal = { 0, 0, 0, 0, 0, 0 };
		int[] pTotal = { 0, 0, 0, 0, 0, 0 };
		try {
			new_e.addElement(getUserData(uid));
			ue = new_e.addElement(getProfileData(pid));
			ue.addElement(getUserProfileData(uid, pid));
			PreparedStatement ps1 = conn.prepareStatement("SELECT  j.jName, j.nlmID, a.pmID, a.jdate, a.jtitle, ua.uaUID, ua.uaStatus, pa.paStatus "
				+ "FROM jsUserArticles ua KEY JOIN jsArticles a KEY JOIN jsJournals j "
				+ "JOIN jsProfileArticles pa ON pa.paPID = ua.uaPID AND pa.paPMID = a.pmID "
				+ "WHERE ua.uaPID = ? AND ua.uaUID = ? "
				+ "ORDER BY j.jName, j.nlmID, a.jdate, a.pmID, ua.uaUID");
			ps1.clearParameters();
			ps1.setInt(1, pid);	// profile
			ps1.setInt(2, uid);	// user
			ResultSet rs1 = ps1.executeQuery();
			Element jour_e = null;
			String lastNLM = "";
			while (rs1.next()) {
				cnt++;
				final String nlmID = rs1.getString("nlmID");
				// On a new nlmID the previous journal first receives its counts, then the running
				// counts are added to the grand totals and reset before this row is counted.
				// Example: rows A New, A Selected, B New give A one New and one Selected, B one
				// New, and a total of two New and one Selected.
				if (!lastNLM.equals(nlmID)) {
					if (jour_e != null) {
						addCounts(jour_e, paTotal, uaTotal);
					}
					jour_e = new Element("journal");
					jour_e.setAttribute("nlm", rs1.getString("nlmID"));
					jour_e.setAttribute("name", rs1.getString("jName"));
					new_e.addElement(jour_e);
					lastNLM = nlmID;
					for (int i = 0; i < 6; i++) {
						uTotal[i] += uaTotal[i];
						uaTotal[i] = 0;
						pTotal[i] += paTotal[i];
						paTotal[i] = 0;
					}
				}
				// paTotal counts the profile-level status of the same articles, uaTotal this
				// user's status.
				final int paStatus = getStatusIdx(rs1.getInt("paStatus"));
				final int uaStatus = getStatusIdx(rs1.getInt("uaStatus"));
				try {
					uaTotal[uaStatus]++;
					paTotal[paStatus]++;
				} catch (Exception exp) {
				}
			}
			// The last journal is never followed by a change of nlmID, so its counts and its share
			// of the totals are added here.
			if (jour_e != null) {
				addCounts(jour_e, paTotal, uaTotal);
			}
			for (int i = 0; i < 6; i++) {
				uTotal[i] += uaTotal[i];
				uaTotal[i] = 0;
				pTotal[i] += paTotal[i];
				paTotal[i] = 0;
			}
			rs1.close();
			Element e = new Element("journals-total");
			e.setAttribute("nlmID", "");
			e.setAttribute("name", "Total");
			new_e.addElement(e);
			addCounts(e, pTotal, uTotal);
			ps1.close();
		} catch (Exception expMain) {
			Log.exception("getUserJournals: ", expMain);
		}
		DbUtil.close(conn);
		new_e.setAttribute("journal-cnt", String.valueOf(cnt));
		return (new_e);
	} // end getUserJournals

	/**
	 * Writes one count element per status index. Its name is the index, its text is the user
	 * count, pa holds the profile count, and not-zero is set from the user count alone. Both
	 * arrays need at least as many entries as jNames, six.
	 */
	private void addCounts (Element e, int[] pCnts, int[] uCnts) {
		Element c = new Element("counts");
		e.addElement(c);
		for (int i = 0; i < jNames.length; i++) {
			Element f = new Element("count");
			f.setAttribute("name", String.valueOf(i));
			if (uCnts[i] > 0)
				f.setAttribute("not-zero", "true");
			f.setAttribute("pa", String.valueOf(pCnts[i]));
			f.setString(String.valueOf(uCnts[i]));
			c.addElement(f);
		}
	} // end addCounts

	/**
	 * Same as the three-argument form without the pa attribute; not-zero marks a count above zero.
	 */
	private void addCounts (Element e, int[] cnts) {
		Element c = new Element("counts");
		e.addElement(c);
		for (int i = 0; i < jNames.length; i++) {
			Element f = new Element("count");
			f.setAttribute("name", String.valueOf(i));
			if (cnts[i] > 0)
				f.setAttribute("not-zero", "true");
			f.setString(String.valueOf(cnts[i]));
			c.addElement(f);
		}
	} // end addCounts

	/**
	 * Returns the first index whose flag contains every bit of value. Since each statusIdx entry
	 * has at most one bit set, only 0 or an exact entry matches: 4 gives 3, while 0 or a mixed
	 * value such as 3 gives 0. These are the same results as getStatus(int).
	 */
	private int getStatusIdx (int value) {
		for (int i = 0; i < 6; i++)
			if ((statusIdx[i] & value) == value)
				return (i);
		return (0);
	} // end getStatusIdx

	/**
	 * Fetches the journal name for an nlmID through the getJournal procedure; with no row the
	 * journal element comes back without attributes.
	 */
	private Element getJournal (String nlmID) {
		Element new_e = new Element("journal");
		Connection conn = openConnection();
		try {
			CallableStatement cs = conn.prepareCall("CALL getJournal(?) ");
			cs.clearParameters();
			cs.setString(1, nlmID);
			ResultSet rs = cs.executeQuery();
			if (rs.next()) {
				new_e.setAttribute("nlmid", nlmID);
				new_e.setAttribute("name", rs.getString("jName"));
			}
			rs.close();
			cs.close();
		} catch (Exception expPro) {
			Log.exception("getJournal: ", expPro);
		}
		DbUtil.close(conn);
		return (new_e);
	} // end getJournal

	/**
	 * Reads a user's per-status counts within one profile, using columns named up plus each short
	 * status name, e.g. upSel. The count elements sit directly under up-counts, each with id as
	 * its stored flag value, and total is their sum. Without a row the element stays empty.
	 */
	private Element getUserProfileData (int uid, int pid) {
		Element new_e = new Element("up-counts");
		Connection conn = openConnection();
		try {
			CallableStatement cs = conn.prepareCall("CALL getUserProfileData(?, ?) ");
			cs.clearParameters();
			cs.setInt(1, uid);
			cs.setInt(2, pid);
			ResultSet rs = cs.executeQuery();

			if (rs.next()) {
				new_e.setAttribute("uid", String.valueOf(uid));
				new_e.setAttribute("pid", String.valueOf(pid));
				int total = 0;
				for (int i = 0; i < jNames.length; i++) {
					Element jstat = new Element("count");
					jstat.setAttribute("id", String.valueOf(statusIdx[i]));
					jstat.setAttribute("name", jNames[i]);
					int j = rs.getInt("up" + jNames[i]);
					total += j;
					jstat.setString(String.valueOf(j));
					new_e.addElement(jstat);
				}
				new_e.setAttribute("total", String.valueOf(total));
			}
			rs.close();
			cs.close();
		} catch (Exception expPro) {
			Log.exception("getProfileData: ", expPro);
		}
		DbUtil.close(conn);
		return (new_e);
	} // end getUserProfileData

	/**
	 * Reads a profile's name and per-status counts, using columns named p plus each short name,
	 * e.g. pPub. The count elements are nested in a counts child that carries pid and the total.
	 */
	private Element getProfileData (int pid) {
		Element new_e = new Element("profile");
		Connection conn = openConnection();
		try {
			CallableStatement cs = conn.prepareCall("CALL getProfileData(?) ");
			cs.clearParameters();
			cs.setInt(1, pid);
			ResultSet rs = cs.executeQuery();
			if (rs.next()) {
				new_e.setAttribute("id", String.valueOf(pid));
				new_e.setString("name", rs.getString("pName"));
				Element c = new Element("counts");
				new_e.addElement(c);
				int total = 0;
				for (int i = 0; i < jNames.length; i++) {
					Element jstat = new Element("count");
					jstat.setAttribute("id", String.valueOf(statusIdx[i]));
					jstat.setAttribute("name", jNames[i]);
					int j = rs.getInt("p" + jNames[i]);
					total += j;
					jstat.setString(String.valueOf(j));
					c.addElement(jstat);
				}
				c.setAttribute("pid", String.valueOf(pid));
				c.setAttribute("total", String.valueOf(total));
			}
			rs.close();
			cs.close();
		} catch (Exception expPro) {
			Log.exception("getProfileData: ", expPro);
		}
		DbUtil.close(conn);
		return (new_e);
	} // end getProfileData

	/**
	 * Same shape as getProfileData, for a user, reading columns named u plus each short name, e.g.
	 * uDel.
	 */
	private Element getUserData (int uid) {
		Element new_e = new Element("user");
		Connection conn = openConnection();
		try {
			CallableStatement cs = conn.prepareCall("CALL getUserData(?) ");
			cs.clearParameters();
			cs.setInt(1, uid);
			ResultSet rs = cs.executeQuery();
			if (rs.next()) {
				new_e.setAttribute("id", String.valueOf(uid));
				new_e.setString("name", rs.getString("uName"));
				Element c = new Element("counts");
				new_e.addElement(c);
				int total = 0;
				for (int i = 0; i < jNames.length; i++) {
					Element jstat = new Element("count");
					jstat.setAttribute("id", String.valueOf(statusIdx[i]));
					jstat.setAttribute("name", jNames[i]);
					int j = rs.getInt("u" + jNames[i]);
					total += j;
					jstat.setString(String.valueOf(j));
					c.addElement(jstat);
				}
				c.setAttribute("uid", String.valueOf(uid));
				c.setAttribute("total", String.valueOf(total));
			}
			rs.close();
			cs.close();
		} catch (Exception expUser) {
			Log.exception("getUserData: ", expUser);
		}
		DbUtil.close(conn);
		return (new_e);
	} // end getUserData

	/**
	 * Lists every profile in pID order with its profile data. Under each profile it nests the data
	 * and user-profile counts of each user linked in jsUserProfile. Each helper call borrows its
	 * own connection while this one stays open, so a page takes one connection per profile plus
	 * two per linked user. A failing user lookup is logged and the next profile still runs.
	 */
	public Element getProfilesUsers (HttpServletRequest request, Element post_e) {
		Element new_e = new Element("getProfilesUsers");
		Element pe = null;		// profile element
		Element ue = null;		// user element
		Connection conn = openConnection();
		int cnt = 0;
		try {
			PreparedStatement ps = conn.prepareStatement("SELECT * FROM jsProfiles ORDER BY pID");
			PreparedStatement ps1 = conn.prepareStatement("SELECT upUID FROM jsUserProfile WHERE upPID = ? ORDER BY upUID");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				cnt++;
				final int pid = rs.getInt("pID"); 	// pID is the profile ID
				pe = new_e.addElement(getProfileData(pid));
				try {
					ps1.clearParameters();
					ps1.setInt(1, pid);
					ResultSet rs1 = ps1.executeQuery();
					while (rs1.next()) {
						final int uid = rs1.getInt("upUID");	// up links user and profile IDs
						ue = pe.addElement(getUserData(uid));
						ue.addElement(getUserProfileData(uid, pid));
						pe.addElement(ue);
					}
					rs1.close();
				} catch (Exception upExp) {
					Log.exception("upExp: ", upExp);
				}
			}
			rs.close();
			ps1.close();
			ps.close();
		} catch (Exception expMain) {
			Log.exception("getProfileUsers: ", expMain);
		}
		DbUtil.close(conn);
		new_e.setAttribute("profile-cnt", String.valueOf(cnt));
		return (new_e);
	} // end getProfilesUsers

	/**
	 * Reports the user given by the id parameter, or all users when it is absent. For each user it
	 * nests, under the user data from getUserData, every linked profile's data and this user's
	 * counts within that profile, all built through the helper methods.
	 */
	public Element getUser (HttpServletRequest request, Element post_e) {
		final String userID = request.getParameter("id");
		Element new_e = new Element("getUser");
		Element test_e = new Element("getUser");
		Element ue = null;		// user element
		Element te = null;		// profile element under the user
		Element jstat = null;	// status element
		Connection conn = openConnection();
		int cnt = 0;
		int[] aTotal = { 0, 0, 0, 0, 0, 0 };
		int uid = 0;
		try {
			Statement st = conn.createStatement();
			// Lists the profiles linked to a user through jsUserProfile, ordered by name, with the
			// user's per-profile counts in columns named up plus each short name.
			PreparedStatement ps = conn.prepareStatement("SELECT up.*, p.* FROM jsUserProfile up KEY JOIN jsProfiles p On p.pID = up.upPID "
				+ "WHERE up.upUID = ? ORDER BY p.pName");
			PreparedStatement ps1 = conn.prepareStatement("SELECT * FROM jsProfiles WHERE pID = ? ");
			ResultSet rs = null;
			// A given id is bound as a parameter; without one, every jsUsers row is read.
			if (userID != null) {
				PreparedStatement psUser = conn.prepareStatement("SELECT * FROM jsUsers WHERE uID = ? ");
				psUser.setString(1, userID);
				rs = psUser.executeQuery();
			} else
				rs = st.executeQuery("SELECT * FROM jsUsers ");
			while (rs.next()) {
				final Element e = new Element("user");
				new_e.addElement(e);
				uid = rs.getInt("uID");
				ue = test_e.addElement(getUserData(uid));
				e.setAttribute("id", rs.getString("uID"));
				e.setString("name", rs.getString("uName"));
				Element c = new Element("totals");
				e.addElement(c);
				// aTotal sums each status count over all users read.
				for (int i = 0; i < jNames.length; i++) {
					jstat = new Element("count");
					jstat.setAttribute("name", String.valueOf(statusIdx[i]));
					final int j = rs.getInt("u" + jNames[i]);
					aTotal[i] += j;
					jstat.setString(String.valueOf(j));
					c.addElement(jstat);
				}
				cnt++;
				ps.clearParameters();
				ps.setInt(1, uid);
				// returns all profiles with this users' up record
				ResultSet rs1 = ps.executeQuery();
				while (rs1.next()) {
					final int pid = rs1.getInt("pID"); 	// pID is the profile ID
					te = ue.addElement(getProfileData(pid));
					te.addElement(getUserProfileData(uid, pid));
					ps1.clearParameters();
					ps1.setInt(1, pid);
					ResultSet rs2 = ps1.executeQuery();
					int[] pTotal = { 0, 0, 0, 0, 0, 0 };
					// Each pass assigns rather than adds, so pTotal ends with the counts of the
					// last row returned for this pID.
					while (rs2.next()) {
						for (int i = 0; i < jNames.length; i++)
							pTotal[i] = rs2.getInt("p" + jNames[i]);
					}
					rs2.close();
					final Element prof_e = new Element("profile");
					e.addElement(prof_e);
					prof_e.setString("id", rs1.getString("pID"));
					prof_e.setString("name", rs1.getString("pName"));
					for (int i = 0; i < jNames.length; i++) {
						jstat = new Element("count");
						jstat.setAttribute("name", String.valueOf(statusIdx[i]));
						final int j = rs1.getInt("up" + jNames[i]);
						jstat.setString(String.valueOf(j));
						jstat.setAttribute("total", String.valueOf(pTotal[i]));
						prof_e.addElement(jstat);
					}
				}
				rs1.close();
			}
			rs.close();
			ps.close();
			ps1.close();
			st.close();
		} catch (Exception expMain) {
			Log.exception("getUsers: ", expMain);
		}
		DbUtil.close(conn);
		new_e.setAttribute("user-cnt", String.valueOf(cnt));
		return (test_e);	// test_e is the returned version
	} // end getUser

	/**
	 * Looks up the data source in JNDI on every call and takes a connection from it. On failure it
	 * logs and returns null. The callers here use the connection only inside their try blocks, so
	 * a null shows up as a logged exception and a partial or empty result.
	 */
	private Connection openConnection () {
		try {
			Context ctx = new InitialContext();
			DataSource ds = (DataSource) ctx.lookup("jdbc/JScanPooledDS");
			return (ds.getConnection());
		} catch (Exception exp) {
			Log.exception("openConnection: ", exp);
		}
		return (null);
	} // end openConnection

	/**
	 * Returns the text trimmed, or an empty string for null, so a missing note parameter is stored
	 * as an empty note.
	 */
	private String getString (String text) {
		return (text == null ? "" : text.trim());
	} // end getString

} // end JournalScan
