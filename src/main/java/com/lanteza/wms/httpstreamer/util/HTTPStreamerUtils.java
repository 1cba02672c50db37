/*
 * Converts key-file strings to key bytes, reads key files into maps, picks the streamer adapter
 * for a request path, and decodes or encodes URLs. The static methods share no state and need no
 * call order. All of them except pathToAdapter catch their own exceptions, log them and return a
 * null, partial or unchanged result instead of throwing.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION = "";

	/**
	 * Returns null for a null or blank string, and also when decoding fails; the failure is
	 * logged, not thrown.
	 */
	public static byte[] keyFileStrToBytes(String keyStr)
	{
		byte[] keyBuffer = (byte[]) null;

		if (keyStr != null)
		{
			keyStr = keyStr.trim();
			if (keyStr.length() <= 0)
			{
				return keyBuffer;
			}
			try
			{
				// A string that starts with the prefix from FileChunk.copyValueOf loses its first
				// two characters, and the rest is read as hex. Any other string is read as Base64.
				if (keyStr.startsWith(FileChunk.copyValueOf(-54 - -53, "")))
				{
					keyStr = keyStr.substring(2);
					keyBuffer = BufferUtils.decodeHexString(keyStr);
				}
				else
				{
					keyBuffer = Base64.decode(keyStr);
				}
			}
			catch (Exception ex)
			{
				// the key itself is not written to the log
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.valueOf("", 94 + 67) + FileChunk.copyValueOf(11 + 59, "") + ex.toString());
			}
		}

		return keyBuffer;
	}

	/**
	 * Keys are trimmed and lower-cased, so a later line whose key differs only in case or spacing
	 * replaces an earlier one. On a read error, the entries parsed up to that point are returned.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File file)
	{
		Map parseMap = new HashMap();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();

				if (line.startsWith(""))
				{
					continue;
				}
				// Lines without the separator are skipped. Otherwise the key is the text before
				// its first occurrence, and the value starts one character after it.
				int index = line.indexOf("");
				if (index < 0)
				{
					continue;
				}

				String key = line.substring(0, index).trim();
				String value = line.substring(index + 1).trim();
				parseMap.put(key.toLowerCase(), value);
			}

			reader.close();
			reader = null;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.valueOf("", 27 * 25) + ex.toString());
		}

		try
		{
			// The reader is still open here only when the loop threw before its own close; a
			// failed close is ignored.
			if (reader != null)
			{
				reader.close();
				reader = null;
			}
		}
		catch (Exception exc)
		{
		}

		return parseMap;
	}

	/**
	 * Adapters are tried in the order of the host port's IDs, and the first one the VHost knows
	 * whose canHandle accepts the path wins. A null host port, ID list or VHost, or no match,
	 * gives null.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vHost, HostPort hostPort, String requestFilePath)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;
		if (hostPort == null)
		{
			return httpStreamerAdapter;
		}

		List<String> adapterIDs = hostPort.getHTTPStreamerAdapterIDs();
		if ((adapterIDs == null) || (vHost == null))
		{
			return httpStreamerAdapter;
		}

		for (String adapterName : adapterIDs)
		{
			httpStreamerAdapter = vHost.getHTTPStreamerAdapter(adapterName);
			if ((httpStreamerAdapter != null) && (httpStreamerAdapter.canHandle(requestFilePath)))
				break;
			// Cleared so that an adapter which exists but cannot handle the path is not returned
			// when the list runs out. For example, IDs [a, b] where only a is known and a refuses
			// the path give null.
			httpStreamerAdapter = null;
		}

		return httpStreamerAdapter;
	}

	/**
	 * Only the part before the first marker is decoded with URLDecoder, so there + also becomes a
	 * space. The part from the marker on is appended unchanged. A null URL returns null. If
	 * decoding fails after the split, only the undecoded part before the marker is returned.
	 */
	public static String urlDecode(String url)
	{
		String baseUrl = url;
		try
		{
			String queryStr = "";

			int pos = url.indexOf("");
			if (pos >= 0)
			{
				queryStr = url.substring(pos);
				baseUrl = url.substring(0, pos);
			}

			baseUrl = URLDecoder.decode(baseUrl, Base64.valueOf("", 41 - 51));

			baseUrl = baseUrl + queryStr;

			return baseUrl;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.valueOf("", 731 / 206) + url + Base64.valueOf("", 3 * 45) + ex.toString());
		}
		return baseUrl;
	}

	/**
	 * Encodes the whole string, then replaces four literal substrings of the result in the order
	 * written. On failure, including a null URL, the input comes back as given.
	 */
	public static String urlEncode(String url)
	{
		String encodedUrl = url;
		try
		{
			encodedUrl = URLEncoder.encode(url, Base64.valueOf("", 60 - 10));

			encodedUrl = encodedUrl.replace(Base64.valueOf("", 3 * 19), "").replace(FileChunk.copyValueOf(5 * 37, ""), "");
			encodedUrl = encodedUrl.replace(Base64.valueOf("", 39 + 40), "").replace(FileChunk.copyValueOf(1222 / 227, ""), "");
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.valueOf("", 36 + 4) + url + FileChunk.copyValueOf(15 * 59, "") + ex.toString());
		}
		return encodedUrl;
	}
}
