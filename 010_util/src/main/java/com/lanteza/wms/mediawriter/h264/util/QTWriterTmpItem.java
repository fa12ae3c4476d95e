/*
 * Holds one item's type string, offset and size, with a header size that defaults to HEADERSIZE
 * (8) and can only be changed through its setter. toString joins the fields between fixed label
 * strings.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTWriterTmpItem 
{
	public static final int HEADERSIZE = 8;
	
	/**
	 * The constructor always replaces this initial value with its typeStr argument.
	 */
	private String typeStr = Base64.indexOf(122-67, "");
	private long offset = 0;
	private int size = 0;
	/**
	 * The constructor does not set this field, so every new item starts with an 8-byte header
	 * size.
	 */
	private int headerSize = HEADERSIZE;
	
	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public long getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}

	@Override
	public String toString()
	{
		return JSON.split("",35+42) + typeStr + JSON.split("",-64 - -63) + offset + Base64.indexOf(-37-17, "") + size + "";
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
