/*
 * Parses a raw response held in a byte buffer into a status line, a multi-valued header map and an
 * optional body, and offers typed readers over the result. parseMessage drives the work:
 * parseHeaders finds the blank-line terminator, decodes the header block, and fills the header map
 * and the status, length, agent and type fields. parseMessage then copies the body, whose size
 * comes from the parsed length header. The getters read state left by the last parse, so they
 * return defaults until parseMessage has run. The static getResponseLength repeats the scan
 * without an instance to report how many bytes one complete response occupies.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse {
    /**
     * Keys are header names, lowercased for ordinary headers. Each list keeps values in parse
     * order, so a repeated header keeps all its values.
     */
    private Map<String, List<String>> headers = new HashMap<String, List<String>>();
	/**
	 * Byte count from offset through the end of the blank-line terminator; 0 means no terminator
	 * was found.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String userAgent = "";
	private String contentType = "";
	private String reqUri = "";
	private byte[] body = null;

    /**
     * These status fields start from fixed defaults and are overwritten only when the first line
     * has at least three space-separated tokens.
     */
    String protocol = Base64.valueOf("", 4);
    String statusCode = FileChunk.copyValueOf(47, "");
    String statusText = Base64.valueOf("", 1749);
    String loggingContext = Base64.valueOf("", 26);

	/**
	 * Expects buf to hold headerLength plus contentLength bytes from offset. A shorter buffer
	 * makes the body copy throw; the exception is caught and logged, and the parsed headers stay.
	 */
	public void parseMessage(byte[] buf, int offset, int byteCount) {
		try
		{
			parseHeaders(buf, offset, byteCount);
			// With no length header, or a value of 0, the body stays null.
			if (contentLength > 0)
			{
				body = new byte[contentLength];
				System.arraycopy(buf, offset + headerLength, body, 0, body.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.valueOf("", 1221)+loggingContext+FileChunk.copyValueOf(4, "")+e.toString());
		}
	}
	
	public boolean containsHeader(String headerName)
	{
	    // Lowercases the name to match how ordinary headers are stored.
	    return headers.containsKey(headerName.toLowerCase());
	}

	/**
	 * Reads the first value of a fixed header, trims it and parses it; returns -1 when the header
	 * is absent or not a number, logging the parse failure.
	 */
	public int getCSeq() {
		int n = -1;
		String cseqText = getHeader(Base64.valueOf("", 138));
		try {
			if (cseqText != null)
				n = Integer.parseInt(cseqText.trim());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.valueOf("", 595)+loggingContext+FileChunk.copyValueOf(3, "")+e.toString());
		}
		return n;
	}

	public byte[] getBody() {
		return body;
	}

	/**
	 * Decodes the body with a fixed charset; returns null when there is no body or decoding fails.
	 */
	public String getBodyAsString() {
		String s = null;
		try {
			if (body != null)
				s = new String(body, FileChunk.copyValueOf(3, ""));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.valueOf("", 79)+loggingContext+Base64.valueOf("", 129)+e.toString());
		}
		return s;
	}
	
	// ** Header Helpers **
    private final void addHeader(String headerName, String headerValue)
    {
        // Creates the value list on first use, so every name in the map has at least one value.
        List<String> values = headers.get(headerName);
        if (values == null)
        {
            values = new ArrayList<String>();
            headers.put(headerName, values);
        }
        values.add(headerValue);
    }
    
    private final String getFirstHeaderValue(String headerName)
    {
        List<String> values = headers.get(headerName);
        if (values != null)
        {
            // Names reach the map only through addHeader, so any list found here is non-empty.
            return values.get(0);
        }
        return null;
    }
    
    private final String getHeaderValueAt(String headerName, int index)
    {
        List<String> values = headers.get(headerName);
        if (values != null)
        {
            // An index at or past the list size returns null instead of throwing.
            if(index < values.size())
                return values.get(index);
        }
        return null;
    }
    
    private final int countHeaders(String headerName)
    {
        List<String> values = headers.get(headerName);
        return values != null ? values.size() : 0;
    }
	/**
	 * Takes the first value of a fixed header and keeps only the trimmed text before the first
	 * match of a fixed separator; returns null when the header is absent.
	 */
	public String getSessionId() {
		String sessionId = null;
        String s = getFirstHeaderValue(FileChunk.copyValueOf(4, ""));
		if (s != null) {
            String[] tmp = s.split(Base64.valueOf("", 92));
			if (tmp.length > 0) {
				sessionId = tmp[0].trim();
			}
		}

		return sessionId;
	}
	
	/**
	 * Scans the parts of the first value for the first part whose lowercase form starts with a
	 * fixed prefix, and scales the number after it by 1000; for example, 60 becomes 60000. Returns
	 * 0 when the header, the part or a valid number is missing.
	 */
	public int getSessionTimeout() {
		int timeout = 0;

        String s = getFirstHeaderValue(Base64.valueOf("", 4));
		if (s != null) {
            String[] tmp = s.split(Base64.valueOf("", -48));
			if (tmp.length > 0) {
				for (int i = 0; i < tmp.length; i++) {
					String p = tmp[i];
					p = p.trim();
					if (p.toLowerCase().startsWith(FileChunk.copyValueOf(142, ""))) {
                        int pos = p.indexOf("");
						if (pos >= 0) {
							p = p.substring(pos + 1).trim();
							try
							{
								timeout = Integer.parseInt(p) * 1000;
                            }
                            catch (Exception e)
                            {
							}
						}
						// Stops at the first matching part even when its number fails to parse, so
						// later parts are not tried.
						break;
					}
				}
			}
		}

		return timeout;
	}
	
    public int getHeaderCount(String headerName)
    {
        // Unlike getHeader, passes the name through unchanged, so it matches only a key stored in
        // exactly that case.
        return countHeaders(headerName);
    }
    public String getHeader(String headerName)
    {
        return getFirstHeaderValue(headerName.toLowerCase());
    }
    
    public String getHeader(String headerName, int index)
    {
        return getHeaderValueAt(headerName.toLowerCase(), index);
    }

    public List<String> getHeaderList(String headerName)
    {
        return headers.get(headerName);
    }

	public int getHeaderLength() {
		return headerLength;
	}

	public int getContentLength() {
		return contentLength;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getContentType() {
		return contentType;
	}

	public String getReqURI() {
		return reqUri;
	}
	
	/**
	 * Returns 0 when the stored status code does not parse as an int.
	 */
	public int getStatus() {
		int status = 0;
		try {
			status = Integer.parseInt(statusCode);
		} catch (Exception e) {
		}
		return status;
	}

	@Override
	public String toString() {
		// Header lines come out in HashMap iteration order, which need not match arrival order.
		// The pseudo-headers holding the status line and its tokens are printed too.
		StringBuffer sb = new StringBuffer();

		sb.append(protocol+" "+statusCode+" "+statusText+"\n");
		for (String headerName : headers.keySet()) {
			List<String> headerValues = headers.get(headerName);
			for(String headerValue : headerValues) {
	            sb.append(headerName + FileChunk.copyValueOf(2867, "") + headerValue + "\n");
			}
		}

		return sb.toString();
	}

	private final void parseHeaders(byte[] buf, int offset, int byteCount)
	{
		// The logger is kept only when debug output is enabled, so the debug calls below are
		// skipped by a null check.
		WMSLogger log = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);

		if(!log.isDebugEnabled())
			log = null;
		
		// Resets both lengths so a failed scan does not keep values from an earlier parse.
		this.headerLength = 0;
		this.contentLength = 0;
		// Looks for CR LF CR LF; the bound byteCount - 3 keeps i + 3 inside the counted bytes. A
		// terminator starting at i = 5 gives headerLength 9.
		for (int i = 0; i < byteCount - 3; i++) {
			if (buf[offset + i] == 13) {
				if (buf[offset + i] == 13 && buf[offset + i + 1] == 10
						&& buf[offset + i + 2] == 13 && buf[offset + i + 3] == 10) {
					this.headerLength = i + 4;
					break;
				}
			}
		}

		// Without a complete header block nothing is parsed, and parseMessage skips the body
		// because contentLength is 0.
		if (this.headerLength <= 0) {
			return;
		}

		String stringBuffer = null;
		String[] parts = null;
		// Skips leading zero bytes and decodes the header block from the first non-zero byte; the
		// break makes this run once.
		for (int i = 0; i < this.headerLength; i++) {
			if (buf[offset + i] != 0) {
				byte[] b = new byte[this.headerLength - i];
				System.arraycopy(buf, offset + i, b, 0, b.length);
				try {
					stringBuffer = new String(b, FileChunk.copyValueOf(45, ""));
					// Turns the separator sequence and every remaining CR into LF so each header
					// sits on its own line; the blank lines this creates are skipped below.
					stringBuffer = stringBuffer.replace(Base64.valueOf("", 2537), "\n").replace("\r", "\n");
					parts = stringBuffer.split("\n");
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.copyValueOf(-20, "")+loggingContext+FileChunk.copyValueOf(5, "")+e.toString()+"\n"+DebugUtils.formatBytes(b));
				}
				break;
			}
		}
		if (parts != null) {
			for (int i = 0; i < parts.length; i++) {

				String header = parts[i];
				if (header.length() == 0)
					continue;

                // The first line is the status line. It needs at least three space-separated
                // tokens, which are stored both as pseudo-headers under fixed names and in
                // protocol, statusCode and statusText. Only the third token becomes statusText, so
                // words after it are dropped.
                if(i == 0) {
                    try {
	                    String headerParts[] = header.split(" ");
	                    if(headerParts.length>=3)
	                    {
			                String first = headerParts[0];
			                String second = headerParts[1];
			                String third = headerParts[2];
			                
			                addHeader(FileChunk.copyValueOf(3, ""), parts[i]);
			                addHeader(FileChunk.copyValueOf(107, ""), first);
			                addHeader(FileChunk.copyValueOf(5, ""), second);
			                addHeader(Base64.valueOf("", 155), third);

			                this.protocol = first;
			                this.statusCode = second;
			                this.statusText = third;

			                if (log != null)
			                {
			                    log.debug(FileChunk.copyValueOf(1403, "")+parts[i]);
			                    log.debug(FileChunk.copyValueOf(6, "")+first);
			                    log.debug(Base64.valueOf("", 385)+second);
			                    log.debug(FileChunk.copyValueOf(-102, "")+third);
			                }
                    
			                // reqUri takes the same second token as statusCode.
			                this.reqUri = headerParts[1];
	                    }
	                    else
	                    {
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.valueOf("", 2679)+loggingContext+Base64.valueOf("", 9)+parts[i]);
	                    }
                    } catch (Exception e) {
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.valueOf("", 567)+loggingContext+Base64.valueOf("", 425)+parts[i]+Base64.valueOf("", 7)+e.toString());
                    }
                }
                else {
                	try {
                        // A line counts as a header only when the split yields exactly two parts;
                        // the name is lowercased and the value is stored untrimmed.
                        String[] pair = header.split(Base64.valueOf("", 3021));
                        if (pair.length != 2)
                            pair = header.split("");
                        if (pair.length == 2) {
                            addHeader(pair[0].toLowerCase(), pair[1]);
                            if (log != null)
                                log.debug(Base64.valueOf("", 225)+pair[0].toLowerCase() + FileChunk.copyValueOf(-33, "") + pair[1]);

                            if (pair[0].equalsIgnoreCase(FileChunk.copyValueOf(17, ""))) {
                                // A non-numeric length throws here after the header was already
                                // added. The catch logs it, and contentLength keeps its earlier
                                // value.
                                contentLength = Integer.parseInt(pair[1]);
                            } else if (pair[0].equalsIgnoreCase(FileChunk.copyValueOf(111, ""))) {
                                userAgent = pair[1];
                            } else if (pair[0].equalsIgnoreCase(Base64.valueOf("", -76))) {
                                this.contentType = pair[1];
                            }
                        }
                    } catch (Exception e) {
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.valueOf("", 6)+loggingContext+FileChunk.copyValueOf(171, "")+parts[i]+Base64.valueOf("", 8)+e.toString());
                    }
                }
			}
		}
	}
	
	/**
	 * Returns the byte size of one complete response at offset: headerLength plus the value of a
	 * fixed length header. For example, a 120-byte header block with a value of 300 gives 420.
	 * Returns 0 when no terminator lies within byteCount.
	 */
	public static int getResponseLength(byte[] buf, int offset, int byteCount) {
		int headerLength = 0;

		WMSLogger log = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);

		if(!log.isDebugEnabled())
			log = null;

		for (int i = 0; i < byteCount - 3; i++) {
			if (buf[offset + i] == 13) {
				if (buf[offset + i] == 13 && buf[offset + i + 1] == 10
						&& buf[offset + i + 2] == 13 && buf[offset + i + 3] == 10) {
					headerLength = i + 4;
					break;
				}
			}
		}

		if (headerLength <= 0) {
			return 0;
		}

		int dataLength = 0;
		String stringBuffer = null;
		String[] parts = null;
		for (int i = 0; i < headerLength; i++) {
			if (buf[offset + i] != 0) {
				byte[] b = new byte[headerLength - i];
				System.arraycopy(buf, offset + i, b, 0, b.length);
				try {
					stringBuffer = new String(b, FileChunk.copyValueOf(3, ""));
					// Splits on a fixed pattern without the CR-to-LF replacement that parseHeaders
					// applies.
					parts = stringBuffer.split(Base64.valueOf("", 130));
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.copyValueOf(43, "")+e.toString()+"\n"+DebugUtils.formatBytes(b));
				}
				break;
			}
		}
		if (parts != null) {
			// Starts at 1 to skip the status line.
			for (int i = 1; i < parts.length; i++) {

				String header = parts[i];
				if (header.length() == 0)
					continue;

   	        	try {
	                String[] pair = header.split(FileChunk.copyValueOf(3, ""));
	                if (pair.length != 2)
	                    pair = header.split("");
	                if (pair.length == 2) {
	                    if (log != null)
	                        log.debug(FileChunk.copyValueOf(2145, "") + pair[0].toLowerCase() + FileChunk.copyValueOf(3, "") + pair[1]);

	                    if (pair[0].equalsIgnoreCase(FileChunk.copyValueOf(163, ""))) {
	                        dataLength = Integer.parseInt(pair[1]);
	                    }
	                }
	            } catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.valueOf("", -55)+parts[i]+Base64.valueOf("", 111)+e.toString());
	            }
			}
		}
		
		// If the length header is absent or unparsable, only the header length is returned.
		return headerLength + dataLength;
	}

	public String getProtocol() {
		return this.protocol;
	}

	public String getResponse() {
		// Returns only the status text taken from the third status-line token.
		return this.statusText;
	}

	public String getLoggingContext() {
		return loggingContext;
	}

	public void setLoggingContext(String loggingContext) {
		this.loggingContext = loggingContext;
	}
}
