/*
 * Servlet filter that guards requests with HTTP Basic authentication, checked by binding to an
 * LDAP directory. init reads the directory url and a dn template, then probes the server with an
 * anonymous bind; if that fails, the filter turns itself off. For each request, doFilter calls
 * getUserName, which first looks for a name already stored in the HTTP session. Otherwise it
 * decodes the Authorization header and tries a bind with those credentials. A successful bind
 * stores the user name in the session; any other outcome answers 401 with a Basic challenge.
 */
package org.elroro.util;

import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.LogFactory;

public class AuthFilter implements Filter {

    	private static org.apache.commons.logging.Log log = LogFactory.getLog(AuthFilter.class);
    	
        /**
         * Session attribute key under which an authenticated user name is kept, read by
         * getSessionUser and written by authenticate.
         */
        private static String SESSION_USERNAME = "authfilterusername";

        private static final String REQUEST_AUTH_HEADER_KEY = "WWW-Authenticate";
        /**
         * Challenge sent with the 401 so that browsers prompt for Basic credentials.
         */
        private static final String REQUEST_AUTH_HEADER_VALUE = "Basic realm=\"CHI Login\"";
        
        private static final String ATTEMPT_AUTH_HEADER_KEY = "Authorization";
        private static final String CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
        private static final String AUTHENTICATION_TYPE = "simple";
        
        private String url;
        /**
         * Template whose question mark is replaced by the escaped user name to form the bind
         * principal.
         */
        private String dn;
        /**
         * Cleared by init when the probe bind fails; while it is false, doFilter passes every
         * request straight on.
         */
        private boolean enabled = true;

        
        public void init(FilterConfig config) throws ServletException{
            // store the params locally 
            this.url = config.getInitParameter("url");
            this.dn = config.getInitParameter("dn");

            // make sure there are values 
            if (StringUtil.isEmpty(this.url) ||
                StringUtil.isEmpty(this.dn)){
                throw new ServletException("init parameters \"url\" and \"dn\" must be defined");
            }
            
            // Probe bind with no principal and no credentials, which only checks that the
            // directory at url answers and accepts an anonymous bind.
            if (createConnection(null,null)) {
            	log.info("AuthFilter.init() : url [" + url + "] dn [" + dn + "]");
            } else {
            	log.warn("AuthFilter.init() : disable [" + url + "]");
            	enabled = false;
            }

        }
        
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) 
        throws IOException, ServletException{
            if (!enabled) {
            	chain.doFilter(req,res);
            	return;
            }
            
            HttpServletRequest request = (HttpServletRequest) req;
            String username = getUserName(request);
            
            // if we find a username in the request, then allow the request to proceed 
            if (!StringUtil.isEmpty(username)){
                chain.doFilter(req, res);
                return;
            }

            // if not, send back an un-authorized .. 
            // and add the un-authorized header to the response 
            HttpServletResponse response = (HttpServletResponse) res;
            response.setHeader(REQUEST_AUTH_HEADER_KEY, REQUEST_AUTH_HEADER_VALUE);
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED );
        }

        public void destroy(){       
            // NOOP
        }


        /**
         * Returns the user name stored in the session, or null if none is present.
         */
        public static final Object getSessionUser(HttpServletRequest request) {
        	// getSession() creates a session when none exists, so this call leaves the request
        	// with a session even for a user who is not logged in.
        	return request.getSession().getAttribute(SESSION_USERNAME);
        }
        
        public final String getUserName(HttpServletRequest request){      

            Object result = getSessionUser(request);
            if (result == null) {
        	    	// next, check if there is an Authorization attempt header ..
                // and if there is ... create a DirContext for that user ..
                // if we don't have a username/password combo, fails the authentication 
                result = authenticate(request);
            }
            return result != null ? result.toString() : null;
        }

        private final String authenticate(HttpServletRequest request) {
            String authHeader = request.getHeader(ATTEMPT_AUTH_HEADER_KEY);
            
            // if there wasn't an auth header, then return null 
            if (authHeader == null) {
                return null;
            }

            StringTokenizer st = new StringTokenizer(authHeader);
            if (!st.hasMoreTokens()) {
                return null;
            }
            
            // The scheme name is upper-cased, so Basic, basic and BASIC are all accepted.
            String basic = st.nextToken().toUpperCase();

            if (!"BASIC".equals(basic)) { 
                return null;
            }

            if (!st.hasMoreTokens()) {
                return null;
            }

            String credentials = st.nextToken();

            String user = null;
            
            // For example, the base64 of alice:secret gives user alice and password secret. The
            // split is at the first colon, so a password may itself contain colons.
            String auth = new String(Base64.decodeBase64(credentials.getBytes()));
            // Split username and password tokens
            int p = auth.indexOf(":");
            if (p == -1) {
                return null;
            } else { // create the usename and password in the request 
                user = auth.substring(0, p);
                String pass = auth.substring(p + 1);
                // an empty password would result in an anonymous bind
                if (StringUtil.isEmpty(pass)) {
                    return null;
                }
                log.info("AuthFilter.authenticate() : attempt user [" + user + "]");
                // A successful bind with the user's own principal and password is the only path
                // that stores the name in the session, so later requests skip the directory.
                if (createConnection(user,pass)){
                	request.getSession().setAttribute(SESSION_USERNAME,user);
                	return user;
                } else {
                    return null;
                }
            }
        }
    
        private boolean createConnection(String username, String password) {

            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY);
            env.put(Context.PROVIDER_URL, this.url);
            env.put(Context.SECURITY_AUTHENTICATION, AUTHENTICATION_TYPE);

            if (!StringUtil.isEmpty(username)) {
            	// A null or empty username adds no principal. Otherwise, a dn of uid=?,ou=people
            	// with user a,b gives uid=a\,b,ou=people, because Rdn.escapeValue escapes the
            	// comma.
            	env.put(Context.SECURITY_PRINCIPAL, this.dn.replace("?", Rdn.escapeValue(username)));
            }
            
            if (!StringUtil.isEmpty(password)) {
            	env.put(Context.SECURITY_CREDENTIALS, password);
            }
            
            try {
                // The context is opened only to test the bind and is closed at once. Any
                // NamingException, such as bad credentials or an unreachable server, counts as
                // failure.
                new InitialDirContext (env).close();
                return true;
            } catch (NamingException e) {
        		log.error("AuthFilter.createConnection() : unable to connect");
            } 
            return false;
        }        
}
