/*
 * Loads an XML publish file and exposes the source host and database from its connect-from element
 * and the pmid children of its publish element. The constructor does all the parsing. On any
 * failure it logs the error and leaves the elements null, so the getters return empty strings or
 * null instead of throwing.
 */
package org.elroro.jscan.xml;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.Elements;

import java.io.File;

import org.elroro.util.Log;

public class PublishDoc {

    Document doc = null;

    Element doc_e = null;

    Element conFrom = null;

    Element publish = null;

    public PublishDoc(String publishFile) {
        try {
            doc = new Document(new File(publishFile));
            doc_e = doc.getRoot();
            conFrom = doc_e.getElement("connect-from");
            publish = doc_e.getElement("publish");
        } catch (Exception exp) {
            Log.exception("PublishDoc", exp);
        }
    }

    public String getFromHost() {
        return conFrom != null ? conFrom.getAttribute("host") : "";
    }

    public String getFromDb() {
        return conFrom != null ? conFrom.getAttribute("dbname") : "";
    }

    public Elements getPubPmids() {
        return publish != null ? publish.getElements("pmid") : null;
    }

}
