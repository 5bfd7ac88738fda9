/*
 * Serves journal-scan page requests by reading XML files under the application's p90-js folder and
 * assembling them into one result element per call. Each request method picks a pid (the pid
 * request parameter or the journal-scan-default config value) and reads index-<pid>.xml. It
 * follows that index's pmid entries to per-article pmid-<id>.xml files, renames each article root
 * to article, attaches the index's js-authors and sets a count attribute. The commentary methods
 * also merge js-<pmid>.xml and a co-named file listing related pmids. Every file is opened through
 * jsFile or loadRoot, both of which refuse any path whose canonical form lies outside p90-js, and
 * setApplicationContext must run first.
 */
package org.elroro.jscan.web;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.ParseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.elroro.util.Log;
import org.elroro.util.StringUtil;
import org.elroro.web.AbstractApplicationContext;
import org.elroro.web.AbstractResourceContext;
import org.elroro.web.PageClassCall;

/**
 * Class that will deal with getting the information that the page needs.
 */
public class JournalScanAccess implements PageClassCall {

	/**
	 * Supplies the web directory and the config default pid; it is null until
	 * setApplicationContext runs, and every request method dereferences it first.
	 */
	private AbstractApplicationContext aac;

	public void setApplicationContext(AbstractApplicationContext appCtx) {
		this.aac = appCtx;
	}

	public void setResourceContext(AbstractResourceContext resCtx) {
	}

	/**
	 * Lists every article in the index's pmids section as one flat list, without categories.
	 */
	public Element getAllArticles(HttpServletRequest request, Element post_e) {
		String home = aac.getAppWebDir();
		Element new_e = new Element("getAllArticles");
		String pids = request.getParameter("pid");
		if (pids == null) {
			pids = aac.getConfigValue("journal-scan-default");
		}
		int total = 0;
		try {
			// A path leaving p90-js makes jsFile throw; that, a missing index or a parse failure
			// lands in the outer catch, and the method returns an empty element with count 0.
			Document indexDoc = new Document(jsFile(home, "data/index-" + pids + ".xml"));
			Element idx_e = indexDoc.getRoot();
			Element pmids_e = idx_e.getElement("pmids");
			Elements pmid_es = pmids_e.getElements("pmid");
			Element pmid_e = null;
			while ((pmid_e = pmid_es.next()) != null) {
				// Per-article try: a missing or broken pmid file is logged and skipped, and the
				// loop goes on with the next entry.
				try {
					String pmid = pmid_e.getAttribute("id");
					Log.console("pmid: " + pmid);
					Element auth_e = pmid_e.getElement("js-authors");
					Document articleDoc = new Document(jsFile(home, "data/pmid-" + pmid + ".xml"));
					Element art_e = articleDoc.getRoot();
					art_e.setName("article");
					art_e.setText("pmid", pmid);
					// js-authors comes from the index entry, not the article file, so it is
					// attached only where the index lists it.
					if (auth_e != null) {
						art_e.addElement(auth_e);
					}
					new_e.addElement(art_e);
				} catch (Exception exp1) {
					Log.exception("getAllArticles exp1", exp1);
				}
				// Incremented outside the inner try, so count is the number of index entries, not
				// of articles added: three entries with one unreadable file give count 3 but two
				// articles.
				total++;
			}
		} catch (Exception exp) {
			Log.exception("getAllArticles", exp);
		}
		new_e.setAttribute("count", String.valueOf(total));
		printDocument(new_e);
		return new_e;
	}

	/**
	 * Groups articles by the index's cats section: each cat becomes a cat element, inside a
	 * categories wrapper, carrying its id, the pid, its title and its own count.
	 */
	public Element getAllWebArticles(HttpServletRequest request, Element post_e) {
		String home = aac.getAppWebDir();
		Element new_e = new Element("getAllWebArticles");
		Element arts_e = new Element("categories");
		new_e.addElement(arts_e);
		String pids = request.getParameter("pid");
		if (pids == null) {
			pids = aac.getConfigValue("journal-scan-default");
		}
		int total = 0;
		int cnt = 0;
		try {
			// loadRoot does not throw for a missing or outside file; it returns an empty element,
			// so this line itself never ends the method.
			Element idx_e = loadRoot(home + "/p90-js/data/index-" + pids + ".xml");
			Element cats_e = idx_e.getElement("cats");
			Elements cats_es = cats_e.getElements("cat");
			Element cat_e = null;
			while ((cat_e = cats_es.next()) != null) {
				Element newCat = new Element("cat");
				arts_e.addElement(newCat);
				newCat.setAttribute("id", cat_e.getAttribute("id"));
				newCat.setAttribute("pid", pids);
				String catTitle = cat_e.getAttribute("title");
				newCat.setAttribute("cat-title", catTitle);
				Element e = null;
				Elements es = cat_e.getElements("pmid");
				while ((e = es.next()) != null) {
					String pmid = e.getAttribute("id");
					// Entries without an id attribute are skipped and not counted.
					if (pmid == null)
						continue;
					Log.console("pmid: " + pmid);
					Element auth_e = e.getElement("js-authors");
					Element art_e = loadRoot(home + "/p90-js/data/pmid-" + pmid + ".xml");
					// A root with no children is what loadRoot returns for a missing, outside or
					// unparsable article file; such articles are skipped and not counted, so the
					// counts reflect articles actually included.
					if (art_e.getChildren().size() == 0)
						continue;
					art_e.setName("article");
					art_e.setText("pmid", pmid);
					if (auth_e != null) {
						auth_e = art_e.addElement(auth_e);
					}
					newCat.addElement(art_e);
					cnt++;
				}
				// cnt holds only this category's articles; it is added to total and reset so the
				// next category starts from zero. Categories with 2 and 3 loaded articles get
				// counts 2 and 3, and the top-level count is 5.
				newCat.setAttribute("count", String.valueOf(cnt));
				total += cnt;
				cnt = 0;
			}
		} catch (Exception exp) {
			Log.exception("getAllWebArticles", exp);
		}
		new_e.setAttribute("count", String.valueOf(total));
		printDocument(new_e);
		return new_e;		
	}

	/**
	 * Returns the articles of a single category, chosen by catid or derived from the page
	 * parameter.
	 */
	public Element getWebArticleList(HttpServletRequest request, Element post_e) {
		String home = aac.getAppWebDir();
		Element new_e = new Element("getWebArticleList");
		Element arts_e = new Element("articles");
		new_e.addElement(arts_e);
		String pids = request.getParameter("pid");
		if (pids == null) {
			pids = aac.getConfigValue("journal-scan-default");
		}
		String cats = request.getParameter("catid");		
		if (cats == null) {
			// Falls back to the text before the first dash of page, so page cardio-2 gives cardio.
			// A missing page, or one without a dash (indexOf gives -1, so substring(0,-1) fails),
			// throws inside this try; the exception is ignored and cats stays null.
			try {
				String pg = request.getParameter("page");
				int p1 = pg.indexOf("-");
				cats = pg.substring(0,p1);
			} catch (Exception expCats) { }
		}
		int cnt = 0;
		try {
			Document indexDoc = new Document(jsFile(home, "data/index-" + pids + ".xml"));
			Element idx_e = indexDoc.getRoot();
			Element cats_e = idx_e.getElement("cats");
			// If no category has this id, nothing is added and both counts stay 0.
			Element cat_e = cats_e.getElementWithId(cats);
			if (cat_e != null) {
				String catTitle = cat_e.getAttribute("title");
				arts_e.setAttribute("cat-title", catTitle);
				arts_e.setAttribute("cat-id", cat_e.getAttribute("id"));
				Element e = null;
				Elements es = cat_e.getElements("pmid");
				while ((e = es.next()) != null) {
					String pmid = e.getAttribute("id");
					Element auth_e = e.getElement("js-authors");
					// Unlike getAllArticles, an unreadable article file here ends the whole loop
					// through the outer catch; articles already added stay, and cnt counts only
					// those.
					Document articleDoc = new Document(jsFile(home, "data/pmid-" + pmid + ".xml"));
					Element art_e = articleDoc.getRoot();
					art_e.setName("article");
					art_e.setText("pmid", pmid);
					if (auth_e != null) {
						art_e.addElement(auth_e);
					}
					arts_e.addElement(art_e);
					cnt++;
				}
			}
		} catch (Exception exp) {
			Log.exception("getWebArticleList: ", exp);
		}
		// The same count goes on both the result and the articles wrapper.
		new_e.setAttribute("count", String.valueOf(cnt));
		arts_e.setAttribute("count", String.valueOf(cnt));
		printDocument(new_e);
		return new_e;
	}

	/**
	 * Returns a single article, looked up by the pmid parameter in the index's pmids section, so
	 * count is 0 or 1.
	 */
	public Element getWebArticle(HttpServletRequest request, Element post_e) {
		String home = aac.getAppWebDir();
		Element new_e = new Element("getWebArticle");
		String pids = request.getParameter("pid");
		if (pids == null) {
			pids = aac.getConfigValue("journal-scan-default");
		}
		String pmids = request.getParameter("pmid");
		String pmid = "";
		String co = "";
		int cnt = 0;
		try {
			Document indexDoc = new Document(jsFile(home, "data/index-" + pids + ".xml"));
			Element idx_e = indexDoc.getRoot();
			Element pmids_e = idx_e.getElement("pmids");
			Element pmid_e = pmids_e.getElementWithId(pmids);
			if (pmid_e != null) {
				pmid = pmid_e.getAttribute("id");
				// co is copied onto the article only when it is present and non-empty; the
				// commentary methods use the same value as a file name.
				co = pmid_e.getAttribute("co");
				Element auth_e = pmid_e.getElement("js-authors");
				Document articleDoc = new Document(jsFile(home, "data/pmid-" + pmid + ".xml"));
				Element art_e = articleDoc.getRoot();
				art_e.setName("article");
				art_e.setText("pmid", pmid);
				if (auth_e != null) {
					art_e.addElement(auth_e);
				}
				if (co != null && co.length() > 0) {
					art_e.setAttribute("co", co);						
				}
				new_e.addElement(art_e);
				cnt++;
			}
		} catch (Exception exp) {
			Log.exception("getWebArticle: ", exp);
		}
		new_e.setAttribute("count", String.valueOf(cnt));
		printDocument(new_e);
		return new_e;
	}	

	/**
	 * Builds the full page for one article. It adds the article itself, then the js-authors,
	 * summary, commentary and altabstract of js-<pmid>.xml, then the commentary and related
	 * articles from the file named by co.
	 */
	public Element getWebArticleCommentary(HttpServletRequest request, Element post_e) {
		String home = aac.getAppWebDir();
		Element new_e = new Element("getWebArticleCommentary");
		String pids = request.getParameter("pid");
		if (pids == null) {
			pids = aac.getConfigValue("journal-scan-default");
		}
		String cats = request.getParameter("catid");
		String pg = request.getParameter("page");
		if (cats == null && pg != null) {
			cats = pg.split("-")[0];
		}
		String pmids = request.getParameter("pmid");
		String pmid = "";
		String co = "";
		Element auth_e = null;
		int cnt = 0;
		// There is no try block in this method: every load goes through loadRoot, which yields an
		// empty element instead of throwing.
		Element idx_e = loadRoot(home + "/p90-js/data/index-" + pids + ".xml");
		Element pmids_e = idx_e.getElement("pmids");
		// no index file for this pid: no pmids element, and nothing is listed
		Element pmid_e = pmids_e == null ? null : pmids_e.getElementWithId(pmids);
		if (pmid_e != null) {
			pmid = pmid_e.getAttribute("id");
			co = pmid_e.getAttribute("co");
			auth_e = pmid_e.getElement("js-authors");
			// A missing article file still yields an empty element that is renamed, added and
			// counted, so count is 1 whenever the index lists the pmid.
			Element art_e = loadRoot(home + "/p90-js/data/pmid-" + pmid + ".xml");
			art_e.setName("article");
			art_e.setText("pmid", pmid);
			if (auth_e != null) {
				art_e.addElement(auth_e);
			}
			if (co != null && co.length() > 0) {
				art_e.setAttribute("co", co);						
			}
			new_e.addElement(art_e);
			cnt++;
			// Each child found below is added to the result in this fixed order; absent ones are
			// simply left out.
			Element doc_e = loadRoot(home + "/p90-js/js-" + pmids + ".xml");
			auth_e = doc_e.getElement("js-authors");
			if (auth_e != null) {
				new_e.addElement(auth_e);
			}
			Element sum_e = doc_e.getElement("summary");
			if (sum_e != null) {
				new_e.addElement(sum_e);
			}
			Element com_e = doc_e.getElement("commentary");
			if (com_e != null) {
				new_e.addElement(com_e);
			}
			Element alt_e = doc_e.getElement("altabstract");
			if (alt_e != null) {
				new_e.addElement(alt_e);
			}
			// The co file supplies a second commentary and a pmids list of the articles that share
			// it.
			if (co != null) {
				doc_e = loadRoot(home + "/p90-js/" + co + ".xml");
				com_e = doc_e.getElement("commentary");
				if (com_e != null) {
					new_e.addElement(com_e);
				}
				Element pmds_e = doc_e.getElement("pmids");
				Vector<String> v = new Vector<String>();
				if (pmds_e != null) {
					Elements cs = pmds_e.getElements("pmid");
					Element ec = null;
					while ((ec = cs.next()) != null) {
						String cpmid = ec.getString();
						// The current article is left out of its own related list: a co file
						// listing 111, 222 and 333 for article 222 yields see-others with 111 and
						// 333.
						if (pmid.equals(cpmid))
							continue;
						v.add(cpmid);
					}
				}
				if (v.size() > 0) {
					Element seeOthers = new Element("see-others");
					for (int i = 0; i < v.size(); i++) {
						// A related article that cannot be read is dropped without logging.
						// see-others is added whenever at least one pmid remained in the list,
						// even if every load then failed.
						try {
							String opmid = v.elementAt(i);
							Document oDoc = new Document(jsFile(home, "data/pmid-" + opmid + ".xml"));
							Element oDoc_e = oDoc.getRoot();
							oDoc_e.setName("other");
							oDoc_e.setAttribute("id", opmid);
							seeOthers.addElement(oDoc_e);
						} catch (Exception exp00) {
						}
					}
					new_e.addElement(seeOthers);
				}
			}
		}
		new_e.setAttribute("count", String.valueOf(cnt));
		printDocument(new_e);
		return new_e;
	}

	/**
	 * Builds the same commentary page as getWebArticleCommentary but finds the article through its
	 * category rather than the pmids section. It falls back to getWebArticle when no category can
	 * be taken from catid or page.
	 */
	public Element getWebArticleCommentaryORG(HttpServletRequest request, Element post_e) {
		String home = aac.getAppWebDir();
		Element new_e = new Element("getWebArticleCommentary");
		String pids = request.getParameter("pid");
		if (pids == null) {
			pids = aac.getConfigValue("journal-scan-default");
		}
		String cats = request.getParameter("catid");		
		if (cats == null) {
			try {
				String pg = request.getParameter("page");
				int p1 = pg.indexOf("-");
				cats = pg.substring(0,p1);
			} catch (Exception expCats) { }
		}
		String pmids = request.getParameter("pmid");
		String pmid = "";
		String co = "";
		Element auth_e = null;
		if (cats == null) {
			return getWebArticle(request, post_e);
		}
		int cnt = 0;
		try {
			Document indexDoc = new Document(jsFile(home, "data/index-" + pids + ".xml"));
			Element idx_e = indexDoc.getRoot();
			Element cats_e = idx_e.getElement("cats");
			Element cat_e = cats_e.getElementWithId(cats);
			if (cat_e != null) {
				Element e = null;
				Elements es = cat_e.getElements("pmid");
				// The loop breaks on the matching entry, so pmid, co and auth_e keep that entry's
				// values for the loads below; without a match cnt stays 0 and nothing else is
				// loaded.
				while ((e = es.next()) != null) {
					pmid = e.getAttribute("id");		
					co = e.getAttribute("co");	
					auth_e = e.getElement("js-authors");
					if (pmid.equals(pmids)) {
						Document articleDoc = new Document(jsFile(home, "data/pmid-" + pmid + ".xml"));
						Element art_e = articleDoc.getRoot();
						art_e.setName("article");
						art_e.setText("pmid", pmid);
						if (auth_e != null) {
							art_e.addElement(auth_e);
						}	
						if (co != null && co.length() > 0) {
							art_e.setAttribute("co", co);						
						}		
						new_e.addElement(art_e);
						cnt++;
						break;
					}
				}
				// This block has its own try, so a missing js file or co file is logged while the
				// article already added is kept.
				if (cnt > 0) { // load Summary/Commentary
					try {
						Document sumDoc = new Document(jsFile(home, "js-" + pmids + ".xml"));
						Element doc_e = sumDoc.getRoot();
						auth_e = doc_e.getElement("js-authors");
						if (auth_e != null) {
							new_e.addElement(auth_e);
						}
						Element sum_e = doc_e.getElement("summary");
						if (sum_e != null) {
							new_e.addElement(sum_e);
						}
						Element com_e = doc_e.getElement("commentary");
						if (com_e != null) {
							new_e.addElement(com_e);
						}
						if (co != null) { // load commentary file
							// The co file is opened through jsFile, directly under p90-js, the
							// same location getWebArticleCommentary reaches through loadRoot.
							Document comDoc = new Document(jsFile(home, co + ".xml"));
							doc_e = comDoc.getRoot();
							com_e = doc_e.getElement("commentary");
							if (com_e != null) {
								new_e.addElement(com_e);
							}
							Element pmids_e = doc_e.getElement("pmids");
							Elements cs = pmids_e.getElements("pmid");
							Element ec = null;
							Vector<String> v = new Vector<String>();
							while ((ec = cs.next()) != null) {
								String cpmid = ec.getString();
								if (pmid.equals(cpmid))
									continue;
								v.add(cpmid);
							}
							if (v.size() > 0) {
								Element seeOthers = new Element("see-others");
								for (int i = 0; i < v.size(); i++) {
									try {
										String opmid = v.elementAt(i);
										Document oDoc = new Document(jsFile(home, "data/pmid-" + opmid + ".xml"));
										Element oDoc_e = oDoc.getRoot();
										oDoc_e.setName("other");
										oDoc_e.setAttribute("id", opmid);
										seeOthers.addElement(oDoc_e);
									} catch (Exception exp00) { }
								}
								new_e.addElement(seeOthers);
							}
						}
					} catch (Exception exp1) {
						Log.exception("getWebArticle1", exp1);
					}
				}
			}
		} catch (Exception exp) {
			Log.exception("getWebArticle", exp);
		}
		new_e.setAttribute("count", String.valueOf(cnt));
		printDocument(new_e);
		return new_e;
	}

	private void printDocument(Element new_e) {
	}

	/**
	 * Canonical paths resolve dot-dot segments and symbolic links before the prefix test. With
	 * base /web/p90-js, /web/p90-js/data/index-a.xml passes, while /web/p90-jsx/a.xml and the base
	 * itself fail, since a separator must follow the base. Any IOException counts as outside.
	 */
	private boolean isInJsDir(File file) {
		try {
			String base = new File(aac.getAppWebDir() + "/p90-js").getCanonicalPath();
			return file.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Resolves a name relative to p90-js and refuses it with FileNotFoundException when it leaves
	 * that folder; whether the file exists is not checked here.
	 */
	private File jsFile(String home, String name) throws FileNotFoundException {
		File file = new File(home + "/p90-js/" + name);
		if (!isInJsDir(file)) {
			throw new FileNotFoundException(file.getPath());
		}
		return file;
	}
	
	/**
	 * Loads the root element of the given xml file; returns an empty element
	 * if the name is empty, the file is missing, lies outside the p90-js
	 * folder or cannot be parsed.
	 */
	private Element loadRoot(String name) {
		// Unlike jsFile, this takes a full path, which callers build from the web directory plus
		// p90-js.
		if (StringUtil.isEmpty(name))
			return new Element();
		File file = new File(name);
		// The containment check comes before the existence check, so a file outside p90-js is
		// logged and returned the same way as a missing one.
		if (!isInJsDir(file) || !file.exists()) {
			Log.debug("JournalScanAccess.loadDocument() : file [" + file + "] does not exist");
			return new Element();		
		}
		try {			
			return new Document(file).getRoot();
		} catch (ParseException e) {
			Log.exception("JournalScanAccess.loadDocument() : unable to open [" + file + "]", e);
			return new Element();					
		}
	}

}
