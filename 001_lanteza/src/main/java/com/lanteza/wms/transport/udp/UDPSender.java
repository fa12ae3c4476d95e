/*
 * When no executor is given, handleMessage sends on the calling thread. Otherwise it queues the
 * arguments and submits this object to the executor. The scheduled flag, read and written only
 * under the queue monitor, keeps at most one run draining the queue.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

// sends datagrams for a set of connections on an executor, one at a time and in the order they were given
public class UDPSender implements Runnable
{
	private Executor executor = null;
	private LinkedList<Object[]> queue = new LinkedList<Object[]>();
	private boolean scheduled = false;

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(IUDPSender sender, byte[] data, int offset, int length)
	{
		if (executor == null)
		{
			send(sender, data, offset, length);
			return;
		}
		boolean schedule = false;
		synchronized (queue)
		{
			// Only the array reference is queued, so its bytes must stay unchanged until the send
			// happens.
			queue.add(new Object[] {sender, data, new Integer(offset), new Integer(length)});
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}
		if (schedule)
			executor.execute(this);
	}

	public void run()
	{
		while (true)
		{
			Object[] item = null;
			synchronized (queue)
			{
				if (queue.isEmpty())
				{
					// Cleared in the same locked step that finds the queue empty, so a message
					// added right after starts a new run instead of waiting unsent.
					scheduled = false;
					return;
				}
				item = queue.removeFirst();
			}
			send((IUDPSender)item[0], (byte[])item[1], ((Integer)item[2]).intValue(), ((Integer)item[3]).intValue());
		}
	}

	private final void send(IUDPSender sender, byte[] data, int offset, int length)
	{
		try
		{
			sender.handleSendMessage(data, offset, length);
		}
		catch (Exception e)
		{
			// A failing sender is logged, and the drain goes on with the next item.
			WMSLoggerFactory.getLogger(UDPSender.class).error("UDPSender.send: " + e.toString());
		}
	}
}
