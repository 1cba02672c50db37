/*
 * Carries one stream's encryption settings: the key string as read, its decoded bytes, the key
 * URL, an optional repeater form of the key and an internal flag. Two static helpers convert key
 * bytes to and from a repeater key. Each hashes a key phrase into cipher key bytes, then encrypts
 * or decrypts with them.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo {
	public static final int ENCKEYBITLENGTH = 128;
    public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;
    public static final String HASH_ALGO = "";
    public static final String ENCRYPT_ALGO = "";
    private String encKey = null;
    private String encUrl = null;
    private byte[] encKeyBytes = null;
    private byte[] encRepeaterBytes = null;
    private boolean internal = false;

    /**
     * encRepeaterBytes stays null and internal false until set. The first five assignments only
     * restate the field defaults.
     */
    public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl) {
        this.encKey = null;
        this.encUrl = null;
        this.encKeyBytes = null;
        this.encRepeaterBytes = null;
        this.internal = false;
        this.encKey = encKey;
        this.encUrl = encUrl;
        this.encKeyBytes = encKeyBytes;
    }

    /**
     * Hashes keyPhrase joined with a fixed suffix into the cipher key, then encrypts encKey with
     * it (mode 1 is Cipher.ENCRYPT_MODE). getBytes uses the platform default charset, so a
     * non-ASCII phrase can give different keys on different platforms. Any failure is logged and
     * returns null.
     */
    public static byte[] encryptionKeyToRepeaterKey(byte[] encKey, String keyPhrase) {
        byte[] finalKey = null;
        try {
            byte[] hashkey = MessageDigest.getInstance(Base64.valueOf("", 11 * 57)).digest((keyPhrase + "" + Base64.valueOf("", 851 / 199)).getBytes());
            KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.copyValueOf(124 + 105, ""));
            kgen.init(128);
            SecretKeySpec skey = new SecretKeySpec(hashkey, Base64.valueOf("", 90 + 21));
            Cipher cipher = Cipher.getInstance(FileChunk.copyValueOf(35 * 59, ""));
            cipher.init(1, skey);
            finalKey = cipher.doFinal(encKey);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.valueOf("", 54 - 35) + e.toString());
        }
        return finalKey;
    }
    
    /**
     * Builds its key from keyPhrase in the same outline, but decrypts (mode 2 is
     * Cipher.DECRYPT_MODE). Failures are logged and return null.
     */
    public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKey, String keyPhrase) {
        byte[] finalKey = null;
        try {
            byte[] hashkey = MessageDigest.getInstance(Base64.valueOf("", 66 - 47)).digest((keyPhrase + "" + Base64.valueOf("", 727 / 118)).getBytes());
            KeyGenerator kgen = KeyGenerator.getInstance(Base64.valueOf("", 31 * 29));
            kgen.init(128);
            SecretKeySpec skey = new SecretKeySpec(hashkey, FileChunk.copyValueOf(748 / 178, ""));
            Cipher cipher = Cipher.getInstance(FileChunk.copyValueOf(19 * 29, ""));
            cipher.init(2, skey);
            finalKey = cipher.doFinal(repeaterKey);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.copyValueOf(600 / 111, "") + e.toString());
        }
        return finalKey;
    }

	public String getEncKey() {
		return encKey;
	}

	public void setEncKey(String encKey) {
		this.encKey = encKey;
	}

	public String getEncUrl() {
		return encUrl;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes() {
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes) {
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public boolean isInternal() {
		return internal;
	}
	
	public void setInternal(boolean internal) {
		this.internal = internal;
	}

}
