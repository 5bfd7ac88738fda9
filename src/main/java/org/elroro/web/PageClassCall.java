package org.elroro.web;

/**
 * Interface for a context aware class. During post processing we use reflection to execute code items
 * contained in dynamic xml files. This interface should be used with any class that requires context
 * parameters.
 */
public interface PageClassCall {
	/**
	 * Implementations keep these contexts for the reflective call. Either may be ignored, as
	 * Logout ignores both.
	 */
	public void setApplicationContext(AbstractApplicationContext appCtx);
	public void setResourceContext(AbstractResourceContext resCtx);
}
