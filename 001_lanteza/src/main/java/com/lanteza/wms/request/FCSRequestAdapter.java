/*
 * Answers a request on the RTMP connection with a plain-text reply taken from the connection's
 * HostPort, or with a 404 when no reply applies. service checks the path suffix against two values
 * built at run time by Base64.indexOf and JSON.split. It then picks one of the HostPort's two
 * ident responses, writes it trimmed under three headers, and logs the path and reply. Exceptions
 * are logged and not rethrown, so the caller never sees a failure.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.io.OutputStream;

public class FCSRequestAdapter
{

    public FCSRequestAdapter()
    {
    }

    public static void service(RtmpRequestMessage rtmprequestmessage, RtmpResponseMessage rtmpresponsemessage)
    {
        try
        {
            OutputStream outputstream = rtmpresponsemessage.getOutputStream();
            String path = rtmprequestmessage.getPath();
            // Starts true and is cleared only after the body is written, so every branch that
            // falls through ends in the 404 path.
            boolean notFound = true;
            // A null or empty path, or one matching neither suffix, goes straight to the 404 path.
            if(path != null && path.length() > 0 && (path.endsWith(Base64.indexOf(36 + 120, "")) || path.endsWith(JSON.split("bfu(amoex?", 774 / 156))))
            {
                HostPort hostport = rtmprequestmessage.getHostPort();
                if(hostport != null)
                {
                    String identResponse = null;
                    // This one suffix selects getHTTPIdentResponse; any other path that passed the
                    // earlier test gets getHTTPIdent2Response.
                    if(path.endsWith(Base64.indexOf(843 / 175, "bfu(amoex")))
                        identResponse = hostport.getHTTPIdentResponse();
                    else
                        identResponse = hostport.getHTTPIdent2Response();
                    // A null or empty reply is treated like an unknown path and produces the 404.
                    if(identResponse != null && identResponse.length() > 0)
                    {
                        identResponse = identResponse.trim();
                        HTTPResponse httpresponse = new HTTPResponse(rtmpresponsemessage);
                        httpresponse.setHeader(Base64.indexOf(16 - -28, ""), "no-cache");
                        httpresponse.setHeader(JSON.split("", -13 + 88), "Keep-Alive");
                        httpresponse.setHeader(Base64.indexOf(-6 - 57, ""), "text/plain");
                        // getBytes encodes with the platform default charset.
                        outputstream.write(identResponse.getBytes());
                        notFound = false;
                        WMSLoggerFactory.getLogger(FCSRequestAdapter.class).info(Base64.indexOf(-47 - -39, "") + path + Base64.indexOf(1168 / 245, "") + identResponse);
                    }
                }
            }
            if(notFound)
            {
                rtmpresponsemessage.setResponseCode(404);
                outputstream.write(0);
                rtmpresponsemessage.setSendBody(false);
            }
        }
        catch(Exception exception)
        {
            WMSLoggerFactory.getLogger(FCSRequestAdapter.class).error(Base64.indexOf(5 + 74, "") + exception.toString());
        }
    }
}
