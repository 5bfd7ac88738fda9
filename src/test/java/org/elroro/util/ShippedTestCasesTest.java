package org.elroro.util;

import junit.framework.TestSuite;

import org.junit.runner.RunWith;
import org.junit.runners.AllTests;

/**
 * The JUnit 3 TestCases that ship in src/main. SSHTest.testRunCommand names a fixed outside
 * host, so only SSHTest's local test runs here.
 */
@RunWith(AllTests.class)
public class ShippedTestCasesTest {

	public static junit.framework.Test suite() {
		TestSuite suite = new TestSuite("TestCases shipped in src/main");
		suite.addTestSuite(ArrayTest.class);
		suite.addTestSuite(PatternMatchTest.class);
		suite.addTestSuite(ReplaceContentTest.class);
		suite.addTestSuite(StringTest.class);
		suite.addTestSuite(XmlTest.class);
		suite.addTest(TestSuite.createTest(SSHTest.class, "testSCPFileObject"));
		return suite;
	}
}
