/*
 * Checks that the esds parser returns the decoder specific info bytes of an AAC track, and returns
 * none for a track that has no such descriptor. The reader helper implements IRandomAccessReader
 * over a byte array through a dynamic proxy. The parser therefore reads the atom as it would from
 * a file. Seek, getFilePointer and read all share one position: seek sets it and read moves it
 * forward.
 */
package com.lanteza.wms.mediareader.h264.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;

import org.junit.Test;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4UtilsTest
{
	// the file as the atom reader sees it: bytes read from a position that seek moves
	public static IRandomAccessReader reader(byte[] file)
	{
		// A one-element array lets the lambda change the position it captured, and every proxied
		// call sees that change.
		long[] pos = {0};
		return (IRandomAccessReader)Proxy.newProxyInstance(MP4UtilsTest.class.getClassLoader(), new Class[]{IRandomAccessReader.class}, (proxy, method, args) ->
		{
			switch (method.getName())
			{
				case "seek":
					pos[0] = (Long)args[0];
					return null;
				case "getFilePointer":
					return pos[0];
				case "length":
					return (long)file.length;
				case "read":
					// Copies no more than was asked for and never past the end of the array. With
					// 10 bytes and the position at 8, a read of 5 copies 2 and returns 2. At or
					// past the end it copies nothing and returns 0.
					int n = (int)Math.max(0, Math.min((Integer)args[2], file.length - pos[0]));
					System.arraycopy(file, (int)pos[0], (byte[])args[0], (Integer)args[1], n);
					pos[0] += n;
					return n;
				// Every other method does nothing and returns null, so only methods that return
				// void or an object can safely fall through to here.
				default:
					return null;
			}
		});
	}

	/**
	 * Each int is narrowed to a byte, so the tables can hold values above 0x7f without a cast on
	 * every element.
	 */
	private static byte[] bytes(int... b)
	{
		byte[] out = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			out[i] = (byte)b[i];
		return out;
	}

	// job: an MP4 file's AAC track gets its AudioSpecificConfig from the esds atom: ES descriptor (with the optional
	// fields its flags announce, sizes in the 4 byte form), decoder config, decoder specific info
	@Test
	public void readsAudioConfigFromESDS() throws Exception
	{
		byte[] esds = bytes(0, 0, 0, 0,
			0x03, 0x80, 0x80, 0x80, 0x25, 0x00, 0x02, 0xe0, 0x00, 0x01, 0x03, 'a', 'b', 'c', 0x00, 0x07,
			0x04, 0x80, 0x80, 0x80, 0x11, 0x40, 0x15, 0x00, 0x18, 0x00, 0x00, 0x00, 0x01, 0xf4, 0x00, 0x00, 0x01, 0x2c,
			0x05, 0x02, 0x12, 0x10,
			0x06, 0x01, 0x02);
		// The proxy starts at position 0, so the parser reads the atom from its first byte.
		ESDSData data = MP4Utils.parseESDSData(reader(esds));
		assertArrayEquals(bytes(0x12, 0x10), data.specData);
		// Passing the extracted bytes to the AAC config decoder shows they form a usable config,
		// not just some slice of the atom.
		assertEquals(44100, AACUtils.decodeAACCodecConfig(data.specData, 0).getSampleRate());

		// an MP3 track's decoder config carries no specific info
		byte[] mp3 = bytes(0, 0, 0, 0, 0x03, 0x13, 0x00, 0x01, 0x00, 0x04, 0x0d, 0x6b, 0x15, 0, 0, 0, 0, 0, 0x7d, 0, 0, 0, 0x7d, 0, 0x06, 0x01, 0x02);
		// When the decoder config has no specific info, specData is left null rather than set to
		// an empty array.
		assertNull(MP4Utils.parseESDSData(reader(mp3)).specData);
	}
}
