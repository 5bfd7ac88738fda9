/*
 * Static helpers for the electric.xml DOM. They read child text with defaults, search elements
 * recursively by name or attribute, copy attributes and cloned children between elements, and
 * build an element from a markup fragment. The searches test a node before its children, so
 * matches come in document order with ancestors first.
 */
package org.elroro.util;

import electric.xml.Attribute;
import electric.xml.Attributes;
import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.NodeReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Vector;

public class ElectricUtil {

    /**
     * An empty child string is treated like a missing one, and _default is returned in both cases.
     */
    public static String getChildValue(Element element, String key, String _default) {
        String val = element.getString(key);
        return StringUtil.isEmpty(val) ? _default : val;
    }
    
    public static String getChildValue(Element element, String key) {
        return getChildValue(element,key,null);
    }
    
    public static Element[] getAllElementsWithAttribute(Element parent, String attName) {
    	if (parent == null || StringUtil.isEmpty(attName)) {
    		return new Element[0];
    	}
        return _internalGetAll(parent,attName,false,new Vector<Element>()).toArray(new Element[0]);
    }
    
    public static Element[] getAllElementsNamed(Element parent, String name) {
    	if (parent == null || StringUtil.isEmpty(name)) {
    		return new Element[0];
    	}
        return _internalGetAll(parent,name,true,new Vector<Element>()).toArray(new Element[0]);
    }

    public static Element getFirstElementNamed(Element parent, String name) {
    	if (parent == null) {
    		return null;
    	}
    	// name must be non-null, because it is dereferenced before any child is visited.
    	if (name.equals(parent.getName())) {
    	    return parent;
    	}
    	// The walk is depth-first and pre-order, so the first match in document order wins, and
    	// that match may be parent itself.
    	for (Elements children = parent.getElements(); children.hasMoreElements();) {
    	    Element result = getFirstElementNamed(children.next(),name);
    	    if (result != null) {
    	        return result;
    	    }
    	}
    	return null;
    }
    
    public static Element copyAttributes(Element from, Element to, boolean overwrite) {
        if (from == null || to == null) {
            return to;
        }
        Attributes atts = from.getAttributeObjects();
        if (atts == null) {
            return to;
        }
        while (atts.hasMoreElements()) {
            Attribute next = atts.next();
            // Without overwrite, an attribute already present on to is kept and the one from from
            // is skipped.
            if (!overwrite && to.getAttribute(next.getName()) != null) {
        	    continue;
            }
            // Sets a clone rather than from's own Attribute object.
            to.setAttribute((Attribute)next.clone());
        }
        return to;
    }
    
    public static Element setChildren(Element from, Element to) {
        if (from == null || to == null) {
            return to;
        }
        // Existing children of to are dropped first, so to ends up with clones of only from's
        // child elements.
        to.removeChildren();
        return addChildren(from, to);
    }
    
    public static Element addChildren(Element from, Element to) {
        if (from == null || to == null) {
            return to;
        }
        Elements kids = from.getElements();
        while (kids.hasMoreElements()) {
            to.addChild((Element)kids.next().clone());
        }
        return to;
    }
    
    public static Element readElementExp(String name, String value) throws IOException {
        // Escapes every ampersand, then restores those that already began an entity, so a&b &lt;
        // becomes a&amp;b &lt;. An entity here is 2 to 6 word characters, commas or # followed by
        // a semicolon.
        String replaced = value.replaceAll("&","&amp;").replaceAll("&amp;([\\w,#]{2,6};)","&$1");
        NodeReader nr = new NodeReader(new StringReader(replaced));
        Element element = new Element(name);
        // The fragment is read as the children of a fresh element called name, so text with
        // several top-level tags still parses.
        element.readChildren(nr);
        nr.close();
        return element;
    }
    
    /**
     * Reads an element but if an exception is thrown create one with the string text value.
     */
    public static Element readElement(String name, String value) {
        try {
            return readElementExp(name,value);
        } catch (Exception e) {
            Log.exception("Unable to process element [" + value + "]",e);
            // On a parse failure, the raw value becomes the element's text instead of markup.
            Element element = new Element(name);
            element.setString(value);
            return element;
        }
    }

    public static String appendBody(Element e, StringBuilder sb) {
    	Elements kids = e.getElements();
    	Element kid = null;
    	// Each child's text is appended with a trailing space, followed by its own descendants,
    	// which gives the text of the whole subtree in document order.
    	while ((kid = kids.next()) != null) {
    		if (kid.getText() != null) {
    			sb.append(kid.getText());
    		}
    		sb.append(' ');
    		appendBody(kid,sb);
    	}
    	// sb carries the running result through the recursion, and each call returns the whole
    	// buffer so far.
    	return sb.toString();
    }
    
    public static String[] childVals(Element e, String key) {
        Elements elements = e.getElements(key);
        if (elements.size() == 0) {
            return new String[0];
        }
        String[] fields = new String[elements.size()];
        // next() is called once per index, so the cursor advances in step with x.
        for (int x = 0; x < elements.size(); x++) {
            fields[x] = elements.next().getString();
        }
        return fields;
    }

    private static Collection<Element> _internalGetAll(Element next, String key, boolean byName,
    	    Collection<Element> results) {
        if (next == null || StringUtil.isEmpty(key)) {
            return results;
        }
        // byName chooses the test: a tag name equal to key, or the presence of an attribute named
        // key.
        if (byName ? key.equals(next.getName()) : next.getAttribute(key) != null) {
            results.add(next);
        }
        for (Elements children = next.getElements(); children.hasMoreElements();) {
            results = _internalGetAll(children.next(), key, byName, results);    
        }
        return results;
    }
    
}
