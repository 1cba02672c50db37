/*
 * Helpers for username/password authentication: creating a provider from a class name, parsing
 * authentication header values into a name-to-value map, mapping password file format names to
 * numeric ids, and loading user entries from XML. loadConfigFile parses the file and passes its
 * document element, with the vhost's AuthenticationList, to loadAuthenticationItems. That method
 * selects item elements by XPath and reads their username, password and optional description
 * children. It then renames duplicate usernames and attaches each item's properties before adding
 * the item to the list. Each loader logs and swallows its own errors.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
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

public class AuthenticationUtils
{
	/**
	 * Loads className with Class.forName and creates it through its no-argument constructor. Any
	 * failure, including a class of the wrong type failing the cast, is logged and null is
	 * returned, so callers must check for null.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
	{
		IAuthenticateUsernamePasswordProvider provider = null;

        try
        {
            // Return an AuthenticateUsernamePasswordProvider
        	Class<?> c = Class.forName(className);
            if (c != null)
            {
            	provider = (IAuthenticateUsernamePasswordProvider)c.newInstance();
            }
            else
            {
                WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(FileChunk.copyValueOf(5,"")+className+"");
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(Base64.valueOf("",-95)+className+Base64.valueOf("",73)+e.toString());
        }

        return provider;
	}
	
	private static String unquote(String v)
	{
		return unquoteValue(v, false);
	}

	/**
	 * Strips the first and last character. Without skip, a non-empty value that does not start
	 * with a double quote is returned unchanged. Values of two characters or fewer become empty,
	 * so "\"ab\"" gives "ab" and "\"\"" gives "".
	 */
	private static String unquoteValue(String v, boolean skip)
	{
		if(v.length()>0 && v.charAt(0)!='\"' && !skip)
			return v;

		if(v.length()>2)
			return v.substring(1, v.length()-1);
		else
			return new String();
	}

	public static Map<String, String> parseAuthenticationValues(String v)
	{
		Map<String, String> result = new HashMap<String, String>();
		
		String pragmas[] = HTTPUtils.splitPragmas(v);
		for(int i=0; i<pragmas.length; i++)
		{
			String pragma = pragmas[i];
			
			// Entries with no '=' are ignored. Names are trimmed and lowercased, so a lookup must
			// use the lowercase key; values keep their case.
			int nPos = pragma.indexOf('=');
			if(nPos<0)
				continue;
	
			String pragmaName = pragma.substring(0, nPos).trim().toLowerCase();
			String pragmaValue = pragma.substring(nPos+1).trim();
			
			if(pragmaName.length()>0)
			{
				// For one particular name the value is passed with skip set, so its outer two
				// characters are removed even when it is not quoted. Every other value is unquoted
				// only if it starts with a quote.
				if(Base64.valueOf("",629).equals(pragmaName))
					pragmaValue = unquoteValue(pragmaValue, true);
				else
					pragmaValue = unquote(pragmaValue);
				
				// A repeated name overwrites the earlier value in the map.
				result.put(pragmaName, pragmaValue);
			}
		}
		
		return result;
	}

	/**
	 * Only one name, compared in lowercase, maps to 1; any other input gives 0.
	 */
	public static int passwordFileFormatNameToId(String v)
	{
		int c = 0;
		String lc = v.toLowerCase();
		
		if(lc.equals(Base64.valueOf("",3)))
			c = 1;
		
		return c;
	}

	/**
	 * Reverse of the mapping above: id 1 gives its name and any other id falls back to the default
	 * name.
	 */
	public static String passwordFileFormatIdToName(int c)
	{
		String v = FileChunk.copyValueOf(63,"");
		
		switch(c)
		{
			case 1:
				v=Base64.valueOf("",5);
				break;
		}
		
		return v;
	}

	private static void loadAuthenticationItems(AuthenticationList authenticationList, Element el)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			String usernameXpathStr = FileChunk.copyValueOf(72,"");
			XPathExpression usernameXpathExpr = xpath.compile(usernameXpathStr);
		
			String propsXpathStr = FileChunk.copyValueOf(-69,"");
			XPathExpression propsXpathExpr = xpath.compile(propsXpathStr);

		
			NodeList nodeList = (NodeList) usernameXpathExpr.evaluate(el, XPathConstants.NODESET);
			if(nodeList!=null)
			{
				for (int ii = 0; ii < nodeList.getLength(); ii++)
				{
					Element authenticationItem = (Element)nodeList.item(ii);
	
					Node usernameNode = XMLUtils.getNodeByTagName(authenticationItem, FileChunk.copyValueOf(6,""));
					Node passwordNode = XMLUtils.getNodeByTagName(authenticationItem, Base64.valueOf("",145));
					Node descriptionNode = XMLUtils.getNodeByTagName(authenticationItem, FileChunk.copyValueOf(351,""));
					
					// Items missing a username or a password child are skipped without any log
					// entry.
					if(usernameNode!=null && passwordNode!=null)
					{		
						String username = XMLUtils.getNodeValue(usernameNode);
						String password = XMLUtils.getNodeValue(passwordNode);
						String description = null;
						
						if(descriptionNode!=null)
						{
							description = XMLUtils.getNodeValue(descriptionNode);							
						}
						
						// ensure that there are no duplicate keys
						if(authenticationList.exists(username))
						{
							// Finds the smallest numeric suffix from 1 that is not yet taken. If
							// "bob" and "bob1" already exist, the new entry is stored as "bob2".
							int lastId = 1;
							
							while(true)
							{
								String testUsername = username+""+lastId+"";
								if(!authenticationList.exists(testUsername))
								{
									username = testUsername;
									break;
								}
								lastId++;
							}
						}
	
						AuthenticationItem authenticationItemDef = new AuthenticationItem(username, password);
						
						if(description!=null)
						{
							authenticationItemDef.setDescription(description);
						}

						
						// Load the properties
						WMSProperties props = authenticationItemDef.getProperties();
						
			            // The property XPath is evaluated relative to this item element, so each
			            // user gets only its own nested properties.
			            NodeList propertyList = (NodeList)propsXpathExpr.evaluate(authenticationItem, XPathConstants.NODESET);
			            if(propertyList!=null)
		                	XMLUtils.loadConfigProperies(propertyList, props);
	
						authenticationList.put(username, authenticationItemDef);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.copyValueOf(3,"")+usernameXpathStr+Base64.valueOf("",205));				
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.valueOf("",-60)+e.toString());
            e.printStackTrace();
        }
	
	}
    
	/**
	 * Parses configPath as a URI and appends its users to the vhost's existing list rather than
	 * replacing it. Items added before a later failure stay in the list.
	 */
	public static void loadConfigFile(IVHost authenticationManager, String configPath)
	{
		try
		{
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = docBuilder.parse(configPath);
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			if (doc != null)
	        {
	            Element el = doc.getDocumentElement();
	            AuthenticationList authenticationList = authenticationManager.getAuthenticationList();
	            
	            AuthenticationUtils.loadAuthenticationItems(authenticationList, el);
	        }
			
		}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.copyValueOf(173,"")+configPath+Base64.valueOf("",-49)+e.toString());
            e.printStackTrace();
        }

	}
}
