package org.elroro.web.forms;

import electric.xml.Element;

import org.elroro.util.ArrayUtils;
import org.elroro.web.AbstractResourceContext;

/**
 * This class validates the blank 'honey pot' question which is not visible
 * to the user.  Typically done to get robots to leave their mark and
 * not the application.
 *
 */
public class BlankProcessor extends AbstractNotificationProcessor
{
    private String blank;
    private String message;

    @Override
    protected void init(FormConfig config)
    {
        super.init(config);
        blank = config.getConfigValue("blank-answer-key", "blank");
        message = config.getConfigValue("blank-message-key", "captcha-fail");
    }

    /**
     *
     * @param rc the Resource context, see {@link AbstractResourceContext}
     * @param pcfg, processor configuration configured in {@link FormConfig}
     * @param config
     */
    protected void doProcess(AbstractResourceContext rc, Element pcfg, FormConfig config)
    {
        if(!ArrayUtils.isEmpty(getAnswer(blank, config))) fail(message);
        super.doProcess(rc, pcfg, config);
    }
}
