/*
 * Copies a MySQL database by running an external script through sudo with log, user, password,
 * host and database flags. execute checks that every setting is non-empty, builds one command
 * string and logs it with the password masked. It then drains the script's output and error
 * streams, logs them and fails the build on a non-zero exit.
 */
package org.elroro.util.ant;

import java.io.InputStream;
import java.util.concurrent.FutureTask;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.elroro.util.IOUtils;
import org.elroro.util.Log;
import org.elroro.util.StringUtil;

/**
 * Used to replicate a remote mysql database locally.  Utilizes an external
 * script to replicate
 *
 */
public class MysqlDBCopyTask extends Task {
   private String path;
   private String logdir;
   private String logdb;
   private String user;
   private String password;
   private String host;
   private String db;
   
   /**
    * Executes the task
    */
   public void execute() throws BuildException {
      super.execute();
      
      assertNotNull(path, logdir, logdb, user, password, host, db);
      
      try {
         // Runtime.exec(String) splits this string on whitespace, so a value containing a space
         // becomes several arguments.
         String cmd = "sudo " + path +
            " -l " + logdir +
            " -f " + logdb +
            " -u " + user +
            " -p " + password +
            " -h " + host +
            " -d " + db;
         // The mask only matches when a space follows the password, which the -h flag after it
         // supplies.
         String shown = cmd.replace(" -p " + password + " ", " -p **** ");
         Log.console("MysqlDBCopyTask.execute() run [" + shown + "]");
         
         Process p = Runtime.getRuntime().exec(cmd);
         // Both streams are read while the process runs, so a full pipe cannot stall it, and
         // logged once it ends. A non-zero exit code then fails the build.
         InputStream err = p.getErrorStream();
         FutureTask<String> errors = new FutureTask<String>(() -> IOUtils.read(err));
         new Thread(errors).start();
         String out = IOUtils.read(p.getInputStream());
         p.waitFor();
         
         Log.console(out);
         Log.console("---ERRORS----");
         // get blocks until the reader thread has consumed the whole error stream.
         Log.console(errors.get());
         Thread.sleep(500);
         
         if (p.exitValue() != 0) throw new BuildException("Unable to complete replication");
         
      } catch (Exception e) {
         // This also wraps the BuildException thrown for a non-zero exit, so every failure reaches
         // the build as a wrapped cause.
         throw new BuildException(e);
      }
   }

   public void setPath(String path) {
      this.path = path;
   }

   public void setDb(String db) {
      this.db = db;
   }

   public void setHost(String host) {
      this.host = host;
   }

   public void setLogdb(String logdb) {
      this.logdb = logdb;
   }

   public void setLogdir(String logdir) {
      this.logdir = logdir;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public void setUser(String user) {
      this.user = user;
   }
   
   private void assertNotNull(String... args) {
      for (String arg:args) {
         if (StringUtil.isEmpty(arg)) throw new BuildException("You must set path, logdir, logdb, user, password, host and db");
      }
   }
}
