package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The queue of RTMP messages waiting to be written to one connection.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public ResponseFunctions()
	{
	}

	/**
	 * Null functions are dropped, so the queue never holds null.
	 */
	public synchronized void add(ResponseFunction function)
	{
		if (function != null)
			functions.add(function);
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	public synchronized boolean isPending()
	{
		return functions.size() > 0;
	}

	public synchronized int size()
	{
		return functions.size();
	}

	/**
	 * Writes the queued messages in order; a message marked doBreak ends this round
	 * and the ones after it wait for the next output.
	 */
	public int output(OutputStream out, int chunkSize)
	{
		List<ResponseFunction> toSend = new ArrayList<ResponseFunction>();
		// Messages are taken off the queue under the lock but written outside it, so add can keep
		// queuing during a slow write.
		synchronized(this)
		{
			while (functions.size() > 0)
			{
				ResponseFunction function = functions.remove(0);
				toSend.add(function);
				// The doBreak message is still sent in this round; only the ones after it wait.
				if (function.doBreak)
					break;
			}
		}

		int len = 0;
		for (ResponseFunction function : toSend)
			len += function.write(out, chunkSize);
		return len;
	}
}
