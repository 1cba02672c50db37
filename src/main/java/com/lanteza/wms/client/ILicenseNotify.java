/*
 * Listener callbacks for a license being accepted, rejected or released, shaped like
 * IConnectionNotify, with each event's time as a Date and a long.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date timeStamp, long connectCount);
	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reason, Date timeStamp, long connectCount);
	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean rejectedClient, Date timeStamp, long connectCount);
}
