/*
 * Schedules checks of a shared static list of crontab events on one daemon thread. add starts a
 * check at the next minute boundary when none is pending, remove cancels the pending check once
 * the list empties, and reschedule queues the next run after a given delay.
 */
package com.lanteza.wms.util.crontab;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs the started crontab events: a CrontabRunnable checks them at each minute and reschedules itself.
 */
public class CrontabTimer
{
	/**
	 * Copy-on-write, so a running check can iterate this list while add and remove change it.
	 */
	private static final List<CrontabEvent> events = new CopyOnWriteArrayList<CrontabEvent>();
	private static ScheduledExecutorService executor = null;
	private static ScheduledFuture<?> next = null;

	public CrontabTimer()
	{
	}

	public static synchronized boolean add(CrontabEvent event)
	{
		if (event == null || events.contains(event))
			return false;
		events.add(event);
		// The first delay runs to the next whole minute: at 12345 ms past a minute it is 47655 ms.
		if (next == null)
			reschedule(60000L - (System.currentTimeMillis() % 60000L));
		return true;
	}

	public static synchronized void remove(CrontabEvent event)
	{
		events.remove(event);
		if (events.isEmpty() && next != null)
		{
			next.cancel(false);
			next = null;
		}
	}

	/**
	 * Runs the event check again after wait milliseconds (nothing while no event is started).
	 */
	public static synchronized void reschedule(long wait)
	{
		if (events.isEmpty())
		{
			next = null;
			return;
		}
		if (executor == null)
		{
			executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
			{
				public Thread newThread(Runnable r)
				{
					Thread t = new Thread(r, "CrontabTimer");
					t.setDaemon(true);
					return t;
				}
			});
		}
		// A zero or negative wait becomes 1 ms.
		next = executor.schedule(new CrontabRunnable(events), Math.max(wait, 1), TimeUnit.MILLISECONDS);
	}
}
