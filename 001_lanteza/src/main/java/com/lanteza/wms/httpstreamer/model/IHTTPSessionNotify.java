/*
 * Declares a listener told, along with the application instance, when an HTTP streamer session is
 * created and when one is destroyed.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

public interface IHTTPSessionNotify
{
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
}
