/*
 * Streams a playlist of media files onto one media stream by writing one slice of packets per call
 * to play(), from a reader opened on the current playlist node. seek, pause, startPlay and
 * switchName only record requests on the shared cursor or in pendingSwitch. The next play() call
 * acts on them: it sends the start, seek or unpause notice and writes the first block of data up
 * to a buffer window. Later calls pace output by comparing elapsed wall time with the media time
 * already written, and lower the video and audio filters when the client falls behind. Each pass
 * that writes data adds a tracker to a newest-first list and attaches it to the client's pending
 * write, so later passes can estimate how far the client has got. When the reader reaches its end,
 * advanceNode moves to the next node or marks the whole playlist as ended.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Play state is changed inside synchronized(stream) blocks and the client buffer time inside
 * synchronized(bufferLock). play() checks cursor.isBreakLoop() and running again at the start of
 * each locked phase, so an interrupt or shutdown takes effect between phases of a pass.
 */
public class PlaylistPlayer
{
	
	/**
	 * play() switches on cursor.getSeekType(). NONE is a fresh start of a node and sends a play
	 * start. SEEK sends a play seek, and UNPAUSE sends an unpause notice, both using the location
	 * stored by seekInternal.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;
	
	/**
	 * Holds a file switch request from switchName until play() takes it out of pendingSwitch;
	 * play() reads only name and streamExt from it.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String storagePath = null;
		String streamExt = null;
		String queryStr = null;
		double playStart = 0.0;
		double playLen = 0.0;
		int playReset = 0;
		
		public PlaylistSwitch(String name, String storagePath, String streamExt, String queryStr, double playStart, double playLen, int playReset)
		{
			this.name = name;
			this.storagePath = storagePath;
			this.streamExt = streamExt;
			this.queryStr = queryStr;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}
		
		@Override
		public String toString()
		{
			// Wraps the switch target's name between two fixed strings for the stdout line printed
			// when play() takes the request.
			return		Base64.valueOf("",53 * 41) + name + FileChunk.copyValueOf(378 / 77, "");
		}
	}
	
	private Playlist playlist = null;
	/**
	 * Reader for the node at playlistIndex, or null until one is created. It is closed and set to
	 * null on shutdown, on a playlist reset, when advanceNode moves to the next node, and when
	 * seekInternal changes node.
	 */
	private IMediaReader reader = null;
	/**
	 * Per-node play position, seek results and play flags, shared between play() and the control
	 * methods.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	/**
	 * Index of the current node; advanceNode sets it back to size-1 once the playlist has ended,
	 * so playlist.get(playlistIndex) stays in range.
	 */
	private int playlistIndex = 0;
	/**
	 * Set when the last node has finished or a zero-length play has sent its start frame; while
	 * set, play() does no pacing writes and advanceNode does nothing.
	 */
	private boolean playlistEnded = false;
	/**
	 * Scratch buffer handed to StreamUtils.directOutput; ensureBuffer grows it to the current
	 * chunk size and never shrinks it.
	 */
	private byte[] chunkBuffer = null;
	/**
	 * Header reused for every direct packet write in this class: [0] is the message type (8 for
	 * audio, 18 for data), [1] the payload length and [2] the timecode cut to its low 32 bits.
	 */
	private int[] packetHeader = null;
	/**
	 * Separate lock for bufferTime, so setBufferTime does not have to wait for a play pass that
	 * holds the stream lock.
	 */
	private Object bufferLock = null;
	private int bufferTime = 0;
	/**
	 * Cleared only by shutdown; once false, play() returns 0 or leaves its labelled block at the
	 * next check.
	 */
	private boolean running = true;
	/**
	 * Replaced in startPlay by the player's throttled flag. When false, every pacing pass uses the
	 * fixed window minBufferTimeCur instead of the elapsed-time window.
	 */
	private boolean adaptiveBuffer = true;
	/**
	 * Set after a play start, seek or unpause notice has been sent, and cleared when the matching
	 * play stop is sent, so at most one stop follows each start.
	 */
	private boolean pendingPlayStop = false;

	// Settings read from the stream properties
	private boolean ignoreSendSeq = false;
	/**
	 * Lag thresholds in milliseconds, checked from the largest: lag above threshold1 sets video
	 * filter 0, above threshold2 sets 1, and above threshold3 sets 3; otherwise the filter stays 7
	 * (full).
	 */
	private int videoFilterThreshold3 = 1000;
	private int videoFilterThreshold2 = 2000;
	private int videoFilterThreshold1 = 3000;
	/**
	 * Lag in milliseconds above which audio filtering is turned on; the constructor defaults it to
	 * videoFilterThreshold1 unless its own property is set.
	 */
	private int audioFilterThreshold = 3000;
	/**
	 * Number of send passes after a start, seek or buffer growth before any filtering is allowed.
	 */
	private int minSendSeqCount = 2;
	private int playBufferTime = 2000;
	private int minBufferTime = 2000;
	private int minBufferTimeAdj = 1000;
	/**
	 * The *Cur values are the ones pacing uses. Each play start reloads them from the configured
	 * values, or drops them to 1000/1000/500 when the client buffer time is zero or less.
	 */
	private int playBufferTimeCur = 0;
    private int minBufferTimeCur = 0;
	private int minBufferTimeAdjCur = 0;
	/**
	 * Upper limit, in milliseconds ahead of the fill start or of the last timecode, for the window
	 * of any single write.
	 */
	private int maxBufferTime = 8000;
	
	/**
	 * Source of tracker sequence numbers; each new PlaylistTracker takes the next value, so a
	 * larger sequence means a newer tracker.
	 */
	private long trackerCounter = 0;
	/**
	 * Sequence of the start-marker tracker of the latest play start or seek, or -1 before the
	 * first. Pacing ignores trackers older than this, so lag measured before a seek does not drive
	 * the filters.
	 */
	private long lastTrackerTime = -1; 
	/**
	 * Newest tracker; the next links lead to older ones. Pacing cuts the list after the first
	 * tracker older than the one the client last reported.
	 */
	private PlaylistTracker trackerHead = null;
	/**
	 * Last video filter applied; used only to log changes and reset to 7 by a playlist reset.
	 */
	private int lastVideoFilter = 7; // full
	private long lastSendTime = 0;
	
	/**
	 * seekInternal refuses a seek or unpause when more unsent start markers than this are queued;
	 * zero or less turns the check off.
	 */
	private int maxConcurrentSeeks = 4;
	
	/**
	 * Lets switchName post a request without taking the stream lock. play() takes it with
	 * getAndSet(null), so each request is acted on at most once, and a later switchName before the
	 * next pass replaces an earlier one.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	
	// burst support
	private boolean burstCapable = false;
	private boolean burstEnabled = true;
	private boolean firstPlay = true;
	
	/**
	 * Record of one play pass that wrote data: the timecode range written, the client buffer time
	 * at that moment, and whether the pass began a play or seek (startMarker).
	 */
	class PlaylistTracker
	{
		long packetCount = 0;
		long firstTC = -1;
		long lastTC = -1;
		long sequence = 0;
		boolean startMarker = false;
		int sendBufferTime = 0;
		PlaylistTracker next = null;
		
		public PlaylistTracker()
		{
			// Takes its sequence from the outer counter, so trackers are ordered by creation.
			sequence = ++trackerCounter;
		}
	}
	
	/**
	 * Reads tuning values from the stream properties, falling back to the field defaults, and
	 * applies optional initial seek and video target settings to the cursor.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		this.packetHeader = new int[5];
		this.bufferLock = new Object();
		
		// Init the play state
		synchronized (this.stream)
		{
			this.playlistIndex = 0;
			this.playlistEnded = false;
			// play() passes the inverse of this flag to sendPlayStart and then clears it, so only
			// the first start of the player goes out with false.
			cursor.setFirstStream(true);
		}
		
		// The logger is kept only when debug is enabled, so the debug lines below are skipped
		// otherwise.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		// MediaStream properties
		if (stream!=null)
		{
			WMSProperties props = stream.getProperties();
			String initSeekType = props.getPropertyStr(FileChunk.copyValueOf(27 * 23,""), null);
			String initVideoTarget = props.getPropertyStr(FileChunk.copyValueOf(27 + 84,""), null);
			ignoreSendSeq = props.getPropertyBoolean(FileChunk.copyValueOf(1412/240,""), ignoreSendSeq);
			videoFilterThreshold3 = props.getPropertyInt(FileChunk.copyValueOf(119+81,""), videoFilterThreshold3);
			videoFilterThreshold2 = props.getPropertyInt(Base64.valueOf("",-25 - -41), videoFilterThreshold2);
			videoFilterThreshold1 = props.getPropertyInt(FileChunk.copyValueOf(39 * 21,""), videoFilterThreshold1);
			// Seeds the audio threshold with videoFilterThreshold1 so that it is the default when
			// the audio property is absent.
			audioFilterThreshold = videoFilterThreshold1;
			audioFilterThreshold = props.getPropertyInt(FileChunk.copyValueOf(25 * 3,""), audioFilterThreshold);
			minSendSeqCount = props.getPropertyInt(Base64.valueOf("",25 * 23), minSendSeqCount);
			maxConcurrentSeeks = props.getPropertyInt(FileChunk.copyValueOf(-28 - 24,""), maxConcurrentSeeks);
			playBufferTime = props.getPropertyInt(Base64.valueOf("",1205 / 184), playBufferTime);
			minBufferTime = props.getPropertyInt(Base64.valueOf("",21 * 41), minBufferTime);
			minBufferTimeAdj = props.getPropertyInt(Base64.valueOf("",109 - 40), minBufferTimeAdj);
			maxBufferTime = props.getPropertyInt(FileChunk.copyValueOf(1000 / 170,""), maxBufferTime);
			burstEnabled = props.getPropertyBoolean(FileChunk.copyValueOf(33 * 41,""), burstEnabled);

			// Working copies begin at the configured values; play() reloads them on each start.
			this.playBufferTimeCur = this.playBufferTime;
			this.minBufferTimeCur = this.minBufferTime;
			this.minBufferTimeAdjCur = this.minBufferTimeAdj;
			
			// log settings
			if (logger != null)
			{
				logger.debug(	Base64.valueOf("",766 / 166) + ignoreSendSeq);
				logger.debug(	FileChunk.copyValueOf(926 / 241,"") + videoFilterThreshold3);
				logger.debug(	FileChunk.copyValueOf(-9 - -41,"") + videoFilterThreshold2);
				logger.debug(	FileChunk.copyValueOf(17 * 49,"") + videoFilterThreshold1);
				logger.debug(	FileChunk.copyValueOf(-7 - -9,"") + audioFilterThreshold);
				logger.debug(	Base64.valueOf("",124 + 25) + minSendSeqCount);
				logger.debug(	FileChunk.copyValueOf(-63 - 11,"") + maxConcurrentSeeks);
				logger.debug(	FileChunk.copyValueOf(9 - 56,"") + playBufferTime);
				logger.debug(	FileChunk.copyValueOf(71 + 83,"") + minBufferTime);
				logger.debug(	FileChunk.copyValueOf(1100 / 191,"") + minBufferTimeAdj);
				logger.debug(	Base64.valueOf("",49 * 51) + maxBufferTime);
			}

			// Maps one of three accepted names (compared trimmed, ignoring case) to seek target 1,
			// 3 or 4, paired with video target 3, 2 or 1. Any other value is logged as an error
			// and leaves the cursor unchanged.
			if (initSeekType!=null)
			{
				if (initSeekType.trim().equalsIgnoreCase(FileChunk.copyValueOf(11 * 49,"")))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (initSeekType.trim().equalsIgnoreCase(FileChunk.copyValueOf(53 * 63,"")))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (initSeekType.trim().equalsIgnoreCase(Base64.valueOf("",1099 / 223)))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.copyValueOf(21 * 11,"")+initSeekType);
				}
				
				if (logger != null)
					logger.debug(	FileChunk.copyValueOf(36 + 107,"")+initSeekType);
			}
			
			// Applied after initSeekType, so this setting overrides the video target that the seek
			// type chose.
			if (initVideoTarget != null)
			{
				if (initVideoTarget.equalsIgnoreCase(FileChunk.copyValueOf(48 - -20,"")))
				{
					cursor.setSeekVideoTarget(3);
				}
				else if (initVideoTarget.equalsIgnoreCase(FileChunk.copyValueOf(37 - -27,"")))
				{
					cursor.setSeekVideoTarget(1);
				}	
				else if (initVideoTarget.equalsIgnoreCase(Base64.valueOf("",21 - 6)))
				{
					cursor.setSeekVideoTarget(2);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.copyValueOf(17 * 37,"")+initVideoTarget);
				}
				
				if (logger != null)
					logger.debug(	FileChunk.copyValueOf(33 - -56,"")+initVideoTarget);
			}

		}

	}

	/**
	 * Capable when the client passes testFlashVersion with an empty version list (result of zero
	 * or more); a stream with no client is not capable.
	 */
	protected boolean isBurstCapable(IMediaStream mediaStream)
	{
		boolean capable = false;
		
		IClient client = mediaStream.getClient();
		if (client != null)
			capable = client.testFlashVersion(new int[]{}) >= 0;
		
		return capable;
	}
	
	/**
	 * Writes the stream's burst-start bytes only when burstCapable. Write exceptions are ignored,
	 * so a failed marker does not end the pass.
	 */
	protected void sendBurstStart(OutputStream outputStream, IMediaStream mediaStream)
	{
		if (this.burstCapable)
		{
			byte[] data = mediaStream.getBurstStartStop(true);
			try
			{
				outputStream.write(data);
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Counterpart of sendBurstStart; play() calls it after a write that it opened with a start
	 * marker.
	 */
	protected void sendBurstEnd(OutputStream outputStream, IMediaStream mediaStream)
	{
		if (this.burstCapable)
		{
			byte[] data = mediaStream.getBurstStartStop(false);
			try
			{
				outputStream.write(data);
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	/**
	 * Only records the request; the switch happens on the next play() pass and replaces any
	 * request not yet taken.
	 */
	public void switchName(String name, String storagePath, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(name, storagePath, streamExt, queryStr, playStart, playLen, playReset));
		
	}
	
	// Save the current node into the stream log fields
	private final void setLogNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("",747 / 152), node);
	}
	
	// Get the current node either from the log field or playlist pointer
	private final PlaylistNode getCurrentNode()
	{
		PlaylistNode node = null;
		PlaylistNode temp = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(Base64.valueOf("",289 / 88));
		if (temp == null)
			node = playlist.get(playlistIndex);
		else
			node = temp;
		return node;
	}
	
	// Clear the node from the log fields
	private final void clearLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(19 + 29,""));
	}
	
	// Make sure the chunk buffer is large enough
	private final void ensureBuffer(int size)
	{
		boolean createBuffer = false;
		if (chunkBuffer == null)
			createBuffer = true;
		else if (chunkBuffer.length < size)
			createBuffer = true;
		if (createBuffer)
			chunkBuffer = new byte[size];
	}
	
	// Shutdown player
	public void shutdown()
	{
		synchronized (stream)
		{
			cursor.setInterruptPlay();
			this.running = false;
			if (this.reader != null)
				this.reader.close();
			this.reader = null;
		}
	}

	/**
	 * With playlistReset, returns to the first node: it drops the reader and the tracker list,
	 * restores full video, and sets the playlist-reset flag so the next start sends sendPlayReset.
	 * Either way the ended state is cleared.
	 */
	public void reset(boolean playlistReset)
	{
		synchronized (stream)
		{
			if (playlistReset)
			{
				playlistIndex = 0;
				if (reader != null)
					reader.close();
				reader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				this.lastTrackerTime = -1;
				this.trackerHead = null;
				this.lastVideoFilter = 7; // full
			}
			playlistEnded = false;
		}
	}
	
	/**
	 * Only sets the start and fill flags; the next play() pass does the work.
	 */
	public void playStart()
	{
		synchronized (stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}
	
	/**
	 * Sends the reader's metadata at the given timecode. It first writes a type-18 message built
	 * by ResponseFunction, then writes each metadata buffer as a type-18 packet. packetHolder[4]
	 * and [5] count the bytes and packets of the buffers only. It returns 0 when there is no
	 * reader, and writes nothing when the reader has no metadata.
	 */
	public int sendMetadata(OutputStream outputStream, long[]packetHolder, AMFObj amfObj, long timecode)
	{
		int dataSent = 0;
		if (reader == null)
			return 0;
		
		List<ByteBuffer> metadata = reader.getMetadata();
		if (metadata != null)
		{
			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureBuffer(chunkSize);
			
			ResponseFunction resp = null;
			
			resp = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
			resp.createSeekMessage(Base64.valueOf("",522 / 99));
			resp.setSrc(stream.getSrc());
			resp.setType(18);
			resp.setTimecode(timecode);

			AMFDataObj respObj = new AMFDataObj();
			respObj.put(FileChunk.copyValueOf(919 / 166,""), new AMFDataItem(FileChunk.copyValueOf(546 / 96,"")));
			resp.addBody(respObj);
			dataSent += resp.write(outputStream,true,chunkSize);			
			
			Iterator<ByteBuffer> values= metadata.iterator();
			while (values.hasNext())
			{
				ByteBuffer dataBuff = values.next();
				// ByteBuffer.array() returns the whole backing array, whatever the buffer's
				// position and limit, and throws for direct or read-only buffers.
				byte[] data = dataBuff.array();
				packetHeader[0] = 18;
				packetHeader[1] = data.length;
				// The mask keeps the low 32 bits; a timecode of 2^31 or more becomes a negative
				// int.
				packetHeader[2] = (int) (timecode&0xffffffffL);
				
				int drctOutput = StreamUtils.directOutput(data, packetHeader, true, stream.getSrc(), outputStream, amfObj, chunkBuffer, chunkSize);
				dataSent += drctOutput;
				packetHolder[4] += drctOutput;
				packetHolder[5] += 1;
			}
		}
		
		return dataSent;
	}
	
	// Advance the PlaylistNode pointer
	private final int advanceNode(OutputStream outputStream, PlaylistNode currentNode)
	{
		return advanceNode(outputStream, currentNode,true);
	}	
	
	// Advance the PlaylistNode pointer
	private final int advanceNode(OutputStream outputStream, PlaylistNode currentNode, boolean moveIndex)
	{
		String currentNodeName = currentNode.getName();		
		int dataSent = 0;
		long tcOfPlayStop = 0;
		int drctOutput = 0;

		if (!playlistEnded)
		{
			// debug logging only if enabled
			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (!logger.isDebugEnabled()) {
				logger = null;
			}

			if (moveIndex)
			{
				// The play stop log event is written once per start; the flag is cleared here and
				// set again by the next start or unpause.
				if (stream.isSendPlayStopLogEvent())
				{
					setLogNode(currentNode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("",86 - 57), "", 200, currentNodeName);
					clearLogNode();
					stream.notifyActionStop();
					stream.setSendPlayStopLogEvent(false);
				}
	
				int chunkSize = this.cursor.getWriteControl().getChunkSize();
				this.ensureBuffer(chunkSize);
				
				// Bump up the node pointer
				playlistIndex++;
				if (playlistIndex >= playlist.size())
				{
					// The stop timecode is on the playlist timeline: lastTC 5000 with
					// startTCOffset 12000 puts the empty audio packet at 17000.
					tcOfPlayStop = cursor.getLastTC()+cursor.getStartTCOffset();
					boolean doPlayStop = pendingPlayStop;
					pendingPlayStop = false;
					if (logger != null)
						logger.debug(	FileChunk.copyValueOf(19 * 21,"")+ cursor.getLastTC()+Base64.valueOf("",49 + 111)+tcOfPlayStop);
					
					// send an empty audio packet at the stop timecode
					packetHeader[0] = 8;
					packetHeader[1] = 0;
					packetHeader[2] = (int) (tcOfPlayStop&0xffffffffL);
					drctOutput=StreamUtils.directOutput(null,packetHeader,true,stream.getSrc(),outputStream,stream.getRespAMFAudioObj(),chunkBuffer,chunkSize);
					dataSent += drctOutput;			
					
					// The status 2 notice and the play stop go out only when a start is still owed
					// its stop, so two ends in a row do not send two stops.
					if(doPlayStop)
					{
						dataSent += stream.sendPlayStatus(outputStream, tcOfPlayStop, 2, 0, 0);
						if (logger != null)
							logger.debug(	FileChunk.copyValueOf(362 / 68,"")+cursor.getLastTC()+Base64.valueOf("",41 * 53)+tcOfPlayStop);
						dataSent += stream.sendPlayStop(outputStream, tcOfPlayStop, currentNodeName);
					}
					
					// Keeps the index on the last node so later lookups stay in range while
					// playlistEnded stops further advances.
					playlistIndex = playlist.size()-1;
					playlistEnded = true;
				}
				else
				{
					tcOfPlayStop = cursor.getLastTC()+cursor.getStartTCOffset();					
					pendingPlayStop = false;
					if (logger != null)
						logger.debug(	Base64.valueOf("",49 * 47)+ cursor.getLastTC()+FileChunk.copyValueOf(13 * 25,"")+tcOfPlayStop);
					
					// send an empty audio packet at the stop timecode
					packetHeader[0] = 8;
					packetHeader[1] = 0;
					packetHeader[2] = (int) (tcOfPlayStop&0xffffffffL);
					drctOutput=StreamUtils.directOutput(null,packetHeader,true,stream.getSrc(),outputStream,stream.getRespAMFAudioObj(),chunkBuffer,chunkSize);
					dataSent += drctOutput;			
					
					// Between nodes only a status 1 notice is sent, and pendingPlayStop is cleared
					// without a stop, because the next node's start follows.
					dataSent += stream.sendPlayStatus(outputStream, tcOfPlayStop, 1, 0, 0);

					// Close the reader and reset the cursor
					if (this.reader != null)
						this.reader.close();
					this.reader = null;
					// The reset cursor with start and absolute-timecode flags makes the next
					// play() pass open the next node, send its play start and write absolute
					// timecodes.
					this.cursor.reset();
					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				tcOfPlayStop = cursor.getLastTC()+cursor.getStartTCOffset();				
				boolean doPlayStop = pendingPlayStop;
				pendingPlayStop = false;
				if (doPlayStop)
				{
					if (logger != null)
						logger.debug(	Base64.valueOf("",536 / 115)+ cursor.getLastTC()+Base64.valueOf("",49 * 47)+tcOfPlayStop);
					dataSent += stream.sendPlayStop(outputStream, tcOfPlayStop, currentNodeName);
				}
				this.cursor.reset();
			}
		}
		
		return dataSent;
	}
	
	// Open a playlist reader
	private final IMediaReader openReader(PlaylistNode currentNode)
	{
		return createReader(currentNode, false);
	}	
	
	/**
	 * Chooses the reader by the lowercased extension and returns null when the factory has none;
	 * init receives the extension as stored on the node.
	 */
	private final IMediaReader createReader(PlaylistNode currentNode, boolean open)
	{
		String streamExt = currentNode.getStreamExt().toLowerCase();		
		IMediaReader newReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), streamExt);

		if (newReader != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String storageDir = appInstance.getStreamStoragePath();
			newReader.init(appInstance, stream, currentNode.getStreamExt(), storageDir, currentNode.getName());
			if (open)
				newReader.open(storageDir, currentNode.getName());
		}
		
		return newReader;
	}
	
	// Get the start and stop timecodes of the node and return its duration
	private final long getNodeDuration(PlaylistNode currentNode)
	{
		long duration = 0;
		
		IMediaReader localReader = null;

		if (!currentNode.isStartTCValid())
		{
			long startTimecode = 0;
			if (currentNode.getPlayStart() > 0)
			{
				startTimecode = Math.round(currentNode.getPlayStart());
				// A fresh opened reader is made for each value needed and closed right after,
				// leaving the playing reader's position untouched.
				if (localReader == null)
					localReader = createReader(currentNode, true);
				PlaylistSeekResult result = localReader.seek(startTimecode, 1);
				if (result != null)
					startTimecode = result.getResultTimecode();
				if (localReader != null)
					localReader.close();
				localReader = null;
			}
			
			currentNode.setStartTC(startTimecode);
		}
		
		if (!currentNode.isStopTCValid())
		{
			long stopTimecode = 0;
			if (currentNode.getPlayLen() > 0)
			{
				long adjStartTimecode = 0;
				if (currentNode.getPlayStart() > 0)
					adjStartTimecode = Math.round(currentNode.getPlayStart());
				
				stopTimecode = adjStartTimecode + Math.round(currentNode.getPlayLen());
				if (localReader == null)
					localReader = createReader(currentNode, true);
				PlaylistSeekResult result = localReader.seek(stopTimecode, 4);
				if (result != null)
					stopTimecode = result.getResultTimecode();
				if (localReader != null)
					localReader.close();
				localReader = null;
			}
			else
			{					
				String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
				if (localReader == null)
					localReader = createReader(currentNode, true);
				stopTimecode = localReader.getDuration();
				if (localReader != null)
					localReader.close();
				localReader = null;
			}
			
			currentNode.setStopTC(stopTimecode);
		}
		duration = currentNode.getStopTC() - currentNode.getStartTC();
		if (duration < 0)
			duration = 0;
		return duration;
	}
	
	// Get the timecode offset of the node at the given index within the playlist
	public long getNodeOffset(Playlist playlist, int index)
	{
		long offset = 0;
		
		for (int ii=0;ii<index;ii++)
		{
			PlaylistNode currentNode = this.playlist.get(ii);
			offset += getNodeDuration(currentNode);
		}
		
		offset -= this.playlist.get(index).getStartTC();
		
		return offset;
	}
	
	/**
	 * Creates a tracker only when none exists yet; the marker flag is set only at creation, so a
	 * start-marker tracker keeps its flag when reused at the end of the pass.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker, boolean marker)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.startMarker = marker;
		}
		return tracker;
	}
	
	/**
	 * Counts start-marker trackers newer than the one on the client's last write tracker. It reads
	 * that tracker's sequence, or uses -1 when none is found, so every tracker counts. It then
	 * walks from the tracker after trackerHead toward older ones until a sequence is lower.
	 * Exceptions are logged and the count reached so far is returned.
	 */
	private final int countQueuedTrackers(IMediaStream stream)
	{
		int count = 0;
		
		try
		{
			long sequence = -1;
			
			if (stream != null)
			{
				String trackeredName = FileChunk.copyValueOf(33 * 35,"")+stream.getSrc();
				Client client = (Client)stream.getClient();
				if (client != null)
				{
					ClientWriteListener listener = client.getWriteListener();
					if (listener != null)
					{
						ClientResponseTracker trackerObj = listener.getLastTracker();
						if (trackerObj != null)
						{
							PlaylistTracker tracker = (PlaylistTracker)trackerObj.getInfo(trackeredName);
							if (tracker != null)
								sequence = tracker.sequence;
						}
					}
				}
			}

			// count start markers not yet sent
			if (trackerHead != null)
			{
				PlaylistTracker tracker = trackerHead.next;
				
				while (tracker != null)
				{
					if (tracker.sequence < sequence)
						break;
					
					if(tracker.startMarker)
						count++;
					
					// step backward
					tracker = tracker.next;
				}							
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.copyValueOf(29 * 45,"")+ex.toString());
		}
		
		return count;
	}

	// Interleave audio and video data
	public int play(IMediaStream mediaStream, OutputStream outputStream, AMFObj audioAMFObj, AMFObj videoAMFObj, AMFObj metadataAMFObj, long[]packetHolder)
	{
		int dataSent = 0;
		if (playlist == null)
			return 0;
		int plSize = playlist.size();
		if (plSize <= 0)
			return 0;
		
		// debug logging only if enabled
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled()) {
			logger = null;
		}

		// The check and enterReader share one lock hold, so an interrupt lands either before this
		// pass enters or is seen at a later check; leaveReader at the end is always reached after
		// this point.
		synchronized (stream)
		{
			if (cursor.isBreakLoop() || !running)
				return 0;
			cursor.enterReader();			
		}

		Client client = (Client)mediaStream.getClient();
		// The chunk size is refreshed from the client on every pass, so all writes in the pass use
		// the client's current size.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
		PlaylistNode currentNode = null;
		PlaylistTracker tracker = null;
		
		int reportedVideoFilter = -1;
		long lastBehind = -1;
		long lastBuffer = -1;
		long lastSendSeqCnt = -1;
		
		PlaylistReaderWriteResults results = null;
		ClientWriteListener writeListener = client.getWriteListener();
		// Key under which this stream's trackers are stored on the client's write trackers.
		String trackeredName = FileChunk.copyValueOf(6 + 35,"")+mediaStream.getSrc();
		
		currentNode = playlist.get(playlistIndex);
		
		// Every exit from the pass breaks out of this block, so leaveReader and the tracker
		// bookkeeping below still run.
		playBlock:
		{
			if (currentNode == null)
				break playBlock;
						
			// open reader
			if (reader==null)
				reader = openReader(currentNode);
			if (reader==null)
				break playBlock;
			// Opening happens under the lock after a cursor reset. A failed open sends
			// stream-not-found once per node and then advances, so a missing file is skipped
			// rather than retried on each pass.
			if (!reader.isOpen())
			{
				synchronized (stream)
				{
					if (cursor.isBreakLoop() || !running)
						break playBlock;
					
					cursor.reset();
					
					String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
					
					try
					{
						reader.open(storagePath, currentNode.getName());
						cursor.setStartPlaying(true);
						if ((!reader.isOpen()) && !currentNode.isSentStreamNotFound())
						{
							dataSent += stream.sendStreamNotFound(currentNode.getName());							
							currentNode.setSentStreamNotFound(true);
						}
					}
					catch (Exception ex)
					{		
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.valueOf("",27 * 57)+storagePath+""+currentNode.getName()+FileChunk.copyValueOf(-8 - 13,"")+ex.toString());
						ex.printStackTrace();
					}
					
					if (!reader.isOpen())
					{
						dataSent += advanceNode(outputStream, currentNode);
						break playBlock;
					}
				}
			}

			// initialize local objects
			PlaylistWriteControl writeControl = this.cursor.getWriteControl();
			writeControl.reset(); // set defaults
			results = this.cursor.getWriteResults();
			FastPlaySettings fastPlaySettings = stream.getFastPlaySettings();
			boolean fastStreaming = (fastPlaySettings!=null);
			// Passed to every reader write in this pass; true when the node's playReset is above
			// 1.
			boolean chunkedSeek = currentNode.getPlayReset()>1;
			boolean rtmpPlayback = stream.getClient().getProtocol() == 1;
			
			// determine if burst mode is supported (note: this is only tested for the first play)
			if (this.firstPlay)
			{
				if (this.burstEnabled)
					this.burstCapable = isBurstCapable(this.stream);
				this.firstPlay = false;
			}
			
			// switch to another file on demand
			PlaylistSwitch newFile = this.pendingSwitch.getAndSet(null);
			if (newFile != null)
			{
				System.out.println(FileChunk.copyValueOf(31 * 37,"")+newFile.toString());
				IMediaReader fileReader = null;
				PlaylistNode newNode = new PlaylistNode();
				newNode.setName(newFile.name);
				newNode.setStreamExt(newFile.streamExt);
				
				// see if file can be opened
				fileReader = createReader(newNode,true);
				if (fileReader != null)
				{
					long lastAudioTC = this.cursor.getLastTC();
					long lastVideoTC = this.cursor.getLastVideoTC();
					
					// switching files before first play
					if (lastAudioTC <= 0)
					{
						System.out.println(FileChunk.copyValueOf(24 + 121,""));
						currentNode.setName(newFile.name);
						currentNode.setStreamExt(newFile.streamExt);
						if (this.reader != null)
							this.reader.close();
						this.reader = fileReader;
						fileReader = null;
					}
					// switching files during playback (not for audio only)
					else
					{
						boolean audioOnly = lastAudioTC > 0 && lastVideoTC <= 0;
						if (!audioOnly)
						{
							if (logger != null)
								logger.debug(FileChunk.copyValueOf(81 - 1,"")+lastVideoTC);
							PlaylistSeekResult result = fileReader.seek(lastVideoTC,2);
							if (result != null)
							{
								IMediaReaderStreamPosition pos = result.getVideoStreamPos();
								if (pos != null)
								{
									long tc = result.getResultVideoTimecode();
									if (logger != null)
										logger.debug(	Base64.valueOf("",11 - -14)+lastVideoTC+""+tc);
									
									// The old file is written up to the new file's resume point,
									// so the output has no gap in time before the switch.
									writeControl.setMaxTC(tc);
									long newBytes = reader.writePackets(mediaStream, outputStream, audioAMFObj, videoAMFObj, metadataAMFObj, cursor, writeControl, results, packetHolder, fastPlaySettings, chunkedSeek);
									dataSent += newBytes;
									
									this.cursor.incSendSeqCount();
									if (writeControl.getVideoFilter() != 7)
										this.cursor.setWaitForKeyFrame(true);
									
									if (this.cursor.isDelayedFillBuffer())
										this.cursor.setDelayedFillBuffer(false);
									
									if (logger != null)
										logger.debug(Base64.valueOf("",39 - -51));
									currentNode.setName(newFile.name);
									currentNode.setStreamExt(newFile.streamExt);
									if (this.reader != null)
										this.reader.close();
									this.reader = fileReader;
									fileReader = null;
									// The new reader starts at the video position the seek found,
									// which matches the timecode just written up to.
									this.reader.setStreamPosition(pos);
									
									stream.sendVODPlaySwitch(outputStream,newFile.name,tc); 
									this.cursor.resetSampleDesc();
								}
							}
						}
					}
				}
				// fileReader is still set only when it was not adopted, so the unused reader is
				// closed here.
				if (fileReader != null)
					fileReader.close();
			}
			
			boolean filling = false;
			// play length of zero: send the start frame only
			boolean reSync = false;
			IMediaReaderStreamPosition videoStreamPos = null;
			
			// Start or seek phase; it is done under the stream lock so seekInternal cannot change
			// the cursor while the start is set up.
			if (this.cursor.isStartPlaying())
			{
				synchronized (stream)
				{
					if (cursor.isBreakLoop() || !running)
						break playBlock;
					
					// play start or seek, so reset start time and seq count
					this.cursor.setFastPlaySettings(fastPlaySettings);
					
					// send announce
					if(cursor.isPlaylistReset())
					{
						dataSent += stream.sendPlayReset(outputStream, currentNode.getName());
						cursor.setPlaylistReset(false);
					}

					long start = 0;
					long seekOffset = -1;
					int seekType = cursor.getSeekType();
					switch(seekType)
					{
					// A fresh node start seeks only when there is a playStart or the node duration
					// is zero. Seek target 1 starts at the video keyframe position when it is
					// valid. Targets 3 and 4 start at the general position and keep the video
					// position for a generated keyframe. A null result rewinds to 0.
					case SEEKTYPE_NONE:
						if ((currentNode.getPlayStart() > 0) || (currentNode.getDuration() == 0))
						{
							start = Math.round(currentNode.getPlayStart());
							
							long seekStartTime = System.currentTimeMillis();
							PlaylistSeekResult seekResult = reader.seek(start,1);
							long seekEndTime = System.currentTimeMillis();
							if (seekResult == null)
							{
								start = 0;
								reader.rewind();
							}
							else
							{
								switch(cursor.getSeekTarget())
								{
								case 1:
									{
										IMediaReaderStreamPosition seekVideoPos = seekResult.getVideoStreamPos();
										if (seekVideoPos == null || seekVideoPos.isValid() == false)
										{
											start = seekResult.getResultTimecode();
											reader.setStreamPosition(seekResult.getStreamPos());
										}
										else
										{
											start = seekResult.getResultVideoTimecode();
											reader.setStreamPosition(seekResult.getVideoStreamPos());
										}
										
										// start from the video position only when there is no play length
										videoStreamPos = null;
										if (currentNode.getPlayLen() == 0)
											videoStreamPos = seekVideoPos;
										break;
									}
								case 3:
									start = seekResult.getResultTimecode();
									videoStreamPos = seekResult.getVideoStreamPos();
									reader.setStreamPosition(seekResult.getStreamPos());
									break;
								case 4:
									start = seekResult.getResultTimecode();
									videoStreamPos = seekResult.getVideoStreamPos();
									reader.setStreamPosition(seekResult.getStreamPos());
									break;
								default:
									break;
								}
							}
							if (logger != null)
								logger.debug(FileChunk.copyValueOf(33 - -40,"")+(seekEndTime-seekStartTime)+Base64.valueOf("",31 + 10)+ start);
							
							// The requested and resulting locations are both set to the start,
							// because no separate user request exists for a plain start.
							cursor.setSeekReqLocation(start);
							cursor.setSeekResLocation(start);
						}
						
						// don't allow negative timecodes on the player
						if ( (start + cursor.getStartTCOffset()) < 0)
							start = (-cursor.getStartTCOffset());

						cursor.setFillBuffer(true);

						currentNode.setStartTC(start);
						// An end timecode of -1 means no limit; it is replaced below when the node
						// has a play length.
						cursor.setEndTC(-1);
						
						// The end is found by seeking to playStart+playLen with type 4. It is
						// stored on the cursor for the window limits and on the node as its stop
						// timecode.
						if (currentNode.getPlayLen() > 0)
						{
							long position = 0;
							if (currentNode.getPlayStart() > 0)
								position = Math.round(currentNode.getPlayStart());
							
							long stopTC = position + Math.round(currentNode.getPlayLen());

							PlaylistSeekResult seekResult = reader.seek(stopTC,4);
							if (seekResult != null)
								stopTC = seekResult.getResultTimecode();
							cursor.setEndTC(stopTC);
							currentNode.setStopTC(stopTC);
						}
						else if (currentNode.getPlayLen() == 0)
							reSync = true;
						
						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);
						
						// Compute tc offset based on the playlist position
						cursor.setStartTCOffset(getNodeOffset(playlist, playlistIndex));
											
						if(fastStreaming)
						{
							fastPlaySettings.setStartTC(start);
							fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
						}

						// A play stop still owed for the node last held by the cursor is sent,
						// with timecode -1, before the new start notice.
						if (pendingPlayStop)
						{
							PlaylistNode cursorNode = cursor.getNode();
							if (cursorNode != null)
							{
								dataSent += stream.sendPlayStop(outputStream, -1, cursorNode.getName());
								setLogNode(cursorNode);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.valueOf("",-56 - -16), "", 200, cursorNode.getName());
								clearLogNode();
								mediaStream.notifyActionStop();
							}
							pendingPlayStop = false;
						}
						
						// Start position on the playlist timeline: start 3000 plus offset 15000
						// gives 18000.
						long pct = start+cursor.getStartTCOffset();
						dataSent += stream.sendPlayStart(outputStream, currentNode.getName(), !cursor.isFirstStream(), pct, cursor.getSeekTypes());
						pendingPlayStop = true;						
						break;
					// A seek reuses the position seekInternal stored, clamped to zero, and reports
					// both the requested and the resulting location on the playlist timeline.
					case SEEKTYPE_SEEK:
						start = cursor.getSeekResLocation();
						videoStreamPos = cursor.getSeekVideoStreamPos();
						if (start < 0)
							start = 0;

						// don't allow negative timecodes on the player
						if ( (start + cursor.getStartTCOffset()) < 0)
							start = (-cursor.getStartTCOffset());

						seekOffset = start + cursor.getStartTCOffset();
						
						if(fastStreaming)
						{
							fastPlaySettings.setStartTC(start);
							fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
						}
						
						dataSent += stream.sendPlaySeek(outputStream, cursor.getSeekReqLocation(), seekOffset, currentNode.getName(), cursor.getSeekTypes());
						pendingPlayStop = true;
						break;
					// Same handling as a seek, but the client gets an unpause notice at the
					// resulting playlist position.
					case SEEKTYPE_UNPAUSE:
						start = cursor.getSeekResLocation();
						videoStreamPos = cursor.getSeekVideoStreamPos();
						if (start < 0)
							start = 0;

						// don't allow negative timecodes on the player
						if ( (start + cursor.getStartTCOffset()) < 0)
							start = (-cursor.getStartTCOffset());
							
						seekOffset = start + cursor.getStartTCOffset();
						
						if(fastStreaming)
						{
							fastPlaySettings.setStartTC(start);
							fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
						}

						dataSent += stream.sendUnpauseNotify(outputStream, seekOffset, currentNode.getName(), cursor.getSeekTypes());
						pendingPlayStop = true;
						break;
					default:
						break;
					}

					// The play action and play log go out only when the pending types include a
					// plain start or none were recorded; a seek or unpause by itself does not log
					// a new play.
					List<Integer> seekTypes = cursor.getSeekTypes();

					if ((seekTypes.size()==0) || seekTypes.contains(new Integer(SEEKTYPE_NONE)))
					{
						mediaStream.notifyActionPlay(currentNode.getName(),currentNode.getPlayStart(), currentNode.getPlayLen(), currentNode.getPlayReset());
						
						mediaStream.setSendPlayStopLogEvent(true);
						WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("",9 - -62),new Long(start));
						setLogNode(currentNode);
						
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.copyValueOf(19 * 61,""), "", 200, currentNode.getName());
						
						clearLogNode();
					}
			
					if (client.isConnected() == false)
						break playBlock;
					
					// Buffer settings are reloaded at every start; a client buffer of zero or less
					// switches to the smaller fixed 1000/1000/500 set.
					playBufferTimeCur = playBufferTime;
					minBufferTimeCur = minBufferTime;
					minBufferTimeAdjCur = minBufferTimeAdj;
					
					if (getBufferTime() <= 0)
					{
						playBufferTimeCur = 1000;
						minBufferTimeCur = 1000;
						minBufferTimeAdjCur=500;
                        WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.copyValueOf(482 / 151,""));
					}
					
					// The cursor's counters and last timecodes restart from start, so pacing
					// measures media sent from this point; the sample descriptors are set to -1
					// and the codec configs to null.
					cursor.setLastAudioWasZero(false);
					cursor.resetPacketCounts();
					cursor.setNode(currentNode);
					cursor.setLastAudioTC(start);
					cursor.setLastVideoTC(start);
					cursor.setLastBroadcastTC(start);
					cursor.setLastVideoFastTC(start);
					cursor.setLastTC(start);
					cursor.setStartTC(start);
					cursor.setFirstStream(false);
					cursor.setSeekType(SEEKTYPE_NONE);
					cursor.clearSeekTypes();
					cursor.setDelayedFillBuffer(false);
					cursor.setWaitForKeyFrame(false);
					cursor.setForceVideoTC(-1);
					cursor.setLastSendBufferTime(0);
					cursor.setSendSeqCount(0);
					cursor.setAudioSampleDesc(-1);
					cursor.setVideoSampleDesc(-1);
					cursor.setLastAudioCodecConfig(null);
					cursor.setLastVideoCodecConfig(null);
					playlistEnded = false;
					// This pass's tracker is marked as a start marker, and its sequence becomes
					// the cutoff below which older trackers are ignored.
					tracker = getOrCreateTracker(tracker,true); 	// tracker can be null in this case
					lastTrackerTime = tracker.sequence;
					reader.startPlayback();

					// When an absolute audio timecode is due, a zero-length audio packet is
					// written at the playlist start time, unless streaming fast or the stream does
					// not receive audio. The flag is cleared either way.
					if(cursor.isSendAbsAudioTC() == false)
						;
					else
					{
						if(fastStreaming || !stream.isReceiveAudio())
							;
						else
						{
							int audioBlockSize = this.cursor.getWriteControl().getChunkSize();
							this.ensureBuffer(audioBlockSize);
							
					    	packetHeader[0]=8;
					    	packetHeader[1]=0;
					    	packetHeader[2]=(int) (start&0xffffffffL);
					    	// The offset is added after the 32-bit cut, and a negative sum is
					    	// clamped to 0.
					    	packetHeader[2] += cursor.getStartTCOffset();
					    	if (packetHeader[2] < 0)
					    		packetHeader[2] = 0;
					    	
							// Output a blank audio packet
    						dataSent += StreamUtils.directOutput(null,packetHeader,true,mediaStream.getSrc(),outputStream,audioAMFObj,chunkBuffer,audioBlockSize);
							// Counted so the later check for exactly one audio packet can tell
							// that only this blank packet was written.
							results.incAudioPackets();
						}
						cursor.setLastAudioTC(start);
				    	cursor.setSendAbsAudioTC(false);
					}

					// Metadata goes out only when not fast streaming, at the playlist start time
					// clamped to zero.
					if (fastStreaming)
					{
						
					}
					else
					{
						long metaDataTimecode = start+cursor.getStartTCOffset();
						if (metaDataTimecode < 0)
							metaDataTimecode = 0;
						dataSent += sendMetadata(outputStream,packetHolder, metadataAMFObj, metaDataTimecode);
					}
					
					// Client buffer time, capped by the client's maximum when that is positive. It
					// is saved as the last send buffer time, so the next pacing pass can tell
					// whether the buffer grew.
					int flowControlBufferTime = 0;
    				synchronized (bufferLock)
    				{
    					flowControlBufferTime = getBufferTime();
    					int maximumSetBufferTime = client.getMaximumSetBufferTime();
    					if (maximumSetBufferTime > 0 && flowControlBufferTime > maximumSetBufferTime)
    						flowControlBufferTime = maximumSetBufferTime;
        				cursor.setLastSendBufferTime(flowControlBufferTime);
    				}
    				
    				// The fill writes full video with no audio filter. While playing, and unless
    				// resyncing, the window is the larger of the client buffer and
    				// playBufferTimeCur. It is capped at endTC-1 and at maxBufferTime. Example:
    				// start 10000, client 3000, play 2000 gives 13000; an endTC of 12000 makes it
    				// 11999. When paused or resyncing, only a zero window with audio skipped is
    				// set.
    				if (cursor.isFillBuffer())
    				{
    					writeControl.setVideoFilter(7);
    					writeControl.setAudioFilter(false);
    					if (stream.isPlaying() && !reSync)
    					{
    						long fillMaxTC = start + Math.max(flowControlBufferTime, playBufferTimeCur);
    						if (cursor.getEndTC() >= 0 && fillMaxTC > cursor.getEndTC())
    						{
    							fillMaxTC = cursor.getEndTC();
    							if (fillMaxTC > 0)
    								fillMaxTC -= 1;
    						}
    						if (fillMaxTC > start + maxBufferTime)
    							fillMaxTC = start + maxBufferTime;
    						writeControl.setMaxTC(fillMaxTC);
    					}
    					else
    					{
    						writeControl.setMaxTC(0);
    						writeControl.setSkipAudio(true);
    					}
    					
    					// A seek while playing delays the fill. It writes with a zero window now
    					// and sets the delayed-fill flag, so the next pacing pass resets the send
    					// count and fills by pacing.
    					if (seekType == SEEKTYPE_SEEK && stream.isPlaying())
    					{
    						writeControl.setMaxTC(0);
    						writeControl.setSkipAudio(true);
    						cursor.setDelayedFillBuffer(true);
    						((Client)stream.getClient()).setImmediateIdle(true);
    					}
    				}
    				
					filling = cursor.isFillBuffer();
				}
			}

			// needed for burst start and end
			boolean chunkOpen = false;
					
			// write the initial buffer
			if (filling)
			{
				// Anchors pacing: later passes compare wall time since this moment with media time
				// sent since this start timecode.
				cursor.setRealStartTC(cursor.getStartTC());		// save a copy of the original start offset
				cursor.setRealStartTime(System.currentTimeMillis());
				
				reportedVideoFilter =  writeControl.getVideoFilter();
				lastBehind = 0;
				lastSendSeqCnt = cursor.getSendSeqCount();
				long savedMaxTC = writeControl.getMaxTC();
				IMediaReaderStreamPosition biblePos = reader.getStreamPosition();
				boolean wroteKeyFrame = false;
				
				// With a valid video position from the seek, a generated keyframe is written there
				// with its video timecode forced to the start. The reader position and window are
				// then restored. Afterwards the cursor waits for a real keyframe unless the seek
				// target is 4.
				if (videoStreamPos!=null?videoStreamPos.isValid():false)
				{
					// open a chunk if needed
					if (!chunkOpen)
					{
						sendBurstStart(outputStream,mediaStream);
						chunkOpen = true;
					}
					
					// write a keyframe
					reader.setStreamPosition(videoStreamPos);
					writeControl.setMaxTC(0);					
					
					cursor.setForceVideoTC(cursor.getStartTC());
					cursor.setSeekStartStreamPos(biblePos);
					dataSent += reader.writeGeneratedKeyFrame(mediaStream, outputStream, audioAMFObj, videoAMFObj, metadataAMFObj, cursor, writeControl, results,packetHolder,fastPlaySettings,chunkedSeek);
					writeControl.setSkipAudio(false);
					cursor.setSeekStartStreamPos(null);
					// restore state
					reader.setStreamPosition(biblePos);
					writeControl.setMaxTC(savedMaxTC);
					cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
					wroteKeyFrame = true;
				}

				// After a keyframe with no fill window, only a resync sends a zero-length video
				// packet. In every other case the reader writes normally up to the window.
				if (wroteKeyFrame && savedMaxTC <= 0)
				{
					if (wroteKeyFrame && reSync)
					{
						// open a chunk if needed
						if (!chunkOpen)
						{
							sendBurstStart(outputStream,mediaStream);
							chunkOpen = true;
						}

						dataSent += reader.sendZeroLengthPacket(9, 0, false, mediaStream, outputStream, videoAMFObj, cursor, writeControl, results, packetHolder,false);
					}
				}
				else
				{
					// open a chunk if needed
					if (!chunkOpen)
					{
						sendBurstStart(outputStream,mediaStream);
						chunkOpen = true;
					}
					
					// proceed as normal
					long newBytes = reader.writePackets(mediaStream, outputStream, audioAMFObj, videoAMFObj, metadataAMFObj, this.cursor, writeControl, results, packetHolder, fastPlaySettings,chunkedSeek);
					writeControl.setSkipAudio(false);
					dataSent += newBytes;
				}
				
				// A delayed fill does not count as a send pass, so filtering waits for real pacing
				// passes.
				if (!cursor.isDelayedFillBuffer())
					cursor.incSendSeqCount();
			}

			if (cursor.isStartPlaying())
			{
				synchronized (stream)
				{
					if (cursor.isBreakLoop() || !running)
						break playBlock;
					
					// cleanup data if no audio sent above
					if (filling && results.getAudioPackets() == 1 && (!stream.isPlaying()||reSync))
					{
						int audioBlockSize = this.cursor.getWriteControl().getChunkSize();
						this.ensureBuffer(audioBlockSize);
						
						// send zero length audio/video packets
						if(fastStreaming || !stream.isReceiveAudio())
							;
						else
						{
	    					packetHeader[0]=8;
					    	packetHeader[1]=0;
					    	packetHeader[2]=0;
        					dataSent += StreamUtils.directOutput(null,packetHeader,false,mediaStream.getSrc(),outputStream,audioAMFObj,chunkBuffer,audioBlockSize);
						}
						
						if (results.getVideoPackets() > 0 && stream.isReceiveVideo())
						{
							dataSent += reader.sendZeroLengthPacket(9, 0, false, mediaStream, outputStream, videoAMFObj, cursor, writeControl, results, packetHolder, false);
						}
						
						if (!stream.isPlaying())
							dataSent += mediaStream.sendControlBytes(1, outputStream);	// BUFFER EMPTY

					}
					
					// Clearing both flags sends the next pass into pacing.
					cursor.setFillBuffer(false);
					cursor.setStartPlaying(false);
					
					// A zero-length play stops right after its start frame. It logs the stop,
					// sends status and play stop if owed, resets the cursor and marks the playlist
					// ended.
					if (reSync)
					{
						// send the play stop status
						boolean doPlayStop = pendingPlayStop;
						pendingPlayStop = false;
						long tcOfPauseStop = cursor.getLastTC()+cursor.getStartTCOffset();
						
						if (mediaStream.isSendPlayStopLogEvent())
						{
							setLogNode(currentNode);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.valueOf("",124 + 84), "", 200, currentNode.getName());
							clearLogNode();
							mediaStream.setSendPlayStopLogEvent(false);
							mediaStream.notifyActionStop();
						}
						
						if (doPlayStop)
						{
							dataSent += stream.sendPlayStatus(outputStream, tcOfPauseStop, 2, 0, 0);
							dataSent += stream.sendPlayStop(outputStream, tcOfPauseStop, currentNode.getName());
						}
						
						cursor.reset();
						playlistEnded = true;
					}
					else if (results.isHitEnd())
					{
						dataSent += advanceNode(outputStream, currentNode);
					}
				}
			}
						
			if (filling)
			{
				if (chunkOpen)
				{
					sendBurstEnd(outputStream,mediaStream);
				}
			}
			else if (!playlistEnded)
			{
				// Pacing phase: it works out how far ahead of wall time to write and which filters
				// apply, then writes one slice.
				long bufferMs = 0;
				long currentMsTime = 0;
				long mediaDurationMs = 0;
				int overBufferTime = 0;
				boolean catchUp = false;
				
				synchronized (stream)
				{
					if (cursor.isBreakLoop() || !running)
						break playBlock;
					
					if (!stream.isPlaying())
						break playBlock;

					// get current buffer times under lock
					int flowControlBufferTime = 0;
					int lastFlowControlBufferTime = 0;
					
					synchronized (bufferLock)
					{
						flowControlBufferTime = getBufferTime();
						int maximumSetBufferTime = client.getMaximumSetBufferTime();
						if (maximumSetBufferTime > 0 && flowControlBufferTime > maximumSetBufferTime)
							flowControlBufferTime = maximumSetBufferTime;
	    				lastFlowControlBufferTime = cursor.getLastSendBufferTime();
	    				cursor.setLastSendBufferTime(flowControlBufferTime);
					}
					
					currentMsTime = System.currentTimeMillis();
					
					// The client buffer takes precedence over the play buffer when it is larger.
					overBufferTime = Math.max(playBufferTimeCur,flowControlBufferTime);
					boolean bufferGrown = false;
					// A delayed fill, or a client buffer that grew since the last pass, restarts
					// the send count, so filtering again waits minSendSeqCount passes.
					if (cursor.isDelayedFillBuffer() || (flowControlBufferTime > lastFlowControlBufferTime))
					{
						cursor.setSendSeqCount(0);
						if (flowControlBufferTime > lastFlowControlBufferTime)
							bufferGrown = true;
					}

					// Window = elapsed wall time - media time sent + overBufferTime. Example:
					// 10000 elapsed, 9000 sent and 3000 over give 4000. Writing ahead of real time
					// shrinks it.
					long timeElapsedMs = currentMsTime - cursor.getRealStartTime();
					mediaDurationMs = cursor.getLastTCAdj() - cursor.getStartTC();
					bufferMs = timeElapsedMs - mediaDurationMs + overBufferTime;
				
					long behind = 0;
					int maxTrackerBufferTime = 0;
					int videoFilter = 7;	//full speed
					boolean audioFilter = false;
					
					// Wall-time lag without the buffer allowance; kept only for the debug summary.
					long bufferBehind = bufferMs - overBufferTime;

					ClientResponseTracker trackerObj = null;
					trackerObj = writeListener.getLastTracker();
					if (trackerObj != null)
					{
						// The tracker the client last reported on. The walk below takes the
						// largest buffer time among the newer trackers, counts their start
						// markers, and cuts the list after the first older one.
						PlaylistTracker sentTracker = (PlaylistTracker)trackerObj.getInfo(trackeredName);
						if (sentTracker != null)
						{
							// clean up processed trackers
							maxTrackerBufferTime = trackerHead.sendBufferTime;
							PlaylistTracker second = trackerHead.next;
							
							PlaylistTracker matchTracker = null;
							int trackers = 0;	// start markers between here and trackerHead
							// The reported tracker predates the latest start, so the start-marker
							// tracker is used as the reference if it is still in the list.
							boolean fastMode = sentTracker.sequence < lastTrackerTime;
							
							while (second != null)
							{
								// keep track of max buffer time for the head set of trackers
								if (second.sendBufferTime > maxTrackerBufferTime)
									maxTrackerBufferTime = second.sendBufferTime;

								if (second.sequence < sentTracker.sequence)
								{
									second.next = null;
									break;
								}
								
								if (fastMode)
								{
									if (second.sequence == lastTrackerTime)
										matchTracker = second;
									
								}
								
								if (second.startMarker)
									trackers++;
								
								// advance one notch
								second = second.next;	
							}
							
							if (matchTracker != null)
								sentTracker = matchTracker;
							
							// Only trackers from the current start count, so lag from before a
							// seek does not trigger filtering.
							if (sentTracker.sequence >= lastTrackerTime) // only compare newer trackers
							{
								long estimatedTC = 0;
								long estimatedWriteTC = 0;
									
								long bytesWritten = trackerObj.getSent();
								long bytesWroteSize = trackerObj.getSize();
								
								// Interpolates the timecode the client has reached from the
								// fraction of bytes sent: firstTC 20000, lastTC 22000 and 300 of
								// 1200 bytes give 20500.
								estimatedTC = sentTracker.firstTC + (long)((sentTracker.lastTC - sentTracker.firstTC) * bytesWritten / bytesWroteSize);
								
								// Lag = newest written timecode - estimated client timecode -
								// largest tracker buffer time - minBufferTimeCur. Example: 30000 -
								// 20500 - 3000 - 2000 = 4500, which exceeds the default 3000
								// thresholds. That sets catch-up, and after the first pass it also
								// turns on the audio filter and sets video filter 0.
								estimatedWriteTC = trackerHead.lastTC;
								behind = estimatedWriteTC - estimatedTC;
								behind -= maxTrackerBufferTime;	
								behind -= minBufferTimeCur;
		
								// Two or more unsent start markers also force catch-up, whatever
								// the lag.
								if(trackers >= 2)
									catchUp = true;
								else if(behind > Math.max(audioFilterThreshold, videoFilterThreshold1))
									catchUp = true;

								// filter only after the first send sequences
								if (cursor.getSendSeqCount() > 1)
								{
									if (behind > audioFilterThreshold)
										audioFilter = true;
									
									if (behind > videoFilterThreshold1)
										videoFilter = 0;
									else if (behind > videoFilterThreshold2)
										videoFilter = 1;
									else if (behind > videoFilterThreshold3)
										videoFilter = 3;
								}
							}	
						}
					}

					// debug filter
					if (this.lastVideoFilter != videoFilter)
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(FileChunk.copyValueOf(-33 - -3,"")+trackeredName+FileChunk.copyValueOf(166 / 55,"")+this.lastVideoFilter+""+videoFilter+FileChunk.copyValueOf(27 * 61,"")+behind+Base64.valueOf("",33 - -33)+maxTrackerBufferTime);
					
					// no filtering in fast mode or before enough send sequences
					if (fastStreaming || ignoreSendSeq || cursor.getSendSeqCount() < minSendSeqCount)
					{
						videoFilter = 7;
						audioFilter = false;
					}

					// override standard scaling if the player controls a target speed
					int speed = stream.getReceiveVideoFPS();
					if (speed < -1)
					{
						if (speed == -2 && videoFilter == 7)
							videoFilter = 3;
						else if (speed == -3 && (videoFilter == 7 || videoFilter == 3))
						{
							videoFilter = 1;
							cursor.setWaitForKeyFrame(true);
						}
					}
					
					writeControl.setVideoFilter(videoFilter);
					writeControl.setAudioFilter(audioFilter);
					
					this.lastVideoFilter = videoFilter;

					reportedVideoFilter = writeControl.getVideoFilter();
					lastBehind = bufferBehind;
					lastSendSeqCnt = cursor.getSendSeqCount();
					lastBuffer = bufferMs;
					
					if (cursor.isBreakLoop() || !running)
						break playBlock;
					
					// Output ahead of schedule by more than minBufferTimeAdjCur skips this pass.
					// Otherwise the window is raised to minBufferTimeCur and capped at
					// maxBufferTime.
					if (adaptiveBuffer)
					{
						if (bufferMs < -minBufferTimeAdjCur)	
							break playBlock;
						
						if (bufferMs<minBufferTimeCur)
							bufferMs=minBufferTimeCur;

						// too far behind: restart the timing and skip this send
						if (catchUp)
						{
							cursor.setRealStartTime(currentMsTime - mediaDurationMs + overBufferTime);
							break playBlock;
						}
						
						if (bufferMs > maxBufferTime)
							bufferMs=maxBufferTime;
					}
					else
						bufferMs=minBufferTimeCur;// fix size 
				}

				// don't let it play past endTC if there is one
				long maxTC = cursor.getLastTCAdj() + bufferMs;
				boolean hitEnd = false;
				if (cursor.getEndTC() >= 0 && maxTC > cursor.getEndTC())
				{
					hitEnd = true;
					maxTC = cursor.getEndTC();
					if (maxTC > 0)
						maxTC -= 1;
				}
				writeControl.setMaxTC(maxTC);
			
				// open a chunk if needed
				if (!chunkOpen)
				{
					sendBurstStart(outputStream,mediaStream);
					chunkOpen = true;
				}
				
				// Write the data
				long newBytes = reader.writePackets(mediaStream, outputStream, audioAMFObj, videoAMFObj, metadataAMFObj, this.cursor, writeControl, results,packetHolder,fastPlaySettings,chunkedSeek);
				sendBurstEnd(outputStream,mediaStream);
				dataSent += newBytes;

				// Each pacing write counts toward minSendSeqCount; after any filtered write the
				// cursor waits for a keyframe.
				cursor.incSendSeqCount();
				if (writeControl.getVideoFilter() != 7)
					cursor.setWaitForKeyFrame(true);

				if (cursor.isDelayedFillBuffer())
					cursor.setDelayedFillBuffer(false);

				// advance if the end was reached
				synchronized (stream)
				{
					if (!cursor.isBreakLoop() && running)
					{
						if (hitEnd)
							results.setHitEnd(true);
						if (results.isHitEnd())
						{
							if (writeControl.getMaxTC() != 0)
								if (!currentNode.isStopTCValid())
									currentNode.setStopTC(cursor.getLastTC());
							dataSent += advanceNode(outputStream, currentNode);
						}
					}
				}
			}
		}
		
		synchronized (stream)
		{
			cursor.leaveReader();
		}
		
		// debug last state of the engine
		if (dataSent > 0 && logger != null)
		{
			String bufferStr = "";
			bufferStr = bufferStr + 				Base64.valueOf("",1317 / 195)+reportedVideoFilter;
			bufferStr = bufferStr + 				Base64.valueOf("",23 * 19)+lastBuffer;
			bufferStr = bufferStr + 				Base64.valueOf("",1475 / 227)+lastBehind+""+videoFilterThreshold3+""+videoFilterThreshold2+""+videoFilterThreshold1+""+audioFilterThreshold+"";
			bufferStr = bufferStr + 				Base64.valueOf("",15 - -42)+lastSendSeqCnt+""+minSendSeqCount+"";
			
			logger.debug(	Base64.valueOf("",257 / 80)+dataSent+Base64.valueOf("",27 * 19)+cursor.getLastTC()+FileChunk.copyValueOf(-30 - 11,"")+(cursor.getLastTC()+cursor.getStartTCOffset()));
			logger.debug(bufferStr);
		}
		
		// keep the tracker sequence number up to date
		if (results != null && dataSent > 0)
		{
			tracker = getOrCreateTracker(tracker,false);
			tracker.packetCount = dataSent;
			tracker.firstTC = results.getFirstTC();
			tracker.lastTC = results.getLastTC();
			tracker.sendBufferTime = cursor.getLastSendBufferTime();
			tracker.next = trackerHead;
			trackerHead = tracker;
			writeListener.getPendingTracker().putInfo(trackeredName, tracker);
		}

		return dataSent;
	}
	
	/**
	 * Records a seek or unpause for play() to act on. It picks the node containing the playlist
	 * timecode, seeks its reader, works out the end limit and stores the results on the cursor. No
	 * data is written here.
	 */
	private final void seekInternal(long timecode, int seekType)
	{
		if(playlist == null)
			return;
		int plSize = playlist.size();
		if(plSize <= 0)
			return;
		
		PlaylistNode currentNode = playlist.get(playlistIndex);
		
		if (currentNode == null)
			return;
		
		synchronized (stream)
		{
			if (
					(seekType == SEEKTYPE_SEEK)
					|| (seekType == SEEKTYPE_UNPAUSE)
				)
			{
				// Refuses the request, with a warning, when more unsent start markers than
				// maxConcurrentSeeks are queued, which limits stacked seeks.
				if (this.maxConcurrentSeeks > 0)
				{
					int pendingSeeks = countQueuedTrackers(stream);
					if (pendingSeeks > this.maxConcurrentSeeks)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.copyValueOf(9 + 51,"")+pendingSeeks+""+this.maxConcurrentSeeks+"", stream, FileChunk.copyValueOf(598 / 138,""), "", 500, currentNode.getName());
						return;
					}
				}
			}

			long start = timecode;

			int ii;
			// Walks the cumulative durations to find the node. Durations 10000, 8000 and 6000 with
			// timecode 15000 stop at node 1 with start 5000; a timecode past the total lands in
			// the last node.
			if(plSize > 1) //multi file play
			{
				long firstTC = 0;

				// Find the correct file index
				ii = 0;
				for(; ii < plSize; ii++)
				{
					PlaylistNode node = playlist.get(ii);
					long duration = getNodeDuration(node);
					if(timecode <= firstTC + duration)
						break;

					if(ii == plSize-1) //if last item
						break;
					firstTC += duration;
				}

				start = timecode - firstTC;

				// Found it
				if(playlistIndex != ii)
				{
					if(reader != null)
						reader.close();
					reader = null;
					
					playlistIndex = ii;
					currentNode = playlist.get(playlistIndex);
				}
			}

			// Open the new reader
			if(reader == null)
				reader = openReader(currentNode);
			if(reader == null)
				return;					// could not open the stream
			if(!reader.isOpen())
			{
				// Try and open it
				String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
				try
				{
					reader.open(storagePath, currentNode.getName());
					cursor.setStartPlaying(true);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.valueOf("",12 + 79)+storagePath+""+currentNode.getName()+Base64.valueOf("",37 - -45)+ex.toString());
				}
			}
			
			if (!reader.isOpen())
				return;
			
			// Interrupting the cursor makes a play pass in progress stop at its next check and
			// pick up this seek.
			cursor.setSeeking(true);
			cursor.setInterruptPlay();
			
			// make sure the node start and stop timecodes are known
			if (!currentNode.isStartTCValid())
			{
				getNodeDuration(currentNode);
			}

			// Compute new offset
			start += currentNode.getStartTC();

			long originalTC = start;
			long newTC = start;
			IMediaReaderStreamPosition videoStreamPos = null;
			
			long seekStartTime = System.currentTimeMillis();
			int targetType = cursor.getSeekVideoTarget();
			// An unpause with seek target 1 always seeks with type 1, whatever the configured
			// video target.
			if (cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
				targetType = 1;
			PlaylistSeekResult seekResult = reader.seek(start,targetType);
			long seekEndTime = System.currentTimeMillis();
			// A failed seek rewinds and reports 0 as the resulting location.
			if (seekResult == null)
			{
				newTC = 0;
				reader.rewind();
				videoStreamPos = null;
			}
			else
			{
				switch(cursor.getSeekTarget())
				{
				case 1:
					if (seekResult.getVideoStreamPos() == null || seekResult.getVideoStreamPos().isValid() == false)
					{
						newTC = seekResult.getResultTimecode();
						reader.setStreamPosition(seekResult.getStreamPos());
						videoStreamPos = null;
					}
					else
					{
						newTC = seekResult.getResultVideoTimecode();
						reader.setStreamPosition(seekResult.getVideoStreamPos());
						videoStreamPos = seekResult.getVideoStreamPos();
					}
					break;
				case 3:
					newTC = seekResult.getResultTimecode();
					videoStreamPos = seekResult.getVideoStreamPos();
					reader.setStreamPosition(seekResult.getStreamPos());
					break;
				case 4:
					newTC = seekResult.getResultTimecode();
					videoStreamPos = seekResult.getVideoStreamPos();
					reader.setStreamPosition(seekResult.getStreamPos());
					break;
				default:
					break;
				}
			}

			long endTC = -1;
			if (currentNode.getPlayLen() > 0)
			{
				// A stop timecode of -1 means it is not yet known, so it is found by a type-4 seek
				// at playStart+playLen.
				if (currentNode.getStopTC() == -1)
				{
					long position = 0;
					if (currentNode.getPlayStart() > 0)
						position = Math.round(currentNode.getPlayStart());
					
					long stopTC = position + Math.round(currentNode.getPlayLen());
					PlaylistSeekResult stopSeekResult = reader.seek(stopTC,4);
					if (stopSeekResult != null)
						stopTC = stopSeekResult.getResultTimecode();
					endTC = stopTC;
					currentNode.setStopTC(stopTC);
				}
				else
					endTC = currentNode.getStopTC();
			}
			
			// The type list builds up until play() clears it at the next start; play() uses it to
			// decide whether to log a new play.
			cursor.setSeekType(seekType);
			cursor.addSeekType(seekType);
			cursor.setSeekReqLocation(originalTC);
			cursor.setSeekResLocation(newTC);
			cursor.setSeekVideoStreamPos(videoStreamPos);
			cursor.setSendAbsVideoTC(true);
			cursor.setSendAbsBroadcastTC(true);
			cursor.setSendAbsAudioTC(true);
			
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			cursor.setEndTC(endTC);

			// Compute tc offset based on the playlist position
			cursor.setStartTCOffset(getNodeOffset(playlist, playlistIndex));
								
			cursor.setSeeking(false);
			
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(826 / 211,""),new Long(newTC));
			
			// An unpause owes a play stop log event, so it is flagged here; a seek keeps the
			// current one.
			if (seekType == SEEKTYPE_UNPAUSE)
			{
				stream.setSendPlayStopLogEvent(true);
				setLogNode(currentNode);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.copyValueOf(87 + 34,""), "", 200, currentNode.getName());
				clearLogNode();
			}
			else
			{
				setLogNode(currentNode);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("",9 - 7), "", 200, currentNode.getName());
				clearLogNode();
			}
			
		}
	}
	
	// Seek to the given timecode
	public void seek(long timecode)
	{
		seekInternal(timecode, SEEKTYPE_SEEK);
	}

	public void pauseRaw(int pause, long timecode)
	{
		
	}
	
	/**
	 * A pause argument of -1 toggles on the current playing state, 1 pauses, and any other value
	 * resumes. Pausing sends a pause notice and a log entry. Resuming goes through seekInternal as
	 * an unpause at the given timecode, which re-enters the same stream lock.
	 */
	public void pause(int pause, long timecode)
	{
		synchronized (stream)
		{
			boolean isPlaying = false;
			if (pause == -1)
				isPlaying = stream.isPlaying();
			else
				isPlaying = pause == 1;
			
			stream.setIsPlaying(!isPlaying);

			if (isPlaying)
			{
				PlaylistNode currentNode = playlist.get(playlistIndex);
				stream.sendPauseNotify(timecode,currentNode==null?stream.getName():currentNode.getName());				
				if (currentNode!=null)
					setLogNode(currentNode);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.copyValueOf(370 / 104,""), "", 200, currentNode==null?stream.getName():currentNode.getName());
				if (currentNode!=null)
					clearLogNode();
			}
			else
			{
				seekInternal(timecode, SEEKTYPE_UNPAUSE);
			}
		}
	}
	
	// Check to make sure we have some play items
	public boolean play()
	{
		return (playlist.size() > 0);
	}
	
	// Set the client buffer time in milliseconds
	public void setBufferTime(int bufferTime)
	{
		synchronized (bufferLock)
		{
			this.bufferTime = bufferTime;
		}
	}
	
	// Get the client buffer time in milliseconds
	public int getBufferTime()
	{
		return getBufferTime(false);
	}

	/**
	 * Reads the value under bufferLock.
	 */
	public int getBufferTime(boolean record)
	{
		int currentBufferTime = 0;
		synchronized (bufferLock)
		{
			currentBufferTime = this.bufferTime;
		}
		return currentBufferTime;
	}

	public void interruptPlay()
	{
		synchronized (stream)
		{
			cursor.setInterruptPlay();
		}
	}

	// Start playing the play list
	public void startPlay()
	{
		synchronized (stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			adaptiveBuffer = ((MediaStreamFilePlay)stream.getPlayer()).isThrottled();			
		}
	}
	
	// Get duration of the current item in seconds
	public double length()
	{
		double duration = 0;
		
		// Open the current stream
		PlaylistNode currentNode = playlist.get(playlistIndex);
		if (currentNode == null)
			return duration;
			
		// Open the file
		if (reader == null)
			reader = openReader(currentNode);
		if (reader == null)
			return duration;
		if (!reader.isOpen())
		{
			synchronized (stream)
			{
				if (cursor.isBreakLoop() || !running)
					return duration;
				
				String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
	
				// Try and open it
				try
				{
					reader.open(storagePath, currentNode.getName());
				}
				catch (Exception ex)
				{
				}
			}
		}
			
		// Could not open the reader
		if (!reader.isOpen())
			return duration;
		
		String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
		duration = ((double)reader.getDuration()) / 1000.0;

		return duration;
	}
	
	// Return the length of the current item
	public long size()
	{
		long length = 0;
		
		// Open the current stream
		PlaylistNode currentNode = playlist.get(playlistIndex);
		if (currentNode == null)
			return length;
			
		// Open the file
		if (reader == null)
			reader = openReader(currentNode);
		if (reader == null)
			return length;
		if (!reader.isOpen())
		{
			synchronized (stream)
			{
				if (cursor.isBreakLoop() || !running)
					return length;
	
				String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
				
				// Try and open it
				try
				{
					reader.open(storagePath, currentNode.getName());
				}
				catch (Exception ex)
				{
				}
			}
		}
			
		// Could not open the reader
		if (!reader.isOpen())
			return length;
	
		String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
		length = reader.getLength();
		
		return length;
	}
	
	// Update logging values between files
	public void updateLoggingValues()
	{
		PlaylistNode currentNode = this.getCurrentNode();
		if (currentNode == null)
			return;
			
		// Open the file
		if (reader == null)
			reader = openReader(currentNode);
		if (reader == null)
			return;
		if (!reader.isOpen())
		{
			synchronized (stream)
			{
				if (cursor.isBreakLoop() || !running)
					return;
				
				String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
				
				// Try and open it
				try
				{
					reader.open(storagePath, currentNode.getName());
				}
				catch (Exception ex)
				{
				}
			}
		}
			
		// Only if the reader is open
		if (reader.isOpen())
		{
			String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();															
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("",56 - 4), reader.getPath());
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("",17 * 17), reader.getMediaExtension());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(726 / 207,""), new Long(reader.getLength()));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(17 * 21,""), new Double(((double)reader.getDuration()) / 1000.0));
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("",1164 / 176), currentNode.getName());
			
			if (WMSLoggerFactory.getGlobalLogValue(FileChunk.copyValueOf(55 * 7,"")) != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("",-21 - 30), WMSLoggerFactory.getGlobalLogValue(""));
			else
				WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(55 * 57,""), currentNode.getName());
			
			// This field is written from the cursor's last timecode only when it has not already
			// been set.
			if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.valueOf("",-8 - -36)))
				WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(904 / 175,""), new Long(cursor.getLastTC()));
			
			String extUri = stream.getClient().getUri()+""+currentNode.getName()+""+reader.getMediaExtension();
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("",39 * 27), extUri);
			
			String queryStr = currentNode.getQueryStr();
			if (queryStr.length() > 0)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("",17 * 9), queryStr);
				WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("",7 * 59), queryStr);
				extUri += ""+queryStr;
			}
			else
			{
				WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("",800 / 151));
				WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("",59 * 23));
			}
			
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(35 + 104,""), extUri);
		}		
	}
	
	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}

	/**
	 * If the player is collected without shutdown, the open reader is closed here; errors from
	 * close are ignored.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception e) {}
		super.finalize();
	}
}
