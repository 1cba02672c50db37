package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

public class TranscoderSessionDestinationTest
{
	/** Metadata that comes with a leading name before the metadata name: the encoded audio tags go into the object that is sent. */
	@Test
	public void metadataAfterLeadingNameGetsTheEncodedAudioTags() throws Exception
	{
		TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(null, new TranscoderStreamDestination());
		MediaCodecInfoAudio audioInfo = new MediaCodecInfoAudio();
		audioInfo.setCodecId(10);
		audioInfo.setAudioChannels(2);
		audioInfo.setAudioSampleFrequency(44100);
		sessionDestination.updateEncodeCodecInfoAudio(0, audioInfo);

		AMFDataList metaData = new AMFDataList();
		metaData.add("");
		metaData.add("");
		metaData.add(new AMFDataMixedArray());
		byte[] data = metaData.serialize();
		AMFPacket packet = new AMFPacket(18, 0, data.length);
		packet.setDataBuffer(data);
		sessionDestination.updateOnMetadata(packet, 0, false);

		// only sendOnMetadataUpdate reads the pending metadata, and it needs a running session
		Field pending = TranscoderSessionDestination.class.getDeclaredField("pendingOnMetaData");
		pending.setAccessible(true);
		AMFDataList sent = (AMFDataList)pending.get(sessionDestination);
		assertTrue(((AMFDataObj)sent.get(2)).size() > 0);
	}
}
