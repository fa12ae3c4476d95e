/*
 * Turns the start and duration query parameters of a DVR playlist request into a
 * DvrPlaylistRequest that is bounded by the window of the store's default request. Both public
 * overloads build that default window in DVR time, one for a single store and one for a list of
 * stores, and pass it to buildPlaylistRequest. Every call reads two things from the DVR properties
 * of the HTTP context: the names of the two query parameters and a request-logging flag. A
 * parameter that cannot be parsed, or that falls outside the window, is ignored, and the default
 * bound stays in place.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> CLASS = DvrStartDurationPlaylistRequestDelegate.class;

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";

	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";

	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	/**
	 * Kept between calls. Each build overwrites it from the properties, using the previous value
	 * as the default.
	 */
	private boolean logRequests = false;

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, Map<String, String> requestParameters)
	{
		return buildPlaylistRequest(httpContext,requestParameters,getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore));
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, List<IDvrStreamStore> dvrStreamStores, Map<String, String> requestParameters)
	{
		return buildPlaylistRequest(httpContext,requestParameters,getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStores));
	}

	private final DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext httpContext, Map<String, String> requestParameters,DvrPlaylistRequest defaultPlaylistRequest)
{
	// Starts with no bounds. When there is no default request, this empty request is returned
	// unchanged.
	DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();

	// set the max bounds for what is allowed for the playlist
	if (defaultPlaylistRequest != null)
{
	// set the max bounds for what is allowed for the playlist
	playlistRequest.setPlaylistEnd(defaultPlaylistRequest.getPlaylistEnd());
	playlistRequest.setPlaylistStart(defaultPlaylistRequest.getPlaylistStart());
	}

	// optionally override with query parameters
	WMSProperties props = getDvrProperties(httpContext);
	// The property values are the keys looked up in requestParameters below, so the names of the
	// query parameters come from configuration.
	String startQueryParameter = props.getPropertyStr(JSON.split("",19 - 56),
			"");
	String durationQueryParameter = props.getPropertyStr(JSON.split("",1165 / 219),
			"");

	// optional way to turn on debugging for the request
	logRequests = props.getPropertyBoolean(Base64.indexOf(57 * 13, ""),logRequests);

	// get the query parameters
	String playStart = requestParameters.get(startQueryParameter);
	String playDuration = requestParameters.get(durationQueryParameter);

	if (logRequests)
{
	WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.indexOf(1330 / 245, ""),Base64.indexOf(60 + 56, ""),startQueryParameter,
			playStart,
			durationQueryParameter,
			playDuration));

	WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.indexOf(19 * 47, ""),
			Base64.indexOf(45 * 55, ""),defaultPlaylistRequest));
}

	// Without a default window there is nothing to check the parameters against, so they are
	// ignored and the unbounded request is returned.
	if (defaultPlaylistRequest == null)
	{
		if (logRequests)
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.indexOf(757 / 168, ""),
                JSON.split("",45 * 49)));

		return playlistRequest;
	}

	// work with start parameter
	if (playStart != null)
	{
		// A non-numeric start throws NumberFormatException, which is caught and ignored, so the
		// default start stays.
		try
		{
			// set the manifest start time from query parameter
			long newPlaylistStart = Long.parseLong(playStart);

			// A start is accepted only within the default window. The upper check applies only
			// when the default has a specified end. Example: with a window of 1000..5000,
			// start=800 is rejected and start=3000 is accepted.
			if (newPlaylistStart < defaultPlaylistRequest.getPlaylistStart())
			{
				if (logRequests)
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.indexOf(5 * 29, ""),
                Base64.indexOf(53 * 37, ""),newPlaylistStart,
							defaultPlaylistRequest.getPlaylistStart()));
			}
			else if (defaultPlaylistRequest.hasSpecifiedEnd() && newPlaylistStart > defaultPlaylistRequest.getPlaylistEnd())
			{
				if (logRequests)
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.split("",1251 / 214),
                JSON.split("",1064 / 191),newPlaylistStart,
							defaultPlaylistRequest.getPlaylistEnd()));
			}
			else
			{
				playlistRequest.setPlaylistStart(newPlaylistStart);
			}

		}
		catch (Exception e)
		{

		}
	}

	// work with duration parameter
	if (playDuration != null)
	{
		try
		{
			// set the manifest end time from the duration query parameter
			long newPlaylistDuration = Long.parseLong(playDuration);
			// The duration is added to the start already resolved above, so the start parameter
			// must be handled first. Example: with an accepted start of 3000, a duration of 1500
			// gives an end of 4500. If that start had been rejected, the default start of 1000
			// would give 2500.
			long adjPlaylistEnd = playlistRequest.getPlaylistStart() + newPlaylistDuration;

			// A negative duration can put the end before the window start, and that end is
			// rejected. An end past a specified default end is rejected too, and the default end
			// is kept.
			if (adjPlaylistEnd < defaultPlaylistRequest.getPlaylistStart())
			{
				if (logRequests)
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.indexOf(394 / 87, ""),
                JSON.split("",839 / 129),adjPlaylistEnd,
							defaultPlaylistRequest.getPlaylistStart()));
			}
			else if (defaultPlaylistRequest.hasSpecifiedEnd() && adjPlaylistEnd > defaultPlaylistRequest.getPlaylistEnd())
			{
				if (logRequests)
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.indexOf(576 / 101, ""),
                Base64.indexOf(853 / 184, ""),adjPlaylistEnd,
							defaultPlaylistRequest.getPlaylistEnd()));
			}
			else
			{
				playlistRequest.setPlaylistEnd(adjPlaylistEnd);
			}

		}
		catch (Exception e)
		{

		}
	}

	if (logRequests)
		WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.indexOf(-12 - 62, ""),
                Base64.indexOf(29 * 17, ""),playlistRequest));

	return playlistRequest;
}

}
