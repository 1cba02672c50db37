/*
 * Keeps a 256-entry permutation and two indices as cipher state. setKey resets all three and mixes
 * in the key. Each encrypt call then continues the same keystream, so both ends must process bytes
 * in one order after one key.
 */
package com.lanteza.wms.request;

/**
 * The RC4 stream cipher; encrypt works in place and also decrypts.
 */
public class RC4 implements IRTMPEncrypt
{
	private int[] state = new int[256];
	private int x = 0;
	private int y = 0;

	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			state[i] = i;
		x = 0;
		y = 0;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// len must be positive, because a zero len makes i % len throw ArithmeticException; a
			// key shorter than 256 bytes is repeated cyclically.
			j = (j + state[i] + (key[offset + (i % len)] & 0xff)) & 0xff;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
	}

	public void encrypt(byte[] data, int offset, int len)
	{
		for (int i = offset; i < offset + len; i++)
		{
			x = (x + 1) & 0xff;
			y = (y + state[x]) & 0xff;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			data[i] = (byte) (data[i] ^ state[(state[x] + state[y]) & 0xff]);
		}
	}
}
