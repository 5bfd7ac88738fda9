package org.elroro.web.module;

import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.Parent;

import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.elroro.util.ArrayUtils;
import org.elroro.util.ElectricUtil;
import org.elroro.util.Log;
import org.elroro.util.StringUtil;
import org.elroro.web.AbstractApplicationContext;
import org.elroro.web.AbstractResourceContext;
import org.elroro.web.PageClassCall;

/**
 * This Class builds module page documents: it loads the module control file,
 * logs non-existant modules, updates the post xml and builds the nav related
 * elements, such as the left nav, the right nav with tools and included resources.
 */
public class Module implements PageClassCall {

  // internal properties
  public static final String titleNameLookup = "module-default-title";
  public static final String navNameLookup = "module-default-nav-name";
  public static final String elementNameLookup = "module-default-element-name";
  // instance variables
  private String defaultTitle;
  private String defaultNav;
  private String defaultElement;
  private AbstractApplicationContext ctx;
  private AbstractResourceContext rc;

  /**
   * Required implementation of the PageClassCall interface to support
   * configuration externalization
   *
   * @param appCtx - AbstractApplicationContext
   */
  @Override
  public void setApplicationContext(AbstractApplicationContext appCtx) {
    // Must run before any do* method, since the defaults used in getModulePage() are read here.
    ctx = appCtx;
    defaultTitle = ctx.getConfigValue(titleNameLookup, "Resources");
    defaultNav = ctx.getConfigValue(navNameLookup, "resource");
    defaultElement = ctx.getConfigValue(elementNameLookup, "rsc");
  }

  /**
   * Required implementation of the PageClassCall interface
   *
   * @param resCtx - AbstractResourceContext
   */
  @Override
  public void setResourceContext(AbstractResourceContext resCtx) {
    // Must be set before any do* method; the mod parameter and the page dir are read from it.
    rc = resCtx;
  }

  /**
   * Uses the mod parameter to get a module xml document and process
   * it.
   *
   * The module control file md-{module number}-cntl.xml is loaded from the
   * module directory, and the requested page md-{mod}.xml is loaded from the same
   * directory:
   * 
   * <pre>
   * md-1/             &lt;-- module directory
   *   md-1-cntl.xml   &lt;-- module control file
   *   md-1-2-0-0.xml  &lt;-- module page
   * </pre>
   * 
   * The returned 'module' element holds the title, image, left nav ('col-left'),
   * page content ('col-center') and right nav ('col-right') of the module page.
   *
   * @param request - HttpServletRequest
   * @param post_e - the post Element
   * @return Element : if null, then there was no module resource and the
   * response code was set to 404.
   */
  public Element doModule(HttpServletRequest request, Element post_e) {

    // get the module controller
    Element module = new Element("module");
    String mod = rc.getParameter("mod");
    // Valid only when the control file exists and either the requested page file exists or mod is
    // the bare module number, e.g. "1".
    ModuleCntl mcntl = new ModuleCntl(rc.getPageDir(), mod);
    if (!mcntl.isValid()) {
      Log.error("Invalid module [" + mod + "]");
      rc.setResponseCode(HttpServletResponse.SC_NOT_FOUND);
      return null;
    }
    Log.console("Module.doModule() : mcntl [" + mcntl.getModNo() + "]");
    module.setAttribute("id", mcntl.getModNo());
    module.setAttribute("no", mcntl.getModNo());

    // load the top mod-title
    Element mdoc_e = mcntl.getRoot();
    Element e = mdoc_e.getElement("mod-title");
    if (e != null) {
      module.setString("page-title", e.getString());
      module.addElement(e);
    }
    Element doc_e = post_e.getRoot();
    Element parent_e = post_e.getParentElement();

    // check and set the style sheet
    String ss = doc_e.getAttribute("ss");
    if (ss != null && parent_e.getAttribute("ss") == null) {
      parent_e.setAttribute("ss", ss);
    }

    // load the mod-title image, or the sub image below the module level
    e = mdoc_e.getElement("mod-img");
    // A chapter number means the ref lies below module level, e.g. "1-2", so the sub image is used
    // instead.
    if (mcntl.getModName().getChapterNumber() != null) {
      e = mdoc_e.getElement("mod-img-sub");
    }
    if (e != null) {
      module.addElement(e);
    }

    // get the module selected document, either chapt, section or page
    Element lnav_e = new Element("col-left");
    // showEval is false, so with no match this falls back to the control file root.
    Element sel_e = getSelectedMod(mcntl, lnav_e, false);

    // loads the cntl items via getSelecteMod() so now get the title and set it in the
    // page post attributes
    if (sel_e != null) {
      // The selected item's title replaces the mod-title set above, and is later copied to post_e.
      module.setString("page-title", sel_e.getString("title"));
      rc.getPagePost().setAttribute("title", sel_e.getString("title"));
    }

    // add the left area
    module.addElement(lnav_e);

    // add the center page html
    Element rnav_e = new Element("col-right");
    Element bnav_e = sel_e.getElement("bottomnav");
    Element tools_e = mdoc_e.getElement("tools");
    // Fills rnav_e with the tools and the included resources of the page.
    Element center_e = getModulePage(mcntl, mod, rnav_e, bnav_e, tools_e);
    if (center_e == null) {
      Log.error("Module [" + mcntl.getModNo() + "] not found");
      return module;
    }
    center_e.setName("col-center");
    if (center_e != null) {
      module.addElement(center_e);
    }

    // add the right area
    module.addElement(rnav_e);

    String ptitle = module.getString("page-title");
    if (ptitle != null) {
      post_e.setAttribute("title", ptitle);
    }


    // return the module page xml
    return module;
  }

  /**
   * Works like doModule, but returns only the page referenced by the mod parameter,
   * as a 'col-center' element inside a 'module' element. Does NOT load the navigation.
   * Included resources are replaced with their data.
   *
   * @param request - HttpServletRequest
   * @param post_e - the post Element
   * @return Element : null if the module page does not exist
   */
  public Element doModulePrint(HttpServletRequest request, Element post_e) {

    // get the module controller
    Element result = new Element("module");
    String mod = rc.getParameter("mod");
    ModuleCntl mcntl = new ModuleCntl(rc.getPageDir(), mod);
    Log.console("Module.doModulePrint() : ref [" + mod + "]");
    // A null right nav makes getModulePage() remove the bottom nav and inline the included
    // resources.
    Element module = getModulePage(mcntl, mod, null, null, null);
    if (module == null) {
      return null;
    }
    module.setName("col-center"); //overrider name
    module.setAttribute("ref", mod);
    result.addChild(module);
    // load page-title
    Element sel_e = getSelectedMod(mcntl, new Element("col-left"), false);
    if (sel_e != null) {
      rc.getPagePost().setAttribute("title", sel_e.getString("title"));
    }

    return result;

  }

  /**
   * Fetches an entire module with ALL sub-modules, returning them as children in
   * a 'module' element, with their references processed.
   *
   */
  public Element doModuleComplete(HttpServletRequest request, Element post_e) {

    return loadCompleteModule(request, post_e, true);

  }

  /**
   * Loads a complete module, basically by calling doModulePrint() on every 'ref'
   * in the module control file. Pages marked 'noprint' are skipped.
   *
   * @param request
   * @param post_e
   * @param doRefs - if true, call ModuleReferences.doReferences().
   * @return the 'module' element holding all the loaded pages
   */
  protected Element loadCompleteModule(HttpServletRequest request, Element post_e, boolean doRefs) {

    Element result = new Element("module");
    String mod = rc.getParameter("mod");
    ModuleCntl mcntl = new ModuleCntl(rc.getPageDir(), mod);
    Log.console("Module.doModuleComplete() : mcntl [" + mcntl.getModNo() + "]");
    Log.console("Module.doModuleComplete() : do references? " + doRefs);

    // setup references utility.
    ModuleReferences refs = (doRefs ? new ModuleReferences() : null);
    if (refs != null) {
      refs.setApplicationContext(ctx);
      refs.setResourceContext(rc);
    }

    //from the top module controller file.
    String oldMod = rc.getParameter("mod"); // backup the mod parameter
    for (String ref : (mcntl.getAllRefs())) {
      rc.setParameter("mod", ref);
      Element next = doModulePrint(request, post_e);
      // noprint is read from the col-center element, the first child of the returned wrapper.
      if (next != null
              && !Boolean.parseBoolean(next.getFirstElement().getAttribute("noprint"))) {
        if (refs != null) {
          refs.doReferences(request, post_e, next);
        }
        // Only the col-center page is added, not its 'module' wrapper.
        result.addChild(next.getFirstElement());
      }
    }
    if (!StringUtil.isEmpty(oldMod)) {
      rc.setParameter("mod", oldMod); // reset the mod parameter
    }
    return result;

  }

  /**
   * Marks the matching chapter and section items in the left nav as selected,
   * and returns the selected chapter, section or page element of the module.
   * If nothing matches, the evaluation or the root element is returned.
   *
   * @param mcntl
   * @param lnav_e
   * @param showEval - if true, return the evaluation element when nothing matches
   * @return the selected element
   */
  protected Element getSelectedMod(ModuleCntl mcntl, Element lnav_e, boolean showEval) {

    Element selected = null;
    Elements chapt_es = mcntl.getChapters();
    Element chapt_e = null;
    // Every chapter gets a left nav item, but only the matching chapter is marked selected and
    // gets its sections.
    while ((chapt_e = chapt_es.next()) != null) {
      Element newItem = new Element("item");
      if (lnav_e != null) {
        lnav_e.addElement(newItem);
      }
      if (!buildElement(chapt_e, newItem, mcntl, ModuleName.CHAPTER_NO)) {
        continue;
      }
      // Later, deeper matches overwrite selected, so a page beats its section and a section beats
      // its chapter.
      newItem.setName("item-selected");
      selected = chapt_e;
      Elements sect_es = chapt_e.getElements("section");
      Element sect_e = null;
      while ((sect_e = sect_es.next()) != null) {
        Element newSection = new Element("section");
        newItem.addElement(newSection);
        if (!buildElement(sect_e, newSection, mcntl, ModuleName.SECTION_NO)) {
          continue;
        }
        newSection.setName("section-selected");
        selected = sect_e;
        // select the page that matches the page number of the module.
        Elements page_es = sect_e.getElements("page");
        Element page_e = null;
        while ((page_e = page_es.next()) != null) {
          String page_id = page_e.getAttribute("id");
          // Page ids are compared with the module's page number ignoring case.
          if ((page_id.equalsIgnoreCase(mcntl.getModName().getPageNumber()))) {
            selected = page_e;
          }
        }
      }
    }
    if (selected != null) {
      return selected;
    }
    return (showEval ? mcntl.getEvaluation() : mcntl.getRoot());
  }

  /**
   * Returns the content element for the module page. With a right nav, the
   * included resources are listed in the right nav; without one, they are
   * replaced by their data.
   *
   * @param mcntl
   * @param ref
   * @param rightNav
   * @param bottomNav
   * @param tools_e
   * @return the page element, or null if the page does not exist
   */
  protected Element getModulePage(ModuleCntl mcntl, String ref, Element rightNav,
          Element bottomNav, Element tools_e) {
    // Each call parses the file anew, so the caller may rename and move the returned tree freely.
    Element doc_e = mcntl.getModuleElement(ref);
    if (doc_e == null) {
      return doc_e;
    }
    Element breplace = ElectricUtil.getFirstElementNamed(doc_e, "bottomnav");
    if (breplace != null) {
      // The page's bottomnav placeholder is dropped when no bottom nav is supplied, otherwise
      // replaced by the control file's one.
      if (bottomNav == null) {
        breplace.remove();
      } else {
        Parent parent = breplace.getParent();
        parent.replaceChild(bottomNav, breplace);
      }
    }

    // collect the included resources and their titles
    Element tbls_e = new Element("incl-resources");
    // A set, so a title shared by several resources is listed once; its iteration order is not
    // fixed.
    HashSet<String> titles = new HashSet<String>();
    for (Element e : ElectricUtil.getAllElementsNamed(doc_e, "incl-resource")) {
      String tableId = e.getAttribute("id");
      String navname = e.getAttribute("rightnavname");
      if (StringUtil.isEmpty(navname)) {
        navname = defaultNav;
      }
      String elementname = e.getAttribute("elementname");
      if (StringUtil.isEmpty(elementname)) {
        elementname = defaultElement;
      }
      String title = e.getAttribute("maintitle");
      if (StringUtil.isEmpty(title)) {
        title = defaultTitle;
      }
      titles.add(title);
      if (rightNav != null) {
        Element rightnavTable = new Element(navname);
        rightnavTable.setAttribute("no", e.getAttribute("no"));
        rightnavTable.setAttribute("ref", tableId);
        rightnavTable.setString("title", e.getString());
        rightnavTable.setString("data", tableId);
        tbls_e.addElement(rightnavTable);
        // In right nav mode the resource stays in the page, renamed, with ref pointing to its file
        // id.
        e.setName(elementname);
        e.setAttribute("ref", tableId);
      } else {
        // In inline mode the resource is replaced by the root of md-{id}.xml; if that file is
        // missing the incl-resource stays as is.
        Element embeddedTable = mcntl.getModuleElement(tableId);
        if (embeddedTable != null) {
          embeddedTable.setName(elementname);
          Parent parent = e.getParent();
          parent.replaceChild(embeddedTable, e);
        }
      }
    }

    // set the title.
    if (titles.size() > 0) {
      String comma = ", ";
      String title = ArrayUtils.commaString(titles.toArray(new String[0]));
      // Every comma becomes ", " and the last one becomes " and ", e.g. "A,B,C" gives "A, B and
      // C". Commas inside a title are treated the same way.
      title = title.replace(",", comma);
      int replace = title.lastIndexOf(comma);
      if (replace > -1) {
        title = title.substring(0, replace) + " and " + title.substring(replace + comma.length());
      }
      tbls_e.setAttribute("title", title);
    }

    // set the childen
    if (rightNav != null) {
      if (tools_e != null) {
        rightNav.addElement(tools_e);
      }
      // Tools come first; the resource list is added only if it has entries.
      if (tbls_e.getChildren().size() > 0) { // add all resources to child of right nav
        rightNav.addElement(tbls_e);
      }
    }

    return doc_e;

  }

  /**
   * Builds up element from original and puts in _new
   *
   * @param original
   * @param _new
   * @param mcontrol
   * @param matchNumber - the part of the module name to compare
   * @return true if the original matches the module name at matchNumber
   */
  private boolean buildElement(Element original, Element _new, ModuleCntl mcontrol, int matchNumber) {

    // Every chapter or section item copies the control file attributes and title, matching or not.
    ElectricUtil.copyAttributes(original, _new, true);
    _new.setString("title", original.getString("title"));
    // Compares one position of the current mod with the item's ref, e.g. mod "1-2-3-0" matches
    // chapter ref "1-2" at CHAPTER_NO. An empty lookup never matches.
    String lookup = mcontrol.getModName().getNumber(matchNumber);
    return (!StringUtil.isEmpty(lookup) && lookup.equals(
            new ModuleName(original.getAttribute("ref")).getNumber(matchNumber)));

  }
}
