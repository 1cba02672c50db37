/*
 * Points at one chunk as a byte array plus start and length; AMFObj always gives offset 0 on its
 * own copy.
 */
package com.lanteza.wms.amf;

// one chunk of an RTMP message body
public class AMFObjChunk
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public AMFObjChunk(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
