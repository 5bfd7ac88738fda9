package org.elroro.web.module;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.NodeReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import org.elroro.util.ElectricUtil;
import org.elroro.util.Log;

/**
 * Wrapper class that loads the module control file based on the requested
 * ref (full module number). If the control file or the requested module file
 * was not found, the module is marked invalid.
 *
 */
public class ModuleCntl extends Document {

  // internal properties
  private static final long serialVersionUID = 2670219738846932451L;
  // instance variables
  private ModuleName modName = null;
  private String modDir = null;
  private String[] refs = null;
  private boolean valid = false;

  public ModuleCntl(String dir, String m) {

    try {
      modName = new ModuleName(m);
      modDir = dir;

      // get the main module XML file
      File cf = new File(getModuleFile(getModNo() + "-cntl").getAbsolutePath());
      Log.debug("ModuleCntl() : module xml [" + cf + "]");
      File mf = getModuleFile(m);
      // Both files must lie below the module directory; the page file may be missing only when the
      // bare module number was requested.
      if (cf.exists() && isInModuleDir(cf)
              && ((mf.exists() && isInModuleDir(mf)) || m.equals(getModNo()))) {
        NodeReader nr = new NodeReader(new FileReader(cf));
        try {
          read(nr);
        } finally {
          nr.close();
        }
        Log.debug("ModuleCntl() : loaded: " + modName.getModuleNumber());
        valid = true; // ok
      }
    } catch (Exception exp) {
      Log.exception("ModuleCntl initialization error", exp);
    }
  }

  /**
   * returns false if the module resource did not exist. This means
   * the requested module doesn't exist, whether referenced or launched from nav.
   * @return
   */
  public boolean isValid() {

    return valid;

  }

  /**
   * Returns the 1st module number
   *
   * @return
   */
  public String getModNo() {

    return modName.getModuleNumber();

  }

  /**
   * Returns the module number with the "md-" prefix, which is the name
   * of the module directory
   *
   * @return
   */
  public String getFullModNo() {
    return "md-" + modName.getModuleNumber();
  }

  /**
   * Returns the module name object
   * @return
   */
  public ModuleName getModName() {
    return modName;
  }

  /**
   * Returns the list of chapters
   * @return
   */
  public Elements getChapters() {
    return getRoot().getElements("chapter");
  }

  /**
   * Returns the list of evaluation
   * @return
   */
  public Element getEvaluation() {
    return getRoot().getElement("evaluation");
  }

  /**
   * returns a unique set of all the ref values in document.
   * @return
   */
  public String[] getAllRefs() {
    // The refs are computed once and the same array is returned on every later call, in document
    // order.
    if (this.refs != null) {
      return this.refs;
    }
    Vector<String> refs = new Vector<String>();
    for (Element next : (ElectricUtil.getAllElementsWithAttribute(getRoot(), "ref"))) {
      if (!refs.contains(next.getAttribute("ref"))) {
        refs.add(next.getAttribute("ref"));
      }
    }
    this.refs = refs.toArray(new String[0]);
    return this.refs;
  }

  /**
   * Returns the file for the id
   * @param id - {1-3-Ddf}
   * @return
   */
  public File getModuleFile(String id) {

    // The id has no "md-" prefix, e.g. id "1-2" gives {modDir}/md-1/md-1-2.xml.
    return new File(modDir + '/' + getFullModNo() + "/md-" + id + ".xml");

  }

  /**
   * Returns the root element of the file for the id, or null if it does not exist
   * @param id - {1-3-Ddf}
   * @return
   */
  public Element getModuleElement(String id) {

    try {
      File file = getModuleFile(id);
      if (!file.exists() || !isInModuleDir(file)) {
        return null;
      }
      return (new Document(file)).getRoot();
    } catch (Exception exp) {
      Log.exception("Unable to parse module file", exp);
      return null;
    }

  }

  /**
   * Returns true if the file lies below the directory holding the modules
   * @param file
   * @return
   * @throws IOException
   */
  private boolean isInModuleDir(File file) throws IOException {
    // The trailing separator keeps a sibling directory such as "/webx" from passing for base
    // "/web".
    String base = new File(modDir + '/').getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      base = base + File.separator;
    }
    return file.getCanonicalPath().startsWith(base);
  }
}
