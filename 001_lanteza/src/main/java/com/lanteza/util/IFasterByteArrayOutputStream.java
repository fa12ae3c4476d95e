/*
 * An OutputStream base that carries a protocol number and a session for the connection it feeds.
 * Subclasses must hand out their bytes as one array, one buffer or a list of buffers, encrypt
 * them, and write by byte range. The static helpers let code holding any OutputStream read or set
 * these values; for other stream types the getters return 0 or null and the setters do nothing.
 */
package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// an OutputStream that keeps its bytes as buffers for the transport, with the protocol of the connection it feeds
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	protected int protocol = 0;
	protected WOWZSession wowzSession = null;

	public abstract int size();
	public abstract void reset();
	public abstract byte[] toByteArray();
	public abstract ByteBuffer toByteBuffer();
	public abstract List<ByteBuffer> getBuffers();
	public abstract void encrypt(IRTMPEncrypt encryptHandler, boolean skipFirstByte);
	/**
	 * Returns how many bytes were written; the implementation in this package keeps only the part
	 * of buf that falls inside the range.
	 */
	public abstract int write(byte[] buf, int off, int len, int destPointer, int byteRangeStart, int byteRangeEnd);

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWOWZSession()
	{
		return wowzSession;
	}

	public void setWOWZSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	public static int getProtocol(OutputStream out)
	{
		return (out instanceof IFasterByteArrayOutputStream) ? ((IFasterByteArrayOutputStream) out).getProtocol() : 0;
	}

	public static void setProtocol(OutputStream out, int protocol)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream) out).setProtocol(protocol);
	}

	public static WOWZSession getWOWZSession(OutputStream out)
	{
		return (out instanceof IFasterByteArrayOutputStream) ? ((IFasterByteArrayOutputStream) out).getWOWZSession() : null;
	}

	public static void setWOWZSession(OutputStream out, WOWZSession wowzSession)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream) out).setWOWZSession(wowzSession);
	}
}
