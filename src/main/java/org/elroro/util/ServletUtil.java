package org.elroro.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;

/**
 * Utilities for getting information from a servlet. Also contains utilities
 * for dealing with uploads forms.
 *
 */
public class ServletUtil 
{
	//The attribute key holding the upload form file ids
	public static final String UPLOADKEY = "uploadfileids";
	
	/**
	 * Returns the full requested url with request parameters
	 */
	public static String getUrl(HttpServletRequest req) 
	{
	    // getRequestURI excludes the query, so "/app/page" with "a=1" becomes "/app/page?a=1".
	    String reqUri = req.getRequestURI();
	    reqUri = (req.getQueryString() != null) ? 
	    		   reqUri + "?" + req.getQueryString() 
	    		   : reqUri;
	    
	    return reqUri;
	}
	
	/**
	 * Parses a query, returns a two dimensional array of key value tuples of 
	 * parameters from the query. If there is a single paramater without a value
	 * then the value will be null.
	 * If the url is empty the two-diminsional array will be zero. If 
	 * there are multiple parameters with different values each will be returned.
	 * So double checking the results of a check for nested parameters can be
	 * done by checking each value that matches. If anchor is included in the query
	 * it is appended to the list of parameters with the key "#". 
	 */
	public static String[][] parseQueryParams(String url)
	{
		if(StringUtil.isEmpty(url))
		{
			// A null or empty url gives a zero-length array, not null.
			return new String[0][0];
		}
		
		int index = url.indexOf('?');
		
		if(index > -1)//chop to start of query params
		{
			// Everything up to the first '?' is dropped. With no '?', the whole string is treated
			// as the query, as StringTest relies on.
			url = url.substring(index+1);
		}
		
		String anchor = null;
		
		//chop to pick off anchor param
		index = url.indexOf('#');
		
		if(index > -1)
		{
			anchor = url.substring(index + 1);
			url = url.substring(0, index);
		}
		
		String[] split = url.split("&");
		//include the anchor in the list of params, large index is the name #
		String[][] results = (StringUtil.isEmpty(anchor)) ? 
				new String[split.length][2] : new String[split.length + 1][2];
		
		if(!StringUtil.isEmpty(anchor))//add at the end of the list
		{
			results[results.length-1][0] = "#";
			results[results.length-1][1] = anchor;
		}
		
		for(int x=0; x< split.length; x++)
		{
			String[] pair = split[x].split("=", 2);
			
			results[x][0] = pair[0];
			
			// A parameter without '=' keeps a null value. For example "bob" gives {"bob", null}.
			if(pair.length > 1)
			{
				results[x][1] = pair[1];
			}
		}
		
		return results;
	}
	
	/**
	 * Parse the multipart form from the post in the servlet request. Save the file 
	 * to the upload directory. Takes the servlet request and 
	 * the path to the upload directory. Reissues a friendly message if there are 
	 * failures.
	 */
	public static String handleUpload(HttpServletRequest request, String uploadDir, 
			Long size)
	{
		Log.begin("ServletUtil.handleUpload()");
		String result = null;

		try
		{
			FileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(factory);
			// A request larger than size bytes is rejected by parseRequest; the catch below turns
			// that into the returned message.
			upload.setSizeMax(size);		
			StringBuffer uploads = new StringBuffer();//contains the field names of uploads
			
			@SuppressWarnings("unchecked")
			List<FileItem> fileItems = upload.parseRequest(request);
				
			for(FileItem fi : fileItems)
			{
				String fieldName = fi.getFieldName();
				Log.console("ServletUtil.handleUpload() : field-name [" 
						+ fieldName + "]");
				
				if(fi.isFormField())
				{
					// Form fields become request attributes by field name; repeated names turn
					// into arrays in handleFormField.
					Object field = handleFormField(fi, request);
					request.setAttribute(fieldName, field);
				}
				else
				{
					//Add the file to the current list under the field name
					String fileName = fi.getName();
					Log.console("ServletUtil.handleUpload() : upload filename [" 
							+ fileName + "]");
				
					//handle net explore from IE client, don't want full path
					fileName = fileName.trim();
					
					int x = fileName.lastIndexOf("/");
					
					if(x != -1)
					{
						fileName = fileName.substring(x+1);
					}
				
					x = fileName.lastIndexOf('\\');
					
					if(x != -1)
					{
						fileName = fileName.substring(x+1);	
					}
					
					// An empty name means the file input was left blank. The result is set, but
					// the loop still processes the remaining items.
					if(StringUtil.isEmpty(fileName))
					{
						Log.error("ServletUtil.handleUpload - NO FILE SUBMITTED!");
						result = "NO FILE WAS SUBMITTED!";
					}
					else
					{
						Log.console("ServletUtil.handleUpload() : uploading");
						
						File file = null;
						
						//lock the file item while it is written
						synchronized(fi)
						{
							file = FileUtil.generateUniqueFile(
								uploadDir + File.separator + fileName);
						
							fi.write(file);
						}
						
						// The attribute holds the stored name from generateUniqueFile, which may
						// differ from the uploaded name.
						request.setAttribute(fieldName, file.getName());
						if (uploads.length() > 0) {
							uploads.append(',');
						}
						uploads.append(fieldName);
					}
				}//end else is file
			}//end fi iterator
			
			if(uploads.length() > 0)
			{
				// Stored as the StringBuffer itself, not a String, and only when at least one file
				// was written.
				request.setAttribute(UPLOADKEY, uploads);
			}
		}
		catch(Exception exp)
		{
			Log.exception("handleUpload exp", exp);
			// A null return means success; any string means the upload failed.
			result = "SYSTEM EXCEPTION [" + exp.toString() + "]";
		}
		
		return result;
	}
	
	/**
	 * If the attribute already exists in the request, converts the 
	 * the values to an array and returns.
	 */
	private static Object handleFormField(FileItem fi, HttpServletRequest request) throws UnsupportedEncodingException
	{
		String fieldName = fi.getFieldName();
		// Forms are posted as UTF-8 (accept-charset), the charset the servlet reads them in.
		String value = fi.getString("UTF-8");
		Object att = request.getAttribute(fieldName);
		
		// Values stack up in order. The first is stored as a String, the second makes a String[2],
		// and later ones grow the array.
		if(null == att)//first entry so far, just return it 
		{
			return value;
		}
		else//more than one entry, array
		{
			if(!att.getClass().isArray())
			{
				return new String[] { att.toString(), value };
			}
			else
			{
				Object[] current = (Object[]) att;
				
				current = ArrayUtils.checkCapacity(current, Object.class, current.length + 1);
				// The new value goes into the last slot of the array returned for length + 1.
				current[current.length - 1] = value;
	
				return current;
			}
		}
	}
	
	/**
	 * Parse the multipart form from the post in the servlet request. Save the file 
	 * to the upload directory. Takes the servlet request and 
	 * the path to the upload directory. Reissues a friendly message if there are 
	 * failures.
	 * @deprecated use with size preferred
	 */
	@Deprecated
	public static String handleUpload(HttpServletRequest request, String path)
	{
		// Limit of 1,000,000 bytes.
		return handleUpload(request, path, 1000000l);
	}
	
	/**
	 * returns the paramater map from the request based on the keys in the
	 * param set provided
	 */
	public static final Map<String, String> getParamMap(HttpServletRequest request, Set<String> params)
	{
		Map<String, String> map = new HashMap<String, String>();
	
		for(String param : params)
		{
			String value = request.getParameter(param);
		
			// Missing and empty parameters are left out, so the map holds only non-empty values.
			if(StringUtils.isEmpty(value))
			{
				continue;
			}
		
			map.put(param, value);
		}
	
		return map;
	}
}
