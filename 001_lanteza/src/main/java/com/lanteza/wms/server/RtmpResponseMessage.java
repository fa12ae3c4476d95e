/*
 * Holds one response as mutable state: a status code, a protocol string, a lazily built header
 * map, a lazily created body stream and flags that tell the encoder what to write. The first
 * header access fills the map with defaults unless initHeadersHTTP or initHeadersMinimal ran
 * earlier. The body stream comes from the named vhost when one exists and is exposed as a list of
 * buffers for the encoder. Registered listeners are called when writing starts and stops.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage 
{

	public final static String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public final static String HTTPLEVEL_HTTP11 = "HTTP/1.1";
	public final static int HTTP_STATUS_SUCCESS = 200;
	public final static int HTTP_STATUS_NOT_FOUND = 404;
	public final static int HTTP_STATUS_REDIRECT = 302;
	
	/**
	 * Created lazily; whichever of initDefaultHeaders, initHeadersHTTP or initHeadersMinimal runs
	 * first fills it, since each acts only while the map is null.
	 */
	private Map<String, String> headers = null;
	/**
	 * Created on the first getOutputStream; while it is null the body getters report 0 and an
	 * empty list.
	 */
	private IFasterByteArrayOutputStream body = null;
	private int responseCode = HTTP_STATUS_SUCCESS;
	/**
	 * Set only by setResponseCode, so isResponseValid can tell an explicit code from the default
	 * 200.
	 */
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vHostName = "";
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;
	private String protocolStr = JSON.split("", 625 / 201);
	private boolean addCRLF = false;
	/**
	 * -1 means no forced length; the encoder uses the value only when it is 0 or more.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;
	
	public RtmpResponseMessage(String vHostName)
	{
		this.vHostName = vHostName;
	}
	
	/**
	 * Counts characters, not encoded bytes: the protocol plus a space, the code plus a space (200
	 * adds 4), the reason text plus CRLF, each key and each non-null value plus 2, a length line
	 * when a body exists and is sent, then 4 more. With headers still null, no header lines are
	 * counted.
	 */
	public int getHeaderSize()
	{
		int bytes=0;
		
		bytes+=protocolStr.length()+1;
		bytes+=(""+responseCode).length()+1;
		bytes+=HTTPUtils.statusCodeToStr(responseCode).length()+2;
		
		if (headers!=null)
		{
			Iterator<String> iter = headers.keySet().iterator();
			while(iter.hasNext())
			{
				String key = iter.next();
				if (key == null)
					continue;
				
				bytes+=key.length()+2;
				String val = headers.get(key);
				if (val == null)
					continue;
				bytes+=val.length()+2;

			}
		}
		
		if (sendBody && body != null)
		{
			bytes+=JSON.split("", 3 * 57).length()+(""+body.size()).length()+2;
		}

		bytes+=4;
		
		return bytes;
	}

	public void addResponseListener(IResponseListener l)
	{
		synchronized(responseListeners)
		{
			responseListeners.add(l);			
		}
	}

	public void removeResponseListener(IResponseListener l)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(l);			
		}
	}

	/**
	 * Copies the listener list under the lock and calls the listeners outside it, so a listener
	 * may add or remove listeners during its callback without a concurrent modification error.
	 */
	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> l = null;
		synchronized(responseListeners)
		{
			l = new ArrayList<IResponseListener>(responseListeners);
		}
		
		for(int i=0; i<l.size(); i++)
		{
			IResponseListener listener = l.get(i);
			listener.onResponseWriteStart(this);
		}
		
	}

	/**
	 * Uses the same snapshot approach as notifyResponseStart.
	 */
	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> l = null;
		synchronized(responseListeners)
		{
			l = new ArrayList<IResponseListener>(responseListeners);
		}
		for(int i=0; i<l.size(); i++)
		{
			IResponseListener listener = l.get(i);
			listener.onResponseWriteStop(this);
		}
		
	}

	/**
	 * Called by setHeader, removeHeader, getHeaders and setContentType, so touching headers
	 * through any of them installs these four defaults unless another init ran first.
	 */
	private final void initDefaultHeaders()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(JSON.split("", 44 - 3), "no-cache");
			headers.put(JSON.split("", 101 + 7), "Keep-Alive");
			headers.put(JSON.split("", 1057 / 192), "FlashCom/3.5.7");
			headers.put(JSON.split("", 63 * 31), "application/x-fcs");
		}
	}

	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			
			headers.put(Base64.indexOf(97 + 55, ""), "no-cache");
			headers.put(Base64.indexOf(3 - -30, ""), "Keep-Alive");
			headers.put(Base64.indexOf(3 * 39, ""), "FlashCom/3.5.7");
			headers.put(Base64.indexOf(11 - 51, ""), "text/html");
		}
	}

	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(JSON.split("", 546 / 121), "FlashCom/3.5.7");
		}
	}
	
	/**
	 * Takes the stream from the vhost named at construction, or creates a fresh stream with 10240
	 * bytes of initial capacity when that vhost is not found.
	 */
	private final IFasterByteArrayOutputStream getOrCreateBodyStream()
	{
		if (body == null)
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
			if (vhost == null)
				body = new FasterByteArrayOutputStream(10240);
			else
				body = vhost.getOutputStream();
		}
		return body;
	}

	public void setHeader(String key, String val)
	{
		initDefaultHeaders();
		headers.put(key, val);
	}

	public void removeHeader(String key)
	{
		initDefaultHeaders();
		headers.remove(key);
	}

	public Map<String, String> getHeaders()
	{
		initDefaultHeaders();
		return headers;
	}
	
	public void setContentType(String val)
	{
		initDefaultHeaders();
		headers.put(Base64.indexOf(46 + 36, ""), val);
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		this.responseCodeSet = true;
	}

	public int getResponseCode()
	{
		return this.responseCode;
	}
	
	public OutputStream getOutputStream()
	{
		return getOrCreateBodyStream();
	}

	public ByteBuffer getBody()
	{
		return body==null?null:body.toByteBuffer();		
	}

	/**
	 * With no body, a new empty list is returned, so the encoder's clear and header insert leave
	 * the message untouched in that case.
	 */
	public List<ByteBuffer> getBodyList()
	{
		return body==null?new ArrayList<ByteBuffer>():body.getBuffers();		
	}

	/**
	 * Resets the stream and then drops it, so the next getOutputStream creates or fetches a new
	 * one.
	 */
	public void clearBody()
	{
		if (body != null)
			body.reset();
		body = null;
	}

	public int getBodyLength()
	{
		return body==null?0:body.size();		
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getContentLength()
	{
		return body==null?0:body.size();		
	}
	
	/**
	 * True once a body stream exists or a code was set, even when the code set was 200.
	 */
	public boolean isResponseValid()
	{
		if (body != null || responseCodeSet)
			return true;
		return false;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	/**
	 * When the two lengths differ, it logs both as an error and, if a body exists, logs its bytes
	 * as formatted by DebugUtils.
	 */
	public void checkContentLength()
	{
		if (getContentLength() != getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(Base64.indexOf(49 * 29, "")+getContentLength()+":"+getBodyLength());
			if (body != null)
			{
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(Base64.indexOf(-2 + 65, "")+DebugUtils.formatBytes(body.toByteArray()));
			}
		}
		
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	/**
	 * A null protocol string returns false instead of throwing.
	 */
	public boolean isHTTP10()
	{
		if (protocolStr==null)
			return false;
		return protocolStr.equals(JSON.split("", 207 / 58));
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader()
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}

}
