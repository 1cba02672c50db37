/*
 * Base implementation of a media stream that a client plays or publishes. It keeps per-stream
 * state, such as the name, the play window, timecodes and packet byte counters, and builds the
 * status and control messages sent back to the client. Each send method assembles ResponseFunction
 * objects. When no OutputStream is given it queues them on the client's response list; otherwise
 * it writes them straight to the stream and returns the byte count. Script messages either go into
 * a locked queue that processSendDirectMessages drains between data packets, or are broadcast
 * through the parent MediaStreamMap. Listeners, named callbacks, DVR recorders and transcoders
 * live in collections guarded by their own locks, and play-side work is forwarded to an attached
 * IMediaStreamPlay player.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply trim and publish and may override the empty hooks such as reset,
 * startDataPacket, packetComplete and flush. The packet and timecode setters in this class only
 * track numbers and move no media.
 */
public abstract class MediaStream implements IMediaStream
{
	public static final String BASE_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";
	
	/**
	 * Modes accepted by sendControlBytes. The send methods call them in fixed orders, and a mode
	 * not listed here makes sendControlBytes send nothing.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;

	public static final String STREAM_DEFAULTNAME = "";

	/**
	 * Stream identifier within the client connection. It is stamped on every response through
	 * setSrc, embedded in seek descriptions and joined with the client id by getUniqueStreamIdStr.
	 */
	protected int src = 0;

	protected String name = "";
	protected boolean isVideoBase = false;
	protected boolean isAudioBase = false;
	protected boolean isDataBase = false;
	/**
	 * Expected total size of the packet currently being received for each kind. The matching
	 * audioBytes, videoBytes and dataBytes fields count how much of that packet has arrived.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * Running timecodes per kind. The two-argument setters either replace them or add a delta, and
	 * processSendDirectMessages stamps queued messages with the larger of audioTC and videoTC.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	protected long baseTC = 0;
	/**
	 * Message type used for the next data packet. processSendDirectMessages switches it between 15
	 * and 18 according to each queued message's encoding.
	 */
	protected int dataType = 18;

	/**
	 * Owning stream map, set by init. Most name, file, logging and broadcast methods dereference
	 * it without a check, so they need init to have run first.
	 */
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;

	protected boolean isRecord = false;
	protected boolean isAppend = false;
	/**
	 * Decides the direction of the stream. A non-play stream registers its name with the parent
	 * map in setName and clears it in shutdown. length and size report zero unless this is a play
	 * stream.
	 */
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	protected double playStart = 0.0;
	protected double playLen = -1.0;
	protected String ext = Base64.valueOf("", -31 - 4);
	protected int playTransition = 0;
	/**
	 * Starts true; within this class only setIsPlaying changes it.
	 */
	protected boolean isPlaying = true;
	protected boolean isOpen = false;

	protected int bufferTime = 0;
	protected IMediaStreamPlay player = null;

	protected WMSProperties properties = new WMSProperties();
	protected String streamType = Base64.valueOf("", 45 * 49);
	
	protected FastPlaySettings fastPlaySettings = null;
	
	/**
	 * These receive flags and the frame-rate limit are read and written under this object's
	 * monitor, so threads toggling them see a consistent value.
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	
	/**
	 * Maps a callback name to its IMediaStreamCallback. handleCallback looks up the first item of
	 * an incoming message here, and a second registration under the same name replaces the first.
	 */
	protected Map callbacks = new HashMap();
	/**
	 * Holds listeners of all three notify interfaces in one list. The list also serves as the lock
	 * for adding, removing and snapshotting them.
	 */
	protected List actionListeners = new ArrayList();
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	
	/**
	 * Bytes of the current packet received so far. The add*Data methods reset a counter to zero
	 * once it exactly equals the expected size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	
	/**
	 * Must stay non-null, because updateLoggingValues calls length on it.
	 */
	protected String queryStr = "";
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	
	protected int headerSize = 0;
	
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * Queued script message: the serialized bytes plus the encoding used. The encoding later
	 * chooses the data type when the message is dispatched.
	 */
	class SendDirectMessage
	{
		byte data[] = null;
		int targetEncoding = 0;
		public SendDirectMessage(byte data[], int targetEncoding)
		{
			this.data = data;
			this.targetEncoding = targetEncoding;
		}
	}
	
	/**
	 * Stays null while nothing is queued. addSendDirectMessage creates it under sendDirectLock,
	 * and processSendDirectMessages sets it back to null after taking its contents, so a non-null
	 * list always holds at least one message.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();	
	
	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	
	/**
	 * Each lock guards only its own map. The map is created on the first put and stays null until
	 * then.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
	
	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	
	protected boolean isTranscodeResult = false;
	protected long tss = 0;
	
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;
	
	/**
	 * Empty hook called at the end of close; subclasses override it to drop their own buffered
	 * state.
	 */
	protected void reset()
	{
	}

	/**
	 * Copies the given properties first and the application instance's stream properties second
	 * into this stream's own property set, then reads the append flag from the result. The parent
	 * must be non-null, because its application instance is fetched before any check.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties properties)
	{
		this.parent = parent;
		this.src = src;
		
		WMSProperties.cloneProperties(properties, this.properties);
		
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance!=null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), this.properties);

		// Keeps the current value, false unless set earlier, when the property is absent from the
		// merged set.
		isAppend = this.properties.getPropertyBoolean(FileChunk.copyValueOf(288 / 78, ""), isAppend);
	}
	
	public int getBufferTime()
	{
		return bufferTime;
	}
	
	/**
	 * Stores the new buffer time and passes it to the player when one is attached. With no player
	 * only the field changes.
	 */
	public void setBufferTime(int bufferTime)
	{
		int oldBufferTime = this.bufferTime;
		this.bufferTime = bufferTime;
		
		if (player != null)
			player.setBufferTime(bufferTime);
	}
	
	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	public int getAudioSize()
	{
		return audioSize;
	}

	public int getVideoSize()
	{
		return videoSize;
	}

	public int getDataSize()
	{
		return dataSize;
	}
	
	public void startAudioPacket()
	{
	}
	public void startVideoPacket()
	{
	}
	public void startDataPacket()
	{
	}

	public void setAudioSize(int audioSize)
	{
		this.audioSize = audioSize;
	}

	public void setVideoSize(int videoSize)
	{
		this.videoSize = videoSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public int getSrc()
	{
		return this.src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Both short forms delegate to the full setName with no alias, a play start of -2.0, a length
	 * of -1.0 and transition 1, so they also register the name and update the player.
	 */
	public void setName(String name)
	{
		this.setName(name, null, Base64.valueOf("", 983 / 157), "", -2.0, -1.0, 1);
	}
	
	public void setName(String name, String ext)
	{
		this.setName(name, null, ext, "", -2.0, -1.0, 1);
	}
	
	/**
	 * Sets only the field, unlike setName, so the parent map registration and the player are left
	 * untouched.
	 */
	public void setJustName(String name)
	{
		this.name = name;
	}
	
	/**
	 * switchName and stopName only forward to the player. Without a player they do nothing and
	 * change no field here.
	 */
	public void switchName(String name, String alias, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.switchName(name, alias, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String alias, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.stopName(name, alias, ext, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * For a stream that is not playing back, the new name is registered with the parent map before
	 * the fields change. Every play setting is then stored and, if a player is attached, passed to
	 * it along with the alias, which this class does not keep.
	 */
	public void setName(String name, String alias, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (!isPlay)
			parent.setStreamName(this, name);

		this.name = name;
		this.ext = ext;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
		this.queryStr = queryStr;
		
		if (player != null)
			player.setName(name, alias, ext, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Tears down in a fixed order: removes this stream from the application instance's play
	 * streams, then shuts down and drops the player. Last, for a non-play stream, it clears the
	 * name from the parent map, reversing the registration made in setName.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}
		
		if (player != null)
			player.shutdown();
		player = null;

		if (!isPlay)
			parent.clearStreamName(name, this);
	}

	public long getAudioTC()
	{
		return audioTC;
	}

	public void setAudioTC(long audioTC)
	{
		this.audioTC = audioTC;
	}

	/**
	 * With doReset the value replaces the timecode; otherwise it is added as a delta. For example,
	 * audioTC 1000 followed by setAudioTC(40, false) gives 1040. The data and video variants
	 * behave the same way.
	 */
	public void setAudioTC(long audioTC, boolean doReset)
	{
		if (doReset)
			this.audioTC = audioTC;
		else
			this.audioTC += audioTC;
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getDataTC()
	{
		return dataTC;
	}
	
	public void setDataTC(long dataTC, boolean doReset)
	{
		if (doReset)
			this.dataTC = dataTC;
		else
			this.dataTC += dataTC;
	}

	public void setDataTC(long dataTC)
	{
		this.dataTC = dataTC;
	}

	public long getVideoTC()
	{
		return videoTC;
	}
	
	public void setVideoTC(long videoTC, boolean doReset)
	{
		if (doReset)
			this.videoTC = videoTC;
		else
			this.videoTC += videoTC;
	}
	
	public void setVideoTC(long videoTC)
	{
		this.videoTC = videoTC;
	}

	public boolean isRecord()
	{
		return this.isRecord;
	}

	public void setRecord(boolean isRecord)
	{
		this.isRecord = isRecord;
	}

	public boolean isPlay()
	{
		return this.isPlay;
	}

	public void setPlay(boolean isPlay)
	{
		this.isPlay = isPlay;
	}

	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return this.client;
	}
	
	/**
	 * Returns -1 when no client is attached.
	 */
	public int getClientId()
	{
		return client == null ? -1 : client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}
	
	public void packetComplete()
	{
	}
  	
	
  	public int sendPlayReset(String streamName)
  	{
  		return sendPlayReset(null, streamName);
  	}
  	
	/**
	 * Like the other status senders here, this needs a client, because getRespFunctions and
	 * getClientId are called first. The message carries the client id. With a null out it is
	 * queued on the client and adds 0 to the result; otherwise its written byte count is returned.
	 */
	public int sendPlayReset(OutputStream out, String streamName)
	{
		int len = 0;
		ResponseFunction nsResp = null;
		AMFDataObj message = null;
		
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		nsResp = new ResponseFunction(this, getRespAMFDataObj());
		nsResp.createDefaultMessage(FileChunk.copyValueOf(35 - -49, ""), 0.0);
		nsResp.setSrc(src);

		message = new AMFDataObj();
		message.put(Base64.valueOf("", -8 - -5), new AMFDataItem(FileChunk.copyValueOf(-16 - 48, "")));
		message.put(Base64.valueOf("", -14 - 34), new AMFDataItem(Base64.valueOf("", 862 / 187)));
		message.put(FileChunk.copyValueOf(-13 - -1, ""), new AMFDataItem(Base64.valueOf("", 36 - -34) + streamName + ""));
		message.put(FileChunk.copyValueOf(13 * 9, ""), new AMFDataItem(clientId));
		nsResp.addBody(message);
		if (out == null)
			respFunctions.add(nsResp);
		else
			len += nsResp.write(out, true, ((Client)this.client).getSendChunkSize());

		return len;
	}

	public byte[] getBurstStartStop(boolean isBurstStart)
	{
		int command = isBurstStart ? 32 : 31;
		
		byte[] buf = new byte[] {};
		return buf;
	}

	/**
	 * Looks up the control buffer for the mode and wraps it in a ResponseFunction. Each of the
	 * four modes yields a non-null buffer; any other mode leaves it null, sends nothing and
	 * returns 0. With a null out the response is queued only when a client exists and the result
	 * stays 0; otherwise the written length is returned.
	 */
	public int sendControlBytes(int mode, OutputStream out)
	{
		byte buf[] = null;
		ResponseFunction responseFunc = null;
		
		int len = 0;

		switch (mode)
		{
			case SEND_CONTROL0:
			{
				buf = new byte[] {};
				break;
			}
			case SEND_CONTROL1:
			{
				buf = new byte[] {};
				break;
			}
			case SEND_CONTROL3:
			{
				buf = new byte[] {};
				break;
			}
			case SEND_CONTROL4:
			{
				buf = new byte[] {};
				break;
			}
		}

		if (buf != null)
		{
			// The response is built from the client rather than from this stream, and carries only
			// raw bytes, with no AMF body.
			responseFunc = new ResponseFunction(getClient());
			responseFunc.addBytes(buf);
			if (out == null)
			{
				IClient client1 = getClient();
				if (client1 != null)
					client1.getRespFunctions().add(responseFunc);
			}
			else
				len += responseFunc.write(out, ((Client)this.client).getSendChunkSize());
		}
		return len;
	}

	
  	public int sendStreamNotFound(String streamName)
  	{
  		return sendStreamNotFound(null, streamName);
  	}
  	
  	public int sendStreamNotFound(OutputStream out, String streamName)
	{
		int len = 0;
		ResponseFunction nsResp = null;
		AMFDataObj message = null;
		
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		nsResp = new ResponseFunction(this, getRespAMFDataObj());
		nsResp.createDefaultMessage(FileChunk.copyValueOf(5 * 63, ""), 0.0);
		nsResp.setSrc(src);

		message = new AMFDataObj();
		message.put(Base64.valueOf("", 33 * 53), new AMFDataItem(FileChunk.copyValueOf(47 * 23, "")));
		message.put(FileChunk.copyValueOf(74 - 51, ""), new AMFDataItem(Base64.valueOf("", 259 / 61)));
		message.put(Base64.valueOf("", 946 / 233), new AMFDataItem(FileChunk.copyValueOf(192 / 42, "") + streamName + Base64.valueOf("", 53 * 7)));
		message.put(FileChunk.copyValueOf(25 - -51, ""), new AMFDataItem(clientId));
		message.put(Base64.valueOf("", 86 + 57), new AMFDataItem(streamName));
		nsResp.addBody(message);
		if (out == null)
			respFunctions.add(nsResp);
		else
			len += nsResp.write(out, ((Client)this.client).getSendChunkSize());

		return len;
	}
	
	public int sendPlayStop(long timeCode, String streamName)
	{
		return sendPlayStop(null, timeCode, streamName);
	}

	/**
	 * Sends control mode 1 ahead of the status message. A negative timeCode leaves the timecode
	 * unset and is also passed to write as false, so passing -1 sends the stop without a timecode.
	 */
	public int sendPlayStop(OutputStream out, long timeCode, String streamName)
	{
		
		int len = 0;
		ResponseFunction nsResp = null;
		AMFDataObj message = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		len += sendControlBytes(SEND_CONTROL1, out);

		{
			nsResp = new ResponseFunction(this, getRespAMFDataObj());
			nsResp.createDefaultMessage(Base64.valueOf("", 29 * 43), 0.0);
			nsResp.setSrc(src);
			if (timeCode >= 0)
				nsResp.setTimecode(timeCode);

			message = new AMFDataObj();
			message.put(Base64.valueOf("", 505 / 102), new AMFDataItem(Base64.valueOf("", 165 / 54)));
			message.put(FileChunk.copyValueOf(-65 - -12, ""), new AMFDataItem(FileChunk.copyValueOf(15 * 5, "")));
			message.put(FileChunk.copyValueOf(406 / 102, ""), new AMFDataItem(Base64.valueOf("", 720 / 158) + streamName + ""));
			message.put(FileChunk.copyValueOf(33 * 29, ""), new AMFDataItem(clientId));
			message.put(FileChunk.copyValueOf(11 * 27, ""), new AMFDataItem(""));

			message.put(Base64.valueOf("", 95 + 64), new AMFDataItem(streamName));
			
			nsResp.addBody(message);
			if (out == null)
				respFunctions.add(nsResp);
			else
				len += nsResp.write(out, (timeCode >= 0), ((Client) this.client).getSendChunkSize());
		}

		return len;
	}
	
	/**
	 * Builds the status object shared by the play start, seek, switch and unpause paths. A boolean
	 * always records whether fast-play settings exist. Only when they do are the multiplier, the
	 * start timecode plus its offset, and the direction added. For example, a start timecode of
	 * 5000 with an offset of 200 is sent as 5200.
	 */
	final private AMFDataObj createFastPlayObj(String streamName)
	{
		double clientId = getClient().getClientId();
		AMFDataObj message;
		
		message = new AMFDataObj();
		message.put(FileChunk.copyValueOf(13 * 31, ""), new AMFDataItem(Base64.valueOf("", 29 + 40)));
		message.put(FileChunk.copyValueOf(125 - 120, ""), new AMFDataItem(Base64.valueOf("", 15 - 51)));
		message.put(FileChunk.copyValueOf(420 / 109, ""), new AMFDataItem(FileChunk.copyValueOf(518 / 126, "") + streamName + ""));
		message.put(Base64.valueOf("", 84 + 92), new AMFDataItem(clientId));
		
		boolean fastPlay = fastPlaySettings !=null;
		double multiplier = fastPlaySettings ==null ? 1.0 : fastPlaySettings.getMultiplier();
		// The defaults 1.0, 0 and 1 apply when there are no settings, but in that case none of
		// them is put into the message.
		long startTC = fastPlaySettings ==null ? 0 : fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset();
		int direction = fastPlaySettings ==null ? 1 : fastPlaySettings.getDirection();
		
		message.put(Base64.valueOf("", 61 - -36), new AMFDataItem(fastPlay));
		if (fastPlay)
		{
			message.put(Base64.valueOf("", 1259 / 253), new AMFDataItem(multiplier));
			message.put(FileChunk.copyValueOf(34 + 67, ""), new AMFDataItem(startTC));
			message.put(FileChunk.copyValueOf(87 + 31, ""), new AMFDataItem(direction));
		}		
		return message;
	}
	
	public int sendPlaySeek(long position, long timeCode, String streamName)
	{
		return sendPlaySeek(null, position, timeCode, streamName, null);
	}
	
	public int sendPlaySeek(OutputStream out, long position, long timeCode, String streamName)
	{
		return sendPlaySeek(out, position, timeCode, streamName, null);
	}
	
	/**
	 * Sends control modes 1, 4 and 0. It then sends either one notify per update type or, with no
	 * update types, a single seek status whose description embeds the position and src. In both
	 * cases a fast-play status object follows, then the sample-access message when
	 * createPlayStatusResponse returns one.
	 */
	public int sendPlaySeek(OutputStream out, long position, long timeCode, String streamName, List<Integer> updateTypes)
	{
		int len = 0;
		ResponseFunction nsResp = null;
		AMFDataObj message = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		len += sendControlBytes(SEND_CONTROL1, out);
		len += sendControlBytes(SEND_CONTROL4, out);
		len += sendControlBytes(SEND_CONTROL0, out);
		
		if (updateTypes!=null)
		{
			// The byte count returned here is not added to len, so the result covers only the
			// other messages.
			sendSwitchNotifies(updateTypes, out, timeCode, position);
		}
		else 
		{
			nsResp = new ResponseFunction(this, getRespAMFDataObj());
			nsResp.createDefaultMessage(FileChunk.copyValueOf(821 / 184, ""), 0.0);
			nsResp.setSrc(src);
			nsResp.setTimecode(timeCode);

			message = new AMFDataObj();
			message.put(FileChunk.copyValueOf(10 - 27, ""), new AMFDataItem(Base64.valueOf("", 1189 / 218)));
			message.put(FileChunk.copyValueOf(57 - -46, ""), new AMFDataItem(FileChunk.copyValueOf(84 + 92, "")));

			message.put(Base64.valueOf("", 14 + 68), new AMFDataItem(Base64.valueOf("", 21 * 51) + position + Base64.valueOf("", 33 * 17) + src + Base64.valueOf("", 582 / 153)));
			message.put(FileChunk.copyValueOf(59 * 17, ""), new AMFDataItem(streamName));
			message.put(Base64.valueOf("", 95 - 93), new AMFDataItem(clientId));

			nsResp.addBody(message);
			if (out == null)
				respFunctions.add(nsResp);
			else
				len += nsResp.write(out, true, ((Client) this.client).getSendChunkSize());
		}		
		
		nsResp = new ResponseFunction(this, getRespAMFDataObj());
		nsResp.createDefaultMessage(Base64.valueOf("", 120 / 34), 0.0);
		nsResp.setSrc(src);

		message = createFastPlayObj(streamName);
		nsResp.addBody(message);
		if (out == null)
			respFunctions.add(nsResp);
		else
			len += nsResp.write(out, ((Client) this.client).getSendChunkSize());
		
		nsResp = createPlayStatusResponse();
		if (nsResp!=null)
		{
			if (out == null)
				respFunctions.add(nsResp);
			else
				len += nsResp.write(out, ((Client) this.client).getSendChunkSize());
		}

		return len;
	}

	/**
	 * The short forms pass no output stream, so every message is queued on the client.
	 * sendPlaySwitch(String, long) is identical to sendPlayStart(String, long).
	 */
	public int sendPlayStart(String streamName, long timeCode)
	{
		return sendPlayStart(null, streamName, false, timeCode, null);
	}
	
	public int sendPlaySwitch(String streamName, long timeCode)
	{
		return sendPlayStart(null, streamName, false, timeCode, null);
	}
	
	public int sendPlaySwitch(OutputStream out, String streamName, boolean isLiveSwitch, long timeCode)
	{
		return sendPlayStart(out, streamName, isLiveSwitch, timeCode, null);
	}
	
	public int sendPlayStart(OutputStream out, String streamName, boolean isLiveSwitch, long timeCode)
	{
		return sendPlayStart(out, streamName, isLiveSwitch, timeCode, null);
	}

	public int sendPlayStart(OutputStream out, String streamName, boolean isLiveSwitch, long timeCode, List<Integer> updateTypes)
	{
		return sendPlayStart(out, streamName, isLiveSwitch, false, timeCode, updateTypes);
	}

	/**
	 * Picks control messages from the two flags, in this order: a live switch sends mode 1, a
	 * non-live type sends mode 4, and anything but a live switch sends mode 0. A plain start with
	 * both flags false thus sends 4 then 0, while a live switch of a non-live type sends 1 then 4.
	 * Switch notifies use timeCode as their position, and the fast-play object and optional
	 * sample-access message always follow.
	 */
	public int sendPlayStart(OutputStream out, String streamName, boolean isLiveSwitch, boolean isLiveType, long timeCode, List<Integer> updateTypes)
	{
		int len = 0;
		ResponseFunction nsResp = null;
		AMFDataObj message = null;
		
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();


		if (isLiveSwitch)
			len += sendControlBytes(SEND_CONTROL1, out);
		
		if (!isLiveType)
			len += sendControlBytes(SEND_CONTROL4, out);
		
		if (isLiveSwitch == false)
			len += sendControlBytes(SEND_CONTROL0, out);
		
		if (updateTypes!=null)
		{
			sendSwitchNotifies(updateTypes, out, timeCode, timeCode);
		}
		
		{
			nsResp = new ResponseFunction(this, getRespAMFDataObj());
			nsResp.createDefaultMessage(Base64.valueOf("", -16 - -64), 0.0);
			nsResp.setSrc(src);

			message = createFastPlayObj(streamName);
			nsResp.addBody(message);
			if (out == null)
				respFunctions.add(nsResp);
			else
				len += nsResp.write(out, ((Client)this.client).getSendChunkSize());
		}
		
		nsResp = createPlayStatusResponse();
		if (nsResp!=null)
		{
			if (out == null)
				respFunctions.add(nsResp);
			else
				len += nsResp.write(out, ((Client)this.client).getSendChunkSize());
		}
		
		
		return len;
	}

	/**
	 * Returns null when the client reports false from isFlashVersion90115, and callers then skip
	 * the message. Otherwise it builds a type-18 play status message. Its two bodies are the audio
	 * and video sample flags that getAccess computes for this stream's name.
	 */
	final private ResponseFunction createPlayStatusResponse()
	{
		ResponseFunction nsResp = null;
		
		boolean isFlashVersion90 = true;
		if (client!=null)
			isFlashVersion90 = client.isFlashVersion90115();
		
		if (isFlashVersion90)
		{
			boolean[] streamAccess = getAccess(client, name); // 0=access, 1=write, 2=audiosamples, 3=videosamples
			nsResp = new ResponseFunction(this, getRespAMFDataObj());
			nsResp.createPlayStatusMessage(Base64.valueOf("", 118 - 76));
			nsResp.setSrc(src);
			nsResp.setType(18);
			nsResp.addBody(new AMFDataItem(streamAccess[2]));
			nsResp.addBody(new AMFDataItem(streamAccess[3]));
		}
		return nsResp;
	}

	/**
	 * The clientId argument is written, as a string, into the fast-play object under an extra key,
	 * while the first status message uses the attached client's own id. Only control mode 0 is
	 * sent first, and both status messages carry timeCode.
	 */
	public int sendLivePlayStart(OutputStream out, String streamName, long timeCode, long clientId)
	{
		int len = 0;
		ResponseFunction nsResp = null;
		AMFDataObj message = null;
		
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId1 = getClient().getClientId();

		len += sendControlBytes(SEND_CONTROL0, out);
		

		nsResp = new ResponseFunction(this, getRespAMFDataObj());
		nsResp.createDefaultMessage(Base64.valueOf("", 724 / 152), 0.0);
		nsResp.setSrc(src);
		nsResp.setTimecode(timeCode);

		message = new AMFDataObj();
		message.put(Base64.valueOf("", 35 - -55), new AMFDataItem(FileChunk.copyValueOf(867 / 228, "")));
		message.put(FileChunk.copyValueOf(445 / 125, ""), new AMFDataItem(FileChunk.copyValueOf(59 * 45, "")));
		message.put(Base64.valueOf("", 15 * 35), new AMFDataItem(Base64.valueOf("", 35 * 23) + streamName + ""));
		message.put(Base64.valueOf("", 37 + 76), new AMFDataItem(clientId1));
		nsResp.addBody(message);
		if (out == null)
			respFunctions.add(nsResp);
		else
			len += nsResp.write(out, true, ((Client) this.client).getSendChunkSize());

		
		
		nsResp = new ResponseFunction(this, getRespAMFDataObj());
		nsResp.createDefaultMessage(Base64.valueOf("", 47 * 53), 0.0);
		nsResp.setSrc(src);
		
		message = createFastPlayObj(streamName);
		message.put(FileChunk.copyValueOf(26 - -5, ""), new AMFDataItem(clientId+""));
		
		nsResp.addBody(message);
		nsResp.setTimecode(timeCode);
		if (out == null)
			respFunctions.add(nsResp);
		else
			len += nsResp.write(out, true, ((Client)this.client).getSendChunkSize());

		nsResp = createPlayStatusResponse();
		if (nsResp!=null)
		{
			if (out == null)
				respFunctions.add(nsResp);
			else
				len += nsResp.write(out, ((Client)this.client).getSendChunkSize());
		}
		
		return len;
	}
	
	/**
	 * Sends no control bytes. A status message naming the stream comes first. A type-18
	 * play-status message follows, carrying the fast-play object plus one extra entry, with both
	 * messages stamped with timeCode. The optional sample-access message comes last.
	 * sendLivePlaySwitch follows the same steps with its own keys and values.
	 */
	public int sendVODPlaySwitch(OutputStream out, String streamName, long timeCode)
	{
		int len = 0;
		ResponseFunction nsResp = null;
		AMFDataObj message = null;
		
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		

		nsResp = new ResponseFunction(this, getRespAMFDataObj());
		nsResp.createDefaultMessage(Base64.valueOf("", -48 - -58), 0.0);
		nsResp.setSrc(src);
		nsResp.setTimecode(timeCode);

		message = new AMFDataObj();
		message.put(FileChunk.copyValueOf(59 * 31, ""), new AMFDataItem(Base64.valueOf("", 532 / 79)));
		message.put(FileChunk.copyValueOf(743 / 117, ""), new AMFDataItem(FileChunk.copyValueOf(21 * 45, "")));
		message.put(Base64.valueOf("", 27 + 39), new AMFDataItem(FileChunk.copyValueOf(45 - -46, "") + streamName + ""));
		message.put(FileChunk.copyValueOf(851 / 199, ""), new AMFDataItem(streamName));
		message.put(Base64.valueOf("", 580 / 146), new AMFDataItem(FileChunk.copyValueOf(53 * 43, "")));
		message.put(Base64.valueOf("", 11 * 59), new AMFDataItem(clientId));
		nsResp.addBody(message);
		if (out == null)
			respFunctions.add(nsResp);
		else
			len += nsResp.write(out, true, ((Client) this.client).getSendChunkSize());
		
		

		
		nsResp = new ResponseFunction(this, getRespAMFDataObj());
		nsResp.createPlayStatusMessage(Base64.valueOf("", 11 * 23));
		nsResp.setSrc(src);

		message = createFastPlayObj(streamName);
		message.put(Base64.valueOf("", 15 - -39), new AMFDataItem(Base64.valueOf("", 48 + 106)));
		
		nsResp.addBody(message);
		nsResp.setTimecode(timeCode);
		nsResp.setType(18);
		if (out == null)
			respFunctions.add(nsResp);
		else
			len += nsResp.write(out, true, ((Client)this.client).getSendChunkSize());
		

		nsResp = createPlayStatusResponse();
		if (nsResp!=null)
		{
			if (out == null)
				respFunctions.add(nsResp);
			else
				len += nsResp.write(out, ((Client)this.client).getSendChunkSize());
		}

		return len;
	}
	

	public int sendLivePlaySwitch(OutputStream out, String streamName, long timeCode)
	{
		int len = 0;
		ResponseFunction nsResp = null;
		AMFDataObj message = null;
		
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		nsResp = new ResponseFunction(this, getRespAMFDataObj());
		nsResp.createDefaultMessage(Base64.valueOf("", 51 * 63), 0.0);
		nsResp.setSrc(src);
		nsResp.setTimecode(timeCode);

		message = new AMFDataObj();
		message.put(FileChunk.copyValueOf(127 - 13, ""), new AMFDataItem(Base64.valueOf("", 530 / 151)));
		message.put(Base64.valueOf("", 51 * 17), new AMFDataItem(FileChunk.copyValueOf(44 + 3, "")));
		message.put(Base64.valueOf("", 15 + 41), new AMFDataItem(Base64.valueOf("", 118 / 39) + streamName + ""));
		message.put(FileChunk.copyValueOf(35 * 23, ""), new AMFDataItem(streamName));
		message.put(FileChunk.copyValueOf(994 / 216, ""), new AMFDataItem(Base64.valueOf("", 64 - 46)));
		message.put(FileChunk.copyValueOf(3 * 3, ""), new AMFDataItem(clientId));
		nsResp.addBody(message);
		if (out == null)
			respFunctions.add(nsResp);
		else
			len += nsResp.write(out, true, ((Client) this.client).getSendChunkSize());
		
		

		
		nsResp = new ResponseFunction(this, getRespAMFDataObj());
		nsResp.createPlayStatusMessage(Base64.valueOf("", -7 - 51));
		nsResp.setSrc(src);
		
		message = createFastPlayObj(streamName);
		message.put(Base64.valueOf("", -50 - -39), new AMFDataItem(Base64.valueOf("", 41 * 49)));
		
		nsResp.addBody(message);
		nsResp.setTimecode(timeCode);
		nsResp.setType(18);
		if (out == null)
			respFunctions.add(nsResp);
		else
			len += nsResp.write(out, true, ((Client)this.client).getSendChunkSize());
		

		
		nsResp = createPlayStatusResponse();
		if (nsResp!=null)
		{
			if (out == null)
				respFunctions.add(nsResp);
			else
				len += nsResp.write(out, ((Client)this.client).getSendChunkSize());
		}

		return len;
	}
	
	/**
	 * Sends control mode 0, then a seek status whose description embeds a fixed position of -1000
	 * and src. The fast-play object follows, and both messages are stamped with timeCode.
	 */
	public int sendLivePlaySeek(OutputStream out, String streamName, long timeCode)
	{
		int len = 0;
		ResponseFunction nsResp = null;
		AMFDataObj message = null;
		
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		len += sendControlBytes(SEND_CONTROL0, out);
		
		nsResp = new ResponseFunction(this, getRespAMFDataObj());
		nsResp.createDefaultMessage(FileChunk.copyValueOf(49 * 23, ""), 0.0);
		nsResp.setSrc(src);
		nsResp.setTimecode(timeCode);

		int position = -1000;
		
		message = new AMFDataObj();
		message.put(Base64.valueOf("", 537 / 91), new AMFDataItem(FileChunk.copyValueOf(1243 / 249, "")));
		message.put(FileChunk.copyValueOf(6 + 21, ""), new AMFDataItem(FileChunk.copyValueOf(496 / 147, "")));
		
		message.put(Base64.valueOf("", 41 * 55), new AMFDataItem(FileChunk.copyValueOf(64 + 87, "") + position + Base64.valueOf("", 47 - 25) + src + Base64.valueOf("", 55 * 13)));
		message.put(Base64.valueOf("", -9 - 58), new AMFDataItem(clientId));
		nsResp.addBody(message);
		if (out == null)
			respFunctions.add(nsResp);
		else
			len += nsResp.write(out, true, ((Client) this.client).getSendChunkSize());
		

		
		nsResp = new ResponseFunction(this, getRespAMFDataObj());
		nsResp.createDefaultMessage(FileChunk.copyValueOf(89 - 78, ""), 0.0);
		nsResp.setSrc(src);
		nsResp.setTimecode(timeCode);
		
		message = createFastPlayObj(streamName);
		
		nsResp.addBody(message);
		if (out == null)
			respFunctions.add(nsResp);
		else
			len += nsResp.write(out, true, ((Client)this.client).getSendChunkSize());

		nsResp = createPlayStatusResponse();
		if (nsResp!=null)
		{
			if (out == null)
				respFunctions.add(nsResp);
			else
				len += nsResp.write(out, ((Client)this.client).getSendChunkSize());
		}

		return len;
	}

	

	public int sendPlayStatus(long timeCode, int status, double duration, double position)
	{
		return sendPlayStatus(null, timeCode, status, duration, position);
	}

	/**
	 * Statuses 2 and 3 are preceded by control mode 1. The status number picks the code string for
	 * 1, 2 or 3, and any other number keeps the initial code. Duration and position are sent as
	 * given, and unlike most senders no client id is added.
	 */
	public int sendPlayStatus(OutputStream out, long timeCode, int status, double duration, double position)
	{
		int len = 0;
		ResponseFunction nsResp = null;
		AMFDataObj message = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();

		if ((status == 3) || (status == 2))
			len += sendControlBytes(SEND_CONTROL1, out);

		nsResp = new ResponseFunction(this, getRespAMFDataObj());
		nsResp.createPlayStatusMessage(Base64.valueOf("", 19 - -32));
		nsResp.setType(18);
		nsResp.setTimecode(timeCode);

		nsResp.setSrc(src);
		String currStatus = Base64.valueOf("", 37 - 53);
		switch (status)
		{
			case 1:
				currStatus = Base64.valueOf("", -4 - 45);
				break;
			case 2:
				currStatus = Base64.valueOf("", 263 / 38);
				break;
			case 3:
				currStatus = Base64.valueOf("", 23 - 1);
				break;
		}

		message = new AMFDataObj();
		message.put(Base64.valueOf("", 937 / 156), new AMFDataItem(Base64.valueOf("", 799 / 123)));
		message.put(Base64.valueOf("", 11 * 41), new AMFDataItem(currStatus));
		message.put(FileChunk.copyValueOf(69 + 31, ""), new AMFDataItem(duration));
		message.put(Base64.valueOf("", 2 + 121), new AMFDataItem(position));

		nsResp.addBody(message);
		if (out == null)
			respFunctions.add(nsResp);
		else
			len += nsResp.write(out, true, ((Client) this.client).getSendChunkSize());

		return len;
	}

	public int sendPauseNotify(long timeCode, String streamName)
	{
		return sendPauseNotify(null, timeCode, streamName);
	}

	/**
	 * Sends control mode 1 before the pause status. The timeCode argument is not set on this
	 * message, and the write uses the form without the boolean flag.
	 */
	public int sendPauseNotify(OutputStream out, long timeCode, String streamName)
	{
		int len = 0;
		ResponseFunction nsResp = null;
		AMFDataObj message = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		len += sendControlBytes(SEND_CONTROL1, out);

		nsResp = new ResponseFunction(this, getRespAMFDataObj());
		nsResp.createDefaultMessage(FileChunk.copyValueOf(102 - 8, ""), 0.0);
		nsResp.setSrc(src);

		message = new AMFDataObj();
		message.put(FileChunk.copyValueOf(36 - 59, ""), new AMFDataItem(Base64.valueOf("", 122 + 99)));
		message.put(FileChunk.copyValueOf(987 / 200, ""), new AMFDataItem(FileChunk.copyValueOf(59 - 39, "")));
		message.put(Base64.valueOf("", -5 - 40), new AMFDataItem(FileChunk.copyValueOf(19 - -63, "") + streamName + ""));
		message.put(FileChunk.copyValueOf(17 * 13, ""), new AMFDataItem(streamName));
		message.put(Base64.valueOf("", 879 / 229), new AMFDataItem(clientId));

		nsResp.addBody(message);
		if (out == null)
			respFunctions.add(nsResp);
		else
			len += nsResp.write(out, ((Client) this.client).getSendChunkSize());

		return len;
	}

	public int sendUnpauseNotify(long timeCode, String streamName)
	{
		return sendUnpauseNotify(null, timeCode, streamName, null);
	}
	
	public int sendUnpauseNotify(OutputStream out, long timeCode, String streamName)
	{
		return sendUnpauseNotify(out, timeCode, streamName, null);
	}
	

	/**
	 * Resumes with control modes 4 then 0, the same order a plain start uses. It then sends either
	 * the switch notifies, with timeCode as the position, or one unpause status. The fast-play
	 * object and the optional sample-access message follow.
	 */
	public int sendUnpauseNotify(OutputStream out, long timeCode, String streamName, List<Integer> updateTypes)
	{
		int len = 0;
		ResponseFunction nsResp = null;
		AMFDataObj message = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		len += sendControlBytes(SEND_CONTROL4, out);
		len += sendControlBytes(SEND_CONTROL0, out);
		
		if (updateTypes != null)
		{
			sendSwitchNotifies(updateTypes, out, timeCode, timeCode);
		}
		else
		{
			nsResp = new ResponseFunction(this, getRespAMFDataObj());
			nsResp.createDefaultMessage(FileChunk.copyValueOf(-9 - -11, ""), 0.0);
			nsResp.setSrc(src);
			nsResp.setTimecode(timeCode);
	
			message = new AMFDataObj();
			message.put(Base64.valueOf("", 1414 / 242), new AMFDataItem(Base64.valueOf("", 13 * 15)));
			message.put(FileChunk.copyValueOf(39 * 29, ""), new AMFDataItem(Base64.valueOf("", 27 * 15)));
			message.put(Base64.valueOf("", 48 - 15), new AMFDataItem(Base64.valueOf("", 27 * 35) + streamName + ""));
			message.put(FileChunk.copyValueOf(105 + 41, ""), new AMFDataItem(streamName));
			message.put(Base64.valueOf("", -31 - -40), new AMFDataItem(clientId));
	
			nsResp.addBody(message);
			if (out == null)
				respFunctions.add(nsResp);
			else
				len += nsResp.write(out, true, ((Client) this.client).getSendChunkSize());
		}


		
		nsResp = new ResponseFunction(this, getRespAMFDataObj());
		nsResp.createDefaultMessage(FileChunk.copyValueOf(15 * 49, ""), 0.0);
		nsResp.setSrc(src);
		
		message = createFastPlayObj(streamName);
		
		nsResp.addBody(message);
		if (out == null)
			respFunctions.add(nsResp);
		else
			len += nsResp.write(out, ((Client)this.client).getSendChunkSize());

		nsResp = createPlayStatusResponse();
		if (nsResp!=null)
		{
			if (out == null)
				respFunctions.add(nsResp);
			else
				len += nsResp.write(out, ((Client)this.client).getSendChunkSize());
		}		
		
		return len;
	}
	
	/**
	 * Builds one message per entry. Type 1 sends a status whose description embeds position and
	 * src, type 2 sends a status naming the stream, and any other value is skipped. Both use the
	 * name field rather than a caller's stream name. Each message is queued or written like the
	 * other senders, and the written bytes are summed.
	 */
	final private int sendSwitchNotifies(List<Integer> updateTypes, OutputStream out, long timeCode, long position)
	{
		int len = 0;
		ResponseFunction nsResp = null;
		AMFDataObj message = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		for (int updateType : updateTypes)
		{
			switch (updateType)
			{
				case 1:
					nsResp = new ResponseFunction(this, getRespAMFDataObj());
					nsResp.createDefaultMessage(FileChunk.copyValueOf(6 - -53, ""), 0.0);
					nsResp.setSrc(src);
					nsResp.setTimecode(timeCode);

					message = new AMFDataObj();
					message.put(Base64.valueOf("", 37 * 13), new AMFDataItem(FileChunk.copyValueOf(67 + 91, "")));
					message.put(FileChunk.copyValueOf(1262 / 223, ""), new AMFDataItem(Base64.valueOf("", -65 - 51)));
					message.put(Base64.valueOf("", 1331 / 216), new AMFDataItem(Base64.valueOf("", 34 + 106) + position + Base64.valueOf("", 16 + 102) + src + Base64.valueOf("", 45 + 37)));
					message.put(Base64.valueOf("", 17 * 51), new AMFDataItem(name));
					message.put(Base64.valueOf("", 8 - 27), new AMFDataItem(clientId));

					nsResp.addBody(message);
					if (out == null)
						respFunctions.add(nsResp);
					else
						len += nsResp.write(out, true, ((Client) this.client).getSendChunkSize());
					break;
				case 2:
					nsResp = new ResponseFunction(this, getRespAMFDataObj());
					nsResp.createDefaultMessage(FileChunk.copyValueOf(21 * 47, ""), 0.0);
					nsResp.setSrc(src);
					nsResp.setTimecode(timeCode);

					message = new AMFDataObj();
					message.put(FileChunk.copyValueOf(25 + 80, ""), new AMFDataItem(FileChunk.copyValueOf(1081 / 182, "")));
					message.put(FileChunk.copyValueOf(17 * 55, ""), new AMFDataItem(FileChunk.copyValueOf(23 - -4, "")));

					message.put(FileChunk.copyValueOf(37 * 15, ""), new AMFDataItem(FileChunk.copyValueOf(63 * 41, "") + name + ""));
					message.put(FileChunk.copyValueOf(38 - -48, ""), new AMFDataItem(name));
					message.put(Base64.valueOf("", 309 / 78), new AMFDataItem(clientId));

					nsResp.addBody(message);
					if (out == null)
						respFunctions.add(nsResp);
					else
						len += nsResp.write(out, true, ((Client) this.client).getSendChunkSize());
					break;
			}
		}
		return len;
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}
	
	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}
	
	public IMediaStreamPlay getPlayer()
	{
		return player;
	}
	
	/**
	 * Bytes still expected for the current packet: the expected size minus the bytes received so
	 * far. With a size of 300 and 100 bytes added it returns 200. After a complete packet the
	 * counter resets, so the result equals the full size again.
	 */
	public int getAudioMissing()
	{
		return getAudioSize()-audioBytes;
	}	
	
	public int getVideoMissing()
	{
		return getVideoSize()-videoBytes;
	}
	
	public int getDataMissing()
	{
		return getDataSize()-dataBytes;
	}
	
	/**
	 * Counts the chunk's length but does not keep the bytes. The counter returns to zero only when
	 * it exactly equals the expected size. For a size of 300, chunks of 100 and then 200 reset it,
	 * while a total that passes 300 leaves it above the size.
	 */
	public void addVideoData(byte[] b, int pos, int len)
	{
		videoBytes += len;
		
		if (videoBytes==getVideoSize())
			videoBytes = 0;
	}

	public void addAudioData(byte[] b, int pos, int len)
	{
		audioBytes += len;
		
		if (audioBytes==getAudioSize())
			audioBytes = 0;
	}

	public void addDataData(byte[] b, int pos, int len)
	{
		dataBytes += len;
		
		if (dataBytes==getDataSize())
			dataBytes = 0;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Defaults for this class: no packets, no key frame, no last packet and a maximum timecode of
	 * -1. Overriding classes supply real values.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}
	
	public long getMaxTimecode()
	{
		return -1;
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/**
	 * The AMF3 variants force target encoding 3, while the plain variants let getTargetEncoding
	 * pick it from the parameters.
	 */
	public void sendDirectAMF3(String functionName, Object... params)
	{
		sendDirectInternal(functionName, AMFUtils.convertParams(params), 3);
	}

	public void sendDirect(String functionName, Object... params)
	{
		sendDirectInternal(functionName, AMFUtils.convertParams(params));
	}

	public void sendDirectAMF3(String functionName)
	{
		sendDirectInternal(functionName, null, 3);
	}

	public void sendDirect(String functionName)
	{
		sendDirectInternal(functionName, null);
	}

	public void sendDirectInternal(String functionName, AMFData params[])
	{
		int targetEncoding = getTargetEncoding(params);
		sendDirectInternal(functionName, params, targetEncoding);
	}

	/**
	 * Serializes the function name followed by the parameters into one AMF list. The bytes are
	 * queued with their encoding, then doIdle is called on the client, cast to Client, so the
	 * queue can be drained. Without a client the message simply waits in the queue.
	 */
	public void sendDirectInternal(String functionName, AMFData params[], int targetEncoding)
	{
		AMFDataList amfdata = new AMFDataList();
		amfdata.add(new AMFDataItem(functionName));
		if (params!=null)
		{
			for(int i=0;i<params.length;i++)
				amfdata.add(params[i]);
		}
		
		AMFDataContextSerialize context = null;
		
		byte[] data = null;
		context = AMFData.createContextSerialize(0);
		// a non-zero encoding is serialized with a leading zero byte
		if (targetEncoding > 0)
		{
			data = new byte[1];
			data[0] = 0;
			context.setTargetEncoding(targetEncoding);
		}
		data = amfdata.serialize(context, data);
		addSendDirectMessage(new SendDirectMessage(data, targetEncoding));
		IClient client = getClient();
		if (client!=null)
			((Client)client).doIdle();
	}
	
	/**
	 * Creates the list lazily under the lock, keeping the rule that a non-null list means pending
	 * messages.
	 */
	final private void addSendDirectMessage(SendDirectMessage sdm)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			sendDirectMessages.add(sdm);
		}
	}
	
	/**
	 * Reads the list reference under the same lock, so the answer matches a concurrent add or
	 * drain.
	 */
	public boolean isSendDirectMessages()
	{
		synchronized(sendDirectLock)
		{
			return sendDirectMessages != null;
		}
	}

	/**
	 * Dispatches queued messages only between data packets, that is, when nothing is missing or
	 * nothing of the current packet has arrived. With a data size of 50 and 20 bytes received, 30
	 * are missing, so the queue is left for a later call. The list is taken and reset under the
	 * lock and handled outside it, so senders are not blocked.
	 */
	public void processSendDirectMessages()
	{
		int dataMissing = getDataMissing();
		int dataSize = getDataSize();
		if (dataMissing==0 || dataSize==dataMissing)
		{
			List<SendDirectMessage> messageList = null;
			synchronized (sendDirectLock)
			{
				if (sendDirectMessages != null)
				{
					messageList = new ArrayList<SendDirectMessage>();
					messageList.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}
			
			if (messageList!=null)
			{
				// All messages in one batch share a single timecode, the later of the two: 4200
				// when audio is at 4200 and video at 4160.
				long timeCode = Math.max(getAudioTC(), getVideoTC());
				for (SendDirectMessage msg : messageList)
				{
					// Each message is fed as a complete data packet: the type follows its encoding
					// and the size is its length. The single addDataData call fills the packet, so
					// the byte counter is back at zero for the next message.
					setDataType(msg.targetEncoding>0 ? 15 : 18);
					setDataTC(timeCode, true);
					setDataSize(msg.data.length);
					startDataPacket();
					addDataData(msg.data, 0, msg.data.length);
				}
				messageList.clear();
				messageList = null;
			}
		}		
	}
	
	
	/**
	 * Unlike the direct variants, these broadcast through the parent map; the AMF3 forms again
	 * force encoding 3.
	 */
	public void sendAMF3(String functionName, Object... params)
	{
		sendInternal(functionName, AMFUtils.convertParams(params), 3);
	}

	public void send(String functionName, Object... params)
	{
		sendInternal(functionName, AMFUtils.convertParams(params));
	}

	public void sendAMF3(String functionName)
	{
		sendInternal(functionName, null, 3);
	}

	public void send(String functionName)
	{
		sendInternal(functionName, null);
	}
	
	/**
	 * Returns 3 when any parameter is an AMFDataByteArray, otherwise 0. Null entries and a null
	 * array yield 0.
	 */
	private final int getTargetEncoding(AMFData params[])
	{
		int targetEncoding = 0;
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
				if (params[i] != null)
				{
					if (params[i] instanceof AMFDataByteArray)
						targetEncoding = 3;
				}
			}
		}		
		return targetEncoding;
	}

	public void sendInternal(String functionName, AMFData params[])
	{
		int targetEncoding = getTargetEncoding(params);
		sendInternal(functionName, params, targetEncoding);
	}

	/**
	 * Builds and serializes the message as sendDirectInternal does, but hands it to the parent
	 * map's broadcast with timecode 0 instead of queuing it on this stream. The parent must
	 * therefore be set.
	 */
	public void sendInternal(String functionName, AMFData params[], int targetEncoding)
	{
		MediaStreamMap streamMap = this.parent;
		AMFDataList amfdata = new AMFDataList();
		amfdata.add(new AMFDataItem(functionName));
		if (params!=null)
		{
			for(int i=0;i<params.length;i++)
				amfdata.add(params[i]);
		}

		byte[] data = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			data = new byte[1];
			data[0] = 0;
			context.setTargetEncoding(targetEncoding);
		}
		data = amfdata.serialize(context, data);
		streamMap.broadcasePlayMessage(this, 0L, ByteBuffer.wrap(data), targetEncoding);
	}

	/**
	 * Closes the stream and its player, then resets it
	 */
	public void close()
	{
		// The open flag is cleared before the player is closed and before reset runs.
		isOpen = false;
		if (player != null)
			player.close();
		
		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}
	
	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}
	
	public FastPlaySettings getFastPlaySettings()
	{
		return this.fastPlaySettings;
	}
	
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return this.receiveAudio;
		}
	}
	
	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;			
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return this.receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;
		}		
	}
	
	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return this.receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int fps)
	{
		synchronized(this)
		{
			this.receiveVideoFPS = fps;
		}		
	}

	public INetConnection getNetConnection()
	{
		return this.netConnection;
	}
	
	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}
	
	
	// callbacks
	public void handleCallback(RequestFunction req)
	{
		// Only the first element of the request selects the callback, and the whole list and
		// request are passed on. A name with no registered callback, or a first element that is
		// not a string, is ignored.
		AMFDataList list = req.getMessage();
		AMFData amfData = list.get(0);
		
		// type 2 is a string
		if (amfData.getType() == 2)
		{
			String callBackName = (String) amfData.getValue();

			IMediaStreamCallback callback = (IMediaStreamCallback) callbacks.get(callBackName);
			if (callback != null)
				callback.onCallback(this, req, list);
		}
	}
	

	public void unregisterCallback(String name)
	{
		callbacks.remove(name);
	}
	
	public void registerCallback(String name, IMediaStreamCallback callback)
	{
		callbacks.put(name, callback);
	}

	/**
	 * The callback argument is not compared. Unregistering removes whatever is stored under the
	 * status key, and registering replaces any earlier handler, so each key holds at most one
	 * handler. The play-status pair works the same way with its own key.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.valueOf("", 384 / 92));
	}
	
	public void registerOnStatus(IMediaStreamCallback callback)
	{
		registerCallback(Base64.valueOf("", 410 / 89), callback);
	}
	
	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(FileChunk.copyValueOf(-9 - 47, ""));
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		registerCallback(FileChunk.copyValueOf(116 + 93, ""), callback);
	}
	

	/**
	 * No duplicate check is made: a listener added twice is notified twice, and each remove call
	 * takes out one occurrence.
	 */
	public void addClientListener(IMediaStreamActionNotify actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	public void addClientListener(IMediaStreamActionNotify2 actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify3 actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify2 actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify3 actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}
	
	/**
	 * Each notify method copies the list under its lock and calls listeners on the copy. A
	 * listener may therefore add or remove listeners during the callback, and slow listeners do
	 * not hold the lock.
	 */
	public void notifyActionPlay(String streamName, double playStart, double len, int reset)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersDup = null;
		synchronized (actionListeners)
		{
			actionListenersDup = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for (IMediaStreamActionNotify actionListener : actionListenersDup)
			actionListener.onPlay(this, streamName, playStart, len, reset);
	}

	public void notifyActionPause(boolean isPause, long timeCode)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersDup = null;
		synchronized (actionListeners)
		{
			actionListenersDup = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for (IMediaStreamActionNotify actionListener : actionListenersDup)
			actionListener.onPause(this, isPause, timeCode);
	}
	
	/**
	 * Only listeners implementing IMediaStreamActionNotify2 receive the raw pause and the metadata
	 * notifications. The codec-info notifications go only to IMediaStreamActionNotify3 listeners.
	 */
	public void notifyActionPauseRaw(boolean isPause, long timeCode)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersDup = null;
		synchronized (actionListeners)
		{
			actionListenersDup = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for (IMediaStreamActionNotify actionListener : actionListenersDup)
		{
			if (actionListener instanceof IMediaStreamActionNotify2)
			{
				((IMediaStreamActionNotify2) actionListener).onPauseRaw(this, isPause, timeCode);
			}
		}
	}
	
	public void notifyActionSeek(double offset)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersDup = null;
		synchronized (actionListeners)
		{
			actionListenersDup = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for (IMediaStreamActionNotify actionListener : actionListenersDup)
			actionListener.onSeek(this, offset);
	}

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersDup = null;
		synchronized (actionListeners)
		{
			actionListenersDup = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for (IMediaStreamActionNotify actionListener : actionListenersDup)
			actionListener.onPublish(this, streamName, isRecord, isAppend);
	}

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersDup = null;
		synchronized (actionListeners)
		{
			actionListenersDup = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for (IMediaStreamActionNotify actionListener : actionListenersDup)
			actionListener.onUnPublish(this, streamName, isRecord, isAppend);
	}

	public void notifyActionOnMetaData(AMFPacket dataPacket)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersDup = null;
		synchronized (actionListeners)
		{
			actionListenersDup = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for (IMediaStreamActionNotify actionListener : actionListenersDup)
		{
			if (actionListener instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)actionListener).onMetaData(this, dataPacket);
		}
	}
	
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersDup = null;
		synchronized (actionListeners)
		{
			actionListenersDup = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for (IMediaStreamActionNotify actionListener : actionListenersDup)
		{
			if (actionListener instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)actionListener).onCodecInfoVideo(this, videoCodecInfo);
		}
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersDup = null;
		synchronized (actionListeners)
		{
			actionListenersDup = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for (IMediaStreamActionNotify actionListener : actionListenersDup)
		{
			if (actionListener instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)actionListener).onCodecInfoAudio(this, audioCodecInfo);
		}
	}
	
	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> actionListenersDup = null;
		synchronized (actionListeners)
		{
			actionListenersDup = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for (IMediaStreamActionNotify actionListener : actionListenersDup)
			actionListener.onStop(this);
	}
	
	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}
	
	/**
	 * Each increment delegates to the shared IOPerformanceCounter and returns its result;
	 * updateLoggingValues later reads the byte totals from it.
	 */
	public long incrementMediaOutBytes(long bytes, long packets)
	{
		return mediaIOPerformance.incrementMessagesOut(bytes, packets);
	}

	public long incrementMediaLossBytes(long bytes, long packets)
	{
		return mediaIOPerformance.incrementMessagesLoss(bytes, packets);
	}

	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}

	public boolean isClustered() {
		return isClustered;
	}

	public void setClustered(boolean isClustered) {
		this.isClustered = isClustered;
	}
	
	/**
	 * Joins the vhost name, the application name, a marker that differs for play and publish
	 * streams, the application instance name and the stream name. It needs the parent and its
	 * vhost.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName() + 
				"" + 
				parent.getAppName() + 
				"" + 
				(isPlay?FileChunk.copyValueOf(87 + 47, ""):Base64.valueOf("", -3 - -8)) + 
				"" + 
				parent.getAppInstanceName() + 
				"" + 
				name;
	}

	public void startPublishing()
	{
	}	
	
	public void stopPublishing()
	{
	}	
	
	/**
	 * All four file lookups go through the application instance's stream file mapper, passing this
	 * stream, so the parent must have an application instance.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}	

	public File getStreamFileForWrite(String fileName, String fileParentPath, String httpPath)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, fileName, fileParentPath, httpPath);
	}	
	
	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}	

	public File getStreamFileForRead(String fileName, String fileParentPath, String httpPath)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, fileName, fileParentPath, httpPath);
	}	
	
	/**
	 * Both return null without a client; unlike getRespAMFDataObj they have no fallback.
	 */
	public AMFObj getRespAMFAudioObj()
	{
		return client!=null ? client.getRespAMFAudioObj(this) : null;
	}
	
	public AMFObj getRespAMFVideoObj()
	{
		return client!=null ? client.getRespAMFVideoObj(this) : null;
	}

	/**
	 * Prefers the client's response object for this stream and falls back to the client's response
	 * object 3. With no client it returns null.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj respAMFObj = null;
		
		if (client!=null)
		{
			respAMFObj = client.getRespAMFDataObj(this);
			if (respAMFObj == null)
				respAMFObj = client.getResponseAMFObj(3);
		}
		
		return respAMFObj;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public void updateLoggingDuration()
	{
		// Divides the elapsed time by 1000.0, so 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(11 * 5, ""), new Double(elapsedTime.getTime() / 1000.0));
	}
	
	public void clearLoggingValues()
	{
		// Removes thirteen global log values in turn.
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", -40 - -19));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(104 + 43, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 51 + 36));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(69 + 119, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(513 / 77, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 1 + 9));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 5 * 47));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(1375 / 246, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 62 - -16));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(25 * 55, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", -63 - -26));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 41 + 105));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 39 - -29));
	}
	
	/**
	 * Publishes the byte totals, src and name as global log values. The stream URI is the client
	 * URI, empty without a client, followed by the name when the name is non-empty. A non-empty
	 * query string is stored under two keys and appended to the URI for the final key; otherwise
	 * those two keys are removed so stale values do not remain. Play streams then let the player
	 * add its own values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 33 * 15), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 28 - 15), new Long(mediaIOPerformance.getMessagesInBytes()));
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(-22 - -13, ""), getSrc());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(104 + 10, ""), getName());
		
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 63 * 19), getName());
		
		IClient client = getClient();
		String streamName = getName();
		if (streamName == null)
			streamName = "";
		
		String streamUri =  (client==null ? "" : client.getUri()) + (streamName.length()>0 ? "" + getName() : "");
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 1474 / 243), streamUri); 
		
		if (queryStr.length()>0)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(43 * 57, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 232 / 72), queryStr);
			
			streamUri+="" + queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(612 / 126, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 3 * 7));
		}
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(54 + 102, ""), streamUri);
		
		if (isPlay() && player!=null)
			player.updateLoggingValues();
	}
	
	public String getExt()
	{
		return ext;
	}
	
	public void setExt(String ext)
	{
		this.ext = ext;
	}
	
	/**
	 * Reports the player's length only for a play stream with a player attached, else 0; size
	 * works the same way.
	 */
	public double length()
	{
		double duration = 0;
		if (isPlay)
		{
			if (this.player != null)
				duration = this.player.length();
		}
		return duration;
	}
	
	public long size()
	{
		long size = 0;
		if (isPlay)
		{
			if (this.player != null)
				size = this.player.size();
		}
		return size;
	}

	/**
	 * Deletes the stream's read file if it exists. An exception raised during the delete is logged
	 * rather than thrown.
	 */
	public void clear()
	{
		File f = getStreamFileForRead();
		if (f!=null && f.exists())
		{
			try
			{
				f.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.valueOf("", 104 - 12) + e.toString());
			}
		}
	}
	
	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}
	
	abstract public void trim();
	abstract public void publish();

	/**
	 * Computes four flags from the client's access strings, indexed as the inline comment lists;
	 * the client must be non-null. Each string is tested the same way. When it matches the first
	 * test the right is granted outright. Otherwise it is split on a separator, and the right is
	 * granted only if some trimmed, non-blank entry is a prefix of streamName. For instance,
	 * entries live and vod grant any stream name starting with either.
	 */
	public boolean[] getAccess(IClient client, String streamName)
	{
		boolean[] accessArray = new boolean[4]; // 0=access, 1=write, 2=audiosamples, 3=videosamples
		
		/*
			Get the values fom the client
		*/
		String readAccess = client.getStreamReadAccess();
		String writeAccess = client.getStreamWriteAccess();
		
		String audioSampleAccess = client.getStreamAudioSampleAccess();
		String videoSampleAccess = client.getStreamVideoSampleAccess();
		
		/*
			Check Read Access
		*/
		
		if (readAccess.equals("") == true)
		{
			accessArray[0] = true;
		}
		else if (readAccess.equals("") == false)
		{
			accessArray[0] = false;
		
			String a[] = readAccess.split(Base64.valueOf("", 57 * 35));
			
			for(int i=0;i<a.length;i++)
			{
				String vhostWildcard = a[i].trim();
				if (vhostWildcard.length()>0 && streamName.startsWith(vhostWildcard))
				{
					accessArray[0] = true;
					break;
				}
			}
		}
		else
		{
			accessArray[0] = false;
		}
		
		/*
			Check Write Access
		*/
		
		if (writeAccess.equals("") == true)
		{
			accessArray[1] = true;
		}
		else if (writeAccess.equals("") == false)
		{
			accessArray[1] = false;
		
			String a[] = writeAccess.split(FileChunk.copyValueOf(593 / 144, ""));
			
			for(int i=0;i<a.length;i++)
			{
				String vhostWildcard = a[i].trim();
				if (vhostWildcard.length()>0 && streamName.startsWith(vhostWildcard))
				{
					accessArray[1] = true;
					break;
				}
			}
		}
		else
		{
			accessArray[1] = false;
		}
		
		/*
			Check Audio Sample Access
		*/
		
		if (audioSampleAccess.equals("") == true)
		{
			accessArray[2] = true;
		}
		else if (audioSampleAccess.equals("") == false)
		{
			accessArray[2] = false;
		
			String a[] = audioSampleAccess.split(Base64.valueOf("", 30 + 15));
			
			for(int i=0;i<a.length;i++)
			{
				String vhostWildcard = a[i].trim();
				if (vhostWildcard.length()>0 && streamName.startsWith(vhostWildcard))
				{
					accessArray[2] = true;
					break;
				}
			}
		}
		else
		{
			accessArray[2] = false;
		}
		
		/*
			Check Video Sample Access
		*/

		swh: switch ((int) (0))
		{
		default:
			if (videoSampleAccess.equals("") == true)
			{
				accessArray[3] = true;
			}
			else if (videoSampleAccess.equals("") == false)
			{
				accessArray[3] = false;

				String a[] = videoSampleAccess.split(FileChunk.copyValueOf(74 - 8, ""));

				for (int i = 0; i < a.length; i++)
				{
					String vhostWildcard = a[i].trim();
					if (vhostWildcard.length() > 0 && streamName.startsWith(vhostWildcard))
					{
						accessArray[3] = true;
						break swh;
					}
				}
			}
			else
			{
				accessArray[3] = false;
			}
		}
		
		return accessArray;
        }

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}
	
	public int getHeaderSize()
	{
		return headerSize;
	}
	
	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}	
	
	public AMFPacket getAudioCodecConfigPacket(long timeCode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timeCode, AMFPacket amfPacket)	
	{
	}
	
	public AMFPacket getVideoCodecConfigPacket(long timeCode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timeCode, AMFPacket amfPacket)	
	{
	}
	
	public RTPStream getRTPStream()
	{
		return rtpStream;
	}
	
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}	
	
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public void flush()
	{
		
	}
	
	public String getLiveStreamPacketizerList() 
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList) 
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}
	
	public String getLiveStreamTranscoderList() 
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList) 
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return null;
	}
	
	/**
	 * The client id followed by src, or src alone when no client is attached.
	 */
	public String getUniqueStreamIdStr()
	{
		if (client != null)
			return client.getClientId() + "" + src;
		return src + "";
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Stores both names and, if a player is attached, forwards them to it. With no player only the
	 * fields change.
	 */
	public void initLiveStreamRepeating(final String liveStreamPacketizer, final String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		
		if (player != null)
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}

	/**
	 * Defaults for this class: codec ids report -1, the setters ignore their value, and
	 * isPublishStreamReady always reports ready. Overriding classes supply real behaviour.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}
	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
		
	}
	public int getPublishAudioCodecId()
	{
		return -1;
	}
	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
		
	}
	
	public boolean isPublishStreamReady(boolean isRecord, boolean isAppend)
	{
		return true;
	}

	/**
	 * Prefixes the name with the application instance's context string when an instance exists;
	 * the parent must be set.
	 */
	public String getContextStr()
	{
		String contextStr = getName();
		
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			contextStr = appInstance.getContextStr() + "" + contextStr;
		
		return contextStr;
	}
	
	public boolean isMediaCasterPlay()
	{
		return this.isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}
	
	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}	
	
	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}
	
	/**
	 * Same pattern as initLiveStreamRepeating: the names are stored and passed on only when a DVR
	 * player is set.
	 */
	public void initDvrRepeating(final String liveStreamDvrRecorder, final String liveStreamDvrRepeater)
	{
		this.dvrRecorder = liveStreamDvrRecorder;
		this.dvrRepeater = liveStreamDvrRepeater;
		
		if (dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(liveStreamDvrRecorder, liveStreamDvrRepeater);
	}
	
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	/**
	 * getDvrRecorder and getLiveStreamDvr perform the same locked lookup. Both return null when
	 * the map has not been created or holds no entry for the name.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String dvrName)
	{
		ILiveStreamDvrRecorder recorder = null;

		synchronized(dvrLock)
		{
			if (dvrMap != null)
				recorder = dvrMap.get(dvrName);
		}
		
		return recorder;
	}	
	
	private final void initDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}
	
	/**
	 * Returns a new map copied under the lock, so callers can iterate it while other threads add
	 * or remove recorders. getLiveStreamTranscoders gives the same guarantee.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> dvrs = new HashMap<String, ILiveStreamDvrRecorder>();
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvrs.putAll(dvrMap);
		}
		return dvrs;
	}
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String dvrId)
	{
		ILiveStreamDvrRecorder dvr = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvr = dvrMap.get(dvrId);
		}
		return dvr;
	}

	public ILiveStreamDvrRecorder removeDvrRecorder(String recorderName)
	{
		ILiveStreamDvrRecorder recorder = null;

		synchronized(dvrLock)
		{
			if (dvrMap != null)
				recorder = dvrMap.remove(recorderName);
		}
		
		return recorder;
	}	
	
	/**
	 * Creates the map on first use inside the lock. Putting under an existing id replaces the
	 * previous recorder.
	 */
	public void putDvrRecorder(String dvrId, ILiveStreamDvrRecorder dvr)
	{
		synchronized(dvrLock)
		{
			initDvrMap();
			
			dvrMap.put(dvrId, dvr);
		}
	}	
	
	final private void initTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}
	
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> transcoders = new HashMap<String, ILiveStreamTranscoder>();
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoders.putAll(transcoderMap);
		}
		return transcoders;
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder(String transcoderId)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.get(transcoderId);
		}
		return transcoder;
	}

	public ILiveStreamTranscoder removeLiveStreamTranscoder(String transcoderId)
	{
		ILiveStreamTranscoder transcoder = null;

		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.remove(transcoderId);
		}
		
		return transcoder;
	}	
	
	/**
	 * Same lazy creation and replacement as putDvrRecorder, under the transcoder lock.
	 */
	public void putLiveStreamTranscoder(String transcoderId, ILiveStreamTranscoder transcoder)
	{
		synchronized(transcoderLock)
		{
			initTranscoderMap();
			
			transcoderMap.put(transcoderId, transcoder);
		}
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}
	
	public long getTss()
	{
		return tss;
	}
	
	public void setTss(long tss)
	{
		this.tss = tss;
	}
}
