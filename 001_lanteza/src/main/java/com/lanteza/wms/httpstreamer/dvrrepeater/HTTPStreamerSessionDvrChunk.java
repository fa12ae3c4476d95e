/*
 * Session for DVR chunk streaming that fixes its connection type, protocol code and timeout when
 * constructed, and adds one global log value on top of the base session's logging. Shutdown and
 * clearing of logging values are left entirely to the base class.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

	public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase {
	private static final Class<HTTPStreamerSessionDvrChunk> logClass = HTTPStreamerSessionDvrChunk.class;

	public HTTPStreamerSessionDvrChunk() {
		// These values are set in the constructor, so every instance starts with them; the timeout
		// can still be changed later through the base class setter.
		connectionHolder.setConnectionType(7);
		setSessionProtocol(5);
		setSessionTimeout(20000);
	}
	
	public void shutdown() 
	{
		super.shutdown();
	}

	public void updateLoggingValues() {
		super.updateLoggingValues();
		// Runs after the base update, adding one more key to the global log values.
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 5 - -59), "");
	}

	public void clearLoggingValues() {
		super.clearLoggingValues();
	}
}
