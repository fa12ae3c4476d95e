/*
 * Represents one UDP port pair for an RTP track. It binds through the UDP transport of the track's
 * stream, writes outgoing packets through the session that the transport opens, and passes
 * incoming datagrams to a replaceable handler. setTrack must be called before bind, unbind or
 * getUDPTransport, because they all read track. The session field is set by sessionOpened and
 * cleared by sessionClosed, and it is read under the same monitor that sendResponse holds for the
 * whole write.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack						track = null;
	private String							inIpAddress = JSON.split("", 49 + 115);
	private String							outIpAddress = JSON.split("", 37 + 90);
	private int								inPort = -1;
	private int								outPort = -1;
	private IRTPMessageHandler 				handler = null;
	private boolean							inMulticast=false;
	private boolean							outMulticast=false;
	/**
	 * Selects which transport getUDPTransport requests from the stream; inMulticast and
	 * outMulticast are worked out separately from the two addresses in the constructor.
	 */
	private boolean							multicast=false;
	private int								ttl=63;
	private int 							addressCount = 1;
	/**
	 * Non-null only while bound; it is the value the transport returned from bind, and unbind
	 * hands it back to the transport.
	 */
	private InetSocketAddress				bindAddress = null;
	private IUDPTransportSession 			session = null;
	private IUDPTransportOutgoingConnection	outgoingConnection = null;
	/**
	 * Set only by sendResponse, on its first call, and never returned to 0.
	 */
	private int 							interleavedState = 0;
	private boolean							blockUDPOut = false;
	
	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		
		inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}
	
	public RTPTrack getTrack()
	{
		return track;
	}
	
	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}
	
	public IUDPTransport getUDPTransport()
	{
		// Dereferences track and its stream, so it throws NullPointerException if setTrack was
		// never called.
		return track.getRTPStream().getUDPTransport(multicast);
	}
	
	public String getInIpAddress()
	{
		return inIpAddress;
	}

	public String getOutIpAddress()
	{
		return outIpAddress;
	}

	public int getInPort()
	{
		return inPort;
	}

	public int getOutPort()
	{
		return outPort;
	}

	public void bind(int trackType)
	{
		try
		{
			// Rebinding first releases the previous address, so one port object never holds two
			// bindings.
			if (bindAddress != null)
				this.unbind();
			
			IUDPTransport udpTransport = getUDPTransport();
			IVHost vhost = track.getVHost();
			udpTransport.setRTPContext(vhost.getRTPContext());

			udpTransport.setTimeToLive(this.ttl);
			
			InetAddress multicastInterfaceAddress = null;
			// A failed interface lookup is only logged as a warning; bind carries on with a null
			// interface.
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
					String multicastInterfaceAddressStr = appInstance.getRTPProperties().getPropertyStr(JSON.split("", -6 - 26), null);
					if (multicastInterfaceAddressStr != null)
						multicastInterfaceAddress = InetAddress.getByName(multicastInterfaceAddressStr);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(Base64.indexOf(41 + 26, "") + e.toString());
			}
			
			udpTransport.setMulticastInterfaceAddress(multicastInterfaceAddress);
		
			RTPUDPDatagramConfig rtpDatagramConfig = null;
			// trackType 1 selects the incoming datagram config; any other value selects the
			// outgoing one.
			if (trackType == 1)
				rtpDatagramConfig = vhost.getRTPDatagramConfigIncoming();
			else
				rtpDatagramConfig = vhost.getRTPDatagramConfigOutgoing();
			
			RTPStream rtpStream = track.getRTPStream();
			// Read from the stream at bind time, which overrides any earlier setBlockUDPOut call.
			if (rtpStream != null)
				blockUDPOut = rtpStream.isBlockUDPOut();
			
			// Registers this port as the message handler for the bound address.
			bindAddress = udpTransport.bind(rtpDatagramConfig, this, inIpAddress, inPort, outIpAddress, outPort, trackType);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.indexOf(25 * 57, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public void unbind()
	{
		try
		{
			if (bindAddress != null)
			{
				IUDPTransport udpTransport = getUDPTransport();
				udpTransport.unbind(bindAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.indexOf(61 * 51, "") + e.toString());
		}
		
		// Cleared even if the transport's unbind threw, so a later bind does not try to release
		// the same address again.
		bindAddress = null;
	}
	
	public void shutdown()
	{
		this.unbind();
	}
	
	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}
	
	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}
	
	public void sendMessage(byte[] buffer, int offset, int length)
	{
		try
		{
			if (outgoingConnection != null)
			{
				outgoingConnection.sendMessage(buffer, offset, length);
			}
		}
		catch(Exception e)
		{
		}
		
	}

	public void sendResponse(byte[] buffer)
	{
		this.sendResponse(buffer, 0, buffer.length, null);
	}
	
	public void sendResponse(byte[] buffer, int offset, int length)
	{
		this.sendResponse(buffer, offset, length, null);
	}

	/**
	 * Holds the monitor for the whole send, so sessionClosed cannot null the session between the
	 * check and the write.
	 */
	public void sendResponse(byte[] buffer, int offset, int length, SocketAddress remoteSocketAddress)
	{
		synchronized (this)
		{
			if (session == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(Base64.indexOf(20 - -52, ""));
				return;
			}
			
			// interleavedState: 0 = undecided, 1 = interleaved (no UDP send), -1 = UDP
			boolean doSend = true;
			if (interleavedState < 0)
			{
				doSend = true;
			}
			else if (interleavedState == 0)
			{
				// The first send settles the mode. A play stream with forced RTSP interleaving
				// goes to state 1 and never sends over UDP again. Anything else goes to state -1
				// and always sends.
				RTPStream rtpStream = track.getRTPStream();
				if (rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
				{
					interleavedState = 1;
					doSend = false;
				}
				else
				{
					interleavedState=-1;
					if (blockUDPOut)
						WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.indexOf(123 + 105, ""));
					doSend = true;
				}
			}
			else
			{
				doSend = false;
			}
			
			if (doSend)
			{
				try
				{
					// doSend is true only once interleavedState is -1, so when blockUDPOut is set
					// this inner test fails and the packet is dropped. For example, blockUDPOut
					// true and state -1 gives no write.
					if (blockUDPOut)
					{
						if (interleavedState >= 0)
							session.write(buffer, offset, length, remoteSocketAddress);
					}
					else
						session.write(buffer, offset, length, remoteSocketAddress);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.indexOf(15 * 55, "")+e.toString());
				}
			}
		}
	}

	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		this.session = session;
		
		if (track != null)
		{
			RTPStream rtpStream = this.track.getRTPStream();
			if (rtpStream != null)
			{
				int udpManagedDeliveryDelay = rtpStream.getUDPManagedDeliveryDelay();
				int udpManagedDeliveryCount = rtpStream.getUDPManagedDeliveryCount();
				
				// Managed delivery needs both values above zero and the Mina-backed session. For
				// example, a delay of 0 or a count of 0 leaves the session untouched.
				if (udpManagedDeliveryDelay > 0 && udpManagedDeliveryCount > 0 && session instanceof RTPUDPTransportMinaSession)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.getLogger(RTPPort.class).info(JSON.split("", -30 - 49) + appInstance.getContextStr() +"" + rtpStream.getStreamName() + Base64.indexOf(59 * 17, "") + udpManagedDeliveryCount + Base64.indexOf(21 * 37, "") + udpManagedDeliveryDelay);
						
						RTPUDPTransportMinaSession udpSession = (RTPUDPTransportMinaSession)session;

						// Stored as Integer attributes on the underlying Mina session.
						udpSession.session.setAttribute(Base64.indexOf(59 * 21, ""), new Integer(udpManagedDeliveryDelay));
						udpSession.session.setAttribute(Base64.indexOf(103 - 76, ""), new Integer(udpManagedDeliveryCount));
					}
				}
			}
		}
	}

	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		// After this, sendResponse logs at debug level and returns without writing.
		this.session = null;
	}

	public void handleMessage(SocketAddress remoteSocketAddress, Object message)
	{
    	try
    	{
			// A message that is not a ByteBuffer throws ClassCastException, which the catch below
			// logs. The handler gets the backing array from index 0 up to limit.
			ByteBuffer inb = (ByteBuffer)message;

			if (handler != null)
				handler.handleMessage(remoteSocketAddress, inb.array(), 0, inb.limit());
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.indexOf(33 + 100, "")+e.toString());
    		e.printStackTrace();
    	}
		
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}
	
	public boolean isMulticast()
	{
		return multicast;
	}
	
	public int getTTL()
	{
		return ttl;
	}
	
	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

}
