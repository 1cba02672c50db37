/*
 * A loopback server answers any request with 404 Not Found and an empty header, and the chunk
 * reader pointed at it must then report the chunk as absent.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertFalse;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class HTTPDvrRawChunkReaderTest
{
	@Test
	public void chunkTheServerDoesNotHaveIsNotReportedAsExisting() throws Exception
	{
		try (final ServerSocket server = new ServerSocket(0))
		{
			Thread serverThread = new Thread()
			{
				public void run()
				{
					try (Socket client = server.accept())
					{
						// Reads up to 4096 bytes of the request in one call before answering.
						client.getInputStream().read(new byte[4096]);
						OutputStream out = client.getOutputStream();
						out.write("HTTP/1.1 404 Not Found\r\n\r\n".getBytes());
						out.flush();
						Thread.sleep(300);
					}
					catch (Exception e)
					{
					}
				}
			};
			serverThread.start();
			HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
			// The port is the one chosen for ServerSocket(0).
			reader.init("http://127.0.0.1:" + server.getLocalPort(), "/chunk");
			assertFalse(reader.exists());
			reader.close();
			serverThread.join();
		}
	}
}
