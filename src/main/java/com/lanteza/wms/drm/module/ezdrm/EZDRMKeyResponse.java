/*
 * Plain holder filled by EZDRMUtils.parseResponse; any field stays null when its element is
 * missing from the answer, and toString leaves out the content key and checksum.
 */
package com.lanteza.wms.drm.module.ezdrm;

/**
 * A PlayReady key as the key service returns it: content key and checksum in Base64, key id in hex
 * and the license acquisition URL.
 */
public class EZDRMKeyResponse
{
	public String contentKey = null;
	public String keyId = null;
	public String keyChecksum = null;
	public String licenseURL = null;

	public String toString()
	{
		return "EZDRMKeyResponse: keyId:" + keyId + " licenseURL:" + licenseURL;
	}
}
