/*
 * Records a group element's ID and the byte offset of its placeholder size field.
 */
package com.lanteza.wms.mediawriter.webm;

public class WebMWriterGroupItem
{
	public long id = 0;
	public int sizeIndex = 0;

	public WebMWriterGroupItem(long id, int sizeIndex)
	{
		this.id = id;
		this.sizeIndex = sizeIndex;
	}
}
