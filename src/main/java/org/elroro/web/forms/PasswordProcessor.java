/*
 * Builds and mails a password reminder. Its settings come from the first password-check element of
 * the page post and from the app-mail config element. The address comes from the form's email
 * answer, and the password from getPassword, which each subclass supplies. Nothing is sent unless
 * the address, jndi, from and password values are all present.
 */
package org.elroro.web.forms;

import electric.xml.Element;

import java.util.HashMap;

import org.apache.commons.lang.text.StrSubstitutor;
import org.elroro.util.ElectricUtil;
import org.elroro.util.Log;
import org.elroro.util.MailUtil;
import org.elroro.util.StringUtil;
import org.elroro.web.AbstractResourceContext;

/**
 * lookups and sends password from a given query, this does just the message component,
 * the lookup of the actual password still needs to be done
 */
public abstract class PasswordProcessor extends AbstractNotificationProcessor {

	private static final String body_def = "your password is ${password}";
	private static final String sub_def = "password request";

	private String emailParam;
	private String from_e;
	private String query_e;
	private String password_e;
	private String password_key;
	private String store_e;
	private String subject_e;
	private String body_e;


	@Override
	protected void init(FormConfig config) {
		super.init(config);
		emailParam = config.getConfigValue("email-http-param", "email");
		from_e = config.getConfigValue("password-from-element", "from");
		query_e = config.getConfigValue("password-query-element", "query");
		password_e = config.getConfigValue("password-wrap-element", "password-check");
		password_key = config.getConfigValue("password-key-element", "password");
		store_e = config.getConfigValue("password-store-element", "store");
		subject_e = config.getConfigValue("password-subject-element", "subject");
		body_e = config.getConfigValue("password-body-element", "body");
	}

	/**
	 * Receives the store and query texts from the page post and the first email answer, which may
	 * be null. Returning null or an empty string stops the mail.
	 */
	protected abstract String getPassword(String store, String query, String email);

	@Override
	protected void doProcess(AbstractResourceContext rc,
			Element processorConfig,
			FormConfig config) {

		Element ce = rc.getPagePost();
		ce = ElectricUtil.getFirstElementNamed(ce, password_e);

		Element mail = rc.getApplicationContext().getConfigElement("app-mail");
		// jndi is the mail resource name read from the app-mail element; without it the send is
		// refused.
		String jndi = (mail != null ? mail.getString("jndi") : null);
		String body = ElectricUtil.getChildValue(ce, body_e, body_def);
		String[] emails = getAnswer(emailParam, config);
		String email = (emails.length > 0 ? emails[0] : null);
		String from = ElectricUtil.getChildValue(ce, from_e);
		String query = ElectricUtil.getChildValue(ce, query_e);
		String store = ElectricUtil.getChildValue(ce, store_e);
		String subject = ElectricUtil.getChildValue(ce, subject_e, sub_def);

		String pass = getPassword(store, query, email);

		// The checks short-circuit, so only the first empty value is logged; fail() is called
		// whether one value or several are empty.
		if (check("to address", email)
				|| check("jndi lookup", jndi)
				|| check("from", from)
				|| check("password", pass))
			fail();
		else {
			Log.debug("PasswordProcessor.doProcess() : sending message");
			HashMap<String,String> repl = new HashMap<String,String>();
			repl.put(password_key, pass);
			// The password replaces ${password} in the body, the name coming from
			// password-key-element. For example, the default body with password abc becomes "your
			// password is abc".
			body = new StrSubstitutor(repl).replace(body);
			MailUtil.sendmail(jndi, email, from, from, subject, body);	
		}

		// This runs on both the failed path and the sent path.
		super.doProcess(rc, processorConfig, config);
	}

	private boolean check(String name, String value) {
		boolean	res = StringUtil.isEmpty(value);
		if (res)
			Log.console("PasswordProcessor.check() : empty "+ name);
		return res;	
	}
}
