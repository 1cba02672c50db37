/*
 * Checks that the San Jose packetizer writes a chunk's metadata into its playlist as Base64 of the
 * data tag's body, without its leading zero byte.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class LiveStreamPacketizerSanJoseTest
{
	@Test
	public void metadataWithALeadingZeroIsGivenWithoutIt()
	{
		// a data tag as the chunk keeps it: 11 bytes of tag header, the data, 4 bytes of tag size
		byte[] data = {0, 2, 0, 10, 'o', 'n', 'M', 'e', 't', 'a', 'D', 'a', 't', 'a', 8, 0, 0, 0, 0, 0, 0, 9};
		// 11 header bytes + 22 data bytes + 4 size bytes give a 37-byte tag.
		byte[] tag = new byte[11 + data.length + 4];
		tag[0] = 15;
		System.arraycopy(data, 0, tag, 11, data.length);

		LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
		// The metadata is set while chunk 1 is open, between its start and its end at 2000.
		packetizer.startChunkTS(1, false, 0, 0, 0, 0, null, null);
		packetizer.setMetaData(new SanJoseTSHolder(18, 0, tag, 0, tag.length, 0));
		packetizer.endChunkTS(2000);

		String playlist = packetizer.getPlaylistStr();
		// The expected text skips data[0], the zero byte that should not appear.
		String withoutZero = Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, 1, data.length));
		assertTrue(playlist, playlist.contains(withoutZero));
	}
}
