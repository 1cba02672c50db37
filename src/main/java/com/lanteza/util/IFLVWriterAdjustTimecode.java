/*
 * adjustDataTimecode receives the packet body, its size in bytes and a timecode, and returns the
 * buffer to write.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

// lets a writer of FLV data packets change the timecodes that a data packet carries in its body
public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, int size, long timecode);
}
