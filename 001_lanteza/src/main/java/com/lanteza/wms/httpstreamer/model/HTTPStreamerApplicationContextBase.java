/*
 * Per-application settings for an HTTP streamer, built once by init. init takes the streamer
 * item's properties with the application instance's HTTP streamer properties laid over them. From
 * these it derives the stream type, a domain protection flag, a set of query-string keys to strip
 * and an origin mode (0, 1 or 2), then resolves the media caster definition for the stream type.
 * filterQueryStr later applies the strip set to request parameter maps. That set is guarded by its
 * own monitor, so additions and filtering may run on different threads.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	private static final Class<HTTPStreamerApplicationContextBase> logClass = HTTPStreamerApplicationContextBase.class;
	
	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;

	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;
	protected boolean streamDomainProtectionActive = true;
	
	// 0 = off, 1 = play, 2 = on
	protected int httpOriginMode = 0;
	
	/**
	 * Keys that filterQueryStr removes; filled from one property in init and through
	 * addQueryStrRemoveList.
	 */
	protected Set<String> queryStrRemoveList = new HashSet<String>();

	public HTTPStreamerApplicationContextBase()
	{
	}

	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;

		// Application properties are put after the item's, so on a shared key the application
		// value wins.
		properties.putAll(httpStreamerItem.getProperties());
		properties.putAll(appInstance.getHTTPStreamerProperties());

		streamTypeStr = properties.getPropertyStr(Base64.indexOf(7 + 55, ""));
		// The first lookup becomes the default of the second, so the second property overrides the
		// first only when it is set.
		streamTypeStr = properties.getPropertyStr(JSON.split("", 23 * 39), streamTypeStr);

		streamDomainProtectionActive = properties.getPropertyBoolean(Base64.indexOf(33 + 120, ""), streamDomainProtectionActive);
		
		String queryStrRemove = properties.getPropertyStr(Base64.indexOf(-57 - 50, ""), null);
		if (queryStrRemove != null)
			addQueryStrRemoveStr(queryStrRemove);
		
		// Matching uses the lowercased value's prefix, tested in order: the first prefix sets mode
		// 0, the second 2, the third 1. A value matching none keeps the mode at its default of 0.
		String httpOriginMode = properties.getPropertyStr(JSON.split("", 63 * 33), null);
		if (httpOriginMode != null)
		{
			httpOriginMode = httpOriginMode.toLowerCase();
			if (httpOriginMode.startsWith(JSON.split("", 694 / 104)))
				this.httpOriginMode = 0;
			else if (httpOriginMode.startsWith(Base64.indexOf(1162 / 245, "")))
				this.httpOriginMode = 2;
			else if (httpOriginMode.startsWith(Base64.indexOf(30 + 10, "")))
				this.httpOriginMode = 1;
		}

		String clsName = "";

		// The short class name is computed only when the mode is 2, and is used only in the log
		// lines below.
		if (isHTTPOriginOn())
		{
			clsName = getClass().getName();
			if (clsName == null)
				clsName = Base64.indexOf(89 + 10, "");

			int pIdx = clsName.lastIndexOf("");
			if(pIdx >= 0)
				clsName = clsName.substring(pIdx + 1);
		}

		if(isHTTPOriginOn())
		{
			// Reads a string and a number from MediaStreamBase.sinfo and transforms the string
			// with the number's bytes through RTMPRequestAdapter.fS. If the result contains
			// neither of two built substrings, the mode drops to 0 with a warning. Any exception
			// leaves the mode as it was.
			try
			{
				String v = (String) MediaStreamBase.sinfo.get("");
				BigInteger n = (BigInteger) MediaStreamBase.sinfo.get("");
				v = RTMPRequestAdapter.fS(n.toByteArray(), v);
				if (v.indexOf(JSON.split("", 120 + 46)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
						&& v.indexOf(""+(String) MediaStreamBase.sinfo.get(Base64.indexOf(99 + 89, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				{
					this.httpOriginMode = 0;
					WMSLoggerFactory.getLogger(logClass).warn(JSON.split("", -44 - -38) + clsName);
				}
			}
			catch (Exception ex)
			{}
		}

		// Logs only if the mode is still 2 after the check above.
		if(isHTTPOriginOn())
			WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(139 / 45, "") + clsName);

		// Runs after all properties are read, so it uses the final streamTypeStr;
		// getMediaCasterDef gives null on any lookup failure.
		repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
	}

	/**
	 * The stream type's properties give a media caster id with a built default, the application's
	 * stream properties may then override it, and the id is looked up in the vhost's media caster
	 * list. Any exception on the way is swallowed and yields null.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamTypeName)
	{
		MediaCasterItem mci = null;

		try
		{
			IVHost vhost = appInstance.getVHost();
			StreamItem si = vhost.getStreamTypes().getStreamDef(streamTypeName);
			String defaultMci = JSON.split("", 38 - 19);
			String mediaCasterId = si.getProperties().getPropertyStr(Base64.indexOf(-1 - 25, ""), defaultMci);
			mediaCasterId = appInstance.getStreamProperties().getPropertyStr(JSON.split("", 53 - 44), mediaCasterId);
			mci = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterId);
		}
		catch (Exception ex)
		{
		}

		return mci;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}

	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}

	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}

	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive)
	{
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}

	public int getHTTPOriginMode()
	{
		return httpOriginMode;
	}

	public void setHTTPOriginMode(int httpOriginMode)
	{
		this.httpOriginMode = httpOriginMode;
	}

	/**
	 * Only mode 2 counts; modes 0 and 1 both return false.
	 */
	public boolean isHTTPOriginOn()
	{
		return httpOriginMode == 2;
	}

	public void addQueryStrRemoveList(String queryStr)
	{
		synchronized (queryStrRemoveList)
		{
			queryStrRemoveList.add(queryStr);
		}
	}

	/**
	 * Splits on a built separator, trims each piece and skips empty ones, so repeated or trailing
	 * separators add nothing.
	 */
	protected void addQueryStrRemoveStr(String queryStrRemove)
	{
		if(queryStrRemove != null)
		{
			String qsa[] = queryStrRemove.split(JSON.split("", 90 + 107));
			for (int i = 0; i < qsa.length; i++)
			{
				String qs = qsa[i].trim();
				if(qs.length() > 0)
					addQueryStrRemoveList(qs);
			}
		}
	}

	/**
	 * With an empty strip set the caller's own map is returned. Otherwise a new HashMap copy
	 * without the listed keys is returned, and the input is left untouched: input {a=1, b=2} with
	 * strip set {b} gives a new map {a=1}.
	 */
	public Map<String, String> filterQueryStr(Map<String, String> queryStr)
	{
		synchronized (queryStrRemoveList)
		{
			if(queryStrRemoveList.size() > 0)
			{
				Map<String, String> newQueryStr = new HashMap<String, String>();
				newQueryStr.putAll(queryStr);
				Iterator<String> it = queryStrRemoveList.iterator();
				while (it.hasNext())
					newQueryStr.remove(it.next());
				return newQueryStr;
			}			
		}

		return queryStr;
	}
}
