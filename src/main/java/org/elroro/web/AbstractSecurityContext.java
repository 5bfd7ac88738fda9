/*
 * Holds one page's security settings read from a configuration element: its id, login and
 * login-failure pages, and the groups allowed in. Session attribute keys are derived from the page
 * id. checkAuthorization runs the auth method supplied by the subclass on a SecurityRequest by
 * reflection, and on success stores the user and group data under those keys. isSessionAuthorized
 * later compares the stored groups with the configured ones.
 */
package org.elroro.web;

import electric.xml.Element;
import electric.xml.Elements;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.elroro.util.Log;

public abstract class AbstractSecurityContext {
	
	/**
	 * Parameter types the auth method must accept: a single SecurityRequest.
	 */
	protected static final Class<?>[] authMethodArgs = new Class[] { SecurityRequest.class };
	
	private String login = null;
	private String loginFailure = null;
	private String authId = null;
	private String pageId = null;
	private String[] authGroups = new String[0];
	
	public AbstractSecurityContext( final Element se ) {
		
		// Session keys are built from the id, e.g. id "admin" gives "auth-admin", and the getters
		// give "user-admin", "usernum-admin" and "groups-admin".
		authId = "auth-"+se.getAttribute("id");
		pageId = se.getAttribute("id");		
		login = se.getString("login");
		loginFailure = se.getString("login-failure");
		
		final Elements es = se.getElement("auth-groups").getElements("auth-group");
		
		final int size; 
		// With no auth-group entries, authGroups stays an empty array, so isSessionAuthorized
		// returns false for every session.
		if ( es == null || (size = es.getNodeList().size() ) == 0 ) {
			return;
		}
		
		authGroups = new String[size];
				
		for ( int x = 0; x < size; x++ ) {
			authGroups[x] = es.next().getString();			
			Log.console("AbstractSecurityContext() : auth-group ["+authGroups[x]+"]");
		}		
	}
	
	public abstract Method getAuthClassMethod();   
	public abstract Object getAuthInstance();   
	public abstract String getAuthClass();
	
	public String getLoginPage() {
		return login;
	}
	
	public String getLoginFailurePage() {
		return loginFailure;
	}
	
	public String getPageId() {
		return pageId;
	}
	
	public String getUserId() {
		return "user-"+pageId;
	}
	
	private String getUserNum() {
		return "usernum-"+pageId;
	}
	
	public String getPassId() {
		return "pass-"+pageId;
	}
	
	public String getGroupId() {
		return "groups-"+pageId;
	}
	
	public String getAuthId() {
		return authId;
	}
	
	public String[] getAuthGroups() {
		return authGroups;
	}
	
	public String getCurrentUser(final HttpSession session) {
		return (String) session.getAttribute( getUserId() );
	}
	
	public String getCurrentUserNum(final HttpSession session) {
		return (String) session.getAttribute(getUserNum());
	}
	
	/**
	 * An empty array stands in for "no groups stored", so callers can loop without a null check.
	 */
	public String[] getCurrentUserGroups(final HttpSession session) {
		return (session.getAttribute(getAuthId()) != null)
				  ? (String[]) session.getAttribute(getAuthId())
				  : new String[0];
	}
	
	public SecurityRequest checkAuthorization( final HttpServletRequest request, final HttpSession sess ) {
		
		SecurityRequest srq = new SecurityRequest(request);
		
		// A request for another page, compared ignoring case, is returned as built, without
		// calling the auth method or touching the session.
		if ( !srq.pgid.equalsIgnoreCase(pageId) ) {
			Log.error("AbstractSecurityContext.checkAuthorization() : security request page ["+srq.pgid+"] does not equal context " +
					      "page ["+pageId+"]");
			return srq;
		}
		
		try {
			// The auth method's return value replaces the request; if invoking it throws, the
			// error is logged and the unprocessed request is returned.
			srq = (SecurityRequest) getAuthClassMethod().invoke(getAuthInstance(), srq); 	
		}
		catch (Exception e) {
			Log.exception("Unable to invoke auth method", e);
			return srq;
		}
		
		if (srq.authorized ) {
			// Groups are stored under both the auth and the groups keys; the user number is stored
			// only when it is non-null.
			sess.setAttribute(getAuthId(), srq.userGroups);
			sess.setAttribute(getUserId(), srq.userid);			
			if (srq.usernum != null) {
				sess.setAttribute(getUserNum(), srq.usernum);
			}
			sess.setAttribute(getGroupId(), srq.userGroups);			
			Log.console("AbstractSecurityContext.checkAuthorization() : "+getAuthId()+" added to session success!");
		} else {
			Log.console("AbstractSecurityContext.checkAuthorization() : failed");  
		}
		
		return srq;		
	}
	
	/**
	 * Returns true at the first stored group that matches any configured group ignoring case, e.g.
	 * stored ["Admin"] against configured ["admin", "staff"] gives true; no match, or no stored
	 * groups, gives false.
	 */
	public boolean isSessionAuthorized(final HttpSession sess) {
		
		final String[] userGroups = getCurrentUserGroups(sess);
		
		Log.console("AbstractSecurityContext.isSessionAuthorized() : check user groups authorized for authId ["+getAuthId()+"]");
		
		for (final String userGroup : userGroups ) {
			for ( final String authGroup : authGroups ) {
				if ( userGroup.equalsIgnoreCase(authGroup) ) {
					Log.console("AbstractSecurityContext.isSessionAuthorized() : group ["+userGroup+"] authorized");  
					return true;
				}
			}
		}
		
		return false;
	}
}
