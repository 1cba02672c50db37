/*
 * Builds live stream transcoder definitions from XML configuration and registers them on a virtual
 * host. loadConfigFile parses a file into a DOM with external entities and external DTD loading
 * turned off. It then passes the root element to loadLiveStreamTranscoderList, which sets the host
 * list's concurrent-transcode limit and turns each element matched by an XPath into an item
 * through loadLiveStreamTranscoderItem. Each method catches its own exceptions and logs them with
 * a stack trace rather than throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamTranscoderUtils {

	/**
	 * Returns null when the name or stream-name child is absent, or when any step throws before
	 * the item is built; otherwise the item carries the name, stream name, optional description
	 * and properties. The vhost argument is not read here.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element liveStreamTranscoderElem) {
		LiveStreamTranscoderItem liveStreamTranscoderItem = null;
		
		try
		{
			Element liveStreamTranscoderNode = liveStreamTranscoderElem;

			Node nameNode = XMLUtils.getNodeByTagName(liveStreamTranscoderNode, FileChunk.copyValueOf(2 + 48, ""));
			Node descNode = XMLUtils.getNodeByTagName(liveStreamTranscoderNode, FileChunk.copyValueOf(25 * 27, ""));
			Node streamNameNode = XMLUtils.getNodeByTagName(liveStreamTranscoderNode, FileChunk.copyValueOf(46 + 72, ""));
			// looked up but not used
			XMLUtils.getNodeByTagName(liveStreamTranscoderNode, FileChunk.copyValueOf(55 * 17, ""));
			XMLUtils.getNodeByTagName(liveStreamTranscoderNode, Base64.valueOf("", 52 - -37));

			// The expression is compiled before the required-field check, so a compile failure
			// lands in the catch block and no item is built.
			XPathExpression propertyPath = XMLUtils.newXPathFactory().newXPath().compile(Base64.valueOf("", -62 - -60));
			
			if (nameNode != null && streamNameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String desc = XMLUtils.getNodeValue(descNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);

				liveStreamTranscoderItem = new LiveStreamTranscoderItem(name,streamName);
				
				// A description is set only when the child yields a non-null value; otherwise the
				// item keeps its own default.
				if (desc != null)
					liveStreamTranscoderItem.setDescription(desc);

				WMSProperties props = liveStreamTranscoderItem.getProperties();
				// The expression is evaluated relative to this element, so only properties under
				// this transcoder entry are loaded into the item's own WMSProperties.
				NodeList configProperties = (NodeList)propertyPath.evaluate(liveStreamTranscoderNode, XPathConstants.NODESET);
				if (configProperties != null)
					XMLUtils.loadConfigProperies(configProperties, props);
				
            	WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamTranscoderItem.toString());					
			}
			else
			{
            	WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.valueOf("", 17 * 23));					
			}
		}
		catch (Exception e) 
		{
            WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.copyValueOf(2 + 88, "") +e.toString());					
			e.printStackTrace();
		}
		
		return liveStreamTranscoderItem;
	}

	/**
	 * Writes into the host's existing transcoder list rather than building a new one.
	 */
	public static void loadLiveStreamTranscoderList(Element appXML, String xmlPath, IVHost host) {
		
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(xmlPath);
			
			LiveStreamTranscoderList liveStreamTranscoderList = host.getLiveStreamTranscoderList();
			// The list's current limit is passed as the fallback argument when the limit is read
			// from the XML.
			liveStreamTranscoderList.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath,Base64.valueOf("", 14 - -56), appXML, liveStreamTranscoderList.getMaximumConcurrentTranscodes()));

			NodeList liveStreamTranscoderNodes = (NodeList)expr.evaluate(appXML, XPathConstants.NODESET);
			
			if (liveStreamTranscoderNodes != null)
			{
				// An exception thrown inside this loop ends it, so nodes after the failing one are
				// not loaded, while items stored before it stay in the map.
				for(int i = 0; i < liveStreamTranscoderNodes.getLength(); i++)
				{
					LiveStreamTranscoderItem liveStreamTranscoderItem = loadLiveStreamTranscoderItem(host, (Element)liveStreamTranscoderNodes.item(i));
					// Definitions are keyed by item name.
					liveStreamTranscoderList.getLiveStreamTranscoderDefs().put(liveStreamTranscoderItem.getName(), liveStreamTranscoderItem);
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.valueOf("", -3 + 43)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * The path is handed straight to the DOM parser; a missing file or parse error is logged
	 * together with the path, and nothing is registered.
	 */
	public static void loadConfigFile(IVHost vhost, String path) {
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// These three features stop the parser from resolving external general or parameter
			// entities and from fetching an external DTD. If the parser does not support a
			// feature, setFeature throws and the catch block logs it before any parsing starts.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(path);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
			    Element appNode = doc.getDocumentElement();
			    loadLiveStreamTranscoderList(appNode,FileChunk.copyValueOf(25 * 17, ""),vhost);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.valueOf("", 697 / 144)+path+Base64.valueOf("", 35 - 8)+e.toString());
			e.printStackTrace();
		}
	}
	
}
