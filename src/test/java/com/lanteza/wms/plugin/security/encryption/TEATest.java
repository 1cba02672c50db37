/*
 * Checks TEA.decrypt against a TEA encipher written independently in the test. An enciphered token
 * must come back unchanged from decrypt, and cipher text that is not made of whole 8-byte blocks
 * must give null.
 */
package com.lanteza.wms.plugin.security.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

// A repeater edge decrypts the security token its origin sends, enciphered with the shared key.
public class TEATest
{
	// standard TEA (32 rounds, big-endian words) over zero padded 8-byte blocks, as hex text
	static String encipher(String token, String key)
	{
		// The key's bytes are cut or zero padded to 16 and read as four big-endian ints; "short"
		// becomes its 5 bytes followed by 11 zeros.
		byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
		ByteBuffer k = ByteBuffer.wrap(keyBytes);
		int k0 = k.getInt(), k1 = k.getInt(), k2 = k.getInt(), k3 = k.getInt();
		byte[] plain = token.getBytes(StandardCharsets.UTF_8);
		// The length is rounded up to a multiple of 8 with zeros, so a 23-byte token becomes 24
		// bytes, which is three blocks.
		ByteBuffer data = ByteBuffer.wrap(Arrays.copyOf(plain, (plain.length + 7) / 8 * 8));
		StringBuilder hex = new StringBuilder();
		while (data.hasRemaining())
		{
			int v0 = data.getInt(), v1 = data.getInt(), sum = 0;
			for (int i = 0; i < 32; i++)
			{
				// Java int arithmetic wraps, which gives the 32-bit sums the cipher relies on, and
				// >>> keeps the right shift unsigned.
				sum += 0x9E3779B9;
				v0 += ((v1 << 4) + k0) ^ (v1 + sum) ^ ((v1 >>> 5) + k1);
				v1 += ((v0 << 4) + k2) ^ (v0 + sum) ^ ((v0 >>> 5) + k3);
			}
			// Each block becomes 16 lower-case hex digits, 8 for each word.
			hex.append(String.format("%08x%08x", v0, v1));
		}
		return hex.toString();
	}

	@Test
	public void securityTokenIsDecryptedWithTheSharedKey()
	{
		String token = "origin-token:2026/12/14";
		assertEquals(token, TEA.decrypt(encipher(token, "0123456789abcdef"), "0123456789abcdef"));
		// Upper-case hex must decrypt to the same token.
		assertEquals(token, TEA.decrypt(encipher(token, "short").toUpperCase(), "short"));
	}

	@Test
	public void cipherTextOfNoWholeBlockIsRefused()
	{
		String cipher = encipher("12345678", "0123456789abcdef");
		// 14 hex digits make 7 bytes, one short of a block, and the empty string holds no block at
		// all.
		assertNull(TEA.decrypt(cipher.substring(0, 14), "0123456789abcdef"));
		assertNull(TEA.decrypt("", "0123456789abcdef"));
	}
}
