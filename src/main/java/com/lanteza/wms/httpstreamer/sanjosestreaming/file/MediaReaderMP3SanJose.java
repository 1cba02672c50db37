/*
 * Builds a chunk index for an MP3 file and fills each chunk with the file's audio frames, wrapped
 * as RTMP audio messages. indexFile must run first: it loads the tuning properties, records
 * metadata, duration, MIME type and a bitrate estimate on the index item, and splits the play
 * range into chunks of indexChunkDurationMs. fillChunk then takes one of those chunks, seeks the
 * reader when its position is outside the chunk's opening window, and reads frames until the
 * chunk's stop timecode. Both methods hold the inherited lock, because they share the reader's
 * position (currentSample) and the bitstream state.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import javazoom.jl.decoder.Header;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	// frame header last read from the bitstream
	protected Header frameHeader = null;

	/**
	 * Reads the sync tolerance and the chunk duration from the application properties, then lets
	 * the HTTP-streamer properties override them. Each lookup uses the current value as its
	 * fallback, so a missing key keeps the default. The flag is cleared afterwards, so the lookups
	 * happen on the first call only.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext httpStreamerCtx = indexItem.getIndex().getApplicationContext();
			// Without a context the flag is still cleared, so the defaults stay in place for the
			// life of this reader.
			if (httpStreamerCtx != null)
			{
				WMSProperties props = httpStreamerCtx.getProperties();

				WMSProperties httpStreamerProps = httpStreamerCtx.getAppInstance().getHTTPStreamerProperties();
				
				syncToleranceMs = props.getPropertyInt(Base64.valueOf("", 755 / 131), syncToleranceMs);
				syncToleranceMs = httpStreamerProps.getPropertyInt(FileChunk.copyValueOf(60 - 6, ""), syncToleranceMs);
				indexChunkDurationMs = props.getPropertyInt(FileChunk.copyValueOf(15 * 37, ""), indexChunkDurationMs);
				indexChunkDurationMs = httpStreamerProps.getPropertyInt(Base64.valueOf("", 108 - 85), indexChunkDurationMs);
			}

			propertiesLoaded = false;
		}
	}
	
	private int syncToleranceMs = 500;
	/**
	 * Default chunk length in milliseconds. The last chunk is shorter when the play range is not a
	 * multiple of this value.
	 */
	private int indexChunkDurationMs = 10000;
	/**
	 * True until loadProperties has run once.
	 */
	private boolean propertiesLoaded = true;

	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);
		
		String mimeType = FileChunk.copyValueOf(215 / 71, "");

		synchronized (lock)
		{
			try
			{
				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				
				if (metaData != null)
					indexItem.setMetaData(metaData);

				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);
				if(streamSize > 0 && duration > 0)
				{
					// Converts bytes and milliseconds to bits per second. For example, 1,000,000
					// bytes over 80,000 ms gives 8,000,000,000 / 80,000 = 100,000.
					indexItem.setCalculatedBitrate((int)((streamSize*8*1000)/(duration)));
				}

				long start = 0;
				long endTimecode = 0;

				long indexItemStart = indexItem.getPlayStart();
				long indexItemDuration = indexItem.getPlayDuration();

				// The range starts at 0 unless a positive play start is set. It ends at the file
				// duration, or at start plus play duration when that comes earlier. Example:
				// duration 95,000, start 20,000 and play duration 30,000 give an end of 50,000.
				if (indexItemStart > 0)
					start = indexItemStart;

				endTimecode = duration;

				if (indexItemDuration > 0)
					endTimecode = Math.min(duration, indexItemStart + indexItemDuration);

				int startIndex = 0;
				// Trace with a range of 0 to 25,000 and a chunk length of 10,000: the chunks are
				// 0–10,000, 10,000–20,000 and 20,000–25,000. An empty range (end at or before
				// start) adds no chunks.
				while (true)
				{
					long itemDuration = indexChunkDurationMs;

					if (start + itemDuration > endTimecode)
						itemDuration = endTimecode - start;

					if (itemDuration <= 0)
						break;

					// Video sample bounds are set to -1; this reader supplies audio only.
					HTTPStreamerSanJoseIndexItemH264 currentItem = new HTTPStreamerSanJoseIndexItemH264();
					// Chunk indices start at 1.
					startIndex++;
					currentItem.setIndex(startIndex);

					currentItem.setStartTimecode(start);
					currentItem.setStopTimecode(start + itemDuration);

					currentItem.setStartVideoSample(-1);
					currentItem.setLastVideoSample(-1);

					indexItem.addIndexItem(currentItem);

					start += itemDuration;

					if (start >= endTimecode)
						break;
				}
				
				// Stores the file length and the duration in seconds on the session, keyed by
				// stream name.
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, (double)duration / 1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), fInfo);
				}

			}
			catch (Exception e)
			{
				// Chunks added before a failure stay on the index item.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.valueOf("", 114 - 31) + e.toString());
			}
		}
	}

	/**
	 * Appends the frames between the item's start and stop timecodes to outChunk. Each frame
	 * becomes one RTMP audio message: the packet header byte, then the frame's sync header, then
	 * the frame bytes.
	 */
	@Override
	public void fillChunk(IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk outChunk)
	{
		synchronized (lock)
		{
			try
			{
				long startTimecode = indexItem.getStartTimecode();
				long stopTimecode = indexItem.getStopTimecode();

 				int byteReserved = 5;
 				int i;

 				outChunk.setStartTimecode(startTimecode);
 				outChunk.setDuration(stopTimecode - startTimecode);
 				outChunk.setStreamMode(2);

 				long dstTimecode = sample2TC(currentSample);

 				// Seeks only when the current position is before the chunk start or at least half
 				// a chunk past it. With 10,000 ms chunks starting at 30,000, a position from
 				// 30,000 to 34,999 is read as it stands, so sequential requests continue without a
 				// seek. A position of 35,000 triggers a seek. A null seek result leaves the
 				// position unchanged.
 				if (dstTimecode < startTimecode || dstTimecode >= startTimecode + (indexChunkDurationMs / 2))
				{
					PlaylistSeekResult result = seek(startTimecode, 3);
					if (result != null)
					{
						setStreamPosition(result.getStreamPos());
						dstTimecode = sample2TC(currentSample);
					}
				}

				while ((frameHeader = bitstream.readFrame()) != null)
				{
					// A non-positive frame size ends the chunk. The error is logged only once per
					// reader, because of bitrateErrorSent.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 59 * 17) + bitstream.framesize + FileChunk.copyValueOf(51 - 59, ""));
							bitrateErrorSent = true;
						}

						break;
					}

					if ((bitstream.framesize + byteReserved) > 0)
					{
						// The buffer is sized for exactly one header byte, the sync header and the
						// frame.
						byte dstData[] = new byte[1 + syncHeader.length + bitstream.framesize];

						int dstByteOffset = 0;

						frameHeader.getSyncHeader(syncHeader);

						dstData[dstByteOffset++] = packetHeader[0];

						for (i = 0; i < syncHeader.length; i++, dstByteOffset++)
							dstData[dstByteOffset] = syncHeader[i];

						System.arraycopy(bitstream.frame_bytes, 0, dstData, dstByteOffset, bitstream.framesize);

						// 8 is the RTMP audio message type
						outChunk.addRTMPHeader(8, dstData.length, dstTimecode);
						outChunk.addBlock(dstData, 0, dstData.length);
						outChunk.addRTMPFooter(dstData.length);

					}

					// Releases the current frame so the next readFrame can proceed.
					bitstream.closeFrame();

					// Moves the position forward by one frame's samples. The next frame's timecode
					// comes from this count, so every frame added starts before stopTimecode.
					currentSample += samplesPerFrame;
					dstTimecode = sample2TC(currentSample);

					if (dstTimecode >= stopTimecode)
						break;
				}

			}
			catch (Exception e)
			{
				// Frames already added to outChunk stay there after an exception.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.copyValueOf(37 * 5, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
