package org.elroro.util.ant;

import java.util.Map;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.elroro.util.FileUtil;

/**
 * This task should be used to retrieve input from the command line for a test
 * to run. You need to set the variable that it will store the results in. You
 * also need to pass it a file set so it knows what to parse The file set must
 * be a directory. This is an abstract class.
 * 
 */
public abstract class ChooseTask extends Task {
   private String var;
   private Vector<FileSet> filesets = new Vector<FileSet>();
   
   public void setVar(String var) {
      this.var = var;
   }
   
   /**
    * Throws instead of returning null so a missing var attribute fails the build.
    */
   String getVar() throws BuildException {
      if (var == null) throw new BuildException("Parameter var must be set");
      return var;
   }
   
   public void addConfiguredFileset(FileSet fileset) {
      filesets.add(fileset);
   }
   
   Vector<FileSet> getFilesets() {
      return filesets;
   }
   
   /**
    * Prints the numbered choices, reads the chosen number from the console
    * and stores the matching value in the given property.
    */
   public void setResult(String message, String variable, Project project,
         Map<Integer, String> possibles) {
      // With no choices nothing is printed or read, and the property stays unset.
      if (possibles.size() == 0) return;
      System.out.println(message);
      for (Integer next:possibles.keySet()) {
         System.out.println(" " + next + " : " + possibles.get(next));
      }
      Integer result;
      try {
         // Non-numeric input fails the build. A number with no matching key stores null.
         result = new Integer(FileUtil.readString());
      } catch (Exception e) {
         throw new BuildException(e); // Do this to force build failure
      }
      
      // setNewProperty leaves an already defined property unchanged.
      project.setNewProperty(variable, possibles.get(result));
   }
}
