/*
 * XSLT URI resolver that looks up every href under the application web directory and logs an error
 * on a miss.
 */
package org.elroro.web.util;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.elroro.web.AbstractApplicationContext;

public class RelativeResolver extends BaseResolver {
	private String base;

	public RelativeResolver(AbstractApplicationContext ctx) {
		base = ctx.getAppWebDir();
	}

	/**
	 * The base argument passed in is ignored; the stored directory is always used.
	 */
	@Override
	public Source resolve(String href,String base) throws TransformerException {
		//use app/web directory
		return findFile(this.base,href,true);
	}
}
