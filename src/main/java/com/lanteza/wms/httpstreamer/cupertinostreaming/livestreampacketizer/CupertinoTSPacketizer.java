/*
 * Turns packets into transport stream bytes or packed audio for one output and keeps the state
 * that has to carry over between calls. That state is each pid's continuity counter, the latest
 * H.264 parameter sets and NAL length size, the AAC configuration used for ADTS headers, and
 * whether the PCR rides on audio. getTSHeader must come first in each chunk because it decides
 * where the PCR goes. Each video frame then becomes one PES, each group of audio packets another,
 * and pesToTS cuts every PES into transport stream packets. The packed-audio calls return raw ADTS
 * or MP3 frames and ID3 tags with no transport framing.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the FLV style packets handed over by the packet handler into MPEG-2 transport stream packets
 * (PAT/PMT, PES with PTS/DTS, PCR on the clock stream) or into packed audio (ADTS/MP3 with ID3 time stamps).
 */
public class CupertinoTSPacketizer
{
	private static final Class<CupertinoTSPacketizer> CLASS = CupertinoTSPacketizer.class;

	public static final int TS_PACKETLEN = TransportStreamUtils.TS_PACKETLEN;
	public static final int PID_PAT = 0x0000;
	/**
	 * The PMT pid written into the PAT; TransportStreamUtils.fillPMT fills in the PMT itself with
	 * the video, audio and ID3 pids below.
	 */
	public static final int PID_PMT = 0x0FFF;
	public static final int PID_VIDEO = 0x0100;
	public static final int PID_AUDIO = 0x0101;
	public static final int PID_ID3 = 0x0102;

	public static final int STREAMID_VIDEO = 0xE0;
	public static final int STREAMID_AUDIO = 0xC0;
	public static final int STREAMID_PRIVATE1 = 0xBD;

	/**
	 * The PCR trails the DTS by this much: 9000 ticks of the 90 kHz clock, which is 100 ms.
	 */
	public static final long PCR_DELAY90 = 9000;
	/**
	 * Keeps the 33 bits that PTS, DTS and the PCR base hold; for example, 2^33 + 5 becomes 5.
	 */
	public static final long TIMESTAMP_MASK = 0x1FFFFFFFFL;

	public static final String ID3_TIMESTAMP_OWNER = "";

	/**
	 * The AAC sampling frequency table. A rate's position is the 4-bit index written into ADTS
	 * headers, so 44100 is index 4.
	 */
	private static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	private static final byte[] NAL_STARTCODE = {0x00, 0x00, 0x00, 0x01};
	private static final byte[] NAL_AUD = {0x00, 0x00, 0x00, 0x01, 0x09, (byte)0xF0};

	/**
	 * Continuity counters per pid, 4 bits each. They advance by the number of packets written and
	 * are never reset, so they run on across chunks.
	 */
	private int ccPAT = 0;
	private int ccPMT = 0;
	private int ccVideo = 0;
	private int ccAudio = 0;
	private int ccID3 = 0;

	/**
	 * Set by getTSHeader: true when there is no known video stream type, in which case audio
	 * carries the PCR and the random access flag.
	 */
	private boolean pcrOnAudio = false;

	private boolean forceH264BaselineProfile = false;
	/**
	 * A value above 0 replaces the AAC object type in ADTS headers.
	 */
	private int forceAACProfile = -1;

	/**
	 * Parameter sets from the latest decoder configuration, put in front of key frames that lack
	 * them; empty until a configuration arrives.
	 */
	private List<byte[]> spsList = new ArrayList<byte[]>();
	private List<byte[]> ppsList = new ArrayList<byte[]>();
	/**
	 * The number of bytes in each NAL length prefix, taken from the configuration; 4 until a
	 * configuration is seen.
	 */
	private int nalLengthSize = 4;

	/**
	 * Used for ADTS headers until a configuration is known: object type 2, 44100 Hz (index 4) and
	 * two channels.
	 */
	private int aacObjectType = 2;
	private int aacSampleRateIndex = 4;
	private int aacChannels = 2;
	/**
	 * Set once any configuration has been applied. After that, ingestAudioConfig stops reading
	 * codec infos, but configuration packets still overwrite the values.
	 */
	private boolean aacConfigKnown = false;

	public CupertinoTSPacketizer()
	{
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	// PAT and PMT packets that start each transport stream chunk
	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec);
		// Decided here for each chunk header, so a chunk's video and audio packets must come after
		// this call.
		pcrOnAudio = (videoStreamType == TransportStreamUtils.STREAM_TYPE_VIDEO_UNKNOWN);

		// Two packets: the PAT at offset 0 and the PMT right after it.
		byte[] header = new byte[TS_PACKETLEN * 2];
		fillPAT(header, 0, ccPAT);
		ccPAT = (ccPAT + 1) & 0x0F;

		TransportStreamUtils.fillPMT(header, TS_PACKETLEN, ccPMT, PID_VIDEO, PID_AUDIO, PID_ID3, videoStreamType, audioStreamType);
		ccPMT = (ccPMT + 1) & 0x0F;

		return header;
	}

	private static void fillPAT(byte[] pkt, int offset, int continuityCounter)
	{
		int pos = offset;
		pkt[pos++] = 0x47;
		pkt[pos++] = 0x40;
		pkt[pos++] = 0x00;
		// Payload only, with no adaptation field, plus the 4-bit counter; the byte before sets the
		// payload unit start bit for pid 0.
		pkt[pos++] = (byte)(0x10 | (continuityCounter & 0x0F));
		pkt[pos++] = 0x00; // pointer field

		int sectionStart = pos;
		pkt[pos++] = 0x00; // table id
		pkt[pos++] = (byte)0xB0; // section syntax indicator, section length hi
		pkt[pos++] = 0x0D; // section length: 5 + 4 + 4
		pkt[pos++] = 0x00; // transport stream id
		pkt[pos++] = 0x01;
		pkt[pos++] = (byte)0xC1; // version 0, current
		pkt[pos++] = 0x00; // section number
		pkt[pos++] = 0x00; // last section number
		pkt[pos++] = 0x00; // program number 1
		pkt[pos++] = 0x01;
		// For PID_PMT 0x0FFF the program entry bytes are 0x00 0x01 0xEF 0xFF.
		pkt[pos++] = (byte)(0xE0 | ((PID_PMT >> 8) & 0x1F));
		pkt[pos++] = (byte)(PID_PMT & 0xFF);

		// A CRC-32 over the 12 section bytes from the table id through the PMT pid, written least
		// significant byte first; the remaining bytes of the packet are 0xFF filler.
		int crc32 = BufferUtils.doCRC32(0xFFFFFFFF, pkt, sectionStart, pos - sectionStart);
		for (int i = 0; i < 4; i++)
		{
			pkt[pos++] = (byte)(crc32 & 0xFF);
			crc32 >>= 8;
		}

		while (pos < offset + TS_PACKETLEN)
			pkt[pos++] = (byte)0xFF;
	}

	// ID3 tag with the PRIV frame that carries the MPEG-2 time stamp of the first sample of a packed audio chunk
	public byte[] getAudioID3TagHeader(long timecode90)
	{
		byte[] owner = ID3_TIMESTAMP_OWNER.getBytes();
		// The tag is a 10-byte header, a 10-byte frame header and frameDataLen bytes: the owner
		// string, a zero terminator and an 8-byte time stamp. An owner of n bytes therefore gives
		// a tag of 29 + n bytes.
		int frameDataLen = owner.length + 1 + 8;
		int frameLen = 10 + frameDataLen;
		byte[] tag = new byte[10 + frameLen];
		int pos = 3;	// the tag id, a hidden string, stays blank

		// Version bytes 4 and 0 and a zero flags byte, followed by the tag size without its
		// header, in sync-safe form.
		tag[pos++] = 0x04;
		tag[pos++] = 0x00;
		tag[pos++] = 0x00;
		pos = writeSyncSafe(tag, pos, frameLen);

		pos += 4;	// the frame id, a hidden string, stays blank
		pos = writeSyncSafe(tag, pos, frameDataLen);
		// Two zero bytes of frame flags.
		tag[pos++] = 0x00;
		tag[pos++] = 0x00;

		System.arraycopy(owner, 0, tag, pos, owner.length);
		pos += owner.length;
		tag[pos++] = 0x00;

		// The time stamp is masked to 33 bits and written big-endian in 8 bytes.
		long ts = timecode90 & TIMESTAMP_MASK;
		for (int i = 7; i >= 0; i--)
			tag[pos++] = (byte)((ts >> (i * 8)) & 0xFF);

		return tag;
	}

	/**
	 * Seven bits per byte with the top bit clear: 300 becomes 0, 0, 2, 44. Only values below 2^28
	 * fit.
	 */
	private static int writeSyncSafe(byte[] buf, int pos, int value)
	{
		buf[pos++] = (byte)((value >> 21) & 0x7F);
		buf[pos++] = (byte)((value >> 14) & 0x7F);
		buf[pos++] = (byte)((value >> 7) & 0x7F);
		buf[pos++] = (byte)(value & 0x7F);
		return pos;
	}

	// reads the AVC decoder configuration record of an H.264 sequence header packet
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		// Skips the 5-byte FLV video header and then reads the record. The low 2 bits of the byte
		// at pos + 4, plus 1, give the NAL length size (0xFF gives 4), and the low 5 bits of the
		// byte at pos + 5 give the SPS count. Records shorter than 11 bytes are ignored.
		if (packet == null)
			return;

		try
		{
			byte[] data = packet.getData();
			int size = packet.getSize();
			int pos = 5;
			if (size < pos + 6)
				return;

			nalLengthSize = (data[pos + 4] & 0x03) + 1;
			int numSPS = data[pos + 5] & 0x1F;
			pos += 6;

			List<byte[]> newSPS = new ArrayList<byte[]>();
			// Each parameter set is a 2-byte big-endian length followed by its bytes. A length
			// that runs past the end stops the loop, keeping the sets read so far.
			for (int i = 0; i < numSPS && pos + 2 <= size; i++)
			{
				int len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
				pos += 2;
				if (pos + len > size)
					break;
				byte[] sps = new byte[len];
				System.arraycopy(data, pos, sps, 0, len);
				newSPS.add(sps);
				pos += len;
			}

			List<byte[]> newPPS = new ArrayList<byte[]>();
			if (pos < size)
			{
				int numPPS = data[pos++] & 0xFF;
				for (int i = 0; i < numPPS && pos + 2 <= size; i++)
				{
					int len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
					pos += 2;
					if (pos + len > size)
						break;
					byte[] pps = new byte[len];
					System.arraycopy(data, pos, pps, 0, len);
					newPPS.add(pps);
					pos += len;
				}
			}

			// The old lists stay when the new record yields none, so a partial record never erases
			// parameter sets already known.
			if (newSPS.size() > 0)
				spsList = newSPS;
			if (newPPS.size() > 0)
				ppsList = newPPS;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("CupertinoTSPacketizer.videoCodecConfigIngest: " + e.toString());
		}
	}

	/**
	 * Writes a 4-byte start code and the NAL; a NAL of zero length writes nothing. With
	 * forceH264BaselineProfile set, an SPS (type 7) longer than 1 byte has its second byte
	 * replaced.
	 */
	private void writeNAL(ByteArrayOutputStream es, byte[] nal, int offset, int len)
	{
		if (len <= 0)
			return;
		es.write(NAL_STARTCODE, 0, NAL_STARTCODE.length);
		int nalType = nal[offset] & 0x1F;
		if (forceH264BaselineProfile && nalType == 7 && len > 1)
		{
			// rewrite profile_idc to baseline
			es.write(nal[offset]);
			es.write(66);
			es.write(nal, offset + 2, len - 2);
		}
		else
			es.write(nal, offset, len);
	}

	// one video frame as a PES packet cut into transport stream packets
	public byte[] videoPacketToTS(CupertinoPacketHolder packetHolder)
	{
		// Returns null for packets of 5 bytes or less and for any video codec other than 7.
		AMFPacket packet = packetHolder.getPacket();
		if (packet == null || packet.getSize() <= 5)
			return null;

		byte[] data = packet.getData();
		int size = packet.getSize();
		if (FLVUtils.getVideoCodec(data[0] & 0xFF) != 7)
			return null;

		int cts = FLVUtils.getVideoTimecodeOffset(packet);
		// The composition offset is a signed 24-bit value. 0xFFFFF6 has bit 23 set and is extended
		// to -10, so a frame with DTS 90000 gets PTS 89100; an offset of 40 gives PTS 93600.
		if ((cts & 0x800000) != 0)
			cts |= 0xFF000000;

		boolean isKey = packetHolder.isKey() || FLVUtils.isVideoKeyFrame(packet);

		ByteArrayOutputStream es = new ByteArrayOutputStream(size + 256);
		// Every frame starts with NAL_AUD. NALs of type 9 found in the packet are dropped below,
		// so only that one is written.
		es.write(NAL_AUD, 0, NAL_AUD.length);

		boolean hasSPS = false;
		List<int[]> nals = new ArrayList<int[]>();
		int pos = 5;
		// Walks the length-prefixed NALs after the 5-byte header. A zero or overlong length,
		// including one that overflows int, ends the walk and drops the rest of the packet.
		while (pos + nalLengthSize <= size)
		{
			int nalLen = 0;
			for (int i = 0; i < nalLengthSize; i++)
				nalLen = (nalLen << 8) | (data[pos + i] & 0xFF);
			pos += nalLengthSize;
			if (nalLen <= 0 || pos + nalLen > size)
				break;
			int nalType = data[pos] & 0x1F;
			if (nalType == 7)
				hasSPS = true;
			if (nalType != 9)
				nals.add(new int[] {pos, nalLen});
			pos += nalLen;
		}

		// A key frame without its own SPS gets the stored SPS and PPS in front of its NALs; if no
		// configuration has been seen, nothing is added.
		if (isKey && !hasSPS)
		{
			for (byte[] sps : spsList)
				writeNAL(es, sps, 0, sps.length);
			for (byte[] pps : ppsList)
				writeNAL(es, pps, 0, pps.length);
		}

		for (int[] nal : nals)
			writeNAL(es, data, nal[0], nal[1]);

		long dts = packetHolder.getTimecode90();
		long pts = dts + (cts * 90L);

		byte[] payload = es.toByteArray();
		// The video PES is unbounded (length 0), and a DTS is written only when it differs from
		// the PTS.
		byte[] pes = buildPES(STREAMID_VIDEO, pts, dts, payload, 0, payload.length, false);

		// The PCR goes on video unless the chunk header chose audio; the random access flag marks
		// key frames.
		long pcr = pcrOnAudio ? -1 : pcrFromDTS(dts);
		byte[] ts = pesToTS(PID_VIDEO, pes, pcr, isKey, ccVideo);
		// The counter moves by the number of packets written: 7 packets starting from 14 give 5.
		ccVideo = (ccVideo + packetCount(ts)) & 0x0F;
		return ts;
	}

	/**
	 * DTS 90000 gives PCR 81000; any DTS of 9000 or less gives 0.
	 */
	private static long pcrFromDTS(long dts)
	{
		return dts > PCR_DELAY90 ? dts - PCR_DELAY90 : 0;
	}

	private static int packetCount(byte[] ts)
	{
		return ts.length / TS_PACKETLEN;
	}

	/**
	 * Runs only until a configuration is known. Codec config bytes (2 or more) are parsed as an
	 * AudioSpecificConfig; otherwise the codec info's sample frequency, object type and channels
	 * are used, and an unknown rate falls back to index 4.
	 */
	private void ingestAudioConfig(CupertinoPacketHolder holder)
	{
		IMediaCodecInfo codecInfo = holder.getCodecInfo();
		if (!aacConfigKnown && codecInfo instanceof MediaCodecInfoAudio)
		{
			MediaCodecInfoAudio audioInfo = (MediaCodecInfoAudio)codecInfo;
			byte[] config = audioInfo.getCodecConfig();
			if (config != null && config.length >= 2)
				parseAudioSpecificConfig(config, 0);
			else if (audioInfo.getAudioSampleFrequency() > 0)
			{
				if (audioInfo.getAudioObjectType() > 0)
					aacObjectType = audioInfo.getAudioObjectType();
				aacSampleRateIndex = sampleRateToIndex(audioInfo.getAudioSampleFrequency());
				if (audioInfo.getAudioChannels() > 0)
					aacChannels = audioInfo.getAudioChannels();
				aacConfigKnown = true;
			}
		}
	}

	/**
	 * Bytes 0x12 0x10 give object type 2, sampling index 4 (44100) and 2 channels. An index of 13
	 * or more keeps the old index, and an object type or channel count of zero keeps the old
	 * value.
	 */
	private void parseAudioSpecificConfig(byte[] config, int offset)
	{
		int b0 = config[offset] & 0xFF;
		int b1 = config[offset + 1] & 0xFF;
		int objectType = b0 >> 3;
		int sampleRateIndex = ((b0 & 0x07) << 1) | (b1 >> 7);
		int channels = (b1 >> 3) & 0x0F;
		if (objectType > 0)
			aacObjectType = objectType;
		if (sampleRateIndex < AAC_SAMPLERATES.length)
			aacSampleRateIndex = sampleRateIndex;
		if (channels > 0)
			aacChannels = channels;
		aacConfigKnown = true;
	}

	private static int sampleRateToIndex(int sampleRate)
	{
		for (int i = 0; i < AAC_SAMPLERATES.length; i++)
		{
			if (AAC_SAMPLERATES[i] == sampleRate)
				return i;
		}
		return 4;
	}

	private void writeADTSHeader(ByteArrayOutputStream es, int rawLen)
	{
		// A forced profile above 0 wins, and any profile outside 1 to 4 becomes 2.
		int profile = forceAACProfile > 0 ? forceAACProfile : aacObjectType;
		if (profile < 1 || profile > 4)
			profile = 2;
		// The 7-byte header, which has no CRC, counts toward the 13-bit frame length, so raw
		// frames of up to 8184 bytes fit. For example, 371 raw bytes with profile 2, index 4 and 2
		// channels give FF F1 50 80 2F 5F FC.
		int frameLen = rawLen + 7;
		es.write(0xFF);
		es.write(0xF1);
		es.write((((profile - 1) & 0x03) << 6) | ((aacSampleRateIndex & 0x0F) << 2) | ((aacChannels >> 2) & 0x01));
		es.write(((aacChannels & 0x03) << 6) | ((frameLen >> 11) & 0x03));
		es.write((frameLen >> 3) & 0xFF);
		es.write(((frameLen & 0x07) << 5) | 0x1F);
		es.write(0xFC);
	}

	// elementary audio bytes (ADTS frames or MP3 frames) of a group of audio packets; null when there are none
	private byte[] audioPacketsToES(List<CupertinoPacketHolder> holders, long[] firstTimecode90)
	{
		// firstTimecode90 is a one-element out parameter. It receives the timecode90 of the first
		// packet that adds bytes, and callers start it at -1.
		if (holders == null)
			return null;

		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null || packet.getSize() < 2)
				continue;

			byte[] data = packet.getData();
			int size = packet.getSize();
			int codec = FLVUtils.getAudioCodec(data[0] & 0xFF);

			// Codec 10 packets become ADTS frames. A second byte of 0 marks a configuration, which
			// is parsed at offset 2 when at least 2 bytes follow and is never written; any other
			// packet gets a header sized for its length minus 2 bytes.
			if (codec == 10)
			{
				ingestAudioConfig(holder);
				if ((data[1] & 0xFF) == 0)
				{
					if (size >= 4)
						parseAudioSpecificConfig(data, 2);
					continue;
				}
				if (size <= 2)
					continue;
				writeADTSHeader(es, size - 2);
				es.write(data, 2, size - 2);
			}
			else if (codec == 2)
			{
				// Codec 2 packets are written as they are after their 1-byte header; packets of
				// any other codec add nothing.
				es.write(data, 1, size - 1);
			}
			else
				continue;

			if (firstTimecode90[0] < 0)
				firstTimecode90[0] = holder.getTimecode90();
		}

		// Null when no packet added bytes, for example a group holding only a configuration
		// packet.
		if (es.size() <= 0)
			return null;
		return es.toByteArray();
	}

	// a group of audio packets as one PES packet cut into transport stream packets
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		long[] firstTimecode90 = {-1};
		byte[] payload = audioPacketsToES(holders, firstTimecode90);
		if (payload == null)
			return null;

		// All packets in the group share one PES stamped with the first packet's time. PTS equals
		// DTS, so only the PTS is written, and the PES length is set when it fits in 16 bits.
		long pts = firstTimecode90[0];
		byte[] pes = buildPES(STREAMID_AUDIO, pts, pts, payload, 0, payload.length, true);
		// When audio carries the PCR, its first packet also gets the random access flag.
		byte[] ts = pesToTS(PID_AUDIO, pes, pcrOnAudio ? pcrFromDTS(pts) : -1, pcrOnAudio, ccAudio);
		ccAudio = (ccAudio + packetCount(ts)) & 0x0F;
		return ts;
	}

	// packed ADTS audio for audio-only AAC chunks
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		// Gives the same bytes as the audio PES payload but with no transport framing or time
		// stamps; the MP3 variant below runs the same code.
		return audioPacketsToES(holders, new long[] {-1});
	}

	// packed MPEG audio for audio-only MP3 chunks
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToES(holders, new long[] {-1});
	}

	// timed ID3 metadata as a PES packet on the metadata pid
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		byte[] tag = dataPacketsToID3(id3Frames);
		if (tag == null)
			return null;

		// The metadata pid gets no PCR and no random access flag, and only a PTS because both
		// stamps are the same.
		byte[] pes = buildPES(STREAMID_PRIVATE1, timecode90, timecode90, tag, 0, tag.length, true);
		byte[] ts = pesToTS(PID_ID3, pes, -1, false, ccID3);
		ccID3 = (ccID3 + packetCount(ts)) & 0x0F;
		return ts;
	}

	// ID3 tag written between the frames of a packed AAC chunk
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		return dataPacketsToID3(id3Frames);
	}

	// ID3 tag written between the frames of a packed MP3 chunk
	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return dataPacketsToID3(id3Frames);
	}

	private static byte[] dataPacketsToID3(ID3Frames id3Frames)
	{
		// Null when there are no frames or when their serialized tag is empty.
		if (id3Frames == null || id3Frames.isEmpty())
			return null;
		byte[] tag = id3Frames.serialize(true, false, ID3Frames.ID3HEADERFLAGS_DEFAULT);
		if (tag == null || tag.length <= 0)
			return null;
		return tag;
	}

	/**
	 * Packs a 33-bit stamp into 5 bytes with marker bits; the prefix is 2 for a PTS alone, 3 for a
	 * PTS followed by a DTS, and 1 for the DTS. For example, 90000 with prefix 2 gives 21 00 05 BF
	 * 21.
	 */
	private static void writeTimestamp(byte[] buf, int pos, int prefix, long ts)
	{
		ts &= TIMESTAMP_MASK;
		buf[pos] = (byte)((prefix << 4) | (int)(((ts >> 30) & 0x07) << 1) | 0x01);
		buf[pos + 1] = (byte)((ts >> 22) & 0xFF);
		buf[pos + 2] = (byte)((((ts >> 15) & 0x7F) << 1) | 0x01);
		buf[pos + 3] = (byte)((ts >> 7) & 0xFF);
		buf[pos + 4] = (byte)(((ts & 0x7F) << 1) | 0x01);
	}

	/**
	 * Builds a 9-byte header, 5 or 10 bytes of time stamps, then the payload. The length field
	 * counts the 3 flag bytes, the stamps and the payload, so a 1000-byte payload with only a PTS
	 * gives 3 + 5 + 1000 = 1008. When the PES is unbounded or the length is over 65535, the field
	 * is 0.
	 */
	private static byte[] buildPES(int streamId, long pts, long dts, byte[] payload, int offset, int len, boolean bounded)
	{
		boolean hasDTS = (dts != pts);
		int headerDataLen = hasDTS ? 10 : 5;
		int pesLen = 9 + headerDataLen + len;
		byte[] pes = new byte[pesLen];

		pes[0] = 0x00;
		pes[1] = 0x00;
		pes[2] = 0x01;
		pes[3] = (byte)streamId;
		int packetLen = 3 + headerDataLen + len;
		if (!bounded || packetLen > 0xFFFF)
			packetLen = 0;
		pes[4] = (byte)((packetLen >> 8) & 0xFF);
		pes[5] = (byte)(packetLen & 0xFF);
		pes[6] = (byte)0x84; // marker bits, data alignment indicator
		pes[7] = (byte)(hasDTS ? 0xC0 : 0x80);
		pes[8] = (byte)headerDataLen;
		writeTimestamp(pes, 9, hasDTS ? 0x03 : 0x02, pts);
		if (hasDTS)
			writeTimestamp(pes, 14, 0x01, dts);

		System.arraycopy(payload, offset, pes, 9 + headerDataLen, len);
		return pes;
	}

	// cuts a PES packet into 188 byte packets; the first one carries the PCR (pcr >= 0) and the random access flag
	private static byte[] pesToTS(int pid, byte[] pes, long pcr, boolean randomAccess, int continuityCounter)
	{
		// Example: a 1014-byte PES with a PCR and the random access flag. The first packet has an
		// 8-byte adaptation field and 176 payload bytes, four full packets carry 736 more, and the
		// last packet gets an 82-byte adaptation field of filler for its final 102 bytes, 6
		// packets in all.
		ByteArrayOutputStream out = new ByteArrayOutputStream(((pes.length / 184) + 2) * TS_PACKETLEN);
		byte[] pkt = new byte[TS_PACKETLEN];
		int pos = 0;
		int cc = continuityCounter;

		while (pos < pes.length)
		{
			boolean first = (pos == 0);
			boolean withPCR = first && pcr >= 0;
			boolean withRAI = first && randomAccess;

			// The adaptation field body is a flags byte, plus 6 PCR bytes when a PCR is needed;
			// afTotal adds the field's length byte.
			int afBody = (withPCR || withRAI) ? 1 + (withPCR ? 6 : 0) : 0;
			int afTotal = afBody > 0 ? afBody + 1 : 0;
			int remaining = pes.length - pos;
			int space = 184 - afTotal;
			int stuffing = 0;
			if (remaining < space)
			{
				stuffing = space - remaining;
				// With no adaptation field, the shortfall becomes one; a shortfall of 1 yields
				// just a zero length byte.
				if (afTotal == 0)
				{
					afTotal = stuffing;
					stuffing = 0;
				}
			}
			int payloadLen = 184 - afTotal - stuffing;

			int p = 0;
			pkt[p++] = 0x47;
			// Payload unit start is set only on the first packet of the PES.
			pkt[p++] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1F));
			pkt[p++] = (byte)(pid & 0xFF);
			// Adaptation field control is 3 when any field or filler is present and 1, payload
			// only, otherwise.
			pkt[p++] = (byte)(((afTotal + stuffing) > 0 ? 0x30 : 0x10) | (cc & 0x0F));
			cc = (cc + 1) & 0x0F;

			if (afTotal + stuffing > 0)
			{
				int afLenField = afTotal + stuffing - 1;
				pkt[p++] = (byte)afLenField;
				if (afLenField > 0)
				{
					pkt[p++] = (byte)((withRAI ? 0x40 : 0x00) | (withPCR ? 0x10 : 0x00));
					if (withPCR)
					{
						// The 33-bit PCR base is followed by 6 reserved bits set to 1 and a 9-bit
						// extension of 0.
						long base = pcr & TIMESTAMP_MASK;
						pkt[p++] = (byte)((base >> 25) & 0xFF);
						pkt[p++] = (byte)((base >> 17) & 0xFF);
						pkt[p++] = (byte)((base >> 9) & 0xFF);
						pkt[p++] = (byte)((base >> 1) & 0xFF);
						pkt[p++] = (byte)(((base & 0x01) << 7) | 0x7E);
						pkt[p++] = 0x00;
					}
					while (p < 4 + 1 + afLenField)
						pkt[p++] = (byte)0xFF;
				}
			}

			System.arraycopy(pes, pos, pkt, p, payloadLen);
			pos += payloadLen;
			out.write(pkt, 0, TS_PACKETLEN);
		}
		return out.toByteArray();
	}
}
