/*
 * Encrypts one fragment with a single Cipher. The constructor sets the cipher up from the stream's
 * key and an IV built from the chunk index. encryptChunk is then fed the fragment's blocks in
 * order, with the last one marked. If setup fails, or after close, the cipher is null and every
 * call returns null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the blocks of one fragment with the key of the stream; the chunk index is the IV. The key
 * algorithm and cipher transform are hidden strings, as in CupertinoEncryptor.
 */
public class SanJoseEncryptor
{
	private Cipher cipher = null;

	public SanJoseEncryptor(SanJoseEncInfo encInfo, int chunkIndex)
	{
		try
		{
			SecretKeySpec keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), "");
			// The chunk index goes into bytes 8 to 15 of the 16-byte IV and bytes 0 to 7 stay
			// zero, so each chunk of a stream gets its own IV under the shared key.
			byte[] iv = new byte[16];
			BufferUtils.longToByteArray(chunkIndex, iv, 8, 8);
			cipher = Cipher.getInstance("");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
		}
		catch (Exception e)
		{
			cipher = null;
			WMSLoggerFactory.getLogger(SanJoseEncryptor.class).error("SanJoseEncryptor: " + e.toString());
		}
	}

	public void close()
	{
		cipher = null;
	}

	// encrypted bytes of the block; the last block of the fragment finishes the cipher (padding)
	public byte[] encryptChunk(byte[] buffer, int offset, int len, boolean lastBlock)
	{
		byte[] encBytes = null;
		if (cipher == null)
			return encBytes;
		try
		{
			// update can hold back the bytes of an unfinished cipher block and return fewer bytes,
			// or null; doFinal releases those bytes together with the padding. This is why blocks
			// must arrive in fragment order.
			if (lastBlock)
				encBytes = cipher.doFinal(buffer, offset, len);
			else
				encBytes = cipher.update(buffer, offset, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncryptor.class).error("SanJoseEncryptor.encryptChunk: " + e.toString());
		}
		return encBytes;
	}
}
