/*
 * Writes batches of stream packets into an FLV file, one writePackets call per batch. On the first
 * batch of a new, non-appended file it writes a header (either a completed copy of the leading
 * metadata packet or a generated one) and an empty initial audio chunk. Packets then go either
 * straight through FLVUtils.writePackets or, in wait-for-key-frame mode, one at a time after
 * interleaving, rebased to the first real frame. Timecode state in currentTCs, firstFrameTC and
 * waitForKeyDuration carries across calls, so batches must arrive in order with isNewFile set on
 * the first. When isMediaClosed is set the duration is written back into the file and the
 * application is notified.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Last timecodes handed to FLVUtils on every batch, seeded with the start timecode on a new
	 * file; their maximum becomes the duration when not in wait-for-key-frame mode.
	 */
	protected long[] currentTCs = new long[3];
	protected long duration = 0;

	/**
	 * Merged into the leading metadata packet or passed to FLVUtils.writeHeader; a null map skips
	 * the merge loop.
	 */
	protected Map<String, Object> extraMetadata = new HashMap<String, Object>();		
	protected boolean versionFile = false;
	protected boolean waitForVideoKeyFrame = false;
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	/**
	 * Entered only on a batch with isNewFile while waitForVideoKeyFrame is set, and kept for all
	 * later batches.
	 */
	protected boolean waitForKeyFrameMode = false;
	/**
	 * waitForKeyDuration is the largest timecode written in wait mode, and waitForKeyStartTC is
	 * the base added to every rebased timecode.
	 */
	protected long waitForKeyDuration = 0;
	protected long waitForKeyStartTC = 0;
	protected boolean hitFirstRealFrame = false;
	/**
	 * Codec configuration packets held back while waiting, then written just before the next
	 * written packet of the same kind.
	 */
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	/**
	 * Absolute timecode of the first written frame, subtracted from later packets: a first frame
	 * at 5000 is written at 0, one at 5040 at 40, each plus waitForKeyStartTC.
	 */
	private long firstFrameTC = 0;

	public MediaWriterFLV()
	{
	}

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		this.mediaWriterItem = mediaWriterItem;
	}
	
	public void setParent(IMediaStream parent)
	{
		this.parent = parent;
	}
		
	@SuppressWarnings({"rawtypes","unchecked"})
	public void writePackets(List buffers, List flags, List dataBuffers, List timecodes, List sizes, List types, List offsets, boolean isNewFile, boolean isMediaClosed)
	{
		File streamFileForWrite = parent.getStreamFileForWrite();
		boolean isAppend = parent.isAppend();

		// Appending to an existing file continues from that file's last timecode; otherwise the
		// old file is versioned or deleted, and a missing file is never opened in append mode.
		long startTC = 0;
		if(isNewFile)
		{
			if (streamFileForWrite.exists()) 
			{
				if (isAppend)
				{
					startTC = FLVUtils.getLastTC(streamFileForWrite);
				}
				else
				{
					if (versionFile)
					{
						FileUtils.versionFile(streamFileForWrite);
					}
					else
					{
						try
						{
							streamFileForWrite.delete();
						}
						catch (Exception e1)
						{
						}
					}
				}
			} 
			else
			{
				isAppend = false;
			}
			
			currentTCs[0] = startTC;
			currentTCs[1] = startTC;
			currentTCs[2] = startTC;
			waitForKeyStartTC = startTC;
		}
		else
		{
			// Later batches always append to the file the first batch created.
			isAppend = true;
		}
		
		if(isNewFile && waitForVideoKeyFrame)
		{
			// Audio is held back until a video key frame only when flags has more than two
			// entries.
			audioWaitForVideoKeyFrame = (flags.size() > 2);
			waitForKeyFrameMode = true;
		}

		try
		{
			// These checks only log; the open below still runs, and any failure reaches the catch
			// at the end.
			if (streamFileForWrite.getParentFile() == null)
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.valueOf("", 59)+streamFileForWrite.getPath());
			}
			else if (!streamFileForWrite.getParentFile().exists())
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.valueOf("", 0x36-0x28)+streamFileForWrite.getParentFile().getPath());
			}
			else if(streamFileForWrite.exists() && streamFileForWrite.canWrite() == false)
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.valueOf("", 153)+streamFileForWrite.getPath());
			}

			FileOutputStream out = new FileOutputStream(streamFileForWrite, isAppend);
			if(isNewFile)
			{
				String videoCodecId = null;
				int width = -1;
				int height = -1;
				
				if (!isAppend)
				{
					// Stays true unless the leading data packet is parsed and written; any
					// exception while parsing falls back to a generated header.
					boolean writeBlankPackets = true;
				    if(dataBuffers.size() > 0)
					{
						// complete the leading metadata packet with any missing fields
						try
						{
							ByteBuffer dataBuffer = (ByteBuffer)dataBuffers.get(0);
							if(dataBuffer != null)
							{
								AMFDataList dataList = new AMFDataList(dataBuffer);
								if (dataList != null && dataList.size() >= 2)
								{
									String amfString = dataList.getString(0);
									if (amfString != null)
									{
										// A leading string matching this constant is dropped, so
										// the next entry is tested as the packet name.
										if (amfString.equalsIgnoreCase(FileChunk.copyValueOf(57, "")))
										{
											dataList.remove(0);
											amfString = dataList.getString(0);
										}
										
										if (amfString.equalsIgnoreCase(FileChunk.copyValueOf(0x108/0x50, "")))
										{
											// A second entry of another type throws
											// ClassCastException, caught below, which leads to the
											// generated header.
											AMFDataMixedArray mixedArray = (AMFDataMixedArray)dataList.get(1);
											if(mixedArray != null)
											{
												if(!mixedArray.containsKey(FileChunk.copyValueOf(-107, ""))) 		
												{
													mixedArray.put(FileChunk.copyValueOf(163, ""), new AMFDataItem(0.0));		
												}
												
												if(!mixedArray.containsKey(Base64.valueOf("", -16))) 		
												{
													Date currentDate = new Date();
													// Formatted with the system default time zone and
													// locale.
													String dateTimeStr = FastDateFormat.getInstance(FileChunk.copyValueOf(1121, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(currentDate);
													mixedArray.put(Base64.valueOf("", 199), new AMFDataItem(dateTimeStr));		
												}
												
												if(!mixedArray.containsKey(FileChunk.copyValueOf(4, ""))) 		
												{
													if (width >= 0)
														mixedArray.put(FileChunk.copyValueOf(-0x3B ^ 0x40, ""), new AMFDataItem(width));		
												}
												if(!mixedArray.containsKey(FileChunk.copyValueOf(-31, ""))) 		
												{
													if (height >= 0)
														mixedArray.put(FileChunk.copyValueOf(6, ""), new AMFDataItem(height));		
												}
												if(!mixedArray.containsKey(FileChunk.copyValueOf(3, ""))) 		
												{
													if (videoCodecId != null)
														mixedArray.put(Base64.valueOf("", 71), new AMFDataItem(videoCodecId));		
												}
												
												// Called before the merge, so entries the
												// application puts into this same map are included.
												if(parent != null)
													parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);
												
												if(extraMetadata != null)
												{
													Object[] values = new Object[1];

													for(Iterator<String> keys = extraMetadata.keySet().iterator(); keys.hasNext();)
													{
														String key = keys.next();

														values[0] = extraMetadata.get(key);

														// Each value is converted on its own; a null result
														// skips that key, and keys already present in the
														// array are overwritten.
														AMFData[] amfValues = AMFUtils.convertParams(values);

														if (amfValues != null)
															mixedArray.put(key, amfValues[0]);
													}
												}
			
												byte[] amfBytes = dataList.serialize();
												int dataSize = amfBytes.length;
												
												// Short header first, then the completed metadata as
												// a type 18 chunk at timecode 0.
												FLVUtils.writeShortHeader(out);
												FLVUtils.writeChunk(out, ByteBuffer.wrap(amfBytes), dataSize, 0, (byte)18);
												
												writeBlankPackets = false;
												
												// The consumed data packet is removed from
												// dataBuffers, types and offsets so the writes below
												// skip it.
												dataBuffers.remove(0);
												types.remove(0);
												if(offsets != null)
												{
													offsets.remove(0);
												}
											}
										}
									}
								}
							}
						}
						catch(Exception e)
						{
						}
						
						if(writeBlankPackets)
						{
							FLVUtils.writeHeader(out, 0, height, width, videoCodecId, extraMetadata);
						}	
					}
					else
					{
						FLVUtils.writeHeader(out, 0, height, width, videoCodecId, extraMetadata);
					}
					
					boolean writeInitAudioPacket = true;
					// The empty audio chunk at currentTCs[0] is skipped when the batch already
					// starts with an empty packet at timecode 0.
					if(buffers.size() != 0)
					{
						ByteBuffer packetData = (ByteBuffer)buffers.get(0);
						long chunkTC = (Long)timecodes.get(0);
						if(chunkTC == 0 && packetData.limit() == 0)
							writeInitAudioPacket = false;
					}
					if(writeInitAudioPacket)
						FLVUtils.writeChunk(out, null, 0, currentTCs[0], (byte)8);
				}
			}

			if(waitForKeyFrameMode)
			{
				// All input lists are merged into one packet list and then cleared, so the caller
				// sees them empty afterward.
				List interleavedPackets = FLVUtils.interleavePackets(buffers, flags, dataBuffers, timecodes, sizes, types, offsets, currentTCs);

				buffers.clear();
				flags.clear();
				dataBuffers.clear();
				timecodes.clear();
				sizes.clear();
				types.clear();
				if(offsets != null)
					offsets.clear();
					
				for(Iterator<AMFPacket> it = interleavedPackets.iterator(); it.hasNext();)
				{
					AMFPacket packet = it.next();
					
	        		// Rebased timecode, clamped at zero for packets older than the first frame.
	        		long chunkTC = packet.getAbsTimecode() - this.firstFrameTC;
	        		if (chunkTC < 0)
	        			chunkTC = 0;
	        		
					int packetSize = packet.getSize();
					int packetType = packet.getType();
					int firstByte = (packetSize > 0) ? packet.getFirstByte() : 0;

					if (packetType == 8)
					{
						// While audio waits, only an AAC sequence header (codec 10, second byte 0)
						// is kept, the latest replacing earlier ones; all other audio is dropped.
						if(audioWaitForVideoKeyFrame)
						{
							if(packetSize > 1)
							{
								int audioCodecId = FLVUtils.getAudioCodec(firstByte);
								int aacType = packet.getSecondByte();
								if (audioCodecId == 10 && aacType == 0)
									audioCodecConfig = packet;
							}
							
							continue;
						}
						
						// Whichever packet type is written first sets the timecode origin.
						if(hitFirstRealFrame == false)
						{
							this.firstFrameTC = chunkTC;		
							
							chunkTC = 0;
	
							hitFirstRealFrame = true;
						}

						if(audioCodecConfig != null)
						{
							this.writePacket(out, audioCodecConfig, chunkTC+waitForKeyStartTC);
							audioCodecConfig = null;
						}
						
						this.writePacket(out, packet, chunkTC+waitForKeyStartTC);
						waitForKeyDuration = Math.max(chunkTC+waitForKeyStartTC, waitForKeyDuration);
					}
					else if (packetType == 9)
					{
						if(packetSize >= 2)
						{
							int secondByte = packet.getSecondByte();
							// Two-byte video packets whose first byte has both 0x50 bits set and
							// whose second byte is 0 or 1 are skipped; for example 0x57 & 0x50
							// gives 0x50.
							if(packetSize == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0x00 || secondByte == 0x01))
							{
								continue;
							}
						}

						boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
						// Before the first key frame, non-key video is dropped except an AVC
						// sequence header (codec 7, second byte 0), which is held back; the first
						// key frame also ends the audio wait.
						if (waitForVideoKeyFrame && !hitVideoKeyFrame)
						{
							if (!isKeyFrame)
							{
								if(packetSize > 1)
								{
									int videoCodecId = FLVUtils.getVideoCodec(firstByte);
									int frameType = packet.getSecondByte();
									if (videoCodecId == 7 && frameType == 0)
										videoCodecConfig = packet;
								}
								continue;
							}
							this.hitVideoKeyFrame = true;
							audioWaitForVideoKeyFrame = false;
						}

						if(hitFirstRealFrame == false)
						{
							this.firstFrameTC = chunkTC;		
							chunkTC = 0;
							hitFirstRealFrame = true;
						}

						if(videoCodecConfig != null)
						{
							this.writePacket(out, videoCodecConfig, chunkTC+waitForKeyStartTC);
							videoCodecConfig = null;
						}
						this.writePacket(out, packet, chunkTC+waitForKeyStartTC);
						this.waitForKeyDuration = Math.max(chunkTC+waitForKeyStartTC, waitForKeyDuration);
					}
					else if (packetType == 18 || packetType == 15)
					{
						if(hitFirstRealFrame == false)
						{
							this.firstFrameTC = chunkTC;		
							chunkTC = 0;
							hitFirstRealFrame = true;
						}
						
						// The cue point timecode inside the data is rewritten to the written
						// timecode; a null result keeps the packet unchanged.
						AMFPacket modifiedPacket = FLVUtils.updateOnCuePointTimecode(packet, chunkTC+waitForKeyStartTC);
						if (modifiedPacket != null)
							packet = modifiedPacket;

						this.writePacket(out, packet, chunkTC+waitForKeyStartTC);
						this.waitForKeyDuration = Math.max(chunkTC+waitForKeyStartTC, waitForKeyDuration);
					}					
				}				
			}
			else
			{
				// Adapts FLVUtils.updateOnCuePointTimecode to the callback that
				// FLVUtils.writePackets uses for data packets.
				class MyTimecodeFixer implements IFLVWriterAdjustTimecode
				{
					public ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, int size, long timecode)
					{
						return FLVUtils.updateOnCuePointTimecode(dataBuffer, size, timecode);
					}
				}

				FLVUtils.writePackets(out, buffers, flags, dataBuffers, timecodes, sizes, types, offsets, currentTCs, new MyTimecodeFixer());
			}
			
			// Closed before FLVUtils.writeDuration, which receives the File rather than this
			// stream.
			out.flush();
			out.close();
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, so the duration step below still runs when
			// isMediaClosed is set.
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(Base64.valueOf("", 10)+ streamFileForWrite.getPath()+Base64.valueOf("", 1023) + e.toString());
			e.printStackTrace();
		}			

		if(isMediaClosed == true)
		{
			if(waitForKeyFrameMode)
			{
				duration = waitForKeyDuration;
			}
			else
			{
				// Example: currentTCs of 1200, 3400 and 3000 give 3400, written as 3.4.
				duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);
			}			
			FLVUtils.writeDuration(streamFileForWrite, duration / 1000d);
			if(parent != null)
				parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, streamFileForWrite);
		}
	}

	/**
	 * Writes the buffer up to its limit as one chunk of the packet's type at the given timecode,
	 * ignoring the packet's own timecode.
	 */
	private final void writePacket(OutputStream outStream, AMFPacket packet, long absTimecode)
	{
		ByteBuffer packetData = packet.getDataBuffer();
		int dataSize = packetData.limit();
		FLVUtils.writeChunk(outStream, packetData, dataSize, absTimecode, (byte)packet.getType());		
	}
	
	public Map getExtraMetadata()
	{
		return this.extraMetadata;
	}
	@SuppressWarnings("unchecked")
	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}
	
	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	/**
	 * Merged into the header metadata of the next new file through AMFUtils.convertParams.
	 */
	public void putMetaData(String key, AMFData value)
	{
		this.extraMetadata.put(key, value);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return this.waitForVideoKeyFrame;
	}

	/**
	 * Read only on a batch with isNewFile, so it must be set before the first batch.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Zero until a batch arrives with isMediaClosed set.
	 */
	public long getDuration()
	{
		return duration;
	}
}
