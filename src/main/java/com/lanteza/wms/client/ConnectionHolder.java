/*
 * Pairs a client with a connection type and the one-time counting state a ConnectionCounter relies
 * on. grabConnection succeeds once until releaseConnection resets it, and the release reports what
 * was held, so the counter lowers current only for accepted holders. Only the grab state is
 * synchronized; client and type are plain fields.
 */
package com.lanteza.wms.client;

public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return this.client;
	}

	public int getConnectionType()
	{
		return this.connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	/*
	 * Marks the connection as counted; returns false if it was counted before
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (this.grabbed)
			return false;
		this.grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/*
	 * Releases the connection; returns {was counted, was accepted}
	 */
	public synchronized boolean[] releaseConnection()
	{
		// The old state is captured before the reset, so a second release reports {false, false}.
		boolean[] ret = new boolean[]{this.grabbed, this.accepted};
		this.grabbed = false;
		this.accepted = false;
		return ret;
	}
}
