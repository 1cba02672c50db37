/*
 * Receives audio, video and data packets that may arrive in fragments, rebuilds each one in a
 * ByteBuffer sized to its declared length, and queues it with a timestamp stored as a delta from
 * the previous packet on the same track. flushChunks tracks where each track has reached, picks a
 * sync point, and once the queues pass one chunk length, it splits off the earlier packets and
 * hands them to a MediaStreamRecordWriter that runs on a single-thread executor. publish hands
 * over whatever is left as the final chunk, waits for the writer, copies its duration and resets
 * all state. startPublishing must be called before any chunk is handed over. Codec ids are kept
 * under codecLock because the getters may be called from other threads.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Shortest chunk length in milliseconds; flushChunks uses the larger of this and the stream's
	 * buffer time, so a buffer time of 8000 gives 8000-ms chunks.
	 */
	public final static int RECORD_CHUNKTIME = 5000;

	/**
	 * Supplies the extension, the vhost's media writers, the buffer time, the data type and the
	 * stream file used below.
	 */
	IMediaStream mediaStream = null;
	
	/**
	 * Packet being assembled for each track; null between packets, allocated at the packet's full
	 * length when its first fragment arrives.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;

	/**
	 * Completed packets waiting for a flush; each list is index-aligned with its timestamp list,
	 * because flushChunks walks the two in pairs from the end.
	 */
	private List audioBuffers = new ArrayList();
	private List videoBuffers = new ArrayList();
	private List dataBuffers = new ArrayList();

	/**
	 * Each entry is a delta from the previous packet on the same track, except the first entry,
	 * which is the absolute timecode.
	 */
	private List audioTimestamps = new ArrayList();
	private List videoTimestamps = new ArrayList();
	private List dataTimestamps = new ArrayList();
	private List dataTypes = new ArrayList();
		
	/**
	 * Absolute timecode of the latest packet on each track, -1 until one arrives; used to work out
	 * the deltas.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;

	/**
	 * Start is the first absolute timecode and end adds up the deltas, so end rebuilds the latest
	 * absolute time; packets at 1000, 1040 and 1080 give start 1000 and end 1080.
	 */
	private long audioEndTime = -1;
	private long audioStartTime = -1;
	private long videoEndTime = -1;
	private long dataEndTime = -1;
	private long videoStartTime = -1;
	private long dataStartTime = -1;

	/**
	 * Zero means the track has not been seen since the last reset, and its times are then treated
	 * as Long.MAX_VALUE.
	 */
	private int audioCount = 0;
	private int videoCount = 0;
	private int dataCount = 0;
	/**
	 * syncTime is the absolute start of the current chunk, -1 until chosen. baseTime is the
	 * earliest track start, set at the first flush and added to stored timestamps when they are
	 * compared with the chunk boundary.
	 */
	private long syncTime = -1;
	private long baseTime = -1;
	/**
	 * The *TsAdjusted flags record whether each track's first stored timestamp has already had
	 * timestampOffset applied, so it is never subtracted twice.
	 */
	private boolean firstFlush = true;
	private boolean audioTsAdjusted = false;
	private boolean videoTsAdjusted = false;
	private boolean dataTsAdjusted = false;
	private long timestampOffset = 0;
	/**
	 * Recording length in milliseconds as reported by the writer; set to zero whenever a new
	 * writer is created.
	 */
	private long duration = 0;
	
	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;

	/**
	 * Packets are queued only while recording is true. Until publishing is set, flushChunks
	 * updates times but never hands chunks to the writer.
	 */
	private boolean recording = true;
	private boolean publishing = false;

	/**
	 * Copied into each new media writer by createMediaWriter, so a change made after the writer
	 * exists takes effect only after the next reset.
	 */
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	/**
	 * Codec ids stay -1 until a non-empty packet arrives or a setter is called.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	public RecordReceiver(IMediaStream mediaStream)
	{
		this.mediaStream = mediaStream;
	}
	
	/**
	 * One core and one maximum thread with an unbounded queue, so submitted writer runs execute
	 * one at a time in order; the keep-alive applies only to threads above the core size.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
		{
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		}
		return executor;
	}

	/**
	 * Asks for an orderly shutdown without waiting; the field is cleared even if shutdown throws,
	 * so the next getExecutor builds a new pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.valueOf("", 25 * 19)+e.toString());
			}
		}
		executor = null;
	}
	
	/**
	 * Picks the writer implementation from the vhost's writer set by the lowercased extension, so
	 * "FLV" becomes "flv", then applies the current version-file and key-frame settings.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream mediaStream)
	{
		String ext = mediaStream.getExt().toLowerCase();
		IMediaWriter mw = MediaWriterFactory.getInstance(mediaStream.getStreams().getVHost().getMediaWriters(), ext, mediaStream);
		mw.setVersionFile(versionFile);
		mw.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return mw;
	}

	public void init()
	{
		recording = true;
	}
	
	/**
	 * publish leaves recording false, so a reset here clears leftover state before a new session;
	 * on the first call nothing is reset.
	 */
	public void startPublishing()
	{
		if (!recording)
			this.resetRecord();
		recording = true;
		publishing = true;
	}

	public void stopPublishing()
	{
		
	}
	
	/**
	 * Drops the writer references so that the next packet builds new ones through
	 * ensureRecordWriter. Leaves recording, publishing, duration, codec ids, partial packet
	 * buffers and the executor unchanged.
	 */
	public void resetRecord()
	{
		audioBuffers = new ArrayList();
		videoBuffers = new ArrayList();
		dataBuffers = new ArrayList();

		audioTimestamps = new ArrayList();
		videoTimestamps = new ArrayList();
		dataTimestamps = new ArrayList();
		dataTypes = new ArrayList();

		lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;

		audioEndTime = -1;
		audioStartTime = -1;
		videoEndTime = -1;
		dataEndTime = -1;
		videoStartTime = -1;
		dataStartTime = -1;

		audioCount = 0;
		videoCount = 0;
		dataCount = 0;
		syncTime = -1;
		baseTime = -1;
		firstFlush = true;
		audioTsAdjusted = false;
		videoTsAdjusted = false;
		dataTsAdjusted = false;
		
		timestampOffset = 0;
		
		mediaWriter = null;
		recordWriter = null;
	}

	/**
	 * The non-null mediaWriter is the guard, so creation runs once per reset; if the media writer
	 * itself fails to build, the next packet tries again.
	 */
	private final void ensureRecordWriter()
	{
		if (mediaWriter != null)
			return;
		
		try
		{
			mediaWriter = createMediaWriter(mediaStream);
			recordWriter = new MediaStreamRecordWriter(mediaStream, mediaWriter);
			duration = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.copyValueOf(-30 - -53, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Called when a video packet begins; a leftover partial buffer means the previous packet never
	 * reached its length, so it is logged and discarded.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 32 + 101));
			videoBuffer = null;			
		}
	}
	
	/**
	 * len is the full packet length and writeCount is the number of bytes in this fragment; the
	 * packet completes when the position reaches len, for example 300 bytes fed as 128, 128 and
	 * 44. Exceptions are logged and not rethrown.
	 */
	public void addVideoData(byte[] data, int offset, int writeCount,int len, long timecode)
	{
		ensureRecordWriter();
		try
		{
			if (videoBuffer == null)
			{
				videoBuffer = ByteBuffer.allocate(len);
			}
			
			videoBuffer.put(data,offset,writeCount);

			int pos = videoBuffer.position();
			if (pos == len)
			{
				if (len > 0)
				{
					// save codec type
		            int vtype = videoBuffer.get(0);
		            // The low nibble of the first byte of an FLV video tag body is the codec id,
		            // so 0x17 gives 7.
		            int codecId = vtype & 0x0f;
		            synchronized (codecLock)
					{
			            videoCodecId = codecId;						
					}
				}
				
				// flushVideoChunk also clears videoBuffer, ready for the next packet.
				flushVideoChunk(timecode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.copyValueOf(81 + 50, "")+e.toString());
			e.printStackTrace();
		}
	}

	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(5 * 37, ""));
			dataBuffer = null;			
		}
	}

	/**
	 * Fragments are assembled as for video; a completed packet is then parsed as AMF so that a
	 * metadata message can go to the media writer.
	 */
	public void addDataData(byte[] data, int offset, int writeCount,int len, long timecode)
	{
		ensureRecordWriter();
		try
		{
			if (dataBuffer == null)
			{
				dataBuffer = ByteBuffer.allocate(len);
			}
			
			dataBuffer.put(data,offset,writeCount);

			int pos = dataBuffer.position();
			if (pos == len)
			{
				
				boolean flushData = true;
				
				try
				{
					// array() returns the whole backing array whatever the position, so all len
					// bytes are parsed.
					dataBuffer.flip();
					
					byte[] amfdata = dataBuffer.array();
				
					if (amfdata!=null && amfdata.length > 0)
					{
						// A leading zero byte is skipped before parsing.
						int off = amfdata[0] == 0 ?  1 : 0;
						AMFDataList amfData = new AMFDataList(amfdata, off, amfdata.length-off);
						
						// Only lists with at least three values whose first two are strings are
						// checked; the third value holds the key/value pairs.
						if (amfData.size()>=3)
						{							
							if (amfData.get(0).getType() == AMFData.DATA_TYPE_STRING && amfData.get(1).getType() == AMFData.DATA_TYPE_STRING)
							{
								String name = amfData.getString(0);
								String value = amfData.getString(1);
								if (name.equals(Base64.valueOf("", 3 * 31)) && value.equals(FileChunk.copyValueOf(112 - 110, "")))
								{
									// metadata goes straight to the media writer instead of being recorded as a data packet
									flushData = false;
									// Objects and mixed arrays are both walked key by key; a third
									// value of any other type still drops the packet without
									// writing metadata.
									if (amfData.get(2).getType() == AMFData.DATA_TYPE_OBJECT)
									{
										AMFDataObj complexObj = (AMFDataObj)amfData.get(2);
										for(String key : complexObj.getKeys())
										{
											AMFData objData = complexObj.get(key);
											if (mediaWriter != null)
												mediaWriter.putMetaData(key, objData);
										}
									}
									else if (amfData.get(2).getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
									{
										AMFDataMixedArray mixedArray = (AMFDataMixedArray)amfData.get(2);
										for(String key : mixedArray.getKeys())
										{
											AMFData objData = mixedArray.get(key);
											if (mediaWriter != null)
												mediaWriter.putMetaData(key, objData);
										}
									}
								}								
							}							
						}
					}
				}
				catch(Exception e)
				{
					// A parse failure leaves flushData true, so the packet is recorded as ordinary
					// data.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.copyValueOf(17 * 15, "") + e.toString());
				}
				
				// A metadata packet is dropped here without updating lastDataTime, so the next
				// data delta reaches back to the previous recorded data packet.
				if (flushData)
					flushDataChunk(timecode, mediaStream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.valueOf("", 103 + 8)+e.toString());
			e.printStackTrace();
		}
	}
	
	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 49 * 9));
			audioBuffer = null;			
		}
	}

	/**
	 * Unlike video, a zero writeCount is not copied; a packet with len 0 completes on its first
	 * call and its codec byte is not read.
	 */
	public void addAudioData(byte[] data, int offset, int writeCount,int len, long timecode)
	{
		ensureRecordWriter();
		try
		{
			if (audioBuffer == null)
			{
				audioBuffer = ByteBuffer.allocate(len);
			}
			
			if (writeCount > 0)
				audioBuffer.put(data,offset, writeCount);

			int pos = audioBuffer.position();
			if (pos == len)
			{
				if (len > 0)
				{
					// save codec type
		            int atype = audioBuffer.get(0);
		            // The high nibble of the first byte of an FLV audio tag body is the codec id,
		            // so 0xAF gives 10.
		            int codecId = (atype >> 4) & 0x0f;
		            
		            synchronized (codecLock)
					{
			            audioCodecId = codecId;						
					}
				}
				
				flushAudioChunk(timecode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.copyValueOf(119 + 111, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The first packet keeps its absolute timecode and later ones store a delta: timecodes 1000,
	 * 1033 and 1066 are stored as 1000, 33 and 33. lastVideoTime advances even while not
	 * recording.
	 */
	private final void flushVideoChunk(long timecode)
	{
		boolean isFirstByte = lastVideoTime == -1;
		long delta = isFirstByte ? 0 : (timecode-lastVideoTime);
		long videoTimecode = isFirstByte ? timecode : delta;
		lastVideoTime = timecode;

		if (recording)
		{
			// rewind sets the position back to 0 so the writer reads from the start.
			videoBuffer.rewind();
			videoBuffers.add(videoBuffer);
			videoTimestamps.add(new Long(videoTimecode));
			// The -1 values for the other tracks tell flushChunks which track this packet belongs
			// to.
			flushChunks(-1, videoTimecode, -1);
		}
		videoBuffer = null;
	}
	
	/**
	 * Same delta conversion as video; the data type is stored alongside so the data lists grow
	 * together.
	 */
	private final void flushDataChunk(long timecode, int dataType)
	{
		boolean isFirstByte = lastDataTime == -1;
		long delta = isFirstByte ? 0 : (timecode-lastDataTime);
		long dataTimecode = isFirstByte ? timecode : delta;
		lastDataTime = timecode;
		
		if (recording)
		{
			dataBuffer.rewind();
			
			dataBuffers.add(dataBuffer);
			dataTimestamps.add(new Long(dataTimecode));
			dataTypes.add(new Integer(dataType));
			flushChunks(-1, -1, dataTimecode);
		}
		dataBuffer = null;
	}

	private final void flushAudioChunk(long timecode)
	{
		boolean isFirstByte = lastAudioTime == -1;
		long delta = isFirstByte ? 0 : (timecode-lastAudioTime);
		long audioTimecode = isFirstByte ? timecode : delta;
		lastAudioTime = timecode;

		if (recording)
		{
			audioBuffer.rewind();
			audioBuffers.add(audioBuffer);
			audioTimestamps.add(new Long(audioTimecode));
			flushChunks(audioTimecode, -1, -1);
		}
		audioBuffer = null;
	}

	/**
	 * Called after each packet is queued. It updates the track named by the non-negative argument,
	 * chooses syncTime, and once the earlier of the audio and video end times reaches syncTime
	 * plus the chunk length, sends packets before that boundary to the writer and keeps later
	 * ones.
	 */
	private final void flushChunks(long audioTimecode, long videoTimecode, long dataTimecode)
	{
		ensureRecordWriter();
		
		int recordChunkTime = Math.max(RECORD_CHUNKTIME, mediaStream.getBufferTime());

		// A negative delta, from a timecode that went backwards, matches no branch, so counts and
		// end times stay unchanged although the packet is already queued.
		if (audioTimecode >= 0)
		{
			audioCount++;
			if (audioStartTime == -1)
			{
				audioStartTime = audioTimecode;
				audioEndTime = audioTimecode;
			}
			else
			{
				audioEndTime += audioTimecode;
			}
		}	
		else if (videoTimecode >= 0)
		{
			videoCount++;
			if (videoStartTime == -1)
			{
				videoStartTime = videoTimecode;
				videoEndTime = videoTimecode;
			}
			else
			{
				videoEndTime += videoTimecode;
			}
		}		
		else if (dataTimecode >= 0)
		{
			dataCount++;
			if (dataStartTime == -1)
			{
				dataStartTime = dataTimecode;
				dataEndTime = dataTimecode;
			}
			else
			{
				dataEndTime += dataTimecode;
			}
		}		
		
		// sync time is determine by the first starting time
		if (syncTime == -1 && audioCount>0 && videoCount>0 && dataCount>0)
			syncTime = Math.min(Math.min(audioStartTime, videoStartTime), dataStartTime);

		// handle the case where there isn't audio and/or video but sync time needs to be set
		if (syncTime == -1)
		{
			// When not all three tracks have been seen, the first seen track in the order audio,
			// video, data sets syncTime once it spans more than one chunk: audio from 0 with
			// 5000-ms chunks sets syncTime 0 when audioEndTime passes 5000.
			if (audioCount>0)
			{
				if (audioEndTime>audioStartTime+recordChunkTime)
					syncTime = audioStartTime;
			}
			else if (videoCount>0)
			{
				if (videoEndTime>videoStartTime+recordChunkTime)
					syncTime = videoStartTime;
			}
			else if (dataCount>0)
			{
				if (dataEndTime>dataStartTime+recordChunkTime)
					syncTime = dataStartTime;
			}
		}
		
		// if we haven't actually published, then return
		if (!publishing || syncTime < 0)
			return;
		
		// A track with no packets counts as Long.MAX_VALUE and never holds back the split; with
		// neither audio nor video present, each counted data packet triggers it.
		long nextAudioTime = audioCount > 0 ? audioEndTime : Long.MAX_VALUE;
		long nextVideoTime = videoCount > 0 ? videoEndTime : Long.MAX_VALUE;
		long nextDataTime = dataCount > 0 ? dataEndTime : Long.MAX_VALUE;

		// With syncTime 0, 5000-ms chunks, audio end 5020 and video end 5001, a split happens, and
		// packets whose baseTime plus stored timestamp is at least 5000 move to the next chunk.
		if (Math.min(nextAudioTime, nextVideoTime)>= syncTime+recordChunkTime)		// if we got a packet past the record chunk time setup a move chunk
		{
			// Sizes are taken before splitting and tell whether each track had packets when its
			// first timestamp is offset.
			int lastAudioTimestampsLen = audioTimestamps.size();
			int lastVideoTimestampsLen = videoTimestamps.size();
			int lastDataTimestampsLen = dataTimestamps.size();
			
			// On the first chunk, baseTime becomes the earliest track start, and
			// FLVUtils.adjustFirstPacketTCs receives the three timestamp lists and returns the
			// offset kept for tracks that appear later.
			if (firstFlush)
			{
				long audioStart = audioCount>0 ? audioStartTime:Long.MAX_VALUE;
				long videoStart = videoCount>0 ? videoStartTime:Long.MAX_VALUE;
				long dataStart = dataCount>0 ? dataStartTime:Long.MAX_VALUE;

				baseTime = Math.min(audioStart, Math.min(videoStart, dataStart));
				timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);				
				audioTsAdjusted = lastAudioTimestampsLen>0;
				videoTsAdjusted = lastVideoTimestampsLen>0;
				dataTsAdjusted = lastDataTimestampsLen>0;
			}
			
			// A track that first appears in a later chunk has the same offset subtracted from its
			// first stored timestamp, once.
			if (!audioTsAdjusted && lastAudioTimestampsLen>0)
			{
				long time = ((Long)audioTimestamps.get(0)).longValue();
				audioTimestamps.set(0, new Long(time-timestampOffset));
				audioTsAdjusted = true;
			}
			
			if (!videoTsAdjusted && lastVideoTimestampsLen>0)
			{
				long time = ((Long)videoTimestamps.get(0)).longValue();
				videoTimestamps.set(0, new Long(time-timestampOffset));
				videoTsAdjusted = true;
			}
			
			if (!dataTsAdjusted && lastDataTimestampsLen>0)
			{
				long time = ((Long)dataTimestamps.get(0)).longValue();
				dataTimestamps.set(0, new Long(time-timestampOffset));
				dataTsAdjusted = true;
			}
			
			// Fresh lists are swapped in, and packets past the boundary are then moved back from
			// the old lists into them.
			List oldAudioBuffers = audioBuffers;
			List oldVideoBuffers = videoBuffers;
			List oldDataBuffers = dataBuffers;
			
			List oldAudioTimestamps = audioTimestamps;
			List oldVideoTimestamps = videoTimestamps;
			List oldDataTimestamps = dataTimestamps;
			List oldDataTypes = dataTypes;

			audioBuffers = new ArrayList();
			videoBuffers = new ArrayList();
			dataBuffers = new ArrayList();

			audioTimestamps = new ArrayList();
			videoTimestamps = new ArrayList();
			dataTimestamps = new ArrayList();
			dataTypes = new ArrayList();
			
			Object oldLastAudio = null;
			Object oldLastVideo = null;
			Object oldLastData = null;
						
			// Walks each old queue from its newest packet, inserting at the front of the new lists
			// until an entry falls before the boundary, so order is kept and the old lists end up
			// holding only earlier packets.
			ListIterator audioTimeIterator = oldAudioTimestamps.listIterator(oldAudioTimestamps.size());
			ListIterator oldAudioBuffersIterator = oldAudioBuffers.listIterator(oldAudioBuffers.size());
			
			while(audioTimeIterator.hasPrevious() && oldAudioBuffersIterator.hasPrevious())
			{
				long timestamp = (Long)audioTimeIterator.previous();
				Object buffer = oldAudioBuffersIterator.previous();
				if (baseTime+timestamp < syncTime+recordChunkTime)
					break;
				
				audioTimestamps.add(0, timestamp);
				audioBuffers.add(0, buffer);

				audioTimeIterator.remove();
				oldAudioBuffersIterator.remove();
			}
			
			ListIterator videoTimeIterator = oldVideoTimestamps.listIterator(oldVideoTimestamps.size());
			ListIterator oldVideoBuffersIterator = oldVideoBuffers.listIterator(oldVideoBuffers.size());
			
			while(videoTimeIterator.hasPrevious() && oldVideoBuffersIterator.hasPrevious())
			{
				long timestamp = (Long)videoTimeIterator.previous();
				Object buffer = oldVideoBuffersIterator.previous();
				if (baseTime+timestamp < syncTime+recordChunkTime)
					break;
				

				videoTimestamps.add(0, timestamp);
				videoBuffers.add(0, buffer);

				videoTimeIterator.remove();
				oldVideoBuffersIterator.remove();
			}
			
			ListIterator dataTimeIterator = oldDataTimestamps.listIterator(oldDataTimestamps.size());
			ListIterator dataTypeIterator = oldDataTypes.listIterator(oldDataTypes.size());
			ListIterator oldDataBuffersIterator = oldDataBuffers.listIterator(oldDataBuffers.size());
			
			// Each moved data packet takes its type with it into the new dataTypes list.
			while(dataTimeIterator.hasPrevious() && oldDataBuffersIterator.hasPrevious() && dataTypeIterator.hasPrevious())
			{
				long t = (Long)dataTimeIterator.previous();
				Object dt = dataTypeIterator.previous();
				Object db = oldDataBuffersIterator.previous();
				if (baseTime+t < syncTime+recordChunkTime)
					break;
				
				dataTimestamps.add(0, t);

				dataTypes.add(0, dt);
				dataBuffers.add(0, db);
				
				dataTimeIterator.remove();
				oldDataBuffersIterator.remove();
			}
			
			// The chunk is added and the running flag checked under the writer's lock, the same
			// lock publish waits on; the writer is submitted to the executor only when it is not
			// already running.
			if (recordWriter != null)
			{
				synchronized(recordWriter)
				{
					recordWriter.add(oldAudioBuffers, oldVideoBuffers, oldDataBuffers,
						oldAudioTimestamps, oldVideoTimestamps, oldDataTimestamps, oldDataTypes, firstFlush, false);
					
					if (!recordWriter.isRunning())
					{
						recordWriter.setRunning(true);
						getExecutor().execute(recordWriter);
					}
				}
			}
			
			// syncTime moves on by exactly one chunk even if the queues span several, so 0 becomes
			// 5000.
			firstFlush = false;
			
			syncTime += recordChunkTime;
	
		}
	}

	/**
	 * Bytes still needed to complete the audio packet; a length of 400 with 150 received returns
	 * 250, and with no packet started it returns the whole length.
	 */
	public int getAudioMissing(int length)
	{
		if (audioBuffer!=null)
		{
			return length-audioBuffer.position();
		}
		return length;
	}
	
	public int getVideoMissing(int length)
	{
		if (videoBuffer!=null)
		{
			return length-videoBuffer.position();
		}
		return length;
	}
	
	public int getDataMissing(int length)
	{
		if (dataBuffer!=null)
		{
			return length-dataBuffer.position();
		}
		return length;
	}

	/**
	 * The finally block stops recording and resets, even when nothing was queued or an exception
	 * occurred.
	 */
	public void publish()
	{	
		try
		{
			// An early return here still runs the finally block.
			if (!recording || (audioCount + videoCount + dataCount) <= 0)
				return;
			
			ensureRecordWriter();
			
			if (recordWriter == null)
				return;
				
			synchronized(recordWriter)
			{
				int lastAudioTimestampsLen = audioTimestamps.size();
				int lastVideoTimestampsLen = videoTimestamps.size();
				int lastDataTimestampsLen = dataTimestamps.size();
				// The first-chunk setup runs only if no chunk has been handed over yet and
				// something is queued.
				if (firstFlush && (lastAudioTimestampsLen + lastVideoTimestampsLen + lastDataTimestampsLen) > 0)
				{
					long audioStart = audioCount>0 ? audioStartTime:Long.MAX_VALUE;
					long videoStart = videoCount>0 ? videoStartTime:Long.MAX_VALUE;
					long dataStart = dataCount>0 ? dataStartTime:Long.MAX_VALUE;

					baseTime = Math.min(audioStart, Math.min(videoStart, dataStart));
					timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);					
					audioTsAdjusted = lastAudioTimestampsLen>0;
					videoTsAdjusted = lastVideoTimestampsLen>0;
					dataTsAdjusted = lastDataTimestampsLen>0;
				}
				
				if (!audioTsAdjusted && lastAudioTimestampsLen>0)
				{
					long time = ((Long)audioTimestamps.get(0)).longValue();
					audioTimestamps.set(0, new Long(time-timestampOffset));
					audioTsAdjusted = true;
				}
				
				if (!videoTsAdjusted && lastVideoTimestampsLen>0)
				{
					long time = ((Long)videoTimestamps.get(0)).longValue();
					videoTimestamps.set(0, new Long(time-timestampOffset));
					videoTsAdjusted = true;
				}
				
				if (!dataTsAdjusted && lastDataTimestampsLen>0)
				{
					long time = ((Long)dataTimestamps.get(0)).longValue();
					dataTimestamps.set(0, new Long(time-timestampOffset));
					dataTsAdjusted = true;
				}
				
				// The lists are handed over without being replaced; resetRecord in finally then
				// installs new ones.
				recordWriter.add(audioBuffers, videoBuffers, dataBuffers,
						audioTimestamps, videoTimestamps, dataTimestamps, dataTypes, firstFlush, true);
				
				if (!recordWriter.isRunning())
				{
					recordWriter.setRunning(true);
					getExecutor().execute(recordWriter);
				}
			}
			
			// wait releases the writer's monitor, and this thread resumes only when something
			// calls notify on the writer.
			synchronized(recordWriter)
			{
				if (recordWriter.isRunning())
					recordWriter.wait();
				
			}
			
			this.shutdownExecutor();
			duration = recordWriter.getDuration();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.valueOf("", 484 / 90)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			recording = false;
			publishing = false;
			
			this.resetRecord();
		}
	}

	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * When the global value is unset, nothing changes. On a match it stores the stream file's
	 * path, its last path segment, its size (0 if the file is missing) and the duration in
	 * seconds; otherwise it stores a zero size and a zero duration.
	 */
	public void updateLoggingValues()
	{
		String globalLogValue = (String) WMSLoggerFactory.getGlobalLogValue(Base64.valueOf("", 3 * 41));
		if (globalLogValue==null)
			return;
		if (globalLogValue.equals(Base64.valueOf("", 5 * 61)))
		{
			File streamFile = mediaStream.getStreamFileForRead();
			String filePath = streamFile.getPath();
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 212 / 43), filePath);

			String fileName = "";
			// The last element of the split is the file name; if it is empty, that value is not
			// stored.
			String[] paths = filePath.split(Base64.valueOf("", 58 - 59));
			if (paths.length>0)
				fileName = paths[paths.length-1];
			
			if (fileName.length() > 0)
				WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 7 * 23), fileName);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(329 / 74, ""), new Long(streamFile.exists() ? streamFile.length():0));
			
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(35 + 28, ""), new Double(duration/1000.0));
		}
		else
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 498 / 84), new Long(0));
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 500 / 134), new Double(0.0));
		}
	}
	
	/**
	 * Duration in seconds, so 12500 ms gives 12.5.
	 */
	public double length()
	{
		return duration/1000.0;
	}

	/**
	 * Current size of the stream file in bytes, or 0 when it is null or does not exist.
	 */
	public long size()
	{
		long size = 0;
		File streamFile = mediaStream.getStreamFileForRead();
		if (streamFile != null)
			size = streamFile.exists() ? streamFile.length():0;
		return size;
	}
	
	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * The getters and setters take codecLock so that ids written on the receiving thread are seen
	 * by other threads.
	 */
	public int getVideoCodecId()
	{
		synchronized (codecLock)
		{
			return videoCodecId;
		}
	}
	
	public int getAudioCodecId()
	{
		synchronized (codecLock)
		{
			return audioCodecId;
		}
	}
	
    public void setVideoCodecId(int codecId)
	{
		synchronized (codecLock)
		{
			videoCodecId = codecId;
		}
	}
	
    public void setAudioCodecId(int codecId)
	{
		synchronized (codecLock)
		{
			audioCodecId = codecId;
		}
	}

}
