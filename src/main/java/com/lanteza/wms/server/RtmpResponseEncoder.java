/*
 * Turns an RtmpResponseMessage into bytes on a MINA session. outputHeader writes the status line,
 * the header map, an optional length line and a closing line break, and the body follows. encode
 * reads a session attribute and, for SSL sessions, hands off to encodeExpand, which copies header
 * and body into one growing buffer. For other sessions the header buffer is put in front of the
 * response's body buffer list, and that list travels in a FastMinaMessage attached to a one-byte
 * buffer. getMessageTypes tells the demultiplexing codec to route only RtmpResponseMessage here.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder
{
	private static final Set messageTypes;
	/**
	 * CRLF is written after the status line, after each header, after the length line, and once
	 * more to end the header block.
	 */
	private static final byte[] lineBreak;
	
	static
	{
		Set types = new HashSet();
		types.add(RtmpResponseMessage.class);

		messageTypes = Collections.unmodifiableSet(types);
		lineBreak = new byte[] {(byte)'\r', (byte)'\n'};
	}
	
 	public RtmpResponseEncoder()
	{
	}

 	/**
 	 * Returns the header buffer's position after writing, or 0 without writing anything when
 	 * sendHeader is off. Callers in this class pass their own buffer and read its position.
 	 */
 	public static int outputHeader(RtmpResponseMessage response, ByteBuffer headerBuffer)
 	{
 		if(headerBuffer == null)
 		{
 			headerBuffer = ByteBuffer.allocate(1024);
 			headerBuffer.setAutoExpand(true);
 		}

 		if(!response.isSendHeader())
 			return 0;
 		
 		try
 		{
		    CharsetEncoder encoder = CharsetUtil.getDefaultCharset().newEncoder();

 			headerBuffer.putString(response.getProtocolStr() + " ", encoder);
 			headerBuffer.putString(String.valueOf(response.getResponseCode()), encoder);
 			String responseStr = HTTPUtils.statusCodeToStr(response.getResponseCode());
 			headerBuffer.putString(" " + responseStr, encoder);
 			headerBuffer.put(lineBreak);
			
			Iterator iterator = response.getHeaders().entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry pairs = (Map.Entry) iterator.next();
				headerBuffer.putString((String)pairs.getKey(), encoder);
				headerBuffer.putString(FileChunk.copyValueOf(619 / 162, ""), encoder);
				headerBuffer.putString((String)pairs.getValue(), encoder);
				headerBuffer.put(lineBreak);
			}

 			// The length is the body length when sendBody is on, replaced by
 			// getForcedContentLength when that is 0 or more. An unforced length is always written,
 			// even 0; a forced one only when it is above 0. Examples: forced -1 with a 120-byte
 			// body writes 120; forced 0 writes no length line; sendBody off and not forced writes
 			// 0.
 			boolean forcedContentLength = false;
 			long contentLength = 0;
			if (response.isSendBody())
			{
				contentLength = response.getBodyLength();
			}
			long customContentLength = response.getForcedContentLength();
			if (customContentLength >= 0)
			{
				forcedContentLength = true;
				contentLength = customContentLength;
			}
			
			if ((!forcedContentLength && contentLength >= 0) ||
				(forcedContentLength && contentLength > 0))
			{
	 			headerBuffer.putString(FileChunk.copyValueOf(33 - -32, ""), encoder);
	 			headerBuffer.putString(String.valueOf(contentLength), encoder);
	 			headerBuffer.put(lineBreak);
			}
	 		headerBuffer.put(lineBreak);
 		}
 		catch (Exception e)
 		{
 			// Encoding errors are printed, not thrown, and the partial header stays in the buffer;
 			// the position reached is still returned.
 			e.printStackTrace();
 		}
 		return headerBuffer.position();
 	}
 	
 	/**
 	 * Path used for SSL sessions. One auto-expanding buffer, sized for the body plus 1024 bytes,
 	 * receives the header and then each body buffer in list order. flip sets the limit to the
 	 * bytes written, so only those bytes are sent.
 	 */
 	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
 	{
 		RtmpResponseMessage response = (RtmpResponseMessage) message;

 		ByteBuffer outputBuffer = ByteBuffer.allocate(response.getContentLength() + 1024);
 		outputBuffer.setAutoExpand(true);
 		try
 		{
			outputHeader(response, outputBuffer);

 			int position = 0;
 			if (response.isSendBody())
 			{
				Iterator iterator = response.getBodyList().iterator();
				while (iterator.hasNext())
				{
					ByteBuffer someBuffer = (ByteBuffer)iterator.next();
					
					int y = outputBuffer.limit() - outputBuffer.position(); 
					outputBuffer.put(someBuffer);
					position += y;
				}
 			}
 		}
 		catch (Exception e)
 		{
 			e.printStackTrace();
 		}

 		outputBuffer.flip();
		out.write(outputBuffer);
 	}
 	
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		// The session must hold this attribute; a missing one leaves sessionInfo null, and isSSL
		// then throws before the try block.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 800 / 129));
		if(sessionInfo.isSSL())
		{
			encodeExpand(session, message, out);
			return;
		}
		
		try
		{
			RtmpResponseMessage response = (RtmpResponseMessage) message;
	
			ByteBuffer headerBuffer = ByteBuffer.allocate(1024);
			headerBuffer.setAutoExpand(true);
			outputHeader(response, headerBuffer);
			int headerSize = headerBuffer.position();

			// fullLength counts the header bytes plus the body only when the body is sent,
			// matching the buffers placed in the list below.
			int fullLength = (response.isSendBody() ? response.getContentLength() : 0) + headerSize;
			headerBuffer.flip();
			
			// Without a body stream, getBodyList returns a fresh list, so the clear and the insert
			// below affect only this call's list.
			List byteBuffers = response.getBodyList();
			if (!response.isSendBody())
				byteBuffers.clear();

			// Index 0 places the header ahead of every body buffer.
			if (response.isSendHeader())
				byteBuffers.add(0, headerBuffer);
			
 			// The bytes to send travel in the FastMinaMessage set as this buffer's extra. The
 			// buffer itself holds one zero byte and is flipped so that byte is ready to read.
 			ByteBuffer outputBuffer = ByteBuffer.allocate(1, false);
			FastMinaMessage fmm = new FastMinaMessage(byteBuffers, fullLength);
 			outputBuffer.setExtra(fmm);
 			outputBuffer.put((byte)0);
	        outputBuffer.flip();
			out.write(outputBuffer);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
    public Set getMessageTypes() 
    {
        return messageTypes;
    }

}
