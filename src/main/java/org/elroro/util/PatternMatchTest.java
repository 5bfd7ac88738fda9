/*
 * Checks processFile directly on temporary files, with "test" as the only pattern: one file has it
 * on two lines and must report a match, the other lacks it and must not. execute is never called,
 * so no working directory is needed.
 */
package org.elroro.util;

import java.io.File;

import junit.framework.TestCase;

public class PatternMatchTest extends TestCase {
  File testFile = null;
  File missingFile = null;
  File patternFile = null;

  protected void setUp() throws Exception {
    testFile = File.createTempFile("blaa", "xml");
    missingFile = File.createTempFile("blaa", "xml");
    patternFile = File.createTempFile("pattern", "txt");

    FileUtil.writeFile(patternFile, "test");
    FileUtil.writeFile(missingFile, "none\nhere!");
    FileUtil.writeFile(testFile, "test\nasdadasd asdasdasd\ntest123\nsdfasdf");
  }

  protected void tearDown() throws Exception {
    missingFile.delete();
    testFile.delete();
    patternFile.delete();
  }

  public void testMatch() {
    FindInFiles find = new FindInFiles();

    find.setExtension("xml");
    find.setPatternFile(patternFile);

    try {
      assertTrue("match not found", find.processFile(testFile));
      // Same instance, so the patterns loaded by the first call are reused.
      assertFalse("match found", find.processFile(missingFile));
    } catch (Exception e) {
      e.printStackTrace();
      fail(e.getMessage());
    }
  }

}
