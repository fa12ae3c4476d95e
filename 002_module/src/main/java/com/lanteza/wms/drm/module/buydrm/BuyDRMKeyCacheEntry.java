/*
 * Cache entry pairing key info with a content id, a media id and a timecode. The timecode is a
 * public field that also has a setter; the other fields are reached only through accessors.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheEntry
{
	public long timecode = 0;
	private PlayReadyKeyInfo keyInfo = null;
	private String contentId = null;
	private String mediaId = null;

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}
}
