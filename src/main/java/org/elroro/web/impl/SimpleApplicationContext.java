package org.elroro.web.impl;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.Elements;

import java.util.Enumeration;

import javax.servlet.ServletContext;

import org.elroro.util.GeneralException;
import org.elroro.util.Log;
import org.elroro.web.AbstractApplicationContext;
import org.elroro.web.AbstractResourceContext;
import org.elroro.web.Parameters;

/**
 * An extendable, simple application context, commonly used as an
 * interface and approach for extending a project-specific application context.
 */
public class SimpleApplicationContext extends AbstractApplicationContext {

	public static final String APP_PAGE_CLASS = "app-default-page-class";
	public static final String CSS_CLASSES = "css-classes";
	public static final String RESOURCES = "resources";
	public static final String APP_WEB_DIR = "app-web-dir";

	static Element css_e = null;
	static Element res_e = null;

	/** Commonly only used for assigning the current servlet context. */
	public SimpleApplicationContext(ServletContext sc) {
		super(sc);
	}

	/**
	 * The default resource context assignment, which can be overriden at
	 * build time to reflect our unique resource context builds.
	 */
	public AbstractResourceContext createResourceContext(Element ue, Parameters params) {
		return new SimpleResourceContext(this, ue, params);
	}

	/** Processes critical configuration data. */
	public void processConfigElements(ServletContext sc) throws GeneralException {
		css_e = getConfigElement(CSS_CLASSES);
		res_e = getConfigElement(RESOURCES);
		setConfigElement(APP_WEB_DIR, getAppWebDir());

		Enumeration<?> pn = sc.getInitParameterNames();
		while (pn.hasMoreElements()) {
			String name = (String) pn.nextElement();
			String value = sc.getInitParameter(name);
			setConfigElement(name, value);
		}
	}

	/** Common utility for returning the method name of the page class. */
  public String getDoPageMethodName() {
    return "doPage";
  }

	/** Commonly only used for determine the default page type for this application. */
  public Class<?> findPageClass(Document doc) {
    String cname = getConfigValue(APP_PAGE_CLASS);
    if (doc != null && doc.getRoot() != null) {
      cname = getPageClass(doc.getRoot().getElement("pg-class"));
    }
    try {
      return Class.forName(cname);
    } catch (ClassNotFoundException exp) {
      Log.exception("Class not found [" + cname + "]", exp);
      return null;
    }
  }


	/** Commonly only used for retrieving a resource element for more data processing. */
	public Element getResourceElement(String name) {
		return res_e.getElementWithId(name);
	}

	/** Commonly only used for finding each css file name, indexed by the given attribute. */
	public String[] initCssFilesForFontSize(String name, String param) {
		String[] cssFile = null;
		try {
			Element cssfiles_e = getConfigElement(name);
			if (cssfiles_e != null) {
				Elements es = cssfiles_e.getElements();
				cssFile = new String[es.size()];
				Element e = null;
				while ((e = es.next()) != null) {
					try {
						cssFile[Integer.parseInt(e.getAttribute(param))] = e.getString();

						Log.console("init css: " + e.getString());
					} catch (Exception expCss) {
						Log.exception("Unable to parse elements", expCss);
					}
				}
			}
		} catch (Exception exp) {
			Log.exception("initCssFilesForFontSize", exp);
		}
		return cssFile;
	}

	/** Commonly only used for determining the css for some unique identifier. */
	public String getCssClassWithId(String name) {
		try {
			Element e = css_e.getElementWithId(name);
			if (e == null) {
				return null;
			}
			return e.getString();
		} catch (Exception exp) {
			Log.exception("Unable to retrieve css class with id [" + name + "]", exp);
			return null;
		}
	}
}
