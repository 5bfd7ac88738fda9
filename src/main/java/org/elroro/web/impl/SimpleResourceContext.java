/*
 * Binds a page request to a SimpleApplicationContext. The constructor hands the application's web
 * directory, page element and parameters to the base class. loadResourceDocument builds the
 * ResourceDocument from this context and maps the outcome to an HTTP status, so
 * getResourceDocument has nothing to return until it has run.
 */
package org.elroro.web.impl;

import electric.xml.Element;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.elroro.util.Log;
import org.elroro.web.AbstractApplicationContext;
import org.elroro.web.AbstractResourceContext;
import org.elroro.web.Parameters;
import org.elroro.web.ResourceDocument;

/**
 * Simple implemenation of the ResourceContext class
 */
public class SimpleResourceContext extends AbstractResourceContext {

   private static final long serialVersionUID = 1000853612369897234L;
   // instance variables
   private SimpleApplicationContext appCtx = null;
   /**
    * Stays null until loadResourceDocument completes a ResourceDocument construction.
    */
   private ResourceDocument resourceDoc = null;

   /**
    * Constructor
    * @param appCx - SimpleApplicationContext
    * @param doc - the page Element
    * @param params - Parameters object
    */
   public SimpleResourceContext(SimpleApplicationContext appCx, Element doc, Parameters params) {
      super(appCx.getAppWebDir(), doc, params);
      appCtx = appCx;
   }

   @Override
   public AbstractApplicationContext getApplicationContext() {
      return appCtx;
   }

   @Override
   public ResourceDocument getResourceDocument() {
      return resourceDoc;
   }

   @Override
   public int loadResourceDocument(HttpServletRequest request) {
      try {
         resourceDoc = new ResourceDocument(this);
         return (resourceDoc.docOk()? HttpServletResponse.SC_OK: HttpServletResponse.SC_NOT_FOUND);
      }
      catch (Exception exp) {
         // If the ResourceDocument constructor throws, the assignment never happens, so any
         // earlier document is kept while the caller gets 404.
         Log.exception("getResourceDocument:", exp);
         return HttpServletResponse.SC_NOT_FOUND;
      }
   }
}
