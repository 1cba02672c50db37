/*
 * One write overload: the usual array, offset and length, plus a reference flag.
 */
package com.lanteza.util;

// an output stream that can keep a caller's buffer instead of copying it
public interface IFasterByteArrayWriteReference
{
	public void write(byte[] buffer, int offset, int len, boolean reference);
}
