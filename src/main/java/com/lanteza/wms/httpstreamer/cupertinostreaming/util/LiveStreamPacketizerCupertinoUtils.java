/*
 * Shared helpers for the live stream packetizer. The string constants are playlist tags and {name}
 * placeholders that callers fill in to build playlist lines, chunk file names and chunk URLs.
 * getEncInfo reads a per-stream key file into a CupertinoEncInfo, and encryptChunk uses it to
 * encrypt a chunk's blocks in place. The remaining methods convert chunk names to indexes,
 * durations to whole seconds and codec details to the strings the playlists need.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Static and shared by every caller: it is cleared after the first attempt to register the
	 * provider, so a failed attempt is not retried.
	 */
	public static boolean initProvider = true;
	
	static final public String CRLF_STR = "\n";

	static final public String EMPTYPLAYLISTSTR = "";
	static final public String PLAYLISTSTARTSTR = "";
	static final public String PLAYLISTSTOPSTR = 										  // end of playlist file
		 "#EXT-X-ENDLIST"; 
	static final public String PLAYLISTTARGETDURATIONSTR =   
		 "#EXT-X-TARGETDURATION"; 							
	// tag indicates the Media Sequence Number of the first Media Segment that appears
	// in a Playlist file
	static final public String PLAYLISTMEDIASEQSTR =   
		 "#EXT-X-MEDIA-SEQUENCE";
	
	static final public String PLAYLISTITEMSTR =   									// #EXTINF indicates duration of single Media Segment
		 "#EXTINF"; 
	static final public String CACHECONTROLSTR =   
		 "#EXT-X-ALLOW-CACHE"; 		  // #EXT-X-ALLOW-CACHE is optional
	static final public String AVAILABILITYSTR = "";
	static final public String PLAYLISTSTREAMINF = "";

	static final public String DOMAINPLACHOLDER = "{domain}";
	static final public String APPLICATIONPLACHOLDER = "{application}";
	static final public String APPINSTANCEPLACHOLDER = "{appInstance}";
	static final public String STREAMPLACHOLDER = "{stream}";
	static final public String FILENAMEPLACHOLDER = "{filename}";
	static final public String INDEXPLACHOLDER = "{index}";
	static final public String EXTPLACEHOLDER = "";
	static final public String QUERYSTRPLACHOLDER = "{query}";
	static final public String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";
	static final public String RESOLUTIONPLACEHOLDER = "{resolution}";
	static final public String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	static final public String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	static final public String AUDIOONLYPLACHOLDER = "{audioOnly}";
	static final public String PLAYSTARTNAME = "{playStartName}";
	static final public String PLAYSTARTVALUE = "{playStartValue}";
	/**
	 * Gives "{playStartName}={playStartValue}", so the parameter name and its value can be
	 * replaced separately.
	 */
	static final public String PLAYSTARTPLACHOLDER = PLAYSTARTNAME+'='+PLAYSTARTVALUE;		
	static final public String PLAYDURATIONNAME = "{playDurationName}";
	static final public String PLAYDURATIONVALUE = "{playDurationValue}";	
	static final public String PLAYDURATIONPLACHOLDER = PLAYDURATIONNAME+'='+PLAYDURATIONVALUE;	
	static final public String QUERYSTRAUDIOONLYPLACHOLDER = "{query}{audioOnly}";
	static final public String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	static final public String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	static final public String ENCIVPLACEHOLDER = "";
	
	/**
	 * Template for the key line. The method and key URL placeholders are replaced per stream, and
	 * the IV variant adds a literal {encIV} placeholder.
	 */
	static final public String ENCKEYSTR = "#EXT-X-KEY:METHOD=" + ENCMETHODPLACEHOLDERPLACHOLDER + ",URI=\"" + ENCKEYPLACEHOLDERPLACHOLDER + "\"";
	static final public String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD=" + ENCMETHODPLACEHOLDERPLACHOLDER + ",URI=\"" + ENCKEYPLACEHOLDERPLACHOLDER + "\",IV=\"{encIV}\"";
			
	static final public String DISCONTINUITYSTR =   																
		 "#EXT-X-DISCONTINUITY"; 					   								
	static final public String RESOLUTIONSTR =   																
		 ",RESOLUTION=" + RESOLUTIONWIDTHPLACEHOLDER + 'x' + RESOLUTIONHEIGHTPLACEHOLDER; 
		
	/**
	 * With index 12 this gives "media_12" followed by the extension; chunkFilenameToIndex reads
	 * the 12 back.
	 */
	static final public String FILENAMEPATTERN = "media" + '_' + INDEXPLACHOLDER + "{ext}";
	
	/**
	 * The absolute form prefixes domain, application, instance and stream; the relative form keeps
	 * only filename and query.
	 */
	static final public String URLPATTERN = DOMAINPLACHOLDER + '/' + APPLICATIONPLACHOLDER + '/' + APPINSTANCEPLACHOLDER + '/' + STREAMPLACHOLDER + '/' + FILENAMEPLACHOLDER + '?' + QUERYSTRPLACHOLDER;
	static final public String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER + '?' + QUERYSTRPLACHOLDER;

  	public static final String ENCMETHOD_DEFAULT = "AES" + '-' + "128";  	
		
	/**
	 * Stream modes 2 and 3 each have their own extension; every other mode gets the default set
	 * before the switch.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String ext = Base64.valueOf("", 25 * 13);
		switch (streamMode)
		{
			case 2:
				ext = Base64.valueOf("", -9 - -3);
				break;
			case 3:
				ext = Base64.valueOf("", 3 * 33);
				break;
			default:
				break;
		}
		
		return ext;
		
	}
	
	/**
	 * Parses the text between the last underscore and the last dot. "media_12.ts" gives 12. A name
	 * with no underscore, with the dot before the underscore, or with non-numeric text there gives
	 * -1.
	 */
	public static int chunkFilenameToIndex(String chunkFilename)
	{
		int idx = -1;
		int underscorePos = chunkFilename.lastIndexOf("_");
		if (underscorePos >= 0)
		{
			int dotPos = chunkFilename.lastIndexOf(".");
			if (dotPos >= 0 && underscorePos < dotPos)
			{
				String name = chunkFilename.substring(underscorePos+1,dotPos);
				try
				{
					idx = Integer.parseInt(name);
				}
				catch(Exception e)
				{}
			}
		}
		
		return idx;
	}

	/**
	 * Encrypts every block of the chunk as one continuous cipher stream and swaps the encrypted
	 * blocks in for the originals. A null encInfo leaves the chunk untouched.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{
	  	if (encInfo == null)
	  		return;
	  	
		// Provider registration runs only on the first call; a failure is logged at info level and
		// encryption still proceeds.
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 837 / 217) + e.toString());
			}
			initProvider = false;
		}
		
		try
		{
	        SecretKeySpec secretKeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.copyValueOf(1254 / 243, ""));
			
	        // 16-byte IV: bytes 0–7 stay zero and the chunk index fills bytes 8–15, so each chunk
	        // index gets its own IV from the same key.
	        byte[] mIv = new byte[CupertinoEncInfo.ENCKEYBYTELENGTH];
	        long chunkindex = chunk.getChunkIndex();
	        // IV is the chunk index, big-endian in the last 8 bytes
	        BufferUtils.longToByteArray(chunkindex, mIv, 8, 8);
	        
	        IvParameterSpec iv = new IvParameterSpec(mIv);
	        Cipher cipher = Cipher.getInstance(FileChunk.copyValueOf(25 + 122, ""), "");
	        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);

	        List<LiveStreamingCupertinoBlock> chunkblocks = chunk.getBlockList();
	        List<LiveStreamingCupertinoBlock> encBlocks = new ArrayList<LiveStreamingCupertinoBlock>();
	        int blockcount = chunkblocks.size();
	        int chunkEncCount = 0;
	        int chunkOrigCount = 0;
	        for(int i=0; i<blockcount; i++)
	        {
	        	LiveStreamingCupertinoBlock block = chunkblocks.get(i);
	        	chunkOrigCount+=block.getLen();
	        	byte[] encBuffer = null;
	        	// The last block goes through doFinal so buffered input and any padding are
	        	// flushed. With zero blocks doFinal never runs and the chunk ends up with an empty
	        	// list.
	        	if (i == blockcount-1)
	        		encBuffer = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
	        	else
	        		encBuffer = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
	        	
	        	// update can return null when the input so far is too short to produce a full
	        	// cipher block; that data comes out in a later call.
	        	if (encBuffer != null)
	        	{
	        		chunkEncCount+=encBuffer.length;
	        		encBlocks.add(new LiveStreamingCupertinoBlock(encBuffer, 0, encBuffer.length));
	        	}
	        }
	        // The new blocks each own their encrypted array starting at offset 0; their sizes need
	        // not match the original blocks.
	        chunk.setBlockList(encBlocks);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.copyValueOf(2 + 109, "") + e.toString());
			// Errors are logged and rethrown unchecked, so a chunk is never passed on
			// half-encrypted.
			throw new RuntimeException(e);
		}

	}

	/**
	 * Returns null when the key file is missing or lacks either a URL or a key string.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encStr = null;
		byte encKeyBytes[] = null;
		String encUrl = null;
	  	
		String streamKeyPath = appInstance.getStreamKeyPath();
	  	
	  	// The key file sits in the application's stream key directory and is named after the
	  	// stream plus a fixed suffix.
	  	File keyFile = new File(streamKeyPath + '/' + streamName + FileChunk.copyValueOf(-66 - -43, ""));
	  	
	  	if (keyFile.exists())
	  	{
	  		Map<String, String> map = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
	  		
	  		// Up to four URL keys are tried in order, and the first one present wins; the key
	  		// string works the same way with two names.
	  		encUrl = map.get(FileChunk.copyValueOf(49 * 11, ""));
	  		if (encUrl == null)
	  		{
	  			encUrl = map.get(FileChunk.copyValueOf(1305 / 227, ""));
	  			if (encUrl == null)
	  			{
	  				encUrl = map.get(Base64.valueOf("", 54 + 84));
	  				if (encUrl == null)
	  					encUrl = map.get(FileChunk.copyValueOf(376 / 66, ""));
	  			}
	  		}
	
	  		encStr = map.get(Base64.valueOf("", 5 + 55));
	  		if (encStr == null)
	  		{
	  			encStr = map.get(FileChunk.copyValueOf(50 - 41, ""));
	  			
	  		}
	  		if (encStr != null)
	  		{
	  			// 128 / 4 = 32 hex characters. A key string of any other length is only warned
	  			// about, so the result keeps the string but has null bytes and isValid() is false.
	  			if (encStr.length()==CupertinoEncInfo.ENCKEYBITLENGTH/4)
					encKeyBytes = BufferUtils.decodeHexString(encStr);
	  			else
	  				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.valueOf("", -49 - 52) + keyFile + FileChunk.copyValueOf(13 - -27, "") + encStr.length());
	  		}		
	  	}
	    
	  	CupertinoEncInfo encInfo = null;
	  	if (encUrl != null && encStr != null)
	  		encInfo = new CupertinoEncInfo(encStr, encKeyBytes, encUrl);
	  	
	  	return encInfo;
	}
	
	/**
	 * Rounds to the nearest second and never returns less than 1. For example, 2500 ms gives 3,
	 * while 400 ms and negative values give 1.
	 */
	public static int millisToSecondsDuration(long duration)
	{
		final int secondMillis = 1000;
		int targetDuration = (int) Math.round((double)duration / (double)secondMillis);
		
		if (targetDuration <= 0)
			targetDuration = 1;
		
		return targetDuration;
	}

	/**
	 * Returns null unless the video info is present and both display dimensions are positive.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo vci)
	{
		String resolutionStr = null;
		if (vci != null)
		{
			int width = vci.getDisplayWidth();
			int height = vci.getDisplayHeight();
			if (width>0 && height>0)
			{
				resolutionStr = width + "" + height;
			}
		}
		return resolutionStr;
	}

	/**
	 * Codec id 10 yields a string only when the audio object type is positive; codec id 2 always
	 * appends the object type; any other id yields null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio aci)
	{
		String codecsStr = null;
		if (aci != null)
		{
			switch (aci.getCodecId())
			{
				case 10:
					int objectType = aci.getAudioObjectType();
					if (objectType > 0)
						codecsStr = Base64.valueOf("", 512 / 74) + objectType;
					break;
				case 2:
					codecsStr = Base64.valueOf("", 37 - 54) + aci.getAudioObjectType();
					break;
			}
		}
		return codecsStr;		
	}
	
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo vci)
	{
		return codecInfoVideoToCodecsStr(vci, false);
	}
	
	/**
	 * Only codec id 7 produces a string. The legacy form is a fixed value. Otherwise profile and
	 * level are appended as "profile.level" (profile 66, level 30 gives "66.30") when both are
	 * positive, else null.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo vci, boolean legacy)
	{
		String codecsStr = null;
		if (vci != null)
		{
			switch (vci.getCodecId())
			{
				case 7:
					if (legacy)
						codecsStr = Base64.valueOf("", 59 * 37);
					else
					{
		        		int level = vci.getVideoLevel();
		        		int profile = vci.getVideoProfile();
		        		if (level > 0 && profile > 0)
		        			codecsStr = FileChunk.copyValueOf(17 + 98, "") + profile  + '.' + level;
					}
					break;
			}
		}
		return codecsStr;
	}
}
