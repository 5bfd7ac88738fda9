/*
 * Servlet filter that gzip-compresses the response when the request's Accept-Encoding header
 * contains gzip. It does this by passing a GZIPResponseWrapper down the chain; any other request
 * goes through unchanged.
 */
package org.elroro.web.util;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.elroro.util.Log;

public class GZIPFilter implements Filter {
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chn) throws IOException,ServletException {
		String ae = ((HttpServletRequest)req).getHeader("accept-encoding");
		if (ae != null && ae.contains("gzip")) {
			Log.debug("GZIPFilter.doFilter() : gzip compressing...");
			HttpServletResponse response = (HttpServletResponse)res;
			GZIPResponseWrapper wrappedResponse = new GZIPResponseWrapper(response);
			chn.doFilter(req,wrappedResponse);
			// finishResponse is called only after the whole chain has written its output, and the
			// return keeps the chain from running a second time below.
			wrappedResponse.finishResponse();
			return;
		}
		chn.doFilter(req,res);
	}
	public void init(FilterConfig filterConfig) {
	}
	public void destroy() {
	}
}
