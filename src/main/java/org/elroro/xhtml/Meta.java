package org.elroro.xhtml;

import electric.xml.Element;

/**
 * An XHTML meta tag, written as <code>&lt;meta name=".." content=".."/&gt;</code>.
 */
public class Meta extends Element {

	private static final long serialVersionUID = 1L;

	public Meta(String name, String content) {
		super("meta");
		if (name != null) {
			setAttribute("name", name);
		}
		if (content != null) {
			setAttribute("content", content);
		}
	}
}
