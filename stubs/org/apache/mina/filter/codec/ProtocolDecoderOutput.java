/*
 * Stand-in for the modified MINA 1.x ProtocolDecoderOutput, which no registry serves: where a
 * decoder puts the messages it decodes.
 */
package org.apache.mina.filter.codec;

/**
 * Has no flush(), unlike MINA.
 */
public interface ProtocolDecoderOutput
{
	/**
	 * Hands a decoded message on towards the handler.
	 */
	public void write(Object message);
}
