/*
 * Resolves alias files in an application's stream storage and loads media caster definitions from
 * XML onto a virtual host. The three handle*AliasFile methods share one pattern: if the source
 * name has the expected suffix and the file exists inside the storage directory, the first
 * accepted line of the file replaces the name; otherwise the name comes back unchanged.
 * loadConfigFile parses the configuration and sets the processor count and host-port settings on
 * the host's MediaCasterSettings. It then calls loadMediaCasterList, which builds each entry
 * through loadMediaCaster. Failures are logged and never thrown to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils 
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";

	/**
	 * Compares canonical paths, so symbolic links and ../ segments are resolved before the check.
	 * Appending the separator keeps sibling folders out: with base /data/vod, the file
	 * /data/vod/a.mp4 passes, but /data/vod2/a.mp4 does not start with /data/vod/. A null storage
	 * path becomes the canonical form of the empty path, which Java resolves to the working
	 * directory.
	 */
	private static boolean isWithinStorage(String storagePath, File file) throws IOException
	{
		String base = new File(storagePath == null ? "" : storagePath).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	
	/**
	 * Returns srcName unless an alias file is found and read and holds an accepted line. Any
	 * exception, including one from a null srcName, is logged and the unchanged name is returned.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String srcName)
	{
		String playFileName = srcName;
		BufferedReader reader = null;

		try {
			if (srcName.toLowerCase().endsWith(Base64.valueOf("", 191 / 61))){
				String filePath = appInstance.getStreamStoragePath() + "" + srcName;
				File file = new File(filePath);
				// The containment check runs only for existing files, so a name such as
				// ../../other.txt that resolves outside storage is ignored and srcName is
				// returned.
				if (file.exists() == true && isWithinStorage(appInstance.getStreamStoragePath(), file)){
					reader = new BufferedReader(new FileReader(file));
					String line;
					boolean foundPlayName = false;
					// The first line that survives trimming and the filter replaces the name and
					// ends the loop; later lines are never read.
					while ((line = reader.readLine()) != null){
						line = line.trim();
						if (line.startsWith("") || line.length() == 0)
							continue;
						playFileName = line;
						foundPlayName = true;
						break;
					}
					// The reader is closed and nulled here on the normal path, so the cleanup
					// block below acts only when an exception interrupted reading.
					reader.close();
					reader = null;
					if (!foundPlayName)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.valueOf("", -53 - 60) + srcName + FileChunk.copyValueOf(59 * 61, "") + filePath);
				}
			}
		} catch (Exception e){
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.copyValueOf(11 * 7, "") + srcName + FileChunk.copyValueOf(9 * 29, "") + e.toString());
		}

		// Reached only after a failure between opening and closing. A close error is logged, and
		// the name computed so far is still returned.
		if (reader != null){
			try {
				reader.close();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.valueOf("", 49 * 27) + srcName + Base64.valueOf("", 35 * 51) + e.toString());
			}
			reader = null;
		}

		return playFileName;
	}

	/**
	 * Same flow as handlePlayAliasFile, with its own suffix and log messages; returns srcName when
	 * no alias applies.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String srcName)
	{
		String streamName = srcName;
		BufferedReader reader = null;

		try {
			if (srcName.toLowerCase().endsWith(Base64.valueOf("", 41 * 41))){
				String filePath = appInstance.getStreamStoragePath() + "" + srcName;
				File file = new File(filePath);
				if (file.exists() == true && isWithinStorage(appInstance.getStreamStoragePath(), file)){
					reader = new BufferedReader(new FileReader(file));
					String line;
					boolean foundPlayName = false;
					while ((line = reader.readLine()) != null){
						line = line.trim();
						if (line.startsWith("") || line.length() == 0)
							continue;
						streamName = line;
						foundPlayName = true;
						break;
					}
					reader.close();
					reader = null;
					if (!foundPlayName)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.copyValueOf(63 * 21, "") + srcName + Base64.valueOf("", 44 + 52) + filePath);
				}
			}
		} catch (Exception e){
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.valueOf("", 23 * 59) + srcName + FileChunk.copyValueOf(73 - 14, "") + e.toString());
		}

		if (reader != null){
			try {
				reader.close();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.valueOf("", 54 + 70) + srcName + Base64.valueOf("", 70 + 32) + e.toString());
			}
			reader = null;
		}

		return streamName;
	}
	
	/**
	 * Same flow as handlePlayAliasFile, with its own suffix; the first accepted line of the alias
	 * file becomes the repeat name.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String srcName)
	{
		String repeatName = srcName;
		BufferedReader reader = null;

		try {
			if (srcName.toLowerCase().endsWith(FileChunk.copyValueOf(617 / 119, ""))){
				String filePath = appInstance.getStreamStoragePath() + "" + srcName;
				File file = new File(filePath);
				if (file.exists() == true && isWithinStorage(appInstance.getStreamStoragePath(), file)){
					reader = new BufferedReader(new FileReader(file));
					String line;
					boolean foundRepeatName = false;
					while ((line = reader.readLine()) != null){
						line = line.trim();
						if (line.startsWith("") || line.length() == 0)
							continue;
						repeatName = line;
						foundRepeatName = true;
						break;
					}
					reader.close();
					reader = null;
					if (!foundRepeatName)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.copyValueOf(16 + 59, "") + srcName + Base64.valueOf("", 60 + 97) + filePath);
				}
			}
		} catch (Exception e){
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.valueOf("", 804 / 140) + srcName + FileChunk.copyValueOf(112 + 31, "") + e.toString());
		}

		if (reader != null){
			try {
				reader.close();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.copyValueOf(1432 / 238, "") + srcName + Base64.valueOf("", 29 * 7) + e.toString());
			}
			reader = null;
		}

		return repeatName;
	}

	/**
	 * Returns null when the name, URL or stream-name child is missing, or when an exception occurs
	 * before the item is constructed. An exception after construction leaves the partly filled
	 * item as the result.
	 */
	public static MediaCasterItem loadMediaCaster(Element liveStreamItemElem) 
	{
		MediaCasterItem mediaCasterItem = null;
		
		try
		{
			Element mediaCasterNode = liveStreamItemElem;

			Node nameNode = XMLUtils.getNodeByTagName(mediaCasterNode, FileChunk.copyValueOf(380 / 71, ""));
			Node urlNode = XMLUtils.getNodeByTagName(mediaCasterNode, Base64.valueOf("", 607 / 184));
			Node streamNameNode = XMLUtils.getNodeByTagName(mediaCasterNode, Base64.valueOf("", 8 - -63));
			Node connTimeoutNode = XMLUtils.getNodeByTagName(mediaCasterNode, FileChunk.copyValueOf(30 - 24, ""));
			Node keepAliveNode = XMLUtils.getNodeByTagName(mediaCasterNode, FileChunk.copyValueOf(26 + 4, ""));

			XPathExpression propertyPath = XMLUtils.newXPathFactory().newXPath().compile(FileChunk.copyValueOf(51 * 45, ""));
			
			if (nameNode != null && urlNode != null && streamNameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String url = XMLUtils.getNodeValue(urlNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);

				mediaCasterItem = new MediaCasterItem(name,url,streamName);
				
				// Each numeric setting has its own try block. A value such as 30s makes parseInt
				// throw, the error is logged, the setter is skipped, and loading continues with
				// the remaining fields.
				if (connTimeoutNode != null)
				{
					String value = XMLUtils.getNodeValue(connTimeoutNode);
					try
					{
						int connSec = Integer.parseInt(value);
						mediaCasterItem.setConnectionTimeout(connSec);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.copyValueOf(55 * 49, "")+e.toString());
					}
				}
				
				if (keepAliveNode != null)
				{
					String value = XMLUtils.getNodeValue(keepAliveNode);
					try
					{
						int sec = Integer.parseInt(value);
						mediaCasterItem.setKeepAliveTime(sec);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.copyValueOf(-13 - 40, "")+e.toString());
					}
				}
				
				Element descElem = (Element)XMLUtils.getNodeByTagName(mediaCasterNode, Base64.valueOf("", -13 - 19));
				if (descElem != null)
				{
					String desc = XMLUtils.getNodeValue(descElem);
					mediaCasterItem.setDescription(desc);
				}
				
				WMSProperties props = mediaCasterItem.getProperties();
				// The expression is evaluated relative to this caster element, so only its own
				// properties are copied into the item's WMSProperties.
				NodeList configProperties = (NodeList)propertyPath.evaluate(mediaCasterNode, XPathConstants.NODESET);
				if (configProperties != null)
					XMLUtils.loadConfigProperies(configProperties, props);
				
            	WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCasterItem.toString());					
			}
			else
			{
            	WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.valueOf("", -51 - 39));					
			}
		}
		catch (Exception e) 
		{
            WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.valueOf("", -63 - 9)+e.toString());					
			e.printStackTrace();
		}
		
		return mediaCasterItem;
	}
	
	/**
	 * Elements that yield null are skipped, so incomplete entries are left out while the rest
	 * still load. Entries go into the host's media caster map under their names. An exception from
	 * the XPath evaluation stops the whole list.
	 */
	public static void loadMediaCasterList(Element appXML, String xmlPath, IVHost host) 
	{
		
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(xmlPath);

			NodeList mediaCasterNodes = (NodeList)expr.evaluate(appXML, XPathConstants.NODESET);
			
			if (mediaCasterNodes != null)
			{
				for(int i = 0; i < mediaCasterNodes.getLength(); i++)
				{
					MediaCasterItem mediaCasterItem = loadMediaCaster((Element)mediaCasterNodes.item(i));
					if (mediaCasterItem != null)
						host.getMediaCasterList().getMediaCasterDefs().put(mediaCasterItem.getName(), mediaCasterItem);
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.valueOf("", 27 * 17)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the processor count with the current count as fallback, then applies host-port
	 * configuration only when its node is found. Finally it loads the caster list from the same
	 * root element.
	 */
	public static void loadConfigFile(IVHost vhost, String path) 
	{
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.valueOf("", 8 + 34) + path);					

		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities and external DTD loading are turned off
			// before the builder is created. An unsupported feature makes setFeature throw, which
			// is logged with the path.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(path);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
			    Element appNode = doc.getDocumentElement();
			    MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();
			    mediaCasterSettings.setMediaCasterProcessorCount(XMLUtils.getXMLPropertyInt(xpath,FileChunk.copyValueOf(45 * 29, ""), appNode, mediaCasterSettings.getMediaCasterProcessorCount()));
			    // A NODE result is the first match in document order, or null, so host-port
			    // settings are left untouched when the section is absent.
			    Node hostPortNode = (Node)xpath.compile(Base64.valueOf("", -43 - -8)).evaluate(appNode, XPathConstants.NODE);
			    if (hostPortNode != null)
			    	VHostUtils.loadHostPortConfig((Element)hostPortNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
			    loadMediaCasterList(appNode,FileChunk.copyValueOf(61 + 54, ""),vhost);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.valueOf("", 839 / 129)+path+Base64.valueOf("", -65 - 27)+e.toString());
			e.printStackTrace();
		}
	}

}
