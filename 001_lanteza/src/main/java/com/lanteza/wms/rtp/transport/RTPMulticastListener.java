/*
 * Thread that joins one multicast group on one port. In send-only mode (bindMode 2) it sends
 * queued datagrams; in any other mode it receives datagrams for a message handler. bind must run
 * before start, since run reads the stored config, handler and mode. write queues messages from
 * any thread, and the run loop drains the queue between receives or after waiting. unbind leaves
 * the group and sets stopRequested. The loop sees the flag after the next receive, timeout or
 * wait, closes the socket and reports sessionClosed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * True until the run loop exits; read through the synchronized isRunning.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;
	private String groupAddress = null;
	private int port = 0;
	/**
	 * Atomic because the getters read these counters from other threads.
	 */
	private AtomicLong receivedCount = new AtomicLong();
	private AtomicLong sentCount = new AtomicLong();
	private int timeToLive = 63;
	/**
	 * Guarded by its own monitor, which also carries the wait/notify signal for the send-only
	 * loop.
	 */
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
	private UDPRunner udpRunner = new UDPRunner();
	// 2 = send-only, anything else = receive
	private int bindMode = 1;
	private InetAddress groupInetAddress = null;
	private InetAddress interfaceAddress = null;
	private String loggingContextStr = "";
	
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
    public synchronized boolean isRunning()
    {
		return running;
	}

	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}

	public long getSentPacketCount()
	{
		return sentCount.get();
	}
    
    /**
     * stopRequested is set in finally so the thread still stops if leaving the group fails; the
     * socket itself is closed by run.
     */
    public synchronized void unbind()
    {
    	try
    	{
    		if (socket != null)
    			socket.leaveGroup(InetAddress.getByName(groupAddress));
   			long receivedPktCount = receivedCount.get();
			long sentPktCount = sentCount.get();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.indexOf(1341 / 202, "") + loggingContextStr + Base64.indexOf(123 / 33, "") + groupAddress + "" + port + Base64.indexOf(543 / 80, "") + sentPktCount + JSON.split("", 5 * 55) + receivedPktCount);
    	}
    	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.indexOf(-28 - 15, "") + e.toString());
		}
		finally
		{
			stopRequested = true;
		}
    }
    
    public int getTimeToLive()
    {
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}	
	
    /**
     * Only stores settings; the socket is opened later by run on the listener thread.
     */
    public synchronized void bind(RTPUDPDatagramConfig config,Executor executor,IUDPMessageHandler messageHandler, String groupAddress, int port,int bindMode)
	{
    	try
		{
			this.config = config;
			this.messageHandler = messageHandler;
			this.groupAddress = groupAddress;
			this.port = port;
			this.bindMode = bindMode;
			
			udpRunner.setExecutor(executor);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.indexOf(84 + 31, "") + e.toString());
		}
	}

    private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.indexOf(532 / 84, "") + loggingContextStr + JSON.split("", -50 - 37) + groupAddress + "" + port);
			groupInetAddress = InetAddress.getByName(groupAddress);
			socket = null;
			
			// Send-only mode needs no fixed port, so the socket binds to any free one.
			if (bindMode == 2)
			{
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket();
					}
					catch (Exception e)
					{
					}
				}
			}
			else
			{
				// optionally bind to the group address, otherwise fall back to binding the port only
				if (config.isMulticastBindToAddress())
				{
					if (socket == null)
					{
						try
						{
							socket = new MulticastSocket(new InetSocketAddress(groupInetAddress, port));
						}
						catch (Exception e)
						{
						}
					}
				}
				// Binds the port alone when address binding is off or failed.
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket(port);
					}
					catch (Exception e)
					{
					}
				}
			}
			
			// If every constructor failed, socket is null here; the call throws, the outer catch
			// logs it, and run finds socket null and stops.
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			// The timeout makes receive return periodically so pending sends flush and the stop
			// flag is checked.
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.setTimeToLive(timeToLive);

			if (interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.split("", -15 - -24) + interfaceAddress.toString());
				socket.setInterface(interfaceAddress);
			}
			
			String multicastInterfaceAddress = config.getMulticastInterfaceAddress();
			// A configured interface address joins through that network interface; otherwise the
			// default interface is used.
			if (multicastInterfaceAddress != null)
			{
				NetworkInterface nif = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));

				InetSocketAddress socketAddress = new InetSocketAddress(groupInetAddress, port);
				
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.indexOf(112 - 29, "") + socketAddress.toString() + "" + nif.toString());
				socket.joinGroup(socketAddress, nif);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.indexOf(106 + 87, "") + groupInetAddress.toString());
				socket.joinGroup(groupInetAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.split("", 126 - 93) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The array is stored without a copy, so its contents should stay unchanged until the message
	 * is sent; notify wakes the send-only loop.
	 */
	public void write(byte buf[], int offset, int len, SocketAddress destination)
	{
		SendMessage sendMessage = new SendMessage();
		sendMessage.buffer = buf;
		sendMessage.offset = offset;
		sendMessage.len = len;
		sendMessage.destination = destination;
		synchronized (pendingMessages)
		{
			pendingMessages.add(sendMessage);
			pendingMessages.notify();
		}
	}
	
	/**
	 * Takes a snapshot under the lock and sends outside it, so write callers never wait on network
	 * I/O. Each packet goes to the group address and port, and send errors are dropped.
	 */
	private final void flushPendingMessages()
	{
		List<SendMessage> multicastList = null;
		
		synchronized (pendingMessages)
		{
			if (pendingMessages.size() > 0)
			{
				multicastList = new ArrayList<SendMessage>();
				multicastList.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}
		
		if (multicastList == null)
			return;
		
		for(SendMessage sendMessage : multicastList)
		{
			try
			{
				sentCount.incrementAndGet();
				DatagramPacket packet = new DatagramPacket(sendMessage.buffer, sendMessage.offset, sendMessage.len, groupInetAddress, port); 
				socket.send(packet);
			}
			catch (Exception e)
			{
			}
		}
	}

	public void run()
    {
		// The socket is opened here, on the listener thread.
		openSocket();

		RTPMulticastTransportSession multicastTransportSession = new RTPMulticastTransportSession();
		multicastTransportSession.init(this);
		// The handler is told the session opened even when no socket exists; sessionClosed is sent
		// at the end.
		this.messageHandler.sessionOpened(multicastTransportSession);

		if (socket != null)
    	{			
			if (bindMode == 2)
			{
			 	// Waits at most one second for queued messages before flushing and checking the
			 	// stop flag.
			 	while(true)
			 	{
			 		try
					{
						synchronized (pendingMessages)
						{
							if (pendingMessages.size() <= 0)
								pendingMessages.wait(1000);
						}
					}
			 		catch(Exception e){}
			 		flushPendingMessages();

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
			
    		// After the send-only loop breaks, running is false, so this receive loop is skipped.
    		int receiveBufferSize = config.getDatagramMaximumPacketSize();
    		
    		while (running)
    		{
    			try
    			{
    	    		// A fresh array per datagram, because the wrapped buffer shares it with the
    	    		// handler.
    	    		byte[] buffer = new byte[receiveBufferSize];
    	    		DatagramPacket packet = new DatagramPacket(buffer, receiveBufferSize);
    				socket.receive(packet);
    				
    				int recvLength = packet.getLength();
    				if (recvLength > 0)
    				{
    			        ByteBuffer buf = ByteBuffer.wrap(buffer, 0, recvLength);
    			        
        				udpRunner.handleMessage(packet.getSocketAddress(), messageHandler, buf);
        				
        				long recvCount = receivedCount.incrementAndGet();
        				// Logged only for the first received packet.
        				if (recvCount == 1)
        				{
        					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.split("", 62 + 46) + groupAddress + "" + port);
        				}
    				}
    				
    				// Sends are interleaved with receives in this mode.
    				flushPendingMessages();
    				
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
       				flushPendingMessages();
       				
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
    				// Other errors are ignored unless a stop was requested, and the loop
    				// continues.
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
    	}
    	else
    	{
    		synchronized (this)
    		{
				running = false;
    		}
    	}

    	try
		{
			if (multicastTransportSession != null)
				this.messageHandler.sessionClosed(multicastTransportSession);
			
			multicastTransportSession = null;
			
			if (socket != null)
				socket.close();
		}
		catch (Exception e){}
    	
		// Logs thread exit on every path, including when no socket was opened.
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.indexOf(734 / 130, ""));
    }

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
