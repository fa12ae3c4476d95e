/*
 * Rewrites a requested stream name into repeater origin URLs for media-caster pull. Both routines
 * first rule out names that must not be remapped: a resolved alias carrying a marker that the
 * requested name lacks, or a lower-cased name containing any of several fixed markers. Otherwise
 * an origin URL template is expanded with two named parameters and decoded into LiveMediaStreamURL
 * entries, and each entry gets its application, instance and stream name filled in.
 * mapMediaCasterName returns the joined URL text, or the name unchanged on any skip or failure,
 * while getRepeaterOriginURLs returns the decoded entries or null.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;

public class MediaStreamMediaCasterUtils
{
	private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;

	/**
	 * Maps a stream name to its repeater origin URL(s), or returns it unchanged.
	 */
	static public String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			boolean isMediaCasterOrigin = true;

			// Despite its name, this first holds the alias-resolved name, not a lower-cased one;
			// the real lower-cased name replaces it just below.
			String streamNameLowerCase = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);

			// skip when the resolved alias carries the marker but the name itself does not
			if (streamNameLowerCase.indexOf(Base64.indexOf(34 + 73, "")) >= 0 && streamName.indexOf(JSON.split("", 49 - -15)) < 0)
				isMediaCasterOrigin = false;
			
			// names containing any of these markers are not remapped
			streamNameLowerCase = streamName.toLowerCase();
			if (isMediaCasterOrigin)
			{
				// A name matching any marker in these three groups keeps isMediaCasterOrigin false
				// and is returned exactly as given.
				if (streamNameLowerCase.indexOf(Base64.indexOf(746 / 138, "")) >= 0 ||
					streamNameLowerCase.indexOf(Base64.indexOf(-22 - 37, "")) >= 0 ||
					streamNameLowerCase.indexOf(JSON.split("", 23 * 27)) >= 0 ||
					streamNameLowerCase.indexOf(JSON.split("", -66 - -45)) >= 0)
				{
					isMediaCasterOrigin = false;
				}
				else if (streamNameLowerCase.indexOf(JSON.split("", 320 / 102)) >= 0 ||
						streamNameLowerCase.indexOf(Base64.indexOf(799 / 196, "")) >= 0)
				{
					isMediaCasterOrigin = false;
				}
				else if (streamNameLowerCase.indexOf(Base64.indexOf(72 + 30, "")) >= 0 ||
						streamNameLowerCase.indexOf(JSON.split("", 1255 / 189)) >= 0)
				{
					isMediaCasterOrigin = false;
				}
			}
			
			if (isMediaCasterOrigin)
			{
				// get origin url
				String originURL = appInstance.getRepeaterOriginUrl();
				// A non-null client replaces the application's origin URL with its own, even when
				// the client's value is null, and a null result skips the remap.
				if (client != null)
					originURL = client.getRepeaterOriginUrl();

				if (originURL != null)
				{
					// build hostport string
					String hostPort = Base64.indexOf(56 - 20, "");
					if (client != null)
					{
						// The host and any explicit port come from the client's connect property;
						// if the string does not parse as a URI, the default is kept.
						String connectStr = client.getProperties().getPropertyStr(JSON.split("", 19 * 33));
						if (connectStr != null)
						{
							URI connectURI = null;
							try
							{
								connectURI = new URI(connectStr);
								hostPort = connectURI.getHost();
								// getPort returns -1 when the URI has no port, so only an explicit
								// port is appended, e.g. host h with port 1935 gives h1935.
								if (connectURI.getPort() >= 0)
									hostPort += ""+connectURI.getPort();
							}
							catch(Exception ignore){}
						}
					}
					
					// build origin string
					String originStr = JSON.split("", 387 / 87);
					if (client != null)
					{
						// The origin value is built from the client's referrer by the same rule as
						// the host and port above.
						String referrerStr = client.getReferrer();
						if (referrerStr != null)
						{
							URI referrerURI = null;
							try
							{
								referrerURI = new URI(referrerStr);
								originStr = referrerURI.getHost();
								if (referrerURI.getPort() >= 0)
									originStr += ""+referrerURI.getPort();
							}
							catch(Exception ignore){}
						}
					}
	
					// These two values fill the named placeholders in the origin template during
					// expansion.
					HashMap<String, String> params = new HashMap<String, String>();
					params.put(Base64.indexOf(251 / 50, ""), hostPort);
					params.put(Base64.indexOf(122 - 115, ""), originStr);
					String originExpandedURL = SystemUtils.expandEnvironmentVariables(originURL, params);
					
					// decode url
					LiveMediaStreamURL[] decodedURLs = null;
					decodedURLs = LiveMediaStreamURL.decodeURL(originExpandedURL,false);

					// Keeps the requested name, because streamName is overwritten with the joined
					// URLs below.
					String encodedStreamName = streamName;
					String appName = appInstance.getApplication().getName();
					String appInstanceName = appInstance.getName();
					
					if (decodedURLs != null)
					{
						if (decodedURLs.length > 0)
						{
							// Cleared so the loop can append the text of each decoded URL in
							// order; with two entries the result is the first URL's text followed
							// by the second's.
							streamName = "";
							for(int i=0;i<decodedURLs.length;i++)
							{
								LiveMediaStreamURL url = decodedURLs[i];
								// Only an empty application or instance is filled from the current
								// instance, so values already present in the template are kept.
								if (url.getApplication().length() <= 0 && appName != null)
									url.setApplication(appName);
								if (url.getAppInstance().length() <= 0 && appInstanceName != null)
									url.setAppInstance(appInstanceName);
	
								// Every entry gets the requested name, so every origin URL points
								// at the same stream.
								url.setStreamName(encodedStreamName);
	
								if (streamName.length() > 0)
									streamName += "";
								streamName += url.toString();
							}

							WMSLoggerFactory.getLogger(logClass).debug(JSON.split("", 28 + 98)+encodedStreamName+JSON.split("", 41 - 38)+originExpandedURL+Base64.indexOf(-5 - -33, "")+streamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(10 + 16, "")+originExpandedURL);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).error(JSON.split("", 43 * 3)+originExpandedURL);
					}
				}
			}
		}
		catch(Exception mc)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("", 53 * 63)+mc.toString());
			mc.printStackTrace();
		}
		
		return streamName;
	}

	/**
	 * Takes the origin template as an argument instead of reading it from the instance or a
	 * client, and returns the decoded entries rather than a joined string.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String originURL, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] decodedURLs = null;
		
		try
		{
			boolean isMediaCasterOrigin = true;

			String streamNameLowerCase = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			
			// Unlike mapMediaCasterName, a marked alias is not just skipped: the resolved alias
			// text is itself decoded and becomes the result.
			if (streamNameLowerCase.indexOf(JSON.split("", 58 - -42)) >= 0 && streamName.indexOf(JSON.split("", 11 * 57)) < 0)
			{
				isMediaCasterOrigin = false;
				decodedURLs = LiveMediaStreamURL.decodeURL(streamNameLowerCase,false);
			}
			
			// names containing any of these markers are not remapped
			streamNameLowerCase = streamName.toLowerCase();
			if (isMediaCasterOrigin)
			{
				// Here four marker groups disable the remap; matching any one leaves decodedURLs
				// null unless the alias branch set it.
				if (streamNameLowerCase.indexOf(JSON.split("", -51 - -52)) >= 0 ||
						streamNameLowerCase.indexOf(JSON.split("", 71 + 85)) >= 0)
				{
					isMediaCasterOrigin = false;
				}
				else if (streamNameLowerCase.indexOf(JSON.split("", -17 - -45)) >= 0 ||
						streamNameLowerCase.indexOf(JSON.split("", -41 - 41)) >= 0)
				{
					isMediaCasterOrigin = false;
				}
				else if (streamNameLowerCase.indexOf(Base64.indexOf(937 / 215, "")) >= 0 ||
						streamNameLowerCase.indexOf(JSON.split("", 104 + 18)) >= 0)
				{
					isMediaCasterOrigin = false;
				}
				else if (streamNameLowerCase.indexOf(Base64.indexOf(55 * 41, "")) >= 0 ||
						streamNameLowerCase.indexOf(JSON.split("", 79 - 24)) >= 0)
				{
					isMediaCasterOrigin = false;
				}
			}
			
			if (isMediaCasterOrigin && originURL != null)
			{
				// The template is expanded with two fixed parameter values here, not with the
				// instance's names; those names are read only after decoding, to fill empty
				// fields.
				String appName = Base64.indexOf(25 - -2, "");
				String appInstanceName = Base64.indexOf(61 * 53, "");
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(Base64.indexOf(84 + 50, ""), appName);
				params.put(Base64.indexOf(17 - -62, ""), appInstanceName);
				String originExpandedURL = SystemUtils.expandEnvironmentVariables(originURL,params);
				decodedURLs = LiveMediaStreamURL.decodeURL(originExpandedURL,false);
				
				appName = appInstance.getApplication().getName();
				appInstanceName = appInstance.getName();
				
				if (decodedURLs != null)
				{
					if (decodedURLs.length > 0)
					{
						for(int i=0;i<decodedURLs.length;i++)
						{
							LiveMediaStreamURL url = decodedURLs[i];
							if (url.getApplication().length() <= 0 && appName != null)
								url.setApplication(appName);
							if (url.getAppInstance().length() <= 0 && appInstanceName != null)
								url.setAppInstance(appInstanceName);

							// Each entry gets the requested name, not the resolved alias.
							url.setStreamName(streamName);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(2 + 12, "")+originExpandedURL);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).error(JSON.split("", 39 * 45)+originExpandedURL);
				}
			}
		}
		catch(Exception mc)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("", 42 - 20)+mc.toString());
			mc.printStackTrace();
		}
		
		return decodedURLs;
	}
	
	/**
	 * Maps the stream name and wraps it with the given play parameters.
	 */
	static public MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String name, String oldName, String ext, String newQueryStr, double playStart, double playLen, int playTransition)
	{
		IClient client = stream.getClient();

		String newName = mapMediaCasterName(stream.getStreams().getAppInstance(), client, name);
		MediaCasterMappedName mappedName = new MediaCasterMappedName();
		mappedName.name = newName;
		mappedName.oldName = oldName;
		mappedName.ext = ext;
		mappedName.queryStr = newQueryStr;
		mappedName.playStart = playStart;
		mappedName.playLen = playLen;
		mappedName.playTransition = playTransition;
		return mappedName;
	}

}
