package org.elroro.web.forms;

import electric.xml.Element;

import org.elroro.web.AbstractResourceContext;

/**
 * Abstract form processor that records a correct or error status for the form
 * in the global element.
 */

public abstract class AbstractNotificationProcessor extends AbstractProcessor
  {
    private static final String statusLookupElementName = "form-status-element";
    private static final String correctLookupElementName = "form-correct-value";
    private static final String errorLookupElementName = "form-error-value";

    private String correctValue = "correct";
    private String errorValue = "error";
    private boolean success = true;

    @Override
    protected void init(FormConfig config)
    {
        correctValue = config.getConfigValue(correctLookupElementName, correctValue);
        errorValue = config.getConfigValue(errorLookupElementName, errorValue);
    }

    /**
     * For any subclasses of AbstractNotificationProcessor, if override this method, you must call super.doProcess(..)
     */
    @Override
    protected void doProcess(AbstractResourceContext rc, Element processorConfig, FormConfig config)
    {
    	addGlobalElement(rc, statusLookupElementName, "form-status", success ? correctValue : errorValue, config);
    }

    /**
     * Sets the success attribute for this notification processor
     * to false.
     *
    **/
    void fail()
    {
    	success = false;
    }

    /**
     * sets the success attribute for this notification processor
     * to false.  Records a new configured message for the
     * message returned by this call.
     *
     */
    void fail(String message)
    {
        errorValue = message;
    	success = false;
    }

    /**
     * This method will return false when the notification processor has failed.
     *
     */
    @Override
    public boolean continueProcess()
	{
		return success;
	}
  }
