/*
 * Contract for an ID3v2 frame: its id strings, flags and sizes, writing it into a buffer, and
 * reading its body from a byte range.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public interface IID3V2Frame
{
	public String getIdStr();
	public String getMapIdStr();
	public int getFlags();
	public int getSize();
	public int getBodySize();
	public int serialize(byte[] data, int ofs);
	public void deserializeBody(byte[] data, int ofs, int maxofs);
}
