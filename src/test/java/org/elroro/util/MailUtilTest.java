/*
 * Sends mail through a JNDI session name, through SMTP Properties, and through
 * SimpleApplicationContext.sendmail, then inspects what WebTestServer.mail received. A null return
 * means the mail was sent, and a String return is the error. Each test expects an empty mailbox,
 * so it reads its own message at index 0.
 */
package org.elroro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.elroro.web.WebTestServer;
import org.elroro.web.impl.SimpleApplicationContext;
import org.junit.Before;
import org.junit.Test;

/** MailUtil.sendmail through JNDI and through Properties, and the context's sendmail. */
public class MailUtilTest {

	@Before
	public void clean() throws Exception {
		WebTestServer.url("/");
		// Purged before every test, so getReceivedMessages()[0] and the count of 2 refer only to
		// this test's mail.
		WebTestServer.mail.purgeEmailFromAllMailboxes();
	}

	@Test
	public void sendThroughJndiSession() throws Exception {
		assertNull(MailUtil.sendmail("mail/MailSession", "ann@example.com", "me%40example.org", null, "Hi", "Hello Zo\u00eb"));
		MimeMessage m = WebTestServer.mail.getReceivedMessages()[0];
		assertEquals("Hi", m.getSubject());
		assertEquals("me@example.org", m.getFrom()[0].toString());
		assertEquals("reply-to defaults to the sender", "me@example.org", m.getReplyTo()[0].toString());
		// trim() drops a trailing line break the body may gain; the ë checks that a non-ASCII
		// character survives the declared charset.
		assertEquals("in the charset its header names", "Hello Zo\u00eb", ((String) m.getContent()).trim());
		// An unknown JNDI name is reported in the returned string, not thrown.
		assertTrue(MailUtil.sendmail("mail/NoSuchSession", "a@b.c", "x@y.z", null, "s", "m").startsWith("JNDI Error: "));
	}

	@Test
	public void sendThroughPropertiesWithLogin() throws Exception {
		WebTestServer.mail.setUser("sender@example.org", "sender", "secret");
		Properties props = new Properties();
		props.put("mail.smtp.host", "127.0.0.1");
		props.put("mail.smtp.port", "3025");
		props.put("mail.smtp.auth", "true");
		props.put("mail.user", "sender");
		props.put("mail.user.password", "secret");
		assertNull(MailUtil.sendmail(props, "bob@example.com, carol@example.com", "sender@example.org", "help@example.org", "Both", "Text"));
		// The two comma-separated recipients produce two received messages.
		assertEquals(2, WebTestServer.mail.getReceivedMessages().length);
		assertEquals("help@example.org", WebTestServer.mail.getReceivedMessages()[0].getReplyTo()[0].toString());

		// An empty subject is refused with this exact text before any send.
		assertEquals("nothing sent without a subject", "Mail Error: invalid usage", MailUtil.sendmail(props, "bob@example.com", "sender@example.org", null, "", "Text"));
		// Nothing listens on port 1, so the send fails with a "Mail Error: " prefix.
		props.put("mail.smtp.port", "1");
		assertTrue(MailUtil.sendmail(props, "bob@example.com", "sender@example.org", null, "s", "Text").startsWith("Mail Error: "));
	}

	@Test
	public void contextSendmailFromAppMail() throws Exception {
		// The From and Reply-To checked below come from the "app-mail" configuration, because this
		// call passes neither.
		SimpleApplicationContext ctx = new SimpleApplicationContext(WebTestServer.context());
		assertNull(ctx.sendmail("app-mail", "dave@example.com", "Notice", "Body"));
		MimeMessage m = WebTestServer.mail.getReceivedMessages()[0];
		assertEquals("webmaster@example.org", m.getFrom()[0].toString());
		assertEquals("help@example.org", m.getReplyTo()[0].toString());
	}
}
