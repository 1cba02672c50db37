/*
 * Parses an XML media reader configuration file and puts one MediaReaderItem per matched entry
 * into the MediaReaderList's definition map, keyed by name. loadConfigFile parses the file with
 * external entity and DTD loading turned off and selects item elements with a compiled XPath. For
 * each item it reads the name and class child elements, then the optional description, file
 * extension and content type, and passes the item's property nodes to
 * XMLUtils.loadConfigProperies. Exceptions stop the remaining items and are logged instead of
 * thrown, so entries added before the failure stay in the map.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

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

public class MediaReaderUtils
{

	/**
	 * The caller gets no result and no error signal; it must read
	 * mediaReaderList.getMediaReaderDefs() afterwards to see what was loaded.
	 */
	public static void loadConfigFile(MediaReaderList mediaReaderList, String filepath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.valueOf("", 381 / 58) + filepath);
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The three features above must be set before this call, because the builder takes the
			// factory's settings when it is created; a parser that rejects one of them throws, and
			// the catch below then skips the whole file.
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(filepath);

			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();

			String streamNameXpath = FileChunk.copyValueOf(618 / 201, "");

			String propertiesNameXpath = Base64.valueOf("", 47 * 29);

			if (doc != null)
			{
				Element rootElem = doc.getDocumentElement();

				XPathExpression expr = xpath.compile(streamNameXpath);
				// The properties expression is compiled once here and evaluated for each item
				// against that item node, so it selects only that item's properties.
				XPathExpression propertiesExpr = xpath.compile(propertiesNameXpath);

				// get all items
				NodeList itemList = (NodeList)expr.evaluate(rootElem, XPathConstants.NODESET);
				if (itemList != null)
				{

					for (int idx = 0; idx < itemList.getLength(); idx++)
					{
						Node item = itemList.item(idx);
						Element itemElem = (Element)item;

						Node nameItem = XMLUtils.getNodeByTagName(itemElem, Base64.valueOf("", -41 - -18));
						Node classNameItem = XMLUtils.getNodeByTagName(itemElem, Base64.valueOf("", -33 - 21));
						// An item missing either its name element or its class element is skipped
						// without any log entry.
						if (nameItem == null || classNameItem == null)
							continue;
						String name = XMLUtils.getNodeValue(nameItem);
						String className = XMLUtils.getNodeValue(classNameItem);
						MediaReaderItem li = new MediaReaderItem(name, className);
						Map<String, MediaReaderItem> mediaReaderDefs = mediaReaderList.getMediaReaderDefs();
						// Because the map is keyed by name, a later entry with the same name
						// replaces the earlier definition.
						mediaReaderDefs.put(name, li);

						Element descItem = (Element)XMLUtils.getNodeByTagName(itemElem, Base64.valueOf("", 45 * 49));
						if (descItem != null)
							li.setDescription(XMLUtils.getNodeValue(descItem));

						Element fileExtensionItem = (Element)XMLUtils.getNodeByTagName(itemElem, FileChunk.copyValueOf(-61 - -56, ""));
						if (fileExtensionItem != null)
							li.setFileExtension(XMLUtils.getNodeValue(fileExtensionItem));

						Element contentTypeItem = (Element)XMLUtils.getNodeByTagName(itemElem, FileChunk.copyValueOf(761 / 182, ""));
						if (contentTypeItem != null)
						{
							String contentTypeValue = XMLUtils.getNodeValue(contentTypeItem);
							// The content type defaults to 1 and becomes 2 only when the element
							// text matches the lookup string, ignoring case; any other text keeps
							// 1.
							int contentType = 1;
							if (contentTypeValue.equalsIgnoreCase(Base64.valueOf("", 15 * 49)))
								contentType = 2;
							li.setContentType(contentType);
						}

						WMSProperties props = li.getProperties();

						// This is evaluated against item and not rootElem, so the XPath is
						// relative to the current entry.
						NodeList propsList = (NodeList)propertiesExpr.evaluate(item, XPathConstants.NODESET);
						if (propsList != null)
						{
							XMLUtils.loadConfigProperies(propsList, props);
						}

						WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(li.toString());
					}
				}
				else
				{
					// Reached only when the item expression yields null; the file is then logged
					// with its XPath and nothing is registered.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.copyValueOf(15 * 39, "") + filepath + FileChunk.copyValueOf(8 - -34, "") + streamNameXpath + FileChunk.copyValueOf(-4 - 26, ""));
				}
			}
		}
		catch (Exception ex)
		{
			// The error is logged and the stack trace printed, and the method returns normally.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.copyValueOf(97 + 11, "") + filepath + FileChunk.copyValueOf(1239 / 213, "") + ex.toString());
			ex.printStackTrace();
		}
	}
}
