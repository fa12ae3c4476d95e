/*
 * Runs the client side of an RTMP handshake and then services each incoming message on an
 * established connection. `service` switches on the handshake phase stored on the connection.
 * Phase 0 writes the opening 1537-byte packet. Phase 1 collects the peer's reply across reads
 * until 3073 bytes are available, then answers it and moves to phase 2, switching to the WOWZ
 * protocol if the reply announces a version of 1 or more. Later messages are parsed by
 * NetConnectionProcessData, byte acknowledgements are queued, and queued responses and publisher
 * data are written out. `readPayload` joins partial reads using the connection's leftover buffer.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter
{
	public NetConnectionAdapter() 
	{
	}


	/**
	 * Prepends any bytes saved by an earlier short read to this message's body, so 1000 leftover
	 * bytes plus 2073 new ones give one 3073-byte array. The leftover is cleared before copying so
	 * it is consumed exactly once.
	 */
	private static byte[] readPayload(INetConnection netConnection, ByteBuffer inputBuffer, int contentOffset, int contentLength)
	{
		byte[] in = null;
		
		byte[] leftOverData = netConnection.getLeftOverData();
		netConnection.clearLeftOverData();
		if (leftOverData != null)
		{
			in = new byte[leftOverData.length+contentLength];
			System.arraycopy(leftOverData, 0, in, 0, leftOverData.length);
			inputBuffer.position(contentOffset);
			inputBuffer.get(in, leftOverData.length, contentLength);
		}
		else
		{
			in = new byte[contentLength];
			inputBuffer.position(contentOffset);
			inputBuffer.get(in);
		}
		
		// The buffer is released here, so the caller must not read `inputBuffer` after this
		// returns.
		inputBuffer.release();
		inputBuffer = null;
		
		return in;
	}
	
	public static void service(INetConnection netConnection, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			int handshakePhase = netConnection.getHandshake();
			if (handshakePhase == 0)
			{
				OutputStream outputStream = response.getOutputStream();
				// One version byte followed by a 1536-byte handshake block.
				byte[] output = new byte[1537];
				output[0] = 3; // protocol version 3
				
				IServer server = Server.getInstance();
				if (((Server)server).debugWOWZProtocol)
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.indexOf(42 + 100, "")+server.isInitiateWOWZConnections());
				
				// The handshake block is chosen by server setting and copied in after the version
				// byte at index 0.
				if (server.isInitiateWOWZConnections())
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, output, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				else
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, output, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				
				outputStream.write(output);
				
		    	// From now on, the next incoming bytes are treated as the peer's handshake reply.
		    	netConnection.setHandshake(1);
		    	return;
			}

			int contentLength = request.getContentLength();
			int contentOffset = request.getHeaderLength();
			ByteBuffer inputBuffer = request.getBody();

			((NetConnection)netConnection).incrementTotalInBytes(contentLength);

			int outBytes = 0;

	    	INetConnectionCallResult netConnectionConnectHandshakeListener = null;

	    	byte[] in = null;

			if (handshakePhase == 1)
			{
				if (contentLength == 0)
					return;
				
				in = readPayload(netConnection, inputBuffer, contentOffset, contentLength);
				
				// 3073 is the version byte plus two 1536-byte blocks. A shorter read is stored
				// whole and returned from; the next call's `readPayload` prepends it.
				if (in.length < 3073)
				{
	    			netConnection.setLeftOverData(in, 0, in.length);
	    			return;
				}
				
				OutputStream outputStream = response.getOutputStream();
		    	
				// The version is read starting at offset 1, just past the version byte.
				int WOWZServerVersion = WOWZUtils.getWOWZServerVersion(in, 1);

				if (((Server)Server.getInstance()).debugWOWZProtocol)
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.split("", 460 / 74)+WOWZServerVersion);
				
				// A WOWZ version switches both the connection and this output stream to protocol 4
				// with a new session before the reply is written, so the reply and later writes
				// use it.
				if (WOWZServerVersion >= 1)
				{
		    		WOWZSession wowzSession = new WOWZSession(WOWZServerVersion, 0);
		    		netConnection.setProtocol(4);
		    		netConnection.setWowzSession(wowzSession);
		    		
					IFasterByteArrayOutputStream.setProtocol(outputStream, 4);
					IFasterByteArrayOutputStream.setWOWZSession(outputStream, wowzSession);
		    		outputStream.write(RequestConnectHandshake.generateWOWZClientHandshake(in, 1));
				}
				else
				{
		    		outputStream.write(RequestConnectHandshake.generateClientHandshake(in, 1));
				}
	    	
		    	netConnection.setHandshake(2);
		    	
		    	// Zeroing the length keeps the handshake bytes out of request processing below;
		    	// `inputBuffer` has also already been released by `readPayload`.
		    	contentLength = 0;
		    	
		    	// Any waiting listener is told the handshake finished, with a null request and
		    	// null params.
		    	netConnectionConnectHandshakeListener = netConnection.getHandshakeResult();
		    	if (netConnectionConnectHandshakeListener != null)
		    		netConnectionConnectHandshakeListener.onResult(netConnection, null, null);
			}
			
			// Only messages arriving in phase 2 or later reach this block, because phase 1 either
			// returned or zeroed the length.
			if (contentLength > 0)
			{
				netConnection.setLastValidateTime(System.currentTimeMillis());
				
				List requests = new ArrayList();
				// Anything still left in `requests` after processing is only logged as an error.
				NetConnectionProcessData.processNextRequest(netConnection, inputBuffer, contentOffset, contentLength, requests);
				if (requests.size() > 0)
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.split("", 2 + 114)+requests.size());

				netConnection.packetComplete();
				
				netConnection.checkPingTimeout();
				netConnection.checkLastIdlePing();
				long totalInBytes = netConnection.getTotalInBytes();
				// Once the inbound total passes the current threshold, the threshold is advanced
				// and a control value 3 carrying the total, cast to int, is queued for sending.
				if (totalInBytes > netConnection.getNextConfirmBytesReceived())
				{
					netConnection.incrementNextConfirmBytesReceived();
					
					long confirmBytes = totalInBytes;
					byte[] data = ResponseFunction.encodeControlValue(3, (int)confirmBytes);
					ResponseFunction serverfunction = new ResponseFunction(netConnection);
					serverfunction.addBytes(data);
					netConnection.getRespFunctions().add(serverfunction);
				}
				
				netConnection.setLastValidateTime(System.currentTimeMillis());
			}

			// The stream is tagged on every call with the connection's current protocol and
			// session, which may have changed during the handshake.
			OutputStream outputStream = response.getOutputStream();
			IFasterByteArrayOutputStream.setProtocol(outputStream, netConnection.getProtocol());
			IFasterByteArrayOutputStream.setWOWZSession(outputStream, netConnection.getWowzSession());
			
			ResponseFunctions respFunctions = netConnection.getRespFunctions();
			// Queued responses are written in chunks of the connection's send chunk size.
			// `outBytes` counts only these bytes, not publisher output.
			if (respFunctions.isPending()){
				outBytes += respFunctions.output(outputStream, netConnection.getSendChunkSize());
			}

			INetConnectionPublisher publisher = netConnection.getPublishHandler();
			if (publisher != null)
			{
				// An eight-slot array is handed to `play`; its contents are not read afterwards.
				long timeStamps[] = new long[8];
				publisher.play(netConnection, outputStream, timeStamps);
			}

			((NetConnection)netConnection).incrementTotalOutBytes(outBytes);
		}
		catch (Exception e)
		{
			// Any exception is logged and swallowed, and the handshake phase keeps whatever value
			// it last had.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.split("", -28 - -33)+e.toString());
			e.printStackTrace();
		}
	}	

	
}
