/*
 * Gathers the file positions of audio, video and data samples, then reads them all into one shared
 * byte buffer on a worker thread so callers can fetch each sample by stream type and timestamp. A
 * producer fills the request with addPacket, setFileStream and setReadAheadTrigger. run then does
 * the reads while a consumer blocks in waitForComplete until run sets complete and notifies. Each
 * stream's packets sit in an array indexed by pts minus the first pts added for that stream. After
 * run, every packet points into buffer at its own offset.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Both the starting capacity and the growth step of each packet array.
	 */
	public static final int BLOCKSIZE = 100;

	/**
	 * Each stream has three fields: a slot array, the pts of its first packet (slot 0), and the
	 * number of packets added; run and getReadAheadPacket treat the first count slots as filled.
	 */
	H264ReadAheadPacket[] audioPackets = null;
	long audioBase = 0;
	int audioCount = 0;
	H264ReadAheadPacket[] videoPackets = null;
	long videoBase = 0;
	int videoCount = 0;
	H264ReadAheadPacket[] dataPackets = null;
	long dataBase = 0;
	int dataCount = 0;

	/**
	 * clear does not reset the buffer, and run only replaces it when it is too small, so one
	 * allocation serves repeated requests.
	 */
	private byte[] buffer = null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	/**
	 * A byte offset into buffer: run marks each packet that starts at or past it with
	 * isAfterTrigger.
	 */
	private long readAheadTrigger = 0;

	private H264CursorPosition cursorPosition = null;
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;

	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}

	/**
	 * Resets the bases and counts but keeps the packet arrays, buffer, dataTrack and handler, so a
	 * cleared request is refilled from slot 0 without reallocating.
	 */
	public void clear()
	{
		audioBase = 0;
		audioCount = 0;
		videoBase = 0;
		videoCount = 0;
		dataBase = 0;
		dataCount = 0;
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}

	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}

	/**
	 * streamType 8 goes to audio, 9 to video and every other value to data; the first packet of a
	 * stream fixes its base pts.
	 */
	public void addPacket(int streamType, long pts, long filePos, long bufSize, long trackNum)
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(filePos, bufSize, trackNum);
		if (streamType == 8)
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (audioCount == 0)
				audioBase = pts;

			// Example: base 1000 and pts 1100 give slot 100; with a length of 100 the array grows
			// to 200 first. It grows by one block at a time, which fits pts that arrive one after
			// another.
			int pos = (int) (pts - audioBase);
			if (pos >= audioPackets.length)
			{
				H264ReadAheadPacket[] newAudioPackets = new H264ReadAheadPacket[audioPackets.length + BLOCKSIZE];
				System.arraycopy(audioPackets, 0, newAudioPackets, 0, audioPackets.length);
				audioPackets = newAudioPackets;
			}
			audioPackets[pos] = packet;
			audioCount++;
		}
		else if (streamType == 9)
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (videoCount == 0)
				videoBase = pts;

			int pos = (int) (pts - videoBase);
			if (pos >= videoPackets.length)
			{
				H264ReadAheadPacket[] newVideoPackets = new H264ReadAheadPacket[videoPackets.length + BLOCKSIZE];
				System.arraycopy(videoPackets, 0, newVideoPackets, 0, videoPackets.length);
				videoPackets = newVideoPackets;
			}
			videoPackets[pos] = packet;
			videoCount++;
		}
		else
		{
			if (dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (dataCount == 0)
				dataBase = pts;

			int pos = (int) (pts - dataBase);
			if (pos >= dataPackets.length)
			{
				H264ReadAheadPacket[] newDataPackets = new H264ReadAheadPacket[dataPackets.length + BLOCKSIZE];
				System.arraycopy(dataPackets, 0, newDataPackets, 0, dataPackets.length);
				dataPackets = newDataPackets;
			}
			dataPackets[pos] = packet;
			dataCount++;
		}
	}

	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}

	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	/**
	 * Returns null when pts falls outside base to base+count-1 for that stream; packet buffers are
	 * only set once run has finished.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int streamType, long pts)
	{
		if (streamType == 8)
		{
			int pos = (int) (pts - audioBase);
			if (pos >= 0 && pos < audioCount)
				return audioPackets[pos];
		}
		else if (streamType == 9)
		{
			int pos = (int) (pts - videoBase);
			if (pos >= 0 && pos < videoCount)
				return videoPackets[pos];
		}
		else
		{
			int pos = (int) (pts - dataBase);
			if (pos >= 0 && pos < dataCount)
			{
				H264ReadAheadPacket pkt = dataPackets[pos];

				// A data packet may be turned into AMF bytes by the handler; if bytes come back, a
				// clone carries them at offset 0, so the stored packet and the shared buffer are
				// not changed, while null from the handler returns the raw packet.
				if (dataDataToAMFHandler != null)
				{
					byte[] bytes = dataDataToAMFHandler.dataDataToAMF(dataTrack, dataPackets[pos].getBuffer(), dataPackets[pos].getBufferOffet(), (int)dataPackets[pos].getSize());

					if (bytes != null)
					{
						pkt = pkt.clone();
						pkt.buffer = bytes;
						pkt.boffset = 0;
						pkt.size = bytes.length;
					}
				}

				return pkt;
			}
		}

		return null;
	}

	/**
	 * The unsynchronized check skips locking once reading is done; the second check under the lock
	 * avoids waiting for a notify that run already sent. An exception from wait is logged and the
	 * method returns.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;

		synchronized(this)
		{
			if (!complete)
			{
				try
				{
					this.wait();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(Base64.valueOf("", 42 - -63) + e.toString());	
				}
			}
		}
	}

	/**
	 * Holding the monitor for the whole read makes a waitForComplete call that arrives meanwhile
	 * block on entry, after which it sees complete set.
	 */
	public void run()
	{
		synchronized(this)
		{
			H264ReadAheadPacket[] packets = new H264ReadAheadPacket[audioCount + videoCount + dataCount];
			{
				int pAVpos = 0;
				int pApos = 0;
				int pVpos = 0;
				int pDpos = 0;
				long totalreadSize = 0;

				// merge audio, video and data packets in file offset order
				do
				{
					H264ReadAheadPacket tpacket = null;
					// An exhausted stream offers Long.MAX_VALUE so it never wins; ties go to
					// audio, then video, then data. Example: audio at 500, video at 300, data at
					// 900 takes video first.
					long pAVoff = pAVpos < videoCount ? videoPackets[pAVpos].foffset : Long.MAX_VALUE;
					long pAoff = pApos < audioCount ? audioPackets[pApos].foffset : Long.MAX_VALUE;
					long pDoff = pDpos < dataCount ? dataPackets[pDpos].foffset : Long.MAX_VALUE;

					if (pAoff <= pAVoff && pAoff <= pDoff)
					{
						tpacket = audioPackets[pApos];
						pApos++;
					}
					else if (pAVoff <= pAoff && pAVoff <= pDoff)
					{
						tpacket = videoPackets[pAVpos];
						pAVpos++;
					}
					else
					{
						tpacket = dataPackets[pDpos];
						pDpos++;
					}

					totalreadSize += tpacket.size;
					// Exactly one cursor moved this pass, so the cursor sum minus one is the next
					// free slot.
					packets[pAVpos + pApos + pDpos - 1] = tpacket;
				}while((pAVpos + pApos + pDpos) < packets.length);

				WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
				if (buffer == null)
					buffer = new byte[(int) totalreadSize];
				if (buffer.length < totalreadSize)
					buffer = new byte[(int) totalreadSize];

				int pos = 0;
				// Tracks the run of file-contiguous packets being gathered: where it starts in the
				// file, its length, and where it lands in buffer.
				class LastBlock
				{
					long fileOffset = -1;
					long length = 0;
					int bufferOffset = 0;
				}
				// contiguous packets are read from the file in a single block
				LastBlock lastBlock = null;
				for (int i = 0; i < packets.length; i++)
				{
					H264ReadAheadPacket p = packets[i];

					if (lastBlock == null)
					{
						lastBlock = new LastBlock();
						lastBlock.fileOffset = p.foffset;
						lastBlock.length = p.size;
						lastBlock.bufferOffset = 0;
					}
					else if (p.foffset == (lastBlock.fileOffset + lastBlock.length))
					{
						lastBlock.length += p.size;
					}
					else
					{
						// A gap ends the block: it is read, and the next block lands right after
						// it in buffer, matching pos because packets are packed back to back in
						// merged order.
						try
						{
							fileStream.seek(lastBlock.fileOffset);
							fileStream.read(buffer, lastBlock.bufferOffset, (int) lastBlock.length);
						}
						catch(Exception e)
						{
							// A failed read is logged and the loop goes on, leaving that part of
							// buffer with whatever it held before.
							logger.error(Base64.valueOf("", 3 * 13) + e.toString());
						}

						lastBlock.fileOffset = p.foffset;
						lastBlock.bufferOffset += lastBlock.length;
						lastBlock.length = p.size;
					}

					try
					{
						// Each packet's offset is the running sum of the sizes of the packets
						// before it in file order.
						p.boffset = pos;
						p.isAfterTrigger = pos >= readAheadTrigger;
						p.buffer = buffer;

						pos += p.size;
					}
					catch(Exception e)
					{
						logger.error(Base64.valueOf("", 91 + 30) + e.toString());
					}
				}

				// The loop only reads a block when a gap follows it, so the last block is read
				// here.
				if (lastBlock != null)
				{
					try
					{
						fileStream.seek(lastBlock.fileOffset);
						fileStream.read(buffer, lastBlock.bufferOffset, (int) lastBlock.length);
					}
					catch(Exception e)
					{
						logger.error(FileChunk.copyValueOf(7 * 33, "") + e.toString());
					}
				}

				// complete is set before notify while still holding the lock, so a waiter that
				// wakes always sees it; notify wakes only one waiting thread.
				complete = true;
				try
				{
					this.notify();
				}
				catch (Exception e)
				{
					logger.error(FileChunk.copyValueOf(15 + 90, "") + e.toString());					
				}
			}
		}
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}
}
