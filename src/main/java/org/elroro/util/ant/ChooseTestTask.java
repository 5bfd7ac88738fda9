/*
 * Builds a numbered list of class names from the files matched by every nested fileset, prompts
 * for one and stores the choice in the var property.
 */
package org.elroro.util.ant;

import java.io.File;
import java.util.TreeMap;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.FileSet;

/**
 * Specific to choosing a JUnit test
 *
 */
public class ChooseTestTask extends ChooseTask {
   public void execute() throws BuildException {
      TreeMap<Integer, String> allFiles = new TreeMap<Integer, String>();
      
      for (FileSet next:getFilesets()) {
         DirectoryScanner ds = next.getDirectoryScanner(getProject());
         
         for (int x = 0; x < ds.getIncludedFiles().length; x++) {
            String name = new File(ds.getIncludedFiles()[x]).getPath();
            // Both path separators become dots and the .class suffix is dropped, so
            // org/x/FooTest.class becomes org.x.FooTest; numbering continues from 1 across all
            // filesets.
            name = name.replaceAll("/|\\\\", ".");
            allFiles.put(allFiles.size() + 1, name.replaceAll("\\.class$", ""));
         }
      }
      
      setResult("Please choose a test to run", getVar(), getProject(), allFiles);
   }
}
