package org.elroro.web;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.IXPath;
import electric.xml.NodeList;
import electric.xml.Parent;
import electric.xml.xpath.TMEXPathFactory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.elroro.util.ArrayUtils;
import org.elroro.util.ElectricUtil;
import org.elroro.util.FileUtil;
import org.elroro.util.IOUtils;
import org.elroro.util.Log;
import org.elroro.util.StringUtil;
import org.w3c.dom.Node;

/**
 * <p>
 * Allows the developer to setup a remote-include within a page post, will remove the remote-include
 * element and insert the retrieved results directly into the XML.
 * <B>IMPORTANT : ONLY WORKS ON WEB.XML PRODUCED PAGE POSTS.</B>
 * {@.xml
 *   <remote-include server="otherVivoServer" page="firstExamplePage"/>
 *   <remote-include server="otherVivoServer" page="secondExamplePage">
 *   	  <queries>
 * 	    <query>
 *        <name>name1</name>
 *        <value>val1</value>
 *      </query>
 * 	    <query>
 *        <name>name2</name>
 *        <value>val2</value>
 *      </query>
 *    </queries>
 *  </remote-include>
 *  <remote-include server="otherVivoServer" page="thirdExamplePage">
 *    <xpath>//not/including/this/element/in/this/node</xpath>
 *  </remote-include>
 * }
 * <P>
 * Whenever multiple remote includes to the same page are being done in a single XSL, then caching the includes will
 * create large efficiencies in processing. You can include directives on how to cache an object within the tag as well:
 * <remote-include server="myserver" page="slowremotepage" timeout="600">
 *    <queries>
 *        <query>
 *            <name>a-param-to-cache</name>
 *            <value>1234</value>
 *        </query>
 *   </queries>
 * </remote-include>
 * <p>
 * This directive instructs the PP to store a cached version of the result in a file named after the MD5 hash
 * of the full request URL, for future reuse. The timeout param instructs the include directive to use its cached
 * version of the file as long as it has been updated within the last 10 minutes (timeout in seconds!). Successive
 * calls will load directly from the cache. This is a HARD CACHE, use it wisely ;)
 * </P>
 * <p>
 *	Configure as so :
 * </p>
 * {@.call
 *   <call class="RemoteInclude" method="doInclude"/>
 * }
 * <p>
 * Call this method from your web.xml, or add it into any lookup. If you use it in an XSL include this directive as a
 * separate call below the lookup. I would strongly suggest a separate lookup as the remote- elements must be
 * removed before apply to any template or they will persist in the output.
 * </p>
 */
public class RemoteInclude implements PageClassCall {

    private static final String serverConfig = "remote-include.xml";
    private static final String timeoutParam = "timeout";

    private static final TMEXPathFactory xpathFact = new TMEXPathFactory();
    /**
     * This static fair lock guards the cache files for all instances: parses take the read lock,
     * writes take the write lock. The expiry check runs outside it.
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
    /**
     * The cache lives under the JVM temp directory and is shared by all instances. Nothing here
     * deletes old entries.
     */
    private static final File cacheDir = new File(System.getProperty("java.io.tmpdir") + File.separator + "remoteIncludeCache");
    private static boolean remoteDisabled = false;

    private AbstractResourceContext rc;
    private Element config;

    public RemoteInclude() {
        // getConfig() also stores the field, so later property lookups reuse this load.
        Element config = getConfig();

        if (config == null) {
            return;
        }

        String disabled_str = config.getAttribute("remote-disabled");
        // Only a "true" value, in any case, disables remote servers. A missing config leaves the
        // static flag as a previous instance set it.
        remoteDisabled = disabled_str != null && Boolean.parseBoolean(disabled_str);
    }

    public void setApplicationContext(AbstractApplicationContext appCtx) {}
    public void setResourceContext(AbstractResourceContext resCtx) {
        this.rc = resCtx;
    }

    /**
     * <p>Call method with the calling PP context...</p>
     *
     * @param request HttpServletRequest
     * @param post_e Element
     */
    public Element doInclude(HttpServletRequest request, Element post_e) {
        // Elements named "remote-include" are processed before those named "include".
        Element[] includes = ElectricUtil.getAllElementsNamed(rc.getPagePost(), "remote-include");
        includes = (Element[])ArrayUtils.append(includes, ElectricUtil.getAllElementsNamed(rc.getPagePost(), "include"), Element.class);

        for (Element next : includes) {
            Element xml = retrieveXml(next);
            // A failed retrieval leaves the include element in place in the page post.
            if (xml == null) {
                continue;
            }
            String xpathStr = next.getElement("xpath") != null ? next.getElement("xpath").getString() : null;

            // With no xpath, or no match, the whole retrieved root replaces the include element.
            if (!processXpath(xpathStr, xml, next)) {
                next.getParent().replaceChild(xml, next);
            }
        }

        return null;
    }


    /**
     * Retrieve the xml using an URL, manage the cache if required. Construct the URL
     * from the direction saved in the xml.
     *
     * @param next Element
     * @return Element
     */
    private Element retrieveXml(Element next) {
        String server = next.getAttribute("server");
        String page = next.getAttribute("page");

        String baseUrl = getBaseUrl(server);

        if (StringUtil.isEmpty(baseUrl) || StringUtil.isEmpty(page)) {
            return null;
        }

        StringBuffer urlBuffer = new StringBuffer(baseUrl + "?page=" + page + "&skiptransform=true");

        for (Element query : ElectricUtil.getAllElementsNamed(next.getElement("queries"), "query")) {
            String key = query.getElement("name").getString();
            String value = query.getElement("value").getString();

            if (!StringUtil.isEmpty(key) && !StringUtil.isEmpty(value)) {
                urlBuffer.append('&' + key + '=' + value);
            }
        }

        String url = urlBuffer.toString();

        Log.console("RemoteInclude.retrieveXml() : url [" + url + "]");

        // The file name is the MD5 of the full URL, so a different query order gives a separate
        // cache entry.
        File file = getCacheFile(url);
        Element result = null;

        try {
            lock.readLock().lock();
            // A cache file that fails to parse leaves result null, which forces a fresh fetch.
            result = file.exists() ? (new Document(file)).getRoot() : null;
        }
        catch (Exception e) {
            Log.exception("Unable to parse cache file", e);
        }
        finally {
            lock.readLock().unlock();
        }

        if ((result != null) && (!expired(next, file, server))) {
            Log.console("RemoteInclude.retrieveXml() : return cached version [" + file + "]");
            return result;
        }

        InputStream is = null;

        // If the fetch fails after an expired cache hit, result still holds the stale cached root.
        // That root is returned and written back, which refreshes its modification time.
        try {
            URLConnection conn = new URL(url).openConnection();

            is = conn.getInputStream();
            result = (new Document(is)).getRoot();
        } catch (Exception e) {
            Log.exception("Unable to load remote include", e);
        } finally {
            FileUtil.close(is);
        }

        addToCache(url, result);

        return result;
    }

    /**
     * Load the remote-include.xml configuration and retrieve the property
     * setup for the passed $server string
     *
     * @param server
     * @param key
     * @return
     */
    private String getProperty(String server, String key) {
        // The first config element whose name attribute equals server wins. A null server never
        // matches.
        for (Element next : ElectricUtil.getAllElementsWithAttribute(getConfig(), "name")) {
            if (server != null && server.equals(next.getAttribute("name"))) {
                return next.getAttribute(key);
            }
        }

        return null;
    }

    /**
     * All remote calls go through the server configured in {@code remote-include.xml}. However
     * calls to local resources will not have a server attribute - they simply retrieve
     * the relative page in this server. In order to manage this simply we provide two
     * different methods for base URL lookup depending on configuration.
     *
     * @param server String
     * @return String
     */
    private String getBaseUrl(String server) {
        if (StringUtil.isEmpty(server)) {
            Log.debug("RemoteInclude.getBaseUrl() : processing local include");
            String url = rc.getParameter(Parameters.REQUEST_URL);

            if (StringUtil.isEmpty(url)) {
                return null;
            }

            return url.split("\\?")[0];
        }
        else {
            Log.debug("RemoteInclude.getBaseUrl() : processing remote include");
            if (!remoteDisabled) {
                return getProperty(server, "url");
            }
        }

        // This is reached only for a named server while remote includes are disabled.
        String page = rc.getParameter(Parameters.PAGE);
        Log.error("Remote include disabled but used in [" + page + "]");
        return null;
    }

    /**
     * lazy loader
     *
     * @return
     */
    private synchronized Element getConfig() {
        // The lock is per instance. A failed load leaves config null, so the next call tries
        // again.
        if (config != null) {
            return config;
        }

        InputStream is = IOUtils.classLoadFile(serverConfig);

        try {
            config = (new Document(is)).getRoot();
        } catch (Exception e) {
            Log.error("Unable to load remote include config [" + serverConfig + "]");
        } finally {
            FileUtil.close(is);
        }

        return config;
    }

    /**
     * This is the cache add method, insert into cacheDir with a name
     * built from the full URL being requested.
     *
     * @param url String
     * @param result Element
     */
    private void addToCache(String url, Element result) {
        if (result == null) {
            Log.error("RemoteInclude.addToCache() : result was empty");
            return;
        }

        try {
            lock.writeLock().lock();
            Log.console("RemoteInclude.addToCache() : caching [" + url + "]");
            result.write(getCacheFile(url));
        } catch (Exception e) {
            Log.exception("Unable to generate cache entry", e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Cache control logic
     *
     * @param ri
     * @param file
     * @param server
     * @return
     */
    private boolean expired(Element ri, File file, String server) {
        String to = ri.getAttribute(timeoutParam);
        if (StringUtil.isEmpty(to)) {
            to = getProperty(server, timeoutParam);
        }

        // The timeout is in seconds, and the element's attribute wins over the server config. With
        // no timeout, the limit is the current epoch millis, far above any age in seconds, so the
        // cache never expires. A non-numeric value throws NumberFormatException.
        long timeout = StringUtil.isEmpty(to) ? System.currentTimeMillis() : Long.parseLong(to);
        long current = (System.currentTimeMillis() - file.lastModified()) / 1000;

        Log.debug("RemoteInclude.expired() : timeout " + timeout + " current " + current);

        // With a timeout of 600, the cached copy is reused until its age exceeds 600 seconds. An
        // age of exactly 600 still counts as fresh.
        return !file.exists() || timeout < current;
    }

    /**
     * Uses the full URL string as a unique id for building the cache filenames
     *
     * @param url
     * @return
     */
    private File getCacheFile(String url) {
        if (!cacheDir.exists()) {
            // mkdir creates only the last directory level, so the temp directory itself must
            // already exist.
            cacheDir.mkdir();
        }

        return new File(cacheDir + File.separator + DigestUtils.md5Hex(url) + ".xml");
    }

    /**
     * Process a semi-valid XPath Expression against the source, if results are
     * returned then replace the remote-include element with those results. If
     * no results are returned, or the expression is invalid, default to false
     * and continue processing using full includes.
     *
     * @param xpathStr
     * @param xml
     * @param child
     * @return
     */
    private boolean processXpath(String xpathStr, Element xml, Element child) {
        if (StringUtil.isEmpty(xpathStr)) {
            return false;
        }

        // The parent is captured before the include element is removed below.
        Parent parent = child.getParent();

        try {
            IXPath xpath = xpathFact.newCachedXPath(xpathStr, null);

            NodeList xpathed = xml.getElements(xpath).getNodeList();
            Log.debug("RemoteInclude.processXpath() : found " + xpathed.size());

            if (xpathed.size() == 0) {
                return false;
            }

            // Inserting from last to first, each node before the one inserted previously, keeps
            // document order. Matches A, B, C end up as A B C ahead of the include element.
            Node last = child;

            for (int x = xpathed.size() - 1; x >= 0; x--) {
                parent.insertBefore(xpathed.item(x), last);
                last = xpathed.item(x);
            }

            child.remove();
            return true;
        }
        catch (Exception e) {
            // Any exception, including a bad expression, returns false, and the caller then
            // includes the whole document.
            Log.error("Invalid Xpath [" + xpathStr + "]");
        }

        return false;
    }
}
