/*
 * Checks query parsing in ServletUtil, versioned file names, entity decoding, XML truncation and
 * empty checks in StringUtil, and path normalization in FileUtil; runQueryTest holds the checks
 * the three query forms share.
 */
package org.elroro.util;

import java.io.File;

import junit.framework.TestCase;

public class StringTest extends TestCase
{
	public void testQueryParse()
	{	
		// Text up to "?" is dropped and "#name" becomes a final "#" entry, giving four rows.
		String query = "http://google.com?blaa=blaa1&bang=bang2&bob#name";
		runQueryTest(query);
		
		query = "blaa=blaa1&bang=bang2&bob";
		runQueryTest(query);
		
		// A repeated key is kept as its own row, so blaa appears twice among the four.
		query = "blaa=blaa1&bang=bang2&bob&blaa=blaa4";
		String[][] results = runQueryTest(query);
		assertEquals(4, results.length);
	}
	
	public void testUniqueFileName()
	{
		// "blaa" has no dot, so it gets ".1.noext"; "blaa.1.doc" splits into three parts, and the
		// middle 1 parses and becomes 2.
		assertEquals("blaa.1.noext"
				, StringUtil.createUniqueFileName("blaa"));
		
		assertEquals("blaa.1.doc"
				, StringUtil.createUniqueFileName("blaa.doc"));
		
		assertEquals("blaa.2.doc"
				, StringUtil.createUniqueFileName("blaa.1.doc"));
		
		assertEquals("blab.blaa.2.doc"
		, StringUtil.createUniqueFileName("blab.blaa.1.doc"));
	}
	
	public void testDecodeURL()
	{
		try
		{
			// The text is URL-decoded first, then each "&...;" run found in the map is replaced;
			// "&boo=true" below has no ";" and stays as is.
			String current = "test?page=blaa&amp;boo=true";
			String expected = "test?page=blaa&boo=true";
			assertEquals(expected, StringUtil.decodeUrl(current));
			
			current = "&#34;test?page=blaa&amp;boo=true&gt;";
			expected = "\"test?page=blaa&boo=true>";
			
			assertEquals(expected, StringUtil.decodeUrl(current));
			
			current = "test?page=blaa&boo=true";
			expected = "test?page=blaa&boo=true";
			
			assertEquals(expected, StringUtil.decodeUrl(current));
			
			assertNull(StringUtil.decodeUrl(null));
		}
		catch(Exception e)
		{
			fail(e.getMessage());
		}
	}
	
	public void testConcatXML()
	{
		// With max 10 the scan passes the spaces inside <blaa>, where one tag is open, and cuts at
		// the first space after </blaa>, where "</" brings the count back to zero.
		String current = "<blaa>blaa blaa blaa</blaa> boo";
		Integer max = 10;
		String expected = "<blaa>blaa blaa blaa</blaa>";
		assertEquals(expected, StringUtil.concatXml(current, max));
		
		current = "<blaa>blaaa alll <b/><bob test=\"t\">blaa</bob> booey</blaa> boo";
		expected = "<blaa>blaaa alll <b/><bob test=\"t\">blaa</bob> booey</blaa>";
		assertEquals(expected, StringUtil.concatXml(current, max));
		
		// No whitespace follows a point with zero open tags, so the whole string comes back.
		current = "<blaa>blaaa alll //// <bob>blaa</bob> booey</blaa>";
		expected = "<blaa>blaaa alll //// <bob>blaa</bob> booey</blaa>";
		assertEquals(expected, StringUtil.concatXml(current, max));
	}
	
	public void testNormalizePath()
	{
		// The expected paths use "/", so on other systems the test returns early.
		if(!"/".equals(File.separator))
		{
			return;
		}
		
		String current = "/tmp/normal";
		assertEquals(current, FileUtil.normalizePath(current));
		
		current = "/tmp/blaa/../test";
		String expected = "/tmp/test";
		assertEquals(expected, FileUtil.normalizePath(current));
		
		current = "/home/someuser/../../tmp";
		expected = "/tmp";
		assertEquals(expected, FileUtil.normalizePath(current));
		
		current = "/tmp/./single";
		expected = "/tmp/single";
		assertEquals(expected, FileUtil.normalizePath(current));
	}
	
	public void testAnyEmpty()
	{
		assertTrue(StringUtil.anyEmpty("blaa", null, "blaa"));
		assertTrue(StringUtil.anyEmpty(null, null));
		assertFalse(StringUtil.anyEmpty("blaa", "blaa"));
	}
	
	/**
	 * Every query form must give key blaa first, value bang2 second and a null value for the bare
	 * bob third.
	 */
	private String[][] runQueryTest(String url)
	{
		String[][] results = ServletUtil.parseQueryParams(url);
		
		for(String[] next : results)
		{
			System.out.println("KEY [" + next[0] + "] VALUE [" + next[1] + "]");
		}
		
		System.out.println("--------");
		
		assertTrue("blaa".equals(results[0][0]));
		assertTrue("bang2".equals(results[1][1]));
		assertNull(results[2][1]);
		
		return results;
	}
}
