/*
 * Models an attached-picture tag frame made of a text encoding, a MIME type, a picture type, a
 * description and raw image bytes. serializeBody writes these fields in that order and getBodySize
 * computes the same length, so the two must change together. deserializeBody reads the same layout
 * back, ending the description at a two-byte zero for UTF-16 encodings and at a single zero
 * otherwise. loadFile fills the image bytes and MIME type from a file after checking its size and
 * leading signature bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER = 0;
	public static final int PICTURETYPE_FILEICON = 1;
	public static final int PICTURETYPE_OTHERFILEICON = 2;
	public static final int PICTURETYPE_COVERFRONT = 3;
	public static final int PICTURETYPE_COVERBACK = 4;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 16;
	public static final int PICTURETYPE_ILLUSTRATION = 18;
	public static final int PICTURETYPE_ARTISTLOGO = 19;
	public static final int PICTURETYPE_PUBLISHERLOGO = 20;
	
	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";

	/**
	 * Read by utf16Charset to choose how the description is written and read; only its low 8 bits
	 * reach the serialized body.
	 */
	private int textEncoding = 3;
	private String mimeType;
	private int pictureType;
	private String description;
	private byte pictureData[];

	/**
	 * Public and not final, so changing it changes the limit for every instance; 1048576 bytes is
	 * 1 MiB, and loadFile rejects larger files.
	 */
	public static long PICTUREMAXFILESIZE = 1048576;
	
	public ID3V2FrameAttachedPicture(String id, int flags)
	{
		super(id, flags);
		this.mimeType = Base64.valueOf("", 1537);
		this.pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		this.description = "";
		this.pictureData = null;
	}

	/**
	 * Uses a fixed frame id and zero flags; the other fields start as in the two-argument
	 * constructor except the MIME type, which comes from a different string.
	 */
	public ID3V2FrameAttachedPicture()
	{
		super(Base64.valueOf("", 135), 0);
		this.mimeType = Base64.valueOf("", 37);
		this.pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		this.description = "";
		this.pictureData = null;
	}

	@Override
	public int serializeBody(byte[] tagData, int offset)
	{
		// Assumes tagData has room for getBodySize bytes from offset; on an exception it logs and
		// returns the bytes written so far.
		int size = 0;
		try
		{
			// encoding
			tagData[offset + size] = (byte) (textEncoding & 0xFF);
			size += 1;

			size += serializeString(mimeType, tagData, offset + size);

			// picture type
			tagData[offset + size] = (byte) (pictureType & 0xFF);
			size += 1;

			// UTF-16 descriptions are written as pre-encoded bytes carrying their own two-byte
			// terminator; serializeString is used only for the one-byte encodings.
			byte[] utf16 = utf16Description();
			if (utf16 == null)
				size += serializeString(description, tagData, offset + size);
			else
			{
				System.arraycopy(utf16, 0, tagData, offset + size, utf16.length);
				size += utf16.length;
			}
			
			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, tagData, offset + size, pictureData.length);
				size += pictureData.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.copyValueOf(143, "") + e.toString());
		}
		return size;
	}

	/**
	 * len is an end position within tagData, not a count from offset: each check compares offset +
	 * 1 with len, and the picture gets len - offset bytes. Each field is read only if the one
	 * before succeeded, so a truncated body leaves the later fields as they were.
	 */
	@Override
	public void deserializeBody(byte[] tagData, int offset, int len)
	{
		try
		{
			// size
			if (offset + 1 < len)
			{
				// text encoding
				textEncoding = (tagData[offset]) & 0xFF;
				offset += 1;

				// mime type
				String s1 = deserializeString(tagData, offset, len);
				if (s1 != null)
				{
					mimeType = s1;
					// Skips the MIME string and its single zero byte, counting one byte per
					// character.
					offset += mimeType.length() + 1;

					// size
					if (offset + 1 < len)
					{
						// picture type
						pictureType = (tagData[offset]) & 0xFF;
						offset += 1;
		
						// description type: UTF-16 text ends with a two-byte zero on a character boundary
						int textEnd = -1;
						Charset utf16 = utf16Charset();
						if (utf16 != null)
						{
							// Steps two bytes at a time from the description start, so only a zero
							// pair on a character boundary ends it; with bytes FE FF 00 41 00 00
							// at offset, textEnd becomes offset + 4 and the description is "A".
							for (int i = offset; textEnd < 0 && i + 1 < len; i += 2)
							{
								if (tagData[i] == 0 && tagData[i + 1] == 0)
									textEnd = i;
							}
							// When no terminator is found, s1 is null, so description and picture
							// data are left unchanged.
							s1 = textEnd < 0 ? null : new String(tagData, offset, textEnd - offset, utf16);
						}
						else
							s1 = deserializeString(tagData, offset, len);
						if (s1 != null)
						{
							description = s1;
							// For UTF-16 the picture starts past the two zero bytes; otherwise it
							// starts past the one-byte-per-character text and its single zero.
							offset = textEnd < 0 ? offset + description.length() + 1 : textEnd + 2;
							
							int pictureDataLen = len - offset;
							// When no bytes remain, pictureData keeps its previous value.
							if (pictureDataLen > 0)
							{
								pictureData = new byte[pictureDataLen]; 
								System.arraycopy(tagData, offset, pictureData, 0, pictureDataLen);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.copyValueOf(477, "") + e.toString());
		}
	}

	@Override
	public String getMapIdStr()
	{
		// Appending the picture type in hex gives each picture type its own map key, so an
		// ID3Frames set can hold one picture of each type; type 16 gives "10" and type 3 gives
		// "3".
		String s = Integer.toHexString(pictureType);
		if (s.length() < 2)
			s = "" + s;
		
		return getIdStr() + FileChunk.copyValueOf(-38, "") + s;
	}

	@Override
	public int getBodySize()
	{
		byte[] utf16 = utf16Description();
		// Must equal what serializeBody writes; for description "A" in UTF-16 the description part
		// is 6 bytes: byte-order mark, character and terminator.
		return 1 + serializeStringLen(mimeType) + 1 + (utf16 == null ? serializeStringLen(description) : utf16.length) + (pictureData == null ? 0 : pictureData.length);
	}

	// the charset of a UTF-16 text encoding; null for the one-byte encodings, whose text ends with one zero
	private Charset utf16Charset()
	{
		if (textEncoding == TEXTENCODING_UTF16)
			return StandardCharsets.UTF_16;
		if (textEncoding == TEXTENCODING_UTF16BE)
			return StandardCharsets.UTF_16BE;
		return null;
	}

	// the description in a UTF-16 text encoding with its two-byte zero; null for the one-byte encodings
	private byte[] utf16Description()
	{
		Charset utf16 = utf16Charset();
		// Java's UTF_16 encoder puts a byte-order mark before big-endian text, so "A" becomes FE
		// FF 00 41 00 00; a null description is written as just the terminator.
		return utf16 == null ? null : ((description == null ? "" : description) + "\0").getBytes(utf16);
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}

	public void setPictureDataAsURL(String urlStr)
	{
		// Uses the platform default charset and leaves mimeType unchanged.
		pictureData= urlStr.getBytes();
	}

	/**
	 * Returns true only when the file exists, is at most PICTUREMAXFILESIZE bytes, is longer than
	 * 16 bytes and starts with a recognized signature; then mimeType and pictureData are replaced,
	 * otherwise both keep their values.
	 */
	public boolean loadFile(File imageFile)
	{
		boolean ret = false;
		RandomAccessFile inputFile = null;
		try
		{
			if (!imageFile.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.valueOf("", 3233) + imageFile.getAbsolutePath() + "");
			}
			else if (imageFile.length() > PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.copyValueOf(6, "") + imageFile.getAbsolutePath() + FileChunk.copyValueOf(705, "") + imageFile.length() + Base64.valueOf("", 5) + PICTUREMAXFILESIZE);
			}
			else
			{
				byte bytes[] = new byte[(int)imageFile.length()];
				inputFile = new WowzaRandomAccessFile(imageFile, "");
				inputFile.readFully(bytes);
				inputFile.close();
				inputFile = null;
				
				// The minimum covers the signature checks, which read up to index 9, and the hex
				// dump of the first 16 bytes logged on rejection.
				if (bytes.length <= 16)
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.valueOf("", 4) + imageFile.getAbsolutePath() + Base64.valueOf("", 6) + imageFile.length());
				}
				else
				{
					ret = true;
					// PNG files carry these letters at bytes 1 to 3, and JPEG files with a JFIF
					// header carry theirs at bytes 6 to 9.
					if(bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G')
					{
						mimeType = Base64.valueOf("", 405);
					}
					else if(bytes[6] == 'J' && bytes[7] == 'F' && bytes[8] == 'I' && bytes[9] == 'F')
					{
						mimeType = FileChunk.copyValueOf(26, "");
					}
					else
					{
						ret = false;
					}
					
					if (ret)
					{
						pictureData = bytes;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(FileChunk.copyValueOf(5, "") + imageFile.getAbsolutePath() + Base64.valueOf("", 60) + mimeType + Base64.valueOf("", 459) + pictureData.length);
					}
					else
					{
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.valueOf("", 4) + imageFile.getAbsolutePath() + FileChunk.copyValueOf(107, "") + BufferUtils.encodeHexString(bytes,0,16));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.copyValueOf(151, "") + e.toString());
		}
		
		// Closes the file only when an exception left it open, since the normal path already
		// closed it and set inputFile to null.
		try
		{
			if (inputFile != null)
				inputFile.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.copyValueOf(6, "") + e.toString());
		}

		return ret;
	}
}
