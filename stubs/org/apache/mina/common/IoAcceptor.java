/*
 * Stand-in for the modified MINA 1.x IoAcceptor, which no registry serves: a service that binds
 * local addresses and makes a session for each peer.
 */
package org.apache.mina.common;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Set;

public interface IoAcceptor
{
	/**
	 * Binds address; the sessions it brings get config's filters and session settings.
	 */
	public void bind(SocketAddress address, IoHandler handler, IoServiceConfig config) throws IOException;

	public void unbind(SocketAddress address);

	public void unbindAll();

	/**
	 * The addresses bound now.
	 */
	public Set<SocketAddress> getManagedServiceAddresses();
}
