/*
 * Callbacks that receive the licence counter and the holder on accept, reject or disconnect, each
 * with a Date and a long time; reject also gets an error number.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter counter, LicenseHolder licenseHolder, Date date, long time);
	public void onRejectLicense(LicenseCounter counter, LicenseHolder licenseHolder, int errno, Date date, long time);
	public void onDisconnect(LicenseCounter counter, LicenseHolder licenseHolder, boolean accepted, Date date, long time);
}
