/*
 * Runs ReplaceContent over a fresh temporary directory holding one ".txt" file of small XML text,
 * then rereads the file to check the replacement.
 */
package org.elroro.util;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class ReplaceContentTest extends TestCase {
  private File tempDir;

  ReplaceContent replacer = new ReplaceContent();

  protected void setUp() throws Exception {
      tempDir = FileUtil.createTempDir();
  }

  protected void tearDown() throws Exception {
    FileUtil.delete(tempDir);
  }

  public void testSuccessfulReplace() {
    String content = "<xml-file>\n" +
                 "   <element1>value</element1>\n" +
                 "   <element2>test</element2>\n" +
                 "</xml-file>";

    try {
      File file = File.createTempFile("blaa", ".txt", tempDir);

      FileUtil.writeFile(file, content);

      // The plain pattern "test" occurs once, inside element2.
      replacer.replace("test", "newval", ".txt", tempDir);

      assertTrue(!FileUtil.readFile(file).contains("test"));
    } catch (IOException e) {
      e.printStackTrace();
      fail(e.getMessage());
    }
  }

  public void testRegex() {
    String content = "<xml-file>\n" +
                 "   <element1>value</element1>\n" +
                 "   <element2>test</element2>\n" +
                 "</xml-file>";

    try {
      File file = File.createTempFile("blaa", ".txt", tempDir);

      FileUtil.writeFile(file, content);

      // "<.?element.>" matches "<element1>", "</element1>" and the element2 tags alike: an
      // optional character such as '/', then "element", then one character such as the digit.
      // "<xml-file>" does not match.
      replacer.replace("<.?element.>", "<kilt>", ".txt", tempDir);

      assertTrue(!FileUtil.readFile(file).contains("element"));
    } catch (IOException e) {
      e.printStackTrace();
      fail(e.getMessage());
    }
  }
}
