/*
 * Builds a security context from a secured element by loading the class named in its auth-class
 * child. It resolves that class's constructor taking the application and resource contexts, plus
 * its checkAuthorization method using the parameter types in authMethodArgs. The dsid attribute is
 * resolved to a data source through the application config. A failure inside the reflective step
 * is logged and leaves the later fields null.
 */
package org.elroro.web.impl;

import electric.xml.Element;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.elroro.util.Log;
import org.elroro.web.AbstractSecurityContext;

/**
 * A default security context, which reflectively creates the configured
 * auth class and looks up its authorization method.
 * 
 */
public class DefaultSecurityContext extends AbstractSecurityContext {
	private String authClass;
	private Constructor<?> authConstructor;
	private Object[] authConstructorArgs;
	private Method authMethod;
	private String authDataSource;
	
	public DefaultSecurityContext(DefaultApplicationContext appCtx, DefaultResourceContext resCtx, Element se) {
		super(se);
		// The auth-class child is read outside the try, so the secured element must contain it.
		Element authElement = se.getElement("auth-class");
		authClass = authElement.getString();
		String dsid = authElement.getAttribute("dsid");
		try {
			Class<?> cls = Class.forName(authClass);
			authConstructor = cls.getConstructor(new Class[] {DefaultApplicationContext.class, DefaultResourceContext.class});
			authConstructorArgs = new Object[] { appCtx, resCtx };
			authMethod = cls.getMethod("checkAuthorization", authMethodArgs);
			authDataSource = appCtx.getConfigValueWithId(dsid);
		} catch (Exception e) {
			Log.exception("Unable to create reflective auth objects", e);
		}
	}

	public String getAuthClass() {
		return authClass;
	}
	
	public Method getAuthClassMethod() {
		return authMethod;
	}
	
	/**
	 * Creates a new auth object on every call from the stored contexts; returns null if
	 * construction fails or the constructor was never resolved.
	 */
	public Object getAuthInstance() {
		try {
			return authConstructor.newInstance(authConstructorArgs);
		} catch (Exception e) {
			Log.exception("Unable to instantiate auth instnace", e);
		}
		return null;
	}
	
	public String getAuthDataSource() {
		return authDataSource;
	}
}
