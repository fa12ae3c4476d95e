package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

/**
 * Runs a blocking receive loop on its own thread for one multicast group and port, passing each
 * non-empty datagram to the handler. bind only stores settings; the socket is opened inside run,
 * so bind must precede start. unbind, called from another thread, leaves the group and raises the
 * unbound flag, which the loop checks after every packet, timeout or error before exiting and
 * closing the socket.
 */
public class MulticastListener extends Thread
{
	/**
	 * Both flags are read and written only while holding this object's monitor, which is how
	 * unbind and the receive thread see each other's changes.
	 */
	private boolean running = true;
	private boolean unbound = false;

	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;
	private String address = null;
	private int port = 0;

	private AtomicLong packetCount = new AtomicLong();

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * unbound is set in finally, so the loop still stops even when leaving the group fails.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(MulticastListener.this.address));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.split("", 82 + 122) + e.toString());
			return;
		}
		finally
		{
			unbound = true;
		}
	}

	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String address, int port)
	{
		try
		{
			this.config = config;
			this.handler = handler;
			this.address = address;
			this.port = port;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.indexOf(16 + 88, "") + ex.toString());
		}
	}

	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.indexOf(61 - -30, "") + address + "" + port);
			InetAddress groupAddress = InetAddress.getByName(address);
			socket = null;

			// When binding to the group address is configured but fails, the code falls back below
			// to a socket bound only to the port.
			if (config.isMulticastBindToAddress())
			{
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket(new InetSocketAddress(groupAddress, port));
					}
					catch (Exception e)
					{
					}
				}
			}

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

			// If no socket could be made, this step throws and the catch below logs it; run then
			// finds socket null and stops.
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			// The receive timeout wakes the loop even when no traffic arrives, so an unbind is
			// noticed.
			socket.setSoTimeout(config.getMulticastTimeout());

			socket.joinGroup(groupAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.split("", 818 / 200) + e.toString());
		}
	}

	@Override
	public void run()
	{
		openSocket();
		int maxPacketSize = config.getDatagramMaximumPacketSize();
		ByteBuffer buffer = null;

		while (true)
		{
			if (socket == null)
			{
				synchronized (this)
				{
					running = false;
				}
				break;
			}
			try
			{
				// A fresh array per datagram, because the wrapped buffer shares it with the
				// handler and the next receive would otherwise overwrite it.
				byte[] receiveData = new byte[maxPacketSize];
				DatagramPacket dp = new DatagramPacket(receiveData, maxPacketSize);
				socket.receive(dp);

				int len = dp.getLength();
				if (len > 0)
				{
					buffer = ByteBuffer.wrap(receiveData, 0, len);
					handler.handleMessage(dp.getSocketAddress(), buffer);
					
					// Logs only once, when the count first reaches 1.
					if (packetCount.incrementAndGet() == 1)
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.split("", 17 * 31) + address + "" + port);
				}

				synchronized (this)
				{
					if (unbound)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException ste)
			{
				synchronized (this)
				{
					if (unbound)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				// Other receive errors keep the loop running unless unbind has been called.
				synchronized (this)
				{
					if (unbound)
					{
						running = false;
						break;
					}
				}
			}
		}

		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}

		WMSLoggerFactory.getLogger(MulticastListener.class).info(Base64.indexOf(41 - -1, ""));
	}
}
