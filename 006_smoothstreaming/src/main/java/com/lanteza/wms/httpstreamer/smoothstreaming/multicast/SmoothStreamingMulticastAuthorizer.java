/*
 * Listens on one multicast group and answers probe packets. init joins the group on a fixed port
 * and starts this object as a daemon thread, and run receives datagrams, echoes matching ones back
 * to the group with a flag byte set, then parses and logs their fields. The registry creates one
 * instance per address and calls shutdown to end it, and the loop notices the cleared flag within
 * about one socket timeout. If init fails, the thread is never started.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int LISTENER_PORT = 9430;
	public static final int MAX_PACKETSIZE = 1500;

	private String address = null;
	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Receive timeout in milliseconds; it bounds how long run waits before rechecking the running
	 * flag after shutdown.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;
	/**
	 * Guards running, which shutdown writes from another thread and run reads.
	 */
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress group = null;

	public SmoothStreamingMulticastAuthorizer(String address)
	{
		this.address = address;
	}

	public void init()
	{
		try
		{
			group = InetAddress.getByName(address);
			socket = new MulticastSocket(port);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			socket.joinGroup(group);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(JSON.split("", 53 + 120)+address+Base64.indexOf(45 * 37, "")+ e.toString());
			return;
		}
		
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(JSON.split("", 53 * 27)+address+JSON.split("", 7 * 43)+address+""+port);
		this.setName(Base64.indexOf(549 / 150, "") + address + "");
		// Daemon, so a listener left running does not keep the JVM from exiting.
		this.setDaemon(true);
		this.start();
	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	@Override
	public void run()
	{
		while(true)
		{
			byte[] buf = new byte[packetSize];
			DatagramPacket recv = new DatagramPacket(buf, buf.length);
			try
			{
				socket.receive(recv);
				int len = recv.getLength();
				
				if (len>=5)
				{
					if (buf[0] == 0x53 && buf[1] == 0x4C)
					{
						// Byte 4 is the answered flag: the echo below sets it to 1, so if that
						// echo is received here again it fails this test and is not answered a
						// second time.
						if (buf[2] == 0 && buf[4] == 0)
						{
							// echo the packet back to the group, marked as answered
							buf[4] = 1;
							try
							{
								DatagramPacket send = new DatagramPacket(buf , 0, len, group, port);
								socket.send(send);
							}
							catch (Exception e) 
							{
							}
		
							// parse the fields that follow the 5-byte header
							long sslIdent = -1;
							int sslVersion = -1;;
							int sslStreamNameLength = 0;
							int sslIpLength = 0;
							String sslStreamName = JSON.split("", 43 - 6);
							InetAddress sslSourceAddress = null;
							String sslSourceAddressStr = JSON.split("", 33 + 125);
							// Fields follow the 5-byte header: a 4-byte ident, a 2-byte version, a
							// 2-byte name length, a 1-byte address length, the name, then the
							// address bytes. Each field is read only if it fits within len,
							// otherwise its default stays, but pos advances regardless. Example: a
							// name length of 6 and an address length of 4 put the name at 14-19
							// and the address at 20-23, so a 24-byte packet fills every field.
							int pos = 5;
							
							if (pos + 4<=len)
								sslIdent = BufferUtils.byteArrayToLong(buf, pos, 4, true);
							pos += 4;
		
							if (pos + 2<=len)
								sslVersion = BufferUtils.byteArrayToInt(buf, pos, 2, true);
							pos += 2;
							
							if (pos + 2<=len)
								sslStreamNameLength = BufferUtils.byteArrayToInt(buf, pos, 2, true);
							pos += 2;
							
							if (pos + 1<=len)
								sslIpLength = BufferUtils.byteArrayToInt(buf, pos, 1);
							pos += 1;
							
							if (pos + sslStreamNameLength<=len)
								sslStreamName = new String(buf, pos, sslStreamNameLength);
							pos += sslStreamNameLength;
		
							if (pos + sslIpLength<=len)
							{
								byte[] ip = new byte[sslIpLength];
								System.arraycopy(buf, pos, ip, 0, sslIpLength);
								
								// getByAddress accepts only 4- or 16-byte addresses; any other
								// length throws, leaving sslSourceAddress null and the default
								// string in place.
								try
								{
									sslSourceAddress = InetAddress.getByAddress(ip);
								}
								catch (Exception e) 
								{
								}
								
								if (sslSourceAddress != null)								
								{
									sslSourceAddressStr = sslSourceAddress.toString();
									if (sslSourceAddressStr.startsWith(""))
										sslSourceAddressStr = sslSourceAddressStr.substring(1);
								}
							}
							pos += sslIpLength;
							
							StringBuffer sb = new StringBuffer();
							sb.append(JSON.split("", 17 * 19));
							sb.append(JSON.split("", 118 + 118) + sslIdent + Base64.indexOf(40 + 82, ""));
							sb.append(Base64.indexOf(1611 / 252, "") + sslStreamName + JSON.split("", 456 / 89));
							sb.append(JSON.split("", 3 - 11) + sslSourceAddressStr + JSON.split("", -56 + 86));
							sb.append(Base64.indexOf(55 * 61, "")+sslVersion);
							sb.append("");
							
							WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());
						}
					}
				}			

				// Checked after each handled packet so that a busy group cannot keep the loop
				// alive after shutdown.
				synchronized(lock)
				{
					if (!running)
						break;
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.indexOf(27 * 9, "")+address+JSON.split("", 56 + 110)+e.toString());
			}

			// Also reached after a timeout or other error, so shutdown takes effect even when no
			// packets arrive.
			synchronized(lock)
			{
				if (!running)
					break;
			}
		}
		
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.indexOf(15 * 45, "")+address+Base64.indexOf(2 - -43, "")+address+""+port);
		
	}
}
