package com.lanteza.wms.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

/*
 * What RTSP reads from its peer: the session description of a stream (one track for each media section)
 * and the Range header of PLAY.
 */
public class RTPUtilsTest
{
	@Test
	public void sessionDescriptionGivesOneTrackForEachMediaSection()
	{
		String sdp = "v=0\r\no=- 1234 5 IN IP4 127.0.0.1\r\ns=live\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
			+ "m=video 0 RTP/AVP 96\r\nb=AS:500\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1\r\na=control:trackID=1\r\n"
			+ "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 mpeg4-generic/44100/2\r\na=control:trackID=2\r\n";
		RTPStream stream = RTPUtils.decodeStreamInfo(null, "live", sdp);
		assertEquals(1234, stream.getStreamSessionId());

		RTPTrack video = stream.getTrack("trackID=1");
		assertTrue(video.isVideo());
		assertEquals(96, video.getRTPMapType());
		assertEquals("H264", video.getSampleType());
		assertEquals(90000, video.getTimescale());
		assertEquals("1", video.getTrackInfo("packetization-mode"));

		RTPTrack audio = stream.getTrack("trackID=2");
		assertTrue(audio.isAudio());
		assertEquals(97, audio.getRTPMapType());
		assertEquals(44100, audio.getTimescale());
		assertEquals(2, audio.getChannelCount());
	}

	@Test
	public void rangeHeaderGivesStartAndEndSeconds()
	{
		assertArrayEquals(new double[]{10.5, 20.0}, RTPUtils.decodeRangeHeader("npt=10.5-20"), 0.0001);
		assertArrayEquals(new double[]{70.0, -1.0}, RTPUtils.decodeRangeHeader("npt=0:01:10-"), 0.0001);
		assertArrayEquals(new double[]{-1.0, -1.0}, RTPUtils.decodeRangeHeader("npt=now-"), 0.0001);
	}
}
