/*
 * Declares one query for whether a transcoder worker is running.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorker 
{
	public boolean isRunning();
}
