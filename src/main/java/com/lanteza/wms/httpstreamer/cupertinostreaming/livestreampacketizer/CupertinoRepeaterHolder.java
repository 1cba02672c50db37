/*
 * Turns one packetizer event into a byte record and rebuilds the event from those bytes. Each
 * constructor sets the event type and fills only the fields that type uses; the setters add codec
 * infos, a message or a different type. serialize writes every field in a fixed order after a
 * version byte, and deserialize reads them back in that same order, so a change to one must be
 * mirrored in the other. Both log any failure and return null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * One event of a live packetizer, kept so that a repeater edge can rebuild the same chunks:
 * 1 chunk start, 2 chunk end, 3 chunk block, 4 stream reset, 5 video codec, 6 audio codec,
 * 11/12/13 the same as 1/2/3 for the audio-only chunks, 100 a message.
 */
public class CupertinoRepeaterHolder
{
	public static final int TYPE_CHUNKSTART = 1;
	public static final int TYPE_CHUNKEND = 2;
	public static final int TYPE_CHUNKBLOCK = 3;
	public static final int TYPE_RESET = 4;
	public static final int TYPE_CODECVIDEO = 5;
	public static final int TYPE_CODECAUDIO = 6;
	public static final int TYPE_AUDIOCHUNKSTART = 11;
	public static final int TYPE_AUDIOCHUNKEND = 12;
	public static final int TYPE_AUDIOCHUNKBLOCK = 13;
	public static final int TYPE_MESSAGE = 100;

	/**
	 * Written first by serialize; deserialize rejects any record whose first byte differs before
	 * it reads anything else.
	 */
	private static final int SERIALIZE_VERSION = 1;

	/**
	 * The defaults describe a reset event with no chunk (-1) and no codecs (-1). deserialize
	 * starts from them and overwrites every field except holder and the codec infos, which stay
	 * null when absent.
	 */
	private long sequence = 0;
	private int repeaterType = TYPE_RESET;
	private int chunkId = -1;
	private int streamMode = 1;
	private int videoCodec = -1;
	private int audioCodec = -1;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private long timecode = 0;
	private CupertinoTSHolder holder = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private String repeaterMessage = null;

	/**
	 * Used by deserialize, which sets every field itself.
	 */
	public CupertinoRepeaterHolder()
	{
	}

	/**
	 * A reset event: only the sequence is set, and every other field keeps its default.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = TYPE_RESET;
	}

	/**
	 * A chunk start event, the only kind that sets the stream mode, the codecs and the encryption
	 * values.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.repeaterType = TYPE_CHUNKSTART;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
	}

	/**
	 * A chunk end event carrying the given timecode.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.repeaterType = TYPE_CHUNKEND;
		this.chunkId = chunkId;
		this.timecode = timecode;
	}

	/**
	 * A chunk block event. The holder is stored, not copied, and its timecode is copied into this
	 * event; the timecode stays 0 when the holder is null.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.repeaterType = TYPE_CHUNKBLOCK;
		this.chunkId = chunkId;
		this.holder = holder;
		if (holder != null)
			this.timecode = holder.getTimecode();
	}

	/**
	 * A message event; chunkId stays -1.
	 */
	public CupertinoRepeaterHolder(long sequence, String repeaterMessage)
	{
		this.sequence = sequence;
		this.repeaterType = TYPE_MESSAGE;
		this.repeaterMessage = repeaterMessage;
	}

	/**
	 * Layout: a version byte, the type int, the sequence long, four ints (chunk id, stream mode,
	 * video codec, audio codec) and the timecode long, then three optional values, two optional
	 * codec-info byte arrays, and a flag followed by the holder's fields. A reset event with no
	 * optional values takes 37 fixed bytes plus 15 bytes of absence markers, 52 bytes in all.
	 */
	public byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(bos);

			os.writeByte(SERIALIZE_VERSION);
			os.writeInt(repeaterType);
			os.writeLong(sequence);
			os.writeInt(chunkId);
			os.writeInt(streamMode);
			os.writeInt(videoCodec);
			os.writeInt(audioCodec);
			os.writeLong(timecode);
			writeString(os, encUrl);
			writeBytes(os, encRepeaterBytes);
			writeString(os, repeaterMessage);
			// Each codec info is written as its own serialized bytes, or as -1 when absent.
			writeBytes(os, codecInfoVideo == null ? null : codecInfoVideo.serialize());
			writeBytes(os, codecInfoAudio == null ? null : codecInfoAudio.serialize());

			if (holder == null)
				os.writeBoolean(false);
			else
			{
				os.writeBoolean(true);
				os.writeInt(holder.getType());
				os.writeInt(holder.getCodec());
				os.writeBoolean(holder.isKey());
				os.writeInt(holder.getDataLen());
				os.writeLong(holder.getTimecode());
				os.writeLong(holder.getTimecode90());
				os.writeInt(holder.getLen());
				// Only len bytes from offset are written, so the rebuilt block starts at 0 and
				// holds just this slice.
				os.write(holder.getBlock(), holder.getOffset(), holder.getLen());
			}
			os.flush();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			// A string whose encoded form is longer than writeUTF allows (65535 bytes), or any
			// other failure, is logged and gives null instead of a partial record.
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.serialize: " + e.toString());
		}
		return null;
	}

	/**
	 * Reads the layout serialize writes, from len bytes starting at offset. A truncated record, a
	 * negative block length or any other exception is logged and gives null.
	 */
	public static CupertinoRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		try
		{
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(buffer, offset, len));

			// The version is read as a signed byte, matching the single byte serialize writes.
			int version = is.readByte();
			if (version != SERIALIZE_VERSION)
			{
				WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).warn("CupertinoRepeaterHolder.deserialize: unknown version: " + version);
				return null;
			}

			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder();
			repeaterHolder.repeaterType = is.readInt();
			repeaterHolder.sequence = is.readLong();
			repeaterHolder.chunkId = is.readInt();
			repeaterHolder.streamMode = is.readInt();
			repeaterHolder.videoCodec = is.readInt();
			repeaterHolder.audioCodec = is.readInt();
			repeaterHolder.timecode = is.readLong();
			repeaterHolder.encUrl = readString(is);
			repeaterHolder.encRepeaterBytes = readBytes(is);
			repeaterHolder.repeaterMessage = readString(is);

			byte[] codecBytes = readBytes(is);
			// A length of -1 marks an absent codec info, which then stays null.
			if (codecBytes != null)
			{
				repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
				repeaterHolder.codecInfoVideo.deserialize(codecBytes, 0, codecBytes.length);
			}
			codecBytes = readBytes(is);
			if (codecBytes != null)
			{
				repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
				repeaterHolder.codecInfoAudio.deserialize(codecBytes, 0, codecBytes.length);
			}

			if (is.readBoolean())
			{
				int type = is.readInt();
				int codec = is.readInt();
				boolean key = is.readBoolean();
				int dataLen = is.readInt();
				long holderTimecode = is.readLong();
				long holderTimecode90 = is.readLong();
				int blockLen = is.readInt();
				// The block is sized from the record, so the receiver gets a fresh array starting
				// at offset 0.
				byte[] block = new byte[blockLen];
				is.readFully(block);

				// The key flag and the data length are not constructor arguments, so they are set
				// after the holder is created.
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(type, codec, block, 0, blockLen, holderTimecode, holderTimecode90);
				tsHolder.setKey(key);
				tsHolder.setDataLen(dataLen);
				repeaterHolder.holder = tsHolder;
			}
			return repeaterHolder;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.deserialize: " + e.toString());
		}
		return null;
	}

	/**
	 * A presence flag comes before the string, so null and the empty string stay distinct.
	 */
	private static void writeString(DataOutputStream os, String value) throws java.io.IOException
	{
		os.writeBoolean(value != null);
		if (value != null)
			os.writeUTF(value);
	}

	private static String readString(DataInputStream is) throws java.io.IOException
	{
		return is.readBoolean() ? is.readUTF() : null;
	}

	/**
	 * -1 marks null. Any negative length read back gives null, while a length of zero gives an
	 * empty array.
	 */
	private static void writeBytes(DataOutputStream os, byte[] value) throws java.io.IOException
	{
		if (value == null)
			os.writeInt(-1);
		else
		{
			os.writeInt(value.length);
			os.write(value);
		}
	}

	private static byte[] readBytes(DataInputStream is) throws java.io.IOException
	{
		int len = is.readInt();
		if (len < 0)
			return null;
		byte[] value = new byte[len];
		is.readFully(value);
		return value;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * Types 5, 6, 11, 12 and 13 have no constructor of their own, so they are set through this
	 * method after construction.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	/**
	 * Serialized as the codec info's own byte form; null writes the -1 marker.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
}
