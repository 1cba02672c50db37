/*
 * Carries what a play start reports back: rtpInfo stays null until it is set, and the range is
 * start 0.0 and stop -1.0 until the setters change it.
 */
package com.lanteza.wms.rtp.model;

/**
 * Result of starting a stream: the RTP-Info header value and the range played (RFC 2326 sections 12.29 and 12.33).
 */
public class RTPStreamPlayResult
{
	private String rtpInfo = null;
	private double rangeStart = 0.0;
	private double rangeStop = -1.0;

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}
}
