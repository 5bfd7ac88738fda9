/*
 * Adds login and authorization handling to the resource context, gated by getSecureUri. When the
 * URI is not secure, the login pages are null, every session counts as authorized, and user data
 * is left alone. When it is secure, each call goes to the security context, and the user number,
 * name and groups it stored in the session are copied into the resource document.
 */
package org.elroro.web;

import electric.xml.Element;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public abstract class AbstractSecureResourceContext extends AbstractResourceContext {
	
	private static final long serialVersionUID = 1532938586548340367L;

	public AbstractSecureResourceContext(final String webDir, final Element pe, final Parameters params) {
		super(webDir, pe, params);
	}
	
	public abstract AbstractSecurityContext getSecurityContext();
	public abstract boolean getSecureUri();
	
	public String getLoginPage() {		
		if (!getSecureUri()) {
			return null;
		}		
		return getSecurityContext().getLoginPage();		
	}
	
	public String getLoginFailurePage() {		
		if (!getSecureUri()) {
			return null;
		}		
		return getSecurityContext().getLoginFailurePage();		
	}

	public SecurityRequest checkAuthorization(final HttpServletRequest request, final HttpSession sess) {
		// An unsecured URI gets a SecurityRequest built from the request alone, without running
		// the auth method.
		return (getSecureUri() ? getSecurityContext().checkAuthorization(request, sess) : new SecurityRequest(request));   
	}
	
	public boolean isSessionAuthorized(final HttpSession sess) {	
		if (!getSecureUri()) {
			return true;
		}		
		final AbstractSecurityContext sc = getSecurityContext();
		return ( sc.isSessionAuthorized(sess) );
	}
	
	public void setUser ( HttpSession session ) {
		if (!getSecureUri()) {
			return;
		}		
		final String num = getSecurityContext().getCurrentUserNum(session);
		final String user = getSecurityContext().getCurrentUser(session);
		// Values are read from session attributes written by a successful checkAuthorization, so
		// they are null before one has happened.
		getResourceDocument().setUser(num, user);
	}
	
	public void setUserGroups( HttpSession session ) {
		if (!getSecureUri()) {
			return;
		}
		getResourceDocument().setUserGroups( getSecurityContext().getCurrentUserGroups(session) );
	}
}
