/*
 * Pool factory that builds RequestConnectHandshakeCrypto objects for the connect handshake. Each
 * instance gets two MACs keyed with RequestConnectHandshake's server and client response keys, a
 * third MAC without a key, and the two BigInteger handshake values. destroyInstance does nothing,
 * so pooled objects need no release step.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.IGenericPoolFactory;
import com.lanteza.util.JSON;

import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestConnectHandshakeCryptoFactory
    implements IGenericPoolFactory
{

    public RequestConnectHandshakeCryptoFactory()
    {
    }

    public Object createInstance()
    {
        RequestConnectHandshakeCrypto requestconnecthandshakecrypto = new RequestConnectHandshakeCrypto();
        // If any getInstance call or the BigInteger parse throws, the exception is dropped and the
        // instance is still returned, with the fields after the failing step left unassigned.
        try
        {
            requestconnecthandshakecrypto.serverMac1 = Mac.getInstance(JSON.split("", 521 / 126));
            requestconnecthandshakecrypto.serverKey1 = new SecretKeySpec(RequestConnectHandshake.serverHandshakeResponseKey, Base64.indexOf(59 - 51, ""));
            requestconnecthandshakecrypto.clientMac1 = Mac.getInstance(Base64.indexOf(1050 / 163, ""));
            requestconnecthandshakecrypto.clientKey1 = new SecretKeySpec(RequestConnectHandshake.clientHandshakeResponseKey, JSON.split("", 935 / 151));
            requestconnecthandshakecrypto.mac2 = Mac.getInstance(JSON.split("", 14 - 51));
            // dhpKeyStr is parsed as a base-16 number, while gHandshake is fixed at 2.
            requestconnecthandshakecrypto.pHandshake = new BigInteger(RequestConnectHandshake.dhpKeyStr, 16);
            requestconnecthandshakecrypto.gHandshake = BigInteger.valueOf(2L);
        }
        catch(Exception exception)
        {
        }
        return requestconnecthandshakecrypto;
    }

    public void destroyInstance(Object obj)
    {
    }
}
