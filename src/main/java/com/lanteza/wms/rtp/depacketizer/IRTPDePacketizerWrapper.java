/*
 * A depacketizer that is handed another depacketizer to wrap, as the factory does when it chains
 * wrappers.
 */
package com.lanteza.wms.rtp.depacketizer;

public interface IRTPDePacketizerWrapper extends IRTPDePacketizer
{
	public void setDePacketizer(IRTPDePacketizer depacketizer);
}
