/*
 * Builds DVR recorder and DVR store definitions from XML and registers them with a virtual host.
 * loadConfigFile parses the file and passes its document element, with one XPath expression for
 * each kind, first to loadDvrRecorderList and then to loadDVRStoreList. Each list loader evaluates
 * its expression and turns every matched element into an item through loadDvrRecorderItem or
 * loadDvrStoreItem. It then puts the item into the vhost's definition map, keyed by the item's
 * name. Errors are logged at each level and not rethrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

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

public class DvrUtils
{
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";
	
	/**
	 * Returns a store item named by the text of the name child, with an optional description and
	 * nested properties. Returns null when that child is missing or when any step throws.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element elementList)
	{
		DvrStoreItem dvrStoreItem = null;
		
		try
		{			
            Node recorderNode = XMLUtils.getNodeByTagName(elementList, Base64.valueOf("",54));
            Node descriptionNode = XMLUtils.getNodeByTagName(elementList, FileChunk.copyValueOf(-30,""));

			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			String propsXpathStr = Base64.valueOf("",-1);
			XPathExpression propsXpathExpr = xpath.compile(propsXpathStr);
			
			if((recorderNode!=null))
			{
				String dvrStoreName = XMLUtils.getNodeValue(recorderNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				
				dvrStoreItem = new DvrStoreItem(dvrStoreName);
				if(description!=null)
					dvrStoreItem.setDescription(description);
				
				WMSProperties props = dvrStoreItem.getProperties();
				
	            // Evaluated relative to this element, so sibling items never share properties.
	            NodeList propertyList = (NodeList)propsXpathExpr.evaluate(elementList, XPathConstants.NODESET);
	            if(propertyList!=null)
	            {
                	XMLUtils.loadConfigProperies(propertyList, props);
	            }
				
				WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.valueOf("",-40));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(16,"")+e.toString());
			e.printStackTrace();
		}
		
		return dvrStoreItem;
	}	
	
	/**
	 * Requires both the name child and the window child; if either is missing, an error is logged
	 * and null is returned. The window text goes to the DvrRecorderItem constructor as a string
	 * and is not parsed here.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element elementList)
	{
		DvrRecorderItem dvrRecorderItem = null;
		
		try
		{			
            Node recorderNode = XMLUtils.getNodeByTagName(elementList, Base64.valueOf("",22));
            Node descriptionNode = XMLUtils.getNodeByTagName(elementList, FileChunk.copyValueOf(43,""));
            Node recorderWindow = XMLUtils.getNodeByTagName(elementList, FileChunk.copyValueOf(533,""));

			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			String propsXpathStr = Base64.valueOf("",2475);
			XPathExpression propsXpathExpr = xpath.compile(propsXpathStr);
			
			if((recorderNode!=null) && (recorderWindow != null))
			{
				String dvrRecorderName = XMLUtils.getNodeValue(recorderNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String dvrRecorderWindow = XMLUtils.getNodeValue(recorderWindow);
				
				dvrRecorderItem = new DvrRecorderItem(dvrRecorderName, dvrRecorderWindow);
				if(description!=null)
					dvrRecorderItem.setDescription(description);
				
				WMSProperties props = dvrRecorderItem.getProperties();
				
	            NodeList propertyList = (NodeList)propsXpathExpr.evaluate(elementList, XPathConstants.NODESET);
	            if(propertyList!=null)
	            {
                	XMLUtils.loadConfigProperies(propertyList, props);
	            }
				
				WMSLoggerFactory.getLogger(CLASS).debug(dvrRecorderItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(6,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.valueOf("",3)+e.toString());
			e.printStackTrace();
		}
		
		return dvrRecorderItem;
	}	
	
	public static void loadDvrRecorderList(Element el, String xpathStr, IVHost vhost)
	{
		try
		{			
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			// The caller's expression is compiled on each call, so a malformed one fails only this
			// list and is logged below.
			XPathExpression anXpathExpr = xpath.compile(xpathStr);
			
            NodeList nodeList = (NodeList)anXpathExpr.evaluate(el, XPathConstants.NODESET);
            if(nodeList!=null)
        	{
            	for(int i=0;i<nodeList.getLength();i++)
            	{
            		Element recorderElement = (Element) nodeList.item(i);
            		
            		DvrRecorderItem dvrRecorderItem = loadDvrRecorderItem(recorderElement);
            		// Names act as map keys, so when two matched elements share a name the later
            		// one replaces the earlier.
            		vhost.getDvrRecorderList().getDvrRecorderDefs().put(dvrRecorderItem.getName(), dvrRecorderItem);
            	}
        	}

		}
		catch (Exception e)
		{

			WMSLoggerFactory.getLogger(CLASS).error(Base64.valueOf("",-57)+e.toString());
			e.printStackTrace();
			
	    }
	}
	
	public static void loadDVRStoreList(Element el, String xpathStr, IVHost vhost)
	{
		try
		{			
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			XPathExpression anXpathExpr = xpath.compile(xpathStr);
			
            NodeList nodeList = (NodeList)anXpathExpr.evaluate(el, XPathConstants.NODESET);
            if(nodeList!=null)
        	{
            	for(int i=0;i<nodeList.getLength();i++)
            	{
            		Element recorderElement = (Element) nodeList.item(i);
            		
            		DvrStoreItem dvrStoreItem = loadDvrStoreItem(recorderElement);
            		// As with recorders, a store that repeats a name replaces the one loaded
            		// before it.
            		vhost.getDvrStoreList().getDvrStoreDefs().put(dvrStoreItem.getName(), dvrStoreItem);
            	}
        	}

		}
		catch (Exception e)
		{

			WMSLoggerFactory.getLogger(CLASS).error(Base64.valueOf("",6)+e.toString());
			e.printStackTrace();
			
	    }
	}
	
    public static void loadConfigFile(IVHost vhost, String configPath)
    {
		try
		{
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// The path is treated as a URI by DocumentBuilder.parse; the default factory settings
			// are used.
			Document doc = docBuilder.parse(configPath);
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			if (doc != null)
	        {
	            Element el = doc.getDocumentElement();
	          
	            // Recorders load before stores. Each list loader catches its own errors, so a
	            // failure in the recorder list does not stop the stores from loading.
	            loadDvrRecorderList(el, FileChunk.copyValueOf(48,""), vhost);
	            loadDVRStoreList(el, FileChunk.copyValueOf(3,""), vhost);
	        }
		}
		
        catch (Exception e)
        {
            // Only failures in creating the builder or parsing the document reach here; errors in
            // the lists are caught and logged inside the list loaders.
            WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(2,"")+configPath+FileChunk.copyValueOf(45,"")+e.toString());
            e.printStackTrace();
        }
    	
    }
}
