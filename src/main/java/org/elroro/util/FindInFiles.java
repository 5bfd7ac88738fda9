/*
 * Ant task that searches every file with a given extension under a directory for the literal lines
 * of a pattern file, one character at a time, and reports per-line counts and a per-pattern list
 * of hits. execute collects the files and calls processFile on each. processFile loads the
 * patterns once, then feeds each character to matchChar, which advances one match position per
 * pattern and returns the patterns that have just completed. Completed matches go to a per-file
 * MatchCounterMap for the printed line counts, and to the task-wide PatternCountMap, which execute
 * prints at the end.
 */
package org.elroro.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class FindInFiles extends Task {
  private File patternFile;
  private File workingDir;
  private String extension;
  private boolean printFiles = false;
  private String[] lines;
  private char[][] patterns;
  /**
   * matchpoint[x] counts how many leading characters of patterns[x] (the same text as lines[x])
   * have matched so far; it is zeroed at each line start, so a pattern never matches across a line
   * break.
   */
  private int[] matchpoint;
  /**
   * Counts files with at least one match; it is never reset, so it accumulates across calls on one
   * instance.
   */
  private int totalMatch;
  private PatternCountMap patternCount = new PatternCountMap();

  public FindInFiles() {
  }

  public void setPatternFile(File patternFile) {
    this.patternFile = patternFile;
  }

  public void setWorkingDir(File workingDir) {
    this.workingDir = workingDir;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  public void setPrintFiles(boolean printFiles) {
    this.printFiles = printFiles;
  }

  @Override
  public void execute() throws BuildException {
    Date start = new Date();

    if (workingDir == null) {
      throw new BuildException("workingDir not set");
    }
    if (extension == null) {
      throw new BuildException("extension not set");
    }

    Log.console("Begin ["+start+"]");
    Log.console("==========================");
    Log.console("");

    Vector<File> currentFiles = new Vector<File>();

    FileUtil.recursiveAdd(workingDir, extension, currentFiles);

    try {
      for (File next : currentFiles) {
        // processFile returns true when the file had any match, so totalMatch counts files, not
        // occurrences.
        if (processFile(next)) {
          totalMatch++;
        }
      }
    } catch (IOException e) {
      Log.exception("Unable to process file", e);
      throw new BuildException(e);
    }

    // Passing lines makes the report follow pattern-file order and also list patterns that found
    // nothing.
    patternCount.print(lines);

    Log.console("==========================");
    // Integer division truncates, so 1999 ms prints as 1 second.
    Log.console("Done in "+(((new Date()).getTime()-start.getTime())/1000)+" seconds");
    Log.console("Matched "+totalMatch+" file(s) of "+currentFiles.size());
  }

  public boolean processFile(File next) throws IOException {
    generatePatterns();

    BufferedReader stream = new BufferedReader(new FileReader(next));
    MatchCounterMap matchCount = new MatchCounterMap();

    String nextLine;
    int count = 1;

    try {
      while ((nextLine = stream.readLine()) != null) {
        // Clears only the per-line counts; the file-level flag inside matchCount survives, so it
        // ends up true if any line matched.
        matchCount.clear();
        Arrays.fill(matchpoint, 0);

        for (char c : nextLine.toCharArray()) {
          String [] matches = matchChar(c);

          // Each completed pattern is counted once per occurrence: a line holding "test" twice
          // adds 2 to that line's count and two entries to the pattern's hit list.
          matchCount.count(printFiles, next.getAbsolutePath(), matches);
          patternCount.count(matches, next.getAbsolutePath(), count, nextLine);
        }

        // Runs after the character loop, so the map holds exactly this line's counts before the
        // next clear.
        matchCount.print(printFiles, nextLine, count);
        count++;
      }
    } finally {
      stream.close();
    }

    if (matchCount.fileMatch() && printFiles) {
      Log.console("");
    }

    return matchCount.fileMatch();
  }

  /**
   * Returns the patterns whose last character is current, in pattern-file order. After a full
   * match the position restarts at 0, so overlapping occurrences are missed: pattern "aa" on "aaa"
   * matches once.
   */
  private String[] matchChar(char current) {
    String[] matchArray = new String[0];

    for (int x = 0; x < patterns.length; x++) {
      int point = matchpoint[x];

      if (patterns[x][point] == current) { // match
        if (patterns[x].length-1 == point) { // end match?
          matchArray = (String[]) ArrayUtils.checkCapacity(matchArray, String.class, matchArray.length+1);
          matchArray[matchArray.length-1] = new String(patterns[x]);
          matchpoint[x]=0;
        }
        else { // next char
          matchpoint[x]++;
        }
      }
      else { // no match: go on from the longest start of the pattern that ends with this char
        // Looks for the longest p below point where the first p pattern characters equal the last
        // p matched ones and pattern[p] equals current, then resumes at p+1, or at 0 if none.
        // Example: pattern "aab" on "aaab": after "aa" point is 2, 'a' fails against 'b', p=1
        // qualifies, so point becomes 2 and the final 'b' completes the match.
        int p = point - 1;
        while (p >= 0 && !(patterns[x][p] == current && lines[x].regionMatches(point - p, lines[x], 0, p))) {
          p--;
        }
        matchpoint[x] = p + 1;
      }
    }

    return matchArray;
  }

  private void generatePatterns() throws IOException {
    // Skipped after the first call, so the patterns are read once; processFile resets the match
    // points at the start of each line.
    if (patterns != null) return; // if already run

    lines = FileUtil.readFileIntoStrings(patternFile);

    if (ArrayUtils.isEmpty(lines)) {
      Log.error("Pattern file is empty");
      throw new IOException("Pattern file is empty");
    }

    patterns = new char[lines.length][0];
    for (int x = 0; x < lines.length; x++) {
      patterns[x] = lines[x].toCharArray();
    }

    matchpoint = new int[lines.length];
    Arrays.fill(matchpoint,0);
  }

  /**
   * Per-file counter of the current line's matches, keyed by pattern text; clear resets lineMatch
   * but not fileMatch, and processFile makes a new map per file.
   */
  private class MatchCounterMap extends HashMap<String, Integer> {
    private static final long serialVersionUID = 4203397424636128422L;

    private boolean lineMatch;
    private boolean fileMatch;

    public void count(boolean shouldPrint,  String fileName, String [] keys) {
      if (ArrayUtils.isEmpty(keys)) {
        return;
      }

      // Prints the file header once, at the first match in the file, and only when printing is on.
      if (!fileMatch) {
        if (shouldPrint) Log.console("Matches found on ["+fileName+"]");
        if (shouldPrint) Log.console("-----------------------------------------");
        fileMatch = true;
      }
      if (!lineMatch) {
        lineMatch = true;
      }
      for (String match : keys) {
        Integer nextCount = get(match);
        if (nextCount == null) {
          nextCount = 0;
        }
        put(match, ++nextCount);
      }
    }

    /*
     * returns true if patterns were found on this line
     */
    public boolean lineMatch() {
      return lineMatch;
    }

    /*
     * returns true if patterns were found on this file
     */
    public boolean fileMatch() {
      return fileMatch;
    }

    @Override
    public void clear() {
      super.clear();
      lineMatch = false;
    }

    /**
     * The line text goes to debug level and the counts to console.
     */
    public void print(boolean shouldPrint,  String line, int count) {
      if (!shouldPrint) {
        return;
      }
      if (lineMatch()) {
        Log.debug("Line ["+line+"]");
      }
      for (String match : keySet()) {
        Log.console(get(match) + " match(es) ["+match+"] on line "+count);
      }
    }
  }

  /**
   * Task-wide map from pattern text to its hits, one "path (line n): text" entry per occurrence.
   */
  private static class PatternCountMap extends HashMap<String, String[]> {
    private static final long serialVersionUID = -7688814077895870147L;

    public void count(String[] keys, String fileName, int lineNumber, String line) {
      for (String key : keys) {
        String[] results = get(key);
        // The array is asked for one more slot than before (1 on the first hit), and the new entry
        // goes into its last slot.
        results = (String[]) ArrayUtils.checkCapacity(results, String.class, (results != null) ? (results.length+1) : 1);
        results[results.length-1] = fileName+" (line "+lineNumber+"): "+line;
        put(key, results);
      }
    }

    public void print(String [] patterns) {
      // Iterates the given patterns rather than the map, so order and unmatched patterns come from
      // the caller.
      for (String pattern : patterns) {
        Log.console("Pattern ["+pattern+"]");
        Log.console("-----------------------------------------");
        String [] results = get(pattern);
        if (results == null) {
          Log.console("no files found");
        }
        else {
          for (String result : results) {
            Log.console(result);
          }
        }
        Log.console("");
      }
    }
  }
}
