package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the VHost's live stream packetizer definitions: LiveStreamPacketizer elements (anywhere in the
 * document) with Name, Description, BaseClass, LiveRepeaterPlayerClass, LiveRepeaterReceiverClass and
 * Properties/Property.
 */
public class LiveStreamPacketizerUtils
{
	private static LiveStreamPacketizerItem loadItem(Element elem) throws Exception
	{
		String name = XMLUtils.getNodeValueByTagName(elem, "Name");
		String baseClass = XMLUtils.getNodeValueByTagName(elem, "BaseClass");
		if (name == null || baseClass == null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).error("LiveStreamPacketizerUtils: LiveStreamPacketizer needs Name and BaseClass");
			return null;
		}
		LiveStreamPacketizerItem item = new LiveStreamPacketizerItem(name.trim(), baseClass.trim());
		String value = XMLUtils.getNodeValueByTagName(elem, "Description");
		if (value != null)
			item.setDescription(value);
		value = XMLUtils.getNodeValueByTagName(elem, "LiveRepeaterPlayerClass");
		if (value != null)
			item.setLiveRepeaterPlayerClass(value.trim());
		value = XMLUtils.getNodeValueByTagName(elem, "LiveRepeaterReceiverClass");
		if (value != null)
			item.setLiveRepeaterReceiverClass(value.trim());

		XPathExpression propertyPath = XMLUtils.newXPathFactory().newXPath().compile("Properties/Property");
		NodeList properties = (NodeList) propertyPath.evaluate(elem, XPathConstants.NODESET);
		if (properties != null)
			XMLUtils.loadConfigProperies(properties, item.getProperties());
		return item;
	}

	public static void loadConfigFile(IVHost vhost, String path)
	{
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			Document doc = builder.parse(path);
			if (doc == null)
				return;

			LiveStreamPacketizerList list = vhost.getLiveStreamPacketizerList();
			NodeList nodes = doc.getDocumentElement().getElementsByTagName("LiveStreamPacketizer");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				LiveStreamPacketizerItem item = loadItem((Element) nodes.item(i));
				if (item != null)
					list.getLiveStreamPacketizerDefs().put(item.getName(), item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).error("LiveStreamPacketizerUtils.loadConfigFile[" + path + "]: " + e.toString());
		}
	}
}
