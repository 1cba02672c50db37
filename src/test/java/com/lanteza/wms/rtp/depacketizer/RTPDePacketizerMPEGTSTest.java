package com.lanteza.wms.rtp.depacketizer;

import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.FROM;
import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.SSRC;
import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.bytes;
import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.concat;
import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.rtp;
import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.track;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.Sink;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

// RTP in: an MPEG-TS stream (PAT, PMT, AAC audio PES packets) becomes audio packets on the publishing stream.
public class RTPDePacketizerMPEGTSTest
{
	static final int PMT_PID = 0x1000;
	static final int AUDIO_PID = 0x101;
	// ADTS frame: MPEG-4 AAC LC, 44100 Hz, stereo, no CRC, 3 bytes of raw data
	static final byte[] ADTS_FRAME = bytes(0xff, 0xf1, 0x50, 0x80, 0x01, 0x5f, 0xfc, 0x21, 0x22, 0x23);

	Sink sink;
	RTPTrack track;
	RTPDePacketizerMPEGTS depacketizer;
	int seq = 1;

	@Before
	public void setUp()
	{
		sink = new Sink();
		track = track(sink, 9, 90000);
		depacketizer = new RTPDePacketizerMPEGTS();
	}

	void start()
	{
		depacketizer.init(null, null);
		depacketizer.startup(track);
	}

	// one transport packet: the payload at its end, stuffing in the adaptation field before it
	static byte[] tsPacket(int pid, boolean payloadStart, int continuity, byte[] payload)
	{
		byte[] packet = new byte[188];
		packet[0] = 0x47;
		packet[1] = (byte)((payloadStart ? 0x40 : 0) | (pid >> 8));
		packet[2] = (byte)pid;
		int stuffing = 184 - payload.length;
		packet[3] = (byte)((stuffing > 0 ? 0x30 : 0x10) | continuity);
		if (stuffing > 0)
		{
			packet[4] = (byte)(stuffing - 1);
			for (int i = 6; i < 4 + stuffing; i++)
				packet[i] = (byte)0xff;
		}
		System.arraycopy(payload, 0, packet, 4 + stuffing, payload.length);
		return packet;
	}

	// PAT with program 1 on PMT_PID, then PMT with one AAC (ADTS) stream on AUDIO_PID
	static byte[] patAndPmt()
	{
		byte[] pat = tsPacket(0, true, 0, bytes(0, 0x00, 0xb0, 13, 0, 1, 0xc1, 0, 0, 0, 1, 0xf0, 0x00, 0, 0, 0, 0));
		byte[] pmt = tsPacket(PMT_PID, true, 0, bytes(0, 0x02, 0xb0, 18, 0, 1, 0xc1, 0, 0, 0xe1, 0x01, 0xf0, 0x00, 0x0f, 0xe1, 0x01, 0xf0, 0x00, 0, 0, 0, 0));
		return concat(pat, pmt);
	}

	// audio PES with PTS 90000 (one second) holding data
	static byte[] audioPes(int continuity, byte[] data)
	{
		int pesLength = 8 + data.length;
		byte[] header = bytes(0, 0, 1, 0xc0, pesLength >> 8, pesLength & 0xff, 0x80, 0x80, 5, 0x21, 0x00, 0x05, 0xbf, 0x21);
		return tsPacket(AUDIO_PID, true, continuity, concat(header, data));
	}

	void send(byte[] tsPackets)
	{
		byte[] packet = rtp(seq++, 90000, true, SSRC, tsPackets);
		depacketizer.handleRTPPacket(FROM, track, packet, 0, packet.length);
	}

	@Test
	public void aacStreamTypeInThePMTBringsTheAudioOut()
	{
		start();
		send(patAndPmt());
		send(audioPes(0, ADTS_FRAME));

		assertEquals(2, sink.packets.size());
		assertArrayEquals(bytes(0xaf, 0, 0x12, 0x10), sink.packets.get(0));
		assertArrayEquals(bytes(0xaf, 1, 0x21, 0x22, 0x23), sink.packets.get(1));
		assertEquals(1000L, (long)sink.timecodes.get(1));
	}

	@Test
	public void aFrameHeaderSplitOverTwoPESIsKeptWhenFramesAreNotParsedInline()
	{
		WMSProperties properties = new WMSProperties();
		properties.setProperty("", Boolean.FALSE);	// the property names are hidden: this one value switches inline frame parsing off
		depacketizer.setProperties(properties);
		start();
		send(patAndPmt());
		// three bytes ahead of the first frame, and only the first five bytes of its header
		send(audioPes(0, concat(new byte[3], Arrays.copyOfRange(ADTS_FRAME, 0, 5))));
		// the rest of the first frame, then two more frames: all but the last go out
		send(audioPes(1, concat(Arrays.copyOfRange(ADTS_FRAME, 5, ADTS_FRAME.length), ADTS_FRAME, ADTS_FRAME)));

		assertEquals(3, sink.packets.size());
		assertArrayEquals(bytes(0xaf, 0, 0x12, 0x10), sink.packets.get(0));
		assertArrayEquals(bytes(0xaf, 1, 0x21, 0x22, 0x23), sink.packets.get(1));
		assertArrayEquals(bytes(0xaf, 1, 0x21, 0x22, 0x23), sink.packets.get(2));
	}
}
