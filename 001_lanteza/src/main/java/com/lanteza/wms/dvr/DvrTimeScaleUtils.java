/*
 * Rewrites a playlist request given in packet or UTC time as a new DVR-time request through the
 * store's time map. It returns the original request when there is nothing to convert.
 */
package com.lanteza.wms.dvr;

/**
 * Converts playlist requests made in packet or UTC time into DVR time.
 */
public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		if (store == null || store.getManifest() == null)
			return request;
		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null || request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME || timeMap == null)
			return request;

		IDvrConstants.DvrTimeScale timeScale = request.getTimeScale();
		DvrPlaylistRequest ret = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		// Only a positive start is converted, and the results are clamped so a start is at least 0
		// and an end at least 1.
		if (request.getPlaylistStart() > 0)
			ret.setPlaylistStart(Math.max(0, timeMap.toDvr(request.getPlaylistStart(), timeScale)));
		if (request.hasSpecifiedEnd())
			ret.setPlaylistEnd(Math.max(1, timeMap.toDvr(request.getPlaylistEnd(), timeScale)));
		return ret;
	}
}
