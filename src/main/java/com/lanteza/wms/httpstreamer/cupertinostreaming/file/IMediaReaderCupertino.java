/*
 * Extends the general media reader with the two steps an index relies on: indexFile fills the
 * given index from the file, and fillChunk writes one index item's media into a chunk, wrapping it
 * in the supplied ID3 header and footer frames.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderCupertino extends IMediaReader
{
	/**
	 * A fixed suffix string for this reader kind, shared as a constant by all implementations.
	 */
	public static final String MEDIAREADER_POSTFIX = "cupertino";

	public void indexFile(IHTTPStreamerCupertinoIndex ix);
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer ctx, IHTTPStreamerCupertinoIndex ix, IHTTPStreamerCupertinoIndexItem ixItem, LiveStreamPacketizerCupertinoChunk chunk, boolean mediaTypeOverride, ID3Frames id3Header, ID3Frames id3Footer);
}
