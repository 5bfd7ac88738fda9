package org.elroro.util.ant;

import junit.framework.TestCase;

/** A caller's JUnit 3 TestCase with one passing and one failing method, for RunIndTestTask. */
public class FailingCase extends TestCase {
	public void testPasses() {
		assertTrue(true);
	}

	public void testFails() {
		fail("the expected failure message");
	}
}
