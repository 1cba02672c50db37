/*
 * Drives CommandInterfaceRequestDecoder both through a DemuxingProtocolCodecFactory decoder and
 * directly. feed() wraps ASCII text and collects each decoded message into one shared list, so the
 * count after each feed shows when a request was passed on. The direct test calls decodable and
 * decode on buffers whose position already lies past a first request.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.Test;

/*
 * The command interface's request framing, through the codec the server builds for its port: a request is
 * passed on once its header has come in whole, and no byte of the next request goes with it.
 */
public class CommandInterfaceRequestDecoderTest
{
	private final List<Object> messages = new ArrayList<Object>();

	private ProtocolDecoder newDecoder() throws Exception
	{
		DemuxingProtocolCodecFactory codec = new DemuxingProtocolCodecFactory();
		codec.register(CommandInterfaceRequestDecoder.class);
		codec.register(CommandInterfaceRequestEncoder.class);
		return codec.getDecoder();
	}

	private void feed(ProtocolDecoder decoder, String text) throws Exception
	{
		decoder.decode(null, ByteBuffer.wrap(text.getBytes(StandardCharsets.US_ASCII)), message -> messages.add(message));
	}

	@Test
	public void requestIsPassedOnWhenItsHeaderIsComplete() throws Exception
	{
		ProtocolDecoder decoder = newDecoder();
		feed(decoder, "GET /command HTTP/1.0\r\nDate: now\r\n");
		// The header still lacks its blank line, so nothing is passed on yet.
		assertEquals(0, messages.size());
		feed(decoder, "\r\n");
		assertEquals(1, messages.size());
		assertTrue(messages.get(0) instanceof CommandInterfaceRequestMessage);
	}

	@Test
	public void pipelinedRequestsAreSplitAtTheirHeaderEnds() throws Exception
	{
		ProtocolDecoder decoder = newDecoder();
		// Two complete requests and the start of a third; the tail "GET /th" has to stay held
		// until the next feed completes it.
		feed(decoder, "GET /one HTTP/1.0\r\n\r\nGET /two HTTP/1.0\r\n\r\nGET /th");
		assertEquals(2, messages.size());
		feed(decoder, "ree HTTP/1.0\r\n\r\n");
		assertEquals(3, messages.size());
	}

	@Test
	public void requestLongerThanHeaderAndBodyLimitsIsRefused() throws Exception
	{
		// One byte more than the header and body limits together, with no line end anywhere, so no
		// header end can be found within the limits.
		byte[] bytes = new byte[CommandInterfaceRequestDecoder.HEADERLENGTH_MAX + CommandInterfaceRequestDecoder.CONTENTLENTH_MAX + 1];
		java.util.Arrays.fill(bytes, (byte)'a');
		try
		{
			newDecoder().decode(null, ByteBuffer.wrap(bytes), message -> messages.add(message));
			// Reaching this line means decode returned instead of throwing the expected
			// IOException; the count shows how many messages got through.
			fail("taken: " + messages.size());
		}
		catch(IOException e)
		{
		}
		assertEquals(0, messages.size());
	}

	@Test
	public void requestIsFramedFromTheBufferPosition() throws Exception
	{
		String first = "GET /one HTTP/1.0\r\n\r\n";
		CommandInterfaceRequestDecoder decoder = new CommandInterfaceRequestDecoder();

		ByteBuffer partial = ByteBuffer.wrap((first + "GET /tw").getBytes(StandardCharsets.US_ASCII));
		partial.position(first.length());
		// The bytes before the position already hold a complete header end, so NEED_DATA shows
		// that the search starts at the position and not at index 0.
		assertEquals(MessageDecoderResult.NEED_DATA, decoder.decodable(null, partial));

		ByteBuffer whole = ByteBuffer.wrap((first + "GET /three HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		whole.position(first.length());
		assertEquals(MessageDecoderResult.OK, decoder.decodable(null, whole));
		assertEquals(MessageDecoderResult.OK, decoder.decode(null, whole, message -> messages.add(message)));
		assertEquals(1, messages.size());
		// Decode consumed the second request up to the limit, leaving no bytes to be read again.
		assertEquals(whole.limit(), whole.position());
	}
}
