/*
 * Wraps an int client id, with no accessor to read it back.
 */
package com.lanteza.wms.client;

public class ClientID
{
	private int clientId = 0;

	public ClientID(int clientId)
	{
		this.clientId = clientId;
	}
}
