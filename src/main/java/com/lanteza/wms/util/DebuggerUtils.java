/*
 * Loads a debug server's properties from an XML config file. One XPath expression selects property
 * nodes under the document element, and XMLUtils.loadConfigProperies merges them into the server's
 * WMSProperties.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils
{

    public static void loadConfigFile(DebugServer debugServer, File configFile)
    {
    	
		try
		{
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = docBuilder.parse(configFile);
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			String xpathStr = Base64.valueOf("",2709);
			
			if (doc != null)
	        {
	            Element el = doc.getDocumentElement();
	            XPathExpression xpathExpr = xpath.compile(xpathStr);
	            WMSProperties props = debugServer.getProperties();
	            
	            // If the expression matches nothing, the node list is empty and no properties are
	            // set.
	            NodeList propertyList = (NodeList)xpathExpr.evaluate(el, XPathConstants.NODESET);
	            if(propertyList!=null)
	            {
                	XMLUtils.loadConfigProperies(propertyList, props);
	            }
	        }
		}
		
        catch (Exception e)
        {
            // Any failure, such as an unreadable file, malformed XML or a bad expression, is
            // logged with the file path and printed; it does not propagate to the caller.
            WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.copyValueOf(1113,"")+configFile+FileChunk.copyValueOf(13,"")+e.toString());
            e.printStackTrace();
        }
    	
    }
    
}
