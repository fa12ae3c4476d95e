/*
 * Runs a thread that owns one DatagramSocket and hands each received datagram to a UDPRunner.
 * Writes from other threads are queued and sent by this same thread between receives. The socket
 * is opened at the start of run, with a retry on the wildcard address at the same port if the
 * requested address fails. The loop ends when quit has been requested, which is checked after each
 * packet, timeout or error, or when unbind has closed and cleared the socket. The handler then
 * gets sessionClosed for the session it was given at the start.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	/**
	 * Set false by the thread itself as it leaves its loop, and read through the synchronized
	 * isRunning.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config =  null;
	private InetSocketAddress bindAddress  = null;
	private InetSocketAddress currentAddress  = null;
	private AtomicLong receivedPacketCount = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
    private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
    /**
     * Address of the most recent sender; queued writes without a destination are sent there.
     */
    private SocketAddress defaultDestination = null;
	
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.bindAddress = bindAddress;
		this.currentAddress = bindAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}

    private final void openSocket()
    {
        try
        {
            String msg = Base64.indexOf(843 / 216, "");
            try { socket = new DatagramSocket(this.currentAddress); }
            catch (Exception e) { msg = e.toString(); } 

            // Any failed bind on an address that resolved is retried at the same port; msg keeps
            // the last error for the warning below. If no socket results, run ends at once.
            if (socket == null && currentAddress.getAddress() != null)
            {
            	currentAddress = new InetSocketAddress(currentAddress.getPort());

            	// fall back to the wildcard address on the same port
                try { socket = new DatagramSocket(this.currentAddress); }
                catch (Exception e) { msg = e.toString(); } 
            }
            
    		if (this.socket != null)
    			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.split("", 30 - 22)+currentAddress.toString());
    		else
    			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.indexOf(92 + 112, "")+this.bindAddress.toString()+""+currentAddress.toString()+Base64.indexOf(9 * 61, "")+msg);

    		if (this.socket != null)
    		{
        		this.socket.setTrafficClass(config.getTrafficClass()); 
        		this.socket.setReceiveBufferSize(config.getReceiveBufferSize());
        		this.socket.setSendBufferSize(config.getSendBufferSize());
        		this.socket.setReuseAddress(config.isReuseAddress());
        		// The timeout makes receive return periodically, so queued writes are flushed and
        		// quit is noticed even when no traffic arrives. With 0, receive blocks until a
        		// datagram arrives.
        		this.socket.setSoTimeout(config.getMulticastTimeout());
    		}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.indexOf(67 + 102, "")+e.toString());
        }
    }
    
	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}
	
	public synchronized void quit()
	{
		quitRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Closing the socket makes a blocked receive throw; run then finds socket null on its next
	 * pass and exits. Always returns -1.
	 */
	public synchronized int unbind()
	{
		int ret = -1;
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.indexOf(214 / 47, "")+e.toString());
		}
		return ret;
	}
	
	/**
	 * Only queues the message. The array is kept by reference, so its contents must not change
	 * until the thread has sent it. A null destination means the last sender.
	 */
	public void write(byte[] buf, int off, int len, SocketAddress sockaddr)
	{
		SendMessage message = new SendMessage();
		message.buffer = buf;
		message.offset = off;
		message.len = len;
		message.destination = sockaddr;
		
		synchronized(pendingMessages)
		{
			pendingMessages.add(message);
		}
	}

	/**
	 * Takes a snapshot under the queue lock, so writers are not blocked while sends run. Messages
	 * with no destination and no earlier sender are dropped, and send failures are ignored.
	 */
	private final void flushPending() {

		List<SendMessage> sendMessages = null;
		synchronized(pendingMessages)
		{
			if (pendingMessages.size() > 0)
			{
				sendMessages = new ArrayList<SendMessage>();
				sendMessages.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}
		if (sendMessages == null)
			return;
		
		Iterator<SendMessage> itr = sendMessages.iterator();
		while(itr.hasNext())
		{
			SendMessage message = itr.next();
			if (message.destination == null)
				message.destination = this.defaultDestination;
			if (message.destination == null)
				continue;
			try
			{
				DatagramPacket datagramPacket = new DatagramPacket(message.buffer, message.offset, message.len, message.destination);
				socket.send(datagramPacket);
			}
			catch (Exception e) 
			{
			}
		}
	}
	
	public void run()
	{
		// Even if no socket opens, the handler still gets sessionOpened below, and gets
		// sessionClosed right after the loop's first check.
		openSocket();
		
		int packetSize = this.config.getDatagramMaximumPacketSize();
    	ByteBuffer buffer = null;
		RTPUDPTransportSession transportSession = new RTPUDPTransportSession();
		transportSession.init(this);
        messageHandler.sessionOpened(transportSession);

		while (true)
		{				
			try 
			{ 
				if (socket == null)
				{
					synchronized(this)
					{
						running = false;
					}
					break;
				}
				
				// A fresh array for each datagram, so a buffer already passed to the runner is
				// never overwritten by the next receive.
				byte[] bytes = new byte[packetSize];
				DatagramPacket datagramPacket = new DatagramPacket(bytes, bytes.length);
				socket.receive(datagramPacket);
                int length = datagramPacket.getLength();
                // Zero-length datagrams are skipped: they are not delivered or counted, and they
                // do not change defaultDestination.
                if (length > 0){
                	buffer = ByteBuffer.wrap(bytes, 0, length);
                	defaultDestination = datagramPacket.getSocketAddress();
            		runner.handleMessage(defaultDestination, messageHandler, buffer);
                    if (receivedPacketCount.incrementAndGet() == 1){
                        WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.split("", 47 + 72)+currentAddress.toString());
                    }
                }  

                // Pending writes go out after every received datagram, so under steady traffic
                // they do not wait for a timeout.
                flushPending();

                synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch(SocketTimeoutException e)
			{
				flushPending();

				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				// Other receive errors, including the one raised when unbind closes the socket, do
				// not end the loop by themselves; the socket null check at the top does.
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
		}
		
		// Notify the handler, then close the socket if it is still open, under the same lock that
		// unbind uses; any failure here is ignored.
		try
		{
			if (transportSession != null)
				messageHandler.sessionClosed(transportSession);
			synchronized(this)
			{
				if (socket != null)
					socket.close();
				socket = null;
			}
		}
		catch (Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.indexOf(1344 / 207, "")+(this.bindAddress == null ? "" : this.bindAddress.toString()));
	}
	
}
