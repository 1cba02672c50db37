/*
 * Compares the project's RC4 with the JDK's ARCFOUR on the same 16-byte key, taken from offset 8
 * of a longer array. It then checks that a second RC4 set up with that key turns the result back
 * into the plain text.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class RC4Test
{
	// the RTMPE stream cipher: the key stream goes on across calls (as it does across reads of a session),
	// matches the JDK's ARCFOUR and undoes itself with the same key
	@Test
	public void keyStreamAcrossCallsMatchesArcfour() throws Exception
	{
		// Forty bytes of patterned key material, of which only bytes 8 to 23 are used as the key.
		byte[] key = new byte[40];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte) (i * 13 + 5);
		byte[] plain = RequestProcessDataTest.bytes(1000, 3);
		Cipher arcfour = Cipher.getInstance("ARCFOUR");
		arcfour.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 8, 16, "ARCFOUR"));
		byte[] expected = arcfour.doFinal(plain);

		RC4 rc4 = new RC4();
		rc4.setKey(key, 8, 16);
		byte[] data = plain.clone();
		// Split into 300, 1 and 699 bytes, the data must come out the same as one pass over 1000
		// bytes, which holds only if the cipher state carries over between calls.
		rc4.encrypt(data, 0, 300);
		rc4.encrypt(data, 300, 1);
		rc4.encrypt(data, 301, 699);
		assertArrayEquals(expected, data);

		RC4 back = new RC4();
		back.setKey(key, 8, 16);
		// A fresh state with the same key produces the same key stream, and XORing it in again
		// restores the plain text.
		back.encrypt(data, 0, data.length);
		assertArrayEquals(plain, data);
	}
}
