/*
 * Keeps one shared SecureRandom behind a synchronized method.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;

/**
 * Hands out random non zero 32 bit synchronization source identifiers (RFC 3550 section 8).
 */
public class RTPSSRCGeneratorSingleton
{
	private static RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		// The mask reads the signed int as unsigned, so -1 becomes 4294967295; a draw of 0 is
		// rejected and drawn again.
		while (ssrc == 0)
			ssrc = random.nextInt() & 0xffffffffL;
		return ssrc;
	}
}
