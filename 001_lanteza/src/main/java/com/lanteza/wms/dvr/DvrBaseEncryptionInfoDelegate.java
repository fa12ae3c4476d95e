package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Gives the encryption info stored with a chunk entry for the asked encryption type (1 Cupertino, 2 PlayReady).
 */
public class DvrBaseEncryptionInfoDelegate
{
	public DvrBaseEncryptionInfoDelegate()
	{
	}

	/**
	 * Only chunk entries carry encryption info. Any other entry, or a chunk with no holder, gives
	 * null.
	 */
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int chunkIndex, DvrManifestEntry dvrManifestEntry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore)
	{
		if (!(dvrManifestEntry instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder holder = ((DvrManifestChunkEntry)dvrManifestEntry).getEncryptions();
		if (holder == null)
			return null;
		return holder.getEncryption(encryptionType);
	}
}
