/*
 * Stand-in for the modified MINA 1.x ProtocolEncoder, which no registry serves: turns messages
 * into bytes for one session.
 */
package org.apache.mina.filter.codec;

import org.apache.mina.common.IoSession;

/**
 * Has no dispose(IoSession), unlike MINA.
 */
public interface ProtocolEncoder
{
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception;
}
