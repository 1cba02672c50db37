/*
 * Subclasses take bytes through write and hand them back as one array, one MINA buffer or the list
 * of blocks; size and reset act on that same content.
 */
package com.lanteza.util;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// an output stream that collects its bytes in blocks
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	public abstract void write(byte[] buffer, int offset, int len);

	public abstract int size();

	public abstract void reset();

	public abstract byte[] toByteArray();

	public abstract ByteBuffer toByteBuffer();

	public abstract List<ByteBuffer> getBuffers();
}
