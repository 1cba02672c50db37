/*
 * Decides whether a LicenseHolder is valid for a LicenseCounter, given an authorization token.
 */
package com.lanteza.wms.client;

public interface ILicenseValidator
{
	public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] authToken);
}
