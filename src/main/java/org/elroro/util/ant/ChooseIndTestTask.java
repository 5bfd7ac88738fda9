/*
 * Adds a second prompt for one test method. After the parent prompt stores the chosen class name
 * under var, that class's public methods whose names start with "test" are numbered and offered,
 * and the chosen method is stored under ivar.
 */
package org.elroro.util.ant;

import java.lang.reflect.Method;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;

public class ChooseIndTestTask extends ChooseTestTask {
   private String ivar;
   
   public void execute() throws BuildException {
      super.execute();
      
      String clazz = getProject().getProperty(getVar());
      if (clazz == null || ivar == null) return;
      
      try {
         // The sorted set orders the names alphabetically and merges overloads that share a name,
         // so the numbers from 1 follow that order.
         TreeSet<String> files = new TreeSet<String>();
         TreeMap<Integer, String> allFiles = new TreeMap<Integer, String>();
         
         for (Method next:Class.forName(clazz).getMethods()) {
            if (next.getName().startsWith("test")) files.add(next.getName());
         }
         
         int x = 1;
         for (String next:files) {
            allFiles.put(x++, next);
         }
   
         setResult("Please choose an individual test to run", ivar, getProject(), allFiles);
      } catch (Exception e) {
         throw new BuildException(e);
      }
   }
   
   public void setIvar(String ivar) {
      this.ivar = ivar;
   }
}
