/*
 * Holds the settings for one PlayReady content key (key ID, seed, content key, checksum, license
 * URL, algorithm ID and IV length), filled through setters, for example by
 * PlayReadyUtils.parseKeyFile. getWRMHeaderStr builds a text header from these fields.
 * getProtectionHeaderBytes encodes that header and wraps it in a binary record with a size field,
 * fixed type bytes and a trailer. isComplete tells whether the fields the header carries are set.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlayReadyKeyInfo
{
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	
	/**
	 * NONE makes isComplete false; CTR and CBC each get their own text in
	 * PlayReadyUtils.algorithmIdToString, and other values get that method's default.
	 */
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
	
	int algorithmId = ALGORITHMID_CTR;
	byte[] keyId = null;
	byte[] seed = null;
	byte[] contentKey = null;
	byte[] checksum = null;
	
	String licenseURL = null;
	private int ivLen = 16;

	public PlayReadyKeyInfo()
	{
	}
	
	@Override
	public String toString()
	{
    	// Dumps every field with fixed labels: key ID, content key and checksum as hex, with the
    	// last two also in Base64, then license URL, algorithm ID and seed; a null content key,
    	// checksum or seed prints a fixed placeholder.
    	StringBuffer buffer = new StringBuffer();
    	buffer.append(FileChunk.copyValueOf(5 - -63, ""));
    	buffer.append(FileChunk.copyValueOf(25 - -31, "")+getKeyIdAsString()+FileChunk.copyValueOf(451/94, ""));
    	
    	buffer.append(FileChunk.copyValueOf(9*13, "")+(contentKey == null ? FileChunk.copyValueOf(37+117, "") : BufferUtils.encodeHexString(contentKey))+Base64.valueOf("",67-40));
    	buffer.append(FileChunk.copyValueOf(39+51, "")+(contentKey == null ? FileChunk.copyValueOf(21*27, "") : Base64.encodeBytes(contentKey))+Base64.valueOf("",37-7));
    	
    	buffer.append(FileChunk.copyValueOf(40+14, "")+(checksum == null ? Base64.valueOf("",3+119) : BufferUtils.encodeHexString(checksum))+Base64.valueOf("",230/74));
    	buffer.append(Base64.valueOf("",46+77)+(checksum == null ? FileChunk.copyValueOf(1068/212, "") : Base64.encodeBytes(checksum))+FileChunk.copyValueOf(29*35, ""));
    	buffer.append(FileChunk.copyValueOf(37*41, "")+licenseURL+Base64.valueOf("",987/148));
    	buffer.append(Base64.valueOf("",-23 - -27)+algorithmId+FileChunk.copyValueOf(39*17, ""));
    	
    	buffer.append(Base64.valueOf("",-55 - -48)+(seed == null ? FileChunk.copyValueOf(22+120, "") : BufferUtils.encodeHexString(seed))+"");
    	buffer.append("");
    	return buffer.toString();
	}
	
	public boolean isComplete()
	{
		// A key ID is not required, since getWRMHeaderStr falls back to a length of 16 and empty
		// key data when it is null.
		return (contentKey != null && algorithmId != PlayReadyKeyInfo.ALGORITHMID_NONE && (checksum != null && licenseURL != null));
	}
	
	public String getKeyIdAsString()
	{
		// A null key ID yields an empty string; a 16-byte ID (32 hex digits) is regrouped into
		// runs of 8, 4, 4, 4 and 12 characters, and other lengths come back as plain uppercase
		// hex.
		String keyIdStr = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (keyIdStr.length() == 32)
			keyIdStr = keyIdStr.substring(0,8)+""+keyIdStr.substring(8, 12)+""+keyIdStr.substring(12,16)+""+keyIdStr.substring(16,20)+""+keyIdStr.substring(20);
		return keyIdStr;
	}	
	
	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	
	public String getWRMHeaderStr()
	{
    	String checksumStr = (checksum == null ? "" : Base64.encodeBytes(checksum));
    	String urlStr = (licenseURL == null ? "" : licenseURL);
    	int keyIdLen = keyId == null ? 16 : keyId.length;
    	String dataStr = ""; 
    	
    	if (keyId != null)
    	{
    		byte[] reversed = new byte[keyId.length];
    		System.arraycopy(keyId, 0, reversed, 0, keyId.length);
    		
    		// For a 16-byte ID the first four bytes are reversed and the next two pairs swapped,
    		// so 00 11 22 33 44 55 66 77 becomes 33 22 11 00 55 44 77 66, while the last eight
    		// bytes stay as they are; IDs of other lengths are encoded unchanged.
    		if (keyId.length == 16)
    		{
	    		reversed[0] = keyId[3];
	    		reversed[1] = keyId[2];
	    		reversed[2] = keyId[1];
	    		reversed[3] = keyId[0];
	    		
	    		reversed[4] = keyId[5];
	    		reversed[5] = keyId[4];
	    		reversed[6] = keyId[7];
	    		reversed[7] = keyId[6];
    		}

    		dataStr = Base64.encodeBytes(reversed);
    	}
    	
		return Base64.valueOf("",1048/167)+keyIdLen+Base64.valueOf("",9*63)+PlayReadyUtils.algorithmIdToString(algorithmId)+FileChunk.copyValueOf(63 - -12, "")+dataStr+Base64.valueOf("",-4-8)+checksumStr+Base64.valueOf("",116-59)+urlStr+FileChunk.copyValueOf(110-22, "");
	}
	
	public byte[] getProtectionHeaderBytes()
	{
		byte[] pro = null;
		try
		{
			byte[] wrmBytes = getWRMHeaderStr().getBytes(FileChunk.copyValueOf(19*21, ""));
			// The payload is the encoded header minus its first two bytes; its length goes into a
			// 2-byte field at offset 8, after the 4-byte total size and the fixed bytes 2, 0, 1,
			// 0.
			int proSize = wrmBytes.length-2;
			pro = new byte[10254+proSize];
			int bp = 0;
			BufferUtils.intToByteArray(10254+proSize, pro, bp, 4, true);
			bp+=4;
			pro[bp++] = 2;
			pro[bp++] = 0;
			pro[bp++] = 1;
			pro[bp++] = 0;
			BufferUtils.intToByteArray(proSize, pro, bp, 2, true);
			bp+=2;
			
			// skip the two leading bytes and swap the bytes of each pair
			for(int i=0;i<proSize/2;i++)
			{
				// Example: encoded bytes a b c d e f give the payload d c f e; with an odd payload
				// length the last byte is not copied.
				pro[bp+(i<<1)+0] = wrmBytes[2+(i<<1)+1];
				pro[bp+(i<<1)+1] = wrmBytes[2+(i<<1)+0];
			}
			bp += proSize;
			pro[bp++] = 3;
			pro[bp++] = 0;
			pro[bp++] = 0;
			pro[bp++] = 40;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.valueOf("",19+74)+e.toString());
		}
		return pro;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	
}
