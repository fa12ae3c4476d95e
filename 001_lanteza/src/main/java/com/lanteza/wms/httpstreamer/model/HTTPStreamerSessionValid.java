package com.lanteza.wms.httpstreamer.model;

// a session's state when a request is checked: still active, and validated (accepted by the application)
public class HTTPStreamerSessionValid
{
	public boolean isActive = false;
	/**
	 * Both start false, so a result left unset reads as rejected.
	 */
	public boolean isValidated = false;
}
