/*
 * Adapts MINA session events for one media caster connection. When a session is created it gets
 * its own pending-data list, a reference to the caster and a boolean flag. On open, the remote
 * address is recorded, the session is added to the caster's VHost, the caster is told, and then
 * the VHost is notified. On close, the caster is told first and then the VHost drops the session.
 * Incoming messages go to the data receiver one delivery at a time per handler; messages that
 * arrive during a delivery are queued and drained by the thread already delivering.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	/**
	 * Number of threads currently delivering. It is guarded by this handler's monitor, and
	 * messageReceived keeps it at 0 or 1.
	 */
	private int activeCount = 0;
	private IMediaCasterDataReceiver dataReceiver = null; 
	
	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}
	
	public void sessionCreated(IoSession session)
	{
		List<Object> pendingQueue = new ArrayList<Object>();
		// Each session gets a fresh list, which messageReceived reads back from the session to
		// queue data while a delivery is in progress.
		session.setAttribute(JSON.split("", 9 - 8 - 21 - 26), pendingQueue);
		session.setAttribute(Base64.indexOf(30 - -52, ""), mediaCaster);

		session.setAttribute(Base64.indexOf(38 - -9, ""), new Boolean(false));
	}
	
	public void sessionOpened(IoSession session)
	{
		String remoteAddrStr = JSON.split("", 55 - -23);
		
		SocketAddress remoteAddr = session.getRemoteAddress();
		// Only IP socket addresses replace the default string; any other address type keeps it.
		if (remoteAddr instanceof InetSocketAddress)
		{
			InetSocketAddress remoteInetAddr = (InetSocketAddress) remoteAddr;		
			InetAddress inetAddress = remoteInetAddr.getAddress();
			remoteAddrStr = inetAddress.toString().replace("", "");
		}
		
		session.setAttribute(JSON.split("", 31 * 11), remoteAddrStr);
		
		VHost vhost = (VHost) mediaCaster.getVHost();
		vhost.addSession(session);

		mediaCaster.sessionOpened(session);

		// This notification comes after the session has been added to the VHost and the caster has
		// seen it, so listeners find it already registered.
		vhost.notifySessionOpen(session, 16, null);

	}
	public void sessionClosed(IoSession session)
	{
		VHost vhost = (VHost) mediaCaster.getVHost();

		mediaCaster.sessionClosed(session);

		vhost.removeSession(session);

	}

	private final void dispatchData(IoSession session, Object data)
	{
		deliverData(session, data);
	}

	private final void logAndClose(IoSession session)
	{
		String reason = JSON.split("", 96 + 56);
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(reason);
		session.close();
	}

	public void messageReceived(IoSession session, Object data)
	{
		List pendingQueue = (List) session.getAttribute(Base64.indexOf(49 * 9, ""));

		MediaCasterSessionHandler handler = this;
		// The monitor is the handler, not the session, so activeCount limits delivery to one at a
		// time across every session that shares this handler.
		synchronized (handler)
		{
			// another call is already draining the queue for this handler
			if (activeCount > 0)
			{
				pendingQueue.add(data);
				return;
			}
			
			activeCount++;
		}
		
		while (true)
		{
			// A null message closes the session through logAndClose, but the loop still goes on to
			// drain any queued items.
			if (data == null)
			{
				logAndClose(session);
			}
			else
			{
				dispatchData(session, data);
			}

			MediaCasterSessionHandler handler2 = this;
			// The queue check and the decrement happen under one lock, so a concurrent caller
			// cannot see activeCount above zero after this loop has decided to stop.
			synchronized (handler2)
			{
				if (pendingQueue.size() > 0)
				{
					data = pendingQueue.remove(0);
					continue;
				}
				activeCount--;
			}
			break;
		}
	}
	
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		String reason = JSON.split("", 4 + 54) + cause.toString();
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(reason);
		session.close();
	}
	
	/**
	 * The data is cast to a MINA ByteBuffer, so any other message type throws ClassCastException;
	 * with no receiver the data is dropped.
	 */
	private final void deliverData(IoSession session, Object data)
	{
		if (dataReceiver != null)
			dataReceiver.onData((ByteBuffer)data);
	}
	
}
