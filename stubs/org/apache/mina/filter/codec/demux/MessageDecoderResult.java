/*
 * Stand-in for the modified MINA 1.x MessageDecoderResult, which no registry serves: what a
 * message decoder says of the bytes it was shown.
 */
package org.apache.mina.filter.codec.demux;

public final class MessageDecoderResult
{
	/** The bytes are (or start) a message this decoder takes / decoding finished a message. */
	public static final MessageDecoderResult OK = new MessageDecoderResult();
	/** More bytes are needed to tell or to finish. */
	public static final MessageDecoderResult NEED_DATA = new MessageDecoderResult();
	/** The bytes are nothing this decoder can decode. */
	public static final MessageDecoderResult NOT_OK = new MessageDecoderResult();

	/**
	 * Results keep no name here, so toString is not the result's name as in MINA 1.x.
	 */
	private MessageDecoderResult()
	{
	}
}
