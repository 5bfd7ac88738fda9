package org.elroro.util;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A mixed bag of XML related utilities.
 */
public class XmlUtil {
    
    public enum ParserType
    {
    	DOM, SAX, VTD;
    }


    private static final Pattern CDATA_PATTERN =
        Pattern.compile("^(.*)<!\\[CDATA\\[(.*)\\]\\]>(.*)$", Pattern.DOTALL);

    private static final DocumentBuilderFactory domParserFactory =
        DocumentBuilderFactory.newInstance();

    private static final TransformerFactory transFactory =
        TransformerFactory.newInstance();

    private static final DocumentBuilder domParser;
    private static final DocumentBuilder validatingDomparser;
    private static final Transformer transformer;

    // This thread local is for private use of the UtilErrorHandler
    // for saving parse errors.
    private static final ThreadLocal<String> saxParseMessage = new ThreadLocal<String>();

    private static final ReentrantLock parseLock = new ReentrantLock();

    static {
        try {
            // Do not resolve external general entities in parsed documents.
            domParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domParser = domParserFactory.newDocumentBuilder();
            domParserFactory.setValidating(true);
            validatingDomparser = domParserFactory.newDocumentBuilder();
            validatingDomparser.setErrorHandler(new UtilErrorHandler());
            transformer = transFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Serialize an XML element to a {@link Writer}.
     *
     * @param      element   XML element to serialize
     * @param      out       {@link Writer} to write to
     * @throws     IOException if element can't be serialized or if
     *             there's a problem writing to the {@link Writer}.
     */
    public static void serialize(Element element, Writer out) throws IOException {
        try {
            synchronized (transformer) {
                transformer.transform(new DOMSource(element),
                                             new StreamResult(out));
            }
        } catch (TransformerException e) {
            throw new IOException("Unable to transform");
        }
    }

    /**
     * Serialize an XML document to a {@link Writer}.
     *
     * @param      doc       XML document to serialize
     * @param      out       {@link Writer} to write to
     * @throws     IOException if document can't be serialized or if
     *             there's a problem writing to the {@link Writer}.
     */
    public static void serialize(Document doc, Writer out) throws IOException {
        serialize(doc.getDocumentElement(), out);
    }

    /**
     * Serialize an XML element to a string.
     *
     * @param      node    XML node to serialize
     * @return     serialized node
     * @throws     IOException if node can't be serialized
     */
    public static String serialize(Element node) throws IOException {
        StringWriter swriter = new StringWriter();
        serialize(node, swriter);
        return swriter.toString();
    }

    /**
     * A wrapper to serialize XML sent in as a String.
     *
     * @param      str     a String containing XML
     * @return     a formatted version of the same XML
     */
    public static String serialize(String str) throws IOException,
                                                             SAXException {
        if (str == null) return null;

        Document doc;
        StringReader reader = new StringReader(str);
        StringWriter writer = new StringWriter();

        parseLock.lock();

        try {
            doc = domParser.parse(new InputSource(reader));
            serialize(doc, writer);
            return writer.toString();
        } finally {
            parseLock.unlock();
            reader.close();
            writer.close();
        }
    }

    /**
     * Find a particular XML node from a list given an element name
     * and an attribute name/value.
     *
     * @param      list       list of XML nodes to search
     * @param      elementName  name of element to match
     * @param      att          name of attribute to match
     * @param      attValue     value for attribute match
     * @return     the matching node, if any, otherwise null
     */
    public static Node matchNode(NodeList list,
                                            String elementName,
                                            String att, String attValue) {
        for (int x = 0; x < list.getLength(); x++) {
            Node child = list.item(x);
            if (elementName.equals(child.getNodeName())) {
                NamedNodeMap atts = child.getAttributes();
                Node attNode = atts.getNamedItem(att);
                if (attNode != null && attValue.equals(attNode.getNodeValue())) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Parse an XML file that is a File into a {@link Document}.
     * This call DOES NOT validate the XML.
     *
     * @param      doc       the XML file
     * @return     Parsed {@link Document}.
     * @throws     GeneralException on any parser-level problem
     */
    public static Document parseDocument(File doc)
        throws GeneralException {
        return _parseDocument(doc, domParser);
    }    
    
    /**
     * Walking the XML document looking for values
     * of particular tags. 
     * 
     * @param docFile The XML document
     * @param tags Tag names we're looking for
     * @param removeDups whether duplicate values are dropped
     * @param ignoreCase whether values are lower-cased when removing duplicates
     *                 
     * @return Collection of all text values for the tags
     */    
	public static Collection<String> getAllTextNodesForTag(File docFile, String[] tags, boolean removeDups,
			boolean ignoreCase) throws GeneralException {

		try {
			VTDGen vg = new VTDGen();
			boolean success = vg.parseFile(docFile.getAbsolutePath(), false);
			if (!success) {
				throw new IllegalStateException("Could not parse document: " + docFile.getAbsolutePath());
			}
			VTDNav nav = vg.getNav();
			return getAllTextNodesForTag(nav, tags, removeDups, ignoreCase);
		} catch(Throwable t) {
			throw new GeneralException("Error while searching for text nodes", t);
		}

	}
    
    /**
     * Walking the XML document looking for values
     * of particular tags. 
     * 
     * @param xml The XML document as a String
     * @param tags Tag names we're looking for
     * @param removeDups whether duplicate values are dropped
     * @param ignoreCase whether values are lower-cased when removing duplicates
     *                 
     * @return Collection of all text values for the tags
     */    
	public static Collection<String> getAllTextNodesForTag(String xml,
			String[] tags, boolean removeDups, boolean ignoreCase)
			throws GeneralException {

		try {
			Collection<String> stringColl = removeDups ? new LinkedHashSet<String>()
					: new ArrayList<String>();

			Document doc = parseString(xml);
			for (String tag : tags) {
				List<String> values = getTextNodesByTagName(doc
						.getDocumentElement(), tag);

				for (String value : values) {
					if (!StringUtils.isEmpty(value) && removeDups && ignoreCase) {
						value = value.toLowerCase();
					}
					stringColl.add(value);
				}
			}

			return stringColl;
		} catch (Throwable t) {
			throw new GeneralException(
					"Error while searching for text nodes in string: " + xml, t);
		}

	}
    
	private static Collection<String> getAllTextNodesForTag(VTDNav nav,
			String[] tags, boolean removeDups, boolean ignoreCase)
			throws NavException {

		Collection<String> stringColl = removeDups ? new LinkedHashSet<String>() : new ArrayList<String>();
		AutoPilot ap = new AutoPilot(nav);

		for (int i = 0; i < tags.length; i++) {
			nav.toElement(VTDNav.ROOT);
			ap.selectElement(tags[i]);
			while (ap.iterate()) {
				int t = nav.getText();
				if (t != -1) {
					String text = nav.toNormalizedString(t);
					if (!StringUtils.isEmpty(text)) {
						if (removeDups && ignoreCase) {
							text = text.toLowerCase();
						}
						stringColl.add(text);
					}
				}
			}
		}

		return stringColl;
	}
    
    /**
     * Evaluates an XPath expression on the XML document and collects
     * the text values of the matches.
     * 
     * @param docFile The XML document
     * @param xpathExpr XPath expression to evaluate
     * @param removeDups whether duplicate values are dropped
     * @param ignoreCase whether values are lower-cased when removing duplicates
     *                 
     * @return Collection of all text values found
     */    
	public static Collection<String> getTextValuesFromXPath(File docFile, String xpathExpr, boolean removeDups,
			boolean ignoreCase) throws GeneralException {

		try {
			VTDGen vg = new VTDGen();
			boolean success = vg.parseFile(docFile.getAbsolutePath(), false);
			if (!success) {
				throw new IllegalStateException("Could not parse document: " + docFile.getAbsolutePath());
			}
			VTDNav nav = vg.getNav();

			AutoPilot ap = new AutoPilot(nav);
			Collection<String> stringColl = removeDups ? new LinkedHashSet<String>()
					: new ArrayList<String>();

			ap.selectXPath(xpathExpr);
			int xpathVal;
			while((xpathVal = ap.evalXPath()) != -1) {
				String text = nav.toNormalizedString(xpathVal);
				if (!StringUtils.isEmpty(text)) {
					if (removeDups && ignoreCase) {
						text = text.toLowerCase();
					}
					stringColl.add(text);
				}
			}

			return stringColl;
		} catch (Throwable t) {
			throw new GeneralException(
					"Error while searching with XPath text nodes", t);
		}

	}

    
	public static Collection<String> getElementsFromXPath(File docFile, String xpathExpr) throws GeneralException {

		try {
			VTDGen vg = new VTDGen();
			boolean success = vg.parseFile(docFile.getAbsolutePath(), false);
			if (!success) {
				throw new IllegalStateException("Could not parse document: " + docFile.getAbsolutePath());
			}
			VTDNav nav = vg.getNav();
			byte[] xmlBytes = nav.getXML().getBytes();

			AutoPilot ap = new AutoPilot(nav);
			Collection<String> stringColl = new ArrayList<String>();

			ap.selectXPath(xpathExpr);
			while (ap.evalXPath() != -1) {
				// lower 32 bits hold the offset, upper 32 bits the length
				long fragInfo = nav.getElementFragment();
				int offset = (int)fragInfo;
				int len = (int)(fragInfo >> 32);
				String text = new String(xmlBytes, offset, len);
				stringColl.add(text);
			}

			return stringColl;
		} catch (Throwable t) {
			throw new GeneralException("Error while searching with XPath text nodes", t);
		}		
	}

    
    public static List<Element> getElementsByTagName(Element el, String tagName) {
        List<Element> elementList = new ArrayList<Element>();
        NodeList nodeList = el.getElementsByTagName(tagName);
        if (nodeList != null) {
            int count = nodeList.getLength();
            for (int i = 0; i < count; i++) {
                Element subEl = (Element) nodeList.item(i);
                elementList.add(subEl);
            }
        }
        return elementList;
    }

    public static Element getSingleElementByTagName(Element el, String tagName) throws GeneralException {
        List<Element> elementList = getElementsByTagName(el, tagName);
        if (elementList.size() == 0)
            return null;
        if (elementList.size() != 1)
            throw new GeneralException(
                    ">1 node found with tagName=" + tagName);
        return elementList.iterator().next();
    }

    public static List<String> getTextNodesByTagName(Element el, String tagName) {
        List<String> stringList = new ArrayList<String>();
        NodeList nodeList = el.getElementsByTagName(tagName);
        if (nodeList != null) {
            int count = nodeList.getLength();
            for (int i = 0; i < count; i++) {
                Node node = nodeList.item(i);
                String text = node.getTextContent();
                if (text != null)
                    stringList.add(text);
            }
        }
        return stringList;
    }

    public static String getSingleTextNodeByTagName(Element el, String tagName) throws GeneralException {
        List<String> stringList = getTextNodesByTagName(el, tagName);
        if (stringList.size() == 0)
            return null;
        if (stringList.size() != 1)
            throw new GeneralException(
                    ">1 node found with tagName=" + tagName);
        return stringList.iterator().next();
    }

    public static String removeCDATATags(String str) {
        Matcher matcher = CDATA_PATTERN.matcher(str);
        while (matcher.matches()) {
            String group1 = matcher.group(1);
            String group2 = matcher.group(2);
            String group3 = matcher.group(3);
            str = group1 + group2 + group3;
            matcher = CDATA_PATTERN.matcher(str);
        }
        return str;
    }

    /**
     * Parse an XML file that is a String into a {@link Document}.
     * This call DOES NOT validate the XML.
     *
     * @param      string  the XML in the form of a String
     * @return     Parsed {@link Document}.
     * @throws     GeneralException on any parser-level problem
     */
    public static Document parseString(String string)
        throws GeneralException {
        return _parseDocument(string, domParser);
    }

    /**
     * Parse an XML document File into a {@link Document}.
     * This call VALIDATES the XML.
     *
     * @param      doc   the XML document to parse
     * @return     Parsed {@link Document}.
     * @throws     GeneralException on any parser-level problem
     */
    public static Document parseValidDocument(File doc)
        throws GeneralException {
        saxParseMessage.set(null);
        Document result = _parseDocument(doc, validatingDomparser);

        if (saxParseMessage.get() != null)
            throw new GeneralException(saxParseMessage.get());

        return result;
    }

    /** 
     * Saves the given XML element into the file located at the given file
     * system path.
     * 
     * @param      element XML element to save.
     * @param      file    file to save XML element to.
     * @throws     GeneralException On any error.
     */
    public static void saveElement(Element element, File file)
        throws GeneralException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            DOMSource source = new DOMSource(element);
            StreamResult result = new StreamResult(out);
            synchronized (transformer) {
                transformer.transform(source, result);
            }
        } catch (Exception e) {
            throw new GeneralException(e);
        }
    }

    /** 
     * Saves the given XML document into the file located at the given file
     * system path.
     * 
     * @param      doc     XML document to save.
     * @param      file    file to save XML document to.
     * @throws     GeneralException On any error.
     */
    public static void saveDocument(Document doc, File file)
        throws GeneralException {
        saveElement(doc.getDocumentElement(), file);
    }

    /**
     * Transforms an XML document using the given stylesheet
     *
     * @param      xml     XML file to transform.
     * @param      xsl     XSL to use to transform the document.
     * @throws     GeneralException On any error.
     */
    public static String transform(File xml, File xsl)
        throws GeneralException {

        FileInputStream xmlis = null;

        try {
            xmlis = new FileInputStream(xml);
            parseLock.lock();
            return transform(domParser.parse(xmlis), xsl);
        } catch (FileNotFoundException e) {
            throw new GeneralException(e);
        } catch (SAXException e) {
            throw new GeneralException(e);
        } catch (IOException e) {
            throw new GeneralException(e);
        } finally {
            if (parseLock.isHeldByCurrentThread())
                parseLock.unlock();
            FileUtil.close(xmlis);
        }
    }

    /**
     * Transforms an XML document using the given stylesheet
     *
     * @param      doc     XML document to transform.
     * @param      xsl     XSL to use to transform the document.
     * @throws     GeneralException On any error.
     */
    public static String transform(Document doc, File xsl)
        throws GeneralException {

        FileInputStream xslis = null;

        try {
            xslis = new FileInputStream(xsl);
            return transform(doc, xslis);

        } catch (FileNotFoundException e) {
            throw new GeneralException(e);
        } finally {
            FileUtil.close(xslis);
        }
    }

    /**
     * Transforms an XML document using the given stylesheet
     *
     * @param      doc     XML document to transform.
     * @param      xsl     XSL to use to transform the document.
     * @throws     GeneralException On any error.
     */
    public static String transform(Document doc, InputStream xsl)
        throws GeneralException {

        try {
            StringWriter result = new StringWriter();
            transFactory.
                newTransformer(new StreamSource(xsl)).
                transform(new DOMSource(doc), new StreamResult(result));
            return result.toString();

        } catch (Exception e) {
            throw new GeneralException(e);
        }
    }

    public static String generateElementOpen(String name, Attributes atts) {
        return generateElement(name, atts, false);
    }

    public static String generateElementClose(String name) {
        return generateElement(name, null, true);
    }

    private static String generateElement(String name, Attributes atts,
                                          boolean close) {
        StringBuffer result = new StringBuffer(((close) ? "</" : '<') + name);
        for (int x = 0; !close && atts != null && x < atts.getLength(); x++) {
            result.append(' ' + atts.getQName(x) + "=\"" +
                          StringEscapeUtils.escapeXml(atts.getValue(x)) + '"');
        }
        return result.append('>').toString();
    }
    
    public static String generateElementOpenWithMap(String name, Map<String, String> attrMap) {
    	return generateElementWithMap(name, attrMap, false);
    }

    private static String generateElementWithMap(String name, Map<String, String> attrMap,
                                          boolean close) {
        StringBuilder sb = new StringBuilder(((close) ? "</" : '<') + name);
        if (!close && attrMap != null) {
        	for(String key : attrMap.keySet())
        	{
                sb.append(' ' + key + "=\"" +
                        StringEscapeUtils.escapeXml(attrMap.get(key)) + '"');        		
        	}
        }
        return sb.append('>').toString();
    }

    public static String generateElementGroup(String parentName, String childName, String[] childValues, boolean noTagIfNullTextValue,
    							boolean noParentTagIfNoChildren) {
    	
    	String elementList = generateElementList(childName, childValues, noTagIfNullTextValue);
    	boolean hasChildren = elementList.length() > 0;
    	StringBuilder sb = new StringBuilder();
    	
    	if(!noParentTagIfNoChildren || hasChildren)
    	{
    		sb.append("<" + parentName);
    		sb.append('>');
    		sb.append(elementList);
    		sb.append("</" + parentName +">");
    	}
    	
    	
    	return sb.toString();
    }
        
    public static String generateElementList(String name, String[] values, boolean noTagIfNullTextValue)
    {
    	StringBuilder sb = new StringBuilder();
        for(int i=0; i < values.length; i++)
        {
        	if(values[i] != null || (values[i] == null && !noTagIfNullTextValue))
        	{
        		sb.append("<" + name + ">");
        		sb.append(values[i] == null ? "" : values[i]);
        		sb.append("</" + name +">");
        	}
        }
    	
        return sb.toString();
    }
    
    public static String generateElementAndTextNodeWithMap(String name, Map<String, String> attrMap, String textValue, boolean noTagIfNullTextValue) {
    	
    	if(textValue == null && noTagIfNullTextValue)
    		return "";
    	
        StringBuilder sb = new StringBuilder();
        sb.append("<" + name);
        
        if(attrMap != null)
        {
        	for(String key : attrMap.keySet())
        	{
                sb.append(' ' + key + "=\"" +
                        StringEscapeUtils.escapeXml(attrMap.get(key)) + '"');        		
        	}
        }
        
        sb.append('>');
        
        if(textValue != null)
        	sb.append(textValue);
        
        sb.append("</" + name + ">");
        
        return sb.toString();
    }

    private static Document _parseDocument(InputSource is, DocumentBuilder parser)
        throws GeneralException {
        parseLock.lock();
        try {
            return parser.parse(is);
        } catch (Exception e) {
            throw new GeneralException("Unable to parse XML", e);
        } finally {
            parseLock.unlock();
        }
    }

    private static Document _parseDocument(File doc, DocumentBuilder parser)
        throws GeneralException {
        parseLock.lock();
        try {
            return parser.parse(doc);
        } catch (Exception e) {
            throw new GeneralException("Unable to parse XML", e);
        } finally {
            parseLock.unlock();
        }
    }

    private static Document _parseDocument(String string, DocumentBuilder parser)
        throws GeneralException {
        return _parseDocument(new InputSource(new StringReader(string)),
                                parser);
    }


    private static class UtilErrorHandler implements ErrorHandler {
        public void error(SAXParseException spe) throws SAXException {
            Log.exception("Unable to parse XML", spe);
            saxParseMessage.set(spe.getMessage());
        }

        public void fatalError(SAXParseException spe) throws SAXException {
            Log.exception("Unable to parse XML", spe);
            saxParseMessage.set(spe.getMessage());
        }

        public void warning(SAXParseException spe) throws SAXException {
            Log.exception("Unable to parse XML", spe);
            saxParseMessage.set(spe.getMessage());
        }
    }

}
