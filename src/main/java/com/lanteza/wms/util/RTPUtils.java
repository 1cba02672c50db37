/*
 * Turns the session text of RTSP into the server's RTP model and writes codec configuration into
 * live streams. decodeStreamInfo splits an SDP body into session lines and media sections. It
 * gathers each section in a MediaSection, which addTrack then turns into an RTPTrack.
 * formatH264CodecConfig builds the H.264 record that writeCodecConfig sends through writePacket
 * under the stream's lock. loadConfigFile fills an RTPContext with depacketizer and packetizer
 * items from XML, and decodeRangeHeader reads a Range header into seconds.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPacketizerItem;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RTPUtils
{
	/**
	 * The start and end (seconds) of an RTSP Range header such as "npt=10.5-20"; a missing or
	 * unreadable bound is -1.
	 */
	public static double[] decodeRangeHeader(String range)
	{
		double[] ranges = new double[] {-1.0, -1.0};
		if (range == null)
			return ranges;
		String value = range.trim();
		// Example: npt=10.5-20;x is cut to npt=10.5-20 and then to 10.5-20 after the '=', giving
		// {10.5, 20.0}. npt=-5 gives {-1, 5}, and now- gives {-1, -1} because now does not parse.
		int semi = value.indexOf(';');
		if (semi >= 0)
			value = value.substring(0, semi);
		int eq = value.indexOf('=');
		if (eq >= 0)
			value = value.substring(eq + 1);
		int dash = value.indexOf('-');
		String start = dash >= 0 ? value.substring(0, dash) : value;
		String end = dash >= 0 ? value.substring(dash + 1) : "";
		ranges[0] = decodeRangeValue(start);
		ranges[1] = decodeRangeValue(end);
		return ranges;
	}

	private static double decodeRangeValue(String value)
	{
		value = value.trim();
		if (value.length() == 0)
			return -1.0;
		try
		{
			// hh:mm:ss.frac or seconds
			String[] parts = value.split(":");
			// Each colon-separated part is added to sixty times the running total. So 01:02:03.5
			// gives (1*60+2)*60+3.5 = 3723.5, and a plain 42.5 stays 42.5. Any part that fails to
			// parse makes the whole value -1.
			double seconds = 0;
			for (int i = 0; i < parts.length; i++)
				seconds = seconds * 60 + Double.parseDouble(parts[i]);
			return seconds;
		}
		catch (Exception e)
		{
			return -1.0;
		}
	}

	/**
	 * The H.264 decoder configuration record (avcC) of a sequence parameter set and picture parameter
	 * sets; profile, compatibility and level come from profileLevelId (three bytes) when given, else from
	 * the SPS.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppsList, byte[] profileLevelId)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Without a three-byte profileLevelId, the bytes come from sps[1..3], which follow the SPS
		// NAL header, so sps must then hold at least four bytes. sps is read in every case and
		// must not be null.
		byte[] profile = (profileLevelId != null && profileLevelId.length >= 3) ? profileLevelId : new byte[] {sps[1], sps[2], sps[3]};
		out.write(1);
		out.write(profile[0]);
		out.write(profile[1]);
		out.write(profile[2]);
		// 0xff sets the reserved bits and a NAL length size of four bytes (its low two bits are
		// 3). 0xe1 sets the reserved bits and one SPS (its low five bits are 1).
		out.write(0xff);
		out.write(0xe1);
		// Lengths are written as two bytes, high byte first: a 300-byte SPS writes 0x01 and then
		// 0x2c.
		out.write((sps.length >> 8) & 0xff);
		out.write(sps.length & 0xff);
		out.write(sps, 0, sps.length);
		// A null ppsList writes a PPS count of 0 and no PPS entries.
		int count = ppsList == null ? 0 : ppsList.size();
		out.write(count & 0xff);
		for (int i = 0; i < count; i++)
		{
			byte[] pps = ppsList.get(i);
			out.write((pps.length >> 8) & 0xff);
			out.write(pps.length & 0xff);
			out.write(pps, 0, pps.length);
		}
		// Example size: a 20-byte SPS and one 4-byte PPS give 6 + 2 + 20 + 1 + 2 + 4 = 35 bytes.
		return out.toByteArray();
	}

	/**
	 * Writes one packet, the header followed by codecConfig, with the size set to their sum before
	 * the packet starts. Nothing is written when the track has no RTP stream, that stream has no
	 * media stream, or codecConfig is null.
	 */
	private static void writePacket(RTPTrack track, boolean isVideo, long timecode, byte[] header, byte[] codecConfig)
	{
		RTPStream rtpStream = track.getRTPStream();
		IMediaStream stream = rtpStream == null ? null : rtpStream.getStream();
		if (stream == null || codecConfig == null)
			return;
		// Holding the stream lock keeps this packet's timecode, size, start and data calls
		// together against other writers that use the same lock.
		synchronized (rtpStream.getStreamLock())
		{
			if (isVideo)
			{
				stream.setVideoTC(timecode, true);
				stream.setVideoSize(header.length + codecConfig.length);
				stream.startVideoPacket();
				stream.addVideoData(header, 0, header.length);
				stream.addVideoData(codecConfig, 0, codecConfig.length);
			}
			else
			{
				stream.setAudioTC(timecode, true);
				stream.setAudioSize(header.length + codecConfig.length);
				stream.startAudioPacket();
				stream.addAudioData(header, 0, header.length);
				stream.addAudioData(codecConfig, 0, codecConfig.length);
			}
		}
	}

	/**
	 * Writes the codec configuration of a track to its stream as a configuration packet: H.264 for a
	 * video track, AAC for an audio track.
	 */
	public static void writeCodecConfig(RTPTrack track, long timecode, byte[] codecConfig)
	{
		// A video track goes through the overload with codec 7; an audio track gets the two-byte
		// header 0xaf 0x00.
		if (track.isVideo())
			writeCodecConfig(track, 7, timecode, codecConfig);
		else
			writePacket(track, false, timecode, new byte[] {(byte) 0xaf, 0x00}, codecConfig);
	}

	/**
	 * Writes a video codec configuration packet of the given video codec id to the track's stream.
	 */
	public static void writeCodecConfig(RTPTrack track, int videoCodec, long timecode, byte[] codecConfig)
	{
		// The codec id is masked to four bits and or-ed with 0x10. Codec 7 gives 0x17 with a
		// five-byte header, and codec 2 gives 0x12 with a two-byte header.
		byte first = (byte) (0x10 | (videoCodec & 0x0f));
		byte[] header = videoCodec == 7 ? new byte[] {first, 0, 0, 0, 0} : new byte[] {first, 0};
		writePacket(track, true, timecode, header, codecConfig);
	}

	/**
	 * Holds the values of one media section, collected until the next media line or the end of the
	 * SDP. The values -1, 0 and null mean not given, and addTrack copies only given values. info
	 * keeps insertion order, so track information is added in the order the lines appeared.
	 */
	static class MediaSection
	{
		String media = null;
		int port = -1;
		int rtpMapType = -1;
		String control = null;
		int bitrate = -1;
		Map<String, String> info = new LinkedHashMap<String, String>();
		String sampleType = null;
		int timescale = 0;
		int channelCount = 0;
	}

	// the session description's session lines and the stream information they go to
	private static final String SESSIONINFO_TYPES = "vosiuepcbtrz";
	/**
	 * Runs parallel to SESSIONINFO_TYPES: the line type at index i is stored under the name at
	 * index i, so type s, at index 2, goes to STREAMINFO_SESSIONNAME. Both must keep the same
	 * order and length.
	 */
	private static final String[] SESSIONINFO_NAMES = {RTPStream.STREAMINFO_SESSIONPROTOCOLVERSION, RTPStream.STREAMINFO_SESSIONPORIGIN,
		RTPStream.STREAMINFO_SESSIONNAME, RTPStream.STREAMINFO_SESSIONINFORMATION, RTPStream.STREAMINFO_SESSIONURI,
		RTPStream.STREAMINFO_SESSIONEMAILADDRESS, RTPStream.STREAMINFO_SESSIONPHONENUMBER, RTPStream.STREAMINFO_SESSIONCONNECTIONDATA,
		RTPStream.STREAMINFO_SESSIONBANDWIDTH, RTPStream.STREAMINFO_SESSIONTIMING, RTPStream.STREAMINFO_SESSIONREPEATTIMES,
		RTPStream.STREAMINFO_SESSIONTIMEZONES};

	/**
	 * name arrives lower-cased from decodeStreamInfo, and value arrives untrimmed. The branches
	 * parse a payload map, format parameters and a control value; any other attribute is stored as
	 * trimmed information.
	 */
	private static void addMediaAttribute(MediaSection section, String name, String value)
	{
		if (name.equals(""))
		{
			// <payload type> <encoding>/<clock rate>[/<channels>]
			String[] parts = value.trim().split("\\s+", 2);
			// Example: 96 H264/90000 gives map type 96, sample type H264 and timescale 90000, and
			// 97 X/48000/2 adds 2 channels. A value without whitespace records nothing.
			if (parts.length < 2)
				return;
			try
			{
				section.rtpMapType = Integer.parseInt(parts[0]);
			}
			catch (Exception e)
			{
			}
			String[] enc = parts[1].split("/");
			section.sampleType = enc[0];
			section.info.put(RTPTrack.STREAMINFO_SAMPLETYPE, enc[0]);
			// The timescale and channel text go into info even when they do not parse, and the int
			// fields then stay at 0.
			if (enc.length > 1)
			{
				section.info.put(RTPTrack.STREAMINFO_TIMESCALE, enc[1]);
				try
				{
					section.timescale = Integer.parseInt(enc[1].trim());
				}
				catch (Exception e)
				{
				}
			}
			if (enc.length > 2)
			{
				section.info.put(RTPTrack.STREAMINFO_CHANNELCOUNT, enc[2]);
				try
				{
					section.channelCount = Integer.parseInt(enc[2].trim());
				}
				catch (Exception e)
				{
				}
			}
		}
		else if (name.equals(""))
		{
			// <payload type> key=value; key=value
			String params = value.trim();
			// The payload type before the first space is dropped. So 96 a=1; B = 2; c gives a=1
			// and b=2, while c (which has no '=') and items that start with '=' are skipped.
			int space = params.indexOf(' ');
			params = space >= 0 ? params.substring(space + 1) : "";
			String[] items = params.split(";");
			for (int i = 0; i < items.length; i++)
			{
				String item = items[i].trim();
				int eq = item.indexOf('=');
				if (eq > 0)
					section.info.put(item.substring(0, eq).trim().toLowerCase(), item.substring(eq + 1).trim());
			}
		}
		else if (name.equals(""))
			section.control = value.trim();
		else
			section.info.put(name.toLowerCase(), value.trim());
	}

	/**
	 * Turns one finished section into a track on the stream. The track is named from the end of
	 * its control value or, without one, from its position.
	 */
	private static void addTrack(RTPStream stream, MediaSection section, int index)
	{
		String trackId = section.control;
		if (trackId == null || trackId.length() == 0)
			trackId = "" + index;
		else
		{
			// Only the part after the last slash names the track: a/b/trackID=1 gives trackID=1. A
			// value that ends in a slash keeps the whole value.
			int slash = trackId.lastIndexOf('/');
			if (slash >= 0 && slash < trackId.length() - 1)
				trackId = trackId.substring(slash + 1);
		}
		RTPTrack track = new RTPTrack(trackId);
		stream.addTrack(track);
		// The full control value is mapped to the short id only when a control was given.
		if (section.control != null)
			stream.addTrackId(trackId, section.control);

		// The track type stays 0 unless the media name matches one of the two names below, which
		// give 8 or 9.
		int trackType = 0;
		if ("".equalsIgnoreCase(section.media))
			trackType = 8;
		else if ("".equalsIgnoreCase(section.media))
			trackType = 9;
		track.setTrackType(trackType);

		for (Map.Entry<String, String> entry : section.info.entrySet())
			track.addTrackInfo(entry.getKey(), entry.getValue());
		if (section.rtpMapType >= 0)
			track.setRTPMapType(section.rtpMapType);
		if (section.sampleType != null)
			track.setSampleType(section.sampleType);
		if (section.timescale > 0)
			track.setTimescale(section.timescale);
		if (section.channelCount > 0)
			track.setChannelCount(section.channelCount);
		if (section.bitrate > 0)
			track.setBitrate(section.bitrate);
		// An RTP port p also sets the RTCP port to p + 1; a port of 0, or no port, sets neither.
		if (section.port > 0)
		{
			track.setRTPInPortNum(section.port);
			track.setRTCPInPortNum(section.port + 1);
		}
	}

	/**
	 * Builds an RTP stream and its tracks from a session description (SDP): the session lines as stream
	 * information, one track for each media section, with its attributes as track information. The
	 * attribute and media names are hidden: tracks are named by their index and their attributes are
	 * kept under the names they come with.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamId, String sdp)
	{
		// A null SDP gives a stream with no tracks and no information.
		RTPStream stream = new RTPStream(rtpContext, streamId);
		if (sdp == null)
			return stream;
		try
		{
			// Lines may end in CRLF, LF or CR. A line shorter than two characters, or without '='
			// as its second character, is skipped.
			String[] lines = sdp.split("\r\n|\n|\r");
			MediaSection section = null;
			int trackIndex = 0;
			for (int i = 0; i < lines.length; i++)
			{
				String line = lines[i].trim();
				if (line.length() < 2 || line.charAt(1) != '=')
					continue;
				char type = line.charAt(0);
				String value = line.substring(2);

				if (type == 'm')
				{
					// A new media line closes the previous section into a track, so trackIndex
					// counts only closed sections: 0, 1, 2 in SDP order.
					if (section != null)
						addTrack(stream, section, trackIndex++);
					section = new MediaSection();
					String[] parts = value.trim().split("\\s+");
					section.media = parts[0];
					if (parts.length > 1)
					{
						try
						{
							// m=video 5000/2 RTP/AVP 96 gives media video and port 5000; a port
							// that does not parse stays -1.
							section.port = Integer.parseInt(parts[1].split("/")[0]);
						}
						catch (Exception e)
						{
						}
					}
					continue;
				}

				// Lines before the first media line belong to the session; after it, every line
				// goes to the current section.
				if (section == null)
				{
					if (type == 'o')
					{
						// <username> <sess-id> <sess-version> <nettype> <addrtype> <address>
						String[] parts = value.trim().split("\\s+");
						// - 123 4 IN IP4 followed by an address sets session id 123, version 4,
						// and the sixth field as the session IP. If the id fails to parse, the
						// version is skipped too, but the IP is still taken.
						try
						{
							if (parts.length > 1)
								stream.setStreamSessionId(Long.parseLong(parts[1]));
							if (parts.length > 2)
								stream.setStreamSessionVersion(Long.parseLong(parts[2]));
						}
						catch (Exception e)
						{
						}
						if (parts.length > 5)
							stream.setStreamSessionIp(parts[5]);
					}
					// A session attribute splits at its first colon into a lower-cased key and a
					// trimmed value, so a=recvonly stores key recvonly with an empty value. The
					// origin line, being in SESSIONINFO_TYPES, is also stored whole as stream
					// information.
					if (type == 'a')
					{
						int colon = value.indexOf(':');
						if (colon > 0)
							stream.addStreamAttribute(value.substring(0, colon).toLowerCase(), value.substring(colon + 1).trim());
						else
							stream.addStreamAttribute(value.toLowerCase(), "");
					}
					else if (SESSIONINFO_TYPES.indexOf(type) >= 0)
						stream.addStreamInfo(SESSIONINFO_NAMES[SESSIONINFO_TYPES.indexOf(type)], value);
					continue;
				}

				// Inside a section, only connection, bandwidth and attribute lines are used; other
				// line types are ignored.
				switch (type)
				{
					case 'c':
						section.info.put(RTPTrack.STREAMINFO_SESSIONCONNECTIONDATA, value.trim());
						break;
					case 'b':
						if (value.toUpperCase().startsWith(""))
						{
							try
							{
								// When the line has the expected prefix, the number after the
								// colon is scaled by 1000, so 500 becomes a bitrate of 500000. A
								// bad number leaves the bitrate at -1.
								section.bitrate = Integer.parseInt(value.substring(value.indexOf(':') + 1).trim()) * 1000;
							}
							catch (Exception e)
							{
							}
						}
						break;
					case 'a':
					{
						int colon = value.indexOf(':');
						// A media attribute with a colon after its first character goes to
						// addMediaAttribute with a lower-cased name. Without one, its lower-cased
						// text is stored with an empty value.
						if (colon > 0)
							addMediaAttribute(section, value.substring(0, colon).trim().toLowerCase(), value.substring(colon + 1));
						else
							section.info.put(value.trim().toLowerCase(), "");
						break;
					}
					default:
						break;
				}
			}
			// The last section has no following media line to close it, so it is added here.
			if (section != null)
				addTrack(stream, section, trackIndex);
			stream.extractCodecConfigFromTrackInfo();
		}
		catch (Exception e)
		{
			// On any exception the partly built stream is still returned, without the codec config
			// extraction.
			WMSLoggerFactory.getLogger(RTPUtils.class).error("RTPUtils.decodeStreamInfo[" + streamId + "]: " + e.toString());
		}
		return stream;
	}

	/**
	 * A missing or unparseable value gives defaultValue; surrounding spaces are allowed.
	 */
	private static int intValue(Element elem, String tag, int defaultValue)
	{
		String value = XMLUtils.getNodeValueByTagName(elem, tag);
		if (value == null)
			return defaultValue;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Reads the RTP configuration into the context: depacketizers (name, class, wrapper classes split by
	 * commas, properties) and audio, video (codec id, class) and stream (transport id, class) packetizers.
	 * The tags are hidden, as the sibling loaders' are.
	 */
	public static void loadConfigFile(RTPContext rtpContext, String path)
	{
		try
		{
			// The parser is set not to load external entities or external DTDs.
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			Document doc = builder.parse(path);
			if (doc == null)
				return;
			Element root = doc.getDocumentElement();
			XPathExpression propertyPath = XMLUtils.newXPathFactory().newXPath().compile("");

			NodeList nodes = root.getElementsByTagName("");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element elem = (Element) nodes.item(i);
				String name = XMLUtils.getNodeValueByTagName(elem, "");
				String baseClass = XMLUtils.getNodeValueByTagName(elem, "");
				// A depacketizer without a name or a class is skipped without a log entry.
				if (name == null || baseClass == null)
					continue;
				RTPDePacketizerItem item = new RTPDePacketizerItem(name.trim(), baseClass.trim());
				String wrappers = XMLUtils.getNodeValueByTagName(elem, "");
				if (wrappers != null)
				{
					// Wrapper class names are split on commas and trimmed, and blank names are
					// dropped: A, ,B adds A and B.
					String[] names = wrappers.split(",");
					for (int w = 0; w < names.length; w++)
					{
						if (names[w].trim().length() > 0)
							item.addWrapperClassName(names[w].trim());
					}
				}
				// The property path is evaluated relative to each element, so each item keeps only
				// its own properties.
				NodeList properties = (NodeList) propertyPath.evaluate(elem, XPathConstants.NODESET);
				if (properties != null)
					XMLUtils.loadConfigProperies(properties, item.getProperties());
				rtpContext.getDePacketizerList().addDePacketizerItem(item);
			}

			// The three tag lists are read in order, and t picks the target: 0 for audio, 1 for
			// video, 2 for stream packetizers. An element without a class is skipped, and a
			// missing or bad id becomes -1.
			String[] packetizerTags = new String[] {"", "", ""};
			for (int t = 0; t < packetizerTags.length; t++)
			{
				nodes = root.getElementsByTagName(packetizerTags[t]);
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Element elem = (Element) nodes.item(i);
					String baseClass = XMLUtils.getNodeValueByTagName(elem, "");
					if (baseClass == null)
						continue;
					RTPPacketizerItem item = new RTPPacketizerItem(baseClass.trim());
					switch (t)
					{
						case 0:
							rtpContext.addAudioPacketizerItem(intValue(elem, "", -1), item);
							break;
						case 1:
							rtpContext.addVideoPacketizerItem(intValue(elem, "", -1), item);
							break;
						default:
							rtpContext.addStreamPacketizerItem(intValue(elem, "", -1), item);
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the load; items added before it stay in the context.
			WMSLoggerFactory.getLogger(RTPUtils.class).error("RTPUtils.loadConfigFile[" + path + "]: " + e.toString());
		}
	}
}
