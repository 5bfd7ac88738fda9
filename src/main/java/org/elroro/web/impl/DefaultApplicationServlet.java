package org.elroro.web.impl;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.elroro.util.Log;
import org.elroro.util.StringUtil;
import org.elroro.web.AbstractApplicationContext;
import org.elroro.web.AbstractApplicationServlet;
import org.elroro.web.AbstractResourceContext;
import org.elroro.web.AbstractSecureResourceContext;
import org.elroro.web.Parameters;
import org.elroro.web.SecurityRequest;

/**
 * An default application servlet is commonly used for creating and
 * providing access to the default servlet application context.
 */
public class DefaultApplicationServlet extends AbstractApplicationServlet {
	private static final long serialVersionUID = 7789350676584195838L;
	private static final String srqKey = "srq";
	private static final String rcKey = "rc";

	private DefaultApplicationContext appCtx;

	/**
	 * The init routine is commonly only for creating the the servlet's application
	 * context object.
	 */
	public void init() throws ServletException {
		super.init();
		try {
			appCtx = new DefaultApplicationContext(getServletContext());
		} catch (Exception e) {
			Log.exception("Unable to create application context", e);
			throw new ServletException("Unable to create application context", e);
		}
	}

	public AbstractApplicationContext getApplicationContext() {
		return appCtx;
	}


	// On a login post, checks authorization against the saved resource context
	// and routes to the login failure page if the user is not authorized.
	public void preprocessPost(HttpServletRequest request, HttpServletResponse response) {
		HttpSession sess = request.getSession();
		AbstractSecureResourceContext savedRC = getSaveRC(sess);
		if (savedRC == null) {
			return;
		}

		if (request.getParameter(SecurityRequest.LOGIN_TYPE) == null) {
			return;
		}

		Log.console("DefaultApplicationServlet.doPost() : session check authorization");
		SecurityRequest srq = savedRC.checkAuthorization(request, sess);
		if (srq.authorized) {
			Log.console("DefaultApplicationServlet.doPost() : user authorized");
		} else {
			request.setAttribute(override, savedRC.getLoginFailurePage());
		}
		request.setAttribute(srqKey, srq);
	}

	public AbstractResourceContext getResourceContext(HttpServletRequest request, HttpServletResponse response) {
		HttpSession sess = request.getSession();
		AbstractSecureResourceContext savedRc = getSaveRC(sess);
		SecurityRequest srq =  (SecurityRequest) request.getAttribute(srqKey);
		boolean isAuthorized = (srq != null) && srq.authorized;
		if (isAuthorized && (savedRc != null)) {
			Log.console("DefaultApplicationServlet.doGet() : authorized received, returning saved resource context");
			sess.removeAttribute(failParams);
			sess.removeAttribute(rcKey);
			return savedRc;
		}
		return getApplicationContext().getResourceContext(request);
	}

	/**
	 * This override is commonly used for checking to see if a current uri is properly authorized.
	 */
	public void postprocessGet(HttpServletRequest request, HttpServletResponse response, AbstractResourceContext rc) {
		HttpSession session = request.getSession();
		AbstractSecureResourceContext src = (AbstractSecureResourceContext) rc;
		if (!src.getSecureUri() || src.isSessionAuthorized(session)) {
			return;
		}
		Log.console("DefaultApplicationServlet.doGet() : unauthorized");
		// Save the requested resource context so it can be returned after login,
		// and default to the login page to start the authentication cycle.
		session.setAttribute(rcKey, rc);
		
		if (request.getAttribute(override) == null) {
			request.setAttribute(override, src.getLoginPage());
			if (!StringUtil.isEmpty(rc.getParameter(Parameters.QUERY_STRING))) {
			  session.setAttribute(failParams, rc.getParameter(Parameters.QUERY_STRING));
			}
		}
	}

	/**
	 * And the authorization line, which reauthorizes our group collection and our
	 * user object.
	 */
	public void postLoad(HttpServletRequest request, HttpServletResponse response, AbstractResourceContext rc) {
		HttpSession session = request.getSession();
		((AbstractSecureResourceContext) rc).setUser(session);
		((AbstractSecureResourceContext) rc).setUserGroups(session);
		SecurityRequest srq = (SecurityRequest) request.getAttribute(srqKey);
		if (srq != null && srq.reason != null) {
			rc.setParameter("reason", srq.reason);
		}
	}


	private AbstractSecureResourceContext getSaveRC(HttpSession session) {
		return (AbstractSecureResourceContext) session.getAttribute(rcKey);
	}
}
