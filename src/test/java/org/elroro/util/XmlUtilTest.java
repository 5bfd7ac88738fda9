/*
 * Exercises XmlUtil from several sides. It covers DOM parsing from file and string, serialization,
 * DTD-validating parsing, text and element extraction by tag name and XPath, single-node lookups,
 * XSLT transformation, string builders for elements and saving to files. Most tests share the XML
 * constant, which is written to temporary files when a method takes a File. Failures are expected
 * as GeneralException.
 */
package org.elroro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** XmlUtil. */
public class XmlUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The tags differ only in case ("SciFi" and "scifi"), so the lowercasing and duplicate-removal
	 * options give visibly different results; there is no whitespace between elements.
	 */
	private static final String XML = "<lib><book id='1'><title>Dune</title><tag>SciFi</tag></book>"
			+ "<book id='2'><title>Emma</title><tag>scifi</tag><tag>Classic</tag></book></lib>";

	private File write(String name, String content) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void parseAndSerialize() throws Exception {
		Document doc = XmlUtil.parseDocument(write("lib.xml", XML));
		assertEquals("lib", doc.getDocumentElement().getTagName());
		// An element serialized on its own still contains its children's markup.
		String s = XmlUtil.serialize(XmlUtil.parseString(XML).getDocumentElement());
		assertTrue(s, s.contains("<title>Dune</title>"));
		assertTrue(XmlUtil.serialize("<a><b>x</b></a>").contains("<b>x</b>"));
		try {
			// An unbalanced tag is thrown as GeneralException with this exact message.
			XmlUtil.parseString("<a><b></a>");
			fail();
		} catch (GeneralException expected) {
			assertEquals("Unable to parse XML", expected.getMessage());
		}
	}

	@Test
	public void validatingParse() throws Exception {
		// The internal DTD requires note to hold one "to" element, so a "from" child makes the
		// second file invalid.
		String dtd = "<!DOCTYPE note [<!ELEMENT note (to)><!ELEMENT to (#PCDATA)>]>";
		assertEquals("note", XmlUtil.parseValidDocument(write("ok.xml", dtd + "<note><to>x</to></note>")).getDocumentElement().getTagName());
		try {
			XmlUtil.parseValidDocument(write("bad.xml", dtd + "<note><from>x</from></note>"));
			fail("invalid against its DTD");
		} catch (GeneralException expected) {
			assertTrue(expected.getMessage().length() > 0);
		}
	}

	@Test
	public void textNodesByTagAndXPathThroughVtd() throws Exception {
		File f = write("lib.xml", XML);
		String[] tags = {"tag"};
		// Results keep document order. With both options true they are lowercased and "scifi"
		// appears once; (true, false) keeps all three, because "SciFi" and "scifi" still differ.
		assertEquals(Arrays.asList("SciFi", "scifi", "Classic"), new ArrayList<>(XmlUtil.getAllTextNodesForTag(f, tags, false, false)));
		assertEquals(Arrays.asList("scifi", "classic"), new ArrayList<>(XmlUtil.getAllTextNodesForTag(f, tags, true, true)));
		assertEquals(Arrays.asList("SciFi", "scifi", "Classic"), new ArrayList<>(XmlUtil.getAllTextNodesForTag(f, tags, true, false)));
		assertEquals(Arrays.asList("scifi", "classic"), new ArrayList<>(XmlUtil.getAllTextNodesForTag(XML, tags, true, true)));
		// The XPath ends in text(), so plain text values come back.
		assertEquals(Arrays.asList("Emma"), new ArrayList<>(XmlUtil.getTextValuesFromXPath(f, "/lib/book[@id='2']/title/text()", false, false)));
		// Element matches come back as their markup strings, in document order.
		assertEquals(Arrays.asList("<title>Dune</title>", "<title>Emma</title>"), new ArrayList<>(XmlUtil.getElementsFromXPath(f, "//title")));
		try {
			XmlUtil.getAllTextNodesForTag(write("broken.xml", "<a>"), tags, false, false);
			fail();
		} catch (GeneralException expected) {
		}
	}

	@Test
	public void singleElementOrTextByTag() throws Exception {
		Element root = XmlUtil.parseString(XML).getDocumentElement();
		assertEquals(2, XmlUtil.getElementsByTagName(root, "book").size());
		assertEquals(Arrays.asList("Dune", "Emma"), XmlUtil.getTextNodesByTagName(root, "title"));
		// getFirstChild() is the first book only because the XML has no whitespace text nodes, and
		// the lookup is scoped to that book's single title.
		Element book = XmlUtil.getSingleElementByTagName((Element) root.getFirstChild(), "title");
		assertEquals("Dune", book.getTextContent());
		// No match gives null, while two matches throw (see below).
		assertNull(XmlUtil.getSingleTextNodeByTagName(root, "author"));
		org.w3c.dom.NodeList bs = XmlUtil.parseString("<l><b/><b id='2'/></l>").getDocumentElement().getChildNodes();
		// Picks the "b" whose id attribute is "2", the second child.
		assertEquals(bs.item(1), XmlUtil.matchNode(bs, "b", "id", "2"));
		// Only the CDATA markers are removed; the enclosed text and the line break stay.
		assertEquals("a\nb c", XmlUtil.removeCDATATags("a\n<![CDATA[b c]]>"));
		try {
			XmlUtil.getSingleTextNodeByTagName(root, "title");
			fail("two titles");
		} catch (GeneralException expected) {
			assertEquals(">1 node found with tagName=title", expected.getMessage());
		}
	}

	@Test
	public void transformFileAndStream() throws Exception {
		String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:output method='text'/><xsl:template match='/'><xsl:for-each select='//title'><xsl:value-of select='.'/>;</xsl:for-each></xsl:template></xsl:stylesheet>";
		File xslFile = write("t.xsl", xsl);
		// The text output method prints each title followed by ';', and the same result is
		// expected from both the file and the stream overloads.
		assertEquals("Dune;Emma;", XmlUtil.transform(write("lib.xml", XML), xslFile));
		assertEquals("Dune;Emma;", XmlUtil.transform(XmlUtil.parseString(XML), new ByteArrayInputStream(xsl.getBytes(StandardCharsets.UTF_8))));
		try {
			XmlUtil.transform(XmlUtil.parseString(XML), new File(tmp.getRoot(), "missing.xsl"));
			fail();
		} catch (GeneralException expected) {
		}
	}

	@Test
	public void elementBuilders() {
		Map<String, String> atts = new LinkedHashMap<String, String>();
		atts.put("id", "7");
		// The LinkedHashMap keeps attribute order fixed, so the whole tag can be compared as a
		// string.
		assertEquals("<a id=\"7\">", XmlUtil.generateElementOpenWithMap("a", atts));
		atts.put("title", "Tom & \"Jerry\" <3");
		// The &, " and < in the value are escaped as entities.
		assertEquals("<a id=\"7\" title=\"Tom &amp; &quot;Jerry&quot; &lt;3\">", XmlUtil.generateElementOpenWithMap("a", atts));
		// Removed, so that the builders below see only id="7".
		atts.remove("title");
		assertEquals("</a>", XmlUtil.generateElementClose("a"));
		assertEquals("<a id=\"7\">x</a>", XmlUtil.generateElementAndTextNodeWithMap("a", atts, "x", true));
		// With null text and the flag set, no element is produced at all.
		assertEquals("", XmlUtil.generateElementAndTextNodeWithMap("a", atts, null, true));
		// With the flag false, a null value still gives an empty element.
		assertEquals("<v>1</v><v></v>", XmlUtil.generateElementList("v", new String[] {"1", null}, false));
		// Here the null value is dropped, and only the element for "1" is wrapped.
		assertEquals("<l><v>1</v></l>", XmlUtil.generateElementGroup("l", "v", new String[] {"1", null}, true, true));
		// When every value is null, the whole group, wrapper included, gives an empty string with
		// these flags.
		assertEquals("", XmlUtil.generateElementGroup("l", "v", new String[] {null}, true, true));
		// With the last flag false, the empty wrapper is kept.
		assertEquals("<l></l>", XmlUtil.generateElementGroup("l", "v", new String[] {null}, true, false));
	}

	@Test
	public void saveElementAndDocument() throws Exception {
		Document doc = XmlUtil.parseString(XML);
		File out = new File(tmp.getRoot(), "out.xml");
		// The saved file is parsed again, and both books must still be there.
		XmlUtil.saveDocument(doc, out);
		assertEquals(2, XmlUtil.getElementsByTagName(XmlUtil.parseDocument(out).getDocumentElement(), "book").size());
		// Overwrites the same file with only the first book, which becomes the root element.
		XmlUtil.saveElement((Element) doc.getDocumentElement().getFirstChild(), out);
		assertEquals("book", XmlUtil.parseDocument(out).getDocumentElement().getTagName());
		try {
			// A missing parent directory is thrown as GeneralException.
			XmlUtil.saveDocument(doc, new File(tmp.getRoot(), "no/such/dir.xml"));
			fail();
		} catch (GeneralException expected) {
		}
	}
}
