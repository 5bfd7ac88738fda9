package org.elroro.web.forms;

import electric.xml.Element;

import org.elroro.util.ArrayUtils;
import org.elroro.util.ElectricUtil;
import org.elroro.web.AbstractResourceContext;

/**
 * takes answers for a defined element's attributes and may set checked
 * such that if later on form creation, some criteria could be replaced by what the
 * user selected or set
 */
public class KeyAnswerMatchProcessor extends AbstractProcessor {

	private static final String checkLookupElementName = "form-checked-attribute";

	private static final String defaultCheckAttribute = "checked";

	private String keyAtt;
	private String checkedAtt;

	/**
	 * "form-key-attribute" is the same key QuizProcessor reads, so both use one option key.
	 */
	@Override
	protected void init(FormConfig config) {
		keyAtt = config.getConfigValue(keyLookupElementName, defaultKeyAttribute);
		checkedAtt = config.getConfigValue(checkLookupElementName, defaultCheckAttribute);
	}

	/**
	 * Every descendant whose key matches one of the answers gets checked="checked". With answers
	 * [b] and options keyed a, b, only b is marked. Existing marks are never cleared.
	 */
	@Override
	protected void doProcess(AbstractResourceContext rc,
			Element processorConfig,
			FormConfig config) {

		for (Element question : getQuestions()) {
			String[] answers = getAnswer(question, config);
			if (ArrayUtils.isEmpty(answers))
				continue;

			for (Element child : ElectricUtil.getAllElementsWithAttribute(question, keyAtt))
				for (String answer : answers)
					if (answer.equals(child.getAttribute(keyAtt)))
						child.setAttribute(checkedAtt, checkedAtt);
		}
	}
}
