/*
 * A loopback server sends an HTTP status line, waits 300 ms, then sends the blank line that ends
 * the header, so sendRequest receives the header across two reads; the test checks that the two
 * parts come back joined.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class HTTPDvrByteReaderTest
{
	/** Gives the test the bytes that sendRequest received. */
	static class Reader extends HTTPDvrByteReader
	{
		Reader(int port)
		{
			super("127.0.0.1", port);
		}

		String response()
		{
			SendResult result = sendRequest(new byte[] {'\n'}, 0, false);
			// Only the first headerLength bytes of the result buffer become text, so anything past
			// the header stays out of the compared string.
			return new String(result.buffer, 0, (int)result.headerLength);
		}
	}

	@Test
	public void headerReceivedInTwoReadsIsKeptWhole() throws Exception
	{
		try (final ServerSocket server = new ServerSocket(0))
		{
			Thread serverThread = new Thread()
			{
				public void run()
				{
					try (Socket client = server.accept())
					{
						client.getInputStream().read();
						OutputStream out = client.getOutputStream();
						out.write("HTTP/1.1 200 OK\r\n".getBytes());
						out.flush();
						// This pause puts the blank line in a later read than the status line.
						Thread.sleep(300);
						out.write("\r\n".getBytes());
						out.flush();
						Thread.sleep(300);
					}
					catch (Exception e)
					{
					}
				}
			};
			serverThread.start();
			Reader reader = new Reader(server.getLocalPort());
			reader.connect();
			assertEquals("HTTP/1.1 200 OK\r\n\r\n", reader.response());
			reader.close();
			serverThread.join();
		}
	}
}
