package org.elroro.web.impl;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.IXPath;
import electric.xml.NodeReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.elroro.util.FileUtil;
import org.elroro.util.GeneralException;
import org.elroro.util.Log;
import org.elroro.util.StringUtil;
import org.elroro.web.AbstractApplicationContext;
import org.elroro.web.BasePage;
import org.elroro.web.util.PageDirResolver;

/**
 * The standard page class for rendering XSLT resource documents to
 * HTML context. Additional calls from the resource context object are
 * used for further processing for providing a single render per request.
 */
public class Page extends BasePage {
  private static final long serialVersionUID = 2492521201802469086L;
  private static final Map<String, File> xslfiles = new HashMap<String, File>();
  private static final Map<String, Templates> templates = new HashMap<String, Templates>();
  // time when the templates cache was last cleared
  private static long modified = 0;
  protected String defaultPageTitle;

  /** Sets up the application context for the current rendering object. */
  public void setApplicationContext(AbstractApplicationContext appCtx) {
    super.setApplicationContext(appCtx);
    defaultPageTitle = appCtx.getConfigValue("page-title-default");
  }


  /**
   * The primary method for rendering the resource document to context.
   * 
   */
  public Integer processPage(HttpServletRequest req, HttpServletResponse res) {
    Log.begin("processPage");
    long t = System.currentTimeMillis();
    
    try {
      NodeReader reader = new NodeReader(new FileReader(getPageTemplate(rc)));
      try {
        read(reader);
      } finally {
        reader.close();
      }
      t = Log.timing("Page.processPage", t, "read template");

      // We set the template root for our rc and allow it to perform
      // any operations that we require of it. (in case they modify
      // something else)
      rc.setTemplate(getRoot());
      rc.doPageClasses(req);
      t = Log.timing("Page.processPage", t, "page class calls");
      if (rc.getResponseCode() != HttpServletResponse.SC_OK) {
        return rc.getResponseCode();
      }

      // As of now, our template has been entirely modified to
      // suit our rc. We add the new elements as our page title
      // and metadata.
      addMetaData(rc.getMetaData());
      setTitle(rc.getPageTitle(defaultPageTitle));

      IXPath xpath = xpathFactory.newCachedXPath("//content", null);
      Element content = xpath.getElement(this);
      t = Log.timing("Page.processPage", t, "prepare");

      File xsl = rc.getXSL();
      Log.debug("Page.processPage() : xsl " + xsl);
      
      Transformer tf = transform(xsl, new PageDirResolver(rc));
      Document result = new Document();
      tf.transform(new DOMSource(rc.getResourceDocument()), new DOMResult(result));
      t = Log.timing("Page.processPage", t, "xsl");

      if (result.getRoot() == null) {
        throw new GeneralException("Transform produced no content");
      }

      if (content == null) {
        throw new GeneralException("No content tag found");
      }

      content.replaceWith(result.getRoot());

      setPrintReturns(false);
      res.setContentType(rc.getContentType("text/html"));
     
      if (StringUtil.isEmpty(rc.getRedirectUrl())) {
        write(res.getWriter());
      }
      Log.end("processPage");
      Log.timing("Page.processPage", t, "write");
      return HttpServletResponse.SC_OK;
    } catch (Exception exp) {
      Log.exception(getClass().getName() + " doPage: ", exp);
    }
    return HttpServletResponse.SC_NOT_FOUND;
  }

  public Integer processXml(HttpServletRequest req, HttpServletResponse res) {
    rc.doPageClasses(req);
    if (rc.getResponseCode() != HttpServletResponse.SC_OK) {
      return rc.getResponseCode();
    }
    String ctype = rc.getParameter("ctype");
    String xsl_s = rc.getParameter("xsl");
    String wad = rc.getAppWebDir();
    File xsl = (StringUtil.isEmpty(xsl_s) || !isWithinDir(wad, xsl_s)) ? null : new File(wad + "/" + xsl_s);

    try {
      Document doc = rc.getResourceDocument();
      if (xsl != null && xsl.exists()) {
        Log.debug("Page.processXml() : xsl " + xsl);
        Transformer tf = transform(xsl, new PageDirResolver(rc));
        Document result = new Document();
        tf.transform(new DOMSource(doc), new DOMResult(result));
        doc = result;
        if (!StringUtil.isEmpty(ctype)) {
          rc.setContentType(ctype);
        }
      }
      res.setContentType(rc.getContentType("text/xml"));
      res.getWriter().print(doc);
      return HttpServletResponse.SC_OK;

    } catch (IOException e) {
      Log.exception("Unable to get writer", e);
    } catch (TransformerException te) {
      Log.exception("Unable to perform transform", te);
    }
    return HttpServletResponse.SC_NOT_FOUND;
  }

  public static synchronized Transformer transform(File xsl, URIResolver r) throws TransformerConfigurationException {

    long timer = System.currentTimeMillis();

    // load the xsl files of this directory if this file is not yet known
    String npath = FileUtil.normalizePath(xsl.getAbsolutePath());
    if (xslfiles.get(npath) == null) {
      // build our map
      loadxslfiles(xsl.getParentFile());
    }
    timer = Log.timing("Page.transform", timer, "load files, count " + xslfiles.size());

    // modification check...if any known file is newer
    // than the last time that we cleared the cache,
    // we drop the cached templates
    for (File file : xslfiles.values()) {
      if (file.lastModified() > modified) {
        // re-calculate
        modified = System.currentTimeMillis();
        templates.clear();
        break;
      }
    }
    timer = Log.timing("Page.transform", timer, "directory check");

    Templates tf = templates.get(xsl.getAbsolutePath());
    if (tf == null) {
      synchronized (templates) {
        // create a new transformer
        if (r != null) {
          tFactory.setURIResolver(r);
        }
        tf = tFactory.newTemplates(new StreamSource(xsl));
        templates.put(xsl.getAbsolutePath(), tf);
      }
    }

    Log.debug("Page.transform() : template count " + templates.size());
    if (tf == null) {
      throw new TransformerConfigurationException("No transform produced, please check your XSL");
    }
    timer = Log.timing("Page.transform", timer, "compile");

    Transformer t = tf.newTransformer();
    if (r != null) {
      t.setURIResolver(r);
    }
    return t;
  }

  public static Transformer transform(File xsl) throws TransformerConfigurationException {
    return transform(xsl, null);
  }


  private static boolean isWithinDir(String base, String name) {
    try {
      File dir = new File(base + "/").getCanonicalFile();
      File target = new File(base + "/" + name).getCanonicalFile();
      return target.toPath().startsWith(dir.toPath());
    } catch (IOException e) {
      return false;
    }
  }


  private static synchronized void loadxslfiles(File directory) {
    for (File c : directory.listFiles()) {
      if (c.isDirectory()) {
        // Self-reference for additional directories
        loadxslfiles(c);
      } else if (c.getAbsolutePath().endsWith(".xsl")) {
        String npath = FileUtil.normalizePath(c.getAbsolutePath());
        xslfiles.put(npath, c);
      }
    }
  }
}
