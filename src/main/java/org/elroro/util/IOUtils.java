/*
 * Static stream and class-path helpers: resource lookup through this class's class loader, the
 * one-byte acknowledgement exchange used by SCP over SSH, and whole-stream read and write that
 * close the stream they are given.
 */
package org.elroro.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class IOUtils {

  /**
   * Returns null when no resource of that name is on the class path.
   */
  public static InputStream classLoadFile(String name) {
    return IOUtils.class.getClassLoader().getResourceAsStream(name);
  }

  public static URL classLoadURL(String name) {
    return IOUtils.class.getClassLoader().getResource(name);
  }

  /**
   * A single zero byte means success to the other side; flushing sends it at once.
   */
  public static void sendSSHAck(OutputStream out) throws IOException {
    byte[] buf = new byte[1];

    buf[0] = 0;
    out.write(buf);
    out.flush();
  }

  /**
   * Verifies an SSH protocol acknowledgement
   * @param in
   */
  public static void waitForSSHAck(InputStream in) throws IOException, GeneralException {
    int b = in.read();

    // b may be 0 for success,
    //          1 for error,
    //          2 for fatal error,
    //          -1
    if (b == -1) {
      throw new GeneralException("No response from server");
    }

    if (b != 0) {
      StringBuffer sb = new StringBuffer();
      // The message runs up to a newline, end of stream (-1) or a zero byte, whichever comes
      // first.
      int c = in.read();

      while (c > 0 && c != '\n') {
        sb.append((char) c);
        c = in.read();
      }

      switch (b) {
        case 1: // error
          throw new GeneralException("server indicated an error: "+sb.toString());
        case 2: // fatal error
          throw new GeneralException("server indicated a fatal error: "+sb.toString());
        default:
          throw new GeneralException("unknown response, code "+b+" message: "+sb.toString());
       }
    }
  }


  /**
   * Reads an InputStream into a String and closes the stream.
   *
   * @param is
   * @return String
   */
  public static String read(InputStream is) throws IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    int rc = 0;

    try
    {
      while ( (rc = is.read(buf)) > -1 )
      {
        bout.write(buf, 0, rc);
      }
    }
    finally
    {
      FileUtil.close( is );
    }

    // Decodes with the platform default charset.
    return bout.toString();
  }

  public static void write(OutputStream os, String val) throws IOException
  {
    try
    {
      // Encodes with the platform default charset; the stream is closed even when writing fails,
      // so callers must not reuse it.
      os.write(val.getBytes());
      os.flush();
    }
    finally
    {
      FileUtil.close(os);
    }
  }
}
