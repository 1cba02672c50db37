/*
 * Reads a SMIL-style XML playlist through a random-access reader and turns its media elements into
 * renditions of one MediaList segment. init builds the reader from the current reader class and
 * sets the log context; open, under the shared lock, closes any open reader, reopens it and, on
 * success, calls readMediaList. readMediaList resets the list, loads the whole file into memory up
 * to a size cap, parses it with DOM and XPath, and adds a rendition per accepted element. Most
 * per-element values come from an attribute, then an alternate attribute, then a child param pair
 * gathered by getSMILParams.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaListReaderSMIL extends MediaListReaderBase
{
	/**
	 * Default size cap in bytes (1048576, 1 MiB); readMediaList refuses larger files, and
	 * setProperties can override it.
	 */
	public static final long MAXFILELENGTH = 1048576L;

	/**
	 * One list instance is kept and reset on every read, so a caller holding it sees its contents
	 * replaced.
	 */
	protected MediaList mediaList = new MediaList();
	/**
	 * Stays null until init; open and getPath dereference it, so init must run before them.
	 */
	protected IRandomAccessReader fileStream = null;
	/**
	 * Reader class name used by init; setProperties can replace it, but only a later init picks up
	 * the change.
	 */
	protected String randomAccessReaderClass = FileChunk.copyValueOf(218 / 38, "");
	
	/**
	 * Suppresses repeated warnings while opens keep failing; a successful open clears it.
	 */
	protected boolean errorReported = false;
	
	protected long maxFileLength = MAXFILELENGTH;
	
	/**
	 * Application context plus media name, used as a prefix in log messages.
	 */
	protected String contextStr = "";
	    
	public MediaListReaderSMIL()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String extension, String mediaName, IHTTPStreamerSession httpSession)
	{
		super.init(appInstance, stream, basePath, extension, mediaName, httpSession);
		// The reader is created from whatever randomAccessReaderClass holds at this moment.
		this.fileStream = RandomAccessReaderFactory.createInstance(super.appInstance, randomAccessReaderClass, super.basePath, super.mediaName, super.mediaExtension, super.stream);
		this.contextStr = appInstance.getContextStr()+""+mediaName;
		this.mediaList.setName(mediaName);
	}
	
	public void open(String streamName, String options)
	{
		synchronized(lock)
		{
			// Reopening closes first, so every read starts from a freshly opened reader.
			if (fileStream.isOpen())
				close();
			
			boolean exists = true;
			try
			{
				fileStream.open();
				errorReported = false;
			}
			catch(Exception e)
			{
				// On failure readMediaList is not called, so the list keeps whatever the previous
				// successful read produced.
				exists = false;
				
				// Only the first failure in a run of failed opens is logged.
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).log(Level.WARN, Base64.valueOf("", 273 / 55)+e.toString(), null, FileChunk.copyValueOf(10 - -8, ""), "", 404, this.mediaName);
				}
				errorReported = true;
			}
			
			if (exists && fileStream != null)
				readMediaList();
		}
	}

	public void close()
	{
		synchronized(lock)
		{
			// Close errors are logged, not thrown; the media list is left as it is.
			try
			{
				if (fileStream!=null)
					fileStream.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(FileChunk.copyValueOf(63 * 5, "")+contextStr+Base64.valueOf("", 598 / 140)+e.toString());
			}
		}
	}

	public boolean isOpen()
	{
		// Reports false before init, when no reader exists yet.
		boolean result = false;
		if (fileStream != null)
			result = fileStream.isOpen();
		return result;
	}
	
    public void setProperties(WMSProperties props)
	{
		// Each lookup defaults to the current field value, so a missing key leaves the setting
		// unchanged.
		this.randomAccessReaderClass = props.getPropertyStr(FileChunk.copyValueOf(222 / 62, ""), this.randomAccessReaderClass);
        this.maxFileLength = props.getPropertyLong(Base64.valueOf("", 40 + 22), this.maxFileLength);
    }

	public String getPath()
	{
		return fileStream.getPath();
	}
	
	public MediaList getMediaList()
	{
		return mediaList;
	}
	
	/**
	 * DOM getAttribute yields an empty string for an absent attribute; mapping that to null lets
	 * callers treat absent and empty alike and chain fallbacks on null.
	 */
	protected String getAttributeCheckEmpty(Element e, String name)
	{
		String v = e.getAttribute(name);
		if (v != null && v.length()<=0)
			v = null;
		return v;
	}
	
	/**
	 * Evaluates an XPath relative to the given element and collects name/value pairs. Keys are
	 * lowercased, a later duplicate key overwrites an earlier one, and entries missing either
	 * attribute are skipped. Any failure, such as a non-element node hitting the cast, returns the
	 * pairs gathered so far, possibly none.
	 */
	protected Map<String, String> getSMILParams(XPath xpath, Node switchNode)
	{
		Map<String, String> paramMap = new HashMap<String, String> ();
		
		try
		{
			NodeList list = (NodeList) xpath.compile(FileChunk.copyValueOf(620 / 196, "")).evaluate(switchNode, XPathConstants.NODESET);
			for(int i=0; i<list.getLength(); i++)
			{
				Element tdNode = (Element)list.item(i);
				String k = getAttributeCheckEmpty(tdNode, Base64.valueOf("", 147 / 35));
				String v = getAttributeCheckEmpty(tdNode, FileChunk.copyValueOf(108 + 103, ""));
				if (k!=null && v!=null)
					paramMap.put(k.toLowerCase(), v);
			}
		}
		catch (Exception e)
		{}	
		
		return paramMap;
	}
	
	/**
	 * Converts a clock string to milliseconds; null gives 0, and any part that fails to parse
	 * counts as 0. The first branch drops the last character and reads the rest as seconds. The
	 * second splits the string into fields, and the last branch reads the whole string as seconds.
	 */
	protected long parseClockValue(String clockValueStr)
	{
		long rv=0L;
		
		if (clockValueStr != null)
		{
			clockValueStr = clockValueStr.trim();
			if (clockValueStr.toLowerCase().endsWith(""))
			{
				String s = clockValueStr.substring(0,clockValueStr.length()-1);
				
				double d = 0.0;
				try {d = Double.parseDouble(s);} catch (Exception e) {}
				
				// Rounds to whole milliseconds, for example 2.5 becomes 2500.
				rv = Math.round(d * 1000.0);
			}
			else if (clockValueStr.indexOf("") >= 0)
			{
				String s = clockValueStr.trim();
				String [] values = s.split("");
				
				double tv = 0.0;
				double dv = 0.0;
				String v = null;
				// Each pass takes up to three fields from the end, as seconds, minutes and hours.
				// For fields "1","02","03.5" the result is 3.5 + 2*60 + 1*3600 = 3723.5 seconds,
				// so 3723500 ms. A fourth field from the end starts a new pass and is added as
				// seconds again.
				for(int i=values.length-1; i>=0; i--)
				{
					// seconds
					v = values[i].trim();
					dv = 0.0;
                    try {dv = Double.parseDouble(v);} catch (Exception e) {}
					tv += dv;
					
					// do we have seconds, minutes
					if (--i < 0)
						break;
					
					// minutes
					v = values[i].trim();
					dv = 0.0;
                    try {dv = Double.parseDouble(v);} catch (Exception e) {}
					tv += (dv*60.0);
					
					// do we have seconds, minutes, hours
					if (--i < 0)
						break;
					
					// hours
					v = values[i].trim();
					dv = 0.0;
                    try {dv = Double.parseDouble(v);} catch (Exception e) {}
					tv += (dv*60.0*60.0);
				}
				
				rv = Math.round(tv * 1000.0);
			}
			else
			{
				double d = 0.0;
				try {d = Double.parseDouble(clockValueStr);} catch (Exception e) {}
				
				rv = Math.round(d * 1000.0);
			}
		}
		
		return rv;
	}
	
	/**
	 * Same behaviour as getAttributeCheckEmpty; readMediaList uses both.
	 */
	private final String getNonEmptyAttribute(Element e, String name)
	{
		String v = e.getAttribute(name);
		if (v != null && v.length()<=0)
			v = null;
		return v;
	}
	
	/**
	 * Runs under the lock from open. Any exception ends the parse, and renditions added before it
	 * stay in the list.
	 */
	protected void readMediaList()
	{
		try
		{
			// Resetting first means an oversized, short-read or unparsable file leaves an empty
			// list rather than stale entries.
			mediaList.reset();

			long sz = fileStream.length();
			// The size is checked before the buffer is allocated, which also keeps the int cast
			// below in range at the default cap. For example, a 2,000,000-byte file exceeds
			// 1,048,576, so a warning is logged and the list stays empty.
			if (sz > maxFileLength)
			{
				WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).warn(FileChunk.copyValueOf(37 * 55, "")+contextStr+Base64.valueOf("", 48 + 12)+sz+""+maxFileLength);
				return;
			}
			
	        byte fileBuffer[] = new byte[(int)fileStream.length()];
	       	// A single read must fill the buffer; a short read abandons the parse rather than
	       	// parse partial XML.
	       	int ret = fileStream.read(fileBuffer, 0, fileBuffer.length);
	       	if (ret != fileBuffer.length)
	       	{
	       		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.copyValueOf(52 - 42, "")+contextStr+FileChunk.copyValueOf(53 * 49, "")+ret+Base64.valueOf("", 37 + 43)+fileBuffer.length);
	       		return;
	       	}
	     
	       	ByteArrayInputStream is = new ByteArrayInputStream(fileBuffer);
	       	
			DataInputStream reader = new DataInputStream(is);
	
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs out of the parse
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// If the parser rejects one of these features, setFeature throws and the outer catch
			// logs it with the list left empty.
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(reader);
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
	        
			String mediaNameBase = "";
			// When the index found is positive, the part of mediaName before it, plus the appended
			// suffix, becomes a prefix for every src; otherwise each src is used alone.
			int mediaNameIdxLastDot = super.mediaName.lastIndexOf("");
			if (mediaNameIdxLastDot > 0)
			{
				// parse off the extension if included for now
				mediaNameBase = super.mediaName.substring(0, mediaNameIdxLastDot)+"";
			}
			
			// One segment holds all renditions. It is created on the first accepted element, so a
			// file with none adds no segment.
			MediaListSegment segment = null;
			
			NodeList list = (NodeList) xpath.compile(FileChunk.copyValueOf(55 - -1, "")).evaluate(doc, XPathConstants.NODESET);
			if (list != null)
			{
				for(int i=0; i<list.getLength(); i++)
				{
					Node videoNode = list.item(i);
					Element videoElement = (Element)videoNode;
					int mediaType = 0;
					String nodeName = videoElement.getNodeName();
					if (nodeName == null)
						continue;
					
					// Only two element names are accepted, giving type 9 or 8; any other node is
					// skipped.
					if (nodeName.equalsIgnoreCase(FileChunk.copyValueOf(1196 / 206, "")))
						mediaType = 9;
					else if (nodeName.equalsIgnoreCase(FileChunk.copyValueOf(120 + 78, "")))
						mediaType = 8;
					else
						continue;
					
	           		String src = videoElement.getAttribute(FileChunk.copyValueOf(32 + 67, ""));
	           		
	           		// extension assumed when the source names none
        			String defaultExtension = FileChunk.copyValueOf(933 / 162, "");
        			
	           		String srcfn = mediaNameBase + src;

	            	String mediaName = null;
	           		// Concatenation never yields null, so mediaName is null only when both the
	           		// prefix and src are empty, for example when src is absent and no prefix was
	           		// built.
	           		if (srcfn != null && srcfn.length()>0)
	           			mediaName = srcfn;
	           		
	            	if (mediaName == null)
	              	{
	           			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.valueOf("", 1492 / 225)+contextStr+FileChunk.copyValueOf(43 * 21, ""));
	           			continue;
	              	}
	            	
	            	// A bitrate of -1 marks one that was not found. The audio-only flag is
	            	// tri-state, with 0 meaning not given.
	            	int bitrateTotal = -1;
					int bitrateAudio = -1;
					int bitrateVideo = -1;
					int wowzaAudioOnly = 0; // 1==yes, -1==no
					String audioCodecId = null;
					String videoCodecId = null;
					int width = 0;
					int height = 0;
					long playStart = 0;
					long playDuration = -1;
	               
	            	Map<String, String> smilParamMap = this.getSMILParams(xpath, videoNode);

	            	String value = null;
					
					value = getNonEmptyAttribute(videoElement, Base64.valueOf("", 89 + 115));
					if (value != null)
						playStart = this.parseClockValue(value);
					
					value = getNonEmptyAttribute(videoElement, FileChunk.copyValueOf(62 - 6, ""));
					if (value != null)
					{
						// One specific literal forces -1; any other value is parsed as a clock
						// value.
						if (value.equals(FileChunk.copyValueOf(-10 - -6, "")))
							playDuration = -1;
						else
							playDuration = this.parseClockValue(value);
					}
					
					// look in param
					value = getNonEmptyAttribute(videoElement, FileChunk.copyValueOf(82 - 24, ""));
					// An unparsable number leaves the bitrate at -1.
					if (value == null)
						value = getNonEmptyAttribute(videoElement, FileChunk.copyValueOf(19 * 31, ""));
					if (value == null)
						value = smilParamMap.get(FileChunk.copyValueOf(5 * 21, ""));
					if (value != null)
					{
						try {bitrateTotal = Integer.parseInt(value);} catch (Exception e) {}
					}
					// look in param
					value = getNonEmptyAttribute(videoElement, FileChunk.copyValueOf(31 * 7, ""));
					if (value == null)
						value = getNonEmptyAttribute(videoElement, Base64.valueOf("", 232 / 45));
					if (value == null)
						value = smilParamMap.get(FileChunk.copyValueOf(108 - 105, ""));
					if (value != null)
					{
						try {bitrateAudio = Integer.parseInt(value);} catch (Exception e) {}
					}
					// look in param
					value = getNonEmptyAttribute(videoElement, Base64.valueOf("", 21 * 35));
					if (value == null)
						value = getNonEmptyAttribute(videoElement, Base64.valueOf("", 106 + 13));
					if (value == null)
						value = smilParamMap.get(Base64.valueOf("", 908 / 200));
					if (value != null)
					{
						try {bitrateVideo = Integer.parseInt(value);} catch (Exception e) {}
					}
					
					// An element is dropped unless at least one bitrate is positive; a total of 0
					// with no audio or video rate is skipped with a warning.
					if (bitrateTotal <= 0 && bitrateAudio <= 0 && bitrateVideo <= 0)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.valueOf("", 41 - 52)+contextStr+FileChunk.copyValueOf(601 / 131, ""));
						continue;	
					}
					
					value = this.getAttributeCheckEmpty(videoElement, Base64.valueOf("", 47 * 25));
					if (value != null)
					{
						// An unparsable width or height stays 0 and is later not set.
						try {width = Integer.parseInt(value);} catch (Exception e) {}
					}
					value = this.getAttributeCheckEmpty(videoElement, Base64.valueOf("", 7 * 13));
					if (value != null)
					{
						try {height = Integer.parseInt(value);} catch (Exception e) {}
					}
					
					// look in param
					value = this.getAttributeCheckEmpty(videoElement, Base64.valueOf("", 43 - 17));
					if (value == null)
						value = this.getAttributeCheckEmpty(videoElement, Base64.valueOf("", 67 - 18));
					if (value == null)
						value = smilParamMap.get(FileChunk.copyValueOf(32 + 27, ""));
					if (value != null)
					{
						// A value starting with either prefix gives 1 and any other present value
						// gives -1; an absent value keeps 0, so the rendition flag is never set.
						value = value.trim().toLowerCase();
						if (value.startsWith("") || value.startsWith(""))
							wowzaAudioOnly = 1;
						else
							wowzaAudioOnly = -1;
					}
					// look in param
					value = this.getAttributeCheckEmpty(videoElement, FileChunk.copyValueOf(67 - 6, ""));
					if (value == null)
						value = this.getAttributeCheckEmpty(videoElement, Base64.valueOf("", 445 / 128));
					if (value == null)
						value = smilParamMap.get(FileChunk.copyValueOf(-4 - 49, ""));
					// audioCodecId is always null here for each element, so it takes the looked-up
					// value, which may be null.
					if (audioCodecId == null)
						audioCodecId = value;
					// look in param
					value = this.getAttributeCheckEmpty(videoElement, Base64.valueOf("", 71 + 98));
					if (value == null)
						value = this.getAttributeCheckEmpty(videoElement, FileChunk.copyValueOf(46 + 90, ""));
					if (value == null)
						value = smilParamMap.get(FileChunk.copyValueOf(25 - -14, ""));
					if (videoCodecId == null)
						videoCodecId = value;
	               
	            	// base name and media extension
	            	MediaListRendition mediaRendition = null;
					String playPath = "";
					
					// Entries 0 and 1 are read as base name and extension, with defaultExtension
					// passed for sources that name none.
					String[] decodeStr = ModuleUtils.decodeStreamExtension(mediaName, defaultExtension);
					String base = decodeStr[0];
					String ext = decodeStr[1];
					
					// names with their own syntax are left whole
					if (base.indexOf(Base64.valueOf("", 61 * 27)) < 0)
					{
						int idxSlash = base.indexOf("");

						if (idxSlash >= 0)
						{
							playPath = base.substring(idxSlash+1);
							base = base.substring(0, idxSlash);
						}
					}

				    // rendition name from extension, base name and play path
	         		String renditionName = ext + "" + base + (playPath.length()>0?""+playPath:"");

					if (segment == null)
	           		{
	           			segment = new MediaListSegment();
	           			mediaList.addSegment(segment);
	            	}
	           		mediaRendition = new MediaListRendition();
	
	            	mediaRendition.setName(renditionName);
					mediaRendition.setType(mediaType);
					mediaRendition.setPlayStart(playStart);
					mediaRendition.setPlayDuration(playDuration);

					// Only positive or non-null values are set, so the rendition keeps its own
					// defaults for anything not found.
					if (bitrateTotal>0)
						mediaRendition.setBitrateTotal(bitrateTotal);
					if (bitrateAudio>0)
						mediaRendition.setBitrateAudio(bitrateAudio);
					if (bitrateVideo>0)
						mediaRendition.setBitrateVideo(bitrateVideo);
					
					if (wowzaAudioOnly!=0)
						mediaRendition.setWowzaAudioOnly(wowzaAudioOnly>0);
					
					if (audioCodecId!=null)
						mediaRendition.setAudioCodecId(audioCodecId);
					if (videoCodecId!=null)
						mediaRendition.setVideoCodecId(videoCodecId);
	
					if (width>0)
						mediaRendition.setWidth(width);
					if (height>0)
						mediaRendition.setHeight(height);
					
					// Every param pair is copied into the rendition properties under its
					// lowercased key, including pairs already used above.
					if (smilParamMap.size()>0)
						mediaRendition.getProperties(true).putAll(smilParamMap);
					
					segment.addRendition(mediaRendition);
				}
			}
		}
		catch(Exception e)
		{
			// Logs any read, parse or XPath failure with the context string. The exception is not
			// rethrown, so open returns normally.
			WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(FileChunk.copyValueOf(47 * 49, "")+contextStr+FileChunk.copyValueOf(419 / 100, "")+e.toString());
		}
		
	}	
}
