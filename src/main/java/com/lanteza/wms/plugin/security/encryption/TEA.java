/*
 * Deciphers hex text with a 16-byte key built from the text's UTF-8 bytes. The key is cut to 16
 * bytes or zero padded up to 16. Each 8-byte block is split into two ints, runs 32 inverse rounds
 * and is written back in place. Trailing zero bytes are then dropped before the result is read as
 * UTF-8.
 */
package com.lanteza.wms.plugin.security.encryption;

import com.lanteza.util.BufferUtils;

import java.nio.charset.StandardCharsets;

// Tiny Encryption Algorithm (32 rounds): the security token an origin hands its repeater edges is the hex text of
// the token's bytes, zero padded to whole 8-byte blocks and enciphered with the 16 bytes of the shared key.
public class TEA
{
	private static final int DELTA = 0x9E3779B9;

	public static String decrypt(String cipherHex, String key)
	{
		int[] k = new int[4];
		byte[] keyBytes = new byte[16];
		byte[] keySrc = key.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(keySrc, 0, keyBytes, 0, Math.min(keySrc.length, keyBytes.length));
		for (int i = 0; i < 4; i++)
			k[i] = BufferUtils.byteArrayToInt(keyBytes, i * 4, 4);

		byte[] data = BufferUtils.decodeHexString(cipherHex);
		// Returns null when the hex does not decode, decodes to no bytes, or is not whole 8-byte
		// blocks.
		if (data == null || data.length == 0 || data.length % 8 != 0)
			return null;

		for (int pos = 0; pos < data.length; pos += 8)
		{
			int v0 = BufferUtils.byteArrayToInt(data, pos, 4);
			int v1 = BufferUtils.byteArrayToInt(data, pos + 4, 4);
			// The sum starts where 32 encipher rounds end, with int overflow wrapping, and steps
			// back by DELTA each round.
			int sum = DELTA * 32;
			for (int round = 0; round < 32; round++)
			{
				// Each round undoes v1 before v0, the reverse of the order in which enciphering
				// changes them.
				v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
				v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				sum -= DELTA;
			}
			BufferUtils.intToByteArray(v0, data, pos, 4);
			BufferUtils.intToByteArray(v1, data, pos + 4, 4);
		}

		int len = data.length;
		// Strips every trailing zero byte, padding or not; for example, a 13-byte token padded to
		// 16 loses its 3 zeros.
		while (len > 0 && data[len - 1] == 0)
			len--;
		return new String(data, 0, len, StandardCharsets.UTF_8);
	}
}
