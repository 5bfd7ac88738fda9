/*
 * Sends requests to the forms page of the running test server as GET queries, POSTs and multipart
 * uploads, and checks the returned markup, the form log, the stored upload files and the mail that
 * was sent. Most tests go through form(), which picks a post number and submits the answers in the
 * query. status() then reads the form-status text out of the flattened reply. Tests share outside
 * state: the log and upload directories, the mail server's mailboxes, and the HTTPS proxy
 * properties and default socket factory of the JVM, which the captcha test restores in its finally
 * block.
 */
package org.elroro.web.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.elroro.stubs.CaptchaVerifyServer;
import org.elroro.web.WebTestServer;
import org.elroro.web.WebTestServer.Answer;
import org.junit.Test;


/** forms.Form.doForm with each processor, on the posts of src/main/webapp/forms/forms.xml. */
public class FormsTest {

	/**
	 * Submits post number post with form-submit=true and skip=1, asserts a 200 status and flattens
	 * the reply so that contains checks can match across line breaks. The first replaceAll drops
	 * whitespace between tags and the second collapses the remaining runs to one space, so "<a>\n
	 * <b>x\ny</b>" becomes "<a><b>x y</b>".
	 */
	private static String form(int post, String query) throws Exception {
		Answer a = WebTestServer.get("/simple?page=forms&skip=1&post=" + post + "&form-submit=true&" + query);
		assertEquals(200, a.status);
		return a.body().replaceAll(">\\s+<", "><").replaceAll("\\s+", " ");
	}

	/**
	 * The pattern has no DOTALL flag, so this only works on the single-line text that form()
	 * returns. If there is no form-status element, nothing matches and the whole input comes back
	 * unchanged.
	 */
	private static String status(String xml) {
		return xml.replaceAll(".*<form-status>([^<]*)</form-status>.*", "$1");
	}

	@Test
	public void formPagePostsItsFieldsToThePostUrl() throws Exception {
		// Without form-submit the page renders the HTML form, so this is the blank form before any
		// answer.
		String html = WebTestServer.get("/simple?page=forms&post=0").body();
		assertTrue(html, html.contains("<input type='text' name='name' value=''/>"));
		assertTrue(html.contains("<label><input type='checkbox' name='colour' value='red'/>Red</label>"));
		// The body here is not flattened, hence the (?s) flag, and &amp; is turned back into & so
		// the action can be requested as a URL.
		String action = html.replaceAll("(?s).*<form method='post' action='([^']*)' accept-charset='UTF-8'.*", "$1").replace("&amp;", "&");
		assertEquals("simple?page=forms&post=0&form-submit=true", action);
		// setDoOutput makes HttpURLConnection send a POST, so the answers travel in the body
		// rather than the query.
		HttpURLConnection con = (HttpURLConnection) new URL(WebTestServer.url("/" + action)).openConnection();
		con.setDoOutput(true);
		con.getOutputStream().write("name=Ann&colour=red".getBytes(StandardCharsets.UTF_8));
		String answered = WebTestServer.read(con).body();
		assertTrue(answered, answered.contains("<p class='status'>correct</p>"));
		assertTrue(answered.contains("<input type='checkbox' name='colour' value='red' checked='checked'/>"));
		// Post 6 is the upload form, which has to carry the multipart enctype for the file field
		// to arrive.
		String upload = WebTestServer.get("/simple?page=forms&post=6").body();
		assertTrue(upload, upload.contains("enctype='multipart/form-data'><p class='question'>A text file<input type='file' name='doc'"));
	}

	@Test
	public void questionsFilledAnswersAndPostUrl() throws Exception {
		// The post URL repeats the incoming parameters in this order: post, skip, each answer,
		// then form-submit, with & escaped as &amp;.
		String xml = form(2, "colour=red");
		assertTrue(xml, xml.contains("<post-url>simple?page=forms&amp;post=2&amp;skip=1&amp;colour=red&amp;form-submit=true</post-url>"));
		assertTrue(xml.contains("<option key='red' checked='checked'>Red</option><option key='green'>Green</option>"));
		assertTrue(xml.contains("<answer>red</answer></question>"));
	}

	@Test
	public void requiredFailureStopsLaterProcessors() throws Exception {
		// Without yourname the required check fails. No checked attribute appears, which shows
		// that the answer-matching step after it never ran.
		String missing = form(0, "colour=red");
		assertEquals("error", status(missing));
		assertFalse("KeyAnswerMatchProcessor did not run", missing.contains("checked="));
		String ok = form(0, "yourname=Ann&colour=red");
		assertEquals("correct", status(ok));
		assertTrue(ok.contains("<option key='red' checked='checked'>"));
	}

	@Test
	public void honeyPot() throws Exception {
		// Post 1 has a blank field that a person leaves empty; a value in it gives captcha-fail.
		assertEquals("correct", status(form(1, "name=Ann")));
		assertEquals("captcha-fail", status(form(1, "name=Bot&blank=spam")));
	}

	@Test
	public void quizResults() throws Exception {
		// For example, q1=4 is right and q2=2 is wrong, so the quiz reports 1 correct of 3.
		String xml = form(3, "q1=4&q2=2&q3=lyon");
		assertTrue(xml.contains("<quiz correct='1' count='3'/>"));
		assertTrue(xml, xml.contains("<question fid='q1'><quiz-answer>correct</quiz-answer>"));
		assertTrue(xml.contains("<question fid='q2'><quiz-answer>wrong</quiz-answer>"));
		// Here q2 is sent twice and q3 not at all, and q3 is reported as missing.
		assertTrue(form(3, "q1=4&q2=3&q2=2").contains("<question fid='q3'><quiz-answer>missing</quiz-answer>"));
	}

	@Test
	public void redirectWithAnswers() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(WebTestServer.url("/simple?page=forms&post=4&form-submit=true&name=Ann")).openConnection();
		// Turning off redirect following lets the test see the 302 response and its Location
		// header, which carries the name answer as from=Ann.
		con.setInstanceFollowRedirects(false);
		assertEquals(302, con.getResponseCode());
		assertEquals(WebTestServer.url("/simple?page=home&post=1&from=Ann"), con.getHeaderField("Location"));
	}

	@Test
	public void loggingAppendsAndRotates() throws Exception {
		File log = new File("src/main/webapp/app-logs/forms.log");
		// Deletes forms.log and any rotated copies first, so the checks on the first entry see a
		// fresh file with its header.
		File[] old = log.getParentFile().listFiles((d, n) -> n.startsWith("forms.log"));
		for (File f : old) {
			f.delete();
		}
		// The two colour values are logged joined by a comma, as red,blue.
		form(5, "yourname=Ann&colour=red&colour=blue");
		String first = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(first, first.startsWith("<log>\n<form-data>"));
		assertTrue("header entry names the questions", first.contains("<answer-name fid='name' name='yourname'>yourname</answer-name>"));
		assertTrue(first.contains("<answer-colour fid='colour'>red,blue</answer-colour>"));
		assertTrue(first.endsWith("</form-data>\n</log>"));
		// Parsing the file proves it is still one well-formed document with a single log root
		// after the append.
		assertEquals(1, org.elroro.util.XmlUtil.parseDocument(log).getElementsByTagName("log").getLength());
		// Six more posts push the log past its rotation limit. The current file still holds the
		// last entry, Bob5.
		for (int i = 0; i < 6; i++) {
			form(5, "yourname=Bob" + i);
		}
		assertTrue("rotated past logger-rotate-log", log.getParentFile().listFiles((d, n) -> n.startsWith("forms.log.")).length > 0);
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("Bob5"));
	}

	private static String uploadFile(String name, byte[] content) throws Exception {
		// Unlike form(), this only removes whitespace between tags.
		return WebTestServer.upload("/simple?page=forms&post=6&skip=1&form-submit=true", name, content).body().replaceAll(">\\s+<", "><");
	}

	@Test
	public void uploadLimits() throws Exception {
		String ok = uploadFile("notes.txt", "some notes".getBytes(StandardCharsets.UTF_8));
		assertEquals("correct", status(ok));
		// The stored file name is read from the answer, then deleted so that repeated runs don't
		// pile up uploads.
		String stored = ok.replaceAll("(?s).*<question fid='doc'>.*?<answer>([^<]*)</answer>.*", "$1");
		File file = new File("src/main/webapp/app-uploads/forms/" + stored);
		assertTrue(stored, file.exists());
		file.delete();
		// 3000 bytes is over the allowed size; the .exe upload is refused for its type.
		String big = uploadFile("big.txt", new byte[3000]);
		assertEquals("error", status(big));
		assertTrue(big.contains("<question fid='doc' error='size'>"));
		String type = uploadFile("run.exe", "x".getBytes(StandardCharsets.UTF_8));
		assertTrue(type.contains("<question fid='doc' error='type'>"));
	}

	@Test
	public void emailToEachRecipient() throws Exception {
		WebTestServer.url("/");
		WebTestServer.mail.purgeEmailFromAllMailboxes();
		form(7, "name=Ann&email=ann@example.com");
		MimeMessage[] sent = WebTestServer.mail.getReceivedMessages();
		// One message goes to the address entered in the form and one to the fixed office address.
		assertEquals(2, sent.length);
		assertEquals("Hello Ann", sent[0].getSubject());
		// GreenMail may file the two deliveries in either order.
		String to = sent[0].getAllRecipients()[0] + " " + sent[1].getAllRecipients()[0];
		assertTrue(to, to.equals("ann@example.com office@example.org") || to.equals("office@example.org ann@example.com"));
		assertTrue(((String) sent[0].getContent()).contains("<answer-email fid='email'>ann@example.com</answer-email>"));
	}

	@Test
	public void passwordReminder() throws Exception {
		WebTestServer.url("/");
		WebTestServer.mail.purgeEmailFromAllMailboxes();
		// A known address gets its password by mail; an unknown one gives error.
		assertEquals("correct", status(form(8, "email=alice@example.com")));
		MimeMessage[] sent = WebTestServer.mail.getReceivedMessages();
		assertEquals(1, sent.length);
		assertEquals("your password is wonderland", ((String) sent[0].getContent()).trim());
		assertEquals("error", status(form(8, "email=nobody@example.com")));
	}

	@Test
	public void captchaAskedOfTheVerifyService() throws Exception {
		File keystore = new File("target/captcha-verify.keystore");
		// Port 0 lets the system pick a free port. The https.proxy properties then send this JVM's
		// HTTPS requests to that server.
		ServerSocket verify = CaptchaVerifyServer.start(0, "example-private-key", keystore);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(verify.getLocalPort()));
		// The client trust store is loaded from the same keystore the verify server uses, so its
		// certificate is accepted.
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(keystore)) {
			trusted.load(in, CaptchaVerifyServer.PASSWORD.toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, tmf.getTrustManagers(), null);
		// Kept so the finally block can put back the JVM-wide factory for later tests.
		SSLSocketFactory jvmDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		try {
			String ok = form(9, "recaptcha_challenge_field=abc&recaptcha_response_field=abc&colour=blue");
			assertEquals("correct", status(ok));
			assertTrue(ok.contains("<option key='blue' checked='checked'>"));
			// A wrong captcha response gives error, and no checked attribute shows that answer
			// matching was skipped.
			String wrong = form(9, "recaptcha_challenge_field=abc&recaptcha_response_field=xyz&colour=blue");
			assertEquals("error", status(wrong));
			assertFalse(wrong.contains("checked="));
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			HttpsURLConnection.setDefaultSSLSocketFactory(jvmDefault);
			verify.close();
		}
	}
}
