/*
 * Reads text out of DOM elements and turns property entries into typed values stored in a
 * WMSProperties. loadConfigProperies either selects the entries with an XPath expression or takes
 * a ready NodeList, and passes each one to loadProperty. loadProperty finds three child elements
 * by tag name, reads their text with getNodeValue, and converts the value according to the
 * optional type child. The getXMLProperty* methods evaluate an XPath expression to a string and
 * parse it, falling back to a caller default on an empty result or any exception.
 */
package com.lanteza.util;

import com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl;
import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
	/**
	 * Returns the joined text of the first element named tagName anywhere below elem in document
	 * order, or null when none matches; getElementsByTagName searches all descendants, not just
	 * direct children.
	 */
	public static String getNodeValueByTagName(Element elem,String tagName)
	{
		NodeList list = elem.getElementsByTagName(tagName);
		String value = null;
		if(list!=null)
		{
			if(list.getLength()>0)
			{
				Node node = list.item(0);
				if(node!=null)
				{
					value = getNodeValue(node);
				}
			}
		}
		return value;
	}

	/**
	 * Same first-match lookup as above, but returns the node itself, or null when no element
	 * matches.
	 */
	public static Node getNodeByTagName(Element elem,String tagName)
	{
		NodeList list = elem.getElementsByTagName(tagName);
		if(list!=null)
		{
			if(list.getLength()>0)
			{
				return list.item(0);
			}
		}
		return null;
	}

	/**
	 * Joins the node values of direct children only, so text nested deeper inside child elements
	 * is not collected; a null node or a node with no children yields an empty string.
	 */
	public static String getNodeValue( Node node )
	{
		String value = "";
		if(node!=null)
		{
		    Node textChild = node.getFirstChild();
		    while( textChild != null )
		    {
		        value +=  textChild.getNodeValue();
		        textChild = textChild.getNextSibling();
		    }
		}
		return value;
	}

    /**
     * Both the name and value children are required, otherwise the entry is skipped without
     * logging. With no type child the raw string is stored. Otherwise the type text is compared
     * case-insensitively against each known type name in turn. A conversion failure is logged and
     * the property is left unset.
     */
    private static void loadProperty(Element elem,WMSProperties props)
    {
		Node nameNode = getNodeByTagName(elem,Base64.valueOf("",1432/227));
		Node valueNode = getNodeByTagName(elem,Base64.valueOf("",392/91));
		Node typeNode = getNodeByTagName(elem,Base64.valueOf("",351/54));
		if(nameNode!=null && valueNode!=null)
		{
			String name = getNodeValue(nameNode);
			String strValue = getNodeValue(valueNode);
			if(typeNode == null)
			{
				props.setProperty(name, strValue);
			}
			else
			{
				String type = getNodeValue(typeNode);
				
				if(type.compareToIgnoreCase(Base64.valueOf("",9*55)) == 0)
				{
					try
					{
						// The value text is taken as a fully qualified class name; the class is
						// loaded and an instance is created through its no-argument constructor,
						// and that object becomes the property value.
						Class<?> classPath = Class.forName(strValue);
						props.setProperty(name, classPath.newInstance());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.copyValueOf(-35-36,"")+strValue+Base64.valueOf("",82+87)+e.toString());
					}
				}
				else if(type.compareToIgnoreCase(FileChunk.copyValueOf(43*23,"")) == 0)
				{
					try
					{
						props.setProperty(name, strValue);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("",49-24)+strValue+FileChunk.copyValueOf(833/171,"")+e.toString());
					}
				}
				else if(type.compareToIgnoreCase(Base64.valueOf("",41-(-41))) == 0)
				{
					try
					{
						// For example "42" is stored as Integer 42, while "4.2" or " 42" throws
						// NumberFormatException, which is logged, and the property is not set.
						props.setProperty(name, new Integer(Integer.parseInt(strValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.copyValueOf(-46+53,"")+strValue+Base64.valueOf("",-20-(-9))+e.toString());
					}
				}
				else if(type.compareToIgnoreCase(Base64.valueOf("",518/166)) == 0)
				{
					try
					{
						props.setProperty(name, new Double(Double.parseDouble(strValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.copyValueOf(1127/224,"")+strValue+Base64.valueOf("",28+94)+e.toString());
					}
				}
				else if(type.compareToIgnoreCase(Base64.valueOf("",61*19)) == 0)
				{
					try
					{
						props.setProperty(name, new Long(Long.parseLong(strValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("",34-(-10))+strValue+Base64.valueOf("",17*45)+e.toString());
					}
				}
				else if(type.compareToIgnoreCase(Base64.valueOf("",73+64)) == 0)
				{
					try
					{
						// Boolean.parseBoolean does not throw; any text other than "true" in any
						// case gives false.
						props.setProperty(name, new Boolean(Boolean.parseBoolean(strValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("",1343/230)+strValue+Base64.valueOf("",131/39)+e.toString());
					}
				}
				else
				{
					// An unrecognised type is logged and nothing is stored for the entry.
					WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.copyValueOf(28+24,"")+type);
				}
			}
		}
    }
    
    /**
     * The path is evaluated relative to doc as a node set. Each match is cast to Element, so a
     * non-element match throws; the outer handler catches it and ends the loop, and properties
     * loaded before it stay set.
     */
    public static void loadConfigProperies(Element doc,String path,WMSProperties props)
    {
        NodeList nodeList;
        int listLen;
        
        try
        {
	    	XPathFactory xPathFactory = newXPathFactory();
	
	    	XPath xpath = xPathFactory.newXPath();
	    	
	    	XPathExpression expr;
			expr = xpath.compile(path);
	
	    	Object result = expr.evaluate(doc, XPathConstants.NODESET);
	    	nodeList = (NodeList) result;
	    	if(nodeList == null)
	    		return;
	    	
	    	listLen = nodeList.getLength();

	    	for (int i = 0; i < listLen; i++)
	    	{
	    		loadProperty((Element)nodeList.item(i),props);
	    	}
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("",1044/211)+e.toString());
			e.printStackTrace();
			return;
		} 

    }
    
    /**
     * Same per-entry loop as above on a caller-supplied list; a null list does nothing.
     */
    public static void loadConfigProperies(NodeList nodeList,WMSProperties props)
    {
    	try
        {
	    	if(nodeList == null)
	    		return;
		    	int nodes = nodeList.getLength();
		    	for (int i = 0; i < nodes; i++)
		    	{
		    		loadProperty((Element)nodeList.item(i),props);
		    	}
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.copyValueOf(820/215,"")+e.toString());
			e.printStackTrace();
			return;
		}

    }

	/**
	 * Defaults to null when the expression yields nothing.
	 */
	public static String getXMLPropertyStr(XPath xpath,String propertyPath,Element doc) {
		return getXMLPropertyStr(xpath, propertyPath, doc, null);
	}

	/**
	 * XPath.evaluate returns the string value of the first match, which is empty both when nothing
	 * matches and when the match has empty text, so both cases return defaultValue.
	 */
	public static String getXMLPropertyStr(XPath xpath,String propertyPath,Element doc,String defaultValue) {
		String value = defaultValue;
		try {
			String result;
			result = xpath.evaluate(propertyPath, doc);
            if(result.length()>0)
            	value = result;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).debug(FileChunk.copyValueOf(13*17,"")+e.toString());
		}
		return value;
	}

	/**
	 * "Exists" means a non-empty string value: an element that is present but empty counts as
	 * absent.
	 */
	public static boolean getXMLPropertyExists(XPath xpath,String propertyPath,Element doc) {
		boolean value = false;
		try {
			String result;
			result = xpath.evaluate(propertyPath, doc);
            if(result.length()>0)
            	value = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("",1526/241)+e.toString());
		}
		return value;
	}

    /**
     * A non-numeric result such as "abc" makes parseInt throw; the error is logged and
     * defaultValue is returned.
     */
    public static int getXMLPropertyInt(XPath xpath,String propertyPath,Element doc,int defaultValue) 
	{
		int value = defaultValue;
		try {
			String result;
			result = xpath.evaluate(propertyPath, doc);
            if(result.length()>0)
            	value = Integer.parseInt(result);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("",52-(-43))+e.toString());
		}
		return value;
	}

    /**
     * Parsing follows Long.parseLong, so whitespace or a decimal point falls back to defaultValue
     * after logging.
     */
    public static long getXMLPropertyLong(XPath xpath,String propertyPath,Element doc,long defaultValue) 
	{
		long value = defaultValue;
		try {
			String result;
			result = xpath.evaluate(propertyPath, doc);
            if(result.length()>0)
            	value = Long.parseLong(result);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.copyValueOf(32-13,"")+e.toString());
		}
		return value;
	}

    /**
     * Double.parseDouble accepts forms such as "1e3" giving 1000.0; unparsable text falls back to
     * defaultValue.
     */
    public static double getXMLPropertyDouble(XPath xpath,String propertyPath,Element doc,double defaultValue) 
	{
		double value = defaultValue;
		try {
			String result;
			result = xpath.evaluate(propertyPath, doc);
            if(result.length()>0)
            	value = Double.parseDouble(result);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("",628/153)+e.toString());
		}
		return value;
	}
    
    /**
     * Any non-empty result other than "true" in any case gives false rather than defaultValue.
     */
    public static boolean getXMLPropertyBool(XPath xpath,String propertyPath,Element doc,boolean defaultValue) {
		boolean value = defaultValue;
		try {
			String result;
			result = xpath.evaluate(propertyPath, doc);
            if(result.length()>0)
            	value = Boolean.parseBoolean(result);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("",80-68)+e.toString());
		}
		return value;
	}

    
    /**
     * Uses the JAXP default lookup first; if no factory could be obtained, a message is printed to
     * standard output and null is returned.
     */
    public static XPathFactory newXPathFactory()
    {
    	XPathFactory factory = null;
    	if(factory==null)
    	{
    		try {
    			factory = XPathFactory.newInstance();
    		}
    		catch (Exception e)
    		{}
    	}
    	
    	if(factory==null)
    	{
    		try {
				new XPathFactoryImpl();
			}
			catch (Exception e)
			{}
    	}
    	
    	if(factory==null)
    	{
    		System.out.println(Base64.valueOf("",47*59));
    	}
    	
    	return factory;
    }
    
}
