/*
 * Writes batches of FLV-style audio, video and data packets from a stream into an MP4/QuickTime
 * file, building the file over several writePackets calls. On the starting call it prepares the
 * target: it removes any leftover temporary file, then either loads the existing file for
 * appending or versions or deletes it and writes a new header. Each track's codec configuration is
 * read once from its first packets. Every batch is then merged by timecode, and each sample is
 * appended through per-track contexts that share a companion temporary file. Timecodes are rebased
 * so the first written sample sits at zero. On the last call the contexts are flushed, the moov
 * atom is written, the temporary file is removed and the application instance is notified.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Media writer that writes interleaved audio, video and data packets of a stream into a QuickTime/MP4 file.
 * Samples are written as they arrive and the moov atom is written when the last packets are received.
 */
public class MediaWriterH264 implements IMediaWriter
{
	/**
	 * Supplies the output file, the append flag, the client and codec info; it must be set before
	 * writePackets, because writePacketsInternal dereferences it unconditionally.
	 */
	private IMediaStream parentStream = null;
	private MediaWriterItem writerItem = null;
	private Map extraMetadata = new HashMap();
	/**
	 * When true, an existing output file that is not appended to is versioned instead of deleted;
	 * a failed append load versions it regardless of this flag.
	 */
	private boolean versionFile = false;
	/**
	 * Each awaiting flag stays true until the first non-empty packet of its kind has been
	 * inspected, so codec configuration is read once per writer.
	 */
	private boolean awaitingAudioConfig = true;
	private boolean awaitingVideoConfig = true;
	private boolean awaitingDataConfig = true;
	/**
	 * Each start flag forces the first written sample of its track to timecode zero.
	 */
	private boolean audioStartPending = true;
	private boolean videoStartPending = true;
	private boolean dataStartPending = true;
	private int audioCodec = -1;
	private int videoCodec = -1;
	/**
	 * Leading bytes stripped from each video packet; 5 for H.264, skipping the FLV video byte, the
	 * AVC packet type and the 3-byte composition time offset.
	 */
	private int videoNalSize = 1;
	/**
	 * Leading bytes stripped from each audio packet; 2 for AAC (the FLV audio byte plus the AAC
	 * packet type), otherwise 1.
	 */
	private int audioHeaderSize = 1;
	private int unusedIndex = 1;
	/**
	 * Holds the output path, the per-track state and the temporary output shared by every
	 * QTWriterUtils call; tracks are fetched from it lazily.
	 */
	private QTWriterContext writerContext = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * Passed to FLVUtils.interleavePackets on every call and kept between calls, so interleaving
	 * state carries across batches.
	 */
	private long[] interleaveTimes = new long[3];

	/**
	 * Warnings for unsupported codecs are logged only once per writer.
	 */
	private boolean audioWarnPending = true;
	private boolean videoWarnPending = true;

	/**
	 * When set, video before the first key frame is dropped, and audio may be held back until that
	 * key frame arrives.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipAudioPackets = false;
	private boolean keyFrameFound = false;

	/**
	 * Absolute timecode of the first written packet; later timecodes are made relative to it.
	 * Example: a first packet at 5000 ms sets the base to 5000, and a later packet at 5040 ms is
	 * written at 40.
	 */
	private long baseTimecode = 0;
	private boolean baseTimecodeSet = false;

	private double timeOffset = 0.0;
	/**
	 * Largest relative timecode written so far, in milliseconds.
	 */
	private long durationMillis = 0;
	
	private boolean debugLogging = false;
	
	/**
	 * Duration of the existing file when appending; it is added to cue point timecodes so they
	 * line up after the existing content.
	 */
	private long appendDurationMillis = 0;


	public MediaWriterH264()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", -55 - 61));
	}

	public void setMediaWriterItem(MediaWriterItem writerItem)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(1067 / 158, "")+getClientLabel()+FileChunk.copyValueOf(17 * 43, "")+writerItem);
		this.writerItem = writerItem;
	}

	public void setParent(IMediaStream parentStream)
	{
		this.parentStream = parentStream;
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 355 / 116)+getClientLabel()+FileChunk.copyValueOf(53 * 19, "")+parentStream);
	}

	/**
	 * Writes one batch, then clears every input list, so the caller's buffers are consumed;
	 * extraPackets may be null, but the other lists may not.
	 */
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List extraPackets, boolean isStart, boolean isLast)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(92 - 89, "")+getClientLabel()+FileChunk.copyValueOf(-19 - -64, "")+isStart+FileChunk.copyValueOf(-19 - -3, "")+isStart);
		writePacketsInternal(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, extraPackets, isStart, isLast);
		audioPackets.clear();
		videoPackets.clear();
		dataPackets.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		if (extraPackets != null)
			extraPackets.clear();
	}

	/**
	 * Returns the parent stream's client id for log messages, or a fixed default string when no
	 * stream or client is set.
	 */
	private final String getClientLabel()
	{
		String ret = Base64.valueOf("", 788 / 132);
		if (parentStream != null)
		{
			IClient client = parentStream.getClient();
			if (client != null)
				ret = client.getClientId()+"";
		}
		return ret;
	}
	
	/**
	 * isStart must be true on the first call for the output to be prepared and its header written;
	 * isLast finishes the file. Each call reopens both files, appends at their ends and closes
	 * them again.
	 */
	public void writePacketsInternal(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimecodes, List<Long> videoTimecodes,
			List<Long> dataTimecodes, List extraPackets, boolean isStart, boolean isLast)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(-77 + 87, "")+getClientLabel()+Base64.valueOf("", -23 - -53)+isStart+FileChunk.copyValueOf(-29 - -10, "")+isStart+FileChunk.copyValueOf(-41 - 49, "")+parentStream.isAppend());

		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.valueOf("", 2 - 6)+isStart+Base64.valueOf("", 1328 / 249)+isLast+FileChunk.copyValueOf(37 * 9, "")+audioPackets.size()+Base64.valueOf("", -56 - -10)+videoPackets.size()+Base64.valueOf("", 35 * 13)+dataPackets.size());

		File subclipFile = parentStream.getStreamFileForWrite();
		// Companion temporary file at the output path plus a fixed suffix; it becomes the
		// context's temporary output and is deleted after the last batch.
		File subclipFileTmp = new File(subclipFile.getAbsolutePath() + FileChunk.copyValueOf(54 - 15, ""));

		boolean append = false;
		boolean doModify = false;

		if (isStart)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.copyValueOf(1038 / 165, "") + subclipFile.getAbsolutePath() + Base64.valueOf("", 38 + 112) + subclipFileTmp.getAbsolutePath());

			// doModify starts from versionFile, and the stream decides whether appending is
			// requested.
			doModify = versionFile;
			append = parentStream.isAppend();

			writerContext.setOutPath(subclipFile.getAbsolutePath());

			// clean up the tmp file if it exists
			if (subclipFileTmp.exists())
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 13 * 7)+getClientLabel()+Base64.valueOf("", 1240 / 235));
				try { subclipFileTmp.delete(); }catch(Exception e) {}
			}

			// version or delete this file if it already exists and is not appended to
			if (subclipFile.exists())
			{
				if (append)
				{
					RandomAccessFile targetRAF = null;
					RandomAccessFile tmpRAF = null;

					// Both files are opened here only to load the existing file's track state;
					// they are closed right after, whatever the outcome.
					try
					{
						targetRAF = new WowzaRandomAccessFile(subclipFile, FileChunk.copyValueOf(55 * 41, ""));
					}
					catch (Exception e)
					{
					}
					if (targetRAF != null)
					{
						try
						{
							tmpRAF = new WowzaRandomAccessFile(subclipFileTmp, Base64.valueOf("", 10 - -2));
						}
						catch (Exception e)
						{
						}
						if (tmpRAF != null)
						{
							// If the existing file cannot be loaded for appending, fall back to
							// writing a new file and version the old one rather than deleting it.
							if (!QTWriterUtils.loadForAppend(targetRAF, tmpRAF, writerContext))
							{ 
								append = false;
								doModify = true;
							}
							// Read from the context whether or not the load succeeded.
							appendDurationMillis = writerContext.getAppendDurationMillis();
						}

					}
					if (tmpRAF != null)
					{
						try { tmpRAF.close(); }catch(Exception e){}
					}
					tmpRAF = null;

					if (targetRAF != null)
					{
						try { targetRAF.close(); }catch(Exception e){}
					}
					targetRAF = null;
				}
				

				// Without append, the old file is versioned or deleted, so the new header lands at
				// the start of an empty file.
				if (!append)
				{
					if (doModify)
					{
						FileUtils.versionFile(subclipFile);
					}
					else 
					{
						try { subclipFile.delete(); }catch(Exception e) { }
					}
				}
			}
			else 
			{
				append = false;
			}
		}

		// get audio config
		if (awaitingAudioConfig)
		{
			// Only the first packet of the batch is inspected; a zero-length first packet leaves
			// the flag set so that a later batch is tried.
			if (audioPackets.size() > 0)
			{
				long timecode = audioTimecodes.get(0);
				ByteBuffer audioPkt = audioPackets.get(0);
				if (audioPkt.limit() > 0)
				{
					// The codec id is the high nibble of the FLV audio byte: 10 takes AAC
					// configuration from the stream, and 2 takes MP3 configuration from the packet
					// bytes.
					audioCodec = (int)((audioPkt.get(0) >> 0x04) & 0x0f);
					String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodec);
					WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.copyValueOf(583 / 132, "")+timecode+FileChunk.copyValueOf(59 * 35, "")+Integer.toHexString(audioCodec)+FileChunk.copyValueOf(70 - 36, "")+audioCodecName+Base64.valueOf("", 25 + 4)+audioHeaderSize);
					if (audioCodec == 10)
					{
						audioHeaderSize = 2;
						if (audioTrack == null)
							audioTrack = writerContext.getAudioTrack();
						QTWriterUtils.extractAACCodecInfoFromStream(parentStream, audioTrack, timecode);
					}
					else if (audioCodec == 2)
					{
						// Uses the buffer's backing array, so the packet must be array-backed.
						byte[] audioPktData = audioPackets.get(0).array();
						if (audioTrack == null)
							audioTrack = writerContext.getAudioTrack();
						QTWriterUtils.extractMP3CodecInfoFromPacket(audioPktData, audioTrack);
					}
					else
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.valueOf("", 45 - 9)+audioCodecName);
					}
					// Cleared even for unsupported codecs; their packets are dropped later in the
					// loop.
					awaitingAudioConfig = false;
				}
			}
		}

		// get video config
		if (awaitingVideoConfig)
		{
			if (videoPackets.size() > 0)
			{
				long timecode = videoTimecodes.get(0);
				ByteBuffer videoPkt = videoPackets.get(0);
				if (videoPkt.limit() > 0)
				{
					// The video codec id is the low nibble of the FLV video byte; only 7 (H.264)
					// gets a track configuration.
					videoCodec = (int)(videoPkt.get(0) & 0x0f);
					String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodec);
					WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.valueOf("", 108 - 56)+timecode+Base64.valueOf("", 1 - 11)+Integer.toHexString(videoCodec)+Base64.valueOf("", 94 - 56)+videoCodecName+FileChunk.copyValueOf(43 * 53, "")+videoNalSize);
					if (videoCodec == 7)
					{
						videoNalSize = 5;
						if (videoTrack == null)
							videoTrack = writerContext.getVideoTrack();
						QTWriterUtils.extractH264CodecInfoFromStream(parentStream, videoTrack, timecode);
					}
					else
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.valueOf("", 10 - -7)+videoCodecName);
					}
					awaitingVideoConfig = false;
				}
			}
		}

		// get data config
		if (awaitingDataConfig)
		{
			// The data track gets a codec config with two data types, sample type 3 and a
			// 1000-per-second timescale; if the context returns no data track, the flag stays set.
			if (dataPackets.size() > 0)
			{
				if (dataTrack == null)
					dataTrack = writerContext.getDataTrack();
				if (dataTrack != null)
				{
					QTWriterContextTrackCodecConfig dataCodecConfig = new QTWriterContextTrackCodecConfig();
					dataCodecConfig.addDataType(Base64.valueOf("", 37 * 57));
					dataCodecConfig.addDataType(FileChunk.copyValueOf(527 / 107, ""));
					dataTrack.addCodecConfig(dataCodecConfig);
					dataTrack.setSampleType(3);
					dataTrack.setTimescale(1000);

					awaitingDataConfig = false;
				}
			}
		}

		// For a starting batch with more than two video packets, audio is dropped until the first
		// video key frame is written.
		if (isStart && waitForVideoKeyFrame)
		{
			if (videoPackets.size() > 2)
				skipAudioPackets = true;
			else
				skipAudioPackets = false;
		}

		RandomAccessFile raf = null;
		RandomAccessFile rafTmp = null;
		try
		{
			// Both files are positioned at their ends so each batch appends after earlier ones,
			// including existing content in append mode.
			raf = new WowzaRandomAccessFile(subclipFile, Base64.valueOf("", 10 + 40));
			raf.seek(raf.length());
			rafTmp = new WowzaRandomAccessFile(subclipFileTmp, FileChunk.copyValueOf(43 + 6, ""));
			rafTmp.seek(rafTmp.length());

			// The temporary output must be set before any addPacket call.
			writerContext.setTmpOut(rafTmp);
			if (isStart)
			{
				// A new file header is written only when starting a file that is not appended to.
				if (!append)
					QTWriterUtils.writeNewFileHeader(raf, writerContext);
			}

			// Merges the separate lists into one timecode-ordered list of AMFPacket.
			List interleavedPackets = FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, extraPackets, interleaveTimes);
			for (int i = 0; i < interleavedPackets.size(); i++)
			{
				AMFPacket packet = (AMFPacket)interleavedPackets.get(i);
				// Packets older than the base would give negative times and are clamped to zero.
				long packetTimecode = packet.getAbsTimecode() - baseTimecode;
				if (packetTimecode < 0)
					packetTimecode = 0;

				byte[] outputBuffer = packet.getData();
				int bufferSize = packet.getSize();
				int packetType = packet.getType();

				if (bufferSize <= 0)
					continue;

				int firstByte = packet.getFirstByte();

				// data (18) or flex stream send (15) packets
				if (packetType == 18 || packetType == 15)
				{
					// Whichever track writes first sets the shared base timecode.
					if (!baseTimecodeSet)
					{
						baseTimecode = packetTimecode;
						packetTimecode = 0;
						baseTimecodeSet = true;
					}
					// Before the first data sample, a timing-coordinate packet, when the track
					// provides one, is written at timecode zero.
					if (dataStartPending)
					{
						byte[] onTimeCoordinatePkt = dataTrack.getOnTimeCoordInfoPacket(0);
						if (onTimeCoordinatePkt != null)
							dataTrack.addPacket(raf, onTimeCoordinatePkt, 0, onTimeCoordinatePkt.length, false, dataTrack.millisToTimecode(0));

						dataStartPending = false;
					}

					// Cue point timecodes inside the packet are rewritten to the rebased time plus
					// the appended duration; a null result keeps the packet unchanged.
					AMFPacket updateOnCuePointTimecodePacket = FLVUtils.updateOnCuePointTimecode(packet, packetTimecode+appendDurationMillis);
					if (updateOnCuePointTimecodePacket != null)
					{
						packet = updateOnCuePointTimecodePacket;
						outputBuffer = packet.getData();
						bufferSize = packet.getSize();
					}

					dataTrack.addPacket(raf, outputBuffer, 0, bufferSize, false, dataTrack.millisToTimecode(packetTimecode));
					if (packetTimecode > durationMillis)
						durationMillis = packetTimecode;
				}
				else if (packetType == 8)
				{
					// Only AAC (10) and MP3 (2) audio is written; other formats are skipped.
					int audioFormat = FLVUtils.getAudioCodec(firstByte);

					if (audioFormat != 10 && audioFormat != 2)
					{
						if (audioWarnPending)
						{
							String audioCodecName = MediaUtils.audioCodecTypeToString(audioFormat);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.copyValueOf(-17 - -44, "") + audioCodecName);
							audioWarnPending = false;
						}
						continue;
					}

					boolean audioPacketDry = false;

					// For AAC the second byte is the AAC packet type, and only type 1 frames are
					// written, so configuration packets are skipped; MP3 packets and one-byte
					// packets always pass.
					if (bufferSize >= 2)
					{
						int secondByte = packet.getSecondByte();
						if ((audioFormat != 10) || (secondByte == 1))
							audioPacketDry = false;
						else
							audioPacketDry = true;
					}

					// skip audio headers
					if (!audioPacketDry)
					{
						if (skipAudioPackets)
							continue;

						if (!baseTimecodeSet)
						{
							baseTimecode = packetTimecode;
							packetTimecode = 0;
							baseTimecodeSet = true;
						}
						// The first audio sample is pinned to zero even when another track set the
						// base first.
						if (audioStartPending)
						{
							packetTimecode = 0;
							audioStartPending = false;
						}

						audioTrack.addPacket(raf, outputBuffer, audioHeaderSize, bufferSize - audioHeaderSize, false, audioTrack.millisToTimecode(packetTimecode));
						if (packetTimecode > durationMillis)
							durationMillis = packetTimecode;
					}

				}
				else if (packetType == 9)
				{
					int videoFormat = FLVUtils.getVideoCodec(firstByte);

					if (videoFormat != 7)
					{
						if (videoWarnPending)
						{
							String videoCodecName = MediaUtils.videoCodecTypeToString(videoFormat);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.copyValueOf(27 - -49, "") + videoCodecName);
							videoWarnPending = false;
						}
						continue;
					}

					boolean videoPacketDry = false;

					if (bufferSize >= 2)
					{
						int secondByte = packet.getSecondByte();
						// Skipped: two-byte packets whose first byte has bits 0x50 set and whose
						// second byte is 0 or 1, and any H.264 packet whose AVC packet type (the
						// second byte) is not 1, such as sequence headers.
						if ((bufferSize == 2 && ((firstByte & 0x50) == 0x50) && (secondByte == 0 || secondByte == 1)) || (videoFormat == 7 && secondByte != 1))
							videoPacketDry = true;
					}


					if (!videoPacketDry)
					{
						// Frame type comes from the first byte; type 1 marks a key frame and is
						// passed to the track.
						boolean isKeyFrame = FLVUtils.getFrameType(firstByte) == 1;

						// Until a key frame is seen, other frames are dropped; the first key frame
						// also releases held-back audio.
						if (waitForVideoKeyFrame && !keyFrameFound)
						{
							if (isKeyFrame)
							{
								keyFrameFound = true;
								skipAudioPackets = false;
							}
							else
							{
								continue;
							}
						}

						if (!baseTimecodeSet)
						{
							baseTimecode = packetTimecode;
							packetTimecode = 0;
							baseTimecodeSet = true;
						}
						if (videoStartPending)
						{
							packetTimecode = 0;
							videoStartPending = false;
						}					
						
						// Composition offset, from the 3-byte value at offset 2, converted to
						// track units. Example: at time 1000 with an offset of 40, the value is
						// the track-unit time of 1040 ms minus that of 1000 ms; a zero offset or a
						// packet of 5 bytes or less gives 0.
						long videoDTSTimecode = 0;
						if (videoFormat == 7)
						{
							if(bufferSize > 5)
							{
								long ptsOffset = BufferUtils.byteArrayToInt(outputBuffer, 2, 3);
								if (ptsOffset != 0)
									videoDTSTimecode = videoTrack.millisToTimecode(packetTimecode + ptsOffset) - videoTrack.millisToTimecode(packetTimecode);
							}
						}

						
						videoTrack.addPacket(raf, outputBuffer, videoNalSize, bufferSize - videoNalSize, isKeyFrame, videoTrack.millisToTimecode(packetTimecode), videoDTSTimecode);						
						if (packetTimecode > durationMillis)
							durationMillis = packetTimecode;
					}
				}
			}

			// Track data is flushed first, and then the moov atom completes the file.
			if (isLast)
			{
				QTWriterUtils.flush(raf, rafTmp, writerContext);
				QTWriterUtils.writeMOOVAtom(raf, writerContext);
			}
		}
		catch (Exception e)
		{
			// Failures are only logged; the files are still closed below, and on the last batch
			// the cleanup and notification still run.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(Base64.valueOf("", 43 * 63) + subclipFile.getPath()+Base64.valueOf("", 41 - 7)+e.toString());
			e.printStackTrace();
		}

		if (raf != null)
		{
			try { raf.close(); }catch(Exception e) {}
			raf = null;
		}

		if (rafTmp != null)
		{
			try { rafTmp.close(); }catch(Exception e) {}
			rafTmp = null;
		}

		// Only after both files are closed is the temporary file deleted and the application
		// instance told that the output file is complete.
		if (isLast)
		{
			try
			{	
				if (subclipFileTmp.exists())
					subclipFileTmp.delete();
			}
			catch (Exception e)
			{}
			if (parentStream != null)
				parentStream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parentStream, subclipFile);
		}

	}

	/**
	 * The map is returned and stored by reference; putMetaData writes into whichever map is
	 * current.
	 */
	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}


	public boolean isVersionFile()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", -11 + 88)+getClientLabel()+"");
		return versionFile;
	}

	public void setVersionFile(boolean versionOnReplace)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(76 + 48, "")+getClientLabel()+Base64.valueOf("", -31 - -61)+versionOnReplace);
		this.versionFile = versionOnReplace;
	}

	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key, value);
	}
	
	/**
	 * Audio skipping is decided on the starting batch, so this must be set before the first call
	 * to affect it.
	 */
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * Largest relative sample timecode written in milliseconds; it excludes the duration of
	 * appended-to content.
	 */
	public long getDuration()
	{
		return durationMillis;
	}	
}
