/*
 * Produces hash strings for credential challenge responses from one shared MessageDigest. Each
 * generateAuth variant concatenates credentials and challenge fields in its own order, hashes
 * intermediate parts with generateHash, and hashes the combined string again. generateHash and
 * both generateHashBytes variants create the digest lazily under md5Lock and digest while still
 * holding that lock. Failures are logged and yield null.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	/**
	 * Created by whichever hash method runs first and shared by all of them. MessageDigest is not
	 * thread-safe, so every use happens inside md5Lock, and digest() resets the instance so no
	 * input carries over between calls.
	 */
	protected static MessageDigest md5Digest = null;
	protected static Object md5Lock = new Object();
	
	/**
	 * Passes no nc, so ha1 is always the plain hash of username and password, and the final hash
	 * omits cnonce, appName and nc.
	 */
	public static String generateAuth(String username, String password, String realm, String nonce, String uri, String qop)
	{
		return generateAuth(username, password, realm, nonce, uri, qop, null, null, null);
	}
	
	/**
	 * ha2 hashes realm, uri and nonce. ha1 hashes username and password, with an extra value
	 * appended when nc matches either of two strings, ignoring case. The final hash covers ha2,
	 * qop and, when nc is non-null, cnonce, appName and nc, followed by ha1.
	 */
	public static String generateAuth(String username, String password, String realm, String nonce, String uri, String qop, String nc, String cnonce, String appName)
	{
		String ha2 = generateHash(realm + "" + uri + "" + nonce);
		
		String ha1 = null;
		if (nc != null && (nc.equalsIgnoreCase(Base64.valueOf("", 1151 / 231)) 
				|| nc.equalsIgnoreCase(Base64.valueOf("", 9 * 37))))
		{
			ha1 = generateHash(username + "" + password + Base64.valueOf("", 44 + 65));
		}
		else 
		{
			ha1 = generateHash(username + "" + password);
		}

		String retVal = ha2 + "" + qop + "";
		if (nc != null)
		{
			retVal = retVal + cnonce + "" + appName + "" + nc + "";
		}
		
		return generateHash(retVal + ha1);
	}
	
	/**
	 * Same layout as the nine-argument generateAuth, but ha1 takes its extra value when nc matches
	 * either of a different pair of strings; a null nc always gives the plain hash.
	 */
	public static String generateAuthHTTP(String username, String password, String realm, String nonce, String uri, String qop, String nc, String cnonce, String appName)
	{
		String ha2 = generateHash(realm + "" + uri + "" + nonce);
		
		String ha1 = null;
		if (nc != null)
		{
			if (!nc.equalsIgnoreCase(FileChunk.copyValueOf(22 + 78, "")) 
					&& !nc.equalsIgnoreCase(Base64.valueOf("", 953 / 150)))
			{
				ha1 = generateHash(username + "" + password);
			}
			else 
			{
				ha1 = generateHash(username + "" + password + Base64.valueOf("", -42 - -5));
			}
		}
		else 
		{
			ha1 = generateHash(username + "" + password);
		}

		String retVal = ha2 + "" + qop + "";
		if (nc != null)
		{
			retVal = retVal + cnonce + "" + appName + "" + nc + "";
		}
		
		return generateHash(retVal + ha1);
	}

	/**
	 * ha1 hashes username and password; the final hash covers realm, uri and, when qop is
	 * non-null, nc, appName and qop, followed by ha1.
	 */
	public static String generateAuth(String username, String password, String realm, String nonce, String uri, String qop, String nc, String appName)
	{
		String ha1 = generateHash(username + "" + password);
		
		String h = realm + "" + uri + "";
		if (qop != null)
		{
			h = h + nc + "" + appName + "" + qop + "";
		}
		
		return generateHash(h + ha1);
	}
	
	/**
	 * One hash over password and nonce, then qop, nc and uri when uri is non-null, with username
	 * last; no part is hashed twice.
	 */
	public static String generateAuth(String username, String password, String realm, String nonce, String uri, String qop, String nc)
	{
		String h = password + "" + nonce + "";
		if (uri != null)
		{
			h = h + qop + "" + nc + "" + uri + "";
		}
		
		return generateHash(h + username);
	}
	
	/**
	 * Returns the raw digest bytes, or null after logging if the digest cannot be created or the
	 * call throws.
	 */
	public static byte[] generateHashBytes(byte[] bytes)
	{
		byte digest[] = null;
		
		try
		{
			synchronized(md5Lock)
			{
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.copyValueOf(15 * 49, ""));
				digest = md5Digest.digest(bytes);				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.copyValueOf(17 * 63, "")+e.toString());
		}
		
		return digest;
	}
	
	/**
	 * Converts the string with the platform default charset before digesting it. A null value
	 * throws inside the try block, is logged, and null is returned.
	 */
	public static byte[] generateHashBytes(String value)
	{
		byte digest[] = null;
		
		try
		{
			synchronized(md5Lock)
			{
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.copyValueOf(63 * 61, ""));
				digest = md5Digest.digest(value.getBytes());				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.copyValueOf(27 * 55, "")+e.toString());
		}
		
		return digest;
	}
	
	public static String generateHash(String value)
	{
		byte digest[] = null;
		
		try
		{
			synchronized(md5Lock)
			{
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.copyValueOf(-51 - -17, ""));
				// getBytes uses the platform default charset, so non-ASCII input can hash
				// differently on platforms with different defaults.
				digest = md5Digest.digest(value.getBytes());				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.copyValueOf(22 - 28, "")+e.toString());
		}

		// digest stays null when hashing failed, so null is returned instead of an encoded string.
		String retval = null;
		if (digest != null)
			retval = BufferUtils.encodeHexString(digest);
		
		return retval;
	}
}
