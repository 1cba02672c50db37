/*
 * Stand-in for the modified MINA 1.x ProtocolCodecFilter, which no registry serves: decodes the
 * bytes a session reads into messages for the handler, and encodes the messages written to the
 * session into buffers (buffers written as they are pass through).
 */
package org.apache.mina.filter.codec;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.common.support.BaseIoSession;

public class ProtocolCodecFilter extends IoFilterAdapter
{
	private final String encoderKey = getClass().getName() + ".encoder." + System.identityHashCode(this);
	private final String decoderKey = getClass().getName() + ".decoder." + System.identityHashCode(this);
	private ProtocolCodecFactory factory = null;

	public ProtocolCodecFilter(ProtocolCodecFactory factory)
	{
		this.factory = factory;
	}

	private ProtocolEncoder getEncoder(IoSession session) throws Exception
	{
		synchronized (this)
		{
			ProtocolEncoder encoder = (ProtocolEncoder)session.getAttribute(encoderKey);
			if (encoder == null)
			{
				encoder = factory.getEncoder();
				session.setAttribute(encoderKey, encoder);
			}
			return encoder;
		}
	}

	private ProtocolDecoder getDecoder(IoSession session) throws Exception
	{
		synchronized (this)
		{
			ProtocolDecoder decoder = (ProtocolDecoder)session.getAttribute(decoderKey);
			if (decoder == null)
			{
				decoder = factory.getDecoder();
				session.setAttribute(decoderKey, decoder);
			}
			return decoder;
		}
	}

	private static class DecoderOutput implements ProtocolDecoderOutput
	{
		private final List<Object> messages = new ArrayList<Object>();

		public void write(Object message)
		{
			messages.add(message);
		}

		Object last()
		{
			return messages.isEmpty() ? null : messages.get(messages.size() - 1);
		}

		void flush(NextFilter nextFilter, IoSession session)
		{
			for (Object message : messages)
				nextFilter.messageReceived(session, message);
			messages.clear();
		}
	}

	private static class EncoderOutput implements ProtocolEncoderOutput
	{
		private final List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();

		public void write(ByteBuffer buf)
		{
			buffers.add(buf);
		}
	}

	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		if (!(message instanceof ByteBuffer))
		{
			nextFilter.messageReceived(session, message);
			return;
		}

		ByteBuffer in = (ByteBuffer)message;
		int readBytes = in.remaining();
		DecoderOutput out = new DecoderOutput();
		try
		{
			// Decoder exceptions propagate unwrapped, and the read buffer is not released here;
			// MINA wraps them in ProtocolDecoderException with a hex dump and releases the buffer.
			getDecoder(session).decode(session, in, out);
		}
		finally
		{
			if (session instanceof BaseIoSession)
				((BaseIoSession)session).messageDecoded(out.last(), readBytes);
			out.flush(nextFilter, session);
		}
	}

	@Override
	public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception
	{
		ProtocolDecoder decoder = (ProtocolDecoder)session.getAttribute(decoderKey);
		DecoderOutput out = new DecoderOutput();
		try
		{
			if (decoder != null)
				decoder.finishDecode(session, out);
		}
		finally
		{
			session.removeAttribute(decoderKey);
			session.removeAttribute(encoderKey);
			out.flush(nextFilter, session);
			nextFilter.sessionClosed(session);
		}
	}

	/**
	 * Encodes the message; each buffer the encoder gives becomes a write request, the last one
	 * with the message's future.
	 */
	@Override
	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		Object message = writeRequest.getMessage();
		if (message instanceof ByteBuffer)
		{
			nextFilter.filterWrite(session, writeRequest);
			return;
		}

		EncoderOutput out = new EncoderOutput();
		getEncoder(session).encode(session, message, out);
		if (out.buffers.isEmpty())
		{
			writeRequest.getFuture().setWritten(true);
			return;
		}
		// The handler's messageSent therefore gets the last encoded buffer, not the message; MINA
		// writes an extra empty buffer holding the message and its future, and reports the message
		// itself as sent.
		for (int i = 0; i < out.buffers.size(); i++)
		{
			boolean last = (i == out.buffers.size() - 1);
			WriteFuture future = last ? writeRequest.getFuture() : new WriteFuture(session);
			nextFilter.filterWrite(session, new WriteRequest(out.buffers.get(i), future, writeRequest.getDestination()));
		}
	}
}
