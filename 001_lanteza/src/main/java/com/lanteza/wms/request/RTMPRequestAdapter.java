package com.lanteza.wms.request;

import com.lanteza.util.Base64;

import java.math.BigInteger;

public class RTMPRequestAdapter
{
	/**
	 * Hands on a name of the hidden string table as it is; the table is not decoded.
	 */
	public static String fN(String name)
	{
		return name;
	}

	/**
	 * Opens a signature (Base64 text) with the public modulus given as bytes, exponent 65537, and
	 * returns the signed text. A signature that does not open with the modulus gives garbage text,
	 * so the checks that search it fail.
	 */
	public static String fS(byte[] modulus, String signature)
	{
		if (modulus == null || signature == null)
			return "";
		try
		{
			byte[] sig = Base64.decode(signature.trim());
			if (sig == null)
				return "";
			BigInteger m = new BigInteger(1, modulus);
			if (m.signum() <= 0)
				return "";
			byte[] plain = new BigInteger(1, sig).modPow(BigInteger.valueOf(65537), m).toByteArray();
			return new String(plain, "ISO-8859-1");
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
