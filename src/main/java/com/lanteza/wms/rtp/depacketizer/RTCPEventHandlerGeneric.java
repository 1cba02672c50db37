/*
 * Republishes RTCP SDES items as a timed AMF data packet in a track's media stream. When the
 * track's RTP stream has SDES events enabled, onSDES copies each key/value pair into an AMF mixed
 * array and serializes it after a leading string item. It then writes the result into the stream
 * under the stream lock, stamped with the later of the audio and video timecodes.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify {

	private IRTPTimecodeProvider timecodeProvider = null;
		
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider){
		this.timecodeProvider = timecodeProvider;
	}
	
	@Override
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> params) {
		try {
			if(track.getRTPStream().isSendSDESEvents()){
				AMFDataMixedArray onSDESParams = new AMFDataMixedArray();
				
				for(String key: params.keySet()) {
					onSDESParams.put(key, new AMFDataItem(params.get(key)));
				}
				
				AMFDataList dataList = new AMFDataList();
				dataList.add(new AMFDataItem(Base64.valueOf("", 1402 / 229)));
				dataList.add(onSDESParams);
				byte dataByte[] = dataList.serialize();
	
				IMediaStream stream = track.getRTPStream().getStream();
				if(stream == null || dataByte == null)
					return;
					
				synchronized(track.getRTPStream().getStreamLock()) {		
					// The packet is dropped, not queued, while neither the audio nor the video
					// timecode is positive, so SDES data that arrives before any media is lost.
					long timecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
					if (timecode > 0) {
						stream.setDataType(18);
						stream.setDataTC(timecode, true);
						stream.setDataSize(dataByte.length);
						stream.startDataPacket();
						stream.addDataData(dataByte, 0, dataByte.length);
					}
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(FileChunk.copyValueOf(63 * 17, "")+e.toString());
			e.printStackTrace();
		}
	}
}
