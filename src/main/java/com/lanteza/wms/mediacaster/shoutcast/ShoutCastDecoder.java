/*
 * Turns a raw stream into audio frames and metadata maps that it hands to a frame receiver. Input
 * first passes through a text header, which ends at a blank-line terminator and sets the sound
 * format (MP3 or AAC) and the metadata interval. After that, input alternates between that many
 * audio bytes and one length-prefixed metadata block. Audio bytes collect in a growing buffer that
 * the MP3 or AAC parser consumes and then compacts. All parsing state is shared, and addData and
 * reset change it only under one lock. Repeated decode failures schedule a ForceReset on the
 * receiver's handler thread pool.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Upper bound for an MP3 frame body. A larger computed size counts as a sync error and
	 * restarts the first-chunk resync.
	 */
	public static final int LARGEST_FRAMESIZE = 2889; 
	/**
	 * Bytes (10240) that must be buffered before the first frame search runs, for either format.
	 */
	public static final int SYNCBLOCKSIZE = 1024*10;
	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;
	
	/**
	 * Set by readHeaderBytes or readChunk when the header or a metadata block is fully read. It
	 * stays set during audio, and addData clears it once metaInterval audio bytes have passed, so
	 * the next byte is read as a metadata length.
	 */
	private boolean blockComplete = false;
	/**
	 * Header bytes seen so far without a terminator. They are kept whole so that a terminator
	 * split across two addData calls is still found.
	 */
	private byte[] pendingHeader = null;
	private byte[] headerBytes = null;
	
	/**
	 * Unparsed audio. Valid data ends at bufferedBytes and parsing proceeds from readPosition,
	 * which returns to 0 after each compaction.
	 */
	private byte[] audioBuffer = null;
	private long bufferedBytes = 0;
	private long readPosition = 0;

	private MP3HeaderData mp3Header = new MP3HeaderData();
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;
	/**
	 * Sliding 4-byte window searched for an MP3 frame header. It always holds the last 4 bytes
	 * read from audioBuffer.
	 */
	private byte syncBuffer[] = new byte[4];

	private Object lock = new Object();
	
	/**
	 * True until the initial sync search has run, and set back to true after a bad frame so that
	 * the next call resyncs.
	 */
	private boolean firstChunk = true;
	/**
	 * Reused map that parseHeaders clears, fills and returns. processHeader reads it both directly
	 * and through the returned reference, which is the same object.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Audio bytes between metadata blocks, where 0 means no metadata blocks. metaCounter counts
	 * audio bytes since the last block.
	 */
	private int metaInterval = 0;
	private int metaCounter = 0;
	private boolean readingHeader = true;
	
	private int soundFormat = SOUNDFORMAT_MP3;
	/**
	 * Makes onCodecConfigAAC fire once, before the first AAC frame after construction or reset.
	 */
	private boolean codecConfigPending = true;

	/**
	 * Rate limiter for log output. It returns true on the first call, then only when more than
	 * 5000 has passed since the last true result. Example with millisecond times: true at 1000,
	 * false at 6000 (a difference of exactly 5000), true at 6001.
	 */
	public boolean sendWarningReport(long checkTimer)
	{
		boolean result = false;
		if (lastWarningTime == -1)
		{
			result = true;
			lastWarningTime = checkTimer;
		}
		else if ((checkTimer-lastWarningTime) > 5000)
		{
			result = true;
			lastWarningTime = checkTimer;
		}
		return result;
	}

	/**
	 * A value of -1 means no report has been sent yet. The field is changed only when
	 * sendWarningReport returns true, and reset leaves it untouched.
	 */
	private long lastWarningTime = -1;
    /**
     * Consecutive bad frames. It is cleared by each good frame, and a count above 5 makes a
     * process call return false.
     */
    private int errorCount = 0;

	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}

	/**
	 * Puts the decoder back into header-reading state with an empty audio buffer. metaInterval and
	 * the headers map are not cleared here; the next processHeader reassigns them.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			blockComplete = false;
			headerBytes = null;
			pendingHeader = null;
		
			audioBuffer = null;
			bufferedBytes = 0;
			readPosition = 0;
			
			soundFormat = SOUNDFORMAT_MP3;
			codecConfigPending = true;
			
			mp3Header = new MP3HeaderData(); // clear the cached header values
			
			readingHeader = true;
			metaCounter = 0;
			firstChunk = true;
			errorCount = 0;
			resetChunk();
		}
	}

	/**
	 * Consumes exactly len bytes, looping until offsetStart reaches len. Each pass either
	 * continues the header or metadata block, or feeds up to the next metadata boundary into the
	 * current format's parser. A block that spans calls is resumed through pendingHeader or the
	 * chunk fields.
	 */
	public void addData(byte[] buf, int offset, int len)
	{
		boolean isError = false;
		synchronized (lock)
		{
			try
			{
				int offsetStart = 0;
				do
				{
					if (!blockComplete)
					{
						if (readingHeader)
						{
							offsetStart += readHeaderBytes(buf, offset + offsetStart, len - offsetStart);
							if (blockComplete)
							{
								// blockComplete stays true after the header, so the bytes that
								// follow are treated as audio.
								processHeader(headerBytes);
								readingHeader = false;
								clearHeaderState();
							}
						}
						else
						{
							offsetStart += readChunk(buf, offset + offsetStart, len - offsetStart);
							if (blockComplete)
							{
								parseMetaData(headerBytes);
								resetChunk();
							}
						}

					}

					if (offsetStart < len)
					{
						if (metaInterval > 0)
						{
							// Example: metaInterval 8192, metaCounter 8000 and 500 bytes left give
							// 192 audio bytes. metaCounter then reaches 8192, blockComplete is
							// cleared, and the next pass reads the remaining 308 bytes starting
							// with the metadata length byte.
							int bytesTillMetaHeader = metaInterval - metaCounter;
							int thisBlockSize = len - offsetStart;
							if (thisBlockSize >= bytesTillMetaHeader)
							{
								thisBlockSize = bytesTillMetaHeader;
							}

							if (thisBlockSize > 0)
							{
								switch (soundFormat)
								{
								case SOUNDFORMAT_MP3:
									if (!processMp3Data(buf, offset + offsetStart, thisBlockSize))
										isError = true;
									break;
								case SOUNDFORMAT_AAC:
									if (!processAacData(buf, offset + offsetStart, thisBlockSize))
										isError = true;
									break;
								}

								offsetStart = offsetStart + thisBlockSize;
								metaCounter += thisBlockSize;
							}
							
							if (metaCounter == metaInterval)
							{
								blockComplete = false;
								metaCounter = 0;
							}
						}
						else
						{
							// Without an interval, every byte after the header is audio.
							switch (soundFormat)
							{
							case SOUNDFORMAT_MP3:
								if (!processMp3Data(buf, offset + offsetStart, len - offsetStart))
									isError = true;
								break;
							case SOUNDFORMAT_AAC:
								if (!processAacData(buf, offset + offsetStart, len - offsetStart))
									isError = true;
								break;
							}
							offsetStart += len - offsetStart;
						}
					}
				}
				while (offsetStart != len);
			}
			catch (Exception e)
			{
				// A thrown exception is only logged. isError is not set by it, so no reset is
				// scheduled.
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.copyValueOf(465 / 103, "") + e.toString());
				e.printStackTrace();
			}
		}
		
		// Runs after the lock is released. The reset itself is queued to the thread pool rather
		// than run inside this call.
		if (isError)
		{
			if (sendWarningReport(System.currentTimeMillis()))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.copyValueOf(2 - -33, "") + receiver.getStream().getName() + Base64.valueOf("", 39 - -14));
			}
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}		
	}

	/**
	 * Calls receiver.forceReset on a pool thread and ignores any exception it throws.
	 */
	class ForceReset implements Runnable
	{
		public void run()
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * State of the metadata block being read. A chunkSize of -1 means its length byte has not been
	 * read yet.
	 */
	private int chunkSize = -1;
	private byte[] chunkBuffer = null;
	private int chunkFilled = 0;

	private void resetChunk()
	{
		chunkSize = -1;
		chunkBuffer = null;
		chunkFilled = 0;
	}

	/**
	 * The first byte gives the block length in 16-byte units, so 0x02 means 32 bytes, and 0
	 * completes an empty block after one byte. Returns how many bytes of buf were consumed,
	 * including the length byte. The block may be filled across several calls.
	 */
	private int readChunk(byte[] buf, int offset, int len)
	{
		int offsetStart = 0;
		if (chunkSize == -1)
		{
			// the length byte counts 16-byte blocks
			chunkSize = buf[offset] & 0xff;
			chunkSize <<= 4;
			chunkBuffer = new byte[chunkSize];
			chunkFilled = 0;
			offsetStart++;
			offset++;
			len--;
		}
		int copyLen = len;
		if (copyLen > (chunkSize - chunkFilled))
			copyLen = chunkSize - chunkFilled;
		if (copyLen > 0)
		{
			System.arraycopy(buf, offset, chunkBuffer, chunkFilled, copyLen);
			chunkFilled += copyLen;
			offsetStart += copyLen;
		}

		if (chunkFilled == chunkSize)
		{
			blockComplete = true;
		}

		return offsetStart;
	}
	
	/**
	 * Decodes the block with the receiver's character encoding and splits it into parts. Each part
	 * splits into a key and a value at its first separator, and parts with an empty key are
	 * skipped. onMetaData is called only if at least one pair was found. Decoding errors are
	 * logged and otherwise ignored.
	 */
	private void parseMetaData(byte[] headerBuffer)
	{
		if (chunkBuffer != null && chunkBuffer.length > 0)
		{
			try
			{
				Map<String, String> metaData = new HashMap<String, String>();
				String metaDataString = new String(chunkBuffer, receiver.getCharacterEncoding());
				String[] metaDataParts = metaDataString.split(FileChunk.copyValueOf(-42 - -11, ""));
				for (int i = 0; i < metaDataParts.length; i++)
				{
					String metaDataPart = metaDataParts[i].trim();
					if (metaDataPart.length() <= 0)
						continue;

					int splitPos = metaDataPart.indexOf("");
					if (splitPos <= 0)
						continue;

					String key = metaDataPart.substring(0, splitPos);
					String value = metaDataPart.substring(splitPos + 1);
					// Strips one pair of surrounding single quotes, so 'Song' becomes Song. A lone
					// quote of length 1 is kept.
					if (value.length() >= 2 && value.charAt(0) == (char)0x27 && value.charAt(value.length() - 1) == (char)0x27)
						value = value.substring(1, value.length() - 1);

					metaData.put(key, value);
				}

				if (metaData.size() > 0)
				{
					if (frameReceiver != null)
						frameReceiver.onMetaData(metaData);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.valueOf("", 29 * 23) + e.toString());
			}
		}
	}

	/**
	 * Restarting metaCounter makes the interval count from the first audio byte after the header.
	 */
	private void clearHeaderState()
	{
		this.headerBytes = null;
		
		metaCounter = 0;
	}
	
	/**
	 * Joins any pending bytes with the new input and scans the joined buffer for one of three
	 * 4-byte terminators. Returns the bytes of buf consumed. Example: with 10 pending and 20 new
	 * bytes and the terminator at index 25, headerBytes gets 25 bytes and 25+4-10 = 19 bytes of
	 * buf are consumed. Without a terminator, the scan ends at length-3 and the decrement makes
	 * the result equal len.
	 */
	private int readHeaderBytes(byte[] buf, int offset, int len)
	{
		int offsetStart = 0;
		int headerBufferLen = 0;
		
		byte[] headerBuffer = null;
		if (pendingHeader != null) {
			headerBufferLen = pendingHeader.length;
			headerBuffer = new byte[pendingHeader.length + len];
			System.arraycopy(pendingHeader, 0, headerBuffer, 0, pendingHeader.length);
			System.arraycopy(buf, offset, headerBuffer, pendingHeader.length, len);
			pendingHeader = null;	// reset for the next block that doesn't fit
		}
		else {
			headerBuffer = new byte[len];
			System.arraycopy(buf, offset, headerBuffer, 0, len);
		}
				
		// look for the header terminator: \r\n\r\n, \n\n\n\n or \r\r\r\r
		for (offsetStart=0; offsetStart <= headerBuffer.length-4; offsetStart++)
		{
			if ((headerBuffer[offsetStart] == '\r' && headerBuffer[offsetStart+1] == '\n' && headerBuffer[offsetStart+2] == '\r' && headerBuffer[offsetStart+3] == '\n') ||
				(headerBuffer[offsetStart] == '\n' && headerBuffer[offsetStart+1] == '\n' && headerBuffer[offsetStart+2] == '\n' && headerBuffer[offsetStart+3] == '\n') ||
				(headerBuffer[offsetStart] == '\r' && headerBuffer[offsetStart+1] == '\r' && headerBuffer[offsetStart+2] == '\r' && headerBuffer[offsetStart+3] == '\r'))
			{
				blockComplete = true;
				break;
			}
		}

		if (!blockComplete)
		{
			pendingHeader = headerBuffer;
			offsetStart--;
		}
		else
		{
			pendingHeader = null;
			headerBytes = new byte[offsetStart];
			// the terminator is not included in headerBytes
			System.arraycopy(headerBuffer, 0, headerBytes, 0, offsetStart);
		}
		
		// number of bytes of buf consumed, including the terminator
		return offsetStart+4-headerBufferLen;
	}

	/**
	 * The format comes from the first entry of the headers map; a value with the matching prefix
	 * selects AAC, and anything else selects MP3. A missing or non-numeric interval leaves
	 * metaInterval at 0, so all following bytes are audio. Two further header values then choose
	 * between a redirect, a header callback and a warning.
	 */
	private void processHeader(byte[] b)
	{
		Map<String, String> headerStrings = parseHeaders(b);
		String categoryHeader = headerStrings.get(FileChunk.copyValueOf(1052 / 175, ""));
		String statusHeader = headerStrings.get(Base64.valueOf("", 19 - -18));

		String formatHeader = headers.get(Base64.valueOf("", 8 - 54));
		if (formatHeader != null && formatHeader.toLowerCase().startsWith(Base64.valueOf("", 96 / 32)))
			soundFormat = SOUNDFORMAT_AAC;
		else
			soundFormat = SOUNDFORMAT_MP3;

		metaInterval = 0;
		String sMetaInterval = headerStrings.get(Base64.valueOf("", 105 / 34));
		if (sMetaInterval != null)
		{
			try
			{
				metaInterval = Integer.parseInt(sMetaInterval);
			}
			catch (Exception e)
			{
			}
		}

		// If either value is missing, nothing is logged or forwarded, but the format and interval
		// set above still apply.
		if (categoryHeader != null && statusHeader != null)
		{
			if (categoryHeader.toLowerCase().startsWith(FileChunk.copyValueOf(1042 / 248, "")))
			{
				if (statusHeader.equals(FileChunk.copyValueOf(40 - 26, "")))
				{
					String redirectTarget = headerStrings.get(FileChunk.copyValueOf(948 / 242, ""));
					if (redirectTarget != null)
					{
						// Hands the redirect target from the headers to the receiver.
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.copyValueOf(19 + 35, "") + receiver.getStream().getName() + Base64.valueOf("", 98 + 110) + redirectTarget);
						receiver.doRedirect(redirectTarget);
					}
				}
				else if (statusHeader.equals(Base64.valueOf("", 32 - -21)))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.valueOf("", 57 * 33) + receiver.getStream().getName() + Base64.valueOf("", 27 + 105));
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headerStrings);
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.valueOf("", -54 - -29) + receiver.getStream().getName() + Base64.valueOf("", 31 - 10) + statusHeader);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.valueOf("", 71 - 50) + receiver.getStream().getName() + Base64.valueOf("", 1527 / 254) + headerStrings.get(Base64.valueOf("", -10 - 50)));
				if (statusHeader.startsWith("") && frameReceiver != null)
					frameReceiver.onHeaderData(headerStrings);
			}
		}
	}

	/**
	 * Decodes the bytes, turns every line break into \n and skips empty lines. The first line is
	 * stored whole and also as its three space-separated parts. Each other line is kept only if it
	 * splits into exactly two parts, with its key lowercased. If decoding throws, the map is
	 * returned empty.
	 */
	private Map<String, String> parseHeaders(byte[] b)
	{
		headers.clear();
		String[] lines = null;
		try
		{
			lines = (new String(b, receiver.getCharacterEncoding())).replace(FileChunk.copyValueOf(48 + 19, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.valueOf("", 49 + 112) + e.toString());
		}
		
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				String[] lineParts = null;
				if (lines[i].length() == 0)
					continue;
				
				if (i == 0)
				{
					try
					{
						lineParts = lines[i].split(" ");
						// A first line with fewer than three parts throws after the whole line has
						// been stored, so only the entries put before the failure remain.
						headers.put(Base64.valueOf("", 61 * 37), lines[i]);
						headers.put(FileChunk.copyValueOf(1270 / 209, ""), lineParts[0]);
						headers.put(Base64.valueOf("", 354 / 81), lineParts[1]);
						headers.put(FileChunk.copyValueOf(379 / 117, ""), lineParts[2]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.copyValueOf(26 - -55, "") + e.toString());
					}
					continue;
				}

				try
				{
					lineParts = lines[i].split(Base64.valueOf("", 623 / 147));
					if (lineParts.length != 2)
					{
						lineParts = lines[i].split("");
					}
						
					if (lineParts.length == 2)
					{
						headers.put(lineParts[0].toLowerCase(), lineParts[1]);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.copyValueOf(-28 - 2, "") + e.toString());
				}
			}
		}
		return headers;
	}

	/**
	 * The caller must check getAvailable first, because the copy is not bounded here.
	 */
	private final void readFromBuffer(byte[] buf, int bufPos, int bufLen)
	{
		System.arraycopy(audioBuffer, (int) readPosition, buf, bufPos, bufLen);
		readPosition += bufLen;
	}

	private final long getReadPosition()
	{
		return readPosition;
	}

	private final void setReadPosition(long readPosition)
	{
		this.readPosition = readPosition;
	}

	private final long getAvailable()
	{
		return bufferedBytes - readPosition;
	}

	/**
	 * Mode 3 gives 1 channel and every other mode gives 2. The config byte is 0x22 plus
	 * channels-1, combined with rate bits. Example: 44100 stereo gives 0x23 | 0x0C = 0x2F, 22050
	 * mono gives 0x22 | 0x08 = 0x2A, and 8000 adds no rate bits. The body is read from the current
	 * cursor, which must sit just after the frame header.
	 */
	private final void emitMp3Frame(MP3HeaderData mp3Header, int mp3HeaderInt, int bodyLen)
	{
		int frequency = MP3BufferedDecoder.frequency(mp3Header);
		int samples = MP3BufferedDecoder.samples_per_frame(mp3Header);
		int channels = 0;
		switch (mp3Header.h_mode)
		{
			case 0:
				channels = 2;
				break;
			case 1:
				channels = 2;
				break;
			case 2:
				channels = 2;
				break;
			case 3:
				channels = 1;
				break;
		}
		
		byte[] mp3header = new byte[4];
		byte mp3Config[] = new byte[1];
        mp3Config[0] = (byte)0x22;
        mp3Config[0] += (byte)(channels - 1);          
        if (frequency > 22050)
        	mp3Config[0] |= (byte)0x0C;
        else if (frequency > 11025)
        	mp3Config[0] |= (byte)0x08;
        else if (frequency > 8000)
        	mp3Config[0] |= (byte)0x04;

		// The header int is split big-endian, with its top byte first.
		mp3header[3] = (byte) (0xff & mp3HeaderInt); 
		mp3header[2] = (byte) (0xff & (mp3HeaderInt >> 8));
		mp3header[1] = (byte) (0xff & (mp3HeaderInt >> 16));
		mp3header[0] = (byte) (0xff & (mp3HeaderInt >> 24));
		
		byte[] mp3body = new byte[bodyLen];
		readFromBuffer(mp3body, 0, bodyLen);
		
		if (frameReceiver != null)
			frameReceiver.onFrameMP3(frequency, samples, channels, mp3header, mp3Config, mp3body);
	}

	/**
	 * Appends the bytes to the buffer. The start of the first frame is found only once
	 * SYNCBLOCKSIZE bytes are buffered. Frames are then emitted while complete, and the consumed
	 * bytes are compacted away. Returns false only after more than 5 consecutive undecodable
	 * frames, which makes addData schedule a reset.
	 */
	private final boolean processAacData(byte[] b, int pos, int len)
	{
		boolean result = true;
		try
		{
			if (audioBuffer == null)
				audioBuffer = new byte[len];

			// The buffer grows to the exact size needed. Example: 1000 buffered plus 500 new in a
			// 1200-byte array give a new 1500-byte array.
			if (audioBuffer.length < bufferedBytes + len)
			{
				byte[] newBuffer = new byte[(int) (bufferedBytes + len)];
				System.arraycopy(audioBuffer, 0, newBuffer, 0, (int) bufferedBytes);
				audioBuffer = newBuffer;
			}
						
			System.arraycopy(b, pos, audioBuffer, (int) bufferedBytes, len);
			bufferedBytes += len;
			
			if (firstChunk)
			{
				if (bufferedBytes < SYNCBLOCKSIZE)
					return true;
				
				setReadPosition(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedBytes));
				
				firstChunk = false;
			}
			
			int frames = 0;
			while (true)
			{
				long available = getAvailable();
				// With fewer than 7 bytes, parsing stops and waits for more data.
				if (available < 7)
					break;

				AACFrame frame = AACUtils.decodeFrame(audioBuffer, getReadPosition());
				if (frame == null)
				{
					// Forces a fresh start search on the next call, once more data is buffered.
					firstChunk = true;
					errorCount++;
		        	if (errorCount > 5)
		        	{
						if (sendWarningReport(System.currentTimeMillis()))
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.valueOf("", 58 + 2) + receiver.getStream().getName() + FileChunk.copyValueOf(-55 - -37, ""));
						}
						result = false;
		        	}
		        	else
		        	{
						if (sendWarningReport(System.currentTimeMillis()))
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.copyValueOf(-57 - -64, "") + receiver.getStream().getName() + Base64.valueOf("", 839 / 127));
						}
		        	}
					break;
				}
				
				// An incomplete frame stays buffered for the next call.
				if (available < frame.getSize())
					break;  
				
				if (codecConfigPending)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(frame, audioBuffer, getReadPosition());
					codecConfigPending = false;
				}
				
				if (frameReceiver != null)
					frameReceiver.onFrameAAC(frame, audioBuffer, getReadPosition());

				setReadPosition(getReadPosition()+frame.getSize());
				frames++;
				errorCount = 0;
			}
			
			if (frames > 0 && frameReceiver != null)
				frameReceiver.onTrim();

			// Moves the unread bytes to index 0 so the buffer holds only unparsed data.
			System.arraycopy(audioBuffer, (int) readPosition, audioBuffer, 0, (int) (bufferedBytes - readPosition));
			bufferedBytes -= readPosition;
			readPosition = 0;
		}
		catch (Exception e)
		{
			// Exceptions leave result true, so they are logged (rate-limited) without causing a
			// reset.
			if (sendWarningReport(System.currentTimeMillis()))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.valueOf("", 15 * 9) + pos + FileChunk.copyValueOf(44 - 38, "") + len + FileChunk.copyValueOf(61 * 31, "") + e.toString());
			}
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same buffering as processAacData, but frames are found through a 4-byte sliding window. A
	 * window that fails to sync moves by one byte. A valid frame needs its body plus the next 4
	 * bytes available, and the following header fills the window.
	 */
	private final boolean processMp3Data(byte[] b, int pos, int len)
	{
		boolean result = true;
		try
		{
			if (audioBuffer == null)
				audioBuffer = new byte[len];

			if (audioBuffer.length < bufferedBytes + len)
			{
				byte[] newBuffer = new byte[(int) (bufferedBytes + len)];
				System.arraycopy(audioBuffer, 0, newBuffer, 0, (int) bufferedBytes);
				audioBuffer = newBuffer;
			}
						
			System.arraycopy(b, pos, audioBuffer, (int) bufferedBytes, len);
			bufferedBytes += len;
			
			if (firstChunk)
			{
				if (bufferedBytes < SYNCBLOCKSIZE)
					return true;
				
				// Stays -1 when the hint header is absent or not numeric. A negative start
				// position from the search is clamped to 0.
				int chunkHint = -1;
				String sChunkHint = headers.get(FileChunk.copyValueOf(58 + 112, ""));
				if (sChunkHint != null)
				{
					try
					{
						chunkHint = Integer.parseInt(sChunkHint);
					}
					catch(Exception e)
					{
						chunkHint = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.valueOf("", -59 - 21) + sChunkHint);						
					}
				}
				int resumePos = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferedBytes, chunkHint);
				if (resumePos < 0)
					resumePos = 0;
				setReadPosition(resumePos);
				firstChunk = false;
			}

			int frames = 0;
			long available = getAvailable();
			if (available >= 4)
			{
				readFromBuffer(syncBuffer, 0, 4);
				available -= 4;
			
				while(true)
				{
					int mp3HeaderInt = MP3BufferedDecoder.syncHeader((byte)0, syncBuffer, mp3Header);
					if (mp3HeaderInt == 0)
					{
						if (sendWarningReport(System.currentTimeMillis()))
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.copyValueOf(60 - 33, "") + receiver.getStream().getName() + FileChunk.copyValueOf(397 / 75, ""));
						}
					}
					else
					{	
						MP3BufferedDecoder.decodeHeader(mp3HeaderInt, 0, mp3Header);
						
						int bodyLen = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						int samples = MP3BufferedDecoder.samples_per_frame(mp3Header);
						int bitrate = mp3Header.bitrate_instant();
						
						// Any out-of-range size, bitrate or sample count is treated as lost sync
						// rather than as a frame.
						if (bodyLen <= 0 || bodyLen > LARGEST_FRAMESIZE || bitrate <= 0 || samples <= 0)
						{
							firstChunk = true;
							errorCount++;
				        	if (errorCount > 5)
				        	{
								if (sendWarningReport(System.currentTimeMillis()))
								{
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.copyValueOf(98 - 15, "") + receiver.getStream().getName() + FileChunk.copyValueOf(51 * 3, ""));
								}
								result = false;
								break;
				        	}
				        	else
				        	{
								if (sendWarningReport(System.currentTimeMillis()))
								{
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.copyValueOf(53 * 3, "") + receiver.getStream().getName() + Base64.valueOf("", -34 - -12));
								}
				        	}
				        	break;
						}
						
			        	// Requires the body plus the next full header. Rewinding 4 puts the cursor
			        	// back at the window start, so this header is read again next call.
			        	// Example: 500 available and a body of 417 pass, because 421 <= 500.
			        	if ((bodyLen+4) > available)
			        	{
			        		setReadPosition(getReadPosition()-4);
			        		break;
			        	}
			         	
						emitMp3Frame(mp3Header, mp3HeaderInt, bodyLen);
						frames++;
						errorCount = 0;
	
						// Puts the first 3 bytes after the body into the window, and the shift
						// below adds the fourth.
						readFromBuffer(syncBuffer, 1, 3);
						available -= bodyLen+3;
					}

					// Stops once every buffered byte has been read into the window.
					if (available == 0)
						break;
	
					syncBuffer[0] = syncBuffer[1];
					syncBuffer[1] = syncBuffer[2];
					syncBuffer[2] = syncBuffer[3];
					readFromBuffer(syncBuffer, 3, 1);
					available -= 1;
				}
			}

			if (frames > 0 && frameReceiver != null)
				frameReceiver.onTrim();

			// Same compaction as the AAC path; the bytes before readPosition are discarded.
			System.arraycopy(audioBuffer, (int) readPosition, audioBuffer, 0, (int) (bufferedBytes - readPosition));
			bufferedBytes -= readPosition;
			readPosition = 0;
		}
		catch (Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.valueOf("", 429 / 76) + pos + FileChunk.copyValueOf(-6 - -35, "") + len + FileChunk.copyValueOf(332 / 74, "") + e.toString());
			}
			e.printStackTrace();
		}
		return result;
	}
}
