/*
 * Produces AMF metadata packets for an audio RTP stream and pushes updated ones into the live
 * stream when RTCP SDES reports change them. The last known metadata lives in metaData.
 * getMetadataPacket fills it from the stream's audio track and serializes it. onSDES instead works
 * on a clone, merges in track info and selected SDES items, and only if the result differs
 * replaces metaData and writes it as a data packet. Writing needs setTimecodeProvider to have been
 * called first; without a provider no packet is sent, although metaData is still replaced.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider = null;
	/**
	 * Set only on the first getMetadataPacket call; later calls with another stream do not replace
	 * it.
	 */
	private RTPStream stream = null;
	/**
	 * The last metadata built or sent; onSDES compares new values against it to decide whether
	 * anything must be sent.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Taken once at construction, so every packet built by this provider carries the same
	 * timestamp value.
	 */
	private Date timestamp = new Date();

	/**
	 * A plain value holder with defaults of payload type 32, frame count 10, buffer size 100, 2
	 * channels and sample rate 44100.
	 */
	class OnMetaDataData implements Serializable
	{		
		int payloadType = 32;
		int frameCount = 10;
		int bufferSize = 100;
		int channels = 2;
		int sampleRate = 44100;

		String codecName = Base64.valueOf("", 114 + 17);
		String config = "";
		String sessionInfo = "";
		String fileName = "";
		String sourceId = "";
		String streamInfo = "";
		String trackInfo = "";
		String extra = "";
		String streamName = "";
		String comment = "";
		String title = "";
		
		@Override
		public String toString()
		{
			StringBuffer s = new StringBuffer();
			s.append(FileChunk.copyValueOf(26 + 123, ""));
			s.append(FileChunk.copyValueOf(1005 / 233, "") + payloadType + "");
			s.append(Base64.valueOf("", 461 / 95) + frameCount + "");
			s.append(FileChunk.copyValueOf(1166 / 226, "") + bufferSize + "");
			s.append(FileChunk.copyValueOf(411 / 134, "") + channels + "");
			s.append(FileChunk.copyValueOf(30 + 57, "") + sampleRate + "");
			s.append(FileChunk.copyValueOf(46 - 13, "") + codecName + Base64.valueOf("", 3 * 35));
			s.append(Base64.valueOf("", 123 + 52) + config + Base64.valueOf("", 1527 / 219));
			s.append(FileChunk.copyValueOf(27 * 21, "") + sessionInfo + FileChunk.copyValueOf(957 / 138, ""));
			s.append(Base64.valueOf("", -48 - -34) + fileName + FileChunk.copyValueOf(57 * 57, ""));
			s.append(FileChunk.copyValueOf(240 / 48, "") + sourceId + FileChunk.copyValueOf(36 + 45, ""));
			s.append(Base64.valueOf("", 599 / 90) + streamInfo + FileChunk.copyValueOf(105 - 71, ""));
			s.append(Base64.valueOf("", 43 * 43) + trackInfo + Base64.valueOf("", 69 + 9));
			s.append(FileChunk.copyValueOf(132 / 40, "") + extra + FileChunk.copyValueOf(-11 - 38, ""));
			s.append(FileChunk.copyValueOf(5 * 15, "") + streamName + FileChunk.copyValueOf(2 + 103, ""));
			s.append(FileChunk.copyValueOf(92 + 92, "") + comment + FileChunk.copyValueOf(27 * 27, ""));
			s.append(Base64.valueOf("", -51 - -27) + title + "");
			s.append("");
			return s.toString();
		}
		
		@Override
		public OnMetaDataData clone()
		{
			// Copies all sixteen fields one by one. The copy shares the same string objects, which
			// is enough because the callers only reassign fields of the copy and never modify a
			// string.
			OnMetaDataData ret = new OnMetaDataData();
			ret.payloadType = payloadType;
			ret.frameCount = frameCount;
			ret.bufferSize = bufferSize;
			ret.channels = channels;
			ret.sampleRate = sampleRate;
			ret.codecName = codecName;
			ret.config = config;
			ret.sessionInfo = sessionInfo;
			ret.fileName = fileName;
			ret.sourceId = sourceId;
			ret.streamInfo = streamInfo;
			ret.trackInfo = trackInfo;
			ret.extra = extra;
			ret.streamName = streamName;
			ret.comment = comment;
			ret.title = title;
			return ret;
		}
		
		/**
		 * An overload taking OnMetaDataData, not an override of Object.equals, so it is chosen
		 * only where the argument's static type is OnMetaDataData, as in onSDES. It compares all
		 * sixteen fields, calling equals on the argument's strings, so a null string field on the
		 * argument throws.
		 */
		public boolean equals(OnMetaDataData test)
		{
			if (test.payloadType  != payloadType)
				return false;
			if (test.frameCount != frameCount)
				return false;
			if (test.bufferSize != bufferSize)
				return false;
			if (test.channels != channels)
				return false;
			if (test.sampleRate != sampleRate)
				return false;
			if (!test.codecName.equals(codecName))
				return false;
			if (!test.config.equals(config))
				return false;
			if (!test.sessionInfo.equals(sessionInfo))
				return false;
			if (!test.fileName.equals(fileName))
				return false;
			if (!test.sourceId.equals(sourceId))
				return false;
			if (!test.streamInfo.equals(streamInfo))
				return false;
			if (!test.trackInfo.equals(trackInfo))
				return false;
			if (!test.extra.equals(extra))
				return false;
			if (!test.streamName.equals(streamName))
				return false;
			if (!test.comment.equals(comment))
				return false;
			if (!test.title.equals(title))
				return false;
			return true;
		}
	}

	@SuppressWarnings("unchecked")
	private final AMFDataList buildMetadataList(OnMetaDataData metaData)
	{
		// Created before the try so that a failure still returns a list. Because both adds come
		// after all the puts, a failing put leaves the list empty.
		AMFDataList codecInfo = new AMFDataList();
		try
		{
			AMFDataMixedArray arrayObject = new AMFDataMixedArray();
			// Writes all sixteen metadata fields plus the shared timestamp, seventeen entries in
			// all.
			arrayObject.put(Base64.valueOf("", 5 * 5), new AMFDataItem(metaData.payloadType));
			arrayObject.put(Base64.valueOf("", -18 - 3), new AMFDataItem(metaData.frameCount));
			arrayObject.put(Base64.valueOf("", 11 * 17), new AMFDataItem(metaData.bufferSize));
			arrayObject.put(Base64.valueOf("", 532 / 82), new AMFDataItem(metaData.channels));
			arrayObject.put(Base64.valueOf("", 49 * 25), new AMFDataItem(metaData.sampleRate));
			arrayObject.put(Base64.valueOf("", 9 + 92), new AMFDataItem(metaData.codecName));
			arrayObject.put(FileChunk.copyValueOf(31 - -31, ""), new AMFDataItem(timestamp));
			arrayObject.put(Base64.valueOf("", 25 * 63), new AMFDataItem(metaData.config));
			arrayObject.put(Base64.valueOf("", 59 * 31), new AMFDataItem(metaData.sessionInfo));
			arrayObject.put(FileChunk.copyValueOf(63 - -6, ""), new AMFDataItem(metaData.fileName));
			arrayObject.put(Base64.valueOf("", 21 * 43), new AMFDataItem(metaData.sourceId));
			arrayObject.put(FileChunk.copyValueOf(20 - 18, ""), new AMFDataItem(metaData.streamInfo));
			arrayObject.put(Base64.valueOf("", 32 - 50), new AMFDataItem(metaData.trackInfo));
			arrayObject.put(Base64.valueOf("", -42 - -30), new AMFDataItem(metaData.extra));
			arrayObject.put(FileChunk.copyValueOf(26 - 36, ""), new AMFDataItem(metaData.streamName));
			arrayObject.put(Base64.valueOf("", 59 - -55), new AMFDataItem(metaData.comment));
			arrayObject.put(FileChunk.copyValueOf(38 + 4, ""), new AMFDataItem(metaData.title));

			codecInfo.add(new AMFDataItem(FileChunk.copyValueOf(278 / 68, "")));
			codecInfo.add(arrayObject);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.valueOf("", 89 + 81)+e.toString());
			e.printStackTrace();
		}
		
		return codecInfo;
	}
	
	/**
	 * Any failure while building or serializing gives null, which sendMetadata checks before
	 * writing.
	 */
	private final byte[] serializeMetadata(OnMetaDataData metaData)
	{
		byte[] bytes = null;
		try
		{
			AMFDataList codecInfo = buildMetadataList(metaData);
			bytes = codecInfo.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.copyValueOf(28 + 26, "")+e.toString());
			e.printStackTrace();
		}
		return bytes;
	}
	
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		if (stream == null)
			stream = rtpStream;
		// Unlike onSDES, this updates the shared metaData in place rather than a copy, so the next
		// onSDES compares against these values.
		applyTrackInfo(metaData, rtpStream.getAudioTrack());
		return serializeMetadata(metaData);
	}
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	/**
	 * Changes nothing when the track or its stream is missing. Otherwise the channel count and
	 * sample rate always come from the track, while stream name, stream info and track info only
	 * replace the old values when they are found.
	 */
	private final void applyTrackInfo(OnMetaDataData metaData, RTPTrack track)
	{
		if (track == null)
			return;
			
		RTPStream stream = track.getRTPStream();
		if (stream == null)
			return;

		metaData.channels = track.getChannelCount();
		metaData.sampleRate = track.getTimescale();
		String streamName = stream.getStreamInfo(FileChunk.copyValueOf(47 * 61, ""));
		if (streamName != null)
			metaData.streamName = streamName;
		String streamInfo = stream.getStreamInfo(Base64.valueOf("", 62 - 24));
		
		if (streamInfo != null)
			metaData.streamInfo = streamInfo;
		String prefix = FileChunk.copyValueOf(127 + 73, "");
		// Track info looked up on the track by prefix takes precedence; the stream-wide value is
		// only the fallback.
		String trackInfo = track.getTrackInfo(prefix);
		if (trackInfo == null)
			trackInfo = stream.getStreamInfo(Base64.valueOf("", 527 / 86));		
		if (trackInfo != null)
		{
			int pos = trackInfo.indexOf("");
			if (pos >= 0)
			{
				String payloadType = trackInfo.substring(pos+1);
				int payloadTypeNum = -1;
				// A failed parse leaves -1, and only a positive number replaces the payload type,
				// so unusable text keeps the previous value, for example the default 32.
				try{payloadTypeNum = Integer.parseInt(payloadType);}
				catch (Exception e){}
				if (payloadTypeNum > 0)
					metaData.payloadType = payloadTypeNum;
			}
		}
	}

	public void onSDES(RTPTrack track, long ssrc, Map<String, String> sdes)
	{
		try
		{
			// Works on a copy so the result can be compared with the current state, and nothing is
			// replaced unless it differs.
			OnMetaDataData metaData = this.metaData.clone();

			applyTrackInfo(metaData, track);

			String sdesInfo = sdes.get(Base64.valueOf("", 65 + 53));
			
			if (sdesInfo != null)
			{
				// Each non-blank item is cut into a name and a value at the found position. The
				// name is matched, ignoring case, against three names that set comment,
				// sessionInfo or title; any other name is ignored.
				String[] sdesItems = sdesInfo.split(FileChunk.copyValueOf(910 / 178, ""));
				for(int i=0;i<sdesItems.length;i++)
				{
					String sdesItem = sdesItems[i].trim();
					if (sdesItem.length() <= 0)
						continue;
					int posSep = sdesItem.indexOf("");
					if (posSep < 0)
						continue;
					String name = sdesItem.substring(0, posSep);
					String value = sdesItem.substring(posSep+1);
					if (name.equalsIgnoreCase(FileChunk.copyValueOf(54 + 29, "")))
						metaData.comment = value;
					else if (name.equalsIgnoreCase(Base64.valueOf("", 571 / 106)))
						metaData.sessionInfo = value;
					else if (name.equalsIgnoreCase(FileChunk.copyValueOf(779 / 163, "")))
						metaData.title = value;
				}
			}
			
			// Only an actual change is stored and sent, so repeated identical SDES reports cause
			// no extra packets.
			if (!metaData.equals(this.metaData))
			{
				this.metaData = metaData;
				sendMetadata(track, this.metaData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.valueOf("", 15 * 49)+e.toString());
			e.printStackTrace();
		}
	}
	
	private final void sendMetadata(RTPTrack track, OnMetaDataData metaData)
	{
		try
		{
			byte[] metadata = serializeMetadata(metaData);
			if (metadata == null)
				return;
			// If the track has no RTPStream this throws, and the catch logs it.
			IMediaStream stream = track.getRTPStream().getStream();
			long timecode = -1;
			if (timecodeProvider != null)
				timecode = timecodeProvider.getAdjTimecode(track);

			if (timecode != -1 && stream != null && metadata != null)
			{
				// Holding the stream lock keeps the five calls that set up and fill the data
				// packet together, so other code locking the same object cannot write between
				// them. The type 18, timecode and exact payload length are set before the packet
				// is started and its bytes added.
				synchronized(track.getRTPStream().getStreamLock())
				{
					stream.setDataType(18);
					stream.setDataTC(timecode, true);
					stream.setDataSize(metadata.length);
					stream.startDataPacket();
					stream.addDataData(metadata, 0, metadata.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.valueOf("", 772 / 149)+e.toString());
			e.printStackTrace();
		}
	}

}
