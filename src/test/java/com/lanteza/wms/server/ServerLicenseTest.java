/*
 * Creates a vhost, an application instance and a clientless stream, then asks the stream map for a
 * licence of the DRM type. It checks that the holder is invalid and that neither the instance's
 * counter nor the server's counter recorded an acceptance.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import org.junit.Test;

/*
 * Behind the licence gate no licence is loaded: a licensed add-on's licence request (a DRM module's, one per
 * stream) is refused; neither the application instance's licence counter nor the server's, which the vhost
 * joins through the application's and the vhost's validators, grants it.
 */
public class ServerLicenseTest
{
	private static final int LICENSE_DRM = 5;

	@Test
	public void licensedAddOnIsRefusedWithoutALicence()
	{
		// Precondition: the licence gate is closed.
		assertFalse(ApplicationUtils.isGood());
		// The singleton needs its server before it can create a vhost.
		VHostSingleton.setServer(Server.getInstance());
		VHost vhost = (VHost)VHostSingleton.getInstance("licensetest", true);
		try
		{
			ApplicationInstance appInstance = (ApplicationInstance)new Application("app", vhost).getAppInstance("inst");
			MediaStreamMap streams = appInstance.getStreams();
			IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "live");

			LicenseHolder licenseHolder = streams.addLicense(stream, LICENSE_DRM);

			assertFalse(licenseHolder.isValid());
			assertEquals(0, appInstance.getLicenseCounter(LICENSE_DRM).getTotalAccepted());
			assertEquals(0, Server.getInstance().getLicenseCounter(LICENSE_DRM).getTotalAccepted());
		}
		finally
		{
			// Removes the test vhost so it does not outlive the test.
			VHostSingleton.remove("licensetest");
		}
	}
}
