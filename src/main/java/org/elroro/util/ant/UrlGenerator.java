/*
 * Crawls pages under a root URL breadth-first and writes three sorted lists: visited URLs under
 * the root, URLs outside it and links that failed to load. setRoot queues the first URL, and
 * execute calls next until the queue is empty. next fetches HTML pages and feeds them to process,
 * which scans for href values and passes each to addLink. addLink resolves each value through
 * generateUrl and drops duplicates. The scanner state buff, last and link lives in fields, so it
 * carries across reads and pages.
 */
package org.elroro.util.ant;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.elroro.util.FileUtil;
import org.elroro.util.Log;
import org.elroro.util.StringUtil;

/**
 * This is really a URL crawler.
 *
 */
public class UrlGenerator extends Task {
   private LinkedList<URLWrapper> newUrls = new LinkedList<URLWrapper>();
   private TreeSet<String> internal = new TreeSet<String>();
   private TreeSet<String> external = new TreeSet<String>();
   private TreeSet<String> failed = new TreeSet<String>();
   private String root;
   private File result;
   private File outside;
   private File errors;
   private StringBuilder buff = null;
   /**
    * Holds the last non-whitespace character, or any character inside an href, so "< a" still
    * opens a tag.
    */
   private char last = ' ';
   private boolean link = false;
   private int runcount = 0;
   
   /**
    * Must be set before execute; it is both the first queued URL and the prefix that separates
    * internal URLs from external ones.
    */
   public void setRoot(String root) throws MalformedURLException {
      this.root = root;
      newUrls.add(new URLWrapper(root, root));
   }
   
   
   public void setResult(File result) {
      this.result = result;
   }
   
   public void setExternal(File outside) {
      this.outside = outside;
   }
   
   public void setError(File errors) {
      this.errors = errors;
   }

   public void execute() throws BuildException {
      while(next());
      
      try {
         FileUtil.write(result, internal.toArray(new String[0]));
         FileUtil.write(outside, external.toArray(new String[0]));
         FileUtil.write(errors, failed.toArray(new String[0]));
      } catch (IOException e) {
         throw new BuildException(e);
      }
   }
   
   /**
    * Processes the next queued URL.
    * 
    * @return false once no URLs are left
    */
   public boolean next() {
      if (newUrls.size() == 0) return false;
      URLWrapper url = newUrls.remove();
      runcount++;
      
      if (!url.urlString().startsWith(root)) {
         external.add(url.urlString());
         return true;
      }
      
      if (runcount % 100 == 0) Log.console("Remaining new URLS " + newUrls.size() +
         " | Total processed " + internal.size());
      
      try {
         // Recorded as visited before the fetch, so the URL is listed here even if the fetch
         // fails; non-HTML responses are listed but not scanned.
         internal.add(url.urlString());
         URLConnection conn = url.getUrl().openConnection();
         String type = conn.getContentType();
         
         if (StringUtil.isEmpty(type) || !type.startsWith("text/html")) return true;
         
         char[] buffer = new char[1024];
         int len = 0;
         
         InputStreamReader reader = new InputStreamReader(conn.getInputStream());
         try {
            while ((len = reader.read(buffer, 0, 1024)) > -1) {
               process(buffer, len, url.urlString());
            }
         } finally {
            reader.close();
         }
      } catch (IOException ioe) {
         // Records the href text as written, not the resolved URL; for the root these are the
         // same.
         failed.add(url.toString());
      }
      
      return true;
   }
   
   /**
    * Scans the characters for anchor href values, keeping state across calls.
    */
   private void process(char[] buffer, int len, String referrer) {
      for (int x = 0; x < len; x++) {
         char next = buffer[x];
         
         // Only a lowercase a after < starts a candidate, and only a lowercase href= switches to
         // collecting the value; the buffer is cleared at that point so it holds only the value.
         if (last == '<' && next == 'a') buff = new StringBuilder();
         if (buff != null) buff.append(next);
         
         if (!link && buff != null) {
            if (next == '=' && buff.length() >= 5) {
               String att = buff.substring(buff.length()-5, buff.length());
               if ("href=".equals(att)) {
                  link = true;
                  buff.delete(0, buff.length());
               }
            }
         } 
         
         // For href="/x" the opening quote alone has length 1 and is skipped. The buffer then
         // grows to "/x" with both quotes, and the closing quote ends the value.
         if (link && buff.length() > 1 && next == '"') {
            addLink(buff, referrer);
            link = false;
            buff = null;
         }
         
         if (!Character.isWhitespace(next) || link) last = next;
      }
   }
   
   private void addLink(StringBuilder buff, String referrer) {
      if (buff == null) return;
      String s_url = generateUrl(buff, referrer);
      
      if (StringUtil.isEmpty(s_url)) return;
      try {
         URLWrapper url = new URLWrapper(buff.toString(), s_url);
         
         String str = url.urlString();
         // Skips links already queued, visited, or known external.
         if (newUrls.contains(url) || internal.contains(str) || external.contains(str)) return;
         newUrls.add(url);
      } catch (MalformedURLException e) {
         Log.error("Unable to generate url [" + s_url + "]");
      }
   }
   
   private String generateUrl(StringBuilder buff, String referrer) {
      if (buff.charAt(0) == '"') buff.deleteCharAt(0);
      
      int last = buff.charAt(buff.length()-1);
      if (last == '"') buff.deleteCharAt(buff.length()-1);
      
      // Drops any fragment; a lone # splits into an empty array and yields no link.
      String[] split = buff.toString().split("#");
      if (split.length == 0) return null;
      String url = split[0];
      
      if (url.length() > 7) {
         String beginning = url.substring(0, 8).toLowerCase();
         
         if (beginning.contains("://")) {
            return url;
         }
      }
      
      int colon = url.indexOf(":");
      // A scheme without a slash after the colon, such as mailto:x with the colon at 6, yields
      // null and the link is skipped.
      if (colon > -1 && colon < 11 && (colon + 1 == url.length() || url.charAt(colon+1) != '/')) return null;
      
      // A host-relative link goes on the root's scheme, host and port, not on its path.
      if (url.startsWith("/")) return root.replaceFirst("^([^:/]+://[^/]*).*$", "$1") + url;
      
      int index = referrer.split("\\?")[0].lastIndexOf("/");
      if (index > 7) referrer = referrer.substring(0, index);
      return referrer + "/" + url;
   }
   
   /**
    * Equality and hash use the resolved URL, so the same href text from another directory is
    * another URL.
    */
   private class URLWrapper {
      private String realPath;
      private URL url;
      
      URLWrapper(String path, String url) throws MalformedURLException {
         this.realPath = path;
         this.url = new URL(url);
      }
      
      URL getUrl() {
         return url;
      }

      String urlString() {
         return url.toExternalForm();
      }
      
      public String toString() {
         return realPath;
      }
      
      public boolean equals(Object obj) {
         URLWrapper wrapper = (URLWrapper)obj;
         return urlString().equals(wrapper.urlString());
      }
      
      public int hashCode() {
         return urlString().hashCode();
      }
   }
}
