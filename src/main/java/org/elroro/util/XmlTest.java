/*
 * Tests XmlUtil parsing in two ways: setUp writes a small XML document to a temporary file before
 * each test and tearDown deletes it afterwards, testParse parses that file, and testStringParse
 * parses an inline string and counts the root's child nodes.
 */
package org.elroro.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Tests for XmlUtil parsing.
 */
public class XmlTest extends TestCase
{
    File xmlFile;

    @Override
    protected void setUp() throws Exception
    {
        // setup
        xmlFile = File.createTempFile("chi", "tmp");
        // The four writes add no line breaks, so the file holds one line, and the spaces between
        // tags end up as text content.
        BufferedWriter writer = new BufferedWriter(new FileWriter(xmlFile));
        writer.write("<test>");
        writer.write("  <blaa>");
        writer.write("  </blaa>");
        writer.write("</test>");
        writer.close();
    }

    @Override
    protected void tearDown() throws Exception
    {
        // cleanup
        if (xmlFile != null && xmlFile.exists())
        {
            xmlFile.delete();
        }
    }

    public void testParse()
    {
        try
        {
            // Only the absence of a GeneralException is checked; the parsed document is not
            // inspected.
            XmlUtil.parseDocument(xmlFile);
        }
        catch (GeneralException exc)
        {
            fail("Unable to parse document");
        }
    }

    public void testStringParse()
    {
        try
        {
            Document doc = XmlUtil.parseString("<xml><blaa/></xml>");
            assertNotNull("document was null", doc);
            assertNotNull("root was null", doc.getDocumentElement());

            // nodes
            NodeList nodes = doc.getDocumentElement().getChildNodes();
            assertNotNull("children were null", nodes);
            // The root element's only child is the empty blaa element, and the string has no
            // whitespace around it, so exactly one child node is expected.
            assertEquals("wrong children", 1, nodes.getLength());
        }
        catch (GeneralException exc)
        {
            fail("Unable to parse document");
        }
    }
}
