/*
 * Runs a text form for one page request: doForm builds a FormConfig from the page post, fills each
 * question from the form file and attaches the request's answers. Then, only when the form-submit
 * parameter is present, it runs the processor subelements of post_e in document order. The
 * questions, the post URL and the processor results are all written into elements that FormConfig
 * holds. setResourceContext must be called before doForm. doForm returns null on every path.
 */
package org.elroro.web.forms;

import electric.xml.Element;
import electric.xml.Elements;

import javax.servlet.http.HttpServletRequest;

import org.elroro.util.ArrayUtils;
import org.elroro.util.ElectricUtil;
import org.elroro.util.GeneralException;
import org.elroro.util.Log;
import org.elroro.util.ServletUtil;
import org.elroro.util.StringUtil;
import org.elroro.web.AbstractApplicationContext;
import org.elroro.web.AbstractResourceContext;
import org.elroro.web.PageClassCall;

/**
 * class to process a text form, with processor subelements
 */
public class Form implements PageClassCall {

	private static final String formProcessorName = "processor";
	/**
	 * Set by setResourceContext; every method reads request parameters and page elements through
	 * it.
	 */
	private AbstractResourceContext	rc;

	@Override
	public void setApplicationContext(AbstractApplicationContext appCtx) { }
	
	@Override
	public void setResourceContext(AbstractResourceContext resCtx) {
		this.rc = resCtx;
	}

	/**
	 * Stops early, without touching the page, when there is no form file or no question, or when
	 * setPagePost throws. Otherwise the questions are updated before any processor runs, so
	 * processors see filled questions with their answer elements.
	 */
	public Element doForm(HttpServletRequest request, Element post_e) {
		long timer = System.currentTimeMillis();
		FormConfig config = new FormConfig(rc.getApplicationContext());
		try {
			config.setPagePost(rc.getPagePost(), post_e, rc.getPageDir());
			if (config.getFormFile() == null || config.getQuestionElements().length == 0)
				return null;
		} catch (GeneralException ge) {
			Log.exception("Unable to process form and generate config", ge);
			return null;
		}
		updateQuestions(config);
		processForm(config, post_e);

		timer = System.currentTimeMillis() - timer;
		Log.debug("Form.doForm() timing ["+ timer + "]");		

		return null;
	}

	private void processForm(FormConfig config, Element post_e) {
		// getPostUrl appends form-submit=true, so a request sent to the form's post URL runs the
		// processors, while a plain page view only shows the form.
		String formSubmit = rc.getParameter(FormProcessor.FORM_SUBMIT_KEY);
		if (StringUtil.isEmpty(formSubmit))
			return;

		Elements processors = post_e.getElements(formProcessorName);
		AbstractApplicationContext ctx = rc.getApplicationContext();

		while (processors.hasMoreElements()) {
			Element next = processors.next();
			try {
				// Each processor element is resolved to a class name by the application context
				// and instantiated fresh, so instance fields start over for each element.
				Class<?> clazz = Class.forName(ctx.getPageClass(next));
				Object instance = clazz.newInstance();
				if (!(instance instanceof FormProcessor)) {
					String name = clazz.getCanonicalName();
					Log.error("Form.processForm() : " + name + " does not implement FormProcessor");
					continue;
				}
				FormProcessor processor = (FormProcessor)instance;
				Log.console("Form.processForm() : running processor ["+ clazz.getSimpleName() +"]");
				processor.process(rc, next, config);
				// A processor that returns false stops all later ones; a processor that throws is
				// only logged, and the loop goes on to the next.
				if (!processor.continueProcess())
					break;
			} catch (Exception e) {
				Log.exception("Unable to load processor", e);
			}
		}
	}

	private Element[] updateQuestions(FormConfig config) {
		Element postUrl = new Element(config.getPostUrlKey());
		// Added under the global element as a child named by getPostUrlKey, which defaults to
		// post-url.
		postUrl.setString(getPostUrl(rc.getParameters()));
		config.getGlobalElement().addChild(postUrl);

		for (Element next : config.getQuestionElements()) {
			// fillQuestion may return a different element; the answers are attached to the
			// returned one.
			next = fillQuestion(next, config);
			// Answers are looked up by the question's id attribute first and by its alias only
			// when none are found. For example, fid='q1' name='age' with a request carrying age=30
			// gives one answer element holding 30.
			String[] answers = rc.getParameters(next.getAttribute(config.getIdKey()));
			if (ArrayUtils.isEmpty(answers))
				answers = rc.getParameters(next.getAttribute(config.getAliasKey()));

			if (!ArrayUtils.isEmpty(answers))
				for (String answer : answers) {
					Element answer_e = new Element(config.getAnswerKey());
					answer_e.setString(answer);
					next.addElement(answer_e);
				}		
		}
		return config.getQuestionElements();
	}

	/**
	 * Example: servlet-path "/app", page "home", post "quiz" and query "x=1&page=2" give
	 * "/app?page=home&post=quiz&x=1&form-submit=true"; the page's serializer escapes the "&".
	 * page, post and form-submit are dropped from the query so they appear only once. Values are
	 * appended as they stand.
	 */
	private String getPostUrl(Element params) {
		StringBuilder result = new StringBuilder(params.getString("servlet-path") + "?");
		String page = params.getString("page");
		result.append("page=" + page + "&");
		String post = params.getString("post");
		result.append("post=" + post + "&");

		String[][] queryParams = ServletUtil.parseQueryParams(params.getString("url-query-string"));
		for (String[] next : queryParams) {
			// Pairs with an empty name are skipped as well.
			if (StringUtil.isEmpty(next[0]) || next[0].equals("page") || next[0].equals("post") || next[0].equals(FormProcessor.FORM_SUBMIT_KEY))
				continue;
			result.append(next[0] + "=" + next[1] + "&");
		}
		result.append(FormProcessor.FORM_SUBMIT_KEY + "=true");
		return result.toString();
	}

	private Element fillQuestion(Element question, FormConfig config) {
		// A question with no id stays as it is. Otherwise the first child of the form file's root
		// with the same id supplies its attributes and children; a question with no match stays
		// unchanged.
		String id = question.getAttributeValue(config.getIdKey());
		if (StringUtil.isEmpty(id))
			return question;

		Elements elements = config.getFormFile().getElements();
		while (elements.hasMoreElements()) {
			Element next = elements.next();
			if (id.equals(next.getAttribute(config.getIdKey()))) {
				question = ElectricUtil.copyAttributes(next, question, false);
				return ElectricUtil.setChildren(next, question);
			}
		}

		return question;
	}
}
