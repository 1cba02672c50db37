/*
 * Turns stored DVR recordings into HTTP live-streaming output, either a text playlist built from
 * manifest entries or a LiveStreamPacketizerCupertinoChunk of TS, MP3 or AAC blocks built from one
 * video and/or one audio DvrChunk. convertDvrChunks parses the chunks into AMFPackets and merges
 * them by timecode. It wraps each packet with packetToHolder and sends it through
 * ingestPacketHolder to the shared tsPacketizer. Every block produced passes through
 * setPendingTSHolder, which holds one block back so the optional encryptor pads only the last one,
 * and then addHolderToChunk appends it and updates the chunk's counters. The encryptor and the
 * pending block are instance state, so one conversion has to end with its padEnd flush before the
 * next conversion starts.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;
	private static final Object logPrefix = FileChunk.copyValueOf(793 / 165, "");
	/**
	 * Kept for the adapter's lifetime; video codec-config packets fed to it in ingestPacketHolder
	 * are held by the packetizer for later video packets.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * Rebuilt at the start of every convertDvrChunks call; it stays null when the manifest entry
	 * carries no CupertinoEncInfo, and then blocks are added unencrypted.
	 */
	private CupertinoEncryptor encryptor;
	/**
	 * One-block delay buffer: a block is added to the chunk only when the next block arrives, or
	 * when the final padEnd call flushes it.
	 */
	private CupertinoTSHolder pendingTSHolder = null;
	
	public DvrPlayerAdapterCupertino()
	{
	
	}
    
	/**
	 * Reads the manifest from the store and builds a playlist starting at startTime; returns null
	 * on a null store, when no entries are found, or when an exception is caught and logged.
	 */
	public byte[] getAbsolutePlaylist(IDvrStreamStore storeAccessor, long startTime)
	{
		byte[] playlist = null;

		if (super.debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.copyValueOf(46 - -16, ""), logPrefix, storeAccessor == null ? null : storeAccessor.getContextStr(), startTime));

		if (storeAccessor == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 27 * 33), logPrefix, storeAccessor));
			return null;
		}

		try
		{
			// Video entries are preferred; the audio track is used only for audio-only streams,
			// and a store with neither leaves entries null and returns null.
			IDvrManifest manifest = storeAccessor.getManifest();
			List<DvrManifestEntry> entries = null;

			// 9 = video track, 8 = audio track
			if (storeAccessor.hasVideo())
			{
				entries = manifest.getPlaylistEntriesAtTime(9, startTime);
			}
			else if (storeAccessor.hasAudio())
			{
				entries = manifest.getPlaylistEntriesAtTime(8, startTime);
			}

			if (entries == null || entries.isEmpty())
				return null;

			playlist = getAbsolutePlaylist(entries);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(60 - -10, ""), logPrefix, storeAccessor.getContextStr()), e);
			e.printStackTrace();
		}

		return playlist;
	}

	/**
	 * Playlist text is a header (constant lines, the longest entry duration in whole seconds and
	 * the first entry's index) followed by the per-entry lines from buildPlaylistEntries.
	 */
	@SuppressWarnings("deprecation")
	public byte[] getAbsolutePlaylist(List<DvrManifestEntry> manifestEntries)
	{
		byte[] playlist = null;

		try
		{
			if (manifestEntries == null || manifestEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(25 * 11, ""), logPrefix));
				return null;
			}
			
			int firstChunkNumber = 0;
			// The first entry's index goes into the header, so entries are expected in index
			// order; a null first element writes 0.
			DvrManifestEntry entry = manifestEntries.get(0);
			if (entry != null)
				firstChunkNumber = entry.getIndex();

			int desiredDuration = getMaxDurationSeconds(manifestEntries);
			
			StringBuffer buf = new StringBuffer();
			buf.append(Base64.valueOf("", 644 / 137));
			buf.append(FileChunk.copyValueOf(-1 - -64, ""));			
			buf.append(Base64.valueOf("", 53 * 21) + desiredDuration + "\n");
			buf.append(FileChunk.copyValueOf(198 / 65, "") + firstChunkNumber + "\n");
			buf.append(buildPlaylistEntries(manifestEntries));

			if (super.debug)
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.copyValueOf(313 / 65, "") + buf);
			
			// getBytes() with no argument encodes with the platform default charset.
			playlist = buf.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(35 * 41, ""), logPrefix), e);
			e.printStackTrace();
		}
		
		return playlist;		
	}
	
    /**
     * Takes the longest entry duration, divides it by 1000 and rounds: durations 4000 and 6500
     * give 6.5, which Math.round turns into 7. An empty list returns the default of 2.
     */
    private final int getMaxDurationSeconds(List<DvrManifestEntry> manifestEntries)
    {
        int maxDuration = 2;
        
        if (!manifestEntries.isEmpty())
        {
            long maxDurationNS = 0; 
            for(DvrManifestEntry entry : manifestEntries)
            {
                long entryDurationNS = entry.getDuration();

                if (entryDurationNS > maxDurationNS)
                	maxDurationNS = entryDurationNS;
            }
            maxDuration = ((int)Math.round(maxDurationNS / 1000.));
        }
        
        return maxDuration;
    }
	
	// stream mode: 1 = TS, 2 = MP3, 3 = AAC
	private final void ingestPacketHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder packetHolder, int streamMode)
	{
		CupertinoTSHolder tsHolder = null;
		
		if (packetHolder.getType() == 8)
		{
			byte[] tsBuffer = null;
			
			if (streamMode == 2)
			{
				tsBuffer = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
			}
			else if (streamMode == 3)
			{
				tsBuffer = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
			}
			else
			{
				List<CupertinoPacketHolder> holders = packetHolder.getHolders();
				
				tsBuffer = tsPacketizer.audioPacketsToTS(holders);				
			}
			
			// When the packetizer returns null, tsHolder stays null and setPendingTSHolder returns
			// without changing the pending block.
			if (tsBuffer != null)
			{
				tsHolder = new CupertinoTSHolder(8,
						packetHolder.getCodec(),
											    tsBuffer,
											    0,
											    tsBuffer.length,
											    packetHolder.getTimecode(),
											    packetHolder.getTimecode90());
				
				// dataLen carries the source payload size, which differs from the block length
				// after packetizing; addHolderToChunk adds it to the chunk's data size.
				tsHolder.setDataLen(packetHolder.getDataLen());
			}
			setPendingTSHolder(chunk, tsHolder, false);
		}
		else if (packetHolder.getType() == 9)
		{
			
			// Codec-config packets produce no block; the packetizer stores them for use by the
			// video packets that follow.
			if (packetHolder.isCodecConfig())
			{
				tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else
			{
				byte[] tsBuffer = tsPacketizer.videoPacketToTS(packetHolder);
				if (tsBuffer != null)
				{
					tsHolder = new CupertinoTSHolder(9,
							packetHolder.getCodec(),
														 tsBuffer,
														 0,
														 tsBuffer.length,
														 packetHolder.getTimecode(),
														 packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
					tsHolder.setKey(packetHolder.isKey());
				}
				setPendingTSHolder(chunk, tsHolder, false);
			}
		}
		else if (packetHolder.getType() == 18)
		{
		}
	}	
	    
	/**
	 * For each entry it writes an optional encryption line, a duration line from stop minus start
	 * timecodes, and a line formatted with the entry's index.
	 */
	private final String buildPlaylistEntries(List<DvrManifestEntry> entries)
	{
		StringBuffer playlistEntries = new StringBuffer();
		long duration = 0;
		String lastEncUrl = "";
		
		int len = entries.size();
		if (len > 0)
		{
			for(int i = 0; i < len; i++)
			{
				DvrManifestEntry item = entries.get(i);

				duration = item.getStopTimecode() - item.getStartTimecode();
				
				String encUrl = null;
				
				if (item instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry mcItem = (DvrManifestChunkEntry)item;
					DvrEncryptionInfoHolder encryptions = mcItem.getEncryptions();
					if (encryptions != null && !encryptions.isEmpty())
					{
						// Only encryption id 1 is read, and only when it is a CupertinoEncInfo;
						// any other type leaves encUrl null and no encryption line is written.
						IDvrEncryptionInfo encryptionInfo = encryptions.getEncryption(1);
						if (encryptionInfo != null && encryptionInfo instanceof CupertinoEncInfo)
						{
							CupertinoEncInfo cEnc = (CupertinoEncInfo)encryptionInfo;
							encUrl = cEnc.getEncUrl();
						}
					}
				}
				
				if (encUrl != null && encUrl.length() > 0)
				{
					// An encryption line is written only when the URL changes (compared ignoring
					// case): for URLs A, A, B across three entries, lines appear before the first
					// and third entries only.
					if (!lastEncUrl.equalsIgnoreCase(encUrl))
					{
						String encEntry = Base64.valueOf("", -63 - 33).replace("", FileChunk.copyValueOf(1 - 50, ""));

						String sourcePath = "";
						if (encUrl.indexOf("") >= 0)
							sourcePath = "";

						encEntry = encEntry.replace(FileChunk.copyValueOf(116 + 117, ""), encUrl + sourcePath + Base64.valueOf("", -22 - -26));
						
						playlistEntries.append(encEntry+"\n");
						lastEncUrl = encUrl;						
					}
				}				
				
				playlistEntries.append(FileChunk.copyValueOf(35 * 9, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(duration) + "" + "\n");				
				playlistEntries.append(String.format(Base64.valueOf("", 311 / 53), item.getIndex(), FileChunk.copyValueOf(13 * 15, ""))).append("\n");
			}
		}
		
		return playlistEntries.toString();
	}
    
	/**
	 * Builds one output chunk from a video and/or audio chunk pair; returns null when neither pair
	 * is complete or when an exception is caught and logged.
	 */
	public Object convertDvrChunks(IDvrStreamManager streamManager, DvrManifestEntry videoManifestEntry, DvrChunk videoChunk, DvrManifestEntry audioManifestEntry, DvrChunk audioChunk)
	{		
		LiveStreamPacketizerCupertinoChunk chunk = null;

		try
		{
			// A side counts only when both its manifest entry and its chunk are non-null.
			boolean hasVideo = (videoManifestEntry != null && videoChunk != null);
			boolean hasAudio = (audioManifestEntry != null && audioChunk != null);
			
			if (!hasVideo && !hasAudio)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(25 + 71, ""), logPrefix));
				return null;
			}
			
			long startTimecode = 0;
			long stopTimecode = 0;
			
			// Number of audio packets grouped into one audio holder; the stream manager's
			// properties can override the default of 3.
			int packetsPerHolder = 3;
			if (streamManager != null)
				packetsPerHolder = streamManager.getProperties().getPropertyInt(Base64.valueOf("", 9 * 31), packetsPerHolder);

			int streamId = -1;
			// Start, stop and stream id come from the video entry when there is video, otherwise
			// from the audio entry.
			if (hasVideo)
			{
				startTimecode = videoManifestEntry.getStartTimecode();
				stopTimecode = videoManifestEntry.getStopTimecode();
				streamId = videoManifestEntry.getIndex();				
			}
			else
			{
				startTimecode = audioManifestEntry.getStartTimecode();
				stopTimecode = audioManifestEntry.getStopTimecode();
				streamId = audioManifestEntry.getIndex();
			}
			
			int streamMode = 1;
			MediaCodecInfoAudio codecInfoAudio = null;
			MediaCodecInfoVideo codecInfoVideo = null;
			int audioCodec = -1;
			int videoCodec = -1;
			int audioSamplesPerFrame = -1;
			int audioSampleRate = -1;
						
			if (hasAudio)
			{
				// default to AAC (10) when the chunk has no audio info
				audioCodec = 10;
				codecInfoAudio = audioChunk.getMediaInfoAudio();
				if (codecInfoAudio != null)
				{
					audioCodec = codecInfoAudio.getCodecId();
					audioSampleRate = codecInfoAudio.getAudioSampleFrequency(); 
					audioSamplesPerFrame = codecInfoAudio.getAudioSamplesPerFrame();
				}
			}
			
			if (hasVideo)
			{
				videoCodec = 7;
				codecInfoVideo = videoChunk.getMediaInfoVideo();
				if (codecInfoVideo != null)
					videoCodec = codecInfoVideo.getCodecId();
			}				
					
			
			// Any video gives TS mode 1; audio-only MP3 (codec 2) gives mode 2; every other
			// audio-only codec, including the AAC default, gives mode 3.
			if (hasVideo)
				streamMode = 1;
			else if (audioCodec == 2)
				streamMode = 2;
			else
				streamMode = 3;
			
			long startTimecode90 = startTimecode * 90;
			
			encryptor = null;			
			DvrEncryptionInfoHolder encryptions = null;
			String encUrl = null;
			byte[] encRepeaterBytes = null;
						
			// Encryption settings come from the video entry when possible, else from the audio
			// entry, and again only id 1 as CupertinoEncInfo is used.
			if (hasVideo && videoManifestEntry instanceof DvrManifestChunkEntry)
				encryptions = ((DvrManifestChunkEntry)videoManifestEntry).getEncryptions();
			else if (hasAudio && audioManifestEntry instanceof DvrManifestChunkEntry)
				encryptions = ((DvrManifestChunkEntry)audioManifestEntry).getEncryptions();
			
			if (encryptions != null && !encryptions.isEmpty())
			{
				IDvrEncryptionInfo encryptionInfo = encryptions.getEncryption(1);
				if (encryptionInfo != null && encryptionInfo instanceof CupertinoEncInfo)
				{
					encryptor = new CupertinoEncryptor();
					encryptor.init((CupertinoEncInfo)encryptionInfo, streamId);
					
					CupertinoEncInfo cEnc = (CupertinoEncInfo)encryptionInfo;
					encUrl = cEnc.getEncUrl();
					encRepeaterBytes = cEnc.getEncRepeaterBytes();
				}
			}			
			
			chunk = new LiveStreamPacketizerCupertinoChunk(streamId);
			chunk.setStartTimecode(startTimecode);
			chunk.setCacheable(false);
			chunk.setEncUrl(encUrl);
			chunk.setEncRepeaterBytes(encRepeaterBytes);
			chunk.setStreamMode(streamMode);
			chunk.setDuration(stopTimecode - startTimecode);
			
			if (hasAudio)
				chunk.setCodecInfoAudio(codecInfoAudio);
			
			if (hasVideo)
				chunk.setCodecInfoVideo(codecInfoVideo);
	
			// The header goes in first as a type-18 pending block; modes other than 1, 2 and 3
			// return null and the chunk starts without a header.
			byte[] tsHeader = getChunkHeader(streamMode, videoCodec, audioCodec, startTimecode);
			if (tsHeader != null)
			{
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, startTimecode, startTimecode*90);
				setPendingTSHolder(chunk, tsHolder, false);
			}
	
			DvrChunkToAMFPacketParser dtfp = new DvrChunkToAMFPacketParser();
	
			List<AMFPacket> videoPackets = null;
			if (hasVideo)
			{
				videoPackets = dtfp.createAMFPacketsFromAVChunk(videoChunk);
			}
	
			List<AMFPacket> audioPackets = null;
			long earliestAvailableTimecode90 = 0;
			if (hasAudio)
			{
				audioPackets = dtfp.createAMFPacketsFromAVChunk(audioChunk);
	            
				UUIDDvrHeaderData headerData = dtfp.extractHeaderInfo(audioChunk);
				if (headerData != null)
				{
					// Offset between the stored 90kHz start and the millisecond start scaled by
					// 90: packetStart90 900180 with packetStart 10000 gives 180 and is kept, while
					// 181 or more would reset it to 0.
					earliestAvailableTimecode90 = headerData.packetStart90 - headerData.packetStart * 90;
					if (Math.abs(earliestAvailableTimecode90) > 180)
						earliestAvailableTimecode90 = 0;
				}
			}
	
			if (hasAudio && audioPackets != null)
			{
				// When the chunk's media info lacks the rate or frame size, they are decoded from
				// the first audio packet, before any packet is removed below.
				if (audioSampleRate == -1 || audioSamplesPerFrame == -1)
				{
	                MediaCodecInfoAudio ai = extractAudioInfoFromPacket(audioCodec, audioPackets.get(0));
					if (ai != null)
					{
						audioSampleRate = ai.getAudioSampleFrequency();
						audioSamplesPerFrame = ai.getAudioSamplesPerFrame();
					}
				}
			}
			
			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			if (audioPackets != null && !audioPackets.isEmpty())
			{
				// For MP3 (codec 2) the first audio packet is dropped from the output after it has
				// served the info lookup above.
				if (audioCodec == 2)
					audioPackets.remove(0);
				packets.addAll(audioPackets);
			}
			if (videoPackets != null && !videoPackets.isEmpty())
				packets.addAll(videoPackets);
			
			// Collections.sort is stable, so audio and video packets with equal timecodes keep
			// audio first, as they were added.
			Collections.sort(packets, new PacketTimeComparator());
	
			CupertinoPacketHolder packetHolder = null;
	
			AMFPacket packet = null;
			int audioCount = 0;
			int lastAACSampleRate = -1;
			long lastAACPacketTS = 0L;
			
			for(Iterator<AMFPacket> itr = packets.iterator(); itr.hasNext();)
			{
				packet = itr.next();
				int packetType = packet.getType();
	
				CupertinoPacketHolder tmpHolder = packetToHolder(packet);
	
				packet.setAbsTimecode(tmpHolder.getTimecode());
				
				// Audio packets are grouped only when sample rate and frame size are known;
				// otherwise audio packets fall through both branches and are not ingested.
				if (packetType == 8 && audioSampleRate > 0 && audioSamplesPerFrame > 0)
				{
					long packetTS90 = earliestAvailableTimecode90 + tmpHolder.getTimecode() * 90;
					long packetTS = tmpHolder.getTimecode();
					if (audioCodec == 10 || audioCodec == 2)
					{
						// derive the 90kHz timecode from the running sample count while it stays within 1ms of the packet timecode
						if (lastAACSampleRate != -1 && lastAACSampleRate == audioSampleRate)
						{
							lastAACPacketTS += audioSamplesPerFrame;
							int calcDelta = (int)Math.abs(Math.round(lastAACPacketTS * 1000. / (double)lastAACSampleRate) - packetTS);
							// A drift above 1 ms, for example a packet at 30 ms, resets the sample
							// count from that packet's own time (2700 at 90kHz gives 1323 samples)
							// and keeps its plain 90kHz timecode.
							if (calcDelta > 1)
							{
								lastAACPacketTS = Math.round((packetTS90 * audioSampleRate) / 90000.0);
								packetTS90 = earliestAvailableTimecode90 + packetTS * 90;
							}
							else
							{
								packetTS90 = Math.round((lastAACPacketTS * 90000L) / (double)lastAACSampleRate);
							} 
						}
						else
						{
							lastAACSampleRate = audioSampleRate;
							lastAACPacketTS = Math.round((packetTS90 * audioSampleRate) / 90000.0);
						}
					}
					
					tmpHolder.setTimecode90(packetTS90);
					
					// A new group takes its type, codec info and timecodes from its first audio
					// packet.
					if (packetHolder == null)
					{
						packetHolder = new CupertinoPacketHolder();
						packetHolder.setType(8);
						packetHolder.setCodecInfo(codecInfoAudio);
						packetHolder.setTimecode(packetTS);
						packetHolder.setTimecode90(packetTS90);
					}
					
					packetHolder.addHolder(tmpHolder);
					
					// A full group is ingested at once and counted; a shorter leftover group is
					// handled after the loop.
					if (packetHolder.getHolders().size() == packetsPerHolder)
					{
						ingestPacketHolder(chunk, packetHolder, streamMode);
						packetHolder = null;
						audioCount++;
					}
				}
				else if (packetType == 9)
				{
					tmpHolder.setCodecInfo(codecInfoVideo);					
					ingestPacketHolder(chunk, tmpHolder, streamMode);
				}
			}
			
	        // Flushes the final partial audio group so that trailing audio is not lost.
	        if (packetHolder != null)
	        {
	        	ingestPacketHolder(chunk, packetHolder, streamMode);
				packetHolder = null;
				audioCount++;
	        }
	
	        chunk.setAudioCount(audioCount);
	        // Null with padEnd true adds the last pending block with end padding and leaves
	        // pendingTSHolder null for the next conversion.
	        setPendingTSHolder(chunk, null, true);
	        
	        if (super.debug)
	        	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.copyValueOf(7 * 39, ""), logPrefix,
	        												   chunk.getCodecInfoAudio(),
	        												   chunk.getCodecInfoVideo(),
	        												   chunk.getAudioCount(),
	        												   chunk.getVideoCount(),
	        												   chunk.getBlockCount(),
	        												   chunk.getDataSize()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(31 * 43, ""), logPrefix, streamManager == null ? null : streamManager.getContextStr()), e);
			e.printStackTrace();
			return null;
		}

		return chunk;
	}
	
    /**
     * Builds audio info from one packet's bytes for AAC (10) or MP3 (2); other codecs, short
     * packets or failed decodes return null.
     */
    public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket amfPacket)
    {
    	MediaCodecInfoAudio ai = null;

        if (audioCodecId == 10)
        {
            AACFrame frame = null;
            
            // AAC config is decoded from offset 2, and everything after the first two bytes is
            // kept as codec config: a 7-byte packet gives a 5-byte config.
            if (amfPacket.getSize() >= 4)
                frame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);

            if (frame != null)
            {
                byte ccBytes[] = new byte[amfPacket.getSize() - 2];
                System.arraycopy(amfPacket.getData(), 2, ccBytes, 0, ccBytes.length);

            	ai = new MediaCodecInfoAudio();
            	ai.setCodecId(10);
                ai.setAudioObjectType(frame.getProfileObjectType());
                ai.setAudioSamplesPerFrame(frame.getSampleCount());
                ai.setAudioChannels(frame.getChannels());
                ai.setAudioSampleFrequency(frame.getSampleRate());
                ai.setCodecConfig(ccBytes);
            }
        }
        else if (audioCodecId == 2)
        {
        	// MP3 needs at least one byte before the 4-byte frame header, which is copied from
        	// offset 1; a zero result from syncHeader means no valid header and leaves the result
        	// null.
        	if (amfPacket.getSize() >= 5)
        	{
        		byte header[] = new byte[4];
        		MP3HeaderData hd = new MP3HeaderData();
        		System.arraycopy(amfPacket.getData(), 1, header, 0, 4);
        		int headerInt = MP3BufferedDecoder.syncHeader((byte)0, header, hd);
        		if (headerInt != 0)
        		{
        			MP3BufferedDecoder.decodeHeader(headerInt, 0, hd);
        			
                    // Only mode 3 gives one channel; modes 0 to 2 and any other value keep 2.
                    int channels = 2;
                    switch (hd.h_mode)
                    {
                        case 0: // stereo
                            channels = 2;
                            break;
                        case 1: // joint stereo
                            channels = 2;
                            break;
                        case 2: // dual channel
                            channels = 2;
                            break;
                        case 3: // single channel
                            channels = 1;
                            break;
                        default:
                            break;
                    }
                    
                	ai = new MediaCodecInfoAudio();
                	ai.setCodecId(2);
                	ai.setAudioObjectType(MP3Utils.layerToObjectType(hd.h_layer));
                	ai.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hd));
                    ai.setAudioChannels(channels);
                    ai.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hd));
        		}
        	}
        }
        
        return ai;
    }
    
	/**
	 * Wraps a packet with its type, codec id, codec-config flag and timecodes in ms and 90kHz:
	 * 1000 ms becomes 90000. Only video holders get the key-frame flag.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long packetTS = packet.getAbsTimecode();
		boolean codecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet)?true:false;
		int packetType = packet.getType();
		int codecId = 0;
		if (packetType == 8)
			codecId = FLVUtils.getAudioCodec(packet);
		else if (packetType == 9)
			codecId = FLVUtils.getVideoCodec(packet);
		CupertinoPacketHolder tmpHolder = new CupertinoPacketHolder(packet, packetType, codecId, codecConfig, packetTS, packetTS * 90);

		if (packetType == 9)
		{
			boolean isKey = FLVUtils.isVideoKeyFrame(packet); 
			tmpHolder.setKey(isKey);
		}
		
		return tmpHolder;
	}	
	
	/**
	 * Mode 1 gets a TS header for the codec pair; audio-only modes 2 and 3 get an ID3 tag header
	 * carrying the start time in 90kHz units.
	 */
	private final byte[] getChunkHeader(int streamMode, int videoCodec, int audioCodec, long videoTimeMS)
	{
		byte[] tsHeader = null;
		
		if (streamMode == 1)
		{
			tsHeader = tsPacketizer.getTSHeader(videoCodec, audioCodec);
		}
		else if (streamMode == 3 || streamMode == 2)
		{
			tsHeader = tsPacketizer.getAudioID3TagHeader(videoTimeMS * 90);
		}		
		
		return tsHeader;
	}

	/**
	 * Holding one block back is what lets encryptChunk know which call is the final one: each
	 * block is encrypted when the next one arrives, and padEnd is true only on the closing flush.
	 */
	private final void setPendingTSHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder tsHolder, boolean padEnd)
	{
		// no block for this packet: the pending one waits for the next, so only the chunk's end pads
		if (tsHolder == null && !padEnd)
			return;

		// When the encryptor returns null, the block is added as it was, unencrypted.
		if (pendingTSHolder != null)
		{
			if (encryptor != null)
			{				
				byte[] inBuf = pendingTSHolder.getBlock();
				int inBufOffset = pendingTSHolder.getOffset();
				int inBufLen = pendingTSHolder.getLen();
				byte[] outBuf = encryptor.encryptChunk(inBuf, inBufOffset, inBufLen, padEnd);
				
				if (outBuf != null)
				{
					pendingTSHolder.setBlock(outBuf);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(outBuf.length);
				}
			}

			addHolderToChunk(chunk, pendingTSHolder);
			pendingTSHolder = null;
		}
		
		pendingTSHolder = tsHolder;
	}

	/**
	 * Updates the per-type counters and appends the block range; type 8 counts as audio, type 9 as
	 * video and key frames, and header blocks only add bytes.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder tsHolder)
	{
		if (chunk != null)
		{
			byte[] tsBuffer = tsHolder.getBlock();
			
			switch(tsHolder.getType())
			{
				case 8:
					chunk.incAudioCount();
					break;
				case 9:
					chunk.incVideoCount();
					if (tsHolder.isKey())
						chunk.incVideoKeyCount();
					break;
				default:
					break;
			}
			
			chunk.addBlock(tsBuffer, tsHolder.getOffset(), tsHolder.getLen());
			chunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	/**
	 * Orders packets by absolute timecode, ascending.
	 */
	private final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		public int compare(AMFPacket a, AMFPacket b)
		{
			// a < b => -1, a == b => 0, a > b => 1
			long x = a.getAbsTimecode() - b.getAbsTimecode();
			if (x < 0)
				return -1;
			if (x > 0)
				return 1;
			return 0;
		}
	}	

}
