/*
 * Callbacks run when an HTTP streamer session is created or destroyed.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPStreamerSessionNotify
{
	public void onHTTPStreamerSessionCreate(IHTTPStreamerSession httpSession);

	public void onHTTPStreamerSessionDestroy(IHTTPStreamerSession httpSession);
}
