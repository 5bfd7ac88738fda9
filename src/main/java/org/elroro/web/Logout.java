/*
 * Ends the caller's HTTP session when invoked as a page call.
 */
package org.elroro.web;

import electric.xml.Element;

import javax.servlet.http.HttpServletRequest;

/**
 * Expires the current session
 */
public class Logout implements PageClassCall {

	public Logout() {}

	public void setApplicationContext(AbstractApplicationContext appCtx) {}
	public void setResourceContext(AbstractResourceContext resCtx) {}

	public Element doLogout(HttpServletRequest request, Element post_e) {
		// getSession() creates a session if none exists, so there is always one to invalidate.
		request.getSession().invalidate();
		return null;
	}
}
