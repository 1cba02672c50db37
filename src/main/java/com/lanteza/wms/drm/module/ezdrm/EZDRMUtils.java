/*
 * keyRequest builds the query URL, opens a GET with the same timeout for connect and read, and
 * turns any non-2xx status into null. readBody then collects the reply up to a size cap, and
 * parseResponse pulls each element's text out with a regular expression. Any exception, a timeout
 * included, is logged and also yields null. The finally block disconnects the connection on every
 * path once it has been opened.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the key service for a new PlayReady key. The request is a GET of the service URL with the account
 * as <code>username</code> and <code>password</code> query parameters; the answer is XML whose
 * <code>contentKey</code>, <code>keyId</code>, <code>keyChecksum</code> and <code>licenseURL</code>
 * elements carry the key.
 */
public class EZDRMUtils
{
	private static final Class<EZDRMUtils> logClass = EZDRMUtils.class;

	private static final int MAX_RESPONSE_SIZE = 65536;

	/**
	 * @return the key, or null when the service could not be reached or answered with an error.
	 */
	public static EZDRMKeyResponse keyRequest(String serviceUrl, String username, String password, int timeout)
	{
		HttpURLConnection connection = null;
		try
		{
			// A service URL already holding '?' gets '&username=...' appended, and one without
			// gets '?username=...'. Both values are form-encoded as UTF-8, so reserved characters
			// in them survive.
			String url = serviceUrl + (serviceUrl.indexOf('?') >= 0 ? "&" : "?") + "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");

			connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setRequestMethod("GET");
			// HttpURLConnection takes these in milliseconds, and 0 means waiting indefinitely.
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setUseCaches(false);

			int code = connection.getResponseCode();
			// Redirects that are not followed and error statuses both land here and yield null
			// without reading the body.
			if (code < 200 || code >= 300)
			{
				WMSLoggerFactory.getLogger(logClass).warn("EZDRMUtils.keyRequest: key service answered " + code);
				return null;
			}

			String body = readBody(connection.getInputStream());
			return parseResponse(body);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("EZDRMUtils.keyRequest: " + e.toString());
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	private static String readBody(InputStream is) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			byte[] buffer = new byte[4096];
			// The cap is checked before each read, so the body can exceed it by up to one buffer:
			// at 65535 bytes one more 4096-byte read gives 69631.
			while (baos.size() < MAX_RESPONSE_SIZE)
			{
				int len = is.read(buffer);
				if (len < 0)
					break;
				baos.write(buffer, 0, len);
			}
		}
		finally
		{
			is.close();
		}
		// The bytes are decoded as UTF-8 whatever charset the response declares.
		return new String(baos.toByteArray(), "UTF-8");
	}

	private static EZDRMKeyResponse parseResponse(String body)
	{
		if (body == null)
			return null;

		EZDRMKeyResponse response = new EZDRMKeyResponse();
		// Each element is searched independently, so a partial answer yields a response with some
		// null fields rather than null.
		response.contentKey = findValue(body, "contentKey");
		response.keyId = findValue(body, "keyId");
		response.keyChecksum = findValue(body, "keyChecksum");
		response.licenseURL = findValue(body, "licenseURL");
		return response;
	}

	private static String findValue(String body, String name)
	{
		// The name goes into the pattern unescaped. The pattern matches the first element with no
		// attributes, optional whitespace before '>', and text free of '<'; for example '<keyId>
		// ab12 </keyId>' yields 'ab12', while an element with attributes or CDATA yields null.
		Matcher element = Pattern.compile("<" + name + "\\s*>([^<]*)</" + name + "\\s*>").matcher(body);
		if (element.find())
			return element.group(1).trim();

		return null;
	}
}
