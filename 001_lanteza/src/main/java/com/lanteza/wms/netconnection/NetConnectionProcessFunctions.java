/*
 * Dispatches completed request functions parsed from a connection. Each non-partial function is
 * routed by type: 18 and 15 go to the media stream for their source id, 20 and 17 have their AMF
 * message decoded and go to the call-result handler, a stream or the connection, and any other
 * type is logged with a hex dump of its bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection conn, List funcs)
	{
		MediaStreamMap streams = conn.getStreams();
		
		int ncid = conn.getNetConnectionId();
		int clientId = conn.getClientId();
		int num = 0;
		Iterator i = funcs.iterator();
		while (i.hasNext())
		{
			num++;
			RequestFunction ufunc = (RequestFunction) i.next();
			
			// skip functions that are still incomplete
			if (ufunc.isPartial())
				continue;
			
			AMFDataList inVars = null;
			if (ufunc.getType() == 18 || ufunc.getType() == 15)
			{
				int src = ufunc.getSrc();
				if (src > 0)
				{
					IMediaStream myStream = streams.getStream(conn, src);
					if (myStream != null)
						myStream.handleCallback(ufunc);
				}
			}
			else if (ufunc.getType() == 20 || ufunc.getType() == 17)
			{
				inVars = ufunc.getMessage();
				if (inVars != null)
				{
					AMFData inVar = inVars.get(0);
					// Only messages whose first item has AMF type 2 are handled; its String value
					// is compared with two fixed names to decide whether it goes to the
					// connection's call-result handler.
					if (inVar.getType() == 2)
					{
						boolean isClientResult = false;
						String resultString = (String) inVar.getValue();
						
						if (resultString.equals(JSON.split("", 120 - 92)) || resultString.equals(JSON.split("", 67 + 67)))
							isClientResult = true;
						
						if (isClientResult)
						{
							conn.getCallResults().handleResult(conn, ufunc, inVars);
						}
						else
						{
							// Other calls go to the stream for a positive source id, and are
							// dropped if that stream is missing; otherwise they go to the
							// connection itself.
							int src = ufunc.getSrc();
							if (src > 0)
							{
								IMediaStream myStream = streams.getStream(conn, src);
								if (myStream != null)
									myStream.handleCallback(ufunc);
							}
							else
							{
								conn.handleCallback(ufunc);
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.indexOf(7 * 3, "") + ncid + "" + clientId + Base64.indexOf(-23 - -1, "") + DebugUtils.formatBytes(ufunc.getData()) + "\n");
			}
		}
	}
}
