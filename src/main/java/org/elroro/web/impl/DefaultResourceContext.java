package org.elroro.web.impl;

import electric.xml.Element;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.elroro.util.Log;
import org.elroro.web.AbstractSecureResourceContext;
import org.elroro.web.AbstractSecurityContext;
import org.elroro.web.Parameters;
import org.elroro.web.ResourceDocument;

/**
 * An default resource context is commonly used as a simple, pass-through
 * access to the resource context, since it does not provide any additional
 * information specific to this project.
 * 
 */
public class DefaultResourceContext extends AbstractSecureResourceContext {
	private static final long serialVersionUID = -4450053888062608872L;

	private DefaultApplicationContext appCtx = null;
	private DefaultSecurityContext secCtx = null;
	private ResourceDocument resourceDoc = null;

	/**
	 * The constructor must commonly initialize anything unique and specific
	 * to this resource context.
	 */
	public DefaultResourceContext(DefaultApplicationContext appCtx, Element pe, Parameters params) {
		super(appCtx.getAppWebDir(), pe, params);
		this.appCtx = appCtx;
		if (pe.getElement(DefaultApplicationContext.SECURED_ELEMENT) != null) {
			secCtx = new DefaultSecurityContext(this.appCtx, this,
					pe.getElement(DefaultApplicationContext.SECURED_ELEMENT));
		}
	}

	public DefaultApplicationContext getApplicationContext() {
		return appCtx;
	}

	/** Commonly used by the defaults to access and process the provided resource document. */
	public ResourceDocument getResourceDocument() {
		return resourceDoc;
	}

	/** Returns the security context for this particular user context. */
	public AbstractSecurityContext getSecurityContext() {
		return secCtx;
	}

	/** Returns if our particular context is secured or not. */
	public boolean getSecureUri() {
		return secCtx != null;
	}


	/**
	 * The resource context is commonly used for loading the current resource documant
	 * and then verifying that the current URI has authorization in the servlet
	 * context. Should the URI be unavailable, it must commonly fail.
	 */
	public int loadResourceDocument(HttpServletRequest request) {
		try {
			resourceDoc = new ResourceDocument(this);

			if (!resourceDoc.docOk()) {
				return HttpServletResponse.SC_NOT_FOUND;
			}

			if (!getSecureUri()) {
				return HttpServletResponse.SC_OK;
			}

			String[] groups = getSecurityContext().getCurrentUserGroups(request.getSession());
			if (resourceDoc.allowUserGroup(groups)) {
				return HttpServletResponse.SC_OK;
			}
			return HttpServletResponse.SC_UNAUTHORIZED;
		} catch (Exception exp) {
			Log.exception("getResourceDocument:", exp);
			return HttpServletResponse.SC_NOT_FOUND;
		}
	}
}
