/*
 * Plays a live DVR stream by pulling repeater items from the stream's packetizer and writing them
 * to an output stream as chunked packets. init records the stream, packetizer and repeater names
 * and the application instance. Each call to the OutputStream play overload takes a repeater lock
 * on first use, sizes a scratch buffer to the client's send chunk size and fetches new items. It
 * hands them to sendRepeaterItems, which serializes each one and passes it to packetOutput.
 * lastSequence and packetizerId carry the position between calls, and close releases the lock.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> logClass = DvrLiveRepeaterPlayer.class;
	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;

	/**
	 * Sequence number to request next; -1 means start over, as after a packetizer change.
	 */
	private long lastSequence = -1;

	private byte[] workBuffer = null;
	private int chunkSize = 0;
	/**
	 * Id of the packetizer last read from; -1 before the first pass, so the first call always
	 * takes the initial-items path.
	 */
	private int packetizerId = -1;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasLivePacketizer = false;
	private IApplicationInstance appInstance = null;
	/**
	 * Cleared after the first play call, so the repeater lock is attempted only once per player.
	 */
	private boolean needsLock = true;
	/**
	 * Each warning flag lets its failure log once; both are reset after a pass that clears the
	 * store and encryption checks.
	 */
	private boolean warnNoPacketizer = true;
	private boolean warnEncryption = true;

	public DvrLiveRepeaterPlayer()
	{
	}

	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		this.stream = stream;
		this.packetizerName = this.stream.getLiveStreamPacketizer();
		this.repeaterName = this.stream.getLiveStreamRepeater();
		this.appInstance = streamMap.getAppInstance();
		// Checked against the repeater name, not the packetizer name; it decides whether play
		// takes the repeater lock.
		this.hasLivePacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
	}

	@Override
	public void close()
	{
		// Releases the lock play took before the base close runs.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Grows the buffer only when it is too small and never shrinks it; old contents are not kept.
	 */
	protected void checkWorkBuffer(int bufferSize)
	{
		boolean doAlloc = false;

		if (workBuffer == null)
			doAlloc = true;
		else if (workBuffer.length < bufferSize)
			doAlloc = true;

		if (doAlloc)
			workBuffer = new byte[bufferSize];
	}

	public int play(IMediaStream seekStream, OutputStream outStream, AMFObj amfIn, AMFObj amfOut, AMFObj filterObj, long[] seekRet)
	{
		return 0;
	}

	public int play(OutputStream outStream, AMFObj amfIn, AMFObj amfOut, AMFObj filterObj, long[] seekRet)
	{
		int ret = 0;

		if (needsLock)
		{
			if (hasLivePacketizer)
			{
				String streamName = stream.getName();
				String m_mediaCasterName = streamName;

				m_mediaCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, m_mediaCasterName);
				String repeaterKey = Base64.valueOf("", 352/78);
				streamLock.lockRepeaterStreams(m_mediaCasterName, appInstance, packetizerName, repeaterName, repeaterKey);
			}
			needsLock = false;
		}

		// Chunk size is reread on each call, so a change by the client applies to the next batch,
		// and the work buffer follows it.
		chunkSize = ((Client)stream.getClient()).getSendChunkSize();
		checkWorkBuffer(chunkSize);

		try
		{
			String streamName = stream.getName();
			IDvrStreamManager repeaterBase = null;
			ILiveStreamPacketizer repeater = stream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, true);

			if (repeater != null)
			{
				// Only DVR stream managers are served; any other packetizer type sends nothing and
				// logs no warning.
				if (repeater instanceof DvrStreamManagerBase)
				{
					repeaterBase = (IDvrStreamManager)repeater;

					IDvrStreamStore store = repeaterBase.getDefaultStreamingStore();
					if (store == null || !store.canPlay())
					{
						if (warnNoPacketizer)
						{
							String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 254/39), Base64.valueOf("", 897/206), contextStr, store));
							warnNoPacketizer = false;
						}
						// Nothing is sent until the default store exists and can play.
						return 0;
					}

					String recordingRepeaterSecret = repeaterBase.getEncryptionRepeaterSharedSecret();
					// Items are serialized with this secret, so an encrypted store with an empty
					// secret sends nothing.
					if (StringUtils.isEmpty(recordingRepeaterSecret) && store.hasEncryption())
					{
						if (warnEncryption)
						{
							String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
							WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(68+31, ""), FileChunk.copyValueOf(26-49, ""), contextStr, FileChunk.copyValueOf(369/116, "")));
							warnEncryption = false;
						}
						return 0;
					}
					warnNoPacketizer = true;
					warnEncryption = true;

					List<DvrRepeaterHolder> liveStreamPacketsCache = new ArrayList<DvrRepeaterHolder>();

					int newPacketizerId = repeater.getLiveStreamPacketizerId();
					// A different id, including the first call while packetizerId is -1, gets a
					// repeater message and the initial items instead of a continuation.
					if (packetizerId != newPacketizerId)
					{
						lastSequence = -1;

						// add a repeater message, chosen by whether a packetizer was seen before

						String repeaterMsg = packetizerId > 0 ? FileChunk.copyValueOf(961/172, "") : FileChunk.copyValueOf(1-37, "");

						liveStreamPacketsCache.add(DvrRepeaterHolder.createRepeaterMessage(repeaterMsg));

						// add initial packets

						repeaterBase.getInitialRepeaterItems(liveStreamPacketsCache);
					}
					else
					{
						// Same packetizer: only items from lastSequence on are added.
						repeaterBase.getRepeaterItemsDvr(liveStreamPacketsCache, lastSequence);
					}
					packetizerId = newPacketizerId;

					int cacheSize = liveStreamPacketsCache.size();

					if (cacheSize > 0)
					{
						ret += sendRepeaterItems(liveStreamPacketsCache, recordingRepeaterSecret, outStream, amfIn, amfOut, filterObj, seekRet);
						// The next request starts after the last item sent: a batch ending at
						// sequence 41 sets lastSequence to 42.
						lastSequence = liveStreamPacketsCache.get(cacheSize - 1).getSequence() + 1;
					}
				}
			}
			else
			{
				// No packetizer was found: warn once and send nothing.
				if (warnNoPacketizer)
				{
					String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(939/153, ""), Base64.valueOf("", 86+108), contextStr, packetizerName));
					warnNoPacketizer = false;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(754/110, "") + e.toString());
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * These overloads do no work and always succeed; data flows only through the OutputStream
	 * overload.
	 */
	public boolean play(IMediaStream seekStream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Each holder is serialized with the shared secret, and holders that serialize to null are
	 * skipped. An exception ends the batch, leaving the remaining items unsent.
	 */
	private final int sendRepeaterItems(List<DvrRepeaterHolder> liveStreamPacketCache, String recordingRepeaterSecret, OutputStream outStream, AMFObj amfIn, AMFObj amfOut, AMFObj filterObj, long[] seekRet)
	{
		int ret = 0;

		try
		{
			for (DvrRepeaterHolder dh : liveStreamPacketCache)
			{
				DvrRepeaterHolderSerialized dhs = dh.serialize(recordingRepeaterSecret);

				if (dhs == null)
					continue;

				packetOutput(outStream, dhs.getHeader(), dhs.getHoffset(), dhs.getHlen(), dhs.getData(), dhs.getDoffset(), dhs.getDlen(), dhs.getTimecode(), dhs.getType(), amfOut, workBuffer, chunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(11-(-18), "") + e.toString());
		}

		return ret;
	}

	/**
	 * Writes one message as a chunk header followed by its payload, split into chunkSize pieces.
	 * amfOut keeps the per-channel state (last absolute timecode, stored delta, size, type,
	 * source), so fields matching the previous message are left out of the header. buf is scratch
	 * space indexed up to 11. Returns the number of bytes written.
	 */
	public int packetOutput(OutputStream outStream, byte[] headerBuffer, int headerOffset, int headerSize, byte[] dataBuffer, int bufferOffset, int bufferSize, long longTimecode, int chunkVars, AMFObj amfOut, byte[] buf, int chunkSize)
	{
		int ret = 0;

		try
		{
			int objId = amfOut.getId();

			int src = 1;
			int size = headerSize + bufferSize;

			boolean newChunk = amfOut.isNew();

			IFasterByteArrayWriteReference fastOutStream = null;
			if (outStream instanceof IFasterByteArrayWriteReference)
			{
				fastOutStream = (IFasterByteArrayWriteReference)outStream;
			}

			// A timecode earlier than the last one cannot be sent as a delta, so it forces a full
			// header, as a new channel does.
			if (!newChunk)
				newChunk |= longTimecode < amfOut.getAbsTimecode();

			// Example: previous absolute 1000 and now 1040 gives a delta of 40; a new chunk sends
			// 1040 itself.
			long timecode = newChunk ? longTimecode : longTimecode - amfOut.getAbsTimecode();

			amfOut.setAbsTimecodeLong(longTimecode);

			boolean headerDirty = newChunk;
			amfOut.setNew(false);

			// ch0Len counts header bytes in buf: 1 for the id byte, plus 4 for source, 4 for size
			// and type, and 3 for timecode. The only totals are 1, 4, 8 and 12, because source
			// forces the other two fields and size forces the timecode.
			int ch0Len = 1;

			buf[0] = (byte)(0xFF & objId);

			if (headerDirty || amfOut.getSrc() != src)
			{
				// Source goes little-endian into bytes 8 to 11, after size and type. It is written
				// only together with every other field, so the bytes sent from buf stay
				// contiguous.
				buf[8] = (byte)(0xFF & src);
				buf[9] = (byte)(0xFF & (src >> 8));
				buf[10] = (byte)(0xFF & (src >> 16));
				buf[11] = (byte)(0xFF & (src >> 24));
				amfOut.setSrc(src);
				ch0Len += 4;
				headerDirty = true;
			}

			if (headerDirty || amfOut.getSize() != size)
			{
				// Size is 24-bit big-endian in bytes 4 to 6, with the message type in byte 7.
				buf[1 + 3] = (byte)(0xFF & (size >> 16));
				buf[2 + 3] = (byte)(0xFF & (size >> 8));
				buf[3 + 3] = (byte)(0xFF & size);
				buf[4 + 3] = (byte)(chunkVars);
				amfOut.setSize(size);
				amfOut.setType(chunkVars);
				ch0Len += 4;
				headerDirty = true;
			}

			// from the all-ones 24-bit value on, the timecode follows the header in four bytes
			boolean extendedTimecode = false;

			// After an absolute timecode, the next header must carry a delta even if the stored
			// value matches, hence the last-sent flag.
			boolean hasTimecode = headerDirty || amfOut.getTimecode() != timecode || amfOut.isLastSentAbsTimecode();

			if (hasTimecode)
			{
				extendedTimecode = timecode >= 0xffffffL;
				long tmpTimecode = extendedTimecode ? 0xffffffL : timecode;

				buf[1] = (byte)(0xFFL & (tmpTimecode >> 16));
				buf[2] = (byte)(0xFFL & (tmpTimecode >> 8));
				buf[3] = (byte)(0xFFL & tmpTimecode);

				// A new chunk stores 0 rather than its absolute value, since later comparisons are
				// between deltas.
				amfOut.setTimecode(newChunk ? 0 : timecode);
				ch0Len += 3;
			}

			amfOut.setLastSentAbsTimecode(newChunk);

			// Ids from 64 up use a two- or three-byte id header holding the id minus 64, low byte
			// first. Id 70 gives fmt|0, 6; id 400 gives fmt|1, 0x50, 0x01.
			if (objId >= 64)
			{
				int chunkObjId = objId - 64;
				int sizeHeaderBytes = chunkObjId > 255 ? 3 : 2;
				byte[] idHeader = new byte[sizeHeaderBytes];

				// The top two bits say which fields follow: 0xC0 none (ch0Len 1), 0x80 timecode
				// only, 0x40 timecode plus size and type, 0x00 all of them.
				switch (ch0Len)
				{
					case 1:
						idHeader[0] = (byte)(0xC0 + (sizeHeaderBytes - 2));
						break;
					case 4:
						idHeader[0] = (byte)(0x80 + (sizeHeaderBytes - 2));
						break;
					case 8:
						idHeader[0] = (byte)(0x40 + (sizeHeaderBytes - 2));
						break;
					case 12:
						idHeader[0] = (byte)(0x00 + (sizeHeaderBytes - 2));
						break;
				}

				idHeader[1] = (byte)(0xff & chunkObjId);

				if (sizeHeaderBytes == 3)
				{
					idHeader[2] = (byte)(0xff & (chunkObjId >> 8));
				}

				if (fastOutStream != null)
				{
					fastOutStream.write(idHeader, 0, sizeHeaderBytes, true);

					byte[] chunkBuffer = new byte[ch0Len - 1];
					System.arraycopy(buf, 1, chunkBuffer, 0, ch0Len - 1);

					fastOutStream.write(chunkBuffer, 0, chunkBuffer.length, true);
				}
				else
				{
					outStream.write(idHeader, 0, sizeHeaderBytes);
					outStream.write(buf, 1, ch0Len - 1);
				}

				// idHeader stands in for buf[0], so one byte is subtracted from the count.
				ret += ch0Len + sizeHeaderBytes - 1;
			}
			else
			{
				// For ch0Len 12 the top bits stay 0, which ids below 64 already have.
				switch (ch0Len)
				{
					case 1:
						buf[0] |= 0xC0;
						break;
					case 4:
						buf[0] |= 0x80;
						break;
					case 8:
						buf[0] |= 0x40;
						break;
				}

				if (fastOutStream != null)
				{
					byte[] chunkBuffer = new byte[ch0Len];
					System.arraycopy(buf, 0, chunkBuffer, 0, ch0Len);

					fastOutStream.write(chunkBuffer, 0, chunkBuffer.length, true);
				}
				else
				{
					outStream.write(buf, 0, ch0Len);
				}

				ret += ch0Len;
			}

			// The full 32-bit timecode follows the header whenever the 24-bit field holds the
			// marker value.
			if (extendedTimecode)
			{
				buf[0] = (byte)(0xFFL & (timecode >> 24));
				buf[1] = (byte)(0xFFL & (timecode >> 16));
				buf[2] = (byte)(0xFFL & (timecode >> 8));
				buf[3] = (byte)(0xFFL & timecode);

				if (fastOutStream != null)
				{
					byte[] chunkBuffer = new byte[4];
					System.arraycopy(buf, 0, chunkBuffer, 0, 4);

					fastOutStream.write(chunkBuffer, 0, chunkBuffer.length, true);
				}
				else
				{
					outStream.write(buf, 0, 4);
				}

				ret += 4;
			}

			// Example with a 5-byte header, 300 data bytes and chunkSize 128: the pieces are 128,
			// 128 and 49 bytes. The first piece holds 5 header bytes and 123 data bytes, and a
			// continuation header precedes the second and third.
			if (size > 0)
			{
				int totalSize = headerSize + bufferSize;
				int headerSent = 0;
				int dataSent = 0;
				int s4 = 0;

				while (true)
				{
					// Each piece after the first gets a continuation header with top bits 0xC0 for
					// the same id, repeating the extended timecode when it is in use.
					if (headerSent + dataSent > 0)
					{
						if (objId >= 64)
						{
							int chunkObjId = objId - 64;

							int sizeHeaderBytes = chunkObjId > 255 ? 3 : 2;

							buf[0] = (byte)(0xC0 + (sizeHeaderBytes - 2));
							buf[1] = (byte)(0xFF & chunkObjId);

							if (sizeHeaderBytes == 3)
							{
								buf[1 + 1] = (byte)(0xFF & (chunkObjId >> 8));
							}

							if (fastOutStream != null)
							{
								byte[] chunkBuffer = new byte[sizeHeaderBytes];
								System.arraycopy(buf, 0, chunkBuffer, 0, sizeHeaderBytes);

								fastOutStream.write(chunkBuffer, 0, chunkBuffer.length, true);
							}
							else
							{
								outStream.write(buf, 0, sizeHeaderBytes);
							}

							ret += sizeHeaderBytes;
						}
						else
						{
							buf[0] = (byte)(0xC0 | (0xFF & objId));

							if (fastOutStream != null)
							{
								byte[] chunkBuffer = new byte[1];
								System.arraycopy(buf, 0, chunkBuffer, 0, 1);

								fastOutStream.write(chunkBuffer, 0, chunkBuffer.length, true);
							}
							else
							{
								outStream.write(buf, 0, 1);
							}

							ret += 1;
						}

						if (extendedTimecode)
						{
							buf[0] = (byte)(0xFFL & (timecode >> 24));
							buf[1] = (byte)(0xFFL & (timecode >> 16));
							buf[2] = (byte)(0xFFL & (timecode >> 8));
							buf[3] = (byte)(0xFFL & timecode);

							if (fastOutStream != null)
							{
								byte[] chunkBuffer = new byte[4];
								System.arraycopy(buf, 0, chunkBuffer, 0, 4);

								fastOutStream.write(chunkBuffer, 0, chunkBuffer.length, true);
							}
							else
							{
								outStream.write(buf, 0, 4);
							}

							ret += 4;
						}
					}

					// Each piece is capped at chunkSize and at what is left, and header bytes are
					// drained before data bytes within the same piece.
					int remaining = chunkSize;
					if (remaining > totalSize - (headerSent + dataSent))
						remaining = totalSize - (headerSent + dataSent);

					if (remaining > 0 && headerSent < headerSize)
					{
						int count = remaining;
						if (count > headerSize - headerSent)
							count = headerSize - headerSent;

						if (fastOutStream != null)
						{
							fastOutStream.write(headerBuffer,headerOffset + headerSent, count, true);
						}
						else
						{
							outStream.write(headerBuffer, headerOffset + headerSent, count);
						}

						headerSent += count;
						ret += count;
						remaining -= count;
					}

					if (remaining > 0 && dataSent < bufferSize)
					{
						int count = remaining;
						if (count > bufferSize - dataSent)
							count = bufferSize - dataSent;

						if (fastOutStream != null)
						{
							fastOutStream.write(dataBuffer,bufferOffset + dataSent, count, true);
						}
						else
						{
							outStream.write(dataBuffer, bufferOffset + dataSent, count);
						}

						dataSent += count;
						ret += count;
						remaining -= count;
					}

					if (headerSent + dataSent >= totalSize)
						break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 189/34) + e.toString());
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Joins the application, instance and stream names for log messages. Without an instance a
	 * fixed fallback is used, still followed by the stream name when one is set.
	 */
	public String getContextStr()
	{
		String ret;

		if (appInstance != null)
			ret = appInstance.getApplication().getName() + "" + appInstance.getName() + "";
		else
			ret = Base64.valueOf("", -45-(-26));

		if (stream != null)
			ret += stream.getName();

		return ret;
	}

}
