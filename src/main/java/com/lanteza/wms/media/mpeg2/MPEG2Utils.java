package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MPEG2Utils {

    public static final int[][] ff_mpeg2_aspect = {};

    public static final double[] ff_mpeg1_aspect = {
        0, 1.0, 0.6735, 0.7031, 0.7615, 0.8055,
        0.8437, 0.8935, 0.9157, 0.9815, 1.0255, 1.0695,
        1.0950, 1.1575, 1.2015
    };

    public static final int[][] ff_frame_rate_tab = {};

    private static final long SEQ_START_CODE = 0x000001B3; // sequence header
    private static final long EXT_START_CODE = 0x000001B5; // extension start

    static long lastTimestamp = -1;

    /**
     * Every matching sequence header in the window is parsed, so a later one overwrites an earlier
     * one's fields; with no match the fields keep their zero defaults.
     */
    public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] buffer, int offset, int buflen) {
        MPEG2CodecConfigInfo config = new MPEG2CodecConfigInfo();

        for (int i = 0; i < (buflen - 5); i++) {
            if (buffer[i + offset + 0] == 0 && buffer[i + offset + 1] == 0 && buffer[i + offset + 2] == 1 && buffer[i + offset + 3] == (byte) (SEQ_START_CODE & 0x000000FF)) {


                int datalen = buflen - (i + 4);
                if (datalen <= 0) {
                    break;
                }

                byte[] data = new byte[datalen];
                System.arraycopy(buffer, i + offset + 4, data, 0, data.length);

                BitReader br = new BitReader(data);
                // The base sizes carry only the low 12 bits; the extension below can add two high
                // bits to each.
                config.frameWidth = br.getInt(12);
                config.frameHeight = br.getInt(12);

                config.aspect_ratio_info = br.getInt(4);

                if (config.aspect_ratio_info < ff_mpeg2_aspect.length) {
                    config.aspect_num = ff_mpeg2_aspect[config.aspect_ratio_info][0];
                    config.aspect_den = ff_mpeg2_aspect[config.aspect_ratio_info][1];
                }

                config.frame_rate_index = br.getInt(4);

                // Requiring a positive denominator keeps frameRate from becoming infinite or NaN;
                // otherwise it stays 0.0.
                if (config.frame_rate_index < ff_frame_rate_tab.length && ff_frame_rate_tab[config.frame_rate_index][1] > 0) {
                    config.frameRate = (double) ff_frame_rate_tab[config.frame_rate_index][0] / (double) ff_frame_rate_tab[config.frame_rate_index][1];
                }

                // Skips bit_rate_value (18 bits), a marker bit and vbv_buffer_size (10 bits) as 29
                // bits, then constrained_parameters_flag.
                br.skip(29);
                br.skip(1);

                // Quantiser matrices
                int load_extensions = br.getInt(1);
                if (load_extensions > 0) {
                    br.skip(64 * 8);
                }

                load_extensions = br.getInt(1);
                if (load_extensions > 0) {
                    br.skip(64 * 8);
                }

                // read extension data
                if (br.remaining() <= 0) {
                    // This break also ends the outer scan, so no later sequence header is tried.
                    break;
                }

                // The next 32 bits are read as the following start code, and only its low half is
                // compared with 0x01B5, so the extension must begin at this exact bit position.
                br.getInt(16);
                int ext_type = br.getInt(16);
                if (ext_type == (EXT_START_CODE & 0x0000FFFFL)) // extension start code
                {
                    // Skips the 4-bit extension identifier, then reads the escape bit, 3-bit
                    // profile and 4-bit level of profile_and_level_indication, and the
                    // progressive_sequence bit.
                    br.skip(4);

                    config.escx = br.getInt(1);
                    config.profile = br.getInt(3);
                    config.level = br.getInt(4);
                    config.progressive = (br.getInt(1) > 0);

                    br.skip(2);
                    int h_size = br.getInt(2);
                    if (h_size > 0) {
                        // The extension bits become bits 12 and 13, e.g. h_size 1 with a base
                        // width of 256 gives 4352.
                        config.frameWidth = (h_size << 12) | config.frameWidth;
                    }
                    int v_size = br.getInt(2);
                    if (v_size > 0) {
                        config.frameHeight = (v_size << 12) | config.frameHeight;
                    }
                }
            }
        }

        config.displayWidth = config.frameWidth;
        config.displayHeight = config.frameHeight;
        if (config.aspect_num > 0 && config.aspect_den > 0) {
            // Multiplies before dividing to keep integer precision, e.g. height 480 with 4/3 gives
            // 640.
            config.displayWidth = config.displayHeight * config.aspect_num / config.aspect_den;
        }

        return config;
    }

    /**
     * Each start code found closes the unit that began at the previous one; that unit is kept if
     * it is a sequence header or an extension directly after one, and kept units are joined in
     * order. Returns null without a sequence header.
     */
    public static byte[] extractCodecBytes(RTPPacket packet) {
				int bufSize = packet.getSize();
				byte[] buf = packet.toArray();
				if (buf == null)
					return null;

				boolean foundSeqHeader = false;
				boolean foundHeader = false;
				int seqHeaderOffset = -1;
				int l = 0;
				int j = 0;
                RTPPacketFragment headerFrag;
				List<RTPPacketFragment> headerFrags = new ArrayList<RTPPacketFragment>();
				
				int totalSize = 0;
				
				int i = 0;

				// Start codes beginning in the last five bytes are not recognised, so the final
				// unit found runs to the buffer end.
				while (i < bufSize - 5) {
					
					if ((buf[i+0] == 0 && buf[i+1] == 0 && buf[i+2] == 1)
								&&   ((buf[i+3] & 0xF0) == 0xB0  // 0xB0-0xBF start codes
									|| buf[i+3] == 0 // MPEG_VIDEO picture start code
									|| buf[i+3] == 1
									|| buf[i+3] == ((byte)0xAF)
								)) {
						
						// collect the sequence header and the extensions that follow it
						if (seqHeaderOffset >= 0 ) {

							if (   (buf[seqHeaderOffset+0] == 0 && buf[seqHeaderOffset+1] == 0 && buf[seqHeaderOffset+2] == 1)
								&& (   (buf[seqHeaderOffset+3] == (byte)(SEQ_START_CODE & 0xFF))
									|| (buf[seqHeaderOffset+3] == (byte)(EXT_START_CODE & 0xFF))
								    )
								) {
									if (buf[seqHeaderOffset+3] == (byte)(SEQ_START_CODE & 0xFF))
										foundHeader = true;
									if (buf[seqHeaderOffset+3] == (byte)(SEQ_START_CODE & 0xFF) || foundSeqHeader == true) {
										// The unit length is the distance to the current start
										// code, e.g. B3 at 0, B5 at 12 and B8 at 22 collect 12 and
										// then 10 bytes, 22 in all.
										l = i - seqHeaderOffset;
										headerFrag = new RTPPacketFragment(buf, seqHeaderOffset, l);
										headerFrags.add(headerFrag);
										totalSize += l;
									}
									// True only right after a sequence header, so a second
									// extension in a row, or one after any other unit, is not
									// collected.
									foundSeqHeader = (buf[seqHeaderOffset+3] == (byte)(SEQ_START_CODE & 0xFF));
								}
							else
								foundSeqHeader = false; 
						}
						
						seqHeaderOffset = i;
					}
					i++;
				}

				if (seqHeaderOffset >= 0 ) {

					if (   (buf[seqHeaderOffset+0] == 0 && buf[seqHeaderOffset+1] == 0 && buf[seqHeaderOffset+2] == 1)
						&& (   (buf[seqHeaderOffset+3] == (byte)(SEQ_START_CODE & 0xFF))
							|| (buf[seqHeaderOffset+3] == (byte)(EXT_START_CODE & 0xFF))
						    )
						) {
							if (buf[seqHeaderOffset+3] == (byte)(SEQ_START_CODE & 0xFF))
								foundHeader = true;
							if (buf[seqHeaderOffset+3] == (byte)(SEQ_START_CODE & 0xFF) || foundSeqHeader == true) {
								l = bufSize - seqHeaderOffset;
								headerFrag = new RTPPacketFragment(buf, seqHeaderOffset, l);
								headerFrags.add(headerFrag);
								totalSize += l;
							}
						}
				}


				if (foundHeader == true && headerFrags.size() >= 1) {
					byte[] dst = new byte[totalSize];

					j = 0;

					Iterator<RTPPacketFragment> itr = headerFrags.iterator();
					while (itr.hasNext()) {
						headerFrag = itr.next();
						System.arraycopy(headerFrag.getBuffer(), headerFrag.getOffset(), dst, j, headerFrag.getLen());
						j += headerFrag.getLen();
					}
					return dst;
				}

				return null;
			}
	
	/**
	 * Prints one line per packet: its timecode and time offset, a label with the byte position of
	 * each recognised start code, and the packet's frame type.
	 */
	public static void debugPacket(RTPPacket packet) {
		int bufSize = packet.getSize();
		byte[] buf = packet.toArray();
		if (buf == null)
			return;

		Map<Long,String> mpeg2Codes = new HashMap<Long,String>();
		mpeg2Codes.put(new Long(0x1B7),FileChunk.copyValueOf(-50 - 38, ""));
		mpeg2Codes.put(new Long(0x1B3),Base64.valueOf("", 59 * 41));
		mpeg2Codes.put(new Long(0x1B8),Base64.valueOf("", -45 - -37));
		mpeg2Codes.put(new Long(0x100),Base64.valueOf("", 8 + 100));
		mpeg2Codes.put(new Long(0x101),FileChunk.copyValueOf(-50 - 38, ""));
		mpeg2Codes.put(new Long(0x1AF),FileChunk.copyValueOf(964 / 220, ""));
		mpeg2Codes.put(new Long(0x1B5),FileChunk.copyValueOf(53 - -20, ""));
		mpeg2Codes.put(new Long(0x1B2),FileChunk.copyValueOf(9 * 25, ""));
		
		long code = 0;
		int frameType = 2;
		int frameType2 = 2;
		String msg= null;
		
		StringBuffer s = new StringBuffer();

		s.append(Base64.valueOf("", 39 * 31)+packet.getTimecode()+Base64.valueOf("", -51 - -2)+packet.getTimeoffset()+Base64.valueOf("", 113 + 7));

		int i = 0;
		while (i < bufSize - 3) {
			code = BufferUtils.byteArrayToLong(buf, i, 4);
			
			msg = mpeg2Codes.get(new Long(code));
			if(msg != null) {
				s.append(msg + Base64.valueOf("", 1076 / 205) + i + "\n");
			}


			if (buf[i + 0] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1) {
				if (buf[i+3] == (byte) 0x00) {
					// picture start code: read picture_coding_type
					BitReader br = new BitReader(buf, i + 4, (buf.length - (i + 4)));
					br.skip(10);
					
					frameType2 = br.getInt(3);

					
					if (frameType2 == 1) {
						frameType = 1;
					}
					else if (frameType2 == 3 || frameType2 == 4) {
						frameType = 3;
					}
				}
			}

			i++;
		}
		
		
		s.append(FileChunk.copyValueOf(375 / 67, ""));
		System.out.println(s.toString().replace(FileChunk.copyValueOf(29 - -43, ""), FLVUtils.frameTypeToString(frameType)));
	}
	
	/**
	 * Each picture becomes a clone holding one fragment of buf, starting at its picture start code
	 * or at a sequence header just before it. With one picture the input packet itself is retagged
	 * and returned; with none the list is empty.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket packet, long timecodeMillis) {
		List<RTPPacket> outFrames = new ArrayList<RTPPacket>();
		int bufSize = packet.getSize();
		byte[] buf = packet.toArray();
		if (buf == null)
			return outFrames;

		boolean foundPacketHeader = false;
		int code = 0;
		int frameCount = 0;
		int framePayloadOffset = 0;
		int frameType = 2;
		int frameType2 = 2;
		int tmpPayloadOffset = -1;
		int frame_rate_index = 0;
		
		int frame_rate_num = 0;
		int frame_rate_den = 0;

		int i = 0;
		// Steps three bytes at a time: every byte of a 00 00 01 prefix is at most 1, so the stride
		// lands on one, and the look-back finds where the prefix begins.
		while (i < bufSize - 3) {
			code = buf[i+0]&0xFF;
			
			if (code <= 1) {
				foundPacketHeader = false;
				// i >= j keeps the look-back inside the buffer; on a match i moves back to the
				// prefix and the i += 3 below resumes after it.
				for (int j = 0; j <= 2 && i >= j; j++) {
					if (buf[i-j+0] == 0 && buf[i-j+1] == 0 && buf[i-j+2] == 1) {
						foundPacketHeader = true;
						i -= j;
						break;
					}
				}
				if (foundPacketHeader == true) {
					if (buf[i + 0] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1 && buf[i + 3] == (byte) 0xB3) {
						if ((bufSize - i) >= 8) {
							// Byte 7 of a sequence header holds the aspect code in its high nibble
							// and frame_rate_code in its low nibble.
							frame_rate_index = buf[i+7]&0x0F;
							if (frame_rate_index < ff_frame_rate_tab.length) {
								frame_rate_num = ff_frame_rate_tab[frame_rate_index][0];
								frame_rate_den = ff_frame_rate_tab[frame_rate_index][1];
							}
						}
						// the next frame starts at this sequence header
						tmpPayloadOffset = i;
					}
					
					if (buf[i + 0] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1 && buf[i+3] == 0) {
						frameType2 = 2;
						if((bufSize-i)>=6) {
							int picture_coding_type = (buf[i+5]>>3)&0x07;

							if (picture_coding_type == 1) {
								frameType2 = 1;
							}
							else if (picture_coding_type == 3 || picture_coding_type == 4) {
								frameType2 = 3;
							}
						}
						frameCount++;
						
						// The picture just found ends the previous one, so that frame is emitted
						// here with the type still held in frameType.
						if (frameCount > 1) {
							RTPPacket outFrame = packet.clone();
							outFrame.setFrameType(frameType);
							// the previous frame ends where a sequence header before this picture starts
							int frame_size = ((tmpPayloadOffset >= 0 ? tmpPayloadOffset : i) - framePayloadOffset);

							outFrame.clearFragments();
							outFrame.addFragment(new RTPPacketFragment(buf, framePayloadOffset, frame_size));
							outFrames.add(outFrame);
						}
						
						frameType = frameType2;
						
						framePayloadOffset = i;
						if(tmpPayloadOffset>=0)
							framePayloadOffset = tmpPayloadOffset;
						tmpPayloadOffset = -1;
					}
				}
			}
			i += 3;
		}
		

		// A single picture keeps the input packet with the whole buffer as its only fragment,
		// including any bytes before the picture.
		if(frameCount == 1) {
			packet.setFrameType(frameType);
			packet.clearFragments();
			packet.addFragment(new RTPPacketFragment(buf, 0, bufSize));
			outFrames.add(packet);
		}
		else if (frameCount > 1) {
			int frame_size = bufSize - framePayloadOffset;
			
			RTPPacket outFrame = packet.clone();
			outFrame.setFrameType(frameType);

			outFrame.clearFragments();
			outFrame.addFragment(new RTPPacketFragment(buf, framePayloadOffset, frame_size));
			outFrames.add(outFrame);
			
			RTPPacket aPacket = null;
			
			if(frame_rate_num<=0 || frame_rate_den<=0) {
				frame_rate_num = 25;
				frame_rate_den = 1;
			}

			// walk backwards so B frames shift the presentation time of the following reference frame
			int bFrameCount = 0;
			for (int p = outFrames.size()-1; p >= 1; p--) {
				aPacket = outFrames.get(p);
				frameType = aPacket.getFrameType();
				
				// Frame p decodes p frame intervals after timecodeMillis, e.g. at 25/1, p = 2
				// gives +80 ms.
				long dts = timecodeMillis + ((frame_rate_den * 1000) * p) / frame_rate_num;
				long pts = dts;
				
				if(frameType == 3) {
					bFrameCount++;
				}
				else {
					// A reference frame is shown after the B frames that follow it: for I P B B at
					// 25/1 from 1000, the P at p = 1 gets dts 1040 and pts 1000 + 40 * 4 = 1160,
					// an offset of 120.
					pts = timecodeMillis + ((frame_rate_den * 1000) * (p + ((bFrameCount>0)?bFrameCount+1:0))) / frame_rate_num;
					bFrameCount = 0;
				}
				

				aPacket.setTimecodeMillis(dts);
				aPacket.setTimeoffset(pts - dts);
			}
		}
	
		return outFrames;
	}
	
	
	/**
	 * Tags the packet with the type of its first picture start code, or 2 if none, and makes the
	 * whole buffer its single fragment; returns false only when the packet yields no array.
	 */
	public static boolean formatPacket(RTPPacket packet, byte[] inBuffer) {
		int bufSize = packet.getSize();
		byte[] buf = packet.toArray();
		if (buf == null)
			return false;
		
		int frameType = 2;
		for (int i=0;i<bufSize-5; i++) {
			if (buf[i + 0] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1 && buf[i+3] == 0) {
				if ((bufSize-i)>=6) {
					int picture_coding_type = (buf[i+5]>>3)&0x07;
					if (picture_coding_type == 1) {
						frameType = 1;
					}
					else if (picture_coding_type == 3 || picture_coding_type == 4) {
						frameType = 3;
					}
				}
				break;
			}
		}
		
		packet.setFrameType(frameType);
		packet.clearFragments();
		packet.addFragment(new RTPPacketFragment(buf, 0, bufSize));
		return true;
	}

	
	
}
