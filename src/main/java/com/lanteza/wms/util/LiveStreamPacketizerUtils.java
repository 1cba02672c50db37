/*
 * Fills the VHost's live stream packetizer list from an XML file. Each matching element becomes
 * one item, keyed by its trimmed name, and a later item with the same name replaces an earlier
 * one. The parser is set not to load external entities or external DTDs. Any exception, from
 * parsing or from a single item, is logged with the path and ends the load; items already added
 * stay in the list.
 */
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
 * Reads the VHost's live stream packetizer definitions: name, description, classes (of the packetizer and of
 * the repeater's player and receiver) and properties of each. The tag names are hidden strings, as in the
 * sibling loaders.
 */
public class LiveStreamPacketizerUtils
{
	private static LiveStreamPacketizerItem loadItem(Element elem) throws Exception
	{
		String name = XMLUtils.getNodeValueByTagName(elem, "");
		String baseClass = XMLUtils.getNodeValueByTagName(elem, "");
		// Name and class are both required. An element lacking either is logged and skipped, and
		// the loop goes on to the next element.
		if (name == null || baseClass == null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).error("LiveStreamPacketizerUtils: packetizer without name or class");
			return null;
		}
		LiveStreamPacketizerItem item = new LiveStreamPacketizerItem(name.trim(), baseClass.trim());
		// The description is kept as written, while the name and the class names are trimmed.
		String value = XMLUtils.getNodeValueByTagName(elem, "");
		if (value != null)
			item.setDescription(value);
		value = XMLUtils.getNodeValueByTagName(elem, "");
		if (value != null)
			item.setLiveRepeaterPlayerClass(value.trim());
		value = XMLUtils.getNodeValueByTagName(elem, "");
		if (value != null)
			item.setLiveRepeaterReceiverClass(value.trim());

		// The property path is evaluated relative to this element, so each item gets only its own
		// properties.
		XPathExpression propertyPath = XMLUtils.newXPathFactory().newXPath().compile("");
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
			// getElementsByTagName finds matching elements at any depth under the root, in
			// document order.
			NodeList nodes = doc.getDocumentElement().getElementsByTagName("");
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
