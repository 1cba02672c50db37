/*
 * Reads the duration and bitrate of stored media through a media reader chosen by file extension.
 * Writes media messages to an output stream as RTMP-style chunks, and loads stream definitions
 * from an XML file into a StreamList. Each length and bitrate method follows one pattern: get a
 * reader from the virtual host's reader list, init it on the app's storage path, read, close, and
 * return 0 on failure. directOutput and packetOutput both fill a caller-supplied header buffer of
 * at least 12 bytes. They keep per-channel header state in an AMFObj, so calls for one channel
 * must share that AMFObj in send order for the compressed headers to line up.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static helpers with no fields, so all per-channel state lives in the AMFObj and the
 * header buffer that callers pass in.
 */
public class StreamUtils
{

	/**
	 * Returns the duration of the file behind an existing stream, using the stream's own extension
	 * and name. Yields 0 when no reader is registered for the extension or when init or the
	 * duration read throws.
	 */
	public static double getStreamLength(IMediaStream stream)
	{
		double durationSeconds = 0;

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String elementName = stream.getName();

		try
		{
			IMediaReader reader = null;

			reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (reader != null)
			{
				String path = appInstance.getStreamStoragePath();
				reader.init(appInstance, stream, stream.getExt(), path, stream.getName());

				// The reader's duration is scaled by 1000.0, a double, so the fraction survives:
				// 1250 becomes 1.25, where integer division would give 1.
				durationSeconds = reader.getDuration() / 1000.0;

				reader.close();
			}

		}
		catch (Exception e)
		{
			// Failures are only logged, with the app instance and stream name. The method then
			// returns durationSeconds, which is 0 unless the exception came after the assignment,
			// for example from close.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.copyValueOf(21 - -50, "") + appInstance + "" + elementName + Base64.valueOf("", -54 - -24) + e.toString());
		}

		return durationSeconds;

	}

	/**
	 * Computes the average rate as file length in bytes times 8, over duration in seconds.
	 * Example: 5,000,000 bytes over 40 seconds gives 1,000,000. Returns 0 when there is no reader,
	 * zero duration or an exception.
	 */
	public static double getStreamBitrate(IMediaStream stream)
	{
		double bitrate = 0;

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String elementName = stream.getName();

		try
		{
			IMediaReader reader = null;

			reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (reader != null)
			{
				String path = appInstance.getStreamStoragePath();
				reader.init(appInstance, stream, stream.getExt(), path, stream.getName());

				double durationSeconds = reader.getDuration() / 1000.0;
				long length = reader.getLength();

				// Zero duration leaves bitrate at 0 instead of dividing. Multiplying by 8.0 turns
				// the product into a double, so very large lengths cannot overflow a long
				// multiply.
				if (durationSeconds != 0)
					bitrate = (length * 8.0) / durationSeconds;

				reader.close();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.copyValueOf(83 - 45, "") + appInstance + "" + elementName + Base64.valueOf("", 53 * 39) + e.toString());
		}

		return bitrate;
	}

	/**
	 * Does the same duration lookup for a stream that may not be open. The name string is split
	 * into stream name and extension, and a disconnected stream object is built only to satisfy
	 * reader.init.
	 */
	public static double getStreamLength(IApplicationInstance appInstance, String elementName)
	{
		double durationSeconds = 0;

		// metaTokens[0] is the stream name and metaTokens[1] the extension used to pick the
		// reader. Both are read without a length check, so decodeStreamExtension must return at
		// least two entries.
		String[] metaTokens = ModuleUtils.decodeStreamExtension(elementName, FileChunk.copyValueOf(40 - 33, ""));

		String streamNameToPlay = metaTokens[0];
		String extension = metaTokens[1];

		boolean hasPrefix = (streamNameToPlay.indexOf(FileChunk.copyValueOf(3 * 53, "")) >= 0);

		String query = "";
		int queryIdx = streamNameToPlay.indexOf("");
		// When hasPrefix is false and queryIdx is not negative, everything after queryIdx moves
		// into query and the name is cut at queryIdx. With a prefix, the name stays whole and
		// query stays empty.
		if (!hasPrefix && queryIdx >= 0)
		{
			query = streamNameToPlay.substring(queryIdx + 1);
			streamNameToPlay = streamNameToPlay.substring(0, queryIdx);
		}

		try
		{
			IMediaReader reader = null;

			reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), extension);
			if (reader != null)
			{

				MediaStreamMap streams = appInstance.getStreams();
				// reader.init takes an IMediaStream, so an unconnected MediaStreamDisconnected is
				// initialised against the app's stream map and named with the parsed name,
				// extension and query.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamNameToPlay, null, extension, query, 0.0, -1.0, 1);

				String path = appInstance.getStreamStoragePath();
				reader.init(appInstance, stream, extension, path, streamNameToPlay);

				durationSeconds = reader.getDuration() / 1000.0;

				reader.close();
			}

		}
		catch (Exception e)
		{
			// Logs the possibly trimmed stream name rather than the raw elementName.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.copyValueOf(452 / 75, "") + appInstance + "" + streamNameToPlay + Base64.valueOf("", -23 - -32) + e.toString());
		}

		return durationSeconds;
	}

	/**
	 * Bitrate counterpart of the name-based getStreamLength, with the same parsing and placeholder
	 * stream. Only the final bytes-times-8-over-seconds step differs.
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance, String elementName)
	{
		double bitrate = 0;

		String[] metaTokens = ModuleUtils.decodeStreamExtension(elementName, FileChunk.copyValueOf(336 / 67, ""));

		String streamNameToPlay = metaTokens[0];
		String extension = metaTokens[1];

		boolean hasPrefix = (streamNameToPlay.indexOf(Base64.valueOf("", 9 * 47)) >= 0);

		String query = "";
		int queryIdx = streamNameToPlay.indexOf("");
		if (!hasPrefix && queryIdx >= 0)
		{
			query = streamNameToPlay.substring(queryIdx + 1);
			streamNameToPlay = streamNameToPlay.substring(0, queryIdx);
		}

		try
		{
			IMediaReader reader = null;

			reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), extension);
			if (reader != null)
			{

				MediaStreamMap streams = appInstance.getStreams();
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamNameToPlay, null, extension, query, 0.0, -1.0, 1);

				String path = appInstance.getStreamStoragePath();
				reader.init(appInstance, stream, extension, path, streamNameToPlay);

				double durationSeconds = reader.getDuration() / 1000.0;
				long length = reader.getLength();

				if (durationSeconds != 0)
					bitrate = (length * 8.0) / durationSeconds;

				reader.close();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.valueOf("", 1 + 25) + appInstance + "" + streamNameToPlay + FileChunk.copyValueOf(31 * 23, "") + e.toString());
		}

		return bitrate;
	}

	/**
	 * Writes one message from raw bytes as chunks: metaData[0] is the type, metaData[1] the
	 * payload size and metaData[2] the timecode. Header fields are compared with what
	 * amfSendObject last recorded, and only changed ones are sent. Timecodes here are absolute,
	 * not deltas. Returns the count of header, extended-timecode and payload bytes written.
	 */
	public static int directOutput(byte[] bytesIn, int[] metaData, boolean headerFullSend, int messageStreamId, OutputStream os, AMFObj amfSendObject, byte[] packetHeaderBytes, int maxFragSize) {
		int bytesSent = 0;

		try
		{
			// Masking with 0xffffffffL reads the int as unsigned, so -1 becomes 4294967295 and the
			// range check below sees the unsigned value.
			long timeCode = metaData[2] & 0xffffffffL;
			int size = metaData[1];
			int type = metaData[0];

			int id = amfSendObject.getId();
			// A first use of this AMFObj or headerFullSend forces every field. Clearing isNew here
			// means only the first call for a channel gets the forced header.
			boolean fullSend = amfSendObject.isNew() || headerFullSend;
			amfSendObject.setNew(false);

			// headerSize counts the basic byte plus the fields included, and can end only as 1, 4,
			// 8 or 12. A changed stream id sets fullSend, which pulls in size, type and timecode.
			// A changed size pulls in the timecode.
			int headerSize = 1;

			// For ids below 64, byte 0 holds the id, and the format bits are ORed in once
			// headerSize is known.
			packetHeaderBytes[0] = (byte) (0xff & id);

			if (fullSend || amfSendObject.getSrc() != messageStreamId)
			{
				// Bytes 8 to 11 carry the message stream id little-endian, unlike the big-endian
				// size and timecode fields.
				packetHeaderBytes[8] = (byte) (0xff & (messageStreamId));
				packetHeaderBytes[9] = (byte) (0xff & (messageStreamId >> 8));
				packetHeaderBytes[10] = (byte) (0xff & (messageStreamId >> 16));
				packetHeaderBytes[11] = (byte) (0xff & (messageStreamId >> 24));
				amfSendObject.setSrc(messageStreamId);
				headerSize += 4;
				fullSend = true;
			}

			if (fullSend || amfSendObject.getSize() != size)
			{
				// Size goes out as three big-endian bytes in slots 4 to 6. Byte 7 is the message
				// type.
				packetHeaderBytes[4] = (byte) (0xff & (size >> 16));
				packetHeaderBytes[5] = (byte) (0xff & (size >> 8));
				packetHeaderBytes[6] = (byte) (0xff & (size));
				packetHeaderBytes[7] = (byte) (type);

				amfSendObject.setSize(size);
				amfSendObject.setType(type);
				headerSize += 4;
				fullSend = true;
			}

			boolean requiresFourBytes = false;

			if (fullSend || amfSendObject.getTimecode() != timeCode)
			{
				// From 0xFFFFFF up, the header field is filled with 0xFF and the full four-byte
				// value follows the header. Example: timecode 20,000,000 gives 0xFFFFFF in the
				// header and 0x01312D00 after it.
				requiresFourBytes = timeCode >= 0xFFFFFF;

				if (requiresFourBytes)
				{
					packetHeaderBytes[1] = (byte) 0xff;
					packetHeaderBytes[2] = (byte) 0xff;
					packetHeaderBytes[3] = (byte) 0xff;
				}
				else
				{
					packetHeaderBytes[1] = (byte) (0xFF & (timeCode >> 16));
					packetHeaderBytes[2] = (byte) (0xFF & (timeCode >> 8));
					packetHeaderBytes[3] = (byte) (0xFF & (timeCode));
				}

				amfSendObject.setTimecode(timeCode);
				headerSize += 3;
				fullSend = true;
			}

			// Ids of 64 and up use a two-byte basic header: format bits with zero low bits, then
			// id - 64. Example: id 70 with a 12-byte header gives 0x00, 0x06. The remaining
			// headerSize - 1 field bytes follow from buffer index 1.
			if (id >= 64)
			{
				byte[] idHeader = new byte[2];

				switch (headerSize)
				{
					case 1:
						idHeader[0] = (byte) 0xC0;
						break;
					case 4:
						idHeader[0] = (byte) 0x80;
						break;
					case 8:
						idHeader[0] = (byte) 0x40;
						break;
					case 12:
						idHeader[0] = (byte) 0x00;
						break;
				}

				idHeader[1] = (byte) ((id - 64) & 0xFF);
				os.write(idHeader, 0, 2);
				os.write(packetHeaderBytes, 1, headerSize - 1);
				// Two id bytes replace the one basic byte, hence headerSize + 1.
				bytesSent += headerSize + 1;
			}
			else
			{
				// The format bits are 0xC0 for a 1-byte header, 0x80 for 4 and 0x40 for 8. A
				// 12-byte header keeps the top bits at 0, so it needs no case.
				switch (headerSize)
				{
					case 1:
						packetHeaderBytes[0] |= 0xC0;
						break;
					case 4:
						packetHeaderBytes[0] |= 0x80;
						break;
					case 8:
						packetHeaderBytes[0] |= 0x40;
						break;
				}

				os.write(packetHeaderBytes, 0, headerSize);
				bytesSent += headerSize;
			}

			// Buffer bytes 0 to 3 are reused for the extended timecode. This must come after the
			// header write above, which still needed them.
			if (requiresFourBytes)
			{
				packetHeaderBytes[0] = (byte) (0xFF & (timeCode >> 24));
				packetHeaderBytes[1] = (byte) (0xFF & (timeCode >> 16));
				packetHeaderBytes[2] = (byte) (0xFF & (timeCode >> 8));
				packetHeaderBytes[3] = (byte) (0xFF & (timeCode));
				os.write(packetHeaderBytes, 0, 4);
				bytesSent += 4;
			}

			// Payload goes out in pieces of at most maxFragSize. Each piece after the first gets a
			// continuation header with format bits 0xC0, plus the extended timecode again when
			// used. Example: size 300 with maxFragSize 128 sends 128, 128 and 44 bytes with two
			// continuation headers. maxFragSize must be positive, and bytesIn must hold size
			// bytes.
			if (size > 0)
			{
				int bytesLeft = size;
				int index = 0;

				do
				{
					if (index > 0)
					{
						if (id >= 64)
						{
							packetHeaderBytes[0] = (byte) (0xc0);
							packetHeaderBytes[1] = (byte) ((id - 64) & 0xff);
							os.write(packetHeaderBytes, 0, 2);
							bytesSent += 2;
						}
						else
						{
							packetHeaderBytes[0] = (byte) ((0xffL & id) | 0xc0);
							os.write(packetHeaderBytes, 0, 1);
							bytesSent += 1;
						}

						if (requiresFourBytes)
						{
							packetHeaderBytes[0] = (byte) (0xFF & (timeCode >> 24));
							packetHeaderBytes[1] = (byte) (0xFF & (timeCode >> 16));
							packetHeaderBytes[2] = (byte) (0xFF & (timeCode >> 8));
							packetHeaderBytes[3] = (byte) (0xFF & (timeCode));
							os.write(packetHeaderBytes, 0, 4);
							bytesSent += 4;
						}
					}

					int copyBytes = maxFragSize;
					if (copyBytes > bytesLeft - index)
						copyBytes = bytesLeft - index;

					os.write(bytesIn, index, copyBytes);
					bytesSent += copyBytes;
					index += copyBytes;
				}
				while (index != bytesLeft);
			}

		}
		catch (Exception e)
		{
			// On an exception the return value counts only bytes written before it, while
			// amfSendObject may already hold the new header state.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.copyValueOf(57 * 27, "") + e.toString());

			e.printStackTrace();
		}

		return bytesSent;
	}

	/**
	 * Delegates with useFasterStreamWrite set to true.
	 */
	public static int packetOutput(OutputStream os, IMediaStream stream, AMFPacket amfRequest, long timecode, AMFObj amfSendObject, byte[] packetHeaderBytes, int maxFragSize)
	{
		return StreamUtils.packetOutput(os, stream, amfRequest, timecode, amfSendObject, packetHeaderBytes, maxFragSize, true);
	}

	/**
	 * Sends an AMFPacket as chunks, using timecode deltas between packets of one channel. A first
	 * packet, or one whose timecode goes backwards, carries the absolute value. Later packets
	 * carry timecode minus the last absolute timecode. The stream id comes from stream.getSrc(),
	 * and size is the data length, or 0 for null data.
	 */
	public static int packetOutput(OutputStream os, IMediaStream stream, AMFPacket amfRequest, long timecode, AMFObj amfSendObject, byte[] packetHeaderBytes, int maxFragSize, boolean useFasterStreamWrite)
	{

		int bytesSent = 0;

		try
		{
			byte[] bytesIn = amfRequest.getData();

			int id = amfSendObject.getId();
			int messageSrc = stream.getSrc();
			int size = bytesIn != null ? bytesIn.length : 0;
			int msgType = amfRequest.getType();

			boolean fullSend = amfSendObject.isNew();

			IFasterByteArrayWriteReference fabwr = null;

			// When allowed and the stream implements IFasterByteArrayWriteReference, every write
			// goes through fabwr.write with true as the last argument. Otherwise plain
			// OutputStream writes are used.
			if (useFasterStreamWrite && os instanceof IFasterByteArrayWriteReference)
				fabwr = (IFasterByteArrayWriteReference) os;

			// A timecode below the last absolute one cannot give a non-negative delta, so it
			// forces a full header.
			if (!fullSend)
				fullSend = timecode < amfSendObject.getAbsTimecode();

			// Example: last absolute 1000 and timecode 1040 give myTimecode 40. A timecode of 900
			// would instead force a full send with myTimecode 900.
			long myTimecode = fullSend ? timecode : timecode - amfSendObject.getAbsTimecode();

			// The absolute timecode is recorded before any write, so the next delta is measured
			// from this packet even if this write fails.
			amfSendObject.setAbsTimecodeLong(timecode);

			boolean fullHeader = fullSend;
			amfSendObject.setNew(false);

			int headerSize = 1;

			packetHeaderBytes[0] = (byte) (0xff & id);

			if (fullHeader || amfSendObject.getSrc() != messageSrc)
			{
				packetHeaderBytes[8] = (byte) (0xff & (messageSrc));
				packetHeaderBytes[9] = (byte) (0xff & (messageSrc >> 8));
				packetHeaderBytes[10] = (byte) (0xff & (messageSrc >> 16));
				packetHeaderBytes[11] = (byte) (0xff & (messageSrc >> 24));
				amfSendObject.setSrc(messageSrc);
				headerSize += 4;
				fullHeader = true;
			}

			if (fullHeader || amfSendObject.getSize() != size)
			{
				packetHeaderBytes[4] = (byte) (0xff & (size >> 16));
				packetHeaderBytes[5] = (byte) (0xff & (size >> 8));
				packetHeaderBytes[6] = (byte) (0xff & (size));
				packetHeaderBytes[7] = (byte) (msgType);

				amfSendObject.setSize(size);
				amfSendObject.setType(msgType);
				headerSize += 4;
				fullHeader = true;
			}

			boolean requiresFourBytes = false;

			// The header shrinks to one byte only when stream id, size and delta all match the
			// previous packet and that packet did not carry an absolute value.
			if (fullHeader || amfSendObject.getTimecode() != myTimecode || amfSendObject.isLastSentAbsTimecode())
			{
				// from the all-ones 24-bit value on, the timecode follows the header in four bytes
				requiresFourBytes = myTimecode >= 0xFFFFFFL;
				long headerTimecode = requiresFourBytes ? 0xFFFFFFL : myTimecode;

				packetHeaderBytes[1] = (byte) (0xFF & (headerTimecode >> 16));
				packetHeaderBytes[2] = (byte) (0xFF & (headerTimecode >> 8));
				packetHeaderBytes[3] = (byte) (0xFF & (headerTimecode));

				// After an absolute send the stored delta is 0. Together with the flag set below,
				// this makes the next packet always write its timecode field.
				amfSendObject.setTimecode(fullSend ? 0 : myTimecode);
				headerSize += 3;
				fullHeader = true;
			}

			amfSendObject.setLastSentAbsTimecode(fullSend);

			if (id >= 64)
			{
				//
				// meta ID
				//
				int id2 = id - 64;
				// An id - 64 above 255 needs a three-byte basic header, marked by low bits 1, with
				// id2 sent low byte first. Example: id 400 gives id2 336 and, for a 1-byte header,
				// 0xC1, 0x50, 0x01.
				int idHeaderLen = (id2 > 255) ? 3 : 2;

				byte[] idHeader = new byte[idHeaderLen];

				switch (headerSize)
				{
					case 1:
						idHeader[0] = (byte) (0xC0 + (idHeaderLen - 2));
						break;
					case 4:
						idHeader[0] = (byte) (0x80 + (idHeaderLen - 2));
						break;
					case 8:
						idHeader[0] = (byte) (0x40 + (idHeaderLen - 2));
						break;
					case 12:
						idHeader[0] = (byte) (0x00 + (idHeaderLen - 2));
						break;
				}

				idHeader[1] = (byte) (0xFF & id2);

				if (idHeaderLen == 3)
					idHeader[2] = (byte) (0xFF & (id2 >> 8));

				if (fabwr != null)
				{
					fabwr.write(idHeader, 0, idHeader.length, true);

					// Header slices are copied into fresh arrays before fabwr.write, so later
					// reuse of packetHeaderBytes in this call cannot change bytes already handed
					// over.
					byte[] tempBytes = new byte[headerSize - 1];
					System.arraycopy(packetHeaderBytes, 1, tempBytes, 0, tempBytes.length);
					fabwr.write(tempBytes, 0, tempBytes.length, true);
				}
				else
				{
					os.write(idHeader, 0, idHeader.length);
					os.write(packetHeaderBytes, 1, headerSize - 1);
				}

				// The idHeader bytes replace the single basic byte: a 12-byte header with a 3-byte
				// id header counts 14.
				bytesSent += headerSize + idHeader.length - 1;

			}
			else
			{
				switch (headerSize)
				{
					case 1:
						packetHeaderBytes[0] |= 0xC0;
						break;
					case 4:
						packetHeaderBytes[0] |= 0x80;
						break;
					case 8:
						packetHeaderBytes[0] |= 0x40;
						break;
				}

				if (fabwr != null)
				{
					byte[] tempBytes = new byte[headerSize];
					System.arraycopy(packetHeaderBytes, 0, tempBytes, 0, tempBytes.length);
					fabwr.write(tempBytes, 0, tempBytes.length, true);
				}
				else
					os.write(packetHeaderBytes, 0, headerSize);

				bytesSent += headerSize;
			}

			// The extended timecode follows the header as four big-endian bytes. It reuses buffer
			// bytes 0 to 3 only after the header has been written.
			if (requiresFourBytes)
			{
				packetHeaderBytes[0] = (byte) (0xFF & (myTimecode >> 24));
				packetHeaderBytes[1] = (byte) (0xFF & (myTimecode >> 16));
				packetHeaderBytes[2] = (byte) (0xFF & (myTimecode >> 8));
				packetHeaderBytes[3] = (byte) (0xFF & (myTimecode));

				if (fabwr != null)
				{
					byte[] tempBytes = new byte[4];
					System.arraycopy(packetHeaderBytes, 0, tempBytes, 0, tempBytes.length);
					fabwr.write(tempBytes, 0, tempBytes.length, true);
				}
				else
					os.write(packetHeaderBytes, 0, 4);

				bytesSent += 4;
			}

			if (size > 0)
			{
				// Payload that fits in one piece is written in a single call, with no continuation
				// headers.
				if (size <= maxFragSize)
				{
					if (fabwr != null)
						fabwr.write(bytesIn, 0, size, true);
					else

						os.write(bytesIn, 0, size);

					bytesSent += size;
				}
				else
				{
					// Each later piece starts with a 0xC0-format basic header in the same one-,
					// two- or three-byte form as the first, then the extended timecode when
					// requiresFourBytes. maxFragSize must be positive for index to advance.
					int bytesLeft = bytesIn.length;
					int index = 0;

					do
					{
						if (index > 0)
						{
							if (id >= 64)
							{
								int id2 = id - 64;
								int idHeaderLen = (id2 > 255) ? 3 : 2;

								packetHeaderBytes[0] = (byte) (0xC0 + (idHeaderLen - 2));
								packetHeaderBytes[1] = (byte) (0xFF & id2);

								if (idHeaderLen == 3)
									packetHeaderBytes[2] = (byte) (0xFF & (id2 >> 8));

								if (fabwr != null)
								{
									byte[] tempBytes = new byte[idHeaderLen];
									System.arraycopy(packetHeaderBytes, 0, tempBytes, 0, tempBytes.length);
									fabwr.write(tempBytes, 0, tempBytes.length, true);
								}
								else
									os.write(packetHeaderBytes, 0, idHeaderLen);

								bytesSent += idHeaderLen;
							}
							else
							{
								packetHeaderBytes[0] = (byte) ((0xffL & id) | 0xc0);

								if (fabwr != null)
								{
									byte[] tempBytes = new byte[1];
									System.arraycopy(packetHeaderBytes, 0, tempBytes, 0, tempBytes.length);
									fabwr.write(tempBytes, 0, tempBytes.length, true);
								}
								else
									os.write(packetHeaderBytes, 0, 1);

								bytesSent += 1;
							}

							if (requiresFourBytes)
							{
								packetHeaderBytes[0] = (byte) (0xFF & (myTimecode >> 24));
								packetHeaderBytes[1] = (byte) (0xFF & (myTimecode >> 16));
								packetHeaderBytes[2] = (byte) (0xFF & (myTimecode >> 8));
								packetHeaderBytes[3] = (byte) (0xFF & (myTimecode));

								if (fabwr != null)
								{
									byte[] tempBytes = new byte[4];
									System.arraycopy(packetHeaderBytes, 0, tempBytes, 0, tempBytes.length);
									fabwr.write(tempBytes, 0, tempBytes.length, true);
								}
								else
									os.write(packetHeaderBytes, 0, 4);

								bytesSent += 4;
							}
						}

						int copyBytes = maxFragSize;
						if (copyBytes > bytesLeft - index)
							copyBytes = bytesLeft - index;

						if (fabwr != null)
							fabwr.write(bytesIn, index, copyBytes, true);
						else

							os.write(bytesIn, index, copyBytes);

						bytesSent += copyBytes;
						index += copyBytes;
					}
					while (index != bytesLeft);
				}
			}

		}
		catch (Exception e)
		{
			// On an exception the return value counts only bytes written before it.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.valueOf("", 957 / 203) + e.toString());
			e.printStackTrace();
		}

		return bytesSent;
	}

	/**
	 * Parses an XML file and puts one StreamItem per matched element into
	 * streamList.getStreamDefs(), keyed by its name. A parse or XPath error is logged and stops
	 * loading, and items added before it stay in the list.
	 */
	public static void loadConfigFile(StreamList streamList, String configFilePath)
	{

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.copyValueOf(44 + 59, "") + configFilePath);

		try
		{
			// parse the conditional items
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off and entity references are
			// left unexpanded, so parsing does not pull in content from outside the file.
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setExpandEntityReferences(false);
			Document conditionalDoc = docFactory.newDocumentBuilder().parse(configFilePath);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			String condString = Base64.valueOf("", -54 - -55);
			String propString = Base64.valueOf("", 55 * 3);

			XPathExpression condExpression = null;
			XPathExpression propExpression = null;

			if (conditionalDoc != null)
			{
				Element docElem = conditionalDoc.getDocumentElement();
				condExpression = xPath.compile(condString);
				propExpression = xPath.compile(propString);

				// condExpression is evaluated from the root element. propExpression is later
				// evaluated from each matched node, so its path is relative to that node.
				NodeList condNodeList = (NodeList) condExpression.evaluate(docElem, XPathConstants.NODESET);
				if (condNodeList != null)
				{

					for (int i = 0; i < condNodeList.getLength(); i++)
					{

						Node condNode = condNodeList.item(i);
						Element condElement = (Element) condNode;

						Node nameNode = XMLUtils.getNodeByTagName(condElement, Base64.valueOf("", 144 / 40));
						Node srcNode = XMLUtils.getNodeByTagName(condElement, FileChunk.copyValueOf(896 / 143, ""));
						Node extNode = XMLUtils.getNodeByTagName(condElement, Base64.valueOf("", 61 * 13));

						// Elements missing any of the three children are skipped without a log
						// entry.
						if (nameNode != null && srcNode != null && extNode != null)
						{
							String condName = XMLUtils.getNodeValue(nameNode);
							String condSrc = XMLUtils.getNodeValue(srcNode);
							String streamExt = XMLUtils.getNodeValue(extNode);

							// One fixed extension value, matched case-insensitively, is stored as
							// a null extension.
							if (streamExt.compareToIgnoreCase(FileChunk.copyValueOf(43 * 19, "")) == 0)
								streamExt = null;

							StreamItem si = new StreamItem(condName, condSrc, streamExt);
							streamList.getStreamDefs().put(condName, si);

							// The description is optional and is set only when that child is
							// present.
							Element descNode = (Element) XMLUtils.getNodeByTagName(condElement, Base64.valueOf("", 680 / 220));
							if (descNode != null)
								si.setDescription(XMLUtils.getNodeValue(descNode));

							WMSProperties streamProps = si.getProperties();

							// Property nodes under this element are loaded into the item's own
							// WMSProperties.
							NodeList propertiesNodeList = (NodeList) propExpression.evaluate(condNode, XPathConstants.NODESET);
							if (propertiesNodeList != null)
							{
								XMLUtils.loadConfigProperies(propertiesNodeList, streamProps);
							}

							WMSLoggerFactory.getLogger(StreamUtils.class).debug(si.toString());
						}

					}
				}
				else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(
							FileChunk.copyValueOf(-51 - 28, "") + configFilePath + Base64.valueOf("", 82 + 76) + condString + FileChunk.copyValueOf(1103 / 164, ""));

			}

		}
		catch (Exception e)
		{
			// Logs the file path with the exception. Items already put into streamList stay there.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.valueOf("", 61 - 35) + configFilePath + FileChunk.copyValueOf(41 * 55, "") + e.toString());
			e.printStackTrace();
		}
	}
}
