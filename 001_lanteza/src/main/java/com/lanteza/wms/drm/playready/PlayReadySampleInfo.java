/*
 * Public fields describing one sample's key, IV and sub-sample layout; the IV size defaults to 8.
 */
package com.lanteza.wms.drm.playready;

public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public boolean isLocalKeyId = false;
	public int ivSize = 8;
	public byte[] keyID = null;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;
}
