/*
 * The contract Form.processForm drives: process runs once per processor element, then
 * continueProcess decides whether later processors run.
 */
package org.elroro.web.forms;

import electric.xml.Element;

import org.elroro.web.AbstractResourceContext;

/**
 * interface for form processors
 */
public interface FormProcessor {

	String FORM_SUBMIT_KEY = "form-submit";

	void process(AbstractResourceContext rc,
			Element processorConfig,
			FormConfig config);
	boolean continueProcess();
}
