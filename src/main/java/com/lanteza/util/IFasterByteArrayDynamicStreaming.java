/*
 * Two getters give a writer the lists of MINA ByteBuffer blocks that go before and after the
 * stream's body.
 */
package com.lanteza.util;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

// an output stream with blocks to send before and after its body
public interface IFasterByteArrayDynamicStreaming
{
	public List<ByteBuffer> getBeforeBlocks();

	public List<ByteBuffer> getAfterBlocks();
}
