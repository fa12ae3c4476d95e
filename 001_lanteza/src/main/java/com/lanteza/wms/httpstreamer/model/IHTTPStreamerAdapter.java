/*
 * Declares an HTTP streamer adapter. It holds an ID, a virtual host, properties and an
 * HTTPStreamerItem, and tests through canHandle whether it serves a URI. service answers a request
 * arriving on a MINA IoSession through the response message, and shutdownSession ends one session
 * of an application instance.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void init();
	public String getID();
	public void setID(String ID);
	public IVHost getVHost();
	public void setVHost(IVHost vhost);
	public WMSProperties getProperties();
	public void setProperties(WMSProperties properties);
	public HTTPStreamerItem getHTTPStreamerItem();
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public boolean canHandle(String uri);
	public int getIdleFrequency();
	public int getSessionProtocol();
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession session);
}
