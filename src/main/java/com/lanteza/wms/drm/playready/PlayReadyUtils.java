/*
 * Helpers that turn PlayReady settings into data: algorithmIdToString maps an algorithm ID to
 * header text, parseKeyFile reads a key file into a PlayReadyKeyInfo, and encryptAudio and
 * encryptVideo encrypt one packet through a PlayReadyEncryptor. Each encrypt method wraps its work
 * in one startEncrypt and stopEncrypt pair. It stores the IV from startEncrypt in the returned
 * PlayReadyEncryptionResult, whose fragment list holds the output pieces in order.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
	public static String algorithmIdToString(int algorithm)
	{
		// CBC and CTR get their own text; NONE and any unknown ID return the default set here.
		String algStr = Base64.valueOf("",790/146);
		switch(algorithm)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				algStr = Base64.valueOf("",335/72);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				algStr = Base64.valueOf("",-43-13);
				break;
		}
		return algStr;
	}

	public static PlayReadyKeyInfo parseKeyFile(File keyFile, String keyParamPrefix)
	{
		PlayReadyKeyInfo pkInfo = new PlayReadyKeyInfo();
		
		// Each entry is looked up as keyParamPrefix plus a fixed name; a missing entry, or one
		// that keyFileStrToBytes cannot convert, leaves the PlayReadyKeyInfo default.
		Map keyFileProps = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
		String keyIdStr = (String)keyFileProps.get(keyParamPrefix+FileChunk.copyValueOf(-19-22, ""));
		if (keyIdStr != null)
		{
			// Unlike the content key, checksum and seed, the key ID text gets a fixed prefix
			// before conversion.
			String keyIdBytesStr = FileChunk.copyValueOf(12+31, "")+keyIdStr.replace("", "");
	    	byte[] keyIdBytes = HTTPStreamerUtils.keyFileStrToBytes(keyIdBytesStr);
	    	if (keyIdBytes != null)
	    		pkInfo.setKeyId(keyIdBytes);
		}
		
		String licenseURLStr = (String)keyFileProps.get(keyParamPrefix+FileChunk.copyValueOf(3*39, ""));
		if (licenseURLStr != null)
			pkInfo.setLicenseURL(licenseURLStr);
		
		String contentKeyStr = (String)keyFileProps.get(keyParamPrefix+FileChunk.copyValueOf(18+4, ""));
		if (contentKeyStr != null)
		{
	    	byte[] contentKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(contentKeyStr);
	    	if (contentKeyBytes != null)
	    		pkInfo.setContentKey(contentKeyBytes);
		}

		String checksumKeyStr = (String)keyFileProps.get(keyParamPrefix+FileChunk.copyValueOf(1146/175, ""));
		if (checksumKeyStr != null)
		{
	    	byte[] checksumKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(checksumKeyStr);
	    	if (checksumKeyBytes != null)
	    		pkInfo.setChecksum(checksumKeyBytes);
		}
		
		String seedStr = (String)keyFileProps.get(keyParamPrefix+Base64.valueOf("",37*49));
		if (seedStr != null)
		{
	    	byte[] seedBytes = HTTPStreamerUtils.keyFileStrToBytes(seedStr);
	    	if (seedBytes != null)
	    		pkInfo.setSeed(seedBytes);
		}
		
		String algorithmIdStr = (String)keyFileProps.get(keyParamPrefix+FileChunk.copyValueOf(316/73, ""));
		if (algorithmIdStr != null)
		{
			// Matching is a case-insensitive substring test and CBC is checked first, so a value
			// matching both picks CBC; no match keeps the CTR default.
			if (algorithmIdStr.toLowerCase().indexOf(FileChunk.copyValueOf(19-(-49), ""))>=0)
				pkInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);	
			else if (algorithmIdStr.toLowerCase().indexOf(FileChunk.copyValueOf(598/175, ""))>=0)
				pkInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);	
		}
		
		return pkInfo;
	}

	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] curPacket, int offset, int size)
	{
		PlayReadyEncryptionResult encryptionResult = new PlayReadyEncryptionResult();
		
		byte[] encryptIV = encryptor.startEncrypt();
		encryptionResult.setIv(encryptIV);
		
		// The whole range is encrypted as one chunk; if encryptChunk returns null, the result has
		// an IV but no fragments.
		byte[] encryptedBytes = encryptor.encryptChunk(curPacket, offset, size);
		
		if (encryptedBytes != null)
		{
			encryptionResult.getFragments().addPacketFragment(new RTPPacketFragment(encryptedBytes, 0, encryptedBytes.length));
		}

		encryptor.stopEncrypt();
		
		return encryptionResult;
	}
	
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] curPacket, int offset, int size, int nalUnitLenBytes)
	{		
		PlayReadyEncryptionResult encryptionResult = new PlayReadyEncryptionResult();
		
		byte[] encryptIV = encryptor.startEncrypt();
		encryptionResult.setIv(encryptIV);
		
		
		// go through each 4-byte length prefixed NAL unit and encrypt its payload
		int packetLen = size;
		// Position of the next length prefix, relative to offset.
		int chunkUsed = 0;
	       
		RTPPacketFragmentList fragmentList = encryptionResult.getFragments();
		
		boolean blockAligned = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		while(chunkUsed+4 <= packetLen)
		{
			int nalLen = BufferUtils.byteArrayToInt(curPacket, offset+chunkUsed, 4);
			// A zero or negative length, or a unit running past the packet, ends the walk, and
			// bytes from there on are left out of the result.
			if (nalLen <= 0 || chunkUsed+4+nalLen > packetLen)
				break;
			
			// The first nalUnitLenBytes bytes of each unit, counting its 4-byte length, stay
			// clear, capped at the unit's full size.
			int nalUnitHeaderBytes = nalUnitLenBytes;
			if (nalUnitHeaderBytes > nalLen+4)
				nalUnitHeaderBytes = nalLen+4;
			int encryptLen = nalLen+4-nalUnitHeaderBytes;
			int padLen = 0;

			if (blockAligned)
			{
				// Moves the remainder into the clear part. Example: nalLen 100 and nalUnitLenBytes
				// 5 give 99 bytes to encrypt; with block size 16, padLen is 3, so 8 bytes stay
				// clear and 96 are encrypted.
				padLen = encryptLen%blockSize;
			}
			
			nalUnitHeaderBytes += padLen;
			encryptLen -= padLen;
			
			// clear bytes are referenced directly from the original packet
			fragmentList.addPacketFragment(new RTPPacketFragment(curPacket, offset+chunkUsed, nalUnitHeaderBytes));

			// encrypt the remainder of the NAL unit
			if (encryptLen > 0)
			{
				byte[] encryptedBytes = encryptor.encryptChunk(curPacket, offset+chunkUsed+nalUnitHeaderBytes, encryptLen);
				if (encryptedBytes != null)
				{
					fragmentList.addPacketFragment(new RTPPacketFragment(encryptedBytes, 0, encryptedBytes.length));
				}
			}
			
			// Records this unit's clear and encrypted byte counts, matching the order of its
			// fragments.
			encryptionResult.addSegment(nalUnitHeaderBytes, encryptLen);

			chunkUsed += 4+nalLen;
			
			if (chunkUsed >= packetLen)
				break;

		}
	
		encryptor.stopEncrypt();
		
		return encryptionResult;
	}	

}
