package org.elroro.web.forms;

import electric.xml.Element;

import org.elroro.util.ArrayUtils;
import org.elroro.util.StringUtil;
import org.elroro.web.AbstractResourceContext;

/**
 * below processor is responsible for required answers, failing when a question marked
 * as required has no answer:
 * 
 * <processor class='RequiredProcessor'>
 * </processor>
 */

public class RequiredProcessor extends AbstractNotificationProcessor {

	private static final String requiredLookupElementName = "form-required-attribute";

	/**
	 * Default attribute name; application config can override it in init.
	 */
	private String requiredAtt = "req";

	@Override
	protected void init(FormConfig config) {
		super.init(config);
		requiredAtt = config.getConfigValue(requiredLookupElementName, requiredAtt);
	}

	@Override
	protected void doProcess(AbstractResourceContext rc,
			Element processorConfig,
			FormConfig config) {

		// Every question is checked, so fail() can be called once per unanswered required
		// question. A question counts as required when the attribute has any non-empty value.
		for (Element question : getQuestions()) {
			if (StringUtil.isEmpty(question.getAttribute(requiredAtt)))
				continue;
			if (ArrayUtils.isEmpty(getAnswer(question, config)))
				fail();
		}

		// Runs whether or not anything failed.
		super.doProcess(rc, processorConfig, config);
	}
}
