/*
 * Appends one XML entry per form submission to a log file named in the page post, rotating the
 * file by size. doProcess builds the entry from the answers. Then, under a lock, it creates the
 * file with a root element and a header entry if the file is absent, and rewrites the closing tag
 * to insert the entry before it. The lock is the static rotateFormat, so all instances in the JVM
 * take turns at updating files.
 */
package org.elroro.web.forms;

import electric.xml.Attributes;
import electric.xml.Element;
import electric.xml.Elements;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.elroro.util.ArrayUtils;
import org.elroro.util.ElectricUtil;
import org.elroro.util.FileUtil;
import org.elroro.util.Log;
import org.elroro.util.StringUtil;
import org.elroro.web.AbstractResourceContext;

/**
 * class used for processing a log file of a certain format as pointed to (among other things) by
 * which File element - declared in the page post element
 */
public class SimpleLoggingProcessor extends AbstractProcessor {

	/**
	 * This is per instance and used outside the lock for the entry's timestamp attribute; the
	 * static rotateFormat is used only inside the lock.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static DateFormat rotateFormat = new SimpleDateFormat("HH-mm.yyyy-MM-dd");

	private static final String rootLookupElementName = "logger-root-element";

	private static final String defaultRootElement = "log";

	private static final String logLookupElementName = "logger-filename-element";

	private static final String defaultLogElement = "log";

	private static final String elementLookupElementName = "logger-element-name";

	private static final String defaultElement = "form-data";

	private static final String formLookupElementName = "logger-formfile-attribute";

	private static final String formdefaultElement = "file";

	private static final String tsLookupElementName = "logger-timestamp-attribute";

	private static final String tsdefaultElement = "ts";

	private static final String answerLookupElementName = "logger-answer-element";

	private static final String defaultAnswerElement = "answer";

	private static final String rotateSizeLookupElementName = "logger-rotate-log";

	private static final String defaultNameAttribute = "name";
	private static final String nameAttributeName = "answer-name-att";
	/**
	 * In bytes; a file longer than this is moved aside before the next entry is written.
	 */
	private static final long defaultRotateSize = 5000000L;

	private String rootElementName;
	private String logAtt;
	private String elementName;
	private String formFileAtt;
	private String timestampAtt;
	private String answerElement;
	private String nameAtt;
	private Long rotateSize = defaultRotateSize;

	@Override
	protected void init(FormConfig config) {
		rootElementName = config.getConfigValue(rootLookupElementName, defaultRootElement);
		logAtt = config.getConfigValue(logLookupElementName, defaultLogElement);
		elementName = config.getConfigValue(elementLookupElementName, defaultElement);
		formFileAtt = config.getConfigValue(formLookupElementName, formdefaultElement);
		timestampAtt = config.getConfigValue(tsLookupElementName, tsdefaultElement);
		answerElement = config.getConfigValue(answerLookupElementName, defaultAnswerElement);
		nameAtt = config.getConfigValue(nameAttributeName, defaultNameAttribute);
		try {
			// A missing or non-numeric logger-rotate-log value makes parseLong throw
			// NumberFormatException, which keeps the default.
			rotateSize = Long.parseLong(config.getConfigValue(rotateSizeLookupElementName));
		} catch (NumberFormatException nfe) { }
	}

	@Override
	protected void doProcess(AbstractResourceContext rc,
			Element processorConfig,
			FormConfig config) {

		Element log_e = ElectricUtil.getFirstElementNamed(rc.getPagePost(), logAtt);
		if (log_e == null) {
			Log.error("Unable to find log file element");
			return ;
		}

		Element element = generateAnswerElement(config);

		synchronized (rotateFormat) {
			// The log path is relative to the app web directory, not to the page directory used
			// for the form file.
			File logFile = new File(rc.getAppWebDir() + File.separator + log_e.getString());
			Log.debug("SimpleLoggingProcessor.process() : log file [" + logFile + "]");
			try { 
				if (logFile.length() > rotateSize) {
					// The moved file gets the current time, in HH-mm.yyyy-MM-dd, appended to its
					// name. The original path no longer exists, so generateNewLog then starts a
					// fresh file.
					String dateStr = rotateFormat.format(new Date());
					File move = new File(logFile + "." + dateStr);
					FileUtil.move(logFile, move);
				}
				generateNewLog(logFile, element);
				String content = element + "\n</" + rootElementName + ">";
				// replace the trailing "\n</root>" with the new entry plus the closing tag
				FileUtil.replaceEndUTF8(logFile, ("</" + rootElementName + ">").length() + 1, content);
			} catch (Exception e) {
				Log.exception("Unable to update log file", e);
			}
		}
	}

	private void generateNewLog(File lf, Element element) throws IOException {
		if (lf.exists())
			return ;

		// The header entry is a copy of the entry being logged. Each child's text is replaced by
		// its name attribute where present, and the root's file and timestamp attributes are
		// removed, so the file opens with a row of labels.
		Element blank = (Element)element.clone();
		Elements children = blank.getElements();
		while (children.hasMoreElements()) {
			Element next = children.next();
			String name = next.getAttribute(nameAtt);
			if (!StringUtil.isEmpty(name))
				next.setString(name);
		}
		Attributes atts = blank.getAttributeObjects();
		while (atts.hasMoreElements())
			blank.removeAttribute(atts.next().getName());

		// The closing tag is written on its own line, which is the layout the replaceEndUTF8 call
		// expects.
		FileUtil.writeFile(lf, "<" + rootElementName + ">\n" + blank + "\n</" + rootElementName + ">");
	}

	protected Element generateAnswerElement(FormConfig config) {
		Element element = new Element(elementName);
		element.setAttribute(formFileAtt, config.getFormFileName());
		element.setAttribute(timestampAtt, dateFormat.format(new Date()));
		for (Element question : getQuestions()) {
			String id = question.getAttribute(config.getIdKey());
			// Each answer becomes an element named from the answer name and the id, for example
			// answer-q1; questions without an id are skipped.
			Element answer_e = new Element(answerElement + '-' + id);
			String name = question.getAttribute(config.getAliasKey());
			if (StringUtil.isEmpty(id))
				continue;
			answer_e.setAttribute(config.getIdKey(), id);
			if (!StringUtil.isEmpty(name))
				answer_e.setAttribute(config.getAliasKey(), name);
			// Multiple answers are joined by ArrayUtils.commaString into one text value.
			answer_e.setString(ArrayUtils.commaString(getAnswer(question, config)));
			element.appendChild(answer_e);
		}
		return element;
	}
}
