/*
 * Stand-in for the modified MINA 1.x MessageEncoder, which no registry serves: encodes the
 * message classes it names for a demuxing codec.
 */
package org.apache.mina.filter.codec.demux;

import java.util.Set;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public interface MessageEncoder
{
	/**
	 * The message classes (Class objects) this encoder takes.
	 */
	@SuppressWarnings("rawtypes")
	public Set getMessageTypes();

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception;
}
