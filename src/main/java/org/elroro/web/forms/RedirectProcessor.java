/*
 * Sets the request's redirect URL from the text of the first redirect element of the page post,
 * after variable substitution by generateSubstitor.
 */
package org.elroro.web.forms;

import electric.xml.Element;

import org.elroro.util.ElectricUtil;
import org.elroro.util.Log;
import org.elroro.util.StringUtil;
import org.elroro.web.AbstractResourceContext;

/**
 * simply processes a redirection url
 */
public class RedirectProcessor extends AbstractProcessor {

	private static final String redirectLookupElementName = "redirect-element-value";

	private static final String defaultRedirectValue = "redirect";

	private String reEle;

	@Override
	protected void init(FormConfig config) {
		super.init(config);
		// The name of that element; the default is redirect.
		reEle = config.getConfigValue(redirectLookupElementName, defaultRedirectValue);
	}

	@Override
	protected void doProcess(AbstractResourceContext rc,
			Element processorConfig,
			FormConfig config) {

		Element re_e = ElectricUtil.getFirstElementNamed(rc.getPagePost(), reEle);
		// A missing element or empty text only logs, and setRedirectUrl is not called.
		if (re_e == null || StringUtil.isEmpty(re_e.getString()))
			Log.debug("RedirectProcessor.doProcess() : redirection undefined, skipping");
		else
			rc.setRedirectUrl(generateSubstitor(config).replace(re_e.getString()));
	}
}
