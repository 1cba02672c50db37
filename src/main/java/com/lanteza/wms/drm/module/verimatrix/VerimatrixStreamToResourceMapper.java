/*
 * Maps stream names to Verimatrix resource ids using a text file at mapPath, where each line holds
 * a stream name, then the delimiter, then resource settings. loadMapFile parses the file into a
 * temporary map and swaps it into the shared map under lock only if the whole read succeeded,
 * recording the file's modification time and size. Each streamToResource call compares those
 * values through mapFileChanged and reloads on a difference, so edits apply without a restart.
 * Both interface overloads ignore their session or packetizer and resolve by name alone. mapPath
 * and the delimiter should be set before init, which does the first load.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements
		IVerimatrixStreamToResourceMapper {
	
    protected String mapPath = null;
    protected IApplicationInstance appInstance = null;    
	
    protected Object lock = new Object();
    /**
     * The map is replaced wholesale by loadMapFile and read by streamToResource, both under lock.
     */
    protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
    /**
     * These hold the time and size of the last successfully loaded file, are compared by
     * mapFileChanged, and stay -1 until a load records them.
     */
    protected long mapFileLastModDate = -1;
    protected long mapFileLastSize = -1;
    
    protected String delimiter = "";
    
    public VerimatrixStreamToResourceMapper()
    {
    }
    
    /**
     * Each recognised key takes a whole number. A value that fails to parse leaves -1 in its
     * field, and a repeated key overwrites the earlier value.
     */
    public ResourceHolder parseResource(String line)
    {
    	ResourceHolder resource = new ResourceHolder();
    	line = line.trim();
    	if (line.startsWith(""))
    		line = line.substring(1);
    	if (line.endsWith(""))
    		line = line.substring(0, line.length()-1);
    	
        String[] parts = line.split("");
        for(int i=0;i<parts.length;i++)
        {
        	String lineStr = parts[i].trim();
        	if (lineStr.length() > 0)
        	{
	            int pos = lineStr.indexOf("");
	            if (pos >= 0)
	            {
	                String key = lineStr.substring(0, pos).trim();
	                String value = lineStr.substring(pos + 1).trim();
	                
	                if (key.equalsIgnoreCase(Base64.valueOf("",37-51)))
	                {
	                	long tempIndex = -1;
	                	try
	                	{
	                		tempIndex = Long.parseLong(value);
	                	} 
	                	catch (Exception e)
	                	{}
	                	// An id left at -1 makes loadMapFile warn and skip the line, because it
	                	// keeps only ids above zero.
	                	resource.resourceId = tempIndex;
	                }
	                else if (key.equalsIgnoreCase(Base64.valueOf("",5*35)))
	                {
	                	long tempIndex = -1;
	                	try
	                	{
	                		tempIndex = Long.parseLong(value);
	                	} 
	                	catch (Exception e)
	                	{}
	                    resource.positionCount = tempIndex;
	                }
	                else if (key.equalsIgnoreCase(Base64.valueOf("",98+87)))
	                {
	                	long tempIndex = -1;
	                	try
	                	{
	                		tempIndex = Long.parseLong(value);
	                	} 
	                	catch (Exception e)
	                	{}
	                    // The cast to int keeps only the low 32 bits, so larger values wrap.
	                    resource.index = (int)tempIndex;
	                }
	    		}
        	}
        }
    	
    	return resource;
    }
    
    /**
     * A read error leaves the previous mappings in place because only a complete read replaces the
     * live map. A missing file also counts as a failed read, so the map, date and size stay
     * unchanged.
     */
    public void loadMapFile()
    {
    	BufferedReader bufferedReader = null;
		Map<String, ResourceHolder> tempMap = new HashMap<String, ResourceHolder>();
		boolean readSuccess = false;
		long tempLastModDate = -1;
		long tempLastSize = -1;
    	try
    	{
    		String line = null;
    		File file = new File(mapPath);
    		if (file.exists())
    		{
    			bufferedReader = new BufferedReader(new FileReader(file)); 
	    		while ((line = bufferedReader.readLine()) != null)
	    		{
	    			line = line.trim();
	    			if (line.startsWith("") || line.length() == 0)
	    				continue;
	    			
	    			String streamName = null;
	    			String tempResourceStr = null;
	    			
	    			int pos = line.indexOf(delimiter);
	    			if (pos >= 0)
	    			{
	    				streamName = line.substring(0,pos).trim();
	    				tempResourceStr = line.substring(pos+1).trim();
	                    if (streamName != null && tempResourceStr != null)
	                    {
	                    	ResourceHolder resource = parseResource(tempResourceStr);
	                    	resource.streamName = streamName;
	                    	// A line with a zero, negative or unparsable id is logged and left
	                    	// out. When a stream name repeats, the last line's settings win.
	                    	if (resource.resourceId > 0)
	                    		tempMap.put(streamName, resource);
	                    	else
	                            WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.copyValueOf(31-15, "") + streamName);
	                    }
	    			}
	    		}
	    		
	            bufferedReader.close();
	            bufferedReader = null;
	    		
	            tempLastModDate = file.lastModified();
	            tempLastSize = file.length();
	    		readSuccess = true;
    		}
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.copyValueOf(-54-26, "")+ e.toString());
            e.printStackTrace();
    	}

    	// Closes the reader if an exception left it open partway through the read.
    	try
    	{
    		if (bufferedReader != null)
    			bufferedReader.close();
    		bufferedReader = null;
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.copyValueOf(-53-20, "")+ e.toString());    		
    	}

		if (readSuccess)
		{
			int count = 0;
	    	synchronized(lock)
	    	{
	    		map.clear();
	    	
	    		map.putAll(tempMap);
	    		
	    		// File.lastModified returns 0 when the time cannot be read, and such a value is
	    		// not recorded, so change detection keeps comparing against the old values.
	    		if (tempLastModDate > 0)
	    		{
	    			mapFileLastModDate = tempLastModDate;
	    			mapFileLastSize = tempLastSize;
	    		}
	    		
	    		count = map.size();
	    	}
	    	
            WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(Base64.valueOf("",17*7)+ count);	    			
		}
    }
    
    /**
     * Reports a change when the file exists and either its modification time or its size differs
     * from the last loaded values. For example, a rewrite that keeps the same timestamp but
     * changes the length still counts as a change. A missing file never reports a change.
     */
    public boolean mapFileChanged()
    {
		long tempLastModDate = -1;
		long tempLastSize = -1;
		
    	try
    	{
    		File file = new File(mapPath);
    		if (file.exists())
    		{
    			tempLastModDate = file.lastModified();
    			tempLastSize = file.length();
    		}
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(FileChunk.copyValueOf(26 - -11, "")+ e.toString());
    	}
    	
		if ((tempLastModDate > 0 && tempLastModDate != mapFileLastModDate) || 
			(tempLastSize > 0 && tempLastSize != mapFileLastSize))
			return true;

    	return false;
    }    
    
	@Override
	public void init(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
		this.loadMapFile();
	}
	
    public void setDelimiter(String value)
    {
    	this.delimiter = value;
    }
	
    public String getMapPath()
    {
    	return this.mapPath;
    }
    
    public void setMapPath(String mapPath)
    {
    	this.mapPath = mapPath;
    }
    
	@Override
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino cupertinoSession) 
	{
		return streamToResource(streamName);
	}

	@Override
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer) 
	{
		return streamToResource(streamName);
	}

	/**
	 * Each call checks the map file before the lookup, and a changed file is reloaded on the
	 * caller's thread. An unknown stream name returns null.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName) 
	{

    	if (mapFileChanged())
    		loadMapFile();
    	
		ResourceHolder tempResource = null;
    	synchronized(lock)
    	{
    		tempResource = map.get(streamName);
    	}

		VerimatrixResourceToStream resource = null;
		if (tempResource != null)
		{
			// A fresh object is built on every call, so callers can modify it without affecting
			// the cached holder. Position count and index stay -1 when the file supplied none.
			resource = new VerimatrixResourceToStream();
			resource.streamName = tempResource.streamName;
			resource.resourceId = tempResource.resourceId;
			if (tempResource.positionCount >= 0)
				resource.positionCount = tempResource.positionCount;
			if (tempResource.index >= 0)
				resource.index = tempResource.index;
		}
		
		return resource;
	}

	
	/**
	 * Parsed settings for one line of the map file, where -1 marks a value that was absent or did
	 * not parse.
	 */
	class ResourceHolder
	{
		String streamName = null;
		long resourceId = -1;
		long positionCount = -1;
		int index = -1;
	}
}
