/*
 * Holds the two immutable constants of the Diffie-Hellman exchange used by the encrypted
 * handshake.
 */
package com.lanteza.wms.request;

import java.math.BigInteger;

/**
 * The Diffie-Hellman group of the encrypted RTMP handshake: the 1024-bit MODP group of RFC 2409
 * (second Oakley group) with generator 2.
 */
public class RequestConnectHandshake
{
	/**
	 * Parsed as an unsigned hexadecimal string, so the modulus is positive.
	 */
	public static final BigInteger pHandshake = new BigInteger(
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1" +
		"29024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
		"EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245" +
		"E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
		"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381" +
		"FFFFFFFFFFFFFFFF", 16);

	public static final BigInteger gHandshake = BigInteger.valueOf(2);
}
