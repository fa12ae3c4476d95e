/*
 * Holds the WebMReaderParserNotifyBase listener that WebMReaderParser reports tracks to; when it
 * is null, parsed tracks are not reported.
 */
package com.lanteza.wms.mediareader.webm;

public class WebMReaderContext
{
	private WebMReaderParserNotifyBase parserListener = null;

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
