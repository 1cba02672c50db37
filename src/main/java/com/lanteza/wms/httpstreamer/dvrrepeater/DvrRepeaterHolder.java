/*
 * Holds one DVR repeater message and converts it to and from a framed byte form. Each message has
 * a type, timecode, sequence, versioned stream name and a payload that depends on the type.
 * serialize writes these fields with DataOutputStream, optionally transforms the body with the
 * repeater key, and prefixes a four-byte header: a two-byte body length, a byte 1 and a key flag
 * byte. deserialize reads that header, reverses the key transform and reads the fields back in the
 * same order. addEntriesToRepeaterHolders splits long entry lists across several holders.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> loggerClass = DvrRepeaterHolder.class;

	/**
	 * Type codes are written as one byte by serialize and switched on by deserialize;
	 * REPEATER_RESET has no payload branch in either.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_MSG = 100;
	public static final String PING_MSG = "";
	
	/**
	 * Only deserialize assigns timecode, so holders built by the constructors or
	 * createRepeaterMessage serialize a timecode of 0.
	 */
	private long timecode = 0l;
	private long sequence = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	/**
	 * Exactly one payload field is used per type: manifest for INITIAL_MANIFEST, manifestEntries
	 * for ADD_MANIFEST_ENTRIES and entryRanges for REMOVE_MANIFEST_ENTRIES.
	 */
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	
	public DvrRepeaterHolder()
	{
		versionedStreamName = "";
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		super();
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
	{
		super();
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		super();
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}
	
	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	/**
	 * Reads only the key flag byte from the header layout that serialize writes (two length bytes,
	 * a byte 1, then the flag). Input shorter than four bytes, or an index error, yields false.
	 */
	public static boolean sniffForEncryption(byte[] b, int off, int len)
	{
		boolean isEncrypted = false;
		
		try
		{
			if (len >= 4)
			{
				// the lowest bit of the fourth header byte marks an encrypted payload
				isEncrypted = (((int)b[off+3] & 0x00000001) == 0x00000001);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 45 * 27) + e.toString());
			e.printStackTrace();
			
			isEncrypted = false;
		}

		return isEncrypted;
	}
	
	/**
	 * Returns a holder with default fields when len is under 4 or the declared body size is too
	 * large, but returns null when reading fails partway. The key must match the one used by
	 * serialize, or the decoded fields will not parse.
	 */
	public static DvrRepeaterHolder deserialize(byte[] b, int off, int len, String repeaterKey)
	{
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder();

		try
		{
			if (len >= 4)
			{
				int offset = 0;
				int encryptionKeySize = BufferUtils.byteArrayToInt(b, off + offset, 2);
				offset += 2;

				// The two-byte size is compared with the bytes left after the size field, before
				// any array is allocated for the body.
				if (encryptionKeySize > len - offset)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(59 * 41, "") + encryptionKeySize + "" + len);
				}
				else
				{
					int encryptionKeyID = BufferUtils.byteArrayToInt(b, off + offset, 1);
					offset += 1;

					int keyHeader = (int) b[off + offset];
					offset += 1;
					
					boolean encrypted = (keyHeader & 0x00000001) == 0x00000001;
					
					byte[] repeaterHeaderEncryptedBytes = new byte[encryptionKeySize];
					System.arraycopy(b, off + offset, repeaterHeaderEncryptedBytes, 0, encryptionKeySize);
					// With a null or empty key the body is used as it stands.
					byte[] repeaterHeaderBytes = decrypt(repeaterHeaderEncryptedBytes, repeaterKey);
					ByteArrayInputStream baInputStream = new ByteArrayInputStream(repeaterHeaderBytes);
					DataInputStream daInputStream = new DataInputStream(baInputStream);
					
					// Read order must mirror the write order in serialize exactly, because the
					// stream carries no field tags.
					repeaterHolder.repeaterType = daInputStream.readByte();
					repeaterHolder.timecode = daInputStream.readLong();
					repeaterHolder.sequence = daInputStream.readLong();
					repeaterHolder.versionedStreamName = daInputStream.readUTF();
					
					int len2;
					byte[] b2;

					switch (repeaterHolder.repeaterType)
					{
						case REPEATER_INITIAL_MANIFEST:
							len2 = daInputStream.readInt();
							if (len2 > 0)
							{
								// readBytes rejects a length larger than the bytes left, so a
								// corrupt length throws here rather than allocating a huge array.
								b2 = readBytes(daInputStream, len2);
								repeaterHolder.manifest = new DvrInternalManifest();
								repeaterHolder.manifest.deserialize(b2);
							}
							break;
						case REPEATER_ADD_MANIFEST_ENTRIES:
							len2 = daInputStream.readInt();
							if (len2 > 0)
							{
								List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
								// len2 is an entry count here, not a byte length; entries whose
								// length is 0 or less are skipped, so the list can be shorter than
								// the count.
								for (int i = 0; i < len2; i++)
								{
									int entryLength = daInputStream.readInt();
									if (entryLength > 0)
									{
										b2 = readBytes(daInputStream, entryLength);
										manifestEntries.add(DvrManifestEntryFactory.deserialize(b2));
									}
								}
								
								repeaterHolder.manifestEntries = manifestEntries;
							}
							break;
						case REPEATER_REMOVE_MANIFEST_ENTRIES:
							len2 = daInputStream.readInt();
							if (len2 > 0)
							{
								b2 = readBytes(daInputStream, len2);
								repeaterHolder.entryRanges = new DvrManifestEntryRangeGroup();
								repeaterHolder.entryRanges.deserialize(b2);
							}
							break;
						case REPEATER_MSG:
							repeaterHolder.repeaterMessage = daInputStream.readUTF();
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(304 / 64, "") + e.toString());
			repeaterHolder = null;
		}

		return repeaterHolder;
	}
	
	/**
	 * For a ByteArrayInputStream, available() is the number of unread bytes, so the check fails
	 * early with EOFException when the declared size runs past the buffer.
	 */
	private static byte[] readBytes(DataInputStream in, int size) throws IOException
	{
		if (size > in.available())
			throw new EOFException();
		byte[] bytes = new byte[size];
		in.readFully(bytes);
		return bytes;
	}
	
	public static DvrRepeaterHolder deserialize(byte[] b, int off, int len)
	{
		return deserialize(b, off, len, null);
	}
	
	public static DvrRepeaterHolder createRepeaterMessage(String msg)
	{
		DvrRepeaterHolder dvrHolderMessage = new DvrRepeaterHolder();
		dvrHolderMessage.setRepeaterType(REPEATER_MSG);
		dvrHolderMessage.setRepeaterMessage(msg);
		return dvrHolderMessage;
	}
	
	/**
	 * Splits entries into holders of at most 100. For example, 250 entries give the sublists
	 * 0–100, 100–200 and 200–250, which means three holders, all with the same sequence. The
	 * sublists are views of the source list, so that list must not be structurally changed before
	 * the holders are serialized.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> repeaterHolders, List<DvrManifestEntry> manifestEntries)
	{
		if (manifestEntries == null || manifestEntries.isEmpty())
			return;
		
		int size = manifestEntries.size();
		int stepSize = 100;
		for (int i = 0; i < size; i = i + stepSize)
		{
			int end = Math.min(i + stepSize, size);
			repeaterHolders.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, manifestEntries.subList(i, end)));
		}
	}
	
	/**
	 * On any exception the error is logged and the returned object keeps a null header and hlen 0.
	 * A null versionedStreamName, or a null message for REPEATER_MSG, makes writeUTF throw and
	 * ends up in that case.
	 */
	public DvrRepeaterHolderSerialized serialize(String repeaterKey)
	{
		DvrRepeaterHolderSerialized serialized = new DvrRepeaterHolderSerialized();
		serialized.timecode = timecode;
		serialized.type = repeaterType;
		
		try
		{
			// The flag is 1 only when a key is given; it tells readers such as sniffForEncryption
			// whether the body was transformed.
			byte keyHeader = (byte)(StringUtils.isEmpty(repeaterKey) ? 0x00 : 0x01);

			ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
			DataOutputStream daOutputStream = new DataOutputStream(baOutputStream);

			daOutputStream.writeByte(repeaterType);
			daOutputStream.writeLong(timecode);
			daOutputStream.writeLong(sequence);
			daOutputStream.writeUTF(versionedStreamName);

			switch (repeaterType)
			{
				case REPEATER_INITIAL_MANIFEST:
					// START, END, MSG and the three manifest types are all reported as type 9;
					// RESET and unknown types keep their raw repeater type.
					serialized.type = 9;
					if (manifest == null)
					{
						daOutputStream.writeInt(0);
					}
					else
					{
						byte[] b = manifest.serialize(true);
						daOutputStream.writeInt(b.length);
						daOutputStream.write(b);
					}
					break;
				case REPEATER_ADD_MANIFEST_ENTRIES:
					serialized.type = 9;
					if (manifestEntries == null || manifestEntries.isEmpty())
					{
						daOutputStream.writeInt(0);
					}
					else
					{
						// Each entry is written with its own length prefix, so deserialize can cut
						// entries apart without knowing their format.
						daOutputStream.writeInt(manifestEntries.size());
						for (DvrManifestEntry manifestEntry : manifestEntries)
						{
							byte[] b = manifestEntry.serialize();
							daOutputStream.writeInt(b.length);
							daOutputStream.write(b);
						}
					}
					break;
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
					serialized.type = 9;
					if (entryRanges == null)
					{
						daOutputStream.writeInt(0);
					}
					else
					{
						byte[] b = entryRanges.serialize();
						daOutputStream.writeInt(b.length);
						daOutputStream.write(b);
					}
					break;
				case REPEATER_MSG:
					serialized.type = 9;
					daOutputStream.writeUTF(repeaterMessage);
					break;
				case REPEATER_END:
					serialized.type = 9;
					break;
				case REPEATER_START:
					serialized.type = 9;
					break;
			}
			
			// The key transform covers only the body; the four-byte header written below stays
			// readable, so receivers can check the flag and length first.
			byte[] b = encrypt(baOutputStream, repeaterKey);

			ByteArrayOutputStream repeaterHeaderBytes = new ByteArrayOutputStream();
			DataOutputStream repeaterHeaderOutputStream = new DataOutputStream(repeaterHeaderBytes);
			// writeShort keeps only the low 16 bits of the length, so a body longer than 65535
			// bytes gives a size field that does not match.
			repeaterHeaderOutputStream.writeShort(b.length);
			repeaterHeaderOutputStream.writeByte(1);
			repeaterHeaderOutputStream.writeByte(keyHeader);
			repeaterHeaderOutputStream.write(b);

			byte[] data = repeaterHeaderBytes.toByteArray();
			int len = data.length;

			serialized.header = data;
			serialized.hoffset = 0;
			serialized.hlen = len;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 201 / 32) + e.toString());
			e.printStackTrace();
		}
		
		
		return serialized;
	}
	
	/**
	 * A null or empty key returns the raw body bytes; otherwise the bytes come from
	 * CupertinoEncInfo using the key.
	 */
	private static byte[] encrypt(ByteArrayOutputStream repeaterHeaderBytes, String repeaterKey)
	{
		byte[] b = null;
		
		if (!StringUtils.isEmpty(repeaterKey))
			b = CupertinoEncInfo.repeaterKeyToEncryptionKey(repeaterHeaderBytes.toByteArray(), repeaterKey);
		else
			b = repeaterHeaderBytes.toByteArray();
		
		return b;
	}
	
	private static byte[] decrypt(byte[] b, String repeaterKey)
	{
		if (!StringUtils.isEmpty(repeaterKey))
		{
			return CupertinoEncInfo.encryptionKeyToRepeaterKey(b, repeaterKey);
		}
		else
		{
			return b;
		}
	}
	
	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}
	
	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
	
	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	/**
	 * Types outside the listed constants keep the initial default label.
	 */
	public static String repeaterTypeToString(int type)
	{
		String str = FileChunk.copyValueOf(124 - 18, "");
		switch (type)
		{
			case REPEATER_START:
				str = Base64.valueOf("", 696 / 223);
				break;
			case REPEATER_END:
				str = Base64.valueOf("", -49 - 14);
				break;
			case REPEATER_RESET:
				str = FileChunk.copyValueOf(32 - 54, "");
				break;
			case REPEATER_INITIAL_MANIFEST:
				str = Base64.valueOf("", 91 - 77);
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				str = Base64.valueOf("", 727 / 232);
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				str = Base64.valueOf("", 125 + 97);
				break;
			case REPEATER_MSG:
				str = Base64.valueOf("", 41 * 41);
				break;
		}
		return str;
	}
	
	@Override
	public String toString()
	{
		// Reports an entry count of 0 when no entry list is held.
		return String.format(FileChunk.copyValueOf(-23 - 41, ""), sequence, timecode, repeaterTypeToString(repeaterType), repeaterMessage, versionedStreamName, manifestEntries == null ? 0 : manifestEntries.size());
	}
}
