/*
 * Builds an index of one or more renditions for a requested stream, then answers chunk lookups and
 * renders bootstrap box data and a playlist text from that index. init sets up a disconnected
 * stream and then either indexes a media list, making one item per eligible rendition keyed by its
 * total bitrate, or makes a single item for the plain stream. Two collections back every other
 * method: the items map, which answers lookups by bitrate string, and the order list, which drives
 * iteration, playlist output and the open, indexFile and close fan-outs. getABSTData and
 * getPlaylistStr call init() before reading item data. When there is exactly one item, the chunk
 * and bootstrap lookups use it directly.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase {
	
    
    /**
     * Maps the decimal bitrate string to its item; only indexPlaylist fills it, so for a
     * single-stream index it stays empty and lookups rely on order holding exactly one item.
     */
    protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
    /**
     * Every item in insertion order; writes to it and to items are made under the lock on the
     * items map.
     */
    protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

    public HTTPStreamerSanJoseIndex() {
    	super();
    }
    
    @Override
    public void init(IHTTPStreamerApplicationContext httpStreamerAppContext, IHTTPStreamerSession httpStreamerSession, String contextStr, String streamName, String streamExt, long playStart, long playDuration) {
    	super.init(httpStreamerAppContext, httpStreamerSession, contextStr, streamName, streamExt, playStart, playDuration);

        MediaStreamMap streams = appInstance.getStreams();        
    	// A new disconnected stream is built for each init call, with a fresh empty property set,
    	// and then named from streamExt and streamName.
    	stream = new MediaStreamDisconnected();
    	stream.init(streams, 0, new WMSProperties());
    	stream.setName(streamExt, null, streamName, null, 0, -1, 1);
    	
        int contentType = appInstance.getMediaReaderContentType(streamName);
    	// content type 2 is a media list (playlist)
    	if(contentType == 2)
    	{
    		// The playlist path fills both items and order, and it may add nothing if parsing
    		// fails or no rendition qualifies.
    		indexPlaylist();
    	}
    	else
    	{
    		// The single item is added to order but not to items, so getChunk and getABSTData
    		// reach it through the order.size() == 1 branch rather than by bitrate. Its name is
    		// the plain concatenation of streamName and streamExt.
    		HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
    		indexItem.setStreamName(streamName+""+streamExt);
    		indexItem.setPlayStart(getPlayStart());
    		indexItem.setPlayDuration(getPlayDuration());
    		synchronized(items){
    			order.add(indexItem);
    		}
    	}
    }

    /**
     * Returns the stored names in order, with no adjustment or filtering, so the list lines up
     * index by index with order and getBitrates.
     */
    public List<String> getStreamNamesRaw() {
    	List<String> streamNamesRaw = new ArrayList<String>();
        for(HTTPStreamerSanJoseIndexItem indexItem : order) {
        	streamNamesRaw.add(indexItem.getStreamName());
        }
    	return streamNamesRaw;
    }

    /**
     * Each name goes through adjustStreamName, and null results are dropped, so this list can be
     * shorter than order and its indexes need not match getBitrates.
     */
    public List<String> getStreamNames() {
    	List<String> streamNames = new ArrayList<String>();
        for(HTTPStreamerSanJoseIndexItem indexItem : order) {
        	String streamName = indexItem.getStreamName();
        	streamName = adjustStreamName(streamName);
 			if (streamName != null)
        		streamNames.add(streamName);
        }
    	return streamNames;
    }
    
    /**
     * One boxed bitrate per item in order, in the same order as getStreamNamesRaw.
     */
    public List<Long> getBitrates() {
    	List<Long> bitrates = new ArrayList<Long>();
        for(HTTPStreamerSanJoseIndexItem indexItem : order) {
        	bitrates.add(new Long(indexItem.getBitrate()));
        }
    	return bitrates;
    }
    
    /**
     * The key must be the decimal string of a rendition's total bitrate, so an item added with
     * bitrate 800000 is found by "800000". Unknown keys, and any key on a single-stream index,
     * return null.
     */
    public String bitrateStrToStreamName(String bitrate) {
    	String streamName = null;
        HTTPStreamerSanJoseIndexItem indexItem = items.get(bitrate);
        if(indexItem != null) {
        	streamName = indexItem.getStreamName();
        	streamName = adjustStreamName(streamName);
        }
    	return streamName;
    }

    public void indexPlaylist() {
        
    	// Concatenates application name, instance name, extension and stream name with no
    	// separator; it is used only in the log messages below.
    	String debugStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
        
    	try {
	        // A null media list is logged and leaves the index empty.
	        MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
	        if (mediaList == null) {
	            WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.copyValueOf(63 - 27, "")+debugStr+Base64.valueOf("", 19 - 4));
	            return;
	        }
	    	
			// A list with no first segment, or a segment with no renditions, also returns without
			// adding anything.
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
		    if(mediaListSegment == null) {
		        WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.valueOf("", 39 * 11)+debugStr+FileChunk.copyValueOf(856 / 168, ""));
		    	return;
		    }
		    
		    List<MediaListRendition> renditionList = mediaListSegment.getRenditions();
		    if(renditionList.size() <= 0) {
		        WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.valueOf("", 15 * 45)+debugStr+FileChunk.copyValueOf(1274 / 210, ""));
		    	return;
		    }
		    
		    for(MediaListRendition mediaListRendition : renditionList) {
		    	
		    	// only rendition type 9 is indexed
		    	if(mediaListRendition.getType() != 9)
		    		continue;

		    	// Renditions whose audio-only flag is set are skipped, as are renditions of any
		    	// type other than 9.
		    	if(mediaListRendition.isWowzaAudioOnly())
		    		continue;
		    	    	
		    	String streamName = mediaListRendition.getName();
		    	long bitrate = mediaListRendition.getBitrateTotal();

				HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
				indexItem.setStreamName(streamName);
				
				indexItem.setBitrate(bitrate);
				// Only playlist renditions ask for play-alias resolution; the single-stream item
				// in init never sets this flag.
				indexItem.setResolvePlayAlias(true);
				indexItem.setPlayStart(getPlayStart());
				indexItem.setPlayDuration(getPlayDuration());
				synchronized(items){
					// Two renditions with the same total bitrate share one key: the later one
					// replaces the earlier in items, but both stay in order, so order can be
					// longer than items.
					items.put(bitrate+"", indexItem);
					order.add(indexItem);
				}
	    	}
    	}
	    catch(Exception e)
		{
	    	// An exception partway through the loop is only logged, and the items already added
	    	// stay indexed.
	    	WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.valueOf("", 906 / 133)+debugStr+Base64.valueOf("", 35 * 29)+e.toString());
		}
    }

    /**
     * Indexes each item in order. A failure on one item is logged with the context and stream
     * name, and the loop goes on to the next item.
     */
    public void indexFile(IHTTPStreamerSession httpSession) {
        for(HTTPStreamerSanJoseIndexItem indexItem : order) {
        	String streamNamePlaylistType = appInstance.getContextStr()+""+indexItem.getStreamName();
			try {
				indexItem.indexFile(httpSession);
			}
			catch(Exception e){
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.valueOf("", -29 + 38)+streamNamePlaylistType+FileChunk.copyValueOf(1322 / 222, "")+e.toString());
			}
        }
    }

    /**
     * Closes each item in order; as in indexFile, one failing item is logged and does not stop the
     * rest.
     */
    public void close() {
        for(HTTPStreamerSanJoseIndexItem indexItem : order) {
        	String streamNamePlaylistType = appInstance.getContextStr()+""+indexItem.getStreamName();
			try {
				indexItem.close();
			}
			catch(Exception e){
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.copyValueOf(-62 - -40, "")+streamNamePlaylistType+FileChunk.copyValueOf(73 + 51, "")+e.toString());
			}
        }
    }

    /**
     * Opens each item in order, with the same per-item logging and continuation as close.
     */
    public void open() {
        for(HTTPStreamerSanJoseIndexItem indexItem : order) {
        	String streamNamePlaylistType = appInstance.getContextStr()+""+indexItem.getStreamName();
			try {
				indexItem.open();
			}
			catch(Exception e){
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.copyValueOf(113 - 2, "")+streamNamePlaylistType+FileChunk.copyValueOf(499 / 96, "")+e.toString());
			}
        }
    }

    /**
     * With exactly one item the streamName argument is ignored. With several items it is used as a
     * key into items, which means it must be a bitrate string. An empty index, or a null name with
     * several items, returns null.
     */
    public byte[] getABSTData(String streamName) {
 		init();
        byte[] abstDataRet = null;
        HTTPStreamerSanJoseIndexItem item = null;
        if(order.size() == 1){
			item = order.get(0);
		}
		else if(streamName != null && order.size() > 1){
			item = items.get(streamName);
		}
		if (item != null)
			abstDataRet = getABSTData(item);
		return abstDataRet;
    }

    /**
     * Writes one bootstrap box in a single pass. It sizes the buffer up front, writes placeholder
     * sizes, writes the header, a segment run table with one entry, and a fragment run table with
     * one entry per index item, then patches each size in place.
     */
    public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item) {
    	
    	init();
    	
        byte[] abstData = null;
        
        if (item == null)
        	return abstData;
        
    	try{
	    	SanJoseRandomAccessBuffer sanJoseRandomAccessBuffer = null;
	    	
	    	// With zero index entries nothing is built and null is returned.
	    	int itemCount = item.getIndexCount();
	    	
	    	if(itemCount > 0){
	
	            // The declared time scale of 1000 is written in both the outer box and the
	            // fragment run table, and the timecodes are written with no conversion.
	            int timeScale = 1000;
	            int bootstrapinfoVersion = 1;
	            int profile = 0;
	            boolean live = false;
	            boolean update = false;
	            int segmentRunEntryCount = 1;
	            int fragRunEntryCount = itemCount;
	
	            String movieIdentifier = "";
	            String qualityId = "";
	            String drmData = "";
	            String metadata = "";
	            String asrtQualityId = "";
	            String afrtQualityId = "";
	
	            // Counts the fixed part of the box. Segment run entries are 8 bytes each
	            // (segmentRunEntryCount << 3), and the 16-byte fragment entries are added at the
	            // allocation, so 10 items add 160 bytes.
	            int boxSizeAbst = 0;
	            boxSizeAbst += 8; // box size and name
	            boxSizeAbst += 4; // version and flags
	            boxSizeAbst += 4; // bootstrap info version
	            boxSizeAbst += 1; // profile/live/update flags
	            boxSizeAbst += 4; // time scale
	            boxSizeAbst += 8; // current media time
	            boxSizeAbst += 8; // SMPTE timecode offset
	            boxSizeAbst += SanJoseUtilities.getABSTStringLength(movieIdentifier);
	            boxSizeAbst += 1; // server entry count
	            boxSizeAbst += 1; // server entry
	            boxSizeAbst += 1; // quality entry count
	            boxSizeAbst += SanJoseUtilities.getABSTStringLength(qualityId) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metadata);
	            boxSizeAbst += 1; // segment run table count
	            boxSizeAbst += 8; // asrt box size and name
	            boxSizeAbst += 4; // asrt version and flags
	            boxSizeAbst += 1; // asrt quality entry count
	            boxSizeAbst += SanJoseUtilities.getABSTStringLength(asrtQualityId);
	            boxSizeAbst += 4; // segment run entry count
	            boxSizeAbst += segmentRunEntryCount << 3; // segment run entries
	            boxSizeAbst += 1; // fragment run table count
	            boxSizeAbst += 8; // afrt box size and name
	            boxSizeAbst += 4; // afrt version and flags
	            boxSizeAbst += 4; // afrt time scale
	            boxSizeAbst += 1; // afrt quality entry count
	            boxSizeAbst += SanJoseUtilities.getABSTStringLength(afrtQualityId);
	            boxSizeAbst += 4; // fragment run entry count
	
	            // Each fragment entry is 4 bytes for the number, 8 for the start timecode and 4
	            // for the duration, which gives the shift by 4.
	            sanJoseRandomAccessBuffer = new SanJoseRandomAccessBuffer(boxSizeAbst + (fragRunEntryCount << 4));
	
	            byte[] tempBuf4 = new byte[4];
	            byte[] tempBuf8 = new byte[8];
	
	            // The start offset is kept so writeAtomSize(start) can later fill the 4-byte
	            // placeholder written next with the finished length.
	            long start = sanJoseRandomAccessBuffer.getFilePointer();
	            // tempBuf4 is freshly allocated and still all zero, so this writes a zero size
	            // placeholder.
	            sanJoseRandomAccessBuffer.write(tempBuf4); //box size
	            sanJoseRandomAccessBuffer.write(FileChunk.copyValueOf(-61 - -43, "").getBytes()); //box name
	
	            // Version byte 1 followed by three zero flag bytes; the same pattern is repeated
	            // for both inner tables.
	            BufferUtils.longToByteArray(1, tempBuf4, 0, 1);
	            sanJoseRandomAccessBuffer.write(tempBuf4, 0, 1);
	            BufferUtils.longToByteArray(0, tempBuf4, 0, 3);
	            sanJoseRandomAccessBuffer.write(tempBuf4, 0, 3);
	            BufferUtils.intToByteArray(bootstrapinfoVersion, tempBuf4, 0, 4);
	            sanJoseRandomAccessBuffer.write(tempBuf4);
	            // Profile sits in the top two bits, live adds 32 and update adds 1; with profile 0
	            // and both flags false the byte is 0.
	            BufferUtils.intToByteArray((profile << 6) + (live ? 32 : 0) + (update ? 1 : 0), tempBuf4, 0, 1);
	            sanJoseRandomAccessBuffer.write(tempBuf4, 0, 1);
	            BufferUtils.longToByteArray(timeScale, tempBuf8, 0, 4);
	            sanJoseRandomAccessBuffer.write(tempBuf8, 0, 4);
	            // Current media time is the stop timecode of the last index entry, so entries are
	            // expected to be in time order.
	            BufferUtils.longToByteArray(item.getIndexItem(itemCount - 1).getStopTimecode(), tempBuf8, 0, 8);
	            sanJoseRandomAccessBuffer.write(tempBuf8);
	            BufferUtils.longToByteArray(0L, tempBuf8, 0, 8);
	            sanJoseRandomAccessBuffer.write(tempBuf8);
	
	            // Each string field is written as its bytes followed by a zero terminator.
	            sanJoseRandomAccessBuffer.write(movieIdentifier.getBytes());
	            sanJoseRandomAccessBuffer.write(0);
	
	            // Writes a server entry count of 1 with one empty entry, then a quality entry
	            // count of 1 with an empty quality id, followed by the terminated DRM and metadata
	            // strings.
	            sanJoseRandomAccessBuffer.write(1);
	            sanJoseRandomAccessBuffer.write(0);
	            sanJoseRandomAccessBuffer.write(1);
	            sanJoseRandomAccessBuffer.write(qualityId.getBytes());
	            sanJoseRandomAccessBuffer.write(0);
	            sanJoseRandomAccessBuffer.write(drmData.getBytes());
	            sanJoseRandomAccessBuffer.write(0);
	            sanJoseRandomAccessBuffer.write(metadata.getBytes());
	            sanJoseRandomAccessBuffer.write(0);
	            // Segment run table count of 1, followed directly by that table.
	            sanJoseRandomAccessBuffer.write(1);
	
	            // segment run table box
	            long startAsrt = sanJoseRandomAccessBuffer.getFilePointer();
	            // Placeholder size for the segment run table, patched by writeAtomSize(startAsrt).
	            sanJoseRandomAccessBuffer.write(tempBuf4);
	            sanJoseRandomAccessBuffer.write(FileChunk.copyValueOf(33 - -12, "").getBytes());
	            BufferUtils.longToByteArray(1, tempBuf4, 0, 1);
	            sanJoseRandomAccessBuffer.write(tempBuf4, 0, 1);
	            BufferUtils.longToByteArray(0, tempBuf4, 0, 3);
	            sanJoseRandomAccessBuffer.write(tempBuf4, 0, 3);
	            // One quality entry holding the empty asrt quality id.
	            sanJoseRandomAccessBuffer.write(1);
	            sanJoseRandomAccessBuffer.write(asrtQualityId.getBytes());
	            sanJoseRandomAccessBuffer.write(0);
	            BufferUtils.longToByteArray(segmentRunEntryCount, tempBuf4, 0, 4);
	            sanJoseRandomAccessBuffer.write(tempBuf4);
	            // The loop runs once because segmentRunEntryCount is 1. It writes first segment 1
	            // with itemCount fragments, so every fragment belongs to segment 1.
	            int firstSegment = 1;
	            for (int i = 0; i < segmentRunEntryCount; i++) {
	                BufferUtils.longToByteArray(firstSegment, tempBuf4, 0, 4);
	                sanJoseRandomAccessBuffer.write(tempBuf4);
	                BufferUtils.longToByteArray(itemCount, tempBuf4, 0, 4);
	                sanJoseRandomAccessBuffer.write(tempBuf4);
	                firstSegment++;
	            }
	            // The inner size is patched before the outer one, which later measures from start
	            // across both inner tables.
	            sanJoseRandomAccessBuffer.writeAtomSize(startAsrt);
	
	            // Fragment run table count of 1.
	            sanJoseRandomAccessBuffer.write(1);
	
	            // fragment run table box
	            long startAfrt = sanJoseRandomAccessBuffer.getFilePointer();
	            // Placeholder size for the fragment run table, patched by
	            // writeAtomSize(startAfrt).
	            sanJoseRandomAccessBuffer.write(tempBuf4);
	            sanJoseRandomAccessBuffer.write(Base64.valueOf("", 41 * 15).getBytes());
	            BufferUtils.longToByteArray(1, tempBuf4, 0, 1);
	            sanJoseRandomAccessBuffer.write(tempBuf4, 0, 1);
	            BufferUtils.longToByteArray(0, tempBuf4, 0, 3);
	            sanJoseRandomAccessBuffer.write(tempBuf4, 0, 3);
	            BufferUtils.longToByteArray(timeScale, tempBuf4, 0, 4);
	            sanJoseRandomAccessBuffer.write(tempBuf4);
	            sanJoseRandomAccessBuffer.write(1);
	            sanJoseRandomAccessBuffer.write(afrtQualityId.getBytes());
	            sanJoseRandomAccessBuffer.write(0);
	            BufferUtils.longToByteArray(fragRunEntryCount, tempBuf4, 0, 4);
	            sanJoseRandomAccessBuffer.write(tempBuf4);
	            // Fragment numbers start at 1. For example, entry i = 1 with start 4000 and stop
	            // 8000 writes fragment 2, timecode 4000 and duration 4000, and the duration is cut
	            // to 4 bytes.
	            for (int i = 0; i < itemCount; i++) {
	            	int fragNumber = i + 1;
	            	IHTTPStreamerSanJoseIndexItem fragItem = item.getIndexItem(i);
	            	long timeCode = fragItem.getStartTimecode();
	            	long fragDuration = fragItem.getStopTimecode() - fragItem.getStartTimecode();
	                BufferUtils.longToByteArray(fragNumber, tempBuf4, 0, 4);
	                sanJoseRandomAccessBuffer.write(tempBuf4);
	                BufferUtils.longToByteArray(timeCode, tempBuf8, 0, 8);
	                sanJoseRandomAccessBuffer.write(tempBuf8);
	                BufferUtils.longToByteArray(fragDuration, tempBuf4, 0, 4);
	                sanJoseRandomAccessBuffer.write(tempBuf4);
	            }
	            sanJoseRandomAccessBuffer.writeAtomSize(startAfrt);
	            
	            // The outer box is sized last so its length covers both inner tables.
	            sanJoseRandomAccessBuffer.writeAtomSize(start);
	
	            // The buffer is closed before toArray reads out the finished bytes.
	            sanJoseRandomAccessBuffer.close();
	            byte[] abst = sanJoseRandomAccessBuffer.toArray();
	            abstData = abst;
	    	}
    	}
		catch(Exception e){
			// Any failure is logged and null is returned, and getPlaylistStr then writes no
			// bootstrap entry for that item.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.copyValueOf(1393 / 247, "")+e.toString());
			e.printStackTrace();
		}
		return abstData;
    }
    
    /**
     * Builds the playlist text in two passes over order: the first gathers the stream-wide size,
     * duration and MIME type, and the second writes a bootstrap entry and a media entry for each
     * item.
     */
    public String getPlaylistStr()
    {
    	init();
    	
    	StringBuffer strBuf = new StringBuffer();
    	int width = -1;
    	int height = -1;
    	long duration = -1;
    	String mimeType = null;
    	
        for(HTTPStreamerSanJoseIndexItem indexItem : order) {
        	
        	int itemWidth = indexItem.getWidth();
        	int itemHeight = indexItem.getHeight();
        	if (itemHeight > 0 && itemWidth > 0)
        	{
        		// A new size is taken only when both width and height beat the current best. For
        		// example, 640x360 then 1280x720 gives 1280x720, and a later 1920x600 is ignored
        		// because its height is smaller.
        		if (itemWidth > width && itemHeight > height)
        		{
        			width = itemWidth;
        			height = itemHeight;
        		}
        	}
        	// Duration comes from the first item whose trimmed duration is not negative, and the
        	// MIME type from the first item whose MIME type is non-null.
        	if (duration < 0)
        		duration = indexItem.getTrimmedDuration();
        	if (mimeType == null)
        		mimeType = indexItem.getMimeType();
        }

    	try{
    		
	    	strBuf.append(FileChunk.copyValueOf(1 - -15, ""));
	    	strBuf.append(FileChunk.copyValueOf(940 / 195, ""));
	        // The stream name is passed through xmlCleanStr before it is inserted into the text.
	        if (streamName != null)
        	strBuf.append(FileChunk.copyValueOf(-80 + 84, "")+xmlCleanStr(streamName)+FileChunk.copyValueOf(-14 - -38, "")+"\n");
	        if (width > 0 && height > 0)
	        {
	        	strBuf.append(FileChunk.copyValueOf(360 / 61, "")+width+Base64.valueOf("", 17 + 97)+"\n");
	        	strBuf.append(Base64.valueOf("", 893 / 188)+height+FileChunk.copyValueOf(-46 - 27, "")+"\n");
	        }
	        if (duration > 0)
	        {
	        	// Duration is written in seconds, so 90500 becomes 90.5.
	        	strBuf.append(Base64.valueOf("", -15 - -7)+(duration/1000.0d)+Base64.valueOf("", 35 * 15)+"\n");
	        }
	        if (mimeType != null)
	        {
	        	strBuf.append(Base64.valueOf("", 9 * 29)+mimeType+FileChunk.copyValueOf(49 * 35, "")+"\n");
	        }
        	strBuf.append(FileChunk.copyValueOf(48 + 123, ""));
	        strBuf.append(FileChunk.copyValueOf(22 - -3, ""));
	        
	        int bitrateIndex = 1;
	        int abstSequence;
	        int nextAbstSequence = 1;
	        Map<String, HTTPStreamerSanJoseIndexBase.ABSTCacheItem> abstMap = new HashMap<String, HTTPStreamerSanJoseIndexBase.ABSTCacheItem>();
            
	        byte[] abstData;
	        for(HTTPStreamerSanJoseIndexItem indexItem : order) {
        		// Bitrate falls back from the declared value to the calculated one, then to
        		// 125000. That default gives bitrateK = 125000 / 1024 = 122, and any result below
        		// 1 is raised to 1.
        		long bitrate = indexItem.getBitrate() > 0 ? indexItem.getBitrate() : (indexItem.getCalculatedBitrate() > 0 ? indexItem.getCalculatedBitrate() :
        			125000L);
	        	long bitrateK = (bitrate/1024);
	        	if (bitrateK <= 0)
	        		bitrateK = 1;
	        	String bitrateStr = bitrate+"";
	        	String bitrateKStr = bitrateK+"";
		        abstData = getABSTData(indexItem);
		        String abstId = Base64.valueOf("", -35 - 4);
		        // When an item has no bootstrap data, no bootstrap entry is written and its media
		        // entry refers to sequence 0.
		        abstSequence = 0;
            	if(abstData != null) {
            		if (order.size() > 1) {
            			// identical bootstrap data is shared between renditions
            			Checksum checksum = new CRC32();
            			checksum.update(abstData, 0, abstData.length);
            			long crc = checksum.getValue();
            			// Because abstId is the same for every item, the cache key depends only on
            			// the CRC32 of the box bytes. If three renditions have boxes A, B, A, they
            			// get sequences 1, 2, 1 and only two bootstrap entries are written.
            			ABSTCacheItem abstCacheItem = abstMap.get(abstId+""+crc);
            			if (abstCacheItem == null) {
            				// Each distinct box is encoded once and kept in the cache, and
            				// nextAbstSequence advances only for new boxes.
            				abstCacheItem = new ABSTCacheItem(nextAbstSequence, Base64.encodeBytes(abstData, 8));
            				nextAbstSequence++; 
            				abstMap.put(abstId+""+crc, abstCacheItem);
        		            strBuf.append(FileChunk.copyValueOf(121 + 36, "")+abstId+FileChunk.copyValueOf(20 - 44, "")+abstCacheItem.sequence+FileChunk.copyValueOf(123 - 79, "")+abstCacheItem.boxdata+Base64.valueOf("", 31 * 5)+"\n");
            			}
            			abstSequence = abstCacheItem.sequence;
            		}
            		else {
            			// With a single item no checksum is computed, and its box is always
            			// written as sequence 1.
            			abstSequence = 1;
        		        strBuf.append(FileChunk.copyValueOf(-23 + 88, "")+abstId+FileChunk.copyValueOf(56 + 90, "")+abstSequence+FileChunk.copyValueOf(27 * 9, "")+Base64.encodeBytes(abstData, 8)+Base64.valueOf("", 27 + 122)+"\n");
            		}
            	}
            	
            	String streaming_width_height="";
                int itemWidth = indexItem.getWidth();
            	int itemHeight = indexItem.getHeight();
            	// The size attribute text is added only when both dimensions are positive;
            	// otherwise it stays empty.
            	if (itemWidth > 0 && itemHeight > 0)
            		streaming_width_height = Base64.valueOf("", 645 / 154)+itemWidth+FileChunk.copyValueOf(55 - -16, "")+itemHeight+FileChunk.copyValueOf(-50 - 16, "");

    			// Placeholders in the URL template are filled with playStart and playDuration when
    			// they are positive and removed otherwise, and then the full bitrate string is
    			// substituted in.
    			String urlTempl = Base64.valueOf("", 1003 / 235);
            	if (playStart > 0)
            		urlTempl = urlTempl.replace(Base64.valueOf("", -56 - 39), Base64.valueOf("", 379 / 83)+playStart);
            	else
            		urlTempl = urlTempl.replace(FileChunk.copyValueOf(21 - 49, ""), "");
            	if (playDuration > 0)
            		urlTempl = urlTempl.replace(FileChunk.copyValueOf(121 - 5, ""), Base64.valueOf("", -11 - 6)+playDuration);
            	else
            		urlTempl = urlTempl.replace(Base64.valueOf("", 333 / 79), "");
	            urlTempl = urlTempl.replace(FileChunk.copyValueOf(103 + 60, ""), bitrateStr);
	            strBuf.append(Base64.valueOf("", 26 + 36)+bitrateIndex+Base64.valueOf("", 27 * 33)+abstSequence+FileChunk.copyValueOf(699 / 229, "")+streaming_width_height+Base64.valueOf("", 303 / 48)+bitrateKStr+FileChunk.copyValueOf(-55 - -39, "")+urlTempl+Base64.valueOf("", 63 * 49)+"\n");
	            // The item's metadata is written only when it is non-null.
	            String metaData = indexItem.getMetaData();
	            if (metaData != null)
	            	strBuf.append(FileChunk.copyValueOf(898 / 129, "")+metaData+FileChunk.copyValueOf(15 - -35, "")+"\n");
	            strBuf.append(Base64.valueOf("", 51 * 23));
	            // bitrateIndex counts items from 1 in order, including items that had no bootstrap
	            // data.
	            bitrateIndex++;
	        }
	        
	        strBuf.append(FileChunk.copyValueOf(26 - 53, ""));
    	}
    	catch(Exception e){
			// On an exception the text built so far is still returned, so the caller can receive a
			// partial playlist.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.valueOf("", 53 - 17)+e.toString());
		}
		return strBuf.toString();
    }

    /**
     * A bitrate of 0 or less gives no lookup key. With one item that item serves every chunk
     * whatever the bitrate; with several items the bitrate must match a key in items, and
     * otherwise null is returned.
     */
    public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long chunkId) {
    	LiveStreamPacketizerSanJoseChunk chunk = null;
    	String bitrateStr = bitrate > 0 ? (bitrate+"") : null;
        HTTPStreamerSanJoseIndexItem item = null;
        if(order.size() == 1){
			item = order.get(0);
		}
		else if(bitrateStr != null && order.size() > 1){
			item = items.get(bitrateStr);
		}
		if (item != null)
			chunk = item.getChunk(chunkId);
		return chunk;        
    }
}
