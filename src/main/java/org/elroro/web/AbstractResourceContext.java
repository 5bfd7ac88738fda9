/*
 * Holds the state of one resource context and is itself an XML element built from a page element,
 * whose dir and file children name the page folder and default file. Parameter reads go to the
 * loaded resource document when the subclass has one, and otherwise fall back to the Parameters
 * object. Stylesheet names come from the page post or the document root, and are resolved inside
 * the page folder first and then an xsl folder, never outside either base. Page-class elements in
 * the post are each run by reflection through the application context, and each result is copied
 * back under its own element. Redirect URL, response code and content type are kept for the caller
 * to decide how the request ends.
 */
package org.elroro.web;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.elroro.util.Log;
import org.elroro.util.StringUtil;
import org.elroro.xhtml.Meta;

/**
 * Extends Element so that getString("dir") and getString("file") read children of the page element
 * passed to the constructor.
 */
public abstract class AbstractResourceContext extends Element {
	
	private static final long serialVersionUID = 2169930060228231436L;
	
	/**
	 * Plain flag with no effect inside this class; callers set and read it.
	 */
	private boolean defaultUri = false;
	private String webDir = null;
	private Parameters params = null;
	private Element template;
	/**
	 * Together with responseCode, decides completeRequest: any non-empty URL or any code other
	 * than 200 means the request is not completed normally.
	 */
	private String redirectUrl = null;
	private int responseCode = HttpServletResponse.SC_OK;
	/**
	 * Null until set, so getContentType hands back the caller's default.
	 */
	private String contentType;

	public AbstractResourceContext(final String webDir, final Element pe, final Parameters params) {
		super(pe);
		this.params = params;
		this.webDir = webDir;
	}
	
	public abstract AbstractApplicationContext getApplicationContext();
	public abstract int loadResourceDocument(final HttpServletRequest request);

	public abstract ResourceDocument getResourceDocument();

	/**
	 * Prefers the resource document's parameter element and uses the params root only when no
	 * document is loaded; any exception is logged and gives null.
	 */
	public Element getParameters() {
		try {
			if (getResourceDocument() != null) {				
				return getResourceDocument().getParameters();
			}
			
			return params.getRoot();
		}
		catch (Exception exp) {
			Log.exception("Unable to load parameters", exp);
			return null;
		}
	}
	
	/**
	 * Collects the text of every params element with this name, so values added with addParameter
	 * come back in order; on failure it returns whatever was collected, and an empty array when
	 * nothing matched.
	 */
	public String[] getParameters(final String name) {		
		final Vector<String> v = new Vector<String>();
		try {
			final Elements es = params.getElements(name);
			Element e = null;
			while ((e = es.next()) != null) {
				v.add(e.getString());
			}
		}
		catch (Exception exp) {
			Log.exception("Unable to load parameters", exp);
		}
		return v.toArray(new String[0]);
	}
	
	/**
	 * Reads only from params, never from the resource document, unlike getParameters().
	 */
	public String getParameter(final String name) {
		return params.getString(name);
	}
	
	/**
	 * Writes params first and then the loaded document so both views agree; if the document write
	 * throws, the params change has already been made.
	 */
	public void setParameter(final String name, final String value) {
		try {
			params.setString(name, value);
			if (getResourceDocument() != null) {
				getResourceDocument().setParameter(name, value);
			}
		}
		catch (Exception exp) {
			Log.exception("Unable to set parameters", exp);
		}
	}
	
	/**
	 * Adds a further element even when the name exists, giving a multi-valued parameter; the
	 * resource document is not touched.
	 */
	public void addParameter(final String name, final String value) {
		final Element _new = params.addElement(name);
		_new.setText(value);
	}
	
	public boolean getDefaultUri() {
		return defaultUri;
	}

	public void setDefaultUri(final boolean b) {
		defaultUri = b;
	}
	
	public String getAppWebDir() {
		return webDir;
	}
	
	/**
	 * Joins the web dir and the dir child, e.g. "/srv/web" and "news" give "/srv/web/news".
	 */
	public String getPageDir() {
		return webDir + "/" + getString("dir");
	}
	
	public String getDir() {
		return getString("dir");
	}
	
	public String getDefaultFile() {
		return getString("file");
	}
	
	public File getFile(final String filename) {
		try {
			return new File(getPageDir() + "/" + filename);			
		}
		catch (Exception exp) {
			Log.exception("Unable to get file", exp);
			return null;
		}
	}
	
	public Element getPagePost() {
		return getResourceDocument() == null ? null : getResourceDocument().getPost();
	}
	
	public Element getResourceDocElement(final String key) {
		
		final Document doc = getResourceDocument();
		
		if (doc != null && doc.getRoot() != null) {
			return doc.getRoot().getElement(key);
		}
		
		return null;
	}
	
	public String getResourceDocElementValue(final String key) {
		
		final Element element = getResourceDocElement(key);
		
		return element != null ? element.getNodeValue() : null;
	}
	
	public String getResourceDocAttribute( final String key ) {
		
		final Document doc = getResourceDocument();
		
		if (doc != null && doc.getRoot() != null) {
			return doc.getRoot().getAttributeValue(key);
		}
		
		return null;
	}
	
	public String getPagePostAttribute(final String key) {
		final Element element = getPagePost();
		if (element == null) {
			return null;
		}
		else {
			return element.getAttributeValue(key);
		}
	}
	
	public Elements getPagePostElements(final String key) {
		final Element element = getPagePost();
		if (element == null) {
			return null;
		}
		else {
			return element.getElements(key);
		}
	}
	
	/**
	 * The "//key" XPath matches page-class or other elements at any depth under the post, while
	 * getPagePostElements only takes direct children.
	 */
	public Elements getEmbeddedPagePostElements(final String key) {
		final Element element = getPagePost();
		if (element == null) {
			return null;
		}
		else {			
			return element.getElements( new XPath("//"+key) );
		}
	}
	
	/**
	 * A non-empty ss attribute on the post wins over the one on the document root, and ".xsl" is
	 * appended. When the page folder gives no existing file, the application's web dir xsl folder
	 * is tried, and that result is returned even if the file does not exist.
	 */
	public File getXSL() {
		
		final String sep = File.separator;
		
		String fileName = StringUtil.isEmpty(getPagePostAttribute("ss")) 
							? getResourceDocAttribute("ss") : getPagePostAttribute("ss");
							
		if (StringUtil.isEmpty(fileName)) {
			return null;
		}
		
		fileName = fileName + ".xsl";
		
		File xsl = resolveWithin( getPageDir(), fileName );
		if (xsl == null || !xsl.exists()) {			
			xsl = resolveWithin( getApplicationContext().getAppWebDir() + sep + "xsl", fileName);
		}
		return xsl;
	}
	
	/**
	 * Returns the file only when its canonical path lies under the canonical base. With base
	 * "/w/news", the name "../x.xsl" resolves to "/w/x.xsl", which does not start with "/w/news/",
	 * so null comes back. The separator is appended so that "/w/newsletter" is not taken as being
	 * inside "/w/news".
	 */
	private static File resolveWithin(final String baseDir, final String name) {
		try {
			final File file = new File(baseDir + "/" + name);
			String prefix = new File(baseDir).getCanonicalPath();
			if (!prefix.endsWith(File.separator)) {
				prefix += File.separator;
			}
			return file.getCanonicalPath().startsWith(prefix) ? file : null;
		}
		catch (IOException exp) {
			Log.exception("Unable to resolve file", exp);
			return null;
		}
	}
	
	/**
	 * Chooses the name from the pf parameter, then the post's ss attribute, then the document's ss
	 * attribute; only null moves to the next source, so an empty value stops the search and gives
	 * null.
	 */
	public Document getStyleSheet() {
		
		try {
			
			String ss = getParameter("pf");
			
			if (ss == null && getPagePost() != null) {
				ss = getPagePost().getAttribute("ss");
			}
			
			if (ss == null) {
				ss = getResourceDocAttribute("ss");				
			}
			
			if (StringUtil.isEmpty(ss)) { 
				return null;
			}
			
			ss += ".xsl";
			
			File f = resolveWithin( getPageDir(), ss);
			if (f == null || !f.exists()) {				
				// Falls back to this context's own web dir, not the application context's; a
				// missing fallback file makes the Document constructor fail, which is logged and
				// gives null.
				f = resolveWithin( getAppWebDir() + "/xsl", ss);
			}
			
			if (f == null) {
				return null;
			}
			
			Log.console("AbstractResourceContext.getStyleSheet() : returning ["+f.getAbsolutePath()+"]");
			
			return new Document(f);
		}
		catch(Exception exp) {
			Log.exception(this.getClass().getName()+".getStyleSheet", exp);
			return null;
		}		
	}
	
	public String getPageBackground() {		
		return getResourceDocElementValue("pg-background");
	}
	
	public String getPageColor(final String defaultColor) {		
		final String result = getResourceDocElementValue("pg-bgcolor");
		return StringUtil.isEmpty(result) ? defaultColor : result;
	}
	
	/**
	 * Only a null post title falls through to the root title; an empty result from either gives
	 * the default.
	 */
	public String getPageTitle(final String defaultTitle) {		
		String result = getPagePostAttribute("title");
		if (result == null) {			
			result = getResourceDocument().getRoot().getAttribute("title");
		}
		return StringUtil.isEmpty(result) ? defaultTitle : result;
	}
	
	public void setPageTitle(final String title) {
		getPagePost().setAttribute("title", title);
	}
	
	/**
	 * Builds a fresh meta element with the document's pg-metatags entries first and the post's
	 * after them; duplicates are all kept.
	 */
	public Elements getMetaData() {
		final Element md_e = new Element("meta");
		getMetaData(md_e, getResourceDocElement("pg-metatags"));
		getMetaData(md_e, getPagePost());
		return md_e.getElements();
	}
	
	public Element getTemplate() {
		return template;
	}
	
	public void setTemplate(final Element template) {
		this.template = template;
	}
	
	/**
	 * Each meta-tag child becomes a Meta element from its name and content attributes; a null
	 * source adds nothing.
	 */
	private void getMetaData(final Element md_e, final  Element doc_e) {
		if (doc_e == null) {
			return;
		}
		
		final Elements es = doc_e.getElements("meta-tag");
		Element e = null;
		while (es != null && (e = es.next()) != null) {
			final String name = e.getAttributeValue("name");
			final String value = e.getAttributeValue("content");
			md_e.addElement( new Meta(name, value) );
		}
			
	}

	public void doPageClasses(final HttpServletRequest request) {
		
		final Elements es = getPagePostElements("page-class");
		
		doPageClasses(request, es);
	}
	
	public void doEmbeddedPageClasses(final HttpServletRequest request) {
		
		final Elements es = getEmbeddedPagePostElements("page-class");
		
		doPageClasses(request, es);
	}
	
	/**
	 * Runs each page-class element in turn and appends a copy of the returned element as a child
	 * of that same page-class element, so the output sits where the class was declared; a null
	 * result adds nothing.
	 */
	public void doPageClasses(final HttpServletRequest request, final Elements es) {
		
		if (es == null) {
			return;
		}

		Log.debug("AbstractResourceContext.doPageClasses() : count "+es.size());
		Element e = null;
		while (es != null && (e = es.next()) != null) {			
			final Element rtn_e = doPageClass(request, e);
			if (rtn_e != null) {
				e.addElement(new Element(rtn_e));
			}
			else {
				Log.console("AbstractResourceContext.doPageClasses() : element *NOT* added to page post");
			}
		}
	}	
	
	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	
	public boolean completeRequest() {
		return StringUtil.isEmpty(redirectUrl) && responseCode == HttpServletResponse.SC_OK;
	}
	
	public String getContentType(final String _default) {
		return contentType != null ? contentType : _default;
	}
			    
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Gets the class name for this element from the application context and calls the method named
	 * in its method attribute, passing the request and the page-class element itself; the result
	 * is cast to Element. A class that cannot be found is logged and gives null.
	 */
	private Element doPageClass(final HttpServletRequest request, final Element class_e) {
		try {
			final Class<?> _class = Class.forName(getApplicationContext().getPageClass(class_e));
			final String method = class_e.getAttributeValue("method");
			Log.debug("AbstractResourceContext.doPageClass() : execute ["+_class.getName()+"."+method+"()]");
			final Object[] methodArgs = new Object[] { request, class_e };			
			return (Element) getApplicationContext().executeStandardPageClass( _class, getApplicationContext(), this, 
																		       method, methodParams(), methodArgs );
		}
		catch (ClassNotFoundException e) {
			Log.exception("Unable to find page class", e);
			return null;
		}	
	}
	
	/**
	 * Parameter types must stay in the same order as the methodArgs built in doPageClass.
	 */
	private Class<?>[] methodParams() {
		return new Class[] { HttpServletRequest.class, Element.class };
	}
}
