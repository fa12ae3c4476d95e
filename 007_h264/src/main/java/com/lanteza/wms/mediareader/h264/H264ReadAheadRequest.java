/*
 * Collects the samples to be read next, grouped by type, reads their bytes from the file in one
 * pass, and hands them out by type and sample number. Callers add packets with addPacket and set
 * the stream and trigger before run executes. Readers block in waitForComplete until run sets
 * complete and notifies. run merges the three per-type lists into file-offset order, sizes a
 * reusable buffer to fit them all, and fetches each run of adjacent packets with a single seek and
 * read. getReadAheadPacket then returns packets that point into that buffer, passing types other
 * than 8 and 9 through the AMF handler when one is set.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{

    /**
     * addPacket allocates and grows its arrays in steps of 100 written as literals, so changing
     * this constant alone does not change that.
     */
    public static final int BLOCKSIZE = 100;

    // Packets are kept in separate arrays per packet type (8, 9 and any other type),
    // each indexed by sample number relative to the first sample added
    long type8Base;
    int type8Count;
    H264ReadAheadPacket type8Packets[];
    long type9Base;
    int type9Count;
    H264ReadAheadPacket type9Packets[];
    long otherBase;
    int otherCount;
    H264ReadAheadPacket otherPackets[];
    /**
     * Every packet shares this array after run. It is reused across requests and replaced only
     * when it is too small for the next total size.
     */
    private byte buffer[];
    private IRandomAccessReader fileStream;
    /**
     * run sets this under this object's monitor. waitForComplete checks it both before and after
     * taking that monitor.
     */
    private boolean complete;
    /**
     * Byte position in buffer at or beyond which run flags packets as isAfterTrigger.
     */
    private long readAheadTrigger;
    private H264CursorPosition cursorPosition;
    private QTAtomtrak dataTrack;
    private IQTDataDataToAMF dataDataToAMFHandler;

    public H264ReadAheadRequest()
    {
        type8Packets = null;
        type8Base = 0L;
        type8Count = 0;
        type9Packets = null;
        type9Base = 0L;
        type9Count = 0;
        otherPackets = null;
        otherBase = 0L;
        otherCount = 0;
        buffer = null;
        fileStream = null;
        complete = false;
        readAheadTrigger = 0L;
        cursorPosition = null;
        dataTrack = null;
        dataDataToAMFHandler = null;
    }

    public H264CursorPosition getCursorPosition()
    {
        return cursorPosition;
    }

    /**
     * Resets the counts so the next addPacket sets a fresh base. The packet arrays, buffer, data
     * track and AMF handler are kept for reuse.
     */
    public void clear()
    {
        type8Base = 0L;
        type8Count = 0;
        type9Base = 0L;
        type9Count = 0;
        otherBase = 0L;
        otherCount = 0;
        fileStream = null;
        complete = false;
        readAheadTrigger = 0L;
        cursorPosition = null;
    }

    public void setCursorPosition(H264CursorPosition position)
    {
        cursorPosition = position;
    }

    public void addPacket(int type, long sample, long foffset, long size, long desc)
    {
        H264ReadAheadPacket packet = new H264ReadAheadPacket(type, sample, foffset, size, desc);
        if(type == 8)
        {
            if(type8Packets == null)
                type8Packets = new H264ReadAheadPacket[100];
            // The first packet of each type fixes the base. For example, base 500 puts sample 503
            // at index 3.
            if(type8Count == 0)
                type8Base = sample;
            int index = (int)(sample - type8Base);
            // Grows by one step of 100. Lookups treat the count as the covered span, so samples of
            // a type are expected to arrive consecutively from the base.
            if(index >= type8Packets.length)
            {
                H264ReadAheadPacket newPackets[] = new H264ReadAheadPacket[type8Packets.length + 100];
                System.arraycopy(type8Packets, 0, newPackets, 0, type8Packets.length);
                type8Packets = newPackets;
            }
            type8Packets[index] = packet;
            type8Count++;
        } else
        if(type == 9)
        {
            if(type9Packets == null)
                type9Packets = new H264ReadAheadPacket[100];
            if(type9Count == 0)
                type9Base = sample;
            int index = (int)(sample - type9Base);
            if(index >= type9Packets.length)
            {
                H264ReadAheadPacket newPackets[] = new H264ReadAheadPacket[type9Packets.length + 100];
                System.arraycopy(type9Packets, 0, newPackets, 0, type9Packets.length);
                type9Packets = newPackets;
            }
            type9Packets[index] = packet;
            type9Count++;
        } else
        {
            if(otherPackets == null)
                otherPackets = new H264ReadAheadPacket[100];
            if(otherCount == 0)
                otherBase = sample;
            int index = (int)(sample - otherBase);
            if(index >= otherPackets.length)
            {
                H264ReadAheadPacket newPackets[] = new H264ReadAheadPacket[otherPackets.length + 100];
                System.arraycopy(otherPackets, 0, newPackets, 0, otherPackets.length);
                otherPackets = newPackets;
            }
            otherPackets[index] = packet;
            otherCount++;
        }
    }

    public void setReadAheadTrigger(long trigger)
    {
        readAheadTrigger = trigger;
    }

    public void setFileStream(IRandomAccessReader reader)
    {
        fileStream = reader;
    }

    public byte[] getBuffer()
    {
        return buffer;
    }

    /**
     * Maps the sample to an index by subtracting the type's base and returns null outside 0 to
     * count-1. For example, base 500 with count 10 covers sample 509 but not 510.
     */
    public H264ReadAheadPacket getReadAheadPacket(int type, long sample)
    {
        if(type == 8)
        {
            int index = (int)(sample - type8Base);
            if(index >= 0 && index < type8Count)
                return type8Packets[index];
        } else
        if(type == 9)
        {
            int index = (int)(sample - type9Base);
            if(index >= 0 && index < type9Count)
                return type9Packets[index];
        } else
        {
            int index = (int)(sample - otherBase);
            if(index >= 0 && index < otherCount)
            {
                H264ReadAheadPacket packet = otherPackets[index];
                // Only packets of types other than 8 and 9 are converted, and only when a handler
                // is set. A null result from the handler returns the stored packet unchanged.
                if(dataDataToAMFHandler != null)
                {
                    byte amfData[] = dataDataToAMFHandler.dataDataToAMF(sample, dataTrack, otherPackets[index].getBuffer(), otherPackets[index].getBufferOffet(), (int)otherPackets[index].getSize());
                    if(amfData != null)
                    {
                        // Clones so the stored packet keeps pointing into the shared buffer. The
                        // copy carries the converted bytes from offset 0 with their own length.
                        packet = packet.clone();
                        packet.buffer = amfData;
                        packet.boffset = 0;
                        packet.size = amfData.length;
                    }
                }
                return packet;
            }
        }
        return null;
    }

    /**
     * Returns at once if run has finished; otherwise waits on this object for run's notify. run
     * holds the same monitor for its whole pass, so a caller arriving mid-pass blocks on
     * synchronized and then finds complete set.
     */
    public void waitForComplete()
    {
        if(complete)
            return;
        synchronized(this)
        {
        	// Rechecked under the monitor so that a run finishing between the first check and
        	// taking the lock does not leave this waiting for a notify already sent.
        	if(complete)
        		return;
            try
            {
                // If the wait is interrupted, the exception is logged and the method returns
                // without complete having been set.
                wait();
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.H264ReadAheadRequest.class).error(JSON.split("", 58 + 88) + e.toString());
            }
        }
    }

    
    /**
     * The contiguous file range being gathered and the buffer position its bytes go to. type and
     * sample are used only by toString.
     */
    class LastBlock
    {
    	long fileOffset;
        long length;
        int bufferOffset;
        int type;
        long sample;
        
        LastBlock()
        {
        	fileOffset = -1L;
            length = 0L;
            bufferOffset = 0;
            type = 0;
            sample = -1L;
        }
        
        @Override
        public String toString()
        {
        	return String.format(Base64.indexOf(221 / 68, ""), sample, type, length, fileOffset, bufferOffset); 
        }
    }
    
    /**
     * Holds this object's monitor for the whole merge and read, so a waitForComplete caller cannot
     * miss the notify.
     */
    public void run()
    {
        synchronized(this)
        {
            // Merge the per-type packet lists in file offset order
            H264ReadAheadPacket packets[] = new H264ReadAheadPacket[type8Count + type9Count + otherCount];
            int type9Index = 0;
            int type8Index = 0;
            int otherIndex = 0;
            int packetIndex = 0;
            long totalSize = 0L;
            do
            {
                // Long.MAX_VALUE marks an exhausted list so it never wins. The smallest head
                // offset wins, and ties go to type 8, then type 9. For example, heads at 40 (type
                // 9), 40 (other) and 70 (type 8) take the type 9 packet first.
                long type9Offset = 0x7fffffffffffffffL;
                long type8Offset = 0x7fffffffffffffffL;
                long otherOffset = 0x7fffffffffffffffL;
                if(type9Index < type9Count)
                    type9Offset = type9Packets[type9Index].foffset;
                if(type8Index < type8Count)
                    type8Offset = type8Packets[type8Index].foffset;
                if(otherIndex < otherCount)
                    otherOffset = otherPackets[otherIndex].foffset;
                if(type8Offset <= type9Offset && type8Offset <= otherOffset)
                {
                    packets[packetIndex] = type8Packets[type8Index];
                    type8Index++;
                } else
                if(type9Offset <= type8Offset && type9Offset <= otherOffset)
                {
                    packets[packetIndex] = type9Packets[type9Index];
                    type9Index++;
                } else
                {
                    packets[packetIndex] = otherPackets[otherIndex];
                    otherIndex++;
                }
                // totalSize also counts packets with negative offsets, although the read loop
                // reserves no space for them.
                totalSize += packets[packetIndex].size;
                packetIndex++;
            } while(packetIndex < packets.length);
            
            WMSLogger logger = WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.H264ReadAheadRequest.class);
            if(buffer == null)
                buffer = new byte[(int)totalSize];
            // Allocated on first use or when the old buffer is smaller than needed. A larger
            // buffer left from earlier is kept.
            if(buffer.length < totalSize)
                buffer = new byte[(int)totalSize];
            int bufferPos = 0;
            // Packets that follow each other in the file are read in one block
            LastBlock lastBlock = null;
            int index = 0;
            do
            {
                if(index >= packets.length)
                    break;
                H264ReadAheadPacket packet = packets[index];
                if(packet.foffset >= 0L)
                {
                    if(lastBlock == null)
                    {
                        lastBlock = new LastBlock();
                        lastBlock.fileOffset = packet.foffset;
                        lastBlock.length = packet.size;
                        lastBlock.bufferOffset = 0;
                        lastBlock.type = packet.type;
                        lastBlock.sample = packet.sample;
                    } else
                    if(packet.foffset == lastBlock.fileOffset + lastBlock.length)
                    {
                        lastBlock.length += packet.size;
                    } else
                    {
                    	// A gap ends the block: its bytes are read and a new block starts right
                    	// after them in the buffer. For example, packets at 100 (50 bytes), 150
                    	// (30) and 400 (20) read 80 bytes from offset 100 into buffer[0..80). A
                    	// block then starts at 400 with buffer offset 80.
                    	try
                        {
                        	synchronized(fileStream)
                            {
                        		fileStream.seek(lastBlock.fileOffset);
                                fileStream.read(buffer, lastBlock.bufferOffset, (int)lastBlock.length);                         		
                        	}
                        }
                        catch(Exception e)
                        {
                            logger.error(Base64.indexOf(267 / 54, "") + e.toString());
                        }
                        lastBlock.fileOffset = packet.foffset;
                        lastBlock.bufferOffset = (int)((long)lastBlock.bufferOffset + lastBlock.length);
                        lastBlock.length = packet.size;
                    }
                                        
                    try
                    {
                        // bufferPos advances by the same sizes as the blocks, so each packet's
                        // offset falls where its block's read places its bytes.
                        packet.boffset = bufferPos;
                        // For example, a trigger of 5000 with 3000-byte packets flags only the
                        // third packet, at position 6000.
                        packet.isAfterTrigger = (long)bufferPos >= readAheadTrigger;
                        packet.buffer = buffer;
                        bufferPos += packet.size;
                    }
                    catch(Exception e)
                    {
                        logger.error(JSON.split("", 170 / 36) + e.toString());
                    }
                }
                index++;
            } while(true);
            
            // Reads the last open block, which the loop itself never flushes.
            if(lastBlock != null)
                try
                {
                    fileStream.seek(lastBlock.fileOffset);
                    fileStream.read(buffer, lastBlock.bufferOffset, (int)lastBlock.length);
                }
                catch(Exception e)
                {
                    logger.error(Base64.indexOf(408 / 94, "") + e.toString());
                }
            // Set before notify within the same monitor, so any later waitForComplete returns
            // without waiting.
            complete = true;
            try
            {
                // notify wakes only one waiting thread.
                notify();
            }
            catch(Exception e)
            {
                logger.error(Base64.indexOf(53 + 51, "") + e.toString());
            }
        }
    }

    public QTAtomtrak getDataTrack()
    {
        return dataTrack;
    }

    public void setDataTrack(QTAtomtrak track)
    {
        dataTrack = track;
    }

    public IQTDataDataToAMF getDataDataToAMFHandler()
    {
        return dataDataToAMFHandler;
    }

    public void setDataDataToAMFHandler(IQTDataDataToAMF handler)
    {
        dataDataToAMFHandler = handler;
    }
}
