/*
 * Dispatches a batch of RequestFunction messages from one client. processFunctions resolves the
 * client's application instance and its stream map once, then hands each function, in list order,
 * to processRequestFunction, which routes by type code. Codes 15 and 18 go to the stream named by
 * the source id, and 16 and 19 go to RequestProcessSO. Codes 17 and 20 are commands dispatched on
 * their first AMF value, and any other code is logged with its raw bytes. Commands try connect,
 * then call results, then module components, module methods and finally an onCall fallback.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public class RequestProcessFunctions
{

    public RequestProcessFunctions()
    {
    }

    public static void processFunctions(IVHost ivhost, IClient iclient, List list)
    {
        IApplicationInstance iapplicationinstance;
        MediaStreamMap mediastreammap;
        iapplicationinstance = iclient.getAppInstance();
        // Both values are looked up once per batch and shared by every function in the list.
        mediastreammap = null;
        if(iapplicationinstance != null)
            mediastreammap = iapplicationinstance.getStreams();
        for(RequestFunction requestfunction : (List<RequestFunction>)list)
            processRequestFunction(ivhost, iclient, iapplicationinstance, mediastreammap, requestfunction);
    }

    private static void processRequestFunction(IVHost ivhost, IClient iclient, IApplicationInstance iapplicationinstance, MediaStreamMap mediastreammap, RequestFunction requestfunction)
    {
        // Partial functions are skipped here without being buffered or logged.
        if(requestfunction.isPartial())
            return;
        // Type codes come in pairs that are handled the same way, for example 18 and 15.
        if(requestfunction.getType() == 18 || requestfunction.getType() == 15)
        {
            int src = requestfunction.getSrc();
            // A source id of zero or below names no stream, so the function is dropped silently.
            if(src > 0)
            {
                IMediaStream imediastream = mediastreammap.getStream(iclient, src);
                if(imediastream != null)
                    imediastream.handleCallback(requestfunction);
            }
        } else
        if(requestfunction.getType() == 19 || requestfunction.getType() == 16)
            RequestProcessSO.execute(ivhost, iclient, requestfunction);
        else
        if(requestfunction.getType() == 20 || requestfunction.getType() == 17)
        {
            AMFDataList amfdatalist = requestfunction.getMessage();
            if(amfdatalist != null)
            {
                // Only the first list element is read as the function name; handlers still receive
                // the whole list.
                AMFData amfdata = amfdatalist.get(0);
                WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.indexOf(28 + 64, "") + amfdata);
                // Only a first value with type code 2, whose value is then cast to String, is
                // dispatched; other types are dropped after the debug log.
                if(amfdata.getType() == 2)
                {
                    String functionName = (String)amfdata.getValue();
                    // The connect and result names are matched before any application or
                    // connection check, so they run even when the client has no application
                    // instance.
                    if(functionName.equals(Base64.indexOf(9 * 9, "")))
                    {
                        ModuleConnect.connect(ivhost, iclient, requestfunction, amfdatalist);
                    } else
                    if(functionName.equals(JSON.split("", 36 - -16)) || functionName.equals(JSON.split("", 272 / 70)))
                    {
                        ((Client)iclient).getCallResults().handleResult(iclient, requestfunction, amfdatalist);
                    } else
                    if(iapplicationinstance != null && iclient.isConnected())
                    {
                        iapplicationinstance.getApplication();
                        ModuleFunctions modulefunctions = iapplicationinstance.getModFunctions();
                        boolean handled = false;
                        // Component handlers are tried before plain module methods, and the first
                        // that returns true ends the chain.
                        if(!handled && functionName.indexOf("") >= 0 && modulefunctions.invokeComponent(functionName, iclient, requestfunction, amfdatalist))
                            handled = true;
                        if(!handled && modulefunctions.invoke(functionName, iclient, requestfunction, amfdatalist))
                            handled = true;
                        // When nothing handled the call, the module's onCall catch-all runs if one
                        // is registered; otherwise the name is logged as a warning.
                        if(!handled)
                            if(modulefunctions.isOnCall())
                            {
                                modulefunctions.onCall(functionName, iclient, requestfunction, amfdatalist);
                            } else
                            {
                                WMSLoggerFactory.getLogger(RequestProcessData.class).warn(JSON.split("", 254 / 78) + functionName);
                            }
                    }
                }
            }
        } else
        {
            // Unknown type codes are logged with their payload formatted as bytes and otherwise
            // ignored.
            WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.indexOf(583 / 107, "") + DebugUtils.formatBytes(requestfunction.getData()) + "\n");
        }
    }
}
