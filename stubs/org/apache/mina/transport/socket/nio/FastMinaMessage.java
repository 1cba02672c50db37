/*
 * Stand-in for the modified MINA 1.x FastMinaMessage, which no registry serves: the buffers an
 * encoder wants written one after another in place of the buffer it hangs on (see
 * ByteBuffer.setExtra), so that they need not be copied into one.
 */
package org.apache.mina.transport.socket.nio;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class FastMinaMessage
{
	private final List<ByteBuffer> buffers;

	/**
	 * @param buffers the buffers (org.apache.mina.common.ByteBuffer, ready to read) in order
	 * @param length their bytes in all (not needed here)
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public FastMinaMessage(List buffers, int length)
	{
		this.buffers = new ArrayList<ByteBuffer>(buffers);
	}

	public List<ByteBuffer> getBuffers()
	{
		return buffers;
	}
}
