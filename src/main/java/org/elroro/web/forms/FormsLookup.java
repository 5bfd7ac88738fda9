/*
 * A variable source for StrSubstitutor that resolves names from a fixed map.
 */
package org.elroro.web.forms;

import java.util.HashMap;

import org.apache.commons.lang.text.StrLookup;

/**
 * class for handling form processor variables
 */

public class FormsLookup extends StrLookup {

	private HashMap<String,String>	replacements;

	public FormsLookup(HashMap<String, String> replacements) {
		this.replacements = replacements;
	}

	@Override
	public String lookup(String key) {
		String val = replacements.get(key);
		// Unknown names resolve to an empty string, so a ${name} with no value is removed rather
		// than left in the text.
		return (val != null ? val : "");
	}
}
