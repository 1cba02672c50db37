/*
 * Holds the string templates for playlist, media and chunk URLs, plus helpers. The helpers map a
 * stream mode to a file extension, read a chunk index back out of a chunk file name, load
 * per-stream encryption settings from a key file, and encrypt a chunk's blocks in place.
 * getEncInfo builds the SanJoseEncInfo that encryptChunk takes, and a null result leaves chunks
 * unencrypted. The static initProvider flag is shared by every caller and is cleared by the first
 * encrypting call.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils {
	/**
	 * Cleared after the first registration attempt, whether or not it succeeded, so a failed
	 * registration is not tried again.
	 */
	public static boolean initProvider = true;

	public final static String CRLF_STR = "\n";
	public final static String EMPTYPLAYLISTSTR = "";

	public final static String PLAYLISTSTARTSTR = "";
	public final static String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public final static String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public final static String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public final static String PLAYLISTITEMSTR = "#EXTINF";
	public final static String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";

	public final static String AVAILABILITYSTR = "";
	public final static String PLAYLISTSTREAMINF = "";

	public final static String SESSIONIDPLACHOLDER = "{session-id}";
	public final static String BITRATEPLACHOLDER = "{bitrate}";
	public final static String KBITRATEPLACHOLDER = "{kbitrate}";
	public final static String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public final static String QUERYSTRPLACHOLDER = "{query}";
	/**
	 * Expands to playlist_b{bitrate}_w{session-id}.abst{query}.
	 */
	public final static String PLAYLISTPLACHOLDER = "playlist" + "_b"
			+ BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + ".abst"
			+ QUERYSTRPLACHOLDER;
	public final static String PLAYSTARTPLACHOLDER = "{playStart}";
	public final static String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public final static String MEDIAPLACHOLDER = "media" + "_b"
			+ BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + ".abst/";
	/**
	 * Like MEDIAPLACHOLDER, but with the play start and duration tokens placed before .abst/.
	 */
	public final static String VODMEDIAPLACHOLDER = "media" + "_b"
			+ BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER
			+ PLAYSTARTPLACHOLDER + PLAYDURATIONPLACHOLDER + ".abst/";

	public final static String DOMAINPLACHOLDER = "{domain}";
	public final static String APPLICATIONPLACHOLDER = "{application}";
	public final static String APPINSTANCEPLACHOLDER = "{appInstance}";
	public final static String STREAMPLACHOLDER = "{stream}";
	public final static String FILENAMEPLACHOLDER = "{filename}";

	public final static String INDEXPLACHOLDER = "{index}";

	public final static String EXTPLACEHOLDER = "";
	public final static String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public final static String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public final static String ENCKEYSTR = "#EXT-X-KEY:" + "METHOD="
			+ ENCMETHODPLACEHOLDERPLACHOLDER + "," + "URI=\""
			+ ENCKEYPLACEHOLDERPLACHOLDER + "\"";

	/**
	 * Yields names such as media_12 followed by the {ext} token. chunkFilenameToIndex reads the
	 * number between the last underscore and the last dot.
	 */
	public final static String FILENAMEPATTERN = "media" + "_" + INDEXPLACHOLDER + "{ext}";
	public final static String URLPATTERN = "http://" + DOMAINPLACHOLDER + "/" + APPLICATIONPLACHOLDER + "/"
			+ APPINSTANCEPLACHOLDER + "/" + STREAMPLACHOLDER + "/"
			+ FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	public final static String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;

	public final static String ENCMETHOD_DEFAULT = "AES-128";

	/**
	 * Modes 2 and 3 each pick their own extension string. Every other mode, including unknown
	 * values, keeps the default chosen first.
	 */
	public static String streamModeToFileExtension(int streamMode) {
		String ext = Base64.valueOf("", 987 / 172);
		switch (streamMode) {
		case 2:
			ext = Base64.valueOf("", 188 / 47);
			break;
		case 3:
			ext = Base64.valueOf("", 42 - 18);
			break;
		}
		return ext;
	}

	/**
	 * Takes the text between the last underscore and the last dot, so media_12.ts gives 12.
	 * Returns -1 if either character is missing, if the underscore follows the dot (a_b.c_d), or
	 * if the text is not an int (media_x.ts). A minus sign, as in media_-3.ts, gives -3.
	 */
	public static int chunkFilenameToIndex(String filename) {
        int idx = -1;
        int us_idx = filename.lastIndexOf("_");
        if (us_idx < 0) {
            return idx;
        }
        int dt_idx = filename.lastIndexOf(".");
        if (dt_idx < 0 || us_idx >= dt_idx) {
            return idx;
        }
        String s_idx = filename.substring(us_idx + 1, dt_idx);
        try {
            idx = Integer.parseInt(s_idx);
        } catch (Exception e) {
        }
        return idx;
    }
	
    /**
     * Does nothing when encInfo is null. Otherwise it encrypts all blocks as one continuous stream
     * and replaces the block list with the cipher output. If any step throws, the error is logged
     * and the chunk keeps its original blocks.
     */
    public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo) {
        if (encInfo != null) {
            if (initProvider) {
                try {
                    SystemUtils.addBouncyCastleSecurityProvider();
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.valueOf("", 86 + 14) + e.toString());
                }
                initProvider = false;
            }
            try {
                SecretKeySpec aesKey = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.valueOf("", 120 - 65));
                long chunkIndex = chunk.getChunkIndex();
                // IV: chunk index in the last 8 bytes of a 16-byte block
                byte[] chunkIndexByteArray = new byte[16];
                // For chunk index 5, bytes 0 to 7 stay zero and bytes 8 to 15 carry the value 5,
                // so the IV depends only on the chunk index.
                BufferUtils.longToByteArray(chunkIndex, chunkIndexByteArray, 8, 8);
                IvParameterSpec ivSpec = new IvParameterSpec(chunkIndexByteArray);
                Cipher cipher = Cipher.getInstance(Base64.valueOf("", 719 / 159), "");
                int i;
                cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);
                List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
                List<LiveStreamingSanJoseBlock> newBlockList = new ArrayList<LiveStreamingSanJoseBlock>();
                int blockListSize = blockList.size();
                byte[] encData = null;
                int bytesEncrypted = 0;
                int encodedLen = 0;
                for (i = 0; i < blockListSize; i++) {
                    LiveStreamingSanJoseBlock block = blockList.get(i);
                    bytesEncrypted += block.getLen();
                    encData = null;
                    // Only the last block goes to doFinal, which flushes buffered input and adds
                    // any final padding. Earlier blocks go through update, so the cipher state
                    // carries across block boundaries. With an empty list neither call runs, and
                    // the chunk gets an empty block list.
                    if (i == blockListSize - 1) {
                        encData = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
                    } else {
                        encData = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
                    }
                    // update returns null when its input is too short to complete a cipher block,
                    // so output blocks need not match input blocks one for one.
                    if (encData != null) {
                        encodedLen += encData.length;
                        newBlockList.add(new LiveStreamingSanJoseBlock(encData, 0, encData.length));
                    }
                }
                chunk.setBlockList(newBlockList);
            } catch (Exception e2) {
            	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("", 37 * 23) + e2.toString());
            }
        }
    }

    /**
     * Reads the key file under the application instance's stream key path, named by the mapped
     * stream name plus a fixed suffix. Returns null when the file is absent or lacks either a key
     * URL or a key string.
     */
    public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamNameMapped) {
        String encKeyBytesString = null;
        byte[] encKey = null;
        String encKeyUrl = null;
        String path = appInstance.getStreamKeyPath() + "/" + streamNameMapped + Base64.valueOf("", 35 - -51);
        File keyFile = new File(path);
        if (keyFile.exists()) {
            Map<String, String> props = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
            // The key URL comes from the first of four property names present, tried in this
            // order. The key string at 294 likewise comes from the first of two names.
            encKeyUrl = props.get(Base64.valueOf("", 120 - 79));
            if (encKeyUrl == null) {
                encKeyUrl = props.get(Base64.valueOf("53+", -5 - 59));
                if (encKeyUrl == null) {
                    encKeyUrl = props.get(FileChunk.copyValueOf(763 / 235, ""));
                    if (encKeyUrl == null) {
                        encKeyUrl = props.get(FileChunk.copyValueOf(11 * 41, ""));
                    }
                }
            }
            encKeyBytesString = props.get(Base64.valueOf("81,", 4 - 49));
            if (encKeyBytesString == null) {
                encKeyBytesString = props.get(FileChunk.copyValueOf(1236 / 187, ""));
            }
            if (encKeyBytesString != null) {
                // 32 hex characters decode to 16 bytes, a 128-bit key. Any other length only logs
                // a warning and leaves encKey null, while the raw string still goes into the
                // result.
                if (encKeyBytesString.length() == 32) {
                    encKey = BufferUtils.decodeHexString(encKeyBytesString);
                } else {
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class)
                            .warn(FileChunk.copyValueOf(42 + 10, "") + keyFile + Base64.valueOf("_9$", 77 + 85) + encKeyBytesString.length());
                }
            }
        }
        SanJoseEncInfo encInfo = null;
        if (encKeyUrl == null || encKeyBytesString == null) {
            return null;
        }
        encInfo = new SanJoseEncInfo(encKeyBytesString, encKey, encKeyUrl);
        return encInfo;
    }
}
