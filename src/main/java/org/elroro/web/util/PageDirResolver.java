/*
 * XSLT URI resolver that looks for an href first under the application web directory and then
 * under the page directory, both read from the context when it is constructed.
 */
package org.elroro.web.util;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.elroro.web.AbstractResourceContext;

public class PageDirResolver extends BaseResolver {
	private String base,pageDir;

	public PageDirResolver(AbstractResourceContext rc) {
		base = rc.getAppWebDir();
		pageDir = rc.getPageDir();
	}

	/**
	 * The base argument is unused; because the first lookup is silent, an error is logged only
	 * when both directories miss.
	 */
	@Override
	public Source resolve(String href,String base) throws TransformerException {
		//try to find href relative to app/web directory
		Source source = findFile(this.base,href,false);
		//use page dir
		return source != null ? source : findFile(this.pageDir,href,true);
	}
}
