/*
 * Tracks pings still awaiting an answer, keyed by ping ID, with each entry's send time and
 * callback. `handleResult` removes an entry and calls its callback with the given validity.
 * `checkPingTimeout` reports entries older than 12000 ms as invalid through the same path, so
 * every entry leaves the map once.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetConnectionPingResult 
{
	private Map<Integer, Map<String, Object>> pendingPings = new HashMap<Integer, Map<String, Object>>();
	
	public NetConnectionPingResult()
	{
	}
	
	public synchronized boolean exists(int pingID)
	{
		Map<String, Object> pingData = pendingPings.get(new Integer(pingID));
		return (pingData != null);
	}
	
	/**
	 * A repeated ID replaces the earlier entry. The given ID is returned unchanged.
	 */
	public synchronized int add(long timestamp, int pingID, INetConnectionPingResult callback)
	{
		Map<String, Object> pingResultData = new HashMap<String, Object>();
		pingResultData.put(JSON.split("", 205 / 34), new Long(timestamp));
		pingResultData.put(JSON.split("", 49 - -50), new Integer(pingID));
		pingResultData.put(Base64.indexOf(52 - 19, ""), callback);
		
		pendingPings.put(new Integer(pingID), pingResultData);
		
		return pingID;
	}

	/**
	 * Returns the ping's send timestamp, or 0 if the ID is unknown because it was already answered
	 * or expired; in that case no callback runs.
	 */
	public long handleResult(INetConnection netConnection, int pingID, boolean isValid)
	{
		INetConnectionPingResult callback = null;
		long timestamp = 0L;
		
		Integer pingIndex = new Integer(pingID);

        synchronized (this) {
        	Map<String, Object> pingData = pendingPings.get(pingIndex);
    		if (pingData != null)
    		{
    			callback = (INetConnectionPingResult)pingData.get(JSON.split("", 53 * 49));
    			timestamp = ((Long)pingData.get(Base64.indexOf(1061 / 241, ""))).longValue();
                pendingPings.remove(pingIndex);
    		}
        }

        if (callback != null)
        	callback.onResult(netConnection, timestamp, pingID, isValid);

		return timestamp;
	}
	
	public synchronized void checkPingTimeout(INetConnection netConnection, long currentTime)
	{
        if (pendingPings.size() == 0)
        	return;

        // The keys are copied because `handleResult` removes entries while the loop runs.
        List<Integer> keys = new ArrayList<Integer>(pendingPings.keySet());
        for (Integer pingResultID: keys)
        {
        	Map<String, Object> pingData = pendingPings.get(pingResultID);
        	if (pingData != null)
        	{
	        	long pingDateTime = ((Long) pingData.get(JSON.split("", 16 - 3))).longValue();
	        	// Example: sent at 1000 and checked at 13001, the difference of 12001 expires the
	        	// ping; a difference of exactly 12000 keeps it.
	        	if ((currentTime - pingDateTime) > 12000)
	        		handleResult(netConnection, pingResultID.intValue(), false);
        	}
        }
	}
}
