/*
 * Checks a licence against remote report hosts and reports usage to them, then repeats the check
 * on a timer. cs first compares caller bytes with a masked copy of ModuleConnect.lc, gathers host
 * identity into fields and runs runChecks. For each host, checkHost drives a fresh SubSes through
 * four HTTP exchanges in a fixed order: authenticate, negotiate a key, validate the serial, send
 * reports. Reports that cannot be delivered are stored as RC4-encrypted hex lines in a local file
 * and resent later. After one successful cs, pg starts an MR daemon thread each time
 * checkIntervalMs has passed; the checking flag, guarded by the instance lock, allows one such
 * thread at a time. Several failure paths log an error and call System.exit.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{
	/**
	 * Connect timeout in milliseconds, read through gct() by every sendHttpRequest call. Only
	 * connection setup is bounded; no read timeout is set on the connection.
	 */
	private int connectTimeout = 8000;  // millis

    /**
     * Version text built by collectSystemIds and copied into each SubSes created by checkHost and
     * runChecks.
     */
    private String wowzaProVersion = null;
    /**
     * Sorted hardware address list from collectSystemIds. It stays null if address collection
     * throws and the process is not stopped.
     */
    private String macAddress = null;
    /**
     * Serial number taken from MediaStreamBase.sinfo in collectSystemIds and passed to each new
     * SubSes.
     */
    private String serialNumber = null;
    /**
     * Copied from the Server singleton in collectSystemIds and written straight into every system
     * info report, together with sessionGuid.
     */
    private String serverGuid = null;
    private String sessionGuid = null;
    /**
     * -1 means cs has not yet finished with status 0, and pg does nothing until then. After that
     * it holds the start time of the latest check, in epoch milliseconds.
     */
    private long lastCheckTime = -1;
    /**
     * True while an MR thread is running. pg sets it and MR.run clears it, both while holding this
     * instance's lock, so two checks never overlap.
     */
    private boolean checking = false;
	/**
	 * Counts the system info reports built so far, and is sent inside each report. It increases
	 * only when buildSystemInfo reaches its end without an exception.
	 */
	private int reportCount = 0;
	/**
	 * Defaults to one hour (3,600,000 ms). cs may replace it with a number of hours read from the
	 * licence text; for example, 24 gives 86,400,000 ms.
	 */
	private int checkIntervalMs = 60*60*1000;
    
    /**
     * Null means connections are opened directly. The constructor sets it when a proxy host
     * property is configured.
     */
    private Proxy proxy = null;
    
    private MR checkThread = null;
    
    /**
     * Reads the proxy settings from the Server properties. The port falls back to 8080 when its
     * property is absent. Any exception, such as a missing property store, is swallowed and leaves
     * proxy null, so construction never fails.
     */
    public SubCL()
    {
    	try
    	{
    		IServer server = Server.getInstance();
    		if (server != null)
    		{
		    	String proxyHostKey = FileChunk.copyValueOf(3 * 17, "");
		    	String proxyHost = server.getProperties().getPropertyStr(proxyHostKey, null);
		    	if (proxyHost != null)
		    	{
			    	String proxyPortKey = FileChunk.copyValueOf(102 - 89, "");
			    	int proxyPortInt = server.getProperties().getPropertyInt(proxyPortKey, 8080);
			    	proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPortInt));
		    	}
    		}
    	} catch(Exception e) {}
    }
    
    public int gct()
    {
    	return connectTimeout;
    }

    /**
     * Affects only connections opened later, because sendHttpRequest reads the timeout through
     * gct() on each request.
     */
    public void sct(int connectTimeout)
    {
    	this.connectTimeout = connectTimeout;
    }

    /**
     * Joins each key with its value, and separates the pairs with a fixed text. The pair order
     * follows the map's own iteration order, which is not defined for the HashMaps that callers
     * pass. Values are not escaped, and a null value is appended as the text null. An empty map
     * gives an empty string.
     */
    private final String buildQueryString(Map<String, String> props)
    {
        Iterator<String> keys = props.keySet().iterator();
        StringBuffer qsb = new StringBuffer();
        
        while (keys.hasNext())
        {
            String key = keys.next();
            String value = props.get(key);
            // The separator goes only between pairs, so the result has no leading separator.
            if (qsb.length() > 0)
                qsb.append(Base64.valueOf("", 26 - -60));
            qsb.append(key + Base64.valueOf("", 29 * 29) + value + "");
        }
        
        return qsb.toString();
    }
    
    /**
     * Performs one HTTP exchange and returns the whole response body as bytes. Response headers
     * are copied into respHeaderProps when that map is given. A null httpMethod keeps the
     * connection's default method, and the body is written only when postData is non-null. Errors
     * are not caught here. The standard HttpURLConnection throws from getInputStream for error
     * responses, so callers map any exception to their own transport-failure code.
     */
    private final byte[] sendHttpRequest(String url, String httpMethod, byte []postData, Map<String, String> headerProps, Map<String, List<String>> respHeaderProps) throws Exception
    {
        final int BUF_SIZE = 64 * 1024;

        URL urlobj = new URL(url);
        HttpURLConnection cu = null;
        // The proxy chosen in the constructor applies to every request this instance makes.
        if (proxy != null)
        	cu = (HttpURLConnection)urlobj.openConnection(proxy);
        else
        	cu = (HttpURLConnection)urlobj.openConnection();
        
        cu.setConnectTimeout(gct());
        if (httpMethod != null)
            cu.setRequestMethod(httpMethod);
        cu.setDoInput(true);
        cu.setDoOutput(true);
        cu.setUseCaches(false);
        // A fixed property is set before the caller's headers. setRequestProperty replaces any
        // earlier value, so a caller header with the same name wins.
        cu.setRequestProperty(FileChunk.copyValueOf(47 - -54, ""), "");
        
        // This property carries the byte length of the body. It is set only when a body is sent.
        if (postData != null)
        	cu.setRequestProperty(Base64.valueOf("", 31 * 31), ""+postData.length);
        if (headerProps != null)
        {
            Iterator<String> it = headerProps.keySet().iterator();
            while(it.hasNext())
            {
                String hdr = it.next();
                cu.setRequestProperty(hdr,headerProps.get(hdr));
            }
        }

        // The output stream is flushed but not closed. The response is read next on the same
        // connection.
        if (postData != null)
        {
        	OutputStream out = cu.getOutputStream();
        	out.write(postData);
        	out.flush();
        }

        DataInputStream ins = new DataInputStream(cu.getInputStream());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream baosout = new DataOutputStream(baos);
        byte[] tmp = new byte[BUF_SIZE];
        
        // Reads until end of stream in chunks of up to 64 KB, so the whole body is held in memory.
        // A 1 MB body takes at least 16 reads.
        while(true)
        {
            int rc = ins.read(tmp, 0, BUF_SIZE);
            if (rc == -1)
                break;
            baosout.write(tmp, 0, rc);
            // Pauses at least 1 ms after each chunk, so large responses take longer to read in
            // exchange for a lower CPU load.
            Thread.sleep(1);
        }
        
        // Headers are copied after the body has been read. The map from
        // HttpURLConnection.getHeaderFields stores the status line under a null key.
        if (respHeaderProps != null)
        {
            Map<String,List<String>> headerFields = cu.getHeaderFields();
            respHeaderProps.putAll(headerFields);
        }
        
        ins.close();
        
        return baos.toByteArray();
    }

    /**
     * First step of the exchange. It sends the client nonce from ses.generateNonce() plus fixed
     * name/value pairs, packed by buildQueryString into one request header, and the session
     * cookies in another. It returns 0 on success, 4 if the request itself fails, 5 if the
     * response status entry does not match, 2 if authorization fails or a needed field is missing,
     * and 1 on any other exception. On success ses holds the server nonce and realm that
     * negotiateEncryptionKey needs.
     */
    private final int authenticateSession(String startURL, SubSes ses)
    {
        int errStatus = 1;

        try 
        {
            HashMap<String, List<String>> rhdrs = new HashMap<String, List<String>>();
            Map<String, String> reqhdrs = new HashMap<String, String>();
            Map<String, String> props = new HashMap<String, String>();

            props.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));

            props.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));

            props.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), ses.generateNonce());

            // The same lookup keys reappear below: getNS(14) reads back the server nonce and
            // getNS(16) the server realm. The getNS(26) value sent here is also passed to
            // ses.authorize.
            props.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
            
            reqhdrs.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(props));
            reqhdrs.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
            
            try { sendHttpRequest(startURL, null, null, reqhdrs, rhdrs); } catch(Exception e) { errStatus = 4; return errStatus; }

            // The response headers are turned into a flat map by the session. Each field below is
            // read from that map, not from the raw headers.
            Map okVal = ses.processHeaders(rhdrs);
            
            // If the status entry is missing, the null cast and equals call throw a
            // NullPointerException, and the outer catch turns that into 1 instead of 5.
            if (!((String)okVal.get(Base64.valueOf("", 25 * 25))).equals(FileChunk.copyValueOf(8 - 35, "")))
            {
                errStatus = 5;
                return errStatus;
            }
            
            String ahdrvalue = (String)okVal.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
            if (ahdrvalue == null)
            {
                errStatus = 2;
                return errStatus;
            }
            
            if (!ses.authorize(ahdrvalue, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
            {
                errStatus = 2;
                return errStatus;
            }
            
            ahdrvalue = (String)okVal.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
            // The nonce is stored before the null test, so ses can hold null after a failure.
            // negotiateEncryptionKey checks for that before it uses the nonce.
            ses.setServerNonce(ahdrvalue);
            if (ahdrvalue == null)
            {
                errStatus = 2;
                return errStatus;
            }
            ahdrvalue = (String)okVal.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
            ses.setServerRealm(ahdrvalue);
            if (ahdrvalue == null)
            {
                errStatus = 2;
                return errStatus;
            }

            errStatus = 0;
            return errStatus;
        } 
        catch (Exception ex) 
        {
            errStatus = 1;
        }
        return errStatus;
    }

    /**
     * Second step; it needs the nonce and realm that authenticateSession stored in ses. It sends
     * an authorization response built from them, when both are present, and the getDHKey value. It
     * then derives the session key from the server's reply. It returns 0 on success, 4 on
     * transport failure, 5 on a status mismatch, 6 if the reply field is missing or no key
     * results, and 1 on other exceptions.
     */
    private final int negotiateEncryptionKey(String startURL, SubSes ses)
    {
        int errStatus = 1;

        try 
        {
        	HashMap<String, List<String>> rhdrs = new HashMap<String, List<String>>();
            Map<String, String> reqhdrs = new HashMap<String, String>();
            Map<String, String> props = new HashMap<String, String>();

            props.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));

            props.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
            
            // If either stored value is null, the authorization pair is left out and the request
            // is still sent.
            String sval = ses.getServerNonce();
            if (sval != null)
            {
            	String shash = ses.getServerRealm();
            	if (shash != null)
            	{
		            sval = ses.getAuhtorizeResponse(sval, shash);
		            props.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), sval);
            	}
            }
            
            sval = ses.getDHKey();
            props.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), sval);
            
            reqhdrs.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(props));
            reqhdrs.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
            
            try { sendHttpRequest(startURL, null, null, reqhdrs, rhdrs); } catch(Exception e) { errStatus = 4; return errStatus; }

            Map okVal = ses.processHeaders(rhdrs);

            if (!((String)okVal.get(Base64.valueOf("", 15 + 34))).equals(FileChunk.copyValueOf(27 * 7, "")))
            {
                errStatus = 5;
                return errStatus;
            }

            String ahdrvalue = (String)okVal.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
            if (ahdrvalue == null)
            {
                errStatus = 6;
                return errStatus;
            }

            // The key is derived inside ses, and getEncKey is then checked, so a derivation that
            // fails quietly still gives code 6.
            ses.calculateEncryptionKey(ahdrvalue);
            
            if (ses.getEncKey() == null)
            {
                errStatus = 6;
                return errStatus;
            }

            errStatus = 0;
            return errStatus;
        } 
        catch (Exception ex) 
        {
            errStatus = 1;
        }
        return errStatus;
    }
    
    /**
     * Third step, run after a key exists. The serial number is sent encoded through
     * ses.encodeToStr. The server's validation field must equal ses.getValidateResponse for the
     * serial. It returns 3 if that field is missing or differs, 7 if the optional second field is
     * present and differs, 5 on a status mismatch, 4 on transport failure, 1 on other exceptions,
     * and 0 otherwise.
     */
    private final int validateSerial(String startURL, SubSes ses)
    {
        int errStatus = 1;

        try 
        {
        	HashMap<String, List<String>> rhdrs = new HashMap<String, List<String>>();
        	Map<String, String> reqhdrs = new HashMap<String, String>();
            Map<String, String> props = new HashMap<String, String>();

            props.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));

            props.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
            
            byte []snumBytes = ses.getSerialNumber().getBytes();
            props.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), ses.encodeToStr(snumBytes, 0, snumBytes.length));
            // A default value for the getNS(96) pair is put first. The block below may overwrite
            // it.
            props.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
            
            try
            {
	            // The same pattern is used throughout this class: a string and a BigInteger from
	            // MediaStreamBase.sinfo are passed through RTMPRequestAdapter.fS to give the
	            // licence text nn1. Later code searches that text for marker strings.
	            String m1 = (String)MediaStreamBase.sinfo.get("");
	            String nn1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), m1);
	            if (nn1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
	            	props.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
            } catch(Exception e) {}

            reqhdrs.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(props));
            reqhdrs.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
            
            try { sendHttpRequest(startURL, null, null, reqhdrs, rhdrs); } catch(Exception e) { errStatus = 4; return errStatus; }

            Map okVal = ses.processHeaders(rhdrs);
            
            if (!((String)okVal.get(Base64.valueOf("", 675 / 125))).equals(FileChunk.copyValueOf(922 / 135, "")))
            {
                errStatus = 5;
                return errStatus;
            }
            
            String ahdrvalue = (String)okVal.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
            if (ahdrvalue == null)
            {
                errStatus = 3;
                return errStatus;
            }
            
            if (!ahdrvalue.equals(ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
            {
                errStatus = 3;
                return errStatus;
            }
            
            // This second field is optional and its absence is accepted. Code 7 makes runChecks
            // stop trying further hosts, and MR.run then exits the process.
            ahdrvalue = (String)okVal.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
            if (ahdrvalue != null)
            {
	            if (!ahdrvalue.equals(ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
	            {
	                errStatus = 7;
	                return errStatus;
	            }
            }
            
            errStatus = 0;
            return errStatus;
        } 
        catch (Exception ex) 
        {
            errStatus = 1;
        }
        return errStatus;
    }

    /**
     * Builds the report text as one line per item, each a label followed by a value: version,
     * addresses, serial, report count, GUIDs, several system properties, processor count, an id
     * list from sinfo and, when present, a licence line. Any exception stops the build early and
     * returns what was appended so far. The method never returns null.
     */
    private final StringBuffer buildSystemInfo(SubSes ses)
    {
    	StringBuffer sb = new StringBuffer();
    	
    	try
    	{
        	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27))+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(35))+"\n");
        	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28))+""+ses.getWowzaProVersion()+"\n");
        	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29))+""+ses.getMacAddress()+"\n");
        	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30))+""+ses.getSerialNumber()+"\n");
        	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70))+""+reportCount+"\n");
        	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87))+""+serverGuid+"\n");
        	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94))+""+sessionGuid+"\n");

        	// Each property block uses the same shape. sv starts at a default, is replaced by
        	// System.getProperty, and falls back to another value only if the call throws, for
        	// example with a SecurityException. An unset property gives null, which is appended as
        	// the text null.
        	String sv = Base64.valueOf("", 45 - -11);
        	
        	try
        	{
        		sv = System.getProperty(Base64.valueOf("", 370 / 117));
        	}
        	catch(Exception e) {sv = Base64.valueOf("", 101 + 98);}
        	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79))+""+sv+"\n");

        	sv = FileChunk.copyValueOf(37 * 5, "");
        	
        	try
        	{
        		sv = System.getProperty(FileChunk.copyValueOf(117 + 77, ""));
        	}
        	catch(Exception e) {sv = Base64.valueOf("", 88 + 93);}
        	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80))+""+sv+"\n");

        	sv = FileChunk.copyValueOf(-17 - 45, "");
        	
        	try
        	{
        		sv = System.getProperty(Base64.valueOf("", 98 + 41));
        	}
        	catch(Exception e) {sv = Base64.valueOf("", 44 - 12);}
        	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81))+""+sv+"\n");
        	
        	sv = Base64.valueOf("", 977 / 251);
        	
        	try
        	{
        		// This is the processor count the JVM reports at the time of the call, which can
        		// change between reports.
        		sv = Runtime.getRuntime().availableProcessors()+"";
        	} catch(Exception e) {sv = FileChunk.copyValueOf(32 + 22, "");}        	
        	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82))+""+sv+"\n");
        	
        	sv = Base64.valueOf("", 811 / 222);
        	
        	try
        	{
        		sv = System.getProperty(FileChunk.copyValueOf(361 / 54, ""));
        	}
        	catch(Exception e) {sv = FileChunk.copyValueOf(56 - 46, "");}
        	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83))+""+sv+"\n");

        	sv = Base64.valueOf("", 465 / 73);
        	
        	try
        	{
        		sv = System.getProperty(FileChunk.copyValueOf(-34 + 43, ""));
        	}
        	catch(Exception e) {sv = Base64.valueOf("", 31 * 63);}
        	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84))+""+sv+"\n");

        	sv = FileChunk.copyValueOf(17 - -41, "");
        	
        	try
        	{
        		sv = System.getProperty(Base64.valueOf("", 71 + 92));
        	}
        	catch(Exception e) {sv = FileChunk.copyValueOf(-28 - -9, "");}
        	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85))+""+sv+"\n");

        	sv = Base64.valueOf("", 171 / 36);
        	
        	try
        	{
        		sv = System.getProperty(FileChunk.copyValueOf(53 * 3, ""));
        	}
        	catch(Exception e) {sv = FileChunk.copyValueOf(25 + 44, "");}
        	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86))+""+sv+"\n");
        	
    		// If this list is null the loop throws. The licence line and the reportCount increment
    		// are then skipped, and a shorter report is returned.
    		List<String> pids = (List<String>)MediaStreamBase.sinfo.get(Base64.valueOf("", 93 + 10));
    		sv = "";
			for(String pid : pids)
			{
				// Only the first field of each entry is kept, in list order.
				String [] pida = pid.split(FileChunk.copyValueOf(-65 - -45, ""));
				if (pida.length >= 1)
				{
					if (sv.length() > 0)
						sv += "";
					sv += pida[0];
				}
			}

			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)));
			sb.append(""+sv);
			sb.append("\n");
			
    		String license = buildLicenseInfo();
    		// The licence line is added only when buildLicenseInfo returns non-empty text, which
    		// happens only for licences that contain the getN(168) marker.
    		if (license.length() > 0)
			{
    			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)));
    			sb.append(""+license);
    			sb.append("\n");
			}
			
			reportCount++;
    	} catch(Exception e) {}
    	
    	return sb;
    }

    /**
     * Returns usage text only when the licence text contains the getN(168) marker; otherwise it
     * returns an empty string. It counts feature markers, reads a numeric licence value and
     * collects counters from seven licence trackers. It then builds three sections: feature and
     * count values, trace flags and usage flags. Any exception, such as a non-numeric value, makes
     * it return an empty string.
     */
    private final String buildLicenseInfo()
    {
    	String sv = "";
    	
    	try
    	{
            String m1 = (String)MediaStreamBase.sinfo.get("");
            String nn1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), m1);
			if (nn1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) < 0)
				return sv;
    		
        	int hcount = 0;
        	int icount = 0;
        	int ccount = 0;
        	int c3count = 0;
        	int adv2count = 0;
        	
        	// indexOf > 0 does not count a marker found at position 0. The match must appear after
        	// the start of the text.
        	if (nn1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
    			hcount++;

        	if (nn1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
    			hcount++;

        	if (nn1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
    			icount++;

        	if (nn1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
    			icount++;

        	if (nn1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
    			ccount++;

        	if (nn1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
    			ccount++;

        	if (nn1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
    			c3count++;

        	String []nva = nn1.split(FileChunk.copyValueOf(51 * 3, ""));
			for(int i = 0; i < nva.length; i++)
			{
				// Splits each name/value item; only items with exactly two parts are considered.
				// If Integer.parseInt fails, the whole method returns an empty string through the
				// outer catch.
				String nvl[] = nva[i].split(Base64.valueOf("", -30 - -28));
				if (nvl.length == 2)
				{
					if (nvl[0].equals(""))
						adv2count = Integer.parseInt(nvl[1]);
				}
			}
			
			Server srv = Server.getInstance();
			
    	    byte[] mk = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 39 * 31))).toByteArray();
    	    byte[] lk = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(732 / 218, ""))).toByteArray();

			// lc is a copy of ModuleConnect.lc masked with two sinfo byte arrays, with the indexes
			// offset by 11 for mk and 6 for lk and wrapped by their lengths. For example, if mk
			// has 16 bytes, i = 5 uses mk[0].
			byte[] lc = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
			for(int i = 0; i < lc.length; i++)
			{
				lc[i] = (byte)(lc[i] ^ mk[(i+11)%mk.length]);
				lc[i] = (byte)(lc[i] ^ lk[(i+6)%lk.length]);
			}

			long[] dvrcounts = null;
			{
				// Each tracker block follows the same pattern. ckey starts as ModuleConnect.lc
				// masked with mk only, then goes to getAndClear, whose result becomes the counts.
				// Before the call, a ckey byte matches lc only where the lk byte is zero (for
				// example, lc0 = 0x10, mk = 0x01, lk = 0x04 gives lc = 0x15 but ckey = 0x11). The
				// run goes on only if every byte matches after the call.
				Server.LicenseSessionTracker lt = srv.getLicenseTracker(1);
				
				byte[] ckey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, ckey, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < lc.length; i++)
					ckey[i] = (byte)(ckey[i] ^ mk[(i+11)%mk.length]);
				dvrcounts = lt.getAndClear(ckey);
				
				for(int i = 0; i < lc.length; i++)
				{
					if (ckey[i] != lc[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 118 + 32)+ckey[i]+""+lc[i]);
						// Ends the JVM at the first byte that differs, so none of the counts
						// collected so far are reported.
						System.exit(1);
					}
				}
			}
			
			long[] transcounts = null;
			{
				Server.LicenseSessionTracker lt = srv.getLicenseTracker(2);
				
				byte[] ckey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, ckey, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < lc.length; i++)
					ckey[i] = (byte)(ckey[i] ^ mk[(i+11)%mk.length]);
				transcounts = lt.getAndClear(ckey);
				
				for(int i = 0; i < lc.length; i++)
				{
					if (ckey[i] != lc[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 44 + 33)+ckey[i]+""+lc[i]);
						System.exit(1);
					}
				}
			}
			
			// The first section holds feature values and the raw counters. The dvr and transcoder
			// arrays contribute indexes 0 to 2 each, and only when their tracker returned
			// non-null.
			StringBuffer sb = new StringBuffer();
			sb.append("");
			sb.append(Base64.valueOf("", 580 / 90));
			sb.append(Base64.valueOf("", 296 / 45)+(ccount >= 2 ? FileChunk.copyValueOf(32 + 111, "") : Base64.valueOf("", 47 * 17))+"");
			sb.append(Base64.valueOf("", -19 - -22)+adv2count+"");
			sb.append(FileChunk.copyValueOf(121 + 91, "")+(c3count > 0 ? FileChunk.copyValueOf(955 / 181, "") : FileChunk.copyValueOf(-12 - -38, ""))+"");
			if (dvrcounts != null)
			{
				sb.append(Base64.valueOf("", 94 - 63)+dvrcounts[0]+"");
				sb.append(Base64.valueOf("", -17 - -11)+dvrcounts[1]+"");
				sb.append(Base64.valueOf("", 75 - 50)+dvrcounts[2]+"");
			}
			if (transcounts != null)
			{
				sb.append(FileChunk.copyValueOf(345 / 68, "")+transcounts[0]+"");
				sb.append(Base64.valueOf("", 527 / 79)+transcounts[1]+"");
				sb.append(FileChunk.copyValueOf(216 / 66, "")+transcounts[2]+"");
			}
			sb.setLength(sb.length()-1);
			sb.append("");
			
			// The trace section uses its own tracker, number 3. It reports whether two trace
			// markers were found and whether traceCounts[1] is positive.
			StringBuffer traceSb = new StringBuffer();
			{
				Server.LicenseSessionTracker lt = srv.getLicenseTracker(3);
				
				byte[] ckey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, ckey, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < lc.length; i++)
					ckey[i] = (byte)(ckey[i] ^ mk[(i+11)%mk.length]);
				long[] traceCounts = lt.getAndClear(ckey);
				
				for(int i = 0; i < lc.length; i++)
				{
					if (ckey[i] != lc[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(68 + 103, "")+ckey[i]+""+lc[i]);
						System.exit(1);
					}
				}
				
				traceSb.append("");
				
				traceSb.append(FileChunk.copyValueOf(54 - -43, ""));
				traceSb.append(Base64.valueOf("", -14 - 63)+(icount >= 2 ? FileChunk.copyValueOf(802 / 123, "") : FileChunk.copyValueOf(3 + 50, ""))+"");
				if (traceCounts != null)
				{
					traceSb.append(Base64.valueOf("", 101 + 14)+(traceCounts[1] > 0 ? FileChunk.copyValueOf(124 + 114, "") : FileChunk.copyValueOf(5 + 80, ""))+"");
				}
				traceSb.setLength(traceSb.length()-1);
				traceSb.append("");
			}
			
			// Trackers 4 to 7 feed the usage section. For each one, only whether index 1 is
			// positive is reported, not the number.
			long[] mp4counts = null;
			{
				Server.LicenseSessionTracker lt = srv.getLicenseTracker(4);
				
				byte[] ckey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, ckey, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < lc.length; i++)
					ckey[i] = (byte)(ckey[i] ^ mk[(i+11)%mk.length]);
				mp4counts = lt.getAndClear(ckey);
				
				for(int i = 0; i < lc.length; i++)
				{
					if (ckey[i] != lc[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 59 * 45)+ckey[i]+""+lc[i]);
						System.exit(1);
					}
				}
			}
			
			long[] encryptioncounts = null;
			long[] hdscounts = null;
			long[] dashcounts = null;
			{
				Server.LicenseSessionTracker lt = srv.getLicenseTracker(5);
				
				byte[] ckey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, ckey, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < lc.length; i++)
					ckey[i] = (byte)(ckey[i] ^ mk[(i+11)%mk.length]);
				encryptioncounts = lt.getAndClear(ckey);
				
				for(int i = 0; i < lc.length; i++)
				{
					if (ckey[i] != lc[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(9 - -62, "")+ckey[i]+""+lc[i]);
						System.exit(1);
					}
				}
				
				lt = srv.getLicenseTracker(6);
				
				ckey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, ckey, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < lc.length; i++)
					ckey[i] = (byte)(ckey[i] ^ mk[(i+11)%mk.length]);
				hdscounts = lt.getAndClear(ckey);
				
				for(int i = 0; i < lc.length; i++)
				{
					if (ckey[i] != lc[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 52 + 35)+ckey[i]+""+lc[i]);
						System.exit(1);
					}
				}
				
				lt = srv.getLicenseTracker(7);
				
				ckey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, ckey, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < lc.length; i++)
					ckey[i] = (byte)(ckey[i] ^ mk[(i+11)%mk.length]);
				dashcounts = lt.getAndClear(ckey);
				
				for(int i = 0; i < lc.length; i++)
				{
					if (ckey[i] != lc[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(-29 - -12, "")+ckey[i]+""+lc[i]);
						System.exit(1);
					}
				}
			}
			
			StringBuffer usageSb = new StringBuffer();
			usageSb.append("");
			usageSb.append(Base64.valueOf("", 124 - 73));
			usageSb.append(FileChunk.copyValueOf(1321 / 204, "")+(hcount >= 2 ? FileChunk.copyValueOf(50 - -5, "") : Base64.valueOf("", 69 + 14))+"");
			if (mp4counts != null)
				usageSb.append(FileChunk.copyValueOf(533 / 141, "")+(mp4counts[1] > 0 ? FileChunk.copyValueOf(23 * 61, "") : Base64.valueOf("", 61 * 39))+"");
			if (encryptioncounts != null)
				usageSb.append(FileChunk.copyValueOf(-54 - -47, "")+(encryptioncounts[1] > 0 ? FileChunk.copyValueOf(13 * 39, "") : Base64.valueOf("", -59 - 24))+"");
			if (hdscounts != null)
				usageSb.append(Base64.valueOf("", 93 - 72)+(hdscounts[1] > 0 ? FileChunk.copyValueOf(49 * 55, "") : Base64.valueOf("", 39 * 29))+"");
			if (dashcounts != null)
				usageSb.append(FileChunk.copyValueOf(-60 - -21, "")+(dashcounts[1] > 0 ? FileChunk.copyValueOf(5 * 61, "") : FileChunk.copyValueOf(-10 - 50, ""))+"");
			
			usageSb.setLength(usageSb.length()-1);
			usageSb.append("");
			
			// The three sections are joined in a fixed order: feature values, trace, then usage.
			sv = ""+sb.toString()+""+traceSb.toString()+""+usageSb.toString()+"";
    	} catch(Exception e) {}
    	
    	return sv;
    }
    
    /**
     * Returns the delayed-report file under the server home, or null when
     * Bootstrap.getServerHome(2) gives null. Each caller checks for null before using the result.
     */
    private final File getLogFile()
    {
		File logFile = null;
    	String homeDir = Bootstrap.getServerHome(2);
    	if (homeDir != null)
    	{
    		String logFilePath = homeDir + Base64.valueOf("", -61 - 1);
            logFile = new File(logFilePath);
    	}
    	return logFile;
    }
    
    /**
     * Appends a line holding a random number to the report file, then reads the file back. It
     * returns true only if that exact line is found, which proves the file can be both written and
     * read. The test line is left in the file. readDelayedLogLines skips lines with this prefix,
     * so test lines are never treated as reports. Any I/O error results in false.
     */
    private final boolean verifyLogFileWritable()
    {
    	boolean logFileWritable = false;
    	
    	try
    	{
			File logFile = getLogFile();
	    	if (logFile != null)
	    	{
	    		// Seeding from the clock makes each test line differ, so a stale line from an
	    		// earlier run cannot be matched by mistake.
	    		Random r = new Random(System.currentTimeMillis());
	    		long testid = r.nextLong();
	    		
	    		String logStr = Base64.valueOf("", 315 / 58)+testid;
	    		
	    		// test write to file
	    		BufferedWriter writer = null;
			    try 
		    	{
		            FileWriter fwriter = new FileWriter(logFile, true);
		            writer = new BufferedWriter(fwriter);
		            writer.write(logStr+"\n");
		    	} catch (Exception e) {}
		    	try {if (writer != null) writer.close(); writer = null;} catch (Exception e) {}
		    	
		    	// test read of file
		    	List<String> loglines = new ArrayList<String>();
		    	BufferedReader reader = null;
		    	try
		    	{
			    	reader = new BufferedReader(new FileReader(logFile));
                    String line;
                    while((line = reader.readLine()) != null)
                    {
                        String lineTrim = line.trim();
                        // Only lines with the test prefix are kept here. This is the opposite of
                        // the filter in readDelayedLogLines.
                        if (lineTrim.length() <= 0 || !lineTrim.startsWith(""))
                            continue;
                        
                        loglines.add(lineTrim);
                    }
		    	} catch(Exception e) {}
		    	try {if (reader != null) reader.close(); reader = null;} catch(Exception e) {}
                
		    	if (loglines.contains(logStr))
		    		logFileWritable = true;
	    	}
    	} catch(Exception e) {}
    	
    	return logFileWritable;
    }
    
    /**
     * Reads the stored reports, deletes the file and returns the reports it could decode. Callers
     * that need any of them kept must write them back with writeDelayedLogLines. Each line is
     * hex-decoded and RC4-decrypted with the MD5 digest of the admin GUID plus a lookup suffix. It
     * must then have the expected start and end markers and at least four fields. An empty list is
     * returned when the file is missing or on any error.
     */
    private final List<DelayedLogLine> readDelayedLogLines()
    {
    	List<DelayedLogLine> saveLogLines = new ArrayList<DelayedLogLine>();
    	
    	try
    	{
    		File hhf = getLogFile();
    		if (hhf != null && hhf.exists())
    		{
		    	List<String> loglines = new ArrayList<String>();
		    	BufferedReader reader = null;
		    	try
		    	{
			    	reader = new BufferedReader(new FileReader(hhf));
                    String line;
                    while((line = reader.readLine()) != null)
                    {
                        String lineTrim = line.trim();
                        // Skips blank lines and the test lines written by verifyLogFileWritable.
                        if (lineTrim.length() <= 0 || lineTrim.startsWith(""))
                            continue;
                        
                        loglines.add(lineTrim);
                    }
		    	} catch(Exception e) {}
		    	try {if (reader != null) reader.close(); reader = null;} catch(Exception e) {}
		    	
		    	// The file is deleted before decryption, so lines that fail to decode, or all
		    	// lines when no admin GUID exists, are removed without being returned.
		    	try{hhf.delete();}catch(Exception e){}
		    	
		    	if (loglines.size() > 0)
		    	{
			    	Server server = Server.getInstance();
			    	String adminGuid = server.getAdminGUID();
			    	if (adminGuid != null)
			    	{
						String guidKey = (adminGuid+""+RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						// An MD5 digest is 16 bytes, which matches the key length of 16 given to
						// setKey below.
						byte[] key = MD5DigestUtils.generateHashBytes(guidKey);
						
						for(String encLine : loglines)
						{
			                String line = encLine;
			                
			                // decrypt the hex encoded line
			                try
			                {
			                    // A new cipher is made for each line because the RC4 keystream
			                    // advances as it is used. Each line was encrypted from the start
			                    // of the keystream in writeDelayedLogLines. RC4 applies the same
			                    // keystream XOR both ways, so encrypt also decrypts.
			                    RC4 rc4 = new RC4();
			                    rc4.setKey(key, 0, 16);
			                    
			                    byte[] line1 = BufferUtils.decodeHexString(encLine);
			                    rc4.encrypt(line1, 0, line1.length);
			                    // Uses the platform default charset, matching the getBytes call on
			                    // the writing side.
			                    line = new String(line1);
			                } catch(Exception e){}
			                
			                if (line == null)
			                    continue;
			                
			                if (line.startsWith(Base64.valueOf("", 23 * 17)) && line.endsWith(Base64.valueOf("", 45 * 57)))
			                {
			                	String [] valueString2 = line.split(Base64.valueOf("", 76 + 102));
			                    if (valueString2.length >= 4)
			                    {
		                        	long lt = 0;
		                        	// A timestamp that fails to parse leaves lt at 0. The line is
		                        	// still kept, with a time of the epoch start.
		                        	try {lt = Long.parseLong(valueString2[2]);} catch(Exception e) {}
		                        	Date logTime = null;
		                        	String systemInfo = null;
		                        	try{logTime = new Date(lt); systemInfo = new String(Base64.decode(valueString2[3]));}catch(Exception e){}
		                        	
		                        	if (logTime != null && systemInfo != null)
		                        	{
		                        		DelayedLogLine dll = new DelayedLogLine();
		                        		
		                        		// formattedTime uses GMT plus a suffix. checkHost sends it
		                        		// as the original time when it resends the report.
		                        		FastDateFormat dateFormator = FastDateFormat.getInstance(Base64.valueOf("", 466 / 80), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
		
		    			                dll.time = logTime;
		    			                dll.formattedTime = dateFormator.format(logTime)+FileChunk.copyValueOf(-96 + 105, "");
		    			                dll.message = systemInfo;
		                        		
		    			                saveLogLines.add(dll);
		                        	}
			                    }
			                }
						}
			    	}
		    	}
    		}
	    } catch(Exception e) {}
    	
    	return saveLogLines;
    }
    
    /**
     * Merges the stored reports with the new ones and keeps the newest ten. Oldest entries are
     * removed from the front: eight stored plus four new gives twelve, so the first two are
     * dropped. The result is rewritten encrypted with the same key as readDelayedLogLines. If
     * there is no admin GUID, nothing is read or written and the new lines are lost.
     */
    private final void writeDelayedLogLines(List<DelayedLogLine> delayedLogLines)
    {
    	try
    	{
    		File logFile = getLogFile();
	    	if (logFile != null)
	    	{
		    	Server server = Server.getInstance();
		    	String adminGuid = server.getAdminGUID();
		    	if (adminGuid != null)
		    	{
		    		// read old log lines
		    		List<DelayedLogLine> existingLogLines = readDelayedLogLines();
		    		
		    		if (existingLogLines != null)
		    		{
		    			// append the new
		    			existingLogLines.addAll(delayedLogLines);
		    			// The cap of ten is checked after merging, so new lines are always kept
		    			// ahead of older ones.
		    			while(existingLogLines.size() > 10)
		    				existingLogLines.remove(0);
		    			
			    		// write out to the file
			    		
			    		String guidKey = (adminGuid+""+RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						byte[] key = MD5DigestUtils.generateHashBytes(guidKey);
			    		
			    		BufferedWriter writer = null;
			            try 
			            {
			                // Append mode is used, but readDelayedLogLines has just deleted the
			                // file, so in practice the file holds only the merged list.
			                FileWriter fwriter = new FileWriter(logFile, true);
			                writer = new BufferedWriter(fwriter);
			
			                for(DelayedLogLine sl : existingLogLines)
			                {
			                    // Entries without a message or time cannot be encoded and are left
			                    // out.
			                    if (sl.message == null || sl.time == null)
			                        continue;
			                    // The message is Base64-encoded so that its own newlines cannot
			                    // split a record. Each record must stay on one line.
			                    String messageStr = Base64.encodeBytes(sl.message.getBytes(), 8);
			                    String fullMessage = FileChunk.copyValueOf(53 * 19, "")+sl.time.getTime()+""+messageStr+Base64.valueOf("", 3 * 49);
			                    RC4 rc4 = new RC4();
			                    rc4.setKey(key, 0, 16);
			                    byte[] fullMessageEnc = fullMessage.getBytes();
			                    rc4.encrypt(fullMessageEnc, 0, fullMessageEnc.length);
			                    // Hex encoding turns the encrypted bytes into printable text for
			                    // readLine.
			                    String fmes = (BufferUtils.encodeHexString(fullMessageEnc));
			                    writer.write(fmes+"\n");
			                }
			            } catch (Exception e) {}
			
				    	try {if (writer != null) {writer.close(); writer = null;}} catch (Exception e) {}
		    		}
		    	}
	    	}
    	} catch(Exception e) {}
    }
    
    /**
     * Fourth step, run after validateSerial succeeds. It appends a flag line to the caller's
     * buffer, and the original time when incBHdr is true, so the caller's StringBuffer is changed.
     * The whole text is encoded with ses.encodeToStr and posted. It returns 0 on success, 4 on
     * transport failure, 5 on a status mismatch and 1 on other exceptions.
     */
    private final int sendReport(String startURL, SubSes ses, StringBuffer sb, boolean incBHdr, String bhdrTime)
    {
        int errStatus = 1;

        try 
        {
        	HashMap<String, List<String>> rhdrs = new HashMap<String, List<String>>();
        	Map<String, String> reqhdrs = new HashMap<String, String>();
            Map<String, String> props = new HashMap<String, String>();

            props.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));

            props.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
            
            reqhdrs.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(props));
            reqhdrs.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

            sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159))+""+(incBHdr ? Base64.valueOf("", -33 - 29) : FileChunk.copyValueOf(60 - 19, ""))+"\n");
            if (incBHdr)
            	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160))+""+bhdrTime+"\n");
            
            byte[] rbd = sb.toString().getBytes();
           	// Encoding happens after the flag lines are appended, so they are covered by the same
           	// encoding.
           	String postData = ses.encodeToStr(rbd, 0, rbd.length); 
            
            try { sendHttpRequest(startURL, FileChunk.copyValueOf(25 * 15, ""), postData.getBytes(), reqhdrs, rhdrs); } catch(Exception e) { errStatus = 4; return errStatus; }

            Map okVal = ses.processHeaders(rhdrs);

            if (!((String)okVal.get(FileChunk.copyValueOf(115 - 61, ""))).equals(Base64.valueOf("", 251 / 56)))
            {
                errStatus = 5;
                return errStatus;
            }
            
            errStatus = 0;
            return errStatus;
        } 
        catch (Exception ex) 
        {
            errStatus = 1;
        }
        return errStatus;
    }
    
    /**
     * Compares the first ModuleConnect.lc.length bytes of data with lc masked by an sinfo byte
     * array, offset by 11. For each byte that differs it logs the trial message and exits unless
     * the licence text contains the getN(126) marker. Data shorter than lc throws
     * ArrayIndexOutOfBoundsException, which this method does not catch.
     */
    private final void verifyChecksum(byte[] data)
    {
	    byte[] dchk = new byte[ModuleConnect.lc.length];
	    System.arraycopy(ModuleConnect.lc, 0, dchk, 0, ModuleConnect.lc.length);
	    
	    byte[] in=((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(-64 - -40, "")))
	    					.toByteArray();
	    for(int i = 0; i < dchk.length; i++)
			dchk[i] = (byte)(dchk[i] ^ in[(i+11)%in.length]);

        // The loop does not stop at the first difference, so logTrialError may run once for each
        // byte that differs.
        for(int i = 0; i < ModuleConnect.lc.length; i++)
        {
        	if (data[i] != dchk[i])
			{
        		logTrialError();
        		String m1 = (String)MediaStreamBase.sinfo.get("");
        		String nn1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), m1);
				if (nn1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 808 / 191));
					System.exit(1);
				}
        	}
        }
    }

	// starts a background check when the check interval has elapsed
    public void pg()
    {
    	try
    	{
        	long currentTimeMs = System.currentTimeMillis();
    		// Checking and setting the flags under one lock makes sure that two callers arriving
    		// together cannot both start a thread.
    		synchronized(this)
    		{
    			// Periodic checks start only after cs has succeeded once. A failed first check
    			// leaves this at -1, so no thread is ever started.
    			if (lastCheckTime == -1)
    				return;
    			if (!checking && (currentTimeMs - lastCheckTime) >= checkIntervalMs)
        		{
    				// The time is set when the check starts, so the interval is measured from
    				// start to start, whatever the outcome.
    				lastCheckTime = currentTimeMs;
    				checking = true;
    				checkThread = new MR(this);
    				checkThread.setDaemon(true);
    				checkThread.start();
        		}
    		}
    	} catch(Exception e) {}
    }
    
    /**
     * Written by checkHost to show which step stopped: 0 means all steps passed, 1 authentication,
     * 2 key negotiation, 3 serial validation, 4 report sending. runChecks uses it to decide
     * whether to fall back to the file.
     */
    class CSIResults
    {
    	int status = 0;
    }
    
    /**
     * Joins the non-blank lookup texts 67 to 76 with single spaces, printing each one to standard
     * output. The result is prefixed with errStr, or with errValue when errStr is null, plus a
     * separator, and logged as an error. For example, the texts "A" and "B" give "A B".
     */
    private final void logFailure(int errValue, String errStr)
    {
    	String messTxt = "";
    	for(int i1 = 67; i1 <= 76; i1++)
    	{
    		String infoTxt = RTMPRequestAdapter.fN(ModuleConnect.getN(i1));
    		if (!infoTxt.trim().equals(""))
    		{
    			System.out.println(infoTxt);
    			if (!infoTxt.endsWith(" "))
    				infoTxt += " ";
    			messTxt += infoTxt;
    		}
    	}
    	
    	String messStr = null;
    	if (errStr == null)
    		messStr = ""+errValue+FileChunk.copyValueOf(241 / 75, "")+messTxt;
    	else
    		messStr = ""+errStr+FileChunk.copyValueOf(39 * 33, "")+messTxt;
    	// Removes the one trailing space added after the last text.
    	if (messStr.endsWith(" "))
    		messStr = messStr.substring(0, messStr.length()-1);

    	WMSLoggerFactory.getLogger(null).error(messStr);
    }
    
    /**
     * Same pattern as logFailure over lookup texts 86 to 94, without a prefix.
     */
    private final void logTrialError()
    {
    	String messTxt = "";
    	for(int i = 86; i <= 94; i++)
    	{
    		String infoTxt = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
    		if (!infoTxt.trim().equals(""))
    		{
    			System.out.println(infoTxt);
    			if (!infoTxt.endsWith(" "))
    				infoTxt += " ";
    			messTxt += infoTxt;
    		}
    	}

    	if (messTxt.endsWith(" "))
    		messTxt = messTxt.substring(0, messTxt.length()-1);
    	
    	WMSLoggerFactory.getLogger(null).error(messTxt);
    }
    
    /**
     * Same pattern over lookup texts 77 to 85. cs uses it for every failure code except 3 and 7.
     */
    private final void logConfigError()
    {
    	String messTxt = "";
    	for(int i = 77; i <= 85; i++)
    	{
    		String infoTxt = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
    		if (!infoTxt.trim().equals(""))
    		{
    			System.out.println(infoTxt);
    			if (!infoTxt.endsWith(" "))
    				infoTxt += " ";
    			messTxt += infoTxt;
    		}
    	}

    	if (messTxt.endsWith(" "))
    		messTxt = messTxt.substring(0, messTxt.length()-1);
    	
    	WMSLoggerFactory.getLogger(null).error(messTxt);
    }
    
    /**
     * One stored report. time is written as epoch milliseconds, formattedTime is filled in only
     * when the report is read back, and message is the plain report text.
     */
    class DelayedLogLine
    {
    	Date time = null;
    	String formattedTime = null;
    	String message = null;
    }
    
    /**
     * Runs runChecks off the calling thread, for pg. It resets the flags under the owner's lock
     * even after a failure, so the next interval can schedule again. Only status 7 stops the
     * process; other failures are not logged here.
     */
    class MR extends Thread
    {
    	SubCL owner = null;
    	
    	public MR(SubCL owner)
    	{
    		this.owner = owner;
    	}
    	
    	@Override
    	public void run()
    	{
    		int status = owner.runChecks();
    		
    		synchronized(owner)
			{
				owner.checking = false;
				owner.checkThread = null;
			}
			if (status == 7)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 31 * 29));
				System.exit(1);
			}
    	}
    }
    
    /**
     * The initial, synchronous check. Order matters: verifyChecksum may exit first,
     * collectSystemIds must fill the fields that checkHost copies, and runChecks then talks to the
     * hosts. A failure other than 3 or 7 counts as success when the licence text has the getN(126)
     * marker. Only status 0 changes data in place, queues a copy and sets lastCheckTime, which
     * enables pg.
     */
    public void cs(byte[] data)
    {
    	verifyChecksum(data);
    	collectSystemIds();
    	
    	int status = runChecks();
        if (status != 0)
        {
        	// check if we are still licensed even if checking failed
            try
            {
				if (status != 3 && status != 7)
				{
		            String m1 = (String)MediaStreamBase.sinfo.get("");
		            String nn1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), m1);
					if (nn1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
						status = 0;
				}
            } catch(Exception e) {}
        }
        
    	try
    	{
            String m1 = (String)MediaStreamBase.sinfo.get("");
            String nn1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), m1);
			if (nn1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				// The two characters eight places after the marker give the interval in hours.
				// With the marker at index 40, substring(48, 50) of "12" gives 43,200,000 ms. A
				// parse failure keeps hhs = 1 (one hour). A substring out of range throws and
				// leaves the interval unchanged.
				int hi = nn1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				String shhs = nn1.substring(hi+8,hi+10);
				int hhs = 1;
				try {hhs = Integer.parseInt(shhs);} catch(Exception e) {}
				checkIntervalMs = hhs*(60*60*1000);
			}
    	} catch(Exception e) {}

        switch(status)
		{
    		case 2:
    			logConfigError();
    			break;
    		case 3:
    		case 7:
    			logTrialError();
    			break;
    		case 1:
    		case 4:
    		case 5:
    		case 6:
    			logConfigError();
    			break;
    		case 0:
	    		// Changes the caller's array in place by XORing it with sinfo bytes offset by 8.
	    		// For example, with a 20-byte in2, i1 = 15 uses in2[3].
	    		byte[] in2 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(29 * 63, "")))
						.toByteArray();
	        	for(int i1 = 0; i1 < data.length; i1++)
	                data[i1] = (byte)(data[i1] ^ in2[(i1+8)%in2.length]);
	        	
	        	// queue a copy of the decoded data together with this instance
	        	Map<String, List<Object>> props = (Map<String, List<Object>>)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(49 * 9, ""));
	        	if (props != null)
	        	{
	        		// A copy is queued, so later changes to the caller's array do not affect the
	        		// queued bytes.
	        		for(String kstr : props.keySet())
	        		{
	        			if (kstr.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
	        			{
	        				List<Object> values = props.get(kstr);
	        				byte[] ndata = new byte[data.length];
	        				System.arraycopy(data, 0, ndata, 0, data.length);
	        				// Both entries are added while holding the list's lock, so other code
	        				// that locks the same list sees the bytes and this instance added
	        				// together, as a pair.
	        				synchronized(values)
	        				{
	        					values.add(ndata);
	        					values.add(this);
	        				}
	        			}
	        		}
	        	}
	        	
	        	synchronized(this)
	        	{
	        		lastCheckTime = System.currentTimeMillis();
	        	}
    	        break;
		}
    }
    
	/**
	 * Fills the identity fields used in every report: version text, the sorted non-zero hardware
	 * addresses and the serial number from sinfo. It also copies the server and session GUIDs from
	 * the Server singleton, which must exist at this point. Problems with a single interface skip
	 * that interface. A failure while listing interfaces logs failure 6 and exits unless the
	 * licence text has the getN(126) marker.
	 */
	private final void collectSystemIds()
	{
		String versionText = MediaStreamBase.p+" "
	              +ReleaseInfo.getVersion()+Base64.valueOf("", 838 / 250)+ReleaseInfo.getBuildNumber();

		String macAddress = null;
        String serialNumber = (String)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(23 + 57, ""));

        try
        {
            // The TreeSet sorts the addresses and removes duplicates, so the list is the same
            // whatever order the interfaces are returned in.
            SortedSet<String> addrList = new TreeSet<String>();
            
            Enumeration<java.net.NetworkInterface> intfaceEnum = NetworkInterface.getNetworkInterfaces();
            
            while (intfaceEnum.hasMoreElements())
            {
                try
                {
                	java.net.NetworkInterface  netIf = (java.net.NetworkInterface) intfaceEnum.nextElement();
                	// If the process does not exit here, the next line throws on the null
                	// interface. The inner catch then skips to the next interface.
                	if (netIf == null)
                	{
                		logFailure(1, null);
                		String m1 = (String)MediaStreamBase.sinfo.get("");
                		String nn1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), m1);
        				if (nn1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
        				{
        					WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(950 / 142, ""));
        					System.exit(1);
        				}
                	}
        			Class<? extends NetworkInterface> niClas = netIf.getClass();
        			if (niClas == null)
           			{
        				logFailure(2, null);
        				String m1 = (String)MediaStreamBase.sinfo.get("");
        				String nn1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), m1);
        				if (nn1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
        				{
        					WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(13 * 37, ""));
        					System.exit(1);
        				}
        			}
        			Method hwMeth = niClas.getMethod(FileChunk.copyValueOf(15 - 7, ""));
           			if (hwMeth == null)
           			{
        				logFailure(3, null);
        				String m1 = (String)MediaStreamBase.sinfo.get("");
        				String nn1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), m1);
        				if (nn1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
        				{
        					WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", -16 - -45));
        					System.exit(1);
        				}
           			}
           			// The method is called by reflection with no arguments. Interfaces that return
           			// null, such as ones without a hardware address, are skipped.
           			byte[] hwBytes = (byte[])hwMeth.invoke(netIf);
           			if(hwBytes == null)
                        continue;
                    
                    String macAddr = null;
                    boolean zeroAddress = true;
                    
                    for(int i = 0; i < hwBytes.length; i++)
                    {
                        // Masking gives values from 0 to 255, so each byte is written as unsigned
                        // uppercase hex.
                        int ch = (hwBytes[i] & 0xff);
                        if (ch > 0)
                            zeroAddress = false;
                        String hexStr = Integer.toHexString(ch).toUpperCase();
                        if (hexStr.length() < 2)
                            hexStr = ""+hexStr;
                        
                        macAddr = (i > 0 ? macAddr+"" : "")+hexStr;
                    }
                    
                    // Addresses made only of zero bytes are not listed.
                    if (!zeroAddress)
                        addrList.add(macAddr);
                }
                catch(Exception e)
                {
                }
            }
            
            String macList = null;
            
            for(String addr : addrList)
            {
                macList = (macList == null ? "" : macList+"") + addr;
            }
            
            // When no address is found, a fixed text is used instead, so the report never carries
            // null from this path.
            if (macList == null)
                macList = FileChunk.copyValueOf(95 - 90, "");
            macAddress = macList;
        }
        catch(Exception ex)
        {
    		logFailure(6, null);
    		String m1 = (String)MediaStreamBase.sinfo.get("");
    		String nn1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), m1);
			if (nn1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 1072 / 216));
				System.exit(1);
			}
        }
        
        // The fields are assigned even after a caught failure. In that case macAddress stays null.
        wowzaProVersion = versionText;
        this.macAddress = macAddress;
        this.serialNumber = serialNumber;
        
        this.serverGuid = Server.getInstance().getServerGUID();
        this.sessionGuid = Server.getInstance().getSessionGUID();
	}
	
	/**
	 * Tries each report host in turn until one returns 0, 3 or 7, and returns the last code. The
	 * host-name list and the fallback IP list are split in parallel. The IP list must have at
	 * least as many entries as the name list, or a failed lookup throws out of this method. If
	 * every host failed at authentication or key negotiation, the report is saved to the file for
	 * a later send.
	 */
	private final int runChecks()
	{
    	int errorState = 1;

        String altHostsProp = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
        String hosts = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
        String hosts2 = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
        // A system property can switch both host lists to the alternative pair.
        if (altHostsProp != null && altHostsProp.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
        {
            hosts = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
            hosts2 = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
        }
        
        String []critReportHosts = hosts.split(FileChunk.copyValueOf(55 * 53, ""));
        String []hostIPAddressesArray = hosts2.split(Base64.valueOf("", -24 - -4));
        
        boolean shouldTryFile = true;
        
    	int ai = 0;
        for(ai = 0; ai < critReportHosts.length; ai++)
        {
            String hostAddress = null;
            try
            {
                hostAddress = Inet4Address.getByName(critReportHosts[ai]).getHostAddress();
            } catch(Exception e) {}
            
            // When the name does not resolve, the fallback IP at the same index is used.
            if (hostAddress == null)
            {
                // then try the hard coded ip address instead
                hostAddress = hostIPAddressesArray[ai];
            }
            
            CSIResults csir = new CSIResults();
            
            errorState = checkHost(hostAddress, csir);
            // Reaching serial validation, report sending or full success on any host turns off the
            // file fallback, because that host was reachable.
            if (csir.status <= 0 || csir.status > 2)
            	shouldTryFile = false;
            
            // Codes 3 and 7 are final answers about the serial, so the remaining hosts are not
            // tried.
            if (errorState == 0)
            	break;
            else if (errorState == 3 || errorState == 7)
            	break;
        }
        
        // if no host could be reached then save the report to the file
        if (ai == critReportHosts.length && shouldTryFile)
        {
	        // ai equals the host count only when the loop ended without a break. For example,
	        // three hosts that each return 4 leave ai = 3.
	        if (verifyLogFileWritable())
	        {
		        SubSes ses = new SubSes();
		        ses.setSerialNumber(serialNumber);
		    	ses.setMacAddress(macAddress);
		    	ses.setWowzaProVersion(wowzaProVersion);
		    	    	    	
		    	// Building the report here also increases reportCount, even though the report has
		    	// not been sent.
		    	StringBuffer sb = buildSystemInfo(ses);
		    	if (sb != null)
		    	{
			    	List<DelayedLogLine> delayedLogLines = new ArrayList<DelayedLogLine>();
			    	
			    	DelayedLogLine dll = new DelayedLogLine();
					dll.message = sb.toString();
					dll.time = new Date();
					delayedLogLines.add(dll);
		    		
			    	writeDelayedLogLines(delayedLogLines);
		    	}
	        }
        }

        return errorState;
	}
	
    /**
     * Runs the four steps against one host with a new SubSes, each step only after the previous
     * one returns 0. After validation it resends stored reports with their original times, then
     * sends the current report. Once a send fails, the remaining stored reports and the current
     * report are saved again. It records the stopping step in csir, then applies the date-range
     * check, which may exit the process.
     */
    private final int checkHost(String hostAddress, CSIResults csir)
    {
    	int errorState = 1;
    	
    	SubSes sses = new SubSes();
    	sses.setSerialNumber(serialNumber);
    	sses.setMacAddress(macAddress);
    	sses.setWowzaProVersion(wowzaProVersion);

    	String useURL = Base64.valueOf("", 35 * 39)+hostAddress+RTMPRequestAdapter.fN(ModuleConnect.getN(95));
    	
    	int csiStatus = 0;
		try 
		{
			errorState = authenticateSession(useURL, sses);
			if (errorState != 0) {csiStatus = 1; }
			else
			{
				errorState = negotiateEncryptionKey(useURL, sses);
				if (errorState != 0) {csiStatus = 2; }
				else
				{
					errorState = validateSerial(useURL, sses);
					if (errorState != 0) {csiStatus = 3; }
					else 
					{
				    	// Reading deletes the file, so reports sent successfully in this loop are
				    	// not stored again.
				    	List<DelayedLogLine> delayedLogLines = readDelayedLogLines();
				    	List<DelayedLogLine> delayedLogLinesNew = new ArrayList<DelayedLogLine>();
				    	
				    	// send previously logged lines
				    	for(DelayedLogLine dll : delayedLogLines)
				    	{
				    		StringBuffer sb = new StringBuffer(dll.message);
				    		if (errorState == 0)
				    			errorState = sendReport(useURL, sses, sb, true, dll.formattedTime);
				    		else
				    			delayedLogLinesNew.add(dll);
				    	}
				    	
				    	// The report is built even after a send failure, so it can be saved for
				    	// later.
				    	StringBuffer sb = buildSystemInfo(sses);
				    	if (errorState == 0)
				    		errorState = sendReport(useURL, sses, sb, false, null);
				    	else
				    	{
				    		// save message for later
				        	DelayedLogLine dll = new DelayedLogLine();
							dll.message = sb.toString();
							dll.time = new Date();
							delayedLogLinesNew.add(dll);
				    	}
				    	
				    	if (delayedLogLinesNew.size() > 0)
				    		writeDelayedLogLines(delayedLogLinesNew);
				    	
				    	if (errorState != 0) {csiStatus = 4; }
				    	else
				    	{
							errorState = 0;
				    	}
					}
				}
			}
		} 
		catch (Exception ex) {}

		// Set outside the try, so csir reflects the last step reached even when an exception cut
		// the steps short.
		csir.status = csiStatus;
        
		// do date check
        String m1 = (String)MediaStreamBase.sinfo.get("");
        String nn1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), m1);
		// The date check runs whatever the steps returned. It is not inside a try, so a parse
		// error here leaves checkHost and runChecks with an exception.
		if (nn1.indexOf(FileChunk.copyValueOf(-50 - -61, "")) >= 0)
		{
			int rdStart = 0;
			int rdEnd = 0;
			
    		String []nva = nn1.split(FileChunk.copyValueOf(29 * 41, ""));
			for(int i = 0; i < nva.length; i++)
			{
				String nvl[] = nva[i].split(FileChunk.copyValueOf(334 / 100, ""));
				// The bounds come from a name/value item. If no such item is found, both stay 0,
				// and only a formatted date of 0 would pass.
				if (nvl.length == 2 && nvl[0].equals(""))
				{
					String nvl2[] = nvl[1].split(Base64.valueOf("", 796 / 184));
					if (nvl2.length == 2)
					{
						rdStart = Integer.parseInt(FileChunk.copyValueOf(84 + 55, "")+nvl2[0]);
						rdEnd = Integer.parseInt(Base64.valueOf("", 427 / 96)+nvl2[1]);
					}
				}
			}
			
			// The date comes from the session's last response header, not the local clock. Without
			// one, the check is skipped.
			Date lastDate = sses.getLastHeaderDate();
			if (lastDate != null)
			{
				FastDateFormat dateFormator = FastDateFormat.getInstance(FileChunk.copyValueOf(116 + 26, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
                String dateStr = dateFormator.format(lastDate);
                int dateStrInt = Integer.parseInt(dateStr);
                // The formatted date is compared as a number against the inclusive range from
                // rdStart to rdEnd.
                if (dateStrInt < rdStart || dateStrInt > rdEnd)
    			{
    				WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
    				// This exit uses status 0, while the other exits in this class use 1.
    				System.exit(0);
    			}
			}
		}
        
        return errorState;
    }
}
