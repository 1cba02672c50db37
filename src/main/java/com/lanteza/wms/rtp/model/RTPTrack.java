/*
 * Holds one media track of an RTP stream: the track's type, key/value attributes, codec
 * configuration and transport settings, and it moves packets between the network and the owning
 * RTPStream. setup parses a client transport string into output ports, TTL and interleave mode. In
 * publish mode it then creates a depacketizer; in play mode it tries to match the stream's preset
 * destination. bind then opens UDP ports for RTP and RTCP unless the track is interleaved or
 * destination-matched, and unbind shuts those ports down and releases the inbound port numbers to
 * the RTPContext. Outgoing packets go either over a supplied OutputStream with a four-byte '$'
 * header or as UDP to a cached out address, and incoming packets reach the depacketizer through
 * the two inner handler classes.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";
	
	/**
	 * Initial value of samplesPerFrame; setSamplesPerFrame can replace it per track.
	 */
	public static final int SAMPLES_PERFRAME = 1024;
	/**
	 * RTP payload type numbers that can be stored in rtpMapType, whose own default of -1 matches
	 * none of them.
	 */
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;

	/**
	 * The constructor always replaces this initial value with the given id.
	 */
	private String trackId = FileChunk.copyValueOf(29 + 75,"");
	private RTPStream stream = null;
	/**
	 * Attribute strings keyed by name, filled through addTrackInfo and read by the codec and
	 * connection-data extraction below; every access holds the stream lock.
	 */
	private Map<String, String> trackInfo = new HashMap<String, String>();
	
	// 0: stream track, 8: audio, 9: video
	private int trackType = 0;
	/**
	 * A value of zero or less counts as unknown, and the matching getter then tries to parse it
	 * lazily from codecConfig.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	/**
	 * Both handlers are built once per track and keep a reference back to it. bind registers them
	 * on the UDP ports, and attachToWMSSession registers them as interleave handlers on the RTSP
	 * session.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	/**
	 * Created in setup for publish mode from dePacketizerName, which announce resolves through the
	 * RTPContext when it is still null.
	 */
	private IRTPDePacketizer dePacketizer = null;
	private String dePacketizerName = null;
	private int timescale = 0;
	private int channelCount = 0;
	private String sampleType = "";
	private String announceData = "";
	/**
	 * When true, packets travel over the caller's OutputStream, and rtpOutPortNum and
	 * rtcpOutPortNum act as channel numbers instead of UDP ports.
	 */
	private boolean interleaved = false;
	/**
	 * Set together with interleaved when setup takes the channel pair from the stream's
	 * auto-allocated base instead of from the transport string.
	 */
	private boolean autoAllocatedInterleave = false;

	/**
	 * sps and ppsList are derived from codecConfig: setCodecConfig splits AVCC data into them, and
	 * extractCodecConfigFromTrackInfo fills them from attribute text.
	 */
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> ppsList = null;

	private int samplesPerFrame = SAMPLES_PERFRAME;
	private boolean waitForFirstEnd = true;
	
	/**
	 * A null here makes getHost and getOutHost fall back to the owning stream's value.
	 */
	private String host = null;
	private String outHost = null;

	/**
	 * Replaced in the constructor by the next value from the SSRC generator singleton.
	 */
	private long ssrc = 0;
	private int maxPacketSize = 1438;
	private int rtpMapType = -1;
	private int bitrate = -1;
	
	/**
	 * True means the next send failure on that channel is logged. Each send path clears its flag
	 * after one failure, and bind sets both back to true, so a failing connection logs at most
	 * once per bind.
	 */
	private boolean rtpSendErrorLogged = true;
	private boolean rtcpSendErrorLogged = true;
	/**
	 * RTPPort objects exist only after bind in the non-interleaved, non-matched case. unbind shuts
	 * them down and nulls them.
	 */
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	/**
	 * A value of -1 means unset. Out numbers come from the transport string or from
	 * auto-allocation. In numbers come from the RTPContext port pair pool or from setters.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	/**
	 * Defaults applied to the ports at bind time. Connection data or a ttl transport parameter can
	 * overwrite them.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	
	/**
	 * setup clears this when the transport names only one port or channel. Without it, bind
	 * creates no RTCP port and the transport reply omits the second number.
	 */
	private boolean rtcpEnabled = true;

	/**
	 * bind pushes this value to the packetizer. setup can change it for MPEG-TS output according
	 * to the transport mode prefix.
	 */
	private boolean rtpWrapped = true;
	
	/**
	 * Set by setup when the stream's preset destination agrees with the requested multicast
	 * choice. While true, bind opens no ports, and getTransportStr reports the preset destination
	 * instead of local ports.
	 */
	private boolean destinationMatched = false;
	
	private String rtspSetupURL = null;
	
	/**
	 * Built once on first send and then cached. Later changes to the out port numbers or host do
	 * not change an address that is already built.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	
	private IRTPPacketizer rtpPacketizer = null;

	/**
	 * Every new track draws its own SSRC at construction; setSSRC can replace it afterwards.
	 */
	public RTPTrack(String id)
	{
		this.trackId = id;
		
		ssrc= RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}
	
	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String id)
	{
		this.trackId = id;
	}

	public RTPStream getStream()
	{
		return stream;
	}

	/**
	 * Must run before any accessor that locks on stream.getStreamLock(), because those accessors
	 * dereference stream first.
	 */
	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Uses the track's own value when set, otherwise asks the stream. A track without a stream and
	 * without its own value throws here.
	 */
	public String getOutHost()
	{
		return this.outHost == null ? stream.getOutHost() : this.outHost;
	}
	
	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	public String getHost()
	{
		return this.host == null ? stream.getHost() : this.host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	/**
	 * Track type codes follow the field comment: 0 for a stream track, 8 for audio, 9 for video.
	 */
	public boolean isStreamTrack()
	{
		synchronized(stream.getStreamLock())
		{
			return this.trackType == 0;
		}
	}

	public boolean isAudio()
	{
		synchronized(stream.getStreamLock())	
		{
			return this.trackType == 8;
		}
	}
	
	public boolean isVideo()
	{
		synchronized(stream.getStreamLock())
		{
			return this.trackType == 9;
		}
	}

	public int getTrackType()
	{
		synchronized(stream.getStreamLock())
		{
			return this.trackType;
		}
	}

	public void setTrackType(int type)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackType = type;
		}
	}

	/**
	 * Returns a copy built under the lock, so callers can iterate it while other threads add
	 * entries.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> results = new ArrayList<String>();
		
		synchronized(stream.getStreamLock())
		{
			results.addAll(trackInfo.keySet());
		}
		
		return results;	
	}

	public void addTrackInfo(String key, String value)
	{
		synchronized(stream.getStreamLock())
		{
			trackInfo.put(key, value);
		}
	}

	public String getTrackInfo(String key)
	{
		String result = null;
		synchronized(stream.getStreamLock())
		{
			result = this.trackInfo.get(key);
		}
		return result;
	}

	
	/**
	 * Returns -1 when the stream has no media stream yet. updateVideoDimensions passes this id to
	 * the codec config parser.
	 */
	public int getVideoCodecId()
	{
		int videoCodecId = -1;
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			videoCodecId = mediaStream.getPublishVideoCodecId();
		return videoCodecId;
	}
	
	public int getAudioCodecId()
	{
		int audioCodecId = -1;
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			audioCodecId = mediaStream.getPublishAudioCodecId();
		return audioCodecId;
	}
	
	/**
	 * Only video tracks with a codec config are parsed. When the parser returns null, all four
	 * dimensions keep their old values. The dimension getters call this while already holding the
	 * stream lock, and Java monitors are reentrant, so the nested synchronized does not block.
	 */
	private final void updateVideoDimensions()
	{
		if (isVideo() && codecConfig != null)
		{
			int videoCodecId = getVideoCodecId();
			ICodecConfigInfoVideo dimensions = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfig);
			if (dimensions != null)
			{
				synchronized(stream.getStreamLock())
				{
					this.frameWidth = dimensions.getFrameWidth();
					this.frameHeight = dimensions.getFrameHeight();
					this.displayWidth = dimensions.getDisplayWidth();
					this.displayHeight = dimensions.getDisplayHeight();
				}
			}
		}
	}
	
	/**
	 * Parses lazily when no display width is known and falls back to the frame width. For example,
	 * if parsing yields display 0 and frame 1280, this returns 1280.
	 */
	public int getDisplayWidth()
	{
		synchronized(stream.getStreamLock())
		{
			if (displayWidth <= 0)
				updateVideoDimensions();

			return displayWidth > 0 ? displayWidth : frameWidth;
		}
	}
	
	/**
	 * Returns 0 or less when the track is not video, has no codec config, or parsing fails.
	 */
	public int getFrameWidth()
	{
		synchronized(stream.getStreamLock())
		{
			if (frameWidth <= 0)
				updateVideoDimensions();

			return frameWidth;
		}
	}

	public void setFrameWidth(int frameWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}

	public void setDisplayWidth(int displayWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}
	}
	
	/**
	 * Same lazy parse and frame fallback as getDisplayWidth, applied to the height.
	 */
	public int getDisplayHeight()
	{
		synchronized(stream.getStreamLock())
		{
			if (displayHeight <= 0)
				updateVideoDimensions();

			return displayHeight > 0 ? displayHeight : frameHeight;
		}
	}

	public int getFrameHeight()
	{
		synchronized(stream.getStreamLock())
		{
			if (frameHeight <= 0)
				updateVideoDimensions();

			return frameHeight;
		}
	}

	public void setDisplayHeight(int displayHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}
	}

	public void setFrameHeight(int frameHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}

	public boolean isCodecConfig()
	{
		synchronized(stream.getStreamLock())
		{
			return codecConfig != null;
		}
	}
	
	public byte[] getSPS()
	{
		synchronized(stream.getStreamLock())
		{
			return this.sps;
		}
	}

	public List<byte[]> getPPS()
	{
		synchronized(stream.getStreamLock())
		{
			return this.ppsList;
		}
	}
	
	public byte[] getCodecConfig()
	{
		synchronized(stream.getStreamLock())
		{
			return this.codecConfig;
		}
	}

	/**
	 * sps and ppsList are cleared before parsing, so a null config or a failed AVCC split leaves
	 * both null rather than holding values from an older config. The split runs for any non-null
	 * config, whatever the track type.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized(stream.getStreamLock())
		{
			this.codecConfig = codecConfig; 
			ppsList = null;
			sps = null;
			if (this.codecConfig != null)
			{
				// codecConfig is in AVCC format.
				H264CodecConfigParts parts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if (parts != null)
				{
					this.ppsList = parts.ppss;
					this.sps = parts.sps;
				}
			}
		}
	}
	
	/**
	 * Hex-decodes one trackInfo entry. Returns null when that entry is absent.
	 */
	public byte[] getConfigBytes()
	{
		byte[] configBytes = null;
		String configStr = getTrackInfo(Base64.valueOf("",1444 / 221));
		if (configStr != null)
		{
			configBytes = BufferUtils.decodeHexString(configStr);
		}
		
		return configBytes;
	}
	
	/**
	 * Returns null in three cases: the stream asks to ignore the profile-level id, the entry is
	 * missing, or hex decoding throws.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] profileLevelIdBytes = null;
		String profileLevelIdStr = getTrackInfo(FileChunk.copyValueOf(5*33,""));

		RTPStream stream = getStream();
		boolean rtpIgnoreProfilevelId = stream == null ? false : stream.isRTPIgnoreProfileLevelId();
		
		if (!rtpIgnoreProfilevelId && profileLevelIdStr != null)
		{
			try
			{
				profileLevelIdBytes = BufferUtils.decodeHexString(profileLevelIdStr.replace("", "").replace("", ""));
			}
			catch(Exception e)
			{
				profileLevelIdBytes = null;
			}
		}
		
		return profileLevelIdBytes;
	}


	/**
	 * For video, builds an H.264 codec config from parameter sets in the attributes. For audio,
	 * decodes a config string. In both cases it also takes host, TTL and address count from
	 * connection data. The fields are assigned directly, bypassing setCodecConfig and its lock, so
	 * no AVCC split is repeated.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] extractedCodecConfig = null;
		byte[] sps = null;
		ArrayList<byte[]> ppsList = null;

		if(isVideo())
		{
			if (extractedCodecConfig == null)
			{
				
				String sprops = getTrackInfo(FileChunk.copyValueOf(531,""));
				if (sprops != null)
				{
					// Each item is a Base64 parameter set, and blank items are skipped.
					String items[] = sprops.split(FileChunk.copyValueOf(37 * 35,""));
					
					int foundPPSCount = 0;
					for (int i = 0; i < items.length; i++)
					{
						String item = items[i].trim();
						if (item.length() > 0)
						{
							byte[] itemBuffer = Base64.decode(item.trim());
							if (itemBuffer != null)
							{
								// The low five bits of the first byte give the NAL unit type. For
								// example, 0x67 & 0x1F = 7 marks an SPS, and 0x68 & 0x1F = 8 marks
								// a PPS. A later SPS replaces an earlier one, while every PPS is
								// kept in order.
								int naluType = itemBuffer[0] & 0x1F;
								switch(naluType)
								{
								case 8:
								{
									if (ppsList == null)
										ppsList = new ArrayList<byte[]>();
									ppsList.add(itemBuffer);
									foundPPSCount++;
									break;
								}
								case 7:
								{
									sps = itemBuffer;
									break;
								}
								}
							}
						}
					}
					
					// A config is built only when both an SPS and at least one PPS were found. If
					// formatting throws, the failure is logged and extractedCodecConfig stays
					// null.
					if (sps != null && foundPPSCount > 0)
					{
						// build codecconfig from sps and pps
						try
						{
							extractedCodecConfig = RTPUtils.formatH264CodecConfig(sps, ppsList, getProfileLevelIdBytes());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.valueOf("",57*41)+e.toString());
						}
					
					}
					else
					{
						// Each missing piece gets its own warning, so the log shows whether the
						// SPS, the PPS, or both were absent.
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.valueOf("",69+96));
						if (ppsList == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.copyValueOf(59+49,""));
						else if (ppsList.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.valueOf("",53+19));
					}
				
				}
			}
		}
		else if (isAudio())
		{
			// When the mode entry matches, the config is read as Base64.
			String mode = getTrackInfo(FileChunk.copyValueOf(1267 / 251,""));
			if (mode != null && mode.equalsIgnoreCase(FileChunk.copyValueOf(90 - 68,"")))
			{
				String configStr = getTrackInfo(FileChunk.copyValueOf(21 + 52,""));
				if (configStr != null)
					extractedCodecConfig = Base64.decode(configStr);
			}
			
			// A second entry, when present, is hex-decoded and overrides the Base64 result.
			String configStr = getTrackInfo(FileChunk.copyValueOf(59+44,""));
			if (configStr != null)
				extractedCodecConfig = BufferUtils.decodeHexString(configStr);
			
		}
		
		// A previous codecConfig survives when nothing could be extracted.
		if (extractedCodecConfig != null)
			this.codecConfig = extractedCodecConfig;
		
		// For video, sps and ppsList are always replaced, even by null, unlike codecConfig.
		if (isVideo())
		{
			this.sps = sps;
			this.ppsList = ppsList;
		}

		
		// get multicast information
		String connectionData = getTrackInfo(Base64.valueOf("",47 - -16));
		if (connectionData == null)
			connectionData = getStream().getStreamInfo(Base64.valueOf("",78+7));
		
		if (connectionData != null)
		{
			String items[] = connectionData.split(FileChunk.copyValueOf(80-112,""));
			// The third field holds the address. It can carry further parts, used below as TTL and
			// address count.
			if (items.length >= 3)
			{
				String host = items[2];
				if (host.indexOf("") >= 0)
				{
					String parts[] = host.split("");
					if (parts.length > 0)
						this.host = parts[0];
					
					if (parts.length > 1)
					{
						int ttl = -1;
						try
						{
							// An unparsable TTL stays -1 and is ignored, so the default 63
							// remains. Any parsed value of 0 or more is applied to both RTP and
							// RTCP.
							ttl = Integer.parseInt(parts[1]);
						}
						catch(Exception e) {}
						if (ttl >= 0)
						{
							rtpTTL = ttl;
							rtcpTTL = ttl;
						}
					}
					
					if (parts.length > 2)
					{
						int addressCount = -1;
						try
						{
							addressCount = Integer.parseInt(parts[2]);
						}
						catch(Exception e) {}
						
						// An address count is applied only when it parses to 0 or more, and always
						// to both channels.
						if (addressCount >= 0)
						{
							rtpAddressCount = addressCount;
							rtcpAddressCount = addressCount;
						}
					}
					
				}
				else
				{
					this.host = host;
				}
			}
			
		}
	}
	
	/**
	 * Locks the track itself, not the stream lock used by most other accessors.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}
	
	public IVHost getVHost()
	{
		return stream.getVHost();
	}
	
	public RTPContext getRTPContext()
	{
		return this.stream.getVHost().getRTPContext();
	}
		
	/**
	 * Opens the UDP ports only when the track is neither interleaved nor destination-matched.
	 * Either way, it updates the packetizer's wrapping and re-arms the one-time send-error
	 * logging.
	 */
	public void bind()
	{
		IRTPPacketizer rtpPacketizer = getRTPPacketizer();
		if (rtpPacketizer != null)
			rtpPacketizer.setRTPWrapped(rtpWrapped);
		
		if (!destinationMatched && !interleaved)
		{
			String inHost = resolveBindAddress();
			
			String outHost = this.getOutHost();
			if (outHost == null)
				outHost = this.getRTPStream().getOutHost();
			
			// Publish mode judges multicast by the inbound bind address, and play mode by the
			// outbound host.
			boolean isMulticast = false;
			if (getRTPStream().isModePublish())
			{
				isMulticast = NetworkUtils.isAddressMulticast(inHost);
			}
			else
			{
				isMulticast = NetworkUtils.isAddressMulticast(outHost);
			}

			if(!isMulticast)
			{
				// Unicast tracks without an inbound port draw a pair from the context, with RTCP
				// always on the next number. Multicast tracks keep whatever inbound ports they
				// already have.
				if (this.rtpInPortNum < 0)
				{
					// get a port
					this.rtpInPortNum = getRTPContext().acquireUDPPortPair();
					this.rtcpInPortNum = this.rtpInPortNum + 1;
				}
			}
		
			// bind ports: 1 for publish, 2 for play
			int bindType = getRTPStream().isModePublish() ? 1 : 2;

			// Ports that already exist are reused and only reconfigured and rebound, so repeated
			// bind calls do not create new sockets here.
			if (rtpPort == null)
			{
				this.rtpPort = new RTPPort(inHost, this.rtpInPortNum, outHost, this.rtpOutPortNum, isMulticast);
				rtpPort.setTrack(this);
			}
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(bindType);
			}
			
			// Without RTCP, no RTCP port is created or bound.
			if(isRTCP())
			{
				if (rtcpPort == null)
				{
					this.rtcpPort = new RTPPort(inHost, this.rtcpInPortNum, outHost, this.rtcpOutPortNum, isMulticast);
					rtcpPort.setTrack(this);
				}
				if (this.rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(bindType);
				}
			}
		
		}
		
		this.rtpSendErrorLogged = true;
		this.rtcpSendErrorLogged = true;
	}
	
	/**
	 * Safe to call more than once. After the first call the ports are null and the inbound numbers
	 * are -1, so nothing further is released.
	 */
	public void unbind()
	{
		if (rtpPort != null)
			rtpPort.shutdown();
		rtpPort = null;
		
		if (rtcpPort != null)
			rtcpPort.shutdown();
		rtcpPort = null;
		
		if (rtpInPortNum > 0)
		{
			RTPContext rtpContext = this.getRTPContext();
			// An even RTP port with RTCP directly above it is released as one pair. For example,
			// 6970 and 6971 produce one call with 6970, while 6971 and 6972 produce calls for both
			// numbers.
			if (rtpInPortNum %2 == 0 && rtpInPortNum + 1 == rtcpInPortNum)
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			}
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}

		this.rtpInPortNum = -1;
		this.rtcpInPortNum = -1;
	}
	
	/**
	 * Ports are released before the depacketizer shuts down. The depacketizer reference is then
	 * cleared, so incoming packets still in flight are no longer passed on.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		unbind();
		
		if (dePacketizer != null)
			dePacketizer.shutdown(this);
		dePacketizer = null;
	}
	
	/**
	 * Unicast RTSP tracks bind to the stream's RTSP bind IP. Multicast or non-RTSP tracks bind to
	 * the track's host, which may be the stream's host.
	 */
	private final String resolveBindAddress()
	{		
		String inAddress = null;
		boolean isMulticast = false;
		String host = getHost();
		if (host != null && host.length() > 0)
		{
			isMulticast = NetworkUtils.isAddressMulticast(host);
		}

		if (!isMulticast && stream.isRTSP())
			inAddress = stream.getRTSPBindIpAddress();
		else
			inAddress = this.getHost();
		

		return inAddress;
	}

	/**
	 * Acquires a pair only when both inbound numbers are 0 or less. setup sets them to 0 to force
	 * a fresh pair, and numbers already set from elsewhere are kept.
	 */
	public void addPorts()
	{
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			rtpInPortNum = getRTPContext().acquireUDPPortPair();
			rtcpInPortNum = rtpInPortNum + 1;
		}
		
	}
	
	public void setRTPInPortNum(int portNum)
	{
		this.rtpInPortNum = portNum;
	}
	
	public void setRTCPInPortNum(int portNum)
	{
		this.rtcpInPortNum = portNum;
	}
	
	public int getRTPInPortNum()
	{
		return this.rtpInPortNum;
	}

	public int getRTCPInPortNum()
	{
		return this.rtcpInPortNum;
	}
	
	public RTPPort getRTPPort()
	{
		return this.rtpPort;
	}
	
	public RTPPort getRTCPPort()
	{
		return this.rtcpPort;
	}

	/**
	 * The out numbers act as the RTP and RTCP channel ids on the session. Non-interleaved tracks
	 * register nothing.
	 */
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		if (interleaved)
		{
			rtmpSessionInfo.addRTPInterleaveHandler(rtpOutPortNum,rtpMessageHandler);
			rtmpSessionInfo.addRTPInterleaveHandler(rtcpOutPortNum,rtcpMessageHandler);
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		rtmpSessionInfo.clearRTPInterleaveHandler();
	}
	
	/**
	 * With autoStart, ports are not bound here, so binding is left to another path.
	 */
	public void record(RTPRequestStatus requestStatus, boolean autoStart)
	{
		if (!autoStart)
			bind();
	}

	public void play(RTPRequestStatus requestStatus, boolean autoStart)
	{
		if (!autoStart)
			bind();
	}

	/**
	 * Nothing to do per track, and the ports stay bound.
	 */
	public void pause(RTPRequestStatus requestStatus)
	{
	}

	public int getTimescale()
	{
		synchronized(stream.getStreamLock())
		{
			return this.timescale;
		}
	}

	public void setTimescale(int timescale)
	{
		synchronized(stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}

	public int getChannelCount()
	{
		synchronized(stream.getStreamLock())
		{
			return this.channelCount;
		}
	}
	
	public void setChannelCount(int channelCount)
	{
		synchronized(stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}

	public String getSampleType()
	{
		synchronized(stream.getStreamLock())
		{
			return sampleType;
		}
	}

	public void setSampleType(String sampleType)
	{
		synchronized(stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}
	
	public RTPStream getRTPStream()
	{
		return this.stream;
	}
	
	/**
	 * Drops the port references without shutting them down, unlike unbind.
	 */
	public void clearPorts()
	{
		synchronized(stream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}
	
	/**
	 * Parses the transport header, then prepares the track for its direction. Publish mode gets a
	 * depacketizer. Play mode gets destination matching, MPEG-TS wrapping and possible
	 * auto-interleave. Finally, local ports are reserved unless the track is matched or
	 * interleaved.
	 */
	public void setup(RTPRequestStatus requestStatus, String transport)
	{
		try
		{
			boolean isPickMulticast = false;
			String transportMode = null;
			
			if (transport != null)
			{
				// The stream's best match is split into parameters. The first non-blank part is
				// kept as the transport mode, and each part is recognized by its prefix.
				String bestTransport = getRTPStream().transportFindBestMatch(transport);
				String transportParts[] = bestTransport.split(Base64.valueOf("",359/97));
				for (int i = 0; i < transportParts.length; i++)
				{
					String mode = transportParts[i].trim();
					if (mode.length() > 0)
					{
						if (i == 0)
							transportMode = mode;
						if (mode.startsWith(Base64.valueOf("",-43-41)))
						{
							isPickMulticast = true;
						}
						else if (mode.startsWith(Base64.valueOf("",-51-45)))
						{
							isPickMulticast = false;
						}
						else if (mode.startsWith(FileChunk.copyValueOf(1521/240,"")))
						{
							
							// remove extra params
							int pos = mode.indexOf("");
							if (pos >= 0)
								mode = mode.substring(0, pos);
							
							pos = mode.indexOf("");
							if (pos < 0)
								pos = mode.indexOf("");
							
							if (pos >= 0)
							{
								// Two numbers set the RTP and RTCP out ports. A single number sets
								// only RTP and disables RTCP. A parse failure keeps the previous
								// values.
								String portArray[] = mode.substring(pos + 1).split(FileChunk.copyValueOf(1021/155,""));
								
								if (portArray.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portArray[0]);
										rtcpOutPortNum = Integer.parseInt(portArray[1]);
									}
									catch(Exception e) {}
								}
								else if(portArray.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portArray[0]);
										setRTCP(false);
									}
									catch(Exception e) {}
								}
							}
						}
						else if (mode.startsWith(Base64.valueOf("",-25-(-37))))
						{
							int pos = mode.indexOf("");
							if (pos >= 0)
							{
								String ttlStr = mode.substring(pos + 1);
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(ttlStr);
								}
								catch(Exception e) {}
								
								// Only a positive TTL is applied here, whereas connection data
								// also accepts 0.
								if (ttl > 0)
								{
									this.rtpTTL = ttl;
									this.rtcpTTL = ttl;
								}
							}
						}
						else if (mode.startsWith(Base64.valueOf("",783/222)))
						{
							// interleaved is set as soon as the parameter appears, even when no
							// channel numbers follow it.
							interleaved = true;
							
							int pos = mode.indexOf("");
							if (pos < 0)
								pos = mode.indexOf("");

							if (pos >= 0)
							{
								String portArray[] = mode.substring(pos + 1).split(Base64.valueOf("",33*55));
								
								if (portArray.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portArray[0]);
										rtcpOutPortNum = Integer.parseInt(portArray[1]);
									}
									catch(Exception e) {}
								}
								else if (portArray.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portArray[0]);
										setRTCP(false);
									}
									catch(Exception e) {}
								}
							}
							
						}
					}
				}
			}
			
			RTPContext rtpContext = getRTPStream().getRTPContext();
		
		
			try
			{
			
				synchronized(stream.getStreamLock())
				{
					if (getRTPStream().isModePublish())
					{
						// The depacketizer is looked up by the name that announce resolved. When
						// the name is unknown, only a warning is logged and dePacketizer keeps its
						// previous value.
						RTPDePacketizerItem currentDepacketizer = rtpContext.getDePacketizerList().getDePacketizerItem(this.dePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						if (currentDepacketizer != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, currentDepacketizer, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.valueOf("",1658/240)+getSampleType()+"");
						
						if (dePacketizer != null)
						{
							dePacketizer.startup(this);
						}
					}
					else
					{
						if (transportMode != null)
						{
							RTPStream rtpStream = getRTPStream();
							RTPDestination rtpDestination = rtpStream.getRTPDestination();
							if (rtpDestination != null)
							{
								// Matching only compares the multicast choice. A mismatch removes
								// the preset destination from the stream, so later tracks cannot
								// match it either.
								if (isPickMulticast == rtpDestination.isMulticast())
								{
									destinationMatched = true;
									if (rtpDestination.isMulticast())
									{
										getRTPPort().setTTL(rtpDestination.getTTL());
										getRTCPPort().setTTL(rtpDestination.getTTL());
									}
								}
								else
								{
									rtpStream.setRTPDestination(null);
								}
							}
							
							if (!destinationMatched)
							{
								// For MPEG-TS output the transport mode prefix selects between raw
								// and RTP-wrapped packets. Other prefixes leave rtpWrapped
								// unchanged.
								if (rtpStream.isMPEGTSOut())
								{
									if (transportMode.startsWith(Base64.valueOf("",86-5)))
										rtpWrapped = false;
									else if (transportMode.startsWith(FileChunk.copyValueOf(53*5,"")))
										rtpWrapped = true;
								}
								
								// A mode ending in the matching suffix switches an unmatched,
								// non-interleaved track to interleave on the stream's
								// auto-allocated base, using base and base+1 as channels.
								if (transportMode.endsWith(Base64.valueOf("",449/92)))
								{
									if (!interleaved)
									{
										int basePort = getRTPStream().getAutoAllocateInterleavePorts();
										interleaved = true;
										autoAllocatedInterleave = true;
										rtpOutPortNum = basePort;
										rtcpOutPortNum = rtpOutPortNum + 1;
									}
								}
							}
						}
					}
				
					if(!destinationMatched && !interleaved)
					{
						// bind to self
						
						boolean isMulticast = false;
						String host = getHost();
						if (host != null && host.length() > 0)
						{
							isMulticast = NetworkUtils.isAddressMulticast(host);
						}
				
						// Unicast RTSP tracks drop any SDP-supplied inbound ports so that addPorts
						// draws a fresh pair, unless the stream insists on SDP ports.
						if (!isMulticast && stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts())
						{
							this.rtpInPortNum = 0;
							this.rtcpInPortNum = 0;
						}
				
						addPorts();
					
					}
				}
			
			}
			catch (Exception e) { }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("",582/109)+e.toString());
			e.printStackTrace();
		}
	}
	
	public String getAnnounceData()
	{
		return announceData;
	}
	
	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}

	public IRTPDePacketizer getRTPDePacketizer()
	{
		synchronized(stream.getStreamLock())
		{
			return dePacketizer;
		}
	}

	public String getRTPDePacketizerName()
	{
		synchronized(stream.getStreamLock())
		{
			return this.dePacketizerName;
		}
	}
	
	public void setRTPDePacketizerName(String depacketizerName)
	{
		this.dePacketizerName = depacketizerName;
	}

	/**
	 * Resolves the depacketizer name once. When the context finds none, the request is marked with
	 * status 461, and setup will later find no depacketizer for it.
	 */
	public void announce(RTPRequestStatus requestStatus)
	{
		try
		{
			if (this.dePacketizerName == null)
				this.dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
			
			if (this.dePacketizerName == null)
				RTSPStatics.setStatus(requestStatus, 461, FileChunk.copyValueOf(45 * 25,""));
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("",76+92)+e.toString());
		}
		
	}

	/**
	 * Appends destination, port or channel details and optionally the SSRC to the stream's best
	 * transport match, and logs the result at debug level.
	 */
	public String getTransportStr(String transport)
	{
		RTPStream rtpStream = getRTPStream();
		String bestMatch = rtpStream.transportFindBestMatch(transport);

		String ssrcStr = "";
		// Only stream mode 1 reports the SSRC, rendered as uppercase hexadecimal after a prefix.
		if (rtpStream.getMode() == 1)
		{
			
			ssrcStr = Long.toHexString(getSSRC());
			while (ssrcStr.length() < 8)
			{
				ssrcStr = ""+ssrcStr;
			}
				
			ssrcStr = ssrcStr.toUpperCase();
			ssrcStr = FileChunk.copyValueOf(-64 - (-31),"") + ssrcStr;
		}
		
		if (destinationMatched)
		{
			
			// requested destination
			RTPDestination rtpDestination = rtpStream.getRTPDestination();
			if (rtpDestination != null)
			{
				// A stream-level destination provides one host and port. Otherwise the video or
				// audio entry is chosen by this track's type. The ports reported are startPort and
				// startPort+1, for example 5000 and 5001.
				String host = rtpDestination.isStream() ? rtpDestination.getHost() : isVideo() ? rtpDestination.getVideoHost() : rtpDestination.getAudioHost();
				int startPort = rtpDestination.isStream() ? rtpDestination.getStreamPort() : isVideo() ? rtpDestination.getVideoPort() : rtpDestination.getAudioPort();
				
				bestMatch += Base64.valueOf("",43*17) + host + FileChunk.copyValueOf(17+17,"") + startPort + "" + (startPort + 1) + FileChunk.copyValueOf(425/114,"") + rtpDestination.getTTL() + ssrcStr;	
			}
		}
		else if (interleaved)
		{
			// The RTCP channel is reported only when RTCP is enabled.
			bestMatch += Base64.valueOf("",838/205) + rtpOutPortNum + (isRTCP() ? "" + rtcpOutPortNum : "") + ssrcStr;
		}
		else if (!interleaved)
		{
			// unicast
			String dstIPAddress = getStream().getRTSPConnectionIpAddress();
			if (dstIPAddress == null)
			{
				dstIPAddress = getHost();
			}
			else if (dstIPAddress.equals(FileChunk.copyValueOf(38-8,"")))
			{
				dstIPAddress = getHost();
			}
			
			bestMatch += FileChunk.copyValueOf(37*17,"") + dstIPAddress + Base64.valueOf("",817/202) + getRTPInPortNum() + (isRTCP() ? "" + getRTCPInPortNum() : "") + ssrcStr;
		}
		
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.copyValueOf(8-(-33),"")+bestMatch);
	
		return bestMatch;
	}
	
	public void setInterleaved(boolean interleaved)
	{
		synchronized(stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}
	
	public boolean isInterleaved()
	{
		synchronized(stream.getStreamLock())
		{
			return this.interleaved;
		}
	}
	
	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}
	
	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}
	
	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}
	
	public void checkSendMetadata(long currentTime)
	{
		stream.checkSendMetadata(currentTime, this);
	}
	
	public long getSSRC()
	{
		return ssrc;
	}
	
	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}
	
	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}
	
	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}
	
	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}
	
	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}
	
	public int getRTPMapType()
	{
		return rtpMapType;
	}
	
	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getBitrate()
	{
		return bitrate;
	}
	
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Uses the stream's out host, not the track's own outHost. Returns null while the out port is
	 * 0 or less, so later calls retry until a port is known.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		
		if (rtpOutAddress == null)
		{
			String rtpOutHost = getRTPStream().getOutHost();
			int rtpOutPortNum = getRTPOutPortNum();
			if (rtpOutPortNum > 0)
				rtpOutAddress = new InetSocketAddress(rtpOutHost, rtpOutPortNum);
		}
		return rtpOutAddress;
	}

	/**
	 * Same lazy, cached construction as getRTPOutAddress, for the RTCP port.
	 */
	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String rtcpOutHost = getRTPStream().getOutHost();
			int rtcpOutPortNum = getRTCPOutPortNum();
			if (rtcpOutPortNum > 0)
				rtcpOutAddress = new InetSocketAddress(rtcpOutHost,rtcpOutPortNum);
		}
		return rtcpOutAddress;
	}
	
	/**
	 * Interleaved frames start with '$', then the channel masked to seven bits, then the length in
	 * two bytes. For example, channel 130 is written as 130 & 0x7F = 2. In UDP mode the packet is
	 * dropped when no out address is known yet.
	 */
	public void sendRTPMessage(OutputStream out, byte[] outputBuffer, int offset, int length)
	{
		
		if (interleaved)
		{
			try
			{
				byte[] packetHeader = new byte[4];
				packetHeader[0] = '$';
				packetHeader[1] = (byte)(rtpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(length, packetHeader, 2, 2);
				out.write(packetHeader, 0, packetHeader.length);
				out.write(outputBuffer, offset, length);
			}
			catch(Exception e)
			{
				if (rtpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.copyValueOf(992/159,"")+e.toString());
				rtpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress rtpOutAddress = getRTPOutAddress();

			if (rtpOutAddress != null)
			{
				getRTPPort().sendResponse(outputBuffer, offset, length, rtpOutAddress);
			}
		}
		
		// Session and media counters grow by length after either branch, whatever the send
		// outcome.
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
		{
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1);
		}
	}
	
	/**
	 * Returns the bytes written on the interleaved path only, header included; for example, a
	 * 100-byte packet returns 104. The UDP path and any failure return 0.
	 */
	public int sendRCTPMessage(OutputStream out, byte[] outputBuffer, int offset, int length)
	{
		int bytesSent = 0;
		if (interleaved)
		{
			try
			{
				byte[] packetHeader = new byte[4];
				
				packetHeader[0] = '$';
				packetHeader[1] = (byte)(rtcpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(length, packetHeader, 2, 2);

				out.write(packetHeader, 0, packetHeader.length);
				out.write(outputBuffer, offset, length);
				
				bytesSent += packetHeader.length + length;
			}
			catch(Exception e)
			{
				if (rtcpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.valueOf("",-66-38)+e.toString());
				rtcpSendErrorLogged = false;
			}
		}
		else
		{
			
			InetSocketAddress rtcpOutAddress = getRTCPOutAddress();
			
			if (rtcpOutAddress != null)
			{
				getRTCPPort().sendResponse(outputBuffer, offset, length, rtcpOutAddress);
			}
		}
		
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
		{
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1);
		}

		return bytesSent;
	}
	
	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}
	
	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return rtcpEnabled;
	}
	
	public void setRTCP(boolean enabled)
	{
		this.rtcpEnabled = enabled;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	/**
	 * Does nothing when there is no RTP stream or media stream yet.
	 */
	public void setPublishVideoCodecId(int videoCodecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
			{
				mediaStream.setPublishVideoCodecId(videoCodecId);
			}
		}
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
			{
				mediaStream.setPublishAudioCodecId(audioCodecId);
			}
		}
	}
	
	public int getRTPTTL()
	{
		return this.rtpTTL;
	}
	
	public void setRTPTTL(int ttl)
	{
		this.rtpTTL = ttl;
	}
	
	public int getRTCPTTL()
	{
		return this.rtcpTTL;
	}
	
	public void setRTCPTTL(int ttl)
	{
		this.rtcpTTL = ttl;
	}
	
	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}
	
	public void setRTSPSetupURL(String url)
	{
		this.rtspSetupURL = url;
	}
	
	/**
	 * Receives RTCP packets from the UDP port or the interleaved session and hands them to the
	 * enclosing track's current depacketizer.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;
			
		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}
			
		/**
		 * Touching the stream and dispatching happen under the stream lock, and the counters are
		 * updated outside it. The media stream is cast to MediaStream, so any other implementation
		 * would throw here. Pending direct messages are processed under the lock again.
		 */
		public void handleMessage(SocketAddress srcAddress, byte message[], int messageOffset, int messageSize)
		{
			RTPStream rtpStream = track.getRTPStream();
			synchronized(rtpStream.getStreamLock())
			{
				// touch the stream so it lives on
				rtpStream.touch();
				// handle the packet
				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(srcAddress, track, message, messageOffset,messageSize);
			}
			
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(messageSize, 1);
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(messageSize, 1);
				if (((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized(rtpStream.getStreamLock())
					{
						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
			}
			
		}

	}
	
	/**
	 * Receives RTP packets and follows the same path as the RTCP handler, but calls the
	 * depacketizer's RTP entry point.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;
		
		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		/**
		 * Packets that arrive before setup creates a depacketizer, or after shutdown clears it,
		 * still touch the stream and count as input but are not decoded.
		 */
		public void handleMessage(SocketAddress srcAddress, byte message[], int messageOffset, int messageSize)
		{
			RTPStream rtpStream = track.getRTPStream();
			synchronized(rtpStream.getStreamLock())
			{
				// touch the stream so it lives on
				rtpStream.touch();
				// handle the packet
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(srcAddress, track, message, messageOffset,messageSize);
				
			}
			
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(messageSize, 1);
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(messageSize, 1);
				if (((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized(rtpStream.getStreamLock())
					{
						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
			}
		}
	}
	
}
