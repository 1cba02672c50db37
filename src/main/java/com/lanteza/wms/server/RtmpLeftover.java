/*
 * A mutable holder of a byte range: a buffer, an offset and a length.
 */
package com.lanteza.wms.server;

/*
 * Bytes of a request that were received but not yet handled
 */
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
