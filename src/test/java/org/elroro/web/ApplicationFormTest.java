/*
 * Drives ApplicationForm against the served webapp's context, taken from WebTestServer, which
 * starts Jetty, LDAP and SMTP on first use. Request parameters are passed as an XML element with
 * one child per value, and the form writes values and verdicts back as attributes on its field
 * elements. One test also mails the form, appends it to a log file and adds it to a page document.
 */
package org.elroro.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import electric.xml.Element;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.elroro.util.OpenFiles;
import org.elroro.web.impl.SimpleApplicationContext;
import org.junit.Test;

/** web.ApplicationForm on src/main/webapp/forms/contact.xml, from a caller's code. */
public class ApplicationFormTest {

	/**
	 * Each name/value pair adds one child element. Repeating a name, as extras below, gives a
	 * field several values.
	 */
	private static Element params(String... pairs) {
		Element params = new Element("params");
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			params.addElement(pairs[i]).setString(pairs[i + 1]);
		}
		return params;
	}

	private static ApplicationForm form() throws Exception {
		SimpleApplicationContext ctx = new SimpleApplicationContext(WebTestServer.context());
		ApplicationForm af = new ApplicationForm(ctx, ctx.getAppWebDir() + "/forms", "contact.xml", "contact");
		// Checked here so a broken contact.xml fails in every test at once.
		assertTrue(af.formOK());
		return af;
	}

	@Test
	public void processFormMarksValuesAndErrors() throws Exception {
		ApplicationForm af = form();
		// One error, the unanswered size field, gives 1 both as the return value and as
		// form-error. The two extras values are joined with a comma in the order given.
		assertEquals(1, af.processForm(params("name", "Ann", "topic", "help", "extras", "news", "extras", "calls"), (Element) null));
		assertEquals("1", af.getFormElement().getAttribute("form-error"));
		assertEquals("Ann", af.getFieldValue("name"));
		assertEquals("no-answer", af.getField("size").getAttribute("field-error"));
		assertEquals("help", af.getFieldValue("topic"));
		assertEquals("news,calls", af.getFieldValue("extras"));
		// A chosen select option is marked by a selected attribute on the matching option element.
		assertEquals("selected", af.getField("topic").getElement(new electric.xml.XPath("select/option[@value='help']")).getAttribute("selected"));

		// Returns true when a required text field is set to empty.
		assertTrue("required text left empty", af.setFieldValue("name", ""));
		af.setFieldValue("size", "m");
		assertEquals("checked", af.getField("size").getElement(new electric.xml.XPath("radios/radio[@value='m']")).getAttribute("checked"));
		assertEquals("comment", af.getNextField("name").getName());
	}

	@Test
	public void formFileOfItsOwn() throws Exception {
		// The file is deleted right after construction, so the constructor must have read it in
		// full.
		File file = File.createTempFile("form", ".xml");
		Files.write(file.toPath(), "<contact><form-fields><name/></form-fields></contact>".getBytes(StandardCharsets.UTF_8));
		ApplicationForm af = new ApplicationForm(new SimpleApplicationContext(WebTestServer.context()), file.getPath());
		file.delete();
		assertTrue(af.formOK());
		assertEquals("name", af.getField("name").getName());
	}

	@Test
	public void checkFieldAndCheckNode() throws Exception {
		ApplicationForm af = form();
		Element given = params("size", "m", "extras", "news", "topic", "sales");
		// checkField returns 1 for a correct answer and 0 for a wrong or partly correct one, such
		// as one of two correct boxes. It returns -1 when the field got no value.
		assertEquals(1, af.checkField(given, af.getField("size")));
		assertEquals("correct", af.getField("size").getAttribute("correct"));
		assertEquals("one of two correct boxes", 0, af.checkField(given, af.getField("extras")));
		assertEquals(0, af.checkField(given, af.getField("topic")));
		assertEquals(-1, af.checkField(params(), af.getField("name")));
		// checkNode answers with a count as text, "0" for an unknown node.
		assertEquals("2", af.checkNode("rating"));
		assertEquals("0", af.checkNode("no-such-node"));
	}

	@Test
	public void mailLogAndAddToPage() throws Exception {
		ApplicationForm af = form();
		af.processForm(params("name", "Ann", "size", "l"), (Element) null);
		// Purged so only this test's two messages are counted.
		WebTestServer.mail.purgeEmailFromAllMailboxes();
		af.mailForm();
		af.mailPage("Page copy");
		MimeMessage[] sent = WebTestServer.mail.getReceivedMessages();
		assertEquals(2, sent.length);
		assertEquals("Contact form", sent[0].getSubject());
		String body = ((String) sent[0].getContent());
		// Fields are numbered in form order: name is FIELD 1 and size is FIELD 3.
		assertTrue(body, body.contains("A contact form came in.") && body.contains("FIELD 1:name=\"Ann\"") && body.contains("FIELD 3:size=\"l\""));
		assertEquals("Page copy", sent[1].getSubject());
		// No mail-error element is left after a successful send.
		assertNull(af.getFormElement().getElement("form-email").getElement("mail-error"));

		File log = new File("src/main/webapp/app-logs/contact.log");
		// Deleted so the count below sees only this test's two entries. Splitting on "<form-data "
		// and subtracting one counts its occurrences.
		log.delete();
		af.logForm("first");
		af.logForm();
		String logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertEquals(2, logged.split("<form-data ").length - 1);
		assertTrue(logged.contains("<log-info>first</log-info>") && logged.contains("<name>Ann</name>"));
		assertFalse("log closed after each entry", OpenFiles.isOpen(log));

		SimpleApplicationContext ctx = new SimpleApplicationContext(WebTestServer.context());
		ResourceDocument page = new ResourceDocument(ctx.getResourceContext("localhost", 8080, "/simple", "home"));
		page.addForm(af);
		// addForm places the filled form under the form's name, with each value in an f-value
		// element.
		assertEquals("Ann", page.getRoot().getElement("contact").getElement("form-fields").getElement("name").getString("f-value"));
	}
}
