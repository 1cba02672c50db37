/*
 * Common base for stream sources: init stores the owning transcoder stream for subclasses, and
 * logStop is a flag that callers set and read.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceBase
{
	protected TranscoderStream transcoderStream = null;
	private boolean logStop = false;

	public void init(TranscoderStream transcoderStream)
	{
		this.transcoderStream = transcoderStream;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
