/*
 * Splits a module reference such as "md-1-2-0-0" into dash-separated module, chapter, section and
 * page numbers, after stripping an optional "md-" prefix. The index constants pick a part through
 * getNumber. An empty or null name leaves every field null.
 */
package org.elroro.web.module;

import org.elroro.util.StringUtil;

/**
 * Simple class that keeps track of the module number <br>
 * component pieces:
 *
 */
public class ModuleName {

  // internal properties
  public static final int MODULE_NO = 0;
  public static final int CHAPTER_NO = 1;
  public static final int SECTION_NO = 2;
  public static final int PAGE_NO = 3;
  // instance variables
  private String fullName;
  private String moduleNumber;
  private String chapterNumber;
  private String sectionNumber;
  private String pageNumber;
  private String[] original;

  public ModuleName(String name) {

    if (StringUtil.isEmpty(name)) {
      return;
    }
    if (name.startsWith("md-")) {
      name = name.substring(3);
    }
    this.fullName = name;
    // For example, "1-2-0-0" yields ["1","2","0","0"], while "1-2" leaves the section and page
    // numbers null.
    original = name.split("-");

    // set module number
    this.moduleNumber = original[0];

    if (original.length > 1) {
      this.chapterNumber = original[1];
    }
    if (original.length > 2) {
      this.sectionNumber = original[2];
    }
    if (original.length > 3) {
      this.pageNumber = original[3];
    }
  }

  public String getFullName() {
    return fullName;
  }

  public String getChapterNumber() {
    return chapterNumber;
  }

  public String getModuleNumber() {
    return moduleNumber;
  }

  public String getPageNumber() {
    return pageNumber;
  }

  public String getSectionNumber() {
    return sectionNumber;
  }

  public String getNumber(int id) {
    // Returns null when the name was empty or has too few parts, for example getNumber(SECTION_NO)
    // on "1-2".
    return (original != null && original.length > id ? original[id] : null);
  }
}
