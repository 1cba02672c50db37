/*
 * Streams a live source's buffered packets to one playing client. Each play call goes to
 * playKeyFrame when playLen is 0, which sends the newest key frame once and stops. Otherwise it
 * goes to playAll, which runs playAllInternal to resume after the last sent sequence number,
 * rebase timecodes to the first written packet, and drop video frame classes or audio when the
 * client falls behind. Each call records a LiveTracker on the client's write listener, and the
 * next call reads it back to measure the lag. A switch queued by switchName is resolved across
 * several calls and completed in playAll. reset and resetNoLookup restore start-of-play state
 * under the shared lock.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Per-subscriber playback state; the play and reset paths read and change the mutable fields
 * inside synchronized(lock), and setLock lets that lock be an object shared with other code.
 */
public class LivePlayer implements ILivePlayer
{
	/**
	 * Counter for this player's LiveTracker instances; each new tracker takes the next value, so a
	 * larger trackerSeq means a later tracker, which the trackerStartSeq comparison relies on.
	 */
	protected long trackerSeqSource = 0;
	protected IMediaStreamPlay stream = null;
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;
	
	/**
	 * Sequence number of the last packet reached; -1 means start from the oldest buffered packet,
	 * otherwise playAllInternal resumes at index lastSeq - firstSeq + 1.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode subtracted from each packet to form the outgoing DTS; -1 until the first
	 * packet is written, and 0 when sendOriginalTimecodes is set so later packets keep their
	 * absolute timecodes.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	/**
	 * While set, video packets are skipped until a key frame arrives; it is set after a sequence
	 * gap, after falling to filters 0 or 1, and when video is turned back on.
	 */
	protected boolean waitForKeyFrame = true;
	protected long lastTCOffset = 0;
	/**
	 * Filter chosen on the last throttling check, 7 (all frames) until one is computed; reported
	 * by getLastVideoFilter.
	 */
	protected int lastTCFilter = 7;
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Span of media put into the client buffer by the instant-on burst; it is subtracted from the
	 * lag estimate so the burst itself does not count as falling behind.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * trackerSeq of the tracker created on the call that sent the first key frame; trackers older
	 * than it are ignored for lag estimates.
	 */
	protected long trackerStartSeq = -1;
	protected boolean sendStreamNotFound = true;
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	/**
	 * Wall-clock time at which buffer-fill waiting began, -1 while no waiting has started.
	 */
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper bound in milliseconds on buffer-fill waiting; the stream's buffer time is capped by it
	 * with Math.min.
	 */
	protected int maximumLiveLatency = 8000;
	
	// property members
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	/**
	 * Lag thresholds in milliseconds: above behindDropDFrames video is limited to filter 3, above
	 * behindDropPFrames to filter 1, above behindDropKFrames to filter 0, and above
	 * behindDropAudio audio is skipped.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;
	
	// last audio/video setting
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	
	protected double playStart = 0;
	/**
	 * -1 by default; 0 selects playKeyFrame, and a positive value ends playback once the outgoing
	 * DTS reaches its rounded value.
	 */
	protected double playLen = -1;
	protected int playTransition = 0;
	
	/**
	 * Once set, both play paths return 0 until resetInternal clears it.
	 */
	protected boolean playlistEnd = false;
	/**
	 * Set once a call found the buffer empty; afterwards instant-on bursts only happen while
	 * waitForBufferFill is on.
	 */
	protected boolean bufferEmptyOnce = false;
	
	protected Object lock = new Object();
	
	/**
	 * Pending switch installed by switchName, advanced during playAllInternal calls and cleared by
	 * playAll once the switch key frame is reached, or by resetInternal.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	protected boolean sendOriginalTimecodes = false;
	protected int packetsSent = 0;
	/**
	 * packetsSent at the start of the current call; packetOutput compares against it to open the
	 * burst on the first write, and the callers use it to close the burst only if something was
	 * written.
	 */
	protected int startPacketsSent = 0;
	
	/**
	 * Passed to StreamUtils.packetOutput; recomputed from the average packet size at the end of
	 * each playAllInternal call.
	 */
	protected boolean referenceWrite = true;
	/**
	 * Ring of the last eight recorded audio/video packet sizes; avgPacketSizeTotal holds their
	 * running sum and avgPacketSizeCount the number ever recorded.
	 */
	protected int  avgPacketSizes[] = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	/**
	 * Average size in bytes at or above which referenceWrite is switched on; 0 or less leaves
	 * referenceWrite unchanged.
	 */
	protected int referenceWritePacketSizeThreshold = 500;
	/**
	 * When false, the burst-capability probe is skipped and isBurstCapable keeps its current
	 * value.
	 */
	private boolean checkBurstCapable = true;
	
	/**
	 * Describes one call's output: first and last absolute timecodes written and total bytes. It
	 * is stored on the client's pending write tracker so a later call can interpolate how much of
	 * that output the client has received.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		
		public LiveTracker()
    	{
    		trackerSeq = ++trackerSeqSource;
    	}
	}
	
	public LivePlayer(IMediaStreamPlay stream)
	{
		// stream.getParent() is the client-facing stream used throughout for sends, receive flags,
		// properties and logging.
		this.stream = stream;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * True only when the parent stream has a client and its testFlashVersion result is
	 * non-negative; with no client, the enhanced-seek packets are not written.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
    {
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		
		return false;
    }

	/**
	 * Same probe as isEnhancedSeekCapable, used to decide whether burst start/stop markers are
	 * written.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
    {
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		
		return false;
    }

	/**
	 * Writes the stream's burst-start bytes ahead of a call's first packet; a failed write is
	 * ignored so packet output continues.
	 */
	protected void sendBurstStart(OutputStream os, IMediaStream playStream)
	{
		if(isBurstCapable)
		{
			byte[] burstStart = playStream.getBurstStartStop(true);
			try
			{
				os.write(burstStart);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Counterpart of sendBurstStart, written by playAll and playKeyFrame only when at least one
	 * packet went out during the call.
	 */
	protected void sendBurstEnd(OutputStream os, IMediaStream playStream)
	{
		if(isBurstCapable)
		{
			byte[] burstStop = playStream.getBurstStartStop(false);
			try
			{
				os.write(burstStop);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Every packet write in this class passes through here, so the burst-start marker precedes the
	 * first packet of a call: when packetsSent still equals startPacketsSent, the marker is
	 * written, then the counter advances. Returns the byte count from StreamUtils.packetOutput,
	 * which callers add to their result.
	 */
	protected int packetOutput(OutputStream os, IMediaStream playStream, AMFPacket packet, long tc, AMFObj lastObj, byte buff[], int chunkSize)
	{
		if(startPacketsSent == packetsSent)
			sendBurstStart(os, playStream);
		
		packetsSent++;
		return StreamUtils.packetOutput(os, playStream, packet, tc, lastObj, buff, chunkSize, referenceWrite);
	}
	
	/**
	 * Writes a transition sequence at one DTS: an empty audio packet, a five-byte video packet for
	 * codec 7, play status and play start, a second empty audio packet, then a data message with
	 * metaData, and finally the key frame bracketed by the five-byte packet, optional
	 * enhanced-seek packets and trailerPacket. Counts go into totals, and the summed bytes are
	 * returned.
	 */
	protected int doSwitch(IMediaStream playStream, OutputStream os, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[], long rtmpDTS, byte videoFrameType, AMFPacket metaData, AMFPacket trailerPacket, AMFPacket lastKeyFrame)
	{
		
		int ret = 0;

		Client client = (Client)playStream.getClient();
		int chunkSize = client.getSendChunkSize();
		checkWorkBuffer(chunkSize);
		
		AMFPacket videoStart = null;
		AMFPacket audioStart = new AMFPacket(8, playStream.getSrc(), 0);
		if(audioStart != null)
		{
			totals[0] += 0;
			totals[1]++;
			ret += packetOutput(os, playStream, audioStart, rtmpDTS, audioObj, workBuffer, chunkSize);
			audioObj.setNew(true);
		}
		// The low nibble is the codec id; only codec 7 gets the five-byte packet, whose first byte
		// is 0x10 plus the codec (0x17 here) and whose second byte is 2.
		if((videoFrameType & 0xF) == 7)
		{
			videoStart = new AMFPacket(9, playStream.getSrc(), 5);
			if(videoStart != null)
			{
				byte buff[] = new byte[5];
				buff[0] = (byte)((0x1 << 4) + (byte)(videoFrameType & 0xF));
				buff[1] = 2;
				buff[2] = 0;
				buff[3] = 0;
				buff[4] = 0;
				videoStart.addData(buff, 0, buff.length);
			}
		}
		if(videoStart != null)
		{
			totals[2]+=videoStart.getSize();
			totals[3]++;
			ret += packetOutput(os, playStream, videoStart, rtmpDTS, videoObj, workBuffer, chunkSize);
			videoObj.setNew(true);
		}
		ret += playStream.sendPlayStatus(os, rtmpDTS, 1, 0.00, 0.00);
		ret += playStream.sendPlayStart(os, playStream.getName(), true, true, rtmpDTS, null);

		if(audioStart != null)
		{
			totals[0] += 0;
			totals[1]++;
			ret += packetOutput(os, playStream, audioStart, rtmpDTS, audioObj, workBuffer, chunkSize);
			audioObj.setNew(true);
		}
		
		if(metaData != null)
		{
			AMFDataObj seekObj = null;
			AMFDataObj params = null;
			ResponseFunction seekFun = new ResponseFunction(playStream.getClient(),playStream.getRespAMFDataObj());
			seekFun.createSeekMessage(Base64.valueOf("", 56 - 6));
			seekFun.setSrc(playStream.getSrc());
			seekFun.setType(18);
			seekFun.setTimecode(rtmpDTS);
			
			params = new AMFDataObj();
			params.put(FileChunk.copyValueOf(25 * 35, ""), new AMFDataItem(FileChunk.copyValueOf(39 - -5, "")));
			seekFun.addBody(params);

			ret += seekFun.write(os, true, chunkSize);
			
			ret += packetOutput(os, playStream, metaData, rtmpDTS, dataObj, workBuffer, chunkSize);
		}
		
		if(lastKeyFrame != null)
		{
			// The cast sign-extends, but only the low nibble is tested afterwards, so the sign
			// does not change the result.
			int firstByte = (byte)lastKeyFrame.getFirstByte();
			
			videoStart = null;
			if((firstByte & 0xF) == 7)
			{
				videoStart = new AMFPacket(9, playStream.getSrc(), 5);
				if(videoStart != null)
				{
					byte buff[] = new byte[5];
					buff[0] = (byte)((0x1 << 4) + (byte)(firstByte & 0xF));
					buff[1] = 2;
					buff[2] = 0;
					buff[3] = 0;
					buff[4] = 0;
					videoStart.addData(buff, 0, buff.length);
				}
			}
			
			// The enhanced-seek start and end packets are written only when the five-byte packet
			// exists, and they enclose the five-byte packet and the key frame.
			if(isEnhancedSeekCapable)
			{
				if(videoStart != null)
					ret += packetOutput(os, playStream, getEnhanceSeekPacket(playStream, firstByte, true), rtmpDTS, videoObj, workBuffer, chunkSize);
			}

			if(videoStart != null)
			{
				totals[2]+=videoStart.getSize();
				totals[3]++;
				ret += packetOutput(os, playStream, videoStart, rtmpDTS, videoObj, workBuffer, chunkSize);
			}

			totals[2]+=lastKeyFrame.getSize();
			totals[3]++;
			ret += packetOutput(os, playStream, lastKeyFrame, rtmpDTS, videoObj, workBuffer, chunkSize);

			if(isEnhancedSeekCapable)
			{
				if(videoStart != null)
					ret += packetOutput(os, playStream, getEnhanceSeekPacket(playStream, firstByte, false), rtmpDTS, videoObj, workBuffer, chunkSize);
			}
			
			if(trailerPacket != null)
				ret += packetOutput(os, playStream, trailerPacket, rtmpDTS, videoObj, workBuffer, chunkSize);
		}

		return ret;
	}
	
	/**
	 * Reads tuning values from the parent stream's properties, using each field's current value as
	 * the default, so an absent property or property set keeps the defaults above. The later play
	 * calls use the values read here.
	 */
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		// get properties
		WMSProperties props = this.stream.getParent().getProperties();
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(FileChunk.copyValueOf(122 + 5, ""), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(FileChunk.copyValueOf(-49 - 10, ""), instantOn);
			instantOnBufferTime = props.getPropertyInt(FileChunk.copyValueOf(-63 - 59, ""), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(Base64.valueOf("", 24 + 71), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(Base64.valueOf("", 15 * 63), waitForBufferKeyFrame);
			behindDropDFrames = props.getPropertyInt(FileChunk.copyValueOf(27 * 35, ""), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(Base64.valueOf("", 61 * 29), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(Base64.valueOf("", 23 * 51), behindDropKFrames);
			// behindDropAudio takes the configured key-frame threshold as its default before its
			// own property can override it, so by default audio and key frames are dropped at the
			// same lag.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(Base64.valueOf("", 15 + 84), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(Base64.valueOf("", 5 * 7), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(Base64.valueOf("", 42 + 105), sendOriginalTimecodes);
			referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.valueOf("", 20 - -7), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(Base64.valueOf("", 52 - 42), referenceWrite);
			checkBurstCapable = props.getPropertyBoolean(Base64.valueOf("", 33 - 16), checkBurstCapable);
		}
		
		// Debug timing logs in playAllInternal depend on this flag, which is read once here from
		// the LiveReceiver logger.
		isDebugLog = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();		
	}
	
	/**
	 * Bits 4-5 of the video header byte give the frame type n, and bit n-1 of filter must be set.
	 * Example: firstByte 0x27 has type 2, which passes filter 3 (binary 011) but not filter 1;
	 * type 1 passes every filter except 0.
	 */
	protected boolean testVideoFrame(int filter, int firstByte)
	{
		int frameType = (firstByte & 0x30) >> 4;
		return (filter & (0x1 << (frameType - 1))) != 0;
	}

	/**
	 * Only grows workBuffer to at least chunkSize and keeps a larger buffer as it is; that buffer
	 * is the scratch space for every packetOutput call.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean alloc = false;
		if(workBuffer == null)
			alloc = true;
		else if(workBuffer.length < chunkSize)
			alloc = true;
		if(alloc)
			workBuffer = new byte[chunkSize];
	}

	/**
	 * Builds a two-byte video packet: high nibble 5 with the frame's codec nibble, then 0 for
	 * start or 1 for end. Example: codec 7 at start gives 0x57 0x00. Callers write the start
	 * packet before the key frame and the end packet after it.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream playStream, int firstByte, boolean start)
	{
		AMFPacket seekPacket = new AMFPacket(9, playStream.getSrc(), 2);
		byte buff[] = new byte[2];
		buff[0] = (byte)(5 << 4 | (byte)(firstByte & 0XF));			
		buff[1] = (byte)(start?0:1);
		seekPacket.addData(buff, 0, buff.length);
		return seekPacket;
	}

	/**
	 * Handles playLen 0 by writing the stream's newest key frame once and then stopping. Under
	 * lock it refreshes the capability flags and sends play start if needed. On the first pass it
	 * writes provider metadata, the codec config, the key frame (bracketed when config was sent),
	 * an empty audio packet, a codec-7 five-byte packet, the stop event and play status/stop.
	 * playlistEnd is set whenever a key frame exists; with no key frame nothing is written, and
	 * the next call tries again.
	 */
	protected int playKeyFrame(IMediaStream playStream, OutputStream os, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
    {
    	int ret=0;
    	
		if(!stream.getParent().isOpen())
			return 0;

		if(playlistEnd)
			return 0;
		
		// Recorded before any output, so packetOutput opens the burst on the first write and the
		// check at the end knows whether anything was written.
		startPacketsSent = packetsSent;
    	
		synchronized(lock)
		{
			Client client = (Client)stream.getParent().getClient();
			int chunkSize = client.getSendChunkSize();
    		checkWorkBuffer(chunkSize);
			
			isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
			if(checkBurstCapable)
				isBurstCapable = isBurstCapable(stream.getParent());
			int stdMetaIndex = -1;
			int lastByte = -1;
			// metaData holds the newest key frame here; lastByte is its codec id.
			AMFPacket metaData = getLastKeyFrame(playStream);
			if(metaData != null)
			{
				long rtmpDTS = 0;
				
				lastByte = FLVUtils.getVideoCodec((int)metaData.getFirstByte());
				// Play start goes out once per reset; a stop still pending from an earlier play is
				// written first, so the client receives the stop before the new start.
				if(!sentPlayStart)
		    	{
					if (sendPlayStop)
					{
						ret += stream.getParent().sendPlayStop(os, rtmpDTS, stream.getParent().getName());
						sendPlayStop = false;
					}
	    			ret += stream.getParent().sendLivePlayStart(os, stream.getParent().getName(), rtmpDTS, firstPacketTC);
	    			sentPlayStart = true;
	    			sendPlayStop = true;
	        		stream.getParent().setSendPlayStopLogEvent(true);
	        		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 104 + 40), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.valueOf("", 8 - 4), "", 200, stream.getParent().getName());
	        		stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);
	    			dataObj.setNew(true);
	    			audioObj.setNew(true);
	    			videoObj.setNew(true);
		    	}
				
				if(sendFirstKeyFrame)
				{
		        	IMediaStreamMetaDataProvider metaDataProvider = playStream.getMetaDataProvider();
		        	if(metaDataProvider != null)
		        	{
		        		List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
		        		metaDataProvider.onStreamStart(metaDataList, 0);
		        		if(metaDataList.size() > 0)
		        		{
		        			
		        	    	AMFDataObj seekObj = null;
		        	    	AMFDataObj params = null;
		        			ResponseFunction seekFun = new ResponseFunction(stream.getParent().getClient(),stream.getParent().getRespAMFDataObj());
		        			seekFun.createSeekMessage(Base64.valueOf("", 51 * 21));
		        			seekFun.setSrc(stream.getParent().getSrc());
		        			seekFun.setType(18);
		        			seekFun.setTimecode(rtmpDTS);
		        			
		        			params = new AMFDataObj();
		        			params.put(Base64.valueOf("", 500 / 79), new AMFDataItem(FileChunk.copyValueOf(80 + 41, "")));
		        			seekFun.addBody(params);

		        			ret += seekFun.write(os, true, chunkSize);
		        			
		        			for(int i = 0; i < metaDataList.size(); i++)
		        				ret += packetOutput(os, stream.getParent(), metaDataList.get(i), rtmpDTS, dataObj, workBuffer, chunkSize);
		        		}
		        	}

		    		boolean sentEnhancedSeekStart = false;
		        	
					// The codec config is sent once; sentEnhancedSeekStart only becomes true here,
					// so the seek bracket appears only together with that config.
					if(sendFirstVideoFrame)
					{
						AMFPacket videoConfigPacket = playStream.getVideoCodecConfigPacket(metaData.getAbsTimecode());
						if(videoConfigPacket != null)
							ret += packetOutput(os, stream.getParent(), videoConfigPacket, rtmpDTS, videoObj, workBuffer, chunkSize);
						sendFirstVideoFrame = false;
						sentEnhancedSeekStart = true;
					}

		    		if(sentEnhancedSeekStart && isEnhancedSeekCapable)
		    			 ret += packetOutput(os, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), (int)metaData.getFirstByte(), true), rtmpDTS, videoObj, workBuffer, chunkSize);
		    		
					totals[2]+=metaData.getSize();
	    			totals[3]++;
	    			ret += packetOutput(os, stream.getParent(), metaData, rtmpDTS, videoObj, workBuffer, chunkSize);

		    		if(sentEnhancedSeekStart && isEnhancedSeekCapable)
		    			 ret += packetOutput(os, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), (int)metaData.getFirstByte(), false), rtmpDTS, videoObj, workBuffer, chunkSize);

					AMFPacket audioStart = new AMFPacket(8, playStream.getSrc(), 0);
					if(audioStart != null)
					{
						totals[0] += 0;
						totals[1]++;
						ret += packetOutput(os, stream.getParent(), audioStart, rtmpDTS, audioObj, workBuffer, chunkSize);
						audioObj.setNew(true);
					}
					
					AMFPacket videoStart = null;
					// For codec 7 an extra five-byte packet 0x17 0x02 0x00 0x00 0x00 follows the
					// key frame and the empty audio packet.
					if(lastByte == 7)
					{
						videoStart = new AMFPacket(9, playStream.getSrc(), 5);
						if(videoStart != null)
						{
			    			totals[2]+=5;
			    			totals[3]++;
			    			
							byte buff[] = new byte[5];
							buff[0] = 0x17;
							buff[1] = 2;
							buff[2] = 0;
							buff[3] = 0;
							buff[4] = 0;
							videoStart.addData(buff, 0, buff.length);
			    			ret += packetOutput(os, stream.getParent(), videoStart, rtmpDTS, videoObj, workBuffer, chunkSize);
						}
					}
					// The stop log event and notifyActionStop fire once, guarded by the flag that
					// the play-start branch set.
					if(stream.getParent().isSendPlayStopLogEvent())
					{
						stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.copyValueOf(-38 - -35, ""), "", 200, stream.getParent().getName());
						stream.getParent().notifyActionStop();
					}
	    			ret += stream.getParent().sendPlayStatus(os, rtmpDTS, 2, 0.00, 0.00);
	    			ret += stream.getParent().sendPlayStop(os, rtmpDTS, stream.getParent().getName());
					sendPlayStop = false;
					sendFirstKeyFrame = false;
		    	}
				
				playlistEnd = true;
			}
		}
		
		// Closes the burst only if a packet was written in this call.
		if(startPacketsSent != packetsSent)
			sendBurstEnd(os, stream.getParent());

		return ret;
    }

	protected List getPlayPackets(IMediaStream playStream)
	{
		return playStream.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream playStream)
	{
		return playStream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream playStream)
	{
		return playStream.getLastPacket();
	}
	
	/**
	 * Scans from the newest packet backwards and returns {newest type-8 absolute timecode, newest
	 * type-9 absolute timecode}, with -1 for a type not found; it stops once both are known. An
	 * empty list gives {-1, -1}.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> packetList)
	{
		long lastTCs[] = new long[2];
		lastTCs[0] = -1;
		lastTCs[1] = -1;
		for(int i = packetList.size()-1;i>=0;i--)
		{
		    AMFPacket playPacket = packetList.get(i);
			int type = playPacket.getType();
			long code = playPacket.getAbsTimecode();
				
			if(type == 8)
			{
				if(lastTCs[0] == -1)
					lastTCs[0] = code;
			}
			else if(type == 9)
			{
				if(lastTCs[1] == -1)
					lastTCs[1] = code;
			}
			
			if(lastTCs[0] >= 0 && lastTCs[1] >= 0)
				break;
		}
		
		return lastTCs;
	}
	
	/**
	 * Plays the current stream, then completes a pending switch if that pass reached the switch
	 * target. Completing it renames the parent stream to the target and sets lastSeq to one before
	 * the chosen key frame, so playback resumes exactly on it. It also arms the switch notice and
	 * codec configs, clears liveSwitch, and runs a second pass on the new stream inside the same
	 * burst.
	 */
	protected int playAll(IMediaStream playStream, OutputStream os, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
    {
    	int ret=0;

		startPacketsSent = packetsSent;

		ret += playAllInternal(playStream, os, audioObj, videoObj, dataObj, totals);
		
		IMediaStream switchStream = null;
		
		LivePlayerSwitch switchObj = liveSwitch.get();
		if(switchObj != null && switchObj.switchTimecodeFound)
		{
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			lastSeq = switchObj.switchVideoKeyFrameSeq;
			
			((MediaStream)stream.getParent()).setJustName(switchObj.getName());
			
			// Looked up by the new name, so the second pass reads the switch target's packets.
			switchStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
			
			liveSwitch.set(null);
		}
		
		if(switchStream != null)
			ret += playAllInternal(switchStream, os, audioObj, videoObj, dataObj, totals);
		
		if(startPacketsSent != packetsSent)
			sendBurstEnd(os, stream.getParent());

		return ret;
    }

	/**
	 * Writes the buffered packets newer than lastSeq and returns the bytes written. It snapshots
	 * the receive flags and may hold back until the buffer fills. It then picks a start index
	 * (resume point or instant-on burst) and estimates client lag from the last tracker to choose
	 * a video filter and audio drop. Next it advances any pending switch and loops over the
	 * packets, rebasing timecodes and writing prefix packets. Finally it updates lastSeq, the
	 * average packet size and the tracker for the next call.
	 */
	protected int playAllInternal(IMediaStream playStream, OutputStream os, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
    {
    	int ret=0;
		
		if(!stream.getParent().isOpen())
			return 0;

		if(playlistEnd)
			return 0;

		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;
		// The receive flags are read under the parent stream's monitor and kept as locals, so one
		// call works with one consistent set of values.
		synchronized (stream.getParent())
		{
			receiveAudio = stream.getParent().isReceiveAudio();
			receiveVideo = stream.getParent().isReceiveVideo();
			receiveVideoFPS = stream.getParent().getReceiveVideoFPS();
		}
		
		synchronized(lock)
		{
			LivePlayerSwitch switchObj = liveSwitch.get();

			List<AMFPacket> playPackets = getPlayPackets(playStream);

			AMFPacket metaData = playStream.getLastKeyFrame();

			// The capability probes run once after each reset; a client reporting live repeater
			// capabilities forces original timecodes.
			if(checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
				if(checkBurstCapable)
					isBurstCapable = isBurstCapable(stream.getParent());
				
				IClient streamClient = stream.getParent().getClient();
				if(streamClient != null)
				{
					if(streamClient.getLiveRepeaterCapabilities() > 0)
						sendOriginalTimecodes = true;
				}

				checkStreamProperties = false;
			}

			Client client = (Client)stream.getParent().getClient();
			int chunkSize = client.getSendChunkSize();
			AMFPacket burstPacket = null;
			// video frame filter: bit (n-1) lets FLV frame type n through, 7 lets every frame through
			int currentFilter = 7;
			boolean skipAudio = false;
			long behindTargetTC = 0;
			LiveTracker currentTracker = null;
			ClientWriteListener writeListener = client.getWriteListener();
        	// Key under which this player's tracker is stored in the client's write trackers; the
        	// src suffix gives each stream on the same client its own key.
        	String trackerKey = FileChunk.copyValueOf(51 * 27, "")+stream.getParent().getSrc();

			int startPlayIndex = 0;

			int playPacketsSize = playPackets.size();

			// Breaking out of this block skips all packet output for the call, but the averaging,
			// logging and tracker steps after it still run.
			bufferCheckBlock: {
    		
				if(playPacketsSize == 0)
	        	{
					bufferEmptyOnce = true;
	        	}
	        	else
	        	{
	        		AMFPacket firstPacket = playPackets.get(0);
	        		// Buffer-fill waiting applies only before the first key frame is sent.
	        		// Example: bufferTime 3000 and maximumLiveLatency 8000 give a 3000 ms target,
	        		// so with 1200 ms buffered the call writes nothing. Once 3000 ms of wall time
	        		// have passed since waiting began, the wait ends regardless of fill, unless
	        		// waitForBufferKeyFrame is set.
	        		if(waitForBufferFill && sendFirstKeyFrame)
	        		{
	        			boolean waitForFill = true;
	        			long curtime = System.currentTimeMillis();
	        			long bufferWaitMaxLen = Math.min(stream.getParent().getBufferTime(), maximumLiveLatency);
	        			if(waitForBufferFillStarTime == -1)
	        				waitForBufferFillStarTime = curtime;
	        			else if(curtime - waitForBufferFillStarTime > bufferWaitMaxLen && !waitForBufferKeyFrame)
	        				waitForFill = false;
	        			
	        			if(waitForFill)
	        			{
		        			if(bufferWaitMaxLen > 0)
		        			{
		        				if(playPackets.get(playPacketsSize-1).getAbsTimecode()-firstPacket.getAbsTimecode() < bufferWaitMaxLen)
		        					break bufferCheckBlock;
		        				
		        				// With waitForBufferKeyFrame set and no last key frame yet, the
		        				// call also holds back once more than two video packets are
		        				// buffered.
		        				if(waitForBufferKeyFrame && metaData == null)
		        				{
		        					int keyFrameCount = 0;
		        					for(int i = 0; i < playPacketsSize; i++)
					    			{
		                   			 AMFPacket curPacket = playPackets.get(i);
					    				if(curPacket.getType() == 9)
					    				{
					    					if(++keyFrameCount > 2)
					    						break;
					    				}
					    			}
		        					if(keyFrameCount > 2)
		        						break bufferCheckBlock;
		        				}
		        			}
	        			}
	        		}

	        		long firstSeq = firstPacket.getSeq();
	            	
	            	// Example: firstSeq 100 and lastSeq 104 give index 5, the packet after the
	            	// last one reached. If the buffer has moved past lastSeq, the index goes
	            	// negative and is clamped to 0; an index at or past the size means there is
	            	// nothing new.
	            	startPlayIndex = lastSeq==-1?0:(int)((lastSeq-firstSeq)+1);
	            	if(startPlayIndex < 0)
	            		startPlayIndex = 0;

	            	if(startPlayIndex < playPacketsSize)
	            	{
	            		// Instant-on walks back from the newest audio/video packet to choose where
	            		// the first burst starts. burstIndex is the first packet, counting back,
	            		// more than the buffer time older than the newest. Example: buffer time
	            		// 2000 and newest 9000 put burstIndex at the packet with 6900. Clients
	            		// without enhanced seek stop there, keeping the oldest key frame seen.
	            		// Enhanced-seek clients keep walking to a key frame at or before
	            		// burstIndex that is at least instantOnBufferTime old.
	            		if((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
        				{
            				long lastSentAbsTC = -1;
            				int burstIndex = -1;
            				trackerBufferTime = 0;
            				long maxInstantBufferTime = stream.getParent().getBufferTime();
            				loopAll: for(int i = playPacketsSize - 1; i >= 0; i--)
            				{
                           		 AMFPacket curPacket = playPackets.get(i);
                           		 int packetType = curPacket.getType();
            					
            					if(packetType == 9 || packetType == 8)
            					{
                       				long absTC = curPacket.getAbsTimecode();
                           			if(lastSentAbsTC == -1)
                           				lastSentAbsTC = absTC;
                           			else
                           			{
                           				if(burstIndex == -1)
                           					trackerBufferTime = lastSentAbsTC-absTC;
                           				if(burstIndex == -1 && lastSentAbsTC - absTC > maxInstantBufferTime)
                           					burstIndex = i;
                           			}
                           			
                           			if(packetType == 9)
            						{
        	        					boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(curPacket);
        	        					
            							if(isEnhancedSeekCapable)
            							{
		                       				if(burstIndex != -1 && isVideoKeyFrame)
		                       				{
		                       					burstPacket = curPacket;
		                       					if(instantOnBufferTime <= 0 || lastSentAbsTC - absTC >= instantOnBufferTime)
		                       						break loopAll;
		                       				}
            							}
            							else if(isVideoKeyFrame)
            								burstPacket = curPacket;
            						}
                       				if(!isEnhancedSeekCapable && burstIndex != -1)
                       					break loopAll;
            					}
            				}
            				startPlayIndex = burstIndex < 0 ? 0 : burstIndex;
        				}

	            		// A restart at index 0 whose first sequence is not lastSeq+1 means
	            		// buffered packets were skipped, so video resumes only at a key frame.
	            		if(startPlayIndex == 0 && lastSeq != -1 && playPackets.get(startPlayIndex).getSeq() != lastSeq+1)
	            			waitForKeyFrame = true;

	        			// The listener's last tracker shows how far delivery has progressed; it is
	        			// used only if it carries this player's info and its trackerSeq is not
	        			// older than trackerStartSeq.
	        			ClientResponseTracker lastTracker = writeListener.getLastTracker();
	        			LiveTracker lastTrackerInfo = lastTracker == null ? null : (LiveTracker)lastTracker.getInfo(trackerKey);

	        			if(lastTrackerInfo != null && lastSentLiveTracker != null && lastTrackerInfo.trackerSeq >= trackerStartSeq)
	        			{
	        				long trackerSent = lastTracker.getSent();
	        				long trackerSize = lastTracker.getSize();
	        				// Interpolates the timecode the client has received as firstTC +
	        				// (lastTC - firstTC) * sent / size. Example: firstTC 1000, lastTC 2000
	        				// and 300 of 1200 bytes sent give 1250. With
	        				// lastSentLiveTracker.lastTC 5000 and trackerBufferTime 0,
	        				// behindTargetTC is 3750, above the 3000 defaults, so audio is skipped
	        				// and filter 0 blocks all video.
	        				long trackerTC = lastTrackerInfo.firstTC+(lastTrackerInfo.lastTC-lastTrackerInfo.firstTC)*trackerSent/trackerSize;
	        				behindTargetTC = lastSentLiveTracker.lastTC-trackerTC-trackerBufferTime;
	        				if(!disableLowBandwidthThrottling)
	        				{
		        				if(behindTargetTC > behindDropAudio)
		        					skipAudio = true;
		        				if(behindTargetTC > behindDropKFrames)
		        					currentFilter = 0;
		        				else if(behindTargetTC > behindDropPFrames)
		        					currentFilter = 1;
		        				else if(behindTargetTC > behindDropDFrames)
		        					currentFilter = 3;
	        				}
	        				
	        				// Logged only when the filter changes from the previous check.
	        				if(lastTCFilter != currentFilter)
	        					WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.valueOf("", -26 - -58) + trackerKey + Base64.valueOf("", 951 / 159) + lastTCFilter + "" + currentFilter + Base64.valueOf("", 252 / 67) + behindTargetTC + Base64.valueOf("", -46 - 50) + lastSentLiveTracker.lastTC + Base64.valueOf("", 9 - 6) + lastTrackerInfo.lastTC + Base64.valueOf("", 496 / 137) + trackerBufferTime + Base64.valueOf("", 22 - -39) + lastTC);
	        				lastTCFilter = currentFilter;
	        			}

	        			// Published through getLastTimecodeOffset; it is 0 when no usable tracker
	        			// exists.
	        			lastTCOffset = behindTargetTC;
	        			
	        			// receiveVideoFPS -2 narrows to filter 3, and -3 narrows to filter 1 with
	        			// a key-frame wait; each only replaces a filter that throttling left
	        			// looser.
	        			int videoFPS = receiveVideoFPS;
	        			if(videoFPS < -1)
	        			{
	        				if(videoFPS == -2 && currentFilter == 7)
	        					currentFilter = 3;
	        				else if(videoFPS == -3 && (currentFilter == 7 || currentFilter == 3))
	        				{
	        					currentFilter = 1;
	        					waitForKeyFrame = true;//forces a wait for next keyframe
	        				}
	        			}
	        			
	        			// Newest timecodes within 300 ms of each other make the switch use mode 0
	        			// with no offset; otherwise mode 1 shifts the target timecode by the
	        			// difference.
	        			int switchThreshold = 300;
	        			if(switchObj != null)
	        			{
	    	            	IMediaStream switchStream = stream.getParent().getStreams().getStream(switchObj.getName());
	    	            	List<AMFPacket> switchPackets = null;
	    	            	if(switchStream != null)
	    	            		switchPackets = switchStream.getPlayPackets(); 
	    	                
	    	    			// switchMode -1 marks an unresolved switch. Transition 12 goes
	    	    			// straight to mode 1 with a zero offset. Otherwise the newest audio
	    	    			// and video timecodes of both streams are compared, and the smaller
	    	    			// absolute difference wins. Example: a video difference of 250 and an
	    	    			// audio difference of 400 give tcDiff 250, within the threshold, so
	    	    			// mode 0.
	    	    			if(switchObj.switchMode == -1)
	    	    			{
	    	    				if(switchObj.getPlayerTransition() == 12)
	    	    					switchObj.switchMode = 1;
	    	
	    	        			long tcDiff = 0;
	    	    				if(switchObj.switchMode == -1)
	    	    				{
	    	    					switchObj.switchMode = 1;
	    	    					if(switchPackets != null)
	    	    					{
	    	    				    	int switchSize = switchPackets.size();
	    	    				    	if(switchSize > 0)
	    	    				    	{
	    	    				    		long lastPacketTCs[] = getLastPacketTimecodes(playPackets);
	    	    				    		long newLastPacketTCs[] = getLastPacketTimecodes(switchPackets);
	    	    				    		long audioTCDiff = -1;
	    	    				    		boolean foundAudioTC = false;
	    	    				    		long videoTCDiff = -1;
	    	    				    		boolean foundVideoTC = false;
	    	    				    		if(lastPacketTCs[0] >= 0 && newLastPacketTCs[0] >= 0)
	    	    				    		{
	    	    				    			audioTCDiff = newLastPacketTCs[0]-lastPacketTCs[0];
	    	    				    			foundAudioTC = true;
	    	    				    		}
	    	    				    		if(lastPacketTCs[1] >= 0 && newLastPacketTCs[1] >= 0)
	    	    				    		{
	    	    				    			videoTCDiff = newLastPacketTCs[1]-lastPacketTCs[1];
	    	    				    			foundVideoTC = true;
	    	    				    		}
	    	    				    		
	    	    				    		if(foundAudioTC && foundVideoTC)
	    	    				    		{
		    	    				    		if(Math.abs(videoTCDiff) < Math.abs(audioTCDiff))
		    	    				    			tcDiff = videoTCDiff;
		    	    				    		else
		    	    				    			tcDiff = audioTCDiff;
	    	    				    		}
	    	    				    		else if(foundVideoTC)
		    	    				    		tcDiff = videoTCDiff;
		    	    				    	else
		    	    				    		tcDiff = audioTCDiff;
	    	    				    		
	    	    				    		if(Math.abs(tcDiff) <= switchThreshold)
	    	    				    			switchObj.switchMode = 0;
	    	    				    	}
	    	    					}
	    	    				}
	    	    				
	    	    				switch(switchObj.switchMode)
	    	    				{
	    	    					case 0:
	    	    						switchObj.switchTimecodeOffset = 0;
	    	    						break;
	    	    					case 1:
	    	    						switchObj.switchTimecodeOffset = tcDiff;
	    	    						break;
	    	    				}
	    	    			}
	    	    			// Chooses where the key-frame search starts in the target stream. The
	    	    			// span still to send here (the larger of the audio and video spans) is
	    	    			// measured. The target is then walked back until a packet is that far
	    	    			// behind its type's newest packet, and that packet's seq is used, or
	    	    			// the oldest target packet if none is. Example: 1500 ms left here
	    	    			// starts the search about 1500 ms before the target's newest packet.
	    	    			if(switchObj.lastSeq == -1 && switchPackets != null)
	    	    			{
	    	    				int switchSize = switchPackets.size();
	    	    				
	    	    				if(switchSize > 0)
	    	    				{
	    	    			    	long lastAudioTC = -1;
	    	    			    	long firstAudioTC = -1;
	    	    			    	long lastVideoTC = -1;
	    	    			    	long firstVideoTC = -1;
	    	    			    	int maxIndex = -1;
	    	    			    	
	    	    					for(int i = startPlayIndex; i < playPacketsSize; i++)
	    	    					{
	    	    		    			AMFPacket playPacket = playPackets.get(i);
	    	    			    		int type = playPacket.getType();
	    	    			    		long code = playPacket.getAbsTimecode();
	    	    			    		
	    	    			    		if(type == 8)
	    	    			    		{
	    	    			    			if(firstAudioTC == -1)
	    	    			    				firstAudioTC = code;
	    	    			    			lastAudioTC = code;
	    	    			    		}
	    	    			    		else if(type == 9)
	    	    			    		{
	    	    			    			if(firstVideoTC == -1)
	    	    			    				firstVideoTC = code;
	    	    			    			lastVideoTC =  code;
	    	    			    		}
	    	    					}

	    	    					long tcDiff = Math.max(lastVideoTC-firstVideoTC, lastAudioTC-firstAudioTC);

	    	    			    	lastAudioTC = -1;
	    	    			    	lastVideoTC = -1;
	    	    					
	    	    					for(int i = switchSize-1; i >= 0; i--)
	    	    					{
	    	    						AMFPacket playPacket = switchPackets.get(i);
	                           		    
	        	    			    	int type = playPacket.getType();
	        	    			    	long absTimecode = playPacket.getAbsTimecode();

	        	    			    	if(type == 8)
	        	    			    	{
	        	    			    		if(lastAudioTC == -1)
	        	    			    			lastAudioTC = absTimecode;
	        	    			    		else
	        	    			    		{
	        	    			    			if(lastAudioTC-absTimecode >= tcDiff)
	        	    			    			{
	        	    			    				maxIndex = i;
	        	    			    				break;
	        	    			    			}
	        	    			    		}

	        	    			    	}
	        	    			    	else if(type == 9)
	        	    			    	{
	        	    			    		if(lastVideoTC == -1)
	        	    			    			lastVideoTC = absTimecode;
	        	    			    		else
	        	    			    		{
	        	    			    			if(lastVideoTC-absTimecode >= tcDiff)
	        	    			    			{
	        	    			    				maxIndex = i;
	        	    			    				break;
	        	    			    			}
	        	    			    		}
	        	    			    	}
	    	    					}
	    	    					
	    	    					if(maxIndex < 0)
	    	    						maxIndex = 0;

	    	    					switchObj.lastSeq = switchPackets.get(maxIndex).getSeq();
	    	    				}
	    	    			}
	                    	// Scans the target after switchObj.lastSeq, advancing lastSeq so the
	                    	// next call resumes where this scan stopped. Each key frame found sets
	                    	// switchVideoKeyFrameSeq to its seq minus 1 and the target timecode to
	                    	// its timecode plus the offset, so the newest key frame of the scan
	                    	// wins, and later calls stop scanning.
	                    	if(switchObj.lastSeq >= 0 && switchObj.switchVideoKeyFrameSeq < 0 && switchPackets != null)
	                    	{
	                        	int packetsSize = switchPackets.size();
	                        	if(packetsSize > 0)
	                        	{
	        		            	long switchFirstSeq = switchPackets.get(0).getSeq();
	        		            	
	        		            	int startIndex = switchObj.lastSeq==-1?0:(int)((switchObj.lastSeq-switchFirstSeq)+1);
	        		            	if(startIndex < 0)
	        		            		startIndex = 0;
	 
	        		            	if(startIndex < packetsSize)
	        		            	{
	        	    		            for(int i = startIndex; i < packetsSize;i++)
	        	    		            {
	        		                			AMFPacket playPacket = switchPackets.get(i);
											
	        		                			long seq = playPacket.getSeq();
	        		                			int type = playPacket.getType();
	        		                			
	        		                			switchObj.lastSeq = seq;
	        		                			
	        		                			if(type == 9)
	                		            		{
	                		                		if(FLVUtils.isVideoKeyFrame(playPacket))
	                		                		{
	                		                			int firstByte = playPacket.getFirstByte();
	                		                			long absTimecode = playPacket.getAbsTimecode();
	                		                			switchObj.switchVideoKeyFrameSeq = seq-1;
	                    		                		switchObj.switchTimecodeTarget = absTimecode+switchObj.switchTimecodeOffset;
	                		                		}
	                		            		}
	        	    		            	}
	        		            	}	

	                        	}
	                    	}
	        			}
	        			
	        			// After the first key frame has gone out, turning video back on forces a
	        			// wait for the next key frame.
	        			if(!sendFirstKeyFrame)
	        			{
	        				if(lastReceiveVideo != receiveVideo)
	        				{
	            				if(receiveVideo)
	            					waitForKeyFrame = true;
	        					lastReceiveVideo = receiveVideo;
	        				}
	        			}
			        	
	    				checkWorkBuffer(chunkSize);

	        			long nlastSeq = -1;
	        			
		            	loopPlay: for(int i = startPlayIndex; i < playPacketsSize;i++)
		                {
	                   	    AMFPacket playPacket = playPackets.get(i);
	                   	    AMFObj lastObj = null;
	                   		long absTC = playPacket.getAbsTimecode();
	                   		long rtmpDTS = 0;
	                   		int type = playPacket.getType();
	                   		int ptsize = 0;
	                   		
	            			// Once a current-stream video packet reaches the target timecode, this
	            			// pass stops before writing it, and playAll continues on the target
	            			// stream.
	            			if(switchObj != null)
	            			{
	            				if(type == 9 && switchObj.switchVideoKeyFrameSeq >= 0)
	            				{
	            		     		if(absTC >= switchObj.switchTimecodeTarget && !switchObj.switchTimecodeFound)
	            		     			switchObj.switchTimecodeFound = true;
	            				}
	            				
	            				if(switchObj.switchTimecodeFound)
	            					break loopPlay;
	            			}
	            				
	                   		switch(type)
		            		{
		            			case 8:
		            				// Audio the client does not want, or that throttling skips,
		            				// leaves lastObj null, so the packet is not written.
		            				if(!receiveAudio || skipAudio)
		            					break;
		            				// The first written packet of any type fixes firstPacketTC and
		            				// goes out with DTS 0; later packets get absTC -
		            				// firstPacketTC. Example: first at 50000 and later audio at
		            				// 50040 give DTS 40. With sendOriginalTimecodes, firstPacketTC
		            				// is 0, so later packets keep their absolute timecodes.
		            				if(firstPacketTC==-1)
		            				{
		            					rtmpDTS = 0;
		            					firstPacketTC = absTC;
	                   					if(sendOriginalTimecodes)
	                   						firstPacketTC = 0;
		            				}
		            				else
		            				{
		            					rtmpDTS = absTC - firstPacketTC;
		            				}
		            				// A packet older than the first written one gives a negative
		            				// DTS and is not written.
		            				if(rtmpDTS >= 0)
		            				{
				                   		lastObj = audioObj;
							  			lastTC = rtmpDTS;
							  			lastAudioTC = rtmpDTS;
										
		            					ptsize = playPacket.getSize();
										
							    		totals[0] += ptsize;
							    		totals[1]++;
		            				}
		            				break;
		            			case 9:
		            				int firstByte = playPacket.getFirstByte();
		            				
		            				int videoCodec = FLVUtils.getVideoCodec((int)firstByte);
		            				// With video off, codec-7 packets still pass (truncated
		            				// below), and other codecs are dropped.
		            				if(!receiveVideo && videoCodec != 7)
		            					break;
		            				
		            				// Frames the filter blocks are counted in totals[6] and
		            				// totals[7] instead of the video totals.
		            				boolean sendFrame = currentFilter==7?true:testVideoFrame(currentFilter, firstByte);
		            				if(sendFrame)
		            				{
			            				if(waitForKeyFrame)
			            				{
			            					if(!FLVUtils.isVideoKeyFrame(playPacket))
			            						break;
					            			WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.copyValueOf(6 - -63, ""));
					            			waitForKeyFrame = false;
			            				}
			            				
			            				if(firstPacketTC==-1)
			            				{
			            					rtmpDTS = 0;
			            					firstPacketTC = absTC;
				                   			if(sendOriginalTimecodes)
				                   				firstPacketTC = 0;
			            				}
			            				else
			            				{
			            					rtmpDTS = absTC - firstPacketTC;
			            				}
			            				if(rtmpDTS >= 0)
			            				{
					            			lastObj = videoObj;
								  			lastTC = rtmpDTS;
								  			lastVideoTC = rtmpDTS;
								  			
									  		// With video off, a codec-7 frame is cut to at most
									  		// five bytes; clone leaves the buffered packet itself
									  		// unchanged.
									  		if(!receiveVideo && videoCodec == 7)
									    	{
									    		int clipLen = Math.min(playPacket.getSize(), 5);
									    		playPacket = playPacket.clone();
									    		playPacket.truncatePacket(clipLen);
									    	}
									  		
											ptsize = playPacket.getSize();

								    		totals[2] += ptsize;
								    		totals[3]++;
			            				}
		            				}
		            				else
		            				{
										ptsize = playPacket.getSize();
		            					
		            					totals[6] += ptsize;
		            					totals[7]++;
		            				}
		            				break;
		            			// Data messages are rebased the same way, but a negative DTS is
		            			// clamped to 0, so they are never dropped for being early.
		            			case 15:
		            			case 18:
		            				if(firstPacketTC==-1)
		            				{
		            					rtmpDTS = 0;
		            					firstPacketTC = absTC;
			                   			if(sendOriginalTimecodes)
			                   				firstPacketTC = 0;
		            				}
		            				else
		            				{
		            					rtmpDTS = absTC - firstPacketTC;
		            					if(rtmpDTS < 0)
		            						rtmpDTS = 0;
		            				}
				                   	lastObj = dataObj;
						  			lastTC = rtmpDTS;
						  			lastDataTC = rtmpDTS;
								
						    		totals[4]+=playPacket.getSize();
						    		totals[5]++;
						    		break;
								default:
						         	WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.valueOf("", 37 + 92) + playPacket.getType());
						      		break;
		            		}
		            		
		            		// The ring slot is count mod 8. Example: with 400 in every slot, a
		            		// 1200-byte packet replaces the oldest 400, and the total rises by
		            		// 800.
		            		if(ptsize > 0)
		            		{
		            			avgPacketSizeTotal -= (long)avgPacketSizes[(int)(avgPacketSizeCount%avgPacketSizes.length)];
		            			avgPacketSizeTotal += ptsize;
		            			avgPacketSizes[(int)(avgPacketSizeCount%avgPacketSizes.length)] = ptsize;
		            			avgPacketSizeCount++;
		            		}
		            		
		            		// Only packets with a channel are written; before each one, play
		            		// start, the switch notice, the first key-frame burst, audio on/off
		            		// handling and codec configs are written when due.
		            		if(lastObj != null)
		                    {
		    					if(!sentPlayStart)
		    			    	{
		    						if (sendPlayStop)
		    						{
		    							ret += stream.getParent().sendPlayStop(os, rtmpDTS, stream.getParent().getName());
		    							sendPlayStop = false;
		    						}
		    		    			ret += stream.getParent().sendLivePlayStart(os, stream.getParent().getName(), rtmpDTS, firstPacketTC);
		    		    			sentPlayStart = true;
		    		    			sendPlayStop = true;
		    		        		stream.getParent().setSendPlayStopLogEvent(true);
		    		        		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 789 / 133), new Long(0));
		    						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.copyValueOf(38 - 49, ""), "", 200, stream.getParent().getName());
		    		        		stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);
		    		    			dataObj.setNew(true);
		    		    			audioObj.setNew(true);
		    		    			videoObj.setNew(true);
		    			    	}
		                    	// The switch notice goes out on the first packet written from the
		                    	// new stream, followed by its provider metadata for this packet's
		                    	// timecode.
		                    	if(sendPlaySwitch)
		                    	{
		                    		sendPlaySwitch = false;
		                    		ret += stream.getParent().sendLivePlaySwitch(os, playStream.getName(), rtmpDTS);
		                    		
		                    		IMediaStreamMetaDataProvider metaDataProvider = playStream.getMetaDataProvider();
		                    		if(metaDataProvider != null)
		                    		{
					        			List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
					        			metaDataProvider.onStreamStart(metaDataList, playPacket.getAbsTimecode());
					        			if(metaDataList.size() > 0)
					        			{
					        				for(int i2 = 0; i2 < metaDataList.size(); i2++)
					        					ret += packetOutput(os, stream.getParent(), metaDataList.get(i2), rtmpDTS, dataObj, workBuffer, chunkSize);
					        			}
		                    		}
		                    	}
		                    	
		                    	// One tracker covers every packet written in this call; its first
		                    	// and last absTC feed the next lag estimate.
		                    	if(currentTracker == null)
		                    	{
		                    		currentTracker = new LiveTracker();
		                    		currentTracker.firstTC = absTC;
		                    	}
		            			currentTracker.lastTC = absTC;

		            			boolean sentEnhancedSeekStart = false;
		            			
		                    	// First-packet burst: provider metadata behind a data message,
		                    	// then the instant-on key frame or the stream's last key frame,
		                    	// preceded by the codec config and bracketed by enhanced-seek
		                    	// packets when that config is written here.
		                    	if(sendFirstKeyFrame)
		                    	{
		    	        			IMediaStreamMetaDataProvider metaDataProvider = playStream.getMetaDataProvider();
		    	        			if(metaDataProvider != null)
		    	        			{
		    	        				List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
		    	        				metaDataProvider.onStreamStart(metaDataList, playPacket.getAbsTimecode());
		    	        				if(metaDataList.size() > 0)
		    	        				{
		    	        					
		    	        			    	AMFDataObj seekObj = null;
		    	        			    	AMFDataObj params = null;
		    	        					ResponseFunction seekFun = new ResponseFunction(stream.getParent().getClient(),stream.getParent().getRespAMFDataObj());
		    	        					seekFun.createSeekMessage(FileChunk.copyValueOf(476 / 82, ""));
		    	        					seekFun.setSrc(stream.getParent().getSrc());
		    	        					seekFun.setType(18);
		    	        					seekFun.setTimecode(rtmpDTS);
		    	        					
		    	        					params = new AMFDataObj();
		    	        					params.put(Base64.valueOf("", -56 - -15), new AMFDataItem(Base64.valueOf("", -5 - 30)));
		    	        					seekFun.addBody(params);

		    	        					ret += seekFun.write(os, true, chunkSize);
		    	        					for(int i2 = 0; i2 < metaDataList.size(); i2++)
		    	        						ret += packetOutput(os, stream.getParent(), metaDataList.get(i2), rtmpDTS, dataObj, workBuffer, chunkSize);
		    	        				}
		    	        			}
		    	        			
		    	        			// key frame picked by instant-on, else the stream's last key frame
		    	        			AMFPacket lastKeyFrame = burstPacket;
		    	        			boolean isBurstKeyFrame = true;
		    	        			
		    	        			if(lastKeyFrame == null)
		    	        			{
		    	        				lastKeyFrame = getLastKeyFrame(playStream);
		    	        				isBurstKeyFrame = false;
		    	        			}
		    	        			
		    	        			// With video off, the key-frame burst is skipped.
		    	        			if(!receiveVideo)
		    	        				lastKeyFrame = null;
		    	        			
		    	        			if(lastKeyFrame != null)
		    	        			{
		    			        		if(sendFirstVideoFrame)
		    							{
		    								AMFPacket videoConfigPacket = playStream.getVideoCodecConfigPacket(lastKeyFrame.getAbsTimecode());
		    								if(videoConfigPacket != null)
		    									ret += packetOutput(os, stream.getParent(), videoConfigPacket, rtmpDTS, lastObj, workBuffer, chunkSize);
		    								sendFirstVideoFrame = false;
		    								sentEnhancedSeekStart = true;
		    							}

		    			    			if(sentEnhancedSeekStart && isEnhancedSeekCapable)
		    								ret += packetOutput(os, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), (int)lastKeyFrame.getFirstByte(), true), rtmpDTS, lastObj, workBuffer, chunkSize);
		    			    	    	
		    			    		{
		    			    			totals[2]+=lastKeyFrame.getSize();
		    			    			totals[3]++;
		    			    			ret += packetOutput(os, stream.getParent(), lastKeyFrame, rtmpDTS, videoObj, workBuffer, chunkSize);
				                   		videoObj.setNew(true);
				                   		
				                   		// For an instant-on key frame on an enhanced-seek client,
				                   		// the video frames between it and the current packet are
				                   		// replayed, except those of frame type 3. curSeqIndex is
				                   		// the index just after the key frame. Example: firstSeq
				                   		// 100, key frame seq 104 and current i 9 replay indexes 5
				                   		// to 8.
				                   		if(isBurstKeyFrame && isEnhancedSeekCapable)
				                   		{
		    			                   	int curSeqIndex = (int)((lastKeyFrame.getSeq()-firstSeq)+1);
		    			                   	if(isBurstKeyFrame)
		    			                   		waitForKeyFrame = false;
		    			                   	
		    			    			    int packetCount = 0;
		    			    			    // replay the non-disposable video frames between the burst key frame and the current packet
		    			    			    if(isBurstKeyFrame && curSeqIndex >= 0 && curSeqIndex < playPacketsSize)
		    			    			    {
		                                        for (int i2 = curSeqIndex; i2 < i; i2++) 
		                                        {
		        	                           		 AMFPacket curPacket = playPackets.get(i2);
		        	                           		 
		        	                                 if(curPacket.getType()==9)
		        	                            		 if(FLVUtils.getFrameType(curPacket.getFirstByte()) != 3)
			                                             {
		        	                            			packetCount++;
		        	    			    			    	totals[2]+=curPacket.getSize();
		        	    			    			    	totals[3]++;
		        	    			    			    	ret += packetOutput(os, stream.getParent(), curPacket, rtmpDTS, videoObj, workBuffer, chunkSize);
			                                             }
		                                         }
		    			    			    }
				                   		}
		    			    		}

		    		    			if(sentEnhancedSeekStart && isEnhancedSeekCapable)
		    		    			{
		    		    				ret += packetOutput(os, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), (int)lastKeyFrame.getFirstByte(), false), rtmpDTS, lastObj, workBuffer, chunkSize);
		    		    				sentEnhancedSeekStart = false;
			            			}
		        	        	}
		        	        				    		
		        	        	// From here on, only trackers created in or after this call count
		        	        	// toward lag estimates.
		        	        	trackerStartSeq = currentTracker.trackerSeq;
		        	        	sendFirstKeyFrame = false;
		                    	
		        	        	lastReceiveAudio = receiveAudio;
		        	        	
		    		        	lastReceiveVideo = receiveVideo;
		    		        	lastReceiveVideoFPS = receiveVideoFPS;
		                    	}
		                    	else if(lastReceiveAudio != receiveAudio)
		        	        {
		        	        	if(receiveAudio)
		        	        		ret += stream.getParent().sendLivePlaySeek(os, stream.getParent().getName(), rtmpDTS);

			        	        AMFPacket audioStart = new AMFPacket(8, playStream.getSrc(), 0);
			        			if(audioStart != null)
			        			{
			        				totals[0] += 0;
			        				totals[1]++;
			        				ret += packetOutput(os, stream.getParent(), audioStart, rtmpDTS, audioObj, workBuffer, chunkSize);
			        			}
		        	        	
		    		        	lastReceiveAudio = receiveAudio;
		        	        }

		                    // The codec config of each media type goes out before the first packet
		                    // of that type, and again after a switch or reset sets the flags
		                    // again.
		                    if(sendFirstAudioFrame || sendFirstVideoFrame)
		                    {
			                    if(type == 8 && sendFirstAudioFrame)
			                    {
			    	        	    AMFPacket audioStart = new AMFPacket(8, playStream.getSrc(), 0);
		    			            if(audioStart != null)
		    			            {
		    			            	totals[0] += 0;
		    			            	totals[1]++;
		    			            	ret += packetOutput(os, stream.getParent(), audioStart, rtmpDTS, audioObj, workBuffer, chunkSize);
		    			            	audioObj.setNew(true);
		    			            }

			                    	AMFPacket audioConfigPacket = playStream.getAudioCodecConfigPacket(playPacket.getAbsTimecode());
			                        if (audioConfigPacket!=null)
			                        	ret += packetOutput(os, stream.getParent(), audioConfigPacket, rtmpDTS, lastObj, workBuffer, chunkSize);
			        		    	
			                    	sendFirstAudioFrame = false;
			                    }
			                    else if(type == 9 && sendFirstVideoFrame)
			                    {
			                    	AMFPacket videoConfigPacket = playStream.getVideoCodecConfigPacket(playPacket.getAbsTimecode());
			    					if(videoConfigPacket != null)
			    						ret += packetOutput(os, stream.getParent(), videoConfigPacket, rtmpDTS, lastObj, workBuffer, chunkSize);
				                    sendFirstVideoFrame = false;
			    					sentEnhancedSeekStart = true;
			                    }
		                    }

	    					// The enhanced-seek start and end packets bracket this packet only
	    					// when its video codec config was written just before it.
	    					if(sentEnhancedSeekStart && isEnhancedSeekCapable)
	    						ret += packetOutput(os, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), (int)playPacket.getFirstByte(), true), rtmpDTS, lastObj, workBuffer, chunkSize);

			                ret += packetOutput(os, stream.getParent(), playPacket, rtmpDTS, lastObj, workBuffer, chunkSize);

	    					if(sentEnhancedSeekStart && isEnhancedSeekCapable)
	    						ret += packetOutput(os, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), (int)playPacket.getFirstByte(), false), rtmpDTS, lastObj, workBuffer, chunkSize);
		                    }
		            		
		                    // Recorded for every packet reached, whether written or dropped, so
		                    // later calls do not revisit dropped packets.
		                    nlastSeq = playPacket.getSeq();
		                
		                    // Example: playLen 30000 ends play at the first packet with DTS 30000
		                    // or more, after that packet is written; playlistEnd then blocks
		                    // further output.
		                    if(playLen > 0 && rtmpDTS >= Math.round(playLen))
		                    {
					    		if(stream.getParent().isSendPlayStopLogEvent())
					    		{
					    			stream.getParent().setSendPlayStopLogEvent(false);
					    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.valueOf("", 75 - 48), "", 200, stream.getParent().getName());
					    			stream.getParent().notifyActionStop();
					    		}
		                    	ret += stream.getParent().sendPlayStatus(os, rtmpDTS, 2, 0.00, 0.00);
		                    	ret += stream.getParent().sendPlayStop(os, rtmpDTS, stream.getParent().getName());
								playlistEnd = true;
		                    	break;
		                    }
		                }
		            	
		            	// With key frames only or no video, the next call resumes video on a key
		            	// frame.
		            	if(currentFilter == 0 || currentFilter == 1)
		        			waitForKeyFrame = true;
		            	
		    			if(nlastSeq != -1)
		    				lastSeq = nlastSeq;
	            	}
	        	}
			}
    		
    		long avgPacketSize = 0;
    		// The average is used only after more than 16 samples (twice the ring size). Example:
    		// with threshold 500, an average of 320 turns referenceWrite off and an average of 800
    		// turns it on.
    		if(avgPacketSizeCount > avgPacketSizes.length * 2)
    		{
    			avgPacketSize = avgPacketSizeTotal / (long)avgPacketSizes.length;
			
    			if(referenceWritePacketSizeThreshold > 0)
    				referenceWrite = avgPacketSize >= referenceWritePacketSizeThreshold;
    		}
    		
	    	if(isDebugLog)
	    	{
    			long curTime = System.currentTimeMillis();
    			long timeDiff = lastSendTime == -1 ? 0 : curTime - lastSendTime;
    			lastSendTime = curTime;
        		WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.copyValueOf(26 + 82, "") + this.stream.getParent().getClientId() + Base64.valueOf("", 47 + 99) + ret + "" + avgPacketSize + Base64.valueOf("", 628 / 175) + currentFilter + FileChunk.copyValueOf(39 * 49, "") + timeDiff + Base64.valueOf("", 53 * 7) + behindTargetTC + FileChunk.copyValueOf(3 * 47, "") + referenceWrite);
	    	}
	    	// totalLen takes the bytes written in this call; storing the tracker on the pending
	    	// write tracker lets a later call read it back through getLastTracker.
	    	if(currentTracker != null)
	    	{
	    		currentTracker.totalLen = ret;
	    		lastSentLiveTracker = currentTracker;
	        	writeListener.getPendingTracker().putInfo(trackerKey, currentTracker);
	    	}
		}
		return ret;
    }

	/**
	 * playLen 0 means a single key frame; any other value, including the default -1, plays
	 * continuously.
	 */
	public int play(IMediaStream playStream, OutputStream os, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
    {
    	if(playLen == 0)
    		return playKeyFrame(playStream, os, audioObj, videoObj, dataObj, totals);
    	else
    		return playAll(playStream, os, audioObj, videoObj, dataObj, totals);
    }

	/**
	 * Looks the stream up by the parent's current name on each call, so a completed switch takes
	 * effect on the next call; nothing is written when the stream is missing or the parent is
	 * closed.
	 */
	public int play(OutputStream os, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
	{
		int ret = 0;
		
		if(!stream.getParent().isOpen())
			return 0;

		IMediaStream playStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		if(playStream != null)
		{
        	ret += play(playStream, os, audioObj, videoObj, dataObj, totals);
		}
		
		return ret;
	}

    
	public boolean play(IMediaStream playStream)
    {
		if(!stream.getParent().isOpen())
			return false;

		return true;
    }

	/**
	 * Reports whether the named stream exists; the not-found notice is sent at most once until
	 * resetInternal sets sendStreamNotFound again.
	 */
	public boolean play()
	{
		IMediaStream playStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
        if(playStream == null && sendStreamNotFound)
        	stream.getParent().sendStreamNotFound(stream.getParent().getName());
        sendStreamNotFound = false;
        return playStream != null;
	}

	/**
	 * Clears only the resume point, so the next play starts from the oldest buffered packet while
	 * the other state is kept.
	 */
	public void close()
	{
		synchronized(lock)
		{
			lastSeq = -1;
		}
	}
	
	/**
	 * Restores start-of-play state under lock, so a play call holding the lock does not see a
	 * partial reset. With lastSeqLookup, lastSeq becomes the stream's newest packet, so playback
	 * continues with new packets instead of replaying the buffer.
	 */
	protected void resetInternal(boolean isLoop, boolean lastSeqLookup)
	{
		synchronized (lock)
		{
			lastSeq = -1;
			
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
	        
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
	        
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			liveSwitch.set(null);
			sendPlaySwitch = false;
			
	    	if(lastSeqLookup)
	    	{
				// continue after the stream's last packet
	        	IMediaStream playStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
	        	if(playStream != null)
	        	{
	        		AMFPacket lastPacket = getLastPacket(playStream);
	        		if(lastPacket != null)
	        			lastSeq = lastPacket.getSeq();
	        	}
	    	}
		}
	}
	
	/**
	 * Logs the end of the current play using lastTC, then resets without the lastSeq lookup, so
	 * the next pass starts from the oldest buffered packet.
	 */
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
    		stream.getParent().setSendPlayStopLogEvent(false);
    		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 41 - 14), new Long(this.lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.copyValueOf(-58 - -33, ""), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		this.resetInternal(true, false);
	}

	/**
	 * Same end-of-play logging as resetNoLookup, but the reset resumes after the stream's newest
	 * packet.
	 */
	public void reset(boolean isLoop)
    {
		if (stream.getParent().isSendPlayStopLogEvent())
		{
    		stream.getParent().setSendPlayStopLogEvent(false);
    		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(401 / 95, ""), new Long(this.lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.valueOf("", 91 - 66), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		this.resetInternal(isLoop, true);
    }


	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}
	
	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	/**
	 * Lag in milliseconds computed on the last call with a usable tracker, 0 otherwise.
	 */
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}

	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}

	public void pause(int playStatus, long dts) {}
	public void seek(int playStatus) {}
	public void stopName(String streamName, String src, String chunkStr, String url, double playStart, double playLen, int playTransition) {}
	/**
	 * Queues a switch to streamName, replacing any pending one; when the stream type's definition
	 * enables the property read here, the name is first mapped through
	 * MediaStreamMediaCasterUtils. The switch itself happens during later play calls.
	 */
	public void switchName(String streamName, String src, String chunkStr, String url, double playStart, double playLen, int playTransition)
	{
		IMediaStream pstream = stream.getParent();
		IApplicationInstance appInstance = pstream.getStreams().getAppInstance();
		
		String streamType = stream.getParent().getStreamType();
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		boolean isMediaCaster = false;
		if(streamDef != null)
			isMediaCaster = streamDef.getProperties().getPropertyBoolean(FileChunk.copyValueOf(-22 - -17, ""), isMediaCaster);
		if(isMediaCaster)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, pstream.getClient(), streamName);
		liveSwitch.set(new LivePlayerSwitch(streamName, src, playTransition));
	}
	
	/**
	 * Stores the play range and transition; playLen decides between the two play paths and when
	 * continuous play ends.
	 */
	public void setName(String streamName, String src, String chunkStr, String url, double playStart, double playLen, int playTransition)
	{
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
	}
	
	public void setBufferTime(int bufferTime) {}
	public void pauseRaw(int pause, long dts) {}
	
	public void startPlay()
	{
	}
	
	public void shutdown()
	{
	}
	
	/**
	 * Clamps a negative lastTC (nothing sent yet) to 0 and stores it only when the checked global
	 * log value is not already set.
	 */
	public void updateLoggingValues()
	{
		long loggingVal = this.lastTC;
		if (loggingVal < 0)
			loggingVal = 0;
    	if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.copyValueOf(35 * 7, "")))
    		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(37 * 3, ""), new Long(loggingVal));
	}
	
	public void interruptPlay()
	{
	}
	
	public double length()
	{
		return 0.0;
	}
	
	public long size()
	{
		return 0;
	}
}
