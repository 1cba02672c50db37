/*
 * Binds one RTP/RTSP stream to a server media stream inside an application instance: it keeps the
 * stream's RTP tracks, creates or looks up the backing IMediaStream, builds the SDP text returned
 * for a describe request, starts play or publish, and tears it all down in shutdown. Most mutable
 * state, including the track maps, the media stream, the reader and the play flags, is guarded by
 * streamLock, which is also handed to the RTP player. getAppInstance resolves the application
 * instance by name on every call and loads RTP settings from it once. A typical sequence is
 * getAppInstance, then createStream, then describe (which adds the tracks), then play or record,
 * periodic idle and touch calls, and finally shutdown.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Callers that hold getStreamLock() share the same monitor as every synchronized block here, so
 * they can make several calls as one atomic step.
 */
public class RTPStream
{
	/**
	 * Location codes for RTSPExtraLine entries; describe uses them to decide whether an extra line
	 * goes after the session-level lines, inside the audio media section or inside the video media
	 * section.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;
	
	/**
	 * The mode is fixed by the first play or record call, because startPlayback assigns it only
	 * while it is still MODE_UNKNOWN.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;

	/**
	 * AV sync codes; avSyncNameToId maps configuration names onto these values and returns 0 for a
	 * name it does not recognise.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;

	/**
	 * Default method, held in avSyncMethod until createStream copies the application's setting.
	 */
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;

	/**
	 * startPlayback switches to this method on the first start when the stream has at most one
	 * track.
	 */
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;

	/**
	 * isAVSyncNonSR treats this method and the system-clock method alike.
	 */
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;

	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";

	/**
	 * Public tracks keyed by track id; internalTracks is a second map that getMetadataPacket
	 * prefers whenever it is non-empty, and trackIds maps track names to caller-supplied info
	 * strings.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	private Map<String, String> trackIds = new HashMap<String, String>();

	/**
	 * The RTP session supplies the vhost and the play range; getVHost and most start and describe
	 * paths dereference it, so it must be set before they run.
	 */
	private RTPSession session = null;
	private RTPContext context = null;
	/**
	 * The server media stream created by createStream and cleared by shutdown; it is read and
	 * replaced only while streamLock is held.
	 */
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Monitor for nearly all mutable fields; createStream also passes it to the RTPPlayer so that
	 * player and stream serialise on one lock.
	 */
	private Object streamLock = new Object();
	/**
	 * Loaded from the application's RTP properties the first time getAppInstance succeeds.
	 */
	private boolean resyncAudioVideoOnSR = false;

	/**
	 * Session-level name/value pairs and attributes; getMetadataPacket copies both into the
	 * metadata, skipping null values.
	 */
	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Ids of tracks for which metadata has already been sent; checkSendMetadata adds to it and
	 * resetSentMetadataFlag empties it.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();

	/**
	 * Stream type name; when null, the application instance's stream type is used instead.
	 */
	private String streamType = null;
	private String host = null;
	private String outHost = null;
	private String appName = FileChunk.copyValueOf(41 * 15, "");
	private String appInstanceName = Base64.valueOf("", 633 / 181);
	private String streamName = Base64.valueOf("", 119 - 37);
	private String streamNameLogging = Base64.valueOf("", 37 * 49);
	private String streamExt = FileChunk.copyValueOf(-57 - 8, "");
	private String streamQueryStr = "";

	/**
	 * Address used for binding; setRTSPBindIpAddress stores an empty string as null.
	 */
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.valueOf("", 35 + 46);
	private String rtspConnectionAddressType = FileChunk.copyValueOf(-33 - -31, "");
	private String rtspOriginIpAddress = Base64.valueOf("", 272 / 57);
	private String rtspOriginAddressType = Base64.valueOf("", -63 - 54);
	/**
	 * Loaded from RTP properties by getAppInstance and exposed through isRTSPAlwaysUseSDPPorts.
	 */
	private boolean rtspAlwaysUseSdpPorts = false;
	
	/**
	 * Session id and version stay -1 until a caller sets them.
	 */
	private long streamSessionId = -1L;
	private long streamSessionVersion = -1L;
	private String streamSessionIp = null;
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;

	/**
	 * Created lazily by getUDPTransport, then unbound and dropped in shutdown.
	 */
	private IUDPTransport udpTransport = null;

	/**
	 * Both values are overwritten with the application instance's settings in createStream.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	private int maxRTCPWaitTime = 10000;
	
	/**
	 * MPEG-TS program and PIDs use -1 to mean not set.
	 */
	private int mpegtsVideoPid = -1;
	private int mpegtsAudioPid = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramId = -1;

	/**
	 * mode is one of the MODE_ constants; transportMode is only stored and returned.
	 */
	private boolean rtsp = false;
	private int mode = MODE_UNKNOWN;
	private String transportMode = null;

	/**
	 * startTimeMillis and ntpBaseTimecode together turn stream timecodes into wall-clock NTP times
	 * in getNormalizedNTPTimecode; the base stays -1 until the first call.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	private long ntpBaseTimecode = -1;

	/**
	 * repeaterStreamNames is used only as the monitor for the two repeater methods;
	 * repeaterStreamItems holds what was acquired so that unlockRepeaterStreams can release it.
	 */
	private List<String> repeaterStreamNames = new ArrayList<String>();
	private List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set on the first lockRepeaterStreams call even when that call returns early, so acquisition
	 * runs at most once per instance.
	 */
	private boolean repeaterLocked = false;

	/**
	 * Guards the one-time settings load in getAppInstance; it is checked before and again inside
	 * streamLock.
	 */
	private boolean appInstanceLoaded = false;
	/**
	 * Milliseconds of publish time after which isPublishStreamReady reports ready even without the
	 * required packets; 0 or less disables that shortcut.
	 */
	private int liveTimeout = 10000;
	private String metadataProviderClassName = null;
	/**
	 * forceMPEGTSOut is the configured default; mpegtsOut is the value describe chooses for the
	 * current describe request.
	 */
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;

	/**
	 * Defaults for whether a published stream must carry audio and video before it is reported
	 * ready; lockRepeaterStreams may override both.
	 */
	private boolean requireAudioOnPublish = true;
	private boolean requireVideoOnPublish = true;

	/**
	 * Optional templates that expandSessionName and expandSessionDescription fill in for the SDP
	 * output.
	 */
	private String sessionName = null;
	private String sessionDescription = null;

	/**
	 * One extra SDP line tagged with an SDPLOCATION_ code; describe copies its text into the
	 * matching section.
	 */
	class RTSPExtraLine
	{
		String text = null;
		int type = 0;

		public RTSPExtraLine(int type, String text)
		{
			this.type = type;
			this.text = text;
		}
	}

	/**
	 * Kept in insertion order, so describe emits extra lines in the order they were added.
	 */
	private List<RTSPExtraLine> extraLines = new ArrayList<RTSPExtraLine>();
	private boolean sendSDESEvents = true;

	/**
	 * Next interleaved channel number; getAutoAllocateInterleavePorts hands out even numbers 0, 2,
	 * 4 and so on.
	 */
	private int nextInterleavePort = 0;
	/**
	 * True for live streams, false for VOD; getAppInstance may set it from the stream type's
	 * properties, and many paths choose between the live IMediaStream and the VOD mediaReader by
	 * this flag.
	 */
	private boolean live = false;
	/**
	 * VOD reader opened in createStream when openReaderOnCreate is set; closed and cleared in
	 * shutdown.
	 */
	private IMediaReader mediaReader = null;

	private boolean openReaderOnCreate = true;

	/**
	 * Idle timeout in milliseconds used by idle; 0 or less turns the timeout check off.
	 */
	private int rtspSessionTimeout = 90000;
	private boolean ignoreProfileLevelId = false;

	private int rtspMaxPendingWriteBytes = 0;

	/**
	 * touch() increments touchCounter; isTimeout compares it with lastTouchCounter to find out
	 * whether activity happened since the previous check. timeoutLock keeps this separate from
	 * streamLock.
	 */
	private long touchCounter = 0L;
	private Object timeoutLock = new Object();
	private long lastTouchCounter = -1L;
	private long lastTimeoutCheck = -1L;

	/**
	 * paused starts true and is cleared by startPlayback; resetPlayStream marks a restart of an
	 * already started stream; streamStarted becomes true after the first successful start.
	 */
	private boolean paused = true;
	private boolean resetPlayStream = false;
	private boolean streamStarted = false;

	/**
	 * VOD positions in milliseconds: where playback was sought to, the last position, and a play
	 * length set only when the requested stop matches the file duration.
	 */
	private long vodStartTimeTC = 0L;
	private long vodLastTimeTC = 0L;
	private long vodPlayLen = 0L;

	/**
	 * When set, the stream pushes to a fixed destination: describe takes TCP/UDP choice, multicast
	 * host, ports and TTL from it, and startPlayback and idle skip the VOD seek and the player
	 * drive.
	 */
	private RTPDestination rtpDestination = null;
	private String sdpLang = FileChunk.copyValueOf(3 * 9, "");
	/**
	 * Read from RTP properties in getAppInstance and only stored and returned here.
	 */
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;

	/**
	 * Only records the context and id; the session, names and tracks are supplied later through
	 * setters and describe.
	 */
	public RTPStream(RTPContext context, String streamId)
	{
		this.context = context;
		this.streamId = streamId;
	}

	public RTPContext getRTPContext()
	{
		return context;
	}

	public Object getStreamLock()
	{
		return streamLock;
	}

	/**
	 * Sets the track's back-reference before publishing it in the map; a track with an id already
	 * present replaces the earlier one.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = tracks.remove(trackId);
		}
		
		return track;
	}

	/**
	 * Internal tracks live in a separate map that only getMetadataPacket reads; clearTracks and
	 * shutdown leave it untouched.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = internalTracks.remove(trackId);
		}

		return track;
	}

	/**
	 * Clears only the public tracks; used by switchSetupToMPEGTS before it builds a single MPEG-TS
	 * track.
	 */
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			tracks.clear();
		}
	}

	/**
	 * Byte counts reported before createStream or after shutdown are dropped because there is no
	 * stream to credit.
	 */
	public void incrementMediaInBytes(long bytes)
	{
		synchronized(streamLock)
		{
			if(stream != null)
				stream.incrementMediaInBytes(bytes);
		}
	}

	public RTPTrack sloppyGetTrack(String trackName)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack t : tracks.values())
			{
				if(trackName.endsWith(t.getTrackId()))
					track = t;
				else if(trackName.equalsIgnoreCase(t.getTrackId()))
					track = t;
				if(track != null)
					break;
			}
		}
		return track;
	}

	/**
	 * Exact, case-sensitive lookup by track id; null when absent.
	 */
	public RTPTrack getTrack(String trackName)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = tracks.get(trackName);
		}
		return track;
	}

	public void addTrackId(String trackName, String info)
	{
		synchronized(streamLock)
		{
			trackIds.put(trackName, info);
		}
	}

	public String getTrackId(String trackName)
	{
		String trackId = null;
		synchronized(streamLock)
		{
			trackId = trackIds.get(trackName);
		}
		return trackId;
	}

	/**
	 * Returns a copy of the ids, so callers can iterate without holding streamLock.
	 */
	public List<String> getTrackNames()
	{
		List<String> names = new ArrayList<String>();
		synchronized(streamLock)
		{
			names.addAll(tracks.keySet());
		}
		return names;
	}

	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}

	public String getStreamId()
	{
		return streamId;
	}

	public IMediaStream getStream()
	{
		IMediaStream tStream = null;
		synchronized(streamLock)
		{
			tStream = stream;
		}
		return tStream;
	}

	/**
	 * Returns the first audio track in HashMap iteration order, or null; with several audio tracks
	 * which one comes first is not defined.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(Iterator<RTPTrack> itTracks = tracks.values().iterator(); itTracks.hasNext();)
			{
				RTPTrack t = itTracks.next();
				if(t.isAudio())
				{
					track = t;
					break;
				}
			}
		}
		return track;
	}

	public RTPTrack getVideoTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(Iterator<RTPTrack> itTracks = tracks.values().iterator(); itTracks.hasNext();)
			{
				RTPTrack t = itTracks.next();
				if(t.isVideo())
				{
					track = t;
					break;
				}
			}
		}
		return track;
	}

	/**
	 * A stream track marks the single-track MPEG-TS layout; getRTPInfo produces no RTP-Info when
	 * one exists.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(Iterator<RTPTrack> itTracks = tracks.values().iterator(); itTracks.hasNext();)
			{
				RTPTrack t = itTracks.next();
				if(t.isStreamTrack())
				{
					track = t;
					break;
				}
			}
		}
		return track;
	}

	public void addStreamInfo(String name, String info)
	{
		synchronized(streamLock)
		{
			streamInfo.put(name, info);
		}
	}

	public String getStreamInfo(String name)
	{
		String info = null;
		synchronized(streamLock)
		{
			info = streamInfo.get(name);
		}
		return info;
	}

	public void addStreamAttribute(String name, String info)
	{
		synchronized(streamLock)
		{
			streamAttributes.put(name, info);
		}
	}

	/**
	 * Depends on setSession having been called; getAppInstance reaches the vhost through this
	 * method.
	 */
	public IVHost getVHost()
	{
		return session.getVHost();
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * Reads the field without streamLock, so the answer can be stale by the time the caller acts
	 * on it.
	 */
	public boolean streamExists()
	{
		return stream != null;
	}

	/**
	 * Without a media caster type, a stream is ready at once; otherwise an application instance is
	 * required, VOD counts as ready, and a live stream must already be published under
	 * getStreamName().
	 */
	public boolean isPublishStreamReady()
	{
		boolean streamReady = false;

		String mediaCasterType = getMediaCasterType();
		if (mediaCasterType == null)
		{
			streamReady = true;
		}
		else
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return streamReady;

			boolean live = isLive();
			if(!live)
				streamReady = true;
			else
			{
				IMediaStream tStream = null;
				IMediaReader tMediaReader = null;

				if(live)
				{
					tStream = appInstance.getStreams().getStream(getStreamName());
					if (tStream == null)
						return streamReady;
				}
				else
				{
					tMediaReader = mediaReader;
					if(tMediaReader == null)
						return streamReady;
				}

				// Elapsed publish time of the live stream in milliseconds, compared with
				// liveTimeout below.
				long now;
				if(live)
					now = tStream.getElapsedTime().getTime();
				else
					now = -1;

				// The timeout shortcut wins first: with liveTimeout 10000 and 12000 ms elapsed the
				// stream is ready even if no video has arrived. Otherwise the stream must report
				// itself ready and the newest audio and video packets must exist for every
				// required type.
				if(liveTimeout > 0 && now > liveTimeout)
					streamReady = true;
				else if(tStream.isPublishStreamReady(requireAudioOnPublish, requireVideoOnPublish))
				{
					// Slot 0 is the newest audio packet and slot 1 the newest video packet, as
					// filled by getLastPacketsByType.
					AMFPacket[] packets = getLastPacketsByType(tStream);
					AMFPacket audioPacket = packets[0];
					AMFPacket videoPacket = packets[1];

					streamReady = true;
					if (requireAudioOnPublish && (audioPacket == null))
						streamReady = false;
					if (requireVideoOnPublish && (videoPacket == null))
						streamReady = false;
				}
			}
		}
		return streamReady;
	}

	/**
	 * Acquires media caster items for each name under the application's media caster map write
	 * lock, so that the repeater sources stay referenced while this stream exists. It runs only
	 * once per instance and only when getMediaCasterType finds a type.
	 */
	public void lockRepeaterStreams(List<String> streamNames)
	{
		synchronized(repeaterStreamNames)
		{
			if (!repeaterLocked)
			{
				repeaterLocked = true;
				
				String mediaCasterType = getMediaCasterType();
				if (mediaCasterType == null)
					return;

				IApplicationInstance appInstance = getAppInstance();
				IVHost vhost = appInstance.getVHost();
				MediaCasterStreamMap mediaCasterStreamList = appInstance.getMediaCasterStreams();
				
				MediaCasterItem mediaCaster = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
				// Grouping is read only when a media caster definition exists; without one the
				// default false applies.
				boolean streamNameGroupingEnabled = mediaCaster != null && mediaCaster.getProperties().getPropertyBoolean(FileChunk.copyValueOf(1097 / 186, ""), false);

				if (mediaCaster == null)
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.copyValueOf(57 - 17, "") + mediaCasterType);
				else
				{
					// Media caster definition properties are read first, and the application
					// instance's media caster properties then override them, using the earlier
					// value as the default.
					requireAudioOnPublish = mediaCaster.getProperties().getPropertyBoolean(FileChunk.copyValueOf(8 + 60, ""), requireAudioOnPublish);
					requireAudioOnPublish = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.copyValueOf(857 / 170, ""), requireAudioOnPublish);
					requireVideoOnPublish = mediaCaster.getProperties().getPropertyBoolean(Base64.valueOf("", 125 - 42), requireVideoOnPublish);
					requireVideoOnPublish = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.valueOf("", 48 + 115), requireVideoOnPublish);

					// Acquisition happens under the shared map's write lock, and the finally block
					// releases it even when acquire throws.
					WMSReadWriteLock readWriteLock = mediaCasterStreamList.getLock();
					readWriteLock.writeLock().lock();
					try
					{
						for(String streamName : streamNames)
						{
							if (streamNameGroupingEnabled)
							{
								// With grouping on, each name is mapped and also becomes this
								// stream's name, so with several names the last mapped name is the
								// one kept.
								streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
								this.setStreamName(streamName);
							}
							MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamList.acquire(streamName, mediaCaster);
							// Only non-null items are kept, and those are the ones
							// unlockRepeaterStreams releases.
							if(mediaCasterStreamItem != null)
								repeaterStreamItems.add(mediaCasterStreamItem);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.valueOf("", 99 + 113) + e.toString());
					}
					finally
					{
						readWriteLock.writeLock().unlock();
					}
					
					// Logging happens after the write lock is released so that the map is held for
					// as short a time as possible.
					for(String streamName : streamNames)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.valueOf("", -28 - 32) + streamName);
					}
				}
			}
		}
	}

	/**
	 * Releases every acquired item under the media caster map's write lock and records their ids
	 * for logging once the lock is released; it does nothing if no lock happened or nothing was
	 * acquired.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized(repeaterStreamNames)
		{
			if(repeaterLocked)
			{
				if(repeaterStreamItems.size() > 0)
				{
					IApplicationInstance appInstance = getAppInstance();
					// Without an application instance the items cannot be reached, so they are
					// left acquired.
					if (appInstance == null)
						return;
					
					List<String> streamNames = new ArrayList<String>();
					MediaCasterStreamMap mediaCasterStreamList = appInstance.getMediaCasterStreams();
					WMSReadWriteLock readWriteLock = mediaCasterStreamList.getLock();
					readWriteLock.writeLock().lock();
					try
					{
						for (MediaCasterStreamItem mediaCasterStreamItem : repeaterStreamItems)
						{
							if (mediaCasterStreamItem == null)
								continue;
	
							mediaCasterStreamItem.release();
							streamNames.add(mediaCasterStreamItem.getMediaCasterId());
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.copyValueOf(19 + 8, "") + e.toString());
					}
					finally
					{
						readWriteLock.writeLock().unlock();
					}			
			
					for (String streamName : streamNames)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.copyValueOf(57 - 13, "") + streamName);
					}
				}
			}
		}
	}
	
	/**
	 * Resolves the media caster type through the stream type definition. For example, with this
	 * stream's type null and the application's type used instead, the definition's property gives
	 * the name, and the application's stream properties can replace it. Returns null without an
	 * application instance or without a matching stream type definition.
	 */
	public String getMediaCasterType()
	{
		String name = null;

		IApplicationInstance appInstance = getAppInstance();
		if(appInstance != null)
		{
			String streamTypeName = getStreamType();
			if(streamTypeName == null)
				streamTypeName = appInstance.getStreamType();
			IVHost vhost = appInstance.getVHost();
			StreamItem streamType = vhost.getStreamTypes().getStreamDef(streamTypeName);
			if(streamType != null)
			{
				String mediaCasterTypeName = streamType.getProperties().getPropertyStr(Base64.valueOf("", 15 * 25), name);
				mediaCasterTypeName = appInstance.getStreamProperties().getPropertyStr(FileChunk.copyValueOf(13 - -14, ""), mediaCasterTypeName);
				name = mediaCasterTypeName;
			}
		}
		
		return name;
	}
	
	/**
	 * The factory picks a reader by extension from the vhost's reader list; the reader is
	 * initialised against the application's storage path and opened only when open is true. An
	 * exception is logged, and whatever reader was obtained before it is returned, which may be
	 * null.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean open)
	{
		IMediaReader _mediaReader = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			_mediaReader = MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), streamExt);
			if (_mediaReader != null)
			{
				String mediaPath = appInstance.getStreamStoragePath();
				_mediaReader.init(appInstance, stream, streamExt, mediaPath, streamName);
				if(open)
					_mediaReader.open(mediaPath, streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", 33 - -18) + e.toString());
		}
		return _mediaReader;
	}
	
	/**
	 * Creates the backing media stream once: while a stream exists, the call returns false without
	 * changing anything. It copies the application's AV sync and RTCP wait settings, takes the
	 * next stream index, and opens the VOD reader when configured to do so.
	 */
	public boolean createStream(RTPRequestStatus status)
	{
		boolean success = false;

		try
		{
			synchronized(streamLock)
			{
				if (stream == null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance == null)
						return success;

					setAVSyncMethod(appInstance.getRTPAVSyncMethod());
					setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());

					MediaStreamMap mediaStreamMap = appInstance.getStreams();
					int nextStreamIndex = mediaStreamMap.getNextStreamIndex();
					String streamType = getStreamType();
					if (streamType == null)
						streamType = appInstance.getStreamType();

					// The publish/play decision depends on mode already being set; before any play
					// or record call, mode is unknown, so the non-publish stream type is chosen.
					if (!isModePublish())
						streamType = FileChunk.copyValueOf(1489 / 216, "");

					stream = mediaStreamMap.getStreamClientless(nextStreamIndex, streamType);
					if(stream != null)
					{
						// The back-link lets the media stream reach this RTPStream, and sharing
						// streamLock with the RTP player keeps player and stream on one monitor.
						stream.setRTPStream(this);

						RTPPlayer rtpPlayer = getRTPPlayer();
						if (rtpPlayer != null)
							rtpPlayer.setLock(streamLock);

						appInstance.getModFunctions();
						WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 45 * 63), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 19 * 39), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(15 * 47, ""), appInstance.getName());

						WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.copyValueOf(548 / 80, ""), "", 200, Base64.valueOf("", 68 + 50) + streamType + Base64.valueOf("", 45 * 59) + nextStreamIndex);

						// Only VOD opens a reader here; live streams take their packets from the
						// published IMediaStream instead.
						if (openReaderOnCreate && !isLive())
							mediaReader = openMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
						
						success = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(3 - -54, "") + e.toString());
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Releases repeater items first, outside streamLock, and then under the lock shuts down
	 * tracks, the reader, the media stream and the UDP transport. Each step has its own try block,
	 * so a failure in one is logged and the later steps still run; the fields are cleared at the
	 * end.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unlockRepeaterStreams();

		try
		{
			synchronized(streamLock)
			{
				// Works on a copy of the tracks and on local copies of the fields so that the
				// cleanup uses one consistent snapshot.
				List<RTPTrack> cTracks = new ArrayList<RTPTrack>();
				cTracks.addAll(tracks.values());

				IMediaReader tMediaReader = mediaReader;
				IMediaStream tStream = stream;
				IUDPTransport tUDPTransport = udpTransport;
				IApplicationInstance appInstance = getAppInstance();
				// Summary of the resources being released, prefixed to every error logged during
				// shutdown.
				String tInfo = Base64.valueOf("", 29 * 45) + tMediaReader + FileChunk.copyValueOf(65 + 72, "") + tStream + Base64.valueOf("", 42 - -24)
						+ tUDPTransport + FileChunk.copyValueOf(43 + 26, "") + appInstance + "";

				for (Iterator<RTPTrack> itTracks = cTracks.iterator(); itTracks.hasNext();)
				{
					RTPTrack t = itTracks.next();
					try
					{
						t.shutdown(status);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(-53 - 49, "") + tInfo + Base64.valueOf("", 554 / 109) + e.toString());
					}
				}

				if (tMediaReader != null)
				{
					try
					{
						tMediaReader.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(45 * 23, "") + tInfo + FileChunk.copyValueOf(1280 / 252, "") + e.toString());
					}
				}

				if (tStream != null)
				{
					try
					{
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(107 - 15, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(53 * 27, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(1101 / 191, ""), appInstance.getName());
						}

						// The logged event depends on whether the stream was playing or
						// publishing.
						if (tStream.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, tStream, Base64.valueOf("", 126 + 91), "", 200, tStream.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, tStream, Base64.valueOf("", 37 * 9), "", 200, tStream.getName());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", 5 - 57) + tInfo + Base64.valueOf("", 32 - -56) + e.toString());
					}

					try
					{
						tStream.close();
						// A publishing stream goes through publish and stopPublishing and then an
						// unpublish notification; a playing stream is removed from the
						// application's play streams and sends its stop event.
						if (!tStream.isPlay())
						{
							tStream.publish();
							tStream.stopPublishing();
						}
						else
						{
							if (appInstance != null)
								appInstance.removePlayStreamByName(tStream);
						}

						if (tStream.isPlay())
						{
							// The flag is cleared before notifying, so the stop event fires at
							// most once even if shutdown runs again; startPlayback sets it.
							if (tStream.isSendPlayStopLogEvent())
							{
								tStream.setSendPlayStopLogEvent(false);
								tStream.notifyActionStop();
							}
						}
						else
						{
							tStream.notifyActionUnPublish(tStream.getName(), tStream.isRecord(), tStream.isAppend());
						}
					}
					catch (Exception e)
					{
						// Reports the wrapped cause when there is one, naming the class, method,
						// file and line of its top stack frame.
						Throwable cause = e;
						if (e.getCause() != null)
							cause = e.getCause();

						String routine = FileChunk.copyValueOf(33 * 31, "");
						StackTraceElement[] stack = cause.getStackTrace();
						if (stack != null && stack.length > 0)
						{
							routine = stack[0].getClassName() + "" + stack[0].getMethodName() + "" + stack[0].getFileName() + ""
									+ stack[0].getLineNumber() + "";
						}

						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", 29 * 9) + tInfo + "" + routine + FileChunk.copyValueOf(1327 / 195, "") + e.toString());
					}

					try
					{
						// Removes the stream from the application's stream map by its source
						// index, so the index can be reused.
						if (appInstance != null)
							appInstance.getStreams().removeStream(tStream.getSrc());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", 1424 / 242) + tInfo + FileChunk.copyValueOf(4 + 88, "") + e.toString());
					}

				}
				
				try
				{
					if(tUDPTransport != null)
						tUDPTransport.unbindAll();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(46 - 18, "") + tInfo + Base64.valueOf("", 544 / 93) + e.toString());
				}
				
				// Cleared last so that another thread blocked on streamLock sees either the full
				// old state or an empty one.
				mediaReader = null;
				stream = null;
				udpTransport = null;
				this.tracks.clear();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(761 / 126, "") + e.toString());
		}
	}

	/**
	 * Looks up the application instance by appName and appInstanceName under the vhost's
	 * application write lock. Returns null if either name is null, the application is missing or
	 * the lookup throws. On the first successful lookup it also loads this stream's RTP settings.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		IVHost vhost = getVHost();

		if (appName != null && appInstanceName != null)
		{
			WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
			readWriteLock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
					appInstance = app.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.valueOf("", 52 - 47) + appName + FileChunk.copyValueOf(1270 / 227, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.copyValueOf(-18 - 33, "") + e.toString());
			}
			finally
			{
				readWriteLock.writeLock().unlock();
			}
		}

		// Double-checked loading: the flag is tested outside and again inside streamLock, so
		// concurrent callers load the settings once.
		if (appInstance != null && !appInstanceLoaded)
		{
			try
			{
				synchronized(streamLock)
				{
					if (!appInstanceLoaded)
					{
						WMSProperties rtpProperties = appInstance.getRTPProperties();

						// The application instance's RTSP address settings go in first, and the
						// RTP properties then override each one, with the current value as the
						// fallback.
						setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
						setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
						setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
						setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
						setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());

						setRTSPBindIpAddress(rtpProperties.getPropertyStr(Base64.valueOf("", -65 - -14), getRTSPBindIpAddress()));
						setRTSPConnectionIpAddress(rtpProperties.getPropertyStr(Base64.valueOf("", 39 + 2), getRTSPConnectionIpAddress()));
						setRTSPConnectionAddressType(rtpProperties.getPropertyStr(FileChunk.copyValueOf(-27 - 63, ""), getRTSPConnectionAddressType()));
						setRTSPOriginIpAddress(rtpProperties.getPropertyStr(FileChunk.copyValueOf(-50 - 21, ""), getRTSPOriginIpAddress()));
						setRTSPOriginAddressType(rtpProperties.getPropertyStr(Base64.valueOf("", 485 / 124), getRTSPOriginAddressType()));

						// Each field keeps its current value when the property is absent, so
						// values set before the first lookup act as defaults.
						liveTimeout = rtpProperties.getPropertyInt(Base64.valueOf("", 55 * 55), liveTimeout);
						metadataProviderClassName = rtpProperties.getPropertyStr(Base64.valueOf("", 74 + 97),
								metadataProviderClassName);
						forceMPEGTSOut = rtpProperties.getPropertyBoolean(FileChunk.copyValueOf(56 - 2, ""), forceMPEGTSOut);
						forceRTSPInterleaved = rtpProperties.getPropertyBoolean(Base64.valueOf("", 50 - -44), forceRTSPInterleaved);
						udpManagedDeliveryDelay = rtpProperties.getPropertyInt(FileChunk.copyValueOf(62 - 44, ""), udpManagedDeliveryDelay);
						udpManagedDeliveryCount = rtpProperties.getPropertyInt(FileChunk.copyValueOf(11 + 76, ""), udpManagedDeliveryCount);
						sessionName = rtpProperties.getPropertyStr(Base64.valueOf("", 53 * 51), sessionName);
						sessionDescription = rtpProperties.getPropertyStr(Base64.valueOf("", 447 / 94), sessionDescription);
						sendSDESEvents = rtpProperties.getPropertyBoolean(Base64.valueOf("", -33 - -28), sendSDESEvents);
						openReaderOnCreate = rtpProperties.getPropertyBoolean(Base64.valueOf("", -49 - -46), openReaderOnCreate);
						rtspAlwaysUseSdpPorts = rtpProperties.getPropertyBoolean(Base64.valueOf("", 59 + 93), rtspAlwaysUseSdpPorts);
						ignoreProfileLevelId = rtpProperties.getPropertyBoolean(Base64.valueOf("", 23 * 15), ignoreProfileLevelId);
						
						resyncAudioVideoOnSR = rtpProperties.getPropertyBoolean(FileChunk.copyValueOf(25 + 81, ""), resyncAudioVideoOnSR);

						setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
						setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());

						// Stream type resolution matches getMediaCasterType: this stream's type,
						// else the application's.
						String streamTypeStr = getStreamType();
						if (streamTypeStr == null)
							streamTypeStr = appInstance.getStreamType();

						StreamItem streamType = ((VHost) vhost).getStreamTypes().getStreamDef(streamTypeStr);
						if (streamType != null)
						{
							WMSProperties streamTypeProperties = streamType.getProperties();
							// live is replaced only when the stream type's properties actually
							// contain the key, so a value set with setLive otherwise survives.
							if (streamTypeProperties.containsKey(FileChunk.copyValueOf(50 - 7, "")))
								live = streamTypeProperties.getPropertyBoolean(Base64.valueOf("", 57 * 43), live);
						}

						// Set only after every setting has loaded; if an exception interrupts
						// loading, the next call tries again.
						appInstanceLoaded = true;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", 32 + 109) + e.toString());
				e.printStackTrace();
			}
		}

		return appInstance;
	}

	public boolean isPaused()
	{
		boolean isPaused = false;
		synchronized (streamLock)
		{
			isPaused = this.paused;
		}
		return isPaused;
	}

	/**
	 * Converts the reader's millisecond duration to seconds, for example 90500 becomes 90.5.
	 * Returns -1 when there is no reader or the duration is not positive.
	 */
	public double getDuration()
	{
		double duration = -1;
		synchronized (streamLock)
		{			
			IMediaReader tMediaReader = mediaReader;
			if(tMediaReader != null)
			{
				long length = tMediaReader.getDuration();
				if(length > 0)
					duration = length / 1000.0;
			}
		}		
		return duration;
	}
	
	public boolean isResetPlayStream()
	{
		boolean isResetPlayStream = false;
		synchronized (streamLock)
		{
			isResetPlayStream = this.resetPlayStream;
		}
		return isResetPlayStream;
	}

	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized (streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}

	/**
	 * Requires stream to be non-null; returns the internal player only when the stream's player is
	 * an MediaStreamRTPPlay, otherwise null.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;

		IMediaStreamPlay player = stream.getPlayer();
		if (player != null && player instanceof MediaStreamRTPPlay)
		{
			rtpPlayer = ((MediaStreamRTPPlay) player).getInternalPlayer();
		}

		return rtpPlayer;
	}

	/**
	 * Shared engine behind play and record. Under streamLock it fixes the mode, seeks a VOD
	 * reader, computes RTP-Info, starts the media stream on first use and sends the matching
	 * notification. A negative start means no range was requested, and the result reports the
	 * range actually used.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus status, int mode, double start, double end)
	{
		// The requested range is the default answer; without a stream the call returns it with no
		// RTP-Info.
		RTPStreamPlayResult result = new RTPStreamPlayResult();
		result.setRangeStart(start);
		result.setRangeStop(end);

		if(stream == null)
			return result;
		
		try
		{
			String rtpInfo = null;
			RTPInfo info = null;

			synchronized(streamLock)
			{
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;

				// without a start time a VOD stream continues from its current position
				boolean startTimeValid = (start >= 0) || isLive();

				paused = false;
				// A second start with a usable start time asks the play path to reset rather than
				// continue.
				if (streamStarted && startTimeValid)
					resetPlayStream = true;

				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap mediaStreamList = appInstance.getStreams();

				RTPSession playRTPSession = getSession();
				// Without a requested start the range last stored on the RTP session is reported;
				// with one, the session is updated so later calls can fall back to it.
				if(start < 0)
				{
					result.setRangeStart(playRTPSession.getRTSPPlayRangeStart());
					result.setRangeStop(playRTPSession.getRTSPPlayRangeStop());
				}
				else
				{
					playRTPSession.setRTSPPlayRangeStart(start);
					playRTPSession.setRTSPPlayRangeStop(end);
				}

				boolean record = false;
				boolean bAppend = stream.isAppend();
				String type = null;

				// RTP-Info and VOD seeking apply only to play mode without a fixed destination.
				if (this.mode == MODE_PLAY && rtpDestination == null)
				{
					// VOD with an explicit start, or with no start when live is false but
					// startTimeValid is true, resets the play length and start position before
					// seeking.
					if (!isLive() && startTimeValid)
					{
						vodPlayLen = 0;
						vodStartTimeTC = 0;

						IMediaReader mediaReader = getMediaReader();
						if(mediaReader != null)
						{
							long seekHint = 0;
							long stopHint = 0;

							if(start >= 0)
							{
								// Seconds become rounded milliseconds: a start of 12.3456 gives a
								// hint of 12346.
								seekHint = Math.round(start*1000.0);
								stopHint = Math.round(end*1000.0);
				
								// A play length is recorded only when the requested stop is within
								// 2 ms of the file end. With a duration of 60000 and an end of
								// 59.999, stopHint is 59999 and the delta is 1, so vodPlayLen
								// becomes 59999; an end of 30 gives a delta of 30000 and leaves it
								// 0.
								if (stopHint > 0)
								{
									long duration = mediaReader.getDuration();
									long endTimeDelta = Math.abs(duration - stopHint);
									
									if(endTimeDelta <= 2)	// allow for rounding of the duration
										vodPlayLen = stopHint;
								}
								
								if(seekHint > 0)
								{
									PlaylistSeekResult seekResult = mediaReader.seek(seekHint, 3);
									// A failed seek falls back to the start of the file with a
									// start timecode of 0.
									if (seekResult == null)
									{
										vodStartTimeTC = 0;
										mediaReader.rewind();
									}
									else
									{
										long seekTimecode = 0;
										// The selector is the constant 1, so case 1 runs: the
										// video position is used when valid, which keeps playback
										// starting on the video seek point, and otherwise the
										// general result position.
										switch (1)
										{
											case 1:
											{				
												boolean streamPosValid = false;
												if (seekResult.getVideoStreamPos() != null)
													streamPosValid = seekResult.getVideoStreamPos().isValid();
												if (streamPosValid)
												{
													seekTimecode = seekResult.getResultVideoTimecode();
													mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
												}
												else
												{
													seekTimecode = seekResult.getResultTimecode();
													mediaReader.setStreamPosition(seekResult.getStreamPos());
												}
											} 
											break;
											case 3:
											case 4:
												seekTimecode = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
											default:
												break;
										}
										
										vodStartTimeTC = seekTimecode;
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mediaReader.rewind();
								}
							}
							else
							{
								vodStartTimeTC = 0;
								mediaReader.rewind();
							}
						}
						
						// Last position starts equal to the seek position, so progress is measured
						// from there.
						vodLastTimeTC = vodStartTimeTC;
					}
				
					// Sequence numbers start at 1 unless the RTP player already has counters to
					// continue from.
					int nextVideoSeq = 1;
					int nextAudioSeq = 1;
					
					RTPPlayer rtpPlayer = getRTPPlayer();
					if (rtpPlayer != null)
					{
						nextVideoSeq = rtpPlayer.getNextVideoSequence();
						nextAudioSeq = rtpPlayer.getNextAudioSequence();
					}
					
					// Without a valid start, that is VOD resuming from its current position, the
					// player is peeked with windows of 1000, 2000, up to 8000 ms for the first
					// audio or video packet. Its timecode, for example 45200, gives a range start
					// of 45.2 s, the RTP-Info base and the throttling restart point.
					if(!startTimeValid)
					{
						long startTimecode = -1;
						for(int i=0; i<8; i++)
						{
							List<AMFPacket> packets = rtpPlayer.peekVODPackets(this, 1000 + i * 1000);
							for(AMFPacket packet : packets)
							{
								int packetType = packet.getType();
								if(packetType == 8 || packetType == 9)
								{
									startTimecode = packet.getAbsTimecode();
									break;
								}
							}
							if(startTimecode >= 0)
								break;
						}
						
						if(startTimecode >= 0)
						{
							result.setRangeStart(startTimecode / 1000.0);
							rtpInfo = formatRTPInfo(startTimecode, nextVideoSeq, nextAudioSeq);
							rtpPlayer.resetVODThrottling(startTimecode);
						}
					}
					else
					{
						// With a valid start, the RTP-Info comes from the newest packets at the
						// start position, and their sequence numbers are applied to the player
						// further down.
						info = getRTPInfo(start, nextVideoSeq, nextAudioSeq);
						if(info != null)
							rtpInfo = info.rtpInfo;
					}
					
					result.setRTPInfo(rtpInfo);
				}

				// The media stream's own monitor is taken inside streamLock, so this order must be
				// kept wherever both are needed.
				synchronized(stream)
				{
					// Configuration and startup happen only on the first start; later calls only
					// log and notify.
					if(!streamStarted)
					{
						if(this.mode == MODE_PUBLISH)
						{
							// A publisher gets its name, extension and query string and is
							// announced to the stream map before it starts publishing.
							stream.setOpen(true);
							stream.setRecord(record);
							stream.setAppend(bAppend);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr); 

							mediaStreamList.notifyPlayPublish(stream);
							stream.startPublishing();
						}
						else
						{
							// A player is named with start 0 and length -1, and its player object
							// is reset, interrupted and restarted so that no earlier position
							// carries over.
							stream.setOpen(true);
							stream.setPlay(true);

							double startTime = 0.0;
							double len = -1.0;
							stream.setName(streamName, type, streamExt, streamQueryStr, startTime, len, 1);
							
							stream.setIsPlaying(true);
							IMediaStreamPlay player = stream.getPlayer();
							if(player != null)
							{
								player.reset(true);
								player.interruptPlay();
								player.startPlay();
							}
						}
					}
				
					WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 17 * 5), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 27 * 19), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(83 - 54, ""), appInstance.getName());

					// Logging values are attached to the session only while these events are
					// written and are cleared straight after.
					if (this.mode == MODE_PUBLISH)
					{
						getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.copyValueOf(28 + 64, ""), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 468 / 104), "", 200, streamName);
						getSession().clearLoggingValues();

						stream.notifyActionPublish(streamName, record, bAppend);
					}
					else
					{
						// A VOD stream that was already started counts as a seek: listeners get a
						// seek to vodStartTimeTC instead of a new play.
						boolean didSeek = !isLive() && streamStarted;
						getSession().updateLoggingValues();
						
						if (!startTimeValid)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 78 + 104), "", 200, streamName);
						else if (didSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 45 * 19), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 43 * 39), "", 200, streamName);

						getSession().clearLoggingValues();

						// Arms the one-time stop event that shutdown sends.
						stream.setSendPlayStopLogEvent(true);
						// The RTP session is registered with the application only on the first
						// start.
						if(playRTPSession != null && !streamStarted)
							appInstance.registerPlayRTPSession(playRTPSession);

						if (didSeek)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(streamName, 0, -1, 1);
					}
				}

				IMediaStream tStream = getStream();

				// Tells the RTP player which packet sequence numbers the RTP-Info refers to; -1
				// means unknown and is skipped.
				if (info != null && tStream != null)
				{
					IMediaStreamPlay player = tStream.getPlayer();
					if (player != null && player instanceof MediaStreamRTPPlay)
					{
						if(info.audioPacketSeq >= 0)
							((MediaStreamRTPPlay) player).setRTPTargetAudioPacketSeq(info.audioPacketSeq);
						if(info.videoPacketSeq >= 0)
							((MediaStreamRTPPlay) player).setRTPTargetVideoPacketSeq(info.videoPacketSeq);
					}
				}

				if (tracks.size() <= 1) // with at most one track, fall back to the system clock
				{
					// Only on the first start, so that a later play does not replace a sync method
					// chosen meanwhile.
					if (!streamStarted)
						setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
				}

				streamStarted = true;
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and the partly filled result is still returned.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", 19 * 7) + e.toString());
			e.printStackTrace();
		}
		
		return result;
	}

	public RTPStreamPlayResult record(RTPRequestStatus status)
	{
		// -1 for both ends means no range, which makes startPlayback reuse the session's stored
		// range.
		double start = -1;
		double end = -1;
		return record(status, start, end);
	}

	public RTPStreamPlayResult record(RTPRequestStatus status, double start, double end)
	{
		return startPlayback(status, MODE_PUBLISH, start, end);
	}

	/**
	 * -1 for both ends means no range; for VOD this continues from the current position.
	 */
	public RTPStreamPlayResult play(RTPRequestStatus status)
	{
		double start = -1;
		double end = -1;
		return play(status, start, end);
	}

	public RTPStreamPlayResult play(RTPRequestStatus status, double start, double end)
	{
		return startPlayback(status, MODE_PLAY, start, end);
	}

	/**
	 * Forwards the session to each track while holding streamLock so that the set of tracks cannot
	 * change mid-loop.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized(streamLock)
		{
			for (Iterator<RTPTrack> itTracks = tracks.values().iterator(); itTracks.hasNext();)
			{
				RTPTrack t = itTracks.next();
				t.attachToWMSSession(sessionInfo);
			}
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized(streamLock)
		{
			for (Iterator<RTPTrack> itTracks = tracks.values().iterator(); itTracks.hasNext();)
			{
				RTPTrack t = itTracks.next();
				t.detachFromWMSSession(sessionInfo);
			}
		}
	}

	/**
	 * Sets paused first and then pauses the tracks in turn, stopping at the first track that
	 * leaves the status not good.
	 */
	public void pause(RTPRequestStatus status)
	{
		try
		{
			synchronized(streamLock)
			{
				paused = true;

				IMediaStream stream = getStream();
				if (stream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.copyValueOf(51 * 27, ""), "", 200, streamName);

				for (Iterator<RTPTrack> itTracks = tracks.values().iterator(); itTracks.hasNext();)
				{
					RTPTrack t = itTracks.next();
					t.pause(status);
					if (!status.isGood())
						break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", 55 * 7) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Announces each track in turn and stops at the first failure reported through status; it
	 * iterates without taking streamLock.
	 */
	public void announce(RTPRequestStatus status)
	{
		for (Iterator<RTPTrack> itTracks = tracks.values().iterator(); itTracks.hasNext();)
		{
			RTPTrack t = itTracks.next();
			t.announce(status);
			if (!status.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}
	
	/**
	 * Builds a serialized AMF data list describing the tracks: per-track info objects, top-level
	 * audio and video fields, and the stream info with its attributes. Returns null if building or
	 * serialising throws.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] trackInfoData = null;
		try
		{
			AMFDataMixedArray tracksArray = new AMFDataMixedArray();

			IMediaStream stream = getStream();
			// Defaults used when there is no media stream; 10 is the audio id for which the AAC
			// config is decoded below.
			int audioCodecId = 10;
			int videoCodecId = 7;
			if (stream != null)
			{
				audioCodecId = stream.getPublishAudioCodecId();
				videoCodecId = stream.getPublishVideoCodecId();
			}

			AMFDataArray trackInfoItems = new AMFDataArray();

			Iterator<RTPTrack> itTracks = null;

			// Internal tracks, when any exist, replace the public tracks as the source of track
			// info.
			if (internalTracks.size() > 0)
				itTracks = internalTracks.values().iterator();
			else
				itTracks = tracks.values().iterator();

			while (itTracks.hasNext())
			{
				RTPTrack t = itTracks.next();

				AMFDataObj trackInfo = new AMFDataObj();
				trackInfo.put(Base64.valueOf("", 25 + 53), new AMFDataItem(t.getTimescale()));
				trackInfo.put(FileChunk.copyValueOf(8 - -15, ""), new AMFDataItem(FileChunk.copyValueOf(39 - 38, "")));

				// setup sample type data
				AMFDataArray sampleTypeArray = new AMFDataArray();
				AMFDataObj sampleTypeData = new AMFDataObj();
				sampleTypeData.put(FileChunk.copyValueOf(-44 - -15, ""), new AMFDataItem(t.getSampleType()));
				sampleTypeArray.add(sampleTypeData);
				trackInfo.put(Base64.valueOf("", 298 / 47), sampleTypeArray);

				byte[] configData = t.getCodecConfig();

				if (t.isAudio())
				{
					trackInfo.put(FileChunk.copyValueOf(553 / 124, ""), "");

					int channels = t.getChannelCount();
					// Channels and rate start from the track and are replaced by the values
					// decoded from an AAC config when one decodes.
					int rate = t.getTimescale();

					if (configData != null)
					{
						trackInfo.put(Base64.valueOf("", 69 + 8), BufferUtils.encodeHexString(configData));
						if (audioCodecId == 10)
						{
							AACFrame audioFrame = AACUtils.decodeAACCodecConfig(configData, 0);
							if (audioFrame != null)
							{
								trackInfo.put(Base64.valueOf("", 947 / 211), audioFrame.toString());
								channels = audioFrame.getChannels();
								rate = audioFrame.getSampleRate();
							}
						}
					}

					String audioCodecName = FLVUtils.audioCodecToMetaDataString(audioCodecId);

					// These keys sit at the top level of the array, so with several audio tracks
					// the last one iterated wins.
					tracksArray.put(Base64.valueOf("", 51 * 53), new AMFDataItem(channels));
					tracksArray.put(FileChunk.copyValueOf(3 * 27, ""), new AMFDataItem(rate));
					tracksArray.put(Base64.valueOf("", 99 + 105), new AMFDataItem(audioCodecName));
				}
				if (t.isVideo())
				{
					trackInfo.put(FileChunk.copyValueOf(76 + 21, ""), "");

					int displayWidth = t.getDisplayWidth();
					int displayHeight = t.getDisplayHeight();

					int frameWidth = t.getFrameWidth();
					int frameHeight = t.getFrameHeight();
					// Metadata size starts as the display size of the track.
					int metaDataWidth = t.getDisplayWidth();
					int metaDataHeight = t.getDisplayHeight();

					double frameRate = 0.0;

					if (configData != null)
					{
						// The AVC config split is tried on any video config; if it returns null,
						// the profile and parameter-set entries are left out.
						H264CodecConfigParts configParts = H264Utils.breakApartAVCC(configData, 0, configData.length);
						if(configParts != null)
						{
							String vProfileLevelId = configParts.getProfileLevelIdStr();
							String vSpropParamSets = configParts.getSpropParameterSetsStr();
	
							trackInfo.put(FileChunk.copyValueOf(9 + 50, ""), vProfileLevelId);
							trackInfo.put(Base64.valueOf("", 9 * 29), vSpropParamSets);
						}

						ICodecConfigInfoVideo codecConfigInfoVideo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, configData);
						if (codecConfigInfoVideo != null)
						{
							trackInfo.put(Base64.valueOf("", 1484 / 213), codecConfigInfoVideo.toString());

							// Codec config dimensions are used only when the track knows neither
							// width nor height.
							if(displayWidth <= 0 && displayHeight <=0)
							{
								displayWidth = codecConfigInfoVideo.getDisplayWidth();
								displayHeight = codecConfigInfoVideo.getDisplayHeight();
								frameWidth = codecConfigInfoVideo.getFrameWidth();
								frameHeight = codecConfigInfoVideo.getFrameHeight();
								metaDataWidth = codecConfigInfoVideo.getDisplayWidth();
								metaDataHeight = codecConfigInfoVideo.getDisplayHeight();
							}

							frameRate = codecConfigInfoVideo.getFrameRate();
						}
					}

					String videoCodecName = FLVUtils.videoCodecToMetaDataString(videoCodecId);

					tracksArray.put(FileChunk.copyValueOf(636 / 108, ""), new AMFDataItem(videoCodecName));
					// Sizes are written only when both display dimensions are positive, and the
					// frame rate only when positive.
					if(displayWidth > 0 && displayHeight > 0)
					{
						tracksArray.put(FileChunk.copyValueOf(4 - -8, ""), new AMFDataItem(displayWidth));
						tracksArray.put(Base64.valueOf("", 208 / 33), new AMFDataItem(displayHeight));
						
						tracksArray.put(Base64.valueOf("", 1150 / 199), new AMFDataItem(frameWidth));
						tracksArray.put(Base64.valueOf("", 27 * 47), new AMFDataItem(frameHeight));
	
						tracksArray.put(Base64.valueOf("", 33 + 72), new AMFDataItem(metaDataWidth));
						tracksArray.put(Base64.valueOf("", -66 - 43), new AMFDataItem(metaDataHeight));
					}
					
					if(frameRate > 0.0)
						tracksArray.put(FileChunk.copyValueOf(72 + 1, ""), new AMFDataItem(frameRate));
				}

				trackInfoItems.add(trackInfo);
			}

			tracksArray.put(Base64.valueOf("", 57 * 47), trackInfoItems);

			AMFDataObj streamInfo = new AMFDataObj();
			Iterator<String> itKeys = this.streamInfo.keySet().iterator();
			while (itKeys.hasNext())
			{
				String key = itKeys.next();
				String val = this.streamInfo.get(key);
				// Null values are skipped, since an AMF item is built from each value.
				if (val == null)
					continue;

				streamInfo.put(key, new AMFDataItem(val));
			}

			AMFDataObj streamAttributes = new AMFDataObj();
			itKeys = this.streamAttributes.keySet().iterator();
			while (itKeys.hasNext())
			{
				String key = itKeys.next();
				String val = this.streamAttributes.get(key);
				if (val == null)
					continue;

				streamAttributes.put(key, new AMFDataItem(val));
			}

			streamInfo.put(FileChunk.copyValueOf(59 * 3, ""), streamAttributes);

			tracksArray.put(Base64.valueOf("", 31 + 2), streamInfo);

			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(Base64.valueOf("", 37 * 3)));
			dataList.add(tracksArray);

			// Serialisation happens last, so any exception above leaves the result null.
			trackInfoData = dataList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", 40 + 52) + e.toString());
			e.printStackTrace();
		}

		return trackInfoData;
	}

	/**
	 * Instantiates the configured provider class by reflection with its no-argument constructor,
	 * creating a new one on each call. Returns null when no class name is configured, there is no
	 * application instance, or loading fails.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider metadataProvider = null;
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null && metadataProviderClassName != null)
		{
			try
			{
				Class<?> mClass = Class.forName(metadataProviderClassName);
				if (mClass != null)
				{
					metadataProvider = (IRTPMetadataProvider) mClass.newInstance();
					if (metadataProvider == null)
						WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.copyValueOf(881 / 252, "") + metadataProviderClassName);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.valueOf("", 31 * 13) + metadataProviderClassName);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.copyValueOf(-35 - -33, "") + e.toString());
			}
		}

		return metadataProvider;
	}

	/**
	 * Writes one data packet of type 18 into the media stream at the given timecode, using the
	 * custom provider's bytes when one is configured and the built-in packet otherwise. Nothing is
	 * written when the payload is null.
	 */
	private final void sendMetadata(long absTimecode)
	{
		try
		{
			IRTPMetadataProvider metadataProvider = createMetadataProvider();

			byte[] metaData = null;

			if (metadataProvider != null)
				metaData = metadataProvider.getMetadataPacket(this);
			else
				metaData = getMetadataPacket();

			if (metaData != null)
			{
				stream.setDataType(18);
				stream.setDataTC(absTimecode, true);
				stream.setDataSize(metaData.length);
				stream.startDataPacket();
				stream.addDataData(metaData, 0, metaData.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", 1421 / 209) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Clearing the set makes each track send metadata again on its next checkSendMetadata call.
	 */
	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Sends metadata at most once per track id until reset: with an audio and a video track,
	 * metadata goes out twice, once for the first packet seen on each.
	 */
	public void checkSendMetadata(long timecode, RTPTrack track)
	{
		synchronized(streamLock)
		{
			if (!sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadata(timecode);
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}
	
	/**
	 * Lets each track derive its codec config from its own track info; iterates without
	 * streamLock.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for (Iterator<RTPTrack> itTracks = tracks.values().iterator(); itTracks.hasNext();)
		{
			RTPTrack t = itTracks.next();
			t.extractCodecConfigFromTrackInfo();
		}
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Creates the transport on first use and caches it, so the multicast flag matters only on that
	 * first call. The order is a class named in the stream's properties, then the server's
	 * port-sharing manager, then the built-in multicast or MINA UDP transport.
	 */
	public IUDPTransport getUDPTransport(boolean multicast)
	{
		if (udpTransport == null)
		{
			String udpTransportClassName = null;

			IMediaStream stream = getStream();

			if (stream != null)
				udpTransportClassName = stream.getProperties()
						.getPropertyStr(multicast ? FileChunk.copyValueOf(-58 - 45, "") : FileChunk.copyValueOf(108 + 8, ""), udpTransportClassName);

			if (udpTransportClassName != null)
			{
				try
				{
					// Reflection errors are logged and creation falls through to the next source
					// instead of failing.
					Class<?> mClass = Class.forName(udpTransportClassName);
					if (mClass != null)
					{
						udpTransport = (IUDPTransport) mClass.newInstance();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.copyValueOf(863 / 253, "") + udpTransportClassName + Base64.valueOf("", 19 * 45) + e.toString());
				}

				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.copyValueOf(42 - -52, "") + udpTransportClassName);
			}

			if(udpTransport == null)
			{
				UDPPortSharingManager sharingManager = Server.getInstance().getUDPPortSharingManager();
				if(sharingManager != null)
					udpTransport = sharingManager.getTransport(multicast);
			}
				
			if (udpTransport == null)
			{
				if (multicast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			// Gives the transport the application's context string for its log lines when an
			// instance is available.
			if (udpTransport != null && getAppInstance() != null)
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
		}

		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}

	/**
	 * True for the system-clock and RTP-timecode methods, which do not wait for sender reports.
	 */
	public boolean isAVSyncNonSR()
	{
		return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
	}

	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Both getters return copies made under streamLock, so callers may keep and change them
	 * freely.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> streamInfoCopy = new HashMap<String, String>();
		synchronized(streamLock)
		{
			streamInfoCopy.putAll(streamInfo);
		}
		return streamInfoCopy;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> streamAttributesCopy = new HashMap<String, String>();
		synchronized(streamLock)
		{
			streamAttributesCopy.putAll(streamAttributes);
		}
		return streamAttributesCopy;
	}

	/**
	 * Case-insensitive prefix match on the name, tested in sender-report, system-clock,
	 * RTP-timecode order; an unmatched name gives 0 (AVSYNCMETHODS_UNKNOWN). The name must not be
	 * null.
	 */
	public static int avSyncNameToId(String name)
	{
		int syncId = 0;

		if (name.toLowerCase().startsWith(FileChunk.copyValueOf(929 / 165, "")))
			syncId = AVSYNCMETHODS_SENDERREPORT;
		else if (name.toLowerCase().startsWith(FileChunk.copyValueOf(5 * 47, "")))
			syncId = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (name.toLowerCase().startsWith(Base64.valueOf("", 11 * 47)))
			syncId = AVSYNCMETHODS_RTPTIMECODE;

		return syncId;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String audioLanguage)
	{
		this.mpegtsAudioLanguage = audioLanguage;
	}

	public int getMPEGTSProgramID()
	{
		return mpegtsProgramId;
	}

	public void setMPEGTSProgramID(int programId)
	{
		this.mpegtsProgramId = programId;
	}

	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPid;
	}

	public void setMPEGTSVideoPID(int videoPID)
	{
		this.mpegtsVideoPid = videoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPid;
	}

	public void setMPEGTSAudioPID(int audioPID)
	{
		this.mpegtsAudioPid = audioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}

	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}

	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}

	/**
	 * Before any play or record, isModeUknown is true and both other checks are false.
	 */
	public boolean isModePublish()
	{
		return this.mode == RTPStream.MODE_PUBLISH;
	}

	public boolean isModePlay()
	{
		return this.mode == RTPStream.MODE_PLAY;
	}

	public boolean isModeUknown()
	{
		return this.mode == RTPStream.MODE_UNKNOWN;
	}

	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	/**
	 * Called periodically. When a session timeout applies and isTimeout reports no touch within
	 * it, it closes the IoSession and any tunnelled POST sessions. Otherwise, for play mode
	 * without a fixed destination, it drives the player to write pending packets into msg's output
	 * stream.
	 */
	public void idle(IoSession ioSession, RtmpResponseMessage msg)
	{
		try
		{
			synchronized(streamLock)
			{
				boolean timedOut = false;
				// The timeout check needs an IoSession to close; without one, idle only drives
				// playback.
				if (ioSession != null)
				{
					int timeout = getRTSPSessionTimeout();
					if (timeout > 0)
					{
						long now = System.currentTimeMillis();
						// isTimeout needs two checks with no touch between them, so the first idle
						// call after activity never times out.
						if (isTimeout(now, timeout))
						{
							timedOut = true;
							String streamNameStr = "";
	
							IApplicationInstance appInstance = getAppInstance();

							if (appInstance != null)
							{
								streamNameStr += appInstance.getContextStr();
								streamNameStr += "";
							}
	
							IMediaStream stream = getStream();
							if (stream != null)
								streamNameStr += stream.getName();
	
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(
									FileChunk.copyValueOf(29 * 63, "") + getSession().getSessionId() + "" + streamNameStr + Base64.valueOf("", 53 * 43)
											+ timeout);
							try
							{
								ioSession.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.valueOf("", 48 - 58) + e.toString());
							}
							
							// An RTSP-over-HTTP session also has POST connections, which are
							// closed through the vhost's tunneling session so none are left open.
							RTPSession rtpSession = getSession();
							if(rtpSession != null)
							{
								String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
								if(tunnelingSessionId != null)
								{
									RTPContext rtpContext = rtpSession.getVHost().getRTPContext();
									RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
									if(tunnelingSession != null)
										tunnelingSession.closeAllPOSTSessions();
								}
							}
						}
					}
				}
				
				// Publishers are fed from the network and a timed-out session gets no more writes,
				// so only a live play session is driven here.
				if (!timedOut && !this.isModePublish())
				{
					IMediaStream stream = getStream();
					if (stream != null)
					{
						if (stream.isPlaying())
						{
							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
								if(rtpDestination == null)
								{
									// Scratch array required by the player's play call; its
									// contents are not used here.
									long[] allocatedTimecodeTotal = new long[8];
									player.play(msg == null ? null : msg.getOutputStream(), null, null, null, allocatedTimecodeTotal);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.valueOf("", 44 + 25) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Scans the stream's buffered play packets from newest to oldest and returns [audio, video,
	 * audioConfig, videoConfig]; slots stay null when nothing qualifies. For the codec ids 10
	 * (audio) and 7 (video), a packet counts only when its second byte is 1, and any other codec's
	 * packet of at least 2 bytes counts. Each match also fetches the codec config packet that
	 * applies at its timecode.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		AMFPacket[] packets = new AMFPacket[4];

		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();

		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioPacketConfig = null;
		AMFPacket videoPacketConfig = null;

		List<AMFPacket> playPackets = stream.getPlayPackets();

		if(playPackets != null && playPackets.size() > 0)
		{
			AMFPacket packet = null;
			for (int i = playPackets.size() - 1; i >= 0; i--)
			{
				packet = playPackets.get(i);
				int type = packet.getType();

				if (type == 8)
				{
					if (audioPacket == null)
					{
						if(packet.getSize() >= 2)
						{
							int codec = packet.getSecondByte();
	
							if (audioCodecId != 10 || codec == 1)
							{
								audioPacket = packet;
								audioPacketConfig = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
							}
						}
					}
				}
				else if (type == 9)
				{
					if (videoPacket == null)
					{
						if(packet.getSize() >= 2)
						{
							int codec = packet.getSecondByte();
							
							if (videoCodecId != 7 || codec == 1)
							{
								videoPacket = packet;
								videoPacketConfig = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
							}
						}
					}
				}

				// Stops as soon as both the newest audio and the newest video packet are found.
				if (videoPacket != null && audioPacket != null)
					break;
			}
		}
		
		packets[0] = audioPacket;
		packets[1] = videoPacket;
		packets[2] = audioPacketConfig;
		packets[3] = videoPacketConfig;

		return packets;
	}
	
	/**
	 * Reads a VOD file forward from start (a negative start means 0) in 1000 ms steps up to 12000
	 * ms past it, looking for the first audio and video media packets. For codec 10 audio or codec
	 * 7 video, second byte 1 marks media and 0 a config packet; other values are skipped. The
	 * reader's position is restored afterwards, so this inspection does not move playback.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double start)
	{
		AMFPacket[] packets = new AMFPacket[4];

		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioPacketConfig = null;
		AMFPacket videoPacketConfig = null;

		PlaylistCursor cursor = new PlaylistCursor();

	    long[] allocatedTimecode = new long[8]; 
	    PlaylistWriteControl writeControl = cursor.getWriteControl();
	    PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
	    List<AMFPacket> packetList = new ArrayList<AMFPacket>();
	    
	    // Example: start 5.0 gives start0 5000, first limit 6000 and last limit 17000, that is at
	    // most 12 reads.
	    long start0 = start < 0 ? 0 : Math.round(start * 1000);
	    long stepSize = 1000;
	    long startStep = 1000;
	    long end = start0 + 12000;

	    IMediaReaderStreamPosition streamPosition = mediaReader.getStreamPosition();
	    
	    long nextTimecode = start0 + startStep;
	    int idx = 0;
	    
	    do
	    {
		    packetList.clear();
		    writeControl.setMaxTC(nextTimecode);
		    mediaReader.writePackets(packetList, cursor, writeControl, writeResults, allocatedTimecode, null);
		    
			for(idx=0; idx<packetList.size(); idx++)
		    {
				AMFPacket packet = packetList.get(idx);
				int type = packet.getType();
				
		        if(type == 8)
		        {
	        		if(audioPacket == null)
	        		{
			    		if(packet.getSize() >= 2)
			    		{
							int codec = packet.getSecondByte();
			        		if(FLVUtils.getAudioCodec(packet) == 10 && codec != 1)
			        		{
			        			if(codec == 0)
			        				audioPacketConfig = packet;
			        		}
			        		else
				        		audioPacket = packet;
			    		}
		            }
		        }
		        else if(type == 9)
		        {
	        		if(videoPacket == null)
	        		{
	        			if(packet.getSize() >= 2)
	        			{
							int codec = packet.getSecondByte();
			        		if(FLVUtils.getVideoCodec(packet) == 7 && codec != 1)
			        		{
			        			if(codec == 0)
			        				videoPacketConfig = packet;
			        		}
			        		else
				        		videoPacket = packet;
	        			}
		            }
		        }
		        
		        if(videoPacket != null && audioPacket != null)
		            break;
			}
		    
			if(videoPacket != null && audioPacket != null)
				break;
		
			nextTimecode += stepSize;
	    }
	    while(nextTimecode <= end);
		
		// Restoring the saved position undoes the reading done above.
		mediaReader.setStreamPosition(streamPosition);
		
		packets[0] = audioPacket;
		packets[1] = videoPacket;
		packets[2] = audioPacketConfig;
		packets[3] = videoPacketConfig;
		
		return packets;
	}
	
	/**
	 * A useTCP of 0 lets forceMPEGTSOut decide the output format.
	 */
	public String describe(RTPSession session, RTPRequestStatus status)
{
		return describe(session, 0, status);
	}

	/**
	 * Fills the configured session name template with vhost, home path, application, instance and
	 * stream name values; falls back to the stream name when no template is set.
	 */
	private final String expandSessionName(IApplicationInstance appInstance)
	{
		String _sessionName = sessionName;
		
		if(_sessionName != null)
		{
			Map<String, String> replacements = new HashMap<String, String>();
			
			replacements.put(FileChunk.copyValueOf(-13 - 38, ""), appInstance.getVHost().getName());
			replacements.put(FileChunk.copyValueOf(-2 - -7, ""), appInstance.getVHost().getHomePath());
			replacements.put(FileChunk.copyValueOf(105 - 85, ""), appInstance.getApplication().getName());
			replacements.put(FileChunk.copyValueOf(1 - -54, ""), appInstance.getName());
			replacements.put(Base64.valueOf("", 1455 / 250), getStreamName());
			
			_sessionName = SystemUtils.expandEnvironmentVariables(_sessionName, replacements);
		}
		
		if (_sessionName == null)
			_sessionName = getStreamName();
		
		return _sessionName;
	}
	
	/**
	 * Same expansion as the session name, but with no fallback: an unset description stays null
	 * and describe leaves that line out.
	 */
	private final String expandSessionDescription(IApplicationInstance appInstance)
	{
		String _sessionDescription = sessionDescription;
		
		if(_sessionDescription != null)
		{
			Map<String, String> replacements = new HashMap<String, String>();
			
			replacements.put(FileChunk.copyValueOf(47 * 35, ""), appInstance.getVHost().getName());
			replacements.put(FileChunk.copyValueOf(28 - 20, ""), appInstance.getVHost().getHomePath());
			replacements.put(FileChunk.copyValueOf(-17 + 53, ""), appInstance.getApplication().getName());
			replacements.put(Base64.valueOf("", 59 * 41), appInstance.getName());
			replacements.put(FileChunk.copyValueOf(47 * 17, ""), getStreamName());
			
			_sessionDescription = SystemUtils.expandEnvironmentVariables(_sessionDescription, replacements);
		}
		
		return _sessionDescription;
	}
	
	/**
	 * Rebuilds the tracks as one MPEG-TS track when mpegtsOut is set: it clears the existing
	 * tracks, takes the newest or first packets, and feeds both the audio and the video info into
	 * that single track with packetizer id 0. It returns without changes when the app instance,
	 * the stream or reader, or the packetizer is missing.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return;

		IVHost vhost = appInstance.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
		int timescale = -1;
		IRTPPacketizer mpegtsPacketizer = null;

		if (mpegtsOut)
		{
			clearTracks();

			IMediaStream tStream = null;
			IMediaReader tMediaReader = null;
			boolean live = isLive();
			if(live)
			{
				tStream = appInstance.getStreams().getStream(getStreamName());
				if (tStream == null)
					return;
			}
			else
			{
				tMediaReader = mediaReader;
				if (tMediaReader == null)
					return;
			}
			
			AMFPacket[] packets = live ? getLastPacketsByType(tStream) : getLastPacketsByType(tMediaReader, -1.0);
			AMFPacket audioPacket = packets[0];
			AMFPacket videoPacket = packets[1];
			AMFPacket audioConfigPacket = packets[2];
			AMFPacket videoConfigPacket = packets[3];

			int mpegtsTransportId = 0;
			RTPPacketizerItem mpegtsPacketizerItem = rtpContext.getStreamPacketizerItem(appInstance, mpegtsTransportId);
			if (mpegtsPacketizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.valueOf("", 15 + 105) + mpegtsTransportId);
				return;
			}

			mpegtsPacketizer = mpegtsPacketizerItem.getInstance(appInstance, getSession());
			if (mpegtsPacketizer == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(-49 - 56, "") + mpegtsTransportId);
				return;
			}

			// setup the transport 
			Base64.valueOf("", 1300 / 190);
			int trackId = 0;
			
			RTPTrack audioTrack = new RTPTrack(Base64.valueOf("", -52 - -28));
			addTrack(audioTrack);
			// Both media types are extracted into this one track, which carries the combined
			// transport stream.
			audioTrack.setTrackType(0);
			
			mpegtsPacketizer.extractStreamInfo(audioTrack, audioPacket, audioConfigPacket);
			mpegtsPacketizer.extractStreamInfo(audioTrack, videoPacket, videoConfigPacket);
		
			RTPDescribeInfo describeInfo = mpegtsPacketizer.getDescribeInfo(audioTrack, tStream, null, null, trackId, timescale);
			timescale = describeInfo.getTimescale();
			
			audioTrack.setRTPPacketizer(mpegtsPacketizer);
			audioTrack.setTimescale(timescale);
		}
	}
	
	/**
	 * Builds SDP text for this stream and creates the matching tracks as a side effect, so it must
	 * run before play needs them. It sets 403 without an application instance and 404 without a
	 * live stream or VOD reader. Returns null if nothing was written.
	 */
	public String describe(RTPSession session, int useTCP, RTPRequestStatus status)
	{
		StringBuffer describe = new StringBuffer();

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			RTSPStatics.setStatus(status, 403);
		else
		{
			IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();

			boolean multicastTransport = false;
			String connectionAddr=rtspConnectionIpAddress;
			String connectionLocType=rtspOriginAddressType;
			String streamOutAudioHost = null;
			String streamOutVideoHost = null;
			int streamOutMapVideoPort = 0;
			int streamOutMapAudioPort = 0;
			int streamOutMapStreamPort = 0;
			int streamOutTTL = -1;
			
			// A fixed destination overrides useTCP: a stream destination forces MPEG-TS (1),
			// anything else forbids it (-1). A multicast destination also supplies the host,
			// per-media hosts, ports and TTL.
			if(rtpDestination != null)
			{
				useTCP = rtpDestination.isStream() ? 1 : -1;
				
				multicastTransport = rtpDestination.isMulticast();
				if(multicastTransport)
				{
					connectionLocType = rtpDestination.getHostType();
					connectionAddr = rtpDestination.getHost();
					streamOutAudioHost = rtpDestination.getAudioHost();
					streamOutVideoHost = rtpDestination.getVideoHost();
					streamOutTTL = rtpDestination.getTTL();
					if(rtpDestination.getAudioPort() > 0)
						streamOutMapAudioPort = rtpDestination.getAudioPort();
					if(rtpDestination.getVideoPort() > 0)
						streamOutMapVideoPort = rtpDestination.getVideoPort();
					if(rtpDestination.getStreamPort() > 0)
						streamOutMapStreamPort = rtpDestination.getStreamPort();
				}
				
			}
			
			// Positive useTCP forces MPEG-TS output, negative disables it, and zero uses the
			// configured default.
			if(useTCP > 0)
				mpegtsOut = true;
			else if(useTCP < 0)
				mpegtsOut = false;
			else
				mpegtsOut = forceMPEGTSOut;
			
			IMediaStream tStream = null;
			IMediaReader tMediaReader = null;
			boolean live = isLive();
			if(live)
			{
				tStream = appInstance.getStreams().getStream(getStreamName());
				if (tStream == null)
				{
					RTSPStatics.setStatus(status, 404);
					return describe.length() == 0 ? null : describe.toString();
				}
			}
			else
			{
				tMediaReader = mediaReader;
				if (tMediaReader == null)
				{
					RTSPStatics.setStatus(status, 404);
					return describe.length() == 0 ? null : describe.toString();
				}
			}
			
			String networkProtocol = FileChunk.copyValueOf(45 * 17, "");
			// TTL is added only for multicast with a positive TTL; otherwise the string is empty.
			int streamOutTTLOption = (multicastTransport && streamOutTTL > 0) ? streamOutTTL : -1;
			String streamOutTTLStr = streamOutTTLOption >= 0 ? ""+streamOutTTLOption : "";

			String duration = FileChunk.copyValueOf(323 / 54, "");
			// VOD adds its duration in seconds from the reader, for example 125000 ms gives 125.0.
			if (!this.live)
			{
				duration = Base64.valueOf("", 57 + 70) + (tMediaReader.getDuration() / 1000.0);
			}

			String sessionId = session.getSessionId();
			String sessionName = expandSessionName(appInstance);
			String sessionDescription = expandSessionDescription(appInstance);

			describe.append(FileChunk.copyValueOf(58 - 30, ""));
			// The session id is used as both the SDP session id and its version.
			describe.append(Base64.valueOf("", 4 + 3) + sessionId + " " + sessionId + FileChunk.copyValueOf(38 + 34, "") + this.rtspOriginAddressType + " " + rtspOriginIpAddress + FileChunk.copyValueOf(58 - -12, ""));
			describe.append(FileChunk.copyValueOf(50 - -48, "") + sessionName + Base64.valueOf("", 86 + 60));
			if (sessionDescription != null)
				describe.append(Base64.valueOf("", -36 - -48) + sessionDescription + Base64.valueOf("", 53 - -31));
			if (connectionAddr != null)
				describe.append(FileChunk.copyValueOf(5 * 25, "") + connectionLocType + " " + connectionAddr + streamOutTTLStr + FileChunk.copyValueOf(9 * 45, ""));
			describe.append(Base64.valueOf("", 875 / 148));
			describe.append(FileChunk.copyValueOf(807 / 193, "") + sdpLang + FileChunk.copyValueOf(820 / 169, ""));
			describe.append(Base64.valueOf("", 552 / 94) + duration + FileChunk.copyValueOf(10 + 51, ""));
			describe.append(Base64.valueOf("", -35 - -46));
			
			// Extra lines tagged for the stream location come right after the session-level lines.
			if(extraLines.size() > 0)
			{
				for (Iterator<RTSPExtraLine> iterator = extraLines.iterator(); iterator.hasNext();)
				{
					RTSPExtraLine extraLine = iterator.next();
					if (extraLine.type != SDPLOCATION_STREAM)
						continue;
					describe.append(extraLine.text + Base64.valueOf("", 37 * 41));
				}
			}

			// Codec ids come from the newest live packets or the first VOD packets; -1 means that
			// media type is absent and gets no section.
			AMFPacket[] packets = live ? getLastPacketsByType(tStream) : getLastPacketsByType(tMediaReader, -1.0);
			AMFPacket audioPacket = packets[0];
			AMFPacket videoPacket = packets[1];
			AMFPacket audioPacketConfig = packets[2];
			AMFPacket videoPacketConfig = packets[3];

			int audioCodecId;

			audioCodecId = -1;
			if(audioPacket != null)
				audioCodecId = FLVUtils.getAudioCodec(audioPacket);
			
			int videoCodecId;
			videoCodecId = -1;
			if(videoPacket != null)
				videoCodecId = FLVUtils.getVideoCodec(videoPacket);
			
			int trackId = 0;
			int timescale = -1;
			RTPDescribeInfo streamDescribeInfo = null;
			IRTPPacketizer mpegtsPacketizer = null;

			// MPEG-TS output uses one combined track and one media section; the per-codec sections
			// below are then skipped.
			if (mpegtsOut)
			{
				int mpegtsTransportId = 0;
				RTPPacketizerItem mpegtsPacketizerItem = session.getStreamPacketizerItem(rtpContext, appInstance, mpegtsTransportId);
				if (mpegtsPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.copyValueOf(40 + 63, "") + mpegtsTransportId);
				}
				else
				{
					mpegtsPacketizer = mpegtsPacketizerItem.getInstance(appInstance, session);
					if (mpegtsPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(94 - 40, "") + mpegtsTransportId);
					}
					else
					{
						// setup the transport 
						String audioConfigSubUrl = FileChunk.copyValueOf(35 * 29, "");
						
						RTPTrack audioTrack = new RTPTrack(FileChunk.copyValueOf(73 + 118, ""));
						addTrack(audioTrack);
						audioTrack.setTrackType(0);
						
						mpegtsPacketizer.extractStreamInfo(audioTrack, audioPacket, audioPacketConfig);
						mpegtsPacketizer.extractStreamInfo(audioTrack, videoPacket, videoPacketConfig);
					
						streamDescribeInfo = mpegtsPacketizer.getDescribeInfo(audioTrack, tStream, null, null, trackId, timescale);
						timescale = streamDescribeInfo.getTimescale();
						
						audioTrack.setRTPPacketizer(mpegtsPacketizer);
						audioTrack.setTimescale(timescale);
						if(rtpDestination != null)
							audioTrack.setRTPWrapped(rtpDestination.isRTPWrapped());

						describe.append(FileChunk.copyValueOf(884 / 138, "") + streamOutMapStreamPort + " " + networkProtocol + " " + streamDescribeInfo.getSDPTypeId() + Base64.valueOf("", 432 / 63));
						
						describe.append(streamDescribeInfo.getSDPStr());
						
						// Inside the combined MPEG-TS section, extra lines tagged for video are
						// the ones appended.
						if(extraLines.size() > 0)
						{
							for (Iterator<RTSPExtraLine> iterator = extraLines.iterator(); iterator.hasNext();)
							{
								RTSPExtraLine extraLine = iterator.next();
								if (extraLine.type != SDPLOCATION_VIDEO)
									continue;
								describe.append(extraLine.text + FileChunk.copyValueOf(1190 / 207, ""));
							}
						}
						
						describe.append(Base64.valueOf("", 37 - -23) + audioConfigSubUrl + FileChunk.copyValueOf(39 * 17, ""));
					}
				}
			}

			int trackIndex = 1;
				
			// Audio is described only without MPEG-TS output and when an audio packet was found; a
			// missing packetizer is logged and the section is left out.
			if (!mpegtsOut && audioCodecId != -1)
			{
				RTPPacketizerItem audioPacketizerItem = session.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
				if (audioPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.copyValueOf(83 - 25, "") + audioCodecId + FileChunk.copyValueOf(1033 / 243, "") + FLVUtils.audioCodecToString(audioCodecId));
				}
				else
				{
					IRTPPacketizer audioPacketizer = audioPacketizerItem.getInstance(appInstance, session);
					if (audioPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(898 / 210, "") + audioCodecId + FileChunk.copyValueOf(340 / 89, "") + FLVUtils.audioCodecToString(audioCodecId));
					}
					else
					{
						// setup the audioTrack 
						String audioTrackName = FileChunk.copyValueOf(13 * 43, "") + trackIndex;
						// Track numbers are given in order: audio takes 1 when present and video
						// then takes 2; video alone takes 1.
						trackIndex++;
						
						RTPTrack audioTrack = new RTPTrack(audioTrackName);
						addTrack(audioTrack);
						audioTrack.setTrackType(8);
						
						audioPacketizer.extractStreamInfo(audioTrack, audioPacket, audioPacketConfig);
						streamDescribeInfo = audioPacketizer.getDescribeInfo(audioTrack, tStream, audioPacket, audioPacketConfig, trackId, timescale);

						// This branch runs only without MPEG-TS output, so mpegtsPacketizer is
						// still null and the audio packetizer is used, and the section below is
						// always written.
						audioTrack.setRTPPacketizer(mpegtsPacketizer != null ? mpegtsPacketizer : audioPacketizer);
						audioTrack.setTimescale(streamDescribeInfo.getTimescale());
						audioTrack.setChannelCount(streamDescribeInfo.getChannels());
						if(rtpDestination != null)
							audioTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						if(mpegtsPacketizer == null)
						{
							
							describe.append(FileChunk.copyValueOf(15 * 35, "") + streamOutMapAudioPort + " " + networkProtocol + " " + streamDescribeInfo.getSDPTypeId() + FileChunk.copyValueOf(-29 - 48, ""));
							if(streamOutAudioHost != null)
								describe.append(FileChunk.copyValueOf(500 / 74, "") + connectionLocType + " " + streamOutAudioHost + streamOutTTLStr + Base64.valueOf("", 109 - 100));
							
							describe.append(streamDescribeInfo.getSDPStr());
							
							if(extraLines.size() > 0)
							{
								for (Iterator<RTSPExtraLine> iterator = extraLines.iterator(); iterator.hasNext();)
								{
									RTSPExtraLine extraLine = iterator.next();
									if (extraLine.type != SDPLOCATION_AUDIO)
										continue;
									describe.append(extraLine.text + FileChunk.copyValueOf(59 * 49, ""));
								}
							}
							
							describe.append(Base64.valueOf("", 63 * 35) + audioTrackName + Base64.valueOf("", 40 - -39));
						}
					}
				}
				
			}

			// Video mirrors the audio path with its own packetizer, track type 9 and the
			// SDPLOCATION_VIDEO extra lines.
			if (!mpegtsOut && videoCodecId != -1)
			{
				RTPPacketizerItem videoPacketizerItem = session.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
				if (videoPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.valueOf("", -12 - 30) + videoCodecId + Base64.valueOf("", 1056 / 160) + FLVUtils.videoCodecToString(videoCodecId));
				}
				else
				{
					IRTPPacketizer videoPacketizer = videoPacketizerItem.getInstance(appInstance, session);
					if (videoPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(47 * 31, "") + videoCodecId + Base64.valueOf("", 17 * 13) + FLVUtils.videoCodecToString(videoCodecId));
					}
					else
					{
						// setup the track 
						String trackName = FileChunk.copyValueOf(43 * 17, "") + trackIndex;
						trackIndex++;
						
						RTPTrack track = new RTPTrack(trackName);
						addTrack(track);
						track.setTrackType(9);

						videoPacketizer.extractStreamInfo(track, videoPacket, videoPacketConfig);

						streamDescribeInfo = videoPacketizer.getDescribeInfo(track, tStream, videoPacket, videoPacketConfig, trackId, timescale);

						track.setRTPPacketizer(mpegtsPacketizer != null ? mpegtsPacketizer : videoPacketizer);
						track.setTimescale(streamDescribeInfo.getTimescale());
						if(rtpDestination != null)
							track.setRTPWrapped(rtpDestination.isRTPWrapped());

						if(mpegtsPacketizer == null)
						{
							
							describe.append(Base64.valueOf("", 55 * 53) + streamOutMapVideoPort + " " + networkProtocol + " " + streamDescribeInfo.getSDPTypeId() + FileChunk.copyValueOf(51 - -27, ""));
							if(streamOutVideoHost != null)
								describe.append(Base64.valueOf("", 51 * 27) + connectionLocType + " " + streamOutVideoHost + streamOutTTLStr + Base64.valueOf("", 38 - -32));
							
							describe.append(streamDescribeInfo.getSDPStr());
							
							if(extraLines.size() > 0)
							{
								for (Iterator<RTSPExtraLine> iterator = extraLines.iterator(); iterator.hasNext();)
								{
									RTSPExtraLine extraLine = iterator.next();
									if (extraLine.type != SDPLOCATION_VIDEO)
										continue;
									describe.append(extraLine.text + FileChunk.copyValueOf(15 + 51, ""));
								}
							}
							
							describe.append(Base64.valueOf("", 567 / 126) + trackName + Base64.valueOf("", 21 * 17));
						}
					}
				}
			}
		}
		
		return describe.length() == 0 ? null : describe.toString();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * Maps a stream timecode to wall-clock NTP time, taking the first timecode seen as the base.
	 * With startTimeMillis S, a first call with 5000 fixes the base, and a later 7000 gives S+2000
	 * converted to NTP.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long normTimecode = timecode;
		synchronized(streamLock)
		{
			if (ntpBaseTimecode == -1)
				ntpBaseTimecode = timecode;

			normTimecode = startTimeMillis + (timecode - ntpBaseTimecode);
		}
		return SystemUtils.toNTPTime(normTimecode);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * RTP-Info text plus the packet sequence numbers it refers to; -1 means no packet of that type
	 * was found.
	 */
	class RTPInfo
	{
		String rtpInfo = null;
		long audioPacketSeq = -1L;
		long videoPacketSeq = -1L;
	}
	
	/**
	 * Builds RTP-Info only for per-media tracks (no stream track): the timecode comes from the
	 * audio packet when present, else from the video packet, and both sequence numbers are
	 * recorded. If anything is missing the result stays empty.
	 */
	public RTPInfo getRTPInfo(double start, int videoNextSeqStart, int audioNextSeqStart)
	{
		RTPInfo rtpInfo = new RTPInfo();
		long timecode = -1L;

		try
		{
			RTPTrack streamTrack = getStreamTrack();
			if(streamTrack == null)
			{				
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					boolean live = isLive();
					IMediaStream tStream = null;
					IMediaReader tMediaReader = null;
					if(live)
					{
						tStream = appInstance.getStreams().getStream(getStreamName());
						if (tStream == null)
							return rtpInfo;
					}
					else
					{
						tMediaReader = mediaReader;
						if (tMediaReader == null)
							return rtpInfo;
					}

					AMFPacket[] packets = live ? getLastPacketsByType(tStream) : getLastPacketsByType(tMediaReader, start);
					AMFPacket audioPacket = packets[0];
					AMFPacket videoPacket = packets[1];
					
					if(audioPacket != null || videoPacket != null)
					{
						if (videoPacket != null)
							timecode = videoPacket.getAbsTimecode();
						if (audioPacket != null)
							timecode = audioPacket.getAbsTimecode();
						if(timecode >= 0)
						{
							rtpInfo.rtpInfo = formatRTPInfo(timecode, videoNextSeqStart, audioNextSeqStart);
							if(audioPacket != null)
								rtpInfo.audioPacketSeq = audioPacket.getSeq();
							if(videoPacket != null)
								rtpInfo.videoPacketSeq = videoPacket.getSeq();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(1039 / 222, "") + e.toString());
		}
	
		return rtpInfo;
	}
	
	/**
	 * Adds one entry per track, using the track's setup URL when known or else its id, the video
	 * or audio next sequence number, and an RTP timestamp of timecode × timescale / 1000 wrapped
	 * at 2^32. Example: timecode 2000 with timescale 90000 gives 180000.
	 */
	public String formatRTPInfo(long timecode, int videoNextSeq, int audioNextSeq)
	{
		String rtpInfo = null;
		for (String trackId : tracks.keySet())
		{
			RTPTrack track = tracks.get(trackId);
			if (track == null)
				continue;
			String trackURI = trackId;

			String trackSetupURL = track.getRTSPSetupURL();
			if (trackSetupURL != null)
				trackURI = trackSetupURL;

			int nextSequence = track.isVideo() ? videoNextSeq : audioNextSeq;
			// The modulus keeps the value inside the 32-bit RTP timestamp range.
			long rtpTimestamp = timecode * track.getTimescale() / 1000L % 4294967296L;

			String sep = rtpInfo == null ? "" : "";
			rtpInfo = (rtpInfo != null ? rtpInfo : "") + sep + Base64.valueOf("", -10 - 5) + trackURI + Base64.valueOf("", 49 * 41) + nextSequence + Base64.valueOf("", 7 * 29) + rtpTimestamp;
		}

		return rtpInfo;
	}

	public String getRTSPSessionName()
	{
		return sessionName;
	}

	public void setRTSPSessionName(String sessionName)
	{
		this.sessionName = sessionName;
	}

	public String getRTSPSessionDescription()
	{
		return sessionDescription;
	}

	public void setRTSPSessionDescription(String sessionDescription)
	{
		this.sessionDescription = sessionDescription;
	}

	public boolean isSendSDESEvents()
	{
		synchronized(streamLock)
		{
			return sendSDESEvents;
		}
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut()
	{
		synchronized(streamLock)
		{
			return mpegtsOut;
		}
	}

	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}

	/**
	 * Chooses one entry from a transport list offered by a client. Entries are keyed by their
	 * first two parts, then a fixed order of preferred keys is tried (one order for MPEG-TS
	 * output, another otherwise), combined with a suffix chosen by whether the destination is
	 * multicast. Next comes a prefix scan, and then the first entry or the raw string.
	 */
	public String transportFindBestMatch(String transport)
	{
		String matched = transport;
		if(transport.indexOf("") >= 0)
		{
			try
			{
				Map<String, String> transports = new HashMap<String, String>();
				List<String> transportList = new ArrayList<String>();
				
				String[] transportParts = transport.split(Base64.valueOf("", 31 * 57));
		
				for(int i=0; i<transportParts.length; i++)
				{
					String trans = transportParts[i].trim();
					if(trans.length() > 0)
					{
						transportList.add(trans);
						try
						{
							String[] tparts = trans.split(FileChunk.copyValueOf(43 * 9, ""));
							// Entries with fewer than two parts are not indexed, but they stay in
							// transportList for the final fallback.
							if(tparts.length >= 2)
								transports.put(tparts[0] + "" + tparts[1], trans);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", 1356 / 239) + transport + FileChunk.copyValueOf(1576 / 243, "") + e.toString());
						}
					}
				}

				boolean mpegtsOut = isMPEGTSOut();
				boolean rtsp = false;
				// The local named rtsp holds whether the fixed destination is multicast, and it
				// selects the suffix appended to each candidate key.
				if(rtpDestination != null)
					rtsp = rtpDestination.isMulticast();
				String sUni = rtsp ? Base64.valueOf("", 434 / 91) : FileChunk.copyValueOf(-31 - 20, "");
				
				matched = null;
				if(mpegtsOut)
				{
					matched = transports.get(Base64.valueOf("", 49 - 15) + sUni);
					if(matched == null)
					{
						matched = transports.get(FileChunk.copyValueOf(63 * 21, "") + sUni);
						if(matched == null)
						{
							matched = transports.get(FileChunk.copyValueOf(400 / 94, "") + sUni);
							if(matched == null)
							{
								matched = transports.get(FileChunk.copyValueOf(47 * 17, "") + sUni);
								if(matched == null)
								{
									matched = transports.get(Base64.valueOf("", 84 + 79) + sUni);
									if(matched == null)
									{
										matched = transports.get(Base64.valueOf("", 1027 / 219) + sUni);
										if(matched == null)
										{
											// The prefix scan follows HashMap order, so with
											// several matching keys which one wins is not defined.
											Set<String> keys = transports.keySet();
											for(String key : keys)
											{
												if(key.startsWith(Base64.valueOf("", 190 / 31)) && key.indexOf(sUni) >= 0)
												{
													matched = transports.get(key);
													break;
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else
				{
					matched = transports.get(Base64.valueOf("", -1 - -63) + sUni);
					if(matched == null)
					{
						matched = transports.get(FileChunk.copyValueOf(61 - -51, "") + sUni);
						if(matched == null)
						{
							matched = transports.get(FileChunk.copyValueOf(788 / 116, "") + sUni);
							if(matched == null)
							{
								matched = transports.get(Base64.valueOf("", 407 / 78) + sUni);
								if(matched == null)
								{
									Set<String> keys = transports.keySet();
									for(String key : keys)
									{
										if(key.startsWith(Base64.valueOf("", -59 - -56)) && key.indexOf(sUni) >= 0)
										{
											matched = transports.get(key);
											break;
										}
									}
								}
							}
						}
					}
				}
				
				// With no preferred match the client's first offered entry is used, or the
				// untouched input if none was non-empty.
				if(matched == null)
				{
					if(transportList.size() > 0)
						matched = transportList.get(0);
					else
						matched = transport;
				}
				
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.valueOf("", 113 + 112) + matched);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(82 + 40, "") + transport + FileChunk.copyValueOf(-49 - 39, "") + e.toString());
			}
		}

		return matched; 
	}

	/**
	 * Returns 0, 2, 4 and so on on successive calls, leaving each odd number free to pair with the
	 * even one handed out.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int interleavePort = 0;
		synchronized(streamLock)
		{
			interleavePort = nextInterleavePort;
			nextInterleavePort = nextInterleavePort + 2;
		}
		return interleavePort;
	}

	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}
	
	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaxPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaxPendingWriteBytes)
	{
		this.rtspMaxPendingWriteBytes = rtspMaxPendingWriteBytes;
	}
	
	/**
	 * Reports a timeout only when touchCounter has not changed since the previous check and more
	 * than sessionTimeout ms have passed since then. Any touch, or the very first check, just
	 * restarts the window. Example: a check at 0 and then at 95000 with no touch and a 90000
	 * timeout gives true.
	 */
	public boolean isTimeout(long now, int sessionTimeout)
	{
		boolean timeout = false;
		long elapsed = 0;

		synchronized (timeoutLock)
		{
			if (lastTouchCounter < 0 || touchCounter != lastTouchCounter)
			{
				lastTouchCounter = touchCounter;
				lastTimeoutCheck = now;
			}
			else
			{
				elapsed = now - lastTimeoutCheck;
				if (elapsed > sessionTimeout)
					timeout = true;
			}
		}

		return timeout;
	}

	/**
	 * Records activity under timeoutLock so that the next isTimeout call restarts its window.
	 */
	public void touch()
	{
		synchronized (timeoutLock)
		{
			touchCounter++;
		}
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	/**
	 * An empty address is stored as null, so callers can treat null as the only unset value.
	 */
	public void setRTSPBindIpAddress(String ipAddress)
	{
		if (ipAddress != null)
		{
			if (ipAddress.length() <= 0)
				ipAddress = null;
		}
		this.rtspBindIpAddress = ipAddress;
		
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String connectionIpAddress)
	{
		this.rtspConnectionIpAddress = connectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}
	
	public void setRTSPConnectionAddressType(String connectionAddressType)
	{
		this.rtspConnectionAddressType = connectionAddressType;
	}
	
	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String originIpAddress)
	{
		this.rtspOriginIpAddress = originIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}
	
	public void setRTSPOriginAddressType(String originAddressType)
	{
		this.rtspOriginAddressType = originAddressType;
	}
	
	/**
	 * The VOD getters and setters go through streamLock because startPlayback updates these fields
	 * under that lock.
	 */
	public long getVODStartTimeTC()
	{
		long startTimeTC = -1;
		synchronized (streamLock)
		{
			startTimeTC = vodStartTimeTC;
		}

		return startTimeTC;
	}

	public void setVODStartTimeTC(long startTimeTC)
	{
		synchronized (streamLock)
		{
			vodStartTimeTC = startTimeTC;
		}
	}

	public long getVODLastTimeTC()
	{
		long lastTimeTC = -1;
		synchronized (streamLock)
		{
			lastTimeTC = vodLastTimeTC;
		}

		return lastTimeTC;
	}

	public void setVODLastTimeTC(long lastTimeTC)
	{
		synchronized (streamLock)
		{
			vodLastTimeTC = lastTimeTC;
		}
	}

	public long getVODPlayLen()
	{
		long playLen = -1;
		synchronized (streamLock)
			{
				playLen = vodPlayLen;
			}

		return playLen;
	}

	public void setVODPlayLen(long playLen)
	{
		synchronized (streamLock)
		{
			vodPlayLen = playLen;
		}
	}
	
	public boolean isStreamStarted()
	{
		boolean isStreamStarted = false;
		synchronized (streamLock)
		{
			isStreamStarted = this.streamStarted;
		}
		return isStreamStarted;
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		synchronized(streamLock)
		{
			return rtspAlwaysUseSdpPorts;
		}
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSdpPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSdpPorts = rtspAlwaysUseSdpPorts;
		}
	}
	
	/**
	 * Appended lines are emitted by describe in the section matching location, which should be one
	 * of the SDPLOCATION_ codes.
	 */
	public void putRTSPSessionExtraLine(int location, String line)
	{
		synchronized (streamLock)
		{
			extraLines.add(new RTSPExtraLine(location, line));
		}
	}

	public void clearRTSPSessionExtraLines()
	{
		synchronized (streamLock)
		{
			extraLines.clear();
		}
	}

	/**
	 * Returns a copy so callers can iterate without holding streamLock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> extraLines = new ArrayList<RTSPExtraLine>();
		synchronized (streamLock)
		{
			extraLines.addAll(this.extraLines);
		}
		return extraLines;
	}
	
	public RTPDestination getRTPDestination()
	{
		RTPDestination dest = null;
		synchronized(streamLock)
		{
			dest = this.rtpDestination;
		}
		return dest;
	}
	
	/**
	 * Takes effect at the next describe, startPlayback or idle call, each of which checks the
	 * destination.
	 */
	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}
	
	/**
	 * The language value is inserted into the session-level lines by describe.
	 */
	public String getSDPLang()
	{
		String lang;
		synchronized (streamLock)
		{
			lang = this.sdpLang;
		}

		return lang;
	}

	public void setSDPLang(String lang)
	{
		synchronized (streamLock)
		{
			this.sdpLang = lang;
		}
	}
	
	public boolean isRTPIgnoreProfileLevelId()
	{
		return ignoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean ignoreProfileLevelId)
	{
		this.ignoreProfileLevelId = ignoreProfileLevelId;
	}
	
	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}
	
}
