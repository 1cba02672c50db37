/*
 * Default mapping from stream names to files. The query is ignored, reading and writing map to the
 * same file, and paths are resolved under the application instance's stream storage path.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFile(stream, stream.getName(), stream.getExt());
	}

	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query)
	{
		return streamToFile(stream, name, ext);
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFile(stream, stream.getName(), stream.getExt());
	}

	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query)
	{
		return streamToFile(stream, name, ext);
	}

	protected File streamToFile(IMediaStream stream, String name, String ext)
	{
		String storageDir = null;
		IApplicationInstance appInstance = stream.getStreams() == null ? null : stream.getStreams().getAppInstance();
		if (appInstance != null)
			storageDir = appInstance.getStreamStoragePath();

		// A null name becomes an empty file name.
		String fileName = name == null ? "" : name;
		// The extension is added only when the name does not already end with it, compared
		// case-insensitively. For example, name clip with ext mp4 gives clip.mp4, while Clip.MP4
		// with ext mp4 stays Clip.MP4.
		if (ext != null && ext.length() > 0 && !fileName.toLowerCase().endsWith("." + ext.toLowerCase()))
			fileName = fileName + "." + ext;

		// With no map, no application instance or no storage path, the file is relative to the
		// process's working directory.
		if (storageDir == null)
			return new File(fileName);
		return new File(storageDir, fileName);
	}
}
