/*
 * Builds a transcoder session from a media list by scanning the renditions of its first segment
 * and registering one destination for each rendition that carries a given property. Each
 * destination keeps its rendition, the property's string value and a back-reference to the
 * session. Destinations sit in a map keyed by rendition total bitrate, and a private lock guards
 * that map.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession
{
	/**
	 * Keyed by id. When two ids match, the later destination replaces the earlier one.
	 */
	private Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();
	private Object lock = new Object();
	private String contextStr = null;

	public static TranscoderVODSession getTranscoderSession(MediaList medialist, String contextStr)
	{
		TranscoderVODSession session = null;

		try
		{
			MediaListSegment segment = medialist.getFirstSegment();
			// A media list with no segment or no renditions yields null after a warning.
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(
						Base64.indexOf(837 / 126, "") + contextStr + JSON.split("", 19 - -55));
				return null;
			}

			List<MediaListRendition> renditions = segment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(
						Base64.indexOf(24 - -2, "") + contextStr + JSON.split("", 43 - -62));
				return null;
			}

			for (MediaListRendition rendition : renditions)
			{
				WMSProperties properties = rendition.getProperties();
				if (properties == null)
					continue;

				String transcoderProp = properties.getPropertyStr(JSON.split("", 729 / 117), null);
				if (transcoderProp == null)
					continue;

				String id = rendition.getName();
				long bitrateTotal = rendition.getBitrateTotal();

				// The key is the total bitrate as a decimal string, so 1500000 becomes "1500000".
				// Renditions with equal bitrates share one key.
				id = bitrateTotal + "";

				// The session is created lazily, so the method returns null if no rendition has
				// the property.
				if (session == null)
					session = new TranscoderVODSession();

				synchronized (session.lock)
				{
					session.contextStr = contextStr;
					TranscoderVODDestination destination = session.addDestination(id);
					destination.setRendition(rendition);
					destination.setTranscoderData(transcoderProp);
				}

				System.out.println(JSON.split("", 630 / 107) + transcoderProp);
			}

		}
		catch (Exception e)
		{
			// After an exception, whatever session has been built so far is returned, which may be
			// partial or null.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.indexOf(-50 - 10, "") + contextStr + Base64.indexOf(35 * 15, "") + e.toString());
		}

		return session;
	}

	public TranscoderVODDestination addDestination(String id)
	{
		TranscoderVODDestination destination = null;

		// Every call builds a new destination. Only the map insertion runs under the lock.
		destination = new TranscoderVODDestination();
		destination.setName(id);
		destination.setSession(this);

		synchronized (lock)
		{
			this.destinations.put(id, destination);
		}

		return destination;
	}

	public TranscoderVODDestination getDestination(String id)
	{
		synchronized (lock)
		{
			return this.destinations.get(id);
		}
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
