/*
 * Stand-in for the modified MINA 1.x MessageDecoder, which no registry serves: one of the
 * decoders a demuxing codec chooses from.
 */
package org.apache.mina.filter.codec.demux;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public interface MessageDecoder
{
	/**
	 * Whether in holds (the start of) a message this decoder takes. The buffer's position and
	 * limit are set back afterwards.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in);

	/**
	 * Decodes a message from in, moving its position past the bytes used.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception;

	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception;
}
