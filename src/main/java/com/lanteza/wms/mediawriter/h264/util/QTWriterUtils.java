/*
 * Writes and reopens QuickTime-style atom trees in RandomAccessFile objects. Every atom is written
 * the same way: startAtom reserves an 8-byte header and returns where the payload begins, the
 * payload is written, and stopAtom seeks back to fill in size and type. Container atoms such as
 * the mdat, moov, trak, mdia, minf and stbl keep their start offsets on the QTWriterContext stack,
 * so their start and stop calls must nest exactly; writeMOOVAtom walks every track in that order.
 * For appending, loadForAppend copies the existing moov atom into a second file, parses it with
 * PARSETEMP_OPEN through the MOOV, TRAK, MDIA, MINF and STBL parsers, and truncates the first file
 * at the end of its mdat. flushForAppend later patches the mdat length and parses the copied trak
 * atoms again with the close pass, so the old tables are merged into the new ones when
 * writeMOOVAtom runs.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;

/**
 * Has no state of its own: the start-offset stack, the work buffer, the append offsets and the
 * output path used in log lines all live in the QTWriterContext that each call receives. Per-track
 * tables live in QTWriterContextTrack. Almost every method catches its own exceptions and logs
 * them, so a failed write never reaches the caller; only the loadForAppend family and flush report
 * a result.
 */
public class QTWriterUtils
{
	/**
	 * Also sets the chunk size of the moov copy loop in loadForAppend. For example, a 100000-byte
	 * moov is copied as 49152, 49152 and then 1696 bytes.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 48 * 1024;		// read the moov atom 48k at a time when re-writing it from the append file

	/**
	 * Selects which tables the loadForAppendParse methods pick up. The OPEN pass runs from
	 * loadForAppend and reads the movie and media headers, the handler, the track size, the sample
	 * descriptions, the time-to-sample table and the sample-to-chunk table.
	 */
	public static final int PARSETEMP_OPEN = 0;
	/**
	 * The CLOSE pass runs from flushForAppend, which passes the literal 1. It records the sync,
	 * sample size, composition offset and chunk offset tables of the old file.
	 */
	public static final int PARSETEMP_CLOSE = 1;

	// rewinds to the 8 byte placeholder written by startAtom and fills in the atom size and type
	public static void stopAtom(RandomAccessFile raf, QTWriterContext context, String type, long startingOffset)
	{
		try
		{
			// Payload bytes written since startAtom returned, not counting the header. If
			// startAtom wrote its placeholder at 100 and returned 108, and 20 bytes then follow,
			// the pointer is at 128 and atomSize is 20.
			long atomSize = raf.getFilePointer() - startingOffset;
			// The shared buffer must hold at least 16 bytes, because the 64-bit branch fills
			// indexes 0 to 15.
			byte[] buf = context.getWorkBuffer();								// holds the atom length and type

			// A total size (payload plus the 8-byte header) above 0xffffffff does not fit the
			// 32-bit size field. The header must then grow to 16 bytes (size field 1, type, 8-byte
			// length), but only 8 bytes were reserved, so the 8 bytes in front of the placeholder
			// are taken over.
			if ((atomSize + 8) > 0xffffffffL)									// atom over 4GB write the 64bit length
			{
				// see if this is an atom we have already ended before

				raf.seek(raf.getFilePointer() - atomSize - 16 + 4);

				// The pointer now sits 12 bytes before the payload start, which is the type field
				// of an 8-byte atom header that ends right where the placeholder begins. In the
				// layout writeNewFileHeader produces, that header is the empty atom from
				// writeAtomWIDE.
				byte[] tempbuf = new byte[4];
				raf.read(tempbuf, 0, 4);
				String tempType = Base64.valueOf("", 19 * 9);
				try
				{
					// Any failure while decoding the 4 bytes is swallowed, and tempType keeps its
					// default value.
					tempType = new String(tempbuf, FileChunk.copyValueOf(27 - 4, ""));
				}
				catch (Exception e)
				{
				}

				// After the 4-byte read the pointer is 8 bytes before the placeholder. Going back
				// 8 more lands on the first byte of the preceding atom, where the 16-byte header
				// will begin.
				raf.seek(raf.getFilePointer() - 8);

				if (tempType.equals(Base64.valueOf("", 24 + 21)) || tempType.equals(FileChunk.copyValueOf(47 * 9, "")))
				{
					// reseek and write out this atom length

					BufferUtils.intToByteArray(1, buf, 0, 4);
					// Only the first 4 bytes of type.getBytes() are copied, so type must encode to
					// at least 4 bytes.
					System.arraycopy(type.getBytes(), 0, buf, 4, 4);
					// The 64-bit length counts the full 16-byte header. For example, a payload of
					// 5,000,000,000 bytes gives 5,000,000,016.
					BufferUtils.longToByteArray(atomSize + 16, buf, 8, 8);
					raf.write(buf, 0, 16);

					// The 16-byte write ends exactly at the payload start, so skipping atomSize
					// puts the pointer back at the atom's end, where the caller goes on writing.
					raf.seek(raf.getFilePointer() + atomSize);
				}
				else
				{
					// incomplete atom was interrupted with a new atom

					// don't bother writing the new atom length, we don't know what type/family this incomplete atom is in or where it lies within buffer boundaries
					raf.seek(raf.getFilePointer() + atomSize + 16);
					// In this branch the 8-byte placeholder stays zeroed and the pointer is still
					// moved to the atom end. Only a warning with the output path and the type that
					// was found is logged.
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.copyValueOf(543 / 146, "")+context.getOutPath()+Base64.valueOf("", 44 + 123)+tempType);
				}
			}
			else
			{
				// Normal case: go back to the 8-byte placeholder itself. With a 20-byte payload,
				// the size 28 and the type are written and the pointer returns to the end of the
				// payload.
				raf.seek(raf.getFilePointer() - atomSize - 8);
				// The int cast keeps the bit pattern, so a total between 0x80000000 and 0xffffffff
				// still lands in the 4 bytes correctly even though the int is negative.
				BufferUtils.intToByteArray((int)(atomSize + 8), buf, 0, 4);
				System.arraycopy(type.getBytes(), 0, buf, 4, 4);
				raf.write(buf, 0, 8);
				raf.seek(raf.getFilePointer() + atomSize);
			}
		}
		catch (Exception e)
		{
			// A failed seek, read or write is only logged. The pointer may then be anywhere, and
			// callers keep going.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 46 - -32)+context.getOutPath()+Base64.valueOf("", 1205 / 200)+e.toString());
			e.printStackTrace();
		}
	}

	// writes an 8 byte placeholder for the atom header and returns the offset of the atom data
	public static long startAtom(RandomAccessFile tempRAF, QTWriterContext context)
	{
		// Stays 0 if the write fails, and that 0 is what the caller later hands to stopAtom.
		long tmpStartingOffset = 0;

		try
		{
			// writeLong puts 8 zero bytes at the pointer. They are overwritten later by stopAtom
			// or, for the appended mdat, by writeAppendMDAT.
			tempRAF.writeLong(0);
			// The returned offset is the first payload byte. stopAtom finds the header 8 bytes
			// before it and takes the payload size as the distance from here to the pointer at
			// stop time.
			tmpStartingOffset = tempRAF.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(7 * 41, "")+context.getOutPath()+Base64.valueOf("", 19 + 32)+e.toString());
			e.printStackTrace();
		}

		return tmpStartingOffset;
	}

	/**
	 * Writes the brand atom: major brand, a 4-byte version, then the compatible brands, with no
	 * count field, so readers take the brand count from the atom size.
	 */
	public static void writeAtomFTYP(RandomAccessFile tempRAF, QTWriterContext context)
	{
		try
		{
			long tmpStartingOffset = startAtom(tempRAF, context);

			String majorBrand = context.getMajorBrand();
			int majorBrandVersion = context.getMajorBrandVersion();

			// Brands are written as raw bytes with no padding, so the layout relies on each brand
			// string being 4 bytes. With two compatible brands the payload is 4 + 4 + 8 = 16 bytes
			// and the atom is 24 bytes.
			tempRAF.write(majorBrand.getBytes());
			tempRAF.write(BufferUtils.intToByteArray(majorBrandVersion));

			String compatibleBrands[] = context.getCompatibleBrands();

			for (int i = 0; i < compatibleBrands.length; i++)
			{
				tempRAF.write(compatibleBrands[i].getBytes());
			}

			stopAtom(tempRAF, context, Base64.valueOf("", 61 * 7), tmpStartingOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(532 / 165, "")+context.getOutPath()+FileChunk.copyValueOf(19 * 35, "")+e.toString());
		}
	}

	/**
	 * Writes a payload-less 8-byte atom. writeNewFileHeader places it directly before the mdat
	 * header, and that is the room stopAtom uses when the mdat outgrows 32-bit sizes.
	 */
	public static void writeAtomWIDE(RandomAccessFile tempRAF, QTWriterContext context)
	{
		try
		{
			long tmpStartingOffset = startAtom(tempRAF, context);

			stopAtom(tempRAF, context, Base64.valueOf("", 21 * 23), tmpStartingOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 879 / 164)+context.getOutPath()+Base64.valueOf("", 639 / 103)+e.toString());
		}
	}

	/**
	 * Opens the mdat atom and leaves its start on the context stack until writeStopMDAT pops it,
	 * so any container started in between must be stopped first.
	 */
	public static void writeStartMDAT(RandomAccessFile tempRAF, QTWriterContext context)
	{
		try
		{
			context.pushStartLoc(startAtom(tempRAF, context));
			// Right after startAtom the pointer equals the first payload byte, so the context
			// records where the media data begins.
			context.setMdatLocation(tempRAF.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 480 / 76)+context.getOutPath()+FileChunk.copyValueOf(121 + 58, "")+e.toString());
		}
	}

	/**
	 * Used only while appending: patches the length of the mdat atom found by loadForAppend so
	 * that it covers the old data plus everything written since. The pointer is left at the end of
	 * the file data.
	 */
	public static void writeAppendMDAT(RandomAccessFile tempRAF, QTWriterContext context)
	{
		try
		{
			// The current end of the data, which is also where the pointer is put back at the end.
			long endOffset = tempRAF.getFilePointer();

			// Null when loadForAppend found no mdat atom; then only the final seek runs.
			QTAtom atom = context.getMdatAppendAtom();

			if (atom != null)
			{
				// Counts from the first byte of the existing header, so the size includes the
				// header. For example, an mdat at offset 40 with the pointer at 1,000,056 gives
				// 1,000,016.
				long newSize = endOffset - atom.getOffset();

				// A header longer than 8 bytes already has the 64-bit length field at offset + 8,
				// so that field is rewritten in place and the atom does not move.
				if (atom.getHeaderSize() > 8)
				{
					// the atom already has an extended 64bit length, update it in place
					tempRAF.seek(atom.getOffset() + 8);
					byte[] buf = new byte[8];								// 64bit write down the 64bit length for this atom
					BufferUtils.longToByteArray(newSize, buf, 0, 8);
					tempRAF.write(buf);
				}
				else if (newSize > 0xffffffffL)								// file over 4GB write the 64bit length
				{
					// rewind to 4 bytes before atom offset and examine what's there
					tempRAF.seek(atom.getOffset() - 4);
					// The read covers the 4 bytes just before the mdat header, the type field of
					// an 8-byte atom that ends where the mdat header starts.
					byte[] tempbuf = new byte[4];
					tempRAF.read(tempbuf, 0, 4);
					String tempType = FileChunk.copyValueOf(-38 - 1, "");
					try
					{
						tempType = new String(tempbuf, FileChunk.copyValueOf(781 / 202, ""));
					}
					catch (Exception e)
					{
					}

					byte[] buf = new byte[16];
					// After the read the pointer is at the mdat offset; stepping back 8 bytes
					// reaches the start of that preceding atom, where the new 16-byte header
					// begins.
					tempRAF.seek(tempRAF.getFilePointer() - 8);

					// Only these two types may be absorbed; any other atom there is left alone and
					// only a warning is logged.
					if (tempType.equals(FileChunk.copyValueOf(1389 / 199, "")) || tempType.equals(Base64.valueOf("", -50 - 8)))
					{
						// reseek and write out 64bit length atom type

						BufferUtils.intToByteArray(1, buf, 0, 4);
						// The type comes from a fixed string here, not from atom.getType().
						System.arraycopy(FileChunk.copyValueOf(-29 - 21, "").getBytes(), 0, buf, 4, 4);
						// The header now starts 8 bytes earlier, so the length grows by 8. For
						// example, a newSize of 5,000,000,000 becomes 5,000,000,008.
						BufferUtils.longToByteArray(newSize + 8, buf, 8, 8);
						tempRAF.write(buf, 0, 16);
					}
					else
					{
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.valueOf("", 325 / 99)+context.getOutPath()+FileChunk.copyValueOf(11 * 59, "")+tempType);
					}
				}
				else
				{
					// write 32bit length atom type
					tempRAF.seek(atom.getOffset());
					byte[] buf = new byte[4];
					// Small files keep the 32-bit header; only the size field at the atom offset
					// is rewritten, with the low 4 bytes of newSize.
					BufferUtils.longToByteArray(newSize, buf, 0, 4);
					tempRAF.write(buf);
				}
			}

			// Returns to the end of the data whichever branch ran, so later writes append rather
			// than overwrite the header area.
			tempRAF.seek(endOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 79 + 4)+context.getOutPath()+Base64.valueOf("", 1420 / 219)+e.toString());
		}
	}

	/**
	 * Pops the top offset of the context stack and closes it as the mdat atom; this is correct
	 * only if the mdat start is on top, which flushForNew relies on.
	 */
	public static void writeStopMDAT(RandomAccessFile tempRAF, QTWriterContext context)
	{
		try
		{
			stopAtom(tempRAF, context, Base64.valueOf("", 836 / 128), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 121 + 112)+context.getOutPath()+Base64.valueOf("", 57 + 17)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Opens the moov container; writeStopMOOV must pop this same offset after all trak atoms are
	 * closed.
	 */
	public static void writeStartMOOV(RandomAccessFile tempRAF, QTWriterContext context)
	{
		try
		{
			context.pushStartLoc(startAtom(tempRAF, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 23 * 3)+context.getOutPath()+Base64.valueOf("", 63 * 63)+e.toString());
		}
	}

	/**
	 * Closes the moov atom with the offset popped from the stack; an unbalanced trak start or stop
	 * inside would size the wrong atom.
	 */
	public static void writeStopMOOV(RandomAccessFile tempRAF, QTWriterContext context)
	{
		try
		{
			stopAtom(tempRAF, context, FileChunk.copyValueOf(3 - -12, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(53 + 26, "")+context.getOutPath()+Base64.valueOf("", -25 - -40)+e.toString());
		}
	}

	// 4 = 4cc
	// 4 = 32bit size
	// 1 = version
	// 3 = flags
	// 4 or 8 = creation time
	// 4 or 8 = modification time
	// 4 = timescale
	// 4 or 8 = duration
	// 4 = play rate
	// 2 = volume
	// 10 = reserved
	// 36 = matrix
	// 24 = predefined reserved spaces
	// 4 = next track id
	public static void writeAtomMVHD(RandomAccessFile tempRAF, QTWriterContext context)
	{
		try
		{
			long tmpStartingOffset = startAtom(tempRAF, context);

			long creationModificationTime = context.getTime();
			long duration = context.getDuration();
			// Version 1 is needed once the duration does not fit in 32 bits. For example,
			// 5,000,000,000 ticks picks version 1 and 8-byte time and duration fields, giving a
			// 112-byte payload instead of 100.
			int version = (duration >= ((long)1 << 32)) ? 1 : 0;

			// The context keeps the highest version used, so writeMOOVAtom can warn once after the
			// moov atom is closed.
			context.updateHighestAtomVersion(version);

			// version and flags
			tempRAF.write(version);					// version
			// Together with the version byte above this fills the 4-byte version and flags word;
			// RandomAccessFile.write(int) writes only the low byte of the version.
			tempRAF.write(BufferUtils.intToByteArray(0, 3));	// flags

			// time and timescale
			if (version > 0)
			{
				tempRAF.write(BufferUtils.longToByteArray(creationModificationTime));		// creation_time
				tempRAF.write(BufferUtils.longToByteArray(creationModificationTime));		// modification_time
			}
			else
			{
				// In version 0 each time is cut to its 4-byte form, so times beyond 32 bits cannot
				// be stored in this branch.
				tempRAF.write(BufferUtils.longToByteArray(creationModificationTime, 4));	// creation_time
				tempRAF.write(BufferUtils.longToByteArray(creationModificationTime, 4));	// modification_time
			}

			// The movie timescale is narrowed to int; the durations above and below are in this
			// unit.
			tempRAF.write(BufferUtils.intToByteArray((int)context.getTimescale()));				// timescale

			// duration
			if (version > 0)
				tempRAF.write(BufferUtils.longToByteArray(duration));				// duration
			else
				tempRAF.write(BufferUtils.longToByteArray(duration, 4));			// duration

			// mvhd fixed values
			tempRAF.write(BufferUtils.intToByteArray(0x00010000));		// rate == 1.0
			tempRAF.write(BufferUtils.intToByteArray(0x0100, 2));		// volume == 1.0
			tempRAF.write(BufferUtils.intToByteArray(0, 2));			// reserved
			// The 10 reserved bytes of the layout are written as one 2-byte and two 4-byte zeros.
			tempRAF.write(BufferUtils.intToByteArray(0));				// reserved
			tempRAF.write(BufferUtils.intToByteArray(0));				// reserved
			// The matrix is the identity: 0x00010000 is 1.0 in 16.16 fixed point, and 0x40000000
			// in the last slot is 1.0 in 2.30 fixed point.
			tempRAF.write(BufferUtils.intToByteArray(0x00010000));		// matrix[0]
			tempRAF.write(BufferUtils.intToByteArray(0));				// matrix[1]
			tempRAF.write(BufferUtils.intToByteArray(0));				// matrix[2]
			tempRAF.write(BufferUtils.intToByteArray(0));				// matrix[3]
			tempRAF.write(BufferUtils.intToByteArray(0x00010000));		// matrix[4]
			tempRAF.write(BufferUtils.intToByteArray(0));				// matrix[5]
			tempRAF.write(BufferUtils.intToByteArray(0));				// matrix[6]
			tempRAF.write(BufferUtils.intToByteArray(0));				// matrix[7]
			tempRAF.write(BufferUtils.intToByteArray(0x40000000));		// matrix[8]
			// The 24 pre-defined bytes are six zero ints.
			tempRAF.write(BufferUtils.intToByteArray(0));				// pre_defined
			tempRAF.write(BufferUtils.intToByteArray(0));				// pre_defined
			tempRAF.write(BufferUtils.intToByteArray(0));				// pre_defined
			tempRAF.write(BufferUtils.intToByteArray(0));				// pre_defined
			tempRAF.write(BufferUtils.intToByteArray(0));				// pre_defined
			tempRAF.write(BufferUtils.intToByteArray(0));				// pre_defined
			
			// The context provides the next free track id; writeMOOVAtom numbers tracks from 1 in
			// the order they are written.
			tempRAF.write(BufferUtils.intToByteArray(context.getNextTrackId()));		// next track id

			stopAtom(tempRAF, context, Base64.valueOf("", 7 * 47), tmpStartingOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(575 / 138, "")+context.getOutPath()+Base64.valueOf("", 11 - 20)+e.toString());
		}
	}

	/**
	 * Opens a trak container by pushing its start; the matching writeStopTRAK pops it after the
	 * mdia atom has been closed.
	 */
	public static void writeStartTRAK(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(startAtom(tempRAF, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(919 / 201, "")+context.getOutPath()+Base64.valueOf("", 32 - -42)+e.toString());
		}
	}

	/**
	 * Closes the trak atom with the offset on top of the stack, which must be the one pushed by
	 * writeStartTRAK.
	 */
	public static void writeStopTRAK(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(tempRAF, context, Base64.valueOf("", 80 - 65), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(354 / 97, "")+context.getOutPath()+Base64.valueOf("", 13 + 24)+e.toString());
		}
	}

	// 4 = 4cc
	// 4 = 32bit size
	// 1 = version
	// 3 = flags
	// 4 or 8 = creation time
	// 4 or 8 = modification time
	// 4 = track id
	// 4 = reserved
	// 4 or 8 = duration
	// 8 = reserved
	// 2 = video layer
	// 2 = audio alternate group
	// 2 = audio volume
	// 2 = reserved
	// 36 = matrix
	// 4 = video width
	// 4 = video height
	public static void writeAtomTKHD(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track, int trackid)
	{
		try
		{
			long tmpStartingOffset = startAtom(tempRAF, context);

			long creationModificationTime = context.getTime();
			// The track duration is asked for with the movie timescale passed in, while
			// writeAtomMDHD uses the track's own units.
			long duration = track.getDuration(context.getTimescale());
			// Same rule as in writeAtomMVHD: durations of 2^32 or more switch the times and
			// duration to 8 bytes.
			int version = (duration >= ((long)1 << 32)) ? 1 : 0;

			context.updateHighestAtomVersion(version);

			// version and flags
			tempRAF.write(version);					// version

			// Bit 1 is set for every track; types 0 and 1 also get bits 2 and 4, giving 0x000007,
			// while type 2 stays 0x000001.
			int flags = 0x00000001;

			if (track.getTrackType() == 0 || track.getTrackType() == 1)
			{
				// flags for enabled and in movie are set for video
				flags |= 6;	// for also audio
			}

			tempRAF.write(BufferUtils.intToByteArray(flags, 3));		// flags

			// time and trackId
			if (version > 0)
			{
				tempRAF.write(BufferUtils.longToByteArray(creationModificationTime));	// creation_time
				tempRAF.write(BufferUtils.longToByteArray(creationModificationTime));	// modification_time				
			}
			else
			{
				tempRAF.write(BufferUtils.longToByteArray(creationModificationTime, 4));	// creation_time
				tempRAF.write(BufferUtils.longToByteArray(creationModificationTime, 4));	// modification_time
			}

			// writeMOOVAtom passes the count of tracks written so far, so ids start at 1 and
			// skipped empty tracks use no id.
			tempRAF.write(BufferUtils.intToByteArray(trackid + 1));		// track id
			tempRAF.write(BufferUtils.intToByteArray(0));				// reserved

			if (version > 0)
				tempRAF.write(BufferUtils.longToByteArray(duration));				// duration
			else
				tempRAF.write(BufferUtils.longToByteArray(duration, 4));			// duration

			tempRAF.write(BufferUtils.intToByteArray(0));				// reserved
			tempRAF.write(BufferUtils.intToByteArray(0));				// reserved
			tempRAF.write(BufferUtils.intToByteArray(0));				// layer and alternate group, zero

			// The volume 0x0100 is written for every track type, video included.
			tempRAF.write(BufferUtils.intToByteArray(0x0100, 2));		// volume
			tempRAF.write(BufferUtils.intToByteArray(0, 2));			// reserved

			tempRAF.write(BufferUtils.intToByteArray(0x00010000));		// matrix[0]
			tempRAF.write(BufferUtils.intToByteArray(0));				// matrix[1]
			tempRAF.write(BufferUtils.intToByteArray(0));				// matrix[2]
			tempRAF.write(BufferUtils.intToByteArray(0));				// matrix[3]
			tempRAF.write(BufferUtils.intToByteArray(0x00010000));		// matrix[4]
			tempRAF.write(BufferUtils.intToByteArray(0));				// matrix[5]
			tempRAF.write(BufferUtils.intToByteArray(0));				// matrix[6]
			tempRAF.write(BufferUtils.intToByteArray(0));				// matrix[7]
			tempRAF.write(BufferUtils.intToByteArray(0x40000000));		// matrix[8]

			// Only type 0 gets a real size. Width and height are stored as 16.16 fixed point, so
			// 1280 becomes 0x05000000; all other types write zeros.
			if (track.getTrackType() == 0)
			{
				int width = track.getWidth();
				int height = track.getHeight();

				tempRAF.write(BufferUtils.intToByteArray(width << 16));		// width
				tempRAF.write(BufferUtils.intToByteArray(height << 16));	// height
			}
			else
			{
				tempRAF.write(BufferUtils.intToByteArray(0)); // width
				tempRAF.write(BufferUtils.intToByteArray(0)); // height
			}

			stopAtom(tempRAF, context, FileChunk.copyValueOf(41 - 59, ""), tmpStartingOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(79 + 2, "")+context.getOutPath()+Base64.valueOf("", 93 + 121)+e.toString());
		}
	}

	// mdia
	public static void writeStartMDIA(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(startAtom(tempRAF, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 27 * 25)+context.getOutPath()+Base64.valueOf("", 44 - -6)+e.toString());
		}
	}

	/**
	 * Closes the mdia container with the popped offset; writeStopMINF must already have run.
	 */
	public static void writeStopMDIA(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(tempRAF, context, Base64.valueOf("", 740 / 240), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(7 * 43, "")+context.getOutPath()+Base64.valueOf("", 105 + 105)+e.toString());
		}
	}

	// 4 = 4cc
	// 4 = 32bit size
	// 1 = version
	// 3 = flags
	// 4 or 8 = creation time
	// 4 or 8 = modification time
	// 4 = timescale
	// 4 or 8 = duration
	// 2 = language code
	// 2 = predefined
	public static void writeAtomMDHD(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long tmpStartingOffset = startAtom(tempRAF, context);

			long creationModificationTime = context.getTime();
			// The duration here is in the track's own timescale, written below, unlike the tkhd
			// duration in movie units.
			long duration = track.getDuration();
			int version = (duration >= ((long)1 << 32)) ? 1 : 0;

			context.updateHighestAtomVersion(version);

			// version and flags
			tempRAF.write(version);						// version
			tempRAF.write(BufferUtils.intToByteArray(0, 3));		// flags

			// time and track area
			if (version > 0)
			{
				tempRAF.write(BufferUtils.longToByteArray(creationModificationTime));		// creation_time
				tempRAF.write(BufferUtils.longToByteArray(creationModificationTime));		// modification_time
			}
			else
			{
				tempRAF.write(BufferUtils.longToByteArray(creationModificationTime, 4));	// creation_time
				tempRAF.write(BufferUtils.longToByteArray(creationModificationTime, 4));	// modification_time
			}

			// This timescale must match the one the STTS deltas were built in, since readers
			// divide those deltas by it.
			tempRAF.write(BufferUtils.intToByteArray((int)track.getTimescale()));				// timescale

			// duration
			if (version > 0)
				tempRAF.write(BufferUtils.longToByteArray(duration));		// duration
			else
				tempRAF.write(BufferUtils.longToByteArray(duration, 4));	// duration

			// The same packed language code is written for every track.
			tempRAF.write(BufferUtils.intToByteArray(0x15c7, 2));		// language
			tempRAF.write(BufferUtils.intToByteArray(0, 2));			// predefined

			// With version 0 the payload is 24 bytes and the atom is 32 bytes; version 1 adds 12
			// bytes for the three 64-bit fields.
			stopAtom(tempRAF, context, Base64.valueOf("", 15 * 45), tmpStartingOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", -27 - -6)+context.getOutPath()+Base64.valueOf("", 5 - 47)+e.toString());
		}
	}

	// 4 = 4cc
	// 4 = 32bit size
	// 1 = version
	// 3 = flags
	// 4 = pre-defined
	// 4 = track type
	// 12 = reserved
	// <variable> = track name followed by a zero byte
	public static void writeAtomMDIAHDLR(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long tmpStartingOffset = startAtom(tempRAF, context);

			// Version byte and 3 flag bytes, all zero.
			tempRAF.write(0);								// version
			tempRAF.write(BufferUtils.intToByteArray(0, 3));				// flags
			tempRAF.write(BufferUtils.intToByteArray(0));					// pre-defined

			// The handler type comes only from the track type: 0 and 1 each have their own
			// 4-character code, and every other value shares a third.
			switch (track.getTrackType())
			{
				case 0:
					tempRAF.write(Base64.valueOf("", 390 / 59).getBytes());
					break;
				case 1:
					tempRAF.write(Base64.valueOf("", 1479 / 216).getBytes());
					break;
				default:
					tempRAF.write(Base64.valueOf("", 5 * 21).getBytes());
					break;
			}

			// These three ints make up the 12 reserved bytes of the layout above.
			tempRAF.write(BufferUtils.intToByteArray(0));					// component_manufacturer
			tempRAF.write(BufferUtils.intToByteArray(0));					// component_flags
			tempRAF.write(BufferUtils.intToByteArray(0));					// component_flags_mask

			// The name is followed by a single zero byte, so readers find its end by that
			// terminator.
			tempRAF.write(Base64.valueOf("", 637 / 144).getBytes());				// track name
			tempRAF.write(0);								// track name

			stopAtom(tempRAF, context, Base64.valueOf("", 7 * 19), tmpStartingOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 25 - -43)+context.getOutPath()+Base64.valueOf("", 487 / 145)+e.toString());
		}
	}

	/**
	 * Opens the minf container; writeMOOVAtom puts the media header, the data information and the
	 * whole stbl inside before stopping it.
	 */
	public static void writeStartMINF(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(startAtom(tempRAF, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(893 / 181, "")+context.getOutPath()+Base64.valueOf("", 45 - 32)+e.toString());
		}
	}

	/**
	 * Closes the minf atom, popping the offset that writeStartMINF pushed.
	 */
	public static void writeStopMINF(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(tempRAF, context, Base64.valueOf("", -42 - -7), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(731 / 145, "")+context.getOutPath()+FileChunk.copyValueOf(-18 - 28, "")+e.toString());
		}
	}

	// 4 = 4cc
	// 4 = 32bit size
	// 1 = version
	// 3 = flags
	// 2 = balance
	// 2 = reserved
	public static void writeAtomMINFSMHD(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long tmpStartingOffset = startAtom(tempRAF, context);

			tempRAF.write(0);						// version
			tempRAF.write(BufferUtils.intToByteArray(0, 3));		// flags

			tempRAF.write(BufferUtils.intToByteArray(0, 2));		// balance
			tempRAF.write(BufferUtils.intToByteArray(0, 2));		// reserved

			// The payload is 8 bytes (version, flags, balance, reserved), so the atom is 16 bytes.
			stopAtom(tempRAF, context, Base64.valueOf("", 25 * 35), tmpStartingOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 11 + 19)+context.getOutPath()+FileChunk.copyValueOf(43 - 45, "")+e.toString());
		}
	}

	// 4 = 4cc
	// 4 = 32bit size
	// 1 = version
	// 3 = flags
	// 2 = graphics mode
	// 2 = opcolor 
	// 2 = opcolor 
	// 2 = opcolor 
	public static void writeAtomMINFVMHD(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long tmpStartingOffset = startAtom(tempRAF, context);

			tempRAF.write(0);						// version
			// This media header's flags are 1, while the other two media headers write 0.
			tempRAF.write(BufferUtils.intToByteArray(1, 3));		// flags

			tempRAF.write(BufferUtils.intToByteArray(0, 2));		// graphics mode
			tempRAF.write(BufferUtils.intToByteArray(0, 2));		// opcolor 
			tempRAF.write(BufferUtils.intToByteArray(0, 2));		// opcolor 
			tempRAF.write(BufferUtils.intToByteArray(0, 2));		// opcolor

			stopAtom(tempRAF, context, FileChunk.copyValueOf(436 / 129, ""), tmpStartingOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 93 + 90)+context.getOutPath()+Base64.valueOf("", 116 - 88)+e.toString());
		}
	}

	// 4 = 4cc
	// 4 = 32bit size
	// 1 = version
	// 3 = flags
	public static void writeAtomMINFNMHD(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// The payload is only version and flags, so the atom is 12 bytes.
			long tmpStartingOffset = startAtom(tempRAF, context);

			tempRAF.write(0);						// version
			tempRAF.write(BufferUtils.intToByteArray(0, 3));		// flags			

			stopAtom(tempRAF, context, FileChunk.copyValueOf(27 * 17, ""), tmpStartingOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(7 * 61, "")+context.getOutPath()+FileChunk.copyValueOf(19 * 61, "")+e.toString());
		}
	}

	// 4 = 4cc
	// 4 = 32bit size
	// 4 = 4cc
	// 4 = 32bit size
	// 1 = version
	// 3 = flags
	// 4 = entry count 
	// <variable> = entries
	public static void writeAtomMINFDINF(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Three atoms are opened back to back without using the context stack and closed in
			// reverse order, so each outer size includes the inner atoms.
			long tmpStartingOffset1 = startAtom(tempRAF, context);
			long tmpStartingOffset2 = startAtom(tempRAF, context);

			tempRAF.write(0);						// version
			tempRAF.write(BufferUtils.intToByteArray(0, 3));		// flags
			// Exactly one reference entry follows.
			tempRAF.write(BufferUtils.intToByteArray(1));			// entry count = 1

			// The entry atom holds only version and flags: 12 bytes with its header. The middle
			// atom is then 8 + 4 + 4 + 12 = 28 bytes and the outer one is 36.
			long tmpStartingOffset3 = startAtom(tempRAF, context);

			// data reference entry
			tempRAF.write(0);						// version
			tempRAF.write(BufferUtils.intToByteArray(0x000001, 3));	// flags

			// Innermost first: closing the outer atoms first would measure them before their
			// children were sized.
			stopAtom(tempRAF, context, Base64.valueOf("", 24 - 18), tmpStartingOffset3);
			stopAtom(tempRAF, context, FileChunk.copyValueOf(996 / 194, ""), tmpStartingOffset2);
			stopAtom(tempRAF, context, FileChunk.copyValueOf(7 * 41, ""), tmpStartingOffset1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(33 - 40, "")+context.getOutPath()+FileChunk.copyValueOf(470 / 93, "")+e.toString());
		}
	}

	/**
	 * Pushes the stbl start; the sample description and table atoms are all written before
	 * writeStopSTBL pops it.
	 */
	public static void writeStartSTBL(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(startAtom(tempRAF, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 45 - -58)+context.getOutPath()+Base64.valueOf("", 108 + 110)+e.toString());
		}
	}

	/**
	 * Closes the stbl atom with the popped offset; called before writeStopMINF.
	 */
	public static void writeStopSTBL(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(tempRAF, context, FileChunk.copyValueOf(72 + 67, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 29 + 20)+context.getOutPath()+FileChunk.copyValueOf(581 / 85, "")+e.toString());
		}
	}

	// writes one sample description per codec config; pre-formatted configs are copied as they are
	public static void writeAtomSTSD(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track, int trackid)
	{
		try
		{
			// The sample description container is sized with a local offset, so it does not touch
			// the context stack.
			long tmpStartingOffset1 = startAtom(tempRAF, context);

			tempRAF.write(0);									// version
			tempRAF.write(BufferUtils.intToByteArray(0,3));					// flags
			// The entry count comes from the track, while the loop below may write zero, one or
			// several entries per config.
			tempRAF.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));

			// Counts configs that were not pre-formatted and gives each its data reference id,
			// count + 1; pre-formatted and null configs skip the increment.
			int count = 0;

			for (QTWriterContextTrackCodecConfig codecConfig : track.getCodecConfigs())
			{
				if (codecConfig == null)
					continue;

				// A pre-formatted config already holds a complete entry, header included, such as
				// the bytes loadForAppendParseSTBL rebuilt from the old file. It is copied as is,
				// and its data reference id is not renumbered.
				if (codecConfig.isPreFormatted())
				{
					byte[] codecbuf = codecConfig.getBytes();
					tempRAF.write(codecbuf);
					continue;
				}

				// For sample types 3 and 4, each data type string becomes a minimal entry: 6
				// reserved bytes and the data reference id, 16 bytes with the header.
				if (track.getSampleType() == 3 || track.getSampleType() == 4)
				{
					for (String dataFormat : codecConfig.getDataTypes())
					{
						long tmpStartingOffset2 = startAtom(tempRAF, context);

						tempRAF.write(BufferUtils.intToByteArray(0));					// reserved, set to zero
						tempRAF.write(BufferUtils.intToByteArray(0, 2));				// reserved, set to zero
						tempRAF.write(BufferUtils.intToByteArray(count + 1, 2));		// data reference id

						stopAtom(tempRAF, context, dataFormat, tmpStartingOffset2);
					}
				}
				else if (track.getSampleType() == 0)
				{
					// Sample type 0 gets a full visual entry: the fields up to and including the
					// depth and pre-defined value make 78 payload bytes, followed by one nested
					// atom holding the H.264 config.
					String fmt = Base64.valueOf("", 727 / 131);

					long tmpStartingOffset2 = startAtom(tempRAF, context);

					tempRAF.write(BufferUtils.intToByteArray(0));					// reserved, set to zero
					tempRAF.write(BufferUtils.intToByteArray(0, 2));				// reserved, set to zero
					tempRAF.write(BufferUtils.intToByteArray(count + 1, 2));		// data reference id

					tempRAF.write(BufferUtils.intToByteArray(0, 2));				// version (Quicktime)
					tempRAF.write(BufferUtils.intToByteArray(0, 2));				// revision level (Quicktime)
					tempRAF.write(BufferUtils.intToByteArray(0));					// vendor (Quicktime)

					tempRAF.write(BufferUtils.intToByteArray(0));					// temporal quality
					tempRAF.write(BufferUtils.intToByteArray(0));					// spatial quality

					// The size is taken from the codec config, not from the track, and each value
					// is written in 2 bytes.
					tempRAF.write(BufferUtils.intToByteArray(codecConfig.getVideoWidth(), 2));
					tempRAF.write(BufferUtils.intToByteArray(codecConfig.getVideoHeight(), 2));

					tempRAF.write(BufferUtils.intToByteArray(0x00480000));			// horizontal resolution 72 dpi
					tempRAF.write(BufferUtils.intToByteArray(0x00480000));			// vertical resolution 72 dpi

					tempRAF.write(BufferUtils.intToByteArray(0));					// reserved

					tempRAF.write(BufferUtils.intToByteArray(1, 2));				// frame count
					String compressorName = Base64.valueOf("", -50 - -58);
					// The 32-byte field holds a length byte, then the name, and the rest is left
					// zero.
					byte[] compressorNameData = new byte[32];
					compressorNameData[0] = (byte)(compressorName.length() & 0xff);
					System.arraycopy(compressorName.getBytes(), 0, compressorNameData, 1, compressorName.length());
					tempRAF.write(compressorNameData);								// compressor name

					// Depth 0x18 is 24 bits; the following 0xffff fills the 2-byte pre-defined
					// field as -1.
					tempRAF.write(BufferUtils.intToByteArray(0x18, 2));				// bit depth (default 0x18 = 24 bit)
					tempRAF.write(BufferUtils.intToByteArray(0xffff, 2));			// reserved

					// The nested config atom must be closed before the entry, so the entry size
					// includes it.
					long tmpStartingOffset3 = startAtom(tempRAF, context);

					// These are the raw bytes stored by setH264CodecConfig, which for live streams
					// are the packet data after its first 5 bytes.
					byte[] h264CodecConfig = codecConfig.getH264CodecConfig();
					tempRAF.write(h264CodecConfig);

					stopAtom(tempRAF, context, Base64.valueOf("", 120 + 47), tmpStartingOffset3);
					stopAtom(tempRAF, context, fmt, tmpStartingOffset2);
				}
				else if (track.getSampleType() == 1)
				{
					String fmt = Base64.valueOf("", 23 * 19);

					long tmpStartingOffset2 = startAtom(tempRAF, context);

					tempRAF.write(BufferUtils.intToByteArray(0));					// reserved, set to zero
					tempRAF.write(BufferUtils.intToByteArray(0, 2));				// reserved, set to zero
					tempRAF.write(BufferUtils.intToByteArray(count + 1, 2));		// data reference id

					tempRAF.write(BufferUtils.intToByteArray(0, 2));				// version (Quicktime)
					tempRAF.write(BufferUtils.intToByteArray(0, 2));				// revision level (Quicktime)
					tempRAF.write(BufferUtils.intToByteArray(0));					// vendor
					// Sample type 1 gets an audio entry of 28 payload bytes: 8 for the reserved
					// bytes and data reference, then 20 for the audio fields.
					tempRAF.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2));
					tempRAF.write(BufferUtils.intToByteArray(16, 2));				// sample size (bits)
					tempRAF.write(BufferUtils.intToByteArray(0, 2));				// compression id
					tempRAF.write(BufferUtils.intToByteArray(0, 2));				// reserved
					// This 2-byte value and the zero after it together form the 16.16 sample rate,
					// so a timescale of 44100 reads as 44100.0; a timescale above 65535 does not
					// fit.
					tempRAF.write(BufferUtils.intToByteArray((int)track.getTimescale(), 2));
					tempRAF.write(BufferUtils.intToByteArray(0, 2));				// reserved

					// The nested ES descriptor atom starts here and is closed before the audio
					// entry.
					long tmpStartingOffset3 = startAtom(tempRAF, context);

					// The 4 bytes are the version and flags of the nested atom.
					tempRAF.write(BufferUtils.intToByteArray(0));					// version + flags

					byte[] aacCodecConfig = codecConfig.getAACCodecConfig();
					// esLen is the full size of the decoder-specific-info descriptor (tag, length
					// bytes and payload), or 0 without a config. With a 2-byte config: esLen 4,
					// the decoder config payload 13 + 4 = 17, and the ES payload 3 + 19 + 3 = 25,
					// so the nested atom is 8 + 4 + 27 = 39 bytes.
					int esLen = 0;

					if (aacCodecConfig != null)
						esLen = getDescriptorLength(aacCodecConfig.length);

					// ES descriptor
					writeDescriptorHeader(tempRAF, 3, 3 + getDescriptorLength(13 + esLen) + getDescriptorLength(1));
					// The ES id reuses the tkhd numbering, trackid + 1, in 2 bytes.
					tempRAF.write(BufferUtils.intToByteArray(trackid + 1, 2));		// ES id
					tempRAF.write(0);												// 5 bits flags/ 1 bit streamDependency / 1 bit URL / 1 bit OCR streamID

					// decoder config descriptor
					writeDescriptorHeader(tempRAF, 4, 13 + esLen);
					tempRAF.write(0x40);											// objectTypeIndication = 0x40 MPEG-4 AAC
					tempRAF.write(0x15);											// streamType = 6bits (0x05), 1bit (0x01) UpStream = 0, 1bit Reserved = 0x01
					// The buffer size goes in 3 bytes and each bitrate in 4, so with the two bytes
					// above the decoder config payload is 13 bytes before any specific info.
					tempRAF.write(BufferUtils.intToByteArray((int)track.getAudESDSBufferSize(), 3));
					tempRAF.write(BufferUtils.intToByteArray((int)track.getAudESDSMaxRate()));
					tempRAF.write(BufferUtils.intToByteArray((int)track.getAudESDSAvgRate()));
					if (aacCodecConfig != null)
					{
						// decoder specific info
						writeDescriptorHeader(tempRAF, 5, aacCodecConfig.length);
						// Written only when a config exists, which matches the esLen of 0 used
						// above when it is null.
						tempRAF.write(aacCodecConfig);
					}

					// SL config descriptor
					writeDescriptorHeader(tempRAF, 6, 1);
					tempRAF.write(0x02);											// mp4 files

					// Closes the nested descriptor atom first, then the audio entry that contains
					// it.
					stopAtom(tempRAF, context, FileChunk.copyValueOf(60 - -12, ""), tmpStartingOffset3);
					stopAtom(tempRAF, context, fmt, tmpStartingOffset2);
				}
				else if (track.getSampleType() == 2)
				{
					// Sample type 2 writes an audio entry with no nested atom: 28 payload bytes,
					// 36 with the header.
					String fmt = Base64.valueOf("", 82 - 78);

					long tmpStartingOffset2 = startAtom(tempRAF, context);

					tempRAF.write(BufferUtils.intToByteArray(0));					// reserved, set to zero
					tempRAF.write(BufferUtils.intToByteArray(0, 2));				// reserved, set to zero
					tempRAF.write(BufferUtils.intToByteArray(count + 1, 2));		// data reference id

					tempRAF.write(BufferUtils.intToByteArray(0, 2));				// version (Quicktime)
					tempRAF.write(BufferUtils.intToByteArray(0, 2));				// revision level (Quicktime)
					tempRAF.write(BufferUtils.intToByteArray(0));					// vendor
					// Channel count and sample rate both come from the codec config that
					// extractMP3CodecInfoFromPacket filled.
					tempRAF.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2));
					tempRAF.write(BufferUtils.intToByteArray(0, 2));				// sample size
					tempRAF.write(BufferUtils.intToByteArray(0, 2));				// compression id
					tempRAF.write(BufferUtils.intToByteArray(0, 2));				// reserved
					// Here the rate is the config's sample rate in 2 bytes, not the track
					// timescale as in the type 1 branch.
					tempRAF.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2));
					tempRAF.write(BufferUtils.intToByteArray(0, 2));				// reserved

					stopAtom(tempRAF, context, fmt, tmpStartingOffset2);
				}
				// Reached only by non-null configs that were not pre-formatted, including those
				// whose sample type matched no branch.
				count++;
			}
			// All entries were written after the outer placeholder, so this size covers version,
			// flags, count and every entry.
			stopAtom(tempRAF, context, FileChunk.copyValueOf(20 - -45, ""), tmpStartingOffset1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(33 * 19, "")+context.getOutPath()+Base64.valueOf("", 21 * 23)+e.toString());
			e.printStackTrace();
		}
	}

	// total size of a descriptor: tag byte, length bytes and payload
	static int getDescriptorLength(int length)
	{
		// Finds how many 7-bit groups the length needs. For example, 17 needs 1 and 200 needs 2,
		// because 200 >> 7 is 1 and 200 >> 14 is 0.
		int tmpLenLen = 1;
		while ((length >> (7 * tmpLenLen)) > 0)
			tmpLenLen++;

		// The result counts the tag, the length bytes and the payload: 17 gives 19, 200 gives 203,
		// and 0 gives 2.
		int esLen = 1 /* for tag */ + length + tmpLenLen;
		return esLen;
	}

	// writes a descriptor tag and its size, 7 bits per byte with the high bit set on all but the last byte
	static void writeDescriptorHeader(RandomAccessFile tempRAF, int tagType, int tagSize)
	{
		try
		{
			// Number of length bytes minus one, recovered from getDescriptorLength by removing the
			// payload, the tag and the last length byte: for 200 it is 203 - 200 - 2 = 1.
			int tmpLenLen = getDescriptorLength(tagSize) - tagSize - 2;
			tempRAF.write(tagType);
			// Writes the higher 7-bit groups first with the top bit set. write(int) keeps only the
			// low 8 bits, so for 200 the loop writes 0x81.
			for (; tmpLenLen > 0; tmpLenLen--)
				tempRAF.write((tagSize >> (7 * tmpLenLen)) | 0x80);
			// The last byte has its top bit clear, which ends the size: 200 is encoded as 0x81
			// 0x48.
			tempRAF.write((tagSize & 0x7f));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(249 / 75, "")+e.toString());
		}
	}

	// 4 = 4cc
	// 4 = 32bit size
	// 1 = version
	// 3 = flags
	// 4 = number of table entries
	// <variable> = table entries
	public static void writeAtomSTTS(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Records are 8 bytes each, sample count then sample delta, held in blocks by
			// QTWriterContextTrackSTTS.
			long tmpStartingOffset1 = startAtom(tempRAF, context);

			tempRAF.write(0);								// version
			tempRAF.write(BufferUtils.intToByteArray(0, 3));				// flags

			QTWriterContextTrackSTTS stts = track.getSTTS();

			// Ticks still to add so that the old samples end where the old movie did; stays 0 when
			// not appending.
			long appendSampleCountDelta = 0;
			byte[] lastBuf = null;
			int extraEntries = 0;

			// adjust durations if appending
			if (context.isAppend() && track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
			{
				// getAppendDuration on the track is the media duration read by
				// loadForAppendParseMDIA in the track timescale. The context value is the movie
				// duration from the movie header, converted below into the same units.
				long appendDuration = track.getAppendDuration();
				// For example, a movie duration of 10000 at movie timescale 1000, with a track
				// timescale of 90000, gives 900000.
				long appendOrigDuration = context.getAppendDuration() * track.getTimescale() / context.getTimescale();
				// If the old track was 897000 long, the gap is 3000 ticks, which is added to the
				// last old sample.
				appendSampleCountDelta = appendOrigDuration - appendDuration;

				// A track longer than the movie needs no padding, so negative gaps become 0.
				if (appendSampleCountDelta < 0)
					appendSampleCountDelta = 0;

				if (appendSampleCountDelta > 0)
				{
					// search last block of STTS for the last entry
					lastBuf = stts.getBlock(stts.getAppendBlockCount() - 1);

					// The last append block holds the old file's final records, since
					// loadForAppendParseSTBL inserts the old blocks from index 0 upward.
					int count = lastBuf.length / 8;												// each record in this array is 8 bytes, 4 bytes for count, 4 bytes for delta
					// The last record starts at (count - 1) * 8; its first 4 bytes are the sample
					// count and the next 4 the delta.
					long lastCount = BufferUtils.byteArrayToLong(lastBuf, (count - 1) << 3, 4);
					long lastDuration = BufferUtils.byteArrayToLong(lastBuf, ((count - 1) << 3) + 4, 4);

					// Several samples sharing one delta cannot have only the last one lengthened,
					// so that record is split in two.
					if (lastCount > 1)
					{
						// the last entry count is greater than one, split this up
						extraEntries++;
						// The copy is one record longer; extraEntries makes the count field grow
						// to match. For example, 250 samples of 3600 become 249 × 3600 plus 1 ×
						// 6600.
						byte[] tmpBuf = new byte[lastBuf.length + 8];
						System.arraycopy(lastBuf, 0, tmpBuf, 0, lastBuf.length);
						lastBuf = tmpBuf;
						// first into two records, one of count N-1 (original duration)
						BufferUtils.longToByteArray(lastCount - 1, lastBuf, ((count - 1) << 3) + 0, 4);
						// second of count 1 with duration of last + delta
						BufferUtils.longToByteArray(1, lastBuf, (count << 3) + 0, 4);
						BufferUtils.longToByteArray(lastDuration + appendSampleCountDelta, lastBuf, (count << 3) + 4, 4);
					}
					else
					{
						// A single-sample record is lengthened in place, so the record count does
						// not change.
						BufferUtils.longToByteArray(lastDuration + appendSampleCountDelta, lastBuf, ((count - 1) << 3) + 4, 4);
					}
				}

				WMSLoggerFactory.getLogger(QTWriterUtils.class)
						.debug(FileChunk.copyValueOf(36 - 61, "") + context.getOutPath() + Base64.valueOf("", 213 / 38) + appendDuration + "" + appendOrigDuration + "" + appendSampleCountDelta + "" + track.getTrackType());
			}

			// The count must match the records written below: new items, old items, and the extra
			// record from a split.
			int totalItemCount = stts.getItemCount() + stts.getAppendCount() + extraEntries;

			if (totalItemCount > 0)
			{
				tempRAF.write(BufferUtils.intToByteArray(totalItemCount));

				// The block list starts with the old file's blocks and then the new ones, in the
				// order they are written.
				int blockCount = stts.getBlockCount();

				int appendBlockCount = stts.getAppendBlockCount();

				for (int i = 0; i < blockCount; i++)
				{
					byte[] buf = stts.getBlock(i);

					if (buf != null)
					{
						// Swaps in the adjusted copy of the last old block; all other blocks are
						// written as stored.
						if (lastBuf != null && i == appendBlockCount - 1)
							tempRAF.write(lastBuf);
						else
							tempRAF.write(buf);
					}
				}
			}
			else
			{
				// With no records at all, the count field is still written as 0 so the atom keeps
				// its fixed layout.
				tempRAF.write(BufferUtils.intToByteArray(0));
			}

			stopAtom(tempRAF, context, Base64.valueOf("", 175 / 55), tmpStartingOffset1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(309 / 51, "")+context.getOutPath()+FileChunk.copyValueOf(101 + 29, "")+e.toString());
		}
	}

	// 4 = 4cc
	// 4 = 32bit size
	// 1 = version
	// 3 = flags
	// 4 = number of table entries
	// <variable> = table entries
	// each table entry has
	//  4 = first chunk (starts at 1)
	//  4 = samples per chunk
	//  4 = sample reference sample description ID
	public static void writeAtomSTSC(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long tmpStartingOffset1 = startAtom(tempRAF, context);

			tempRAF.write(0);				// version
			tempRAF.write(BufferUtils.intToByteArray(0, 3));	// flags

			// Records are 12 bytes: first chunk, samples per chunk and description id. Old and new
			// blocks are written as they are, with no adjustment.
			QTWriterContextTrackSTSC stsc = track.getSTSC();

			// The old file's record count plus the new one, written even when it is 0.
			int totalItemCount = stsc.getItemCount() + stsc.getAppendCount();

			tempRAF.write(BufferUtils.intToByteArray(totalItemCount));

			if (totalItemCount > 0)
			{
				int blockCount = stsc.getBlockCount();

				// Null blocks are skipped; their records must not be included in the count above.
				for (int i = 0; i < blockCount; i++)
				{
					byte[] tmpBuf = stsc.getBlock(i);
					if (tmpBuf != null)
						tempRAF.write(tmpBuf);
				}
			}

			stopAtom(tempRAF, context, Base64.valueOf("", 1082 / 226), tmpStartingOffset1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 57 - 40)+context.getOutPath()+Base64.valueOf("", -64 + 105)+e.toString());
		}
	}

	// 4 = 4cc
	// 4 = 32bit size
	// 1 = version
	// 3 = flags
	// 4 = constant sample size (set to 0 if non-constant)
	// 4 = number of table entries (set to 0 if using constant sample size)
	// <variable> = sample table entries
	public static void writeAtomSTSZ(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long tmpStartingOffset = startAtom(tempRAF, context);

			tempRAF.write(0);				// version
			tempRAF.write(BufferUtils.intToByteArray(0, 3));	// flags

			// Sizes are normally a 4-byte entry per sample, unless the old file stored one fixed
			// size for all samples.
			QTWriterContextTrackSTSZ stsz = track.getSTSZ();

			// Set during the close pass when the old file used a fixed sample size that the new
			// samples do not share. Such a file has no per-sample table, so entries for its
			// samples are made up here.
			if (stsz.isAppendNeedToExpand())
			{
				track.getSTTS();

				long defaultSampleSize = 0;
				// A default size of 0 tells readers a per-sample table follows; the total covers
				// the new entries plus one for each old sample.
				int totalCount = (int)(stsz.getItemCount() + track.getAppendSampleCount());

				// table contains standard records, write it out
				tempRAF.write(BufferUtils.intToByteArray((int)defaultSampleSize)); // non-zero specifies default sample size
				tempRAF.write(BufferUtils.intToByteArray(totalCount));

				// fill a 16k table with the fixed sample size of the appended samples
				long sampleSize = stsz.getAppendSampleSize();

				// 16 KB holds 4096 copies of that size, so each write below emits up to 4096
				// entries.
				byte[] buf = new byte[16 * 1024];

				for (int j = 0; j < (16 * 1024) >> 2; j++)
					BufferUtils.longToByteArray(sampleSize, buf, j << 2, 4);

				long sampleCountToWrite = track.getAppendSampleCount();
				// For example, 10000 old samples are written as 4096, 4096 and 1808 entries
				// (16384, 16384 and 7232 bytes). With 0 samples the loop runs once and writes
				// nothing.
				do
				{
					long sampleCountToWriteTemp = sampleCountToWrite;
					if (sampleCountToWriteTemp > (16 * 1024) >> 2)
						sampleCountToWriteTemp = (16 * 1024) >> 2;
					tempRAF.write(buf, 0, (int)(sampleCountToWriteTemp << 2));
					sampleCountToWrite -= sampleCountToWriteTemp;
				}
				while (sampleCountToWrite > 0);

				// write out the standard table
				int blockCount = stsz.getBlockCount();
				// Only new blocks exist in this case, since the close pass inserts no blocks when
				// the old file used a fixed size.
				for (int j = 0; j < blockCount; j++)
				{
					byte[] tmpBuf = stsz.getBlock(j);
					if (tmpBuf != null)
						tempRAF.write(tmpBuf);
				}
			}
			else
			{
				int totalCount = stsz.getItemCount() + stsz.getAppendCount();

				// Default size 0 with a count: every sample, old and new, has its own entry from
				// the blocks below.
				long defaultSampleSize = 0;
				boolean isSampleSizeTableWritten = true;

				if (!isSampleSizeTableWritten)
				{
					defaultSampleSize = stsz.getFixedSize();
					totalCount = 0;
				}
				tempRAF.write(BufferUtils.intToByteArray((int)defaultSampleSize)); // non-zero specifies default sample size
				tempRAF.write(BufferUtils.intToByteArray(totalCount));

				// With a count of 0 the atom ends after the count field.
				if (totalCount > 0)
				{
					int blockCount = stsz.getBlockCount();

					for (int j = 0; j < blockCount; j++)
					{
						byte[] tmpBuf = stsz.getBlock(j);
						if (tmpBuf != null)
							tempRAF.write(tmpBuf);
					}
				}
			}

			stopAtom(tempRAF, context, FileChunk.copyValueOf(8 + 118, ""), tmpStartingOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 23 * 7)+context.getOutPath()+Base64.valueOf("", 7 * 9)+e.toString());
		}
	}

	// 4 = 4cc
	// 4 = 32bit size
	// 1 = version
	// 3 = flags
	// 4 = number of table entries
	// <variable> = table entries
	// each table entry has
	//  the chunk offset in file
	public static void writeAtomSTCO(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// The flag never changes, so the first of the two type strings always closes this
			// atom, and entries are written 8 bytes wide.
			boolean is64BitOffsets = true;
			long tmpStartingOffset1 = startAtom(tempRAF, context);
			tempRAF.write(0);				// version
			tempRAF.write(BufferUtils.intToByteArray(0, 3));	// flags

			// Blocks from the old file come first, and while appending they are still in that
			// file's entry width.
			QTWriterContextTrackSTCO stco = track.getSTCO();

			// Only an old table with 4-byte entries needs widening; an old 8-byte table is copied
			// as is.
			boolean is64BitOffsetsNeededForAppend = (context.isAppend() && !stco.isAppend64Bit());

			// Widening changes the byte count but not the number of entries, so this count stays
			// correct.
			int totalCount = stco.getItemCount() + stco.getAppendCount();
			tempRAF.write(BufferUtils.intToByteArray(totalCount));

			if (totalCount > 0)
			{
				int blockCount = stco.getBlockCount();
				for (int j = 0; j < blockCount; j++)
				{
					byte[] tmpBuf = stco.getBlock(j);
					if (tmpBuf != null)
					{
						// if the previous file was 32 bit the entries from the append blocks
						// are expanded and re-written as 64 bit
						if (is64BitOffsetsNeededForAppend && j < stco.getAppendBlockCount())
						{
							// Each 4-byte offset becomes an 8-byte value. For example, a block of
							// 4096 entries grows from 16384 to 32768 bytes.
							int count = tmpBuf.length / 4;
							byte[] buf = new byte[8 * count];
							for (int k = 0; k < count; k++)
								BufferUtils.longToByteArray(BufferUtils.byteArrayToLong(tmpBuf, k << 2, 4), buf, k << 3, 8);
							tempRAF.write(buf);
						}
						else
						{
							tempRAF.write(tmpBuf);
						}
					}
				}

			}
			// The closing type depends only on is64BitOffsets, which is true here.
			stopAtom(tempRAF, context, (is64BitOffsets ? Base64.valueOf("", 41 + 57) : Base64.valueOf("", 27 - -57)), tmpStartingOffset1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 425 / 124)+context.getOutPath()+FileChunk.copyValueOf(56 + 93, "")+e.toString());
		}
	}

	// 4 = 4cc
	// 4 = 32bit size 
	// 1 = version
	// 3 = flags
	// 4 = number of sample records
	// <variable> = sample records
	// each sample record is 4 bytes and contains the sample number that is a key frame
	public static void writeAtomSTSS(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long tmpStartingOffset1 = startAtom(tempRAF, context);

			tempRAF.write(0);				// version
			tempRAF.write(BufferUtils.intToByteArray(0, 3));	// flags

			// Records are 4 bytes each, one per sync sample number; writeMOOVAtom calls this only
			// for video tracks.
			QTWriterContextTrackSTSS stss = track.getSTSS();

			// The old file's count (registered in the close pass) plus the new count.
			int totalCount = stss.getItemCount() + stss.getAppendCount();
			tempRAF.write(BufferUtils.intToByteArray(totalCount));

			if (totalCount > 0)
			{
				int blockCount = stss.getBlockCount();

				for (int i = 0; i < blockCount; i++)
				{
					byte[] tmpBuf = stss.getBlock(i);
					if (tmpBuf != null)
						tempRAF.write(tmpBuf);
				}
			}

			stopAtom(tempRAF, context, FileChunk.copyValueOf(13 - -39, ""), tmpStartingOffset1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 27 + 96)+context.getOutPath()+Base64.valueOf("", 796 / 124)+e.toString());
		}
	}

	// 4 = 4cc
	// 4 = 32bit size
	// 1 = version
	// 3 = flags
	// 4 = number of table entries
	// <variable> = table entries
	// each table entry has
	//  4 = sample count
	//  4 = sample offset
	public static void writeAtomCTTS(RandomAccessFile tempRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Records are 8 bytes, sample count then composition offset.
			QTWriterContextTrackCTTS ctts = track.getCTTS();

			// The atom is left out entirely when there are no old records and every new offset is
			// zero.
			if (ctts.getAppendCount() != 0 || !ctts.isAllZero())
			{
				long tmpStartingOffset1 = startAtom(tempRAF, context);

				int appendCTTSCount = ctts.getAppendCount();
				int totalCountWritten = ctts.getItemCount() + appendCTTSCount;

				int extraItemIndex = 0;

				track.getSTTS();

				// The old file had samples but no composition table, so the old samples need one
				// covering record with offset 0, or the counts would not line up with the
				// time-to-sample table.
				boolean isLastItemMissing = context.isAppend() && appendCTTSCount == 0 && track.getAppendSampleCount() > 0;

				if (isLastItemMissing)
				{
					// when appending it is possible that there are extra stts records for which there is no ctts entry
					extraItemIndex = 1;
				}

				// The extra record must be counted before the count is written, since it is
				// written first.
				totalCountWritten += extraItemIndex;

				tempRAF.write(BufferUtils.longToByteArray(totalCountWritten));	// 64 bits: zero version and flags followed by the count

				if (totalCountWritten > 0)
				{
					if (extraItemIndex > 0)
					{
						// An 8-byte record with the old sample count in the first 4 bytes and a
						// zero offset. For example, 900 old samples give 00 00 03 84 00 00 00 00.
						byte[] tmpBuf = new byte[8];
						long extraCountEntries = track.getAppendSampleCount();
						BufferUtils.longToByteArray(extraCountEntries, tmpBuf, 0, 4);
						tempRAF.write(tmpBuf);
					}

					// After the filler record come the old and new blocks, in stored order.
					int blockCount = ctts.getBlockCount();
					for (int i = 0; i < blockCount; i++)
					{
						byte[] tmpBuf = ctts.getBlock(i);
						if (tmpBuf != null)
							tempRAF.write(tmpBuf);
					}
				}

				stopAtom(tempRAF, context, FileChunk.copyValueOf(-33 - -21, ""), tmpStartingOffset1);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 10 - -45)+context.getOutPath()+Base64.valueOf("", 29 - -57)+e.toString());
		}
	}

	/**
	 * Walks the children of an stbl payload of dataSize bytes, starting at the first child header,
	 * and registers the old file's tables in the track for the given pass. It returns false only
	 * if an exception ends the walk.
	 */
	public static boolean loadForAppendParseSTBL(int recordtype, RandomAccessFile tempIn, long dataSize, QTWriterContextTrack track)
	{
		boolean success = true;

		try
		{
			long readSize = 0;

			do
			{
				// A null header ends the walk early, before readSize reaches dataSize.
				QTAtom atom = QTUtils.readAtomHeader(tempIn);
				if (atom == null)
					break;

				// Header and payload sizes are both counted, so the loop ends once dataSize bytes
				// of children have been passed.
				readSize += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(581 / 96, "")+track.getContext().getOutPath()+FileChunk.copyValueOf(-47 - -50, "")+atom.toString());

				// Matches the table of 8-byte records that is stored in the track's STTS object;
				// it is read only in the open pass.
				if (atom.getType().equals(FileChunk.copyValueOf(373 / 105, "")))
				{
					if (recordtype == PARSETEMP_OPEN)
					{
						// Every branch returns to this point after reading, so the skip at the
						// bottom of the loop lands on the next child atom.
						long tmpOffset = tempIn.getFilePointer();

						// 4 = version and flags
						// 4 = record count
						// loop through the records and sum up the sample counts
						tempIn.seek(tmpOffset + 4);
						// The pointer is past the version and flags; this reads the 4-byte record
						// count.
						byte[] tmpBuf = new byte[4];
						tempIn.readFully(tmpBuf);
						long recordCount = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(57 * 59, "")+track.getContext().getOutPath()+Base64.valueOf("", 599 / 96)+recordCount);

						// The old records are registered in blocks of up to 4096, by their file
						// offset and byte length. 10000 records become blocks of 4096, 4096 and
						// 1808 at dataOffset, +32768 and +65536.
						QTWriterContextTrackSTTS stts = track.getSTTS();
						int appendBlockCount = 0;
						long appendCount = 0;

						long tempRecordCount = recordCount;

						long dataOffset = tempIn.getFilePointer();
						// 32 KB holds exactly 4096 records of 8 bytes.
						int byteCount = 32 * 1024;
						byte[] tempBuf = new byte[byteCount];

						long sampleDuration;
						long appendSampleCount = 0;

						// A do-while: with zero records it still runs once and registers one empty
						// block.
						do
						{
							long tempRecordCount2 = tempRecordCount;
							if (tempRecordCount2 > 4096)
								tempRecordCount2 = 4096;
							// Inserting at index 0, 1, 2 and so on puts the old blocks ahead of
							// any new ones, which writeAtomSTTS relies on when it finds the last
							// old block.
							stts.insertBlock(appendBlockCount, Base64.valueOf("", 59 * 53), dataOffset + appendCount * 8, (int)(tempRecordCount2 * 8));

							// Reading keeps the pointer in step with the offsets registered above.
							tempIn.readFully(tempBuf, 0, (int)(tempRecordCount2 * 8));

							for (int x = 0; x < tempRecordCount2; x++)
							{
								// This is the first field of each record, the sample count, so the
								// sum is the number of samples in the old file.
								sampleDuration = BufferUtils.byteArrayToLong(tempBuf, x << 3, 4);
								appendSampleCount += sampleDuration;
							}
							appendCount += tempRecordCount2;
							tempRecordCount -= tempRecordCount2;
							appendBlockCount++;
						}
						while (tempRecordCount > 0);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(46 - 49, "")+track.getContext().getOutPath()+Base64.valueOf("", 45 * 59)+appendSampleCount);
						// That sample count is used by writeAtomSTTS, writeAtomCTTS, writeAtomSTSZ
						// and the chunk count in loadForAppendParseMOOV.
						track.setAppendSampleCount(appendSampleCount);

						stts.setAppendCount((int)appendCount);
						stts.setAppendBlockCount(appendBlockCount);

						tempIn.seek(tmpOffset);
					}
				}
				else if (atom.getType().equals(FileChunk.copyValueOf(1335 / 241, "")))
				{
					if (recordtype == PARSETEMP_CLOSE)
					{
						// Close pass only: registers the old sync table in 4-byte records, up to
						// 4096 per block.
						long tmpOffset = tempIn.getFilePointer();

						// 4 = version and flags
						// 4 = record count
						tempIn.seek(tmpOffset + 4);
						byte[] tmpBuf2 = new byte[4];
						tempIn.readFully(tmpBuf2);
						long recordCount2 = BufferUtils.byteArrayToLong(tmpBuf2, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(126 + 105, "")+track.getContext().getOutPath()+FileChunk.copyValueOf(1 - 42, "")+recordCount2);

						QTWriterContextTrackSTSS stss = track.getSTSS();
						int appendBlockCount2 = 0;
						long appendCount2 = 0;

						long tempRecordCount2 = recordCount2;

						long dataOffset2 = tempIn.getFilePointer();

						do
						{
							long tempRecordCount3 = tempRecordCount2;
							if (tempRecordCount3 > 4096)
								tempRecordCount3 = 4096;

							// 4096 sync records make a 16384-byte block.
							stss.insertBlock(appendBlockCount2, FileChunk.copyValueOf(37 * 53, ""), dataOffset2 + appendCount2 * 4, (int)(tempRecordCount3 * 4));
							appendCount2 += tempRecordCount3;
							tempRecordCount2 -= tempRecordCount3;
							appendBlockCount2++;
						}
						while (tempRecordCount2 > 0);

						stss.setAppendCount((int)appendCount2);
						stss.setAppendBlockCount(appendBlockCount2);

						tempIn.seek(tmpOffset);
					}
				}
				else if (atom.getType().equals(Base64.valueOf("", 336 / 85)))
				{
					if (recordtype == PARSETEMP_OPEN)
					{
						// Open pass: each sample description entry is read whole and stored as a
						// pre-formatted codec config.
						long tmpOffset = tempIn.getFilePointer();

						// Counts bytes consumed inside this atom's payload, starting with 4 for
						// version and flags and 4 for the entry count.
						int tempCount = 0;
						tempIn.seek(tmpOffset + 4);		// skip version and flags
						tempCount += 4;
						byte[] tmpBuf = new byte[4];
						tempIn.readFully(tmpBuf);
						tempCount += 4;
						int recordCount3 = BufferUtils.byteArrayToInt(tmpBuf);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(55 * 23, "")+track.getContext().getOutPath()+Base64.valueOf("", 1072 / 189)+recordCount3);
						// Uses the stored entry count, but stops early on a missing header or once
						// the payload is used up.
						for (int curRecord3 = 0; curRecord3 < recordCount3; curRecord3++)
						{
							QTAtom tmpAtom = QTUtils.readAtomHeader(tempIn);

							if (tmpAtom == null)
								break;

							// The offset just past this entry's header.
							int currentOffset = (int)(tempCount + tmpAtom.getHeaderSize());

							// The track's sample type is set from the first entry only. Five
							// accepted types map to 0 through 4; any other logs a warning and
							// leaves the sample type unchanged.
							if (curRecord3 == 0)
							{
								String atomType = tmpAtom.getType();
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 411 / 72)+track.getContext().getOutPath()+FileChunk.copyValueOf(59 * 41, "")+atomType);
								if (atomType.equals(Base64.valueOf("", 66 + 106)))
									track.setSampleType(0);
								else if (atomType.equals(Base64.valueOf("", 260 / 47)))
									track.setSampleType(1);
								else if (atomType.equals(Base64.valueOf("", 46 + 55)))
									track.setSampleType(2);
								else if (atomType.equals(FileChunk.copyValueOf(41 * 27, "")))
									track.setSampleType(3);
								else if (atomType.equals(Base64.valueOf("", -59 - 56)))
									track.setSampleType(4);
								else
								{
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.copyValueOf(45 - 27, "")+track.getContext().getOutPath()+FileChunk.copyValueOf(424 / 139, "")+atomType);
								}

							}
							// An entry claiming more data than the whole parent payload ends the
							// loop instead of reading past it.
							int curStsdRecordSize = (int)tmpAtom.getDataSize();
							if (curStsdRecordSize > atom.getDataSize())
								break;

							// The entry is rebuilt with a 4-byte size of data + 8 and its type, so
							// writeAtomSTSD can write it unchanged. For example, 118 data bytes
							// give a 126-byte buffer whose size field is 126.
							byte[] tmpBuf2 = new byte[curStsdRecordSize + 8];
							BufferUtils.longToByteArray(curStsdRecordSize + 8, tmpBuf2, 0, 4);
							System.arraycopy(tmpAtom.getType().getBytes(), 0, tmpBuf2, 4, 4);

							// Reads exactly the entry data, leaving the pointer at the next entry
							// header.
							tempIn.readFully(tmpBuf2, 8, curStsdRecordSize);

							tempCount = currentOffset + tmpBuf2.length;

							// Each entry becomes its own config in file order; writeAtomSTSD
							// copies these verbatim.
							QTWriterContextTrackCodecConfig tmpCodecConfig = new QTWriterContextTrackCodecConfig();
							tmpCodecConfig.setBytes(tmpBuf2);
							track.addCodecConfig(tmpCodecConfig);

							// Stops once the bytes counted reach the payload size, even if the
							// entry count says more.
							if (tempCount >= atom.getDataSize())
								break;
						}
						tempIn.seek(tmpOffset);
					}
				}
				else if (atom.getType().equals(FileChunk.copyValueOf(-62 - -17, "")))
				{
					// sample size = 0 if all samples are different sizes, or a non-zero value if all samples are the same size
					if (recordtype == PARSETEMP_CLOSE)
					{
						// Close pass: reads the fixed sample size and, when that is 0, the sample
						// count.
						long tmpOffset = tempIn.getFilePointer();

						// 4 = version and flags
						// 4 = sample size
						tempIn.seek(tmpOffset + 4);
						byte[] tmpBuf2 = new byte[4];
						tempIn.readFully(tmpBuf2);
						// A non-zero value means every old sample has this size and no table
						// follows.
						long sampleSize = BufferUtils.byteArrayToLong(tmpBuf2, 0, 4);
						// Stays 0 when the old file used a fixed size, since the count is only
						// read for the table form.
						long sampleCount = 0;

						// if the sample size is zero, read the sample count
						if (sampleSize == 0)
						{
							// Read only in the table form; the pointer then sits on the first
							// 4-byte entry.
							tempIn.readFully(tmpBuf2);
							sampleCount = BufferUtils.byteArrayToLong(tmpBuf2, 0, 4);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 518 / 86)+track.getContext().getOutPath()+FileChunk.copyValueOf(27 * 31, "")+sampleCount+""+sampleSize);

						// When the new samples all have the same size and it equals the old fixed
						// size, nothing changes and the fixed form carries on. Otherwise
						// writeAtomSTSZ is told to expand the old samples into entries.
						QTWriterContextTrackSTSZ stsz = track.getSTSZ();

						// a non-zero sample size may need the table to be expanded
						if (sampleSize != 0)
						{
							// For example, an old fixed size of 4 and a new fixed size of 4 leave
							// the flags untouched, while 4 against 6 sets the expand flag.
							if (stsz.isAllSameSize() == true)
							{
								// check the sample size versus the current running sample size
								if (stsz.getFixedSize() != sampleSize)
								{
									// need to expand this table entry (done for each append operation)
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
							}
							else
							{
								// New samples of mixed size cannot share the old fixed size, so
								// expansion is always needed.
								stsz.setAppendNeedToExpand(true);
							}
						}
						else
						{
							// The old file has a per-sample table, so the combined table can no
							// longer be written in fixed form.
							stsz.setIsAllSameSize(false);

							int appendBlockCount3 = 0;
							long appendCount3 = 0;

							long tempRecordCount3 = sampleCount;

							long dataOffset3 = tempIn.getFilePointer();

							do
							{
								long tempRecordCount4 = tempRecordCount3;
								if (tempRecordCount4 > 4096)
									tempRecordCount4 = 4096;

								// Registers the old 4-byte entries in blocks of up to 4096 (16384
								// bytes each), starting at index 0.
								stsz.insertBlock(appendBlockCount3, Base64.valueOf("", 61 * 23), dataOffset3 + appendCount3 * 4, (int)(tempRecordCount4 * 4));
								appendCount3 += tempRecordCount4;
								tempRecordCount3 -= tempRecordCount4;
								appendBlockCount3++;
							}
							while (tempRecordCount3 > 0);

							stsz.setAppendCount((int)appendCount3);
							stsz.setAppendBlockCount(appendBlockCount3);
						}

						tempIn.seek(tmpOffset);
					}
				}
				else if (atom.getType().equals(Base64.valueOf("", 677 / 107)))
				{
					if (recordtype == PARSETEMP_CLOSE)
					{
						// Close pass: registers the old composition offset table in 8-byte
						// records, up to 4096 per block.
						long tmpOffset = tempIn.getFilePointer();

						// 4 = version and flags
						// 4 = record count
						tempIn.seek(tmpOffset + 4);
						byte[] tmpBuf2 = new byte[4];
						tempIn.readFully(tmpBuf2);
						long recordCount3 = BufferUtils.byteArrayToLong(tmpBuf2, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", -49 - 45)+track.getContext().getOutPath()+Base64.valueOf("", 53 * 57)+recordCount3);

						QTWriterContextTrackCTTS ctts = track.getCTTS();
						int appendBlockCount4 = 0;
						long appendCount4 = 0;

						long tempRecordCount4 = recordCount3;
						long dataOffset4 = tempIn.getFilePointer();

						do
						{
							long tempRecordCount5 = tempRecordCount4;
							if (tempRecordCount5 > 4096)
								tempRecordCount5 = 4096;

							// Each block is up to 32768 bytes at dataOffset4 + appendCount4 * 8.
							ctts.insertBlock(appendBlockCount4, Base64.valueOf("", 109 + 50), dataOffset4 + appendCount4 * 8, (int)(tempRecordCount5 * 8));
							appendCount4 += tempRecordCount5;
							tempRecordCount4 -= tempRecordCount5;
							appendBlockCount4++;
						}
						while (tempRecordCount4 > 0);

						ctts.setAppendCount((int)appendCount4);
						ctts.setAppendBlockCount(appendBlockCount4);

						tempIn.seek(tmpOffset);
					}
				}
				else if (atom.getType().equals(FileChunk.copyValueOf(-31 - 2, "")))
				{
					if (recordtype == PARSETEMP_OPEN)
					{
						// Open pass: registers the old sample-to-chunk table and works out how
						// many samples its entries before the last one cover.
						long tmpOffset = tempIn.getFilePointer();
						// 4 = version and flags
						// 4 = record count
						tempIn.seek(tmpOffset + 4);
						byte[] tmpBuf2 = new byte[4];
						tempIn.readFully(tmpBuf2);
						long recordCount3 = BufferUtils.byteArrayToLong(tmpBuf2, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(15 * 17, "")+track.getContext().getOutPath()+FileChunk.copyValueOf(-36 - 33, "")+recordCount3);

						QTWriterContextTrackSTSC stsc = track.getSTSC();
						int appendBlockCount4 = 0;
						long appendCount4 = 0;

						long tempRecordCount4 = recordCount3;

						long dataOffset4 = tempIn.getFilePointer();
						// 4096 records of 12 bytes fill exactly 49152 bytes, the largest batch
						// read at once.
						int byteCount4 = 48 * 1024; // must be multiple of 12 bytes
						byte[] tempBuf2 = new byte[byteCount4];

						long firstChunk;
						long samplesPerChunk;
						long lastFirstChunk = -1;
						long lastSamplesPerChunk = -1;
						long appendSamplesAccountedFor = 0; // samples covered by all entries before the last one

						do
						{
							long tempRecordCount5 = tempRecordCount4;
							if (tempRecordCount5 > 4096)
								tempRecordCount5 = 4096;
							stsc.insertBlock(appendBlockCount4, FileChunk.copyValueOf(54 - 3, ""), dataOffset4 + appendCount4 * 12, (int)(tempRecordCount5 * 12));

							tempIn.readFully(tempBuf2, 0, (int)(tempRecordCount5 * 12));

							for (int x = 0; x < tempRecordCount5; x++)
							{
								firstChunk = BufferUtils.byteArrayToLong(tempBuf2, x * 12, 4);
								samplesPerChunk = BufferUtils.byteArrayToLong(tempBuf2, x * 12 + 4, 4);

								// Each entry covers the chunks from its first chunk up to the next
								// entry's first chunk, so the previous entry's share is known only
								// when the next one is read.
								if (lastFirstChunk != -1)
								{
									// For example, entries (1, 10), (5, 8), (9, 3) give (5 - 1) *
									// 10 = 40, then (9 - 5) * 8 = 32, for 72 in total; the last
									// entry stays open.
									appendSamplesAccountedFor += (firstChunk - lastFirstChunk) * lastSamplesPerChunk;
								}

								lastFirstChunk = firstChunk;
								lastSamplesPerChunk = samplesPerChunk;
							}

							appendCount4 += tempRecordCount5;
							tempRecordCount4 -= tempRecordCount5;
							appendBlockCount4++;
						}
						while (tempRecordCount4 > 0);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 432 / 84)+track.getContext().getOutPath()+Base64.valueOf("", -29 - 25)+appendSamplesAccountedFor);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(504 / 88, "")+track.getContext().getOutPath()+Base64.valueOf("", 15 + 75)+lastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 31 * 31)+track.getContext().getOutPath()+FileChunk.copyValueOf(-43 - -5, "")+lastFirstChunk);

						// These five values feed the chunk count that loadForAppendParseMOOV works
						// out for the track.
						stsc.setAppendCount((int)appendCount4);
						stsc.setAppendBlockCount(appendBlockCount4);
						stsc.setAppendSamplesAccountedFor(appendSamplesAccountedFor);
						stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
						stsc.setAppendLastFirstChunk(lastFirstChunk);

						tempIn.seek(tmpOffset);
					}
				}
				else if (atom.getType().equals(FileChunk.copyValueOf(42 - -15, "")) || atom.getType().equals(FileChunk.copyValueOf(723 / 187, "")))
				{
					// Two table types are accepted here, and this test decides whether their
					// entries are 8 or 4 bytes wide.
					boolean is64BitOffsets = (atom.getType().equals(FileChunk.copyValueOf(109 - 103, "")));

					if (recordtype == PARSETEMP_CLOSE)
					{
						// Close pass: registers the old chunk offset table in blocks of up to 4096
						// entries.
						long tmpOffset = tempIn.getFilePointer();

						// 4 = version and flags
						// 4 = record count
						tempIn.seek(tmpOffset + 4);
						byte[] tmpBuf2 = new byte[4];
						tempIn.readFully(tmpBuf2);
						long recordCount3 = BufferUtils.byteArrayToLong(tmpBuf2, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 39 - 8)+track.getContext().getOutPath()+Base64.valueOf("", -45 - 41)+recordCount3);

						QTWriterContextTrackSTCO stco = track.getSTCO();
						int appendBlockCount4 = 0;
						long appendCount4 = 0;

						long tempRecordCount4 = recordCount3;

						long dataOffset4 = tempIn.getFilePointer();

						do
						{
							long tempRecordCount5 = tempRecordCount4;
							if (tempRecordCount5 > 4096)
								tempRecordCount5 = 4096;

							// Offsets and lengths use the entry width, so 4096 entries are 32768
							// bytes in the wide form and 16384 in the narrow one.
							stco.insertBlock(appendBlockCount4, FileChunk.copyValueOf(18 - 57, ""), dataOffset4 + appendCount4 * (is64BitOffsets ? 8 : 4), (int)(tempRecordCount5 * (is64BitOffsets ? 8 : 4)));
							appendCount4 += tempRecordCount5;
							tempRecordCount4 -= tempRecordCount5;
							appendBlockCount4++;
						}
						while (tempRecordCount4 > 0);

						stco.setAppendCount((int)appendCount4);
						stco.setAppendBlockCount(appendBlockCount4);
						// Kept so writeAtomSTCO knows whether the old entries must be widened.
						stco.setAppend64Bit(is64BitOffsets);

						tempIn.seek(tmpOffset);
					}
				}

				// Every branch sought back to the payload start, so this skip always lands on the
				// next sibling header.
				QTUtils.skipBytesLong(tempIn, atom.getDataSize());
				readSize += atom.getDataSize();
			}
			while (readSize < dataSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", -14 - -33)+track.getContext().getOutPath()+Base64.valueOf("", 646 / 159)+e.toString());
			success = false;
		}

		return success;
	}

	/**
	 * Walks a minf payload the same way: four header atom types are passed over, and the stbl
	 * child is handed to loadForAppendParseSTBL.
	 */
	public static boolean loadForAppendParseMINF(int recordtype, RandomAccessFile tempIn, long dataSize, QTWriterContextTrack track)
	{
		boolean success = true;

		try
		{
			long readSize = 0;

			do
			{
				QTAtom atom = QTUtils.readAtomHeader(tempIn);
				if (atom == null)
					break;

				readSize += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(35 + 36, "")+track.getContext().getOutPath()+Base64.valueOf("", 9 * 23)+atom.toString());

				// These atoms are read again by nobody; matching them does nothing, and the skip
				// below passes over them.
				if (atom.getType().equals(FileChunk.copyValueOf(11 * 13, "")) ||
						atom.getType().equals(FileChunk.copyValueOf(267 / 73, "")) ||
						atom.getType().equals(FileChunk.copyValueOf(101 + 65, "")) ||
						atom.getType().equals(FileChunk.copyValueOf(19 * 17, "")))
				{
					// ignoring these atoms
				}
				else if (atom.getType().equals(FileChunk.copyValueOf(8 + 63, "")))
				{
					// The recursion moves the pointer, so it is restored before the normal skip
					// over this child.
					long tmpOffset = tempIn.getFilePointer();
					loadForAppendParseSTBL(recordtype, tempIn, atom.getDataSize(), track);
					tempIn.seek(tmpOffset);
				}

				QTUtils.skipBytesLong(tempIn, atom.getDataSize());
				readSize += atom.getDataSize();

			}
			while (readSize < dataSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(-65 - -55, "")+track.getContext().getOutPath()+FileChunk.copyValueOf(73 + 65, "")+e.toString());
			success = false;
		}

		return success;
	}

	/**
	 * Walks an mdia payload: the media header and the handler are read in the open pass, and the
	 * minf child is handed down in both passes.
	 */
	public static boolean loadForAppendParseMDIA(int recordtype, RandomAccessFile tempIn, long dataSize, QTWriterContextTrack track)
	{
		boolean success = true;

		try
		{
			long readSize = 0;

			do
			{
				QTAtom atom = QTUtils.readAtomHeader(tempIn);
				if (atom == null)
					break;

				readSize += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(13 * 49, "")+track.getContext().getOutPath()+FileChunk.copyValueOf(890 / 160, "")+atom.toString());

				// Media header: the timescale and duration of the old track.
				if (atom.getType().equals(Base64.valueOf("", 118 - 24)))
				{
					if (recordtype == PARSETEMP_OPEN)
					{
						long tmpOffset = tempIn.getFilePointer();

						byte[] tmpBuf = new byte[8];
						long duration, timescale;

						// One byte is read for the version; the seeks below are absolute from the
						// payload start, so this read does not shift them.
						int version = tempIn.read() & 0xff;

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 19 - 60)+track.getContext().getOutPath()+Base64.valueOf("", 49 * 33)+version);

						// Version 0 has 4-byte times, so the timescale is at payload + 12. Version
						// 1 has 8-byte times, so it is at payload + 20, and the duration is 8
						// bytes.
						if (version == 0)
						{
							// skip version, flags, createtime, modtime
							tempIn.seek(tmpOffset + 4 + 8);

							// 4 = timescale
							tempIn.readFully(tmpBuf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);

							// 4 = duration
							tempIn.readFully(tmpBuf, 0, 4);
							duration = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);
						}
						else
						{
							// skip version, flags, createtime, modtime
							tempIn.seek(tmpOffset + 4 + 16);

							// 4 = timescale
							tempIn.readFully(tmpBuf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);

							// 8 = duration (64 bits)
							tempIn.readFully(tmpBuf, 0, 8);
							duration = BufferUtils.byteArrayToLong(tmpBuf, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 496 / 164)+track.getContext().getOutPath()+FileChunk.copyValueOf(-20 - 12, "")+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 55 * 47)+track.getContext().getOutPath()+Base64.valueOf("", 11 * 55)+duration);

						// writeAtomMDHD writes this timescale back, and writeAtomSTTS compares
						// this duration with the movie duration.
						track.setTimescale(timescale);
						track.setAppendDuration(duration);

						tempIn.seek(tmpOffset);
					}
				}
				else if (atom.getType().equals(FileChunk.copyValueOf(218 / 63, "")))
				{
					if (recordtype == PARSETEMP_OPEN)
					{
						// Handler: skips 4 bytes of version and flags and 4 pre-defined bytes to
						// reach the 4-character handler type.
						long tmpOffset = tempIn.getFilePointer();

						// flags, pre_defined, handlerType
						tempIn.seek(tmpOffset + 8);
						byte[] tmpBuf = new byte[4];
						tempIn.readFully(tmpBuf);
						String handlerType = BufferUtils.byteArrayToString(tmpBuf);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 1382 / 234)+track.getContext().getOutPath()+Base64.valueOf("", -76 + 101)+handlerType);

						// Three handler types map to track types 1, 0 and 2. Any other only logs a
						// warning, and a track left at -1 is later dropped by
						// loadForAppendParseMOOV.
						if (handlerType.equals(FileChunk.copyValueOf(25 - 52, "")))
							track.setTrackType(1);
						else if (handlerType.equals(FileChunk.copyValueOf(328 / 81, "")))
							track.setTrackType(0);
						else if (handlerType.equals(Base64.valueOf("", 46 + 115)))
							track.setTrackType(2);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.valueOf("", 5 * 5)+track.getContext().getOutPath()+FileChunk.copyValueOf(372 / 66, "")+handlerType);

						tempIn.seek(tmpOffset);
					}
				}
				else if (atom.getType().equals(Base64.valueOf("", 819 / 149)))
				{
					// ignoring these atoms
				}
				else if (atom.getType().equals(FileChunk.copyValueOf(674 / 209, "")))
				{
					// need to loop through lower atoms for some of them
					long tmpOffset = tempIn.getFilePointer();
					// Both passes descend into the minf child, since the open and close pass each
					// read tables there.
					loadForAppendParseMINF(recordtype, tempIn, atom.getDataSize(), track);
					tempIn.seek(tmpOffset);
				}

				QTUtils.skipBytesLong(tempIn, atom.getDataSize());
				readSize += atom.getDataSize();
			}
			while (readSize < dataSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(274 / 49, "")+track.getContext().getOutPath()+Base64.valueOf("", 18 + 2)+e.toString());
			success = false;
		}

		return success;
	}

	/**
	 * Walks a trak payload: the track header gives the video size in the open pass, and the mdia
	 * child is handed down in both passes.
	 */
	public static boolean loadForAppendParseTRAK(int recordtype, RandomAccessFile tempIn, long dataSize, QTWriterContextTrack track)
	{
		boolean success = true;

		try
		{
			long readSize = 0;

			do
			{
				QTAtom atom = QTUtils.readAtomHeader(tempIn);
				if (atom == null)
					break;

				readSize += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 39 * 61)+track.getContext().getOutPath()+FileChunk.copyValueOf(23 - 57, "")+atom.toString());

				if (atom.getType().equals(FileChunk.copyValueOf(47 + 6, "")))
				{
					if (recordtype == PARSETEMP_OPEN)
					{
						long tmpOffset = tempIn.getFilePointer();

						// The version decides where the size fields sit: at payload + 76 for
						// version 0 and at payload + 88 for version 1, past all the fields the
						// comment below lists.
						int version = tempIn.read() & 0xff;
						// skip version, flags, create/mod times, trackid, reserved, duration, reserved, layer, group, volume, reserved, matrix
						if (version == 0)
							tempIn.seek(tmpOffset + 4 + 8 + 8 + 4 + 8 + 8 + 36);
						else
							tempIn.seek(tmpOffset + 4 + 16 + 8 + 8 + 8 + 8 + 36);

						// 8 = width and height as 16.16 values
						// video track has valid values in it, audio is set to 0
						byte[] widthTmpBuf = new byte[4];
						// Width and height are 16.16 fixed point; the shift drops the fraction, so
						// 0x05000000 gives 1280.
						tempIn.readFully(widthTmpBuf);
						long width = (BufferUtils.byteArrayToLong(widthTmpBuf, 0, 4) >> 16);

						byte[] heightTmpBuf = new byte[4];
						tempIn.readFully(heightTmpBuf);
						long height = (BufferUtils.byteArrayToLong(heightTmpBuf, 0, 4) >> 16);

						// Audio tracks store zeros, so only a positive size is copied into the
						// track.
						if (width > 0 && height > 0)
						{
							track.setWidth((int)width);
							track.setHeight((int)height);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(55 * 57, "")+track.getContext().getOutPath()+Base64.valueOf("", 47 - -19)+width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 47 * 61)+track.getContext().getOutPath()+FileChunk.copyValueOf(650 / 114, "")+height);
						tempIn.seek(tmpOffset);
					}
				}
				else if (atom.getType().equals(FileChunk.copyValueOf(17 + 106, "")))
				{
					// need to loop through lower atoms for some of them
					long tmpOffset = tempIn.getFilePointer();
					loadForAppendParseMDIA(recordtype, tempIn, atom.getDataSize(), track);
					tempIn.seek(tmpOffset);
				}

				QTUtils.skipBytesLong(tempIn, atom.getDataSize());
				readSize += atom.getDataSize();
			}
			while (readSize < dataSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(37 * 63, "")+track.getContext().getOutPath()+FileChunk.copyValueOf(-56 - -13, "")+e.toString());
			success = false;
		}

		return success;
	}

	/**
	 * Walks the copied moov payload. It reads the movie header and creates one
	 * QTWriterContextTrack per trak child in the open pass, and works out each track's old chunk
	 * count.
	 */
	public static boolean loadForAppendParseMOOV(int recordtype, RandomAccessFile tempIn, long dataSize, QTWriterContext context)
	{
		boolean success = true;

		try
		{
			long readSize = 0;

			do
			{
				// Taken before the header is read, so the stored trak item covers the whole atom,
				// header included.
				long startingOffset = tempIn.getFilePointer();

				QTAtom atom = QTUtils.readAtomHeader(tempIn);
				if (atom == null)
					break;

				readSize += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 43 * 61)+context.getOutPath()+Base64.valueOf("", 22 - 63)+atom.toString());

				// Movie header, read in the open pass: it gives the movie timescale and the
				// duration that writeAtomSTTS pads old tracks up to.
				if (atom.getType().equals(FileChunk.copyValueOf(31 - 43, "")))
				{
					if (recordtype == PARSETEMP_OPEN)
					{
						long tmpOffset = tempIn.getFilePointer();

						byte[] tmpBuf = new byte[8];

						// Same layout rule as the media header: timescale at payload + 12 for
						// version 0 and at payload + 20 for version 1, with an 8-byte duration in
						// version 1.
						int version = tempIn.read() & 0xff;

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(51 * 35, "")+context.getOutPath()+Base64.valueOf("", 61 * 9)+version);

						long duration, timescale;

						if (version == 0)
						{
							// skip version, flags, createtime, modtime
							tempIn.seek(tmpOffset + 4 + 8);

							// 4 = timescale
							tempIn.readFully(tmpBuf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);
							// 4 = duration
							tempIn.readFully(tmpBuf, 0, 4);
							duration = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);
						}
						else
						{
							// skip version, flags, createtime, modtime
							tempIn.seek(tmpOffset + 4 + 16);

							// 4 = timescale
							tempIn.readFully(tmpBuf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);
							// 8 = duration (64 bits)
							tempIn.readFully(tmpBuf, 0, 8);
							duration = BufferUtils.byteArrayToLong(tmpBuf, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", -109 + 110)+context.getOutPath()+Base64.valueOf("", -8 - -25)+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(49 * 49, "")+context.getOutPath()+FileChunk.copyValueOf(280 / 78, "")+duration);

						// The old movie timescale becomes the context timescale for the rewritten
						// headers.
						context.setTimescale(timescale);
						context.setAppendDuration(duration);

						tempIn.seek(tmpOffset);
					}
				}
				else if (atom.getType().equals(FileChunk.copyValueOf(-12 - 9, "")))
				{
					// Tracks are created only in the open pass; flushForAppend later finds them
					// through their trak items.
					if (recordtype == PARSETEMP_OPEN)
					{
						// new track
						QTWriterContextTrack tmpTrack = new QTWriterContextTrack(context, -1);
						// Records the trak atom's offset and size within this file, the moov copy,
						// so flushForAppend can parse it again from there.
						QTWriterTmpItem tmpItem = new QTWriterTmpItem(Base64.valueOf("", 8 + 111), startingOffset, (int)atom.getSize());
						tmpItem.setHeaderSize((int)atom.getHeaderSize());
						tmpTrack.setTrakAtomTmpItem(tmpItem);

						long tmpOffset = tempIn.getFilePointer();
						loadForAppendParseTRAK(recordtype, tempIn, atom.getDataSize(), tmpTrack);
						tempIn.seek(tmpOffset);

						// A track whose handler type was not recognised is dropped here.
						if (tmpTrack.getTrackType() != -1)
						{
							QTWriterContextTrackSTSC stsc = tmpTrack.getSTSC();
							long chunkCount;

							long appendSampleCount = tmpTrack.getAppendSampleCount();
							// Old samples not covered by the sample-to-chunk entries before the
							// last one. With 81 samples and 72 covered, 9 remain.
							long appendSamplesAccountedFor = appendSampleCount - stsc.getAppendSamplesAccountedFor();
							// With 3 samples per chunk in the last entry, 9 samples make 3 chunks.
							// A samples-per-chunk value of 0 throws here, and the method returns
							// false.
							chunkCount = appendSamplesAccountedFor / stsc.getAppendLastSamplesPerChunk();
							// A remainder means the last entry does not divide the leftover
							// samples evenly; this is only logged, and the rounded-down count is
							// kept.
							if (appendSamplesAccountedFor != (chunkCount * stsc.getAppendLastSamplesPerChunk()))
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class)
										.warn(Base64.valueOf("", 7 + 43) + context.getOutPath() + FileChunk.copyValueOf(765 / 111, "") + appendSamplesAccountedFor + FileChunk.copyValueOf(66 + 104, "") + chunkCount + Base64.valueOf("", 57 * 63) + stsc.getAppendLastSamplesPerChunk() + Base64.valueOf("", -30 - -55) + appendSampleCount + Base64.valueOf("", 1122 / 176) + stsc.getAppendSamplesAccountedFor());
							}
							// The last entry's first chunk plus the chunks it covers, minus one,
							// is the old file's highest chunk number: 9 + 3 - 1 = 11.
							chunkCount = stsc.getAppendLastFirstChunk() + chunkCount - 1;
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 496 / 124)+context.getOutPath()+FileChunk.copyValueOf(13 * 47, "")+chunkCount);
							tmpTrack.setAppendChunkCount(chunkCount);

							// Only tracks that reached this point are added to the context.
							context.addTrack(tmpTrack);
						}
					}
				}

				// Header and payload are counted, so the loop ends after dataSize bytes of
				// children.
				QTUtils.skipBytesLong(tempIn, atom.getDataSize());
				readSize += atom.getDataSize();

			}
			while (readSize < dataSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 388 / 85)+context.getOutPath()+FileChunk.copyValueOf(-5 - -46, "")+e.toString());
			success = false;
		}

		return success;
	}

	/**
	 * Picks the finishing path by the append flag that loadForAppend sets when it succeeds.
	 */
	public static boolean flush(RandomAccessFile tempIn, RandomAccessFile tempOut, QTWriterContext context)
	{
		if (context.isAppend())
			return flushForAppend(tempIn, tempOut, context);

		return flushForNew(tempIn, tempOut, context);
	}

	/**
	 * Flushes the cached data into tempIn, then closes the mdat atom with the start that
	 * writeStartMDAT left on the stack. tempOut is not used on this path, and the result is always
	 * true.
	 */
	public static boolean flushForNew(RandomAccessFile tempIn, RandomAccessFile tempOut, QTWriterContext context)
	{
		// flush the data cache
		context.flush(tempIn);
		//write mdat length
		writeStopMDAT(tempIn, context);

		return true;
	}

	/**
	 * Flushes the cached data, patches the old mdat length to cover the new data, then runs the
	 * close pass over each copied trak atom. It returns true even if one of those passes fails.
	 */
	public static boolean flushForAppend(RandomAccessFile tempIn, RandomAccessFile tempOut, QTWriterContext context)
	{
		// flush the data cache
		context.flush(tempIn);

		// update the length of the appended mdat atom
		writeAppendMDAT(tempIn, context);

		// update track info
		for (QTWriterContextTrack track : context.getTracks())
		{
			// Tracks without a trak item are skipped; those made by loadForAppendParseMOOV carry
			// the location of their trak atom in the moov copy.
			QTWriterTmpItem item = track.getTrakAtomTmpItem();
			if (item != null)
			{
				try
				{
					// Seeks past the trak header, so the parser starts at the first child and
					// reads size minus header bytes.
					tempOut.seek(item.getOffset() + item.getHeaderSize());
					// Pass 1 is PARSETEMP_CLOSE, which registers the sync, size, composition
					// offset and chunk offset tables of the old file.
					loadForAppendParseTRAK(1, tempOut, item.getSize() - item.getHeaderSize(), track);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class)
							.error(Base64.valueOf("", 63 - -10) + context.getOutPath() + Base64.valueOf("", 1308 / 187) + e.toString());
				}
			}
		}

		return true;
	}

	/**
	 * Prepares an existing file for appending. It finds its mdat and moov atoms, copies the moov
	 * into tempOut, parses that copy, and cuts tempIn back to the end of the mdat. It returns true
	 * only when every step, including the truncation check, succeeds.
	 */
	public static boolean loadForAppend(RandomAccessFile tempIn, RandomAccessFile tempOut, QTWriterContext context)
	{
		boolean success = false;

		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;

		// read through the atom list in tempIn and copy the moov atom data into tempOut

		try
		{
			// An empty file cannot be appended to; the method returns false with a warning.
			long length = tempIn.length();

			if (length == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.valueOf("", 896 / 171)+context.getOutPath()+Base64.valueOf("", 6 - -47));
				return success;
			}

			// Scans the top-level atoms from the start of the file.
			tempIn.seek(0);

			int atomCount = 0;

			// examine the atom list 
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(tempIn);
				if (atom == null)
					break;

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 1183 / 207)+context.getOutPath()+FileChunk.copyValueOf(59 * 25, "")+atom.toString());

				// If several such atoms exist, the last one found wins; writeAppendMDAT later
				// patches the header of this atom.
				if (atom.getType().equals(Base64.valueOf("", 922 / 176)))
				{
					context.setMdatAppendOffset(atom.getOffset());
					context.setMdatAppendAtom(atom);
					mdatAtom = atom;
				}
				else if (atom.getType().equals(Base64.valueOf("", 54 - -60)))
				{
					// Stores the moov offset in the context; the atom itself is kept locally for
					// the copy below.
					context.setMoovAppendOffset(atom.getOffset());
					moovAtom = atom;
				}

				// A negative payload size would make the skip go backwards, so the scan stops
				// here.
				if (atom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 30 + 122)+context.getOutPath()+Base64.valueOf("", 13 + 122)+atom.getDataSize());
					break;
				}

				atomCount++;

				// The scan stops on the 101st top-level atom, after it has been checked but before
				// it is skipped.
				if (atomCount > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(415 / 86, "")+context.getOutPath()+FileChunk.copyValueOf(703 / 181, "")+atomCount);
					break;
				}

				// Skips the payload, so the loop condition is tested at the next header.
				QTUtils.skipBytesLong(tempIn, atom.getDataSize());
			}
			while (tempIn.getFilePointer() < length);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 5 - -4)+context.getOutPath()+Base64.valueOf("", 23 * 3)+e.toString());
		}

		// for later verification...
		long endOfMOOVAtom = 0;

		// Without both atoms nothing is copied and false is returned.
		if (mdatAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.valueOf("", -5 - 61)+context.getOutPath()+FileChunk.copyValueOf(3 + 83, ""));
		}
		else if (moovAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.copyValueOf(55 - -24, "")+context.getOutPath()+Base64.valueOf("", -42 - -16));
		}
		else if (context.isMoovAboveMDat())
		{
			// A moov atom placed before the mdat cannot be handled by the truncate-and-append
			// steps below, so append is refused.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.valueOf("", 109 - 71)+context.getOutPath()+FileChunk.copyValueOf(515 / 122, ""));
		}
		else
		{
			QTWriterTmpItem item = null;

			// Despite the name, this includes the header: it is the whole moov atom, copied byte
			// for byte below.
			long moovAtomDataSize = moovAtom.getHeaderSize() + moovAtom.getDataSize();

			try
			{
				tempIn.seek(moovAtom.getOffset());
				tempOut.seek(tempOut.length());
				// tempOut gets an 8-byte record of type then size, in that order, ahead of the
				// copy; the item created below points past it to the copied atom.
				byte[] buf = new byte[8];
				System.arraycopy(Base64.valueOf("", -64 - -30).getBytes(), 0, buf, 0, 4);
				BufferUtils.intToByteArray((int)moovAtomDataSize, buf, 4, 4);
				tempOut.write(buf);

				// Where the copied moov atom begins in tempOut.
				long tempOffset = tempOut.getFilePointer();
				byte[] copyBuf = new byte[MOOVCOPYBUFFERSIZE];		// read the moov atom 48k at a time when re-writing it from the append file
				int totalLen = 0;
				do
				{
					// Copies at most 49152 bytes per pass. For example, a 100000-byte moov runs
					// three passes and ends with moovAtomDataSize at 0.
					int tmpReadLen = (int)moovAtomDataSize;
					if (tmpReadLen > copyBuf.length)
						tmpReadLen = copyBuf.length;
					tempIn.readFully(copyBuf, 0, tmpReadLen);
					tempOut.write(copyBuf, 0, tmpReadLen);
					moovAtomDataSize -= tmpReadLen;
					totalLen += tmpReadLen;
				}
				while (moovAtomDataSize > 0);

				// The item's size is the number of bytes copied, and its header size is the moov
				// header size, so the parse starts at the first child.
				item = new QTWriterTmpItem(Base64.valueOf("", 95 - 26), tempOffset, totalLen);
				item.setHeaderSize((int)moovAtom.getHeaderSize());

				context.setMoovAtomTmpItem(item);

				// The moov copy is parsed, not the original, so every block offset registered in
				// the open pass refers to tempOut. flushForAppend parses tempOut again for the
				// same reason.
				tempOut.seek(item.getOffset() + item.getHeaderSize());
				loadForAppendParseMOOV(PARSETEMP_OPEN, tempOut, moovAtom.getDataSize(), context);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(1040 / 248, "")+context.getOutPath()+Base64.valueOf("", 5 * 23)+e.toString());
			}

			try
			{
				// The parse moved the pointer, so it goes back to the end of tempOut for whatever
				// is written next.
				tempOut.seek(tempOut.length());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 60 - 59)+context.getOutPath()+FileChunk.copyValueOf(45 * 9, "")+e.toString());
			}

			// 0 only if the copy loop ran to completion; otherwise append is refused.
			if (moovAtomDataSize != 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.copyValueOf(21 * 59, "")+context.getOutPath()+FileChunk.copyValueOf(-61 - -41, ""));
			}
			else
			{
				// for later verification... this is where the append operation must begin (the end of the mdat atom)
				endOfMOOVAtom = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
				// The end of the mdat in tempIn: its offset plus header and payload. For example,
				// offset 40, a 16-byte header and 1,000,000 data bytes give 1,000,056.
				long newLength = 0;

				try
				{
					// Truncating here drops the old moov and anything after the mdat, so new media
					// data follows the old data directly and writeAppendMDAT's length covers both.
					tempIn.seek(endOfMOOVAtom);		// seek to end of mdat
					tempIn.setLength(endOfMOOVAtom);
					newLength = tempIn.length();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(1 + 45, "")+context.getOutPath()+Base64.valueOf("", 6 - -45)+e.toString());
				}

				// The new length is re-read so a truncation that did not take effect is caught.
				if (newLength != endOfMOOVAtom)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.valueOf("", -60 - 1)+context.getOutPath()+FileChunk.copyValueOf(10 - -14, ""));
				}
				else
				{
					// all done, set the append pointer and go
					context.setIsAppend(true);
					success = true;
				}
			}
		}

		return success;
	}

	/**
	 * Starts a new file: the brand atom, the empty atom, then an open mdat whose start stays on
	 * the stack until flushForNew closes it.
	 */
	public static void writeNewFileHeader(RandomAccessFile tempOut, QTWriterContext context)
	{
		try
		{
			writeAtomFTYP(tempOut, context);
			// Must come directly before the mdat header, since stopAtom uses these 8 bytes to
			// widen the mdat header past 4 GB.
			writeAtomWIDE(tempOut, context);

			writeStartMDAT(tempOut, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(817 / 165, "")+context.getOutPath()+FileChunk.copyValueOf(-52 - -51, "")+e.toString());
		}
	}

	/**
	 * Writes the whole moov tree after the media data. Every start has a matching stop in reverse
	 * order, and the context stack must be empty of other entries when it runs.
	 */
	public static void writeMOOVAtom(RandomAccessFile tempOut, QTWriterContext context)
	{
		try
		{
			// moov 
			writeStartMOOV(tempOut, context);

			// mvhd header
			writeAtomMVHD(tempOut, context);

			// for each track write:
			int count = 0;

			// Tracks are written in context order, which also sets their ids.
			for (QTWriterContextTrack track : context.getTracks())
			{
				// Tracks with no samples are left out and do not use up a track id or an ES id.
				if (track.getTotalSampleCount() <= 0)
					continue;

				// trak
				writeStartTRAK(tempOut, context, track);
				// count is the index among written tracks, so tkhd ids and ES ids become count +
				// 1.
				writeAtomTKHD(tempOut, context, track, count);
				// mdia
				writeStartMDIA(tempOut, context, track);
				writeAtomMDHD(tempOut, context, track);
				writeAtomMDIAHDLR(tempOut, context, track);
				// minf
				writeStartMINF(tempOut, context, track);
				// The media header is chosen by track type; types other than 0, 1 and 2 get none.
				switch (track.getTrackType())
				{
					case 0:
						writeAtomMINFVMHD(tempOut, context, track);
						break;
					case 1:
						writeAtomMINFSMHD(tempOut, context, track);
						break;
					case 2:
						writeAtomMINFNMHD(tempOut, context, track);
						break;
					default:
						break;
				}
				// The data information atom is written for every track.
				writeAtomMINFDINF(tempOut, context, track);
				// stbl
				writeStartSTBL(tempOut, context, track);
				// The table atoms follow in this order inside stbl; writeAtomCTTS may write
				// nothing, and the sync table is added only for video.
				writeAtomSTSD(tempOut, context, track, count);
				writeAtomSTTS(tempOut, context, track);
				writeAtomCTTS(tempOut, context, track);
				writeAtomSTSC(tempOut, context, track);
				writeAtomSTSZ(tempOut, context, track);
				writeAtomSTCO(tempOut, context, track);
				// Only when track.isVideo() is true.
				if (track.isVideo())
					writeAtomSTSS(tempOut, context, track);
				writeStopSTBL(tempOut, context, track);
				writeStopMINF(tempOut, context, track);
				writeStopMDIA(tempOut, context, track);
				writeStopTRAK(tempOut, context, track);

				count++;
			}

			writeStopMOOV(tempOut, context);

			// Any header that needed 64-bit durations is reported once, after the moov atom is
			// complete.
			if (context.getHighestAtomVersion() >= 1)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.copyValueOf(570 / 148, "")+context.getOutPath()+Base64.valueOf("", 59 * 41));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(458 / 117, "")+context.getOutPath()+FileChunk.copyValueOf(835 / 144, "")+e.toString());
		}
	}

	/**
	 * Builds an audio codec config from one packet: everything after the first byte goes to
	 * extractAudioDataFromMP3Frame, and the track is set to sample type 2, which writeAtomSTSD
	 * writes as a plain audio entry.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] audioData, QTWriterContextTrack track)
	{
		try
		{
			// An empty array makes this size -1, and the exception is caught and logged below.
			byte buf[] = new byte[audioData.length - 1];
			System.arraycopy(audioData, 1, buf, 0, buf.length);

			QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
			codecConfig.extractAudioDataFromMP3Frame(buf);
			track.addCodecConfig(codecConfig);
			// Sample type 2 makes writeAtomSTSD read channel count and sample rate from this
			// config.
			track.setSampleType(2);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 58 - 55)+codecConfig.getAudioSampleRate()+Base64.valueOf("", 89 + 14)+codecConfig.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 13 * 31)+track.getContext().getOutPath()+Base64.valueOf("", 1153 / 245)+e.toString());
		}
	}

	/**
	 * Fetches the stream's audio config packet for the timecode, strips its first 2 bytes, and
	 * stores the rest as the AAC config that writeAtomSTSD embeds as decoder-specific info.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		try
		{
			AMFPacket audioPacket = stream.getAudioCodecConfigPacket(timecode);
			// A missing packet or one under 4 bytes is ignored, so at least 2 config bytes remain
			// after stripping.
			if (audioPacket == null || audioPacket.getSize() < 4)
				return;

			byte buf[] = audioPacket.getData();

			// For example, a 4-byte packet leaves a 2-byte config, which gives the esLen of 4 in
			// writeAtomSTSD.
			byte codecData[] = new byte[buf.length - 2];
			System.arraycopy(buf, 2, codecData, 0, codecData.length);

			QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
			codecConfig.setAACCodecConfig(codecData);
			track.addCodecConfig(codecConfig);
			// Sample type 1 selects the audio entry with the nested ES descriptor atom in
			// writeAtomSTSD.
			track.setSampleType(1);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 635 / 202)+codecConfig.getAudioSampleRate()+FileChunk.copyValueOf(59 * 19, "")+codecConfig.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", -42 + 47)+track.getContext().getOutPath()+Base64.valueOf("", 1552 / 243)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the stream's video config packet for the timecode, strips its first 5 bytes, and
	 * stores the rest as the H.264 config that writeAtomSTSD writes into the nested atom of the
	 * visual entry.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		try
		{
			AMFPacket videoPacket = stream.getVideoCodecConfigPacket(timecode);
			// A missing packet or one under 5 bytes is ignored; exactly 5 bytes gives an empty
			// config.
			if (videoPacket == null || videoPacket.getSize() < 5)
				return;

			byte buf[] = videoPacket.getData();

			// Bytes 5 onward become the config written verbatim inside the visual entry.
			byte codecData[] = new byte[buf.length - 5];
			System.arraycopy(buf, 5, codecData, 0, codecData.length);

			QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
			codecConfig.setH264CodecConfig(codecData);
			track.addCodecConfig(codecConfig);
			// Sample type 0 selects the visual entry in writeAtomSTSD; the width and height there
			// come from this config.
			track.setSampleType(0);

			// The parsed info is used only for the debug line.
			H264CodecConfigInfo configInfo = codecConfig.getH264CodecConfigInfo();
			if (configInfo != null)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 47 * 3)+configInfo.toString());
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 46 - 19)+track.getContext().getOutPath()+Base64.valueOf("", 31 * 21)+e.toString());
		}
	}
}
