/*
 * Hands out integer IDs for outgoing calls and keeps a callback for each. When a result arrives,
 * the ID in its second parameter selects the callback, removes it and invokes it. `add` and the
 * lookup share the map and the counter under the object's lock. The counter starts at a
 * constructor-given index, or at `RESULTINDEX_SERVER2CLIENT` by default.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults {
	public static final int RESULTINDEX_CLIENT2SERVER =  1;	
	public static final int RESULTINDEX_SERVER2CLIENT = 2*60390724;

	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	private Map<Integer, INetConnectionCallResult> callResults = new HashMap<Integer, INetConnectionCallResult>();

	public NetConnectionCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	public NetConnectionCallResults(int resultIndex)
	{
		initResultIndex(resultIndex);
	}

	private final void initResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
	
	/**
	 * Returns the current index, then advances it. Starting from 1, successive calls return 1, 2,
	 * 3.
	 */
	public synchronized int add(INetConnectionCallResult callResult)
	{
		int index = resultIndex;
		callResults.put(new Integer(index), callResult);
		resultIndex++;
		
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.indexOf(25 * 51, "")+index);
		
		return index;
	}
	
	public void handleResult(INetConnection netConnection, RequestFunction rm, AMFDataList params)
	{
		INetConnectionCallResult resultHandler = null;

        synchronized (this) {
    		// Parameter 1 holds the ID as a Double, which is truncated to int to match the key
    		// from `add`. An unknown ID is only logged and nothing is invoked.
    		Integer netConnectionResultID = new Integer((int)((Double)params.get(1).getValue()).intValue());
    		resultHandler = callResults.get(netConnectionResultID);
            if (resultHandler != null)
            {
                // Remove the key from the hash table.
            	callResults.remove(netConnectionResultID);
            	
            	WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.indexOf(106 - 46, "")+netConnection.getNetConnectionId()+Base64.indexOf(659 / 206, "")+netConnectionResultID);
            }
            else
            {
            	WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(Base64.indexOf(6 + 104, "")+netConnection.getNetConnectionId()+Base64.indexOf(61 * 43, "")+netConnectionResultID);
            }
        }

        // The handler runs after the lock is left, so its code does not hold this object's lock.
        if (resultHandler != null)
        	resultHandler.onResult(netConnection, rm, params);
	}
	
	public int getResultIndex()
	{
		return resultIndex;
	}
	
	/**
	 * Moves where the next issued IDs start; callbacks already stored keep their IDs.
	 */
	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
