package com.lanteza.wms.httpstreamer.model;

// the session found or created for an HTTP request, and whether it was created
public class HTTPSessionGetResponse
{
	public IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * True only when the lookup made a new session instead of finding one.
	 */
	public boolean didCreate = false;
}
