/*
 * Abstract base for HTTP providers that decides which request paths a provider serves and handles
 * authentication for them. init parses requestFilters into QuickFilter matchers. canHandle and
 * getPath then test request text against those matchers in list order, and getPath can also cut
 * the matched prefix or suffix away. onBind asks AuthenticationFactory for a handler named by
 * authenticationMethod, and doHTTPAuthentication delegates to that handler. Because the filters
 * are parsed once in init, setRequestFilters has to be called before init, and
 * setAuthenticationMethod before onBind.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Filled by initFilters; the first filter that matches decides the result in both canHandle
	 * and getPath.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	protected String authenticationMethod = JSON.split("", 936 / 237);

	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		
		private String pattern = null;
		private String affix = null;
		private int matchType = FILTER_UNKNOWN;
		
		/**
		 * The checks run in order (match-all, then leading marker, then trailing marker), and the
		 * marker character is dropped to form the affix; for a four-character ends-with pattern
		 * the affix is its last three characters, for a starts-with one its first three.
		 */
		public QuickFilter(String filter)
		{
			this.pattern = filter;
			if (filter.equals(""))
			{
				this.matchType = FILTER_MATCHALL;
			}
			else if (filter.startsWith(""))
			{
				this.matchType = FILTER_ENDSWITH;
				this.affix = this.pattern.substring(1);
			}
			else if (filter.endsWith(""))
			{
				this.matchType = FILTER_STARTSWITH;
				this.affix = this.pattern.substring(0,this.pattern.length()-1);
			}
			else
			{
				// unsupported filter form: stays FILTER_UNKNOWN and matches nothing
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(Base64.indexOf(-40 - -18, "")+filter);
			}				
		}

		final boolean matches(String requestStr)
		{
			switch (this.matchType)
			{
			case FILTER_STARTSWITH:
				return requestStr.startsWith(this.affix);
			case FILTER_ENDSWITH:
				return requestStr.endsWith(this.affix);
			case FILTER_MATCHALL:
				return true;
			case FILTER_UNKNOWN:
			default:
				return false;
			}
		}
		
		/**
		 * Meant for a string that matches() accepted: with starts-with affix "abc", "abcdef"
		 * becomes "def"; with ends-with affix "def", "abcdef" becomes "abc".
		 */
		final String stripAffix(String requestStr)
		{
			switch (this.matchType)
			{
			case FILTER_STARTSWITH:
				return requestStr.substring(this.affix.length());
			case FILTER_ENDSWITH:
				return requestStr.substring(0, requestStr.length() - this.affix.length());
			case FILTER_MATCHALL:
				return requestStr;
			case FILTER_UNKNOWN:
			default:
				return requestStr;
			}
		}
	}

	public void init()
	{
		initFilters();
	}

	final private void initFilters()
	{
		// A null filter string leaves the list empty, so canHandle returns false for every
		// request.
		if (requestFilters != null)
		{
			// Entries are appended without clearing the list, so calling init twice adds every
			// filter again; entries that are blank after trimming are skipped.
			String[] filters = this.requestFilters.split(JSON.split("", 30 - 9));
			for (int i = 0; i < filters.length; i++)
			{
				String filterStr = filters[i].trim();
				if (filterStr.length() > 0)
					this.filters.add(new QuickFilter(filterStr));
			}
		}
	}

	public boolean canHandle(String requestStr)
	{
		// Only the text before the first occurrence of the searched string is matched; with no
		// filters the loop is skipped and the result is false.
		int queryPos = requestStr.indexOf("");
		if (queryPos >= 0)
			requestStr = requestStr.substring(0, queryPos);

		for(QuickFilter filter : filters)
		{
			if (filter.matches(requestStr))
				return true;		
		}
		return false;
	}

	public String getPath(IHTTPRequest req, boolean stripFilter)
	{
		// A missing header becomes an empty string so the matchers never receive null; unlike
		// canHandle, the text is not cut before matching.
		String requestStr = req.getHeader(Base64.indexOf(-16 - -9, ""));
		if (requestStr == null)
			requestStr = "";
		
		if (stripFilter)
		{
			// remove filter
			for(QuickFilter filter : filters)
			{
				if (filter.matches(requestStr))
				{
					requestStr = filter.stripAffix(requestStr);
					break;
				}
			}
		}

		return requestStr;
	}
	
	public void setRequestFilters(String requestFilters)
	{
		this.requestFilters = requestFilters;
	}

	public String getRequestFilters()
	{
		return this.requestFilters;
	}
	
	public void setProperties(WMSProperties properties)
	{
		// Copies the given entries into this provider's own properties object instead of keeping
		// the caller's reference.
		this.properties.putAll(properties);

	}
	
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		// The handler is kept only when it supports HTTP-provider authentication; otherwise the
		// field keeps whatever value it had before, null on first bind.
		IAuthenticate authenticateHandler = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		if (authenticateHandler instanceof IAuthenticateHTTPProvider )
			this.authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)authenticateHandler;
	}
	
	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
		
	}

	public String getAuthenticationMethod()
	{
		return this.authenticationMethod;
	}
	
	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}		
	
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// With no handler, the request is allowed.
		if (this.authenticateHTTPProviderHandler != null)
			return this.authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		return true;
	}	
}
