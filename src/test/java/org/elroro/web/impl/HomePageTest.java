/*
 * Fetches the home page through both the simple and the secure servlet and checks its content
 * type, title, description, heading and output on one line. It also checks that the page template
 * is not left open, and that an unknown page name gives 404.
 */
package org.elroro.web.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.elroro.util.OpenFiles;
import org.elroro.web.WebTestServer;
import org.elroro.web.WebTestServer.Answer;
import org.junit.Test;

public class HomePageTest {

	/**
	 * Shared by both servlets, so the two must render the same page.
	 */
	private static void assertHome(Answer a) {
		assertEquals(200, a.status);
		assertTrue(a.con.getContentType().startsWith("text/html"));
		String html = a.body();
		assertTrue(html, html.contains("<title>Home</title>"));
		assertTrue(html, html.contains("<meta name='description' content='elroro home page'/>"));
		assertTrue(html, html.contains("<h1>Welcome</h1>"));
		assertTrue("written without line returns", !html.contains("\n"));
	}

	@Test
	public void homePageOnBothServlets() throws Exception {
		assertHome(WebTestServer.get("/simple?page=home"));
		assertHome(WebTestServer.get("/secure?page=home"));
		// OpenFiles is asked after both requests, so a template held open by either request would
		// fail here.
		assertFalse("template closed after reading", OpenFiles.isOpen(new File("src/main/webapp/app/page.xml")));
	}

	@Test
	public void unknownPageIs404() throws Exception {
		assertEquals(404, WebTestServer.get("/simple?page=nosuch").status);
	}
}
