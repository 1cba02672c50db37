/*
 * Decodes single atom payloads into small value objects by reading fields at fixed offsets with
 * BufferUtils. The UUID parsers skip 20 leading bytes (16 plus 4) before their fields, and the
 * other parsers skip 4. Only the codec, metadata and DVR parsers check for a null atom or null
 * data; the other parsers assume the payload is long enough.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class AtomDetailParser
{
	
	/**
	 * Reads the start time at offset 20 and the duration at offset 28, 8 bytes each, so the
	 * payload needs 36 bytes.
	 */
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		int pos = 16+4;
		
		byte[] data = atom.getData();
		
		long startTime = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		
		long duration = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		
		return new UUIDDurationData(duration, startTime);
	}
	
	/**
	 * A 1-byte record count at offset 20 is followed by 16-byte records of start time and
	 * duration, so a count of 2 needs 21 + 32 = 53 bytes.
	 */
	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		int pos = 16+4;
		
		byte[] data = atom.getData();
		
		int recordCount = BufferUtils.byteArrayToInt(data, pos, 1);
		pos += 1;
		
		long[] startTimes = new long[recordCount];
		long[] durations = new long[recordCount];
		
		for(int i=0;i<recordCount;i++)
		{
			startTimes[i] = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;

			durations[i] = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		
		return new UUIDReadAheadData(startTimes, durations);
	}
	
	/**
	 * Copies everything after the first 4 payload bytes; a 10-byte payload yields 6 bytes.
	 */
	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] atomData = atom.getData();
		int len = atomData.length-4;
		
		byte[] data = new byte[len];
		System.arraycopy(atomData, 4, data, 0, len);
		
		return new SdtpData(data);
	}
	
	public static TrunData parseTrunAtom(IAtom atom)
	{
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		int pos = 0;
		
		pos += 4;
		
		byte[] data = atom.getData();
		
		int entries = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		
		// The entry count sits at offset 4, and 12-byte records start at offset 8. The loop also
		// stops once a whole record no longer fits: a 30-byte payload that claims 5 entries yields
		// 1 record, because the second would end at 32.
		for(int i=0;i<entries && pos + 12 <= data.length;i++)
		{
			int duration = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			int size = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			int ctts = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			
			records.add(new TrunDataRecord(duration, size, ctts));
		}

		return new TrunData(records);
	}

	/**
	 * Reads the 4-byte sequence number at offset 4.
	 */
	public static MfhdData parseMfrdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = 0;
		
		pos += 4;
		
		int sequence = BufferUtils.byteArrayToInt(data, pos, 4);
		
		return new MfhdData(sequence);
	}

	/**
	 * Reads the 4-byte track id at offset 4.
	 */
	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = 0;
		
		pos += 4;
		
		int trackId = BufferUtils.byteArrayToInt(data, pos, 4);
		
		return new TfhdData(trackId);
	}

	/**
	 * The 2-byte media type sits at 20, the 4-byte codec at 22, the 2-byte info length at 26, and
	 * the info bytes start at 28.
	 */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		UUIDCodecInfoData ret = null;

		int pos = 0;

		if (atom != null)
		{
			byte[] data = atom.getData();
			if (data == null)
				return null;
			
			pos += 16+4;

			int mediaType = BufferUtils.byteArrayToInt(data, pos, 2);
			pos += 2;
			
			int codec = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;

			int infoLen = BufferUtils.byteArrayToInt(data, pos, 2);
			pos += 2;

			IMediaCodecInfo info = null;
			
			// Codec info stays null when its length is 0, when it runs past the payload, or when
			// the media type is neither value below.
			if (infoLen > 0 && infoLen <= data.length - pos)
			{
				// 8 = audio, 9 = video
				if (mediaType == 8)
				{
					info = new MediaCodecInfoAudio();
					info.deserialize(data, pos, infoLen);
				}
				else if (mediaType == 9)
				{
					info = new MediaCodecInfoVideo();
					info.deserialize(data, pos, infoLen);
				}
				
				pos += infoLen;
			}

			ret = new UUIDCodecInfoData(mediaType, codec, info);
		}

		return ret;
	}
	
	/**
	 * A 4-byte length at offset 20 is followed by that many bytes. A negative or overlong length
	 * gives null, and 0 gives an empty array.
	 */
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		UUIDMetadataData ret = null;

		int pos = 0;

		if (atom != null)
		{
			byte[] data = atom.getData();
			if (data == null)
				return null;

			pos += 16+4;

			int dataLen = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			
			if (dataLen < 0 || dataLen > data.length - pos)
				return null;
			
			byte[] metaData = new byte[dataLen];
			if (dataLen > 0)
			{
				System.arraycopy(data, pos, metaData, 0, dataLen);
			}

			ret = new UUIDMetadataData(metaData);
		}

		return ret;
	}

	/**
	 * The version byte sits at 16, four 8-byte values at 20, 28, 36 and 44, the duration at 52 and
	 * the bitrate at 56.
	 */
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		UUIDDvrHeaderData ret = null;

		int pos = 0;

		if (atom != null)
		{
			byte[] data = atom.getData();
			if (data == null)
				return null;

			pos += 16;

			byte version = data[pos];
			pos += 4;

			long dvrStart = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
			
			long realStart = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;

			long packetStart = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;

			long packetStart90 = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
			
			int duration = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			int bitrate = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			
			// At version 1 or lower this holder stays as constructed. Above that, a 4-byte length
			// at 60 and that many bytes from 64 are deserialized into it; the bytes are skipped if
			// the length is 0 or too large.
			DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
			if (version > 1)
			{
				int encrLen = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;

				if (encrLen > 0 && encrLen <= data.length - pos)
				{
					byte[] tempData = new byte[encrLen];
					System.arraycopy(data, pos, tempData, 0, encrLen);
					pos += encrLen;
					
					encrypts.deserialize(tempData);
				}
			}

			ret =  new UUIDDvrHeaderData(dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
		}

		return ret;
	}

	
}
