/*
 * Mutable long box, so a call can hand a value back.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderLongByReference
{
	public long value = 0;
}
