/*
 * Reads test-config.properties through a small AbstractPropertiesFileConfig subclass whose
 * descriptors give defaults or mark keys as required. Tests check defaults, file and directory
 * lookups, string sets, and the IllegalStateException raised when a required resource or key is
 * missing.
 */
package org.elroro.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;

/** A properties resource read through AbstractPropertiesFileConfig. */
public class PropertiesFileConfigTest {

	/**
	 * Loading and checking happen in the constructor, so missing resources or required keys fail
	 * at construction, as missingResourceOrRequiredKey expects.
	 */
	static class Config extends AbstractPropertiesFileConfig {
		Config(String resource, boolean required, PropertyDescriptor... descriptors) {
			super(resource, required, descriptors);
		}

		/**
		 * dir passes true and resolves against the working directory. file passes false. The loop
		 * in the test expects each to reject a key of the other kind, or a missing key.
		 */
		File dir(String key) {
			return getRelativeFileWithAssert(new File("."), key, true);
		}

		File file(String key) {
			return getAbsoluteFileWithAssert(key, false);
		}

		Set<String> set(String key) {
			return getStringSet(key);
		}
	}

	@Test
	public void defaultsRequiredFilesAndSets() {
		Config c = new Config("test-config.properties", true, new PropertyDescriptor("name", true),
				new PropertyDescriptor("colour", "blue"), new PropertyDescriptor("data.dir", true));
		assertEquals("example", c.getProperty("name"));
		assertEquals("blue", c.getProperty("colour"));
		// A key present in the file but without a descriptor reads as null.
		assertNull("no descriptor", c.getProperty("data.file"));
		assertEquals("target", c.dir("data.dir").getName());
		// The expected list fixes the iteration order of the set as ab, c, a.
		assertEquals(Arrays.asList("ab", "c", "a"), Arrays.asList(c.set("members").toArray()));
		// An absent key gives an empty set, not null.
		assertEquals(0, c.set("none").size());
		for (String[] bad : new String[][] {{"data.file", "dir"}, {"data.dir", "file"}, {"missing", "dir"}}) {
			try {
				if (bad[1].equals("dir")) {
					c.dir(bad[0]);
				} else {
					c.file(bad[0]);
				}
				fail(bad[0]);
			} catch (IllegalStateException expected) {
			}
		}
	}

	@Test
	public void missingResourceOrRequiredKey() {
		// With required false, a missing resource is tolerated and the descriptor default answers.
		assertEquals("d", new Config("no-such.properties", false, new PropertyDescriptor("k", "d")).getProperty("k"));
		try {
			new Config("no-such.properties", true);
			fail();
		} catch (IllegalStateException expected) {
		}
		try {
			new Config("test-config.properties", true, new PropertyDescriptor("absent", true));
			fail();
		} catch (IllegalStateException expected) {
			assertEquals("Cannot find value for property absent", expected.getMessage());
		}
	}
}
