/*
 * URL string helpers: turn a local path into a file: URL, form-encode a value as UTF-8 and append
 * query parameters. On failure they log the error and return the input.
 */
package com.lanteza.util;

import java.io.File;
import java.net.URLEncoder;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class URLUtils
{
	// a file path as a file: URL; a value that already is a URL (scheme of two letters or more) stays as it is
	public static String pathToFileURL(String path)
	{
		if (path == null)
			return null;

		int schemeEnd = path.indexOf("://");
		if (schemeEnd > 1 || path.startsWith("file:"))
			return path;

		try
		{
			// File.toURI makes a relative path absolute against the working directory and
			// percent-encodes characters such as spaces.
			return new File(path).toURI().toURL().toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error("URLUtils.pathToFileURL[" + path + "]: " + e.toString());
		}
		return path;
	}

	public static String encodeValue(String value)
	{
		if (value == null)
			return "";
		try
		{
			// This is form encoding: "a b&c" becomes "a+b%26c".
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error("URLUtils.encodeValue: " + e.toString());
		}
		return value;
	}

	// adds a query string to a URL, after '?' or, where the URL has a query already, after '&'
	public static String appendParamsToUrl(String url, String params)
	{
		if (params == null || params.length() == 0)
			return url;
		if (params.startsWith("?") || params.startsWith("&"))
			params = params.substring(1);
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + params;
	}
}
