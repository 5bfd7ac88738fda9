/*
 * Builds a "params" element whose children hold request parameters plus derived values: current
 * date and time, servlet path, server name, query strings, post and page-post. One constructor
 * parses a URL string. The other reads an HttpServletRequest's parameters and attributes, skipping
 * the names in noInclude, and also records the rebuilt request URL, its encoded form, the path
 * without its last segment, the user agent and the IP. Both set page-post to "page-" followed by
 * the post value, with post defaulting to "0".
 */
package org.elroro.web;

import electric.xml.Element;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.elroro.util.Log;
import org.elroro.util.ServletUtil;
import org.elroro.util.StringUtil;

/**
 * Load incoming parameter string into a properly formatted XML
 * element. Supports both construction from the HttpServletRequest
 * object and from the request url string itself. Supports the
 * request parameters as well as the alternative method
 * for accessing parameter values via the request's attributes.
 */
public class Parameters extends Element {
    private static final long serialVersionUID = -3797641363568814072L;

    public static final String CURRENT_DATE = "current-date";
    public static final String CURRENT_TIME = "current-time";
    public static final String DEFAULT_POST = "0";
    public static final String FULL_PATH = "full-path";
    public static final String QUERY_STRING = "query-string";
    public static final String PAGE = "page";
    public static final String PAGE_POST = "page-post";
    public static final String PAGE_PREFIX = "page-";
    public static final String POST = "post";
    public static final String REQUEST_URL = "request-url";
    public static final String REQUEST_URL_ENCODED = "request-url-encoded";
    public static final String SERVER_NAME = "server-name";
    public static final String SERVLET_PATH = "servlet-path";
    public static final String URL_QUERY_STRING = "url-query-string";
    public static final String USER_AGENT = "user-agent";
    public static final String USER_IP = "user-ip";

    /**
     * Held per instance because SimpleDateFormat keeps mutable state; the date is eight digits
     * (year, month, day) and the time is 24-hour hours:minutes.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private DateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Only the request constructor checks these names, for both parameters and attributes.
     */
    private static final Vector<String> noInclude = new Vector<String>();

    private static final Pattern pathP = Pattern.compile("/[\\w]*$");

    static {
        noInclude.add("css");
        noInclude.add("pf");
        noInclude.add("pp");
    }

    /**
     * Given the request URL, we build a params element. To support both request attributes and parameters, we
     * need to extract out the query string from the request url and process it separately.
     *
     * @param url access URL
     */
    public Parameters(String url) {
        super("params");

        Log.debug("Parameters() : URL [" + url + "]");

        // An empty URL leaves the element with no children at all, not even date, time or post.
        if (StringUtil.isEmpty(url)) {
            return;
        }

        setString(REQUEST_URL, url);

        String[][] params = ServletUtil.parseQueryParams(url);

        // Each pair becomes its own child, so a repeated name yields repeated elements; an empty
        // value leaves the element without text.
        for (String[] next : params) {
            Element param = new Element(next[0]);
            if (!StringUtil.isEmpty(next[1])) {
                param.setString(next[1].trim());
            }
            addElement(param);
        }

        Date current = new Date();
        setString(CURRENT_DATE, dateFormat.format(current));
        setString(CURRENT_TIME, timeFormat.format(current));

        // A post already present in the URL is kept as it stands; only a missing one gets the
        // default.
        if (getElement(POST) == null) {
            setString(POST, DEFAULT_POST);
        }

        // "?post=3" gives "page-3"; no post gives "page-0".
        setString(PAGE_POST, PAGE_PREFIX + getString(POST));

        try {
            URI uri = new URI(url);

            if (!StringUtil.isEmpty(uri.getPath())) {
                int lastSlash = uri.getPath().lastIndexOf("/");
                // Keeps only the last path segment: "/a/b/list" gives "list", and a path ending in
                // "/" gives an empty string.
                String servletPath = lastSlash > -1 ? uri.getPath().substring(lastSlash + 1) : uri.getPath();
                setString(SERVLET_PATH, servletPath);
            }

            if (!StringUtil.isEmpty(uri.getHost())) {
                setString(SERVER_NAME, uri.getHost());
            }

            setString(QUERY_STRING, uri.getQuery());
            setString(URL_QUERY_STRING, uri.getQuery());

        } catch (URISyntaxException e) {
            Log.exception("Unable to parse URI", e);
        }
    }

    /**
     * Construct an electric.xml.Element representation of the
     * request's incoming parameters. We do this so that we can more
     * easily traverse the node data when performing post-processing.
     *
     * @param request The incoming HttpServletRequest object.
     */
    public Parameters(HttpServletRequest request) {
        super("params");

        // Rebuilds the query string from the included parameters only, so names in noInclude are
        // left out of request-url and query-string.
        StringBuilder params = new StringBuilder();

        Enumeration<?> pnames = request.getParameterNames();

        while (pnames.hasMoreElements()) {
            String pname = (String) pnames.nextElement();

            if (noInclude.contains(pname)) {
                continue;
            }

            String[] pvalue = request.getParameterValues(pname);

            if (params.length() > 0) {
                params.append('&');
            }

            String key = pname + '=';

            // A name with no values still gets an empty element and a "name=" entry.
            if (pvalue == null) {
                addElement(new Element(pname));
                params.append(key);
                continue;
            }

            // The element holds the trimmed value, while the rebuilt string keeps it as received.
            for (int x = 0; x < pvalue.length; x++) {
                Element pe = new Element(pname);
                pe.setString(pvalue[x].trim());
                addElement(pe);
                params.append(key + pvalue[x]);
            }
        }

        Enumeration<?> e = request.getAttributeNames();

        while (e.hasMoreElements()) {
            String key = e.nextElement().toString();

            if (noInclude.contains(key)) {
                continue;
            }

            Object value = request.getAttribute(key);

            // A null attribute becomes an element with empty text.
            if (value == null) {
                setString(key, "");
                continue;
            }

            // An array attribute gives one trimmed element per entry; anything else is stored
            // through toString().
            if (value.getClass().isArray()) {
                for (Object next : (Object[]) value) {
                    Element pe = new Element(key);
                    pe.setString(next.toString().trim());
                    addElement(pe);
                }
            }
            else {
                setString(key, value.toString());
            }
        }

        Date current = new Date();
        setString(CURRENT_DATE, dateFormat.format(current));
        setString(CURRENT_TIME, timeFormat.format(current));

        String sp = request.getServletPath();

        // The length check skips very short paths such as "/a"; substring(1) drops the leading
        // slash, so "/app" gives "app".
        if (sp != null && sp.length() > 2) {
            setString(SERVLET_PATH, sp.substring(1));
        }

        if (!StringUtil.isEmpty(request.getServerName())) {
            setString(SERVER_NAME, request.getServerName());
        }

        setString(URL_QUERY_STRING, request.getQueryString());

        String url = request.getRequestURL().toString();
        if (params.length() > 0) {
            url = url + "?" + params.toString().trim();
            setString(QUERY_STRING, params.toString().trim());
        }

        setString(REQUEST_URL, url);

        try {
            // URLEncoder also escapes ':', '/', '?', '&' and '=', so the whole URL can be passed
            // as a single parameter value.
            setString(REQUEST_URL_ENCODED, URLEncoder.encode(url, "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            Log.exception("Unable to generate encoded URL", e1);
        }

        Matcher m = pathP.matcher(url.split("\\?")[0]);
        setString(FULL_PATH, m.replaceAll(""));

        // Here an empty post is also replaced by "0", and post is rewritten so that post and
        // page-post always agree.
        String post = DEFAULT_POST;
        if (getElement(POST) != null && !StringUtil.isEmpty(getElement(POST).getString())) {
            post = getElement(POST).getString();
        }

        setString(POST, post);
        setString(PAGE_POST, PAGE_PREFIX + post);

        // A missing header or remote address is stored as "none".
        String userAgent = request.getHeader("user-agent") != null ? request.getHeader("user-agent") : "none";
        setString(USER_AGENT, userAgent);

        String userIp = request.getRemoteAddr() != null ? request.getRemoteAddr() : "none";
        setString(USER_IP, userIp);

        return;
    }
}
