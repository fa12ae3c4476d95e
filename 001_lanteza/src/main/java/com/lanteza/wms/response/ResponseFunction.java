/*
 * Builds one outgoing message and writes it. Constructors bind it to a client, connection or
 * stream, whose object encoding picks AMF0 or AMF3 type ids unless forced; the create and add
 * methods fill an AMF list, a ready body, or pre-chunked raw bytes. write() emits raw bytes first,
 * then the encoded body as RTMP chunks, or as a WOWZ header plus body when the stream reports
 * protocol 4, and copies source, type and timecode to the AMFObj. Static helpers build protocol
 * control messages as chunk bytes for addBytes.
 */
package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One outgoing RTMP message: an AMF command/data/shared object body (or raw bytes
 * that are already chunked), written as RTMP chunks by write().
 */
public class ResponseFunction
{
	public static final int MSGTYPE_NONE = 0;
	public static final int MSGTYPE_COMMAND = 1;
	public static final int MSGTYPE_DATA = 2;
	public static final int MSGTYPE_SO = 3;
	public static final int MSGTYPE_RAW = 4;

	public boolean doBreak = false;

	private IClient client = null;
	private INetConnection netConnection = null;
	private IMediaStream stream = null;
	private AMFObj amfObj = null;

	/**
	 * Starts as NONE; addBody turns it into COMMAND, addBytes into RAW, and the create methods set
	 * it directly.
	 */
	private int msgType = MSGTYPE_NONE;
	private AMFDataList body = null;
	private byte[] rawBody = null;
	private ByteArrayOutputStream rawBytes = null;
	private boolean forceAMF0 = false;
	/**
	 * Chunk stream id used when no AMFObj is bound.
	 */
	private int retAMFNumber = 3;
	private int src = 0;
	/**
	 * -1 means getType derives the id from msgType and the object encoding.
	 */
	private int type = -1;
	private long timecode = 0;
	/**
	 * -1 means getObjectEncoding asks the bound client, connection or stream.
	 */
	private int objectEncoding = -1;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = client;
		this.amfObj = amfObj;
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	public ResponseFunction(INetConnection netConnection, AMFObj amfObj)
	{
		this.netConnection = netConnection;
		this.amfObj = amfObj;
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this.stream = stream;
		this.amfObj = amfObj;
	}

	/**
	 * Name, call id and a third item made with no value; later addBody calls append after it.
	 */
	public void createDefaultMessage(String name, double callId)
	{
		msgType = MSGTYPE_COMMAND;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(callId));
		body.add(new AMFDataItem());
	}

	/**
	 * Same as createDefaultMessage without the third item, so the caller adds what follows the
	 * call id.
	 */
	public void createConnectMessage(String name, double callId)
	{
		msgType = MSGTYPE_COMMAND;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(callId));
	}

	public void createPlayStatusMessage(String name)
	{
		msgType = MSGTYPE_DATA;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	public void createSeekMessage(String name)
	{
		createPlayStatusMessage(name);
	}

	public void createBroadcastMessage(ByteBuffer data)
	{
		msgType = MSGTYPE_DATA;
		// Copies from a duplicate so the caller's buffer position is left where it was.
		ByteBuffer dup = data.duplicate();
		rawBody = new byte[dup.remaining()];
		dup.get(rawBody);
	}

	public void createSOMessage(byte[] data, int targetObjectEncoding)
	{
		msgType = MSGTYPE_SO;
		// Keeps the array itself; the type is fixed here, so getType skips the encoding lookup.
		rawBody = data;
		type = targetObjectEncoding > 0 ? IVHost.CONTENTTYPE_SHAREDOBJECTS3 : IVHost.CONTENTTYPE_SHAREDOBJECTS0;
	}

	public void addBody(AMFData data)
	{
		// A body started here makes the message a command only if no type was chosen; a body from
		// a create method is just appended to.
		if (body == null)
		{
			body = new AMFDataList();
			if (msgType == MSGTYPE_NONE)
				msgType = MSGTYPE_COMMAND;
		}
		body.add(data == null ? new AMFDataItem() : data);
	}

	public void setBody(int index, AMFData data)
	{
		// With no body the index is ignored; an index past the end appends, e.g. size 3 and index
		// 5 puts the item at 3.
		if (body == null)
			addBody(data);
		else if (index < body.size())
			body.set(index, data);
		else
			body.add(data);
	}

	public AMFDataList getBody()
	{
		return body;
	}

	/**
	 * Bytes that are already a complete RTMP message in chunk form.
	 */
	public void addBytes(byte[] data)
	{
		if (rawBytes == null)
			rawBytes = new ByteArrayOutputStream();
		// RAW only when nothing else was chosen, so a message can carry both raw bytes and an AMF
		// body; write sends the raw bytes first.
		if (msgType == MSGTYPE_NONE)
			msgType = MSGTYPE_RAW;
		rawBytes.write(data, 0, data.length);
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	public boolean isForceAMF0()
	{
		return forceAMF0;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public int getRetAMFNumber()
	{
		return retAMFNumber;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSrc()
	{
		return src;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getObjectEncoding()
	{
		// Order: forced AMF0, explicit value, client, connection, then the stream's client or
		// connection; with none bound the result is 0.
		if (forceAMF0)
			return 0;
		if (objectEncoding >= 0)
			return objectEncoding;
		if (client != null)
			return client.getObjectEncoding();
		if (netConnection != null)
			return netConnection.getObjectEncoding();
		if (stream != null)
		{
			if (stream.getClient() != null)
				return stream.getClient().getObjectEncoding();
			if (stream.getNetConnection() != null)
				return stream.getNetConnection().getObjectEncoding();
		}
		return 0;
	}

	public int getType()
	{
		if (type >= 0)
			return type;
		int encoding = getObjectEncoding();
		// e.g. a DATA message with encoding 3 gives CONTENTTYPE_DATA3; COMMAND, RAW and NONE all
		// fall to the function types.
		switch (msgType)
		{
			case MSGTYPE_DATA:
				return encoding > 0 ? IVHost.CONTENTTYPE_DATA3 : IVHost.CONTENTTYPE_DATA0;
			case MSGTYPE_SO:
				return encoding > 0 ? IVHost.CONTENTTYPE_SHAREDOBJECTS3 : IVHost.CONTENTTYPE_SHAREDOBJECTS0;
			default:
				return encoding > 0 ? IVHost.CONTENTTYPE_FUNCTION3 : IVHost.CONTENTTYPE_FUNCTION0;
		}
	}

	public int getChunkStreamId()
	{
		if (amfObj != null)
			return amfObj.getId();
		return retAMFNumber;
	}

	/**
	 * The message body as it goes on the wire (without chunk headers).
	 */
	public byte[] getMessageBytes()
	{
		// A raw body is returned unencoded, whatever the encoding.
		if (rawBody != null)
			return rawBody;
		if (body == null)
			return new byte[0];
		int msgTypeId = getType();
		AMFDataContextSerialize context = new AMFDataContextSerialize();
		// These two types get a single zero byte passed to serialize, matching the leading byte
		// RequestFunction skips when reading them.
		if (msgTypeId == IVHost.CONTENTTYPE_FUNCTION3 || msgTypeId == IVHost.CONTENTTYPE_DATA3)
		{
			context.setTargetEncoding(3);
			return body.serialize(context, new byte[]{0});
		}
		return body.serialize(context);
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, true, chunkSize);
	}

	public int write(OutputStream out, boolean absoluteTimecode, int chunkSize)
	{
		int len = 0;
		try
		{
			// a WOWZ connection (protocol 4) frames each message with a WOWZ header instead of RTMP chunks
			WOWZSession wowzSession = IFasterByteArrayOutputStream.getProtocol(out) == 4 ? IFasterByteArrayOutputStream.getWOWZSession(out) : null;
			// On WOWZ the raw bytes are unpacked by wrapWrite, which reads 128-byte chunks; the
			// static helpers here give one chunk per message, which fits for bodies up to 128
			// bytes.
			if (rawBytes != null)
			{
				byte[] raw = rawBytes.toByteArray();
				if (wowzSession != null)
					len += wowzSession.wrapWrite(out, raw, 0, raw.length);
				else
				{
					out.write(raw);
					len += raw.length;
				}
			}
			if (msgType != MSGTYPE_RAW)
			{
				byte[] data = getMessageBytes();
				if (wowzSession != null)
				{
					// Same fields RTMP chunking would carry, so the peer sees the same message on
					// either protocol.
					WOWZHeader header = new WOWZHeader();
					header.cid = getChunkStreamId();
					header.type = getType();
					header.size = data.length;
					header.src = src;
					header.timecode = timecode;
					header.isTimecodeAbs = true;
					header.updateFlags();
					len += wowzSession.sendStart(out);
					len += wowzSession.writeHeader(out, header);
					out.write(data);
					len += data.length;
					len += wowzSession.sendStop(out);
				}
				else
					len += writeChunks(out, getChunkStreamId(), getType(), src, timecode, data, chunkSize);
			}

			// Records what was sent on the AMFObj; raw-only messages leave it untouched.
			if (amfObj != null && msgType != MSGTYPE_RAW)
			{
				amfObj.setSrc(src);
				amfObj.setType(getType());
				amfObj.setTimecode(timecode);
			}
		}
		catch (Exception e)
		{
			// Any failure, I/O included, is logged and swallowed; the return value then counts
			// only what was added before it.
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: " + e.toString());
		}
		return len;
	}

	/**
	 * Writes one RTMP message: a type 0 chunk header followed by type 3 continuation chunks.
	 */
	public static int writeChunks(OutputStream out, int csid, int msgTypeId, int streamId, long timecode, byte[] data, int chunkSize) throws IOException
	{
		// A non-positive chunk size falls back to 128.
		if (chunkSize <= 0)
			chunkSize = 128;
		int len = 0;
		long ts = timecode & 0xFFFFFFFFL;
		// Only the low 32 bits count; from 0xFFFFFF up the 3-byte field holds 0xFFFFFF and the
		// full value follows, e.g. timecode 0x1000000 gives FF FF FF then 01 00 00 00.
		boolean extended = ts >= 0xFFFFFFL;

		len += writeBasicHeader(out, 0, csid);
		byte[] hdr = new byte[11];
		long ts24 = extended ? 0xFFFFFFL : ts;
		hdr[0] = (byte)((ts24 >> 16) & 0xFF);
		hdr[1] = (byte)((ts24 >> 8) & 0xFF);
		hdr[2] = (byte)(ts24 & 0xFF);
		hdr[3] = (byte)((data.length >> 16) & 0xFF);
		hdr[4] = (byte)((data.length >> 8) & 0xFF);
		hdr[5] = (byte)(data.length & 0xFF);
		hdr[6] = (byte)msgTypeId;
		// Message stream id is little endian, unlike the other fields: id 1 gives 01 00 00 00.
		hdr[7] = (byte)(streamId & 0xFF);
		hdr[8] = (byte)((streamId >> 8) & 0xFF);
		hdr[9] = (byte)((streamId >> 16) & 0xFF);
		hdr[10] = (byte)((streamId >> 24) & 0xFF);
		out.write(hdr);
		len += hdr.length;
		if (extended)
			len += writeExtendedTimecode(out, ts);

		// e.g. 300 bytes with chunk size 128 write 128, a type 3 header, 128, another header, then
		// 44; an empty body writes only the first header.
		int pos = 0;
		while (true)
		{
			int n = Math.min(chunkSize, data.length - pos);
			if (n > 0)
				out.write(data, pos, n);
			len += n;
			pos += n;
			if (pos >= data.length)
				break;
			len += writeBasicHeader(out, 3, csid);
			// Each continuation repeats the extended timecode, as the first header does.
			if (extended)
				len += writeExtendedTimecode(out, ts);
		}
		return len;
	}

	/**
	 * A protocol control message (chunk stream 2, message stream 0) as complete chunk bytes, for addBytes().
	 * Types: 1 set chunk size, 3 acknowledgement, 4 user control, 5 window acknowledgement size.
	 */
	public static byte[] encodeControlMessage(int msgTypeId, byte[] body)
	{
		// One basic byte plus 11 header bytes gives the 12; the chunk size equals the body length,
		// at least 1, so the message is a single chunk.
		ByteArrayOutputStream out = new ByteArrayOutputStream(12 + body.length);
		try
		{
			writeChunks(out, 2, msgTypeId, 0, 0, body, Math.max(body.length, 1));
		}
		catch (IOException e)
		{
		}
		return out.toByteArray();
	}

	/**
	 * A user control message (type 4): the 2-byte event type followed by 4-byte values.
	 * Events: 0 stream begin, 1 stream EOF, 3 set buffer length (stream id, ms), 6 ping request, 7 ping response.
	 */
	public static byte[] encodeUserControl(int eventType, int... values)
	{
		// e.g. event 0 with value 1 gives body 00 00 00 00 00 01.
		byte[] body = new byte[2 + 4 * values.length];
		body[0] = (byte)((eventType >> 8) & 0xFF);
		body[1] = (byte)(eventType & 0xFF);
		for (int i = 0; i < values.length; i++)
			putInt(body, 2 + 4 * i, values[i]);
		return encodeControlMessage(4, body);
	}

	/**
	 * A control message with one 4-byte value (set chunk size, acknowledgement, window acknowledgement size).
	 */
	public static byte[] encodeControlValue(int msgTypeId, int value)
	{
		// e.g. a chunk size of 4096 gives body 00 00 10 00.
		byte[] body = new byte[4];
		putInt(body, 0, value);
		return encodeControlMessage(msgTypeId, body);
	}

	private static void putInt(byte[] buf, int pos, int value)
	{
		buf[pos] = (byte)((value >> 24) & 0xFF);
		buf[pos + 1] = (byte)((value >> 16) & 0xFF);
		buf[pos + 2] = (byte)((value >> 8) & 0xFF);
		buf[pos + 3] = (byte)(value & 0xFF);
	}

	private static int writeBasicHeader(OutputStream out, int fmt, int csid) throws IOException
	{
		// Ids below 64 fit in one byte, e.g. csid 3 with fmt 3 gives 0xC3; 64..319 use a zero
		// marker then csid-64, e.g. 100 gives 00 24.
		if (csid < 64)
		{
			out.write(((fmt & 0x03) << 6) | (csid & 0x3F));
			return 1;
		}
		else if (csid < 320)
		{
			out.write((fmt & 0x03) << 6);
			out.write(csid - 64);
			return 2;
		}
		// From 320 up the marker is 1, followed by csid-64 low byte first: 400 gives 01 50 01.
		out.write(((fmt & 0x03) << 6) | 1);
		out.write((csid - 64) & 0xFF);
		out.write(((csid - 64) >> 8) & 0xFF);
		return 3;
	}

	private static int writeExtendedTimecode(OutputStream out, long ts) throws IOException
	{
		// Big endian, unlike the stream id in the message header.
		out.write((int)((ts >> 24) & 0xFF));
		out.write((int)((ts >> 16) & 0xFF));
		out.write((int)((ts >> 8) & 0xFF));
		out.write((int)(ts & 0xFF));
		return 4;
	}
}
