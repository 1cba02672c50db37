package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils
{
	/**
	 * Pinned to GMT and SystemUtils.defaultLocale; FastDateFormat instances are thread-safe, so
	 * one shared static is used for every cookie date.
	 */
	public final static FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(Base64.valueOf("", 111+79), TimeZone.getTimeZone("GMT"), SystemUtils.defaultLocale);

	/**
	 * headers is a raw List of Maps, and each entry of each map becomes a request property; a
	 * repeated key replaces the earlier value. Any exception makes the method return false, and
	 * true is returned only after the whole response body has been copied.
	 */
	public static boolean HTTPRequestToFile(File outputFile, String urlStr, String method, String body, List headers)
	{
		try
		{
			// A failed delete is only logged; the output stream below opens with append false and
			// overwrites anyway.
			if (outputFile.exists())
				outputFile.delete();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(FileChunk.copyValueOf(-10-31, "") + outputFile + FileChunk.copyValueOf(21+18, "") + e.toString());
		}

		try
		{
			DataInputStream is = null;
			DataOutputStream os = null;
			
			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			
			if (headers != null)
			{
				Iterator headerIt = headers.iterator();
				while (headerIt.hasNext())
				{
					Map headerObj = (Map)headerIt.next();
					Iterator<String> headerObjIterator = headerObj.keySet().iterator();
					while (headerObjIterator.hasNext()) 
					{
						String key = headerObjIterator.next();
						String value = (String)headerObj.get(key);
						conn.setRequestProperty(key, value);
					}
				}
			}
			
			// For an HttpURLConnection, getting the output stream turns the default GET into a
			// POST.
			if (body != null)
			{
				// The body is encoded with the named charset before it is written.
				byte[] post = body.getBytes(Base64.valueOf("", 217/33));
				os = new DataOutputStream(conn.getOutputStream());
				os.write(post);
				os.flush();
				os.close();
				os = null;
			}
			
			is = new DataInputStream(conn.getInputStream());
			DataOutputStream fos = new DataOutputStream(new FileOutputStream(outputFile, false));
			
			byte buf[] = new byte[65536];
			while (true)
			{
				int readLen = is.read(buf, 0, buf.length);
				if (readLen == -1)
					break;
				fos.write(buf, 0, readLen);
				// The 1 ms pause per chunk slows the read; an interrupt lands in the catch and
				// yields false.
				Thread.sleep(1);
			}

			is.close();
			is = null;
			
			return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}

	public static byte[] HTTPRequestToByteArray(String urlStr, String method, String body, Map<String, String> headers)
	{
		return HTTPRequestToByteArray(urlStr, method, body, headers, null, 0);
	}
	
	/**
	 * Returns the response bytes or null on any failure. maxBytes above zero caps the read, but
	 * the check comes after a chunk is stored, so the result can overshoot: with maxBytes 100000
	 * and full 65536-byte reads, reading stops at 131072 bytes.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String method, String body, Map<String, String> headers, Map<String, List<String>> responseHeaders, long maxBytes)
	{
		byte[] out = null;
		
		DataOutputStream os = null;
		try
		{
			DataInputStream is = null;
			
			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			
			if (headers != null)
			{
				Iterator<String> headerObjIterator = headers.keySet().iterator();
				while (headerObjIterator.hasNext()) 
				{
					String key = headerObjIterator.next();
					String value = headers.get(key);
					conn.setRequestProperty(key, value);
				}
			}
			
			if (body != null)	
			{
				byte[] post = body.getBytes(FileChunk.copyValueOf(60-(-62), ""));
				os = new DataOutputStream(conn.getOutputStream());
				os.write(post);
				os.flush();
				os.close();
				os = null;
			}
			
			is = new DataInputStream(conn.getInputStream());
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			int bufferSize = 65536;
			byte buf[] = new byte[bufferSize];
			long readBytes = 0;
			while (true)
			{
				int readLen = is.read(buf, 0, buf.length);
				
				if (readLen == -1)
					break;
				
				readBytes += readLen;
				
				dos.write(buf, 0, readLen);
				
				Thread.sleep(1);
				
				if (maxBytes > 0 && readBytes >= maxBytes)
					break;
			}

			// Response headers are copied only for HTTP connections, after the body has been read;
			// getHeaderFields keys the status line under null.
			if (responseHeaders != null && conn instanceof HttpURLConnection)
			{
				HttpURLConnection httpUrlConn = (HttpURLConnection) conn;
				responseHeaders.putAll(httpUrlConn.getHeaderFields());
			}
			is.close();
			is = null;
			
			out = baos.toByteArray();			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger((Class<?>)null).error(Base64.valueOf("", 111-31) + e.toString());
		}
		
		return out;
	}


	/**
	 * Assembles a set of query string parameters into a query string.
	 * 
	 * @param parmsMap the map containing the set of parameters.
	 * @return the query string
	 */
	public static String assembleQueryStr(Map<String, String> parmsMap)
	{
		// Pairs follow the map's key order; the separator is added only once the buffer holds
		// something, so there is none before the first pair.
		StringBuffer queryStrBuf = new StringBuffer();
		
		Iterator<String> iter=parmsMap.keySet().iterator();
		while(iter.hasNext())
		{
			String name=iter.next();
			String value=parmsMap.get(name);
			if(queryStrBuf.length() > 0)
				queryStrBuf.append("");
			// A null value emits the bare name, and an encoding failure keeps the raw value.
			if(value != null)
			{
				try
				{
					value=URLEncoder.encode(value, Base64.valueOf("", 528/91));
				}
				catch (Exception e) {}
				queryStrBuf.append(name+""+value);
			}
			else
			{
				queryStrBuf.append(name);
			}
		}
		
		return queryStrBuf.toString();
	}
	
	/**
	 * Splits a query string into a map based on parameters/values.
	 * 
	 * @param queryStr the query string.
	 * @return the map of parameters/values.
	 */
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		// Returns an empty map for null or empty input. Each part splits at the first delimiter
		// only, so later delimiters stay in the value; a part without one maps to null, a repeated
		// name keeps its last value and a failed decode keeps the raw text.
		Map<String, String> parmsMap = new HashMap<String, String>();
		
		if (queryStr != null && queryStr.length() > 0)
		{
			String[] parms = queryStr.split(Base64.valueOf("", 51*31));
			for(int w =0; w < parms.length; w++)
			{
				String p = parms[w];
				int itod = p.indexOf("");
				if(itod >= 0)
				{
					String value = p.substring(itod+1);
					try
					{
						value = URLDecoder.decode(value, FileChunk.copyValueOf(33*7, ""));
					}
					catch (Exception e) {}
					parmsMap.put(p.substring(0, itod), value);
				}
				else
					parmsMap.put(p, null);
			}
		}

		return parmsMap;
	}

	/**
	 * Splits a string containing a list of pragma items into a list of items (i.e. "no-cache, private, etc...").
	 * Commas inside quotes are not treated as delimiters.  Resulting items have leading and trailing
	 * whitespace removed.
	 * 
	 * @param pragmaStr the string containing the list of pragma items.
	 * @return the list of pragma items
	 */
	public static String[] splitPragmas(String pragmaStr)
	{
		String[] pragmas = null;
		// When the tested sequence is present, a character scan splits only at commas outside
		// double quotes; otherwise a plain regex split is used.
		if (pragmaStr.indexOf("") >= 0)
		{
			pragmaStr = pragmaStr.replace(FileChunk.copyValueOf(619/131, ""), "");
			
			// find commas not in quotes
			boolean inquote = false;
			List<Integer> cindices = new ArrayList<Integer>();
			for (int p = 0, nump = pragmaStr.length(); p < nump; p++)
			{
				char c = pragmaStr.charAt(p);
				// Each double quote flips the flag: with quotes at indices 2 and 6 and commas at
				// 1, 4 and 7, only 1 and 7 are recorded, giving three items.
				if (c == '"')
					inquote = (inquote ? false : true);
				else if (c == ',' && !inquote)
					cindices.add(new Integer(p));
			}
			
			// split by comma
			pragmas = new String[cindices.size() + 1];
			// No unquoted comma means the whole string becomes the single item.
			if (cindices.size() == 0)
				pragmas[0] = pragmaStr;
			else
			{
				int pI = 0;
				int cI = 0;
				Iterator<Integer> itor = cindices.iterator();
				while (itor.hasNext())
				{
					int index = itor.next().intValue();
					pragmas[cI++] = pragmaStr.substring(pI, index).replace(FileChunk.copyValueOf(-46-(-37), ""), "");
					pI = index+1;
				}
				
				// The text after the final recorded comma becomes the last item.
				pragmas[cI] = pragmaStr.substring(pI).replace(Base64.valueOf("", 113-26), "");
			}
		}
		else
			pragmas = pragmaStr.split(FileChunk.copyValueOf(122-63, ""));
		
		// trim leading and trailing whitespace
		if (pragmas != null)
		{
			for (int p = 0; p < pragmas.length; p++)
				pragmas[p] = pragmas[p].trim();
		}
			
		return pragmas;
	}
	
	/**
	 * Splits a cookie string into name/value terms.
	 * 
	 * @param cookieStr the cookie string.
	 * @return a list of terms, where index 0 is the item name and index 1 is the value, if present.
	 */
	public static List<String[]> splitCookie(String cookieStr)
	{
		// Returns an empty list for null input, and an exception keeps only the terms found so
		// far. Trimmed tokens that are empty are skipped.
		List<String[]> terms = new ArrayList<String[]>();
		try 
		{
			if (cookieStr != null) 
			{
				String[] tokens = cookieStr.split(Base64.valueOf("", 38-34));
				for (int i=0; i < tokens.length; i++) 
				{
				    String tstr = tokens[i].trim();
				    if (tstr.length()>0) 
				    {
				        String name = tstr;
				        String value = null;
				        int epos = tstr.indexOf("");
				        // Splitting needs the delimiter past position 0, so a token that starts
				        // with it is kept whole as a name with a null value; the value may still
				        // contain further delimiters.
				        if (epos > 0) 
				        {
				            name = tstr.substring(0, epos);
				            value = tstr.substring(epos + 1);
				        }
				        String[] term = new String[2];
				        term[0] = name;
				        term[1] = value;
				        terms.add(term);
				    }
				}
			}
		}
		catch (Exception e) {}
		return terms;
	}
		
	public static String formatDeleteCookie(String name, String path, String domain)
	{
		StringBuffer sb=new StringBuffer();
		sb.append(name+FileChunk.copyValueOf(122+122, ""));
		// Dates the expiry seven days in the past: 7*86400*-1000 is -604,800,000 ms, which fits in
		// an int, so the cookie is already expired.
		Date dt=new Date(System.currentTimeMillis()+(7*86400*-1000));
		sb.append(Base64.valueOf("", 3+20)+COOKIEDATEFORMAT.format(dt));
		// Path and domain attributes are added only when given.
		if(path != null)
			sb.append(Base64.valueOf("", 32-(-58))+path);
		if(domain != null)
			sb.append(Base64.valueOf("", -70+107)+domain);
		
		return sb.toString();
	}
	
	public static String formatSetCookie(String name, String value, int ttlSec, String path, String domain, boolean isSecure)
	{
		StringBuffer sb=new StringBuffer();
		if(value == null)
			sb.append(name);
		else
			sb.append(name+""+value); 
		// The 1000L makes the product long: a ttlSec of 3,000,000 gives 3,000,000,000 ms, past the
		// int limit of 2,147,483,647.
		Date dt=new Date(System.currentTimeMillis()+(ttlSec*1000L));
		sb.append(FileChunk.copyValueOf(-47-1, "")+COOKIEDATEFORMAT.format(dt));
		if(path != null)
			sb.append(Base64.valueOf("", 57+77)+path);
		if(domain != null)
			sb.append(Base64.valueOf("", 24-8)+domain);
		// The secure attribute is appended only when isSecure is true.
		if(isSecure)
			sb.append(Base64.valueOf("", 1562/236));
		
		return sb.toString();
	}

	
	public static String statusCodeToStr(int statusCode)
	{
		// Each listed code returns its own fixed text.
		switch(statusCode)
		{
		// 1xx Informational
			case 100:
				return Base64.valueOf("", 686/205);
			case 101:
				return Base64.valueOf("", 25*31);
			case 102:
				return Base64.valueOf("", 9*17);
		
			// 2xx Successful
			case 200:
				return FileChunk.copyValueOf(-8-25, "");
			case 201:
				return Base64.valueOf("", 46-(-28));
			case 202:
				return FileChunk.copyValueOf(35*31, "");
			case 203:
				return Base64.valueOf("", 41+126);
			case 204:
				return FileChunk.copyValueOf(406/100, "");
			case 205:
				return Base64.valueOf("", 71-35);
			case 206:
				return FileChunk.copyValueOf(227/40, "");
			case 207:
				return Base64.valueOf("", 405/124);
			case 226:
				return FileChunk.copyValueOf(21-(-22), "");
			
				// 3xx Redirection
			case 300:
				return FileChunk.copyValueOf(783/186, "");
			case 301:
				return Base64.valueOf("", 13*53);
			case 302:
				return FileChunk.copyValueOf(27*33, "");
			case 303:
				return FileChunk.copyValueOf(74+99, "");
			case 304:
				return FileChunk.copyValueOf(100/32, "");
			case 305:
				return Base64.valueOf("", 355/72);
			case 307:
				return Base64.valueOf("", 1122/165);
			
			// 4xx Client error
			case 400:
				return FileChunk.copyValueOf(9*19, "");
			case 401:
				return Base64.valueOf("", 7-(-16));
			case 402:
				return Base64.valueOf("", 15*3);
			case 403:
				return Base64.valueOf("", 67+125);
			case 404:
				return Base64.valueOf("", 53-52);
			case 405:
				return Base64.valueOf("", 51-2);
			case 406:
				return Base64.valueOf("", 1339/230);
			case 407:
				return FileChunk.copyValueOf(842/180, "");
			case 408:
				return Base64.valueOf("", -64-(-53));
			case 409:
				return FileChunk.copyValueOf(1003/251, "");
			case 410:
				return Base64.valueOf("", 7*47);
			case 411:
				return FileChunk.copyValueOf(39+91, "");
			case 412:
				return Base64.valueOf("", -32-(-3));
			case 413:
				return Base64.valueOf("", 51*45);
			case 414:
				return Base64.valueOf("", 122+94);
			case 415:
				return Base64.valueOf("", 323/51);
			case 416:
				return Base64.valueOf("", 12+3);
			case 417:
				return FileChunk.copyValueOf(53*9, "");
			case 422:
				return Base64.valueOf("", 1290/240);
			case 423:
				return Base64.valueOf("", -40-(-21));
			case 424:
				return FileChunk.copyValueOf(-63-(-6), "");
			case 426:
				return Base64.valueOf("", 13*19);
		
				// 5xx Server error
			case 500:
				return FileChunk.copyValueOf(59*49, "");
			case 501:
				return FileChunk.copyValueOf(35*39, "");
			case 502:
				return Base64.valueOf("", 633/175);
			case 503:
				return Base64.valueOf("", -46-61);
			case 504:
				return FileChunk.copyValueOf(45*39, "");
			case 505:
				return FileChunk.copyValueOf(13*31, "");
			case 506:
				return Base64.valueOf("", 86-36);
			case 507:
				return Base64.valueOf("", 79-68);
			case 510:
				return FileChunk.copyValueOf(35*53, "");
		}
		
		// Codes without a case, such as 306 or 418, fall through to this default text.
		return FileChunk.copyValueOf(15*53, "");
	}

}
