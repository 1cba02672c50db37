/*
 * Parses XML configuration files and copies their settings into an IVHost and the objects it owns:
 * host ports with their socket, SSL and HTTP provider settings, HTTP streamer adapters, RTP
 * datagram settings, startup streams, and pool, timeout and UDP processor values. loadConfigFile
 * is the main entry point. It parses one document and passes the root element to the element-level
 * loaders, which call one another: loadHostPortList calls loadHostPort, which calls
 * loadHostPortSSLConfig, loadHostPortConfig and loadHTTPProvider. The class keeps no fields, so
 * the only shared state is the vhost and config objects passed in. Each loader catches its own
 * exceptions, logs them, and signals trouble only through a null or partly filled result.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and no fields. The raw Map, List and Class types used in the
 * signatures and bodies are why unchecked and raw-type warnings are suppressed for the whole
 * class.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class VHostUtils
{
	// Parses the vhost file at the given path and applies its sections to vhost in a fixed order:
	// properties, host port list, admin port, streamer adapters, datagram configs, net connection
	// settings, pools, timeouts and UDP counts. Any exception jumps to the single catch at the
	// end. Steps already applied stay on the vhost, and the later steps keep whatever values the
	// vhost held before.
	public static void loadConfigFile(IVHost vhost, String vhostConfigFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.valueOf("",93-9)+vhostConfigFilePath);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Turns off external general and parameter entities, so the parser does not read other
			// files or URLs named in entity declarations. Every method here that parses a file
			// sets the same two features.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// A missing file or malformed XML throws here, before anything is applied. The catch
			// below then logs the path and the exception text.
			Document doc = db.parse(vhostConfigFilePath);
			
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();

			XPath xpath = xPathfactory.newXPath();

			if (doc ==null)
				return;
			
			Element vhostNode = doc.getDocumentElement();
			
			// Copies the properties found under the given path into the vhost's own WMSProperties
			// object, which it updates in place.
			XMLUtils.loadConfigProperies(vhostNode, Base64.valueOf("",19*25), vhost.getProperties());

			// Adds one HostPort to the vhost's host port list for each usable port number listed
			// under each matching host element.
			loadHostPortList(vhostNode, FileChunk.copyValueOf(826/237,""), vhost);

			// The String overload of loadHostPort evaluates the path and calls the element
			// overload with port -1. The admin port therefore comes from the element's own port
			// node. The admin HostPort is set to null when that node is not found.
			vhost.setAdminInterfaceHostPort(VHostUtils.loadHostPort(vhostNode,vhost,FileChunk.copyValueOf(38-35,"")));
			
			// Instantiates and registers streamer adapters by ID. One bad adapter element is
			// logged and skipped without stopping the others.
			VHostUtils.loadHTTPStreamerAdapters(vhostNode,Base64.valueOf("",-65-40),vhost);
			
			vhost.getRTPContext();
			
			@SuppressWarnings("unused")
			RTPUDPDatagramConfig config;
			
			config = null;
			
			config = null;
			
			Node datagramCfg = null;
			
			// The incoming and outgoing datagram sections are each optional. When a section is
			// found, its values are written into the config object the vhost already holds. When
			// it is absent, that object keeps its current settings.
			datagramCfg = (Node)xpath.compile(FileChunk.copyValueOf(31*15,"")).evaluate(vhostNode, XPathConstants.NODE);
			if (datagramCfg != null)
				loadDatagramConfig((Element)datagramCfg,vhost.getRTPDatagramConfigIncoming());
	
			datagramCfg = null;
			datagramCfg = (Node)xpath.compile(FileChunk.copyValueOf(53+84,"")).evaluate(vhostNode, XPathConstants.NODE);
			if (datagramCfg != null)
				loadDatagramConfig((Element)datagramCfg,vhost.getRTPDatagramConfigOutgoing());

			// Each getXMLPropertyInt call below passes the vhost's current value as its last
			// argument, as the fallback. A setting left out of the file keeps the value the vhost
			// already had.
			vhost.setNetConnectionProcessorCount(
					XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("",-34-58), vhostNode, vhost.getNetConnectionProcessorCount())
			);

			vhost.setNetConnectionIdleFrequency(
					XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("",125-60), vhostNode, vhost.getNetConnectionIdleFrequency())
			);
			
			// The net connection socket settings are written into the vhost's existing
			// HostPortConfig, not into a new object.
			Node netCfgNode = (Node)xpath.compile(Base64.valueOf("",41*13)).evaluate(vhostNode, XPathConstants.NODE);
			if (netCfgNode != null)
				loadHostPortConfig((Element)netCfgNode,vhost,vhost.getNetConnectionHostPortConfig());

			// This step needs the vhost to be a VHost, because of the cast. Another IVHost
			// implementation would throw ClassCastException, and every setting after this point
			// would be skipped.
			String byteOutputStreamClass = XMLUtils.getXMLPropertyStr(xpath,Base64.valueOf("",7*21),vhostNode);
			if(byteOutputStreamClass!=null)
				((VHost)vhost).setByteArrayOutputStreamBaseClassPath(byteOutputStreamClass);
			
			vhost.setKeepAliveTimeout(
					XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(-26+32,""), vhostNode, vhost.getKeepAliveTimeout())
			);

			// When the combined pool size setting exists, its value is split evenly between the
			// handler and transport pools by integer division. For example, 9 gives 4 to each
			// pool, and the setting's absence from the fallback path gives 0 to both. The separate
			// per-pool settings are then ignored.
			if (XMLUtils.getXMLPropertyExists(xpath, Base64.valueOf("",47*51), vhostNode))
			{
				int poolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("",39- -53), vhostNode, 0);
				vhost.setCoreHandlerPoolSize(poolSize/2);
				vhost.setCoreTransportPoolSize(poolSize/2);
			}
			else
			{
				// Without the combined setting, the transport and handler pool sizes are read on
				// their own, each falling back to its current value.
				vhost.setCoreTransportPoolSize(
					XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("",51*55), vhostNode, vhost.getCoreTransportPoolSize())
				);
				
				vhost.setCoreHandlerPoolSize(
					XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("",618/142), vhostNode, vhost.getCoreHandlerPoolSize())
				);
			}
		
			vhost.setFileIOPoolSize(
					XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(15*25,""), vhostNode, vhost.getFileIOPoolSize())	
			);
			
			vhost.setIdleCheckFrequency(
					XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("",238/50), vhostNode, vhost.getIdleCheckFrequency())	
			);
			
			vhost.setIdleWorkerCount(
					XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("",17*49), vhostNode, vhost.getIdleWorkerCount())	
			);

			vhost.setIdleMinimumWaitTime(
					XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("",53*63), vhostNode, vhost.getIdleMinimumWaitTime())	
			);
			
			vhost.setClientTimeout(
					XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("",-59- -3), vhostNode, vhost.getClientTimeout())	
			);
			
			vhost.setClientIdleFrequency(
					XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("",21*43), vhostNode, vhost.getClientIdleFrequency())		
			);
			
			vhost.setRTPIdleFrequency(
					XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("",37*25), vhostNode, vhost.getRTPIdleFrequency())		
			);
			
			vhost.setApplicationTimeout(
					XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(7- -31,""), vhostNode, vhost.getApplicationTimeout())		
			);
			
			vhost.setPingTimeout(
					XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("",12+77), vhostNode, vhost.getPingTimeout())		
			);
			
			vhost.setValidationFrequency(
					XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("",29-6), vhostNode, vhost.getValidationFrequency())		
			);
			
			vhost.setMaximumPendingWriteBytes(
					XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(309/47,""), vhostNode, vhost.getMaximumPendingWriteBytes())		
			);
			
			vhost.setMaximumSetBufferTime(
					XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("",785/182), vhostNode, vhost.getMaximumSetBufferTime())		
			);
			
			// Reads the boolean that decides whether startup streams start, using the same
			// fallback-to-current pattern.
			vhost.setStartStarupStreams(
					XMLUtils.getXMLPropertyBool(xpath, FileChunk.copyValueOf(623/98,""), vhostNode, vhost.isStartStarupStreams())		
			);

			// UDP SETTTINGS
			UDPTransportManager udpConfigxxx = vhost.getUDPTransportManager();
			// The UDP processor counts live on the vhost's UDPTransportManager, which is updated
			// in place. Each count falls back to the manager's current value.
			udpConfigxxx.setUnicastIncomingProcessorCount(
					XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("",76+40), vhostNode, udpConfigxxx.getUnicastIncomingProcessorCount())		
			);
			udpConfigxxx.setUnicastOutgoingProcessorCount(
					XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("",41*3), vhostNode, udpConfigxxx.getUnicastOutgoingProcessorCount())		
			);
			udpConfigxxx.setMulticastIncomingProcessorCount(
					XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("",105+106), vhostNode, udpConfigxxx.getMulticastIncomingProcessorCount())		
			);
			udpConfigxxx.setMulticastOutgoingProcessorCount(
					XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("",971/160), vhostNode, udpConfigxxx.getMulticastOutgoingProcessorCount())		
			);
			
		}
		catch (Exception ex)
		{
			// Logs the file path with the exception text, then prints the stack trace to standard
			// error. The method then returns normally with whatever was applied so far.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",371/57)+vhostConfigFilePath+Base64.valueOf("",-38- -15)+ex.toString());
			ex.printStackTrace();
		}
	}

	// Reads tag entries from an XML file into mp3TagsMap, which the caller owns. Each value is a
	// new HashMap holding the title and author under two fixed keys, and the outer map is keyed by
	// author. Parse or XPath failures are logged, and entries added before the failure are kept.
	public static void loadMP3TagMap(Map mp3TagsMap, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.valueOf("",-3- -2)+filePath);

		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			DocumentBuilder builder = docFactory.newDocumentBuilder();
			Document doc = builder.parse(filePath);
			
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			// The root path is kept in a variable so the error message at the end can include it.
			String rootNodePath = Base64.valueOf("",17*55);
			
			if (doc ==null)
				return;
			
			Element vhostNode = doc.getDocumentElement();
			
			NodeList tagsNodeList = (NodeList)xpath.compile(rootNodePath).evaluate(vhostNode, XPathConstants.NODESET);
			if (tagsNodeList != null)
			{
				for(int i=0; i<tagsNodeList.getLength(); i++)
				{
					Element tagsNode = (Element)tagsNodeList.item(i);

					Node titleNode = XMLUtils.getNodeByTagName(tagsNode, FileChunk.copyValueOf(3+8, ""));
					Node authorNode = XMLUtils.getNodeByTagName(tagsNode, FileChunk.copyValueOf(68+84, ""));

					// An entry needs both a title node and an author node. An entry missing either
					// is skipped without a log line.
					if (titleNode != null && authorNode != null)
					{
						String title = XMLUtils.getNodeValue(titleNode);
						String author = XMLUtils.getNodeValue(authorNode);
						Map itemMap = new HashMap();
						itemMap.put(Base64.valueOf("",22-7), title);
						itemMap.put(Base64.valueOf("",22- -46), author);
						
						// The first entry seen for an author wins. If two entries share author A,
						// the second entry's title is dropped and the map keeps the first.
						if (!mp3TagsMap.containsKey(author))
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).debug(Base64.valueOf("",59*57)+title+""+author);
							mp3TagsMap.put(author,itemMap);
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.copyValueOf(-61- -47,"")+filePath+Base64.valueOf("",16+37)+rootNodePath+FileChunk.copyValueOf(122+101,""));
			}

		}
		catch(Exception parserConfigEx)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.copyValueOf(83+34,"")+filePath+Base64.valueOf("",97+30)+parserConfigEx.toString());
			parserConfigEx.printStackTrace();
		}
	}
	
	// Builds a StartupStream from three child nodes of streamNode: application name, media caster
	// type and stream name. It returns null, after logging, when any of the three is missing or an
	// exception occurs. The vhost argument is not read.
	public static StartupStream loadStartupStream(Element streamNode,IVHost vhost)
	{
		StartupStream startupstream = null;
		
		try
		{
			Node applicationNameNode = XMLUtils.getNodeByTagName(streamNode,FileChunk.copyValueOf(718/141,""));
			Node mediaCasterTypeNode = XMLUtils.getNodeByTagName(streamNode,Base64.valueOf("",-57-26));
			Node streamNameNode = XMLUtils.getNodeByTagName(streamNode, Base64.valueOf("", 318/65));
			
			if (applicationNameNode != null
					&& mediaCasterTypeNode != null
					&& streamNameNode != null)
			{
				String applicationName = XMLUtils.getNodeValue(applicationNameNode);	
				String mediaCasterType = XMLUtils.getNodeValue(mediaCasterTypeNode);				
				String streamName = XMLUtils.getNodeValue(streamNameNode);		
				startupstream = new StartupStream();
				startupstream.setApplicationName(applicationName);
				startupstream.setMediaCasterType(mediaCasterType);
				startupstream.setStreamName(streamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",1103/198));
			}
		
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(88+99,"")+ex.toString());
			ex.printStackTrace();
		}
		
		return startupstream;
		
	}
	
	// Parses the file at the given path and turns each matching element into a StartupStream via
	// loadStartupStream. Complete entries are added to the vhost in document order. An entry that
	// returns null is skipped, and loadStartupStream has already logged it.
	public static void loadStartupStreams(IVHost vhost,String streamTypeConfigFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.valueOf("",599/125)+streamTypeConfigFilePath);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(streamTypeConfigFilePath);
			
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			if (doc ==null)
				return;
			
			Element vhostNode = doc.getDocumentElement();
			
			NodeList streamTypeNodeList = (NodeList)xpath.compile(Base64.valueOf("",435/101)).evaluate(vhostNode, XPathConstants.NODESET);
			if (streamTypeNodeList != null)
			{
				for(int i=0; i<streamTypeNodeList.getLength(); i++)
				{
					Element streamTypeNode = (Element)streamTypeNodeList.item(i);
					StartupStream startupStream = loadStartupStream(streamTypeNode,vhost);
					if (startupStream != null)
					{
						vhost.addStartupStream(startupStream);
					}
				}
			}
	
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",27*37)+streamTypeConfigFilePath+FileChunk.copyValueOf(-43- -5,"")+ex.toString());
			ex.printStackTrace();
		}
	}
	
	// Parses the file and reads one boolean property from its root element, with false as the
	// fallback. It also returns false when parsing fails or any exception occurs, so a broken file
	// reads the same as a false setting.
	public static boolean doesApplicationExist(String streamTypeConfigFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.copyValueOf(1261/206,"")+streamTypeConfigFilePath);
		boolean retValue = false;
		
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(streamTypeConfigFilePath);
			
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			if (doc ==null)
				return retValue;
			
			Element applicationNode = doc.getDocumentElement();
			
			retValue = XMLUtils.getXMLPropertyBool(xpath, Base64.valueOf("", 6- -51), applicationNode, false);
	
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",1005/221)+streamTypeConfigFilePath+Base64.valueOf("",-31-11)+ex.toString());
			ex.printStackTrace();
		}
		
		return retValue;
		
	}	
	
	// Returns the text values of all nodes matching a fixed path under the root, in document
	// order. The list is created before parsing, so a parse failure returns it empty and a failure
	// partway through returns the values already added.
	public static List getApplicationFolders(String streamTypeConfigFilePath)
	{
		List applicationFolders = new ArrayList();
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.copyValueOf(62- -4,"")+streamTypeConfigFilePath);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(streamTypeConfigFilePath);
			
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			if (doc ==null)
				return applicationFolders;
			
			Element applicationNode = doc.getDocumentElement();
			
			NodeList appNodeList = (NodeList)xpath.compile(Base64.valueOf("",170/32)).evaluate(applicationNode, XPathConstants.NODESET);
			if (appNodeList != null)
			{
				for(int i=0; i<appNodeList.getLength(); i++)
				{
					Node appNode = appNodeList.item(i);
					String appValue = XMLUtils.getNodeValue(appNode);
					applicationFolders.add(appValue);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(37*59,"")+streamTypeConfigFilePath+Base64.valueOf("",40+32)+ex.toString());
			ex.printStackTrace();
		}
		
		return applicationFolders;
		
	}
	
	// Creates a streamer adapter from an element with an ID node and a stream type node. The
	// stream type is looked up in the vhost's HTTP streamer list, and the matching definition's
	// base class is instantiated by reflection. The method returns null when a node is missing,
	// the type is unknown, or the class cannot be loaded or constructed.
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element httpStreamerAdapterNode,IVHost vhost)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;
		try
		{
		
			Node idNode = XMLUtils.getNodeByTagName(httpStreamerAdapterNode,Base64.valueOf("", 43*47));
			Node streamTypeNode = XMLUtils.getNodeByTagName(httpStreamerAdapterNode,Base64.valueOf("",-33-27));
			
			if (idNode == null || streamTypeNode == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",13- -50));
				return null;
			}
			
			String id = XMLUtils.getNodeValue(idNode);
			String streamType = XMLUtils.getNodeValue(streamTypeNode);
			HTTPStreamerItem httpStreamerItem = vhost.getHTTPStreamerList().getHTTPStreamerDef(streamType);
			if(httpStreamerItem != null)
			{
				String httpStreamerAdapterClass = httpStreamerItem.getBaseClass();
				try
				{
					// Class.forName signals an unknown class by throwing, and newInstance needs an
					// accessible no-argument constructor. Either failure is logged by the inner
					// catch and leaves the adapter null, so the configuration step below is
					// skipped.
					Class iListenerClazz = Class.forName(httpStreamerAdapterClass);
					if (iListenerClazz != null)
					{
						httpStreamerAdapter = (IHTTPStreamerAdapter)iListenerClazz.newInstance();
					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",117-90)+httpStreamerAdapterClass);					
					}
				}
				catch(Exception clsCreateEx)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",27*33)+httpStreamerAdapterClass+FileChunk.copyValueOf(407/65,"") +clsCreateEx.toString());
				}
				
				if (httpStreamerAdapter != null)
				{	
					// Properties from the adapter element are loaded into a new WMSProperties
					// object. This keeps them separate from the definition's own property set.
					String propertiesNodeXPath = Base64.valueOf("",3*29);
					WMSProperties configProperties = new WMSProperties();		
					XMLUtils.loadConfigProperies(httpStreamerAdapterNode,propertiesNodeXPath, configProperties);				
					
					httpStreamerAdapter.setID(id);
					httpStreamerAdapter.setHTTPStreamerItem(httpStreamerItem);
					httpStreamerAdapter.setVHost(vhost);
					// The definition's properties are passed first and the element's properties
					// second, so the element's set is the last one handed to the adapter.
					httpStreamerAdapter.setProperties(httpStreamerItem.getProperties());
					httpStreamerAdapter.setProperties(configProperties);
				}
		
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",112+69)+streamType);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",12+66)+ex.toString());
			ex.printStackTrace();
		}
		

		return httpStreamerAdapter;
	
	}
	
	// Evaluates the given path under vhostNode and loads each matching element with
	// loadHTTPStreamerAdapter. Each adapter that comes back non-null is stored on the vhost under
	// the ID it was given.
	public static void loadHTTPStreamerAdapters(Element vhostNode,String httpStreamerAdaptersNodePath,IVHost vhost)
	{
		
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			NodeList httpStreamerAdapterNodeList = (NodeList)xpath.compile(httpStreamerAdaptersNodePath).evaluate(vhostNode, XPathConstants.NODESET);
			if (httpStreamerAdapterNodeList != null)
			{
				for(int i=0; i<httpStreamerAdapterNodeList.getLength(); i++)
				{
					Element httpStreamerAdapterNode = (Element)httpStreamerAdapterNodeList.item(i);
					IHTTPStreamerAdapter httpStreamerAdapter = VHostUtils.loadHTTPStreamerAdapter(httpStreamerAdapterNode, vhost);
					if (httpStreamerAdapter != null)
						vhost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(), httpStreamerAdapter);
				}
			}
		
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",-4- -26)+ex.toString());
			ex.printStackTrace();
		}
	
		
		
		return;
		
	}
	
	// Builds a HostPort from a host element. A port of zero or more is used as given; a negative
	// port means the element's port node is parsed instead. The method also loads the element's
	// SSL config, socket config, streamer adapter IDs and HTTP providers.
	public static HostPort loadHostPort(Element hostPortElem, IVHost vhost,int port)
	{
		
		HostPort hostPort = null;
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			Node domainNameNode = XMLUtils.getNodeByTagName(hostPortElem,Base64.valueOf("",4+70));
			Node ipNode = XMLUtils.getNodeByTagName(hostPortElem, Base64.valueOf("", 25*11));
			Node portNode = XMLUtils.getNodeByTagName(hostPortElem, Base64.valueOf("", 23-30));
			Node sslFactoryClassNode = XMLUtils.getNodeByTagName(hostPortElem, FileChunk.copyValueOf(43*13, ""));
			Node hostPortSSLConfigNode = XMLUtils.getNodeByTagName(hostPortElem, Base64.valueOf("", 7-8));
			Node processorCountNode = XMLUtils.getNodeByTagName(hostPortElem, FileChunk.copyValueOf(637/133, ""));
			Node hTTPStreamersNode = XMLUtils.getNodeByTagName(hostPortElem, Base64.valueOf("", 57-40));
			
			// The port node is required even when a port number is passed in. Either a domain name
			// node or an IP node must also be present. Without them, an error is logged and null
			// is returned.
			if (
				(domainNameNode == null 
					&& ipNode == null)
					|| portNode == null
				)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",96+92));
			}
			else
			{
				String domainName = null;
				String ipAddress = null;
				String portNumStr = null;
				String portSSLFactoryClass = null;
				String processorCountStr = null;
				String hTTPStreamers = null;
				
				domainName = XMLUtils.getNodeValue(domainNameNode);
				ipAddress = XMLUtils.getNodeValue(ipNode);
				portNumStr = XMLUtils.getNodeValue(portNode);
				portSSLFactoryClass= XMLUtils.getNodeValue(sslFactoryClassNode);
				processorCountStr = XMLUtils.getNodeValue(processorCountNode);
				hTTPStreamers = XMLUtils.getNodeValue(hTTPStreamersNode);
				
				hostPort = new HostPort();
				
				// When both an IP node and a domain name node exist, only the IP address is set.
				// Environment variable references in the chosen value are expanded first.
				if (ipNode != null)
				{
					if(ipAddress != null)
						ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
					hostPort.setIpAddress(ipAddress);
				}
				else if(domainNameNode != null)
				{
					if(domainName != null)
						domainName = SystemUtils.expandEnvironmentVariables(domainName);
					hostPort.setDomainName(domainName);
				}
				
				// Each trimmed, non-empty token from the streamers text is added to the HostPort
				// as an HTTP streamer adapter ID. Blank tokens are skipped.
				if (hTTPStreamers != null)
				{
					hTTPStreamers = hTTPStreamers.replace("", "");
					hTTPStreamers = hTTPStreamers.replace("", "");
					String httpStreamerArray[] = hTTPStreamers.split(FileChunk.copyValueOf(32- -53, ""));
					for (int j = 0; j < httpStreamerArray.length; j++)
					{
						String httpStreamer = httpStreamerArray[j].trim();
						if (httpStreamer.length() <= 0)
							continue;
						hostPort.addHTTPStreamerAdapterID(httpStreamer);
					}
				}
				
				// For example, a port of 8080 from loadHostPortList is used as is. A port of -1
				// from the String overload makes the port node's text be parsed. Text that is not
				// a number throws there, and because hostPort was already created, the catch
				// returns a partly filled HostPort instead of null.
				if(port >= 0)
					hostPort.setPort(port);
				else
				{
					int portNum = Integer.parseInt(portNumStr);
					hostPort.setPort(portNum);
				}
				hostPort.setSslFactoryClass(portSSLFactoryClass );
				
				// The SSL config is attached only when loadHostPortSSLConfig returns one, which
				// needs both a key store path and a password node.
				if (hostPortSSLConfigNode != null)
				{
					HostPortSSLConfig hostPortSSLConfig = loadHostPortSSLConfig((Element)hostPortSSLConfigNode,vhost);
					if (hostPortSSLConfig != null)
						hostPort.setSSLConfig(hostPortSSLConfig);
				}
						
				// The processor count is parsed only when its text is non-empty. Otherwise the
				// HostPort keeps its own default. Non-numeric text throws into the outer catch,
				// leaving the remaining steps undone.
				if (processorCountStr != null && processorCountStr.length() > 0)
				{
					int processorCount = Integer.parseInt(processorCountStr);
					hostPort.setProcessorCount(processorCount);
				}
				
				// Socket settings are written into the HostPort's own config object, which is
				// fetched from it rather than replaced.
				Element hostPortConfigNode = (Element)XMLUtils.getNodeByTagName(hostPortElem, FileChunk.copyValueOf(557/127, ""));
				HostPortConfig hostPortConfig = hostPort.getConfiguation();
				if ((hostPortConfigNode != null) && (hostPortConfig != null))
				{
					loadHostPortConfig(hostPortConfigNode,vhost,hostPortConfig);				
				}
				
				// Each matching provider element is loaded and added to this HostPort in document
				// order. A failing provider is logged inside loadHTTPProvider and does not stop
				// the others.
				String httpProvidersNodePath = FileChunk.copyValueOf(15*53, "");
				NodeList httpProvidersNodeList = (NodeList)xpath.compile(httpProvidersNodePath).evaluate(hostPortElem, XPathConstants.NODESET);
				if (httpProvidersNodeList != null)
				{
					for(int j=0; j<httpProvidersNodeList.getLength(); j++)
					{
						Element httpProviderNode = (Element)httpProvidersNodeList.item(j);
						loadHTTPProvider(httpProviderNode, vhost, hostPort);
					}
				}
						
			}
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",35*11)+ex.toString());
			ex.printStackTrace();
		}
		return hostPort;

	}
	
	// Finds the first node matching hostPortNodePath under parentElem and builds a HostPort from
	// it, with the port taken from its port node (port -1). It returns null when no node matches
	// or evaluation fails. The vhost argument is not forwarded.
	public static HostPort loadHostPort(Element parentElem, IVHost vhost, String hostPortNodePath)
	{
		HostPort hostPort = null;
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			Node hostPortNode = (Node)xpath.compile(hostPortNodePath).evaluate(parentElem, XPathConstants.NODE);
			if (hostPortNode != null)
				hostPort = loadHostPort((Element)hostPortNode, null, -1);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",915/245)+ex.toString());
			ex.printStackTrace();
		}
		return hostPort;
	}
	
	// Copies optional socket settings from child nodes into the given HostPortConfig, leaving the
	// setting unchanged wherever a node is missing. Each value is parsed in its own try block, so
	// one bad value is logged and the rest still apply.
	public static void loadHostPortConfig(Element hostPortConfigElem, IVHost vhost,HostPortConfig hostPortConfig)
	{
		try
		{
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(hostPortConfigElem, Base64.valueOf("", -15-9));
			Node reuseAddressNode = XMLUtils.getNodeByTagName(hostPortConfigElem,Base64.valueOf("", 76+27));
			Node acceptorBackLogNode = XMLUtils.getNodeByTagName(hostPortConfigElem,Base64.valueOf("", 35*51));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(hostPortConfigElem,FileChunk.copyValueOf(654/104, ""));
			Node  trafficClassNode= XMLUtils.getNodeByTagName(hostPortConfigElem,FileChunk.copyValueOf(788/186, ""));
			Node  keepAliveNode= XMLUtils.getNodeByTagName(hostPortConfigElem,Base64.valueOf("", -41- -46));
			Node  oobInlineNode= XMLUtils.getNodeByTagName(hostPortConfigElem,Base64.valueOf("", 11-3));
			Node  soLingerNode= XMLUtils.getNodeByTagName(hostPortConfigElem,FileChunk.copyValueOf(53*35, ""));
			Node  tcpNoDelayNode= XMLUtils.getNodeByTagName(hostPortConfigElem,Base64.valueOf("", -52-63));
			Node  connectionTimeoutNode= XMLUtils.getNodeByTagName(hostPortConfigElem,Base64.valueOf("", -30-45));
			
			if (receiveBufferSizeNode != null)
			{
				String bufferSizeStr = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					// Integer.parseInt accepts plain decimal text only. For example, "65536" sets
					// the buffer size, while "64k" or a null value throws, is logged with the
					// text, and leaves the size unchanged.
					int bufferSize = Integer.parseInt(bufferSizeStr);
					hostPortConfig.setReceiveBufferSize(bufferSize);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(-22-48,"")+bufferSizeStr+FileChunk.copyValueOf(43+100,"") +ex.toString());
				}
			}
			
			if (reuseAddressNode != null)
			{
				String reuseAddressStr = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// Boolean.parseBoolean never throws. Any text other than "true" in any letter
					// case, including null, gives false, so this catch and the other boolean
					// catches below only log errors raised by the setter.
					boolean reuseAddress = Boolean.parseBoolean(reuseAddressStr);
					hostPortConfig.setReuseAddress(reuseAddress);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(63-43,"")+reuseAddressStr+Base64.valueOf("",848/181) +ex.toString());
				}
			}
			
			if (acceptorBackLogNode != null)
			{
				String acceptorBackLog = XMLUtils.getNodeValue(acceptorBackLogNode);
				try
				{
					int bufferSize = Integer.parseInt(acceptorBackLog);
					hostPortConfig.setAcceptorBackLog(bufferSize);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",-57-34)+acceptorBackLog+FileChunk.copyValueOf(51*35,"") +ex.toString());
				}
			}
			
			if (sendBufferSizeNode != null)
			{
				String bufferSizeStr = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					int bufferSize = Integer.parseInt(bufferSizeStr);
					hostPortConfig.setSendBufferSize(bufferSize);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",41- -25)+ bufferSizeStr+FileChunk.copyValueOf(-19- -7,"") +ex.toString());
				}
			}
			
			
			if (trafficClassNode != null)
			{
				String trafficClassStr = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					int trafficClass = Integer.parseInt(trafficClassStr);
					hostPortConfig.setTrafficClass(trafficClass);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",56-21)+trafficClassStr+FileChunk.copyValueOf(57*19,"") +ex.toString());
				}
			}
			
			if (keepAliveNode != null)
			{
				String keepAlive = XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					boolean keepAliveBool = Boolean.parseBoolean(keepAlive);
					hostPortConfig.setKeepAlive(keepAliveBool);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",798/228)+ keepAlive+FileChunk.copyValueOf(17-61,"") +ex.toString());
				}
			}
			
			
			if (oobInlineNode != null)
			{
				String oobInline = XMLUtils.getNodeValue(oobInlineNode);
				try
				{
					boolean oobInlineBool = Boolean.parseBoolean(oobInline);
					hostPortConfig.setOobInline(oobInlineBool);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(12+85,"")+ oobInline+FileChunk.copyValueOf(44- -55,"") +ex.toString());
				}
			}
			
			if (soLingerNode != null)
			{
				String soLinger = XMLUtils.getNodeValue(soLingerNode);
				try
				{
					int soLingerInt = Integer.parseInt(soLinger);
					hostPortConfig.setSoLinger(soLingerInt);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",18+13)+soLinger+Base64.valueOf("", 27-13) +ex.toString());
				}
			}
			
			if (tcpNoDelayNode != null)
			{
				String tcpNoDelay = XMLUtils.getNodeValue(tcpNoDelayNode);
				try
				{
					boolean tcpNoDelayBool = Boolean.parseBoolean(tcpNoDelay);
					hostPortConfig.setTcpNoDelay(tcpNoDelayBool);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",33+31)+tcpNoDelay+FileChunk.copyValueOf(-62- -51,"") +ex.toString());
				}
			}
			
			if (connectionTimeoutNode != null)
			{
				String connectionTimeout = XMLUtils.getNodeValue(connectionTimeoutNode);
				try
				{
					int connectionTimeoutInt = Integer.parseInt(connectionTimeout);
					hostPortConfig.setConnectionTimeout(connectionTimeoutInt);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",74+71)+connectionTimeout+Base64.valueOf("",54-40) +ex.toString());
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(598/197,"")+ex.toString());
			ex.printStackTrace();
		}
	}
	
	// Copies optional RTP datagram settings from child nodes into the given RTPUDPDatagramConfig.
	// It uses the same pattern as loadHostPortConfig: a missing node leaves its field alone, and a
	// bad number is logged per field without stopping the rest.
	public static void loadDatagramConfig(Element datagramConfigElem, RTPUDPDatagramConfig datagramConfig)
	{
		try
		{
			Node reuseAddressNode = XMLUtils.getNodeByTagName(datagramConfigElem, Base64.valueOf("", 265/62));
			Node multicastBindToAddressNode = XMLUtils.getNodeByTagName(datagramConfigElem, FileChunk.copyValueOf(87-72, ""));
			Node multicastInterfaceAddressNode = XMLUtils.getNodeByTagName(datagramConfigElem, FileChunk.copyValueOf(21+112, ""));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(datagramConfigElem, Base64.valueOf("", 39*17));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(datagramConfigElem, Base64.valueOf("", 23*63));
			Node trafficClassNode = XMLUtils.getNodeByTagName(datagramConfigElem, FileChunk.copyValueOf(64-23, ""));
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(datagramConfigElem, FileChunk.copyValueOf(40-7, ""));
			Node maximumPacketSizeNode = XMLUtils.getNodeByTagName(datagramConfigElem, FileChunk.copyValueOf(535/143, ""));
			
			if (reuseAddressNode != null)
			{
				String reuseAddressStr = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					datagramConfig.setReuseAddress(Boolean.parseBoolean(reuseAddressStr));
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",85-50)+reuseAddressStr+Base64.valueOf("",55*7) +ex.toString());
				}
			}
			
			if (multicastBindToAddressNode != null)
			{
				String multicastBindToAddressStr = XMLUtils.getNodeValue(multicastBindToAddressNode);
				try
				{
					datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(multicastBindToAddressStr));
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(930/201,"")+multicastBindToAddressStr+Base64.valueOf("",85-25) +ex.toString());
				}
			}
			
			// The interface address is trimmed before use. Null or blank text is ignored, so the
			// config keeps its current address.
			if (multicastInterfaceAddressNode != null)
			{
				String multicastInterfaceAddress = XMLUtils.getNodeValue(multicastInterfaceAddressNode);
				if (multicastInterfaceAddress != null && multicastInterfaceAddress.trim().length() > 0)
					datagramConfig.setMulticastInterfaceAddress(multicastInterfaceAddress.trim());
			}
			
			if (receiveBufferSizeNode != null)
			{
				String bufferSizeStr = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					datagramConfig.setReceiveBufferSize(Integer.parseInt(bufferSizeStr));
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",57+104)+bufferSizeStr+Base64.valueOf("",41+10) +ex.toString());
				}
			}
			
			if (sendBufferSizeNode != null)
			{
				String bufferSizeStr = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					datagramConfig.setSendBufferSize(Integer.parseInt(bufferSizeStr));
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(71+33,"")+bufferSizeStr+Base64.valueOf("",-10-34) +ex.toString());
				}
			}
			
			if (trafficClassNode != null)
			{
				String trafficClassStr = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					datagramConfig.setTrafficClass(Integer.parseInt(trafficClassStr));
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(95-44,"")+trafficClassStr+FileChunk.copyValueOf(55+74,"") +ex.toString());
				}
			}
			
			if (multicastTimeoutNode != null)
			{
				String multicastTimeoutStr = XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					datagramConfig.setMulticastTimeout(Integer.parseInt(multicastTimeoutStr));
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",23+126)+multicastTimeoutStr+Base64.valueOf("",1455/225) +ex.toString());
				}
			}
			
			if (maximumPacketSizeNode != null)
			{
				String maximumPacketSizeStr = XMLUtils.getNodeValue(maximumPacketSizeNode);
				try
				{
					// A packet size that fails to parse is logged, and the config keeps its
					// current maximum.
					datagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(maximumPacketSizeStr));
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",-48-14)+maximumPacketSizeStr+Base64.valueOf("",39*31) +ex.toString());
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(25+4,"")+ex.toString());
			ex.printStackTrace();
		}
	}
	
	// Builds an SSL config from the child nodes of the given element. It returns null when the key
	// store path or password node is missing, or when an exception occurs. The vhost argument is
	// not read.
	public static HostPortSSLConfig loadHostPortSSLConfig(Element hostPortSSLConfigElem, IVHost vhost)
	{

		HostPortSSLConfig retHostPortSSLConfig = null;
		
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			Node keyStorePathNode = XMLUtils.getNodeByTagName(hostPortSSLConfigElem, FileChunk.copyValueOf(457/100, ""));
			Node keyStorePassNode = XMLUtils.getNodeByTagName(hostPortSSLConfigElem, Base64.valueOf("", 31- -29));
			Node keyStoreTypeNode = XMLUtils.getNodeByTagName(hostPortSSLConfigElem, Base64.valueOf("", -14-34));
			Node sslProtocolNode = XMLUtils.getNodeByTagName(hostPortSSLConfigElem, FileChunk.copyValueOf(-28-16, ""));
			Node algorithmNode = XMLUtils.getNodeByTagName(hostPortSSLConfigElem, FileChunk.copyValueOf(111-85, ""));
			Node cipherSuitesNode = XMLUtils.getNodeByTagName(hostPortSSLConfigElem, FileChunk.copyValueOf(-39-1, ""));
			Node protocolsNode = XMLUtils.getNodeByTagName(hostPortSSLConfigElem,FileChunk.copyValueOf(46- -44, ""));

			if (keyStorePathNode != null
					&& keyStorePassNode != null)
			{
				retHostPortSSLConfig = new HostPortSSLConfig();
				
				String keyStorePath = XMLUtils.getNodeValue(keyStorePathNode);
				String keyStorePass = XMLUtils.getNodeValue(keyStorePassNode);
				
				retHostPortSSLConfig.setKeyStorePath(keyStorePath);	
				retHostPortSSLConfig.setKeyStorePass(keyStorePass);
				
				// Key store type, SSL protocol and algorithm are set only when their nodes exist.
				// Otherwise HostPortSSLConfig keeps its own defaults for them.
				String keyStoreType;
				if (keyStoreTypeNode != null)
				{
					keyStoreType = XMLUtils.getNodeValue(keyStoreTypeNode);
					retHostPortSSLConfig.setKeyStoreType(keyStoreType);				}
				
				String sslProtocol;
				if (sslProtocolNode != null)
				{
					sslProtocol = XMLUtils.getNodeValue(sslProtocolNode);
					retHostPortSSLConfig.setSSLProtocol(sslProtocol);				
				}
				
				String algorithm;
				if (algorithmNode != null)
				{
					algorithm = XMLUtils.getNodeValue(algorithmNode);
					retHostPortSSLConfig.setAlgorithm(algorithm);	
				}
				
				// Cipher suite tokens are trimmed, and empty ones are dropped. The setter is
				// called only when at least one token remains, so empty text leaves the config's
				// default list in place.
				if (cipherSuitesNode != null)
				{
					String cipherSuitesValue = XMLUtils.getNodeValue(cipherSuitesNode);
					if (cipherSuitesValue.length() > 0)
					{
						String[] cipherArray = cipherSuitesValue.split("");
						List cipherList = new ArrayList();
						for(int j=0; j<cipherArray.length; j++)
						{
							String cipher = cipherArray[j].trim();
							if (cipher.length()>0)
								cipherList.add(cipher);
						}
						
						if (cipherList.size()>0)
							retHostPortSSLConfig.setCipherSuites((String[])cipherList.toArray(new String[cipherList.size()]));
					}

				}
				
				// Protocol names follow the same rule as the cipher suites: trimmed, empties
				// dropped, and set only when at least one remains.
				if (protocolsNode != null)
				{
					String protocolsValue = XMLUtils.getNodeValue(protocolsNode);
					if (protocolsValue.length() > 0)
					{
						String[] protocolArray = protocolsValue.split("");
						List protocolList = new ArrayList();
						for(int j=0; j<protocolArray.length; j++)
						{
							String protocol = protocolArray[j].trim();
							if (protocol.length()>0)
								protocolList.add(protocol);
						}
						
						if (protocolList.size()>0)
							retHostPortSSLConfig.setProtocols((String[])protocolList.toArray(new String[protocolList.size()]));
					}

				}
				
			}
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(27*7,"")+ex.toString());
			ex.printStackTrace();
		}
		
		return retHostPortSSLConfig;
		
	}

	// Creates an HTTP provider from the class named in the element's class node, configures it,
	// and adds it to hostPort. A blank or missing class name adds nothing without logging. A class
	// that cannot be loaded or constructed throws into the outer catch, so nothing is added.
	public static void loadHTTPProvider(Element httpProviderNode, IVHost vhost, HostPort hostPort)
	{
		
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			
			Node httpProviderClassNode = XMLUtils.getNodeByTagName(httpProviderNode, FileChunk.copyValueOf(34+38, ""));
			
			if (httpProviderClassNode != null)
			{
				String httpProviderClassName = XMLUtils.getNodeValue(httpProviderClassNode);
				if (httpProviderClassName != null)
					httpProviderClassName = httpProviderClassName.trim();
				if (httpProviderClassName != null && httpProviderClassName.length() > 0)
				{
					Class httpProviderClass = Class.forName(httpProviderClassName);
					if (httpProviderClass != null)
					{
			            IHTTPProvider httpProviderInstance;

			            httpProviderInstance = (IHTTPProvider)httpProviderClass.newInstance();
	
			        	if (httpProviderInstance != null)
			        	{	
			        		try
			        		{
								// Property loading has its own catch, so a failure here is logged
								// and the provider is still added without its properties.
								String propertiesNodeXPath = Base64.valueOf("",-51-50);
								WMSProperties configProperties = new WMSProperties();		
								XMLUtils.loadConfigProperies(httpProviderNode,propertiesNodeXPath, configProperties);				
								httpProviderInstance.setProperties(configProperties);
			        		}
			        		catch(Exception propertiesEx)
			        		{
			        			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",64-22)+propertiesEx.toString());
			        			propertiesEx.printStackTrace();
			        		}
			        		
			        		// Providers that implement IHTTPProvider2 also get request filters and
			        		// an authentication method. Each is read from the element with the
			        		// provider's current value as the fallback.
			        		if (httpProviderInstance instanceof IHTTPProvider2)
			        		{
			        			((IHTTPProvider2)httpProviderInstance).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath,Base64.valueOf("",-48+92),httpProviderNode,((IHTTPProvider2)httpProviderInstance).getRequestFilters()));
			        			((IHTTPProvider2)httpProviderInstance).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath,FileChunk.copyValueOf(-18-49,""),httpProviderNode,((IHTTPProvider2)httpProviderInstance).getAuthenticationMethod()));
			        		}
			        		
			    			// The provider is added to the HostPort before init is called. init
			    			// therefore runs on an instance already registered with its host port.
			    			hostPort.addHttpProvider(httpProviderInstance);
					        
			        		if (httpProviderInstance instanceof IHTTPProvider2)
			        		{
								((IHTTPProvider2)httpProviderInstance).init();
			        		}		    

			        	}
			        	else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.valueOf("",11*21)+httpProviderClassName+FileChunk.copyValueOf(-49- -24,""));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.valueOf("",112-46)+httpProviderClassName+FileChunk.copyValueOf(-47-60,""));
					}
				}
			}
		}
		catch(Exception providerEx)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(57*17,"")+providerEx.toString());
			providerEx.printStackTrace();
		}
				
		
		return;
		
	}
	
	// Evaluates the given path under vhostNode and, for each host element, reads the text of its
	// ports node. Each token that trims to a non-negative integer produces a HostPort built from
	// that same host element with that port, and the HostPort is added to the vhost's host port
	// list.
	public static void loadHostPortList(Element vhostNode, String hostPortsNodePath,IVHost vhost)
	{
		
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			NodeList hostNodeList = (NodeList)xpath.compile(hostPortsNodePath).evaluate(vhostNode, XPathConstants.NODESET);
			if (hostNodeList != null)
			{
				for(int i=0; i<hostNodeList.getLength(); i++)
				{
					Element hostNode = (Element)hostNodeList.item(i);
					
					Node portsNode = XMLUtils.getNodeByTagName(hostNode, FileChunk.copyValueOf(13*55, ""));

					if (portsNode != null)
					{
						String portsStr = XMLUtils.getNodeValue(portsNode);
						String portArray[] = portsStr.split("");
						for (int j = 0; j < portArray.length; j++)
						{
							String portStr = portArray[j].trim();
							if (portStr.length() <= 0)
								continue;
							
							int portNum = -1;
							try
							{
								portNum = Integer.parseInt(portStr);
							}
							catch(Exception numEx)
							{
								// A token that is not a number is skipped without a log line, so
								// the remaining ports of the element are still loaded.
								continue;
							}
							
							if (portNum >= 0)
							{
								HostPort hostPort = loadHostPort(hostNode,null,portNum);
								vhost.getHostPortsList().add(hostPort);
							}
						}
					}
					
				}
				
			}
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",-39+101)+ex.toString());
			ex.printStackTrace();
		}
		
		return;
		
	}
	
	// Clears the per-thread context only when the calling thread is a VHostWorkerThread. Any other
	// thread is left untouched, which makes the call harmless outside worker threads.
	public static void clearLoggingContext()
	{
		Thread t = Thread.currentThread();
		if (t != null)
		{
			if (t instanceof VHostWorkerThread)
			{
				((VHostWorkerThread)Thread.currentThread()).clear();
			}
		}		
	}
}
