/*
 * Listener told when a writer can add extra FLV metadata and when it finishes a file.
 */
package com.lanteza.wms.stream;

import java.io.File;
import java.util.Map;

public interface IMediaWriterActionNotify
{
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> extraMetadata);
	public void onWriteComplete(IMediaStream stream, File file);
}
