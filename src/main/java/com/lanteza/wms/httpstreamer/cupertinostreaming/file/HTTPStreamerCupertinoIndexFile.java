/*
 * Indexes one stored file for Cupertino VOD delivery and fills its chunks on request. init names a
 * disconnected stream after the file and reads the encryption settings, open picks a media reader
 * by file extension, and indexFile lets that reader build the item list before it gives every item
 * its encryption info. fillChunk then has the reader write each chunk, using one of two ID3
 * header/footer sets, and encrypts the chunk when its item carries encryption info, with listener
 * notifications around the whole step. The calls are meant to run in the order init, open,
 * indexFile and then fillChunk, and close releases the reader.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase {
	
	/**
	 * Stays null until open finds a reader that implements IMediaReaderCupertino, so each use is
	 * guarded by a null check.
	 */
	private IMediaReaderCupertino mediaReader = null;
	private String encUrlPrefix = null;
	private String encKeyPrefix = null;
	/**
	 * Header and footer frames for normal chunks, with audio-only counterparts below; fillChunk
	 * and getID3Bitrate choose a pair through isDownLevelsInPacket.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();

	/**
	 * When true, the mod's key callback supplies the file-level and per-chunk keys, and the
	 * URL-prefix and property paths in indexFile are skipped.
	 */
	private boolean encryptionEnabled = false;
	
    private String sessionName = null;

    @Override
    public void fillChunk(IHTTPStreamerCupertinoIndexItem ndxItem,LiveStreamPacketizerCupertinoChunk chunk,boolean isDownLevelsInPacket)
    {
    	((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, ndxItem, chunk, isDownLevelsInPacket);

    	ID3Frames id3FramesHeader = (isDownLevelsInPacket?id3FramesHeaderAudio:this.id3FramesHeader);
    	ID3Frames id3FramesFooter = (isDownLevelsInPacket?id3FramesFooterAudio:this.id3FramesFooter);
    	
        // Without a reader the chunk is not filled here, but the encryption step and the end
        // notification still run.
        if(mediaReader != null)
        	mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext, this, ndxItem, chunk,isDownLevelsInPacket, id3FramesHeader, id3FramesFooter);
        
        CupertinoEncInfo encInfo = ndxItem.getEncInfo();
        
        if (encInfo != null)
        {
        	// Mode 3 is the fill-time call, against 1 for the file level and 2 per chunk in
        	// indexFile; the callback can change encInfo before it is applied.
        	if(encryptionEnabled)
        		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, chunk.getChunkIndex(), 3);
	        // Encryption depends only on the item having encryption info, which indexFile set, not
	        // on encryptionEnabled.
	        LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encInfo);
        }

    	((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, ndxItem, chunk, isDownLevelsInPacket);
    }
    
	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerContext,IHTTPStreamerSession httpStreamerSession,String sessionName,String streamPath,String streamName,long startTimecode,long stopTimecode)
    {
		super.init(httpStreamerContext,httpStreamerSession,sessionName,streamPath,streamName, startTimecode, stopTimecode);
		
        MediaStreamMap streams = appInstance.getStreams();
		// A disconnected stream gives the readers created in open a stream object that is bound to
		// the application's stream map and named for this file.
		stream = new MediaStreamDisconnected();
		stream.init(streams,0,new WMSProperties());
		stream.setName(streamName, null, streamPath, null, 0.0, -1.0, 1);
		this.sessionName = sessionName;
		
        WMSProperties props = httpStreamerContext.getProperties();
        WMSProperties appProps = appInstance.getProperties();
    	// Each setting is read from the context properties and then from the application
    	// properties, with the earlier value as the default. An application value therefore
    	// overrides a context value, and when neither is set the field keeps null or false.
    	encUrlPrefix = props.getPropertyStr(FileChunk.copyValueOf(58 - 27, ""),encUrlPrefix);
    	encUrlPrefix = appProps.getPropertyStr(Base64.valueOf("", 63 * 47),encUrlPrefix);

    	encKeyPrefix = props.getPropertyStr(Base64.valueOf("", 122 - 50),encKeyPrefix);
    	encKeyPrefix = appProps.getPropertyStr(Base64.valueOf("", 36 - -61),encKeyPrefix);

		encryptionEnabled = props.getPropertyBoolean(Base64.valueOf("", 26 - -16),encryptionEnabled);
		encryptionEnabled = appProps.getPropertyBoolean(Base64.valueOf("", 449 / 79),encryptionEnabled);
    }
	
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
        if(mediaReader != null)
        	mediaReader.indexFile(this);

    	// Used only to label the log lines below.
    	String ctxStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		
		if (encryptionEnabled)
		{
			// Set the encInfo from the mod.
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			// Chunk index -1 with mode 1 asks for file-level info; the result replaces
			// this.encInfo only when it reports itself valid.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, -1L, 1);
			if (encInfo.isValid())
			{
				this.encInfo = encInfo;
			}
		}
		else if (encUrlPrefix != null)
		{
	        // Build the key URL from the configured prefix and the key held by the streamer context
			byte[] pKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance,streamName);
			// Without a stored key, encInfo is left as it was.
			if (pKey != null)
			{
				if (httpStreamerSession != null)
				{
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpStreamerSession, pKey);
				}
				String encUrl = encUrlPrefix;
				if (!encUrl.endsWith(""))
					encUrl+="";
				// The key URL is the prefix, then the application name, the instance name, the
				// URL-encoded session name and a fixed suffix.
				encUrl+=appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(sessionName)+FileChunk.copyValueOf(53 * 21, "");
				// Holds the key as a hex string, the raw key bytes and the URL; the entry is
				// flagged internal.
				encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(pKey),pKey,encUrl);
				encInfo.setInternal(true);
			}
		}
		else
		{
			// Try and get from the properties
			encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		}
		
		if (encInfo != null)
		{
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 11 * 29)+ctxStr+FileChunk.copyValueOf(46 + 14, "")+encInfo.getEncKey().substring(28));
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 53 + 29)+ctxStr+FileChunk.copyValueOf(-40 - -23, "")+encInfo.getEncUrl());
		}
		
		// Per-chunk encryption info, if that is enabled
		CupertinoEncInfo lastGoodEncInfo = encInfo;
        Iterator<IHTTPStreamerCupertinoIndexItem> it = items.iterator();
        long chunkIndex = 0;
        while(it.hasNext())
        {
        	IHTTPStreamerCupertinoIndexItem ndxItem = it.next();
        	if (encryptionEnabled)
        	{
        		CupertinoEncInfo encInfoChunk;	// Start with the file-level encryption info
        		// A clone keeps the callback's changes from altering the file-level info.
        		if (this.encInfo == null)
        			encInfoChunk = new CupertinoEncInfo();
        		else
        			encInfoChunk = this.encInfo.clone();
        		// Counted only when encryption is enabled and incremented before the call, so the
        		// first item is chunk 1.
        		chunkIndex++;
        		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfoChunk, chunkIndex, 2);
        		if (encInfoChunk.isValid())
        		{
        			// If the returned info is valid and different than the current one use it,
        			// otherwise keep lastGoodEncInfo
    				if (!encInfoChunk.equals(lastGoodEncInfo))
    					lastGoodEncInfo = encInfoChunk;
        		}
        	}
    		ndxItem.setEncInfo(lastGoodEncInfo);
        }
	}
	
	@Override
	public void close()
	{
		// Exceptions from the reader's close are logged and not rethrown.
		super.close();
		
		try
		{
			if(mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.copyValueOf(188 / 37, "")+e.toString());
		}
	}

	@Override
	public void open()
	{
		super.open();
		
		// A reader left from an earlier open is closed before a new one is looked up.
		if(mediaReader != null)
			close();
		mediaReader = null;
		
		try
		{
			// The same extension string is used to find the reader in the host's reader list and
			// to initialise it.
			String ext = streamExt+Base64.valueOf("", 37 - 28);
			IMediaReader newMediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(),stream.getStreams().getVHost().getMediaReaders(),ext);
			if(newMediaReader != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String streamStoragePath = appInstance.getStreamStoragePath();
				newMediaReader.init(appInstance,stream,ext,streamStoragePath,streamName);
				newMediaReader.open(streamStoragePath,streamName);
				// A reader without the Cupertino interface is closed and an error is logged, so
				// mediaReader stays null.
				if(newMediaReader instanceof IMediaReaderCupertino)
					mediaReader = (IMediaReaderCupertino)newMediaReader;
				else
				{
					newMediaReader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.valueOf("", 1248 / 186)+streamExt+""+streamName);
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while creating or opening the reader is logged only, and mediaReader
			// stays null.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.copyValueOf(248 / 64, "")+e.toString());
		}
	}
	
	@Override
	public int getID3Bitrate(boolean isDownLevelsInPacket)
	{
		int bps = 0;

    	ID3Frames id3FramesHeader = (isDownLevelsInPacket?id3FramesHeaderAudio:this.id3FramesHeader);
    	ID3Frames id3FramesFooter = (isDownLevelsInPacket?id3FramesFooterAudio:this.id3FramesFooter);

    	// Converts the ID3 bytes per chunk to bits per second, taking chunkDurationTarget as
    	// milliseconds. For example, a 100-byte header, an empty footer and a target of 10000 give
    	// 100*8*1000/10000 = 80. A zero or negative target gives 0.
    	if(chunkDurationTarget > 0)
			bps = (int)(bps + ((id3FramesHeader.getSize() * 8L * 1000L)/(long)chunkDurationTarget));
		if(chunkDurationTarget > 0)
			bps = (int)(bps + ((id3FramesFooter.getSize() * 8L * 1000L)/(long)chunkDurationTarget));
		return bps;
	}
	
	/**
	 * Null until open succeeds, and again after close.
	 */
	public IMediaReaderCupertino getMediaReader()
	{
		return mediaReader;
	}
	
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return id3FramesHeader;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio() {
		return id3FramesHeaderAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio() {
		return id3FramesFooterAudio;
	}


}
