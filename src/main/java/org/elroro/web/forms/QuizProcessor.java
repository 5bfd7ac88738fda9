/*
 * Grades a quiz. Each question with children marked by the correct-answer attribute gets a result
 * element reading missing, wrong or correct. The totals go into the global element as a quiz
 * element with correct and count attributes. Questions without such children are not counted.
 */
package org.elroro.web.forms;

import electric.xml.Element;

import org.elroro.util.ArrayUtils;
import org.elroro.util.ElectricUtil;
import org.elroro.web.AbstractResourceContext;

/**
 * processor for applying quizzes wherein a student answers some questions, defined as
 * correct, and an overall accounting of the result is added to the global element
 * as the results object defined via the quizLookupElementName
 */
public class QuizProcessor extends AbstractProcessor {

	private static final String correctAnswerLookupElementName = "form-quiz-correct-attribute";

	private static final String defaultCorrectAnswerAttribute = "ca";

	private static final String quizLookupElementName = "form-quiz-result-element";

	private static final String defaultQuizElement = "quiz";

	private static final String correctCountLookupElementName = "form-quiz-correct-count-attribute";

	private static final String defaultCorrectAttribute = "correct";

	private static final String totalCountLookupElementName = "form-quiz-count-attribute";

	private static final String defaultTotalAttribute = "count";

	private static final String answerLookupElementName = "form-quiz-answer-element";

	private static final String defaultAnswerElement = "quiz-answer";

	private static final String correctLookupElementName = "form-quiz-answer-correct-value";

	private static final String defaultCorrectValue = "correct";

	private static final String incorrectLookupElementName = "form-quiz-answer-incorrect-value";

	private static final String defaultIncorrectValue = "wrong";

	private static final String missingLookupElementName = "form-quiz-answer-missing-value";

	private static final String defaultMissingValue = "missing";

	private String caAtt;
	private String keyAtt;
	private String quizElementName;
	private String correctAttribute;
	private String countAttribute;
	private String answerElementName;
	private String correctAnswerValue;
	private String missingAnswerValue;
	private String incorrectAnswerValue;

	/**
	 * Form.processForm creates a new instance for each processor element, so both counts start at
	 * zero for each run. total counts graded questions; correct counts those answered exactly.
	 */
	private int correct = 0;
	private int total = 0;

	@Override
	protected void init(FormConfig config) {
		super.init(config);
		caAtt = config.getConfigValue(correctAnswerLookupElementName, defaultCorrectAnswerAttribute);
		keyAtt = config.getConfigValue(keyLookupElementName, defaultKeyAttribute);
		quizElementName = config.getConfigValue(quizLookupElementName, defaultQuizElement);
		correctAttribute = config.getConfigValue(correctCountLookupElementName, defaultCorrectAttribute);
		countAttribute = config.getConfigValue(totalCountLookupElementName, defaultTotalAttribute);
		answerElementName = config.getConfigValue(answerLookupElementName, defaultAnswerElement);
		correctAnswerValue = config.getConfigValue(correctLookupElementName, defaultCorrectValue);
		missingAnswerValue = config.getConfigValue(missingLookupElementName, defaultMissingValue);
		incorrectAnswerValue = config.getConfigValue(incorrectLookupElementName, defaultIncorrectValue);		
	}

	@Override
	protected void doProcess(AbstractResourceContext rc,
			Element processorConfig,
			FormConfig config) {

		for (Element question : getQuestions()) {

			// The children carrying caAtt are the correct choices; their keyAtt values are what a
			// right answer must contain.
			Element[] cas = ElectricUtil.getAllElementsWithAttribute(question, caAtt);
			if (cas == null || cas.length == 0)
				continue;
			Element answerElement = new Element(answerElementName);
			// The result element is inserted before the answers are read, so an unanswered graded
			// question still counts toward total and reads missing.
			answerElement.setString(missingAnswerValue);
			question.insertElement(answerElement);
			total++;
			String[] answers = getAnswer(question, config);
			if (ArrayUtils.isEmpty(answers))
				continue;

			answerElement.setString(incorrectAnswerValue);
			boolean allCorrect;
			// Correct means the same number of answers as correct choices, with each choice's key
			// found among the answers. For example, with choices b and d: answers d,b are correct;
			// b alone is wrong by count; b,c is wrong because d is absent.
			if (answers.length == cas.length) {
				allCorrect = false;
				for (Element child : cas) {
					allCorrect = false;
					for (String answer : answers)
						if (answer.equals(child.getAttribute(keyAtt)))
							allCorrect = true;
					if (!allCorrect)
						break;
				}
				if (allCorrect) {
					correct++;
					answerElement.setString(correctAnswerValue);
				}
			}
		}

		// Added once per run, after the loop; for example, 3 graded questions with 2 right give
		// correct=2 count=3 with the default names.
		Element quizElement = new Element(quizElementName);
		quizElement.setAttribute(correctAttribute, Integer.toString(correct));
		quizElement.setAttribute(countAttribute, Integer.toString(total));
		config.getGlobalElement().addChild(quizElement);
	}
}
