/*
 * Models a synchronized-text frame body: an encoding byte, a 3-byte language, a timestamp format
 * byte, a content type byte and a list of text entries, each paired with a 4-byte timecode.
 * serializeBody writes the header, then a single zero byte that stands for an empty content
 * descriptor, then each entry as a string followed by its timecode. getBodySize predicts that same
 * length through contentDescriptorsLength. deserializeBody reads the header, skips the leading
 * descriptor string and rebuilds the entry list until it meets an empty string or runs out of
 * bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	public static final int CONTENTTYPE_OTHER = 0;
	public static final int CONTENTTYPE_LYRICS = 1;
	public static final int CONTENTTYPE_TRANSCRPTION = 2;
	public static final int CONTENTTYPE_MOVEMENT = 3;
	public static final int CONTENTTYPE_EVENTS = 4;
	public static final int CONTENTTYPE_CHORD = 5;
	public static final int CONTENTTYPE_TRIVIA = 6;
	public static final int CONTENTTYPE_URLWEBPAGES = 7;
	public static final int CONTENTTYPE_URLIMAGES = 8;
	
	public static final int TIMESTAMPFORMAT_MPEG = 1;			//mpeg frames
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 2;	//milliseconds
	
	/**
	 * Written as the body's first byte; deserializeBody replaces it with the raw byte it reads.
	 */
	private int textEncoding = 3;

	private String language;
	private byte timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
	private byte contentType = CONTENTTYPE_OTHER;
	/**
	 * getContentDescriptors returns this live list, so changes made through it affect what
	 * serializeBody writes and what getBodySize counts.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	
	public ID3V2FrameSynchronizedText(String id, int flags)
	{
		super(id, flags);
		language = Base64.valueOf("",19 - 61);
	}

	public ID3V2FrameSynchronizedText()
	{
		super(Base64.valueOf("",24 + 111), 0);
		language = Base64.valueOf("",32 - 9);
	}

	
	@Override
	public int serializeBody(byte[] buf, int pos)
	{
		int size = 0;
		try
		{
			buf[pos+size] = (byte)(textEncoding & 0xFF);	//1
			size+=1;
			// Only the first three bytes of the language's default-charset encoding are written. A
			// language shorter than three bytes makes arraycopy throw, which is logged, and the
			// method returns 1.
			System.arraycopy(language.getBytes(), 0, buf, pos+size, 3);	//3
			size+=3;
			buf[pos+size] = (byte)(timeStampFormat & 0xFF);	//1
			size+=1;
			buf[pos+size] = (byte)(contentType & 0xFF);	//1
			size+=1;

			// Both branches write the same zero byte, so an empty list gives a 7-byte body: 6
			// header bytes plus that zero.
			if(contentDescriptors.size()>0)
			{
				buf[pos+size] = 0;	// empty content descriptor ahead of the synchronized entries
				size+=1;
				for(ID3V2FrameSynchronizedTextDescriptor contentDescriptor : contentDescriptors)
				{
					// serializeString returns how many bytes it wrote, and the 4-byte timecode
					// follows directly; entries A and B lay out as zero, A, timecode A, B,
					// timecode B.
					size+=serializeString(contentDescriptor.getValue(),buf,pos+size);
					BufferUtils.longToByteArray(contentDescriptor.getTimecode(), buf, pos+size, 4);
					size+=4;
				}
			}
			else
			{
				buf[pos+size] = 0;
				size+=1;
			}			
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.valueOf("",998/174)+e.toString());
		}
		return size;
	}

	/**
	 * Must mirror serializeBody byte for byte because getBodySize relies on it: 1 for the leading
	 * zero, plus serializeStringLen of each entry's value and 4 for its timecode.
	 */
	private final int contentDescriptorsLength()
	{
		int size = 0;
		if(contentDescriptors.size()>0)
		{
			size+=1;
			for(ID3V2FrameSynchronizedTextDescriptor contentDescriptor : contentDescriptors)
			{
				size+=serializeStringLen(contentDescriptor.getValue());
				size+=4;
			}
		}
		else
			size+=1;
		return size;
	}
	
	@Override
	public void deserializeBody(byte[] buf, int pos, int maxPos)
	{
		try
		{
			// Each check demands more bytes than the field needs. A body ending right after the
			// content type byte therefore never reads that byte and never clears the list, so the
			// previous entries stay.
			if (pos+1 < maxPos)
			{
				textEncoding = (buf[pos] & 0xFF);
				pos+=1;
			
				if (pos+3 < maxPos)
				{
					language=BufferUtils.byteArrayToString(buf, pos, 3);
					pos+=3;

					if (pos+1 < maxPos)
					{
						
						timeStampFormat = (byte)(buf[pos] & 0xFF);
						pos+=1;
						if (pos+1 < maxPos)
						{
							contentType = (byte)(buf[pos] & 0xFF);
							pos+=1;
							
							// Cleared here so that a repeated call replaces the earlier entries
							// instead of appending to them.
							contentDescriptors.clear();
							
							String contentSynchronized;
							long timecode = 0;
							
							// the frame's content descriptor comes ahead of the synchronized entries
							contentSynchronized = deserializeString(buf, pos,maxPos);
							if(contentSynchronized!=null)
								pos+=(contentSynchronized.length()+1);
							
							while(true)
							{
								contentSynchronized = deserializeString(buf, pos,maxPos);;
								// A missing or empty string ends the list, so an entry whose text
								// is empty cannot be read back.
								if(contentSynchronized==null || contentSynchronized.length()<=0)
									break;
								
								pos+=(contentSynchronized.length()+1);
								// A string without a full 4-byte timecode after it is dropped, and
								// parsing stops.
								if (pos+4 <= maxPos)
								{
									timecode=BufferUtils.byteArrayToLong(buf, pos, 4);
									pos+=4;						
								}
								else
									break;
								
								contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, contentSynchronized));
							}					
						}
					}
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.valueOf("",452/87)+e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// Six fixed header bytes plus the descriptor section; with no entries this is 6+1 = 7.
		return 1+3+1+1+contentDescriptorsLength();
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding=textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language=language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat=timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType=contentType;
	}
	
	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor contentDescriptor)
	{
		this.contentDescriptors.add(contentDescriptor);
	}

	public void addContentDescriptor(long timecode, String value)
	{
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}
	
}
