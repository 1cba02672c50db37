/*
 * Stand-in for the modified MINA 1.x ProtocolEncoderOutput, which no registry serves: where an
 * encoder puts the buffers a message becomes.
 */
package org.apache.mina.filter.codec;

import org.apache.mina.common.ByteBuffer;

/**
 * No mergeAll() or flush(), unlike MINA.
 */
public interface ProtocolEncoderOutput
{
	/**
	 * Adds a buffer (ready to read: flipped) to the bytes of the message being encoded.
	 */
	public void write(ByteBuffer buf);
}
