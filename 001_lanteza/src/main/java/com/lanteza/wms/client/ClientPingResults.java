/*
 * Tracks ping requests sent to a client that are still waiting for a reply and reports their
 * round-trip time. add queues a ping with its send tick, measured in milliseconds since the client
 * connected. handleResult takes every pending ping at once, records each round trip on the client
 * and notifies each callback. checkPingTimeout looks for pings older than the client's ping
 * timeout and reports them through handleResult as unreachable. All list changes happen under the
 * object's lock, and callbacks run outside it.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ClientPingResults 
{
	private List<PendingPing> pendingPings = new ArrayList<PendingPing>();
	
	public int add(long roundTripTicks, int invokeId, IModulePingResult resultObj)
	{
		Object userData = new HashMap();
		PendingPing pendingPing = new PendingPing();
		
		// roundTripTicks must be milliseconds since the client connected, because handleResult
		// subtracts it from elapsed time measured from the connect time.
		pendingPing.pingTime = roundTripTicks;
		pendingPing.pingId = invokeId;
		pendingPing.resultObj = resultObj;
		synchronized (this)
		{
			pendingPings.add(pendingPing);
		}
		return invokeId;
	}

	public void handleResult(IClient client, int pingId, boolean isReachable)
	{
		List<PendingPing> pings = null;
		synchronized (this)
		{
			// Every pending ping is drained on any reply, not only the one whose ID matches
			// pingId.
			if (pendingPings.size() > 0)
			{
				pings = new ArrayList<PendingPing>();
				pings.addAll(pendingPings);
				pendingPings.clear();
			}
		}
		if (pings != null)
		{
			long roundTripTime = System.currentTimeMillis() - client.getConnectTime();
			for (PendingPing ping : pings)
			{

				// Example: the client has been connected for 5,300 ms and the ping was sent at
				// tick 5,000, so the round trip is 300 ms.
				long pingRoundTripTime = roundTripTime - ping.pingTime;
				((Client)client).setPingRoundTripTime(pingRoundTripTime);
				
				if (ping.resultObj != null)
				{
					ping.resultObj.onResult(client, ping.pingTime, ping.pingId, isReachable);
				}
			}
		}
	}
	
	public void checkPingTimeout(IClient client, long currentTicks)
	{
		List<PendingPing> pings = null;
		synchronized (this)
		{
			if (pendingPings.size() > 0)
			{
				pings = new ArrayList<PendingPing>();
				pings.addAll(pendingPings);
			}
		}
		if (pings != null)
		{
			// currentTicks must be on the same since-connect scale as pingTime.
			long roundTripTime = currentTicks;
			int pingTimeout = client.getPingTimeout();
			for (Iterator<PendingPing> iter = pings.iterator(); iter.hasNext();)
			{
				PendingPing ping = iter.next();
				// Example: currentTicks 9,000, pingTime 5,000 and a timeout of 3,000 give 4,000,
				// which is over the limit, so the ping counts as expired.
				if (roundTripTime - ping.pingTime > pingTimeout)
				{
					synchronized(this) {
						iter.remove();
					}
					// handleResult drains every pending ping, so the first expired ping reports
					// all of them as unreachable; later calls in this loop find an empty list and
					// do nothing.
					handleResult(client, ping.pingId, false);
				}
			}
		}
	}	

    class PendingPing
    {
        protected long pingTime = -1;
        protected int pingId = -1;
        protected IModulePingResult resultObj = null;
    }    

}
