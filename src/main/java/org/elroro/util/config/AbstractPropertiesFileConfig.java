/*
 * Loads a classpath properties resource and serves its values to subclasses. The constructor
 * indexes the descriptors by key, loads the resource, and then checks that each required key has a
 * value in the file. After that, subclasses read values as plain strings, as files checked on
 * disk, or as comma-separated sets. A missing or unreadable resource throws only when
 * resourceRequired is set; otherwise the error is logged and an empty or partly filled Properties
 * object is kept.
 */
package org.elroro.util.config;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.elroro.util.Log;

/**
 * Configuration from a properties file. This is intended as a read-only configuration. The clients
 * *should* not need to modify any property value programmatically.
 * 
 */
public abstract class AbstractPropertiesFileConfig {
  private String resourceName;
  private boolean resourceRequired;

  private Map<String, PropertyDescriptor> propertyDescriptors;
  private Properties properties;

  protected AbstractPropertiesFileConfig(String resourceName, boolean resourceRequired,
      PropertyDescriptor[] propertyDescriptorArray) {
    this.resourceName = resourceName;
    this.resourceRequired = resourceRequired;

    // If two descriptors share a key, the later one replaces the earlier one.
    propertyDescriptors = new HashMap<String, PropertyDescriptor>();
    for (PropertyDescriptor desc : propertyDescriptorArray) {
      propertyDescriptors.put(desc.getKey(), desc);
    }

    /*
     * Read Properties
     */
    readProperties();
  }

  public final String getProperty(String key) {
    PropertyDescriptor desc = propertyDescriptors.get(key);
    // A key with no descriptor gives null even when the file defines it.
    if (desc == null) {
      return null;
    }

    // The default is used only when the key is absent from the file, so a key present with an
    // empty value returns an empty string.
    return properties.getProperty(key, desc.getDefaultValue());
  }

  private final void readProperties() {
    properties = loadProperties();
    /*
     * If any of the Properties is required, then make sure it is loaded and not null
     */
    for (PropertyDescriptor desc : propertyDescriptors.values()) {
      if (desc.isRequired()) {
        // The value must be in the file itself, because a descriptor's default does not satisfy
        // the check.
        getValueWithAssert(desc.getKey());
      }
    }
  }

  private final Properties loadProperties() {
    Properties properties = new Properties();
    // The resource name is resolved by the class loader of the concrete subclass.
    InputStream is = this.getClass().getClassLoader().getResourceAsStream(resourceName);
    if (is != null) {
      try {
        properties.load(is);
      } catch (Throwable t) {
        /*
         * propagate the exception so that the caller knows there was a problem.
         */
        if (resourceRequired) {
          throw new IllegalStateException("Could not load properties resource " + resourceName, t);
        } else {
          Log.exception("Could not load properties resource " + resourceName, t);
        }
      }
    } else {
      if (resourceRequired) {
        throw new IllegalStateException("Could not find properties resource " + resourceName);
      } else {
        Log.error("Could not find properties resource " + resourceName);
      }
    }

    return properties;
  }

  private final String getValueWithAssert(String propertyName) {
    String value = properties.getProperty(propertyName);
    if (value == null) {
      throw new IllegalStateException("Cannot find value for property " + propertyName);
    }

    return value;
  }

  protected final File getRelativeFileWithAssert(File parentDir, String propertyName, boolean isDir) {
    String relPath = getValueWithAssert(propertyName);
    // A relative value is resolved against parentDir, so a parent of /srv and a value of logs give
    // /srv/logs.
    File file = new File(parentDir, relPath);
    assertFileExistsAndCorrectType(propertyName, file, isDir);

    return file;
  }

  protected final File getAbsoluteFileWithAssert(String propertyName, boolean isDir) {
    String abPath = getValueWithAssert(propertyName);
    File file = new File(abPath);
    assertFileExistsAndCorrectType(propertyName, file, isDir);

    return file;
  }

  private final void assertFileExistsAndCorrectType(String propertyName, File file, boolean isDir) {
    String abPath = file.getAbsolutePath();
    if (!file.exists()) {
      throw new IllegalStateException(
          "File/Folder for " + propertyName + " ( " + abPath + " ) doesn't exist");
    }

    if (isDir && !file.isDirectory()) {
      throw new IllegalStateException("Path " + abPath + " is not a directory");
    }

    // A path that exists but is not a directory counts as a regular file here.
    if (!isDir && file.isDirectory()) {
      throw new IllegalStateException("Path " + abPath + " is not a regular file");
    }
  }

  protected final Set<String> getStringSet(String propertyName) {
    Set<String> valueSet = new LinkedHashSet<String>();
    String valueList = properties.getProperty(propertyName);
    if (valueList != null) {
      // All whitespace is removed, including inside items, so "a b, c" gives "ab" and "c". An
      // empty value yields a set holding one empty string.
      valueList = valueList.replaceAll("\\s", "");
      String[] members = valueList.split(",");

      if (members != null && members.length > 0) {
        valueSet.addAll(Arrays.asList(members));
      }
    }

    return valueSet;
  }
}
