/*
 * Static logging front end: general messages go to a commons-logging log, while search queries go
 * to a separate java.util.logging logger that writes to a rotating file under the application's
 * web directory. The search logger is built on the first search call. If no logger name ends in
 * "search.log", the root configuration is first loaded from the class path. Then a logger named by
 * the file path gets a file handler, unless it already has one.
 */
package org.elroro.util;

import electric.xml.Element;

import java.io.InputStream;
import java.util.logging.FileHandler;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.logging.LogFactory;
import org.elroro.web.AbstractResourceContext;
import org.elroro.web.Parameters;

/**
 * Logger with commandline output
 *
 */

public class Log
{
  private static org.apache.commons.logging.Log log = LogFactory.getLog(Log.class);
  private static Logger searchLog;

  public static void console(Object obj)
  {
    log.info(obj + "");
  }

  public static boolean isDebugEnabled()
  {
    return log.isDebugEnabled();
  }

  public static void debug(Object obj)
  {
    log.debug(obj + "");
  }

  public static void warn(Object obj)
  {
    // Warnings are logged at error level and are told apart only by the prefix.
    log.error("*** WARNING [" + obj + "]");
  }

  public static void error(Object obj)
  {
    log.error("*** ERROR [" + obj + "]");
  }

  public static void begin(Object obj)
  {
    log.debug(obj + " : BEGIN");
  }

  public static void end(Object obj)
  {
    log.debug(obj + " : END");
  }

  public static void printXml(String appName, Element e)
  {
    if (e == null)return;

    console(appName + " : " + e.getName() + " XML\n");

    console(e.toString());
  }

  public static void debugXml(String appName, Element e)
  {
    if (e == null)return;

    debug(appName + " : " + e.getName() + " XML\n");
    debug(e.toString());
  }

  /**
   * Logs the exception message as an error and the stack trace as info
   */
  public static void exception(String msg, Throwable exp)
  {
    error(msg + ": " + exp.getMessage());

    // The stack trace goes at info level, so it only shows when info is enabled.
    log.info(msg, exp);
  }

  /**
   * Log search query
   * @param query
   */
  public static void search(String query, AbstractResourceContext ctx) {
    if (StringUtil.isEmpty(query) || (ctx == null)) return;

    // This check is outside the lock; initSearchLog repeats it inside, so only one thread
    // configures the logger.
    if (searchLog == null) initSearchLog(ctx);

    String address = ctx.getParameter(Parameters.USER_IP);

    searchLog.info("query ["+query+"] from address ["+address+"]");
  }

  /**
   * Return the commons logger
   * @return Logger
   */
  public static org.apache.commons.logging.Log getLogger() {
    return log;
  }

  /**
   * Pass the value returned by the previous call as timing: with timing 1000 and a current time of
   * 1250 it logs "timing 250" and returns 1250. With debug off it logs nothing and returns 0.
   */
  public static long timing(String className, long timing, String info) {
    if (!isDebugEnabled()) return 0;

    long now = System.currentTimeMillis();
    String msg = className+"() : timing "+(now - timing);
    if (!StringUtil.isEmpty(info)) msg += " at ["+info+"]";

    debug(msg);

    return now;
  }

  private static void initSearchLog(AbstractResourceContext ctx) {
    synchronized (log) {
      if (searchLog != null) return;

      initRootSearchLog();

      String logfile = ctx.getAppWebDir()+"/app-logs/search.log";
      // Loggers are shared by name, so the same path yields the same instance; the handler check
      // below keeps a second file handler from being added.
      searchLog = Logger.getLogger(logfile);

      if (searchLog.getHandlers().length > 0) {
        console("Log.initSearchLog() : retrieve ["+logfile+"]");
        return;
      }

      console("Log.initSearchLog() : configure ["+logfile+"]");

      try {
        // Rotates over two files of up to 50,000,000 bytes each, appending to existing ones.
        FileHandler fh = new FileHandler(logfile, 50000000, 2, true);
        fh.setFormatter(new SimpleFormatter());
        searchLog.addHandler(fh);
      }
      catch (Exception e) {
        exception("Unable to add search log file handler", e);
      }
    }
  }

  /**
   * Initializes the root search log if not done so already
   */
  private static void initRootSearchLog() {
    for (String name : LogManager.getLoggingMXBean().getLoggerNames()) {
      if (name.endsWith("search.log")) {
        return;
      }
    }

    // JRE does not have a search log, build it
    InputStream st = IOUtils.classLoadFile("search.log.properties");

    if (st == null) {
      error("Unable to find root search log configuration");
      return;
    }

    console("Log.initRootSearchLog() : configure root logger");

    try {
      // Replaces the whole java.util.logging configuration, not only the search logger.
      LogManager.getLogManager().readConfiguration(st);
    } catch (Exception e) {
      exception("Unable to load root search log configuration", e);
    } finally {
      FileUtil.close(st);
    }
  }
}
