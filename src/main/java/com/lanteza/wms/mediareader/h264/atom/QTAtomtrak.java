/*
 * Represents one track atom of a QuickTime-style movie: it holds the track's media, user-data and
 * header child atoms plus its edit-list entries, and classifies the track as video or audio from
 * the media handler type. It also keeps PlayReady sample-encryption indexes keyed by starting
 * sample number and reads per-sample IVs and sub-sample layouts from the file through a cursor
 * made of currentSample, currentFilePos and currentIndex. That cursor lets calls for consecutive
 * sample numbers read one entry after another without a map lookup; any other request repositions
 * it, and errors or the end of an index clear it.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	/**
	 * Table of language strings indexed by the media language value when that value is at most
	 * 0x8a; getLanguageStr reads it only for indexes below the array length.
	 */
	static String[] languageCodes = { Base64.valueOf("", 36 - -10), Base64.valueOf("", 1375 / 221),
			Base64.valueOf("", 35 * 19), FileChunk.copyValueOf(45 - -22, ""),
			FileChunk.copyValueOf(40 - -42, ""), Base64.valueOf("", 93 + 63),
			FileChunk.copyValueOf(-51 - 12, ""), Base64.valueOf("", 952 / 138), Base64.valueOf("", 500 / 122),
			FileChunk.copyValueOf(61 * 49, ""), FileChunk.copyValueOf(43 + 105, ""),
			FileChunk.copyValueOf(7 * 49, ""), FileChunk.copyValueOf(393 / 91, ""),
			Base64.valueOf("", 1027 / 239), Base64.valueOf("", 43 * 9), Base64.valueOf("", 22 - -36),
			FileChunk.copyValueOf(707 / 140, ""), Base64.valueOf("", 214 / 61),
			FileChunk.copyValueOf(57 - -26, ""), FileChunk.copyValueOf(541 / 144, ""),
			Base64.valueOf("", 41 * 45), Base64.valueOf("", 110 - 61), Base64.valueOf("", 793 / 131),
			Base64.valueOf("", 77 - 55), Base64.valueOf("", -36 - 13), FileChunk.copyValueOf(25 * 61, ""),
			FileChunk.copyValueOf(1066 / 251, ""), Base64.valueOf("", -61 - 31),
			FileChunk.copyValueOf(45 * 9, ""), "", FileChunk.copyValueOf(45 * 53, ""), "",
			FileChunk.copyValueOf(5 * 55, ""), Base64.valueOf("", 71 + 5), "", Base64.valueOf("", 7 - -2),
			FileChunk.copyValueOf(51 * 55, ""), FileChunk.copyValueOf(568 / 90, ""),
			FileChunk.copyValueOf(23 + 107, ""), Base64.valueOf("", 45 * 51),
			FileChunk.copyValueOf(1212 / 251, ""), FileChunk.copyValueOf(865 / 224, ""),
			Base64.valueOf("", -6 - 14), Base64.valueOf("", -57 - -33), FileChunk.copyValueOf(56 - -19, ""),
			Base64.valueOf("", 48 + 89), FileChunk.copyValueOf(59 + 1, ""), Base64.valueOf("", 120 + 36),
			Base64.valueOf("", 60 - 61), FileChunk.copyValueOf(80 - 77, ""),
			FileChunk.copyValueOf(1103 / 178, ""), FileChunk.copyValueOf(61 - 44, ""),
			Base64.valueOf("", -32 + 85), Base64.valueOf("", 35 * 33), Base64.valueOf("", 6 - 18),
			Base64.valueOf("", 1 + 81), Base64.valueOf("", 374 / 91), Base64.valueOf("", 63 + 114), "",
			Base64.valueOf("", 698 / 110), Base64.valueOf("", 25 * 13), FileChunk.copyValueOf(49 - 9, ""),
			Base64.valueOf("", 731 / 121), Base64.valueOf("", 5 * 23), Base64.valueOf("", 34 + 53),
			FileChunk.copyValueOf(580 / 140, ""), FileChunk.copyValueOf(-25 - 20, ""),
			Base64.valueOf("", 60 - 4), FileChunk.copyValueOf(25 * 51, ""), FileChunk.copyValueOf(7 - 36, ""),
			FileChunk.copyValueOf(19 * 3, ""), FileChunk.copyValueOf(37 * 41, ""),
			Base64.valueOf("", 30 - 14), Base64.valueOf("", 48 - 45), Base64.valueOf("", 19 * 23),
			Base64.valueOf("", -54 - -5), "", FileChunk.copyValueOf(548 / 93, ""), Base64.valueOf("", 45 * 15),
			FileChunk.copyValueOf(848 / 169, ""), FileChunk.copyValueOf(14 + 108, ""),
			Base64.valueOf("", 61 * 25), FileChunk.copyValueOf(19 * 13, ""),
			FileChunk.copyValueOf(60 - 22, ""), FileChunk.copyValueOf(49 * 31, ""),
			FileChunk.copyValueOf(7 * 47, ""), FileChunk.copyValueOf(42 - -59, ""),
			Base64.valueOf("", 755 / 141), FileChunk.copyValueOf(43 * 15, ""), Base64.valueOf("", 31 * 53), "",
			FileChunk.copyValueOf(39 - -13, ""), "", Base64.valueOf("", -61 - 20),
			FileChunk.copyValueOf(112 + 112, ""), "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", FileChunk.copyValueOf(-66 - -33, ""),
			Base64.valueOf("rpc", 73 - 25), Base64.valueOf("", 55 * 45), FileChunk.copyValueOf(-43 - 28, ""),
			Base64.valueOf("", 224 / 58), FileChunk.copyValueOf(181 / 50, ""), Base64.valueOf("", 16 + 107),
			Base64.valueOf("", 31 * 31), FileChunk.copyValueOf(949 / 198, ""),
			FileChunk.copyValueOf(437 / 114, ""), Base64.valueOf("", 84 + 49) };
	
	/**
	 * Child atoms are set by the parser through the setters and stay null until then; getMinfType,
	 * getTrackId and getLanguageStr read them.
	 */
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	/**
	 * Maps the first sample number an index covers to that index; the sorted order lets
	 * getPlayReadySampleInfo find the index at or before a sample.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
	private int trackId = 0;
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	
	/**
	 * Read cursor for getPlayReadySampleInfo: the next sample number expected, the file offset of
	 * its encryption entry, and the index that entry lies in; -1, -1 and null mean no position, so
	 * the next call does a fresh lookup.
	 */
	private long currentSample = -1;
	private long currentFilePos = -1;
	private PlayReadySampleIndex currentIndex = null;
	
	public QTAtomtrak(String type, long size, long pos, long dataPos)
	{
		super(type, size, pos, dataPos);
	}
	
	public QTAtomtrak(QTAtom t)
	{
		super(t.type, t.offset, t.size, t.headerSize);
	}
	
	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}
	
	public void addEditListEntry(QTEditListEntry entry)
	{
		editListEntries.add(entry);
	}

	/**
	 * Delegates to the media atom; without one it returns a fixed fallback string, which isVideo
	 * and isAudio then test against the movie-level type lists.
	 */
	public String getMinfType()
	{
		if (mdiaAtom != null)
			return mdiaAtom.getMinfType();
		return FileChunk.copyValueOf(70 + 5, "");
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public boolean isVideo()
	{
		return java.util.Arrays.asList(QTAtommoov.MINFTYPES_VIDEO).contains(getMinfType());
	}

	public boolean isAudio()
	{
		return java.util.Arrays.asList(QTAtommoov.MINFTYPES_AUDIO).contains(getMinfType());
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	
	/**
	 * Reads the id from the track header atom and returns -1 when no header has been set.
	 */
	public long getTrackId()
	{
		if(tkhdAtom != null)
			return tkhdAtom.getTrackId();
			
		return -1;
	}
	
	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	/**
	 * A second index for the same sample number replaces the first.
	 */
	public void addPlayReadyIndex(long rtpNum, PlayReadySampleIndex playReadyIndex)
	{
		if(playReadyIndexes == null)
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		
		playReadyIndexes.put(new Long(rtpNum), playReadyIndex);
	}
	
	/**
	 * Clears the cursor so the next getPlayReadySampleInfo call looks up its index again.
	 */
	private final void reset()
	{
		this.currentSample = -1;
		this.currentFilePos = -1;
		this.currentIndex = null;
	}

	/**
	 * True only when at least one PlayReady index has been added.
	 */
	public boolean isPlayReadySampleInfo()
	{
		if (playReadyIndexes == null)
			return false;
		if (playReadyIndexes.size() <= 0)
			return false;

		return true;
	}

	/**
	 * Returns the IV and optional sub-sample clear and encrypted byte counts for sample rtpNum, or
	 * null when no indexes exist, the sample lies outside its index, or reading fails. Errors,
	 * including the range checks below, are caught and logged, so callers see null rather than an
	 * exception.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader randomAccessReader, long rtpNum)
	{
		if (playReadyIndexes == null)
			return null;
		if (playReadyIndexes.size() <= 0)
			return null;

		PlayReadySampleInfo playReadySampleInfo = null;
		
		try
		{
			// Scratch buffer reused for every 2- and 4-byte field read below.
			byte[] headerLenBuf = new byte[4];
			
			long firstKey = -1;
			PlayReadySampleIndex idx = null;
			
			// A request for the sample the cursor already points at skips the lookup and the walk,
			// and reads straight from currentFilePos.
			if(rtpNum != currentSample)
			{
				// Picks the index whose key equals rtpNum, else the one with the greatest key
				// below rtpNum, else the first index; e.g. keys 0 and 100 with rtpNum 130 choose
				// 100 and start the walk there. If rtpNum precedes every key, the walk below never
				// meets it and the warning branch follows.
				SortedMap<Long, PlayReadySampleIndex> firstHalf = playReadyIndexes.tailMap(rtpNum);
				if (firstHalf.size() > 0 && firstHalf.firstKey() == rtpNum)
				{
					firstKey = firstHalf.firstKey();
					idx = firstHalf.get(firstHalf.firstKey());
				}
				else
				{
					SortedMap<Long, PlayReadySampleIndex> secondHalf = playReadyIndexes.headMap(rtpNum);
					if (secondHalf.size() > 0)
					{
						firstKey = secondHalf.lastKey();
						idx = secondHalf.get(secondHalf.lastKey());
					}
					else
					{
						firstKey = playReadyIndexes.firstKey();
						idx = playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}
	
				if (idx != null)
				{
					this.currentSample = firstKey;
					this.currentIndex = idx;
					this.currentFilePos = this.currentIndex.getFilePos();
					
					int flags = this.currentIndex.getFlags();
					long subSampleCnt = 0;
					int ivSize = this.currentIndex.getIvSize();
	
					// move to the beginning of the current sample
					randomAccessReader.seek(currentFilePos);
	
					long offset = 0;
					
					// Skips one encryption entry per step: ivSize bytes of IV, then, when flag 2
					// is set, a 2-byte count and 6 bytes per sub-sample. E.g. ivSize 8 with 3
					// sub-samples makes a 28-byte entry, so reaching rtpNum 102 from key 100 adds
					// 56 when both entries have that shape.
					while (currentSample != rtpNum)
					{
						offset += ivSize;
						randomAccessReader.seek(currentFilePos + offset);
	
						// flag 2: sub-sample encryption entries follow the IV
						if ((flags & 2) == 2)
						{
							randomAccessReader.read(headerLenBuf, 0, 2);
							subSampleCnt = BufferUtils.byteArrayToInt(headerLenBuf, 0, 2);
							offset += 2 + subSampleCnt * 6;
						}
						
						randomAccessReader.seek(currentFilePos + offset);
	
						// Stops once the position reaches the end of the index's byte range;
						// currentSample then stays different from rtpNum and the warning branch
						// below runs.
						if (randomAccessReader.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
							break;
						
						currentSample++;
					}
					// Leaves the cursor at the start of rtpNum's entry, or at the stopping
					// position when the walk broke off.
					this.currentFilePos += offset;
				}
			}
			
			if (rtpNum == currentSample)
			{
				// Bounds checks against the index's byte range: a negative IV size or an IV that
				// would pass indexEnd clears the cursor and throws, which the catch turns into a
				// logged null result.
				long indexEnd = this.currentIndex.getFilePos() + this.currentIndex.getSize();
				int sampleIvSize = this.currentIndex.getIvSize();
				if (sampleIvSize < 0 || currentFilePos + sampleIvSize > indexEnd)
				{
					this.reset();
					throw new IllegalStateException("IV size out of range: " + sampleIvSize);
				}

				playReadySampleInfo = new PlayReadySampleInfo();
				
				playReadySampleInfo.algorithmID = this.currentIndex.getAlgorithmID();
				playReadySampleInfo.isLocalKeyId = this.currentIndex.isLocalKeyId();
				
				playReadySampleInfo.ivSize = this.currentIndex.getIvSize();
	
				playReadySampleInfo.keyID = this.currentIndex.getKeyID();
				
				playReadySampleInfo.iv = new byte[playReadySampleInfo.ivSize];
				
				randomAccessReader.seek(currentFilePos);
				randomAccessReader.read(playReadySampleInfo.iv, 0, playReadySampleInfo.iv.length);
				
				// With flag 2 set, the count follows the IV directly, then one 2-byte clear count
				// and one 4-byte encrypted count per sub-sample; a count of zero leaves subSample
				// null.
				if((this.currentIndex.getFlags() & 2) == 2)
				{
					randomAccessReader.read(headerLenBuf, 0, 2);
					int subEncSampleCnt = BufferUtils.byteArrayToInt(headerLenBuf, 0, 2);
					
					// Rejects counts whose 6-byte entries would run past indexEnd; e.g. pointer
					// 990, indexEnd 1000 and count 2 need 12 bytes and fail.
					if (subEncSampleCnt < 0 || randomAccessReader.getFilePointer() + (long)subEncSampleCnt * 6 > indexEnd)
					{
						playReadySampleInfo = null;
						this.reset();
						throw new IllegalStateException("Sub-sample count out of range: " + subEncSampleCnt);
					}
					
					if(subEncSampleCnt > 0)
					{
						playReadySampleInfo.subSample = new PlayReadySubSampleInfo[subEncSampleCnt];
						for(int i=0;i<subEncSampleCnt;i++)
						{
							playReadySampleInfo.subSample[i] = new PlayReadySubSampleInfo();
							
							randomAccessReader.read(headerLenBuf, 0, 2);
							playReadySampleInfo.subSample[i].bytesClear = BufferUtils.byteArrayToInt(headerLenBuf, 0, 2);
							randomAccessReader.read(headerLenBuf, 0, 4);
							playReadySampleInfo.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(headerLenBuf, 0, 4);
						}
					}
				}
	
				// Advances the cursor past this entry so a following call for rtpNum + 1 reads
				// directly; once the index is used up the cursor is cleared and the next call
				// looks up the following index.
				if (randomAccessReader.getFilePointer() >= this.currentIndex.getFilePos() + this.currentIndex.getSize())
				{
					this.reset();
				}
				else
				{
					this.currentFilePos = randomAccessReader.getFilePointer();
					this.currentSample++;
				}
			}
			else
			{
				// Reached when the walk ended before rtpNum, including requests below the first
				// key; the cursor is cleared.
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.valueOf("", 900 / 147) + rtpNum + FileChunk.copyValueOf(484 / 112, ""));
				this.reset();
			}
	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.valueOf("", 52 - -23) + e.toString());
			e.printStackTrace();
		}
		
		return playReadySampleInfo;
	}

	public String getLanguageStr()
	{
		// Requires the media atom to be set, since its language field is read directly.
		int language = getMdiaAtom().getLanguage();
		String languageStr = "";
		// Values above 0x8a are unpacked from the low bits upward; e.g. 0x15C7 yields the 5-bit
		// groups 5, 14 and 7, giving "eng". Smaller values index languageCodes, and a value with
		// no table entry leaves the empty string.
		if (language > 0x8a)
		{
			// packed ISO-639-2/T code: three 5-bit letters offset by 0x60
			byte[] chars = {0,0,0};
			for (int i = chars.length - 1; i >= 0; i--)
			{
				chars[i] = (byte)((language & 0x1f) + 0x60);
				language >>= 5;
			}
			languageStr = new String(chars);
		} 
		else if (language < languageCodes.length)
		{
			languageStr = languageCodes[language];
		}
		
		return languageStr;
	}

}
