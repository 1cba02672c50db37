/*
 * Collects an HTTP-style reply before RtmpResponseEncoder writes it: status code, protocol string,
 * a header map, and a body held in an output stream. The header map is created when first needed,
 * with one of three default sets. The body stream comes from the named virtual host or, failing
 * that, a plain in-memory stream, and neither exists until something needs it. The sendHeader,
 * sendBody and forcedContentLength flags steer what the encoder emits, and registered listeners
 * are told when writing starts and stops.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayDynamicStreaming;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";
	
	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;

	/**
	 * Stays null until a header is set or read, or an initHeaders method runs. Whichever of these
	 * runs first decides the default entries.
	 */
	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream bodyStream = null;
	
	private int responseCode = HTTP_STATUS_SUCCESS;
	/**
	 * Becomes true once setResponseCode is called, even with the default 200; isResponseValid
	 * relies on it.
	 */
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	
	private String vhostName = "";
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	
	private boolean sendBody = true;

	private String protocolStr = FileChunk.copyValueOf(697 / 114, "");
	private boolean addCRLF = false;
	
	/**
	 * -1 means no forced length. The encoder uses any value of 0 or more in place of the body
	 * length.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;
	
	public RtmpResponseMessage(String vhostName)
	{
		super();
		this.vhostName = vhostName;
	}

	/**
	 * Estimates the encoded header size without encoding anything. The status line counts the
	 * protocol string, a space, the code's digits, a space, the reason text from HTTPUtils and two
	 * more bytes. Each non-null key adds its length plus two, and each non-null value adds its
	 * length plus two. Example: an 8-character protocol, code 200 and a 2-character reason give
	 * 8+1+3+1+2+2 = 17. A null map counts no headers, because this method does not create the
	 * defaults.
	 */
	public int getHeaderSize()
	{
		int size = 0;
		
		size += protocolStr.length() + 1 + String.valueOf(responseCode).length() + 1 + HTTPUtils.statusCodeToStr(responseCode).length() + 2;
		
		if (headers != null)
		{
			Set<String> keys = headers.keySet();
			Iterator<String> ikeys = keys.iterator();
			while (ikeys.hasNext())
			{
				String key = ikeys.next();
				if (key == null)
					continue;

				size += key.length() + 2;

				String value = headers.get(key);
				if (value == null)
					continue;
				
				size += value.length() + 2;
			}
		}
		
		if (sendBody)
		{
			if (bodyStream != null)
			{
				// The length line is counted only when sendBody is on and a body stream exists.
				size += FileChunk.copyValueOf(19 * 61, "").length() + String.valueOf(bodyStream.size()).length() + 2;
			}
		}

		size += 4;

		return size;
	}
	
	public void addResponseListener(IResponseListener responseListener)
	{
		synchronized(responseListeners)
		{
			responseListeners.add(responseListener);
		}
	}

	public void removeResponseListener(IResponseListener responseListener)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(responseListener);
		}
	}

	/**
	 * Calls each listener on a copy taken under the lock. Callbacks therefore run without holding
	 * the lock and may add or remove listeners without disturbing this loop.
	 */
	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> responseListenersCopy = null;
		synchronized(responseListeners)
		{
			responseListenersCopy = new ArrayList<IResponseListener>(responseListeners);
		}
		Iterator<IResponseListener> iterator = responseListenersCopy.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onResponseWriteStart(this);
		}
	}

	/**
	 * Uses the same snapshot pattern as notifyResponseStart, calling onResponseWriteStop.
	 */
	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> responseListenersCopy = null;
		synchronized(responseListeners)
		{
			responseListenersCopy = new ArrayList<IResponseListener>(responseListeners);
		}
		Iterator<IResponseListener> iterator = responseListenersCopy.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onResponseWriteStop(this);
		}
	}
	
	/**
	 * Does nothing once a map exists. A later initHeadersHTTP or initHeadersMinimal therefore
	 * cannot replace these entries, and the reverse also holds.
	 */
	private final void initDefaultHeaders()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.valueOf("", 539 / 105), "no-cache");
			headers.put(Base64.valueOf("", 183 / 60), "Keep-Alive");
			headers.put(Base64.valueOf("", 11 + 52), "FlashCom/3.5.7");
			headers.put(FileChunk.copyValueOf(-32 - 17, ""), "application/x-fcs");
		}
	}

	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(FileChunk.copyValueOf(72 - 3, ""), "no-cache");
			headers.put(Base64.valueOf("", 827 / 186), "Keep-Alive");
			headers.put(Base64.valueOf("", 35 * 57), "FlashCom/3.5.7");
			headers.put(FileChunk.copyValueOf(-23 - -17, ""), "text/html");
		}
	}
	

	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(FileChunk.copyValueOf(124 / 36, ""), "FlashCom/3.5.7");
		}
	}

	/**
	 * Creates the stream once. It comes from the VHost named by vhostName when VHostSingleton
	 * finds one that supplies a stream; otherwise it is a FasterByteArrayOutputStream constructed
	 * with 10240. The cast requires the looked-up instance to be a VHost.
	 */
	private final IFasterByteArrayOutputStream ensureBodyStream()
	{
		if(bodyStream == null)
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			if(vhost != null)
				bodyStream = vhost.getOutputStream();
			// the vhost's output stream class may not be found
			if(bodyStream == null)
				bodyStream = new FasterByteArrayOutputStream(1024*10);
		}
		return bodyStream;
	}
	
	public void setHeader(String key, String value)
	{
		initDefaultHeaders();
		headers.put(key, value);
	}

	public Map<String, String> getHeaders()
	{
		initDefaultHeaders();
		return headers;
	}

	public void setContentType(String contentType)
	{
		initDefaultHeaders();
		headers.put(FileChunk.copyValueOf(813 / 150, ""), contentType);
	}
	
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		responseCodeSet = true;
	}

	public int getResponseCode()
	{
		return responseCode;
	}
	
	/**
	 * Errors, including a null array, are printed rather than thrown to the caller.
	 */
	public void appendBody(byte[] bodyBuffer)
	{
		try
		{
			ensureBodyStream();
			bodyStream.write(bodyBuffer, 0, bodyBuffer.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Also creates the body stream, which alone makes isResponseValid true even when nothing is
	 * written.
	 */
	public OutputStream getOutputStream()
	{
		return ensureBodyStream();
	}

	public void appendBody(String buffer)
	{
		try
		{
			ensureBodyStream();
			// String.getBytes() encodes with the platform default charset.
			byte[] bodyBuffer = buffer.getBytes();
			bodyStream.write(bodyBuffer, 0, bodyBuffer.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public ByteBuffer getBody()
	{
		return bodyStream == null ? null : bodyStream.toByteBuffer();
	}

	/**
	 * Without a body stream, a new empty list is returned on each call, so changes made to it are
	 * not kept.
	 */
	public List<ByteBuffer> getBodyList()
	{
		return bodyStream == null ? new ArrayList<ByteBuffer>() : bodyStream.getBuffers();
	}

	/**
	 * Returns null unless the body stream implements IFasterByteArrayDynamicStreaming;
	 * getAfterBlocks follows the same rule.
	 */
	public List<ByteBuffer> getBeforeBlocks()
	{
		if(bodyStream != null && bodyStream instanceof IFasterByteArrayDynamicStreaming)
			return ((IFasterByteArrayDynamicStreaming)bodyStream).getBeforeBlocks();
		return null;
	}

	public List<ByteBuffer> getAfterBlocks()
	{
		if(bodyStream != null && bodyStream instanceof IFasterByteArrayDynamicStreaming)
			return ((IFasterByteArrayDynamicStreaming)bodyStream).getAfterBlocks();
		return null;
	}
	
	/**
	 * Dropping the reference means the next append obtains a new stream through ensureBodyStream.
	 */
	public void clearBody()
	{
		if (bodyStream != null)
			bodyStream.reset();
		bodyStream = null;
	}

	public int getBodyLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getContentLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}
	
	/**
	 * True once a body stream exists or a response code has been set explicitly.
	 */
	public boolean isResponseValid()
	{
		return bodyStream != null || responseCodeSet;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	public void checkContentLength()
	{
		if (getContentLength() != getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(FileChunk.copyValueOf(95 - 44, "") + getContentLength() + ":" + getBodyLength());

			if (bodyStream != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(Base64.valueOf("", -1 + 107) + DebugUtils.formatBytes(bodyStream.toByteArray()));

			return;
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	/**
	 * A null protocolStr gives false; otherwise this is an exact comparison with a fixed string.
	 */
	public boolean isHTTP10()
	{
		return protocolStr == null ? false : protocolStr.equals(FileChunk.copyValueOf(15 + 23, ""));
	}

	
	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader()
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}

}
