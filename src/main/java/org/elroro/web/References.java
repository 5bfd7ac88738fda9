package org.elroro.web;

import electric.xml.Element;
import electric.xml.Elements;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.elroro.util.ElectricUtil;
import org.elroro.util.Log;
import org.elroro.util.StringUtil;

/**
 * Endnote XML managed by CHIWeb
 * {@.xml
 *   <ref file="chi_refs_numbered.xml" no="g" />
 *   ...
 *   <references file="chi_refs_numbered.xml" [index="true"] />
 * }
 */
public abstract class References implements PageClassCall {

    private static final String refElement = "ref";
    private static final String referencesElement = "references";
    private static final String refKey = "no";
    private static final String refIndex = "index";

    //unique, index
    private static Map<String, String> orderedRefs = Collections.synchronizedMap(new HashMap<String, String>());

    protected AbstractApplicationContext ctx;
    protected AbstractResourceContext rc;

    public void setApplicationContext(AbstractApplicationContext ac) {
        this.ctx = ac;
    }

    public void setResourceContext(AbstractResourceContext resc) {
        this.rc = resc;
    }

    public abstract ReferenceFile getReferenceFile(HttpServletRequest request, Element post_e, String file);

    public abstract void reset();

    /**
     * Called during post processing.
     *
     * @param request HttpServletRequest
     * @param post_e Element
     */
    public Element doReferences(HttpServletRequest request, Element post_e) {
        return doReferences(request, post_e, rc.getResourceDocument().getRoot());
    }

    /**
     * Performs the actual processing on an Element.
     *
     * @param request HttpServletRequest
     * @param post_e Element
     * @param root Element
     */
    public Element doReferences(HttpServletRequest request, Element post_e, Element root) {
        // Only the first references element is filled, but every ref element under root is
        // renumbered.
        Element placeholder = ElectricUtil.getFirstElementNamed(root, referencesElement);
        Element[] refs = ElectricUtil.getAllElementsNamed(root, refElement);

        if (placeholder == null || refs == null || refs.length == 0) {
            return null;
        }

        // In index mode, the existing children of the placeholder are renumbered, using the
        // reference file named by the "mod" parameter.
        if (Boolean.parseBoolean(placeholder.getAttribute(refIndex))) {
            Log.console("References.updateRefFile() : updating index");

            String mod = rc.getParameter("mod");
            ReferenceFile refFile = getReferenceFile(request, post_e, mod);

            Elements references = placeholder.getElements();

            while (references.hasMoreElements()) {
                Element next = references.next();
                String key = refFile.getUniqueRefIdKey(next.getAttribute(refKey));
                String replace = orderedRefs.get(key);

                // A child whose key has no number in the map is logged and removed.
                if (StringUtil.isEmpty(replace)) {
                    Log.error("Reference [" + next.getAttribute(refKey) + "] is not used");
                    next.remove();
                    continue;
                }

                next.setAttribute(refKey, replace);
            }

        }
        else {
            Log.console("References.updateRefFile() : updating references");

            // In list mode, the placeholder's "file" attribute names the reference file.
            // Processing stops if that file has no loaded element.
            ReferenceFile refFile = getReferenceFile(request, post_e, placeholder.getAttribute("file"));

            if (refFile.getReferenceElement() == null) {
                return null;
            }

            // The placeholder is emptied first, so running this again does not duplicate entries.
            placeholder.removeChildren();

            Element referenceElement = ElectricUtil.getFirstElementNamed(refFile.getReferenceElement(), referencesElement);
            HashSet<String> current = new HashSet<String>();

            for (Element ref : refs) {
                String id = ref.getAttribute(refKey);
                // getReference returns a clone, so setting its number leaves the loaded reference
                // file unchanged.
                Element lookup = getReference(id, referenceElement);

                if (refElement.equals(ref.getName()) && lookup != null) {
                    String newId = orderedRefs.get(refFile.getUniqueRefIdKey(id));

                    ref.setAttribute(refKey, newId);
                    lookup.setAttribute(refKey, newId);

                    // Each distinct id is listed once, in order of first appearance. Later uses of
                    // the same id are still renumbered.
                    if (!current.contains(id)) {
                        current.add(id);
                        placeholder.addChild(lookup);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Pull a single reference from the connected XML using its id for lookup
     *
     * @param id
     * @param refXml
     * @return
     */
    private Element getReference(String id, Element refXml) {
        if (StringUtil.isEmpty(id) || refXml == null) {
            return null;
        }

        Log.debug("References.getReference() : lookup [" + id + "]");

        Elements elements = refXml.getElements();

        while (elements.hasMoreElements()) {
            Element next = elements.next();
            if (id.equals(next.getAttribute(refKey))) {
                return (Element) next.clone();
            }
        }

        return null;
    }

    /**
     * Representation of a single reference file to include in an XML document.
     * Used to accomodate a situation where you may want to use multiple
     * references files in a single XML page. This data object, by extension,
     * also used in conjunction with the above reset() method to reset the
     * ordering of the reference index once it grows too large.
     */
    protected class ReferenceFile {
        private String shortName;
        private long modified;
        private Element referenceElement;

        public ReferenceFile(String shortName, long modified) {
            this.shortName = shortName;
            this.modified = modified;

            Log.debug("References.checkOrderedSize() : size " + orderedRefs.size());

            // Building any ReferenceFile clears the whole map once it holds more than 30000 keys,
            // then calls reset(). Numbering must be reloaded after that.
            if (orderedRefs.size() > 30000) {
                orderedRefs.clear();
                reset();
            }
        }

        public long getModified() {
            return modified;
        }

        public String getShortName() {
            return shortName;
        }

        public String getUniqueRefFileKey() {
            // The modified time is part of the key, so a changed file gets fresh keys. Old entries
            // remain until the size limit triggers.
            return modified + shortName;
        }

        public String getUniqueRefIdKey(String id) {
            return "ref-" + id + "-" + getUniqueRefFileKey();
        }

        public void setReferenceElement(Element referenceElement) {
            this.referenceElement = referenceElement;
        }

        public Element getReferenceElement() {
            return referenceElement;
        }

        /**
         * Number the references of the given XML in order of appearance, keyed by
         * file name and last modified date.
         *
         * @param completeXML Element
         */
        public void reloadOrderedIds(Element completeXML) {
            Log.console("References.reloadOrderedIds() : reloading references for ["
                    + shortName + "] with key ["+getUniqueRefFileKey()+"]");

            // Numbering starts at 1 on each reload. A key already in the map keeps its number and
            // does not advance the count.
            int count = 1;
            Element[] refs = ElectricUtil.getAllElementsNamed(completeXML, refElement);

            for (Element element : refs) {
                String nextKey = element.getAttribute(refKey);

                if (!StringUtil.isEmpty(nextKey)) {
                    String key = getUniqueRefIdKey(nextKey);

                    if (!orderedRefs.containsKey(key)) {
                        orderedRefs.put(key, String.valueOf(count));
                        count++;
                    }
                }
            }
        }
    }
}
