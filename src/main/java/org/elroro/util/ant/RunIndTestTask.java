/*
 * Runs one named method of a JUnit 3 TestCase inside the build and fails the build if it errors or
 * fails. execute loads the class through a child-first loader built from the nested classpath when
 * one is given, and otherwise through plain Class.forName. It then sets the test name on a new
 * instance and runs it into a TestResult. handleErrors logs the problems, with stack traces only
 * when stackTrace is set. The finally block resets the class loader whether or not the run
 * succeeded.
 */
package org.elroro.util.ant;

import java.util.Enumeration;

import junit.framework.TestCase;
import junit.framework.TestFailure;
import junit.framework.TestResult;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;
import org.elroro.util.StringUtil;

/**
 * Runs a single test method of a JUnit TestCase
 * 
 */
public class RunIndTestTask extends Task {
   private String clazz;
   private String test;
   private Path classpath;
   private AntClassLoader classLoader;
   private boolean stackTrace = false;
   
   
   public void execute() throws BuildException {
      TestResult result;
      
      try {
         classLoader = createAntClassLoader(classpath, getProject());
         
         Class<?> tClass;
         
         if (classLoader == null) {
            tClass = Class.forName(clazz);
         } else {
            // forceLoadClass makes this loader define the class itself rather than its parent, so
            // the test's own dependencies resolve from the given classpath.
            classLoader.forceLoadClass(clazz);
            tClass = Class.forName(clazz, true, classLoader);
         }
         
         if (! (tClass.newInstance()  instanceof TestCase)) {
            throw new BuildException("Object does not extend TestCase");
         }
         
         Object instance = tClass.newInstance();
         log("Running test [" + test + "]", Project.MSG_INFO);
         TestCase testCase = (TestCase)instance;
         // JUnit runs the method whose name equals the test name; a name with no matching method
         // is reported as a failure in the result.
         testCase.setName(test);
         result = new TestResult();
         testCase.run(result);
      } catch (Exception e) {
         log(StringUtil.getStackTrace(e), Project.MSG_ERR);
         throw new BuildException(e, getLocation());
      } finally {
         cleanupClassLoader(classLoader);
      }
      
      if(handleErrors(result)) {
         throw new BuildException("Test failed", getLocation());
      }
   }
   
   public void setClass(String clazz) {
      this.clazz = clazz;
   }
   
   public void setTest(String test) {
      this.test = test;
   }
   
   protected String getTest() {
      return test;
   }

   public void setStackTrace(boolean trace) {
      stackTrace = trace;
   }

   /**
    * Lazily creates the single Path that the nested classpath element and the classpath attribute
    * both use; the attribute appends into it.
    */
   public Path createClasspath() {
      if (classpath == null) classpath = new Path(getProject());
      return classpath;
   }
   
   public void setClasspath(Path s) {
      createClasspath().append(s);
   }
   
   /**
    * Logs errors and failures of the result.
    * 
    * @return true if the test did not succeed
    */
   private boolean handleErrors(TestResult result) throws BuildException {
      if (result == null) return true;
      if (result.wasSuccessful()) return false;
      
      if (result.errorCount() > 0) {
         log("--------ERRORS----------", Project.MSG_ERR);
      }
      // Errors are unexpected exceptions and failures are broken assertions; each list gets a
      // heading only when it has entries.
      for (Enumeration<?> e = result.errors(); e.hasMoreElements(); ) {
         TestFailure next = (TestFailure)e.nextElement();
         if (next.exceptionMessage() != null) {
            log(next.exceptionMessage(), Project.MSG_ERR);
         }
         if (stackTrace) log(StringUtil.getStackTrace(next.thrownException()), Project.MSG_ERR);
      }
      
      if (result.failureCount() > 0) {
         log("--------FAILURES--------", Project.MSG_ERR);
      }
      for (Enumeration<?> e = result.failures(); e.hasMoreElements(); ) {
         TestFailure next = (TestFailure)e.nextElement();
         if (next.exceptionMessage() != null) {
            log(next.exceptionMessage(), Project.MSG_ERR);
         }
         if (stackTrace) log(StringUtil.getStackTrace(next.thrownException()), Project.MSG_ERR);
      }
      
      return true;
   }
   
   private AntClassLoader createAntClassLoader(Path classpath, Project project) throws BuildException {
      if (classpath == null) return null;
      AntClassLoader classLoader = project.createClassLoader(classpath);
      
      classLoader.setParent(RunIndTestTask.class.getClassLoader());
      // Classes are looked up child-first, but junit is registered as a system package root so
      // junit classes still come from the parent. The loaded test then extends the same TestCase
      // this task casts to.
      classLoader.setParentFirst(false);
      classLoader.addJavaLibraries();
      classLoader.setThreadContextLoader();
      classLoader.addSystemPackageRoot("junit");
      
      return classLoader;
   }
   
   private void cleanupClassLoader(AntClassLoader classLoader) {
      if (classLoader != null) {
         classLoader.cleanup();
         classLoader.resetThreadContextLoader();
      }
   }
}
