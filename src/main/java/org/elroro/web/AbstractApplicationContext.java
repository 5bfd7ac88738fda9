package org.elroro.web;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.NodeReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.elroro.db.DbUtil;
import org.elroro.util.ElectricUtil;
import org.elroro.util.GeneralException;
import org.elroro.util.Log;
import org.elroro.util.MailUtil;
import org.elroro.util.StringUtil;

/**
 * This class is here to basically set up the environment that will be used by the entire
 * application. The class is sub classed to provide the application specific functionality.
 * <p>
 * The application context must be established as a servlet context, hence the need to set it up in
 * the servlet initilization.
 * </p>
 * 
 * 
 */
public abstract class AbstractApplicationContext {

  /**
   * Constant defining the encoding scheme for the application.
   */
  public static final String ENCODING = "iso-8859-1";

  /**
   * Fragment of an xpath described the main configuration element.
   */
  public static final String APP_CONFIG = "app-config";

  /**
   * Fragment of an xpath described the uri-properties configuration element.
   */
  public static final String URI_PROPERTIES = "uri-properties";

  /**
   * Fragment of an xpath described the app-default-page-class configuration element.
   */
  public static final String APP_PAGE_CLASS = "app-default-page-class";

  /**
   * Fragment of an xpath described the app-name configuration element.
   */
  public static final String APP_NAME = "app-name";

  /**
   * Fragment of an xpath described the app-package configuration element.
   */
  public static final String APP_PACKAGE = "app-package";

  /**
   * Fragment of xpath defining the pages element.
   */
  public static final String PAGES = "pages";

  /**
   * Appended directly to appWebDir, which has its trailing separator stripped, so the leading "/"
   * is needed.
   */
  private static final String appXmlName = "/app/app.xml";
  private Document doc = null;
  private Element doc_e = null, conf_e = null, uri_e = null, pages_e = null;
  private String defaultPackage;
  private String appWebDir = null;

  /**
   * Initializes the AbstractApplicationContext. Looks for the <code>app/app.xml</code> file. Once
   * found, it will hold the data from that file. This loads the following elements of the
   * configuration:
   * <ul>
   * <li>app-config</li>
   * <li>uri-properties</li>
   * <li>pages</li>
   * <li>app-package</li>
   * </ul>
   * and then calls {@link #processConfigElements(ServletContext)}.
   * <p>
   * Note that the <code>app.xml</code> file should be located in {web-base}/app.
   * </p>
   * 
   * @param sc The containing servlet context for this application.
   */
  public AbstractApplicationContext(ServletContext sc) {
    try {
      // Backslashes are normalised and one trailing "/" or "." is dropped. For example,
      // "C:\web\shop\." becomes "C:/web/shop". Later paths are built as appWebDir + "/" + name.
      appWebDir = sc.getRealPath(".").replace('\\', '/');
      if (appWebDir.endsWith("/") || appWebDir.endsWith(".")) {
        appWebDir = appWebDir.substring(0, appWebDir.length() - 1);
      }
      Log.debug("app web directory [" + appWebDir + "]");
      Log.debug("app.xml [" + appWebDir + appXmlName + "]");

      NodeReader nr = new NodeReader(new FileReader(appWebDir + appXmlName));
      try {
        doc = new Document(nr);
      } finally {
        nr.close();
      }
      doc.setEncoding(ENCODING);
      doc_e = doc.getRoot();
      // conf_e must be set before getConfigElement and getConfigValue, which both read it.
      uri_e = doc_e.getElement(URI_PROPERTIES);
      conf_e = doc_e.getElement(APP_CONFIG);
      pages_e = getConfigElement(PAGES);
      defaultPackage = getConfigValue(APP_PACKAGE);
      // Ensures a trailing dot so getPageClass can concatenate. For example, "org.x.shop" becomes
      // "org.x.shop.".
      if (!defaultPackage.endsWith(".")) {
        defaultPackage += ".";
      }

      /* Load the various elements of the application configuration. */
      processConfigElements(sc);

      Log.console("AbstractApplicationContext() : " + this.getClass().getName() + " initialized");
    } catch (Exception exp) {
      // Any failure, including one from processConfigElements, is only logged. The object is still
      // constructed and fields set after the failing step stay null.
      Log.exception(this.getClass().getName() + " init", exp);
    }
  }

  /**
   * Allows for initialization of application specific data from the configuration, using the
   * passed servlet context.
   * 
   * @param sc - to load the data with.
   * @throws GeneralException
   */
  public abstract void processConfigElements(ServletContext sc) throws GeneralException;

  /**
   * Creates a resource context from the passed element that is from the element in the
   * uri-properties structure.
   * 
   * @param ue Element from the uri-properties structure.
   * @param parameters Starting parameters for the resource context.
   * @return a clean resource context initialized with the given parameters.
   * 
   * @see AbstractResourceContext
   */
  public abstract AbstractResourceContext createResourceContext(Element ue, Parameters parameters);

  /**
   * Retrieves the method name that holds the page handler method.
   * 
   * @return Returns the standard pageHandler name.
   */
  public abstract String getDoPageMethodName();

  /**
   * This allows an extending app to find specific pgclass if appropriate.
   * 
   * @param doc - The document that maybe used to determine the page class.
   * @return the page class, or null if there is none.
   */
  public abstract Class<?> findPageClass(Document doc);

  /**
   * A resource context is a collection of data that is passed throughout the application about this
   * resource. This is the preferred method of building a resource context.
   * <p>
   * The resource context is built from the uri-properties element of the <code>app.xml</code> file
   * for the current page (or servlet path). It will also establish a set of parameters based on the
   * servlet request passed into this method.
   * </p>
   * 
   * @param request to derive data from.
   * @param requestPage - original requested page in the form of [org-page name]-[skin-name] -
   *        optional name parameter
   * 
   * @return a newly compiled resource context.
   */
  public AbstractResourceContext getResourceContext(HttpServletRequest request, String requestPage) {
    // Computed from the requested page before any alias is followed.
    boolean defaultPage = defaultPage(requestPage);
    try {
      Log.console("AbstractApplicationContext.getResourceContext() : requestPage [" + requestPage
          + "]");
      Element ue = this.getElement(requestPage, request.getServletPath());

      if (ue != null) {
        String alias = ue.getAttribute("alias");
        if (alias != null) {
          Log.console("RC: seaching for alias=" + alias);
          // The alias names the id of another uri-properties element. If none matches, a null
          // element is passed to createResourceContext.
          ue = this.getUriPropertiesElementWithId(alias);
          if (ue == null) {
            Log.console("ue is null");
          }
          defaultPage = true; // this is an alias and therefore we cannot use
          // the requestPage
        }

        AbstractResourceContext rc = this.createResourceContext(ue, new Parameters(request));
        rc.setDefaultUri(defaultPage);
        return rc;
      }

      Log.error("AbstractApplicationContext.getResourceContext() : resource directory not found!!!");
    } catch (Exception exp) {
      Log.exception("RC: getResourceContext1 exp: ", exp);
    }
    // Null means no uri-properties element matched or something threw.
    // AbstractApplicationServlet.doGet answers that with 404.
    return null;
  }

  /**
   * A resource context is a collection of data that is passed throughout the application about this
   * resource.
   * <p>
   * This basically generates a servlet request equivalent; and then continues as in the other
   * getResourceContext.
   * </p>
   * 
   * @param server - name of the server where this resource will be delegated to
   * @param port where the server will be delegated
   * @param uri - servlet uri
   * @param requestPage where page={name} value was used
   * @param queryString to extend the rc with
   * 
   * @return a newly compiled Resource Context
   */
  public AbstractResourceContext getResourceContext(String server, int port, String uri,
      String requestPage, String queryString) {
    boolean defaultPage = defaultPage(requestPage);

    try {
      String url = "http://" + server + ":" + port + uri + "?" + queryString;
      Log.console("AbstractApplicationContext.getResourceContext() : generated URL [" + url + "]");
      // With an empty requestPage the element is looked up by uri minus its first character.
      Element ue = this.getElement(requestPage, uri);
      if (ue == null) {
        return null;
      }

      AbstractResourceContext rc = this.createResourceContext(ue, new Parameters(url));
      rc.setDefaultUri(defaultPage);

      return rc;
    } catch (Exception exp) {
      Log.exception("Unable to retrieve resource context", exp);
    }

    return null;
  }

  public AbstractResourceContext getResourceContext(String server, int port, String uri,
      String requestPage) {
    // The page name goes into the query string unencoded.
    return this.getResourceContext(server, port, uri, requestPage, "page=" + requestPage);
  }

  /**
   * Convenience method to retrieve a resource context when you have a request.
   * 
   * @param request
   * @return resource context
   */
  public AbstractResourceContext getResourceContext(HttpServletRequest request) {
    // The request parameter takes precedence over a request attribute of the same name.
    String rp = request.getParameter("page");
    if (rp == null) {
      rp = (String) request.getAttribute("page");
    }

    return getResourceContext(request, rp);
  }

  /**
   * Retrieves the webdir on the host as reported as root by the apps servlet container.
   * 
   * @return the value for webdir.
   */
  public String getAppWebDir() {
    return appWebDir;
  }

  /**
   * Gets the passed config element, if possible. This is just a short cut for
   * 
   * <pre>
   * this.appCtx.doc_e.getElement(&quot;app-config&quot;).getElement(e);
   * </pre>
   * 
   * @param name of the element
   * @return the config element, null of the element doesn't exist
   */
  public Element getConfigElement(String name) {
    return conf_e.getElement(name);
  }

  /**
   * Sets the config element passed to the string value provided.
   * 
   * @param name - of the config element.
   * @param value - to set it to.
   */
  public void setConfigElement(String name, String value) {
    conf_e.setString(name, value);
  }

  /**
   * Gets the config value for the passed name.
   * 
   * @param name - of the element.
   * 
   * @return the string value of the element
   */
  public String getConfigValue(String name) {
    return conf_e.getString(name);
  }

  /**
   * Gets the config element name, if it exists. If the value is empty, then the default value is
   * returned.
   * 
   * @param name - of the element to retrieve.
   * @param _default - value to use as the default.
   * @return the string of name given or the default if the value is empty.
   */
  public String getConfigValue(String name, String _default) {
    // A missing or empty value both yield _default.
    return StringUtil.isEmpty(getConfigValue(name)) ? _default : getConfigValue(name);
  }

  /**
   * Gets the passed id'd config element. The ID is retrieved from an attribute giving attribute
   * <bold>id</bold> from the config.
   * 
   * @param name is the attribute-value to retrieve.
   * @return the passed string value of the config with the passed id.
   */
  public String getConfigValueWithId(String name) {
    Element e = conf_e.getElementWithId(name);

    return (e != null) ? e.getString() : null;
  }

  /**
   * Retrieves the search-exclude patterns for the passed indexer.
   * <p>
   * The rules are as follows:
   * <ul>
   * <li>If the current indexer is empty, then all patterns are used.</li>
   * <li>If the pattern does not have any indexer specified, then it will apply to all setups.</li>
   * <li>If the indexer specified does not match the current indexer, then the pattern will be
   * ignored for the current indexer.</li>
   * </ul>
   * </p>
   * 
   * @param indexerId to use as a delineator.
   * @return String[], or null if there is no search-exclude element
   */
  public String[] getSearchExcludes(String indexerId) {
    return this.getSearchPatterns("search-exclude", indexerId);
  }

  /**
   * @return the default app-wide search-excludes list
   * @see #getSearchExcludes(String)
   */
  public String[] getSearchExcludes() {
    return getSearchExcludes(null);
  }

  /**
   * Retrieves the search-include patterns for the passed indexer.
   * <p>
   * The rules are as follows:
   * <ul>
   * <li>If the current indexer is empty, then all patterns are used.</li>
   * <li>If the pattern does not have any indexer specified, then it will apply to all setups.</li>
   * <li>If the indexer specified does not match the current indexer, then the pattern will be
   * ignored for the current indexer.</li>
   * </ul>
   * </p>
   * 
   * @param indexerId to use as a delineator.
   * @return String[], or null if there is no search-include element
   */
  public String[] getSearchIncludes(String indexerId) {
    return this.getSearchPatterns("search-include", indexerId);
  }

  /**
   * @return the default app-wide search-includes list
   * @see #getSearchIncludes(String)
   */
  public String[] getSearchIncludes() {
    return getSearchIncludes(null);
  }

  /**
   * Retrieves the uri-properties/{name} element for the passed name.
   * 
   * @param name is the id of the uri properties element.
   * @return the uri-properties element with the passed name. Returns null if uri-properties does
   *         not exist.
   */
  public Element getUriPropertiesElement(String name) {
    // Null when the app.xml has no uri-properties section.
    return (uri_e != null) ? uri_e.getElement(name) : null;
  }

  /**
   * Retrieves the uri-properties/[name=value] element for the passed name.
   * 
   * @param name is the attribute value.
   * @return the uri-properties element with the passed id.
   */
  public Element getUriPropertiesElementWithId(String name) {
    return uri_e.getElementWithId(name);
  }

  /**
   * Retrieves the uri-properties as an element. This is the element from the Document; to
   * manipulate it without changing the configuration, you need to clone the Element.
   * 
   * @return the entire structure of the uri-properties.
   */
  public Element getUriProperties() {
    return uri_e;
  }

  /**
   * Returns a document based on the passed uri. This must be a complete uri for the system to find
   * the file.
   * 
   * @param uri of the document.
   * @return doc - the file as an electric Document.
   */
  public Document getDoc(String uri) {
    try {
      // uri is a file path, not a URL. A parse failure is logged and null is returned.
      Document doc = new Document(new File(uri));
      doc.setEncoding(ENCODING);
      return doc;
    } catch (Exception exp) {
      Log.exception("Unable to retrieve doc with uri [" + uri + "]", exp);
    }

    return null;
  }

  /**
   * Conveneince method to return the root of a document referenced by the uri passed.
   * 
   * @param uri of the xml document.
   * @return root element of the document
   */
  public Element getDocRoot(String uri) {
    Document doc = getDoc(uri);
    return (doc != null) ? doc.getRoot() : null;
  }

  /**
   * Returns the data in the file passed as a string.
   * 
   * @param fileName of the file to retrieve.
   * 
   * @return String representing the file's data.
   */
  public String getFile(String fileName) {

    StringBuffer sb = new StringBuffer();

    // fileName is relative to appWebDir. Every line, including the last, is followed by "\n", so
    // original line endings are normalised. On error the text read so far is returned, possibly
    // empty and never null.
    try (BufferedReader in = new BufferedReader(new FileReader(appWebDir + "/" + fileName))) {
      String str;
      while ((str = in.readLine()) != null) {
        sb.append(str + "\n");
      }

    } catch (Exception exp) {
      Log.exception(this.getClass().getName() + " getFile [" + fileName + "]", exp);
    }

    return sb.toString();
  }

  /**
   * Retrieve a page class name from the given element. This uses the <code>name</code> and
   * <code>pkg</code> attributes of the element:
   * <ul>
   * <li>a name starting with "org." is used as is</li>
   * <li>without a pkg, the name is prefixed with the app-package</li>
   * <li>otherwise the name is prefixed with the pkg</li>
   * <li>without an element or name, the app-default-page-class config value is used</li>
   * </ul>
   * 
   * @param e to retrive page class from
   * @return page class for this element
   */
  public String getPageClass(Element e) {
    // For example, name "Home" with app-package "org.x.shop" gives "org.x.shop.Home". Name "Home"
    // with pkg "com.y" gives "com.y.Home". Name "org.z.Page" is returned as is.
    if ((e != null) && !StringUtil.isEmpty(e.getAttribute("name"))) {
      String cname = e.getAttribute("name");
      if (cname.startsWith("org.")) {
        return cname;
      }

      String _package = e.getAttribute("pkg");

      if (StringUtil.isEmpty(_package)) {
        return defaultPackage + cname;
      } else {
        if (!_package.endsWith(".")) {
          _package = _package + ".";
        }
        return _package + cname;
      }
    }

    return getConfigValue(APP_PAGE_CLASS);
  }

  /**
   * Executes the passed pgclass in the true pg class fashion. Any code that expects certain data
   * will give you this for free.
   * 
   * @param _class to execute.
   * @param appCtx - this application context
   * @param rctx
   * 
   * @return the return value of the invocation.
   */
  public Object executeStandardPageClass(Class<?> _class, AbstractApplicationContext appCtx,
      AbstractResourceContext rctx, String method, Class<?>[] methodArgs, Object[] methodVals) {
    try {
      // The class needs an accessible no-arg constructor and must implement PageClassCall,
      // otherwise the failure is logged and null is returned. Both contexts are set before the
      // method runs.
      PageClassCall instance = (PageClassCall) _class.newInstance();
      instance.setApplicationContext(appCtx);
      instance.setResourceContext(rctx);

      // Either parameter with any value suppresses transformation, but only for XmlPageClass
      // instances.
      if (((rctx.getParameter("skiptransform") != null) || (rctx
          .getParameter("skip") != null)) && (instance instanceof XmlPageClass)) {
        /* Stop it from doing any further transformation. */
        ((XmlPageClass) instance).skipTransform();
      }
      // getMethod finds only public methods whose parameter types match methodArgs exactly.
      Method m = _class.getMethod(method, methodArgs);

      // An exception thrown by the page method arrives wrapped in InvocationTargetException and
      // ends in the catch below, giving null.
      return m.invoke(instance, methodVals);
    } catch (Exception e) {
      Log.exception("Unable to complete page class call", e);
    }

    return null;
  }

  /**
   * @return name of the application package.
   */
  public String getAppPkg() {
    return conf_e.getString(APP_PACKAGE);
  }

  /**
   * Get's the value of the page with the passed id.
   * 
   * @param name of the page to be retrieved.
   * @return the value of the page with the given id, or null if there is none.
   */
  public String getPageWithId(String name) {
    // An empty name returns null without touching pages_e.
    if (StringUtil.isEmpty(name)) {
      return null;
    }

    try {
      Element e = pages_e.getElementWithId(name);
      if (e == null) {
        return null;
      }

      return e.getString();
    } catch (Exception exp) {
      Log.exception("RC: getResourceContext1 exp: ", exp);
      return null;
    }
  }

  /**
   * Returns the page with the given name. If not found, the default key value is used.
   * 
   * @param name of page to retreive.
   * @return the page value
   */
  public String getPageBuild(String name) {
    String result = getPageWithId(name);

    if (!StringUtil.isEmpty(result)) {
      return result;
    }

    // The pages element's "default" attribute is itself a page id. If it is empty, the result is
    // null.
    return getPageWithId(pages_e.getAttribute("default"));
  }

  /**
   * Obtain a connection using configuration information from the app.xml file. This will attempt to
   * retrieve the connection for the datasource named by the config element with the given id.
   * 
   * @param dsid - id of the config element.
   * 
   * @return The connection obtained through the configuration.
   */
  public Connection openConnection(String dsid) {
    // The config element with id dsid holds the datasource name passed to DbUtil.
    return DbUtil.getConnectionFromDatasource(this.getConfigValueWithId(dsid));
  }

  /**
   * Sends out an email based on the email values retrieved from this apps app.xml model. The
   * config element named by <code>appMail</code> supplies the <code>jndi</code>,
   * <code>from</code> and <code>reply-to</code> values.
   * 
   * @param appMail is the element with the mail instructions for this particular application, like
   *        web or app.
   * @param to email address
   * @param subject email line
   * @param content in email (also try to make this short)
   * 
   * @return the result of {@link MailUtil#sendmail}
   */
  public String sendmail(String appMail, String to, String subject, String content) {
    // appMail names a config element whose children jndi, from and reply-to supply the mail
    // settings.
    Element mail_e = this.getConfigElement(appMail);

    return MailUtil.sendmail(mail_e.getString("jndi"), to, mail_e.getString("from"),
        mail_e.getString("reply-to"), subject, content);
  }

  /**
   * @return the name of the application.
   */
  public String getAppName() {
    return conf_e.getString(APP_NAME);
  }

  /**
   * @return the top dir of the application: this is the enclosing dir of the app dir.
   */
  public String getAppTopDir() {
    String topDir = getAppWebDir();
    // Precondition: the app name must occur in the web dir, or substring throws. The cut is at its
    // first occurrence, so "/srv/webapps/shop" with name "shop" gives "/srv/webapps/".
    return topDir.substring(0, topDir.indexOf(getAppName()));
  }

  /**
   * Utility to close the passed connection.
   * 
   * @param con
   */
  @Deprecated
  public void closeConnection(Connection con) {
    DbUtil.close(con);
  }

  /**
   * Print the passed element in a human readable way.
   * 
   * @param e to print.
   */
  @Deprecated
  public void printDocument(Element e) {
    Log.printXml(getAppName(), e);
  }

  /**
   * Convenience method: normally a wrapper to the logging class.
   * 
   * @param e element to log at the system out.
   */
  @Deprecated
  public void log(Element e) {
    Log.printXml(getAppName(), e);
  }

  /**
   * Convenience method: normally a wrapper to the logging class.
   * 
   * @param s string like to log at the system out.
   */
  @Deprecated
  public void log(String s) {
    Log.console(s);
  }

  /**
   * Get's the element for this uri. This uses the requestPage id attribute. From this, we look for
   * the dash "-", if present, then the requestPage is the part before the "-". That is the
   * requestPage becomes [dir]-[child]. Without a requestPage, the servlet path is used.
   * 
   * @param requestPage id.
   * @param servletPath of our servlet.
   * 
   * @return the element from the uri-properties
   */
  private Element getElement(String requestPage, String servletPath) {
    if (!StringUtil.isEmpty(requestPage)) {
      // "news-print" becomes "news". A page without a dash is used whole.
      if (requestPage.indexOf("-") > -1) {
        requestPage = requestPage.substring(0, requestPage.indexOf("-"));
      }

      return this.getUriPropertiesElement(requestPage);
    } else {
      // The leading "/" is dropped, so "/news" looks up "news". Paths of two characters or fewer,
      // such as "/a", find nothing.
      if ((servletPath != null) && (servletPath.length() > 2)) {
        return this.getUriPropertiesElement(servletPath.substring(1));
      }
    }

    return null;
  }

  /**
   * Get's the default page attribute.
   * 
   * @param requestPage
   * @return default page value.
   */
  private boolean defaultPage(String requestPage) {
    // True only for a non-empty page without a dash: "news" gives true, while "news-print" and
    // null give false.
    return !StringUtil.isEmpty(requestPage) && (requestPage.indexOf('-') <= -1);
  }

  private String[] getSearchPatterns(String type, String indexerId) {
    Element ex = this.getConfigElement(type);
    if (ex == null) {
      return null;
    }

    // Patterns keep document order. A present element with no matching patterns yields an empty
    // array, not null.
    Vector<String> result = new Vector<>();
    Element[] patterns = ElectricUtil.getAllElementsNamed(ex, "pattern");
    for (Element pattern : patterns) {
      String id = pattern.getAttribute("id");

      if (StringUtil.isEmpty(indexerId) || StringUtil.isEmpty(id) || (indexerId.equals(id))) {
        result.add(pattern.getString());
      }
    }

    return result.toArray(new String[0]);
  }
}
