/*
 * Collects the samples and timing of a single track and writes them as interleaved chunks into the
 * output file. addPacket keeps a reference to each packet's bytes and feeds the sample tables at
 * once: sync-sample numbers, sizes, per-sample offsets and durations. Each call also reports the
 * timecode, converted to the context timescale, back to the owning QTWriterContext, which may then
 * call flush on every track. flush writes the buffered packets as one chunk, records its file
 * offset and sample count, and on the final call also closes all six tables. Sample and chunk
 * numbers include the counts carried over from an appended file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack
{
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA = 2;

	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;

	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";

	private int width = -1;
	private int height = -1;
	private int trackType = TRACK_UNKNOWN;
	/**
	 * Only changed by the constructor for the known track types; an unknown type keeps H.264
	 * unless setSampleType is called.
	 */
	private int sampleType = SAMPLE_H264;
	private QTWriterContext context = null;
	private long timescale = 90000;
	private long chunkCount = 0;
	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;
	private long sampleCount = 0;
	private long lastTimestamp = -1;
	/**
	 * Track length in this track's timescale: the last sample's timecode, extended at the final
	 * flush by one more sample delta.
	 */
	private long baseDuration = 0;
	/**
	 * Stays -1 until at least three samples have arrived, since the second sample takes the other
	 * branch in addPacket.
	 */
	private long lastSampleDelta = -1;
	/**
	 * Packets waiting for the next flush; each one holds the caller's array rather than a copy, so
	 * the bytes must stay unchanged until flush writes them.
	 */
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	private QTWriterTmpItem trakAtomTmpItem = null;
	private long appendDuration = -1;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;

	private QTWriterContextTrackCTTS ctts = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTTS stts = null;

	private List<QTWriterContextTrackCodecConfig> codecConfigs = null;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();
		this.context = context;
		this.trackType = trackType;

		switch (this.trackType)
		{
			case TRACK_VIDEO:
			{
				sampleType = SAMPLE_H264;
			}
				break;
			case TRACK_AUDIO:
			{
				sampleType = SAMPLE_AAC;
			}
				break;
			case TRACK_DATA:
			{
				sampleType = SAMPLE_AMF0;
			}
				break;
		}
		// All six tables share this track, and through it the context's temporary file, where
		// their full blocks are stored.
		this.ctts = new QTWriterContextTrackCTTS(this);
		this.stco = new QTWriterContextTrackSTCO(this);
		this.stsc = new QTWriterContextTrackSTSC(this);
		this.stss = new QTWriterContextTrackSTSS(this);
		this.stsz = new QTWriterContextTrackSTSZ(this);
		this.stts = new QTWriterContextTrackSTTS(this);

	}

	public int getCodecConfigCount()
	{
		int totalCount = 0;
		// Counts the items inside every codec config, not the number of configs.
		for (QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
			totalCount += codecConfig.getItemCount();
		return totalCount;
	}

	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		// Returns a snapshot, so adding to the result does not add a config to this track.
		List<QTWriterContextTrackCodecConfig> tmp = new ArrayList<QTWriterContextTrackCodecConfig>();
		tmp.addAll(codecConfigs);
		return tmp;
	}

	public void addCodecConfig(QTWriterContextTrackCodecConfig item)
	{
		codecConfigs.add(item);
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public boolean isVideo()
	{
		return trackType == TRACK_VIDEO;
	}

	public boolean isAudio()
	{
		return trackType == TRACK_AUDIO;
	}

	public boolean isData()
	{
		return trackType == TRACK_DATA;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}

	public byte[] getOnTimeCoordInfoPacket(double timeCode)
	{
		byte[] packet = null;

		try
		{
			// Builds a list holding a string item followed by an object that carries timeCode,
			// serialized with argument 0; the result is null if any step throws.
			AMFDataObj metadata = new AMFDataObj();
			metadata.put(FileChunk.copyValueOf(919 / 138, ""), new AMFDataItem(timeCode));
			AMFDataList params = new AMFDataList();
			params.add(new AMFDataItem(FileChunk.copyValueOf(27 - 49, "")));
			params.add(metadata);
			packet = params.serialize(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.copyValueOf(94 + 126, "") + context.getOutPath() + FileChunk.copyValueOf(484 / 146, "") + e.toString());
		}

		return packet;
	}

	public void addPacket(RandomAccessFile out, byte[] buffer, int offset, int size, boolean isSyncSample, long timecode)
	{
		addPacket(out, buffer, offset, size, isSyncSample, timecode, 0);
	}

	public void addPacket(RandomAccessFile out, byte[] buffer, int offset, int size, boolean isSyncSample, long timecode, long sampleOffset)
	{
		// Only the reference and range are stored here; the bytes reach the file when flush runs.
		packets.add(new PacketHolder(buffer, offset, size));

		// Timecode in the context's timescale
		long contextTimecode = (timecode * context.getTimescale()) / timescale;
		context.addPacket(out, size, contextTimecode);

		if (isSyncSample)
			stss.addSyncSample(appendSampleCount + sampleCount + 1);

		stsz.addSize(size);
		ctts.addOffset(sampleOffset);

		// A sample's duration is only known once the next sample arrives, so each call records the
		// previous sample's duration; the last sample gets its duration at the final flush.
		if (lastTimestamp != -1)
		{
			if (sampleCount == 1)
				stts.addDuration(timecode);
			else
			{
				lastSampleDelta = timecode - lastTimestamp;
				stts.addDuration(lastSampleDelta);
			}
		}

		lastTimestamp = timecode;
		baseDuration = lastTimestamp;
		sampleCount++;
	}

	public void flush(RandomAccessFile out, boolean includeSampleTables)
	{
		if (packets.size() > 0)
		{
			long offset = 0;
			try
			{
				// If the position can't be read, the chunk offset recorded below stays 0.
				offset = out.getFilePointer();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.copyValueOf(63 * 47, "") + this.context.getOutPath() + Base64.valueOf("", -7 - -59) + e.toString());
			}

			stco.addOffset(offset);
			// The chunk number is 1-based and follows the appended chunks; the number of codec
			// configs is passed along with the chunk's sample count.
			stsc.addChunk(appendChunkCount + chunkCount + 1, packets.size(), codecConfigs.size());
			for (PacketHolder phItem : packets)
			{
				try
				{
					// A failed write is logged and the loop goes on, so the packets after it are
					// still written.
					out.write(phItem.buffer, phItem.offset, phItem.size);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.valueOf("", 1435 / 230) + this.context.getOutPath() + Base64.valueOf("", 964 / 192) + e.toString());
				}

			}
			chunkCount++;
			// Clearing here lets the next flush start a new chunk at the new file position.
			packets.clear();
		}

		if (includeSampleTables)
		{
			// The last sample is given the same duration as the one before it, and that time is
			// added to baseDuration; with fewer than three samples it gets 0.
			if (lastSampleDelta != -1)
			{
				stts.addDuration(lastSampleDelta);
				baseDuration += lastSampleDelta;
			}
			else
				stts.addDuration(0);

			ctts.flush();
			this.stco.flush();
			this.stsc.flush();
			this.stss.flush();
			this.stsz.flush();
			this.stts.flush();
		}
	}

	public long getDuration()
	{
		// Adds the appended file's duration, converted from the context timescale to this track's:
		// 90000 at 90000 on a 44100 track gives 44100 plus baseDuration.
		return (context.getAppendDuration() * timescale) / context.getTimescale() + baseDuration;
	}

	public long getDuration(long newTimescale)
	{
		// For example, 44100 track units converted to 90000 give 90000.
		return (getDuration() * newTimescale) / timescale;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long millisToTimecode(long timecode)
	{
		// For example, 1500 ms on a 90000 timescale gives 135000.
		return (timecode * timescale) / 1000;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}

	public void setAudESDSBufferSize(long audESDSBufferSize)
	{
		this.audESDSBufferSize = audESDSBufferSize;
	}

	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}

	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}

	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}

	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getWidth()
	{
		// An explicit width wins; otherwise the first codec config reporting a non-negative width
		// is used, and 0 if there is none.
		if (width >= 0)
			return width;

		int w = 0;
		for (QTWriterContextTrackCodecConfig item : codecConfigs)
		{
			if (item.getVideoWidth() >= 0)
			{
				w = item.getVideoWidth();
				break;
			}
		}
		return w;
	}

	public int getHeight()
	{
		if (height >= 0)
			return height;

		int h = 0;
		for (QTWriterContextTrackCodecConfig item : codecConfigs)
		{
			if (item.getVideoWidth() >= 0)
			{
				h = item.getVideoHeight();
				break;
			}
		}
		return h;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	class PacketHolder
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int size = 0;

		public PacketHolder(byte[] buffer, int offset, int size)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.size = size;
		}
	}

}
