/*
 * Stand-in for the modified MINA 1.x DatagramSessionImpl (public there), which no registry
 * serves: the session of one UDP peer on a bound or connected datagram channel; it can also send
 * to another destination.
 */
package org.apache.mina.transport.socket.nio.support;

import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.mina.common.IoHandler;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.common.support.BaseIoSession;

public class DatagramSessionImpl extends BaseIoSession
{
	private final DatagramIoProcessor.Endpoint endpoint;
	private final DatagramIoProcessor processor;
	private volatile SocketAddress remoteAddress;
	private final AtomicBoolean flushScheduled = new AtomicBoolean(false);

	DatagramSessionImpl(IoHandler handler, DatagramIoProcessor.Endpoint endpoint, DatagramIoProcessor processor, SocketAddress remoteAddress)
	{
		super(handler);
		this.endpoint = endpoint;
		this.processor = processor;
		this.remoteAddress = remoteAddress;
	}

	DatagramIoProcessor.Endpoint getEndpoint()
	{
		return endpoint;
	}

	/**
	 * Sends message (a ByteBuffer, or a message the codec encodes) to destination instead of
	 * the remote address.
	 */
	public WriteFuture write(Object message, SocketAddress destination)
	{
		return super.write(message, destination);
	}

	boolean scheduleFlush()
	{
		return flushScheduled.compareAndSet(false, true);
	}

	void clearFlushScheduled()
	{
		flushScheduled.set(false);
	}

	@Override
	protected void doFlush()
	{
		processor.flush(this);
	}

	@Override
	protected void doClose()
	{
		processor.remove(this);
	}

	/**
	 * The peer; for a connector session without a fixed peer, the sender of the last datagram.
	 */
	public SocketAddress getRemoteAddress()
	{
		return remoteAddress;
	}

	void setRemoteAddress(SocketAddress remoteAddress)
	{
		this.remoteAddress = remoteAddress;
	}
}
