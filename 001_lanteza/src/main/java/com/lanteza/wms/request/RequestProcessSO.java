/*
 * Parses the binary body of a shared-object message and applies each event to the named shared
 * object through SharedObjectActions. The header holds the object name, a flag int whose value 2
 * marks the object persistent, and two ints that are read and discarded. Events follow, each as a
 * type byte, an int length and a type-specific payload. One deserialization context is created per
 * message and passed to every action, and any exception other than end of data is logged with its
 * message.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

public class RequestProcessSO
{

    public RequestProcessSO()
    {
    }

    public static void execute(IVHost ivhost, IClient iclient, RequestFunction requestfunction)
    {
        byte data[] = requestfunction.getData();
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
            // For type 19 the data begins at the name; other types, such as 16 routed here, carry
            // one leading byte that is skipped.
            if(requestfunction.getType() != 19)
                datainputstream.read();
            String name = datainputstream.readUTF();
            datainputstream.readInt();
            // Only the exact value 2 sets persistent; any other value means not persistent.
            boolean persistent = datainputstream.readInt() == 2;
            datainputstream.readInt();
            AMFDataContextDeserialize amfdatacontextdeserialize = AMFData.createContextDeserialize();
            // events are read until the end of the data raises EOFException
            while(true)
            {
                byte eventType = datainputstream.readByte();
                int eventLength = datainputstream.readInt();
                switch(eventType)
                {
                // Connect and disconnect read no payload, so the next event is read right after
                // the length field.
                case 1:
                    SharedObjectActions.connect(iclient, name, persistent, amfdatacontextdeserialize);
                    continue;

                case 2:
                    SharedObjectActions.disconnect(iclient, name, persistent, amfdatacontextdeserialize);
                    continue;

                case 3:
                {
                    String key = datainputstream.readUTF();
                    // readUTF consumed a two-byte length plus the key, so the rest is the value,
                    // capped at what remains; eventLength 12 with key "abc" gives 12 - (2 + 3) = 7
                    // value bytes.
                    int valueLength = Math.min(eventLength - (2 + key.length()), datainputstream.available());
                    byte value[] = null;
                    // A zero or negative length passes a null value to setValue.
                    if(valueLength > 0)
                    {
                        value = new byte[valueLength];
                        datainputstream.read(value);
                    }
                    SharedObjectActions.setValue(iclient, name, persistent, key, value, amfdatacontextdeserialize);
                    continue;
                }

                case 6:
                {
                    // One byte precedes the method name, hence 3 rather than 2 in the subtraction;
                    // eventLength 10 with method "go" leaves 10 - (3 + 2) = 5 argument bytes.
                    datainputstream.readByte();
                    String methodName = datainputstream.readUTF();
                    int argsLength = Math.min(eventLength - (3 + methodName.length()), datainputstream.available());
                    byte args[] = null;
                    if(argsLength > 0)
                    {
                        args = new byte[argsLength];
                        datainputstream.read(args);
                    }
                    SharedObjectActions.send(iclient, name, persistent, methodName, args, amfdatacontextdeserialize);
                    continue;
                }

                case 10:
                {
                    // Delete reads only the key; nothing after it is consumed.
                    String key = datainputstream.readUTF();
                    SharedObjectActions.delete(iclient, name, persistent, key, amfdatacontextdeserialize);
                    continue;
                }

                default:
                    // The unknown event's payload is not skipped, so the next readByte starts
                    // inside that payload.
                    WMSLoggerFactory.getLogger(RequestProcessSO.class).error(Base64.indexOf(790 / 119, "") + eventType);
                    continue;
                }
            }
        }
        catch(EOFException eofexception)
        {
        }
        catch(Exception exception)
        {
            WMSLoggerFactory.getLogger(RequestProcessSO.class).error(Base64.indexOf(-17 - -56, "") + exception.getMessage());
        }
    }
}
