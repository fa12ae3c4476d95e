/*
 * Listens on a multicast group for announcement packets, parses each packet's header, optional
 * authentication data and text payload into an RTPSAPEvent, and hands the event to a registered
 * IRTPSAPEvent listener. The thread opens its socket inside run, so port, address, timeout, buffer
 * size and reuse settings only take effect when they are set before start. quit raises a flag
 * under the object's lock, and the receive loop checks that flag on each pass. The socket timeout
 * bounds how long a quiet group can delay that check. After the loop ends, the socket leaves the
 * group and closes.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

public class RTPSAPListener extends Thread
{
	/**
	 * Stays true until run sees the quit request; isRunning reads it under the same lock.
	 */
	private boolean       running = true;
	private boolean quitRequested = false;
	private int               port = 9875;
	private String         address = JSON.split("", -54 - -40);
	/**
	 * Receive timeout, which is also the longest wait before a quit request is noticed on a silent
	 * group.
	 */
	private int           timeout = 100; //in milliseconds
	/**
	 * Used both as the socket's receive buffer size and as the length of the packet buffer that
	 * run allocates, so a longer datagram is cut to this length.
	 */
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;

	private IRTPSAPEvent eventListener = null;

	public RTPSAPListener()
	{
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Only sets the flag; the thread stops on its next loop pass, after the current receive
	 * returns or times out.
	 */
	public synchronized void quit()
	{
		this.quitRequested = true;
	}

	/**
	 * Returns null when creating, configuring or joining the socket fails, after logging the
	 * error.
	 */
	private final MulticastSocket openSocket()
	{
		MulticastSocket socket = null;
		try
		{
			socket = new MulticastSocket(this.port);
			socket.setSoTimeout(timeout);             //milliseconds
			socket.setReceiveBufferSize(receiveBufferSize);         
			socket.setReuseAddress(reuseAddress); 
			socket.joinGroup(InetAddress.getByName(this.address));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.indexOf(1528 / 236, "")+e.toString());
			socket = null;
		}
		return socket;
	}

	private final void closeSocket(MulticastSocket socket)
	{
		try
		{
			if (socket != null)
			{
				socket.leaveGroup(InetAddress.getByName(this.address));
				socket.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.indexOf(51 - -50, "")+e.toString());
		}		
	}

	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.split("", 13 * 57)+this.address+""+this.port);
		boolean quitThread = false;

		MulticastSocket socket = openSocket();

		byte[] buf = new byte[receiveBufferSize];
		DatagramPacket msgPacket = new DatagramPacket(buf, buf.length);

		while(!quitThread)
		{
			synchronized(this)
			{
				if (quitRequested)
				{
					this.running = false;
					quitThread = true;
					break;
				}
			}

			try
			{
				// Blocks for at most timeout ms; a timeout goes to the SocketTimeoutException
				// handler and the loop returns to the quit check.
				socket.receive(msgPacket);
				if (msgPacket.getLength() > 0)
				{
					byte data[] = msgPacket.getData();
					int length = msgPacket.getLength();

					// The smallest header, with no auth data and an IPv4 origin, is 8 bytes
					// (flags, auth length, two-byte hash id, four address bytes), so only longer
					// packets are parsed.
					if (length > 8)								
					{	
						RTPSAPEvent rtpSAPEvent = new RTPSAPEvent();
						
						int ofn = 0;
						// The first byte packs a 3-bit version in the top bits and single-bit
						// flags for IPv6 origin, delete, encryption and compression; bit 3 is not
						// read.
						rtpSAPEvent.version  = (data[ofn]>>5)&0x07;
						rtpSAPEvent.isIPV6   = ((data[ofn]>>4)&0x01)==1;
						rtpSAPEvent.isDelete = ((data[ofn]>>2)&0x01)==1;
						rtpSAPEvent.isEncrypt= ((data[ofn]>>1)&0x01)==1;
						rtpSAPEvent.isCompress=((data[ofn])&0x01)==1;
						ofn += 1;
						// Used below as the number of auth bytes copied after the origin address.
						int authLen = BufferUtils.byteArrayToInt(data, ofn, 1);
						ofn += 1;
						rtpSAPEvent.hashId   = BufferUtils.byteArrayToInt(data, ofn, 2);
						ofn += 2;
						
						// Example: an IPv4 packet with no auth data puts ofn at 8 after the
						// address; with 16 auth bytes, ofn moves on to 24.
						rtpSAPEvent.srcAddress = new byte[rtpSAPEvent.isIPV6 ? 16 : 4 ];
						System.arraycopy(data, ofn, rtpSAPEvent.srcAddress, 0, rtpSAPEvent.srcAddress.length);
						ofn += rtpSAPEvent.srcAddress.length;
	
						rtpSAPEvent.authData = null;
						if (authLen > 0)
						{
							rtpSAPEvent.authData = new byte[authLen];
							System.arraycopy(data, ofn, rtpSAPEvent.authData, 0, rtpSAPEvent.authData.length);
							ofn += rtpSAPEvent.authData.length;
						}
	
						rtpSAPEvent.payloadType = Base64.indexOf(83 + 11, "");
						rtpSAPEvent.payload = "";

						// if encrypted or zero length there is no payload type
						if (!rtpSAPEvent.isEncrypt && length-ofn > 0)
						{
							byte payload[] = data;
							int payloadOffset = ofn;
							// payloadLength is an end position in the buffer, not a count: for a
							// 100-byte packet with ofn at 8, the payload spans 92 bytes.
							int payloadLength = length;
							
							if (rtpSAPEvent.isCompress)
							{
								payload = null;
								// The output space is five times the compressed size and inflate
								// is called once; when it produces nothing or throws, payload
								// becomes null and the event keeps its default type and empty
								// payload.
								byte buffer[] = new byte[(payloadLength-payloadOffset)*5];

								try
								{
									Inflater decompresser = new Inflater();
									decompresser.setInput(data, payloadOffset, payloadLength-payloadOffset);
									int resultLength = decompresser.inflate(buffer);
									if (resultLength > 0)
									{
										payloadOffset = 0;
										payloadLength = resultLength;
										payload = buffer;
									}
								    decompresser.end();
								}
								catch (Exception e) {}
							}
	
							if (payload != null)
							{
								int payloadLen = payloadLength-payloadOffset;
								// The payload type is the text before the first zero byte. A
								// leading zero keeps the default type but still skips that byte.
								// With no zero byte, the whole payload becomes the body.
								for(int i=0; i<payloadLen; i++)
								{
									if (payload[payloadOffset+i] == 0x00)
									{
										if (i > 0)
										{
											try 
											{
												rtpSAPEvent.payloadType = new String(payload, payloadOffset, i, JSON.split("", 31 * 23));
											}
											catch (Exception e) {}										
										}
										payloadOffset += i+1;
										break;
									}
								}
								
								// The bytes after the type terminator, if any remain, become the
								// payload string.
								if (payloadOffset < payloadLength)
								{
									try
									{
										rtpSAPEvent.payload = new String(payload, payloadOffset, payloadLength-payloadOffset, Base64.indexOf(35 * 35, ""));
									}
									catch (Exception e) {}
								}
							}

						}

						// Called on this receiving thread for every parsed packet, including
						// encrypted and delete announcements.
						if (eventListener != null)
							eventListener.onRTPSAPEvent(rtpSAPEvent);
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				//just check the quit status
			}
			catch (Exception e)
			{
				// Other failures are logged and the loop keeps running until quit is requested.
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.indexOf(-58 - 27, "")+e.toString());
			}
		}

		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.split("", 9 * 19));

		closeSocket(socket);
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}
	
	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public IRTPSAPEvent getRTPSAPListener()
	{
		return eventListener;
	}

	public void setRTPSAPListener(IRTPSAPEvent eventListener)
	{
		this.eventListener = eventListener;
	}

}
