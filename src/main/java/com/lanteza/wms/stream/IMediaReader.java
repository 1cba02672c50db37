/*
 * Contract for readers of a media source. MediaReaderFactory calls setMediaReaderItem and then
 * setProperties right after construction. The remaining methods cover opening and closing the
 * source, describing it (duration, length, path, extension, metadata), positioning within it, and
 * writing its packets for playback.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void setProperties(WMSProperties props);
	public void setMediaReaderItem(MediaReaderItem item);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String parameters, String basePath, String mediaName);
	public void open(String streamType, String parameters);
	public void close();
	public boolean isOpen();
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
	@SuppressWarnings("rawtypes")
	public List getMetadata();
	public void rewind();
	/**
	 * Position is handled two ways: seek by client timecode, which returns a result object, or
	 * saving and restoring an IMediaReaderStreamPosition.
	 */
	public PlaylistSeekResult seek(long clientTimecode, int sendFLVBegin);
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);
	public void startPlayback();
	/**
	 * The write methods share the cursor, write control, results and chunkNumbers arguments, and
	 * each returns an int. Because chunkNumbers is an array, an implementation can update its
	 * entries for the caller to see.
	 */
	public int sendZeroLengthPacket(int sendClient, int seekType, boolean absoluteTCPacket, IMediaStream stream, OutputStream httpChunkWriter, AMFObj videoAMFObjCurrent, PlaylistCursor cursor,
			PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] chunkNumbers, boolean zeroTC);
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream httpChunkWriter, AMFObj audioAMFObjLast, AMFObj videoAMFObjCurrent, AMFObj amfObjIndex, PlaylistCursor cursor,
			PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] chunkNumbers, FastPlaySettings fastPlaySettings, boolean zeroTC);
	public int writePackets(IMediaStream stream, OutputStream httpChunkWriter, AMFObj lastAudioAMFObj, AMFObj videoAMFObjCurrent, AMFObj videoAMFObjLast, PlaylistCursor cursor,
			PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] chunkNumbers, FastPlaySettings fastPlaySettings, boolean zeroTC);
	/**
	 * Variant without a stream, output or AMF object arguments; it takes the packets as a ready
	 * list.
	 */
	public int writePackets(List<AMFPacket> amfPackets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] chunkNumbers, FastPlaySettings fastPlaySettings);
}
