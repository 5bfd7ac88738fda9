/*
 * Tree node for an SCP copy, holding a remote name, a path and, for real entries, a local file.
 * Children are listed from the local directory on first request and cached, split into
 * subdirectories and files. generateAncestorChain wraps the node in synthetic parent-directory
 * nodes taken from its path, each holding only the node below it.
 */
package org.elroro.util;

import java.io.File;
import java.util.Vector;

public class SCPFile {
  private String relativePath;
  private String remoteName;
  private File file;
  private SCPFile[] childDirs;
  private SCPFile[] childFiles;

  /**
   * The root constructor, the file maybe non-existant
   * @param relativePath
   * @param file
   */
  public SCPFile(String relativePath, File file) {
    this.relativePath = relativePath;
    this.remoteName = file.getName();
    this.file = file;
  }

  /**
   * Directory constructor without a local file, used for ancestor entries
   * @param remoteName
   * @param relativePath
   */
  private SCPFile(String remoteName, String relativePath) {
    this.remoteName = remoteName;
    this.relativePath = relativePath;
    // Empty arrays, not null, so the getters return them and never list a directory; with file
    // null, isDirectory is true.
    childDirs = new SCPFile[0];
    childFiles = new SCPFile[0];
  }

  public String getRelativePath() {
    return relativePath;
  }

  public String getRemoteName() {
    return remoteName;
  }

  public File getFile() {
    return file;
  }

  public boolean isDirectory() {
    return (file == null) || file.isDirectory();
  }

  public SCPFile [] getChildFiles() {
    if (childFiles != null) {
      return childFiles;
    }

    childFiles = generateKids(false);

    return childFiles;
  }

  public SCPFile [] getChildDirs() {
    if (childDirs != null) {
      return childDirs;
    }

    childDirs = generateKids(true);

    return childDirs;
  }

  public SCPFile generateAncestorChain() {
    SCPFile last = this;
    File parent = (new File(relativePath)).getParentFile();

    while (parent != null) {
      // Synthetic nodes take the parent's absolute path, resolved against the working directory.
      // For "a/b/c.txt" the loop builds "b" holding c.txt as a file, then "a" holding "b", and
      // returns "a".
      SCPFile next = new SCPFile(parent.getName(), parent.getAbsolutePath());

      if (last.isDirectory()) {
        next.childDirs = new SCPFile [] { last };
      }
      else {
        next.childFiles = new SCPFile [] { last };
      }

      last = next;
      parent = parent.getParentFile();
    }

    return last;
  }

  private SCPFile[] generateKids(boolean dirs) {
    // Returns empty when there is no file, or when it cannot be listed as a directory.
    if ((file == null) || (file.listFiles() == null)) {
      return new SCPFile[0];
    }

    File [] files = file.listFiles();
    Vector<SCPFile> results = new Vector<SCPFile>();

    for (File next : files) {
      if (next.isDirectory() == dirs) {
        // A child's relativePath is just its own name.
        results.add(new SCPFile(next.getName(), next));
      }
    }

    return results.toArray(new SCPFile[0]);
  }
}
