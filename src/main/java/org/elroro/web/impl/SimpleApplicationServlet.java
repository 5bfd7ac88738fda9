package org.elroro.web.impl;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.elroro.util.Log;
import org.elroro.web.AbstractApplicationContext;
import org.elroro.web.AbstractApplicationServlet;
import org.elroro.web.AbstractResourceContext;

/**
 * An simple application servlet is commonly used for creating and
 * providing access to the default servlet application context.
 */
public class SimpleApplicationServlet extends AbstractApplicationServlet {
	private static final long serialVersionUID = 4923761426816446708L;

	private SimpleApplicationContext appCtx;

	/**
	 * The init routine is commonly only for creating the the servlet's application
	 * context object.
	 */
	public void init() throws ServletException {
		super.init();
		try {
			appCtx = new SimpleApplicationContext(getServletContext());
		} catch (Exception e) {
			Log.exception("Unable to create application context", e);
			throw new ServletException("Unable to create application context", e);
		}
	}

	public AbstractApplicationContext getApplicationContext() {
		return appCtx;
	}

	public AbstractResourceContext getResourceContext(HttpServletRequest request, HttpServletResponse response) {
		return getApplicationContext().getResourceContext(request);
	}
}
