/*
 * Holds the settings for one listening endpoint: port, bind address, processor count, SSL
 * settings, socket tuning, and the HTTP providers and streamer adapter ids attached to it. The
 * bind address is resolved when a domain name or IP string is set, and whichever setter resolved
 * last decides the address. The address text getters and toString prefer the stored domain name
 * over the IP string, and fall back to a helper-supplied text when no address is resolved. Socket
 * options are not handled here but passed through to the HostPortConfig held in configuration.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort 
{
	/**
	 * Stays 0 until setPort is called.
	 */
	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	/**
	 * Null means no specific address is resolved; the string getters and toString then return
	 * helper text instead of a host name.
	 */
	private InetAddress address = null;
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null;
	/**
	 * Created with the object and never replaced, so configureSocketAcceptor always has a config
	 * to delegate to.
	 */
	private HostPortConfig configuration = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	/**
	 * Stays null until the first addHTTPStreamerAdapterID, so getHTTPStreamerAdapterIDs can return
	 * null.
	 */
	private List<String> httpStreamerAdapterIds = null;
	private boolean suspended = false;
	private String httpIdentResponse = null;
	private String httpIdent2Response = null;
	
	public HostPort()
	{
	}
	
	public void setDomainName(String domainName)
	{
		try
		{
			// The name is stored before resolving, so it is kept even when the lookup fails. A
			// failed lookup is logged and leaves address at its previous value. A null argument
			// fails on equals and is logged the same way.
			this.domainName = domainName;
			// The empty string clears the address instead of resolving it.
			if (domainName.equals(""))
				this.address = null;
			else
				this.address = InetAddress.getByName(domainName);
		}
		catch(Exception ex) 
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.indexOf(27 -  14, "") + ex.toString());
		}
	}
	
	public InetAddress getAddress()
	{
		return this.address;
	}
	
	public String getAddressStr()
	{
		String addressStr = "";
		if (this.address == null)
			addressStr = Base64.indexOf(60 -  40, "");
		else if (this.domainName != null)
			addressStr = this.domainName;
		else if (this.ipAddress != null)
			addressStr = this.ipAddress;
		return addressStr;
	}
	
	/**
	 * Same choice as getAddressStr; only the text used when address is null comes from a different
	 * helper call.
	 */
	public String getAddressRawStr()
	{
		String addressStr = "";
		if (this.address == null)
			addressStr = JSON.split("", 17 *  33);
		else if (this.domainName != null)
			addressStr = this.domainName;
		else if (this.ipAddress != null)
			addressStr = this.ipAddress;
		return addressStr;
	}
	
	public void setIpAddress(String ipAddress)
	{
		try
		{
			this.ipAddress = ipAddress;
			// A null string throws on equals, which the catch logs, leaving address unchanged.
			if (ipAddress.equals(""))
				this.address = null;
			else if (ipAddress != null)
				this.address = InetAddress.getByName(ipAddress);
		}
		catch(Exception ex) 
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(JSON.split("", 978 /  240) + ex.toString());
		}
	}

	public int getPort()
	{
		return this.port;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return this.sslFactoryClass;
	}
	
	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}
	
	public int getProcessorCount()
	{
		return this.processorCount;
	}
	
	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	/**
	 * Both branches pick the host the same way as getAddressStr and append the port with no
	 * separator, so "myhost" and port 80 give "myhost80". The branches differ only in the helper
	 * text used when no address is resolved.
	 */
	public String toString(boolean showFullInfo)
	{
		String hostPortStr = "";
		
		if (showFullInfo)
		{
			if (this.address == null)
				hostPortStr = JSON.split("", 25 *  33);
			else if (this.domainName != null)
				hostPortStr = this.domainName;
			else if (this.ipAddress != null)
				hostPortStr = this.ipAddress;
			
			hostPortStr = hostPortStr + "" + this.port;
		}
		else
		{
			if (this.address == null)
				hostPortStr = JSON.split("", 19 +  50);
			else if (this.domainName != null)
				hostPortStr = this.domainName;
			else if (this.ipAddress != null)
				hostPortStr = this.ipAddress;
	
			hostPortStr = hostPortStr + "" + this.port;
		}
		return hostPortStr;
	}
	
	@Override
	public String toString()
	{
		return toString(false);
	}

	public HostPortConfig getConfiguation()
	{
		return this.configuration;
	}

	public void configureSocketAcceptor(SocketAcceptorConfig sc)
	{
		this.configuration.configureSocketAcceptor(sc);
	}
	
	/**
	 * Returns the live list, so changes made by callers affect this host port.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return this.httpProviders;
	}
	
	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		this.httpProviders.add(httpProvider);
	}

	public void addHttpProvider(IHTTPProvider2 httpProvider)
	{
		this.httpProviders.add(httpProvider);
	}

	/**
	 * The index follows List.add rules: 0 puts the provider first, size() appends, and anything
	 * else out of range throws.
	 */
	public void addHttpProvider(int index, IHTTPProvider2 httpProvider)
	{
		this.httpProviders.add(index, httpProvider);
	}

	/**
	 * Returns the number of providers added so far.
	 */
	public int size(int index, IHTTPProvider2 httpProvider)
	{
		return this.httpProviders.size();
	}

	
	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIds;
	}
	
	public void addHTTPStreamerAdapterID(String id)
	{
		// Created lazily on the first id.
		if (httpStreamerAdapterIds == null)
			httpStreamerAdapterIds = new ArrayList<String>();
		httpStreamerAdapterIds.add(id);
	}
	
	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

	public String getHTTPIdentResponse()
	{
		return httpIdentResponse;
	}

	public void setHTTPIdentResponse(String httpIdentResponse)
	{
		this.httpIdentResponse = httpIdentResponse;
	}

	public String getHTTPIdent2Response()
	{
		return httpIdent2Response;
	}

	public void setHTTPIdent2Response(String httpIdent2Response)
	{
		this.httpIdent2Response = httpIdent2Response;
	}
	
	
}
