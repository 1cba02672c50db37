/*
 * Holds the status line of a reply, starting as 200 with an empty reason phrase; isGood treats any
 * 2xx code as success, and toString joins code and phrase, such as "404 Not Found".
 */
package com.lanteza.wms.rtp.model;

/**
 * Outcome of an RTSP request: response code and reason phrase (RFC 2326 section 7.1.1).
 */
public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage = "";

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public boolean isGood()
	{
		return responseCode >= 200 && responseCode < 300;
	}

	@Override
	public String toString()
	{
		return responseCode + " " + responseMessage;
	}
}
