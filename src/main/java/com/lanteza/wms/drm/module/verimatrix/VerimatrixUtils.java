/*
 * Static helpers talk to a key server over HTTP: each request method builds a URL from the server,
 * port and content identifiers, sends it through httpRequest, and copies the result into a
 * VerimatrixKeyResponse. httpRequest opens the connection, writes a body if one is given, reads
 * the reply up to a size cap, and then collects the status code and headers into an
 * HTTPInternalResponse. Failures are logged and never thrown, so callers always get a response
 * object back, possibly with default fields. Two public static flags change behaviour for every
 * caller: debugLog adds logging and useBackdoorURL rewrites returned key locations.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VerimatrixUtils
{

	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";

	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";

	public static final String VERIMATRIX_REQ_HTTP = "";

	public static final String VERIMATRIX_REQ_HTTPS = "";

	/**
	 * When true, each key-server call logs its URL and returned status at info level; the flag is
	 * static, so it affects every caller at once.
	 */
	public static boolean debugLog = false;
	/**
	 * When true, vermatrixKeyFileRequest builds the location base from the configured server and
	 * port instead of the value from the response header; it only applies when that header was
	 * found.
	 */
	public static boolean useBackdoorURL = false;

	/**
	 * Prints each header name to standard output, followed by each of its values; a name whose
	 * value list is null prints only the name.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		Set<String> hk = headers.keySet();
		for (String name : hk)
		{
			System.out.println(FileChunk.copyValueOf(54 - -58, "") + name);
			List<String> values = headers.get(name);
			if (values == null) continue;
			for (String value : values)
				System.out.println(FileChunk.copyValueOf(716 / 188, "") + value);
		}
	}

	/**
	 * Copies only the status code into the response; any other failure leaves the response as
	 * newly constructed.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String vx_server, int vx_httpPort, int timeoutms, boolean useHttps)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			// Create URL
			String url = useHttps ? Base64.valueOf("", 51 * 13) : Base64.valueOf("", 341 / 81);
			url += vx_server + "" + vx_httpPort + "";

			// httpRequest catches its own failures, so a failed connection shows up here as code 0
			// rather than as an exception; the null body and null headers mean nothing is written,
			// and the body read is capped at 1048576 bytes.
			HTTPInternalResponse internalRsp = httpRequest(url, FileChunk.copyValueOf(5 + 38, ""), timeoutms, null, null, 1048576L);

			if (debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.valueOf("", 57 - -32) + url + FileChunk.copyValueOf(890 / 157, "") + internalRsp.code);
			}

			response.code = internalRsp.code;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.copyValueOf(822 / 168, "") + e.toString());
		}

		return response;
	}

	/**
	 * The URL adds the content id and then the drm id after the port, and only the status code is
	 * returned.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String vx_server, int vx_httpPort, int timeoutms, boolean useHttps, long unique_vx_content_id, String vx_drm_id)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			// Create URL
			String url = useHttps ? Base64.valueOf("", 24 + 91) : Base64.valueOf("", 58 + 73);
			url += vx_server + "" + vx_httpPort;
			url += FileChunk.copyValueOf(-38 - -7, "") + unique_vx_content_id + Base64.valueOf("", 21 * 19) + vx_drm_id;

			HTTPInternalResponse internalRsp = httpRequest(url, FileChunk.copyValueOf(12 + 61, ""), timeoutms, null, null, 1048576L);

			if (debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.valueOf("", 37 * 51) + url + FileChunk.copyValueOf(1095 / 192, "") + internalRsp.code);
			}

			response.code = internalRsp.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.copyValueOf(948 / 197, "") + e.toString());
		}

		return response;
	}


	/**
	 * Returns the status, the raw body as the key, and a location assembled from a response header
	 * plus the same three identifiers used in the request.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String vx_server, int vx_httpPort, int timeoutms, boolean useHttps, long unique_vx_content_id, String vx_drm_id, long file_sequence_number)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			// Create URL
			String url = (useHttps ? Base64.valueOf("", 33 + 100) : Base64.valueOf("", 26 - 56)) + vx_server + "" + vx_httpPort;
			url += FileChunk.copyValueOf(54 + 91, "");
			url += unique_vx_content_id;
			url += Base64.valueOf("", 26 + 30);
			url += vx_drm_id;
			url += FileChunk.copyValueOf(223 / 52, "");
			url += file_sequence_number;

			HTTPInternalResponse internalRsp = httpRequest(url, FileChunk.copyValueOf(31 * 5, ""), timeoutms, null, null, 1048576L);

			if (debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.valueOf("", 178 / 34) + url + Base64.valueOf("", -17 - 44) + internalRsp.code);
			}

			response.code = internalRsp.code;
			response.key = internalRsp.body;

			// The header map is a plain HashMap, so lookup is exact; the first of three keys that
			// is present wins and the later lookups are skipped.
			List<String> headerList = internalRsp.headers.get(Base64.valueOf("", 134 / 37));
			if (headerList == null) headerList = internalRsp.headers.get(Base64.valueOf("", 61 - 41));
			if (headerList == null) headerList = internalRsp.headers.get(FileChunk.copyValueOf(13 - 49, ""));

			// Location fields are only set when such a header exists with at least one value;
			// otherwise code and key are still filled in and the location fields stay unset.
			if (headerList != null && headerList.size() > 0)
			{
				response.locationBase = headerList.get(0);


				if (useBackdoorURL)
				{
					response.locationBase = useHttps ? FileChunk.copyValueOf(36 + 20, "") : Base64.valueOf("", 36 - -43);
					response.locationBase += vx_server + "" + vx_httpPort + FileChunk.copyValueOf(853 / 222, "");
				}

				// Appends content id, drm id and sequence number, in the same order as the request
				// URL, to whichever base was chosen above.
				response.location = response.locationBase + Base64.valueOf("", 11 - -39);
				response.location += unique_vx_content_id;
				response.location += Base64.valueOf("", -54 - -61);
				response.location += vx_drm_id;
				response.location += FileChunk.copyValueOf(758 / 180, "");
				response.location += file_sequence_number;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.copyValueOf(-39 - -57, "") + e.toString());
		}

		return response;
	}

	/**
	 * Appends the rule only when it is positive, and sends an empty but non-null body, so
	 * httpRequest still opens and writes to the output stream.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String vx_server, int vx_httpPort, int timeoutms, boolean useHttps, long unique_vx_content_id, String vx_drm_id, long vx_rule)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();

		try
		{
			// Create URL
			String url = useHttps ? FileChunk.copyValueOf(4 - 13, "") : FileChunk.copyValueOf(27 * 57, "");
			url += vx_server + "" + vx_httpPort + Base64.valueOf("", 51 - -25);
			url += unique_vx_content_id;
			url += FileChunk.copyValueOf(21 * 19, "");
			url += vx_drm_id;
			url += (vx_rule > 0) ? FileChunk.copyValueOf(1046 / 190, "") + vx_rule : "";
			HTTPInternalResponse internalRsp = httpRequest(url, Base64.valueOf("", 110 + 22), timeoutms, "", null, 1048576L);

			if (debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.copyValueOf(-55 - 45, "") + url + FileChunk.copyValueOf(-54 - -10, "") + internalRsp.code);
			}

			response.code = internalRsp.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.valueOf("", 887 / 138) + e.toString());
		}

		return response;
	}


	/**
	 * Returns the code, headers and body of one request; every exception is logged and swallowed,
	 * so a failure yields code 0, empty headers and a null or partial body.
	 */
	public static HTTPInternalResponse httpRequest(String httpsURL, String method, int timeout, String post, Map<String, String> requestHeaders, long maxsize)
	{
		HTTPInternalResponse response = new HTTPInternalResponse();
		try
		{
			java.io.DataOutputStream wr = null;
			java.io.DataInputStream is = null;

			URL myurl = new URL(httpsURL);
			URLConnection con = myurl.openConnection();
			// Returns the default response: code 0, empty headers, null body.
			if (con == null)
				return response;

			// Connections that are not HTTP skip all work and return the defaults as well.
			if (con instanceof HttpURLConnection)
			{
				HttpURLConnection httpcon = (HttpURLConnection) con;
				httpcon.setRequestMethod(method);
				con.setConnectTimeout(timeout);
				con.setReadTimeout(timeout);
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);

				if (requestHeaders != null)
				{
					Set<String> hk = requestHeaders.keySet();
					for (String key : hk)
						con.setRequestProperty(key, requestHeaders.get(key));
				}

				boolean okWrite = true;
				// A failed write sets okWrite to false, which skips the body read, but the status
				// and headers are still requested below.
				if (post != null)
				{
					try
					{
						byte[] postBytes = post.getBytes(FileChunk.copyValueOf(5 * 51, ""));
						wr = new DataOutputStream(con.getOutputStream());
						wr.write(postBytes);
						wr.flush();
						wr.close();
						wr = null;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.copyValueOf(9 - 57, "") + e.toString());
						okWrite = false;
					}
				}

				ByteArrayOutputStream baos = null;
				if (okWrite)
				{
					try
					{
						baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);
						is = new DataInputStream(con.getInputStream());
						// The body is read in chunks of at most 64 KiB.
						int iBufSize = 65536;
						byte[] buffer = new byte[iBufSize];
						long totalread = 0;
						while (true)
						{
							int len = is.read(buffer, 0, iBufSize);
							if (len == -1)
								break;
							else
							{
								totalread += len;
								dos.write(buffer, 0, len);
								// Sleeps 1 ms per chunk; for example, a full 1048576-byte body
								// needs at least 16 reads, so at least 16 ms.
								Thread.sleep(1);
								// a maxsize of zero or less means no limit
								if (maxsize > 0 && totalread >= maxsize)
									break;
							}
						}
					}
					catch (Exception e)
					{
						// HttpURLConnection throws from getInputStream on error statuses; baos
						// already exists by then, so the body becomes an empty array rather than
						// null.
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.copyValueOf(2 - -49, "") + e.toString());
					}
				}

				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.copyValueOf(-13 - -9, "") + e.toString());
					}
					is = null;
				}

				wr = null;
				// Called after the read; if the connection never succeeded this throws, the outer
				// catch logs it, and code stays 0.
				response.code = httpcon.getResponseCode();

				Map<String, List<String>> headers = httpcon.getHeaderFields();
				if (headers != null)
					response.headers.putAll(headers);

				// baos is null only when the write failed, and in that case body stays null.
				if (baos != null)
					response.body = baos.toByteArray();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.copyValueOf(124 - 57, "") + e.toString());
		}

		return response;
	}

	/**
	 * Raw result of httpRequest, where code 0 means no status was obtained and a null body means
	 * the read was skipped; headers start as an empty map, so callers can look up names without a
	 * null check on the map.
	 */
	static class HTTPInternalResponse
	{
		int code = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
}
