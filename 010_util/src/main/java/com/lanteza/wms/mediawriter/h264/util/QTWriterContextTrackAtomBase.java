/*
 * Base for sample-table builders that collect fixed-width rows in an in-memory block. When a
 * subclass fills the block, flushBlock appends it to the context's shared temp file after an
 * 8-byte header of 4-byte type and 4-byte size, and records where the row data starts. getBlock
 * reads full blocks back from the temp file by index and returns the partly filled in-memory block
 * as the last one, so readers walk indexes 0 to getBlockCount()-1. Every temp-file access
 * synchronizes on the RandomAccessFile because all tracks of a context share it.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	/**
	 * List order is block order; index n here is block n for getBlock.
	 */
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	
	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		// Block capacity is rowsPerBlock times bytesPerRow; for the composition offset table this
		// is 0x1000 times 8, or 32768 bytes.
		this.block = new byte[rowsPerBlock * bytesPerRow];
	}
	
	/**
	 * Inserts at blockNum and shifts later saved blocks up by one index.
	 */
	public void insertBlock(int blockNum, String type, long offset, int size)
	{
		QTWriterTmpItem titem = new QTWriterTmpItem(type, offset, size);
		savedBlocks.add(blockNum, titem);
	}

	protected void flushBlock(byte[] block, String typeStr, int size)
	{
		try
		{
			byte[] buf = new byte[8];

			// typeStr must encode to at least 4 bytes, or arraycopy throws; the exception is then
			// logged and no saved block is recorded.
			System.arraycopy(typeStr.getBytes(), 0, buf, 0, 4);
			BufferUtils.intToByteArray(size, buf, 4, 4);
			
			long dataOffset = 0L;
			RandomAccessFile tmpOut = track.getContext().getTmpOut();
			synchronized(tmpOut)
			{
				// Other readers move the shared file pointer, so each write seeks to the current
				// end first.
				tmpOut.seek(tmpOut.length());
				tmpOut.write(buf);
				// The offset is taken after the header, so the saved item points at the row data
				// that getSavedBlock reads back.
				dataOffset = tmpOut.getFilePointer();
				tmpOut.write(block, 0, size);
				// Forces the written bytes to the storage device before the block is recorded as
				// saved.
				tmpOut.getFD().sync();
			}
			
			QTWriterTmpItem titem = new QTWriterTmpItem(typeStr, dataOffset, size);
			savedBlocks.add(titem);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.indexOf(81+22, "")+e.toString());
		}
	}

	/**
	 * Returns null when blockNum is past the saved blocks or the read fails.
	 */
	protected byte[] getSavedBlock(int blockNum)
	{
		byte[] block = null;
		
		if (blockNum < this.savedBlocks.size())
		{
			QTWriterTmpItem titem = savedBlocks.get(blockNum);
			try
			{
				block = new byte[titem.getSize()];
				RandomAccessFile tmpOut = track.getContext().getTmpOut();
				synchronized(tmpOut)
				{
					tmpOut.seek(titem.getOffset());
					tmpOut.readFully(block);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.indexOf(995/178, "")+e.toString());
			}
		}
		
		return block;
	}
	
	public byte[] getBlock(int blockNum)
	{
		byte[] blockBuf = null; 
		if (blockNum < savedBlocks.size())
		{
			blockBuf = getSavedBlock(blockNum);
		}
		else
		{
			// Any index at or beyond the saved count returns a copy of the in-memory rows, or null
			// when the block is empty.
			if (currRow > 0)
			{
				blockBuf = new byte[currRow * bytesPerRow];
				System.arraycopy(block, 0, blockBuf, 0, currRow * bytesPerRow);
			}
		}
		
		return blockBuf;
	}

	public int getBlockCount()
	{
		// Counts the partial in-memory block only when it holds rows: two saved blocks plus 5
		// pending rows gives 3.
		int blockCount = (currRow > 0 ? 1 : 0) + savedBlocks.size(); 
		return blockCount;
	}
	
	public int getItemCount()
	{
		// count is the total number of rows written, including rows already moved to the temp
		// file.
		return count;
	}
	
	/**
	 * Does nothing by default; subclasses override it to write out pending rows.
	 */
	public void flush()
	{
		
	}
	
	public int getAppendCount()
	{
		return appendCount;
	}
	
	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}
	
	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
