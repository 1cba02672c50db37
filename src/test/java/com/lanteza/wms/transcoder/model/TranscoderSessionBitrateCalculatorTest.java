/*
 * Checks the bitrates TranscoderSessionBitrateCalculator derives from packets fed through
 * handlePacket. Each bitrate is bits per second, taken from the summed payload size over the
 * summed duration between packets of one type. The expected values write out the arithmetic,
 * including the -1 each sum starts at and the codec config packets that are kept out of both sums.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;

/** The source bitrate the session measures from the first packets (what a passed-through name group member lists). */
public class TranscoderSessionBitrateCalculatorTest
{
	static AMFPacket packet(int type, long timecode, int size, boolean config)
	{
		byte[] data = new byte[size];
		// The first byte follows the packet type; the second byte is 0 for a codec config packet
		// and 1 for a media packet, which is what lets the calculator skip config sizes.
		data[0] = (byte)(type == 9 ? 0x17 : 0xAF);
		data[1] = (byte)(config ? 0 : 1);
		AMFPacket packet = new AMFPacket(type, 0, size);
		packet.setDataBuffer(data);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void steadyStreamGivesItsBitrate()
	{
		TranscoderSessionBitrateCalculator calculator = new TranscoderSessionBitrateCalculator();
		calculator.handlePacket(null, packet(9, 0, 40, true));
		calculator.handlePacket(null, packet(8, 0, 7, true));
		// 500 bytes of video every 40 ms, 100 bytes of audio every 20 ms, the codec configs left out;
		// size and duration each start their sum at -1
		for (int i = 0; i <= 25; i++)
			calculator.handlePacket(null, packet(9, i * 40, 500, false));
		for (int i = 0; i <= 50; i++)
			calculator.handlePacket(null, packet(8, i * 20, 100, false));
		// Twenty-six video packets 40 ms apart give 25 durations, and the size sum also counts 25
		// packets: (12500 - 1) * 8000 / (1000 - 1) = 100092. Audio gives (5000 - 1) * 8000 / 999 =
		// 40032.
		assertEquals((25 * 500 - 1) * 8 * 1000 / (25 * 40 - 1), calculator.getVideoBitrate());
		assertEquals((50 * 100 - 1) * 8 * 1000 / (50 * 20 - 1), calculator.getAudioBitrate());
	}

	@Test
	public void gapsAndStepsBackCountAsTheDefaultDuration()
	{
		TranscoderSessionBitrateCalculator calculator = new TranscoderSessionBitrateCalculator();
		calculator.handlePacket(null, packet(9, 0, 300, false));
		// a jump of more than a second, then a step back: each counts as 30 ms
		calculator.handlePacket(null, packet(9, 5000, 300, false));
		calculator.handlePacket(null, packet(9, 4990, 300, false));
		// The jump and the step back each count 30 ms, and two sizes of 300 are summed: (600 - 1)
		// * 8000 / (60 - 1) = 81220.
		assertEquals((600 - 1) * 8 * 1000 / (60 - 1), calculator.getVideoBitrate());
	}
}
