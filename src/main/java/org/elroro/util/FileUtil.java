package org.elroro.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Vector;

public class FileUtil {

	private static final String dot = ".";
	
	private static final String dotdot = "..";
	
	private static String separator = File.separator;
	
	static {
		// escape the backslash for use as a regular expression
		if ("\\".equals(separator)) {
			separator += separator;
		}
	}
	
    public static void delete(File file) {
        
        if (file == null) {
            return;
        }
        
        File[] children = file.listFiles();
        for (File child: children != null ? children : new File[0]) {
            delete(child);
        }
        file.delete();
    }

    public static void close(Closeable close) {
    	try {
    		if ( close != null ) {
    			close.close(); 
    		}
    	} catch (IOException e) {
    		// closing
    	}
    }

    public static void flush(Flushable flush) {
    	try {
    		if ( flush != null ) {
    			flush.flush(); 
    		}
    	} catch (IOException e) {
    		// flushing
    	}
    }
    
    public static String readFile(File file) throws IOException {
    	if (!file.exists()) {
    		return "";
    	}
    	return readFile(new FileReader(file));
    }
    
    /**
     * Read a file into a String.
     */
    public static String readFile(Reader reader) throws IOException {
    	
        StringBuffer sb = new StringBuffer();
        BufferedReader in = null;
        char[] buf = new char[1024];
        int read = 0;
        
        try {
        	in = new BufferedReader(reader);
        	while ((read = in.read(buf, 0, 1024)) > -1) {
        		sb.append(buf, 0, read);
        	}
        	
        } finally {
        	close(in);
        }
        
        return sb.toString();
    }

    public static String[] readFileIntoStrings(File file) throws IOException {
    	if (!file.exists()) {
    		return new String[0];
    	}
    	return readFileIntoStrings(new FileReader(file));
    }
    
    /**
     * Read a file into a String array.
     */
    public static String[] readFileIntoStrings(Reader reader) throws IOException {
        Vector<String> strings = new Vector<String>();
        BufferedReader in = null;
    	
        try {
	    	String next = null;
	        in = new BufferedReader(reader);
	        while ((next = in.readLine()) != null) {
	            strings.add(next);
	        }
        } finally {
        	close(in);
        }
        
        return strings.toArray(new String[0]);
    }
    
    private static InputStream consoleIn;
    private static BufferedReader console;

    public static synchronized String readString() throws IOException {
    	// One reader over System.in, left open, so a later prompt still gets its line.
    	if (console == null || consoleIn != System.in) {
    		consoleIn = System.in;
    		console = new BufferedReader(new InputStreamReader(System.in));
    	}
    	return console.readLine();
    }
    
    public static void writeFile(File file, String value) throws IOException {
    	if (StringUtil.isEmpty(value)) {
    		return;
    	}
    	BufferedWriter writer = null;
    	try {
    		writer = new BufferedWriter(new FileWriter(file));
    		writer.write(value);
    		writer.flush();
    	} finally {
    	    flush(writer);
    		close(writer);
    	}
    }

    public static File createTempDir() throws IOException {
        File storeDirectory = File.createTempFile("chi","tmp");
        storeDirectory.delete();
        storeDirectory.mkdirs();
        return storeDirectory;
    }
    
    /**
     * Generates a File object based on <code>originalName</code>.  It will
     * ensure that the given filename does not exist on the file system.  If
     * it exists, a unique file will be generated.
     * 
     * @param originalName  The original filename
     * @return  File - A file object on the File system
     */
    public static File generateUniqueFile(String originalName) {
        File file = new File(originalName);
        while (file.exists()) {
            file = new File(file.getParentFile(), StringUtil.createUniqueFileName(file.getName()));
        }
        return file;
    }
    
    public static File move(File src, File dst) throws IOException {
        copy(src, dst);
        src.delete();
        return dst;
    }
    
    public static void copy(File src, File dst) throws IOException {
        FileChannel in = new FileInputStream(src).getChannel();
        FileChannel out = new FileOutputStream(dst).getChannel();
        try {
            in.transferTo(0, in.size(), out);
        } finally {
            close(in);
            close(out);
        }
    }

    public static void copy(Reader reader, Writer writer) throws IOException {
        char[] buf = new char[1024];
        int len;
        while ((len = reader.read(buf)) != -1) {
            writer.write(buf, 0, len);
        }
    }

    public static void replaceEnd(File file, int replaceLen, String _new) throws IOException {
        if (file == null || !file.exists()) {
            throw new IOException("File does not exist");
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file,"rw");
            raf.seek(raf.length() - replaceLen);
            raf.writeBytes(_new);
        } finally {
            close(raf);
        }
    }
    
    /**
     * Removes chars from the end of the file using a FileWriter.  It is needed
     * for dealing with files that were created with UTF-8 encoding. Note that
     * it is easier to write out a special character using a Writer than to find
     * that position in the UTF-8 file and replace it with a char.  The 
     * RandomAccess removes bytes from the end of a file and not characters.
     * @param replaceLen number of bytes to remove from the end of the file
     * @throws IOException
     */
    public static void replaceEndUTF8(File file, int replaceLen, String _new) throws IOException {
        if (file == null || !file.exists()) {
            throw new IOException("File does not exist");
        }
    	BufferedWriter os = null;
    	RandomAccessFile raf = null; 
        try {
            raf = new RandomAccessFile(file,"rw");
            raf.setLength(raf.length() - replaceLen);
            raf.close();
            os = new BufferedWriter(new FileWriter(file,true));
            os.write(_new);
        } finally {
            close(raf);
            close(os);
        }
    }

    public static void recursiveAdd(File root, String extension, Collection<File> result) {
		if (root == null || !root.exists()) {
			return;
		}
		File[] children = root.listFiles();
		for (File next: children != null ? children : new File[0]) {
			if (next.isDirectory()) {
				recursiveAdd(next,extension,result);
			} else if (next.getName().endsWith(extension)) {
				result.add(next);
			}
		}		
	}
    
    public static void write(File file, String[] array) throws IOException {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            for (String next:array) {
                writer.write(next);
                writer.write('\n');
            }
            writer.flush();
        } finally {
            flush(writer);
            close(writer);
        }
    }
    
	/**
	 * Normalize pathnames.	
	 * @param p path to normalize (removes "." and "..").
	 * @return String normalized path.
	 */
	public static String normalizePath(String p) {
		StringBuffer result = new StringBuffer();
		String[] paths = p.split(separator);
		int skip = 0;
		for (int x=paths.length - 1;x>=0;x--) {
			String n = paths[x];
			if (!dot.equals(n)) {
				if (dotdot.equals(n)) {
					skip ++;
					if (skip > 0) {
						continue;
					}
				}
				if (skip > 0) {
					skip --;
				} else {
					if (result.length() > 0) {
						result.insert(0,File.separator);
					}
					result.insert(0,n);
				}
			}
		}
		return result.toString();
	}

}
