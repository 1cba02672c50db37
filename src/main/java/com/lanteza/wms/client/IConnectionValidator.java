/*
 * Decides whether ConnectionCounter.validateNewConnection lets a connection in, given the caller's
 * key bytes.
 */
package com.lanteza.wms.client;

public interface IConnectionValidator
{
	public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] authToken);
}
