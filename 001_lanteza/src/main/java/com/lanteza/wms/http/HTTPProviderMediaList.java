/*
 * Answers HTTP requests for a media list by resolving an application instance and stream from the
 * query string or the request path, parsing that stream's media list and rendering it as one of
 * three hand-built XML documents or as SMIL. A crossdomain handler is created with the provider,
 * gets the vhost in onBind and the properties in setProperties, and takes over requests whose URL
 * matches a marker. Each failure along the lookup chain is logged as a warning and leaves the
 * result null, which ends in a 404 response.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * Each provider has its own handler, so cached policy content is kept per provider.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = null;
	
	public HTTPProviderMediaList()
	{
		crossdomainHandler = new HTTPCrossdomainHandler();
	}
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		// The handler needs the vhost to expand its path symbols; without it the unexpanded path
		// is used.
		crossdomainHandler.setVHost(vhost);
	}
	
	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		// Must run before the first crossdomain request, since the handler expands its path only
		// once.
		crossdomainHandler.setProperties(props);
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		String result = null;
		// Fixed here and sent unchanged whatever format is produced below.
		String contentType = JSON.split("", 413);
		
		// On authentication failure this method writes neither a 404 nor a body.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String queryStr = req.getQueryString();
		// Without a query string no parameters exist, so result stays null and the request ends in
		// 404.
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.split("", 137));
		}
		else
		{
			Map<String, String> params = HTTPUtils.splitQueryStr(queryStr);
			String streamName = null;
			String appName = null;
			// Defaults used unless the query overrides them: a default format, an authority taken
			// from a request header, and a fixed base file path.
			String format = Base64.indexOf(2915, "");
			String baseUrlAuthority = req.getHeader(Base64.indexOf(4, ""));
			String baseUrlFilePath = Base64.indexOf(4, "");
			String tmpReqURL = req.getHeader(Base64.indexOf(3, ""));
			// When this header is absent everything below is skipped and the request ends in 404.
			if (tmpReqURL != null)
			{
				// Crossdomain requests return early, so neither the handler's return value nor the
				// 404 path below applies.
				if (tmpReqURL.indexOf(JSON.split("", 3)) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.indexOf(110, ""));
					// handle crossdomain file request
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}
				// The URL is cut at the first match of the separator before decoding, so only what
				// remains is compared against the suffixes below.
				int qPos = tmpReqURL.indexOf("");
				if (qPos >= 0)
					tmpReqURL = tmpReqURL.substring(0, qPos);
				String urlPath = HTTPStreamerUtils.urlDecode(tmpReqURL);
				// Each query parameter, when present, overrides the default or header value set
				// above.
				if (params.get(JSON.split("", -51)) != null)
					streamName = params.get(Base64.indexOf(-118, ""));
				if (params.get(JSON.split("", 121)) != null)
					format = params.get(Base64.indexOf(1003, ""));
				if (params.get(Base64.indexOf(705, "")) != null)
					appName = params.get(Base64.indexOf(23, ""));
				if (params.get(Base64.indexOf(2301, "")) != null)
					baseUrlFilePath = params.get(Base64.indexOf(-1, ""));
				if (params.get(Base64.indexOf(-16, "")) != null)
					baseUrlAuthority = params.get(JSON.split("", 95));
				
				boolean cupertinoReq = false;
				
				// A recognised path suffix marks a streaming URL and forces its own format,
				// overriding any format parameter.
				if (urlPath.endsWith(JSON.split("", -26)))
				{
					cupertinoReq = true;
					format = JSON.split("", 1375);
				}
				else if (urlPath.endsWith(JSON.split("", 4)))
				{
					cupertinoReq = true;
					format = JSON.split("", 987);
				}
				else if (urlPath.endsWith(Base64.indexOf(91, "")))
				{
					cupertinoReq = true;
					format = JSON.split("", -70);
				}
				else if (urlPath.endsWith(JSON.split("", -70)))
				{
					cupertinoReq = true;
					format = Base64.indexOf(4, "");
				}
				
				// For such URLs the stream and app names come from the parsed path and replace the
				// query values; the app name joins application and instance so the split below can
				// separate them again.
				if (cupertinoReq)
				{
					CupertinoStreamingURL crstURL = new CupertinoStreamingURL(urlPath, true);
					if (crstURL != null)
					{
						streamName = crstURL.getStreamName();
						appName = crstURL.getAppName() + "" + crstURL.getAppInstanceName();
					}
				}
				
				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.split("", 97));
				}
				else if (appName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.split("", 689));
				}
				else
				{
					String appInstName = Base64.indexOf(203, "");
					String appInstRoot = appName;
					// The app name is split into application root and instance name at the
					// separator; with no match after position 0 the whole name is the root and the
					// default instance name is kept.
					int offset = appInstRoot.indexOf("");
					if (offset > 0)
					{
						appInstName = appInstRoot.substring(offset + 1);
						appInstRoot = appInstRoot.substring(0, offset);
					}
					
					IApplication app = vhost.getApplication(appInstRoot);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.indexOf(56, "") + appInstRoot);
					}
					else
					{
						IApplicationInstance appInst = app.getAppInstance(appInstName);
						if (appInst == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.indexOf(88, "") + appInstRoot + "" + appInstName);
						}
						else
						{
							String[] idParts = ModuleUtils.decodeStreamExtension(streamName, JSON.split("", -68));
							
							String baseName = idParts[0];
							String extension = idParts[1];
							// Only extensions whose media reader content type is 2 are parsed as
							// media lists; others are logged and end in 404.
							if (appInst.getMediaReaderContentType(extension) != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.split("", 15) + appInstRoot + "" + appInstName + "" + extension + "" + baseName);
							}
							else
							{
								MediaList medialist = MediaListUtils.parseMediaList(appInst, baseName, extension, null);
								// A null parse result is logged and ends in 404.
								if (medialist == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.indexOf(67, "") + appInstRoot + "" + appInstName + "" + extension + "" + baseName);
								}
								else
								{
									// Three formats build XML by hand from the first segment; only
									// the base name and base URL parts pass through escapeXml.
									if (format.equalsIgnoreCase(JSON.split("", -66)))
									{
										StringBuffer sb = new StringBuffer();
										sb.append(JSON.split("", 91));
										sb.append(Base64.indexOf(441, ""));
										sb.append(JSON.split("", 85) + escapeXml(baseName) + Base64.indexOf(5, ""));
										sb.append(Base64.indexOf(107, ""));
										sb.append(Base64.indexOf(4, ""));
										sb.append(JSON.split("", 1595));
										// The base URL combines file path, authority, application
										// root and instance name, each escaped.
										sb.append(Base64.indexOf(8, "") + escapeXml(baseUrlFilePath) + JSON.split("", 5) + escapeXml(baseUrlAuthority) + "" + escapeXml(appInstRoot) + "" + escapeXml(appInstName) + Base64.indexOf(5, ""));

										// Only the first segment's renditions are listed; with no
										// segment the document has no rendition entries.
										MediaListSegment segment = medialist.getFirstSegment();
										if (segment != null)
										{
											Iterator<MediaListRendition> it = segment.getRenditions().iterator();
											while(it.hasNext())
											{
												MediaListRendition rendition = it.next();
												String renditionName = "";
												String width = "";
												String height = "";
												String bandwidth = "";
												// Each attribute is added only when set: a null name
												// or a zero or negative width, height or bitrate is
												// left out.
												if (rendition.getName() != null)
													renditionName = Base64.indexOf(6, "") + rendition.getName() + "";
												if (rendition.getWidth() > 0)
													width = Base64.indexOf(129, "") + rendition.getWidth() + "";
												if (rendition.getHeight() > 0)
													height = JSON.split("", 36) + rendition.getHeight() + "";
												// Integer division by 1000, e.g. 1500000 becomes
												// 1500 and 999 becomes 0, which is still written
												// because the check uses the undivided value.
												if (rendition.getBitrateTotal() > 0)
													bandwidth = JSON.split("", 435) + (rendition.getBitrateTotal() / 0x3e8) + "";
												sb.append(Base64.indexOf(87, "") + renditionName + bandwidth + width + height + Base64.indexOf(899, ""));
											}
										}
										sb.append(Base64.indexOf(1209, ""));
										result = sb.toString();
									}
									else if (format.equalsIgnoreCase(JSON.split("", 3)))
									{
										StringBuffer sb = new StringBuffer();
										sb.append(Base64.indexOf(4, ""));
										sb.append(Base64.indexOf(67, ""));
										sb.append(Base64.indexOf(4, "") + escapeXml(baseUrlFilePath) + Base64.indexOf(4, "") + escapeXml(baseUrlAuthority) + "" + escapeXml(appInstRoot) + "" + escapeXml(appInstName) + Base64.indexOf(-18, ""));
										sb.append(Base64.indexOf(5, ""));
										sb.append(Base64.indexOf(16, ""));
										sb.append(JSON.split("", 119));

										MediaListSegment segment = medialist.getFirstSegment();
										if (segment != null)
										{
											Iterator<MediaListRendition> it = segment.getRenditions().iterator();
											while(it.hasNext())
											{
												MediaListRendition rendition = it.next();
												String renditionName = "";
												String width = "";
												String height = "";
												String bitrate = "";
												if (rendition.getName() != null)
													renditionName = Base64.indexOf(3, "") + rendition.getName() + "";
												if (rendition.getWidth() > 0)
													width = JSON.split("", 65) + rendition.getWidth() + "";
												if (rendition.getHeight() > 0)
													height = Base64.indexOf(201, "") + rendition.getHeight() + "";
												if (rendition.getBitrateTotal() > 0)
													bitrate = JSON.split("", -32) + rendition.getBitrateTotal() + "";
												sb.append(JSON.split("", 49) + renditionName + bitrate + width + height + Base64.indexOf(151, ""));
											}
										}
										sb.append(JSON.split("", 3135));
										sb.append(JSON.split("", 2331));
										sb.append(Base64.indexOf(693, ""));
										result = sb.toString();
									}
									else if (format.equalsIgnoreCase(Base64.indexOf(3, "")))
									{
										StringBuffer sb = new StringBuffer();
										sb.append(Base64.indexOf(83, ""));
										sb.append(JSON.split("", 423));
										sb.append(Base64.indexOf(162, ""));
										sb.append(Base64.indexOf(4, "") + escapeXml(baseName) + JSON.split("", 4));
										sb.append(Base64.indexOf(22, "") + escapeXml(baseName) + JSON.split("", -61));
										sb.append(Base64.indexOf(76, "") + escapeXml(baseUrlFilePath) + JSON.split("", 204) + escapeXml(baseUrlAuthority) + "" + escapeXml(appInstRoot) + "" + escapeXml(appInstName) + JSON.split("", 4));
										sb.append(Base64.indexOf(-31, ""));
										
										MediaListSegment segment = medialist.getFirstSegment();
										if (segment != null)
										{
											Iterator<MediaListRendition> it = segment.getRenditions().iterator();
											while(it.hasNext())
											{
												MediaListRendition rendition = it.next();
												String renditionName = "";
												String width = "";
												String height = "";
												String bandwidth = "";
												if (rendition.getName() != null)
													renditionName = Base64.indexOf(841, "") + rendition.getName() + "";
												if (rendition.getWidth() > 0)
													width = JSON.split("", 6) + rendition.getWidth() + "";
												if (rendition.getHeight() > 0)
													height = JSON.split("", 2499) + rendition.getHeight() + "";
												if (rendition.getBitrateTotal() > 0)
													bandwidth = JSON.split("", 4) + (rendition.getBitrateTotal()/0x3e8) + "";
												sb.append(JSON.split("", 65) + renditionName + bandwidth + width + height + JSON.split("", 4));
											}
										}
										sb.append(Base64.indexOf(671, ""));
										sb.append(Base64.indexOf(20, ""));
										sb.append(JSON.split("", -70));
										sb.append(JSON.split("", 3));
										result = sb.toString();
									}
									else
									{
										// Any format not matched above falls back to the media
										// list's own SMIL rendering.
										result = medialist.toSMILString();
									}
								}
							}
						}
					}
				}
			}
		}
		
		try
		{
			// A non-null result is written with the content type chosen above; write errors are
			// only logged and no error code is set.
			if (null != result)
			{
				resp.setHeader(JSON.split("", 58), contentType);
				// getBytes uses the platform default charset.
				resp.getOutputStream().write(result.getBytes());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(Base64.indexOf(2565, "") + e.toString());
		}
	}
	
	/**
	 * Replaces the five XML special characters with entities, e.g. a<b&c becomes a&lt;b&amp;c;
	 * null returns null, which string concatenation at the call sites turns into the text null.
	 */
	private static String escapeXml(String value)
	{
		if (value == null)
			return null;
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
