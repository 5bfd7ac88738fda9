package org.elroro.util.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.elroro.util.FileUtil;
import org.elroro.util.StringUtil;

/**
 * Special ANT task that takes a message and a property name 
 * to set.  Displays the message on the command line and then
 * reads the response from the console.
 *
 */
public class RequestProperty extends Task {
   private String name;
   private String message;

   public void setName(String propName) {
      name = propName;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   public void execute() throws BuildException {
      super.execute();
      
      // Both message and name must be non-empty, or the build fails.
      if (StringUtil.isEmpty(message) || StringUtil.isEmpty(name)) {
         throw new BuildException("Must define message and name");
      }
      
      System.out.println(message);
      try {
         // setProperty overwrites any existing value, unlike the choose tasks. A failed read fails
         // the build.
         getProject().setProperty(name, FileUtil.readString());
      } catch (Exception e) {
         throw new BuildException(e);
      }
   }
}
