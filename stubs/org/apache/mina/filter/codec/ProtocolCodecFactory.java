/*
 * Stand-in for the modified MINA 1.x ProtocolCodecFactory, which no registry serves: makes the
 * encoder and decoder of each session.
 */
package org.apache.mina.filter.codec;

public interface ProtocolCodecFactory
{
	public ProtocolEncoder getEncoder() throws Exception;

	public ProtocolDecoder getDecoder() throws Exception;
}
