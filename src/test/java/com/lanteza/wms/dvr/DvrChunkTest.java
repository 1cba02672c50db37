/*
 * Checks that two DvrChunks built from the same values are equal, hash alike and collapse into a
 * single HashSet entry.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DvrChunkTest
{
	/**
	 * Each call builds a new codec info and a new byte array but shares the given encryption
	 * holder, so equality cannot rest on the identity of the info or the bytes.
	 */
	private static DvrChunk chunk(DvrEncryptionInfoHolder encryption)
	{
		MediaCodecInfoAudio info = new MediaCodecInfoAudio();
		info.setCodecId(10);
		info.setAudioSampleFrequency(44100);

		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(3000);
		chunk.setDuration(1000);
		chunk.setPacketStart(12);
		chunk.setBitrate(128000);
		chunk.setMediaInfoAudio(info);
		chunk.setEncrypts(encryption);
		chunk.setBytes(new byte[] {1, 2, 3});
		return chunk;
	}

	@Test
	public void equalChunksHaveEqualHashCodes()
	{
		DvrEncryptionInfoHolder encryption = new DvrEncryptionInfoHolder();
		DvrChunk first = chunk(encryption);
		DvrChunk second = chunk(encryption);

		assertEquals(first, second);
		assertEquals(first.hashCode(), second.hashCode());

		Set<DvrChunk> chunks = new HashSet<DvrChunk>();
		chunks.add(first);
		chunks.add(second);
		assertEquals(1, chunks.size());
	}
}
