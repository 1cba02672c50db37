package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Converts packet holders into DVR chunks made of a fragment header followed by the media data.
 */
public class DvrPacketConverter implements IDvrPacketConverter {

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrPacketConverter#createDvrAudioChunk(long, int, com.lanteza.wms.dvr.DvrPacketHolder)
	 */
	public DvrChunk createDvrAudioChunk(long timecode, int duration, DvrPacketHolder holder) {
		
		// define dvr content chunk
		DvrChunk chunk = new DvrChunk();		
		
		// get list of media packets
		List<DvrMediaPacket> mediaPackets = toMediaPackets(holder);		
		
		long packetTimecode = holder.getPacketTimecode();
		long packetTimecode90 = holder.getPacketTimecode90();
		long realTimecode = holder.getRealTimecode();
		
		// set properties - old-style
		chunk.setDvrStart(timecode);
		chunk.setDuration(duration);
		chunk.setRealStart(realTimecode);
		chunk.setPacketStart(packetTimecode);
		chunk.setPacketStart90(packetTimecode90);
		chunk.setMediaInfoAudio((MediaCodecInfoAudio)holder.getCodecInfo());
		
		// try to compute bitrate
		int bitrate = computeBitrate(duration, mediaPackets);		
		chunk.setBitrate(bitrate);
		
		// encryption support
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
		
		DvrEncryptionInfoHolder encryptsParam = holder.getEncryptions();
		if (encryptsParam != null && !CollectionUtils.isEmpty(encryptsParam.getEncrypts()))
		{
			for (IDvrEncryptionInfo encrypt : (List<IDvrEncryptionInfo>)(List)encryptsParam.getEncrypts())
			{
				encrypts.addEncryption(encrypt);
			}
		}
		
		chunk.setEncrypts(encrypts);
		
		// set the bytes		
		DvrChunkHeader fragmentHeader = createFragmentHeader(timecode, duration, bitrate, holder);		
		byte[] chunkBuffer = assembleChunkBytes(mediaPackets, fragmentHeader);
		
		// set bytes
		chunk.setBytes(chunkBuffer);
		
		// all done
		return chunk;
	}
	
	/**
	 * Assemble bytes to buffer to output to store
	 */
	private final byte[] assembleChunkBytes(List<DvrMediaPacket> mediaPackets, DvrChunkHeader header)
	{		
		// fragment list collecting the header and the media data
		RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();
		
		// write all the headers in
		fragmentList.addPacketFragment(header.getHeaderData());
		
		// and add in the media data
		for (DvrMediaPacket mediaPacket : mediaPackets)
		{
			SmoothStreamingMediaPacket smoothMediaPacket = mediaPacket.getSmoothMediaPacket();
			List<RTPPacketFragment> fragmentDataList = smoothMediaPacket.getFragmentList().getFragments();
			Iterator<RTPPacketFragment> itFragment = fragmentDataList.iterator();
			RTPPacketFragment fragmentData = null;
			while(itFragment.hasNext())
			{
				fragmentData = itFragment.next();
				fragmentList.addPacketFragment(fragmentData);
			}
		}
		
		// translate the instance to a single array of bytes from which the chunk will be composed
		byte[] buffer = fragmentList.toByteArray();
		
		// that's it!
		return buffer;
	}	
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrPacketConverter#createDvrVideoChunk(long, int, com.lanteza.wms.dvr.DvrPacketHolder)
	 */
	public DvrChunk createDvrVideoChunk(long timecode, int duration, DvrPacketHolder holder) {

		// get list of media packets
		List<DvrMediaPacket> mediaPackets = toMediaPackets(holder);	
		
		// define dvr content chunk
		DvrChunk chunk = new DvrChunk();	
		
		long packetTimecode = holder.getPacketTimecode();
		long packetTimecode90 = holder.getPacketTimecode90();
		long realTimecode = holder.getRealTimecode();
		
		// set properties - old-style
		chunk.setDvrStart(timecode);
		chunk.setDuration(duration);
		chunk.setRealStart(realTimecode);
		chunk.setPacketStart(packetTimecode);
		chunk.setPacketStart90(packetTimecode90);
		chunk.setMediaInfoVideo((MediaCodecInfoVideo)holder.getCodecInfo());
		
		// try to compute bitrate
		int bitrate = computeBitrate(duration, mediaPackets);		
		chunk.setBitrate(bitrate);
		
		// encryption support
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
		
		DvrEncryptionInfoHolder encryptsParam = holder.getEncryptions();
		if (encryptsParam != null && !CollectionUtils.isEmpty(encryptsParam.getEncrypts()))
		{
			for (IDvrEncryptionInfo encrypt : (List<IDvrEncryptionInfo>)(List)encryptsParam.getEncrypts())
			{
				encrypts.addEncryption(encrypt);
			}
		}
		
		chunk.setEncrypts(encrypts);
		
		// set the bytes		
		DvrChunkHeader fragmentHeader = createFragmentHeader(timecode, duration, bitrate, holder);		
		byte[] chunkBuffer = assembleChunkBytes(mediaPackets, fragmentHeader);
		
		// set bytes
		chunk.setBytes(chunkBuffer);		
		
		// all done
		return chunk;		
	}
	
	private final DvrChunkHeader createFragmentHeader(long timecode, int duration, int bitrate, DvrPacketHolder holder)
	{
		DvrChunkHeader header = null;
		
		try
		{		
			// convert incoming amf packet to smooth for conversion generator
			List<DvrMediaPacket> mediaPackets = toMediaPackets(holder);
			
			// convert to smooth packets
			List<SmoothStreamingMediaPacket> smoothPackets = new ArrayList<SmoothStreamingMediaPacket>(mediaPackets.size());
			for (DvrMediaPacket mediaPacket : mediaPackets)
			{
				smoothPackets.add(mediaPacket.getSmoothMediaPacket());
			}
			
			// context for the writer
			SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
			
			// writer data
			SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
			
			// set appropriate values
			media.packets = smoothPackets;
			media.lastTimecode = smoothPackets.get(0).getTimecode() + duration * 10000;
			media.timescale = 1;  // timecodes are already scaled from millis by 10000
			media.startTimecode = timecode * 10000;
			media.duration = duration * 10000;
			
			// codec setup
			IMediaCodecInfo mediaCodecInfo = holder.getCodecInfo();
			
			// get the actual size of the fragment and created media
			int fragmentSize = DvrChunkCreator.getFragmentSize(media, holder, false);
			int mediaSize = DvrChunkCreator.getMediaSize(media);
			
			byte[] converterBytesBuffer = new byte[fragmentSize];
			
			int fragmentStart = 0;
			
	        fragmentStart = DvrChunkCreator.writeStartMOOF(converterBytesBuffer, fragmentStart, context);
	        
	        int codec = holder.getCodec();
	        
	        fragmentStart = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(converterBytesBuffer, fragmentStart, context, holder, timecode, duration, bitrate);
	        fragmentStart = DvrChunkCreator.writeAtomUUIDCodecInfo(converterBytesBuffer, fragmentStart, context, mediaCodecInfo, holder.getType(), codec);
	        fragmentStart = DvrChunkCreator.writeAtomMFHD(converterBytesBuffer, fragmentStart, context, media);
	        fragmentStart = DvrChunkCreator.writeStartTRAF(converterBytesBuffer, fragmentStart, context);
	        fragmentStart = DvrChunkCreator.writeAtomTFHD(converterBytesBuffer, fragmentStart, context, media);
	        fragmentStart = DvrChunkCreator.writeAtomTRUN(converterBytesBuffer, fragmentStart, context, media);
	        fragmentStart = DvrChunkCreator.writeAtomSDTP(converterBytesBuffer, fragmentStart, context, media);
	        fragmentStart = DvrChunkCreator.writeAtomUUID(converterBytesBuffer, fragmentStart, context, media);
	        
	        fragmentStart = DvrChunkCreator.writeStopTRAF(converterBytesBuffer, fragmentStart, context);
	        fragmentStart = DvrChunkCreator.writeStopMOOF(converterBytesBuffer, fragmentStart, context);
	        fragmentStart = DvrChunkCreator.writeStartMDAT(converterBytesBuffer, fragmentStart, context);
	        
	        DvrChunkCreator.writeStopMDAT(converterBytesBuffer, fragmentStart, context, mediaSize);	
	        
	        header = new DvrChunkHeader();
	        header.setHeaderData(new RTPPacketFragment(converterBytesBuffer, 0, fragmentSize));	        

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.valueOf("", -7 - -33) + ex.toString());
			ex.printStackTrace();
		}
		
		return header;
	}
	
	private final DvrChunkHeader createMetadataHeader(long dvrTimecode, long packetTimecode, AMFPacket onMetadata)
	{
		DvrChunkHeader header = null;
		
		try
		{
			// context for the writer
			SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
			
			// get the actual size of the fragment and created media
			int fragmentSize = DvrOnMetadataChunkWriter.getFragmentSize(onMetadata);
			byte[] converterBytesBuffer = new byte[fragmentSize];
			int fragmentStart = 0;
			
			fragmentStart = DvrOnMetadataChunkWriter.writeStartMOOF(converterBytesBuffer, fragmentStart, context);			
			fragmentStart = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(converterBytesBuffer, fragmentStart, context, onMetadata);		
			fragmentStart = DvrOnMetadataChunkWriter.writeStopMOOF(converterBytesBuffer, fragmentStart, context);			
			
			header = new DvrChunkHeader();
			header.setHeaderData(new RTPPacketFragment(converterBytesBuffer, 0, fragmentSize));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.valueOf("", 41 * 5) + ex.toString());
			ex.printStackTrace();
		}	

		return header;
	}
	
	/**
	 * Converts the provided data holder into a list of media packets.
	 */
	private final List<DvrMediaPacket> toMediaPackets(DvrPacketHolder holder)
	{
		List<DvrMediaPacket> mediaPackets = new ArrayList<DvrMediaPacket>();
		
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			if (holders != null && !holders.isEmpty())
			{
				for (DvrPacketHolder groupMember : holders)
				{
					mediaPackets.add(toMediaPacket(groupMember));
				}
			}
		}
		else
		{
			mediaPackets.add(toMediaPacket(holder));
		}
		
		return mediaPackets;
		
	}
	
	/**
	 * Converts the packet stored in the provided holder object to a smooth media packet
	 * @param holder
	 * @return
	 */
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder holder)
	{	
		// destination smooth packet
		DvrMediaPacket mediaPacket = null;
		
		// groups are expanded by the caller
		if (!holder.isGroup())
		{
			// get individual packet
			SmoothStreamingMediaPacket smoothPacket = toSmoothPacket(holder.getPacket());
			
			// packet timecode adjustment member
			long packetTimecode90 = holder.getPacketTimecode90();
			
			// check for nullity
			if (smoothPacket != null)
			{
				mediaPacket = new DvrMediaPacket(smoothPacket);
				mediaPacket.setTimecode90(packetTimecode90);
			}
		}	
		
		return mediaPacket;		
	}
	
	
	/**
	 * Convert an incoming AMF packet to a smooth packet injectable into the ISS chunk.
	 * @param amfPacket
	 * @return
	 */
	private final SmoothStreamingMediaPacket toSmoothPacket(AMFPacket amfPacket)
	{		
		SmoothStreamingMediaPacket smoothMedia = null;
		
		int type = amfPacket.getType();
		int size = amfPacket.getSize();
		long timecode = amfPacket.getAbsTimecode() * 10000L;
		byte[] bufData = amfPacket.getData();
		
		int firstByte = bufData[0] & 0xff;

		// video packet
		if (type == 9)
		{
			int frameType = FLVUtils.getFrameType(firstByte);
			int codecId = FLVUtils.getVideoCodec(firstByte);
			int compositionTime = 0;
			
			// H.264 carries a composition time offset
			if(codecId == 7)
			{
				if(size>=5)
				{
					compositionTime = BufferUtils.byteArrayToInt(bufData, 2, 3)*10000;
				}
			}

			RTPPacketFragment fragmentData = null;
			int offset = 5;
			int length = size - offset;
			
			RTPPacketFragmentList rtpFragmentData = new RTPPacketFragmentList();
			fragmentData = new RTPPacketFragment(bufData, offset, length);
			rtpFragmentData.addPacketFragment(fragmentData);
			
			smoothMedia = new SmoothStreamingMediaPacket();
			smoothMedia.setType(9);
			smoothMedia.getFragmentList().addPacketFragments(rtpFragmentData);
			smoothMedia.setTimecode(timecode);
			smoothMedia.setCTTS(compositionTime);
			smoothMedia.setFrameType(frameType);
		}
		// audio packet
		else if (type == 8)
		{
			int audioCodecInt = FLVUtils.getAudioCodec(firstByte);

			// AAC has an extra header byte
			int offset = 1;
			if(audioCodecInt == 10)
			{
				offset = 2;
			}

			smoothMedia = new SmoothStreamingMediaPacket();
			smoothMedia.setType(8);
			smoothMedia.setTimecode(timecode);

			RTPPacketFragment fragmentData = new RTPPacketFragment(bufData, offset, size-offset);
			smoothMedia.getFragmentList().addPacketFragment(fragmentData);
		}
		// data packet
		else if (type == 18)
		{
			smoothMedia = new SmoothStreamingMediaPacket();
			smoothMedia.setType(18);
			smoothMedia.setTimecode(timecode);

			RTPPacketFragment fragmentData = new RTPPacketFragment(bufData, 0, size);
			smoothMedia.getFragmentList().addPacketFragment(fragmentData);
		}		
		
		return smoothMedia;
		
	}
	

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrPacketConverter#createDvrDataChunk(long, int, com.lanteza.wms.dvr.DvrPacketHolder)
	 */
	public DvrChunk createDvrDataChunk(long timecode, int duration, DvrPacketHolder holder) {

		// timecode
		long packetTimecode = holder.getPacketTimecode();
		long packetTimecode90 = holder.getPacketTimecode90();
		long realTimecode = holder.getRealTimecode();
		
		// convert data packet to media packets
		List<DvrMediaPacket> mediaPackets = toMediaPackets(holder);	
		
		// define dvr content chunk
		DvrChunk chunk = new DvrChunk();	
		
		// set properties - old-style
		chunk.setDvrStart(timecode);
		chunk.setDuration(duration);
		chunk.setRealStart(realTimecode);
		chunk.setPacketStart(packetTimecode);
		chunk.setPacketStart90(packetTimecode90);
		
		// try to compute bitrate
		int bitrate = computeBitrate(duration, mediaPackets);		
		chunk.setBitrate(bitrate);
		
		// encryption support
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
		
		DvrEncryptionInfoHolder encryptsParam = holder.getEncryptions();
		if (encryptsParam != null && !CollectionUtils.isEmpty(encryptsParam.getEncrypts()))
		{
			for (IDvrEncryptionInfo encrypt : (List<IDvrEncryptionInfo>)(List)encryptsParam.getEncrypts())
			{
				encrypts.addEncryption(encrypt);
			}
		}
		
		chunk.setEncrypts(encrypts);
		
		// set the bytes		
		DvrChunkHeader fragmentHeader = createFragmentHeader(timecode, duration, bitrate, holder);		
		byte[] chunkBuffer = assembleChunkBytes(mediaPackets, fragmentHeader);
		
		// set bytes
		chunk.setBytes(chunkBuffer);		
		
		// all done
		return chunk;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrPacketConverter#createDvrOnMetadataChunk(long, long, com.lanteza.wms.amf.AMFPacket)
	 */
	public DvrChunk createDvrOnMetadataChunk(long dvrTimecode, long packetTimecode, AMFPacket onMetadata) {

		// define dvr content chunk
		DvrChunk chunk = new DvrChunk();	
		
		// set timecode
		chunk.setPacketStart(packetTimecode);
		chunk.setPacketStart90(packetTimecode * 90);
		chunk.setDvrStart(dvrTimecode);
		chunk.setDuration(0);
		
		// create metadata fragment header
		DvrChunkHeader fragmentHeader = createMetadataHeader(dvrTimecode, packetTimecode, onMetadata);
		
		// set bytes
		chunk.setBytes(fragmentHeader.getHeaderData().getBuffer());
		
		// done and done
		return chunk;
	}
	
	/**
	 * compute the playout bitrate if possible
	 * @param duration duration of chunk in millis
	 * @param mediaPackets
	 */
	private final int computeBitrate(long duration, List<DvrMediaPacket> mediaPackets)
	{
		int bitrate = 0;
		
		long bytes = 0;
		for (DvrMediaPacket mediaPacket : mediaPackets)
		{
			// byte size of the packet
			bytes+= mediaPacket.getSmoothMediaPacket().getSize();
		}
		if (duration > 0)
		{
			bitrate = (int)((bytes * 8L * 1000L) / duration);
		}
		
		return bitrate;
	}

	
	
}
