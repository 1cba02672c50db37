/*
 * Base class for manifest entries: it holds the type, index and start/stop time span, and defines
 * the key names used in text manifest fields. Subclasses write their own binary layout through
 * serialize(DataOutputStream). The no-argument serialize wraps that call in an in-memory stream
 * and returns the bytes. Text entries begin with getCommonInitialTextRepString, and subclasses
 * append their own fields to it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_PACKETTIME90 = "packetTime90";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";

	/**
	 * getDuration subtracts start from stop, so a stop below start gives a negative duration.
	 */
	protected long start, stop;
	protected int index, type;
	
	public DvrManifestEntry(int type, int index, long start, long stop)
	{
		this.type = type;
		this.index = index;
		this.start = start;
		this.stop = stop;
	}
	
	public long getStartTimecode()
	{
		return start;
	}
	
	public long getStopTimecode()
	{
		return stop;
	}
	
	public long getDuration()
	{
		return stop - start;
	}
	
	public int getType()
	{
		return type;
	}

	public int getIndex()
	{
		return index;
	}
	
	/**
	 * The implementations here begin with a version byte and the int type, which
	 * DvrManifestEntryFactory reads first to choose the entry kind.
	 */
	public abstract void serialize(DataOutputStream baos);

	/**
	 * Returns whatever the subclass wrote; the subclasses here catch and log their own errors, so
	 * a failure gives a shorter array rather than an exception.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	public abstract String getManifestRepresentation();
	
	protected String getCommonInitialTextRepString()
	{
		String commonFormat = FileChunk.copyValueOf(21 + 83,"");
		String indexLabel = FileChunk.copyValueOf(-36 - -55,"");
		String typeLabel = FileChunk.copyValueOf(52 - -58,":6 4");
		String startLabel = FileChunk.copyValueOf(656/157,"");
		// The prefix holds index, type and start, in that order, which subclasses then extend.
		String commonText = String.format(commonFormat, indexLabel, index, typeLabel, type, startLabel, start);

		return commonText;
	}
	
	protected String encodeBytes(byte[] srcBytes)
	{
		// Null or zero-length input gives an empty string without calling Base64.
		return srcBytes != null && srcBytes.length != 0 ? Base64.encodeBytes(srcBytes) : "";
	}
}
