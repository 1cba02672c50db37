/*
 * Encrypts the pieces of one chunk with a javax.crypto Cipher keyed from a CupertinoEncInfo. init
 * must run before encryptChunk: it registers the security provider once per process, then builds
 * the key spec, a per-chunk IV and the cipher in encrypt mode. encryptChunk passes data through
 * update and finishes with doFinal on the last block, and close drops the key and cipher.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptor
{
	/**
	 * Static, so only the first init in the process adds the provider; it is cleared even when
	 * adding fails, so there is no retry.
	 */
	public static boolean initProvider = true;
    SecretKeySpec keySpec = null;
    Cipher cipher = null;
    
    public CupertinoEncryptor()
    {
    	
    }
    
    public void init(CupertinoEncInfo encInfo,int chunkIndex)
    {
    	if (initProvider)
    	{
    		try {
				SystemUtils.addBouncyCastleSecurityProvider();
			} catch (Exception e) {
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 466 / 80) + e.toString());
			}
			initProvider = false;
    	}
       
        
        // init Key
    	this.keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.copyValueOf(27 * 45, ""));
    	
        // init IV
    	byte[] encIVBytes = new byte[16];
    	BufferUtils.longToByteArray(chunkIndex, encIVBytes, 8, 8);
       
        IvParameterSpec encIV = new IvParameterSpec(encIVBytes);
        
        // Setup failures are only logged; init gives callers no sign that the cipher is unusable.
        try {
			this.cipher = Cipher.getInstance(Base64.valueOf("", 43 * 7), "");
			this.cipher.init(Cipher.ENCRYPT_MODE, this.keySpec,encIV);
		} catch (Exception e) {
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.copyValueOf(663 / 171, "") + e.toString());
		}
        
        
    }
    
    public void close()
    {
    	this.keySpec = null;
    	this.cipher = null;
    }
    
    public byte[] encryptChunk(byte[] buffer,int offset,int bytes, boolean lastBlock)
    {
    	byte[] encBytes = null;

    	// Returns null when the cipher throws; Cipher.update may also return null when the input
    	// is too short to produce a new block.
    	try {
    		if (lastBlock)
    			// finish the cipher with the last block
    			encBytes = cipher.doFinal(buffer,offset,bytes);
    		else
    			encBytes = cipher.update(buffer,offset,bytes);
		} catch (Exception e) {
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.copyValueOf(-11 - -47, "") + e.toString());
		}
    	
    	return encBytes;
    }

}
