/*
 * Parses a media file made of nested atoms into a QTMediaContainer holding track metadata and
 * fragment sample tables; each atom opens with a size-and-type header read by readAtomHeader.
 * parseQTMediaContainer walks the top level. It hands track metadata to parseAtommoov, which
 * descends through the track, media, media-information and sample-table parsers, and it hands
 * fragment headers to parseAtommoof and parseAtomtraf. Every parser shares one stream whose
 * position is the only cursor, so each must leave it at the start of the next sibling; most
 * branches do this by seeking back to the data start and skipping the data size. QTParseContext
 * carries the optional index file and buffer size used for large tables and counts index
 * references, while the container's per-track fragment data accumulates sample counts from
 * fragment to fragment, so fragments must be parsed in file order.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Holds only static methods. Each parse method expects the stream to sit just past the header of
 * the atom it is given.
 */
public class QTUtils
{
	public static final boolean debug = false;
	/**
	 * Length of the box identifiers, system id and key ids read with it below.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	/**
	 * Compared with Arrays.equals against 16 bytes read from the stream: UUID_TRACKBOX in
	 * parseAtomsinf, UUID_FRAGBOX in parseAtomtraf, UUID_PROTECTIONBOX in parseAtommoov. A branch
	 * is taken only on an exact byte match.
	 */
	public static final byte[] UUID_TRACKBOX = {};
	public static final byte[] UUID_FRAGBOX = {};
	public static final byte[] UUID_PROTECTIONBOX = {};
	
	/**
	 * Moves the read position forward by bytesToSkip from where it is now. A failing seek is
	 * printed to standard output and swallowed, so callers continue from wherever the stream was
	 * left.
	 */
	public static void skipBytesLong(IRandomAccessReader stream, long bytesToSkip)
	{
		try
		{
			stream.seek(stream.getFilePointer() + bytesToSkip);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.copyValueOf(193 / 39, "") + e.toString());
		}
	}
	
	/**
	 * The same relative skip for a RandomAccessFile. RandomAccessFile.seek throws on a negative
	 * target, which is likewise caught and printed rather than rethrown.
	 */
	public static void skipBytesLong(RandomAccessFile stream, long bytesToSkip)
	{
		try
		{
			stream.seek(stream.getFilePointer() + bytesToSkip);
		}
		catch (Exception e)
		{
			System.out.println(Base64.valueOf("", 902 / 165) + e.toString());
		}
	}
	
	/**
	 * Reads one atom header at the current position and returns it as a QTAtom carrying the
	 * header's start offset, total size and header length, with the stream left at the first data
	 * byte.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader stream) throws Exception
	{
		QTAtom rc = null;
		
		try
		{
			// Captured before any read so the QTAtom records where the atom begins, header
			// included.
			long startPos = stream.getFilePointer();
			long atomSize = 0;
			int atomHeaderSize = 0;
			String atomType = null;
			
			byte[] headerBuffer = new byte[4];
			// The first four bytes hold the atom's total size.
			stream.read(headerBuffer, 0, 4);
			
			atomSize = BufferUtils.byteArrayToLong(headerBuffer, 0, 4);
			atomHeaderSize += 4;
			
			// The next four bytes, reusing the same buffer, hold the type code, turned into a
			// string below.
			stream.read(headerBuffer, 0, 4);
			atomHeaderSize += 4;
			
			atomType = new String(headerBuffer, Base64.valueOf("", 982 / 175));
			
			// 64 bit sized atom
			if (atomSize == 1)
			{
				// The real size follows as an 8-byte value, so the header grows from 8 to 16 bytes
				// and atomHeaderSize ends at 16.
				byte[] headerSizeBuffer = new byte[8];
				stream.read(headerSizeBuffer, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(headerSizeBuffer, 0, 8);
				atomHeaderSize += 8;
			}
			
			rc = new QTAtom(atomType, startPos, atomSize, atomHeaderSize);
		}
		catch (Exception ex)
		{
			// Rethrows unchanged, so any read failure reaches the caller as it was raised.
			throw ex;
		}

		return rc;
	}

	/**
	 * The same header read over a RandomAccessFile, using readFully, which throws EOFException if
	 * the file ends inside the header instead of returning fewer bytes.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile stream) throws Exception
	{
		QTAtom rc = null;
		
		try
		{
			long startPos = stream.getFilePointer();
			long atomSize = 0;
			int atomHeaderSize = 0;
			String atomType = null;
			
			byte[] headerBuffer = new byte[4];
			stream.readFully(headerBuffer, 0, 4);
			
			atomSize = BufferUtils.byteArrayToLong(headerBuffer, 0, 4);
			atomHeaderSize += 4;
			
			stream.readFully(headerBuffer, 0, 4);
			atomHeaderSize += 4;
			
			atomType = new String(headerBuffer, Base64.valueOf("", 103 + 86));

			// 64 bit sized atom
			if (atomSize == 1)
			{
				byte[] headerSizeBuffer = new byte[8];
				stream.readFully(headerSizeBuffer, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(headerSizeBuffer, 0, 8);
				atomHeaderSize += 8;
			}
			
			rc = new QTAtom(atomType, startPos, atomSize, atomHeaderSize);
		}
		catch (Exception ex)
		{
			throw ex;
		}

		return rc;
	}
	
	/**
	 * Walks the top-level atoms of a region of length bytes starting at the current position and
	 * builds the container from them.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader stream, long length, QTParseContext context) throws Exception
	{
		QTMediaContainer qtMediaCont = null;
		QTAtom atom = null;
		boolean hasMoov = false;
		QTAtommoof lastMoof = null;
		boolean moofFound = false;
		boolean mdatFound = false;
		long mdatFileOffset = -1;

		try
		{	
			// The container records the current offset and the region length passed in.
			qtMediaCont = new QTMediaContainer(FileChunk.copyValueOf(-28 - 26, ""), stream.getFilePointer(), length, 0);

			long pos = 0;
			// Stops once fewer than 8 bytes remain, since no header fits in less; with length 100
			// and pos 95 the loop ends.
			while(pos < length && length-pos >= 8)
			{
				long size = 0;
			
				atom = readAtomHeader(stream);
				if (atom == null)
					break;

				if (atom.isType(Base64.valueOf("", -5 - -36)))
				{
					// Marks that track metadata was found; if no atom takes this branch, the
					// method throws after the loop.
					qtMediaCont.setMoovAtom(parseAtommoov(stream, atom, context));
					hasMoov = true;
				}
				else if (atom.isType(FileChunk.copyValueOf(51 * 13, "")))
				{
					// Fragment headers are parsed in file order, so the per-track sample counts
					// kept in qtMediaCont grow fragment by fragment.
					lastMoof = parseAtommoof(stream, atom, context, qtMediaCont);
					// Evaluated only at the first fragment: mdatFound becomes true when a
					// media-data offset was already seen, which fixes for the whole file whether
					// data precedes or follows its fragment header.
					if(!moofFound)
						mdatFound = mdatFileOffset >= 0;
					
					moofFound = true;
					// Data-before-header layout: the fragment gets the offset of the most recent
					// data atom seen before it. A data atom whose payload starts at 508, followed
					// by a fragment at 900, gives that fragment 508.
					if(mdatFound && lastMoof != null)
						lastMoof.setMdatFileOffset(mdatFileOffset,qtMediaCont);

					qtMediaCont.setFragmented(true);
				}
				else if (atom.isType(FileChunk.copyValueOf(78 + 3, "")))
				{
					// Offset of the first payload byte, just past this atom's header.
					mdatFileOffset = stream.getFilePointer();
					// Data-after-header layout: the payload is attributed to the fragment parsed
					// just before it, so in the sequence fragment, data, fragment, data each
					// fragment gets the data atom that follows it.
					if(!mdatFound && lastMoof != null)
						lastMoof.setMdatFileOffset(mdatFileOffset, qtMediaCont);

					// Payload bytes are only skipped here, never read.
					skipBytesLong(stream, atom.getDataSize());
				}
				else
					skipBytesLong(stream, atom.getDataSize());

				size = atom.getSize();
				// A size of zero or less would never advance pos and would loop forever, so it is
				// raised as an error.
				if (size <= 0)
					throw new Exception(Base64.valueOf("", 55 * 9) + size);
				pos += size;
			}		
		}
		catch (Exception ex)
		{
			throw ex;
		}
		
		// At least one atom must have gone through parseAtommoov.
		if (!hasMoov)
			throw new Exception(FileChunk.copyValueOf(7 + 8, ""));

		// flush runs once, after every top-level atom and all fragments have been read.
		qtMediaCont.flush();
		return qtMediaCont;
	}

	/**
	 * Reads user-data children by hand with 4-byte size and type fields and stores payload-type
	 * data, raw hint data and a name on rc.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader stream, QTAtom udtaAtom, QTParseContext context) throws Exception
	{
		QTAtomudta rc = null;
		
		try
		{
			rc = new QTAtomudta(udtaAtom);
			
			String atomType = null;
			byte[] int4Bytes = new byte[4];
			long startpos = stream.getFilePointer();
			long dataSize = udtaAtom.getDataSize();
			
			// pos counts bytes of udta data consumed, including the 8 header bytes of each child
			// it reads.
			long pos = 0;
			while(pos < dataSize)
			{
				stream.read(int4Bytes, 0, 4);
				pos+=4;
				
				int atomSize = BufferUtils.byteArrayToInt(int4Bytes);
				// A child size of 4 or less cannot hold its own header, so the scan stops; the
				// final seek below still places the stream correctly.
				if(atomSize <= 4)
					break;

				stream.read(int4Bytes, 0, 4);
				pos+=4;
				atomType = new String(int4Bytes, Base64.valueOf("", 120 - 54));

				if(atomType.equals(FileChunk.copyValueOf(59 - 44, "")))
				{
					int td_pos = 0, td_atomSize = 0;
					
					// The loop is bounded by the child's payload, atomSize minus its 8 header
					// bytes, and skips each grandchild whole.
					while(td_pos < atomSize-8)
					{
						stream.read(int4Bytes, 0, 4);
						td_pos+=4;
						td_atomSize = BufferUtils.byteArrayToInt(int4Bytes);
						stream.read(int4Bytes, 0, 4);
						td_pos+=4;
						atomType = new String(int4Bytes, FileChunk.copyValueOf(328 / 56, ""));
						
						// Rejects sizes that are negative or larger than the whole udta data
						// before skipping by them.
						if(td_atomSize < 0 || td_atomSize > udtaAtom.getDataSize())
							throw new Exception(Base64.valueOf("", 259 / 66) + td_atomSize + "" + udtaAtom.getDataSize());

						skipBytesLong(stream, td_atomSize-8);
						td_pos += td_atomSize-8;
					}
					
					// Adds only the payload, since pos already counted the 8 header bytes.
					pos += atomSize-8;
				}
				else if (atomType.equals(Base64.valueOf("", 21 * 45)))
				{
					int td_pos = 0, td_atomSize = 0;
					
					// Walks this child's grandchildren: one type carries a payload string, and
					// every other type is stored raw under its type code.
					while(td_pos < atomSize-8)
					{
						stream.read(int4Bytes, 0, 4);
						td_pos+=4;
						td_atomSize = BufferUtils.byteArrayToInt(int4Bytes);
						stream.read(int4Bytes, 0, 4);
						td_pos+=4;
						atomType = new String(int4Bytes, Base64.valueOf("", 468 / 83));
						
						if(td_atomSize < 0 || td_atomSize > udtaAtom.getDataSize())
							throw new Exception(FileChunk.copyValueOf(47 * 29, "") + atomType + Base64.valueOf("", 17 * 21) + td_atomSize + "" + udtaAtom.getDataSize());
						
						if(atomType.equals(FileChunk.copyValueOf(31 * 23, "")))
						{
							// Layout is a 4-byte payload type, one byte read and dropped, then the
							// text. 8 header + 4 + 1 = 13 bytes precede the text, so a 30-byte
							// grandchild yields a 17-byte string.
							stream.read(int4Bytes, 0, 4);
							td_pos+=4;
							int td_rtp_type = BufferUtils.byteArrayToInt(int4Bytes);
							
							stream.read(int4Bytes, 0, 1);
							td_pos++;
							
							byte[] rtpData = new byte[td_atomSize-13];
							stream.read(rtpData,0,td_atomSize-13);
							td_pos += td_atomSize-13;
							String paytStr = new String(rtpData, FileChunk.copyValueOf(750 / 148, ""));
							
							rc.setPaytType(td_rtp_type);
							rc.setPaytStr(paytStr);
						}
						else
						{
							if(td_atomSize < 0 || td_atomSize > udtaAtom.getDataSize())
								throw new Exception(Base64.valueOf("", 74 - 33) + atomType + FileChunk.copyValueOf(3 * 5, "") + td_atomSize + "" + udtaAtom.getDataSize());

							// Everything after the 8-byte grandchild header is stored raw, so a
							// 12-byte grandchild gives a 4-byte array.
							byte[] rtpData = new byte[td_atomSize-8];
							stream.read(rtpData,0,td_atomSize-8);
							td_pos += td_atomSize-8;
							rc.addHinfData(atomType, rtpData);
								
							if (atomType.equals(Base64.valueOf("", 49 - 26)))
							{
								int hinfSdpLength = BufferUtils.byteArrayToInt(rtpData);
								int hinfSdpStringStart = BufferUtils.byteArrayToInt(rtpData,4);
							}
							else if(rtpData.length == 4)
							{
								int d = BufferUtils.byteArrayToInt(rtpData);
							}
							else if(rtpData.length == 8)
							{
								long d = BufferUtils.byteArrayToLong(rtpData,0,8);
							}
						}
					}
					
					pos += atomSize-8;
				}
				else if(atomType.equals(Base64.valueOf("", 43 * 9)))
				{
					// This child's whole payload becomes the name, after checking that its size
					// does not exceed the udta data.
					if(atomSize > dataSize)
						throw new Exception("Invalid udta atom size: " + atomType + " " + atomSize + " " + dataSize);
					byte[] atomData = new byte[atomSize-8];
					stream.read(atomData,0,atomSize-8);
					pos += atomSize-8;
					rc.setName(new String(atomData,FileChunk.copyValueOf(809 / 210, "")));
				}
				else
				{
					skipBytesLong(stream, atomSize-8);
					pos += atomSize-8;
				}
			}

			// Repositions from the saved start, so on a normal return the stream lands at the end
			// of the udta data no matter how many bytes the children consumed or whether the scan
			// broke off early.
			stream.seek(startpos);
			skipBytesLong(stream, udtaAtom.getDataSize());
		}
		catch(Exception ex)
		{
			throw ex;
		}
		
		return rc;
	}
	
	/**
	 * Parses one fragment header: it records where the fragment's data begins, then hands each
	 * track-fragment child to parseAtomtraf, which fills the per-fragment and per-track data.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader stream,QTAtom moofAtom, QTParseContext context, QTMediaContainer mediaCont) throws Exception
	{
		QTAtommoof rc = null;
		
		try
		{
			QTAtom atom = null;
			rc = new QTAtommoof(moofAtom);
			// This is the pointer just past the moof header; parseAtomtraf subtracts 8 from it to
			// recover the atom start when it computes chunk offsets.
			rc.setMoofFileOffset(stream.getFilePointer());
			
			long pos = 0;
			
			long dataSize = moofAtom.getDataSize();
			while(pos < dataSize)
			{
				long size = 0;
				atom = readAtomHeader(stream);
				if (atom == null)
					break;

				if (atom.isType(FileChunk.copyValueOf(73 + 74, "")))
				{
					parseAtomtraf(stream, atom, context, rc, mediaCont);
				}
				else if (atom.isType(Base64.valueOf("", -37 - -25)))
				{
					// A second recognized child type is skipped the same way as an unknown child.
					skipBytesLong(stream, atom.getDataSize());
				}
				else
					skipBytesLong(stream, atom.getDataSize());

				size = atom.getSize();
				if (size <= 0)
					throw new Exception(Base64.valueOf("", 53 * 29) + size);
				pos += size;
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}

		return rc;		
	}
	
	/**
	 * Wraps the header and skips the data without reading any fields, leaving the stream just past
	 * this atom's data.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader stream, QTAtom mfhdAtom, QTParseContext context) throws Exception
	{
		QTAtommfhd rc = null;
		
		try
		{
			rc = new QTAtommfhd(mfhdAtom);
			
			byte[] int4Bytes = new byte[4];
			
			int dataSize = (int) mfhdAtom.getDataSize();

			stream.seek(stream.getFilePointer());
			
			skipBytesLong(stream, mfhdAtom.getDataSize());
		}
		catch(Exception ex)
		{
			throw ex;
		}
		
		return rc;
	}
	
	/**
	 * Parses one track fragment. The header child must come before the run and flag children,
	 * because it selects mfhdData and traf_trakData, which those branches dereference.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader stream, QTAtom trafAtom, QTParseContext context, QTAtommoof moofAtom, QTMediaContainer mediaCont) throws Exception
	{
		QTAtomtraf rc = null;
		
		try
		{
			QTAtom atom = null;
			rc = new QTAtomtraf(trafAtom);
			
			byte[] int4Bytes = new byte[4];
			
			long pos = 0;
			
			long dataSize = trafAtom.getDataSize();
			
			// mfhdData is this fragment's entry for the track, and traf_trakData accumulates
			// across all fragments of the track. traf_trak and traf_stbl are looked up in moov
			// when it is already parsed and stay null otherwise.
			QTFragmentMfhdData mfhdData = null;
			QTFragmentTrakData traf_trakData = null;
			QTAtomtrak traf_trak=null;
			QTAtomstbl traf_stbl=null;
			while(pos < dataSize)
			{
				long size = 0;

				atom = readAtomHeader(stream);
				if (atom == null)
					break;
				// Start of the child's data. Each handled branch seeks back here and skips the
				// data size, so the next child is read from the right place however much the
				// branch consumed.
				long pos2 = stream.getFilePointer();
				if (atom.isType(FileChunk.copyValueOf(84 + 53, "")))
				{
					stream.read(int4Bytes, 0, 4);
					// The flags are the low 3 bytes of the version-and-flags word; byte 0 is the
					// version.
					int tfhdFlags = BufferUtils.byteArrayToInt(int4Bytes, 1, 3);
					
					stream.read(int4Bytes, 0, 4);
					
					int trakId = BufferUtils.byteArrayToInt(int4Bytes, 0, 4);
					mfhdData = moofAtom.getFragmentTrakData(trakId);
					traf_trakData = mediaCont.getFragmentTrakData(trakId);
					// Samples already counted for this track in earlier fragments become the base
					// index: with 240 earlier samples, this fragment's first sample is 240.
					mfhdData.startSampleOffset = traf_trakData.getCurrentSample();
					QTAtommoov moov=mediaCont.getMoovAtom();
					if (moov!=null) {
						traf_trak = moov.getTrackById(trakId);
						if (traf_trak!=null) {
							traf_stbl=traf_trak.getMdiaAtom().getMinfAtom().getStblAtom();
						}
					}
					
					// Optional fields follow the track id in a fixed order and appear only when
					// their bit is set, so these checks must keep this order: 0x1 is an 8-byte
					// base offset, then 0x2, 0x8, 0x10 and 0x20 are four bytes each.
					if ((tfhdFlags & 0x1) == 0x1)
					{
						byte[] long8Bytes = new byte[8];
						stream.read(long8Bytes, 0, 8);
						mfhdData.base_data_offset = BufferUtils.byteArrayToLong(long8Bytes);
					}
					if ((tfhdFlags & 0x2) == 0x2)
					{
						stream.read(int4Bytes, 0, 4);
						mfhdData.sample_description_index = BufferUtils.byteArrayToInt(int4Bytes, 0, 4);
					}

					if ((tfhdFlags & 0x8) == 0x8)
					{
						stream.read(int4Bytes, 0, 4);
						mfhdData.default_sample_duration = BufferUtils.byteArrayToInt(int4Bytes, 0, 4);
					}

					if ((tfhdFlags & 0x10) == 0x10)
					{
						stream.read(int4Bytes, 0, 4);
						mfhdData.default_sample_size = BufferUtils.byteArrayToInt(int4Bytes, 0, 4);
					}

					if ((tfhdFlags & 0x20) == 0x20)
					{
						stream.read(int4Bytes, 0, 4);
						mfhdData.default_sample_flags = BufferUtils.byteArrayToInt(int4Bytes, 0, 4);
					}
					stream.seek(pos2);
					skipBytesLong(stream, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.copyValueOf(41 * 47, "")))
				{
					stream.read(int4Bytes, 0, 4);
					int trunFlags_data_offset = 0;
					int trun_first_sample_flags = 0;
					// The same 3-byte flag extraction as in the header child.
					int trunFlags = BufferUtils.byteArrayToInt(int4Bytes, 1, 3);
					
					stream.read(int4Bytes, 0, 4);
					int sample_count = BufferUtils.byteArrayToInt(int4Bytes, 0, 4);
					
					// Advances the track's running sample count at once, so the next fragment's
					// header picks up the new base.
					traf_trakData.incCurrentSample(sample_count);
					
					// data_offset
					if ((trunFlags & 0x01) == 0x01)
					{
						stream.read(int4Bytes, 0, 4);
						trunFlags_data_offset = BufferUtils.byteArrayToInt(int4Bytes, 0, 4);
					}
					
					// first-sample-flags
					if ((trunFlags & 0x04) == 0x04)
					{
						stream.read(int4Bytes, 0, 4);
						trun_first_sample_flags = BufferUtils.byteArrayToInt(int4Bytes, 0, 4);
					}
					
					// Each sample starts from the header child's defaults, overridden per field
					// when the run carries that field. Fields are interleaved per sample, so they
					// must be read in the order duration, size, flags, composition offset.
					for(int i=0;i<sample_count;i++)
					{
						int trun_sample_duration = mfhdData.default_sample_duration;
						int trun_sample_size = mfhdData.default_sample_size;
						int trun_sample_flags = mfhdData.default_sample_flags;
						int sample_composition_time_offset = 0;
						
						if ((trunFlags & 0x100) == 0x100)
						{
							stream.read(int4Bytes, 0, 4);
							trun_sample_duration = BufferUtils.byteArrayToInt(int4Bytes, 0, 4);
						}
						traf_trakData.addTimeToSample(trun_sample_duration);

						if ((trunFlags & 0x200) == 0x200)
						{
							stream.read(int4Bytes, 0, 4);
							trun_sample_size = BufferUtils.byteArrayToInt(int4Bytes, 0, 4);
						}
						traf_trakData.addSampleSize(trun_sample_size);
						
						// The first-sample flags replace the default only for sample 0, and a
						// per-sample flags field read just below replaces both.
						if (i==0 && (trunFlags & 0x4) ==  0x4)
							trun_sample_flags=trun_first_sample_flags;
						
						if ((trunFlags & 0x400) == 0x400)
						{
							stream.read(int4Bytes, 0, 4);
							trun_sample_flags = BufferUtils.byteArrayToInt(int4Bytes, 0, 4);
						}
						
						// The shift binds tighter than &, so this tests bits 24 and 25 of the
						// flags, and a value of 2 marks a sync sample. Its index is the fragment
						// base plus earlier runs plus i: 240 + 30 + 2 = 272.
						if((trun_sample_flags >> 24 & 3) == 0x2)
							traf_trakData.addSyncSample(mfhdData.startSampleOffset + mfhdData.trunSampleOffset + i);
						
						if ((trunFlags & 0x800) == 0x800)
						{
							stream.read(int4Bytes, 0, 4);
							sample_composition_time_offset = BufferUtils.byteArrayToInt(int4Bytes, 0, 4);
						}
						// A composition offset is appended for every sample, 0 when the run
						// carries none.
						traf_trakData.addCTTS(sample_composition_time_offset);
					}

					// Counts the samples of earlier runs in this fragment so the next run's sync
					// indices continue from here.
					mfhdData.trunSampleOffset += sample_count;
					traf_trakData.addChunk(sample_count,mfhdData.sample_description_index);
					
					// move fileoffset
					long moofoffset = mfhdData.base_data_offset;
					// With no base offset but a positive data offset, offsets count from the
					// fragment header's start, moofFileOffset minus its 8 header bytes. A header
					// at 1000 gives moofFileOffset 1008 and base 1000, and a data offset of 200
					// puts the chunk at 1200.
					if(trunFlags_data_offset > 0 && moofoffset <= 0)
					{
						moofoffset = moofAtom.getMoofFileOffset()-8;	// subtract off moof atom header
					}
					
					// When the sum is not positive, no chunk offset is added and doFileoffset is
					// set on the fragment data instead.
					if (moofoffset + trunFlags_data_offset > 0)
						traf_trakData.addChunkFileOffset(moofoffset + trunFlags_data_offset);
					else
						mfhdData.doFileoffset = true;
							
					stream.seek(pos2);
					skipBytesLong(stream, atom.getDataSize());
				}
				// sync samples from the per-sample dependency flags
				else if (atom.isType(FileChunk.copyValueOf(23 * 45, "")))
				{
					// Stays true when moov or the track is missing, so the flag bytes are then
					// applied.
					boolean trakIsVideo = true;
					
					// version and flags
					stream.read(int4Bytes, 0, 4);
					
					QTAtommoov moov=mediaCont.getMoovAtom();
					if (moov!=null) {
						// Finds the track by position, trakId minus one, and compares it with the
						// first video track; on a mismatch the flag bytes are not read.
						QTAtomtrak trak=moov.getTrak(mfhdData.trakId-1);
						if(trak != null)
							trakIsVideo = trak.equals(moov.getVideoTrack(0));
					}

					if(trakIsVideo)
					{
						// One flag byte per sample follows the 4-byte version-and-flags word, so
						// 104 data bytes give 100 samples.
						int sampleCount = (int) atom.getDataSize()-4;
						byte[] sampleFlags = new byte[sampleCount];
						stream.read(sampleFlags,0,sampleCount);
						
						for(int i=0;i<sampleCount;i++)
						{
							// Bits 4 and 5 of a byte equal to 2 mark a sync sample, numbered from
							// the fragment's base sample.
							if((sampleFlags[i] >> 4 & 3) == 0x2 )
								traf_trakData.addSyncSample(mfhdData.startSampleOffset + i);
						}
					}
					stream.seek(pos2);
					skipBytesLong(stream, atom.getDataSize());
				}
				// PlayReady sample encryption index of the fragment
				else if (atom.isType(Base64.valueOf("", 791 / 174)))
				{
					// The data starts with a 16-byte box identifier; only an exact match with
					// UUID_FRAGBOX is turned into a sample index.
					byte[] key_id = new byte[PLAYREADY_KEYIDSIZE];
					stream.read(key_id,0,PLAYREADY_KEYIDSIZE);
					
					// One version byte is read and dropped, then the three flag bytes overwrite
					// the start of the buffer.
					stream.read(int4Bytes,0,1);
					stream.read(int4Bytes,0,3);
					int sencFlags = BufferUtils.byteArrayToInt(int4Bytes, 0, 3);
					
					if(java.util.Arrays.equals(UUID_FRAGBOX, key_id))
					{
						PlayReadySampleIndex pdi = new PlayReadySampleIndex();
						pdi.setFlags(sencFlags);
						
						// With flag 0x01 the box carries its own 3-byte algorithm id, 1-byte IV
						// size and 16-byte key id, marked as a local key.
						if ((sencFlags & 0x01) == 0x01)
						{
							stream.read(int4Bytes,0,3);
							int alg = BufferUtils.byteArrayToInt(int4Bytes, 0, 3);
							
							stream.read(int4Bytes,0,1);
							int iv = BufferUtils.byteArrayToInt(int4Bytes, 0, 1);
							
							key_id = new byte[PLAYREADY_KEYIDSIZE];
							stream.read(key_id,0,key_id.length);

							pdi.setAlgorithmID(alg);
							pdi.setIvSize(iv);
							pdi.setKeyID(key_id);
							pdi.setLocalKeyId(true);
						}
						else
						{
							// Otherwise these values come from the track's sample table when the
							// moov track and its PlayReadyTrackInfo exist; if either is missing,
							// pdi gets none of them.
							if (traf_stbl!=null) {
								PlayReadyTrackInfo prInfo=traf_stbl.getPlayReadyTrackInfo();
								if (prInfo!=null) {
									pdi.setAlgorithmID(prInfo.getAlgorithmID());
									pdi.setIvSize(prInfo.getIvSize());
									pdi.setKeyID(prInfo.getKeyID());
								}
							}
						}
						
						// sample count
						stream.read(int4Bytes,0,4);
						
						// The rest of the box after the fields read so far is the per-sample data.
						// A data size of 200 with 24 bytes consumed (16 id + 4 version/flags + 4
						// count) gives 176, or 156 when the 20 override bytes were present.
						long sencDataOffset = stream.getFilePointer();
						int sencSize = (int) (atom.getDataSize() - (sencDataOffset - pos2));
						pdi.setFilePos(sencDataOffset);
						pdi.setSize(sencSize);
						
						// The index is keyed by the fragment's first sample number, and the
						// context counts each index registered.
						if(traf_trak != null)
						{
							traf_trak.addPlayReadyIndex(mfhdData.startSampleOffset, pdi);
							context.incIndexRefCount();
						}
					}

					stream.seek(pos2);
					skipBytesLong(stream, atom.getDataSize());
				}
				else
					skipBytesLong(stream, atom.getDataSize());

				size = atom.getSize();
				if (size <= 0)
					throw new Exception(FileChunk.copyValueOf(55 * 25, "") + size);
				pos += size;
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
		
		return rc;
	}

	/**
	 * Parses the track-metadata atom: tracks, user data and a protection-header box, in whatever
	 * order they appear.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader stream, QTAtom moovAtom, QTParseContext context) throws Exception
	{
		QTAtommoov moov = null;

		try
		{	
			moov = new QTAtommoov(moovAtom);

			long pos = 0;
			QTAtom atom = null;
			long dataSize = moovAtom.getDataSize();
			while(pos < dataSize)
			{
				long size = 0;

				atom = readAtomHeader(stream);
				// A null header returns the tracks gathered so far.
				if (atom == null)
					return moov;

				long pos2 = stream.getFilePointer();
				
				if (atom.isType(FileChunk.copyValueOf(883 / 134, "")))
				{
					QTAtomtrak trak = parseAtomtrak(stream, moov, atom, context);
					// Audio and video tracks that the context opts out of are still fully parsed
					// and already registered by id in parseAtomtrak, but a null is added in their
					// place.
					if(trak.isAudio())
					{
						if(context.isParseAudioTrack())
							moov.addTrak(trak);
						else
							moov.addTrak(null);
					}
					else if(trak.isVideo())
					{
						if(context.isParseVideoTrack())
							moov.addTrak(trak);
						else
							moov.addTrak(null);
					}
					else
						moov.addTrak(trak);
				}
				else if (atom.isType(FileChunk.copyValueOf(63 * 57, "")))
				{
					moov.setUdtaAtom(parseAtomudta(stream, atom, context));
				}
				else if (atom.isType(Base64.valueOf("", 473 / 101)))
				{
					// A 16-byte identifier, then 4 version-and-flags bytes; only an exact match
					// with UUID_PROTECTIONBOX is parsed further.
					byte[] uuidBytes = new byte[16];
					stream.read(uuidBytes,0,uuidBytes.length);
					
					byte[] int4Bytes = new byte[4];
					stream.read(int4Bytes,0,4);

					byte[] keyid = null;
					if(java.util.Arrays.equals(uuidBytes, UUID_PROTECTIONBOX))
					{
						keyid = new byte[PLAYREADY_KEYIDSIZE];
						stream.read(keyid,0,keyid.length);
						
						stream.read(int4Bytes,0,4);
						// Length of the opaque trailing data, bounded by this atom's data size;
						// zero or a negative value leaves extra null.
						int length = BufferUtils.byteArrayToInt(int4Bytes, 0, 4);
						if (length > atom.getDataSize())
							throw new Exception("Invalid protection data size: " + length + " " + atom.getDataSize());
						byte[] extra = null;
						if (length > 0)
						{
							extra = new byte[length];
							stream.read(extra,0,length);
						}
						
						PlayReadyMediaInfo pri = new PlayReadyMediaInfo();
						pri.setSystemId(keyid);
						pri.setExtraData(extra);
						moov.setPlayReadyInfo(pri);
					}

					// Returns to the data start and skips the full data, so any trailing bytes are
					// passed over.
					stream.seek(pos2);
					skipBytesLong(stream, atom.getDataSize());
				}
				else
					skipBytesLong(stream, atom.getDataSize());

				size = atom.getSize();
				if (size <= 0)
					throw new Exception(Base64.valueOf("", 1017 / 235) + size);
				pos += size;
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}

		return moov;
	}

	/**
	 * Parses one track's children: the header child sets the track id, the media child builds the
	 * media chain, and edit-list entries are appended to the track.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader stream, QTAtommoov moov, QTAtom trakAtom, QTParseContext context) throws Exception
	{
		QTAtomtrak rc = null;
		
		try
		{
			QTAtom atom = null;
			rc = new QTAtomtrak(trakAtom);
			
			byte[] int4Bytes = new byte[4];
			
			long pos = 0;
			long dataSize = trakAtom.getDataSize();
			while(pos < dataSize)
			{
				long size = 0;

				atom = readAtomHeader(stream);
				if (atom == null)
					return rc;
				
				if (atom.isType(FileChunk.copyValueOf(7 - 61, "")))
				{
					rc.setMdiaAtom(parseAtommdia(stream, atom, context));
				}
				else if (atom.isType(Base64.valueOf("", 2 + 61)))
				{
					rc.setUdtaAtom(parseAtomudta(stream, atom, context));
				}
				else if (atom.isType(Base64.valueOf("", 21 * 57)))
				{
					QTAtomtkhd tkhd = parseAtomtkhd(stream,atom, context);
					rc.setTkhdAtom(tkhd);
					// The track is registered by id as soon as its header is read, before
					// parseAtommoov decides whether to keep it.
					int trackID=(int)tkhd.getTrackId();
					rc.setTrackId(trackID);
					moov.putTrack(trackID,rc);
				}
				else if (atom.isType(Base64.valueOf("", 89 + 16)))
				{
					parseAtomedts(stream, atom, rc, context);
				}
				else
					skipBytesLong(stream, atom.getDataSize());

				size = atom.getSize();
				if (size <= 0)
					throw new Exception(FileChunk.copyValueOf(1138 / 231, "") + size);
				pos += size;
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		
		return rc;
	}

	/**
	 * Reads edit-list entries into trak; the atom it returns holds only the wrapped header.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader stream, QTAtom edtsAtom, QTAtomtrak trak, QTParseContext context) throws Exception
	{
		QTAtomedts rc = null;
		long startPos = stream.getFilePointer();

		try
		{
			QTAtom atom = null;
			rc = new QTAtomedts(edtsAtom);
			
			byte[] int4Bytes = new byte[4];
			
			long pos = 0;
			long dataSize = edtsAtom.getDataSize();
			while(pos < dataSize)
			{
				long size = 0;

				atom = readAtomHeader(stream);
				if (atom == null)
					return rc;
				
				if (atom.isType(FileChunk.copyValueOf(50 - 36, "")))
				{
					int flags = 0;
					stream.read(int4Bytes, 0, 1);
					// version is read, but every entry is read as three 4-byte fields, 12 bytes
					// each.
					int version = int4Bytes[0] & 0xff;
					stream.read(int4Bytes, 0, 3);
					flags = BufferUtils.byteArrayToInt(int4Bytes, 0, 3);
					
					stream.read(int4Bytes, 0, 4);
					int numElst = BufferUtils.byteArrayToInt(int4Bytes, 0, 4);
					
					for(int i = 0; i < numElst; i++)
					{
						QTEditListEntry trackEditLstEntry = new QTEditListEntry();
						
						stream.read(int4Bytes, 0, 4);
						// Duration is taken as an unsigned 32-bit value into a long, while media
						// time is read as a signed int.
						trackEditLstEntry.trackDuration = BufferUtils.byteArrayToLong(int4Bytes, 0, 4);
						
						stream.read(int4Bytes, 0, 4);
						trackEditLstEntry.mediaTime = BufferUtils.byteArrayToInt(int4Bytes, 0, 4);
						
						stream.read(int4Bytes, 0, 4);
						// For example, 0x00010000 gives a rate of 1.0 and 0x00008000 gives 0.5.
						trackEditLstEntry.mediaRate = (double)BufferUtils.byteArrayToInt(int4Bytes, 0, 4)/(1<<16);	// 16.16 fixed point value
						
						trak.addEditListEntry(trackEditLstEntry);
					}
				}
				else
					skipBytesLong(stream, atom.getDataSize());

				size = atom.getSize();
				if (size <= 0)
					throw new Exception(Base64.valueOf("", 9 - -56) + size);
				pos += size;
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			// Runs after success, an exception or an early return on a null header, so the
			// caller's loop always resumes right after this atom.
			stream.seek(startPos);
			skipBytesLong(stream, edtsAtom.getDataSize());
		}
		
		return rc;
	}
	
	/**
	 * Reads the track header fields into a QTAtomtkhd; a zero data size leaves all fields unset.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader stream, QTAtom tkhdAtom, QTParseContext context) throws Exception
	{
		QTAtomtkhd trackHeader = null;
		long startPos = stream.getFilePointer();

		try
		{	
			trackHeader = new QTAtomtkhd(tkhdAtom);
			
			byte[] int4Bytes = new byte[4];
			byte[] long8Bytes = new byte[8];
			
			if(tkhdAtom.getDataSize() > 0)
			{
				// Version above 0 widens creation time, modification time and duration to 8 bytes,
				// while version 0 uses 4 each. Either way the track id and 4 reserved bytes sit
				// between modification time and duration.
				stream.read(int4Bytes, 0, 1);
				int version = (int) int4Bytes[0] & 0xff;

				stream.read(int4Bytes, 0, 3);
				trackHeader.setFlags(BufferUtils.byteArrayToInt(int4Bytes, 0, 3));
				
				if(version > 0)
				{
					stream.read(long8Bytes, 0, 8);
					trackHeader.setCreationTime(BufferUtils.byteArrayToLong(long8Bytes, 0, 8));

					stream.read(long8Bytes, 0, 8);
					trackHeader.setModificationTime(BufferUtils.byteArrayToLong(long8Bytes, 0, 8));
					
					stream.read(int4Bytes, 0, 4);
					trackHeader.setTrackId(BufferUtils.byteArrayToLong(int4Bytes, 0, 4));
					
					// skip over reserved
					stream.seek(stream.getFilePointer() + 4);
					
					stream.read(long8Bytes, 0, 8);
					trackHeader.setDuration(BufferUtils.byteArrayToLong(long8Bytes, 0, 8));
				}
				else
				{
					stream.read(int4Bytes, 0, 4);
					trackHeader.setCreationTime(BufferUtils.byteArrayToLong(int4Bytes, 0, 4));

					stream.read(int4Bytes, 0, 4);
					trackHeader.setModificationTime(BufferUtils.byteArrayToLong(int4Bytes, 0, 4));

					stream.read(int4Bytes, 0, 4);
					trackHeader.setTrackId(BufferUtils.byteArrayToLong(int4Bytes, 0, 4));
					
					// skip over reserved
					stream.seek(stream.getFilePointer() + 4);
					
					stream.read(int4Bytes, 0, 4);
					trackHeader.setDuration(BufferUtils.byteArrayToLong(int4Bytes, 0, 4));
				}
				
				// skip over reserved(2*4 bytes)
				stream.seek(stream.getFilePointer() + 8);
				
				// Layer, alternate group and volume are 2 bytes each, followed by 2 reserved bytes
				// and the 36-byte matrix.
				stream.read(int4Bytes, 0, 2);
				trackHeader.setLayer(BufferUtils.byteArrayToInt(int4Bytes, 0, 2));	// layer
				
				stream.read(int4Bytes, 0, 2);
				trackHeader.setAlternateGroup(BufferUtils.byteArrayToInt(int4Bytes, 0, 2));	// alternate group
				
				stream.read(int4Bytes, 0, 2);
				trackHeader.setVolume(BufferUtils.byteArrayToInt(int4Bytes, 0, 2)); // track volume
				
				// skip over reserved
				stream.seek(stream.getFilePointer() + 2);
				
				// skip over matrix (4x9 bytes)
				stream.seek(stream.getFilePointer() + 36);
				
				stream.read(int4Bytes, 0, 4);
				// Width and height are 16.16 fixed point, and shifting right by 16 keeps the
				// integer part: 0x07800000 gives 1920.
				trackHeader.setTrackWidth(BufferUtils.byteArrayToLong(int4Bytes, 0, 4)>>16);
				
				stream.read(int4Bytes, 0, 4);
				trackHeader.setTrackHeight(BufferUtils.byteArrayToLong(int4Bytes, 0, 4)>>16);
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			// Restores the stream to the end of the atom's data whether parsing succeeded or
			// threw.
			stream.seek(startPos);
			skipBytesLong(stream, tkhdAtom.getDataSize());
		}
		
		return trackHeader;
	}

	/**
	 * Parses the media atom: one child supplies timescale, duration and language, another a 4-byte
	 * subtype string, and a third goes to parseAtomminf.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader stream, QTAtom mdiaAtom, QTParseContext context) throws Exception
	{
		QTAtommdia rc = null;
		
		try
		{	
			QTAtom atom = null;
			rc = new QTAtommdia(mdiaAtom);
			
			byte[] int4Bytes = new byte[4];
			
			long pos = 0;
			long dataSize = mdiaAtom.getDataSize();
			while(pos < dataSize)
			{
				long size = 0;
				atom = readAtomHeader(stream);
				if (atom == null)
					return rc;

				if (atom.isType(Base64.valueOf("", 21 * 21)))
				{
					long pos2 = stream.getFilePointer();
					
					// After the version byte, 3 flag bytes are skipped. Version 1 then has 8-byte
					// creation and modification times (16 bytes skipped) and an 8-byte duration;
					// any other version has 4-byte ones.
					stream.read(int4Bytes, 0, 1);
					int version = int4Bytes[0] & 0xff;
					stream.seek(stream.getFilePointer() + 3);
					
					if (version == 1)
						stream.seek(stream.getFilePointer() + 16);
					else
						stream.seek(stream.getFilePointer() + 8);
										
					stream.read(int4Bytes, 0, 4);
					// Read as an unsigned 32-bit value into a long.
					long timescale = BufferUtils.byteArrayToLong(int4Bytes, 0, 4);
					
					long duration = 0;
					if(version == 1)
					{
						byte[] int8Bytes = new byte[8];
						stream.read(int8Bytes, 0, 8);
						duration = BufferUtils.byteArrayToLong(int8Bytes, 0, 8);
					}
					else
					{
						stream.read(int4Bytes, 0, 4);
						duration = BufferUtils.byteArrayToLong(int4Bytes, 0, 4);
					}
					
					rc.setTimescale(timescale);
					rc.setDuration(duration);
					
					// The 2 bytes after the duration are kept as one packed integer.
					stream.read(int4Bytes, 0, 2);
					rc.setLanguage(BufferUtils.byteArrayToInt(int4Bytes, 0, 2));
					
					stream.seek(pos2);
					skipBytesLong(stream, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.copyValueOf(111 / 34, "")))
				{
					long pos2 = stream.getFilePointer();
					
					// Skips 8 bytes, 4 of version and flags plus 4 more, to reach the 4-byte
					// subtype.
					stream.seek(stream.getFilePointer() + 8);
					
					stream.read(int4Bytes, 0, 4);
					rc.setSubType(new String(int4Bytes, FileChunk.copyValueOf(101 + 6, "")));
					
					stream.seek(pos2);
					skipBytesLong(stream, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.copyValueOf(3 * 15, "")))
				{
					QTAtomminf minf = parseAtomminf(stream, atom, context);
					rc.setMinfAtom(minf);
				}
				else
					skipBytesLong(stream, atom.getDataSize());

				size = atom.getSize();
				if (size <= 0)
					throw new Exception(Base64.valueOf("", 37 * 57) + size);
				pos += size;
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}

		return rc;
	}

	/**
	 * Makes two passes over the same children. The first derives the media type from which child
	 * types are present; the second parses the sample table with that type, so the table may
	 * appear before the child that decides the type.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader stream, QTAtom minfAtom, QTParseContext context) throws Exception
	{
		QTAtomminf rc = null;
		
		try
		{	
			QTAtom atom = null;			
			rc = new QTAtomminf(minfAtom);
			
			long pos = 0;
			long startpos = stream.getFilePointer();
			long dataSize = minfAtom.getDataSize();
			while(pos < dataSize)
			{
				long size = 0;

				atom = readAtomHeader(stream);
				
				// Each recognized child type maps to its own type string; if several are present
				// the last one wins, and if none are, setMinfType is never called.
				if (atom.isType(Base64.valueOf("", 1147 / 172)))
					rc.setMinfType(Base64.valueOf("", 288 / 65));
				else if (atom.isType(FileChunk.copyValueOf(18 - 3, "")))
					rc.setMinfType(FileChunk.copyValueOf(-9 - 22, ""));
				else if (atom.isType(FileChunk.copyValueOf(-43 - -4, "")))
					rc.setMinfType(Base64.valueOf("", 850 / 227));
				else if (atom.isType(FileChunk.copyValueOf(63 * 61, "")))
					rc.setMinfType(FileChunk.copyValueOf(32 + 35, ""));
				else if (atom.isType(Base64.valueOf("", -62 - 18)))
					rc.setMinfType(Base64.valueOf("", 7 * 45));
				
				skipBytesLong(stream, atom.getDataSize());

				size = atom.getSize();
				if (size <= 0)
					throw new Exception(FileChunk.copyValueOf(-11 - 49, "") + size);
				pos += size;
			}
			
			// Rewinds to the first child for the second pass.
			stream.seek(startpos);
			pos = 0;
			while(pos < dataSize)
			{
				long size = 0;
				
				atom = readAtomHeader(stream);
				if (atom == null)
					return rc;

				// getMinfType now returns the value chosen in the first pass.
				if (atom.isType(Base64.valueOf("", 21 * 35)))
					rc.setStblAtom(parseAtomstbl(stream, atom, rc.getMinfType(), context));
				else
					skipBytesLong(stream, atom.getDataSize());

				size = atom.getSize();
				if (size <= 0)
					throw new Exception(Base64.valueOf("", 976 / 226) + size);
				pos += size;
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}

		return rc;
	}
	
	/**
	 * Parses the sample tables. Each fixed-size table is kept either in memory or behind a buffer
	 * that reads entries on demand through the context's index file, and mediaType chooses how
	 * sample descriptions are decoded.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader stream, QTAtom stblAtom, String mediaType, QTParseContext context) throws Exception
	{
		QTAtomstbl rc = null;
		
		try
		{	
			QTAtom atom = null;
			rc = new QTAtomstbl(stblAtom);
			
			byte[] int4Bytes = new byte[4];
			byte[] long8Bytes = new byte[8];
			IRandomAccessReader indexFile = null;
			int indexBufferSize = 0;
			
			long pos = 0;
			long dataSize = stblAtom.getDataSize();
			while(pos < dataSize)
			{
				atom = readAtomHeader(stream);
								
				long size = 0;
				if (atom == null)
					return rc;

				if (atom.isType(Base64.valueOf("", 49 * 13)))
				{
					// Entries are 8 bytes, two 4-byte ints, hence a data size of 4.
					int chunkSize = 8;

					long pos2 = stream.getFilePointer();
					// Skips version and flags to reach the 4-byte entry count.
					stream.seek(stream.getFilePointer() + 4);
					
					stream.read(int4Bytes, 0, 4);
					int numEntries = BufferUtils.byteArrayToInt(int4Bytes);
					
					if(numEntries > 0)
					{
						int bufSize = numEntries*chunkSize;
						// The table size must be non-negative and fit inside the sample table:
						// 1000 entries need 8000 bytes.
						if (bufSize < 0 || bufSize > stblAtom.getDataSize())
							throw new Exception(Base64.valueOf("", 61 * 33) + atom + Base64.valueOf("", -54 - -34) + bufSize + "" + stblAtom.getDataSize());
						
						indexFile = context.getIndexFilePtr();
						indexBufferSize = context.getIndexBufferSize();
							
						IFastIntBuffer buffer = null;
						// Tables larger than the context's buffer size go to a buffer that reads
						// through the index file from the first entry's offset in this stream and
						// count as an index reference. Smaller tables, or any table when no index
						// file is set, are read whole into memory.
						if(indexFile != null && bufSize > indexBufferSize)
						{
							buffer = new FastIntBuffer();
							buffer.setEntrySize(chunkSize);
							buffer.setDataSize(chunkSize/2);
							buffer.setBufferSize(indexBufferSize);
							buffer.setRandomAccessReader(indexFile);
							buffer.setRandomAccessReaderStartPos(stream.getFilePointer());
							buffer.allocateBuffer();
							context.incIndexRefCount();
						}
						else
						{
							buffer = new FastIntDirect();
							buffer.setEntrySize(chunkSize);
							buffer.setDataSize(chunkSize/2);
							byte[] bytes = new byte[bufSize];
							stream.read(bytes, 0, bytes.length);
							buffer.setData(bytes);
						}
						
						rc.setTimeToSample(buffer);
					}
					
					// Goes back to the data start and skips the whole data, so the read position
					// does not depend on which path was taken.
					stream.seek(pos2);
					skipBytesLong(stream, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.copyValueOf(-54 - 18, "")))
				{
					// The sync table holds 4-byte sample numbers, kept in a long buffer.
					int chunkSize = 4;
			
					long pos2 = stream.getFilePointer();
					stream.seek(stream.getFilePointer() + 4);
					
					stream.read(int4Bytes, 0, 4);
					int numEntries = BufferUtils.byteArrayToInt(int4Bytes);
					if(numEntries == 0)		// an entry count of 0 is invalid, derive it from the atom size
						numEntries = (int) ((atom.getDataSize() - 8)/4);
					
					// For a derived count, a data size of 48 minus 8 bytes of version, flags and
					// count leaves 40, so 10 entries.
					if(numEntries > 0)
					{
						int bufSize = numEntries*chunkSize;
						indexFile = context.getIndexFilePtr();
						indexBufferSize = context.getIndexBufferSize(); 
						
						if (bufSize < 0 || bufSize > stblAtom.getDataSize())
							throw new Exception(Base64.valueOf("", 983 / 190) + atom + Base64.valueOf("", 21 * 53) + bufSize + "" + stblAtom.getDataSize());
							
						IFastLongBuffer buffer = null;
						if(indexFile != null && bufSize > indexBufferSize)
						{
							buffer = new FastLongBuffer();
							buffer.setEntrySize(chunkSize);
							buffer.setDataSize(chunkSize);
							buffer.setBufferSize(indexBufferSize);
							buffer.setRandomAccessReader(indexFile);
							buffer.setRandomAccessReaderStartPos(stream.getFilePointer());
							buffer.allocateBuffer();
							// Only this buffered sync table calls generateIndex after allocation.
							buffer.generateIndex();
							context.incIndexRefCount();
						}
						else
						{
							buffer = new FastLongDirect();
							buffer.setEntrySize(chunkSize);
							buffer.setDataSize(chunkSize);
							byte[] bytes = new byte[bufSize];
							stream.read(bytes, 0, bytes.length);
							buffer.setData(bytes);
						}
						
						rc.setSyncSamples(buffer);
					}
					
					stream.seek(pos2);
					skipBytesLong(stream, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.copyValueOf(-43 - -62, "")))
				{
					// Sample-to-chunk entries are 12 bytes, three 4-byte ints.
					int chunkSize = 12;
					long pos2 = stream.getFilePointer();
					stream.seek(stream.getFilePointer() + 4);
					
					stream.read(int4Bytes, 0, 4);
					int numEntries = BufferUtils.byteArrayToInt(int4Bytes);
					
					if(numEntries > 0)
					{
						int bufSize = numEntries*chunkSize;
						indexFile = context.getIndexFilePtr();
						indexBufferSize = context.getIndexBufferSize();
							
						if (bufSize < 0 || bufSize > stblAtom.getDataSize())
							throw new Exception(FileChunk.copyValueOf(32 + 46, "") + atom + FileChunk.copyValueOf(95 + 34, "") + bufSize + "" + stblAtom.getDataSize());
							
						IFastIntBuffer buffer = null;
						if(indexFile != null && bufSize > indexBufferSize)
						{
							buffer = new FastIntBuffer();
							buffer.setEntrySize(chunkSize);
							buffer.setDataSize(chunkSize/3);
							buffer.setBufferSize(indexBufferSize);
							buffer.setRandomAccessReader(indexFile);
							buffer.setRandomAccessReaderStartPos(stream.getFilePointer());
							buffer.allocateBuffer();
							context.incIndexRefCount();
						}
						else
						{
							buffer = new FastIntDirect();
							buffer.setEntrySize(chunkSize);
							buffer.setDataSize(chunkSize/3);
							byte[] bytes = new byte[bufSize];
							stream.read(bytes, 0, bytes.length);
							buffer.setData(bytes);
						}
						
						rc.setSampleToChunk(buffer);
					}
					
					stream.seek(pos2);
					skipBytesLong(stream, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.copyValueOf(104 + 57, "")))
				{
					int chunkSize = 4;
					long pos2 = stream.getFilePointer();
					stream.seek(stream.getFilePointer() + 4);
			
					// get the fixed sample size
					stream.read(int4Bytes, 0, 4);
					// A nonzero fixed size means every sample has that size and no table is read.
					int fixedSampleSize = BufferUtils.byteArrayToInt(int4Bytes);
					
					if (fixedSampleSize != 0)
					{
						rc.setSampleSize(fixedSampleSize);
					}
					else
					{
						stream.read(int4Bytes, 0, 4);
						int numSamples = BufferUtils.byteArrayToInt(int4Bytes);
						
						int bufSize = numSamples*chunkSize;
						// Checked before the count test; a count of 0 gives a bufSize of 0, which
						// passes and stores nothing.
						if (bufSize < 0 || bufSize > stblAtom.getDataSize())
							throw new Exception(FileChunk.copyValueOf(15 * 47, "") + atom + FileChunk.copyValueOf(91 + 5, "") + bufSize + "" + stblAtom.getDataSize());
							
						if(numSamples > 0)
						{
							indexFile = context.getIndexFilePtr();
							indexBufferSize = context.getIndexBufferSize();
				
							IFastIntBuffer buffer = null;
							if(indexFile != null && bufSize > indexBufferSize)
							{
								buffer = new FastIntBuffer();
								buffer.setEntrySize(chunkSize);
								buffer.setDataSize(chunkSize);
								buffer.setBufferSize(indexBufferSize);
								buffer.setRandomAccessReader(indexFile);
								buffer.setRandomAccessReaderStartPos(stream.getFilePointer());
								buffer.allocateBuffer();
								context.incIndexRefCount();
							}
							else
							{
								buffer = new FastIntDirect();
								buffer.setEntrySize(chunkSize);
								buffer.setDataSize(chunkSize);
								byte[] bytes = new byte[bufSize];
								stream.read(bytes, 0, bytes.length);
								buffer.setData(bytes);
							}
							
							rc.setSampleSizes(buffer);
						}
					}
					
					stream.seek(pos2);
					skipBytesLong(stream, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.copyValueOf(799 / 128, "")) || atom.isType(FileChunk.copyValueOf(1276 / 214, "")))
				{
					long pos2 = stream.getFilePointer();
					
					stream.seek(stream.getFilePointer() + 4);	// version+flags
					
					stream.read(int4Bytes, 0, 4);
					long numEntries = BufferUtils.byteArrayToInt(int4Bytes);
				
					// One of the two accepted types has 8-byte offsets and the other 4-byte ones,
					// so 500 entries take 4000 or 2000 bytes.
					long chunkSize = (atom.isType(FileChunk.copyValueOf(-4 - 42, ""))) ? 8 : 4;
					if(numEntries > 0)
					{
						int bufSize = (int) numEntries*(int)chunkSize;
						indexFile = context.getIndexFilePtr();
						indexBufferSize = context.getIndexBufferSize();
						
						if (bufSize < 0 || bufSize > stblAtom.getDataSize())
							throw new Exception(Base64.valueOf("", -62 - 36) + atom + Base64.valueOf("", 39 - 34) + bufSize + "" + stblAtom.getDataSize());

						IFastLongBuffer buffer = null;
						if(indexFile != null && bufSize > indexBufferSize)
						{
							buffer = new FastLongBuffer();
							buffer.setEntrySize((int) chunkSize);
							buffer.setDataSize((int) chunkSize);
							buffer.setBufferSize(indexBufferSize);
							buffer.setRandomAccessReader(indexFile);
							buffer.setRandomAccessReaderStartPos(stream.getFilePointer());
							buffer.allocateBuffer();
							
							context.incIndexRefCount();
						}
						else
						{
							buffer = new FastLongDirect();
							buffer.setEntrySize((int) chunkSize);
							buffer.setDataSize((int) chunkSize);
							byte[] bytes = new byte[bufSize];
							stream.read(bytes, 0, bytes.length);
							buffer.setData(bytes);
						}
						
						rc.setChunkOffsets(buffer);
					}
					
					stream.seek(pos2);
					skipBytesLong(stream, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.copyValueOf(35 * 39, "")))
				{
					long pos2 = stream.getFilePointer();
					
					stream.seek(stream.getFilePointer() + 4);
					
					stream.read(int4Bytes, 0, 4);
					// Each description entry has a 4-byte size and a 4-byte format code recorded
					// with addDataType, then a body whose unread length sampleSize tracks.
					int numEntries = BufferUtils.byteArrayToInt(int4Bytes);
					
					for(int i = 0; i < numEntries; i++)
					{
						stream.read(int4Bytes, 0, 4);
						int entrySize = BufferUtils.byteArrayToInt(int4Bytes);
						
						stream.read(int4Bytes, 0, 4);
						String dataType = new String(int4Bytes,FileChunk.copyValueOf(61 * 23, ""));

						rc.addDataType(dataType);
						
						// bytes of this sample entry still left to parse
						int sampleSize = entrySize - 8;
						
						long startPos = stream.getFilePointer();
						AVCCData avccData = null;
						ESDSData esds = null;
						
						// audio/video
						if(mediaType.equals(Base64.valueOf("", 37 * 47)))
						{
							// This branch, for the media type that carries frame dimensions, reads
							// a fixed part of 78 bytes (24 + 2 + 2 + 4 + 4 + 4 + 2 + 32 + 4)
							// before its child atoms begin.
							stream.seek(stream.getFilePointer() + 24);
							sampleSize -= 24;
								
							// read video sample description info
							stream.read(int4Bytes, 0, 2);
							int frameWidth = BufferUtils.byteArrayToInt(int4Bytes, 0, 2);
							sampleSize -= 2;
							
							stream.read(int4Bytes, 0, 2);
							int frameHeight = BufferUtils.byteArrayToInt(int4Bytes, 0, 2);
							sampleSize -= 2;
							
							stream.read(int4Bytes, 0, 4);
							// Resolutions are 16.16 fixed point, and the shift keeps whole units:
							// 0x00480000 gives 72.
							int horizontalResolution = BufferUtils.byteArrayToInt(int4Bytes, 0, 4) >> 16;
							sampleSize -= 4;

							stream.read(int4Bytes, 0, 4);
							int verticalResolution = BufferUtils.byteArrayToInt(int4Bytes, 0, 4) >> 16;
							sampleSize -= 4;
							
							// skip data size
							stream.seek(stream.getFilePointer() + 4);
							sampleSize -= 4;

							stream.read(int4Bytes, 0, 2);
							int framesPerSample = BufferUtils.byteArrayToInt(int4Bytes, 0, 2);
							sampleSize -= 2;
							
							rc.setFrameWidth(frameWidth);
							rc.setFrameHeight(frameHeight);
							// Display size starts as the frame size and may be replaced by the
							// decoded codec configuration below.
							rc.setDisplayWidth(frameWidth);
							rc.setDisplayHeight(frameHeight);
							rc.setHorizontalResolution(horizontalResolution);
							rc.setVerticalResolution(verticalResolution);
							rc.setFramesPerSample(framesPerSample);
							
							stream.seek(stream.getFilePointer() + 32);
							sampleSize -= 32;
							
							stream.seek(stream.getFilePointer() + 4);
							sampleSize -= 4;

							int atomcount = 0;	// counts child atoms to warn about a possible endless loop
							// Child atoms fill the rest of the entry; fewer than 8 bytes left
							// cannot hold a header.
							while((sampleSize >= 8))
							{
								stream.read(int4Bytes, 0, 4);
								sampleSize -= 4;
								int atomSize = BufferUtils.byteArrayToInt(int4Bytes);

								stream.read(int4Bytes, 0, 4);
								sampleSize -= 4;
								String atomType = new String(int4Bytes, Base64.valueOf("", 21 * 55));

								long pos3 = stream.getFilePointer();
								
								// Logs once, at the hundredth child, and keeps going.
								if(++atomcount == 100)
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.copyValueOf(464 / 146, "") + stream.getPath() + FileChunk.copyValueOf(-66 - -32, "") + atomType + "" + atomcount + FileChunk.copyValueOf(1 - 51, "") + mediaType);
									
								if(atomType.equals(FileChunk.copyValueOf(721 / 235, "")))
								{
									long avccStart = stream.getFilePointer();
									
									// Rejects a size that is negative or larger than the whole
									// sample table before allocating atomSize - 8 bytes.
									if(atomSize < 0 || atomSize > stblAtom.getDataSize())
										throw new Exception(FileChunk.copyValueOf(61 - 27, "") + atomType + Base64.valueOf("", 723 / 219) + atomSize + "" + stblAtom.getDataSize());
									
									byte[] bytes = new byte[atomSize-8];
									stream.read(bytes, 0, atomSize-8);
									
									int avcProfile = 0;
									int avcLevel = 0;
									int avcProfileCompat = 0;

									// After reading the whole payload, rewinds to its second byte
									// to read profile, profile compatibility and level from
									// payload bytes 1, 2 and 3.
									stream.seek(avccStart + 1);
									stream.read(int4Bytes, 0, 1);
									avcProfile = BufferUtils.byteArrayToInt(int4Bytes, 0, 1);
									
									stream.read(int4Bytes, 0, 1);
									avcProfileCompat = BufferUtils.byteArrayToInt(int4Bytes, 0, 1);

									stream.read(int4Bytes, 0, 1);
									avcLevel = BufferUtils.byteArrayToInt(int4Bytes, 0, 1);

									avccData = new AVCCData();
									avccData.setAvccBytes(bytes);
									avccData.setAvcLevel(avcLevel);
									avccData.setAvcProfile(avcProfile);
									avccData.setAvcProfileCompat(avcProfileCompat);
									
									// try decoding the AVCC
									try
									{
										if(bytes != null)
										{
											// A decode error is swallowed, so a bad configuration
											// record keeps the frame-size defaults instead of
											// failing the whole parse.
											H264CodecConfigInfo h264CCI = H264Utils.decodeAVCC(bytes, 0);
											if(h264CCI != null)
											{
												// Frame rate and display size are overwritten only
												// by positive decoded values.
												if(h264CCI.frameRate > 0)
													rc.setFrameRate(h264CCI.frameRate);
												
												if(h264CCI.displayWidth > 0 && h264CCI.displayHeight > 0)
												{
													rc.setDisplayWidth(h264CCI.displayWidth);
													rc.setDisplayHeight(h264CCI.displayHeight);
												}
											}
										}
									}
									catch(Exception e)
									{
									}
								}
								else if (atomType.equals(Base64.valueOf("", -22 + 38)))
								{
									// Builds a header starting 8 bytes back with an 8-byte header
									// length, so parseAtomsinf sees the same layout as a header
									// read from the stream.
									QTAtom sinfHeader = new QTAtom(atomType,stream.getFilePointer()-8,atomSize,8);
									rc.setSinfAtom(parseAtomsinf(stream,sinfHeader,mediaType, context));
								}
								// Positions from pos3 rather than trusting what the branch
								// consumed: a 40-byte child with pos3 at 1000 continues at 1032.
								stream.seek(pos3 + atomSize - 8);
								sampleSize -= atomSize-8;
								
								// A child size of 8 or less would not advance, so the loop logs
								// and stops.
								if(atomSize-8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.copyValueOf(157 / 41, "") + stream.getPath() + FileChunk.copyValueOf(18 - 29, "") + mediaType + "" + atomType);
									break;
								}
							}
						}
						else if(mediaType.equals(Base64.valueOf("", 9 * 31)))
						{
							// For the other media type, 8 bytes are skipped before the 2-byte
							// version, followed by fixed audio fields, optional version blocks and
							// child atoms.
							stream.seek(stream.getFilePointer() + 8);
							sampleSize -= 8;
			
							stream.read(int4Bytes, 0, 2);
							int audioStsdVersion = BufferUtils.byteArrayToInt(int4Bytes, 0, 2);
							sampleSize -= 2;
							
							// Another 6 bytes are skipped; with the fields read after them, the
							// version-0 part totals 28 bytes.
							stream.seek(stream.getFilePointer() + 6);
							sampleSize -= 6;
							    
							stream.read(int4Bytes, 0, 2);
							int audioChannels = BufferUtils.byteArrayToInt(int4Bytes, 0, 2);
							sampleSize -= 2;
							
							stream.read(int4Bytes, 0, 2);
							int audioSampleSize = BufferUtils.byteArrayToInt(int4Bytes, 0, 2);
							sampleSize -= 2;

							stream.read(int4Bytes, 0, 2);
							int audioPreDefined = BufferUtils.byteArrayToInt(int4Bytes, 0, 2);
							sampleSize -= 2;
							
							stream.read(int4Bytes, 0, 2);
							int audioSampleRate = BufferUtils.byteArrayToInt(int4Bytes, 0, 2);
							sampleSize -= 2;
							
							stream.read(int4Bytes, 0, 4);
							int audioSampleRate2 = BufferUtils.byteArrayToInt(int4Bytes, 0, 4);
							sampleSize -= 4;

							// if version is 1 there are additional 16 bytes for reading in samples_per_packet, ect.
							if(audioStsdVersion == 1)
							{
								// block of 4 ints... samples_per_packet, bytes_per_packet, bytes_per_frame, bytes_per_sample;
								stream.seek(stream.getFilePointer() + 16);
								sampleSize -= 16;
							}
							else if(audioStsdVersion == 2)
							{
								// Version 2 adds 36 bytes: 4 skipped, an 8-byte double sample
								// rate, a 4-byte channel count that replaces the 2-byte one read
								// above, and the remaining 36 - 16 = 20 bytes skipped.
								int bytesRead = 0;
								final int bytesToRead = 36;

								stream.seek(stream.getFilePointer() + 4);
								bytesRead += 4;
								sampleSize -= 4;
								
								stream.read(long8Bytes, 0, 8);
								bytesRead += 8;
								sampleSize -= 8;
								
								// 64bit floating point
								double audioSampleRate3 = Double.longBitsToDouble(BufferUtils.byteArrayToLong(long8Bytes, 0, 8));
								
								stream.read(int4Bytes, 0, 4);
								bytesRead += 4;
								sampleSize -= 4;
								
								// 32bit int audio channels
								audioChannels = BufferUtils.byteArrayToInt(int4Bytes, 0, 4);
								
								stream.seek(stream.getFilePointer() + bytesToRead-bytesRead);
								sampleSize -= bytesToRead-bytesRead;
							}
								
							// Stored after the version blocks, so a version 2 channel count wins.
							rc.setAudioChannels(audioChannels);
								
							// parse any additional atoms
							int atomcount=0;	// counts child atoms to warn about a possible endless loop
							while(sampleSize >= 8)
							{
								stream.read(int4Bytes, 0, 4);
								sampleSize -= 4;
								int atomSize = BufferUtils.byteArrayToInt(int4Bytes);

								stream.read(int4Bytes, 0, 4);
								sampleSize -= 4;
								String atomType = new String(int4Bytes, Base64.valueOf("", 43 * 25));
								
								long pos3 = stream.getFilePointer();
								if(++atomcount == 100)
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.copyValueOf(32 + 27, "") + stream.getPath() + Base64.valueOf("", 23 - -55) + atomType + "" + atomcount + Base64.valueOf("", 105 + 33) + mediaType);
	
								// esds is filled by MP4Utils.parseESDSData, either from this child
								// directly or, in the next branch, from a matching grandchild; a
								// later match replaces an earlier one.
								if(atomType.equals(FileChunk.copyValueOf(426 / 76, "")))
								{
									esds = MP4Utils.parseESDSData(stream);
								}
								else if (atomType.equals(FileChunk.copyValueOf(21 * 27, "")))
								{
									int nestedSize = 0;

									// Nested children are walked until fewer than 8 bytes of
									// atomSize are unaccounted for. Each is skipped by its own
									// size, and a size that would not advance stops the walk.
									while(atomSize - nestedSize >= 8)
									{
										stream.read(int4Bytes, 0, 4);
										nestedSize+=4;
										int nestedAtomSize = BufferUtils.byteArrayToInt(int4Bytes);

										stream.read(int4Bytes, 0, 4);
										nestedSize+=4;
										String nestedAtomType = new String(int4Bytes, Base64.valueOf("", 26 - -33));
	
										long pos4 = stream.getFilePointer();
										if(nestedAtomType.equals(Base64.valueOf("", 53 * 53)))
										{
											esds = MP4Utils.parseESDSData(stream);
										}

										stream.seek(pos4 + nestedAtomSize - 8);
										nestedSize += (nestedAtomSize-8);
										
										if(nestedAtomSize-8 <= 0)
											break;
									}
								}
								else if (atomType.equals(Base64.valueOf("", -6 - -27)))
								{
									QTAtom sinfHeader = new QTAtom(atomType,stream.getFilePointer()-8,atomSize,8);
									rc.setSinfAtom(parseAtomsinf(stream, sinfHeader, mediaType, context));
								}

								// As in the other branch, the next child is found from pos3 and
								// atomSize.
								stream.seek(pos3 + atomSize - 8);
								sampleSize -= atomSize-8;
								
								if(atomSize-8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.valueOf("", 63 - 31) + stream.getPath() + Base64.valueOf("", 661 / 202) + mediaType + "" + atomType);
									break;
								}
							}							
							
						}

						// Each entry adds its codec data for the matching media type, possibly
						// null when no such child was found, so these lists get one item per
						// description entry of that type.
						if(mediaType.equals(Base64.valueOf("", 342 / 104)))
							rc.addAVCCData(avccData);
						if(mediaType.equals(FileChunk.copyValueOf(39 - 22, "")))
							rc.addESDSData(esds);
						
						// Jumps to the next entry by its declared size, however far the body
						// parsing read.
						stream.seek(startPos + entrySize-8);
						
						// An entry size of 8 or less would not advance, so the loop logs and
						// stops.
						if(entrySize-8 <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.valueOf("", 426 / 136) + stream.getPath() + FileChunk.copyValueOf(17 * 15, ""));
							break;
						}
					}

					stream.seek(pos2);
					skipBytesLong(stream, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.copyValueOf(51 * 35, "")))
				{
					// composition offset info
					long pos2 = stream.getFilePointer();
					// Composition offsets: the data minus 8 bytes of version, flags and entry
					// count. Entries are 8 bytes with 4-byte values and are always kept in memory.
					int dataSize2 = (int) atom.getDataSize()-8;
					
					if (dataSize2 < 0 || dataSize2 > stblAtom.getDataSize())
						throw new Exception(FileChunk.copyValueOf(50 + 35, "") + atom + Base64.valueOf("", 110 + 2) + dataSize2 + "" + stblAtom.getDataSize());
						
					byte[] bytes = new byte[dataSize2];
					stream.seek(pos2 + 8);	// entries follow version, flags and entry count
					stream.read(bytes, 0, bytes.length);
					
					IFastIntBuffer buffer = new FastIntDirect();
					buffer.setData(bytes);
					buffer.setEntrySize(8);
					buffer.setDataSize(4);
					rc.setCttsValues(buffer);
					
					stream.seek(pos2);
					skipBytesLong(stream, atom.getDataSize());
				}
				else
					skipBytesLong(stream, atom.getDataSize());
				
				size = atom.getSize();
				if (size <= 0)
					throw new Exception(FileChunk.copyValueOf(-66 - -45, "") + size);

				pos += size;
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}

		return rc;
	}

	/**
	 * Parses protection-scheme children into one PlayReadyTrackInfo, attached to rc only if some
	 * child supplied data.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader stream, QTAtom sinfAtom, String mediaType, QTParseContext context) throws Exception
	{
		QTAtomsinf rc = null;
		
		try
		{
			rc = new QTAtomsinf(sinfAtom);
			long startPos = stream.getFilePointer();
			
			QTAtom atom = null;
			long size = sinfAtom.getDataSize();
			long pos = 0;
			byte[] int4Bytes = new byte[4];
			PlayReadyTrackInfo drmInfo = null;
			
			while(pos < size)
			{
				// Header start of this child. After each child the stream is reset here and
				// skipped by the full atom size, header included, to reach the next sibling.
				long pos2 = stream.getFilePointer();

				atom = readAtomHeader(stream);
				if (atom == null)
					break;

				long atomSize = atom.getSize();
				if(atomSize <= 0)
					throw new Exception(Base64.valueOf("", 397 / 121) + atomSize);

				if(atom.isType(FileChunk.copyValueOf(41 * 45, "")))
				{
					// A payload of at most 4 bytes is read and kept as the data type string,
					// decoded with the platform default charset; larger payloads are ignored.
					if(atom.getDataSize() <= 4)
					{
						stream.read(int4Bytes, 0, (int) atom.getDataSize());
						String atomType = null;
						
						try{atomType = new String(int4Bytes, 0, (int) atom.getDataSize());}
						catch(Exception e){}
						
						if(atomType != null)
						{
							if(drmInfo == null)
								drmInfo = new PlayReadyTrackInfo();
							drmInfo.setDataType(atomType);
						}
					}
				}
				else if(!atom.isType(FileChunk.copyValueOf(-71 + 78, "")))
				{
					// One child type is skipped without inspection; for this one, only its first
					// nested header is examined.
					if(atom.isType(FileChunk.copyValueOf(-35 - -1, "")))
					{
						QTAtom childAtom = readAtomHeader(stream);
						if (childAtom == null)
							break;

						// The nested box starts with a 16-byte identifier and 4 version-and-flags
						// bytes. On an exact match with UUID_TRACKBOX it yields a 3-byte algorithm
						// id, a 1-byte IV size and a 16-byte key id.
						if(childAtom.isType(Base64.valueOf("", 1351 / 207)))
						{
							byte[] sencid = new byte[PLAYREADY_KEYIDSIZE];
							stream.read(sencid,0,sencid.length);
							
							stream.read(int4Bytes,0,4);
							
							if(java.util.Arrays.equals(UUID_TRACKBOX, sencid))
							{
								stream.read(int4Bytes,0,3);
								int alg = BufferUtils.byteArrayToInt(int4Bytes, 0, 3);
								
								stream.read(int4Bytes,0,1);
								int iv = BufferUtils.byteArrayToInt(int4Bytes, 0, 1);
								
								byte[] key_id = new byte[PLAYREADY_KEYIDSIZE];
								stream.read(key_id,0,key_id.length);
								
								if(drmInfo == null)
									drmInfo = new PlayReadyTrackInfo();
								
								drmInfo.setAlgorithmID(alg);
								drmInfo.setIvSize(iv);
								drmInfo.setKeyID(key_id);
							}
						}
					}
				}
				
				pos += atomSize;
				
				stream.seek(pos2);
				skipBytesLong(stream, atomSize);
			}
			
			if(drmInfo != null)
				rc.setPlayReadyTrackInfo(drmInfo);
		}
		catch (Exception ex)
		{
			throw ex;
		}
		
		return rc;
	}
}
