/*
 * Server side of the encrypted handshake: it picks the answer type byte and fills the server block
 * from the client's bytes.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

public interface IRTMPTransportSecureHandshakeProvider
{
	public byte getServerHandshakeType(byte clientHandshakeType);

	public void generateServerHandshake(byte[] b, Client client, byte[] clientHandshakeBytes, int clientHandshakeIndex, int bytesRead);
}
