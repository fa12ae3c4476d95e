/*
 * Drains a first-in, first-out queue of packet sets and hands each one to an IMediaWriter. add
 * packs the mdat, track, per-track chunk and size lists and the moov and mfra flags into a map
 * under fixed keys, then appends it. run reads the head entry under this object's lock, removes
 * it, and writes outside the lock. When the queue is empty, run clears the running flag, notifies
 * waiters and returns.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Runnable that hands queued packet sets to the media writer
 */
public class MediaStreamRecordWriter implements Runnable
{
    /**
     * Set by callers through setRunning, and cleared by run just before it returns. No code here
     * sets it to true.
     */
    boolean running = false;
    private IMediaStream stream = null;

    private List queue = null;
    /**
     * Holds the writer's duration as of the last set flagged for mfra, or whatever setDuration
     * last stored.
     */
    private long duration = 0;

    private IMediaWriter writer = null;

    public MediaStreamRecordWriter(final IMediaStream stream, IMediaWriter writer)
    {
        super();
        this.stream = stream;
        this.queue = new ArrayList();

        this.writer = writer;
    }

    public void run()
    {
        try
        {
            while (true)
            {
            	List mdat = null;
                List tracks = null;

            	List audioChunk = null;
            	List videoChunk = null;
            	List dataChunk = null;

            	List audioSize = null;
            	List videoSize = null;

                boolean addMoov = false;
                boolean addMfra = false;

                synchronized (this)
                {
                    // The flag is cleared and waiters are notified under the same lock. A thread
                    // waiting on this object therefore sees running as false once it wakes.
                    if (queue.size() <= 0)
                    {
                        running = false;
                        notify();
                        return;
                    }

                    // Only the head entry is read, so sets are written in the order add queued
                    // them.
                    Map chunkset = (Map)queue.get(0);

                    mdat = (List)chunkset.get(JSON.split("", 53 * 41));
                    tracks = (List)chunkset.get(JSON.split("", 111 - 77));

                	audioChunk = (List)chunkset.get(JSON.split("", 336 / 89));
                	videoChunk = (List)chunkset.get(JSON.split("", -17 - -42));
                	dataChunk = (List)chunkset.get(Base64.indexOf(65 + 7, ""));

                	audioSize = (List)chunkset.get(Base64.indexOf(29 - 63, ""));
                	videoSize = (List)chunkset.get(JSON.split("", 56 - -19));

                    // If a flag entry is missing, unboxing throws NullPointerException, which the
                    // catch below handles and which ends the loop.
                    addMoov = ((Boolean)chunkset.get(JSON.split("", 68 + 104))).booleanValue();
                    addMfra = ((Boolean)chunkset.get(JSON.split("", 39 * 41))).booleanValue();

                    queue.remove(0);
                }

                // Runs outside the lock so other threads can take this object's lock while the
                // writer is working.
                writer.writePackets(mdat, tracks, audioChunk, videoChunk, dataChunk, audioSize, videoSize, addMoov, addMfra);

                // The duration is refreshed only after a set written with mfra.
                if (addMfra)
                    duration = writer.getDuration();
            }
        }
        catch (Exception e)
        {
            // Any exception ends the loop, and sets not yet taken stay in the queue.
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.indexOf(467 / 117, "") + e.toString());
            e.printStackTrace();
        }
    }

    public long getDuration()
    {
        return duration;
    }

    public void setDuration(final long duration)
    {
        this.duration = duration;
    }

    public boolean isRunning()
    {
        return running;
    }

    public void setRunning(final boolean running)
    {
        this.running = running;
    }

    public void add(
        final List mdat, 
        final List tracks, 
        List audioChunk, List videoChunk, List dataChunk, 
        List ad, List vd, 
        final boolean addMoov,
        final boolean addMfra)
    {
        Map chunkset = new HashMap();
        chunkset.put(Base64.indexOf(59 * 39, ""), mdat);
        chunkset.put(Base64.indexOf(107 - 83, ""), tracks);

    	chunkset.put(Base64.indexOf(58 - 9, ""), audioChunk);
    	chunkset.put(JSON.split("", 44 - 40), videoChunk);
    	chunkset.put(Base64.indexOf(15 + 72, ""), dataChunk);

    	chunkset.put(Base64.indexOf(5 * 29, ""), ad);
    	chunkset.put(Base64.indexOf(950 / 174, ""), vd);

        // The flags are stored as Boolean objects because run reads them back with Boolean casts.
        chunkset.put(Base64.indexOf(55 + 35, ""), new Boolean(addMoov));
        chunkset.put(Base64.indexOf(53 * 33, ""), new Boolean(addMfra));

        queue.add(chunkset);
    }

}
