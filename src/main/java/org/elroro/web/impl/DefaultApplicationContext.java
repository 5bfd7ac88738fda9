package org.elroro.web.impl;

import electric.xml.Element;
import electric.xml.Elements;

import java.util.Vector;

import javax.servlet.ServletContext;

import org.elroro.web.AbstractApplicationContext;
import org.elroro.web.AbstractResourceContext;
import org.elroro.web.Parameters;

/**
 * An simple application context, commonly used for creating a vanilla,
 * application context object. It parses the web xml application context
 * to assign and process global application variables.
 */
public class DefaultApplicationContext extends SimpleApplicationContext {
	public static final String SECURED_ELEMENT = "secured";

	public DefaultApplicationContext(ServletContext sc) {
		super(sc);
	}

	/**
	 * Creates a default resource context object, commonly used to store all
	 * of the data specific to this object.
	 */
	public AbstractResourceContext createResourceContext(Element ue, Parameters params) {
		return new DefaultResourceContext(this, ue, params);
	}

	/** Returns the dirs of all uri properties marked as secured. */
	public static String[] getSecuredDirs(AbstractApplicationContext ctx) {
		Elements children = ctx.getUriProperties().getElements();
		if (children == null) {
			return new String[] {};
		}

		Vector<String> results = new Vector<String>();
		while (children.hasMoreElements()) {
			Element next = children.next();
			Element dir = next.getElement("dir");
			if ((next.getElement(SECURED_ELEMENT) != null) && (dir != null)) {
				results.add(dir.getString());
			}
		}
		return results.toArray(new String[] {});
	}

	public String[] getSecuredDirs() {
		return getSecuredDirs(this);
	}
}
