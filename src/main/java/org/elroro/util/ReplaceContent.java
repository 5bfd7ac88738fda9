/*
 * Command-line regex replace: collects the files matching a filter under each directory and
 * rewrites in place those whose content contains the pattern.
 */
package org.elroro.util;

import java.io.File;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplaceContent {


  public static void main (String [] args) {
    ReplaceContent check = new ReplaceContent();

    // Expects the regex, the replacement, the filter, then one or more directories.
    if (args.length < 4) {
      Log.error("Usage: ReplaceContent <original> <replace> < file filter> <directories...>");
      System.exit(1);
    }

    for (int x = 3; x < args.length; x++) {
      check.replace(args[0], args[1], args[2], new File(args[x]));
    }
  }

  public void replace(String original, String replace, String filter, File root) {
    Log.console("ReplaceContent.replace() : replacing in directory ["+root+"]");

    if (!root.exists()) return;

    Vector<File> currentFiles = new Vector<File>();

    FileUtil.recursiveAdd(root, filter, currentFiles);

    int modified = 0;

    Pattern pattern = Pattern.compile(original);

    for (File file : currentFiles) {
      try {
        Matcher matcher = pattern.matcher(FileUtil.readFile(file));

        // Files without a match are never written, so their contents and modification time stay as
        // they were.
        if (!matcher.find()) {
          Log.debug("ReplaceContent.replace() : skip ["+file+"]");
          continue;
        }

        Log.console("ReplaceContent.replace() : update ["+file+"]");

        // The replacement follows Matcher.replaceAll rules, so $ and backslash in it are special.
        FileUtil.writeFile(file, matcher.replaceAll(replace));
        modified++;
      } catch (Exception e) {
        // A failing file is logged and skipped; the loop goes on, and that file is not counted as
        // modified.
        Log.exception("Unable to replace on file ["+file+"]", e);
      }
    }

    Log.console("------------------");
    Log.console("ReplaceContent.replace() : " + currentFiles.size() + " total file(s)");
    Log.console("ReplaceContent.replace() : " + modified + " modified file(s)");
  }
}
