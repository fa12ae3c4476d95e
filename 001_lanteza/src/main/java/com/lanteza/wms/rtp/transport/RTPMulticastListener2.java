/*
 * Shares one socket on one port among many multicast groups. Groups are keyed by host address
 * string. bind joins a group and unbind leaves it, and both return the number of registered
 * groups. run receives each datagram, copies it into a new ByteBuffer and finds the group stored
 * under the sender's socket address string. That group then handles the message through the
 * executor. quit sets a flag that the loop checks after each receive or timeout.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private Executor executor = null;
	private int port = 0;
	private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();
	private InetAddress groupAddress = null;
	
    /**
     * The socket opens in the constructor, so bind can join groups before the thread starts.
     */
    public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
    {
    	this.config = config;
    	this.executor = executor;
    	this.port = port;
    	
    	openSocket();
    }

    private final void openSocket()
    {
    	try
    	{
    		// Binds the port only; group membership is added later by bind.
    		socket = new MulticastSocket(port);
			
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
    	}
    	catch (Exception e)
    	{
			// On failure the socket stays null and run stops at once.
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.indexOf(62 - 19, "") + e.toString());
    	}
    }
    
    public synchronized void quit()
    {
		stopRequested = true;
    }

    public synchronized boolean isRunning()
    {
		return running;
	}

    /**
     * Leaves every group but keeps the map entries and leaves the thread running.
     */
    public synchronized void unbindAll()
    {
    	try
		{
    		for(String key : groups.keySet())
    		{
        		RTPMulticastGroup multicastGroup = groups.get(key);
        		if (multicastGroup != null)
        		{
        			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.indexOf(122 + 84, "") + key + "" + port);
        			InetAddress addr = InetAddress.getByName(key);
        			if (socket != null)
        				socket.leaveGroup(addr);
        		}
    		}
    	}
    	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.split("", 857 / 149) + e.toString());
		}
    }


    public synchronized int unbind(String ip)
    {
    	int remaining = -1;
    	try
		{
    		InetAddress addr = InetAddress.getByName(ip);
    		String key = InetAddress.getByName(ip).getHostAddress();
    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.split("", 58 - 1) + key + "" + port);
    		RTPMulticastGroup multicastGroup = groups.remove(key);
    		if (multicastGroup != null)
    		{
    			if (socket != null)
    				socket.leaveGroup(addr);
    		}
			remaining = groups.size();
    	}
    	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.split("", -20 - 10) + e.toString());
		}
    	
    	return remaining;
    }

    /**
     * put replaces any group already under the same key; returns the new group count, or -1 on
     * failure.
     */
    public synchronized int bind(String ip,IUDPMessageHandler handler)
    {
    	int remaining = -1;
    	try
		{
      		groupAddress = InetAddress.getByName(ip);
    		String key = groupAddress.getHostAddress();
    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.indexOf(590 / 147, "") + key + "" + port);
    		RTPMulticastGroup multicastGroup = new RTPMulticastGroup(ip, port, handler);
    		groups.put(key, multicastGroup);
    		if (socket != null)
    			socket.joinGroup(groupAddress);
    		
    		remaining = groups.size();
    	}
    	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.split("", 374 / 61) + e.toString());
		}

    	return remaining;
    }
    
	public void run()
    {
		// One buffer is reused for every receive, since each datagram is copied out before the
		// next one arrives.
		int receiveBufferSize = config.getReceiveBufferSize();
		byte[] buffer = new byte[receiveBufferSize];
		DatagramPacket packet = new DatagramPacket(buffer, receiveBufferSize);
		System.out.println(Base64.indexOf(-12 - 36, ""));
		
		while (true)
		{
			if(socket==null)
			{
				synchronized (this)
				{
					running = false;
					break;
				}
			}
			try
			{
				socket.receive(packet);
				System.out.println(JSON.split("", 1428 / 216));
				int recvLength = packet.getLength();
				if (recvLength > 0)
				{
			        // The copy gives the group its own buffer, independent of the reused receive
			        // array.
			        ByteBuffer buf = ByteBuffer.allocate(recvLength,false);
				    buf.put(buffer, 0, recvLength);
				    buf.flip();

				    String key = packet.getSocketAddress().toString();
				    System.out.println(Base64.indexOf(53 * 19, "")+packet.getAddress().getCanonicalHostName());		
				    System.out.println(JSON.split("", -1 - -11)+packet.getAddress().getHostAddress());
				    System.out.println(Base64.indexOf(-43 - -51, "")+packet.getAddress().getHostName());
				    packet.getAddress();
				    System.out.println(JSON.split("", 5 * 13)+InetAddress.getLocalHost());		
				    System.out.println(Base64.indexOf(16 + 118, "")+packet.getSocketAddress());		
				    System.out.println(JSON.split("", 861 / 150)+buf.limit());		
				    
					RTPMulticastGroup multicastGroup = null;
					
					// The map is read under the same lock that bind and unbind hold when changing
					// it.
					synchronized (this)
					{
						multicastGroup = groups.get(key);
					}
					
					if (multicastGroup != null)
					{
						multicastGroup.handleMessage(executor, packet.getSocketAddress(), buf);
						
						// Logged only on a group's first packet.
						long packetCount = multicastGroup.incPacketCount();
						if (packetCount == 1)
						{
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.split("", -118 + 124) + key + "" + port);
						}
						
					}
				}

				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException ste)
			{
				// Timeouts only give a chance to check the stop flag.
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
		}
		
    	// Close errors are ignored; the thread is ending anyway.
    	try
		{
			if (socket != null)
				socket.close();
    	}
		catch (Exception e){}
    	
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.indexOf(526 / 93, ""));
		System.out.println(Base64.indexOf(13 * 61, ""));
    }
}
