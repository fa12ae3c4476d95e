/*
 * Each message is queued as an address, handler and message triple under the queue lock; the
 * scheduled flag lets only the call that finds it false submit a drain task, and a handler
 * exception is logged without stopping the drain.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

// hands received datagrams to their message handler on an executor, one at a time and in arrival order
public class UDPRunner implements Runnable
{
	private Executor executor = null;
	private LinkedList<Object[]> queue = new LinkedList<Object[]>();
	private boolean scheduled = false;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public Executor getExecutor()
	{
		return executor;
	}

	public void handleMessage(SocketAddress socketAddress, IUDPMessageHandler handler, Object message)
	{
		if (handler == null)
			return;
		// With no executor the handler runs at once on the calling thread and the queue is
		// bypassed.
		if (executor == null)
		{
			dispatch(socketAddress, handler, message);
			return;
		}

		boolean schedule = false;
		synchronized (queue)
		{
			queue.add(new Object[] {socketAddress, handler, message});
			// Later calls only enqueue, and the drain already pending or running picks their
			// messages up.
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}
		if (schedule)
		{
			try
			{
				executor.execute(this);
			}
			catch (Exception e)
			{
				// If the executor refuses the task, the flag is reset and the queue is drained on
				// the calling thread instead.
				synchronized (queue)
				{
					scheduled = false;
				}
				run();
			}
		}
	}

	public void run()
	{
		while (true)
		{
			Object[] item = null;
			synchronized (queue)
			{
				// Clearing the flag under the same lock as the empty check means a message added
				// right after will submit a new drain.
				if (queue.isEmpty())
				{
					scheduled = false;
					return;
				}
				item = queue.removeFirst();
			}
			dispatch((SocketAddress)item[0], (IUDPMessageHandler)item[1], item[2]);
		}
	}

	private final void dispatch(SocketAddress socketAddress, IUDPMessageHandler handler, Object message)
	{
		try
		{
			handler.handleMessage(socketAddress, message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.handleMessage: " + e.toString());
		}
	}
}
