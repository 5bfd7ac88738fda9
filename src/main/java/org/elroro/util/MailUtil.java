package org.elroro.util;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Send general mail using passed SMTP JNDI resource
 */
public class MailUtil {

  /**
   * Send mail using the given JNDI mail session with
   * host property set.
   * Send with additional headers
   *
   * @return Error message, null if success
   */
  public static String sendmail(String jndiSession, String to, String from, String replyTo, String subject, String message, Header [] additional_headers) {
    Log.console("MailUtil.sendmail() : jndi session ["+jndiSession+"]");

    try {
      Context c = new InitialContext();
      // The JNDI entry must be a javax.mail.Session; any other type fails the cast.
      Session session = (Session) c.lookup(jndiSession);

      return sendmail(session, to, from, replyTo, subject, message, additional_headers);
    }
    catch (NamingException ne) {
      Log.exception("MailUtil.sendmail() :", ne);

      // Errors come back as text rather than as exceptions. null means no error was caught.
      return "JNDI Error: "+ne.toString();
    }
  }

  /**
   * Send mail using the given JNDI mail session with
   * host property set.
   *
   * @return Error message, null if success
   */
  public static String sendmail(String jndiSession, String to, String from, String replyTo, String subject, String message) {
    return sendmail(jndiSession, to, from, replyTo, subject, message, new Header[0]);
  }

  /**
   * Send mail to the properties with required headers of to,from,subject properties
   *
   * @param properties - properties for the session
   * @return Error message, null if success
   */
  public static String sendmail(Properties properties, String to, String from, String replyTo, String subject, String message) {
    // Null headers are accepted; the private overload treats them as none.
    return sendmail(Session.getInstance(properties), to, from, replyTo, subject, message, null);
  }

  /**
   * Send mail using session
   *
   * @return Error message, null if success
   */
  private static String sendmail(Session session, String to, String from, String replyTo, String subject, String message, Header [] additional_headers) {

    if ((session == null) ||
        StringUtil.isEmpty(from) ||
        StringUtil.isEmpty(to) ||
        StringUtil.isEmpty(subject) ||
        StringUtil.isEmpty(message)) {
      Log.error("MailUtil.sendmail() : invalid usage");

      return "Mail Error: invalid usage";
    }

    Log.console("MailUtil.sendmail() : recipient ["+to+"]");
    Log.console("MailUtil.sendmail() : sender ["+from+"]");
    // Logged before the default below is applied, so an unset reply-to shows as empty here.
    Log.console("MailUtil.sendmail() : reply to ["+replyTo+"]");

    // Replies go to the sender when no reply-to is given.
    if (StringUtil.isEmpty(replyTo)) replyTo = from;

    Session s = addAuthToSession(session);

    Message m = new MimeMessage(s);

    try {
      // to may list several comma-separated addresses. Only to is trimmed, and only from and
      // replyTo are URL-decoded.
      m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.trim()));
      m.setFrom(new InternetAddress(StringUtil.decodeUrl(from)));
      m.setReplyTo(InternetAddress.parse(StringUtil.decodeUrl(replyTo)));
      m.setSubject(subject);
      m.setContent(message, "text/plain; charset=UTF-8");

      for (Header header : additional_headers != null ? additional_headers:new Header[0]) {
        m.addHeader(header.getName(), header.getValue());
      }

      Transport.send(m);
    }
    catch (Exception e) {
      Log.exception("MailUtil.sendmail() :", e);

      return "Mail Error: "+e.toString();
    }

    return null;
  }

  /**
   * If the session has the properties mail.user and mail.user.password,
   * returns a session using them to authenticate with the mail server
   *
   */
  public static Session addAuthToSession(Session session) {
    if (session == null) {
      return null;
    }

    Properties props = session.getProperties();

    String user = null;
    String pass = null;

    // Iterates keySet, so only entries set directly on the properties count, not their defaults.
    for (Object obj : props.keySet()) {
      String key = obj.toString();

      if (key.equals("mail.user")) {
        user = props.getProperty(key);
      }
      if (key.equals("mail.user.password")) {
        pass = props.getProperty(key);
      }
    }

    if (!StringUtil.isEmpty(user) && !StringUtil.isEmpty(pass)) {
      // Both user and password must be non-empty. The new session shares the same properties.
      return Session.getInstance(props, new PasswordAuth(user, pass));
    }

    return session;
  }

  // Password Authenticator
  private static class PasswordAuth extends Authenticator {
    private PasswordAuthentication pw;

    public PasswordAuth(String user, String pass) {
      pw = new PasswordAuthentication(user, pass);
    }

    protected PasswordAuthentication getPasswordAuthentication() {
      // The same credentials are returned for every server request.
      return pw;
    }
  }
}
