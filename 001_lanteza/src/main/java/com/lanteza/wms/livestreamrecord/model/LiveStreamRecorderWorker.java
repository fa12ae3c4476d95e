/*
 * Runs the recorder on its own thread, calling work every 50 ms until quit is set or the thread is
 * interrupted, then calling workStop once. quit and running are volatile flags shared with other
 * threads.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Thread of a live stream recorder: writes the stream's new packets every interval until told to quit,
 * then lets the recorder close its file.
 */
public class LiveStreamRecorderWorker extends Thread
{
	private static final int WORK_INTERVAL = 50;

	private ILiveStreamRecord liveStreamRecord = null;
	private volatile boolean quit = false;
	/**
	 * Starts true, so running() is true even before start(); it turns false only when run ends.
	 */
	private volatile boolean running = true;

	public LiveStreamRecorderWorker(ILiveStreamRecord liveStreamRecord)
	{
		super("LiveStreamRecorderWorker");
		this.liveStreamRecord = liveStreamRecord;
	}

	public void run()
	{
		try
		{
			while (!quit)
			{
				try
				{
					// A failed pass is logged and the loop goes on, so one exception does not end
					// the recording.
					liveStreamRecord.work();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamRecorderWorker.class).error("LiveStreamRecorderWorker.run: " + e.toString());
				}

				// Checked again so that a quit set during work skips the sleep.
				if (quit)
					break;
				try
				{
					Thread.sleep(WORK_INTERVAL);
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the loop like quit does, and workStop still runs.
					break;
				}
			}
			liveStreamRecord.workStop();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamRecorderWorker.class).error("LiveStreamRecorderWorker.run: " + e.toString());
		}
		finally
		{
			// In finally, so running() turns false even when workStop throws.
			running = false;
		}
	}

	public void quit()
	{
		quit = true;
	}

	public boolean running()
	{
		return running;
	}
}
