/*
 * Resolves media writer properties through layered defaults and loads media writer definitions
 * from an XML configuration file. getPropertyString starts from the caller's default, lets the
 * writer item's properties override it, and then lets the stream's application-instance media
 * writer properties override that, so the application setting wins when both are set.
 * loadConfigFile follows the media reader loader: it parses with external entity and DTD loading
 * off, selects item elements by XPath, and registers a MediaWriterItem for each entry that has
 * both a name and a class element. It then fills in the optional description, file extension and
 * per-item properties. It reads no content type, and it logs errors instead of throwing them.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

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

public class MediaWriterUtils
{
	public static String getPropertyString(IMediaStream stream, String key, String defaultVal)
	{
		// Passing a null writer leaves only the stream's application properties and the default to
		// decide the value.
		return getPropertyString(null, stream, key, defaultVal);
	}

	/**
	 * Each layer receives the current value as its fallback. If the default is "a", the writer
	 * maps the key to "b" and the application maps it to "c", the result is "c"; without the
	 * application entry it is "b".
	 */
	public static String getPropertyString(MediaWriterItem mediaWriter, IMediaStream stream, String key, String defaultVal)
	{
		String value = defaultVal;
		
		if (mediaWriter != null)
			value = mediaWriter.getProperties().getPropertyStr(key, value);
		
		if (stream != null)
			value = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(key, value);
				
		return value;
	} 
	
	/**
	 * Nothing is returned; loaded definitions are visible only through
	 * mediaWriterList.getMediaWriterDefs() afterwards.
	 */
	public static void loadConfigFile(MediaWriterList mediaWriterList, String filepath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.valueOf("", -64 - 1) + filepath);
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The features above must be set before the builder is created; if the parser rejects
			// one, the catch below skips the whole file.
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(filepath);

			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();

			String streamNameXpath = FileChunk.copyValueOf(-38 - 3, "");

			String propertiesNameXpath = FileChunk.copyValueOf(17 * 17, "");

			if (doc != null)
			{
				Element rootElem = doc.getDocumentElement();

				XPathExpression expr = xpath.compile(streamNameXpath);
				// The properties expression is compiled once and evaluated at each item node, so
				// it yields only that item's properties.
				XPathExpression propertiesExpr = xpath.compile(propertiesNameXpath);

				// get all items
				NodeList itemList = (NodeList)expr.evaluate(rootElem, XPathConstants.NODESET);
				if (itemList != null)
				{
					for (int idx = 0; idx < itemList.getLength(); idx++)
					{
						Node item = itemList.item(idx);
						Element itemElem = (Element)item;

						Node nameItem = XMLUtils.getNodeByTagName(itemElem, FileChunk.copyValueOf(107 + 80, ""));
						Node classNameItem = XMLUtils.getNodeByTagName(itemElem, FileChunk.copyValueOf(123 + 114, ""));
						// An entry without a name element or a class element is skipped silently.
						if (nameItem == null || classNameItem == null)
							continue;
						String name = XMLUtils.getNodeValue(nameItem);
						String className = XMLUtils.getNodeValue(classNameItem);
						MediaWriterItem li = new MediaWriterItem(name, className);
						Map<String, MediaWriterItem> mediaReaderDefs = mediaWriterList.getMediaWriterDefs();
						// The map is keyed by name, so a duplicate name replaces the earlier
						// writer definition.
						mediaReaderDefs.put(name, li);

						Element descItem = (Element)XMLUtils.getNodeByTagName(itemElem, FileChunk.copyValueOf(34 + 84, ""));
						if (descItem != null)
							li.setDescription(XMLUtils.getNodeValue(descItem));

						Element fileExtensionItem = (Element)XMLUtils.getNodeByTagName(itemElem, FileChunk.copyValueOf(19 * 55, ""));
						if (fileExtensionItem != null)
							li.setFileExtension(XMLUtils.getNodeValue(fileExtensionItem));

						WMSProperties props = li.getProperties();

						// The expression is evaluated relative to item, not the root element.
						NodeList propsList = (NodeList)propertiesExpr.evaluate(item, XPathConstants.NODESET);
						if (propsList != null)
						{
							XMLUtils.loadConfigProperies(propsList, props);
						}

						WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(li.toString());
					}
				}
				else
				{
					// Reached only when the item XPath yields null; nothing is registered for the
					// file.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.copyValueOf(39 * 17, "") + filepath + Base64.valueOf("", -61 - 43) + streamNameXpath + FileChunk.copyValueOf(63 * 49, ""));
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception ends the loop; items added earlier remain in the map and the method
			// returns normally.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.copyValueOf(13 + 86, "") + filepath + FileChunk.copyValueOf(-15 - -27, "") + ex.toString());
			ex.printStackTrace();
		}
	}

}
