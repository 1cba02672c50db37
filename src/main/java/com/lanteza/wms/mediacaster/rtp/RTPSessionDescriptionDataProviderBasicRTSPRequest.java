/*
 * Holds one outgoing text request (command, target, protocol, headers and an optional body) and
 * turns it into bytes in getMessage. Headers are stored in a map for lookup and in a name list
 * that keeps the order of first insertion. toString shows the request line and headers for
 * logging. getMessage also sets a body-length header and, if a header is missing, adds one built
 * from the server's release details, then appends the body. The handled, authResponse and trackId
 * values are only stored here for callers.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest 
{

	Map<String, String> headers = new HashMap<String, String>();
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	String command = Base64.valueOf("", 56 + 9);
	String target = "";
	String protocol = FileChunk.copyValueOf(-31 - 55,"");
	boolean handled = false;
	boolean authResponse = false;
	String trackId = null;

	/**
	 * Headers are copied into new collections, so later addHeader calls on either object do not
	 * affect the other, but the content array is shared; the copy always starts with handled set
	 * to false.
	 */
	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest cloneReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		
		cloneReq.headers.putAll(this.headers);
		cloneReq.headerNames.addAll(this.headerNames);
		cloneReq.content = this.content;
		cloneReq.command = this.command;
		cloneReq.target = this.target;
		cloneReq.protocol = this.protocol;
		cloneReq.handled = false;
		cloneReq.authResponse = this.authResponse;
		cloneReq.trackId = this.trackId;
		
		return cloneReq;
	}

	/**
	 * Adding an existing key again overwrites its value but keeps its first position in
	 * headerNames, so no name is written twice.
	 */
	public void addHeader(String key, String value)
	{
		headers.put(key, value);
		if (!headerNames.contains(key))
			headerNames.add(key);
	}
	
	/**
	 * Stores the number as its decimal string under a fixed header name.
	 */
	public void setCSeq(int cseq)
	{
		addHeader(FileChunk.copyValueOf(11 * 51,""), cseq+"");
	}

	public boolean containsHeader(String headerName)
	{
		return headers.containsKey(headerName);
	}
	
	public void setContent(byte[] content)
	{
		this.content = content;
	}

	public void setContent(String content)
	{
		// The string is encoded with the platform default charset.
		this.content = content.getBytes();
	}
	
	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// Stored in upper case, so "describe" becomes "DESCRIBE".
		this.command = command.toUpperCase();
	}

	
	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}
	
	public String toString()
	{
		StringBuffer out = new StringBuffer();

		// Uses the same fields as getMessage but ends lines with "\n" and leaves out the body.
		out.append(command+" "+target+" "+protocol+"\n");
		
		for(String key : headerNames)
		{
			String value = headers.get(key);
			out.append(key+Base64.valueOf("", 35 * 49)+value+"\n");
		}
		
		return out.toString();
	}
		
	/**
	 * Changes the headers on every call: a 12-byte body sets the length header to "12", and a
	 * second call overwrites that value instead of adding another. Returns null if building the
	 * message throws.
	 */
	public byte[] getMessage()
	{
		byte[] msgOut = null;
		try
		{
			if (content != null)
			{
				addHeader(Base64.valueOf("", 429 / 104), content.length+"");
			}
			
			// The header is added only when the checked key is absent, so a value the caller set
			// earlier is kept.
			if (!containsHeader(Base64.valueOf("", 5 + 35)))
			{
				addHeader(FileChunk.copyValueOf(-16 - -56,""), Base64.valueOf("", 785 / 147)+MediaStreamBase.p+" "+ReleaseInfo.getVersion()+FileChunk.copyValueOf(984 / 147,"")+ReleaseInfo.getBuildNumber()+"");
			}

			StringBuffer out = new StringBuffer();
			
			out.append(command+" "+target+" "+protocol+Base64.valueOf("", 23 - -22));
			
			for(String key : headerNames)
			{
				String value = headers.get(key);
				out.append(key+FileChunk.copyValueOf(516 / 107,"")+value+Base64.valueOf("", 548 / 147));
			}
			
			out.append(Base64.valueOf("", 21 * 57));
			
			byte[] headerOut = out.toString().getBytes();
			
			// Sized for the header text plus the body; for example, 120 header bytes and a 12-byte
			// body give a 132-byte array, with the body starting at index 120.
			msgOut = new byte[headerOut.length+(content==null?0:content.length)];
			int index = 0;
			System.arraycopy(headerOut, 0, msgOut, index, headerOut.length);
			index += headerOut.length;
			
			if (content!=null)
			{
				System.arraycopy(content, 0, msgOut, index, content.length);			
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class)
			   .error(FileChunk.copyValueOf(120-85,"")+e.toString());
		}
		
		return msgOut;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}
	
}
