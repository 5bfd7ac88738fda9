package org.elroro.web.module;

import electric.xml.Element;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.elroro.web.References;

public class ModuleReferences extends References {

  /**
   * Shared by all instances; reset() clears it.
   */
  private static Map<String, Element> loadedRefXML = Collections.synchronizedMap(new HashMap<String, Element>());

  public ModuleReferences() {
  }

  @Override
  public References.ReferenceFile getReferenceFile(HttpServletRequest request, Element post_e, String refFile) {

    ModuleCntl mcntl = new ModuleCntl(rc.getPageDir(), refFile);    // module loader
    File file = mcntl.getModuleFile(refFile);
    ReferenceFile result = new ReferenceFile(file.getName(), file.lastModified()); // this is used to access xml document.
    Element xml = loadedRefXML.get(result.getUniqueRefFileKey());
    if (xml == null) {
      // keep the cache small
      if (loadedRefXML.size() > 50) {
        loadedRefXML.clear();
      }
      xml = mcntl.getModuleElement(refFile);
      loadedRefXML.put(result.getUniqueRefFileKey(), xml);
      // now preprocess the ref file to get referenced doc titles
      Module modules = new Module();
      modules.setApplicationContext(ctx);
      modules.setResourceContext(rc);
      // With false, no references are processed while preloading, so doReferences() is not entered
      // again from here.
      Element complete = modules.loadCompleteModule(request, post_e, false); // load single module without own references
      result.reloadOrderedIds(complete);
    }
    result.setReferenceElement(xml);
    return result;
  }

  @Override
  public void reset() {
    loadedRefXML.clear();
  }
}
