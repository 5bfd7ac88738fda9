/*
 * Rebuilds a per-profile XML index of articles from a publish list. For each article id in
 * jscan.xml it fetches the article from the database and writes it to its own file. It then adds
 * or refreshes the article's entry in the index and files that entry under each of the profile's
 * categories. The index is loaded once, changed in memory throughout the loop and written back
 * only at the end, so an exception that escapes the loop leaves the index file untouched.
 */
package org.elroro.jscan.utils;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.NodeWriter;

import java.io.File;
import java.io.FileWriter;

import org.elroro.jscan.db.JournalScanDb;
import org.elroro.util.Log;

public class JScanUpdate{

	JournalScanDb db = null;


	public void update(String baseDir, String pids){

		// Commentaries are read from baseDir/p90-js/js-<pmid>.xml, while article files and
		// index-<pids>.xml are kept in baseDir/p90-js/data.
		String cdir = baseDir + "/p90-js";
		String path = baseDir + "/p90-js/data";
		String publishFile = baseDir + "/jscan.xml";

		int pid = 0;
		try{
			pid = Integer.parseInt(pids);
		}catch(Exception expInt){
			// A non-numeric profile id falls back to 1 for the category query, but file names
			// still use the raw string: pids "abc" queries profile 1 and writes index-abc.xml.
			pid = 1;
		}

		try{

			Document pubDoc = new Document( new File(publishFile) );

			Element pub_e = pubDoc.getRoot();
			Element con_e = pub_e.getElement("connect-from");
			Element pmids = pub_e.getElement("publish");

			// Retrieve existing index file

			String pubDate = pmids.getAttribute("date");
			// A missing or unreadable index starts from an empty skeleton instead of failing.
			Document indexDoc = getIndexDoc(path,pids);
			Element index_e = indexDoc.getRoot();
			Element cats_e = index_e.getElement("cats");
			Element pmids_e = index_e.getElement("pmids");
			index_e.setAttribute("js-date",pubDate);

			Element auth_e = null;

			db = new JournalScanDb(
				con_e.getAttribute("host"),
				con_e.getAttribute("dbname"),
				"dba",
				"PASSWORD_PLACEHOLDER");

			Elements es = pmids.getElements("pmid");
			Element e = null;
			while((e = es.next()) != null){

				// Retrieve info for existing PMID:
				//  1. connect to db, get PMID data
				//  2. create file from PMID data (p90-js/data)
				//  3. add PMID data to index file
				//  4. add PMID cat data to index file

				auth_e = null;

				String pmid = e.getString();
				String co = e.getAttribute("co");
				// When present, noupdate stops an existing article file from being rewritten (see
				// printFile), although the index entry is still refreshed.
				String noup = e.getAttribute("noupdate");

				String sumcom = null;

				System.out.println("PMID: " + pmid + "  co: " + co);

				// Check if there is a Sumcom article

				File f = new File( cdir + "/js-" + pmid + ".xml" );

					Element art_e = db.getPmid(pmid);
					// No row or a failed lookup: nothing is published or indexed for this pmid.
					if(art_e.getElement("error") != null){
						// Skipping here also skips the category step below.
						continue;
					}
					String jname = art_e.getString("journal");
					String citation = art_e.getString("citation");

					if(pubDate != null){
						art_e.setAttribute("js-date",pubDate);
					}

					// Remove jName from citation to produce abbreviated jcitation
					int jlen = 0;
					// Strips the journal name plus two separator characters: jname "Lancet" with
					// citation "Lancet. 12(3):45" gives jlen 8 and "12(3):45". The length check
					// keeps substring in range.
					if(jname != null && citation != null && citation.length() >= jname.length() + 2){
						jlen = jname.length() + 2;
						citation = citation.substring( jlen );
						art_e.setText("citation",citation);
					}

					if(co != null){
						art_e.setAttribute("co",co);
					}

					// An existing commentary file gives the article its sumcom name and supplies
					// its js-authors element. If the commentary cannot be read, sumcom is kept but
					// no authors are added.
					if(f.exists()){

						sumcom = "js-" + pmid;
						art_e.setAttribute("sumcom",sumcom);

						try{
							Document commentary = new Document(f);
							Element com_e = commentary.getRoot();
							auth_e = com_e.getElement("js-authors");

						}catch(Exception expDoc){
							System.out.println("NO DOCUMENT: " + expDoc);
						}
					}

					printFile(pmid, path, new Document(art_e), noup);

					// Add PMID & authors info to index file

					e = null;
					// From here e holds the index entry rather than the publish element. The outer
					// loop still advances through es, and the category step below copies this
					// entry.
					if( (e = pmids_e.getElementWithId(pmid)) != null){

						e.setAttribute("id",pmid);

						if(co != null){
							e.setAttribute("co",co);
						}else{
							// Attributes absent from the current publish entry are removed, so the
							// index reflects this run rather than an earlier one.
							e.removeAttribute("co");
						}

						if(sumcom != null){
							e.setAttribute("sumcom",sumcom);
						}else{
							e.removeAttribute("sumcom");
						}

						// Remove existing authors element and replace
						e.removeElements("js-authors");
						if(auth_e != null){
							e.addElement(auth_e);
						}					

						System.out.println("Existing PMID: " + pmid);

					}else{

						System.out.println("New      PMID: " + pmid);
						e = new Element("pmid");
						e.setAttribute("id",pmid);
						if(co != null){
							e.setAttribute("co",co);
						}

						if(sumcom != null){
							e.setAttribute("sumcom",sumcom);
						}

						if(auth_e != null){
							e.addElement(auth_e);
						}
						pmids_e.addElement(e);
						System.out.println("Added    PMID: " + pmid);
					}

				// Process Categories: connect to db, get PMID cat data
				Element c_e = db.getPmidCats(pid,pmid);

				Elements cs_e = c_e.getElements("cat");
				Element ce = null;
				while((ce = cs_e.next()) != null){

					String catid = ce.getAttribute("id");
					String oid = ce.getAttribute("oid");
					String title = ce.getString();

					Element newCat = null;
					// Categories are keyed by id and created once, so oid and title come from the
					// row that first creates them.
					if( (newCat = cats_e.getElementWithId(catid)) == null){
						newCat = new Element("cat");
						newCat.setAttribute("id",catid);
						newCat.setAttribute("oid",oid);
						newCat.setAttribute("title",title);
						cats_e.addElement(newCat);
					}
					// An article already filed under a category keeps its earlier copy, so later
					// changes to its entry reach only new category pairings.
					if(newCat.getElementWithId(pmid) == null){
						// a copy, so the entry stays under pmids and under every one of its cats
						newCat.addElement((Element) e.clone());
					}
				}
			}

			putIndexDoc(path,pids,indexDoc);

		}catch(Exception exp){
			Log.exception("JScanUpdate",exp);
		}
		// Because this is outside the try, the connection is closed after both success and
		// failure.
		if(db != null){
			db.closeConnection();
		}
	}


	/*=================================================
	  Retrieve index document
	  ================================================= */

	private Document getIndexDoc(String path, String pids){

		try{
			return new Document( new File(path + "/index-" + pids + ".xml") );

		}catch(Exception exp){
			Log.exception("getIndexDoc",exp);
			// The skeleton has the same info, pmids and cats children that update reads by name.
			Element doc_e = new Element("js-index");
			Document doc = new Document(doc_e);
			Element pmids = new Element("pmids");
			Element cats = new Element("cats");
			doc_e.addElement(new Element("info"));
			doc_e.addElement(pmids);
			doc_e.addElement(cats);
			return doc;
		}
	}


	/*=================================================
	  Write index document
	  ================================================= */

	private void putIndexDoc(String path, String pids, Document doc){

		try{

			FileWriter fw = new FileWriter(path + "/index-" + pids + ".xml");
			try{
				NodeWriter nw = new NodeWriter(
					fw,
					0,
					false,
					2,
					"\r\n");

				doc.write(nw);
				nw.flush();
			}finally{
				fw.close();
			}

			Log.console(doc.toString());

		}catch(Exception exp){
			Log.exception("getIndexDoc",exp);
		}
	}

	private void printFile(String pmid, String path, Document doc, String noup){

		try{

			File f = new File(path + "/pmid-" + pmid + ".xml");
			// The article file is skipped only when it already exists and the publish entry
			// carried noupdate; otherwise it is created or overwritten.
			if(f.exists() && noup != null){
				Log.console("OVERRIDE -- NO PMID FILE CREATED");

			}else{
				FileWriter fw = new FileWriter( f );
				try{
					NodeWriter nw = new NodeWriter(
						fw,
						0,
						false,
						2,
						"\r\n");

					doc.write(nw);
					nw.flush();
				}finally{
					fw.close();
				}
			}

		}catch(Exception exp){
			Log.exception("printDoc",exp);
		}
	}

	public static void main(String[] argv){

		// Expects two arguments, the base directory and the profile id; with fewer, this line
		// throws before any work starts.
		Log.console("Processing--> " + argv[0]);

		JScanUpdate jcu = new JScanUpdate();
		jcu.update(argv[0],argv[1]);

	}

}
