/*
 * Gives XSLT URI resolvers a shared file lookup: it joins a base directory and an href, and
 * returns a StreamSource for that file, or null when it does not exist.
 */
package org.elroro.web.util;

import java.io.File;

import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.elroro.util.Log;

public abstract class BaseResolver implements URIResolver {
	public StreamSource findFile(String base,String href,boolean message) {
		File file = new File(base + File.separator + href);
		Log.debug("BaseResolver.resolve() : path [" + file + "]");
		if (file.exists())
			return new StreamSource(file);
		else {
			// The message flag lets a caller that tries several directories stay quiet on early
			// misses and log only the last one.
			if (message)
				Log.error("BaseResolver.resolve() : href not found");
			return null;
		}
	}
}
