package com.lanteza.wms.dvr;

/**
 * An inclusive range of manifest entry indexes; empty when the end is before the start.
 */
public class IndexRange
{
	private int startIndex = 0;
	/**
	 * Start 0 with end -1 makes a default range empty.
	 */
	private int endIndex = -1;

	public IndexRange()
	{
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	public boolean isEmpty()
	{
		// Both ends are inclusive, so [3..3] holds one index and [5..3] none.
		return endIndex < startIndex;
	}

	public boolean isInRange(int index)
	{
		return !isEmpty() && index >= startIndex && index <= endIndex;
	}

	@Override
	public String toString()
	{
		return "[" + startIndex + ".." + endIndex + "]";
	}
}
