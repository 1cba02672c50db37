/*
 * Loads a policy file from a configurable path, caches its text and writes it as the response
 * body. Variables in the path are expanded against the vhost's name and home path the first time
 * the file is requested after a vhost is set. The cached text is reread once it is more than ten
 * seconds old, and a built-in default is used if no file has ever been read.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	/**
	 * Milliseconds between rereads of the file.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;

	private IVHost vhost = null;
	private String crossdomainPath = FileChunk.copyValueOf(-11 - -54, "");
	/**
	 * Set once expansion has run, so the path is expanded at most once per handler.
	 */
	private boolean crossdomainResolved = false;
	private long lastReadTime = -1;
	private String content = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public HTTPCrossdomainHandler()
	{
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public File getCrossdomainFile()
	{
		// Without a vhost the path is returned unexpanded, and a later call made after a vhost is
		// set still expands it.
		if (!crossdomainResolved && vhost != null)
		{
			Map<String, String> environmentList = new HashMap<String, String>();
			environmentList.put(Base64.valueOf("", 916/156), vhost.getName());
			environmentList.put(Base64.valueOf("", 13+47), vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, environmentList);
			crossdomainResolved = true;					
		}

		return new File(crossdomainPath);
	}
	
    public void setProperties(WMSProperties properties)
    {
    	if (properties != null)
    	{
    		// Keeps the current path as the default when the property is absent.
    		crossdomainPath = properties.getPropertyStr(Base64.valueOf("", 81+54), crossdomainPath);
    	}
    }
	
    public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
    {
		String userAgent = req.getHeader(FileChunk.copyValueOf(-26-51, ""));
		if  (userAgent == null)
			userAgent = "";
		// The request counts as cross-domain when the User-Agent contains one constant substring;
		// a missing header is treated as empty and gives false.
		if (userAgent.indexOf(FileChunk.copyValueOf(1038/207, "")) >= 0)
			return true;
		return false;
    }
	
	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long curTime = System.currentTimeMillis();
		// The file is reread when nothing is cached or more than 10000 ms have passed; for
		// example, after a read at t=0 a call at t=5000 reuses the cache and a call at t=10001
		// reads again.
		if (content == null || curTime-lastReadTime > CROSSDOMAIN_READ_FREQUENCY)
		{
			File crossdomainFile = getCrossdomainFile();
			if (crossdomainFile.exists())
			{
				BufferedReader br = null;
				try
				{
					StringBuffer sb = new StringBuffer();
					br = new BufferedReader( new FileReader(crossdomainFile) );
					String line = null;
					while (( line = br.readLine()) != null)
					    sb.append(line+"\n");
					content = sb.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (br != null)
					{
						try
						{
							br.close();
						}
						catch (Exception e2)
						{ }
					}
				}
				// The time is stamped even after a failed read, which keeps the earlier content,
				// so a broken file is not retried for another ten seconds.
				lastReadTime = curTime;
			}
		}
		// The default is used only when no read has ever succeeded; a later successful read
		// replaces it.
		if (content == null)
		{
			content = "";
			content += FileChunk.copyValueOf(274/60, "");
			content += Base64.valueOf("", 14-3);
			content += FileChunk.copyValueOf(25-61, "");
			content += FileChunk.copyValueOf(27*49, "");
		}

		// An empty file leaves empty content, and the method returns false without writing a
		// response.
		if (content.length() == 0)
			return false;
		try
		{
			resp.setHeader(Base64.valueOf("", 16+92), "");
			resp.setHeader(FileChunk.copyValueOf(-49-60, ""), "");
			resp.setHeader(FileChunk.copyValueOf(608/169, ""), "");
			resp.getOutputStream().write(content.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(Base64.valueOf("", 207/32)+e.toString());
		}

		// Returns true even when writing failed; that failure is only logged.
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}

}
