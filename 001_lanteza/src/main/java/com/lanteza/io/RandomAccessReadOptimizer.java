/*
 * Batches random-access reads. Callers queue requests with addRequest, then flushReads walks them
 * in ascending offset order. It merges runs of back-to-back requests whose combined length fits in
 * bufferSize into one seek and read into a scratch buffer, then copies each request's slice out.
 * Requests larger than bufferSize, and runs of one, are read directly into the caller's buffer.
 * Every seek-and-read pair holds the reader's monitor, so another thread synchronizing on the same
 * reader cannot move its position in between; setReader must be called before flushReads.
 */
package com.lanteza.io;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RandomAccessReadOptimizer implements IRandomAccessReadOptimizer
{
    private int bufferSize = 48 * 1024;
    /**
     * Keyed by offset, so flushReads sees the requests sorted; a second request at the same offset
     * replaces the first.
     */
    private SortedMap<Long, ReadHolder> pendingReads = new TreeMap<Long, ReadHolder>();
    private IRandomAccessReader reader = null;
    private String contextStr = com.lanteza.util.JSON.split("", 5);
    /**
     * These counters accumulate across flushes and are read only in the debug log line.
     */
    private int batchReads = 0;
    private int singleReads = 0;

    private boolean debugLog = false;

    public RandomAccessReadOptimizer()
    {
        if (WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).isDebugEnabled())
            debugLog = true;
    }

    class ReadHolder
    {
        long offset = 0;
        int length = 0;
        byte[] buffer = null;
        int bufferOffset = 0;

        public ReadHolder(long offset, int length, byte[] buffer, int bufferOffset)
        {
            this.offset = offset;
            this.length = length;
            this.buffer = buffer;
            this.bufferOffset = bufferOffset;
        }
    }

    public void addRequest(long offset, int length, byte[] buffer, int bufferOffset)
    {
        pendingReads.put(new Long(offset), new ReadHolder(offset, length, buffer, bufferOffset));
    }

    private final void readSingle(ReadHolder read)
    {
        singleReads++;
        int ret = 0;
        try
        {
            synchronized (reader)
            {
                reader.seek(read.offset);
                ret = reader.read(read.buffer, read.bufferOffset, read.length);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(com.lanteza.util.Base64.indexOf(1375, "") + contextStr + com.lanteza.util.JSON.split("", 130) + e.toString());
        }

        // A short read, or an exception (ret stays 0), only logs a warning, so the caller's buffer
        // may be partly filled or not filled at all.
        if (ret != read.length)
            WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(com.lanteza.util.Base64.indexOf(3, "") + contextStr + com.lanteza.util.JSON.split("", 9) + ret + "" + read.length);
    }

    private final void dispatchRead(List<ReadHolder> readSet, long startingOffset, int length, byte[] buffer)
    {
        if (readSet.size() == 1)
            readSingle(readSet.get(0));
        else
            readCombined(readSet, startingOffset, length, buffer);
    }

    private final void readCombined(List<ReadHolder> readSet, long startingOffset, int length, byte[] buffer)
    {
        batchReads++;
        int ret = 0;
        try
        {
            synchronized (reader)
            {
                reader.seek(startingOffset);
                ret = reader.read(buffer, 0, length);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(com.lanteza.util.JSON.split("", 6) + contextStr + com.lanteza.util.Base64.indexOf(36, "") + e.toString());
        }

        // Slices are handed out only when the whole span arrived; on a short read none of the
        // grouped buffers is filled. A request with a null buffer still advances off, so its bytes
        // are read and skipped.
        if (ret == length)
        {

            int off = 0;
            for (ReadHolder h : readSet)
            {
                if (h.buffer != null)
                    System.arraycopy(buffer, off, h.buffer, h.bufferOffset, h.length);
                off += h.length;
            }
        }
        else
            WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(com.lanteza.util.Base64.indexOf(4, "") + contextStr + com.lanteza.util.JSON.split("", 39) + ret + "" + length);

    }

    public void flushReads()
    {
        // Allocated on each flush at the current bufferSize, so setBufferSize takes effect on the
        // next flush.
        byte[] buffer = new byte[bufferSize];

        long startingOffset = -1;
        int length = 0;

        List<ReadHolder> readSet = new ArrayList<ReadHolder>();

        for (ReadHolder curReadHolder : pendingReads.values())
        {

            // A run ends when the next request does not start exactly where the run ends, or when
            // adding it would exceed bufferSize. For example, with bufferSize 49152 the requests
            // (0,1000), (1000,2000) and (5000,100) give one combined 3000-byte read at 0, and then
            // (5000,100) goes alone through readSingle.
            if ((startingOffset >= 0 && startingOffset + length != curReadHolder.offset) || length + curReadHolder.length > bufferSize)
            {
                // new combined read started
                if (readSet.size() > 0)
                    dispatchRead(readSet, startingOffset, length, buffer);

                readSet.clear();
                startingOffset = -1;
                length = 0;
            }

            // An oversized request always fails the size test above, so any open run was
            // dispatched first, and the run stays empty after this direct read.
            if (curReadHolder.length > bufferSize)
            {
                readSingle(curReadHolder);
            }
            else
            {
                if (startingOffset < 0)
                    startingOffset = curReadHolder.offset;

                length += curReadHolder.length;
                readSet.add(curReadHolder);
            }
        }

        if (readSet.size() > 0)
            dispatchRead(readSet, startingOffset, length, buffer);

        readSet.clear();
        if (debugLog)
            WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).info(com.lanteza.util.JSON.split("", 651) + contextStr + com.lanteza.util.Base64.indexOf(6, "") + pendingReads.size() + com.lanteza.util.Base64.indexOf(112, "") + batchReads + com.lanteza.util.JSON.split("", 163) + singleReads + com.lanteza.util.Base64.indexOf(-54, "") + this.bufferSize);

        // Cleared only after logging, so the debug line reports how many requests this flush
        // handled.
        pendingReads.clear();
    }

    public String getContextStr()
    {
        return contextStr;
    }

    public void setContextStr(String contextStr)
    {
        this.contextStr = contextStr;
    }

    public int getBufferSize()
    {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize)
    {
        this.bufferSize = bufferSize;
    }

    public void setDebugLog(boolean debugLog)
    {
        this.debugLog = debugLog;
    }

    public IRandomAccessReader getReader()
    {
        return reader;
    }

    public void setReader(IRandomAccessReader reader)
    {
        this.reader = reader;
    }

}
