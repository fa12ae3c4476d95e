/*
 * Base for stream sources: init records the parent stream, and a log-stop flag is read and written
 * under the instance monitor.
 */
package com.lanteza.wms.transcoder.model;

public abstract class TranscoderStreamSourceBase
{
	protected TranscoderStream parent = null;
	protected boolean logStop = false;

	public void init(TranscoderStream parent)
	{
		this.parent = parent;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
