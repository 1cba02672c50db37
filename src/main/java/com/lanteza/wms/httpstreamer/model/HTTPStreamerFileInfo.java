/*
 * Holds a media file's name, size and length, and derives the file's extension from the name once,
 * at construction; the extension stays null when none can be found.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0.0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;

		if (fileName != null)
		{
			int pos = fileName.lastIndexOf('.');
			int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
			// Only a dot after the last slash or backslash counts. "videos/clip.mp4" gives "mp4",
			// "mp4:clip" gives "mp4" from the prefix, and "dir.v/name" gives no extension.
			if (pos > slash)
				fileExt = fileName.substring(pos + 1);
			else
			{
				// "mp4:name" style names carry the extension as a prefix
				pos = fileName.indexOf(':');
				if (pos > 0)
					fileExt = fileName.substring(0, pos);
			}
		}
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
