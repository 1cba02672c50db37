/*
 * Stand-in for the modified MINA 1.x write listener, which no registry serves: told when a write
 * request enters a session's write queue, as its bytes go out, and when it is fully written.
 */
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest request);

	public void onWriteWriteRequest(IoFilter.WriteRequest request, long bytesWritten);

	public void onCompleteWriteRequest(IoFilter.WriteRequest request);
}
