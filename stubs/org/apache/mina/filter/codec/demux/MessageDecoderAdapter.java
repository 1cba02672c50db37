/*
 * Stand-in for the modified MINA 1.x MessageDecoderAdapter, which no registry serves: a
 * MessageDecoder with nothing to do at the end of a session.
 */
package org.apache.mina.filter.codec.demux;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public abstract class MessageDecoderAdapter implements MessageDecoder
{
	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception
	{
	}
}
