/*
 * Wraps an IRandomAccessReader with a two-buffer read-ahead cache whose disk reads can run on the
 * virtual host's IOScheduler. Reads and writes serve bytes from currentBuffer. On a miss,
 * loadChunk waits for the in-flight request, takes the chunk published in readyChunk and swaps
 * buffers. After each call, scheduleReadAhead queues the next chunk in the current direction once
 * the pointer passes readAheadTrigger. ioRequest is both the queued task and the monitor for this
 * handshake, and its state decides whether a queued request can be retargeted or must be waited
 * for. open must run before reading.
 */
package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{
    public static final int DEFAULT_BUFFERSIZE = 64 * 1024;
    public static final int DEFAULT_READAHEADTRIGGER = 32 * 1024;
    public static final int BUFFERPADDING = 0;

    /**
     * Logical position of the next read. Only seek, read and write move it, and seek does no I/O.
     */
    private long filePointer = 0;
    private int bufferSize = DEFAULT_BUFFERSIZE;
    private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;

    /**
     * 1 reads ahead forward; any other value prefetches the chunk before currentPos.
     */
    private int direction = 1;
    private IRandomAccessReader reader = null;
    private IMediaStream mediaStream = null;
    private long fileLength = 0;

    private IORequest ioRequest = null;
    private FileChunk primaryChunk = null;
    /**
     * currentBuffer holds file bytes [currentPos, currentPos + currentLength), and currentPos
     * stays -1 until the first chunk is loaded.
     */
    private byte currentBuffer[] = null;
    private int currentLength = 0;
    private long currentPos = -1;
    /**
     * Set once a read-ahead has been scheduled for the current buffer; loadChunk and a direction
     * change clear it so the next one can be scheduled.
     */
    private boolean prefetchPending = false;

    // Used by IO thread
    private FileChunk requestChunk = null;

    // Message back from IO thread
    private FileChunk readyChunk = null;
    private IOScheduler ioScheduler = null;
    private boolean opened = false;

    public ScheduledRandomAccessReaderWrapper(IMediaStream mediaStream, IRandomAccessReader reader, int bufferSize, int readAheadTrigger)
    {
        this.reader = reader;
        this.mediaStream = mediaStream;
        // Cached once; this value bounds every read and chunk position, so later growth of the
        // underlying file is not seen.
        this.fileLength = reader.length();
        this.ioRequest = new IORequest(this);

        // Without a stream there is no scheduler, and executeRequest runs reads inline on the
        // caller's thread.
        if (mediaStream != null)
            this.ioScheduler = mediaStream.getStreams().getVHost().getIOScheduler();

        this.bufferSize = bufferSize;
        this.readAheadTrigger = readAheadTrigger;
        // Primary chunk is priming read. From then on we prefetch or pre-read based on I/O direction
        // and current position
        primaryChunk = new FileChunk(0, this.bufferSize);
        primaryChunk.allocate();
        // From here on two buffers of bufferSize exist, the chunk's and currentBuffer, and
        // loadChunk swaps them instead of copying.
        currentBuffer = new byte[this.bufferSize];
    }

    public void open() throws IOException
    {
        // Set before the first request, because executeIORequest returns without reading while
        // opened is false.
        opened = true;

        //prepare initial chunk
        prepareChunk(-1);
        // Do initial read
        primaryChunk.setPos(0);
        requestChunk = primaryChunk;
        executeRequest();
    }

    // without a media stream there is no IO scheduler: the read runs in the calling thread
    private final void executeRequest()
    {
        if (ioScheduler != null)
            ioScheduler.execute(ioRequest);
        else
            ioRequest.run();
    }

    public void close()
    {
        // Wait for pending i/o (if any) to finish then set up for close
        boolean pending = false;

        synchronized (ioRequest)
        {
            // In state 2 the method waits until the request is idle before clearing opened. In any
            // other state it clears opened at once, so a request that reaches executeIORequest
            // afterwards returns without reading.
            if (ioRequest.getState() != 2)
            {
                opened = false;
                pending = true;
            }
        }

        if (!pending)
        {
            prepareChunk(-1);
            synchronized (ioRequest)
            {
                opened = false;
            }
        }
    }

    public void executeIORequest()
    {
        if (!opened)
            return;

        // Fields are copied to locals once because the owning thread may reassign requestChunk in
        // loadChunk or scheduleReadAhead while this runs.
        IRandomAccessReader myReader = reader;

        if (myReader == null)
            return;

        FileChunk myRequestChunk = requestChunk;

        if (myRequestChunk != null)
        {
            int ret = 0;
            byte[] buffer = myRequestChunk.getBuffer();
            int length = 0;

            if (buffer != null)
            {
                // Always asks for a full buffer at the chunk's position; the count actually read
                // becomes the chunk's length.
                length = buffer.length;
                try
                {
                    myReader.seek(myRequestChunk.getPos());
                    ret = myReader.read(buffer, 0, length);
                    myRequestChunk.setLength(ret);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(com.lanteza.util.JSON.split("", 1845) + e.toString());
                    e.printStackTrace();
                }
            }

            // Only a positive read is published. After an exception or end of file, readyChunk
            // stays null and loadChunk counts it as a miss.
            if (ret > 0)
                readyChunk = myRequestChunk;
        }

    }

    private final boolean prepareChunk(long readAtPos)
    {
        // When given a position, a request still in state 1 is simply pointed at the new position
        // and true is returned, so no second request is issued.
        if (readAtPos >= 0)
        {
            synchronized (ioRequest)
            {
                if (ioRequest.getState() == 1 && requestChunk != null)
                {
                    requestChunk.setPos(readAtPos);
                    return true;
                }
            }
        }

        try
        {
            synchronized (ioRequest)
            {
                // Otherwise, if the state is not 0, the caller waits once on the ioRequest
                // monitor, touching the client and counting it as waiting for I/O around the wait.
                // A false result tells the caller it must issue a request itself.
                if (ioRequest.getState() != 0)
                {
                    Client client = null;
                    if (mediaStream != null)
                        client = (Client) mediaStream.getClient();
                    if (client != null)
                    {
                        client.touch();
                        client.incWaitingForIOCount();
                    }

                    try
                    {
                        ioRequest.wait();
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(com.lanteza.util.Base64.indexOf(29, "") + e.toString());
                    }

                    if (client != null)
                    {
                        client.touch();
                        client.decWaitingForIOCount();
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(com.lanteza.util.Base64.indexOf(3, "") + e.toString());
        }
        return false;

    }

    private final boolean loadChunk(long readAtPos, int readLen)
    {
        // Allows one fresh request per call: the first miss issues a read and loops, and the
        // second miss logs and returns false.
        boolean retry = false;
        FileChunk myReadyChunk = null;
        while (true)
        {

            prepareChunk(-1);

            // Take the chunk delivered by the IO thread, if any
            myReadyChunk = readyChunk;
            if (myReadyChunk != null)
            {
                // Chunk got loaded, lock in this data if loaded correctly
                long loadedPos = myReadyChunk.getPos();
                long loadedLen = myReadyChunk.getLength();

                // A published chunk is kept only if it covers readAtPos; either way readyChunk is
                // cleared so the same chunk is not examined twice.
                if (readAtPos < loadedPos || readAtPos >= loadedPos + loadedLen)
                {
                    myReadyChunk = null;
                }
                readyChunk = null;
            }

            //check to see if the loaded chunk is useful otherwise dispatch another request
            if (myReadyChunk == null)
            {
                if (!retry)
                {
                    retry = true;
                }
                else
                {
                    WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(com.lanteza.util.Base64.indexOf(2065, "") + reader.getMediaName() + com.lanteza.util.JSON.split("", 144) + readAtPos + "" + readLen);
                    return false;
                }

                // Reading backward places the chunk to end at currentPos when that still covers
                // the target: with currentPos 131072 and bufferSize 65536, target 100000 gives
                // 65536 and target 10000 gives 10000. Reading forward takes the next chunk unless
                // the target lies beyond it: with currentPos 0, target 70000 gives 65536 and
                // target 200000 gives 200000.
                long skipBackPos = readAtPos;
                if (readAtPos < currentPos)
                {
                    skipBackPos = currentPos - bufferSize;
                    if ((skipBackPos) > readAtPos)
                        skipBackPos = readAtPos;
                }
                else
                {
                    skipBackPos = currentPos + bufferSize;
                    if ((skipBackPos + bufferSize) <= readAtPos)
                        skipBackPos = readAtPos;
                }

                if (skipBackPos < 0)
                    skipBackPos = 0;

                // Pulls the window back so it ends at fileLength; for example, fileLength 100000
                // with bufferSize 65536 moves target 80000 to 34464.
                if (skipBackPos + bufferSize > fileLength)
                    skipBackPos = fileLength - bufferSize;

                primaryChunk.setPos(skipBackPos);
                requestChunk = primaryChunk;
                executeRequest();
            }
            else
                break;
        }

        currentLength = myReadyChunk.getLength();
        currentPos = myReadyChunk.getPos();

        // Swap in the loaded buffer and hand the old one back to the chunk
        byte[] tmp = currentBuffer;
        // The chunk takes the old buffer, so the next request fills it without allocating.
        currentBuffer = myReadyChunk.getBuffer();
        myReadyChunk.setBuffer(tmp);
        // A freshly loaded buffer has no read-ahead yet, so the next read or write may schedule
        // one.
        prefetchPending = false;
        return true;
    }

    public long getFilePointer()
    {
        return filePointer;
    }

    /**
     * Forward, once the pointer is more than readAheadTrigger into the buffer, the chunk after it
     * is queued: currentPos 0, trigger 32768 and pointer 40000 give 65536. Backward, while the
     * pointer is within readAheadTrigger of currentPos, the chunk before it is queued.
     */
    private final void scheduleReadAhead(long curFilePointer)
    {
        long schedulePos = -1;
        if (direction == 1)
        {
            if (curFilePointer > currentPos + readAheadTrigger)
                schedulePos = currentPos + bufferSize - BUFFERPADDING;
        }
        else
        {
            if (curFilePointer < currentPos + readAheadTrigger)
                schedulePos = currentPos - bufferSize + BUFFERPADDING;
        }
        if (schedulePos != -1)
        {
            if (schedulePos < 0)
                schedulePos = 0;

            if (schedulePos + bufferSize > fileLength)
                schedulePos = fileLength - bufferSize;

            // The second zero check covers files shorter than one buffer, which pin the position
            // to 0.
            if (schedulePos < 0)
                schedulePos = 0;

            // If the clamped position equals the current buffer, nothing is issued, yet
            // prefetchPending is still set, so no further read-ahead is tried until loadChunk runs
            // again.
            if (schedulePos != currentPos)
            {
                // prepareChunk either retargets a queued request or waits until the request is
                // idle, and only in the second case is a new request issued.
                if (!prepareChunk(schedulePos))
                {
                    primaryChunk.setPos(schedulePos);
                    requestChunk = primaryChunk;
                    executeRequest();
                }
            }
            prefetchPending = true;
        }
    }

    public int getDirecton()
    {
        return direction;
    }

    public void setDirecton(int direction)
    {
        boolean changing = this.direction != direction;
        this.direction = direction;
        // A direction change drops the pending read-ahead, so one is scheduled right away for the
        // new direction from the current pointer.
        if (changing)
        {
            prefetchPending = false;
        }
        if (!prefetchPending)
        {
            scheduleReadAhead(filePointer);
        }
    }

    public void seek(long pos)
    {
        this.filePointer = pos;
    }

    public int write(IFasterByteArrayOutputStream out, int destPointer, int readLen, int byteRangeStart, int byteRangeEnd)
    {
        // Returns -1 at or past end of file, with no reader, or for an empty file; otherwise the
        // request is cut to the bytes left in the file.
        if (reader == null || fileLength <= 0 || filePointer >= fileLength)
            return -1;

        if (readLen == 0)
            return 0;

        if (filePointer + readLen > fileLength)
            readLen = (int) (fileLength - filePointer);

        int written = 0;

        // Figure out what bits if any to process from current buffer
        if (currentPos < 0)
            prepareChunk(-1);

        // Each pass either finishes from the buffer, or copies the buffer's tail and continues, or
        // loads a new chunk. Example: currentPos 0, currentLength 65536, filePointer 65000 and
        // readLen 1000 copies 536 bytes, then loads the chunk at 65536 for the remaining 464.
        while (true)
        {
            if ((currentPos >= 0) && (filePointer >= currentPos && filePointer + readLen <= (currentPos + currentLength)))
            {
                // Trivial case - we can write the entire request and return
                written += out.write(currentBuffer, (int) (filePointer - currentPos), (int) (readLen), destPointer, byteRangeStart, byteRangeEnd);
                // The pointers advance by the bytes consumed, whatever count out.write reported.
                filePointer += readLen;
                destPointer += readLen;
                break;
            }
            else if ((filePointer >= currentPos && filePointer + 1 <= (currentPos + currentLength)))
            {
                // Copy as much as you can, if out of new data go to new buffer
                int copyLen = (int) (currentLength - (filePointer - currentPos));

                written += out.write(currentBuffer, (int) (filePointer - currentPos), (int) (copyLen), destPointer, byteRangeStart, byteRangeEnd);
                filePointer += copyLen;
                readLen -= copyLen;
                destPointer += copyLen;
            }
            else
            {
                // Load a new chunk for buffer positioned at filePointer, then we can proceed
                if (loadChunk(filePointer, readLen))
                {
                }
                else if (written == 0)
                {
                    // -1 is returned only when nothing was delivered; otherwise the partial count
                    // is returned.
                    written = -1;
                    break;
                }
                else
                {
                    break;

                }
            }
        }
        // Read-ahead is considered after every call that did not already schedule one.
        if (!prefetchPending)
            scheduleReadAhead(filePointer);
        return written;
    }

    /**
     * Same loop as write, copying into dest with System.arraycopy; the result is the number of
     * bytes copied.
     */
    public int read(byte[] dest, int destPointer, int readLen)
    {
        if (reader == null || fileLength <= 0 || filePointer >= fileLength)
            return -1;

        if (readLen == 0)
            return 0;

        if (filePointer + readLen > fileLength)
            readLen = (int) (fileLength - filePointer);

        int totalLen = 0;

        // Figure out what bits if any to process from current buffer
        if (currentPos < 0)
            prepareChunk(-1);

        while (true)
        {
            if ((currentPos >= 0) && (filePointer >= currentPos && filePointer + readLen <= (currentPos + currentLength)))
            {
                // Trivial case - we can read the entire request and return
                System.arraycopy(currentBuffer, (int) (filePointer - currentPos), dest, destPointer, readLen);
                filePointer += readLen;
                totalLen += readLen;
                break;
            }
            else if ((filePointer >= currentPos && filePointer + 1 <= (currentPos + currentLength)))
            {
                // Copy as much as you can, if out of new data go to new buffer
                int copyLen = (int) (currentLength - (filePointer - currentPos));

                System.arraycopy(currentBuffer, (int) (filePointer - currentPos), dest, destPointer, copyLen);
                filePointer += copyLen;
                readLen -= copyLen;
                destPointer += copyLen;
                totalLen += copyLen;
            }
            else
            {
                // Load a new chunk for buffer positioned at filePointer, then we can proceed
                if (loadChunk(filePointer, readLen))
                {
                }
                else if (totalLen == 0)
                {
                    totalLen = -1;
                    break;
                }
                else
                    break;
            }
        }
        if (!prefetchPending)
            scheduleReadAhead(filePointer);
        return totalLen;
    }

    /**
     * Settings come from the constructor and the wrapped reader, so there is nothing to set up
     * here.
     */
    public void init(IApplicationInstance appInstance, IMediaStream stream, String srcProto, String src, String ext)
    {

    }

    @Override
    public boolean exists()
    {
        return this.reader.exists();
    }

    @Override
    public String getBasePath()
    {
        return this.reader.getBasePath();
    }

    @Override
    public String getMediaExtension()
    {
        return this.reader.getMediaExtension();
    }

    @Override
    public String getMediaName()
    {
        return this.reader.getMediaName();
    }

    @Override
    public String getPath()
    {
        return this.reader.getPath();
    }

    @Override
    public boolean isOpen()
    {
        return this.reader.isOpen();
    }

    /**
     * Asks the wrapped reader each time, unlike fileLength, which was fixed at construction.
     */
    @Override
    public long length()
    {
        return this.reader.length();
    }

    @Override
    public long lastModified()
    {
        return this.reader.lastModified();
    }

}
