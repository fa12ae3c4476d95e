/*
 * Asks for a grabbed frame at default or given size, delivered through a callback.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult);
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height);
}
