package org.elroro.util.config;

/**
 * Describes one key: either required with no default, or optional with a default used when the
 * file omits it.
 */
public class PropertyDescriptor {
  private String key;
  private String defaultValue;
  private boolean required;

  /**
   * Constructor for properties without a default value.
   * 
   * @param key
   * @param required
   */
  public PropertyDescriptor(String key, boolean required) {
    this.key = key;
    this.defaultValue = null;
    // A non-required key built here has a null default, so getProperty returns null when the file
    // omits it.
    this.required = required;
  }

  /**
   * Constructor for optional properties. If the property does not appear in the properties file,
   * then the default value shall be used.
   * 
   * @param key
   * @param defaultValue
   */
  public PropertyDescriptor(String key, String defaultValue) {
    this.key = key;
    this.defaultValue = defaultValue;
    this.required = false;
  }

  public String getKey() {
    return key;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public boolean isRequired() {
    return required;
  }

}
