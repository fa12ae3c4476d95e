/*
 * Bandwidth limiter that runs as its own thread and uses a token bucket. The run loop wakes every
 * fillFrequency milliseconds and adds rate bytes per second of elapsed time to the bucket, capped
 * at maxBucketSize; callers of getByteAllocation take bytes out of it. The bucket and the byte
 * total are guarded by lock, while the quit and running flags use the object's own monitor. The
 * thread should be started after setMaxBucketSize, because run fills the bucket to maxBucketSize
 * once at startup. getThroughput reports granted bytes per second over a window that measureRate
 * keeps sliding forward.
 */
package com.lanteza.util;

public class BandwidthThrottlerTokenBased extends Thread implements IBandwidthThrottler
{
	private long rate = 0L;
	private long maxBucketSize = 0L;
	private int fillFrequency = 100;
	
	private long bucketSize = 0L;

	private long totalBytes = 0L;

	private Object lock = new Object(); 
	private boolean quitRequested = false;
	private boolean running = true;

    private long windowMillis = 2000;
    private long[] lastByteCounts = new long[1];
    private long[] pendingByteCounts = new long[1];
    private long[] windowStartTimes = new long[1];
    private long[] pendingStartTimes = new long[1];
	private boolean initialized = false;

    /**
     * When rate is zero or negative, throttling is off: the full request is granted and is not
     * added to totalBytes. Otherwise the grant is cut to what the bucket holds. For example, with
     * 500 bytes in the bucket a request for 800 returns 500 and leaves the bucket empty.
     */
    public long getByteAllocation(long requestedBytes)
    {
    	long allocation = requestedBytes;
    	synchronized(lock)
    	{
    		if (rate > 0)
    		{
    			if (allocation > bucketSize)
    				allocation = bucketSize;
    			
    			bucketSize -= allocation;

    			totalBytes += allocation;
    		}
    	}
    	
    	return allocation;
    }
        
    public synchronized boolean isRunning()
    {
    	return running;
    }
    
    public synchronized void quit()
    {
    	quitRequested = true;
    }
    
    private final void fillBucket(long delta)
    {
    	synchronized(lock)
    	{	
    		if (rate > 0)
    		{
	    		// Converts elapsed milliseconds into bytes. For example, rate 100000 bytes/s over
	    		// a delta of 100 ms adds 100000*100/1000 = 10000.
	    		bucketSize += (rate*delta/1000);
	    		if (bucketSize > maxBucketSize)
	    			bucketSize = maxBucketSize;
    		}
    	}
    }

    public void run()
    {
    	long lastMillis = -1;
    	
    	// Starts with a full bucket so the first requests are not held back while the first refill
    	// is pending.
    	bucketSize = maxBucketSize;
    	while(true)
    	{
    		try
    		{
        		long thisMillis = System.currentTimeMillis();
        		// The first pass only records the start time; refilling begins on the second
        		// iteration.
        		if (lastMillis != -1)
        		{
        			long delta = thisMillis-lastMillis;
        			fillBucket(delta);
        		}
        		lastMillis = thisMillis;
    		}
    		catch(Exception e) {}
    		
    		// Interruptions during sleep are ignored. quit is checked only after each sleep, so
    		// stopping can take up to fillFrequency milliseconds.
    		try { Thread.sleep(fillFrequency); } catch(Exception e) {}

    		synchronized(this)
    		{
    			if (quitRequested)
    			{
    				running = false;
    				break;
    			}
    		}
		}
    }
    
    /**
     * Returns bytes per second since windowStartTimes[id]. Once the window is older than
     * windowMillis, a pending start point is recorded. After another windowMillis, that pending
     * point becomes the new window start, so the measured span stays between about windowMillis
     * and twice that. For example, 6000 bytes over 3000 ms gives 6000*1000/3000 = 2000.
     */
    private final long measureRate(int id,long totalBytes)
    {
    	long rate = 0;
    	
        long currentTime = System.currentTimeMillis();

        // A start time of -1 means no window exists yet: the call records a baseline and returns
        // 0.
        if (windowStartTimes[id] == -1)
        {
            windowStartTimes[id] = currentTime;
            lastByteCounts[id] = totalBytes;
        }
        else
        {
        	long elapsedTime = currentTime - windowStartTimes[id];
        	if (elapsedTime > 0)
        		rate = Math.round(((totalBytes - lastByteCounts[id]) * 1000.0) / elapsedTime);

    		if (pendingStartTimes[id] == -1)
    		{
                if ((currentTime - windowStartTimes[id]) > windowMillis)
                {
                	pendingStartTimes[id] = currentTime;
                	pendingByteCounts[id] = totalBytes;
                }        			
    		}
    		else
    		{
                if ((currentTime - pendingStartTimes[id]) > windowMillis)
                {
                	windowStartTimes[id] = pendingStartTimes[id];
                	lastByteCounts[id] = pendingByteCounts[id];
                	// Clearing the pending slot back to -1 lets the window roll forward again.
                	pendingStartTimes[id] = -1;
                	pendingByteCounts[id] = 0;
                }        			
    		}
    	}
    	
    	return rate;
    }

    public double getThroughput()
    {
    	double result = 0.0;

    	synchronized(lock)
    	{
    		// Uses slot 0 and holds lock, so totalBytes cannot change while the rate is computed.
    		result = measureRate(0, totalBytes);
    	}
    	
		return result;
	}

	public long getRate()
	{
		return rate;
	}

	public void setRate(long rate)
	{
		this.rate = rate;
	}

	public long getMaxBucketSize()
	{
		return maxBucketSize;
	}

	public void setMaxBucketSize(long maxBucketSize)
	{
		this.maxBucketSize = maxBucketSize;
	}

	public long getBucketSize()
	{
		return bucketSize;
	}

	public int getFillFrequency()
	{
		return fillFrequency;
	}

	public void setFillFrequency(int fillFrequency)
	{
		this.fillFrequency = fillFrequency;
	}
	
}
