/*
 * Lets a reader expose its encoding info as a MediaReaderEncInfo.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderEncInfo
{
	public MediaReaderEncInfo getEncInfo();
}
