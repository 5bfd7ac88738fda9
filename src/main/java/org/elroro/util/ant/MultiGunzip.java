/*
 * Gunzips every file matched by the nested filesets and names each output through one required
 * mapper. execute walks the included files of each fileset and hands each file to unzipFile.
 * unzipFile sets the inherited source and destination and calls extract, so those two values are
 * overwritten for each file.
 */
package org.elroro.util.ant;

import java.io.File;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.GUnzip;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Mapper;
import org.apache.tools.ant.util.FileNameMapper;

/**
 * Wrapper around the GUnzip to allow for mutiple files being
 * uncompressed at once
 *
 */
public class MultiGunzip extends GUnzip {
   private Mapper mapperElement = null;
   protected Vector<FileSet> filesets = new Vector<FileSet>();
   
   
   public void addFileset(FileSet set) {
      filesets.add(set);
   }
   
   /**
    * Goes through createMapper, so a bare mapper together with a mapper element still counts as
    * two mappers and fails.
    */
   public void add(FileNameMapper fileNameMapper) {
        createMapper().add(fileNameMapper);
   }
   
   public Mapper createMapper() throws BuildException {
      if (mapperElement != null) {
         throw new BuildException("Cannot define more than one mapper",
         getLocation());
      }
      mapperElement = new Mapper(getProject());
      return mapperElement;
   }
   
   public void execute() throws BuildException {
      if (mapperElement == null) throw new BuildException("Must set mapper element");
      if (filesets.size() == 0) throw new BuildException("Must add fileset");
      
      for (FileSet fs:filesets) {
         DirectoryScanner ds = fs.getDirectoryScanner(getProject());
         File base = ds.getBasedir();
         
         for (String file:ds.getIncludedFiles()) {
            unzipFile(file, base);
         }
      }
   }
   
   private void unzipFile(String file, File base) throws BuildException {
      // Paths are relative to the fileset base, so a glob mapper from *.gz to * turns a/b.txt.gz
      // into a/b.txt, written in the same base directory.
      String[] result = mapperElement.getImplementation().mapFileName(file);
      if (result.length != 1) throw new BuildException("Multiple destination names");
      String dest = result[0];
      
      setSrc(new File(base.getPath() + File.separator + file));
      setDest(new File(base.getPath() + File.separator + dest));
      extract();
   }
}
