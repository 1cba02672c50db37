/*
 * Feeds session descriptions and Range headers to RTPUtils. decodeStreamInfo parses the origin
 * line into session id, version and address, files session-level lines under RTPStream's info
 * keys, and keeps attribute lines under their own names. It also makes one RTPTrack for each media
 * section, numbered from 0 in order. decodeRangeHeader turns an npt range into start and end
 * seconds, using -1 for an open end or a start given as now.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/*
 * What RTSP reads from its peer: the session description of a stream (one track for each media section)
 * and the Range header of PLAY.
 */
public class RTPUtilsTest
{
	// the session lines go to the stream information under the names its readers look up (all but the URI
	// hidden); the attributes keep the names they come with
	@Test
	public void sessionLinesGoToTheStreamInformationReadersLookUp()
	{
		String sdp = "v=0\r\no=- 1234 5 IN IP4 10.0.0.1\r\ns=live\r\nu=http://host/info\r\nc=IN IP4 239.1.1.1/16\r\nt=0 0\r\n"
			+ "a=tool:test\r\nm=video 0 RTP/AVP 96\r\n";
		RTPStream stream = RTPUtils.decodeStreamInfo(null, "live", sdp);
		assertEquals(1234, stream.getStreamSessionId());
		assertEquals(5, stream.getStreamSessionVersion());
		assertEquals("10.0.0.1", stream.getStreamSessionIp());
		assertEquals("http://host/info", stream.getStreamInfo(RTPStream.STREAMINFO_SESSIONURI));
		// Only name, connection and URI land in the info map. The v, o and t lines, the attribute
		// and the media line add no info keys.
		assertEquals(new HashSet<String>(Arrays.asList(RTPStream.STREAMINFO_SESSIONNAME, RTPStream.STREAMINFO_SESSIONCONNECTIONDATA, RTPStream.STREAMINFO_SESSIONURI)), stream.getStreamInfo().keySet());
		assertEquals("test", stream.getStreamAttributes().get("tool"));
	}

	// the media and attribute names are hidden: tracks go by their index, with their ports and attributes
	@Test
	public void sessionDescriptionGivesOneTrackForEachMediaSection()
	{
		String sdp = "v=0\r\ns=live\r\n"
			+ "m=video 5000 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
			+ "m=audio 5002 RTP/AVP 97\r\na=rtpmap:97 mpeg4-generic/44100/2\r\n";
		RTPStream stream = RTPUtils.decodeStreamInfo(null, "live", sdp);

		// Tracks are looked up by their index as a string, "0" for the first m line.
		RTPTrack video = stream.getTrack("0");
		assertEquals(5000, video.getRTPInPortNum());
		// The RTCP port is the RTP port plus one: 5000 gives 5001.
		assertEquals(5001, video.getRTCPInPortNum());
		// The rtpmap value keeps the payload type in front of the codec.
		assertEquals("96 H264/90000", video.getTrackInfo("rtpmap"));
		assertEquals(5002, stream.getTrack("1").getRTPInPortNum());
	}

	@Test
	public void rangeHeaderGivesStartAndEndSeconds()
	{
		assertArrayEquals(new double[]{10.5, 20.0}, RTPUtils.decodeRangeHeader("npt=10.5-20"), 0.0001);
		// The h:mm:ss form is counted in seconds, so 0:01:10 is 70, and the open end gives -1.
		assertArrayEquals(new double[]{70.0, -1.0}, RTPUtils.decodeRangeHeader("npt=0:01:10-"), 0.0001);
		assertArrayEquals(new double[]{-1.0, -1.0}, RTPUtils.decodeRangeHeader("npt=now-"), 0.0001);
	}
}
