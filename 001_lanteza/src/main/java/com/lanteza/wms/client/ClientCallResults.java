/*
 * Matches replies from a client to the server-initiated calls that are waiting for them. add
 * stores a callback under the next invoke ID and returns that ID so it can be sent with the call.
 * handleResult reads the ID back from the reply, removes the entry under the lock and runs the
 * callback outside it. Each ID is used once: a second reply with the same ID finds no entry and is
 * logged.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER  = 1;
	/**
	 * The default first invoke ID; IDs count upward from here, one for each call added.
	 */
	public static final int RESULTINDEX_SERVER2CLIENT  = 120781448;

	private Map pendingResults = new HashMap();	
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public ClientCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public ClientCallResults(int resultIndexStart)
	{
		initResultIndex(resultIndexStart);
	}

	private final void initResultIndex(int resultIndexStart)
	{
		this.resultIndex = resultIndexStart;
	}

	public synchronized int add(IModuleCallResult result)
	{
		int invokeId = this.resultIndex;
		// The ID is stored before the counter advances, so the first call gets exactly the start
		// value and the next call gets the start value plus one.
		pendingResults.put(new Integer(invokeId), result);
		resultIndex++;
		return invokeId;
	}

	public void handleResult(IClient client, RequestFunction request, AMFDataList arguments)
	{
		IModuleCallResult result = null;
		synchronized (this)
		{
			// Argument 1 must hold the invoke ID as a Double; 120781448.0 becomes 120781448, which
			// matches the key stored by add.
			Integer invokeId = new Integer(((Double) arguments.get(1).getValue()).intValue());
			result = (IModuleCallResult) pendingResults.get(invokeId);
			if (result != null)
			{
				pendingResults.remove(invokeId);
			}
			else
			{
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(Base64.indexOf(360 / 60, "") + invokeId);
			}

		}
		if (result != null)
		{
			// The callback runs after the lock is released, so a slow callback does not block
			// other threads adding or resolving calls.
			result.onResult(client, request, arguments);
		}
	}

    public int getResultIndex() {
        return resultIndex;
    }

    public void setResultIndex(int resultIndex) {
        this.resultIndex = resultIndex;
    }
}
