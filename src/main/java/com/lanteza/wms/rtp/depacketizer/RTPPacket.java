/*
 * Collects the payload fragments of one frame and keeps their total in size. write flattens the
 * fragments into one array, prefixes a one to five byte header built from type, codec and
 * frameType, and pushes header and data into the stream under the RTPStream's stream lock.
 * Fragments point into caller-owned buffers, so those bytes must stay unchanged until toArray or
 * write runs. For codec 7, the data goes through H264Utils: it is turned into 4 byte
 * length-prefixed NAL units, and the frame type is taken from the NAL data when one is found.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

/**
 * One media frame put together from the payloads of one or more RTP packets, written to the
 * publishing stream as an audio (type 8) or video (type 9) packet.
 */
public class RTPPacket implements Cloneable
{
	private int type = 0;
	private int codec = 0;
	private int frameType = 0;
	private long timecode = 0;
	private long timecodeMillis = 0;
	private long timeoffset = 0;
	/**
	 * Sum of fragment lengths as kept by addFragment and clearFragments; setSize and incSize
	 * change it directly, and toArray copies only this many bytes.
	 */
	private int size = 0;
	private boolean debugLog = false;
	/**
	 * On by default; when on, write runs codec 7 data through the start code to length conversion.
	 */
	private boolean fixH264WrappingProblems = true;
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();

	public void addFragment(RTPPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}

	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}

	public RTPPacketFragment getLastFragment()
	{
		return fragments.size() == 0 ? null : fragments.get(fragments.size() - 1);
	}

	public byte[] toArray()
	{
		byte[] buffer = new byte[size];
		int pos = 0;
		for (RTPPacketFragment fragment : fragments)
		{
			// Copies at most size bytes. For example, fragments of 10 and 10 bytes with size 15
			// give 10 + 5 bytes; a size above the fragments' total leaves zeros at the end.
			int len = Math.min(fragment.getLen(), size - pos);
			if (len <= 0)
				break;
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, pos, len);
			pos += len;
		}
		return buffer;
	}

	/**
	 * Rewrites start code delimited H.264 NAL units (Annex B) as 4 byte length prefixed NAL units.
	 */
	public void h264StartCodesToLengths()
	{
		byte[] buffer = toArray();
		// The converted bytes replace all fragments as a single fragment, so size becomes the
		// converted length.
		byte[] converted = H264Utils.fixH264VideoNALLenStartcodeMix(buffer, 0, buffer.length, 4);
		clearFragments();
		addFragment(new RTPPacketFragment(converted, 0, converted.length));
	}

	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack track)
	{
		// An empty frame gives null without calling H264Utils.
		if (size <= 0)
			return null;
		return H264Utils.extractCodecConfigFromFrame(toArray(), 0, size);
	}

	public void write(RTPTrack track, long timecode)
	{
		write(track, timecode, false);
	}

	/**
	 * Writes the frame to the track's stream at timecode (milliseconds). isFlush marks a frame
	 * that was sent before its last packet arrived: it is never written as a key frame.
	 */
	public void write(RTPTrack track, long timecode, boolean isFlush)
	{
		RTPStream rtpStream = track.getRTPStream();
		IMediaStream stream = rtpStream == null ? null : rtpStream.getStream();
		// Nothing is written without a stream or for an empty frame.
		if (stream == null || size <= 0)
			return;

		byte[] data = toArray();
		boolean isVideo = (type == 9);
		byte[] header = null;

		if (isVideo)
		{
			if (codec == 7)
			{
				if (fixH264WrappingProblems)
					data = H264Utils.fixH264VideoNALLenStartcodeMix(data, 0, data.length, 4);
				// The frame type found in the NAL data replaces the stored one only when it is
				// positive.
				int nalFrameType = H264Utils.extractFrameType(data, 0, data.length);
				if (nalFrameType > 0)
					frameType = nalFrameType;
			}
			if (isFlush && frameType == 1)
				frameType = 2;

			if (codec == 7)
			{
				// Composition offset as a 24 bit big-endian value; for example, timeoffset 300
				// gives the bytes 0, 1, 44. Bits above 24 are lost.
				int cts = (int)timeoffset;
				// Frame type goes in the high nibble and codec in the low nibble, followed by a
				// byte of 1 and the three offset bytes.
				header = new byte[] {(byte)(((frameType & 0x0f) << 4) | codec), 1, (byte)((cts >> 16) & 0xff), (byte)((cts >> 8) & 0xff), (byte)(cts & 0xff)};
			}
			else
				header = new byte[] {(byte)(((frameType & 0x0f) << 4) | (codec & 0x0f))};
		}
		else
		{
			// Audio reverses the video layout: codec in the high nibble, frameType in the low
			// nibble.
			byte firstByte = (byte)(((codec & 0x0f) << 4) | (frameType & 0x0f));
			// Codec 10 gets a second header byte of 1; every other audio codec gets a one byte
			// header.
			if (codec == 10)
				header = new byte[] {firstByte, 1};
			else
				header = new byte[] {firstByte};
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(RTPPacket.class).debug("RTPPacket.write["+track.getTrackId()+"]: type:"+type+" codec:"+codec+" frameType:"+frameType+" tc:"+timecode+" offset:"+timeoffset+" size:"+data.length+" flush:"+isFlush+" data:"+DebugUtils.formatBytesShort(data, 0, Math.min(data.length, 16)));

		// Holding the stream lock keeps the timecode, size, start and data calls of one packet
		// from interleaving with another writer on the same stream.
		synchronized(rtpStream.getStreamLock())
		{
			if (isVideo)
			{
				stream.setVideoTC(timecode, true);
				// The size covers header plus data and is set before the packet is started and
				// filled.
				stream.setVideoSize(header.length + data.length);
				stream.startVideoPacket();
				stream.addVideoData(header, 0, header.length);
				stream.addVideoData(data, 0, data.length);
			}
			else
			{
				stream.setAudioTC(timecode, true);
				stream.setAudioSize(header.length + data.length);
				stream.startAudioPacket();
				stream.addAudioData(header, 0, header.length);
				stream.addAudioData(data, 0, data.length);
			}
		}
	}

	@Override
	public RTPPacket clone()
	{
		try
		{
			// Shallow copy with its own fragment list. Adding or clearing fragments on the copy
			// leaves the original alone, but the fragment objects and their buffers are shared.
			RTPPacket packet = (RTPPacket)super.clone();
			packet.fragments = new ArrayList<RTPPacketFragment>(fragments);
			return packet;
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void incSize(int size)
	{
		this.size += size;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}
}
