/*
 * Loads a stored DVR chunk into a DvrChunk. The raw bytes are read through an IDvrChunkReader and
 * parsed into an atom tree. The header and codec UUID atoms under the root atom then fill the
 * chunk's timing, bitrate, encryption and codec fields. One retrieveChunk takes its reader class
 * from the stream store's properties, the other uses a reader the caller built; both go through
 * readChunkFile and the same parsing steps. A null result means no bytes were read, and a chunk
 * holding only bytes means the root atom was missing.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;
	
	/**
	 * Takes the reader class from a store property, falling back to a default class name. The
	 * reader is built with a null stream, so no I/O trackers are attached. Returns null when no
	 * reader can be built or any step throws.
	 */
	private static byte[] loadChunkBytes(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkMediaName)
	{
		byte[] bytes = null;
		try
		{
			String appInstanceStr = appInstance.getContextStr();
			
			String chunkReaderNameDef = FileChunk.copyValueOf(43 + 3, "");
			String chunkReaderPropName = FileChunk.copyValueOf(1398 / 225, "");
			String chunkReaderName = dvrStore.getProperties().getPropertyStr(chunkReaderPropName, chunkReaderNameDef);
			
			IDvrChunkReader reader = DvrChunkReaderFactory.createInstance(appInstance, null, chunkReaderName, dvrStore.getFileSystem(), chunkMediaName);
			if (reader == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 49 * 31), Base64.valueOf("", 45 * 51), appInstanceStr, chunkReaderName));
				return null;
			}
			
			bytes = readChunkFile(reader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 13 * 9), Base64.valueOf("", 49 * 41), chunkMediaName), e);
			e.printStackTrace();
			return null;
		}

		return bytes;
	}
	
	/**
	 * Opens the reader, reads its whole length in a single read call and closes it. The length is
	 * cast to int, so a chunk must fit one array, and a negative result makes the allocation
	 * throw. If read returns fewer bytes than the length, the method logs and returns null.
	 */
	public static byte[] readChunkFile(IDvrChunkReader chunkReader) throws IOException
	{
		byte[] bytes = null;
		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(-39 - -35, ""), Base64.valueOf("", -10 - -8)));
			return null;
		}
		
		String chunkMediaName = chunkReader.getMediaName();
		
		try
		{
			chunkReader.open();

			bytes = new byte[(int)chunkReader.length()];
			int read = chunkReader.read(bytes, 0, bytes.length);
			
			if (read != bytes.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(1122 / 209, ""), FileChunk.copyValueOf(103 + 121, ""), chunkMediaName, read, bytes.length));
				return null;
			}
			
			// A failed close is ignored, so bytes that were read in full are still returned.
			try
			{
				chunkReader.close();
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
			// After this the method still returns bytes: null if the failure came before
			// allocation, otherwise the array as filled up to the failure.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", -15 - 60), FileChunk.copyValueOf(475 / 97, ""), chunkMediaName), e);
			e.printStackTrace();
		}
		
		return bytes;
	}
	
	/**
	 * Returns null only when no bytes could be loaded; a parse error is logged and the chunk is
	 * returned with whatever fields were set before it.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkMediaName)
	{
		DvrChunk chunk = new DvrChunk();
		try
		{
			byte[] bytes = loadChunkBytes(dvrStore, appInstance, chunkMediaName);
			
			if (bytes == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 33 * 61), FileChunk.copyValueOf(1076 / 161, ""), chunkMediaName));
				return null;
			}
			
			chunk.setBytes(bytes);
			
			AtomBytesToTree atomParser = new AtomBytesToTree();
			// The root atom must sit at the top level of the tree; without it the chunk holds only
			// its bytes.
			IAtom root = atomParser.bytesToAtoms(bytes).getAtom(FileChunk.copyValueOf(39 * 17, ""));
			if (root == null)
			{
				return chunk;
			}
			
			// The header and codec atoms are found under the root by the GUID byte constants from
			// DvrChunkCreator; either may be absent, leaving its fields unset.
			IAtom headerDataParent = root.getAtom(FileChunk.copyValueOf(1347 / 254, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
			if (headerDataParent != null)
			{
				UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(headerDataParent);
				setChunkFieldsByHeaderData(chunk, headerData);
			}
			
			IAtom codecAtom = root.getAtom(Base64.valueOf("", 806 / 130), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
			if (codecAtom != null)
			{
				UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
				// Type 9 is cast and stored as video info and type 8 as audio info; any other type
				// leaves the chunk without codec info.
				if (codecInfoData.type == 9)
				{
					MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)codecInfoData.codecInfo;
					chunk.setMediaInfoVideo(codecInfo);
				}
				else if (codecInfoData.type == 8)
				{
					MediaCodecInfoAudio codecInfo = (MediaCodecInfoAudio)codecInfoData.codecInfo;
					chunk.setMediaInfoAudio(codecInfo);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 26 + 120), FileChunk.copyValueOf(96 + 101, ""), chunkMediaName), e);
			e.printStackTrace();
		}
		
		return chunk;
	}
	
	/**
	 * Copies seven header values onto the chunk unchanged; both retrieveChunk overloads use it.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData headerData)
	{
		chunk.setDvrStart(headerData.dvrStart);
		chunk.setRealStart(headerData.realStart);
		chunk.setPacketStart(headerData.packetStart);
		chunk.setPacketStart90(headerData.packetStart90);
		chunk.setDuration(headerData.duration);
		chunk.setBitrate(headerData.bitrate);
		chunk.setEncrypts(headerData.encrypts);
	}
	
	/**
	 * Takes the same steps as the store-based overload but reads through the given reader, which
	 * readChunkFile opens and closes; a null reader is logged and gives null.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader chunkReader)
	{
		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 107 / 31), Base64.valueOf("", 1271 / 222)));
			return null;
		}
		
		String chunkMediaName = chunkReader.getMediaName();
		
		DvrChunk chunk = new DvrChunk();
		try
		{
			byte[] bytes = readChunkFile(chunkReader);
			
			if (bytes == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 13 * 53), Base64.valueOf("", 33 + 38), chunkMediaName));
				return null;
			}
			
			chunk.setBytes(bytes);
			
			AtomBytesToTree atomParser = new AtomBytesToTree();
			IAtom root = atomParser.bytesToAtoms(bytes).getAtom(Base64.valueOf("", 84 + 24));
			if (root == null)
			{
				return chunk;
			}
			
			IAtom headerDataParent = root.getAtom(FileChunk.copyValueOf(105 + 93, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
			if (headerDataParent != null)
			{
				UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(headerDataParent);
				setChunkFieldsByHeaderData(chunk, headerData);
			}
			
			IAtom codecAtom = root.getAtom(FileChunk.copyValueOf(-57 - 57, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
			if (codecAtom != null)
			{
				UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
				if (codecInfoData.type == 9)
				{
					MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)codecInfoData.codecInfo;
					chunk.setMediaInfoVideo(codecInfo);
				}
				else if (codecInfoData.type == 8)
				{
					MediaCodecInfoAudio codecInfo = (MediaCodecInfoAudio)codecInfoData.codecInfo;
					chunk.setMediaInfoAudio(codecInfo);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 83 + 99), FileChunk.copyValueOf(114 + 1, ""), chunkMediaName), e);
			
			e.printStackTrace();
		}

		return chunk;
	}
}
