/*
 * Stand-in for the modified MINA 1.x DemuxingProtocolCodecFactory, which no registry serves: a
 * codec made of registered message decoders (the first that finds its message in the bytes
 * decodes it) and message encoders (chosen by the message's class).
 *
 * The decoders see the bytes not decoded yet from position 0 on (a buffer of their own), and the
 * buffer of a decoded message is never reused, so a message may keep it as its body.
 */
package org.apache.mina.filter.codec.demux;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class DemuxingProtocolCodecFactory implements ProtocolCodecFactory
{
	private final List<Object> decoders = new ArrayList<Object>();
	private final List<Object> encoders = new ArrayList<Object>();

	/**
	 * Registers a MessageDecoder or MessageEncoder class; each session gets its own instance.
	 */
	public void register(Class<?> type)
	{
		// No constructor check is made at registration; MINA rejects a class without a public
		// no-argument constructor here, while this stub fails only when getEncoder or getDecoder
		// instantiates it.
		boolean known = false;
		if (MessageDecoder.class.isAssignableFrom(type))
		{
			synchronized (decoders)
			{
				decoders.add(type);
			}
			known = true;
		}
		if (MessageEncoder.class.isAssignableFrom(type))
		{
			synchronized (encoders)
			{
				encoders.add(type);
			}
			known = true;
		}
		if (!known)
			throw new IllegalArgumentException("neither a MessageDecoder nor a MessageEncoder: " + type);
	}

	/**
	 * Registers a decoder instance, shared by all sessions.
	 */
	public void register(MessageDecoder decoder)
	{
		synchronized (decoders)
		{
			decoders.add(decoder);
		}
	}

	/**
	 * Registers an encoder instance, shared by all sessions.
	 */
	public void register(MessageEncoder encoder)
	{
		synchronized (encoders)
		{
			encoders.add(encoder);
		}
	}

	private static Object instance(Object source) throws Exception
	{
		if (source instanceof Class)
			return ((Class<?>)source).getDeclaredConstructor().newInstance();
		return source;
	}

	public ProtocolEncoder getEncoder() throws Exception
	{
		List<MessageEncoder> list = new ArrayList<MessageEncoder>();
		synchronized (encoders)
		{
			for (Object source : encoders)
				list.add((MessageEncoder)instance(source));
		}
		return new DemuxEncoder(list);
	}

	public ProtocolDecoder getDecoder() throws Exception
	{
		List<MessageDecoder> list = new ArrayList<MessageDecoder>();
		synchronized (decoders)
		{
			for (Object source : decoders)
				list.add((MessageDecoder)instance(source));
		}
		return new DemuxDecoder(list);
	}

	private static class DemuxEncoder implements ProtocolEncoder
	{
		private final List<MessageEncoder> encoders;
		private final Map<Class<?>, MessageEncoder> byClass = new HashMap<Class<?>, MessageEncoder>();

		DemuxEncoder(List<MessageEncoder> encoders)
		{
			this.encoders = encoders;
		}

		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
		{
			MessageEncoder encoder = find(message.getClass());
			if (encoder == null)
				throw new IOException("no encoder for " + message.getClass().getName());
			encoder.encode(session, message, out);
		}

		private synchronized MessageEncoder find(Class<?> type)
		{
			if (byClass.containsKey(type))
				return byClass.get(type);
			MessageEncoder found = null;
			// Superclasses are searched before interfaces, and only the message class's own direct
			// interfaces are tried; MINA searches each class's interfaces first, recursively, then
			// its superclass.
			for (Class<?> c = type; c != null && found == null; c = c.getSuperclass())
				found = findExact(c);
			if (found == null)
			{
				for (Class<?> c : type.getInterfaces())
				{
					found = findExact(c);
					if (found != null)
						break;
				}
			}
			byClass.put(type, found);
			return found;
		}

		private MessageEncoder findExact(Class<?> type)
		{
			for (MessageEncoder encoder : encoders)
			{
				if (encoder.getMessageTypes().contains(type))
					return encoder;
			}
			return null;
		}
	}

	private static class DemuxDecoder implements ProtocolDecoder
	{
		private final List<MessageDecoder> decoders;
		private MessageDecoder current = null;
		private ByteBuffer pending = null;

		DemuxDecoder(List<MessageDecoder> decoders)
		{
			this.decoders = decoders;
		}

		/**
		 * A new buffer holding the remaining bytes of first and then of second, at position 0.
		 */
		private static ByteBuffer join(ByteBuffer first, ByteBuffer second)
		{
			int length = first.remaining() + (second == null ? 0 : second.remaining());
			ByteBuffer joined = ByteBuffer.allocate(length);
			joined.put(first);
			if (second != null)
				joined.put(second);
			joined.flip();
			return joined;
		}

		public synchronized void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
		{
			ByteBuffer buf;
			if (pending != null)
				buf = join(pending, in);
			else if (in.position() > 0)
				buf = join(in, null);
			else
				buf = in;
			pending = null;

			while (buf.hasRemaining())
			{
				if (current == null)
				{
					int notOk = 0;
					for (MessageDecoder decoder : decoders)
					{
						int position = buf.position();
						int limit = buf.limit();
						MessageDecoderResult result;
						try
						{
							result = decoder.decodable(session, buf);
						}
						finally
						{
							buf.limit(limit);
							buf.position(position);
						}
						if (result == MessageDecoderResult.OK)
						{
							current = decoder;
							break;
						}
						if (result == MessageDecoderResult.NOT_OK)
							notOk++;
					}
					if (current == null)
					{
						// An IOException is thrown here and at a NOT_OK decode, where MINA throws
						// ProtocolDecoderException.
						if (notOk == decoders.size())
							throw new IOException("no decoder takes the " + buf.remaining() + " bytes read");
						break;
					}
				}

				int before = buf.position();
				MessageDecoderResult result = current.decode(session, buf, out);
				if (result == MessageDecoderResult.NOT_OK)
				{
					current = null;
					throw new IOException("decoding failed");
				}
				if (result == MessageDecoderResult.NEED_DATA)
					break;
				current = null;
				// An OK result that consumed nothing just ends the loop; MINA's cumulative decoder
				// throws IllegalStateException for it.
				if (buf.position() == before)
					break;
				// the decoded message may keep buf: go on with the rest in a buffer of its own
				if (buf.hasRemaining())
					buf = join(buf, null);
			}

			if (buf.hasRemaining())
				pending = (buf.position() == 0) ? buf : join(buf, null);
		}

		public synchronized void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception
		{
			MessageDecoder decoder = current;
			current = null;
			pending = null;
			if (decoder != null)
				decoder.finishDecode(session, out);
		}
	}
}
