/*
 * Parses an XML file with external entities and external DTDs turned off. It finds every streamer
 * element under the root, builds one HTTPStreamerItem from each, and adds the items to the VHost's
 * streamer list in document order.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the VHost's HTTP streamer definitions: name, description, classes, request filters, packetizer,
 * repeater, idle frequency and properties of each. The tag names are hidden strings, as in the sibling loaders.
 */
public class HTTPStreamerUtils
{
	/**
	 * Returns null, after logging, when the name or class lookup gives null. The description is
	 * the only value stored untrimmed. A non-numeric idle frequency throws here, and that ends the
	 * whole load in loadConfigFile.
	 */
	private static HTTPStreamerItem loadHTTPStreamerItem(Element elem) throws Exception
	{
		String name = XMLUtils.getNodeValueByTagName(elem, "");
		String baseClass = XMLUtils.getNodeValueByTagName(elem, "");
		if (name == null || baseClass == null)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils: HTTP streamer without name or class");
			return null;
		}
		HTTPStreamerItem item = new HTTPStreamerItem(name.trim(), baseClass.trim());
		String value = XMLUtils.getNodeValueByTagName(elem, "");
		if (value != null)
			item.setDescription(value);
		value = XMLUtils.getNodeValueByTagName(elem, "");
		if (value != null)
			item.setApplicationContextClass(value.trim());
		value = XMLUtils.getNodeValueByTagName(elem, "");
		if (value != null)
			item.setRequestFilter(value.trim());
		value = XMLUtils.getNodeValueByTagName(elem, "");
		if (value != null)
			item.setLiveStreamPacketizer(value.trim());
		value = XMLUtils.getNodeValueByTagName(elem, "");
		if (value != null)
			item.setLiveStreamRepeater(value.trim());
		value = XMLUtils.getNodeValueByTagName(elem, "");
		// A blank or absent idle frequency leaves it unset rather than parsing.
		if (value != null && value.trim().length() > 0)
			item.setIdleFrequency(Integer.parseInt(value.trim()));

		// The XPath is compiled anew for each element and evaluated relative to that element;
		// matched property nodes go into the item's own properties.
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
			// These three features stop the parser from fetching external entities or an external
			// DTD while it reads the file.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			Document doc = builder.parse(path);
			if (doc == null)
				return;

			HTTPStreamerList list = vhost.getHTTPStreamerList();
			// getElementsByTagName matches at any depth under the root element, not only direct
			// children.
			NodeList nodes = doc.getDocumentElement().getElementsByTagName("");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				HTTPStreamerItem item = loadHTTPStreamerItem((Element) nodes.item(i));
				if (item != null)
					list.addHTTPStreamerDef(item);
			}
		}
		catch (Exception e)
		{
			// Any exception, such as a bad idle frequency in one item, stops the loop; items
			// already added stay in the list.
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.loadConfigFile[" + path + "]: " + e.toString());
		}
	}
}
