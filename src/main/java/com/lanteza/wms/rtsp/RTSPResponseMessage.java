/*
 * Collects an RTSP response: status code and text, sequence number, session and extra fields.
 * Callers write the body through getOutputStream, and serialize renders everything into one byte
 * array. Extra fields keep the order in which they were first set. Whether a length field is
 * written depends on the body's byte count. By default the status is 200 with empty text and no
 * sequence number.
 */
package com.lanteza.wms.rtsp;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An RTSP response (RFC 2326 section 7): status line, sequence number, session, the other header fields
 * and a body. The protocol and the header names are hidden, as the callers pass them.
 */
public class RTSPResponseMessage
{
	private int responseCode = 200;
	private String responseMessage = "";
	private int cseq = -1;
	private String session = null;
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	/**
	 * The same buffer backs getOutputStream and serialize. serialize does not reset it, so calling
	 * serialize twice gives the same bytes.
	 */
	private ByteArrayOutputStream body = new ByteArrayOutputStream();

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void setCSeq(int cseq)
	{
		this.cseq = cseq;
	}

	public void setSession(String session)
	{
		this.session = session;
	}

	public void setHeader(String name, String value)
	{
		// Setting a name again replaces its value but keeps its first position. A null value makes
		// serialize skip the field.
		headers.put(name, value);
	}

	public OutputStream getOutputStream()
	{
		return body;
	}

	/**
	 * The response as sent: header fields without a name are left out; a sequence number below 0 is not sent.
	 */
	public byte[] serialize()
	{
		StringBuilder header = new StringBuilder();
		// The status line is the protocol token, the code and the text, separated by spaces and
		// ended by CRLF. For example, 404 with "Not Found" ends in " 404 Not Found\r\n". Null text
		// becomes empty.
		header.append("").append(' ').append(responseCode).append(' ').append(responseMessage == null ? "" : responseMessage).append("\r\n");
		if (cseq >= 0)
			header.append("").append(": ").append(cseq).append("\r\n");
		// The output order is: sequence number, caller fields in insertion order, session, body
		// length, then the blank line.
		for (Map.Entry<String, String> entry : headers.entrySet())
		{
			String name = entry.getKey();
			if (name == null || name.length() == 0 || entry.getValue() == null)
				continue;
			header.append(name).append(": ").append(entry.getValue()).append("\r\n");
		}
		if (session != null)
			header.append("").append(": ").append(session).append("\r\n");
		// The length field is written only for a non-empty body, and its value is the byte count
		// that is appended below. A 120-byte body gives 120.
		if (body.size() > 0)
			header.append("").append(": ").append(body.size()).append("\r\n");
		header.append("\r\n");

		// The header is encoded as UTF-8 and the body bytes are appended unchanged. An 80-byte
		// header and a 120-byte body give a 200-byte array.
		byte[] headerBytes = header.toString().getBytes(StandardCharsets.UTF_8);
		byte[] bodyBytes = body.toByteArray();
		byte[] bytes = new byte[headerBytes.length + bodyBytes.length];
		System.arraycopy(headerBytes, 0, bytes, 0, headerBytes.length);
		System.arraycopy(bodyBytes, 0, bytes, headerBytes.length, bodyBytes.length);
		return bytes;
	}

	@Override
	public String toString()
	{
		// The whole array is decoded as UTF-8, so a binary body may not print as it was written.
		return new String(serialize(), StandardCharsets.UTF_8);
	}
}
