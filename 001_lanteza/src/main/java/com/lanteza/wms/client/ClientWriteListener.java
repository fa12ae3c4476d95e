/*
 * Measures how the writes of each RTMP response move through a client connection, using MINA write
 * callbacks. A caller gets the current response's tracker from getPendingTracker. While that
 * tracker is pending, onQueWriteRequest adds each queued write's byte size and a packet to it and
 * maps the write ID to it. onWriteWriteRequest subtracts bytes as they are actually sent and
 * remembers the tracker most recently advanced. onCompleteWriteRequest removes the mapping and,
 * once the tracker's last packet completes, clears any remaining bytes and stamps the completion
 * time. onResponseWriteStop detaches the pending tracker, so writes queued after it are not
 * counted. Writes tagged with another client's ID are ignored throughout.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	private Map<Long, ClientResponseTracker> trackers = new HashMap<Long, ClientResponseTracker>();
	/**
	 * The client mismatch is logged once for each listener, so a stream of mismatched messages
	 * does not flood the log.
	 */
	private boolean loggedClientMismatch = false;
	
	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}
	
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// Writes queued while no tracker is pending are not counted at all.
		if(pendingTracker!=null)
		{
			boolean tracked = true;
			int bytes = 0;
			Object msg = writeRequest.getMessage();
			if(msg instanceof ByteBuffer)
			{
				ByteBuffer bb = (ByteBuffer)msg;
				// By default a buffer's size is its limit, but an attached FastMinaMessage
				// replaces it with that message's own size.
				bytes = bb.limit();
				Object extra = FastMinaMessage.getExtra(bb);
				if(extra!=null && extra instanceof FastMinaMessage)
				{
					FastMinaMessage fmm = (FastMinaMessage)extra;
					bytes = fmm.getSize();
				}
			}
			else if(msg instanceof RtmpResponseMessage)
			{
				RtmpResponseMessage rtmpMsg = (RtmpResponseMessage)msg;
				// The size is the header length reported by outputHeader plus the body length.
				bytes = RtmpResponseEncoder.outputHeader(rtmpMsg, null) + rtmpMsg.getBodyLength();
				if(rtmpMsg.getClientId() == client.getClientId())
					IWriteListener.setClientId(writeRequest, client.getClientId());
				else
				{
					tracked = false;
					if(!loggedClientMismatch)
					{
						WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(Base64.indexOf(308 / 92, "")+rtmpMsg.getClientId()+Base64.indexOf(27 - -63, "")+client.getClientId()+JSON.split("", 34 - 36)+client.getProtocol());
						loggedClientMismatch = true;
					}
				}
			}
			else
			{
				// Other message types are still tracked with a size of 0, so they add a packet but
				// no bytes.
				WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.indexOf(69 + 10, ""));
			}
			
			if(tracked)
			{
				long percentSent = pendingTracker.incTotalSize(bytes);
				pendingTracker.incPacketCount();
				// The send time is stamped only when incTotalSize returns exactly this write's
				// size; if it returns the running total, that happens on the first write of the
				// response.
				if(percentSent == bytes)
					pendingTracker.setSendTime(System.currentTimeMillis());
				// The tracker is keyed by write ID because the later callbacks receive only the
				// write request.
				trackers.put(new Long(IWriteListener.getWriteId(writeRequest)), pendingTracker);
			}
		}
	}

	@Override
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long sentBytes)
	{
		long writeId = IWriteListener.getWriteId(writeRequest);
		// A negative write ID means the write was never given an ID, so there is nothing to look
		// up.
		if(writeId<0)
			return;
		
		int clientId = IWriteListener.getClientId(writeRequest);
		// A negative client ID means the request was never tagged, as with buffer writes, and such
		// requests are accepted.
		if(clientId>=0 && clientId!=client.getClientId())
			return;	// ignore request that doesn't belong to this connection
		
		ClientResponseTracker tracker = trackers.get(new Long(writeId));
		if(tracker!=null)
		{
			// Partial sends reduce the tracker's remaining bytes, and the tracker is remembered as
			// the one most recently advanced.
			tracker.decRemaingSize(sentBytes);
			lastTracker = tracker;
		}
	}

	@Override
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = IWriteListener.getWriteId(writeRequest);
		if(writeId<0)
			return;

		int clientId = IWriteListener.getClientId(writeRequest);
		if(clientId>=0 && clientId!=client.getClientId())
			return;	// ignore request that doesn't belong to this connection

		// Removing the entry keeps the map from growing with writes that have completed.
		ClientResponseTracker tracker = trackers.remove(new Long(writeId));
		if(tracker!=null)
		{
			tracker.decPacketCount();
			// A response counts as complete only when every one of its packets has completed; any
			// bytes not reported by onWriteWriteRequest are then subtracted so the remaining count
			// reads zero.
			if(tracker.getPacketCount() == 0)
			{
				long remainingBytes = tracker.getRemaining();
				if(remainingBytes != 0)
					tracker.decRemaingSize(remainingBytes);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage rtmpMsg)
	{
	}

	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage rtmpMsg)
	{
		// The next call to getPendingTracker starts a new tracker for the next response.
		pendingTracker = null;
	}
	
	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}
	
	public synchronized ClientResponseTracker getPendingTracker()
	{
		// The tracker is created lazily, and the same one is returned until onResponseWriteStop
		// clears it.
		if(pendingTracker==null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}
}
