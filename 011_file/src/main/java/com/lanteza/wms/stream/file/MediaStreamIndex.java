/*
 * Keeps a growable array of long values indexed by whole seconds of timecode. length counts the
 * used slots and capacity may be larger. indexFileSet grows capacity in 3600-slot steps and stores
 * a value. indexFileGet maps a millisecond timecode to its second slot and clamps to the last used
 * entry. indexFileShrink trims capacity to length.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
	private long index[];
	private int length;
	private boolean hitEnd;
	
	public MediaStreamIndex()
	{
		index = null;
		length = 0;
		hitEnd = false;
	}
	
	public void reset()
	{
		index = null;
		length = 0;
		hitEnd = false;
	}
	
	@Override
	public MediaStreamIndex clone()
	{
		// The array is copied, so the clone and the original can be changed independently.
		MediaStreamIndex cloneobj = new MediaStreamIndex();
		cloneobj.length = 0;
		cloneobj.hitEnd = hitEnd;
		if (index != null)
		{
			cloneobj.index = new long[index.length];
			System.arraycopy(index, 0, cloneobj.index, 0, cloneobj.index.length);
			cloneobj.length = length;
		}
		
		return cloneobj;
	}	
	public void indexFileDump()
	{
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(JSON.split("", 435 / 79) + length);
		for(int i=0;i<length;i++)
		{
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.indexOf(47 - -23,"") + i + Base64.indexOf(17 * 11,"") + index[i]);
		}
	}
	public void indexFileIncSize(int newlen)
	{
		// Only grows; a smaller newlen leaves the array as it is.
		if (newlen > (index==null?0:index.length))
		{
			long newIndex[] = new long[newlen];
			if (index != null)
				System.arraycopy(index, 0, newIndex, 0, index.length);
			index = newIndex;
		}
	}

	public void indexFileShrink()
	{
		if (index == null)
			return;
		// With no used slots the array is dropped entirely, so later gets return -1.
		if (length == 0)
		{
			index = null;
			return;
		}
		
		if (length != index.length)
		{
			long newIndex[] = new long[length];
			System.arraycopy(index, 0, newIndex, 0, length);
			index = newIndex;
		}
	}
	
	public void indexFileSet(int pos, long value)
	{
		// Growth is one step of 3600 slots: with an empty index, pos 5 grows to 3600, stores the
		// value and sets length to 6. pos 5000 also grows to only 3600, so the second test fails
		// and nothing is stored.
		int cmplen = index==null?0:index.length;
		if (pos >= cmplen)
			indexFileIncSize(cmplen+3600);

		if (pos < index.length)
		{
			index[pos] = value;
			// length becomes pos+1 even when pos is lower than before, so writing an earlier slot
			// truncates the used range.
			length = pos+1;
		}
	}
	
	public long indexFileGet(long seekTC)
	{
		if (seekTC < 0)
			seekTC = 0;
		// Milliseconds to seconds, for example 2500 becomes slot 2; negative timecodes were
		// clamped to slot 0 above.
		int seektime = (int)(seekTC/1000);

		if (index != null)
		{
			if (seektime < length)
				return index[seektime];
			// Timecodes past the indexed range return the last used entry.
			return index[length-1];
		}
		
		return -1;
	}
		
	public long indexFileLast()
	{
		if (index != null)
			return index[length-1];
		
		return -1;
	}

	
	public long get(int pos)
	{
		return index[pos];
	}
	
	public boolean isHitEnd() {
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd) {
		this.hitEnd = hitEnd;
	}
	
	public long[] getIndex() {
		return index;
	}

	public void setIndex(long[] index) {
		this.index = index;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
