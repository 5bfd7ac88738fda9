package org.elroro.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class StringUtil 
{
	private static final HashMap<Character, String> htmlEncode = new HashMap<Character, String>();
	private static final HashMap<String, String> htmlDecode = new HashMap<String, String>();
	/**
	 * Fixed for the life of the class: hex of the load time in milliseconds, then a random value
	 * in [4096, 64096). That range is always 4 hex digits, from 1000 to fa5f.
	 */
	private static final String uid;
	private static AtomicLong uidCounter = new AtomicLong();
	
	/** Common breaking characters. */
	static
	{
		// Only &, < and > are encoded; quotes pass through unchanged.
		htmlEncode.put('&', "&amp;");
		htmlEncode.put('<', "&lt;");
		htmlEncode.put('>', "&gt;");
		
		// Keys include the leading '&' and trailing ';' because decodeUrl matches whole "&...;"
		// segments.
		htmlDecode.put("&#34;", "\"");
		htmlDecode.put("&quot;", "\"");
		
		htmlDecode.put("&#39;", "'");
		htmlDecode.put("&apos;", "'");
		
		htmlDecode.put("&#38;", "&");
		htmlDecode.put("&amp;", "&");
		
		htmlDecode.put("&#60;", "<");
		htmlDecode.put("&lt;", "<");
		
		htmlDecode.put("&#62;", ">");
		htmlDecode.put("&gt;", ">");
		
		Float random = new SecureRandom().nextFloat() * 60000f + 4096f;
		
		String result = Integer.toHexString(random.intValue());
		uid = Long.toHexString(System.currentTimeMillis()) + '-' + result;
	}
	
	public static boolean isEmpty(String str)
	{
		return null == str || str.length() == 0;
	}
	
	/**
	 * Returns true if any string passed in is empty.
	 */
	public static boolean anyEmpty(String... strings)
	{
		for(String str : strings)
		{
			if(isEmpty(str))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/** Returns the next version of a filename--given report.doc, returns 
	 * report.1.doc, if report.1.doc, returns report.2.doc. If filename has 
	 * no extension, return filename.1.noext, assume version one. */
	public static String createUniqueFileName(String relativeName)
	{
		if(isEmpty(relativeName))
		{
			// A null or empty name returns null.
			return null;
		}
		
		// Splits on literal dots: "blab.blaa.1.doc" becomes [blab, blaa, 1, doc].
		String[] split = relativeName.split("\\.");
		
		if(split.length == 1)//no extension, version one
		{
			return relativeName + ".1.noext";
		}
		
		if(split.length == 2)//name-part.ext-part
		{
			return split[0] + ".1." + split[1];
		}
			
		// append adds "." after each part, so base ends with a dot, e.g. "blab.blaa.".
		String base = append(split, split.length - 2, ".");
		
		String ext = split[split.length - 1];
		
		try
		{
			// Values too large for int also throw and take the non-numeric branch below.
			int current = Integer.parseInt(split[split.length - 2]);
			//increment the cur, return
			return base + (current + 1) + '.' + ext;
		}
		catch(NumberFormatException nfe)
		{
			// A non-numeric segment is kept and ".1" is inserted after it: "a.b.doc" becomes
			// "a.b.1.doc".
			return new StringBuilder().append(base).append(split[split.length - 2])
				.append('.').append(1).append('.').append(ext).toString();
		}
	}
	

	//Returns the stack trace of the throwable as a string
	public static String stackTraceToString(Throwable aThrowable) 
	{
		StringWriter result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		aThrowable.printStackTrace(printWriter);
		return result.toString();
	}
	
	/** Appends strings for string array, starting at beginning to the count or 
	 * max string, whichever comes first. The optional separator string is 
	 * added after each element, can be null. */
	public static String append(String[] strs, int count, String separator) 
	{
		StringBuilder builder = new StringBuilder();
		
		if(strs == null) 
		{
			return builder.toString();
		}

		// Stops at count or the array end. Null elements are skipped and add no separator.
		for(int x = 0; x < count && x < strs.length; x++) 
		{
			if(strs[x] != null) 
			{
				builder.append(strs[x]);
				
				if(separator != null) 
				{
					builder.append(separator);
				}
			}
		}

		return builder.toString();
	}
	
	/** Encodes the string so it can be output to an XML document.
	 * Replaces unsafe characters with escape characters that will 
	 * not be encoded. */
	public static String xmlEncode(String str) 
	{
		if(str == null) 
		{
			return null;
		}
		
		StringBuffer buffer = new StringBuffer(str.length());
		char[] chars = str.toCharArray();
		
		for(int x = 0; x < chars.length; x++) 
		{
			String replace = htmlEncode.get(chars[x]);
			//replace unsafe chars with replace chars
			buffer.append(replace != null ? replace : chars[x]);
		}
		return buffer.toString();
	}
	
	/**
	 * Returns a decoded version of the string. Typically used on second iteration 
	 * of uri to parse unencoded params. 
	 * @throws UnsupportedEncodingException 
	 */
	public static String decodeUrl(String str) throws UnsupportedEncodingException
	{
		if(str == null)
		{
			return null;
		}
		
		// Percent-escapes and '+' are decoded first. URLDecoder throws IllegalArgumentException on
		// a malformed '%' sequence.
		StringBuffer buffer = new StringBuffer(URLDecoder.decode(str, "utf-8"));
		
		StringBuffer decodesegment = new StringBuffer();
		
		for(int x = 0; x < buffer.length(); x++)
		{	
			char next = buffer.charAt(x);
			
			// The segment restarts at every '&', so when ';' arrives it holds a candidate "&...;"
			// entity.
			if(next == '&')//refresh decode segment if needed
			{
				decodesegment.delete(0, decodesegment.length());
			}
			
			decodesegment.append(next);
			
			if(next == ';')
			{
				String replacement = htmlDecode.get(decodesegment.toString());
				
				if(!isEmpty(replacement))
				{
					// Replaces the segment ending at x. Moving x back by the length difference
					// makes scanning resume right after the replacement; "&amp;" to "&" moves back
					// 4.
					buffer.replace(x-(decodesegment.length())+1, x+1, replacement);
					// The inserted text is never rescanned, so "&amp;lt;" becomes "&lt;", not "<".
					x = x - (decodesegment.length() - replacement.length());
				}
			}
		}
		
		return buffer.toString();
	}

	/**
	 * Returns some prefix of the xml string that is valid. Occurs for the first 
	 * nearest character after the max that is a white space character (to 
	 * prevent cutting off tags) and the current count of open tags is zero.
	 * Open tags are incremented for each start '<' and decremented for each end
	 * '>'. Assumes the given text is xml/html content, so no single quotes or 
	 * invalid syntaxes.
	 */
	public static String concatXml(String str, Integer max)
	{
		// Returned unchanged when either argument is null or the string already fits.
		if(null == max || null == str || str.length() <= max)
		{
			return str;
		}
		
		int cut=0;
		int tags=0;
		char last = ' ';

		for(char next : str.toCharArray())
		{
			// Net counts: "<a>" is +1; "</a>" is +1 then -2, giving -1; "<b/>" is +1 then -1,
			// giving 0.
			if(next == '<')//increment the tags first in case were are reading <>
			{	
				++tags;
			}
			
			if(next == '>' && last == '/')//empty tag, decrement
			{
				--tags;
			}
			
			if(next == '/' && last == '<')
			{
				tags -= 2;
			}
			
			//if we've crossed over and hit a whitespace, and have no
			//open tags, break and return the XML to this point
			if(0 == tags && cut > max && Character.isWhitespace(next))
			{
				break;
			}
			
			last = next;
			cut++;
		}
		
		// If no break happens, cut equals the length and the whole string is returned.
		return str.substring(0, cut);
	}
	
	/**
	 * Checks to see if any of the strings are contained in the given string. 
	 */
	public static boolean contains(String[] strings, String match)
	{
		if(ArrayUtils.isEmpty(strings) || StringUtil.isEmpty(match))
		{
			return false;
		}
		
		for(String next : strings)
		{
			next = next.trim();
			
			// Matches substrings in either direction, after trimming only the array element.
			if(match.contains(next) || next.contains(match))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Checks to see if any of the strings match the given string.
	 */
	public static boolean equals(String[] strings, String match)
	{
		if(ArrayUtils.isEmpty(strings) || StringUtil.isEmpty(match))
		{
			return false;
		}
		
		for(String next : strings)
		{
			if(match.equals(next.trim()))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/** Returns the stack trace from the throwable */
	public static String getStackTrace(Throwable aThrowable) 
	{
		if(null == aThrowable)
		{
			return null;
		}
		
		StringWriter result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		aThrowable.printStackTrace(printWriter);
		
		return result.toString();
	}
	
	public static String[] getStringArray(Collection objectCollection)
	{
		// A null collection gives an empty array. A LinkedHashSet keeps first-seen order and drops
		// duplicates, with null elements becoming "".
		objectCollection = null == objectCollection ? new LinkedHashSet<String>() : objectCollection;
		
		Set<String> stringSet = new LinkedHashSet<String>();
		
		for(Object obj : objectCollection)
		{
			stringSet.add( obj == null ? "" : obj.toString() );
		}
		
		return stringSet.toArray(new String[]{});
	}
	
	public static String uniqueId()
	{
		// Unique within this class load: the counter starts at 1, giving ids like "<millis hex>-<4
		// hex>-1".
		return uid + '-' + uidCounter.incrementAndGet();
	}
}
