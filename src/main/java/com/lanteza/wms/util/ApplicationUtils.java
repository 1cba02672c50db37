/*
 * Loads an application's XML configuration into an IApplicationInstance, and also holds a console
 * loop that reads a line from standard input, checks it with Server.decodeSS and saves it to a
 * file under the server home. loadConfigFile parses the file with external entities turned off,
 * fills the instance's property collections, then calls loadModules and loadAccessSettings before
 * applying scalar settings, the RTP port list, the domain list, and transcoder and DVR settings.
 * Each loader catches and logs its own exceptions, so a failing helper does not stop
 * loadConfigFile. isGood reads only the shared MediaStreamBase.sinfo map.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationUtils
{	
	/**
	 * Returns whether the static MediaStreamBase.sinfo map holds a non-null value under the
	 * looked-up key; no other state is read.
	 */
	public static boolean isGood()
	{
		return (MediaStreamBase.sinfo.get("") != null);
	}
	
	/**
	 * Blocks the calling thread on standard input until a line passes Server.decodeSS, then writes
	 * that line to a file. lastKey is echoed as the previous entry before the first prompt.
	 * Instead of throwing, the process ends with System.exit(0) when the server home is missing,
	 * when the target file exists but cannot be written, or when writing fails.
	 */
	public static void gs(String lastKey)
	{
		
		// sss holds the most recent rejected entry, shown before each prompt; sr holds the last
		// line read and is what gets written at the end.
		String sss=lastKey, sr="";
		InputStreamReader r = null;
		BufferedReader br = null;
						
		// With no server home, or a home path that does not exist, an error is logged and the JVM
		// exits; the caller never sees a return.
		String serverHome = Bootstrap.getServerHome(2);
		if (serverHome == null)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", -32 - 59) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.valueOf("", 45 * 39));
			System.exit(0);
		}
		else
		{
			File d = new File(serverHome);
			if (!d.exists())
			{
				WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 22 + 108) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.valueOf("", 13 * 55));
				System.exit(0);
			}
		}
		
		// Target file is serverHome, then a fixed subfolder, then the name from
		// RTMPRequestAdapter.fN(ModuleConnect.getN(0)), the same name used in the error messages
		// above.
		String serverConfigHome = serverHome + File.separatorChar+FileChunk.copyValueOf(1246 / 212, "")+File.separatorChar+RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		
		File f = new File(serverConfigHome);
		try
		{
			// Checked before any input is read, so an existing unwritable file ends the process
			// without prompting; the 10-second sleep keeps the console message on screen before
			// exit.
			if (f.exists() && !f.canWrite())
			{
				System.out.println(Base64.valueOf("", 45 + 56));
				System.out.println(FileChunk.copyValueOf(36 - -25, "") + f.getPath());
				System.out.println(Base64.valueOf("", 2 - 19));
				Thread.sleep(10000);
				WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(103 / 33, ""));
				System.exit(0);
			}
			
			while (true)
			{
				// A fresh reader over the same System.in is built on every pass of the loop.
				r = new InputStreamReader(System.in);
				br = new BufferedReader(r);
				
				if (sss.length() > 0)
					System.out.println(Base64.valueOf("", 68 - 33) + sss);
	
				System.out.println(FileChunk.copyValueOf(-3 - 48, ""));
				System.out.println(Base64.valueOf("", 19 * 33));
				
				// At end of input readLine returns null, so sr.length() throws
				// NullPointerException; that is caught below, and the null sr then makes the write
				// step throw too, which ends the process after its 10-second wait.
				sr = br.readLine();
				
				// Lines shorter than 35 characters are rejected without calling decodeSS and
				// become the echoed previous entry; a 20-character line just returns to the
				// prompt.
				if (sr.length() < 35)
				{
					sss = sr;
					continue;
				}
				
				// Only a line accepted by decodeSS ends the loop; a rejected line is kept in sss
				// and shown on the next prompt.
				if (Server.decodeSS(sr))
				{
					break;
				}
				sss = sr;
	
			}
		}
		catch (Exception e)
		{
			// An exception from reading or checking is only logged; control falls through to the
			// write step with whatever sr last held.
			WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 21 * 55) + e.toString());
		}
		
		
		try
		{
			// The initial empty sr skips writing. PrintWriter(File) creates or truncates the file,
			// so it ends up holding just the accepted line and a line separator.
			if (sr.length() > 0)
			{
				PrintWriter out = new PrintWriter(f);
				out.println(sr);
				out.close();
			}
		}
		catch (Exception e)
		{
	
			// On a failed write the path is printed, the thread waits 10 seconds, and the process
			// exits; an interrupted sleep is ignored so the exit still happens.
			System.out.println(Base64.valueOf("", -12 - 3));
	
			System.out.println(Base64.valueOf("", 42 - 53) + f.getPath());
			System.out.println(Base64.valueOf("", 1094 / 170));

			try
			{
				Thread.sleep(10000);
			}
			catch (Exception ee)
			{
			}
			WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(50 - -39, ""));
	
			System.exit(0);
		}
	}
	
	
	/**
	 * Evaluates an XPath node set from the root; each matched element describes one module through
	 * child elements for name and class, which are required, and description and component, which
	 * are optional. Entries lacking name or class are skipped silently. Exceptions are logged, and
	 * modules added before the failure stay registered.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element xmlRoot)
	{
		try
		{
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			String expression = FileChunk.copyValueOf(25 * 21, "");
			// A null result logs the expression and adds no modules.
			NodeList xnList = (NodeList)xpath.compile(expression).evaluate(xmlRoot, XPathConstants.NODESET);
			if (xnList != null)
			{
				for (int i = 0; i < xnList.getLength(); i++)
				{
					// The cast assumes the expression selects elements; any other node type throws
					// ClassCastException, which aborts the remaining entries.
					Element parent = (Element)xnList.item(i);
					
					Node nName     = XMLUtils.getNodeByTagName(parent, FileChunk.copyValueOf(640 / 191, ""));
					Node nClass    = XMLUtils.getNodeByTagName(parent, Base64.valueOf("", 37 * 5));
					Node nDesc     = XMLUtils.getNodeByTagName(parent,     FileChunk.copyValueOf(765 / 127, ""));
					Node nComp     = XMLUtils.getNodeByTagName(parent, FileChunk.copyValueOf(4 - 60, ""));

					ModuleList modList = appInstance.getModuleList();
					if ((nName == null) || (nClass == null))
						
						continue;
					
					String name  = XMLUtils.getNodeValue(nName);
					String
					class1 = XMLUtils.getNodeValue(nClass);
					String desc  = null;
					if (nDesc != null)
						desc  = XMLUtils.getNodeValue(nDesc);
					String comp = null;
					if (nComp != null)
						comp = XMLUtils.getNodeValue(nComp);
					
					// give a duplicate module name a numeric suffix
					if (modList.exists(name))
					{
						// Duplicate names get the first free numeric suffix starting at 1: with
						// "A" and "A1" already present, a new "A" becomes "A2".
						for (int x=1;true;x++)
						{
							String tName = name+""+x+"";	
							if (!modList.exists(tName))
							{
								name = tName;
								break;
							}
						}
					}
					
					// Only the non-component path captures an instance; for component modules
					// oInst stays null, so their ModuleItem records no instance.
					Object oInst = null;
					if (comp == null)
						oInst = ModuleUtils.addModuleToApp(appInstance, name, class1);
					else
						ModuleUtils.addComponentModuleToApp(appInstance, comp, name, class1);
					
					
					
					// The item is stored under the possibly renamed name, so later entries in the
					// same loop see it through modList.exists.
					ModuleItem modItem = new ModuleItem(name, class1);
					if (desc != null)
						modItem.setDescription(desc);
					if (comp != null)
						modItem.setComponent(comp);
					
					modItem.setInstance(oInst);
					modList.put(name, modItem);
					
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.valueOf("", 47 + 10) + expression + FileChunk.copyValueOf(120 + 111, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.copyValueOf(1066 / 175, "") + e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Uses the first node matching expression; each of six child values that is present overwrites
	 * the matching access rule on the instance, and absent children leave the current rule. When
	 * nothing matches, the instance is untouched.
	 */
	private static void loadAccessSettings(IApplicationInstance appInstance, Element xmlRoot, String expression)
	{
		try
		{
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			XPathExpression xExpr = xpath.compile(expression);
			Node n = (Node)xExpr.evaluate(xmlRoot, XPathConstants.NODE);

			if (n != null)
			{
				Element accessElem = (Element)n;
				
				/* shared object read access */
				String rule = XMLUtils.getNodeValueByTagName(accessElem, Base64.valueOf("", 63 * 15));
				if (rule != null)
					appInstance.setSharedObjectReadAccess(rule);

				/* shared object write access */
				rule = XMLUtils.getNodeValueByTagName(accessElem, Base64.valueOf("", 39 * 59));
				if (rule != null)
					appInstance.setSharedObjectWriteAccess(rule);

				/* stream read access */
				rule = XMLUtils.getNodeValueByTagName(accessElem, FileChunk.copyValueOf(57 * 3, ""));
				if (rule != null)
					appInstance.setStreamReadAccess(rule);
	
				/* stream write access */
				rule = XMLUtils.getNodeValueByTagName(accessElem, FileChunk.copyValueOf(121 / 36, ""));
				if (rule != null)
					appInstance.setStreamWriteAccess(rule);
				
				/* stream audio sample access */
				rule = XMLUtils.getNodeValueByTagName(accessElem, FileChunk.copyValueOf(146 / 37, ""));
				if (rule != null)
					appInstance.setStreamAudioSampleAccess(rule);
				
				/* stream video sample access */
				rule = XMLUtils.getNodeValueByTagName(accessElem, Base64.valueOf("", 41 * 21));
				if (rule != null)
					appInstance.setStreamVideoSampleAccess(rule);

				// Debug output lists all six rules after the update, including those not set from
				// this file.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.valueOf("", 61 - 59)+ appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.copyValueOf(1237 / 232, "")+ appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.copyValueOf(61 - 23, "") + appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.copyValueOf(63 * 63, "")+ appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.copyValueOf(582 / 104, "")+ appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.valueOf("", 53 * 3)+ appInstance.getStreamVideoSampleAccess());
				}
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.copyValueOf(-19 - 51, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the file at sPathXMLFile and applies its settings to appInstance in order; any parse,
	 * IO or XPath error is caught and logged with the path, leaving settings applied before the
	 * failure in place.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String sPathXMLFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.valueOf("", -5 - -36) + sPathXMLFile);
		
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = dbFactory.newDocumentBuilder().parse(sPathXMLFile);
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();

			if (doc != null)
			{
				Element xmlRoot = doc.getDocumentElement();
				
				// Load configuration property elements 
				XMLUtils.loadConfigProperies(xmlRoot, Base64.valueOf("", 338 / 63), appInstance.getProperties());
				// Each call fills one of the instance's property collections from a section under
				// the root; the collections come from the instance getters, so values land
				// directly in them.
				XMLUtils.loadConfigProperies(xmlRoot, FileChunk.copyValueOf(51 * 9, ""), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(xmlRoot, FileChunk.copyValueOf(456 / 86, ""), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(xmlRoot, Base64.valueOf("", 172 / 36), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(xmlRoot, Base64.valueOf("", -65 - -36), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(xmlRoot, FileChunk.copyValueOf(132 / 36, ""), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(xmlRoot, FileChunk.copyValueOf(578 / 118, ""), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(xmlRoot, Base64.valueOf("", 273 / 71), appInstance.getHTTPStreamerProperties());
				
				// Load module list elements
				loadModules(appInstance, xmlRoot);
				
				// Load access list elements
				loadAccessSettings(appInstance, xmlRoot, Base64.valueOf("", 90 + 1));
				
				// The pattern repeated below passes the instance's current value as the final
				// argument and sets whatever comes back, so each setting is read from the instance
				// before it is written.
				int iValue = XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("", 54 + 15), xmlRoot, appInstance.getClientIdleFrequency());
				appInstance.setClientIdleFrequency(iValue);
				
				String sValue = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 31 * 3), xmlRoot, appInstance.getStreamType());
				appInstance.setStreamType(sValue);

				sValue = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 59 - -53), xmlRoot, appInstance.getHTTPStreamerList());
				appInstance.setHTTPStreamerList(sValue);

				sValue = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 31 * 39), xmlRoot, appInstance.getLiveStreamPacketizerList());
				appInstance.setLiveStreamPacketizerList(sValue);

				sValue = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 551 / 103), xmlRoot, appInstance.getLiveStreamTranscoderList());
				appInstance.setLiveStreamTranscoderList(sValue);
								
				iValue = XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("", 37 * 45), xmlRoot, appInstance.getMaxStorageDirDepth());
				appInstance.setMaxStorageDirDepth(iValue);

				sValue = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(33 * 47, ""), xmlRoot, appInstance.getStreamStorageDir());
				appInstance.setStreamStorageDir(sValue);

				sValue = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(120 - 96, ""), xmlRoot, appInstance.getStreamKeyDir());
				appInstance.setStreamKeyDir(sValue);

				sValue = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", -34 - 37), xmlRoot, appInstance.getRsoStorageDir());
				appInstance.setRsoStorageDir(sValue);
				
				boolean bValue = XMLUtils.getXMLPropertyBool(xpath, Base64.valueOf("", 823 / 126), xmlRoot, appInstance.isAcceptConnection());
				appInstance.setAcceptConnection(bValue);

				iValue = XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(45 * 61, ""), xmlRoot, appInstance.getApplicationTimeout());
				appInstance.setApplicationTimeout(iValue);
				
				iValue = XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("", 31 * 3), xmlRoot, appInstance.getPingTimeout());
				appInstance.setPingTimeout(iValue);
				
				iValue = XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("", 63 + 118), xmlRoot, appInstance.getValidationFrequency());
				appInstance.setValidationFrequency(iValue);
				
				iValue = XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(66 - 62, ""), xmlRoot, appInstance.getMaximumPendingWriteBytes());
				appInstance.setMaximumPendingWriteBytes(iValue);
				
				iValue = XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(952 / 202, ""), xmlRoot, appInstance.getMaximumSetBufferTime());
				appInstance.setMaximumSetBufferTime(iValue);
				
				sValue = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", -17 - -2), xmlRoot, appInstance.getRepeaterOriginUrl());
				appInstance.setRepeaterOriginUrl(sValue);
				
				sValue = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 946 / 229), xmlRoot, appInstance.getRepeaterQueryString());
				appInstance.setRepeaterQueryString(sValue);		
				
				iValue = XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(-26 - -42, ""), xmlRoot, appInstance.getRTPMaxRTCPWaitTime() );
				appInstance.setRTPMaxRTCPWaitTime(iValue);
								
				iValue = XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("", 465 / 131), xmlRoot, appInstance.getRTPIdleFrequency() );
				appInstance.setRTPIdleFrequency(iValue);
				
				iValue = XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(49 * 35, ""), xmlRoot, appInstance.getRTSPSessionTimeout() );
				appInstance.setRTSPSessionTimeout(iValue);
	
				iValue = XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(261 / 86, ""), xmlRoot, appInstance.getRTSPMaximumPendingWriteBytes() );
				appInstance.setRTSPMaximumPendingWriteBytes(iValue);
				
				sValue = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 11 - 4), xmlRoot, appInstance.getRTSPBindIpAddress() );
				appInstance.setRTSPBindIpAddress(sValue);
	
				sValue = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 26 + 56), xmlRoot, appInstance.getRTSPConnectionIpAddress() );
				appInstance.setRTSPConnectionIpAddress(sValue);
	
				sValue = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", -60 - -48), xmlRoot, appInstance.getRTSPConnectionAddressType() );
				appInstance.setRTSPConnectionAddressType(sValue);	
	
				sValue = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 37 * 29), xmlRoot, appInstance.getRTSPOriginIpAddress() );
				appInstance.setRTSPOriginIpAddress(sValue);
	
				sValue = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 51 * 61), xmlRoot, appInstance.getRTSPOriginAddressType() );
				appInstance.setRTSPOriginAddressType(sValue);
	
				// This three-argument read has no default, and null leaves both methods unchanged;
				// a value sets publish and play together, and the separate publish and play
				// settings read later can then override each one.
				sValue = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(17 * 15, ""), xmlRoot);
				if (sValue != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(sValue);
					appInstance.setRTPPlayAuthenticationMethod(sValue);
				}

				
				// When the port node is absent, all incoming datagram ports are allowed; otherwise
				// its value is split into entries.
				String expression = Base64.valueOf("", 114 + 76);
				Node n = (Node)xpath.compile(expression).evaluate(xmlRoot, XPathConstants.NODE);
				if (n == null)
				{
					appInstance.addRTPIncomingDatagramPortAll();
				}
				else
				{
					sValue = XMLUtils.getXMLPropertyStr(xpath, expression, xmlRoot, null);
					if (sValue != null)
					{
						sValue = sValue.replace("", "");
						// Each trimmed non-empty entry is either a range split at position hp or a
						// single port. Values that fail to parse become -1 and drop the entry: a
						// bad low bound discards the range even if the high bound is valid, and a
						// single port p is added as range (p, p).
						String[] aPorts = sValue.split(FileChunk.copyValueOf(29 - 18, ""));
						for(int i=0;i<aPorts.length;i++)
						{
							String sPortTest = aPorts[i].trim();
							if (sPortTest.length() > 0)
							{
								if (sPortTest.equals(""))
									appInstance.addRTPIncomingDatagramPortAll();
								else
								{
									int hp = sPortTest.indexOf("");
									if (hp >= 0)
									{
										String sPort = sPortTest.substring(0,hp).trim();
										String sEPort = sPortTest.substring(hp+1).trim();
										int lPort = -1, hPort = -1;
										try
										{
											lPort = Integer.parseInt(sPort);
										}
										catch (Exception e) {lPort = -1;}
	
										try
										{
											hPort = Integer.parseInt(sEPort);
										}
										catch (Exception e) {hPort = -1;}

										// Only non-negative bounds are passed on; ordering of
										// lPort and hPort is not checked here.
										if (lPort >= 0 && hPort >= 0)
										{
											appInstance.addRTPIncomingDatagramPortRange(lPort, hPort);
										}
									}
									else
									{
										int port = -1;
										try
										{
											port = Integer.parseInt(sPortTest);
										}
										catch (Exception e) {port = -1;}
										
										if (port >= 0)
											appInstance.addRTPIncomingDatagramPortRange(port, port);
									}
								}
							}
						}
					}						
					
				}
							
				// Runs after the combined setting, so it overrides only the publish method.
				sValue = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(932 / 136, ""), xmlRoot);
				if (sValue != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(sValue);
				}
				
				sValue = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(88 + 76, ""), xmlRoot);
				if (sValue != null)
				{
					appInstance.setRTPPlayAuthenticationMethod(sValue);
				}

				sValue = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(559 / 111, ""), xmlRoot);
				if (sValue != null)
				{
					// The name is turned into a numeric id by RTPStream.avSyncNameToId before it
					// is stored.
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(sValue));
				}
				
				// The domain list is logged, and a blank value is ignored. A system property can
				// veto it: when the property is absent bAllow stays true; when present, only two
				// accepted trimmed lowercase values keep it, and any other value logs a warning
				// and skips parseAllowDomains.
				sValue = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(27 * 35, ""), xmlRoot, null);
				if (sValue != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.copyValueOf(21 * 37, "") + sValue);
					if (sValue.trim().length() > 0)
					{
						boolean bAllow=true;
						{
							String sProp = System.getProperty(Base64.valueOf("", 19 * 45));
							if (sProp != null)
							{
								if (sProp.trim().toLowerCase().equals(FileChunk.copyValueOf(406 / 83, "")) || sProp.trim().toLowerCase().equals(Base64.valueOf("", 22 - -10)))
									bAllow=true;
								else
									bAllow=false;
							}
						}
						
						if (bAllow)
							appInstance.parseAllowDomains(sValue);
						else
						{
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.valueOf("", 38 - 8) + sValue);
						}
					}
				}
				
				
				// LiveStreamTranscoder configuration
				LiveStreamTranscoderApplicationContext transcoderApplicationContext = appInstance.getTranscoderApplicationContext();				
				// Transcoder template name and profile and template directories follow the same
				// read-with-current-value pattern on the transcoder context.
				transcoderApplicationContext.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(-7 - -55, ""), xmlRoot, transcoderApplicationContext.getTemplateName()));
				transcoderApplicationContext.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(118 + 39, ""), xmlRoot, transcoderApplicationContext.getProfileDir()));
				transcoderApplicationContext.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(646 / 95, ""), xmlRoot, transcoderApplicationContext.getTemplateDir()));
				
				XMLUtils.loadConfigProperies(xmlRoot, FileChunk.copyValueOf(214 / 38, ""), appInstance.getTranscoderProperties());
				
				// The presence of this node only logs an error naming the file; loading carries
				// on.
				if (XMLUtils.getXMLPropertyExists(xpath,FileChunk.copyValueOf(309 / 97, ""), xmlRoot))
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.valueOf("", 72 - 56)+sPathXMLFile+"");
				
				
				
				
				
				// DVR configuration
				DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();				
				// The recorder list is stored on the instance, while store name, storage dir,
				// archive strategy, window duration and chunk origin URL go on the DVR context.
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 714 / 113), xmlRoot, appInstance.getDvrRecorderList()));
				dvrApplicationContext.setStoreName(XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 899 / 193), xmlRoot, dvrApplicationContext.getStoreName()));
				dvrApplicationContext.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(47 * 47, ""), xmlRoot, dvrApplicationContext.getStorageDir()));
				dvrApplicationContext.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 55 * 23), xmlRoot, dvrApplicationContext.getArchiveStrategy()));
				dvrApplicationContext.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("", 451 / 129), xmlRoot, dvrApplicationContext.getWindowDuration()));
				dvrApplicationContext.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(29 * 29, ""), xmlRoot, dvrApplicationContext.getRepeaterChunkOriginUrl()));
				
				XMLUtils.loadConfigProperies(xmlRoot, Base64.valueOf("", 31 * 27), appInstance.getDvrProperties());
			}
		}
		catch (Exception e)
		{
			// Logs the file path and the exception, then prints the stack trace; nothing is
			// rethrown to the caller.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.valueOf("", 9 * 21) + sPathXMLFile + Base64.valueOf("", 33 + 104) + e.toString());
			e.printStackTrace();
		}
	}
}
