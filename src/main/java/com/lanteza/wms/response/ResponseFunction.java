/*
 * Builds one message from one of three sources and turns it into bytes in write. Framed bytes are
 * copied out as they are. Otherwise serializeBody picks the message type and body bytes, and
 * getChannel finds or creates the AMFObj for retAMFNumber and caches it. StreamUtils.directOutput
 * then frames the bytes while holding that channel's lock. The object encoding comes from
 * forceAMF0, then the client, then the connection, and defaults to AMF0. Errors are logged and
 * reported as zero bytes written.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * One RTMP message to send to a peer. It is either bytes already framed as RTMP chunks (addBytes),
 * a payload of raw bytes (shared object and broadcast messages) or a list of AMF values (calls,
 * results and status messages); the last two are framed in chunks of the given size on the response
 * channel when written.
 */
public class ResponseFunction
{
	public static final int DEFAULT_CHANNEL = 3;

	private IClient client = null;
	private INetConnection connection = null;
	private AMFObj amfObj = null;
	/**
	 * Index into the peer's channel list; changing it after the channel is cached has no effect.
	 */
	private int retAMFNumber = DEFAULT_CHANNEL;

	/**
	 * In write, framedBytes takes priority over payload, and payload over body.
	 */
	private ByteArrayOutputStream framedBytes = null;
	private byte[] payload = null;
	private AMFDataList body = null;

	/**
	 * -1 means the type is chosen at write time: 0x12 for a payload, 0x11 or 0x14 for an AMF body.
	 */
	private int type = -1;
	private int src = 0;
	private long timecode = 0;
	private boolean forceAMF0 = false;

	/**
	 * Set on a response after which the writer stops sending this round, so that it leaves on its own.
	 */
	public boolean doBreak = false;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = client;
		this.amfObj = amfObj;
	}

	public ResponseFunction(INetConnection connection)
	{
		this.connection = connection;
	}

	/**
	 * The stream supplies both a client and a connection; the client wins for the encoding and the
	 * channel list.
	 */
	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this.client = stream.getClient();
		this.connection = stream.getNetConnection();
		this.amfObj = amfObj;
	}

	public void addBytes(byte[] bytes)
	{
		if (framedBytes == null)
			framedBytes = new ByteArrayOutputStream();
		framedBytes.write(bytes, 0, bytes.length);
	}

	private AMFDataList getBody()
	{
		if (body == null)
			body = new AMFDataList();
		return body;
	}

	public void addBody(AMFData data)
	{
		// null is stored as an empty item, so the value keeps its position.
		getBody().add(data == null ? new AMFDataItem() : data);
	}

	public void setBody(int index, AMFData data)
	{
		AMFDataList list = getBody();
		// Pads the list with empty items until index exists. Example: a one-item list and index 3
		// gain items at 1, 2 and 3, and then 3 is replaced.
		while (list.size() <= index)
			list.add(new AMFDataItem());
		list.set(index, data == null ? new AMFDataItem() : data);
	}

	/**
	 * A call or result: the method name, the transaction id and a null command object.
	 */
	public void createDefaultMessage(String name, double id)
	{
		// Replaces any body built earlier.
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(id));
		body.add(new AMFDataItem());
	}

	public void createDefaultMessage(String name, int id)
	{
		createDefaultMessage(name, (double) id);
	}

	/**
	 * A data message: the handler name, followed by the values added with addBody.
	 */
	public void createSeekMessage(String name)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	/**
	 * A play status data message: the handler name, followed by the values added with addBody.
	 */
	public void createPlayStatusMessage(String name)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	public void createSOMessage(byte[] data, int objectEncoding)
	{
		payload = data;
		// Type 0x10 is used when the object encoding is positive, otherwise 0x13.
		type = objectEncoding > 0 ? 0x10 : 0x13;
	}

	public void createBroadcastMessage(ByteBuffer data)
	{
		// duplicate leaves the caller's position untouched, and the copy always runs from 0 to
		// limit. The type stays as set, so it is 0x12 by default.
		ByteBuffer dup = data.duplicate();
		dup.position(0);
		payload = new byte[dup.limit()];
		dup.get(payload);
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(int timecode)
	{
		// Treated as unsigned: for example -1 becomes 4294967295.
		this.timecode = timecode & 0xffffffffL;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	private int getObjectEncoding()
	{
		if (forceAMF0)
			return AMFData.OBJECT_ENCODING_AMF0;
		if (client != null)
			return client.getObjectEncoding();
		if (connection != null)
			return connection.getObjectEncoding();
		return AMFData.OBJECT_ENCODING_AMF0;
	}

	private AMFObj getChannel()
	{
		if (amfObj != null)
			return amfObj;
		List channels = null;
		// Only a Client exposes its list; any other IClient falls through to the connection's
		// list.
		if (client instanceof Client)
			channels = ((Client) client).getRespAMFObjs();
		else if (connection != null)
			channels = connection.getRespAMFObjs();
		AMFObj channel = null;
		if (channels != null)
		{
			// Other responses to the same peer share this list, so it is locked. It is padded with
			// nulls up to the index. Example: a size of 2 and channel 3 adds two nulls.
			synchronized (channels)
			{
				while (channels.size() <= retAMFNumber)
					channels.add(null);
				channel = (AMFObj) channels.get(retAMFNumber);
				if (channel == null)
				{
					channel = new AMFObj(retAMFNumber, getObjectEncoding());
					channels.set(retAMFNumber, channel);
				}
			}
		}
		else
			channel = new AMFObj(retAMFNumber, getObjectEncoding());
		amfObj = channel;
		return channel;
	}

	/**
	 * The message type and body bytes of a payload or AMF message.
	 */
	private byte[] serializeBody(int[] typeOut)
	{
		int msgType = type;
		if (payload != null)
		{
			typeOut[0] = msgType < 0 ? 0x12 : msgType;
			return payload;
		}
		int encoding = getObjectEncoding();
		if (msgType < 0)
			msgType = encoding > 0 ? 0x11 : 0x14;
		typeOut[0] = msgType;
		AMFDataList list = getBody();
		// Serializes starting from AMF0, with the peer's encoding as the target.
		AMFDataContextSerialize context = AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0);
		context.setTargetEncoding(encoding);
		if (msgType == 0x11 || msgType == 0x0F)
			return list.serialize(context, new byte[] {0});
		return list.serialize(context);
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, false, chunkSize);
	}

	/**
	 * Writes the message to out and returns the number of bytes written; fullHeader forces a header
	 * with the message stream id and the absolute timecode.
	 */
	public int write(OutputStream out, boolean fullHeader, int chunkSize)
	{
		try
		{
			// Framed bytes ignore the chunk size, channel and src.
			if (framedBytes != null)
			{
				byte[] bytes = framedBytes.toByteArray();
				out.write(bytes);
				return bytes.length;
			}
			int[] msgType = new int[1];
			byte[] bytes = serializeBody(msgType);
			// The cast keeps only the low 32 bits of the timecode.
			int[] metaData = new int[] {msgType[0], bytes.length, (int) timecode};
			AMFObj channel = getChannel();
			synchronized (channel)
			{
				// A non-positive chunk size falls back to 128. The lock makes writers that share
				// this channel run one at a time.
				return StreamUtils.directOutput(bytes, metaData, fullHeader, src, out, channel, new byte[12], chunkSize > 0 ? chunkSize : 128);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: " + e.toString());
		}
		return 0;
	}

	public String toString()
	{
		return "ResponseFunction[type:" + type + " src:" + src + " timecode:" + timecode + (body != null ? " body:" + body : "") + "]";
	}
}
