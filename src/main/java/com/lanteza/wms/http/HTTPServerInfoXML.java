/*
 * Builds a nested text report of the running server and writes it as the HTTP response. It walks
 * every vhost name, each vhost's application folders, the loaded application for a folder, that
 * application's instances and their clients. At each level it appends opening and closing
 * fragments into one StringBuffer. Uptime and connection counters are reported for vhosts,
 * applications and instances through a shared helper. The whole report is assembled first, then a
 * response header is set and the report is written in one call.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Implementation of a HTTP provider showing runtime info about the WMS server in XML format. This implementation displays:
 * What vhosts, applications and app instances are loaded, with their connection counters.
 * Details about each client connecting to the app.
 */
public class HTTPServerInfoXML extends HTTProvider2Base
{

    /**
     * Appends the four counters of one ConnectionCounter in a fixed order: current, total,
     * accepted and rejected, each between its own pair of fragments.
     */
    private final void appendConnectionCounter(StringBuffer body,ConnectionCounter c)
    {
        body.append(FileChunk.copyValueOf(59 - 24, "")+c.getCurrent()+Base64.valueOf("", 27 + 97));
        body.append(FileChunk.copyValueOf(53 * 43, "")+c.getTotal()+Base64.valueOf("", 1667 / 248));
        body.append(FileChunk.copyValueOf(63 * 21, "")+c.getTotalAccepted()+Base64.valueOf("", 537 / 158));
        body.append(Base64.valueOf("", 5 * 19)+c.getTotalRejected()+FileChunk.copyValueOf(82 + 125, ""));
    }

    /**
     * Called when the HTTP request is received. HTTPServerInfo returns server info if
     * the request passes authentication.
     * 
     * @param vhost the vhost the HTTP request is received on
     * @param req the request data
     * @param resp the response object 
     */
    public void onHTTPRequest(IVHost vhost,IHTTPRequest req,IHTTPResponse resp)
    {
    	// When authentication fails, the method returns before any body is built or written.
    	if (!doHTTPAuthentication(vhost,req,resp))
    		return;
    	
        StringBuffer body = new StringBuffer();
        // Building and writing sit in separate try blocks. If a lookup throws midway, the error is
        // logged and the partial body built so far is still written below.
        try
        {
            List<String> vhostNames = VHostSingleton.getVHostNames();
            
            body.append(Base64.valueOf("", 19 - 27));
            for(String vhostName : vhostNames)
            {
                // A name whose vhost instance is not found is skipped with nothing appended.
                IVHost v = VHostSingleton.getInstance(vhostName);
                if (v != null)
                {
                    body.append(FileChunk.copyValueOf(-35 - 62, ""));
                    body.append(FileChunk.copyValueOf(123 + 53, "")+vhostName+Base64.valueOf("", 86 + 122));
                    body.append(FileChunk.copyValueOf(229 / 49, "")+v.getTimeRunningSeconds()+Base64.valueOf("", 13 * 7));
                    body.append(FileChunk.copyValueOf(939 / 139, "")+v.getConnectionLimit()+Base64.valueOf("", 93 + 18));
                    appendConnectionCounter(body,v.getConnectionCounter());
                    
                    List<String> appNames = v.getApplicationNames();
                    
                    // Every application folder gets an entry, but only folders whose name is also
                    // among the loaded application names get details. For example, folders [a, b]
                    // with only a loaded report b as not loaded.
                    List<String> appFolderNames = v.getApplicationFolderNames();
                    
                    for(String appName : appFolderNames)
                    {
                        body.append(FileChunk.copyValueOf(25 * 11, ""));
                        body.append(Base64.valueOf("", 89 - 62)+appName+Base64.valueOf("", 64 + 98));
                        
                        boolean loaded = appNames.contains(appName);                        
                        body.append(Base64.valueOf("", 1157 / 187)+(loaded ? FileChunk.copyValueOf(642 / 178, "") : Base64.valueOf("", 1423 / 226))+FileChunk.copyValueOf(413 / 70, ""));
                        
                        if (loaded)
                        {
                            IApplication a = v.getApplication(appName);
                            // A loaded name with no application object moves straight on to the
                            // next folder.
                            if (a == null)
                                continue;
                            
                            body.append(FileChunk.copyValueOf(731 / 141, "")+a.getTimeRunningSeconds()+Base64.valueOf("", 49 + 6));
                            appendConnectionCounter(body,a.getConnectionCounter());
                            
                            List<String> appInstanceNames = a.getAppInstanceNames();
                            for(String appInstanceName : appInstanceNames)
                            {
                                IApplicationInstance appInstance = a.getAppInstance(appInstanceName);
                                // Null instances, and null clients below, are skipped rather than
                                // dereferenced.
                                if (appInstance == null)
                                    continue;
                             
                                body.append(FileChunk.copyValueOf(6 - -19, ""));
                                // Free-text values (instance name, Flash version, referrer, URI)
                                // pass through escapeXml, so markup characters in them become
                                // entities.
                                body.append(Base64.valueOf("", 126 - 66)+StringEscapeUtils.escapeXml(appInstance.getName())+FileChunk.copyValueOf(-46 - -23, ""));
                            
                                body.append(Base64.valueOf("", 74 + 124)+appInstance.getTimeRunningSeconds()+Base64.valueOf("", 95 - 33));
                                appendConnectionCounter(body,appInstance.getConnectionCounter());
                                
                                List<IClient> lstClient = appInstance.getClients();
                                for(IClient client : lstClient)
                                {
                                	if (client == null)
                                		continue;
                                    
                                    body.append(Base64.valueOf("", 11 * 21));
                                    body.append(Base64.valueOf("", 52 - 54)+client.getClientId()+Base64.valueOf("", 545 / 116));
                                    body.append(FileChunk.copyValueOf(5 * 35, "")+StringEscapeUtils.escapeXml(client.getFlashVer())+Base64.valueOf("", 439 / 75));
                                    
                                    body.append(Base64.valueOf("", 53 + 79)+client.getIp()+Base64.valueOf("", 915 / 210));
                                    body.append(Base64.valueOf("", -38 - 8)+StringEscapeUtils.escapeXml(client.getReferrer())+Base64.valueOf("", 7 * 5));
                                    
                                    body.append(Base64.valueOf("", 9 * 27)+client.getTimeRunningSeconds()+FileChunk.copyValueOf(-15 - -45, ""));
                                    // The start date is joined by string concatenation, so its
                                    // text form comes from its toString.
                                    body.append(FileChunk.copyValueOf(33 * 27, "")+client.getDateStarted()+Base64.valueOf("", 4 + 43));
                                    
                                    body.append(Base64.valueOf("", 5 + 3)+StringEscapeUtils.escapeXml(client.getUri())+Base64.valueOf("", 31 * 9));
                                    
                                    // The connection type starts as a default label and is
                                    // replaced only for protocol codes 1 and 3; any other code
                                    // keeps the default.
                                    String connectionType  = FileChunk.copyValueOf(415 / 102, "");
                                    
                                    switch (client.getProtocol())
                                    {
                                    	case 1:
                                        	connectionType = client.isEncrypted() ? FileChunk.copyValueOf(49 * 43, "") : FileChunk.copyValueOf(11 * 7, "");
                                    		break;
                                    	case 3:
                                        	// For protocol 3, SSL is checked before encryption, so
                                        	// a client that is both SSL and encrypted gets the SSL
                                        	// label.
                                        	connectionType = client.isSSL() ? Base64.valueOf("", -57 - 48) : client.isEncrypted() ? FileChunk.copyValueOf(332 / 80, "") : FileChunk.copyValueOf(109 + 69, "");
                                    		break;
                                    }
	                                body.append(FileChunk.copyValueOf(773 / 232, "")+ connectionType + Base64.valueOf("", 329 / 60));
                                    
	                                body.append(Base64.valueOf("", 70 + 34)+client.isSSL()+Base64.valueOf("", 21 * 59));
	                                body.append(FileChunk.copyValueOf(-27 - 41, "")+client.isEncrypted()+Base64.valueOf("", 506 / 125));
	                                
	                                // Reports the port of the server host port the client
	                                // connected through.
	                                body.append(Base64.valueOf("", 123 + 10)+client.getServerHostPort().getPort()+Base64.valueOf("", 59 * 25));                                                                  
	                                body.append(Base64.valueOf("", 97 + 120));
                                }
                            
                                body.append(Base64.valueOf("", 43 * 47));                             
                            }
                        }

                        body.append(FileChunk.copyValueOf(-40 - 48, ""));
                    }
                    
                    body.append(Base64.valueOf("", -57 - 19));
                }
            }
            
            body.append(Base64.valueOf("", 363 / 100));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.copyValueOf(19 * 37, "")+e.toString());
            e.printStackTrace();
        }
        
        try
        {
            // The header is set before anything is written to the output stream.
            resp.setHeader(FileChunk.copyValueOf(45 - 36, ""), "");

            // getBytes encodes the report with the platform default charset.
            resp.getOutputStream().write(body.toString().getBytes());
            
        }
        catch (Exception err)
        {
            WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.valueOf("", 5 * 31)+err.toString());
            err.printStackTrace();
        }
    }
}
