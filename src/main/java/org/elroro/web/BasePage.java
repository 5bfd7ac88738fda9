package org.elroro.web;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.IXPath;
import electric.xml.NodeWriter;
import electric.xml.xpath.TMEXPathFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerFactory;

import org.elroro.util.FileUtil;
import org.elroro.util.Log;
import org.elroro.util.StringUtil;

/**
 * <p>This abstract class provides all of the basic functionality required to proccess a page request.
 * Each specific type of page request should extend this and add in any needed functionality.</p>
 */
public abstract class BasePage extends Document implements PageClassCall, XmlPageClass {
	private static final long serialVersionUID = -4258277131140697602L;

	/**
	 * Both factories are static, so every page instance in the JVM shares them.
	 */
	protected static TMEXPathFactory xpathFactory = new TMEXPathFactory();
	protected static TransformerFactory tFactory = TransformerFactory.newInstance();

	protected AbstractApplicationContext ac;
	protected AbstractResourceContext rc;
	/**
	 * Once set through skipTransform(), doPage runs processXml instead of processPage. Nothing
	 * shown here sets it back to false.
	 */
	private boolean skipTransform = false;
	/** With false, the page is written without added line returns and indentation. */
	private boolean printReturns = true;

	@Override
	public void setApplicationContext(AbstractApplicationContext appCtx) {
		this.ac = appCtx;
	}

	@Override
	public void setResourceContext(AbstractResourceContext resCtx) {
		this.rc = resCtx;
	}

	@Override
	public AbstractResourceContext getCompleteResourceContext() {
		return rc;
	}

	public void setPrintReturns(boolean printReturns) {
		this.printReturns = printReturns;
	}

	@Override
	public void write(Writer writer) throws IOException {
		if (printReturns) {
			super.write(writer);
		} else {
			new NodeWriter(writer, -1, false, 0, "").write(this);
		}
	}

	@Override
	public void skipTransform() {
		skipTransform = true;
	}

	/**
	 * Processing a single page, should take care of all business logic and return a status code.
	 *
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @return status code
	 */
	public abstract Integer processPage(HttpServletRequest req, HttpServletResponse res);

	/**
	 * Process the xml
	 *
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @return status code
	 */
	public abstract Integer processXml(HttpServletRequest req, HttpServletResponse res);

	/**
	 * Process a page, either as plain xml (when the transform is skipped) or as a full page.
	 * Any failure results in a 404 status.
	 *
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @return status code
	 */
	public int doPage(HttpServletRequest req, HttpServletResponse res) {
		PrintWriter writer = null;
		int result = 0;

		try {
			if	(skipTransform) {
				result = processXml(req, res);
			}
			else {
				result = processPage(req, res);
			}
		}
		catch (Exception e) {
			Log.exception("Unable to process page", e);
			result = HttpServletResponse.SC_NOT_FOUND;
		}
		finally {
			if (result==HttpServletResponse.SC_OK) {
				FileUtil.flush(writer);
			}
		}
		return result;
	}

	/**
	 * Build the path of the page template used to build a single page, taken from the
	 * "cf" or "build" parameter or the pg-build element of the resource document.
	 *
	 * @return String
	 */
	protected String getPageTemplate(AbstractResourceContext resCtx) {
		// Lookup order: the "cf" parameter, then "build", then the pg-build element of the
		// resource document. Each later source is read only when the earlier one is empty.
		String templateId = resCtx.getParameter("cf");

		if (StringUtil.isEmpty(templateId)) {
			templateId=resCtx.getParameter("build");
		}

		if	(StringUtil.isEmpty(templateId)) {
			// This assumes the resource document has a root element.
			Element pg_e = resCtx.getResourceDocument().getRoot().getElement("pg-build");
			if (pg_e!=null) {
				templateId=pg_e.getString();
			}
		}

		Log.debug("BasePage.getPageTemplate() : id ["+templateId+"]");

		// Example: app web dir "/srv/web" with getPageBuild returning "home.xml" gives
		// "/srv/web/app/home.xml" on a system whose separator is "/".
		String template = resCtx.getAppWebDir()+File.separator+"app";
		template=template+File.separator+resCtx.getApplicationContext().getPageBuild(templateId);
		Log.debug("BasePage.getPageTemplate() : got ["+template+"]");
		return template;
	}

	/**
	 * Utility to set the text of the page title in the doc head.
	 *
	 * @param title String
	 */
	protected void setTitle(String title) {
		// The cached XPath selects the first title under any head element in this document.
		IXPath xpath = xpathFactory.newCachedXPath("//head/title", null);
		Element pageTitle = xpath.getElement(this);

		// If there is no title element or the title is null, the document is left unchanged.
		if ((pageTitle==null) || (title==null)) {
			return;
		}

		pageTitle.setText(title);

		return;
	}

	/**
	 * <p>Utility to inject a list of metadata elements into the doc head.</p>
	 * <meta>
	 *   <attr name="name" value="description"/>
	 *   <attr name="content" value="DGM Report Keyword XXXX"/>
	 * </meta>
	 *
	 * @param metaData Elements
	 */
	protected void addMetaData(Elements metaData) {
		IXPath xpath = xpathFactory.newCachedXPath("//head", null);
		Element htmlHeader = xpath.getElement(this);

		if ((metaData==null) || (htmlHeader==null)) {
			return;
		}

		// Entries are appended in iteration order, which consumes metaData. The same Elements
		// object cannot be replayed afterwards.
		while (metaData.hasMoreElements()) {
			htmlHeader.addChild(metaData.next());
		}

		return;
	}
}
