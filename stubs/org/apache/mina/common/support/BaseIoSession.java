/*
 * Stand-in for the modified MINA 1.x BaseIoSession, which no registry serves: the state every
 * session shares (attributes, idle times, bytes waiting and written, the write queue
 * with its write ids and listeners, closing). The transports (socket and datagram sessions)
 * move the bytes through the public methods marked as theirs.
 */
package org.apache.mina.common.support;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.CloseFuture;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public abstract class BaseIoSession implements IoSession
{
	private static final Logger log = Logger.getLogger(BaseIoSession.class);

	private final Object lock = new Object();
	private final IoHandler handler;
	private final DefaultIoFilterChain filterChain;
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private final long creationTime = System.currentTimeMillis();
	private volatile long lastReadTime = creationTime;
	private volatile long lastWriteTime = creationTime;
	private final AtomicLong writtenBytes = new AtomicLong();
	private final AtomicLong messageBytesWaiting = new AtomicLong();
	private final Map<Object, Integer> decodedBytes = new IdentityHashMap<Object, Integer>();
	private int undeliveredBytes = 0;
	private volatile long idleTime = 0;
	private volatile long lastIdleTime = creationTime;
	private final LinkedList<QueuedWrite> writeQueue = new LinkedList<QueuedWrite>();
	private int scheduledWriteBytes = 0;
	private long nextWriteId = 0;
	private final List<IWriteListener> writeListeners = new CopyOnWriteArrayList<IWriteListener>();
	private boolean closing = false;
	private final CloseFuture closeFuture = new CloseFuture(this);

	private static class QueuedWrite
	{
		final IoFilter.WriteRequest request;
		final java.nio.ByteBuffer data;

		QueuedWrite(IoFilter.WriteRequest request, java.nio.ByteBuffer data)
		{
			this.request = request;
			this.data = data;
		}
	}

	protected BaseIoSession(IoHandler handler)
	{
		this.handler = handler;
		this.filterChain = new DefaultIoFilterChain();
	}

	/**
	 * Transport: makes the transport write out the queue.
	 */
	protected abstract void doFlush();

	/**
	 * Transport: closes the connection; the transport calls closed() when done.
	 */
	protected abstract void doClose();

	public IoHandler getHandler()
	{
		return handler;
	}

	public IoFilterChain getFilterChain()
	{
		return filterChain;
	}

	public WriteFuture write(Object message)
	{
		return write(message, null);
	}

	/**
	 * Writes message to destination (datagram sessions), or to the remote address when null.
	 */
	protected WriteFuture write(Object message, SocketAddress destination)
	{
		if (message == null)
			throw new IllegalArgumentException("message is null");
		WriteFuture future = new WriteFuture(this);
		if (isClosing())
		{
			future.setWritten(false);
			return future;
		}
		filterChain.fireFilterWrite(this, new IoFilter.WriteRequest(message, future, destination));
		return future;
	}

	public CloseFuture close()
	{
		synchronized (lock)
		{
			if (closing)
				return closeFuture;
			closing = true;
		}
		filterChain.fireFilterClose(this);
		return closeFuture;
	}

	public CloseFuture getCloseFuture()
	{
		return closeFuture;
	}

	public boolean isConnected()
	{
		return !closeFuture.isClosed();
	}

	public boolean isClosing()
	{
		synchronized (lock)
		{
			return closing;
		}
	}

	/**
	 * Chain head: the close has passed the filters, the transport closes now.
	 */
	public void closeNow()
	{
		synchronized (lock)
		{
			closing = true;
		}
		doClose();
	}

	/**
	 * Transport: the connection is closed; fails what is left to write, fires sessionClosed
	 * and completes the close future.
	 */
	public void closed()
	{
		synchronized (lock)
		{
			closing = true;
		}
		List<QueuedWrite> failed;
		synchronized (writeQueue)
		{
			failed = new ArrayList<QueuedWrite>(writeQueue);
			writeQueue.clear();
			scheduledWriteBytes = 0;
		}
		for (QueuedWrite queued : failed)
			queued.request.getFuture().setWritten(false);
		filterChain.fireSessionClosed(this);
		closeFuture.setClosed();
	}

	public Object getAttribute(String key)
	{
		return key == null ? null : attributes.get(key);
	}

	public Object setAttribute(String key, Object value)
	{
		if (value == null)
			return attributes.remove(key);
		return attributes.put(key, value);
	}

	public Object removeAttribute(String key)
	{
		return attributes.remove(key);
	}

	public long getLastIoTime()
	{
		return Math.max(lastReadTime, lastWriteTime);
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public long getWrittenBytes()
	{
		return writtenBytes.get();
	}

	/**
	 * BOTH_IDLE, the only status there is: time without reads and writes.
	 */
	public void setIdleTimeInMillis(IdleStatus status, long idleTime)
	{
		// The status argument is ignored, so one idle time covers every status, whereas MINA's
		// session keeps separate reader, writer and both idle times.
		if (idleTime < 0)
			throw new IllegalArgumentException("idle time is negative: " + idleTime);
		this.idleTime = idleTime;
	}

	public long getLastIdleTime(IdleStatus status)
	{
		// This stub returns the same time for every status; MINA returns the last idle time of the
		// given status.
		return lastIdleTime;
	}

	/**
	 * Takes now as the time of the last idle period.
	 */
	public void increaseIdleCount(IdleStatus status)
	{
		// Nothing is counted and status is ignored in this stub; MINA's session also increments an
		// idle count for that status.
		lastIdleTime = System.currentTimeMillis();
	}

	/**
	 * Transport: fires sessionIdle when the idle time has passed since the last I/O and since
	 * the last idle event.
	 */
	public void notifyIdleness(long now)
	{
		if (idleTime > 0 && now - Math.max(getLastIoTime(), lastIdleTime) >= idleTime)
		{
			increaseIdleCount(IdleStatus.BOTH_IDLE);
			filterChain.fireSessionIdle(this, IdleStatus.BOTH_IDLE);
		}
	}

	/**
	 * Transport: count bytes read from the peer; they also wait until the handler is done with
	 * them (see messageDecoded and messageHandled).
	 */
	public void increaseReadBytes(int count)
	{
		if (count <= 0)
			return;
		messageBytesWaiting.addAndGet(count);
		lastReadTime = System.currentTimeMillis();
	}

	/**
	 * Codec: the bytes of one read have been decoded; they (with the bytes of earlier reads
	 * that gave no message yet) keep waiting until the handler is done with message, the last
	 * message decoded from them. With message null they wait for a later message.
	 */
	public void messageDecoded(Object message, int count)
	{
		synchronized (decodedBytes)
		{
			undeliveredBytes += count;
			if (message == null)
				return;
			decodedBytes.put(message, Integer.valueOf(undeliveredBytes));
			undeliveredBytes = 0;
		}
	}

	/**
	 * Chain tail: the handler is done with message; the read bytes it stood for stop waiting.
	 *
	 * @param rawBytes the bytes of message when it is a read buffer that no codec decoded
	 */
	public void messageHandled(Object message, int rawBytes)
	{
		Integer count;
		synchronized (decodedBytes)
		{
			count = decodedBytes.remove(message);
		}
		if (count != null)
			decreaseMessageBytesWaiting(count.intValue());
		else if (rawBytes > 0)
			decreaseMessageBytesWaiting(rawBytes);
	}

	private void decreaseMessageBytesWaiting(int count)
	{
		long left = messageBytesWaiting.addAndGet(-count);
		if (left < 0)
			messageBytesWaiting.compareAndSet(left, 0);
	}

	public long getMessageBytesWaiting()
	{
		return messageBytesWaiting.get();
	}

	public void addWriteListener(IWriteListener listener)
	{
		if (listener != null && !writeListeners.contains(listener))
			writeListeners.add(listener);
	}

	public void clearWriteListeners()
	{
		writeListeners.clear();
	}

	public int getScheduledWriteRequests()
	{
		synchronized (writeQueue)
		{
			return writeQueue.size();
		}
	}

	public int getScheduledWriteBytes()
	{
		synchronized (writeQueue)
		{
			return scheduledWriteBytes;
		}
	}

	public long getFirstWriteRequestId()
	{
		synchronized (writeQueue)
		{
			QueuedWrite first = writeQueue.peek();
			return first == null ? -1 : first.request.getWriteId();
		}
	}

	/**
	 * Chain head: queues a request whose message is a ByteBuffer and has the transport write
	 * it. A buffer carrying a FastMinaMessage is queued as the buffers of that message, the
	 * last of them with the request's future.
	 */
	public void enqueueWriteRequest(IoFilter.WriteRequest request)
	{
		Object message = request.getMessage();
		if (!(message instanceof ByteBuffer))
		{
			request.getFuture().setWritten(false);
			filterChain.fireExceptionCaught(this, new IllegalStateException("a message reached the transport without being encoded: " + message));
			return;
		}

		FastMinaMessage fastMessage = ((ByteBuffer)message).getExtra();
		if (fastMessage == null)
			queue(request);
		else
		{
			List<ByteBuffer> buffers = fastMessage.getBuffers();
			if (buffers.isEmpty())
				request.getFuture().setWritten(true);
			for (int i = 0; i < buffers.size(); i++)
			{
				boolean last = (i == buffers.size() - 1);
				WriteFuture future = last ? request.getFuture() : new WriteFuture(this);
				queue(new IoFilter.WriteRequest(buffers.get(i), future, request.getDestination()));
			}
		}
		doFlush();
	}

	private void queue(IoFilter.WriteRequest request)
	{
		java.nio.ByteBuffer data = ((ByteBuffer)request.getMessage()).buf().duplicate();
		synchronized (writeQueue)
		{
			if (closeFuture.isClosed())
			{
				request.getFuture().setWritten(false);
				return;
			}
			request.setWriteId(nextWriteId++);
			writeQueue.add(new QueuedWrite(request, data));
			scheduledWriteBytes += data.remaining();
			for (IWriteListener listener : writeListeners)
			{
				try
				{
					listener.onQueWriteRequest(request);
				}
				catch (Throwable t)
				{
					log.warn("write listener failed: " + t, t);
				}
			}
		}
	}

	/**
	 * Transport: the request at the head of the write queue, or null.
	 */
	public IoFilter.WriteRequest getCurrentWriteRequest()
	{
		synchronized (writeQueue)
		{
			QueuedWrite first = writeQueue.peek();
			return first == null ? null : first.request;
		}
	}

	/**
	 * Transport: the bytes left to write of the head request (a view of the caller's buffer
	 * that leaves the caller's position alone), or null.
	 */
	public java.nio.ByteBuffer getCurrentWriteBuffer()
	{
		synchronized (writeQueue)
		{
			QueuedWrite first = writeQueue.peek();
			return first == null ? null : first.data;
		}
	}

	/**
	 * Transport: count bytes of the head request written.
	 */
	public void increaseWrittenBytes(int count)
	{
		if (count <= 0)
			return;
		IoFilter.WriteRequest request;
		synchronized (writeQueue)
		{
			QueuedWrite first = writeQueue.peek();
			request = first == null ? null : first.request;
			scheduledWriteBytes -= count;
		}
		writtenBytes.addAndGet(count);
		lastWriteTime = System.currentTimeMillis();
		if (request == null)
			return;
		for (IWriteListener listener : writeListeners)
		{
			try
			{
				listener.onWriteWriteRequest(request, count);
			}
			catch (Throwable t)
			{
				log.warn("write listener failed: " + t, t);
			}
		}
	}

	/**
	 * Transport: the head request is done, written or (when written is false) dropped; removes
	 * it, tells the listeners, completes its future and, when written, fires messageSent.
	 */
	public void completeWriteRequest(boolean written)
	{
		QueuedWrite first;
		synchronized (writeQueue)
		{
			first = writeQueue.poll();
			if (first != null)
				scheduledWriteBytes -= first.data.remaining();
		}
		if (first == null)
			return;
		for (IWriteListener listener : writeListeners)
		{
			try
			{
				listener.onCompleteWriteRequest(first.request);
			}
			catch (Throwable t)
			{
				log.warn("write listener failed: " + t, t);
			}
		}
		first.request.getFuture().setWritten(written);
		if (written)
			filterChain.fireMessageSent(this, first.request.getMessage());
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + getRemoteAddress() + "]";
	}
}
