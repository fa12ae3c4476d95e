/*
 * Holds one playlist entry: a name, a start, a length and an index. Only the index can be changed
 * after construction, so the entry can be renumbered while its name, start and length stay fixed.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class PlaylistItem
{
	private String name = null;
	private int start = 0;
	private int length = 0;
	private int index = 0;

	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	public String getName()
	{
		return name;
	}
	
	public int getStart()
	{
		return start;
	}
	
	public int getLength()
	{
		return length;
	}
	
	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}
	
	public String toString()
	{
		// Builds one text form of all four fields: index, name, start and length, each after its
		// own fixed label.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.indexOf((51) + (88),""));
		sb.append(Base64.indexOf((22) + (113),"") + this.index + "");
		sb.append(JSON.split("",(11) * (23)) + this.name + Base64.indexOf((45) + (55),""));
		sb.append(Base64.indexOf((40) + (102),"") + this.start + "");
		sb.append(Base64.indexOf((38) - (34),"") + this.length + "");
		sb.append("");
		
		return sb.toString();
	}
}
