/*
 * Declares callbacks for the start and the end of writing an RtmpResponseMessage.
 */
package com.lanteza.wms.server;

public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage response);
	public void onResponseWriteStop(RtmpResponseMessage response);
}
