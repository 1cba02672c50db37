/*
 * Parses a WAV header from a RandomAccessFile positioned at its start, then reads raw sample
 * blocks from wherever the header parse left the file pointer. readWAVHeader must run first: it
 * fills the WAVHeaderInfo whose blockAlign readSamples uses, and it leaves the pointer after the
 * header. Both methods log exceptions at debug level and return what they have instead of
 * throwing.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{	
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile wavFile)
	{
		// The object is created before the try, so a read failure still returns it with only the
		// fields set before the failure.
		WAVHeaderInfo wavHeaderInfo = new WAVHeaderInfo();
		try
		{
			byte[] buffer = new byte[8];

			wavFile.readFully(buffer, 0, 4);
			// The RIFF id and overall size are read only to advance past the first 8 bytes.
			// Neither is checked or stored.
			String wavRiffHeader = BufferUtils.byteArrayToString(buffer, 0, 4);

			wavFile.readFully(buffer, 0, 4);
			long wavChunkSize = BufferUtils.byteArrayToLong(buffer, 0, 4, true);

			wavFile.readFully(buffer, 0, 4);
			String wavFileType = BufferUtils.byteArrayToString(buffer, 0, 4);
			wavHeaderInfo.setRiffType(wavFileType);

			// Remembers where the first chunk id starts so that the second branch can skip exactly
			// that chunk's 8-byte header.
			long pointerPos = wavFile.getFilePointer();
			wavFile.readFully(buffer, 0, 4);
			String wavChunkHeaderStr = BufferUtils.byteArrayToString(buffer, 0, 4);

			if (wavChunkHeaderStr.equals(Base64.valueOf("", 7 * 41)))
			{
				wavFile.readFully(buffer, 0, 4);
				long subChunkSize = BufferUtils.byteArrayToLong(buffer, 0, 4, true);

				long subChunkPos = wavFile.getFilePointer();

				wavFile.readFully(buffer, 0, 2);
				int compressionCode = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				wavHeaderInfo.setCompressionCode(compressionCode);

				wavFile.readFully(buffer, 0, 2);
				int channelCount = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				wavHeaderInfo.setChannelCount(channelCount);

				wavFile.readFully(buffer, 0, 4);
				long sampleRate = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
				wavHeaderInfo.setSampleRate(sampleRate);

				wavFile.readFully(buffer, 0, 4);
				long byteRate = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
				wavHeaderInfo.setByteRate(byteRate);

				wavFile.readFully(buffer, 0, 2);
				int blockAlign = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				wavHeaderInfo.setBlockAlign(blockAlign);

				wavFile.readFully(buffer, 0, 2);
				int bitsPerSample = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				wavHeaderInfo.setBitsPerSample(bitsPerSample);
				
				// subChunkPos points just past the size field, so adding subChunkSize reaches the
				// end of the format chunk, and +8 then skips the next chunk's id and size. For
				// example, size 16 at position 20 seeks to 44.
				wavFile.seek(subChunkPos + subChunkSize + 8);
			}
			else if (wavChunkHeaderStr.equals(Base64.valueOf("", 20 + 18)))
			{
				// Skips the chunk id and size, leaving the pointer at the start of that chunk's
				// payload.
				wavFile.seek(pointerPos + 8);
			}
			else
			{
				// For any other chunk id, the id is printed and the pointer stays just after it.
				// No format fields are set.
				System.out.println(FileChunk.copyValueOf(859 / 124, "") + wavChunkHeaderStr);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(109 + 124, "") + e.toString());
		}

		return wavHeaderInfo;
	}
	
	public static byte[] readSamples(RandomAccessFile wavFile, WAVHeaderInfo wavHeaderInfo, int sampleCount)
	{
		byte[] output = null;
		try
		{
			// Converts frames to bytes, clamped to what remains in the file. For example,
			// blockAlign 4 and 1000 samples ask for 4000 bytes, but if only 1500 remain, 1500 are
			// read.
			int len = sampleCount * wavHeaderInfo.blockAlign;
			if (wavFile.getFilePointer() + len > wavFile.length())
			{
				len = (int)(wavFile.length() - wavFile.getFilePointer());
			}

			// Returns null when nothing is left or when sampleCount or blockAlign is 0. Each
			// successful call advances the pointer, so repeated calls read consecutive blocks.
			if (len>0)
			{
				output = new byte[len];
				wavFile.readFully(output);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(48 - -45, "") + e.toString());
		}

		return output;
	}
}
