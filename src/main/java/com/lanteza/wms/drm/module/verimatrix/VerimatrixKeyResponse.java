/*
 * Result holder for a key server request. code stays -1 until a status is set, and isGoodKey
 * accepts only a 2xx status carrying exactly KEY_SIZE bytes, so a 2xx answer with a 32-byte key is
 * still rejected.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * The answer of the key server: the HTTP status, the key file's bytes, and where clients fetch the key.
 */
public class VerimatrixKeyResponse
{
	public static final int KEY_SIZE = 16;

	public int code = -1;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;

	/**
	 * @return true when the server answered 2xx with a key of AES-128 size.
	 */
	public boolean isGoodKey()
	{
		return code >= 200 && code < 300 && key != null && key.length == KEY_SIZE;
	}

	public String toString()
	{
		return "VerimatrixKeyResponse: code:" + code + " keySize:" + (key == null ? -1 : key.length) + " location:" + location + " locationBase:" + locationBase;
	}
}
