/*
 * Gathers the RTSPResponseMessage objects made for one read. serialize appends each one's bytes to
 * the wrapped RtmpResponseMessage in the order they were added, then empties the list. The close
 * flag is passed straight through to the wrapped response.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP responses to one read from a connection, written in order into the connection's response.
 */
public class RTSPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void setIsDidClose(boolean didClose)
	{
		response.setDidClose(didClose);
	}

	/**
	 * Writes the responses as the body of the connection's response, with no HTTP header of its own.
	 */
	public void serialize()
	{
		// Turning off the wrapper's own header makes the output begin with the first RTSP status
		// line.
		response.setSendHeader(false);
		for (RTSPResponseMessage message : messages)
			response.appendBody(message.serialize());
		// Because the list is cleared after writing, a second serialize appends nothing and
		// toString returns "".
		messages.clear();
	}

	@Override
	public String toString()
	{
		StringBuilder str = new StringBuilder();
		for (RTSPResponseMessage message : messages)
			str.append(message.toString());
		return str.toString();
	}
}
