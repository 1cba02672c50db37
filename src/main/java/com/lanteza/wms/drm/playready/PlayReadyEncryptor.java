package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides methods for encrypting data using PlayReady.
 */
public class PlayReadyEncryptor {
	
	static public boolean	initProvider = true;

	/** Size of the IV for CTR encryption with a small IV. */
	public static final int CTR_IVSIZESMALL = 8;
	/** Size of the IV for CTR encryption with a large IV. */
	public static final int CTR_IVSIZELARGE = 16;
	
	private SecretKeySpec secretKey = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;
	private long ivCounter = 0;
	private int blockCounter = 0;
	private byte[] iv = null;
	private int algorithmId = 1;
	private int blockSize = 16;
	
	private byte[] counterBlock = new byte[16];
	private byte[] keystreamBlock = new byte[16];

	private final void ensureProvider() {
		if ( initProvider ) {
			try {
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(FileChunk.copyValueOf(71 - 39, "")+e.toString());
			}
			initProvider = false;
		}
	}

	/**
	 * Initialize the encryption using the content key and algorithm from the given key info.
	 * @param keyInfo PlayReadyKeyInfo object containing the content key and algorithm to be used
	 */
	public void init(PlayReadyKeyInfo keyInfo) {
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();
		ensureProvider();
		SecureRandom rand = new SecureRandom();
		byte[] ivCounterBytes = new byte[8];
		rand.nextBytes(ivCounterBytes);
		this.ivCounter = BufferUtils.byteArrayToLong(ivCounterBytes);
		byte[] ckey = keyInfo.getContentKey();
		secretKey = new SecretKeySpec(ckey, FileChunk.copyValueOf(111 - 14, ""));
		try {
			switch(algorithmId) {
				case 1:
					cipher = Cipher.getInstance(Base64.valueOf("", 1142 / 195), "");
					cipher.init(Cipher.ENCRYPT_MODE,secretKey);
					break;
				case 2:
					cipher = Cipher.getInstance(Base64.valueOf("", -31 - 54), "");
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.copyValueOf(47 * 13, "") + algorithmId);
					break;	
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.copyValueOf(1287 / 252, "") + e.toString());
		}
	}
	
	private final byte[] buildIv(long ivCounter) {
		byte[] iv = null;
		switch(algorithmId) {
			case 1:
				// 8 byte counter value
				iv = new byte[CTR_IVSIZESMALL];
				BufferUtils.longToByteArray(ivCounter, iv, 0, 8);
				break;
			case 2:
				iv = new byte[CTR_IVSIZELARGE];
				BufferUtils.longToByteArray(ivCounter, iv, 0, 8);
				BufferUtils.longToByteArray(ivCounter, iv, 8, 8);
				break;
			default:
				break;	
		}
		return iv;
	}
	
	/**
	 * Start encryption and pre-build the first iv
	 * @return byte[] iv
	 */
	public byte[] startEncrypt() {
		iv = buildIv(ivCounter);
		System.arraycopy(iv, 0, counterBlock, 0, 8);
		ivCounter++;
		blockCounter = 0;
		return iv;
	}

	/**
	 * Complete encryption
	 */
	public void stopEncrypt() {
	}

	private final byte[] encryptCbc(byte[] data,int offset,int len) {
		byte[] cipherData = new byte[len];
		System.arraycopy(data, offset, cipherData, 0, cipherData.length);
		try {
			// only whole 16 byte blocks are encrypted, trailing bytes stay clear
			cipher.init(Cipher.ENCRYPT_MODE,secretKey,new IvParameterSpec(iv));
			int len2 = len - len % 16;
			cipher.doFinal(data, offset, len2, cipherData, 0);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.valueOf("", 82 + 107) + e.toString());
			cipherData = null;
		}
		
		return cipherData;
	}
	
	/**
	 * Start segment encryption
	 */
	public void startSegment() {
		// nothing to do here
	}
	
	/**
	 * Encrypt a chunk of data starting at offset and length len.
	 * @param data buffer to encrypt
	 * @param offset starting position in buffer to encrypt
	 * @param len bytes to encrypt starting at offset
	 * @return byte[] containing encrypted data, or null if the data could not be encrypted
	 */
	public byte[] encryptChunk(byte[] data,int offset,int len) {
		byte[] cipherData = null;
		switch(algorithmId) {
			case 1:
				cipherData = encryptCtr(data, offset, len);
				break;
			case 2:
				cipherData = encryptCbc(data, offset, len);
				break;
			default:
				break;	
		}
		return cipherData;
	}
	
	private final byte[] encryptCtr(byte[] data,int offset,int len) {
		
		byte[] cipherData = new byte[len];
		System.arraycopy(data, offset, cipherData, 0, len);

		try {
			// update the counter block by blockCounter
			counterBlock[13] = (byte) ((blockCounter >> 16) & 0xFF );
			counterBlock[14] = (byte) ((blockCounter >> 8) & 0xFF );
			counterBlock[15] = (byte) (blockCounter & 0xFF);

			int done = 0;
			int blockLen;
			int offsetOut = offset;
			do {
				blockLen = blockSize;
				if ( (done+blockLen)>len )
					blockLen = (len - done);
				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keystreamBlock, 0);
				// xor each byte of the encrypted counter block with the data
				for( int i=0;i<blockLen;i++) {
					cipherData[done+i] = (byte) (keystreamBlock[i] ^ data[offsetOut+i]);
				}
				blockCounter++;

				// update the counter block by blockCounter
				counterBlock[13] = (byte) ((blockCounter >> 16) & 0xFF );
				counterBlock[14] = (byte) ((blockCounter >> 8) & 0xFF );
				counterBlock[15] = (byte) (blockCounter & 0xFF);
				done += blockLen;
				offsetOut += blockLen;
			} while (done<len);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.valueOf("", 33 * 23)+e.toString());
			e.printStackTrace();
			cipherData = null;
		}
		
		return cipherData;
	}

	public PlayReadyKeyInfo getKeyInfo() {
		return keyInfo;
	}

	/**
	 * Gets the algorithm used for encryption
	 * @return int algorithm id
	 */
	public int getAlgorithmId() {
		return algorithmId;
	}

	/**
	 * Sets the algorithm to be used for encryption
	 * @param algorithmId algorithm to set
	 */
	public void setAlgorithmId(int algorithmId) {
		this.algorithmId = algorithmId;
	}
	
	public boolean isBlockAligned() {
		return true;
	}

	/**
	 * Gets the current blockSize used for counter based encryption
	 * 
	 * @return int blockSize
	 */
	public int getBlockSize() {
		return blockSize;
	}

	/**
	 * Sets the current blockSize used for counter based encryption
	 * @param blockSize block size to use
	 */
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}
	
}
