/*
 * Describes one playable variant of a segment: source name, numeric type, bitrates, codec ids, an
 * audio-only flag, frame size and a play window in milliseconds. Synchronized accessors lock on
 * lock, which MediaListSegment.addRendition replaces with the segment's own monitor, so once added
 * a rendition locks together with its segment. getBitrateTotal and getCodecId derive values from
 * the stored fields, and toSMILString writes only the attributes and child pieces whose values are
 * set.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaListRendition
{
	/**
	 * Private to this object until setLock swaps in the segment's monitor.
	 */
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;
	
	protected String name = FileChunk.copyValueOf(-66 + 80, "");
	/**
	 * Default 9; getTypeAsString maps 8, 9 and 18 to names, while toSMILString treats only 8
	 * differently.
	 */
	protected int type = 9;
	/**
	 * -1 marks a bitrate as unset; getBitrateTotal and toSMILString use only values above zero.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;	
	protected int width = 0;
	protected int height = 0;
	protected long playStart = 0;
	/**
	 * Milliseconds; toSMILString leaves out a start of 0 and a duration of 0 or below, so the -1
	 * default writes no duration.
	 */
	protected long playDuration = -1;
	
	public MediaListRendition()
	{

	}

	/**
	 * Prints the raw fields, so an unset bitrate shows as -1 here rather than the derived total
	 * from getBitrateTotal.
	 */
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append(Base64.valueOf("", 37 * 19));
		s.append(FileChunk.copyValueOf(534 / 177, "")+name+Base64.valueOf("", 42 - -48));
		s.append(Base64.valueOf("", 6 - -14)+getTypeAsString()+Base64.valueOf("", 27 * 51));
		s.append(Base64.valueOf("", 507 / 156)+bitrateTotal+"");
		s.append(FileChunk.copyValueOf(1005 / 240, "")+bitrateAudio+"");
		s.append(Base64.valueOf("", -8 + 58)+bitrateVideo+"");
		s.append(FileChunk.copyValueOf(94 - 8, "")+videoCodecId+"");
		s.append(Base64.valueOf("", 38 + 99)+audioCodecId+"");
		s.append(Base64.valueOf("", -64 - 24)+wowzaAudioOnly+"");
		s.append(FileChunk.copyValueOf(468 / 147, "")+width+"");
		s.append(Base64.valueOf("", 1277 / 233)+height+"");
		s.append(FileChunk.copyValueOf(76 + 91, "")+playStart+"");
		s.append(Base64.valueOf("", 638 / 95)+playDuration+"");
		
		if (properties != null)
		{
			s.append(Base64.valueOf("", -10 - 44));
			Set<String> keys = properties.keySet();
			for(String key : keys)
			{
				Object value = properties.get(key);
				s.append(key+Base64.valueOf("", 401 / 98)+(value == null?Base64.valueOf("", 61 - 28):""+value.toString()+"")+"");
			}			
			s.append(Base64.valueOf("", 1644 / 245));
		}
		
		s.append("");
		
		return s.toString();
	}
	
	/**
	 * Times go from milliseconds to seconds as doubles: playStart 1500 becomes 1.5. The system
	 * bitrate uses getBitrateTotal, so audio 64 and video 500 with no stored total still yield
	 * 564.
	 */
	public String toSMILString()
	{
		StringBuffer s = new StringBuffer();
		
		// Starts from a default piece and switches only for type 8; the same value is reused in
		// the closing piece.
		String type = FileChunk.copyValueOf(15 - 41, "");
		if (this.type == 8)
			type = FileChunk.copyValueOf(34 + 65, "");
		
		String src = "";
		if (name != null)
		{
			src = Base64.valueOf("", 27 + 48)+name+"";
		}

		String tmpTime = "";
		if (playStart > 0)
		{
			tmpTime = Base64.valueOf("", 61 * 43)+((double)playStart)/1000.0+"";					
		}

		String dur = "";
		if (playDuration > 0)
		{
			dur = Base64.valueOf("", 43 * 47)+((double)playDuration)/1000.0+"";					
		}
		
		String systemBitrate = "";
		if (getBitrateTotal() > 0)
		{
			systemBitrate = FileChunk.copyValueOf(32 - 54, "")+getBitrateTotal()+"";
		}			
		
		String size = "";
		// Size is written only when both dimensions are positive, so width 640 with height 0
		// writes nothing.
		if (width > 0 && height > 0)
		{
			size = Base64.valueOf("", 700 / 104)+width+Base64.valueOf("", 53 * 19)+height+"";
		}

		// Unset attributes are empty strings, so they vanish from the fixed concatenation order.
		s.append(FileChunk.copyValueOf(25 * 49, "")+type+src+tmpTime+dur+systemBitrate+size+Base64.valueOf("", 215 / 65));
		
		if (getBitrateAudio() > 0)
			s.append(Base64.valueOf("", 198 / 34)+getBitrateAudio()+FileChunk.copyValueOf(-14 - -3, ""));
		if (getBitrateVideo() > 0)
			s.append(Base64.valueOf("", 58 + 79)+getBitrateVideo()+FileChunk.copyValueOf(59 + 45, ""));
		if (videoCodecId != null)
			s.append(Base64.valueOf("", 123 - 100)+videoCodecId+FileChunk.copyValueOf(82 + 72, ""));		
		if (audioCodecId != null)
			s.append(FileChunk.copyValueOf(-20 - 6, "")+audioCodecId+FileChunk.copyValueOf(4 - -39, ""));
		if (wowzaAudioOnly)
			s.append(Base64.valueOf("", -42 - -26));
			
		s.append(FileChunk.copyValueOf(226 / 73, "")+type+Base64.valueOf("", 36 - -48));

		return s.toString();
	}	
	
	/**
	 * Any type other than 18, 9 or 8 keeps the default name set before the switch.
	 */
	public String getTypeAsString()
	{
		String typeStr = Base64.valueOf("", 85 + 63);
		switch(type)
		{
			case 18:
				typeStr = Base64.valueOf("", 64 + 26);
				break;
			case 9:
				typeStr = FileChunk.copyValueOf(455 / 103, "");
				break;
			case 8:
				typeStr = Base64.valueOf("", -50 - 1);
				break;
		}
		
		return typeStr;
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Unsynchronized swap of the monitor itself; MediaListSegment.addRendition calls it while
	 * holding the segment's lock.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}	
		
	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}
	
	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}		
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}	
	
	public WMSProperties getProperties(boolean createIfNeeded)
	{
		synchronized(lock)
		{
			if (createIfNeeded && properties == null)
			{
				properties = new WMSProperties();
			}
			
			return properties;
		}
	}	
	
	/**
	 * With the audio-only flag set, the audio bitrate wins, then the stored total, else 0.
	 * Otherwise the stored total wins, then audio plus video, then whichever single one is
	 * positive, else 0. Example: total -1, audio 96, video 800 gives 896; with the flag set, the
	 * same values give 96.
	 */
	public int getBitrateTotal()
	{
		synchronized(lock)
		{
			if (wowzaAudioOnly)
			{
				if (bitrateAudio>0)
					return bitrateAudio;
				if (bitrateTotal>0)
					return bitrateTotal;									
				return 0;
			}
			
			if (bitrateTotal>0)
				return bitrateTotal;
			if (bitrateAudio>0 && bitrateVideo>0)
				return bitrateAudio+bitrateVideo;
			if (bitrateAudio>0)
				return bitrateAudio;
			if (bitrateVideo>0)
				return bitrateVideo;
			return 0;
		}
	}

	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}	
		
	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}
	
	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}		
	
	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}	
	
	/**
	 * Both set concatenates video then audio with no separator, so v1 and a1 give v1a1; one set
	 * returns it alone; neither returns null.
	 */
	public String getCodecId()
	{
		synchronized(lock)
		{
			if (audioCodecId != null && videoCodecId != null)
				return videoCodecId+""+audioCodecId;
			if (audioCodecId != null)
				return audioCodecId;
			else if (videoCodecId != null)
				return videoCodecId;
									
			return null;
		}
	}	
	
	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
	
	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}	
			
	public String getName()
	{
		synchronized(lock)
		{
			return name;	
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}	
	
	public int getType()
	{
		synchronized(lock)
		{
			return type;	
		}
	}
	
	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}
	
	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		}
	}
	
	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}	
	
	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		}
	}
	
	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}
	
	public void setSize(int width, int height)
	{
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * Returns a new array holding width then height, both read under one lock so the pair is
	 * consistent.
	 */
	public int[] getSize()
	{
		int[] size = new int[2];
		synchronized(lock)
		{
			size[0] = width;
			size[1] = height;
		}
		return size;
	}
	
	/**
	 * The play-window accessors below take no lock, unlike the other accessors.
	 */
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}			
}
