/*
 * Holds the settings for encrypting one stream: a key as a string and as raw bytes, the URL
 * players fetch the key from, a second key form called repeater bytes, an internal flag and a
 * lazily created property map. equals and clone work over those fields, and serialize writes three
 * of them into a flat byte record whose exact size getSerializeSize predicts. The two static
 * helpers turn the raw key into the repeater form and back. Each helper hashes a caller-supplied
 * string and uses the digest as a cipher key.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX = "";
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 bits / 8 = 16 bytes; the chunk encryptor also uses this as its IV length.
	 */
	public static final int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH / 8);

	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";

	private String encKey = null;
	private String encUrl = null;
	/**
	 * Raw key bytes; setEncKeyBytes keeps encKey in step with them as a hex string, but the
	 * constructors and setEncKey do not.
	 */
	private byte encKeyBytes[] = null;
	/**
	 * The repeater form of the key is compared by equals and copied by clone, but serialize never
	 * writes it and getSerializeSize never counts it.
	 */
	private byte encRepeaterBytes[] = null;
	private boolean internal = false;

	private WMSProperties properties = null;
	
	/**
	 * Creates the map on first call, so a caller that only reads still gets a non-null empty map.
	 */
	public WMSProperties getProperties()
	{
		  if (properties == null)
			  properties = new WMSProperties();
		  return properties;
	}
	
	public CupertinoEncInfo()
	{
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}
	
	/**
	 * Stores the arguments as given: the array is kept by reference and nothing checks that encKey
	 * matches encKeyBytes.
	 */
	public CupertinoEncInfo(String encKey, byte encKeyBytes[], String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	/**
	 * Compares every field except properties; arrays are compared by content, so two copies made
	 * by clone are equal.
	 */
	public boolean equals(Object object)
	{
		if (object == null || !(object instanceof CupertinoEncInfo))
			return false;
		CupertinoEncInfo encInfo = (CupertinoEncInfo)object;
		return Objects.equals(encKey, encInfo.encKey) && Objects.equals(encUrl, encInfo.encUrl) && internal == encInfo.internal && Arrays.equals(encKeyBytes, encInfo.encKeyBytes) && Arrays.equals(encRepeaterBytes, encInfo.encRepeaterBytes);
	}
	
	/**
	 * Copies both arrays into new arrays and the property entries into a new map, so changing the
	 * copy's arrays or map leaves this object untouched.
	 */
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		encInfo.encKey = encKey;
		encInfo.encUrl = encUrl;
		if (encKeyBytes != null)
		{
			encInfo.encKeyBytes = new byte[encKeyBytes.length];
			System.arraycopy(encKeyBytes, 0, encInfo.encKeyBytes, 0, encInfo.encKeyBytes.length);
		}
		if (encRepeaterBytes != null)
		{
			encInfo.encRepeaterBytes = new byte[encRepeaterBytes.length];
			System.arraycopy(encRepeaterBytes, 0, encInfo.encRepeaterBytes, 0, encInfo.encRepeaterBytes.length);
		}
		encInfo.internal = internal;
		
		if (properties != null)
		{
			encInfo.properties = new WMSProperties();
			encInfo.properties.putAll(properties);
		}
		
		return encInfo;
	}
	
	/**
	 * encKey is not checked; getEncInfo can build an instance with a key string but null bytes,
	 * which fails here.
	 */
	public boolean isValid()
	{
		return encKeyBytes != null && encUrl != null;
	}
	
	/**
	 * Builds a string from xorkey plus a fixed suffix, digests it and uses the digest as the key
	 * to encrypt encKeyBytes. Any exception is logged and null is returned, so callers must check
	 * for null. repeaterKeyToEncryptionKey follows the same steps in DECRYPT_MODE.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String xorkey)
	{
		byte[] repeaterKey = null;
		
		try
		{
			String tempStr = xorkey + "" + Base64.valueOf("", 1551 / 238);
			MessageDigest md5 = MessageDigest.getInstance(FileChunk.copyValueOf(1558 / 234, ""));
			byte[] digest = md5.digest(tempStr.getBytes());

			KeyGenerator keygen = KeyGenerator.getInstance(FileChunk.copyValueOf(98 - 25, ""));
			keygen.init(CupertinoEncInfo.ENCKEYBITLENGTH);
			
			SecretKeySpec keyspec = new SecretKeySpec(digest, FileChunk.copyValueOf(31 * 23, ""));
			Cipher cipher = Cipher.getInstance(Base64.valueOf("", 63 * 19));
			cipher.init(Cipher.ENCRYPT_MODE, keyspec);
			repeaterKey = cipher.doFinal(encKeyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.copyValueOf(856 / 165, "") + e.toString());
		}

		return repeaterKey;
	}	

	public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKey, String xorkey)
	{
		byte[] encKeyBytes = null;
		
		try
		{
			String tempStr = xorkey + "" + FileChunk.copyValueOf(1236 / 212, "");
			
			MessageDigest md5 = MessageDigest.getInstance(Base64.valueOf("", 920 / 204));
			byte[] digest = md5.digest(tempStr.getBytes());

			KeyGenerator keygen = KeyGenerator.getInstance(Base64.valueOf("", -15 - 32));
			keygen.init(CupertinoEncInfo.ENCKEYBITLENGTH);
			
			SecretKeySpec keyspec = new SecretKeySpec(digest, FileChunk.copyValueOf(49 * 43, ""));
			
			Cipher cipher = Cipher.getInstance(FileChunk.copyValueOf(11 * 41, ""));
			cipher.init(Cipher.DECRYPT_MODE, keyspec);
			encKeyBytes = cipher.doFinal(repeaterKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.copyValueOf(224 / 72, "") + e.toString());
		}
		
		return encKeyBytes;
	}	
	
	public String getEncKey()
	{
		return encKey;
	}
	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}
	public String getEncUrl()
	{
		return encUrl;
	}
	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}
	/**
	 * Also rewrites encKey as the hex form of the bytes, or null when the bytes are null.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			this.encKey = null;
	}
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}
	
	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
	
	@Override
	public int getEncryptionType()
	{
		return 1;
	}
	
	/**
	 * 8 = 2 header bytes + three 2-byte length fields. For example, a 32-character key string, a
	 * 20-character URL and 16 key bytes give 8 + 32 + 20 + 16 = 76.
	 */
	@Override
	public int getSerializeSize()
	{
		return 8 + StringUtils.length(encKey) + StringUtils.length(encUrl) + ArrayUtils.length(encKeyBytes);
	}

	@Override
	public byte[] serialize()
	{
		byte[] buffer = new byte[getSerializeSize()];
		serialize(buffer, 0);
		return buffer;
	}

	/**
	 * Writes two header bytes of 1, then encKey, encUrl and encKeyBytes, each as a 2-byte length
	 * followed by its bytes. A null field writes length 0 and no data. The buffer must have
	 * getSerializeSize() bytes free from offset. The return value is the offset just past the last
	 * byte written.
	 */
	@Override
	public int serialize(byte[] buffer, int offset)
	{
		buffer[offset++] = 1;
		buffer[offset++] = 1;

		int strLen = 0;

		strLen = StringUtils.length(encKey);
		BufferUtils.intToByteArray(strLen, buffer, offset, 2);
		offset += 2;
		if (encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, buffer, offset, strLen);
			offset += strLen;
		}

		strLen = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(strLen, buffer, offset, 2);
		offset += 2;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, buffer, offset, strLen);
			offset += strLen;
		}

		strLen = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(strLen, buffer, offset, 2);
		offset += 2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, buffer, offset, strLen);
			offset += strLen;
		}

		return offset;
	}

	public IDvrEncryptionInfo deepCopy()
	{
		return clone();
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.copyValueOf(53 * 63, ""), 
			encKey, encUrl, Arrays.toString(encRepeaterBytes), internal, properties);
	}
}
