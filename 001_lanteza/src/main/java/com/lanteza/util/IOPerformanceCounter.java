/*
 * Thread-shared totals of messages and bytes in, out and lost, plus per-second rates. Every method
 * locks the counter, so increments from several threads add up. Totals change only through the
 * increment methods and addDifference, and the rates are recomputed lazily when a rate getter
 * runs.
 */
package com.lanteza.util;

public class IOPerformanceCounter
{
	protected long messagesInCount = 0;
	protected long messagesInBytes = 0;
	protected long messagesOutCount = 0;
	protected long messagesOutBytes = 0;
	protected long messagesLossCount = 0;
	protected long messagesLossBytes = 0;

	/**
	 * Start of the current rate window; it is set at construction, so the first rates cover the
	 * time since then.
	 */
	protected long rateTime = System.currentTimeMillis();
	protected long rateInCount = 0;
	protected long rateInBytes = 0;
	protected long rateOutCount = 0;
	protected long rateOutBytes = 0;
	protected long messagesInCountRate = 0;
	protected long messagesOutCountRate = 0;
	protected double messagesInBytesRate = 0;
	protected double messagesOutBytesRate = 0;

	public synchronized long incrementMessagesIn(long bytes)
	{
		return incrementMessagesIn(bytes, 1);
	}

	/**
	 * Returns the running byte total after adding, not the amount added.
	 */
	public synchronized long incrementMessagesIn(long bytes, long count)
	{
		messagesInBytes += bytes;
		messagesInCount += count;
		return messagesInBytes;
	}

	public synchronized long incrementMessagesOut(long bytes)
	{
		return incrementMessagesOut(bytes, 1);
	}

	public synchronized long incrementMessagesOut(long bytes, long count)
	{
		messagesOutBytes += bytes;
		messagesOutCount += count;
		return messagesOutBytes;
	}

	public synchronized long incrementMessagesLoss(long bytes, long count)
	{
		messagesLossBytes += bytes;
		messagesLossCount += count;
		return messagesLossBytes;
	}

	// adds the change from last to current (last may be null: all of current)
	public synchronized void addDifference(IOPerformanceCounter current, IOPerformanceCounter last)
	{
		if (current == null)
			return;
		// Example: current in-bytes 150 and last 100 add 50; with last null the base is a fresh
		// zero counter, so all 150 are added.
		IOPerformanceCounter base = last == null ? new IOPerformanceCounter() : last;
		messagesInCount += current.messagesInCount - base.messagesInCount;
		messagesInBytes += current.messagesInBytes - base.messagesInBytes;
		messagesOutCount += current.messagesOutCount - base.messagesOutCount;
		messagesOutBytes += current.messagesOutBytes - base.messagesOutBytes;
		messagesLossCount += current.messagesLossCount - base.messagesLossCount;
		messagesLossBytes += current.messagesLossBytes - base.messagesLossBytes;
	}

	/**
	 * Copies only the six totals; the copy's rate window starts at its own creation and its rates
	 * are 0.
	 */
	public synchronized IOPerformanceCounter clone()
	{
		IOPerformanceCounter ret = new IOPerformanceCounter();
		ret.messagesInCount = messagesInCount;
		ret.messagesInBytes = messagesInBytes;
		ret.messagesOutCount = messagesOutCount;
		ret.messagesOutBytes = messagesOutBytes;
		ret.messagesLossCount = messagesLossCount;
		ret.messagesLossBytes = messagesLossBytes;
		return ret;
	}

	// rates are per second, taken over the time since the previous sample (at least one second)
	protected synchronized void updateRates()
	{
		// Example: 5000 more bytes over 2000 ms gives 2500.0 bytes/s, while count rates use
		// integer division, so 3 messages over 2000 ms give 1.
		long now = System.currentTimeMillis();
		long elapsed = now - rateTime;
		// Within a second of the last sample, the previous rates are kept and the window keeps
		// growing.
		if (elapsed < 1000)
			return;
		messagesInCountRate = ((messagesInCount - rateInCount) * 1000) / elapsed;
		messagesOutCountRate = ((messagesOutCount - rateOutCount) * 1000) / elapsed;
		messagesInBytesRate = ((messagesInBytes - rateInBytes) * 1000.0) / elapsed;
		messagesOutBytesRate = ((messagesOutBytes - rateOutBytes) * 1000.0) / elapsed;
		rateInCount = messagesInCount;
		rateOutCount = messagesOutCount;
		rateInBytes = messagesInBytes;
		rateOutBytes = messagesOutBytes;
		rateTime = now;
	}

	public synchronized long getMessagesInCount()
	{
		return messagesInCount;
	}

	public synchronized long getMessagesInBytes()
	{
		return messagesInBytes;
	}

	public synchronized long getMessagesOutCount()
	{
		return messagesOutCount;
	}

	public synchronized long getMessagesOutBytes()
	{
		return messagesOutBytes;
	}

	public synchronized long getMessagesLossCount()
	{
		return messagesLossCount;
	}

	public synchronized long getMessagesLossBytes()
	{
		return messagesLossBytes;
	}

	public synchronized long getMessagesInCountRate()
	{
		// Any rate getter recomputes all four rates and starts a new window, so one caller's reads
		// shape the window the other callers see.
		updateRates();
		return messagesInCountRate;
	}

	public synchronized long getMessagesOutCountRate()
	{
		updateRates();
		return messagesOutCountRate;
	}

	public synchronized double getMessagesInBytesRate()
	{
		updateRates();
		return messagesInBytesRate;
	}

	public synchronized double getMessagesOutBytesRate()
	{
		updateRates();
		return messagesOutBytesRate;
	}
}
