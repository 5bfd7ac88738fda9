/*
 * Holds the element and attribute names a form uses, read from the application config with fixed
 * defaults, and the per-request data that setPagePost fills in: the question elements, the parsed
 * form file and the page's global element. The question, form file and global getters return null
 * until setPagePost has run. Processors reach the app config through this same instance by way of
 * getConfigValue.
 */
package org.elroro.web.forms;

import electric.xml.Document;
import electric.xml.Element;

import java.io.File;

import org.elroro.util.ElectricUtil;
import org.elroro.util.GeneralException;
import org.elroro.util.Log;
import org.elroro.web.AbstractApplicationContext;

/**
 * class for managing and responding to elements and attributes in the app.xml file which
 * may or may not be present.....
 */
public class FormConfig {

    private static final long serialVersionUID = 6048317468112699529L;

    private static final String aliasLookupElementName = "form-alias-attribute";
    private static final String answerLookupElementName = "form-answer-element";
    private static final String formfileLookupElementName = "form-file-element";
    private static final String globalLookupElementName = "form-global-element";
    private static final String idLookupElementName = "form-id-attribute";
    private static final String postUrlLookupElementName = "form-post-element";

    private static final String defaultAliasAttribute = "name";
    private static final String defaultAnswerElement = "answer";
    private static final String defaultFormFileElement = "form-file";
    private static final String defaultGlobalElement = "global";
    private static final String defaultIdAttribute = "fid";
    private static final String defaultPostUrlElement = "post-url";

    private AbstractApplicationContext ctx;

    private String aliasKey;
    private String answerKey;
    private String formFileElement;
    private String globalTag;
    private String idKey;
    private String postUrl;

    /**
     * These stay null until setPagePost runs; once it has run, questions is an empty array rather
     * than null.
     */
    private String formFileName;
    private Element formFile;
    private Element global_e;
    private Element[] questions;

    public FormConfig(AbstractApplicationContext context) {
        ctx = context;
        // Each lookup name is an app config key; for example, with no form-id-attribute
        // configured, questions are recognised by a fid attribute.
        aliasKey = getConfigValue(aliasLookupElementName, defaultAliasAttribute);
        answerKey = getConfigValue(answerLookupElementName, defaultAnswerElement);
        formFileElement = getConfigValue(formfileLookupElementName, defaultFormFileElement);
        globalTag = getConfigValue(globalLookupElementName, defaultGlobalElement);
        idKey = getConfigValue(idLookupElementName, defaultIdAttribute);
        postUrl = getConfigValue(postUrlLookupElementName, defaultPostUrlElement);
    }

    public String getConfigValue(String key) {
        return ctx.getConfigValue(key);
    }

    public String getConfigValue(String key, String defaultValue) {
        return ctx.getConfigValue(key, defaultValue);
    }

    public String getIdKey() {
        return idKey;
    }

    public String getAliasKey() {
        return aliasKey;
    }

    public Element[] getQuestionElements() {
        return questions;
    }

    /**
     * Returns the first question whose id or alias attribute equals key, or null if none match or
     * setPagePost has not run. key must not be null.
     */
    public Element getQuestionElement(String key) {
        if (questions == null)
            return null;

        for (Element next : questions) {
            if (key.equals(next.getAttribute(idKey)) ||
                    key.equals(next.getAttribute(aliasKey)))
                return next;
        }
        return null;
    }

    public Element getGlobalElement() {
        return global_e;
    }

    public String getFormFileName() {
        return formFileName;
    }

    public Element getFormFile() {
        return formFile;
    }


    public void setPagePost(Element pagePost, Element post_e, String directory)
            throws GeneralException {
        // The questions are all elements under the page post that carry the id attribute.
        questions = ElectricUtil.getAllElementsWithAttribute(pagePost, idKey);
        if (questions == null)
            questions = new Element[] { };

        Element form_e = ElectricUtil.getFirstElementNamed(pagePost, formFileElement);

        // A missing form file element or zero questions is not an error: the method logs and
        // returns with formFile still null, which Form.doForm reads as the signal to skip the
        // form.
        if (form_e == null || questions.length == 0) {
            Log.error("Unable to find questions elements or form file, should this be used?");
            return ;
        }
        formFileName = form_e.getString();

        // The form-file element's text is a path relative to directory; for example, directory
        // /site/pages and text quiz.xml give /site/pages/quiz.xml on Unix.
        File formFile = new File(directory + File.separator + formFileName);
        Log.debug("FormConfig.setPagePost() : form file [" + formFile +"]");
        try {
            this.formFile = new Document(formFile).getRoot();
        } catch (Exception e) {
            throw new GeneralException("Unable to parse form file", e);
        }

        // The global element is searched from the document root, not only within the page post.
        // The parsed form file root is appended to it, so the form file becomes part of the page
        // document.
        global_e = ElectricUtil.getFirstElementNamed(pagePost.getRoot(), globalTag);
        if (global_e == null)
            throw new GeneralException("Unable to find global element");
        global_e.appendChild(this.formFile);
    }

    public String getAnswerKey() {
        return answerKey;
    }

    public String getPostUrlKey() {
        return postUrl;
    }
}
