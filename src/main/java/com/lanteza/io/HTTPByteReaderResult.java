/*
 * A plain holder with public fields and no methods; whoever reads the response fills them in, and
 * callers read them directly.
 */
package com.lanteza.io;

// the bytes of an HTTP response: the header takes the first headerLength bytes, the content follows
public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long contentLength = 0;
	public long headerLength = 0;
}
