/*
 * Sends the submitted form answers by mail, using settings taken from an element in the page
 * configuration. init reads the element names from the form configuration and falls back to the
 * field defaults; doProcess then finds the email element, collects one recipient per "to" child,
 * and builds a substitutor from the question answers. The substitutor fills placeholders in the
 * sender, reply-to, subject, message and recipient text. Each non-empty recipient gets its own
 * message through MailUtil, using the mail session named by the jndi child of the application's
 * app-mail element.
 */
package org.elroro.web.forms;

import electric.xml.Element;
import electric.xml.Elements;

import org.apache.commons.lang.text.StrSubstitutor;
import org.elroro.util.ElectricUtil;
import org.elroro.util.Log;
import org.elroro.util.MailUtil;
import org.elroro.util.StringUtil;
import org.elroro.web.AbstractResourceContext;

/** This class sends the form answers by email to the recipients configured in the
 *	email element of the page configuration.
 */
public class EmailProcessor extends SimpleLoggingProcessor
  {
    /**
     * Keys looked up in the form configuration; each value found there renames the element read
     * from the page's email configuration.
     */
    private static final String emailLookupElementName = "email-config-element";
    private static final String emailToElementName = "email-to-element";
    private static final String emailFromElementName = "email-from-element";
    private static final String emailReplyToElementName = "email-replyto-element";
    private static final String emailSubjectElementName = "email-subject-element";
    private static final String emailMessageElementName = "email-message-element";

    private String emailConfig = "email";
    private String toElement = "to";
    private String fromElement = "from";
    private String replyToElement = "reply-to";
    private String subjectElement = "subject";
    private String messageElement = "message";

    @Override
    protected void init(FormConfig config)
    {
        // Lets the parent processors read their own configuration first.
        super.init(config);
        emailConfig = config.getConfigValue(emailLookupElementName, emailConfig);
        toElement = config.getConfigValue(emailToElementName, toElement);
        fromElement = config.getConfigValue(emailFromElementName, fromElement);
        replyToElement = config.getConfigValue(emailReplyToElementName, replyToElement);
        subjectElement = config.getConfigValue(emailSubjectElementName, subjectElement);
        messageElement = config.getConfigValue(emailMessageElementName, messageElement);

    }

    /**
     * This method implements the sending of the email message to each configured
     * recipient.
     *
     * @param rc
     * @param processorConfig
     * @param config
     */
    @Override
    protected void doProcess(AbstractResourceContext rc, Element processorConfig, FormConfig config)
    {
        // Returns without sending anything when the page configuration has no email element.
        Element config_e = ElectricUtil.getFirstElementNamed(rc.getPagePost(), emailConfig);
        if(config_e == null) return;

        String[] to = null;
        if(config_e != null)
        {
            Elements recipients = config_e.getElements(toElement);
            to = new String[recipients.size()];
            // Each next() call moves to the following recipient, so two "to" children give a
            // two-entry array in document order.
            for(int x = 0; x < recipients.size(); x++) to[x] = recipients.next().getString();
        }

        // Maps each question's id and alias to its comma-joined answers, so text such as ${name}
        // in the settings is replaced by that answer.
        StrSubstitutor sub = generateSubstitor(config);
        String from = getChildValue(config_e, fromElement, sub);
        String reply = getChildValue(config_e, replyToElement, sub);
        String subject = getChildValue(config_e, subjectElement, sub);
        String message = getChildValue(config_e, messageElement, sub);

        // JNDI mail session name from the app-mail config element
        Element mail = rc.getApplicationContext().getConfigElement("app-mail");
        // The jndi name is null when the application has no app-mail element.
        String jndi = mail != null ? mail.getElement("jndi").getString() : null; 
        
        // A missing jndi name, sender or subject logs an error and sends nothing.
        if(config_e == null || to == null || StringUtil.isEmpty(jndi)|| StringUtil.isEmpty(from)|| StringUtil.isEmpty(subject))
        {
            Log.error("Incorrect email configuration");
            return;
        }

        if(StringUtil.isEmpty(reply)) reply = from;

        // With no configured message, the body is the string form of the generated answer element.
        if(StringUtil.isEmpty(message)) message = generateAnswerElement(config).toString();
        for(String next : to)
          {
          // Recipients are substituted too, so a recipient can be taken from a form answer; a
          // recipient that ends up empty is skipped.
          next = sub.replace(next);
          if(!StringUtil.isEmpty(next)) MailUtil.sendmail(jndi, next, from, reply, subject, message);
          }
    }

    /**
     * Local helper method to get the child output string by the key lookup
     *
     * @param e
     * @param key
     * @param sub
     * @return
     */
    private String getChildValue(Element e, String key, StrSubstitutor sub)
      {
        // Reads the child's text under the configured name and fills in placeholders; returns null
        // when no element is given.
        return e != null ? sub.replace(e.getString(key)) : null;
      }
  }
