/*
 * Contract for an HTTP streaming adapter. It receives an ID, a streamer definition, a virtual host
 * and properties, starts with init, tells whether it handles a path, and serves requests or shuts
 * down sessions.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void init();

	public String getID();

	public void setID(String ID);

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);

	public void setVHost(IVHost vhost);

	public void setProperties(WMSProperties properties);

	public boolean canHandle(String filePath);

	public int getIdleFrequency();

	public void shutdownSession(IHTTPStreamerSession httpSession);

	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);
}
