package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.mediareader.h264.util.MP4UtilsTest;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.Bitstream;

import org.junit.Test;

public class MediaReaderMP3Test
{
	// job: a reader that hands its frames over as a packet list counts each packet's bytes once in the chunk numbers
	@Test
	public void packetListCountsEachPacketsBytesOnce()
	{
		// ten MPEG-1 layer III frames, 128 kbps, 44.1 kHz, stereo: 417 bytes each
		byte[] file = new byte[10 * 417];
		for (int p = 0; p < file.length; p += 417)
		{
			file[p] = (byte)0xFF;
			file[p + 1] = (byte)0xFB;
			file[p + 2] = (byte)0x90;
		}
		MediaReaderMP3 reader = new MediaReaderMP3();
		reader.bitstream = new Bitstream(MP4UtilsTest.reader(file));
		reader.frequency = 44100;
		reader.samplesPerFrame = 1152;
		reader.duration = 261;

		PlaylistWriteControl writeControl = new PlaylistWriteControl();
		writeControl.setMaxTC(100);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		long[] chunkNumbers = new long[2];
		int size = reader.writePackets(packets, new PlaylistCursor(), writeControl, new PlaylistReaderWriteResults(), chunkNumbers, null);

		assertEquals(5, packets.size());
		assertEquals(5 * (417 + 1), size);
		assertEquals(size, chunkNumbers[0]);
		assertEquals(5, chunkNumbers[1]);
	}
}
