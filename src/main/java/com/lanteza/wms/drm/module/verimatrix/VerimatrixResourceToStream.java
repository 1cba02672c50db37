/*
 * Result of a stream-name lookup: the resource plus the stream name, position count and index.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public long positionCount = -1;
	int index = -1;
	int offset = 0;
	int length = 0;
}
