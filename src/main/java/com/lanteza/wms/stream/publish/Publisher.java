package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

/**
 * This class provides access to publish audio, video and data directly to the server.
 * 
 * The addVideoData, addAudioData and addDataData methods should be called with the timecode for each packet written.
 */
public class Publisher
{
	private String fileExtension = FileChunk.copyValueOf(193/40, "");
	private IMediaStream stream = null;
	private String streamType =  Base64.valueOf("", 1134/246);
	private IApplicationInstance appInstance =null;
	private Object lock = new Object();
	private long maxTimecode = 0;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	/**
	 * Static function that creates a new Publisher instance with the default application instance
	 * 
	 * @param vHost the virtual host that holds the application
	 * @param appName The name of the application
	 * @return a new Publisher object or null if it could not find the application.
	 */
	static public Publisher createInstance(IVHost vHost, String appName)
	{
		return createInstance(vHost, appName, FileChunk.copyValueOf(15 * 47, ""));
	}
	
	/**
	 * Static function that creates a new Publisher instance with a named application instance
	 * 
	 * @param vHost the virtual host that holds the application
	 * @param appName The name of the application
	 * @param appInstanceName The name of the application instance
	 * @return a new Publisher object or null if it could not find the application.
	 */
	static public Publisher createInstance(IVHost vHost, String appName, String appInstanceName)
	{
		Publisher publisher = null;
		IApplication app = null;
		IApplicationInstance appInstance = null;

		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.writeLock().lock();
		
		try
		{			
			app = vHost.getApplication(appName);
			
			if (app != null)
				appInstance = app.getAppInstance(appInstanceName); 
			else
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.copyValueOf(16 + 22, "") + appName + Base64.valueOf("", 25+117));
			}
			
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(77 - 68, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return publisher;
	}

	/**
	 * Static function that creates a new Publisher in the given application instance
	 * 
	 * @param appInstance the application instance the publisher is added to
	 * @return a new Publisher object
	 */
	static public Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		
		try
		{			
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(-27 - -30, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return publisher;
	}
	
	private Publisher()
	{
	}
	
	/**
	 * returns the MediaStream object being used by the publisher, or null if none has been created yet.
	 * 
	 * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl
	 * @return the MediaStream object being used by the publisher
	 */
	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}
	
	/**
	 * Sets the MediaStream object to be used by the publisher.
	 * 
	 * @param stream the MediaStream object to be used by the publisher
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}
	
	/**
	 * get the stream type
	 * @return the stream type
	 */
	public String getStreamType()
	{
		return streamType;
	}
	
	/**
	 * Sets the stream type used when the publisher creates its stream.
	 * 
	 * @param streamType the stream type
	 */
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/**
	 * Transitions the publisher.stream from the current open state to a published with the name specified.
	 * 
	 * @param name the name of the stream to publish
	 */
	public void publish(String name)
	{
		publish(name, FileChunk.copyValueOf(9 + 21, ""));
	}
	
	/**
	 * get the current file extension to use when creating clients or files
	 * 
	 * @return the current file extension to use when creating clients or files 
	 */
	public String getFileExtension()
	{
		return fileExtension;
	}
	
	/**
	 * Sets the current file extension to use when creating clients or files. This must be set prior to the publish.
	 * 
	 * @param extension the current file extension to use when creating clients or files
	 */
	public void setFileExtension(String extension)
	{
		fileExtension = extension;
	}
	
	/**
	 * Returns the current appInstance being used for the publisher.
	 * 
	 * @return the current appInstance being used for the publisher.
	 */
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	private final void resetTimecodeControl()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(FileChunk.copyValueOf(60 - 40, ""));
			IMediaStreamTimecodeControl mtc = (IMediaStreamTimecodeControl)stream;
			mtc.resetTimecodes();
		}
	}
	
	/**
	 * unpublishes the current stream.
	 */
	public void unpublish()
	{
		publish(null,null);
	}

    /**
     * Transitions the publisher.stream from the current open state to a published with the name specified.
     * A null name unpublishes the stream.
     * 
     * @param name          the name of the stream to publish
     * @param type          the publish type; selects whether the stream is recorded and whether recording is appended
     */
    public void publish(String name, String type)
    {
    	synchronized(lock)
    	{
	        IApplicationInstance appInstance = getAppInstance();
	        if (appInstance == null)
	        {
	            WMSLoggerFactory.getLogger(Publisher.class).error( Base64.valueOf("", 21*25));
	            return;
	        }

	        MediaStreamMap streamz = appInstance.getStreams();
	        
	    	if (stream == null)
	    	{
	    		this.stream = streamz.getStreamClientless(streamz.getNextStreamIndex(),streamType);
	    		stream.setMergeOnMetadata(false);
	            WMSLoggerFactory.getLogger(null).info( null, stream, Base64.valueOf("",226/44) , "", 200, null );
	    	}
	    	
	    	if (name == null)
	    	{
	    		stream.close();
	    		stream.publish();
	    		stream.stopPublishing();
	            stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
	            
	            if (stream.isRecord())
	            {
	            	WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.copyValueOf(66 - 50, ""), "", 200, stream.getName());
	            }
                WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.copyValueOf(37 * 47, ""), "", 200,stream.getName());

                streamz.notifyPlayUnpublish(stream);
                resetTimecodeControl();
	    	}
	    	else
			{
	            boolean isRecord = false;
	            boolean isAppend = stream.getProperties().getPropertyBoolean(FileChunk.copyValueOf(288 / 78, ""), false);
	
	            if (type != null)
	            {
	                if (type.compareToIgnoreCase(FileChunk.copyValueOf(5 * 47, "")) == 0 || type.compareToIgnoreCase( Base64.valueOf("",51*9)) == 0)
	                    isRecord = true;
	                if (type.compareToIgnoreCase(FileChunk.copyValueOf(15 * 51, "")) == 0)
	                    isAppend = true;
	            }
	            
	            IMediaStream playStream = streamz.getStream(name);

	            if (playStream != null)
	                WMSLoggerFactory.getLogger(Publisher.class).warn(FileChunk.copyValueOf(97 + 127, "") + name);
	            
	            stream.setOpen(true);
	            stream.setPlay(false);
	            stream.setRecord(isRecord);
	            stream.setAppend(isAppend);
	            stream.setName(name);
	            stream.setExt(fileExtension);
	            stream.setQueryStr("");

	            stream.startPublishing();
	
	            streamz.notifyPlayPublish(stream);
	            stream.notifyActionPublish(name, isRecord, isAppend);

	            WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.valueOf("", 59 - -64 ), "", 200, name);

	            if (isRecord)
	            	WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.copyValueOf(89 - 63, ""), "", 200, name);
	
			}
    	}
    }

    /**
     * Sends a video frame with the specified timecode.
     * 
     * @param muxedData The video data.
     * @param timecode The timecode.
     */
    public void addVideoData(byte[] muxedData, long timecode)
    {
    	addVideoData(muxedData,0,muxedData.length,timecode);
    }

    /**
     * Sends a video frame with the specified timecode.
     * 
     * @param muxedData The video data.
     * @param muxedDataLen the number of bytes read from the video data
     * @param timecode The timecode.
     */
    public void addVideoData(byte[] muxedData, int muxedDataLen, long timecode)
    {
    	addVideoData(muxedData,0,muxedDataLen,timecode);
    }
    
    /**
     * Sends a video frame with the specified timecode.
     * 
     * @param muxedData The video data.
     * @param muxedDataOffset the offset in the muxedData buffer to begin reading data 
     * @param muxedDataLen the number of bytes read from the video data
     * @param timecode The timecode.
     */
    public void addVideoData(byte[] muxedData, int muxedDataOffset, int muxedDataLen, long timecode)
    {
        if (stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error( Base64.valueOf("", 940/139));
            return;
        }
        synchronized(lock)
        {
        	stream.setVideoTC(timecode, true);
        	stream.setVideoSize(muxedDataLen);
        	stream.startVideoPacket();
        	stream.addVideoData(muxedData, muxedDataOffset, muxedDataLen);
        	maxTimecode = Math.max(maxTimecode, timecode);
        	lastVideoTimecode = timecode;
        }
    }
    
    /**
     * Starts a video packet whose data is then written with addVideoDataInc over multiple calls.
     * 
     * @param videoLen The total length of the video data of the packet.
     * @param timecode The timecode.
     */
    public void startVideoData(int videoLen, long timecode)
    {
        if (stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error( FileChunk.copyValueOf(8 + 111, ""));
            return;
        }
        synchronized(lock)
        {
        	stream.setVideoTC(timecode, true);
        	stream.setVideoSize(videoLen);
        	stream.startVideoPacket();
        	maxTimecode = Math.max(maxTimecode, timecode);
        	lastVideoTimecode = timecode;
        }
    }
    
    /**
     * This should called after calling startVideoData to write additional data.
     * Use startVideoData to initialize the buffer.
     * 
     * @param videoBuf A buffer with additional video data added by the caller.
     * @param videoBufOffset The offset in the videoBuf buffer to begin copying data from
     * @param videoLen The length of video data you are providing. 
     */
    public void addVideoDataInc(byte[] videoBuf, int videoBufOffset, int videoLen)
    {
        if (stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error( Base64.valueOf("", 522/86));
            return;
        }
        synchronized(lock)
        {
        	stream.addVideoData(videoBuf, videoBufOffset, videoLen);
        }
    }

    /**
     * Starts an audio packet whose data is then written with addAudioDataInc over multiple calls.
     * 
     * @param audioLen The total length of the audio data of the packet.
     * @param timecode The timecode.
     */
    public void startAudioData(int audioLen, long timecode)
    {
        if (stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error( Base64.valueOf("", 17 + 85));
            return;
        }
        synchronized(lock)
        {
        	stream.setAudioTC(timecode, true);
        	stream.setAudioSize(audioLen);
        	stream.startAudioPacket();
        	maxTimecode = Math.max(maxTimecode, timecode);
        	lastAudioTimecode = timecode;
        }
    }
    
    /**
     * This should called after calling startAudioData to write additional audio data.
     * Use startAudioData to initialize the buffer.
     * 
     * @param audioBuf A buffer with additional audio data added by the caller.
     * @param audioBufOffset The offset in the audioBuf buffer to begin copying data from
     * @param audioLen The length of audio data you are providing. 
     */
    public void addAudioDataInc(byte[] audioBuf, int audioBufOffset, int audioLen)
    {
        if (stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error( Base64.valueOf("", -57 - -60));
            return;
        }
        synchronized(lock)
        {
        	stream.addAudioData(audioBuf, audioBufOffset, audioLen);
        }
    }
    
    /**
     * Sends a audio frame with the specified timecode.  
     * 
     * @param muxedData The audio data.
     * @param timecode The timecode.
     */
    public void addAudioData(byte[] muxedData, long timecode)
    {
    	addAudioData(muxedData,0,muxedData.length,timecode);
    }

    /**
     * Sends a audio frame with the specified timecode.  
     * 
     * @param muxedData The audio data.
     * @param muxedDataLen the number of bytes read from the audio data
     * @param timecode The timecode.
     */
    public void addAudioData(byte[] muxedData, int muxedDataLen, long timecode)
    {
    	addAudioData(muxedData,0,muxedDataLen,timecode);
    }
    
    /**
     * Sends a audio frame with the specified timecode.  
     * 
     * @param muxedData The audio data.
     * @param muxedDataOffset the offset in the muxedData buffer to begin reading data
     * @param muxedDataLen the number of bytes read from the audio data
     * @param timecode The timecode.
     */
    public void addAudioData(byte[] muxedData, int muxedDataOffset, int muxedDataLen, long timecode)
    {
        if (stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error( Base64.valueOf("", 48+54));
            return;
        }
        synchronized (lock){
        	stream.setAudioTC(timecode, true);
        	stream.setAudioSize(muxedDataLen);
        	stream.startAudioPacket();
        	stream.addAudioData(muxedData, muxedDataOffset, muxedDataLen);
        	maxTimecode = Math.max(maxTimecode, timecode);
        	lastAudioTimecode = timecode;
        }
    }

    /**
     * Sends a ancilary data frame with the specified timecode.  
     *  
     * @param muxedData the entire data chunk to send to the server
     * @param timecode The timecode.
     */
    public void addDataData(byte[] muxedData, long timecode)
    {
    	addDataData(muxedData,0,muxedData.length,timecode);
    }

    /**
     * Sends a ancilary data frame with the specified timecode.  
     *  
     * @param muxedData the data chunk to send to the server.  
     * @param muxedDataLen the number of bytes read from the data
     * @param timecode The timecode.
     */
    public void addDataData(byte[] muxedData, int muxedDataLen, long timecode)
    {
    	addDataData(muxedData,0,muxedDataLen,timecode);
    }
    
    /**
     * Sends a ancilary data frame with the specified timecode.  
     *  
     * @param muxedData the data chunk to send to the server.  
     * @param muxedDataOffset the offset in the muxedData buffer to begin reading data 
     * @param muxedDataLen the number of bytes read from the data
     * @param timecode The timecode.
     */
    public void addDataData(byte[] muxedData, int muxedDataOffset, int muxedDataLen, long timecode)
    {
        if (stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error( Base64.valueOf("", 403/72));
            return;
        }
        synchronized(lock)
        {
        	stream.setDataType(18);
        	stream.setDataTC(timecode, true);
        	stream.setDataSize(muxedDataLen);
        	stream.startDataPacket();
        	stream.addDataData(muxedData, muxedDataOffset, muxedDataLen);
        	maxTimecode = Math.max(maxTimecode, timecode);
        	lastDataTimecode = timecode;
        }
    }

    
    
    /**
     * Starts a data packet whose data is then written with addDataDataInc over multiple calls.
     * 
     * @param dataLen The total length of the data of the packet.
     * @param timecode The timecode.
     */
    public void startDataData(int dataLen, long timecode)
    {
        if (stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error( FileChunk.copyValueOf(106/35, ""));
            return;
        }
        synchronized(lock)
        {
        	stream.setDataType(18);
        	stream.setDataTC(timecode, true);
        	stream.setDataSize(dataLen);
        	stream.startDataPacket();
        	maxTimecode = Math.max(maxTimecode, timecode);
        	lastDataTimecode = timecode;
        }
    }
    
    /**
     * This should called after calling startDataData to write additional data.
     * Use startDataData to initialize the buffer.
     * 
     * @param dataBuf A buffer with additional data added by the caller.
     * @param dataBufOffset The offset in the dataBuf buffer to begin copying data from
     * @param dataLen The length of data you are providing. 
     */
    public void addDataDataInc(byte[] dataBuf, int dataBufOffset, int dataLen)
    {
        if (stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error( Base64.valueOf("", 101 + 81));
            return;
        }
        synchronized(lock)
        {
        	stream.addDataData(dataBuf, dataBufOffset, dataLen);
        }
    }

    /**
     * Flushes the publisher.stream, if there is one.
     */
    public void flush()
    {
    	synchronized(lock)
    	{
	    	if (stream != null)
	    		stream.flush();
    	}
    }
    
    /**
     * This method should be called when you are finished with the publisher.
     * It removes the stream and detaches the publisher from the application instance.
     */
    public void close()
    {
    	synchronized(lock)
    	{
	        if (stream != null)
	        {
	            IApplicationInstance appInstance = getAppInstance();
	            if (appInstance != null)
	            {
	                MediaStreamMap streamz = appInstance.getStreams();
	                streamz.removeStream(stream.getSrc());
	            }
	            stream = null;
	        }
    	}
    	
        WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
        lock.writeLock().lock();
        try
        {
            appInstance.removePublisher(this);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(919 / 139, "") + e.toString());
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

	/**
	 * get the utmost timecode that has been used to send videao, audio or data since this was created.
	 * 
	 * @return the utmost timecode that has been used to send videao, audio or data since this was created.
	 */
	public long getMaxTimecode() {
		synchronized(lock)
		{
			return maxTimecode;
		}
	}

	/**
	 * get the last timecode used to send audio data 
	 * 
	 * @return the last timecode used to send audio data
	 */
	public long getLastAudioTimecode() {
		synchronized(lock)
		{			
			return lastAudioTimecode;
		}
	}

	/**
	 * get the last timecode used to send video data 
	 * 
	 * @return the last timecode used to send video data
	 */
	public long getLastVideoTimecode() {
		synchronized(lock)
		{			
			return lastVideoTimecode;
		}
	}
	
	/**
	 * get the last timecode used to send ancillary data
	 * 
	 * @return the last timecode used to send ancillary data
	 */
	public long getLastDataTimecode() {
		synchronized(lock)
		{
			return lastDataTimecode;
		}
	}
	
}
