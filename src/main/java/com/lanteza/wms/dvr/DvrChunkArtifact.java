/*
 * Holds a DVR chunk artifact's container name, artifact name and size in public mutable fields,
 * and forms the artifact's path by joining container and artifact with the DVR file-system
 * separator.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrChunkArtifact
{
	public String container;
	public String artifact;
	public int size;
	
	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}
	
	public String getPath()
	{
		return container + IDvrFileSystem.separator + artifact;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.copyValueOf(55 * 13, ""), container, artifact, size);
	}
}
