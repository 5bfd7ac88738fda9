/*
 * Sets the page title from the page post during post processing. The call element's xpath
 * attribute selects a value in the page post, and doTitle stores the title built from it as the
 * page post's title attribute, so setResourceContext must run first.
 */
package org.elroro.web;

import electric.xml.Element;
import electric.xml.XPath;

import javax.servlet.http.HttpServletRequest;

import org.elroro.util.Log;
import org.elroro.util.StringUtil;

/**
 * <p>
 * Adds dynamic data into the page title prior to fetching the page template.
 * Configured as so
 * &lt;call class="org.elroro.web.DynamicTitle" method="doTitle" xpath="id-page/num"&gt;Titanic : $title&lt;/call&gt;
 * </p>
 */
public class DynamicTitle implements PageClassCall {

	private AbstractResourceContext rc;

	public DynamicTitle() {}

	@Override
	public void setApplicationContext(AbstractApplicationContext appCtx) {}

	@Override
	public void setResourceContext(AbstractResourceContext resCtx) {
		this.rc = resCtx;
	}

	public Element doTitle(HttpServletRequest request, Element post_e) {
		String xpath = post_e.getAttribute("xpath");
		Log.debug("DynamicTitle.doTitle() : xpath ["+xpath+"]");

		if (StringUtil.isEmpty(xpath)) {
			return null;
		}

		Element val = rc.getPagePost().getElement(new XPath(xpath));
		Log.debug("DynamicTitle.doTitle() : val ["+val+"]");

		if (val==null) {
			return null;
		}

		String dyn = val.getString();
		String title = post_e.getString();

		// With call text "Titanic : $title" and a selected value of "7", the title becomes
		// "Titanic : 7"; empty call text uses the value alone.
		title = StringUtil.isEmpty(title) ? dyn : title.replace("$title", dyn);

		Log.debug("DynamicTitle.doTitle() : replace ["+title+"]");
		rc.getPagePost().setAttribute("title", title);
		return	null;
	}
}
