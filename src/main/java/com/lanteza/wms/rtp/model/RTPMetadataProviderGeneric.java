/*
 * Builds one serialized AMF metadata packet describing an RTPStream. It holds a list of per-track
 * codec entries, flat audio and video properties, and the stream's info and attribute maps, all
 * placed after a leading string item in an AMFDataList. Nothing is cached: each call walks the
 * stream's tracks and maps afresh, and any exception is logged and makes the result null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Iterator;
import java.util.Map;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	@SuppressWarnings("unchecked")
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] ret = null;
		
		try
		{		
			AMFDataMixedArray videoObject = new AMFDataMixedArray();
			AMFDataArray audioObject = new AMFDataArray();

			// Each track adds one object to audioObject whatever its kind. Audio and video tracks
			// also put their properties straight into videoObject, so with several tracks of one
			// kind the same keys are written more than once.
			Iterator<String> tracks = rtpStream.getTrackNames().iterator();
			
			while(tracks.hasNext())
			{
				String trackName = tracks.next();
				// If getTrack returns null for a listed name, the calls on track below throw, and
				// the outer catch turns that into a null result.
				RTPTrack track = rtpStream.getTrack(trackName);
				AMFDataObj audioCodecObject = new AMFDataObj();
				audioCodecObject.put(FileChunk.copyValueOf(1273 / 210, ""), new AMFDataItem(track.getTimescale()));
				audioCodecObject.put(FileChunk.copyValueOf(87 + 56, ""), new AMFDataItem(Base64.valueOf("", 55 - 54)));
				AMFDataArray dataArray = new AMFDataArray();
				AMFDataObj audioCodecObject2 = new AMFDataObj();
				audioCodecObject2.put(Base64.valueOf("", 71 + 43), new AMFDataItem(track.getSampleType()));
				dataArray.add(audioCodecObject2);
				// Each codec entry carries the track timescale, a fixed string, and a one-element
				// array holding the sample type.
				audioCodecObject.put(Base64.valueOf("", -42 - -40), dataArray);
	
				if (track.isAudio())
				{
					videoObject.put(FileChunk.copyValueOf(39 * 33, ""), new AMFDataItem(track.getChannelCount()));
					videoObject.put(FileChunk.copyValueOf(63 * 23, ""), new AMFDataItem(track.getTimescale()));
					videoObject.put(Base64.valueOf("", 29 * 31), new AMFDataItem(Base64.valueOf("", 103 + 94)));
				}
				if (track.isVideo())
				{
					videoObject.put(FileChunk.copyValueOf(930 / 240, ""), new AMFDataItem(track.getDisplayWidth()));
					videoObject.put(Base64.valueOf("", 735 / 195), new AMFDataItem(track.getDisplayHeight()));
					videoObject.put(Base64.valueOf("", -28 - 53), new AMFDataItem(track.getDisplayWidth()));
					videoObject.put(FileChunk.copyValueOf(33 * 33, ""), new AMFDataItem(track.getDisplayHeight()));
					videoObject.put(FileChunk.copyValueOf(42 - 28, ""), new AMFDataItem(track.getFrameWidth()));
					videoObject.put(FileChunk.copyValueOf(-17 - 42, ""), new AMFDataItem(track.getFrameHeight()));
					// Video tracks supply both display and frame dimensions, and the display width
					// and height each go in under two different keys.
					videoObject.put(Base64.valueOf("", 36 - 44), new AMFDataItem(FileChunk.copyValueOf(1110 / 160, "")));
				}
				
				audioObject.add(audioCodecObject);
			}
			
			videoObject.put(FileChunk.copyValueOf(121 + 45, ""), audioObject);
			AMFDataObj amfDataObjStreamInfo = new AMFDataObj();
			Map<String, String> streamInfo = rtpStream.getStreamInfo();
			Iterator<String> streamInfoIter = streamInfo.keySet().iterator();
			while(streamInfoIter.hasNext())
			{
				String name = streamInfoIter.next();
				String value = streamInfo.get(name);
				// Null values are skipped so the AMF object only receives actual strings; the
				// attribute loop below does the same.
				if (value == null)
					continue;
				amfDataObjStreamInfo.put(name, new AMFDataItem(value));
			}
			
			AMFDataObj amfDataObjStreamAttrib = new AMFDataObj();
			Map<String, String> streamAttrib = rtpStream.getStreamAttributes();
			Iterator<String> streamAttribIter = streamAttrib.keySet().iterator();
			while(streamAttribIter.hasNext())
			{
				String name = streamAttribIter.next();
				String value = streamAttrib.get(name);
				if (value == null)
					continue;
				amfDataObjStreamAttrib.put(name, new AMFDataItem(value));
			}
			
			// The attributes are nested inside the stream info object rather than set beside it,
			// and the info object then goes into videoObject.
			amfDataObjStreamInfo.put(Base64.valueOf("", 101 - 95), amfDataObjStreamAttrib);
			videoObject.put(Base64.valueOf("", 97 - 91), amfDataObjStreamInfo);
	
			AMFDataList codecInfo = new AMFDataList();
			codecInfo.add(new AMFDataItem(Base64.valueOf("", 10 - -44)));
			codecInfo.add(videoObject);
			// The list holds the leading string item and then the mixed array, and it is
			// serialized in that order.
			ret = codecInfo.serialize();
		}
		catch (Exception e)
		{
			// The error is logged under ModuleCore's logger, and ret stays null, so callers must
			// cope with getting no packet.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", 59 * 29)+e.toString());
			e.printStackTrace();
		}		

        return ret;
	}
}
