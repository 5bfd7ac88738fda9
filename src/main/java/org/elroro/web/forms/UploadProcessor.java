/*
 * Validates the files named by a form's upload parameter and records the outcome on each question,
 * then hands off to the parent notification processing. init loads the element and attribute names
 * from the form configuration, and doProcess uses them to read the page post's upload-config
 * element. For each uploaded key, the file's name must resolve inside the upload directory.
 * getFile then locates the file and may move it to a configured path. overSize and badExt set an
 * error attribute on the question, and a flagged file is deleted after fail() is called.
 */
package org.elroro.web.forms;

import electric.xml.Element;

import java.io.File;
import java.io.IOException;

import org.elroro.util.ElectricUtil;
import org.elroro.util.FileUtil;
import org.elroro.util.Log;
import org.elroro.util.ServletUtil;
import org.elroro.util.StringUtil;
import org.elroro.web.AbstractApplicationContext;
import org.elroro.web.AbstractApplicationServlet;
import org.elroro.web.AbstractResourceContext;

public class UploadProcessor extends AbstractNotificationProcessor {
  /**
   * Keys looked up in FormConfig; each field below holds the default name used when its key is not
   * configured.
   */
  private static final String configElement = "upload-config-element";
  private static final String pathElement = "upload-path-element";
  private static final String sizeElement = "upload-size-element";
  private static final String typeElement = "upload-type-element";
  private static final String errorAttribute = "upload-error-attribute";
  private static final String sizeErrorKey = "upload-size-error-key";
  private static final String typeErrorKey = "upload-type-error-key";
  private static final String syncVar = "sync";

  /**
   * Name of the post element holding per-upload settings (path, size limit, allowed types).
   */
  private String cfg_e = "upload-config";
  private String uploadPath = "path";
  private String uploadSize = "size-limit";
  private String uploadType = "type-restriction";
  private String errorAtt = "error";
  private String sizeError = "size";
  private String typeError = "type";


  /**
   * Each value falls back to the field's current default, so a missing config key leaves the
   * default in place.
   */
  @Override
  protected void init(FormConfig config) {
    cfg_e = config.getConfigValue(configElement, cfg_e);
    uploadPath = config.getConfigValue(pathElement, uploadPath);
    uploadSize = config.getConfigValue(sizeElement, uploadSize);
    uploadType = config.getConfigValue(typeElement, uploadType);
    errorAtt = config.getConfigValue(errorAttribute, errorAtt);
    sizeError = config.getConfigValue(sizeErrorKey, sizeError);
    typeError = config.getConfigValue(typeErrorKey, typeError);
  }


  @Override
  protected void doProcess(AbstractResourceContext rc, Element pe, FormConfig conf) {
    // The upload parameter holds a comma-separated list of question keys, for example "photo,cv";
    // with none, parent processing is skipped entirely.
    if (StringUtil.isEmpty(rc.getParameter(ServletUtil.UPLOADKEY))) {
      Log.error("UploadProcessor.doProcess() : no files uploaded");
      return;
    }

    Element post = rc.getPagePost();
    Element config_e = ElectricUtil.getFirstElementNamed(post, cfg_e);
    for (String key : rc.getParameter(ServletUtil.UPLOADKEY).split(",")) {
      Element question = conf.getQuestionElement(key);
      String fileName = rc.getParameter(key);
      
      // Keys without a matching question or without a submitted file name are skipped silently.
      if (question == null || StringUtil.isEmpty(fileName)) {
        continue;
      }

      String uploadDir = AbstractApplicationServlet.getUploadPath(rc.getApplicationContext());
      // Guards against names such as "../x" that resolve outside the upload directory before the
      // file is touched.
      if (!isWithinDir(uploadDir, fileName)) {
        Log.error("UploadProcessor.doProcess() : file name outside upload directory");
        continue;
      }

      File file = getFile(fileName, config_e, rc);
      Log.console("UploadProcessor.doProcess() : file [" + file + "]");
      if (!file.exists()) {
        Log.error("Unable to find file");
        continue;
      }
      // The parameter and the answer are rewritten to the final name, which can differ when
      // getFile moved the file to a unique name.
      rc.setParameter(key, file.getName());
      question.setString(conf.getAnswerKey(), file.getName());

      if (overSize(file, config_e)) {
        question.setAttribute(errorAtt, sizeError);
      }
      // Both checks write the same attribute, so a type error replaces a size error when both
      // apply.
      if (badExt(file, config_e)) {
        question.setAttribute(errorAtt, typeError);
      }
      // Any error attribute on the question, including one already present, fails the form and
      // removes the uploaded file.
      if (question.hasAttribute(errorAtt)) {
        Log.error("UploadProcessor.doProcess() : unable to upload file");
        fail();
        file.delete();
      }
    }
    super.doProcess(rc, pe, conf);
  }


  /**
   * Returns the file in the upload directory unless the config gives an override path, resolved
   * under the app web directory. In that case the file is moved there under a unique name, and the
   * original is returned if the move fails.
   */
  private File getFile(String name, Element config, AbstractResourceContext rc) {
    AbstractApplicationContext ac = rc.getApplicationContext();
    String currentPath = AbstractApplicationServlet.getUploadPath(ac);
    File original = new File(currentPath + File.separator + name);
    String override = (config != null) ? config.getString(uploadPath) : null;
    if (StringUtil.isEmpty(override)) {
      return original;
    }
    
    Log.debug("UploadProcessor.getFile(): override path [" + override + "]");

    String sep = File.separator;
    String newname = rc.getAppWebDir() + sep + override + sep + name;
    // Moving a file onto its own location is refused and the original is kept.
    if (new File(newname).equals(original)) {
      Log.error("UploadProcessor.getFile() : configuration attempts to copy to original file");
      return original;
    }
    
    try {
      // Holds one shared lock across name generation and the move, so concurrent uploads cannot
      // claim the same unique name.
      synchronized (syncVar) {
        File unique = FileUtil.generateUniqueFile(newname);
        return FileUtil.move(original, unique);
      }
    } catch (IOException e) {
      Log.exception("Unable to move file to new location", e);
      return original;
    }
  }


  /**
   * Compares canonical paths: base "/up" with name "../etc/x" resolves to "/etc/x" and fails. A
   * name resolving to the directory itself, such as ".", is also rejected.
   */
  private static boolean isWithinDir(String base, String name) {
    try {
      File dir = new File(base + File.separator).getCanonicalFile();
      File target = new File(base + File.separator + name).getCanonicalFile();
      return target.toPath().startsWith(dir.toPath()) && !target.equals(dir);
    } catch (IOException e) {
      return false;
    }
  }


  private boolean overSize(File file, Element config_e) {
    // Default limit of 1000000 bytes, kept when the config element is null, the value is absent or
    // it is not a number.
    long size = 1000000;
    long fileSize = file.length();
    try {
      size = Long.parseLong(config_e.getString(uploadSize));
    } catch (Exception e) {

    }
    Log.debug("UploadProcessor.overSize() : size restriction " + size);
    Log.debug("UploadProcessor.overSize() : file size " + fileSize);
    return fileSize > size;
  }


  /**
   * With no types configured every extension passes. A name without a dot fails. Matching is exact
   * and case-sensitive against the trimmed list: "a.tar.gz" with "pdf, gz" passes on "gz", but
   * "A.PDF" does not match "pdf".
   */
  private boolean badExt(File file, Element config) {
    String types = (config != null) ? config.getString(uploadType) : null;
    if (StringUtil.isEmpty(types)) {
      return false;
    }
    String[] split = file.getName().split("\\.");
    if (split.length < 2) {
      return true;
    }
    String extension = split[split.length - 1].trim();
    for (String next : types.split(",")) {
      if (next.trim().equals(extension)) {
        return false;
      }
    }
    return true;
  }

}
