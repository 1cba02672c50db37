package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Encryption of a sample's bytes with the content key, in counter or block-chaining mode.
 */
public class PlayReadyEncryptorTest
{
	@Test
	public void dataTheCipherCannotEncryptIsNotHandedBackInTheClear()
	{
		byte[] data = new byte[40];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)i;

		// a content key of ten bytes fits no key size of the cipher
		for (int algorithmId : new int[] {PlayReadyKeyInfo.ALGORITHMID_CTR, PlayReadyKeyInfo.ALGORITHMID_CBC})
		{
			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
			keyInfo.setContentKey(new byte[10]);
			keyInfo.setAlgorithmId(algorithmId);
			PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
			encryptor.init(keyInfo);
			encryptor.startEncrypt();
			assertNull(encryptor.encryptChunk(data, 4, 32));
		}
	}
}
