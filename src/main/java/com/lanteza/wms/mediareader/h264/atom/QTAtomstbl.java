/*
 * Collects the parsed state of one track's sample table: sample-entry data types, video and audio
 * format values, AVCC and ESDS decoder records per sample description, the sample index buffers,
 * and an optional protection atom. Callers fill it through addDataType and the add and set
 * methods, then read it back. addDataType and setSinfAtom classify each type string and raise the
 * audio, video and data flags, which only ever go from false to true. Decoder records are looked
 * up by sample description index, falling back to the nearest earlier non-null entry.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	/**
	 * Kept in arrival order with duplicates included; toString shows only the first entry.
	 */
	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	
	int audioChannels = 0;
	
	double frameRate = 0;
	
	/**
	 * Indexed by sample description number; getAVCCData and getESDSData search these lists
	 * backwards, so null entries are tolerated.
	 */
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	
	QTAtomsinf sinfAtom = null;
	
	int aacAOT = 2; // default a AAC_LC

	/**
	 * Each flag is set only to true, by addDataType or setSinfAtom; nothing in this class resets
	 * it.
	 */
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	
	/**
	 * The setters store the buffer references they are given, and each stays null until its setter
	 * is called.
	 */
	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;
	
	long sampleSize = 0;
	
	public final static int DATATRACKTYPE_UNKNOWN = 0;
	public final static int DATATRACKTYPE_AMF = 1;
	public final static int DATATRACKTYPE_TEXT = 2;

	/**
	 * Stays DATATRACKTYPE_UNKNOWN unless a type that passes the data track test also passes the
	 * AMF or text test.
	 */
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	
	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;
	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;

	public QTAtomstbl(String atomType, long value1, long value2, long value3)
	{
		super(atomType,value1,value2,value3);
	}
	
	/**
	 * Copies only the atom header values (type, offset, size, header size); no track data is carried over.
	 */
	public QTAtomstbl(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	/**
	 * Lowercases the type and checks it for either of two fixed substrings; the other classifiers
	 * below work the same way with their own markers.
	 */
	private final boolean isAudioDataType(String dataType)
	{
		if(dataType.toLowerCase().indexOf(Base64.valueOf("nt6",(822 /  215))) >= 0 
				|| dataType.toLowerCase().indexOf(FileChunk.copyValueOf((45*11), "\" e3")) >= 0 
				)
		return true;
		
		return false;
	}

	private final boolean isVideoDataType(String dataType)
	{
		if(dataType.toLowerCase().indexOf(Base64.valueOf(" 4 u",(19* 59))) >= 0)
		return true;
		
		return false;
	}

	/**
	 * True if any of three fixed substrings occurs in the lowercased type.
	 */
	private final boolean isDataTrackType(String dataType)
	{
		if(dataType.toLowerCase().indexOf(Base64.valueOf("~-'r",(5- -58))) >= 0 || dataType.toLowerCase().indexOf(FileChunk.copyValueOf((651 / 162), "eh`4")) >= 0 || dataType.toLowerCase().indexOf(FileChunk.copyValueOf((61*57), "an$\177")) >= 0)
		return true;
		
		return false;
	}

	private final boolean isAmfDataType(String dataType)
	{
		if (dataType.toLowerCase().indexOf(Base64.valueOf("}px/",(-26 -  42))) >= 0 || dataType.toLowerCase().indexOf(FileChunk.copyValueOf((40+107), "rys%")) >= 0)
			return true;
		
		return false;
	}
	private final boolean isTextDataType(String dataType)
	{
		if (dataType.toLowerCase().indexOf(FileChunk.copyValueOf((-42 - -60), "fk'r")) >= 0)
			return true;
		
		return false;
	}

	/**
	 * Runs every classifier independently, so one type can raise more than one flag. AMF is tested
	 * before text, and a data type that matches neither leaves dataTrackType as it was.
	 */
	public void addDataType(String dataType)
	{
		// determine if we have a audio, video or data track
		if(isAudioDataType(dataType))
			validAudioFormat = true;

		if(isVideoDataType(dataType))
			validVideoFormat = true;
		
		if(isDataTrackType(dataType))
		{
			validDataFormat = true;
			if(isAmfDataType(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if(isTextDataType(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}
		
		// Appended even when no classifier matched or the same type was already present.
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}
	
	/**
	 * Exact, case-sensitive match, unlike the lowercased classifier tests.
	 */
	public boolean containsDataType(String dataType)
	{
		return dataTypes.contains(dataType);
	}
	
	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer arrayList)
	{
		syncSamples = arrayList;
	}

	public long getSampleSize()
	{
		return sampleSize;
	}


	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}


	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}


	public void setSampleSizes(IFastIntBuffer sampleNumbers)
	{
		sampleSizes = sampleNumbers;
	}


	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}


	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}


	@Override
	public String toString()
	{
		// Joins fixed labels with type, offset, size, frame width, frame height, framesPerSample
		// and the first data type, or a fixed placeholder when the list is empty.
		return Base64.valueOf("trF|fg+wyw\177u+",(1102/ 205)) + super.type + Base64.valueOf("7<rxysdv9",(9*  3)) + super.offset + Base64.valueOf("/$vo}m3",(545/  161)) + super.size + Base64.valueOf("nc\"7'*-\36#/8%t",(40+  26)) + frameWidth + Base64.valueOf("/$ctfelBnejf{*",(430/  137)) + frameHeight + Base64.valueOf("/$ctfely[i\177]n}a~v.",(536/  146)) + framesPerSample + FileChunk.copyValueOf((226 / 50), "(%urj}s{i7") + (dataTypes.size() > 0 ? dataTypes.get(0) : Base64.valueOf("isuq",(20+ 40))) + "}";
	}


	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}


	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}


	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}


	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}


	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}


	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}
	
	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}

	public void addAVCCData(AVCCData avccData)
	{
		avccDataList.add(avccData);
	}
	
	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}
	
	/**
	 * Walks from segNo down to 0 and returns the first non-null entry inside the list, so a
	 * description without its own record reuses the nearest earlier one. Example: with two entries
	 * and segNo 5, indices 5 to 2 are skipped and entry 1 is returned, or entry 0 if entry 1 is
	 * null. An empty list or a negative segNo yields null.
	 */
	public AVCCData getAVCCData(int segNo)
	{
		AVCCData avccData = null;
		for(int i=segNo;i>=0;i--)
		{
			// Indices past the end are skipped instead of throwing.
			if(i < avccDataList.size())
			{
				avccData = avccDataList.get(i);
				if(avccData != null)
					break;
			}
		}
		return avccData;
	}

	public void addESDSData(ESDSData esdsData)
	{
		esdsDataList.add(esdsData);
	}
	
	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}

	/**
	 * Same backward fallback as getAVCCData(int), applied to the ESDS list.
	 */
	public ESDSData getESDSData(int segNo)
	{
		ESDSData esdsData = null;
		for(int i=segNo;i>=0;i--)
		{
			if(i < esdsDataList.size())
			{
				esdsData = esdsDataList.get(i);
				if(esdsData != null)
					break;
			}
		}
		return esdsData;
	}
	
	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}

	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}

	public long getSampleDescriptionCount()
	{
		// The longer list decides the count; for example, one AVCC record and three ESDS records
		// give 3.
		return Math.max(avccDataList.size(),esdsDataList.size());
	}

	/**
	 * Null when no protection atom is set or when it reports no PlayReady info;
	 * isPlayReadyProtected depends on that null.
	 */
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo = null;
		
		if(sinfAtom != null)
		{
			playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
		}
		
		return playReadyTrackInfo;
	}

	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo() != null;
	}

	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	/**
	 * Besides storing the atom, reclassifies the track from the protected data type it reports,
	 * because that type replaces the sample entry type.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		if(sinfAtom != null)
		{
			PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
			if(playReadyTrackInfo != null)
			{
				String dataType = playReadyTrackInfo.getDataType();
				boolean isDataTypeValid = false;
				// Audio is tested first, and because of the else-if a type matching both marks
				// only audio, unlike addDataType.
				if(isAudioDataType(dataType))
				{
					validAudioFormat = true;
					isDataTypeValid = true;
				}
				else if(isVideoDataType(dataType))
				{
					validVideoFormat = true;
					isDataTypeValid = true;
				}
				
				// Only a recognised protected type replaces the whole list with a single entry;
				// validDataFormat and dataTrackType are left unchanged.
				if(isDataTypeValid)
				{
					dataTypes.clear();
					dataTypes.add(dataType);
				}
			}
		}
	}


	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}


	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}


	public int getVerticalResolution()
	{
		return verticalResolution;
	}


	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}


	public int getDisplayWidth()
	{
		return displayWidth;
	}


	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}


	public int getDisplayHeight()
	{
		return displayHeight;
	}


	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}


	public double getFrameRate()
	{
		return frameRate;
	}


	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	public int getDataTrackType()
	{
		return dataTrackType;
	}
}
