/*
 * Checks that encryptChunk throws a RuntimeException when the encryption info has no key bytes, so
 * a chunk left in plain text is not passed on as encrypted.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import static org.junit.Assert.fail;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;

import org.junit.Test;

public class LiveStreamPacketizerCupertinoUtilsTest
{
	@Test
	public void chunkThatCannotBeEncryptedIsNotHandedOnAsEncrypted()
	{
		// The block starts with 0x47, the MPEG-TS sync byte.
		byte[] plain = {0x47, 0x40, 0x00, 0x10, 1, 2, 3, 4};
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		chunk.addBlock(plain, 0, plain.length);
		// key bytes missing: the cipher can't be set up
		CupertinoEncInfo encInfo = new CupertinoEncInfo(null, null, "key");
		try
		{
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encInfo);
			fail("a chunk left in plain text was handed on as encrypted");
		}
		catch (RuntimeException expected)
		{
		}
	}
}
