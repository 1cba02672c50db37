/*
 * Stand-in for the modified MINA 1.x ProtocolDecoder, which no registry serves: turns the bytes
 * one session reads into messages, keeping what is not complete yet.
 */
package org.apache.mina.filter.codec;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Has no dispose(IoSession), unlike MINA.
 */
public interface ProtocolDecoder
{
	public void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception;

	/**
	 * Called when the session closes, for what is left.
	 */
	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception;
}
