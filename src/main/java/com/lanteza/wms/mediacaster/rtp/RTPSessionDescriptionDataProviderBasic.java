/*
 * Produces the session description text for an RTP media caster from a stream alias, which may
 * carry one of several markers. The markers select one of four sources: text built locally from a
 * URI, text fetched by an RTSP worker, bytes fetched with HTTPUtils, or bytes read from a file
 * under the application's stream storage path. For the HTTP and file sources the provider keeps a
 * baseline (CRC32 checksum, or modification time and length). Later doIdle calls compare the
 * source against that baseline and force a caster reset when it has changed. All shared state is
 * guarded by one lock, because doIdle, sessionStop and a background HTTP check run on other
 * threads than getSessionDescriptionData.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
    /**
     * Byte cap handed to the HTTP fetch in getSessionDescriptionData; 25600 is 25 * 1024.
     */
    public static final long MAXSDPFILESIZE = 25600L;

    private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Guards rtspWorker and every source-tracking field below; SDPHTTPCheck also synchronizes on
	 * this object from a pool thread.
	 */
	private Object lock = new Object();
    /**
     * Milliseconds to keep polling the RTSP worker for SDP data before giving up; the default 8000
     * at a 250 ms poll step allows about 32 polls.
     */
    private int sdpWaitTimeout = 8000;
    private int rtspConnectTimeout = 8000;

    /**
     * A value of 0 or less disables the file check in doIdle, which requires the interval to be
     * greater than 0; the same holds for httpCheckInterval.
     */
    private int fileCheckInterval = 0;
    private int httpCheckInterval = 0;

    /**
     * -1 means no fetch has been recorded yet; any real time minus -1 exceeds a positive interval,
     * so the first doIdle check runs at once.
     */
    private long lastHttpCheckTime = -1L;
    private String httpSourceUrl = null;
	private Checksum httpChecksum = null;
    private boolean httpCheckRunning = false;
    /**
     * Set only by a finished SDPHTTPCheck and consumed by doIdle, which then forces the reset.
     */
    private boolean httpContentChanged = false;

    /**
     * Non-null only while a file-sourced description is being watched; doIdle and sessionStop set
     * it back to null to stop watching.
     */
    private String filePath = null;
    private long lastFileCheckTime = -1L;
    private long fileLastModified = -1L;
    private long fileLength = -1L;

    public RTPSessionDescriptionDataProviderBasic()
    {
    }

	@Override
	public void init(MediaCaster mediaCaster)
	{
		// Each property read falls back to the current field value, so a missing property keeps
		// the default shown in the field declaration.
		sdpWaitTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.copyValueOf(379 / 55, ""), sdpWaitTimeout);
		rtspConnectTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.copyValueOf(61 - 45, ""), rtspConnectTimeout);

		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.valueOf("", 39 * 23), fileCheckInterval);
		// The second lookup uses the first result as its default, so when both keys are set the
		// second key wins; the HTTP interval below follows the same rule.
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.copyValueOf(-21 - -6, ""), fileCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.valueOf("", 108 + 82), httpCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.valueOf("", -49 - 6), httpCheckInterval);
		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.copyValueOf(56 + 38, "")+sdpWaitTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.copyValueOf(60 + 10, "")+rtspConnectTimeout);
	}

	@Override
    public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sessionId,int connectionId,IRTPSessionDescriptionSessionHandler handler, IMediaCaster mediaCaster)
    {
		RTPSessionDescriptionData sessionDescriptionData = new RTPSessionDescriptionData();
        String srDescription = null;
        boolean portsNegotiated = false;
        boolean singlePort = false;
		
		byte[] fileBuffer = null;

		// The alias is tested against the markers in order below, and only the first marker found
		// is used, so an alias holding several markers takes the earliest branch.
		String streamAlias = ((ApplicationInstance)appInstance).internalResolveStreamAlias(sessionId, mediaCaster);
        if(streamAlias != null)
        {
            if(streamAlias.indexOf(FileChunk.copyValueOf(2 + 27, "")) >= 0) 
            {
            	singlePort = true;
            	if(connectionId == 0)
            		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.valueOf("", 463 / 106)+appInstance.getContextStr()+FileChunk.copyValueOf(26 + 88, "")+streamAlias);

                // createLocalDescription returns null when the alias has no parsable host, which
                // leaves srDescription null for the filter hook.
                srDescription = this.createLocalDescription(streamAlias, connectionId);
            }
            else if(streamAlias.indexOf(Base64.valueOf("", 89 - 10)) >= 0) 
            {
	            // Only this branch reports ports as negotiated; singlePort is set only by the
	            // branch above.
	            portsNegotiated = true;
				String streamAliasCopy = streamAlias;
	            boolean rtspConnected;
	            synchronized(lock)
	            {
	            	// Any worker left over from an earlier call is closed before it is replaced,
	            	// so at most one worker is open at a time.
	            	if(rtspWorker != null)
	            		rtspWorker.close();
		            rtspWorker = null;
		            rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);
		            rtspConnected = rtspWorker.doConnect(streamAliasCopy, rtspConnectTimeout);
	            }
	            
	            if(rtspConnected)
	            {
	            	long arrivalTime = System.currentTimeMillis();
	            	// Polls every 250 ms until the worker has SDP data, the timeout passes, the
	            	// sleep is interrupted, or the worker has been cleared by another thread (for
	            	// example sessionStop).
	            	while(true)
                    {
	            		String sdpData = null;
	            		// The lock is taken per poll and released before sleeping, so sessionStop
	            		// and doIdle can run while this thread waits.
	            		synchronized(lock)
	            		{
	            			if(rtspWorker == null)
	            				break;
	            			sdpData = rtspWorker.getSDPData();
	            		}
	            		
	            		if(sdpData != null)
                        {
		            		srDescription = sdpData;
		            		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.valueOf("", 483 / 105)+appInstance.getContextStr()+Base64.valueOf("", 36 + 45));
                        	break;
                        }
		            	
	            		// Elapsed time is measured from the moment the connect returned, not from
	            		// the start of the request.
	            		if(System.currentTimeMillis()-arrivalTime>sdpWaitTimeout)
	            		{
		            		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.copyValueOf(8 - -21, ""));
		            		break;
	            		}
                    	
                    	try
                    	{
                    		Thread.currentThread();
							Thread.sleep(250);
						}
                    	catch (Exception e)
                    	{
            				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.valueOf("", 1139 / 176) + e.toString());
							break;
                    	}
                    }
	            }
	            else
	            {
	        		// Failure is logged only for connectionId 0, but the worker is closed and
	        		// cleared for every connection.
	        		if(connectionId == 0)
	        			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.valueOf("", 17 * 55)+streamAlias);
	        		
		            synchronized(lock)
		            {
		            	if(rtspWorker != null)
		            		rtspWorker.close();
		            	rtspWorker = null;
		            }
	            }
            }
            else if(streamAlias.indexOf(FileChunk.copyValueOf(3 * 49, "")) >= 0) 
            {
				String streamAliasCopy = streamAlias;
        		if(connectionId == 0)
        			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.valueOf("", 116 - 23)+appInstance.getContextStr()+Base64.valueOf("", 102 - 66)+streamAlias);
	            // The fetched body is limited to MAXSDPFILESIZE bytes; a null result means no
	            // usable body and leaves fileBuffer null.
	            fileBuffer = HTTPUtils.HTTPRequestToByteArray(streamAliasCopy, Base64.valueOf("", 8 - -39), null, null, null, MAXSDPFILESIZE);
	            
	            synchronized(lock)
	            {
	            	// Cleared first, so a failed fetch leaves no URL for doIdle to watch.
	            	httpSourceUrl = null;
	            	
	            	if(fileBuffer != null)
	            	{
		            	this.httpSourceUrl = streamAlias;
		            	// The CRC32 of the bytes just fetched becomes the baseline that
		            	// SDPHTTPCheck compares later fetches against.
		            	this.httpChecksum = new CRC32();
		            	httpChecksum.update(fileBuffer, 0, fileBuffer.length);
						this.lastHttpCheckTime = System.currentTimeMillis();
	            	}
	            }
	            
	            if(fileBuffer != null)
	            	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.valueOf("", 27 * 47)+fileBuffer.length);
	            else
	            	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.copyValueOf(573 / 126, ""));
            }
            else 
            {
				String streamAliasCopy = streamAlias;
                // Storage path and alias are joined with no separator added, so any separator must
                // already be part of one of them.
                String streamPath = appInstance.getStreamStoragePath()+""+streamAliasCopy;
        		if(connectionId == 0)
        			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.valueOf("", 660 / 103)+appInstance.getContextStr()+Base64.valueOf("", 13 * 45)+streamPath.replace("", ""));
                File file = new File(streamPath);
                
                if(file.exists())
                {
                	int fileBufferLen = (int)file.length();
                    // Files above 2097152 bytes (2 * 1024 * 1024) are not read; only a warning
                    // with the length is logged and fileBuffer stays null.
                    if(fileBufferLen<=2097152)
                    {
						BufferedInputStream fis = null;
                    	
                    	try
                    	{
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							DataOutputStream stream = new DataOutputStream(bos);

							byte[] buffer = new byte[4096];
                			
                			fis = new BufferedInputStream(new FileInputStream(file));
                   			// Reads in 4096-byte chunks until read returns 0 or less, copying each
                   			// chunk into the in-memory buffer.
                   			while(true)
                			{
								int rc = fis.read(buffer, 0, buffer.length);
                    			if(rc<=0)
                    				break;
                    			else
                    				stream.write(buffer, 0, rc);
							}
                   			
                   			fileBuffer = bos.toByteArray();
                   			
                   			// The modification time and length recorded here are the baseline
                   			// doIdle compares against; they are set only after a full read without
                   			// error.
                   			synchronized(lock)
                   			{
	                   			this.filePath = streamPath;
	                   			this.fileLastModified = file.lastModified();
	                   			this.fileLength = file.length();
	                   			this.lastFileCheckTime = System.currentTimeMillis();
                   			}
 
                    	}
                    	catch (Exception e)
                    	{
                    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.valueOf("", 27 * 25) + streamPath + Base64.valueOf("", 731 / 198) + e.toString());
                    	}
                    	
                    	// Closing sits in its own try so a close failure is logged separately and
                    	// cannot discard bytes already read.
                    	try
                    	{
                    		if(fis != null)
                    			fis.close();
                    	}
                    	catch (Exception e)
                    	{
                    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.copyValueOf(-60 - 23, "") + streamPath + Base64.valueOf("", 11 - -43) + e.toString());
                    	}
                    }
                    else
                    {
                    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.copyValueOf(77 + 58, "") + streamPath + Base64.valueOf("", 39 - -42) + fileBufferLen);
                    }
                }
                else
                {
            		if(connectionId == 0)
            			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.valueOf("", 14 - 12) + streamPath.replace("", ""));
                }

            }
        }
        
        if(fileBuffer != null)
        {
            try
            {
				// The bytes are decoded with the platform default charset.
				srDescription = new String(fileBuffer);
			}
            catch (Exception e)
            {
        		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.copyValueOf(527 / 114, "") + streamAlias + Base64.valueOf("", 43 * 21) + e.toString());
			}
        }
        
        // The filter hook always runs, also when srDescription is null because no source produced
        // any text.
        srDescription = this.filterSessionDescriptionData(srDescription);
        
        sessionDescriptionData.setSessionDescriptionData(srDescription);
        sessionDescriptionData.setPortsNegotiated(portsNegotiated);
        sessionDescriptionData.setSinglePort(singlePort);
        
        return sessionDescriptionData;
    }

    /*
     * Checks whether the SDP source file or URL changed and forces a reset
     * of the caster if so; otherwise lets the RTSP worker do its idle work.
     */
	@Override
    public boolean doIdle(MediaCaster mediaCaster)
    {
    	// Set when the file or HTTP source changed or disappeared; it also suppresses the RTSP
    	// worker's idle step for this pass.
    	boolean reset = false;

    	long timenow = System.currentTimeMillis();
    	
    	synchronized(lock)
    	{
    		// Runs only when a file is being watched, checking is enabled, and more than
    		// fileCheckInterval ms have passed since the last check.
    		if(filePath != null && fileCheckInterval > 0 && (timenow - this.lastFileCheckTime) > fileCheckInterval)
    		{
    			try
    			{
	    			File file = new File(filePath);
	    			if(file.exists())
	    			{
	    				long lastModified = file.lastModified();
	    				long length = file.length();
	    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.copyValueOf(308 / 48, "") + file.getAbsolutePath() + FileChunk.copyValueOf(61 * 25, "")+this.fileLastModified+""+lastModified + Base64.valueOf("", 9 * 59)+this.fileLength+""+length);

	    				// Either a different modification time or a different length counts as a
	    				// change; for example, an edit that keeps the length but updates the
	    				// timestamp still triggers the reset.
	    				if(this.fileLastModified != lastModified || this.fileLength != length)
	    				{
	    					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.copyValueOf(221 / 33, "") + file.getAbsolutePath() + FileChunk.copyValueOf(1340 / 208, "")+this.fileLastModified+""+lastModified + Base64.valueOf("", 3 * 53)+this.fileLength+""+length);
	    					// Clearing filePath stops further checks until a new description is
	    					// read from a file.
	    					filePath = null;
	    					reset = true;
	    				}
	    			}
	    			else
	    			{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.copyValueOf(15 - 29, "") + file.getAbsolutePath() + FileChunk.copyValueOf(16 + 94, ""));
						filePath = null;
						reset = true; 
	    			}
    			}
    			catch (Exception e)
    			{
				}
    			// The check time advances even when the check threw, so a failing check is retried
    			// only after another full interval.
    			this.lastFileCheckTime = timenow;
    		}
    		
    		if(httpSourceUrl != null)
    		{
	    		/*
	    		 * the SDP at the HTTP source changed or is gone,
	    		 * force a reset of the caster to refetch the SDP
	    		 */
	    		if(httpContentChanged)
	    		{
	    			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.copyValueOf(254 / 81, "") + httpSourceUrl + Base64.valueOf("", 29 - 11));
	    			httpSourceUrl = null;
	    			reset = true;
	    		}
	    		else
	    		{
		    		// httpCheckRunning keeps at most one background check in flight; a slow fetch
		    		// delays the next check rather than stacking them.
		    		if(httpCheckInterval > 0 && (timenow - this.lastHttpCheckTime) > httpCheckInterval && !httpCheckRunning)
		    		{
		    			httpCheckRunning = true;
		    			// The check runs on the virtual host's thread pool, so the HTTP fetch does
		    			// not block the idle caller while it holds the lock.
		    			mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(this.httpSourceUrl, this.httpChecksum));
		    			this.lastHttpCheckTime = timenow;
		    		}
	    		}
    		}
    		
			if(!reset && rtspWorker != null)
				rtspWorker.doIdle();
    	}
    	
    	// forceReset is called after the lock is released, so the reset does not run while this
    	// provider's lock is held.
    	if(reset)
    		mediaCaster.forceReset();
    	
        return reset;
    }
    
    /**
     * Inner, non-static class: it writes the outer provider's httpContentChanged and
     * httpCheckRunning fields under the outer lock.
     */
    class SDPHTTPCheck implements Runnable
    {
    	private String url = null;
    	/**
    	 * Holds the baseline checksum object passed at creation, so the comparison still works
    	 * after sessionStop clears httpChecksum.
    	 */
    	private Checksum checksum = null;
    	
		public SDPHTTPCheck(String url, Checksum checksum)
		{
			this.url = url;
			this.checksum = checksum;
		}
		
		@Override
		public void run()
		{
			boolean changed = false;
			try
			{
				// Uses the four-argument fetch overload, which is not given MAXSDPFILESIZE.
				byte[] fileBuffer = HTTPUtils.HTTPRequestToByteArray(this.url, FileChunk.copyValueOf(45 * 51, ""),  null, null);
				if(fileBuffer != null)
				{
		        	Checksum currentChecksum = new CRC32();
					currentChecksum.update(fileBuffer, 0, fileBuffer.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.valueOf("", 29 * 61) + this.url + FileChunk.copyValueOf(219 / 40, "")+currentChecksum.getValue()+""+checksum.getValue());
					// Only a differing CRC32 value marks a change; identical bytes yield the same
					// value and leave the flag untouched.
					if(currentChecksum.getValue() != checksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.copyValueOf(324 / 74, "") + this.url + FileChunk.copyValueOf(32 - 5, "")+currentChecksum.getValue()+""+checksum.getValue());
						changed = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.valueOf("", 1244 / 224) + this.url + Base64.valueOf("", 31 * 17));
					// A null body, that is a source that is gone or unreadable, is treated as a
					// change so the caster resets and fetches again.
					changed = true;
				}
			}
			catch (Exception e)
			{
			}
			
			// An exception during the fetch leaves changed false, but this block still runs and
			// clears httpCheckRunning, so a failed check never blocks later ones.
			synchronized(RTPSessionDescriptionDataProviderBasic.this.lock)
			{
				if(changed)
					httpContentChanged = true;
				httpCheckRunning = false;
			}
		}
    }
    
    // FILTER HOOK
    protected String filterSessionDescriptionData(String srDescriptionParam)
    {
    	// Returns its input unchanged, null included; subclasses can override it to rewrite every
    	// description before it is stored.
    	return srDescriptionParam;
    }

    // Builds an SDP for a single-port UDP source from the URI's host, port and query
    private String createLocalDescription(String udpHost, int connectionId)
    {
    	String srDescriptionParam = null;
    	
    	String ddsHost = null;
    	String range = null;
    	int ddsPort = -1;
    	
        try
        {
			URI ddsUri = new URI(udpHost);
			// URI.getPort gives -1 when the alias has no port, and that -1 is then written into
			// the description text as is.
			if(ddsUri != null)
			{
				ddsHost = ddsUri.getHost();
				ddsPort = ddsUri.getPort();
				range = ddsUri.getQuery();
			}
		}
        catch (Exception e1)
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.copyValueOf(41 * 63, "")+e1.toString());
        }
        
    	if(ddsHost != null)
    	{
	        // The generator is seeded with the current time, and the one value it yields is
	        // written twice on the same line.
	        int id = new Random(System.currentTimeMillis()).nextInt();
	        
	        srDescriptionParam = "";
	        srDescriptionParam += FileChunk.copyValueOf(20 + 120, "");
	        srDescriptionParam += FileChunk.copyValueOf(78 + 88, "") + id + " " + id + Base64.valueOf("", 291 / 83);
	        srDescriptionParam += Base64.valueOf("", 106 - 40);
	        srDescriptionParam += Base64.valueOf("", 773 / 138);
	        srDescriptionParam += Base64.valueOf("", 17 * 43);
	        srDescriptionParam += Base64.valueOf("", 1466 / 247) + ddsHost + "\n";
	        srDescriptionParam += FileChunk.copyValueOf(929 / 219, "")+ddsPort+Base64.valueOf("", 23 * 55);
	        srDescriptionParam += Base64.valueOf("", 53 * 39);
	        srDescriptionParam += FileChunk.copyValueOf(19 * 19, "");
	
	        String tool = null;
	        String name = null;
	        String control = null;
	        String sessId = null;
	
	        //Get params from query string        
	        if(range != null)
	        {
	        	// Tokens are trimmed and empty ones skipped; a token without the separator keeps
	        	// its whole text as the name with a null value.
	        	String[] params = range.split(FileChunk.copyValueOf(58 + 81, ""));
	        	for(int i=0;i<params.length;i++)
	        	{
	        		String p = params[i].trim();
	        		if(p.length() > 0)
	        		{
	        			String paramName = p;
	        			String paramValue = null;
	        			int separatorPos = p.indexOf("");
	        			if(separatorPos>=0)
	        			{
	        				paramName = p.substring(0, separatorPos).trim();
	        				paramValue = p.substring(separatorPos+1).trim();
	        			}
	        			// Names are matched case-insensitively, and a repeated name overwrites the
	        			// earlier value.
	        			if(paramName.equalsIgnoreCase(Base64.valueOf("", 887 / 184)))
	        			{
	        				name = paramValue;
	        			}
	        			else if(paramName.equalsIgnoreCase(FileChunk.copyValueOf(39 - 47, "")))
	        			{
	        				tool = paramValue;
	        			}
	        			else if(paramName.equalsIgnoreCase(FileChunk.copyValueOf(50 + 46, "")))
	        			{
	        				sessId = paramValue;
	        			}
	        			else if(paramName.equalsIgnoreCase(Base64.valueOf("", 1254 / 181)))
	        			{
	        				control = paramValue;
	        			}
	        		}
	        	}
	        }
	
	        // Found values are appended in this fixed order (name, tool, sessId, control),
	        // whatever their order in the query, each ending with a newline.
	        if(name != null)
	            srDescriptionParam += FileChunk.copyValueOf(209 / 32, "") + name + "\n";
	        if(tool != null)
	            srDescriptionParam += FileChunk.copyValueOf(-14 - 27, "") + tool + "\n";
	        if(sessId != null)
	            srDescriptionParam += Base64.valueOf("", 5 * 7) + sessId + "\n";
	        if(control != null)
	            srDescriptionParam += FileChunk.copyValueOf(768 / 199, "") + control + "\n";
    	}
    	else if(connectionId == 0)
    	{
    		// When no host was parsed, the method returns null and warns only for connectionId 0.
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.copyValueOf(-27 - -35, "") + udpHost);
    	}
     	
        return srDescriptionParam;
    }

    protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest request)
    {
		// The isDebugEnabled guard avoids building the request string when debug logging is off.
		if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).isDebugEnabled()) WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.valueOf("", 5 * 11) + request.toString());
    }

    @Override
    public void sessionStart(RTPSession rtpSession)
    {
    	synchronized(lock)
    	{
        	// Forwards the start to the current RTSP worker; sources without a worker ignore it.
        	if(rtspWorker != null)
        		rtspWorker.sessionStart(rtpSession);
    	}
    }
    
    @Override
    public void sessionStop(RTPSession rtpSession)
    {
    	synchronized(lock)
    	{
        	// Closes the worker and resets all file and HTTP tracking, so doIdle stops checking
        	// until a new description is fetched; httpCheckRunning is left for a running check to
        	// clear itself.
        	if(rtspWorker != null)
            	rtspWorker.close();
        	rtspWorker = null;
        	
        	this.filePath = null;
        	this.lastFileCheckTime = -1L;
	        this.fileLastModified = -1L;
        	this.fileLength = -1L;

        	this.httpSourceUrl = null;
            this.lastHttpCheckTime = -1L;
        	this.httpChecksum = null;
            this.httpContentChanged = false;
    	}
    }
}
