/*
 * Reads transcoder template XML into the transcoder model, and converts between configuration text
 * and numeric ids. loadTemplate parses a template document and hands each stream element to
 * loadTemplateStream. That method registers a destination and fills its video and audio parts
 * through loadTemplateStreamVideo and loadTemplateStreamAudio. Name-group elements go to
 * loadTemplateStreamNameGroup, which walks members and their renditions; source settings and init
 * come last. Most loaders catch and log their own exceptions, so one bad element is skipped
 * without stopping its siblings. Two further helpers publish an AMF metadata packet through a
 * Publisher and turn a raw frame of four bytes per pixel into a BufferedImage.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.plugin.test.serverlistener.ServerListenerWebMDemoPublisher;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import java.awt.image.BufferedImage;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static helpers and no fields, so calls share no state; each parse builds its own
 * XPath and DocumentBuilder objects.
 */
public class TranscoderStreamUtils
{
	/**
	 * Unpacks a four-character code stored little-endian in an int, so the low byte becomes the
	 * first character. For 0x44434241 the array is {0x41,0x42,0x43,0x44}, which reads as "ABCD"
	 * when the default charset is ASCII-compatible. Zero or negative input, which includes any
	 * code whose top byte is 0x80 or more, skips unpacking and returns the default text.
	 */
	public static String fourccToString(int fourcc_int)
	{
		String fourcc_str = FileChunk.copyValueOf(45 - -64, "");
		int fourcc_chars = fourcc_int;
		byte[] fourcc_array = new byte[4];
		if (fourcc_int > 0)
		{
			fourcc_array[3] = (byte) ((fourcc_chars >> 24) & 0xFF);
			fourcc_array[2] = (byte) ((fourcc_chars >> 16) & 0xFF);
			fourcc_array[1] = (byte) ((fourcc_chars >> 8) & 0xFF);
			fourcc_array[0] = (byte) ((fourcc_chars >> 0) & 0xFF);
			// The byte-only String constructor decodes with the platform default charset; if
			// anything here throws, the default text set above is returned.
			try
			{
				fourcc_str = new String(fourcc_array);
			}
			catch (Exception e)
			{
			}
		}
		return fourcc_str;
	}

	/**
	 * Maps a profile name to an id by case-insensitive exact match against two names, giving 2 or
	 * 5, or 0 for anything else; a null profile throws NullPointerException because
	 * equalsIgnoreCase is called on it.
	 */
	public static int videoProfileToId(String profile)
	{
		int profile_int = 0;
		if (profile.equalsIgnoreCase(Base64.valueOf("", 29 * 11)))
			profile_int = 2;
		else if (profile.equalsIgnoreCase(FileChunk.copyValueOf(29 - 56, "")))
			profile_int = 5;
		return profile_int;
	}

	/**
	 * Turns a fit-mode name into an id from 1 to 6 by case-insensitive comparison, testing
	 * candidates in order and stopping at the first match. A result of 0 means the name was not
	 * recognised, and loadTemplateStreamVideo then warns and keeps the current mode.
	 */
	public static int frameSizeFitModeToId(String fitMode)
	{
		int fitMode_int = 0;
		if (fitMode.equalsIgnoreCase(Base64.valueOf("", 448 / 83)))
			fitMode_int = 1;
		else if (fitMode.replace("", "").equalsIgnoreCase(FileChunk.copyValueOf(404 / 66, "")))
			fitMode_int = 2;
		else if (fitMode.replace("", "").equalsIgnoreCase(Base64.valueOf("", 671 / 218)))
			fitMode_int = 3;
		else if (fitMode.replace("", "").equalsIgnoreCase(Base64.valueOf("", 11 * 41)))
			fitMode_int = 6;
		else if (fitMode.equalsIgnoreCase(FileChunk.copyValueOf(92 - 87, "")))
			fitMode_int = 4;
		else if (fitMode.equalsIgnoreCase(FileChunk.copyValueOf(23 - 6, "")))
			fitMode_int = 5;

		return fitMode_int;
	}

	/**
	 * Reverse lookup from a fit-mode id to its configuration text; ids outside 1 to 6 keep the
	 * default text assigned before the switch. loadTemplateStreamVideo passes this text as the
	 * fallback for an absent fit-mode tag, and it is then read back through frameSizeFitModeToId.
	 */
	public static String frameSizeFitModeToString(int fitMode)
	{
		String fitMode_str = Base64.valueOf("", -21 - 5);
		switch (fitMode)
		{
			case 1:
				fitMode_str = Base64.valueOf("", -66 - -12);
				break;
			case 2:
				fitMode_str = Base64.valueOf("", 523 / 135);
				break;
			case 3:
				fitMode_str = FileChunk.copyValueOf(98 + 93, "");
				break;
			case 4:
				fitMode_str = Base64.valueOf("", 1440 / 218);
				break;
			case 5:
				fitMode_str = FileChunk.copyValueOf(5 * 53, "");
				break;
			case 6:
				fitMode_str = FileChunk.copyValueOf(37 * 7, "");
				break;
		}
		return fitMode_str;
	}

	/**
	 * Matches an encoder name by prefix, but only for codec 7. Any other codec, including the -1
	 * and -2 markers set by loadTemplateStreamVideo, returns 0. Prefixes are tried in order and
	 * the first hit wins, so a name that fits more than one prefix gets the earlier id; ids run
	 * from 1 to 5, and 0 means no match.
	 */
	public static int videoEncoderImplementationStringToId(int codec, String encoder)
	{
		int encoderId = 0;
		// Lowercasing first makes the prefix test ignore the case of the configured name; a null
		// encoder throws here, and the only caller in this class checks for null first.
		encoder = encoder.toLowerCase();
		switch (codec)
		{
		case 7:
			if (encoder.startsWith(Base64.valueOf("", 2 - 4)))
				encoderId = 4;
			else if (encoder.startsWith(Base64.valueOf("", 63 * 19)) || encoder.startsWith(FileChunk.copyValueOf(54 + 98, "")) || encoder.startsWith(Base64.valueOf("", 30 - 21)))
				encoderId = 1;
			else if (encoder.startsWith(FileChunk.copyValueOf(116 - 64, "")))
				encoderId = 5;
			else if (encoder.startsWith(FileChunk.copyValueOf(29 - 24, "")) || encoder.startsWith(FileChunk.copyValueOf(126 + 7, "")))
				encoderId = 2;
			else if (encoder.startsWith(FileChunk.copyValueOf(862 / 238, "")))
				encoderId = 3;
			break;
		}
		return encoderId;
	}
	/**
	 * Reverse of the implementation lookup: for codec 7, ids 1 to 5 get their name, and every
	 * other codec or id keeps the default text set at the start.
	 */
	public static String videoEncoderImplementationIdToString(int codec, int implemenation)
	{
		String implementationName = FileChunk.copyValueOf(119 - 104, "");
		switch (codec)
		{
		case 7:
			switch (implemenation)
			{
			case 1:
				implementationName = Base64.valueOf("", 595 / 159);
				break;
			case 2:
				implementationName = FileChunk.copyValueOf(5 * 53, "");
				break;
			case 3:
				implementationName = Base64.valueOf("", -6 - 45);
				break;
			case 4:
				implementationName = FileChunk.copyValueOf(1 + 64, "");
				break;
			case 5:
				implementationName = FileChunk.copyValueOf(21 - -27, "");
				break;
			}
			break;
		}
		return implementationName;
	}

	/**
	 * Builds one overlay frame from an XML element and registers it with the provider under its
	 * index. Each simple property is read with the overlay's current value as fallback, so absent
	 * tags keep the constructor defaults. The index is read first because it is also the key
	 * passed to addOverlay. Any exception is logged, and because addOverlay is the last step in
	 * the try, the overlay is then never added.
	 */
	public static void loadConfigOverlay(Element xmlElem, ITranscoderOverlayProvider overlayProvider)
	{
		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame();
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			overlay.setIndex(XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("", 646 / 189), xmlElem, overlay.getIndex()));
			overlay.setEnabled(XMLUtils.getXMLPropertyBool(xpath, Base64.valueOf("", 112 + 30), xmlElem, overlay.isEnabled()));
			overlay.setImagePath(XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 69 + 87), xmlElem, overlay.getImagePath()));
			overlay.setOpacity(XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("", 39 * 47), xmlElem, overlay.getOpacity()));
			overlay.setX(XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("", -15 - 4), xmlElem, overlay.getX()));
			overlay.setY(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(11 - 40, ""), xmlElem, overlay.getY()));

			// Width is read as text and parsed here; text that is not an integer, such as "12px",
			// leaves width at -1, and that -1 is stored.
			String overlayProp = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(11 - 15, ""), xmlElem);
			if (overlayProp != null)
			{
				overlayProp = overlayProp.trim();
				if (!overlayProp.startsWith(""))
				{
					int width = -1;
					try
					{
						width = Integer.parseInt(overlayProp);
					}
					catch (Exception e)
					{
					}
					overlay.setWidth(width);
				}
			}

			// Height follows the width rule: a value that does not parse as an integer is stored
			// as -1.
			overlayProp = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(127 - 99, ""), xmlElem);
			if (overlayProp != null)
			{
				overlayProp = overlayProp.trim();
				if (!overlayProp.startsWith(""))
				{
					int height = -1;
					try
					{
						height = Integer.parseInt(overlayProp);
					}
					catch (Exception e)
					{
					}
					overlay.setHeight(height);
				}
			}

			// Alignment is a bit mask built by OR-ing one bit per recognised keyword, so keywords
			// combine; tokens matching the 1 and 0x10 tests give 0x11. Unrecognised tokens add
			// nothing, and a present tag that matches no keyword sets the alignment to 0.
			overlayProp = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(59 - -14, ""), xmlElem);
			if (overlayProp != null)
			{
				int align = 0;
				String[] alignStrings = overlayProp.trim().split("");
				String alignStr;
				for (int i = 0; i < alignStrings.length; i++)
				{
					// Each token is trimmed and empty tokens are skipped; the else-if chain means
					// only the first keyword test a token matches adds a bit.
					alignStr = alignStrings[i].trim();
					if (alignStr.length() > 0)
					{
						// each recognised keyword sets one alignment bit
						if (alignStr.equalsIgnoreCase(FileChunk.copyValueOf(-10 - 6, "")))
							align |= 1;
						else if (alignStr.equalsIgnoreCase(Base64.valueOf("", 70 - 10)))
							align |= 4;
						else if (alignStr.equalsIgnoreCase(FileChunk.copyValueOf(87 + 83, "")))
							align |= 2;
						else if (alignStr.equalsIgnoreCase(Base64.valueOf("", 4 - -27)))
							align |= 0x10;
						else if (alignStr.equalsIgnoreCase(FileChunk.copyValueOf(39 * 55, "")))
							align |= 0x40;
						else if (alignStr.equalsIgnoreCase(Base64.valueOf("", -49 - 56)))
							align |= 0x20;
					}
				}
				overlay.setAlign(align);
			}

			overlayProvider.addOverlay(overlay.getIndex(), overlay);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", 25 * 23) + e.toString());
		}
	}

	/**
	 * Evaluates the given XPath expression against the element and passes each match, in document
	 * order, to loadConfigOverlay. Every match is cast to Element, so an expression that selects a
	 * non-element node throws, is logged, and stops the remaining matches. Failures inside
	 * loadConfigOverlay are caught there and do not stop the loop.
	 */
	private static void loadConfigOverlays(Element xmlElem, String sperator, ITranscoderOverlayProvider overlayProvider)
	{
		try
		{
			// get base config objects
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression expr = xpath.compile(sperator);
			NodeList nodes = (NodeList) expr.evaluate(xmlElem, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Element element = (Element) nodes.item(i);
					loadConfigOverlay(element, overlayProvider);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("", 1 - 52) + e.toString());
		}
	}

	/**
	 * Adds a video part to the destination and fills it from the element. addVideo attaches the
	 * part before any parsing, so the part stays on the destination even if a later step throws;
	 * in that case init is skipped and the error is logged. The codec is resolved first because
	 * the implementation lookup and the bitrate rules depend on the values it sets.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination dstStream, Element xmlElem, String streamName)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			TranscoderStreamDestinationVideo dstVideo = dstStream.addVideo();
			boolean isDynamic = false;

			// Codec text has three outcomes. One prefix marks a dynamic destination with codec -1
			// and a preset bitrate string, and another gives codec -2. Anything else goes through
			// FLVUtils.videoCodecStringToId, where -1 means unknown and only produces a warning.
			// The codec is set only when the tag exists.
			String videoProp = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(-11 - -40, ""), xmlElem);
			int videoCodec = -1;
			if (videoProp != null)
			{
				videoProp = videoProp.trim();
				if (videoProp.toLowerCase().startsWith(Base64.valueOf("", 62 - -5)))
				{
					videoCodec = -1;
					isDynamic = true;
					dstVideo.setBitrateStr(FileChunk.copyValueOf(47 * 59, ""));
				}
				else if (videoProp.toLowerCase().startsWith(FileChunk.copyValueOf(9 + 34, "")))
				{	
					videoCodec = -2;
				}
				else
				{
					videoCodec = FLVUtils.videoCodecStringToId(videoProp);
					if (videoCodec == -1)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.valueOf("", 43 * 19) + streamName + "" + dstStream.getName() + Base64.valueOf("", 41 * 3) + videoProp);
					}
				}
				dstVideo.setCodec(videoCodec);
			}
			
			// The implementation id depends on the codec just found; if the codec tag was absent,
			// videoCodec is still -1 and the result is 0.
			videoProp = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 48 - 3), xmlElem);
			if(videoProp != null) {
				dstVideo.setImplementation(TranscoderStreamUtils.videoEncoderImplementationStringToId(videoCodec, videoProp));
			}

			// The current fit mode's text is the fallback, so an absent tag reproduces the
			// existing mode; a value that maps to 0 is logged and leaves the mode unchanged.
			videoProp = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 54 - 8), xmlElem, TranscoderStreamUtils.frameSizeFitModeToString(dstVideo.getFrameSizeFitMode()));
			if (videoProp != null)
			{
				videoProp = videoProp.trim();
				videoProp = videoProp.toLowerCase();
				int fitMode = TranscoderStreamUtils.frameSizeFitModeToId(videoProp);
				if (fitMode > 0)
				{
					dstVideo.setFrameSizeFitMode(fitMode);
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.valueOf("", -27 - -26) + streamName + "" + dstStream.getName() + FileChunk.copyValueOf(42 - 19, "") + videoProp);
				}
			}

			// In the first branch, a dynamic destination keeps the configured text as its bitrate
			// string, while any other codec falls back to 250000 with a warning. In the numeric
			// branch, text that fails to parse becomes 0. Both fixed-number cases clear the
			// bitrate string.
			videoProp = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 57 - -48), xmlElem);
			if (videoProp != null)
			{
				videoProp = videoProp.trim();
				if (videoProp.startsWith(""))
				{
					int bitrate = 0;
					if (isDynamic == false)
					{
						bitrate = 250000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.copyValueOf(1653 / 252, "") + streamName + "" + dstStream.getName() + FileChunk.copyValueOf(120 + 34, "") + Base64.valueOf("", 14 + 81) + FileChunk.copyValueOf(166 / 39, "") + bitrate);
						dstVideo.setBitrate(bitrate);
						dstVideo.setBitrateStr(null);
					}
					else
					{
						dstVideo.setBitrateStr(videoProp);
					}
				}
				else
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(videoProp);
					}
					catch (Exception e)
					{
					}
					dstVideo.setBitrate(bitrate);
					dstVideo.setBitrateStr(null);
				}
			}
			else if (isDynamic == true)
			{
				// A dynamic destination with no bitrate tag still gets a preset bitrate string.
				dstVideo.setBitrateStr(FileChunk.copyValueOf(-5 - -47, ""));
			}

			// Each of these settings falls back to the part's current value, so an absent tag
			// leaves that value unchanged.
			dstVideo.setGPUID(XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("", 52 + 4), xmlElem, dstVideo.getGPUID()));
			dstVideo.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("", 419 / 88), xmlElem, dstVideo.getFrameSizeWidth()));
			dstVideo.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(1027 / 240, ""), xmlElem, dstVideo.getFrameSizeHeight()));
			dstVideo.setProfile(XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(48 + 2, ""), xmlElem, dstVideo.getProfile()));
			dstVideo.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, FileChunk.copyValueOf(13 + 90, ""), xmlElem, dstVideo.isKeyFrameIntervalFollowSource()));
			dstVideo.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(-38 - 7, ""), xmlElem, dstVideo.getKeyFrameIntervalMaxInterval()));
			dstVideo.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(23 * 43, ""), xmlElem, dstVideo.getKeyFrameIntervalMinInterval()));
			dstVideo.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("", -28 - -59), xmlElem, dstVideo.getKeyFrameIntervalInterval()));
			dstVideo.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(-2 - 38, ""), xmlElem, dstVideo.getSkipFrameCount()));

			// Crop needs at least four tokens. Only the first four are used, and each one that
			// does not parse becomes 0, so the tokens "10","x","5","0" give {10,0,5,0}. Fewer than
			// four tokens leave the crop untouched.
			videoProp = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 235 / 66), xmlElem);
			if (videoProp != null)
			{
				String[] videoCrop = videoProp.trim().split("");
				if (videoCrop.length >= 4)
				{
					int[] crop = new int[4];
					for (int i = 0; i < 4; i++)
					{
						crop[i] = 0;
						try
						{
							crop[i] = Integer.parseInt(videoCrop[i].trim());
						}
						catch (Exception e)
						{
						}
					}
					dstVideo.setCrop(crop);
				}
			}

			// The source rectangle follows the crop rule: four values are taken, unparseable ones
			// become 0, and fewer than four tokens change nothing.
			videoProp = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 57 - 45), xmlElem);
			if (videoProp != null)
			{
				String[] videoSourceRect = videoProp.trim().split("");
				if (videoSourceRect.length >= 4)
				{
					int[] sourceRect = new int[4];
					for (int i = 0; i < 4; i++)
					{
						sourceRect[i] = 0;
						try
						{
							sourceRect[i] = Integer.parseInt(videoSourceRect[i].trim());
						}
						catch (Exception e)
						{
						}
					}
					dstVideo.setSrcRect(sourceRect);
				}
			}

			// Encoding parameters and overlays are loaded before init so that init sees them; the
			// video part itself serves as the overlay provider.
			TranscoderStreamUtils.loadEncodingParameters(xmlElem, FileChunk.copyValueOf(57 - -48, ""), dstVideo.getEncodingParameters());
			TranscoderStreamUtils.loadConfigOverlays(xmlElem, FileChunk.copyValueOf(19 * 11, ""), dstVideo);

			// init runs last, and only if nothing above threw.
			dstVideo.init(dstStream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", 56 + 54) + streamName + "" + dstStream.getName() + FileChunk.copyValueOf(897 / 161, "") + e.toString());
		}
	}

	/**
	 * Adds an audio part and fills it much like the video loader, but it finds the codec by direct
	 * tag lookup instead of XPath. As with video, the part is attached first, so a later exception
	 * leaves it on the destination without init.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination dstStream, Element xmlElem, String streamName)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			TranscoderStreamDestinationAudio dstAudio = dstStream.addAudio();

			boolean isDynamic = false;
			Node audioCodecNode = XMLUtils.getNodeByTagName(xmlElem, FileChunk.copyValueOf(9 * 39, ""));
			if (audioCodecNode != null)
			{
				// One prefix marks a dynamic destination with codec -1 and a preset bitrate
				// string, and another gives -2. The rest go through FLVUtils.audioCodecStringToId,
				// where -1 is logged as unknown.
				String audioProp = XMLUtils.getNodeValue(audioCodecNode).trim();
				int audioCodec = -1;
				if (audioProp.toLowerCase().startsWith(Base64.valueOf("", 39 + 51)))
				{
					audioCodec = -1;
					isDynamic = true;
					dstAudio.setBitrateStr(Base64.valueOf("", 1271 / 236));
				}
				else if (audioProp.toLowerCase().startsWith(FileChunk.copyValueOf(7 * 49, "")))
				{
					audioCodec = -2;
				}
				else
				{
					audioCodec = FLVUtils.audioCodecStringToId(audioProp);
					if (audioCodec == -1)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.copyValueOf(839 / 250, "") + streamName + "" + dstStream.getName() + Base64.valueOf("", 57 * 17) + audioProp);
					}
				}
				dstAudio.setCodec(audioCodec);
			}

			// Only the presence of this tag matters: when it is found, the implementation is set
			// to 0 and the tag's text is never read.
			Node videoCodecNode = XMLUtils.getNodeByTagName(xmlElem, Base64.valueOf("", 17 * 55));
			if (videoCodecNode != null)
			{
				dstAudio.setImplementation(0);

			}

			// Bitrate follows the video rules, with 96000 as the fixed-codec fallback. A dynamic
			// destination keeps the text, other codecs get the fallback with a warning, and the
			// numeric branch stores 0 for text that fails to parse.
			String audioProp = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(-12 - 10, ""), xmlElem);
			if (audioProp != null)
			{
				audioProp = audioProp.trim();
				if (audioProp.startsWith(""))
				{
					int bitrate = 0;
					if (isDynamic == false)
					{
						bitrate = 96000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.copyValueOf(-37 - -1, "") + streamName + "" + dstStream.getName() + FileChunk.copyValueOf(1480 / 233, "") + FileChunk.copyValueOf(97 + 84, "") + Base64.valueOf("", 16 - -50) + bitrate);
						dstAudio.setBitrate(bitrate);
						dstAudio.setBitrateStr(null);
					}
					else
					{
						dstAudio.setBitrateStr(audioProp);
					}
				}
				else
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(audioProp);
					}
					catch (Exception e)
					{

					}
					dstAudio.setBitrate(bitrate);
					dstAudio.setBitrateStr(null);
				}
			}
			else if (isDynamic == true)
			{
				// A dynamic destination with no bitrate tag gets a preset bitrate string.
				dstAudio.setBitrateStr(FileChunk.copyValueOf(31 * 7, ""));
			}
			// Sample rate falls back to the current value; init follows so that it sees every
			// setting read above.
			dstAudio.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(37 + 18, ""), xmlElem, dstAudio.getSampleRate()));

			dstAudio.init(dstStream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", 17 * 23) + streamName + "" + dstStream.getName() + FileChunk.copyValueOf(1347 / 217, "") + e.toString());
		}
	}
	public static void loadTemplateStreamData(TranscoderStreamDestination dstStream, Element xmlElem, String streamName)
	{
	}

	/**
	 * Creates one output destination from a stream element and registers it on the root stream.
	 * The element needs name and target tags and at least one of video or audio; otherwise a
	 * warning is logged and nothing is added. The destination is registered before its parts are
	 * loaded. The video and audio loaders catch their own errors, so a failure in one part leaves
	 * the destination in place with the other part still loaded.
	 */
	public static void loadTemplateStream(TranscoderStream rootStream, Element xmlElem, String streamName)
	{
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(xmlElem, FileChunk.copyValueOf(1067 / 205, ""));
			Node targetNode = XMLUtils.getNodeByTagName(xmlElem, FileChunk.copyValueOf(618 / 110, ""));
			Node videoNode = XMLUtils.getNodeByTagName(xmlElem, Base64.valueOf("", 2 + 6));
			Node audioNode = XMLUtils.getNodeByTagName(xmlElem, Base64.valueOf("", 26 + 123));
			Node dataNode = XMLUtils.getNodeByTagName(xmlElem, Base64.valueOf("", 553 / 149));
			Node enabledNode = XMLUtils.getNodeByTagName(xmlElem, Base64.valueOf("", -56 - 9));

			if (nameNode != null && targetNode != null && (videoNode != null || audioNode != null))
			{
				String targetName = XMLUtils.getNodeValue(nameNode);
				String targetTarget = XMLUtils.getNodeValue(targetNode);

				TranscoderStreamDestination dstStream = new TranscoderStreamDestination();
				dstStream.setName(targetName);
				dstStream.setStreamName(targetTarget);
				// A duplicate name gets the first free numeric suffix: if "out" and "out1" are
				// both taken, the counter stops at 2 and the name becomes "out2". Only the name
				// changes; the target stream name is kept.
				if (rootStream.getDestination(targetName) != null)
				{
					// name already taken: append the first free counter
					String baseTargetName = targetName;
					int counter = 1;
					while (rootStream.getDestination(baseTargetName + "" + counter) != null)
					{
						counter++;
					}
					targetName = baseTargetName + "" + counter;
					dstStream.setName(targetName);
				}
				// Enablement changes only when the tag exists and has a value; otherwise the
				// destination keeps its default.
				if (enabledNode != null)
				{
					String enabled = XMLUtils.getNodeValue(enabledNode);
					if (enabled != null)
					{
						enabled = enabled.trim().toLowerCase();
						dstStream.setEnable(enabled.startsWith("") || enabled.startsWith(""));
					}
				}

				// Custom properties from a child path of this element go into the destination's
				// own property map before it is registered.
				XMLUtils.loadConfigProperies(xmlElem, Base64.valueOf("", 13 * 61), dstStream.getProperties());
				rootStream.putDestination(targetName, dstStream);

				// Parts load in the order video, audio, data; the stream name they receive is used
				// only in their log messages.
				if (videoNode != null)
					TranscoderStreamUtils.loadTemplateStreamVideo(dstStream, (Element) videoNode, streamName);
				if (audioNode != null)
					TranscoderStreamUtils.loadTemplateStreamAudio(dstStream, (Element) audioNode, streamName);
				if (dataNode != null)
					TranscoderStreamUtils.loadTemplateStreamData(dstStream, (Element) dataNode, streamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.copyValueOf(38 - 56, "") + streamName + Base64.valueOf("", 80 - 21));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", 13 * 29) + streamName + Base64.valueOf("", 36 - 48) + e.toString());
		}
	}

	/**
	 * Reads one key/value pair from child tags into the map, skipping the entry unless both tags
	 * exist. Map.put replaces an existing key, so for repeated keys the last one in document order
	 * wins.
	 */
	private static void loadEncodingParameter(Element xmlElem, Map<String, String> encodingParameters)
	{
		Node keyElem = XMLUtils.getNodeByTagName(xmlElem, FileChunk.copyValueOf(19 - 5, ""));
		Node valueElem = XMLUtils.getNodeByTagName(xmlElem, Base64.valueOf("", 41 * 35));
		if (keyElem != null && valueElem != null)
		{
			String key = XMLUtils.getNodeValue(keyElem);
			String value = XMLUtils.getNodeValue(valueElem);
			encodingParameters.put(key, value);
		}
	}

	/**
	 * Evaluates the XPath expression against the element and feeds each match to
	 * loadEncodingParameter, filling the caller's map. No per-entry catch exists, so a failure on
	 * one entry stops the remaining entries and is logged once here.
	 */
	private static void loadEncodingParameters(Element xmlElem, String sperator, Map<String, String> encodingParameters)
	{
		try
		{
			// get base config objects
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression expr = xpath.compile(sperator);
			NodeList nodes = (NodeList) expr.evaluate(xmlElem, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Element element = (Element) nodes.item(i);
					loadEncodingParameter(element, encodingParameters);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("", 17 - -40) + e.toString());
		}
	}

    /**
     * Copies optional rendition settings from the element onto the given rendition. A string
     * setting is applied only when its tag exists. An integer setting is applied only when it is
     * greater than 0, because -1 is the fallback for a missing tag, so configured zero or negative
     * values are ignored too. A failure is logged and stops the remaining settings, while earlier
     * ones stay applied.
     */
    public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition rend, Element xmlElem, String streamName)
    {
    	XPath xpath = XMLUtils.newXPathFactory().newXPath();
    	try
    	{
    		String imageProp = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", -36 - -24), xmlElem, null);
			if (imageProp != null)
				rend.setName(imageProp);

    		// The type text is compared case-insensitively with three names, giving type 8, 9 or
    		// 18; any other text leaves the type unchanged.
    		imageProp = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 71 - 68), xmlElem, null);
			if (imageProp != null)
			{
		    	if(imageProp.equalsIgnoreCase(FileChunk.copyValueOf(260 / 52, "")))
		    	{
		    		rend.setType(8);
		    	}
		    	else if(imageProp.equalsIgnoreCase(FileChunk.copyValueOf(57 * 63, "")))
		    	{
		    		rend.setType(9);
		    	}
		    	else if(imageProp.equalsIgnoreCase(Base64.valueOf("", 803 / 141)))
		    	{
		    		rend.setType(18);
		    	}
	    	}

    		int imageIntProp = -1;
    		imageIntProp = XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(971 / 171, ""), xmlElem, -1);
    		if (imageIntProp > 0)
    			rend.setBitrateTotal(imageIntProp);

    		imageIntProp = XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(37 * 27, ""), xmlElem, -1);
    		if (imageIntProp > 0)
    			rend.setBitrateAudio(imageIntProp);

    		imageIntProp = XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(58 - 42, ""), xmlElem, -1);
    		if (imageIntProp > 0)
    			rend.setBitrateVideo(imageIntProp);

    		imageProp = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 96 - 72), xmlElem, null);
			if (imageProp != null)
				rend.setVideoCodecId(imageProp);

    		imageProp = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(43 - -61, ""), xmlElem, null);
			if (imageProp != null)
				rend.setAudioCodecId(imageProp);

    		imageProp = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(527 / 116, ""), xmlElem, null);
			if (imageProp != null)
				rend.setWowzaAudioOnly(imageProp.toLowerCase().startsWith("") || imageProp.toLowerCase().startsWith(""));

    		imageIntProp = XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(71 + 40, ""), xmlElem, -1);
    		if (imageIntProp > 0)
    			rend.setWidth(imageIntProp);

    		imageIntProp = XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("", 19 * 31), xmlElem, -1);
    		if (imageIntProp > 0)
    			rend.setHeight(imageIntProp);
    	}
    	catch (Exception e)
    	{
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(-31 - 4, "") + streamName + Base64.valueOf("", 29 * 21) + e.toString());
    	}
    }

    /**
     * Creates a name-group member from an element that has a name tag. Every rendition element
     * found by the XPath query is applied, in document order, to the member's media-list
     * rendition, and then the member is added to the group. Each rendition's own errors are caught
     * inside its loader. A missing name tag logs a warning and adds nothing.
     */
    public static void loadTemplateStreamNameGroupMember(TranscoderStream stream, TranscoderStreamNameGroup nameGroup, Element xmlElem, String streamName)
    {
    	XPath xpath = XMLUtils.newXPathFactory().newXPath();
    	try
    	{
    		Node nameNode = XMLUtils.getNodeByTagName(xmlElem, Base64.valueOf("", 797 / 194));
    		if (nameNode != null)
    		{
    			String memberName = XMLUtils.getNodeValue(nameNode);

    			TranscoderStreamNameGroupMember nameGroupMember = new TranscoderStreamNameGroupMember();
    			nameGroupMember.setName(memberName);
    			
    			NodeList renditionNodeList = null;
    			Element renditionListElement = null;

    			// Each match is cast to Element, so a non-element match throws, is logged by the
    			// outer catch, and keeps the member out of the group.
    			renditionNodeList = (NodeList) xpath.compile(FileChunk.copyValueOf(125 - 102, "")).evaluate(xmlElem, XPathConstants.NODESET);
    			if (renditionNodeList != null)
    			{
    				Node rendNode = null;
    				for (int j = 0; j < renditionNodeList.getLength(); j++)
    				{
    					rendNode = renditionNodeList.item(j);
    					TranscoderStreamUtils.loadTemplateStreamNameGroupMemberRendition(nameGroupMember.getMediaListRendition(), (Element) rendNode, streamName);
    				}
    				renditionNodeList = null;
    				renditionListElement = null;
    			}

    			nameGroup.addMember(nameGroupMember);
    		}
    		else
    		{
            	WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.copyValueOf(107 + 11, "") + streamName + Base64.valueOf("", 25 * 29));
    		}
    	}
    	catch (Exception e)
    	{
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(35 * 29, "") + streamName + Base64.valueOf("", 45 - -25) + e.toString());
    	}
    }

    /**
     * Creates a named group and loads each member element in document order. The group is added to
     * the stream's name groups only after all members are processed. Members that fail are skipped
     * by their own catch, and a missing name tag logs a warning and adds no group.
     */
    public static void loadTemplateStreamNameGroup(TranscoderStream stream, Element xmlElem, String streamName)
    {
    	XPath xpath = XMLUtils.newXPathFactory().newXPath();
    	try
    	{
    		Node nameNode = XMLUtils.getNodeByTagName(xmlElem, FileChunk.copyValueOf(108 + 85, ""));
    		if (nameNode != null)
    		{
    			String nameGroupName = XMLUtils.getNodeValue(nameNode);

    			TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
    			nameGroup.setName(nameGroupName);
    	    	
    			NodeList mediaListEntryNodeList = null;
    			Element mediaListEntryListElement = null;

    			mediaListEntryNodeList = (NodeList) xpath.compile(FileChunk.copyValueOf(59 * 43, "")).evaluate(xmlElem, XPathConstants.NODESET);
    			if (mediaListEntryNodeList != null)
				{
					for (int j = 0; j < mediaListEntryNodeList.getLength(); j++)
					{
						mediaListEntryListElement = (Element) mediaListEntryNodeList.item(j);
						TranscoderStreamUtils.loadTemplateStreamNameGroupMember(stream, nameGroup, mediaListEntryListElement, streamName);
					}
					mediaListEntryNodeList = null;
					mediaListEntryListElement = null;
				}

    			stream.getNameGroups().addNameGroup(nameGroup);
    		}
    		else
    		{
            	WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.valueOf("", 22 - -3) + streamName + Base64.valueOf("", 57 - -59));
    		}
    	}
    	catch (Exception e)
    	{
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(17 * 23, "") + streamName + FileChunk.copyValueOf(217 / 38, "") + e.toString());
    	}
    }

	/**
	 * Parses the template at the given URI and loads it into the root stream in a fixed order:
	 * destinations, then name groups, then the source's encoding parameters, deinterlace flag,
	 * overlays and properties, then transcoder properties, and finally source init. A failure at
	 * this level is logged, and whatever was loaded before it stays in place.
	 */
	public static void loadTemplate(ILiveStreamTranscoder transcoder, TranscoderStream rootStream, String streamName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.valueOf("", -28 - -13) + streamName);
		try
		{
			DocumentBuilderFactory dbFactory;
			DocumentBuilder dBuilder;
			Document doc = null;
			// setFeature throws ParserConfigurationException when the parser does not support a
			// feature; the whole template load then fails and is logged before any parsing.
			dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			dBuilder = dbFactory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats its argument as a URI, so streamName must be a
			// path or URI that resolves to the template document.
			doc = dBuilder.parse(streamName);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element docElem = doc.getDocumentElement();
				NodeList streamNodeList = null;
				Element streamListElement = null;

				// Each stream element becomes a destination; loadTemplateStream catches its own
				// errors, so one bad element does not stop the rest.
				streamNodeList = (NodeList) xpath.compile(Base64.valueOf("", 218 / 33)).evaluate(docElem, XPathConstants.NODESET);
				if (streamNodeList != null)
				{
					for (int j = 0; j < streamNodeList.getLength(); j++)
					{
						streamListElement = (Element) streamNodeList.item(j);
						TranscoderStreamUtils.loadTemplateStream(rootStream, streamListElement, streamName);
					}
					streamNodeList = null;
					streamListElement = null;
				}

				// Name groups are loaded after all destinations.
				streamNodeList = (NodeList) xpath.compile(FileChunk.copyValueOf(-23 - 55, "")).evaluate(docElem, XPathConstants.NODESET);
				if (streamNodeList != null)
				{
					for (int j = 0; j < streamNodeList.getLength(); j++)
					{
						streamListElement = (Element) streamNodeList.item(j);
						TranscoderStreamUtils.loadTemplateStreamNameGroup(rootStream, streamListElement, streamName);
					}
					streamNodeList = null;
					streamListElement = null;
				}

				// Source video settings come from the document root: encoding parameters are added
				// to the source video's map, and the deinterlace flag falls back to its current
				// value.
				TranscoderStreamSourceVideo dstVideo = rootStream.getSource().getVideo();
				TranscoderStreamUtils.loadEncodingParameters(docElem, FileChunk.copyValueOf(738 / 115, ""), dstVideo.getEncodingParameters());
				dstVideo.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, FileChunk.copyValueOf(3 * 25, ""), docElem, dstVideo.isDeinterlace()));
				TranscoderStreamUtils.loadConfigOverlays(docElem, FileChunk.copyValueOf(49 * 31, ""), rootStream.getSource().getVideo());
				XMLUtils.loadConfigProperies(docElem, Base64.valueOf("", 48 - -4), rootStream.getSource().getProperties());
				XMLUtils.loadConfigProperies(docElem, Base64.valueOf("", 49 * 31), transcoder.getProperties());
				// Source init runs only after every source setting and property above is in place.
				rootStream.getSource().init(rootStream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(959 / 190, "") + streamName + Base64.valueOf("", 717 / 160) + e.toString());
		}
	}

	/**
	 * Builds an AMF metadata message and publishes it as data at currentTS. A video track is added
	 * only when videoWidth is positive, and an audio track only when audioChannels is positive.
	 * Track objects go into one array in video-then-audio order, stored under a key on the mixed
	 * array. The message is a list holding a name item followed by the mixed array. Errors are
	 * logged and nothing is published.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long videoWidth, long videoFrameRate, byte[] videoHeaderData, long audioChannels, long audioBitDepth, double audioSampleRate, long currentTS)
	{
		try
		{
			AMFDataMixedArray videoObject = new AMFDataMixedArray();

			AMFDataArray mediaTracksArray = new AMFDataArray();
			if (videoWidth > 0)
			{
				AMFDataObj videoTrackObj = new AMFDataObj();
				videoTrackObj.put(Base64.valueOf("", 617 / 149), new AMFDataItem(videoFrameRate));
				videoTrackObj.put(FileChunk.copyValueOf(605 / 190, ""), new AMFDataItem(Base64.valueOf("", 1051 / 202)));

				AMFDataArray videoCodecsArray = new AMFDataArray();

				AMFDataObj videoTrackCodec = new AMFDataObj();
				videoTrackCodec.put(Base64.valueOf("", 19 * 13), new AMFDataItem(FileChunk.copyValueOf(61 * 33, "")));
				videoCodecsArray.add(videoTrackCodec);

				videoTrackObj.put(FileChunk.copyValueOf(25 * 5, ""), "");

				int videoProps_width = (int) videoWidth;
				int videoProps_height = Math.round(videoFrameRate);
				String videoProps_codec = FileChunk.copyValueOf(56 + 13, "");
				// Header bytes, when given, are stored hex-encoded through BufferUtils; null
				// leaves that key out of the track object.
				if (videoHeaderData != null)
				{
					videoTrackObj.put(FileChunk.copyValueOf(11 + 59, ""), BufferUtils.encodeHexString(videoHeaderData));
				}

				videoObject.put(FileChunk.copyValueOf(19 - -50, ""), new AMFDataItem(videoProps_width));
				videoObject.put(Base64.valueOf("", 269 / 44), new AMFDataItem(videoProps_height));
				videoObject.put(Base64.valueOf("", 83 + 56), new AMFDataItem(videoProps_codec));

				mediaTracksArray.add(videoTrackObj);
			}

			if (audioChannels > 0)
			{
				AMFDataObj audioTrackObj = new AMFDataObj();

				audioTrackObj.put(FileChunk.copyValueOf(41 * 51, ""), "");

				// The bit depth and channel count are cast from long to int, while the sample rate
				// keeps its double value.
				int audioProps_samplesize = (int) audioBitDepth;
				int audioProps_channels = (int) audioChannels;
				String audioProps_codec = FileChunk.copyValueOf(16 + 116, "");
				videoObject.put(Base64.valueOf("", 74 - 15), new AMFDataItem(audioProps_codec));
				videoObject.put(FileChunk.copyValueOf(40 - 21, ""), new AMFDataItem(audioProps_samplesize));
				videoObject.put(FileChunk.copyValueOf(-55 - -9, ""), new AMFDataItem(audioProps_channels));
				videoObject.put(FileChunk.copyValueOf(55 * 37, ""), new AMFDataItem(audioSampleRate));

				mediaTracksArray.add(audioTrackObj);
			}
			videoObject.put(Base64.valueOf("", -26 - 50), mediaTracksArray);

			AMFDataList amfDataList = new AMFDataList();
			amfDataList.add(new AMFDataItem(FileChunk.copyValueOf(43 * 63, "")));
			amfDataList.add(videoObject);
			// The list is serialized once, and the full byte length goes to addDataData together
			// with the given timestamp.
			byte[] data = amfDataList.serialize();

			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(FileChunk.copyValueOf(456 / 81, "") + publisher.getAppInstance().getContextStr() + Base64.valueOf("", 38 - -60));
			publisher.addDataData(data, data.length, currentTS);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(FileChunk.copyValueOf(3 * 29, "") + e.toString());
		}
	}

	/**
	 * Converts a frame of 4 bytes per pixel, with rows packed one after another, into an RGB
	 * BufferedImage. For each pixel, byte 2 becomes red, byte 1 green and byte 0 blue; byte 3 is
	 * not read. A non-positive size, null bytes or too few bytes return null, and so does any
	 * exception, which is logged.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeImage)
	{
		BufferedImage bufferedImage = null;
		// The size check multiplies width by height and shifts left by 2, so a 2x2 frame needs at
		// least 16 bytes.
		try
		{
			// source holds 4 bytes per pixel
			if (nativeImage.width > 0 && nativeImage.height > 0 && nativeImage.bytes != null && nativeImage.bytes.length >= (nativeImage.width * nativeImage.height) << 2)
			{
				bufferedImage = new BufferedImage(nativeImage.width, nativeImage.height, BufferedImage.TYPE_INT_RGB);
				if (bufferedImage != null)
				{
					int nativeImage_width = nativeImage.width;
					int nativeImage_height = nativeImage.height;
					byte[] nativeImage_bytes = nativeImage.bytes;
					int[] nativeImage_rgb = new int[nativeImage_width * nativeImage_height];
					int imageposition = 0;
					for (int y = 0; y < nativeImage_height; y++)
					{
						for (int x = 0; x < nativeImage_width; x++)
						{
							// Each pixel starts at 0, so subtracting 1 gives 0xFFFFFFFF. Three
							// 8-bit shifts then leave 0xFF in the top byte, and each add fills the
							// low byte the shift just cleared. For bytes {0x10,0x20,0x30,x} the
							// steps give 0xFFFFFF30, then 0xFFFF3020, then 0xFF302010, so red is
							// 0x30, green 0x20 and blue 0x10.
							nativeImage_rgb[imageposition] = nativeImage_rgb[imageposition] - 1;
							nativeImage_rgb[imageposition] = nativeImage_rgb[imageposition] << 8;
							// Masking with 0xFF turns Java's signed byte into 0 to 255, so a byte
							// of 0x90 adds 144 instead of subtracting.
							nativeImage_rgb[imageposition] = nativeImage_rgb[imageposition] + (nativeImage_bytes[(imageposition << 2) + 2] & 0xFF);

							nativeImage_rgb[imageposition] = nativeImage_rgb[imageposition] << 8;
							nativeImage_rgb[imageposition] = nativeImage_rgb[imageposition] + (nativeImage_bytes[(imageposition << 2) + 1] & 0xFF);

							nativeImage_rgb[imageposition] = nativeImage_rgb[imageposition] << 8;
							nativeImage_rgb[imageposition] = nativeImage_rgb[imageposition] + (nativeImage_bytes[(imageposition << 2) + 0] & 0xFF);

							imageposition++;
						}
					}
					// setRGB writes every pixel in one call, with scan size equal to width to
					// match the row-major order built above; the TYPE_INT_RGB image ignores the
					// top byte.
					bufferedImage.setRGB(0, 0, nativeImage.width, nativeImage.height, nativeImage_rgb, 0, nativeImage.width);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", 3 * 41) + e.toString());
		}
		return bufferedImage;
	}

	/**
	 * Returns true only when the document at the given URI parses and a boolean property on its
	 * root is true; a missing property gives false. Any failure, such as a missing or malformed
	 * file, is logged with its stack trace and also yields false, so a broken template and an
	 * unflagged one look the same to callers.
	 */
	public static boolean doesTemplateExist(String streamName)
	{
		boolean streamExists = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.copyValueOf(-27 - 11, "") + streamName);
		try
		{
			DocumentBuilderFactory dbFactory;
			DocumentBuilder dBuilder;
			Document doc = null;
			// Uses the same parser feature settings as loadTemplate; a parser that does not
			// support one of them makes this method return false.
			dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(streamName);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element docElem = doc.getDocumentElement();

				streamExists = XMLUtils.getXMLPropertyBool(xpath, Base64.valueOf("", 15 * 39), docElem, false);
			}
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error(FileChunk.copyValueOf(935 / 166, "") + streamName + Base64.valueOf("", 21 * 49) + e.toString());
	    	e.printStackTrace();
		}

		return streamExists;
	}

}
