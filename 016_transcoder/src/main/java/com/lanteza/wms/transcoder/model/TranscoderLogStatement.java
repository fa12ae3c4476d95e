/*
 * Log level, context type and index, and message text of one log entry.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = -1;
	public String statement = null;
}
