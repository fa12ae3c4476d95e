/*
 * A handler given a connection, a request function and that function's AMF parameter list.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface INetConnectionCallback
{
	public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList parameters);
}
