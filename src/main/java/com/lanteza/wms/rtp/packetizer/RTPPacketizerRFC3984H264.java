/*
 * Turns H.264 video carried in FLV video packets into RTP payloads, and describes the stream in
 * SDP. handleAMFPacket reads a stream property once to pick one of two packetizers. Both parse the
 * length-prefixed NAL units after a 5-byte header and queue buffers with addPendingBlock. They
 * then pass the queue to writePendingBlocks and return that count plus the RTCP sender's count.
 * The multi path collects small NAL units in pendingFragments and drains them through
 * flushPendingFragments before returning. getDescribeInfo is separate and builds SDP text from the
 * codec config record and the track's metadata.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Every packet buffer built here has its payload start at offset 12, and its first 12 bytes are
 * left unset by this class.
 */
public class RTPPacketizerRFC3984H264 extends com.lanteza.wms.rtp.packetizer.RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Largest NAL unit, in bytes, that is sent in one piece. Larger units are split into pieces of
	 * at most maxPacketSize - 2 bytes, so that each piece plus its two-byte fragment header stays
	 * within this limit.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * Used only by the multi path. Each entry is a slice that points into the current packet's
	 * data buffer and is copied out by flushPendingFragments, so the list must be drained before
	 * that buffer is left.
	 */
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	/**
	 * In the multi path, true splits an oversized NAL unit into pieces of near-equal size, rather
	 * than full pieces followed by a short remainder.
	 */
	protected boolean isBalanced = true;
	/**
	 * Number of entries in pendingFragments; together with pendingSize, their total length, it is
	 * reset to zero after each flush.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * RTP timestamp of the most recent non-config packet, written by both handlers.
	 */
	protected long lastTimecode = -1;
	
	protected boolean singleOptimization = true;
	/**
	 * Limits the property lookup to the first call, so a later change to the stream property has
	 * no effect on this instance.
	 */
	protected boolean inited = false;
	
	public RTPPacketizerRFC3984H264()
	{
		// 97 lies in the dynamic RTP payload type range, and the same id is used in the SDP lines
		// and when blocks are written.
		this.sdpTypeId = 97;
	}
	
	@Override
	public int handleAMFPacket(OutputStream outputStream, com.lanteza.wms.stream.IMediaStream mediaStream, com.lanteza.wms.rtp.model.RTPTrack rtpTrack, com.lanteza.wms.amf.AMFPacket amfPacket, long timecode)
	{
		if (!inited)
		{
			// With no media stream or no properties, the default value true is kept and the single
			// path is used.
			if (mediaStream != null)
			{
				WMSProperties props = mediaStream.getProperties();
				if (props != null)
					singleOptimization = props.getPropertyBoolean(FileChunk.copyValueOf(48+52, ""), singleOptimization);
			}
			inited = true;
		}
		
		if (singleOptimization)
			return handleAMFPacketSingleOptimization(outputStream, mediaStream, rtpTrack, amfPacket, timecode);
		
		return handleAMFPacketMultiOptimization(outputStream, mediaStream, rtpTrack, amfPacket, timecode);
	}

	/**
	 * Multi path: small NAL units are grouped into type 24 aggregation packets as long as they
	 * fit, and oversized units become type 28 fragmentation units. NAL order is kept because the
	 * pending group is flushed before an oversized unit is queued.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream outputStream, com.lanteza.wms.stream.IMediaStream mediaStream, com.lanteza.wms.rtp.model.RTPTrack rtpTrack, com.lanteza.wms.amf.AMFPacket amfPacket, long timecode)
	{
		// The RTCP sender runs before any media is queued, and its return value is added to the
		// count of written blocks.
		int sendRTCP = rtcpSender.sendRTCP(outputStream, this, mediaStream, rtpTrack, amfPacket, timecode);

		try
		{
			// Nine bytes is the 5-byte video header plus one 4-byte NAL length. Shorter packets
			// and codec config packets queue nothing and return only the RTCP count.
			if (amfPacket.getSize() >= 9)
			{
				int frameType = amfPacket.getFirstByte();
				int codecType = amfPacket.getSecondByte();

				FLVUtils.getVideoCodec(frameType);

				if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					byte[] buffer = amfPacket.getData();
					int len = amfPacket.getSize();
					int timeScale = rtpTrack.getTimescale();
					// Bytes 2 to 4 hold a signed 24-bit composition time offset. When bit 23 is
					// set, the top byte is filled with ones to sign-extend it, so 0xFFFFFE becomes
					// -2.
					int cto = BufferUtils.byteArrayToInt(buffer, 2, 3);
					if ((cto & (1<<23)) == (1<<23))
						cto = 0xFF000000 | cto;

					// Converts milliseconds to the track clock. For example, timecode 1000 with
					// offset 40 at timeScale 90000 gives 1040 * 90000 / 1000 = 93600. All packets
					// made from this AMF packet share that timestamp.
					long timecodeRTP = (timecode + cto) * timeScale / 1000;
					
					lastTimecode = timecodeRTP;
					
					// Each NAL unit after the header is preceded by a 4-byte length. A zero,
					// negative or overrunning length stops parsing, and anything already queued is
					// still written.
					int pos = 5;
					while (pos+4 <= len)
					{
						int fraglen = BufferUtils.byteArrayToInt(buffer, pos, 4);
						pos += 4;
						if ( fraglen <= 0 || pos+fraglen > len) 
							break;

						if (fraglen > maxPacketSize)
						{
							// if there are queued fragments flush them first
							if (pendingCount > 0)
							{
								flushPendingFragments(outputStream, pendingCount, pendingSize, timecodeRTP);
								pendingCount = 0;
								pendingSize = 0;
							}
							
							if (isBalanced)
							{
								// Example with maxPacketSize 1360 and fraglen 3000: the 2999 bytes
								// after the NAL header need 2999 / 1358 rounded up = 3 pieces.
								// balancedSize is then 2999 / 3 rounded up = 1000, giving pieces
								// of 1000, 1000 and 999 instead of 1358, 1358 and 283.
								int fragCount = (fraglen-1) / (maxPacketSize - 2) + (((fraglen-1) % (maxPacketSize - 2)) > 0 ? 1 : 0);
								int balancedSize = (fraglen-1) / fragCount + (((fraglen-1) % fragCount) > 0 ? 1 : 0);
								
								// Copying starts at offset 1 because the original NAL header byte
								// is not sent; its bits are carried in the two fragment header
								// bytes instead.
								int copyPos = 1;
								byte b = buffer[pos];
								int fragNum = 0;
								do
								{
									int cur_len = balancedSize;
									if (copyPos+balancedSize > fraglen)
										cur_len = fraglen - copyPos;
									int packetSize = 12+2+cur_len;
									byte[] writeBuffer = new byte[packetSize];
									addPendingBlock(new PendingBlock(writeBuffer, packetSize, timecodeRTP));
			
									// The first byte keeps the top three bits of the NAL header
									// with type 28. The second byte sets 0x80 on the first piece
									// and 0x40 on the piece that reaches fraglen, and carries the
									// original NAL type in its low five bits.
									writeBuffer[12] = (byte) ((b & 0xE0) + 28);
									writeBuffer[13] = (byte)((fragNum == 0 ? 0x80 : 0x00) + ((copyPos+cur_len == fraglen) ? 0x40 : 0x00) + (b & 0x1F));
			
									System.arraycopy(buffer, pos+copyPos, writeBuffer, 12+2, cur_len);
									
									fragNum++;
									copyPos += cur_len;
								}
								while (copyPos < fraglen);
							}
							else
							{
								int copyPos = 1;
								byte b = buffer[pos];
								int fragNum = 0;
								do
								{
									// Unbalanced split: full pieces of maxPacketSize - 2 bytes,
									// with the remainder in the last piece.
									int cur_len = maxPacketSize - 2;
									if (copyPos+cur_len > fraglen)
										cur_len = fraglen - copyPos;
									int packetSize = 12+2+cur_len;
									byte[] writeBuffer = new byte[packetSize];
									addPendingBlock(new PendingBlock(writeBuffer, packetSize, timecodeRTP));
			
									writeBuffer[12] = (byte) ((b & 0xE0) + 28);
									writeBuffer[13] = (byte)((fragNum == 0 ? 0x80 : 0x00) + ((copyPos+cur_len == fraglen) ? 0x40 : 0x00) + (b & 0x1F));
			
									System.arraycopy(buffer, pos+copyPos, writeBuffer, 12+2, cur_len);
									
									fragNum++;
									copyPos += cur_len;
	
								}
								while (copyPos < fraglen);
							}
						}
						else
						{
							// Aggregation payload size if this unit were added: one header byte,
							// plus two length bytes per unit, plus all unit bytes. For example,
							// two queued units totalling 1000 bytes plus one of 400 bytes gives 1
							// + 6 + 1400 > 1360, so the group is flushed first.
							if ( (1 + (2*(pendingCount+1))  + (pendingSize + fraglen)) > maxPacketSize)
							{
								flushPendingFragments(outputStream, pendingCount, pendingSize, timecodeRTP);
								pendingCount = 0;
								pendingSize = 0;
							}
							
							// The fragment only points into buffer; its bytes are copied when the
							// group is flushed, which happens before this method returns.
							RTPPacketFragment frag = new RTPPacketFragment(buffer, pos, fraglen);
							pendingFragments.add(frag);
							pendingCount++;
							pendingSize += fraglen;
						}
						
						pos += fraglen;

						if (pos >= len)
							break;
					}
					
					// flush any pending fragments
					if (pendingCount > 0)
					{
						flushPendingFragments(outputStream, pendingCount, pendingSize, timecodeRTP);
						pendingCount = 0;
						pendingSize = 0;
					}
					
					// Queued blocks from both fragment kinds and both flushes are passed on
					// together, with the RTP timestamp already attached to each block.
					int blocksWritten = writePendingBlocks(outputStream, rtpTrack, this.sdpTypeId);

					sendRTCP += blocksWritten;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.valueOf("",306/73)+e.toString());
			e.printStackTrace();
		}

		return sendRTCP;			
	}

	/**
	 * One pending slice is queued unwrapped as a single NAL unit packet. Two or more become one
	 * type 24 aggregation packet. found and foundSize must match the list's count and total
	 * length, because they size the buffer.
	 */
	private final void flushPendingFragments(OutputStream os, int found, int foundSize, long timecodeRTP)
	{
		int fragsSize = pendingFragments.size();
		if (fragsSize > 0)
		{
			if (fragsSize == 1)
			{
				RTPPacketFragment frag = pendingFragments.remove(0);
				int packetSize = 12+frag.getLen();
				byte[] writeBuffer = new byte[packetSize];
				addPendingBlock(new PendingBlock(writeBuffer, packetSize, timecodeRTP));
				
				System.arraycopy(frag.getBuffer(), frag.getOffset(), writeBuffer, 12, frag.getLen());
			}
			else
			{
				int packetSize = 1 + 12 + (2*found) + foundSize;
				byte[] writeBuffer = new byte[packetSize];
				addPendingBlock(new PendingBlock(writeBuffer, packetSize, timecodeRTP));
				
				// The aggregation header byte sits at offset 12, and each unit follows its
				// two-byte length. For example, units of 10 and 20 bytes give 1 + 2 + 10 + 2 + 20
				// = 35 payload bytes.
				writeBuffer[12] = 24;
				int off = 1;
				while (fragsSize > 0)
				{
					RTPPacketFragment frag = pendingFragments.remove(0);
					BufferUtils.intToByteArray(frag.getLen(), writeBuffer, 12+off, 2);
					off += 2;
					
					System.arraycopy(frag.getBuffer(), frag.getOffset(), writeBuffer, 12+off, frag.getLen());
					off += frag.getLen();
					fragsSize--;
				}
			}
		}
	}
	
	/**
	 * Both handlers drain pendingFragments and pass their queued blocks to writePendingBlocks
	 * before returning, so this returns zero without writing anything.
	 */
	@Override
	public int flushPackets(OutputStream outputStream, com.lanteza.wms.stream.IMediaStream mediaStream, com.lanteza.wms.rtp.model.RTPTrack rtpTrack)
	{
		return 0;
	}
	
	/**
	 * The describe info is always returned. If an exception occurs, it holds whatever SDP text was
	 * appended before the exception.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(com.lanteza.wms.rtp.model.RTPTrack rtpTrack, com.lanteza.wms.stream.IMediaStream mediaStream, com.lanteza.wms.amf.AMFPacket aacConfigBuffer, com.lanteza.wms.amf.AMFPacket videoConfigBuffer, int audioIndex, int timeScale)
	{
		StringBuffer sdpBuff = new StringBuffer();

		// A missing or non-positive clock rate falls back to 90000, which is also stored in the
		// returned info.
		if (timeScale <= 0)
			timeScale = 90000;
		
		try
		{
			String sdpId = Base64.valueOf("",-27);
			String profile_level_id = null;
			String sprop_parameter_sets = null;
			String pf = null;
			String sz = null;
			double fr = 0.0;
			
			boolean useDisplaySize = false;
			if (rtpTrack != null)
			{
				com.lanteza.wms.rtp.model.RTPStream rtpStream = rtpTrack.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
						useDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(FileChunk.copyValueOf(63 - -32, ""), useDisplaySize);
				}
			}
				
			long timecode = 0;
			if (aacConfigBuffer != null)
				timecode = aacConfigBuffer.getAbsTimecode();
			
			// The config packet must be longer than its 5-byte header; the avcC record is read
			// from offset 5.
			if (videoConfigBuffer != null && videoConfigBuffer.getSize() >= 7)
			{
				H264CodecConfigParts configParts = H264Utils.breakApartAVCC(videoConfigBuffer.getData(), 5, videoConfigBuffer.getSize()-5);
				
				if (configParts != null)
				{
					// Decode errors are ignored here, so the profile and parameter set values from
					// configParts are still added. Frame rate and size then come from the video
					// track or are left out.
					try
					{
						H264CodecConfigInfo cfgInfo = H264Utils.decodeAVCC(videoConfigBuffer.getData(), 5);
						if (cfgInfo != null)
						{
							fr = cfgInfo.frameRate;
							if (useDisplaySize)
							{
								pf = cfgInfo.displayWidth + "" + cfgInfo.displayHeight;
								sz = Base64.valueOf("",48-16) + cfgInfo.displayHeight + "" + cfgInfo.displayWidth;
							}
							else
							{
								pf = cfgInfo.width + "" + cfgInfo.height;
								sz = Base64.valueOf("",61*5) + cfgInfo.height + "" + cfgInfo.width;
							}
						}
					}
					catch(Exception e)
					{
					}
					
					
					profile_level_id = configParts.getProfileLevelIdStr();
					if (profile_level_id.length() > 0)
						sdpId += FileChunk.copyValueOf(95 - 45, "") + profile_level_id.toUpperCase();
					
					sprop_parameter_sets = configParts.getSpropParameterSetsStr();
					if (sprop_parameter_sets.length() > 0)
						sdpId += Base64.valueOf("",40 - -18) + sprop_parameter_sets;
				}
			}
			
			// fill in missing values from the stream's video track
			if ((sz == null || pf == null) && mediaStream != null)
			{
				RTPStream rtpStream = mediaStream.getRTPStream();
				
				if (rtpStream != null)
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
						// The track's metadata size string is used as-is, and only when the codec
						// config gave none.
						if (sz == null)
						{
							String metaDataSz = videoTrack.getTrackInfo(FileChunk.copyValueOf(1071/183, ""));
							if (metaDataSz != null)
								sz = metaDataSz;
						}						
						if (pf == null )
						{
							int width = videoTrack.getFrameWidth();
							int height = videoTrack.getFrameHeight();
							
							// Display dimensions replace frame dimensions when the property is
							// set. If either dimension is zero or less, pf stays unset.
							if (useDisplaySize)
							{
								width = videoTrack.getDisplayWidth();
								height = videoTrack.getDisplayHeight();
							}							
							
							if (width > 0 && height > 0)
								pf = width + "" + height;
						}
					}
				}
			}
			
			
			int sdpTypeId = this.sdpTypeId;

			// These two lines, carrying the payload type and clock rate, are always written. The
			// sz and pf lines are added only when a value was found, and the frame-rate line only
			// when fr is positive.
			sdpBuff.append(Base64.valueOf("",76-67)+sdpTypeId+FileChunk.copyValueOf(1289/231, "")+timeScale+Base64.valueOf("",180/32));
			sdpBuff.append(Base64.valueOf("",119/32)+sdpTypeId+" "+sdpId+FileChunk.copyValueOf(51*61, ""));

			if (sz != null)
				sdpBuff.append(FileChunk.copyValueOf(30 - -23, "")+sz+Base64.valueOf("",248/72));
			
			if (pf != null)
				sdpBuff.append(FileChunk.copyValueOf(83+47, "")+sdpTypeId+" "+pf+FileChunk.copyValueOf(41*35, ""));

			if (fr > 0.0)
				sdpBuff.append(Base64.valueOf("",466/87)+fr+Base64.valueOf("",16-10));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.valueOf("",6 - -29)+e.toString());
		}

		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpBuff.toString());
		rtpDescribeInfo.setTimescale(timeScale);
		rtpDescribeInfo.setSDPTypeId(this.sdpTypeId);
		return rtpDescribeInfo;
	}

	/**
	 * Single path: a first pass counts NAL units and sizes one aggregation packet. If any unit
	 * exceeds maxPacketSize, there is only one unit, or the total exceeds maxPacketSize, each unit
	 * is sent alone or as type 28 fragments. Otherwise all units go into one type 24 packet.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream, com.lanteza.wms.stream.IMediaStream mediaStream, com.lanteza.wms.rtp.model.RTPTrack rtpTrack, com.lanteza.wms.amf.AMFPacket amfPacket, long timecode)
	{
		int sendRTCP = rtcpSender.sendRTCP(outputStream, this, mediaStream, rtpTrack, amfPacket, timecode);

		try
		{
			if (amfPacket.getSize() >= 9)
			{
				if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					byte[] buffer = amfPacket.getData();
					int len = amfPacket.getSize();
					int timeScale = rtpTrack.getTimescale();
					int cto = BufferUtils.byteArrayToInt(buffer, 2, 3);
					if ((cto & (1<<23)) == (1<<23))
						cto = 0xFF000000 | cto;

					long timecodeRTP = (timecode + cto) * timeScale / 1000;
					lastTimecode = timecodeRTP;
					
					int nalCount = 0;
					// Starts at 1 for the aggregation header byte. For example, units of 20 and
					// 500 bytes give 1 + 22 + 502 = 525, which is within 1360, so one 537-byte
					// buffer is queued.
					int totalSize = 1;
					int pos = 5;
					boolean skip = false;
					
					while (pos+4 <= len)
					{
						int fraglen = BufferUtils.byteArrayToInt(buffer, pos, 4);
						pos += 4;
						if ( fraglen <= 0 || pos+fraglen > len) 
							break;
						nalCount++;
						totalSize += 2 + fraglen;
						if (fraglen > maxPacketSize)
							skip = true;
						
						pos += fraglen;

						if (pos >= len)
							break;
					}
					
					if (skip || nalCount <= 1 || totalSize > maxPacketSize)
					{
						// one packet per NAL unit, large ones are split into fragments
						pos = 5;
						while (pos+4 <= len)
						{
							int fraglen = BufferUtils.byteArrayToInt(buffer, pos, 4);
							pos += 4;
							if ( fraglen <= 0 || pos+fraglen > len) 
								break;
							
							// A unit of up to maxPacketSize bytes is copied whole, header byte
							// included, after the 12 reserved bytes.
							if (fraglen <= maxPacketSize)
							{
								int packetSize = 12+fraglen;
								byte[] writeBuffer = new byte[packetSize];
								addPendingBlock(new PendingBlock(writeBuffer, packetSize, timecodeRTP));
								System.arraycopy(buffer, pos, writeBuffer, 12, fraglen);
							}
							else
							{
								// Here fragmentation always uses full pieces of maxPacketSize - 2
								// bytes; there is no balanced split on this path.
								int copyPos = 1;
								byte b = buffer[pos];
								int fragNum = 0;
								do
								{
									int cur_len = maxPacketSize - 2;
									if (copyPos+cur_len > fraglen)
										cur_len = fraglen - copyPos;
									int packetSize = 12+2+cur_len;
									byte[] writeBuffer = new byte[packetSize];
									addPendingBlock(new PendingBlock(writeBuffer, packetSize, timecodeRTP));
			
									writeBuffer[12] = (byte) ((b & 0xE0) + 28);
									writeBuffer[13] = (byte)((fragNum == 0 ? 0x80 : 0x00) + ((copyPos+cur_len >= fraglen) ? 0x40 : 0x00) + (b & 0x1F));
			
									System.arraycopy(buffer, pos+copyPos, writeBuffer, 12+2, cur_len);
									
									fragNum++;
									copyPos += cur_len;
	
								}
								while (copyPos < fraglen);
								
							}

							pos += fraglen;
							if (pos >= len)
								break;
						}
					}
					else
					{
						// all NAL units fit into a single aggregation packet
						int packetSize = 12+totalSize;
						byte[] writeBuffer = new byte[packetSize];
						addPendingBlock(new PendingBlock(writeBuffer, packetSize, timecodeRTP));
						
						int writePos = 0;
						
						writeBuffer[12+writePos++] = 24;
						
						pos = 5;
						while (pos+4 <= len)
						{
							int fraglen = BufferUtils.byteArrayToInt(buffer, pos, 4);
							pos += 4;
							if ( fraglen <= 0 || pos+fraglen > len) 
								break;
							
							BufferUtils.intToByteArray(fraglen, writeBuffer, 12+writePos, 2);
							writePos += 2;
							System.arraycopy(buffer, pos, writeBuffer, 12+writePos, fraglen);
							writePos += fraglen;
							pos += fraglen;

							if (pos >= len)
								break;
						}
					}
					
					int blocksWritten = writePendingBlocks(outputStream, rtpTrack, this.sdpTypeId);
					sendRTCP += blocksWritten;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.valueOf("",1462/222)+e.toString());
			e.printStackTrace();
		}

		return sendRTCP;			
	}

}
