package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayReadyKeyInfoTest
{
	@Test
	public void cloneMakesTheSameHeaderAsItsKeyInfo() throws Exception
	{
		// a key info as a key server hands it on: with its DSID and a custom attribute in the header
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		keyInfo.setContentKey(new byte[]{16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1});
		keyInfo.setLicenseURL("http://127.0.0.1/license");
		keyInfo.setWRMDSID("dsid-1");
		keyInfo.addWRMCustomAttribute("CID", "content-1");

		PlayReadyKeyInfo copy = (PlayReadyKeyInfo)keyInfo.clone();
		assertEquals(keyInfo, copy);
		assertEquals(keyInfo.getWRMHeaderStr(), copy.getWRMHeaderStr());
	}
}
