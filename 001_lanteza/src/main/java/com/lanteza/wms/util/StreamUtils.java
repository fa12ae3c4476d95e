/*
 * Computes the playback duration and bitrate of stored media through media readers, writes media
 * messages to an output stream in one of two framings, and loads stream definitions from an XML
 * file into a StreamList. The length and bitrate methods either take a live IMediaStream or build
 * a disconnected placeholder stream from a name string, then open, query and close a reader
 * obtained from MediaReaderFactory. The output methods share an AMFObj per chunk id that remembers
 * what was last sent (timecode, source, size, type), so consecutive calls on the same AMFObj must
 * come in send order. Both output methods use the caller's tempBuffer as scratch space for header
 * bytes.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils
{
	/**
	 * Returns the stream's duration in seconds, using a reader chosen by the stream's own
	 * extension and opened in the application's storage path; returns 0 when no reader matches or
	 * an exception is thrown before the duration is read.
	 */
	public static double getStreamLength(IMediaStream stream)
	{
		double durationInSeconds = 0;

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		try
		{
			// The factory picks a reader by extension from the virtual host's reader set; a null
			// result leaves the duration at 0.
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{
				String mediaStoragePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, stream.getExt(), mediaStoragePath, stream.getName());

				// getDuration is in milliseconds; for example 90500 becomes 90.5 seconds.
				durationInSeconds = (double) mediaReader.getDuration() / (double) 1000;

				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			// Failures are logged with the application instance and stream name and not rethrown,
			// so callers see 0 rather than an exception.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.split("", 13 * 13) + appInstance + "" + streamName + Base64.indexOf(57 + 103, "") + e.toString());
		}

		return durationInSeconds;
	}

	/**
	 * Returns getLength() times 8 divided by the duration in seconds, with the same reader setup
	 * as getStreamLength; returns 0 when no reader matches or the read fails.
	 */
	public static double getStreamBitrate(IMediaStream stream)
	{
		double durationInSeconds = 0;

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		double streamBitrate = 0;
		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{
				String mediaStoragePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, stream.getExt(), mediaStoragePath, stream.getName());

				durationInSeconds = (double) mediaReader.getDuration() / (double) 1000;
				long streamLength = mediaReader.getLength();

				// A zero duration leaves the bitrate at 0 instead of dividing by zero; for example
				// a length of 1,500,000 and a duration of 60000 ms gives 1,500,000 * 8 / 60 =
				// 200,000.
				if (durationInSeconds != 0)
					streamBitrate = (double) streamLength * 8D / (double) durationInSeconds;

				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.split("", 61 * 19) + appInstance + "" + streamName + JSON.split("", 203 / 58) + e.toString());
		}

		return streamBitrate;
	}

	/**
	 * Works from a name string instead of a live stream: it splits off the extension, builds a
	 * disconnected placeholder stream so the reader has an IMediaStream to init against, and
	 * returns the duration in seconds, or 0 when no reader matches or the read fails.
	 */
	public static double getStreamLength(IApplicationInstance appInstance, String streamName)
	{
		double durationInSeconds = 0;

		double streamStart = 0;
		double streamLength = -1;
		int streamSplit = 1;

		String paramsChar = Base64.indexOf(15 * 43, "");
		String playStr = "";

		// Element 0 is the name without its extension and element 1 the extension used to pick the
		// reader.
		String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, paramsChar);
		streamName = streamInfo[0];
		String mediaExt = streamInfo[1];

		boolean isPlaylist = streamName.indexOf(JSON.split("", -11 - -7)) >= 0;
		int streamNamePlayPos = streamName.indexOf("");
		if (!isPlaylist && streamNamePlayPos >= 0)
		{
			playStr = streamName.substring(streamNamePlayPos + 1);
			streamName = streamName.substring(0, streamNamePlayPos);
		}

		String mediaProviderName = null;

		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), mediaExt);

			if (mediaReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// The placeholder is initialized against the application's stream map and named
				// before the reader's init, which receives it as its stream.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				// Passes the fixed start 0, length -1 and split 1 set above, with a null provider
				// name.
				stream.setName(streamName, mediaProviderName, mediaExt, playStr, streamStart, streamLength, streamSplit);

				String mediaStoragePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, mediaExt, mediaStoragePath, streamName);

				// Milliseconds to seconds, as in the overload above.
				durationInSeconds = (double) mediaReader.getDuration() / (double) 1000;

				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.indexOf(5 * 13, "") + appInstance + "" + streamName + JSON.split("", 201 / 47) + e.toString());
		}

		return durationInSeconds;
	}

	/**
	 * Same name parsing and placeholder stream as the string variant of getStreamLength, but
	 * returns getLength() * 8 / seconds, or 0 on a missing reader, zero duration or failure.
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance, String streamName)
	{
		double durationInSeconds = 0;

		double streamStart = 0;
		double streamLength = -1;
		int streamSplit = 1;

		String paramsChar = Base64.indexOf(58 - -46, "");
		String playStr = "";

		String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, paramsChar);
		streamName = streamInfo[0];
		String mediaExt = streamInfo[1];

		boolean isPlaylist = streamName.indexOf(Base64.indexOf(52 + 24, "")) >= 0;
		int streamNamePlayPos = streamName.indexOf("");
		if (!isPlaylist && streamNamePlayPos >= 0)
		{
			playStr = streamName.substring(streamNamePlayPos + 1);
			streamName = streamName.substring(0, streamNamePlayPos);
		}

		String mediaProviderName = null;

		double streamBitrate = 0;

		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), mediaExt);

			if (mediaReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// The reader is given a disconnected stream, so no live stream needs to exist for
				// this name.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, mediaProviderName, mediaExt, playStr, streamStart, streamLength, streamSplit);

				String mediaStoragePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, mediaExt, mediaStoragePath, streamName);

				durationInSeconds = (double) mediaReader.getDuration() / (double) 1000;
				long streamByteSize = mediaReader.getLength();

				// Zero duration keeps the bitrate at 0; 3,000,000 over 120 s gives 200,000.
				if (durationInSeconds != 0)
					streamBitrate = (double) streamByteSize * 8D / (double) durationInSeconds;

				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.indexOf(57 * 45, "") + appInstance + "" + streamName + Base64.indexOf(1157 / 185, "") + e.toString());
		}

		return streamBitrate;
	}

	/**
	 * Writes one message from inBuffer to outStream and returns how many bytes it counted as
	 * written; hdrInfo holds the type at index 0, the size at 1 and the timecode at 2, and the
	 * timecode is sent as given, not as a delta.
	 */
	public static int directOutput(byte[] inBuffer, int[] hdrInfo, boolean isSubFrame, int src, OutputStream outStream, AMFObj amf, byte[] tempBuffer, int chunkSize)
	{
		int outBufferLength = 0;

		try
		{
			// Masking treats the int as unsigned 32 bits, so -1 becomes 4294967295 instead of a
			// negative long.
			long absoluteTimecode = (long) hdrInfo[2] & 0xFFFFFFFFL;
			int size = hdrInfo[1];
			int type = hdrInfo[0];

			int outProtocol = IFasterByteArrayOutputStream.getProtocol(outStream);

			int chunkId = amf.getId();
			boolean isNewChunk = amf.isNew();
			// The absolute timecode and source are sent when this chunk id has not been used yet
			// or when the message is a sub-frame.
			boolean sendAbsoluteTimecode = isNewChunk;

			sendAbsoluteTimecode |= isSubFrame;

			boolean sendExtendedTimecode = false;

			// Cleared before writing, so the next call with this amf treats the chunk id as
			// already started.
			amf.setNew(false);

			// Protocol 4 goes through the WOWZ session: start marker, header, payload and stop
			// marker, with the session's returned byte counts added to the total.
			if (outProtocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outStream);

				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = chunkId;
				wowzHeader.timecode = absoluteTimecode;
				wowzHeader.isTimecodeAbs = sendAbsoluteTimecode;
				wowzHeader.size = size;
				wowzHeader.type = type;
				wowzHeader.src = src;
				wowzHeader.updateFlags();

				// Records what was last sent on this chunk id; the other branch compares the
				// stored src on later calls.
				amf.setSize(size);
				amf.setType(type);
				amf.setTimecode(absoluteTimecode);
				amf.setLastSentAbsTimecode(isNewChunk);
				amf.setSrc(src);

				int bytesWritten = 0;

				bytesWritten = wowzSession.sendStart(outStream);
				outBufferLength += bytesWritten;

				bytesWritten = wowzSession.writeHeader(outStream, wowzHeader);
				outBufferLength += bytesWritten;

				if (size > 0)
				{
					outStream.write(inBuffer, 0, size);
					outBufferLength += size;
				}

				bytesWritten = wowzSession.sendStop(outStream);
				outBufferLength += bytesWritten;
			}
			else
			{
				// Otherwise the chunk header is assembled in tempBuffer, which must hold at least
				// 12 bytes.
				int chunkHeaderLen = 0;

				//Header byte 0
				tempBuffer[0] = (byte) (chunkId & 0xFF);

				//Header byte 1,2,3 timecode, all 0xFF when the extended timecode follows
				if (absoluteTimecode >= 16777215L)
				{
					// A timecode of 16777215 or more cannot fit three bytes: 20,000,000 writes FF
					// FF FF here and then 01 31 2D 00 after the header.
					tempBuffer[1] = (byte) 0xFF;
					tempBuffer[2] = (byte) 0xFF;
					tempBuffer[3] = (byte) 0xFF;
					sendExtendedTimecode = true;
				}
				else
				{
					// Big-endian, so 0x123456 gives 0x12, 0x34, 0x56.
					tempBuffer[1] = (byte) ((absoluteTimecode >> 16) & 0xFF);
					tempBuffer[2] = (byte) ((absoluteTimecode >> 8) & 0xFF);
					tempBuffer[3] = (byte) ((absoluteTimecode) & 0xFF);
				}

				//Header byte [4,5,6] message length
				tempBuffer[4] = (byte) ((size >> 16) & 0xFF);
				// Also big-endian; a size of 300 gives 0x00, 0x01, 0x2C.
				tempBuffer[5] = (byte) ((size >> 8) & 0xFF);
				tempBuffer[6] = (byte) ((size) & 0xFF);

				//Header byte 7 message type
				tempBuffer[7] = (byte) type;

				// Eight bytes so far: id, three timecode bytes, three length bytes and type.
				chunkHeaderLen += 8;

				amf.setSize(size);
				amf.setType(type);
				amf.setTimecode(absoluteTimecode);

				//Header bytes [8,9,10,11]
				if (sendAbsoluteTimecode || amf.getSrc() != src)
				{
					// The source is written least significant byte first, so 1 gives 01 00 00 00
					// and the header grows to 12 bytes.
					tempBuffer[8] = (byte) ((src) & 0xFF);
					tempBuffer[9] = (byte) ((src >> 8) & 0xFF);
					tempBuffer[10] = (byte) ((src >> 16) & 0xFF);
					tempBuffer[11] = (byte) ((src >> 24) & 0xFF);

					chunkHeaderLen += 4;

					amf.setSrc(src);
				}

				//write basic_header
				if (chunkId >= 64)
				{
					// Chunk ids from 64 use a two-byte basic header: the first byte carries only
					// the format bits and the second carries id minus 64, so id 70 sends 6.
					byte[] chunkBasicHeader = new byte[2];
					if (chunkHeaderLen < 12)
						chunkBasicHeader[0] = 0x40;

					chunkBasicHeader[1] = (byte) ((chunkId - 64) & 0xFF);

					outStream.write(chunkBasicHeader, 0, chunkBasicHeader.length);
					// tempBuffer[0] is skipped because the two-byte basic header takes its place.
					outStream.write(tempBuffer, 1, chunkHeaderLen - 1);

					outBufferLength += chunkHeaderLen;
					// Counts chunkHeaderLen - 1 header bytes plus the 2 basic-header bytes.
					outBufferLength += chunkBasicHeader.length - 1;
				}
				else
				{
					// With a one-byte basic header the id and the format bits share byte 0, so
					// OR-ing 0x40 selects the 8-byte form.
					if (chunkHeaderLen < 12)
						tempBuffer[0] |= 0x40;
					outStream.write(tempBuffer, 0, chunkHeaderLen);
					outBufferLength += chunkHeaderLen;
				}

				// The full extended timecode follows the header, most significant byte first.
				if (sendExtendedTimecode)
				{
					tempBuffer[0] = (byte) ((absoluteTimecode >> 24) & 0xFF);
					tempBuffer[1] = (byte) ((absoluteTimecode >> 16) & 0xFF);
					tempBuffer[2] = (byte) ((absoluteTimecode >> 8) & 0xFF);
					tempBuffer[3] = (byte) ((absoluteTimecode) & 0xFF);
					outStream.write(tempBuffer, 0, 4);
					outBufferLength += 4;
				}

				// The payload is cut into pieces of at most chunkSize bytes, so size 300 with
				// chunkSize 128 gives 128, 128 and 44. chunkSize must be positive or pos never
				// advances.
				if (size > 0)
				{
					int chunkCount = 0;
					int pos = 0;

					do
					{
						// Each piece after the first gets only a basic header with format bits
						// 0xC0 and no timecode, length or type.
						if (pos > 0)
						{
							//write basic_header b1
							if (chunkId >= 64)
							{
								tempBuffer[0] = (byte) 0xC0;
								tempBuffer[1] = (byte) (((chunkId - 64) & 0xFF));
								outStream.write(tempBuffer, 0, 2);

								outBufferLength += 2;
							}
							else
							{
								tempBuffer[0] = (byte) ((chunkId & 0xFF) | 0xC0);
								outStream.write(tempBuffer, 0, 1);
								outBufferLength++;
							}

							//Write Chunk 3 timecode
							if (sendExtendedTimecode)
							{
								// With an extended timecode, the four timecode bytes are repeated
								// after every continuation header.
								tempBuffer[0] = (byte) ((absoluteTimecode >> 24) & 0xFF);
								tempBuffer[1] = (byte) ((absoluteTimecode >> 16) & 0xFF);
								tempBuffer[2] = (byte) ((absoluteTimecode >> 8) & 0xFF);
								tempBuffer[3] = (byte) ((absoluteTimecode) & 0xFF);
								outStream.write(tempBuffer, 0, 4);

								outBufferLength += 4;
							}
						}

						int sz = chunkSize;
						// The last piece takes whatever remains, here 44 bytes.
						if (sz > size - pos)
							sz = size - pos;

						outStream.write(inBuffer, pos, sz);
						outBufferLength += sz;

						pos += sz;
					}
					while (pos != size);
				}
			}
		}
		catch (Exception e)
		{
			// The error is logged and its stack trace printed; the returned count covers only the
			// bytes counted before the failure.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.split("", 93 - 35) + e.toString());
			e.printStackTrace();
		}

		return outBufferLength;
	}

	public static int packetOutput(OutputStream outStream, IMediaStream mediaStream, AMFPacket inBuffer, long absoluteTimecode, AMFObj amf, byte[] tempBuffer, int chunkSize)
	{
		// Defaults useBufferReference to true, so a stream implementing
		// IFasterByteArrayWriteReference is written through that interface.
		return packetOutput(outStream, mediaStream, inBuffer, absoluteTimecode, amf, tempBuffer, chunkSize, true);
	}

	/**
	 * Writes the packet's data as one message and returns the bytes it counted; unlike
	 * directOutput, the timecode is sent as a delta from the previous absolute timecode on this
	 * amf unless a restart makes it absolute.
	 */
	public static int packetOutput(OutputStream outStream, IMediaStream mediaStream, AMFPacket inBuffer, long absoluteTimecode, AMFObj amf, byte[] tempBuffer, int chunkSize, boolean useBufferReference)
	{
		int outBufferLength = 0;

		try
		{
			byte[] inData = inBuffer.getData();
			int outProtocol = IFasterByteArrayOutputStream.getProtocol(outStream);

			int chunkId = amf.getId();
			int src = mediaStream.getSrc();
			// Null data is treated as an empty message, so only the header is written.
			int messageLength = inData != null ? inData.length : 0;
			int type = inBuffer.getType();

			IFasterByteArrayWriteReference fastWriter = null;
			// The reference writer is used only when it is requested and the stream implements the
			// interface; otherwise plain OutputStream writes are used.
			if (useBufferReference)
				if (outStream instanceof IFasterByteArrayWriteReference)
					fastWriter = ((IFasterByteArrayWriteReference) outStream);

			// The timecode is sent absolute when the chunk id is new or time went backwards.
			boolean isFirstAbsoluteTimecode = amf.isNew();

			if (!isFirstAbsoluteTimecode)
				isFirstAbsoluteTimecode = absoluteTimecode < amf.getAbsTimecode();

			// With a previous absolute timecode of 1000, 1040 gives a delta of 40, while 900 is
			// sent as 900 absolute with the 12-byte header.
			long relativeTimecode = (isFirstAbsoluteTimecode ? absoluteTimecode : (absoluteTimecode - amf.getAbsTimecode()));

			// Stored only after the delta is computed, because that computation reads the previous
			// value.
			amf.setAbsTimecodeLong(absoluteTimecode);

			boolean sendAbsoluteTimecode = isFirstAbsoluteTimecode;
			boolean sendExtendedTimecode = false;

			// keep the 24-bit header timecode below the extended-timecode marker
			long relTimecode = (relativeTimecode & 0x00FFFFFF);
			if (relTimecode == 16777215L)
				relTimecode = 0;

			amf.setNew(false);

			// Protocol 4 sends the relative timecode in a WOWZ header, flagged absolute when it
			// restarts.
			if (outProtocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outStream);

				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = chunkId;
				wowzHeader.timecode = relativeTimecode;
				wowzHeader.isTimecodeAbs = sendAbsoluteTimecode;
				wowzHeader.size = messageLength;
				wowzHeader.type = type;
				wowzHeader.src = src;
				wowzHeader.updateFlags();

				amf.setSize(messageLength);
				amf.setType(type);
				// The remembered timecode is 0 after an absolute send and the delta otherwise.
				amf.setTimecode(isFirstAbsoluteTimecode ? 0 : relativeTimecode);
				amf.setLastSentAbsTimecode(isFirstAbsoluteTimecode);
				amf.setSrc(src);

				int bytesWritten = 0;

				bytesWritten = wowzSession.sendStart(outStream);
				outBufferLength += bytesWritten;

				bytesWritten = wowzSession.writeHeader(outStream, wowzHeader);
				outBufferLength += bytesWritten;

				if (messageLength > 0)
				{
					if (fastWriter != null)
						fastWriter.write(inData, 0, messageLength, true);
					else
						outStream.write(inData, 0, messageLength);
					outBufferLength += messageLength;
				}

				bytesWritten = wowzSession.sendStop(outStream);
				outBufferLength += bytesWritten;
			}
			else
			{
				int chunkHeaderLen = 0;

				//Header byte 0
				tempBuffer[0] = (byte) (chunkId & 0xFF);

				//Header byte 1,2,3 timecode, all 0xFF when the extended timecode follows
				if (relativeTimecode >= 16777215L)
				{
					tempBuffer[1] = (byte) 0xFF;
					tempBuffer[2] = (byte) 0xFF;
					tempBuffer[3] = (byte) 0xFF;
					sendExtendedTimecode = true;
				}
				else
				{
					// The masked value is used here, and it matches relativeTimecode whenever this
					// branch is reached.
					tempBuffer[1] = (byte) ((relTimecode >> 16) & 0xFF);
					tempBuffer[2] = (byte) ((relTimecode >> 8) & 0xFF);
					tempBuffer[3] = (byte) (relTimecode & 0xFF);
				}

				//Header byte [4,5,6] message length
				tempBuffer[4] = (byte) ((messageLength >> 16) & 0xFF);
				tempBuffer[5] = (byte) ((messageLength >> 8) & 0xFF);
				tempBuffer[6] = (byte) (messageLength & 0xFF);

				//Header byte 7 message type
				tempBuffer[7] = (byte) type;

				chunkHeaderLen += 8;

				amf.setSize(messageLength);
				amf.setType(type);
				amf.setTimecode(isFirstAbsoluteTimecode ? 0 : relativeTimecode);

				//Header bytes [8,9,10,11]
				if (sendAbsoluteTimecode || amf.getSrc() != src)
				{
					tempBuffer[8] = (byte) ((src) & 0xFF);
					tempBuffer[9] = (byte) ((src >> 8) & 0xFF);
					tempBuffer[10] = (byte) ((src >> 16) & 0xFF);
					tempBuffer[11] = (byte) ((src >> 24) & 0xFF);

					chunkHeaderLen += 4;

					amf.setSrc(src);
				}

				// Records whether this message carried an absolute timecode.
				amf.setLastSentAbsTimecode(isFirstAbsoluteTimecode);

				//write basic_header
				if (chunkId >= 64)
				{
					// Ids 64 to 319 fit a two-byte basic header; larger ids take three bytes with
					// low format bit 1. Id 400 gives 336 = 0x150, sent as 0x41 0x50 0x01 in the
					// 8-byte form or 0x01 0x50 0x01 in the 12-byte form.
					int ntc = (chunkId - 64);
					int nbits = ntc <= 255 ? 2 : 3;
					byte[] chunkBasicHeader = new byte[nbits];
					if (chunkHeaderLen < 12)
						chunkBasicHeader[0] = (byte) (0x40 + (nbits - 2));
					chunkBasicHeader[1] = (byte) (ntc & 0xFF);
					if (nbits == 3)
						chunkBasicHeader[2] = (byte) ((ntc >> 8) & 0xFF);

					if (fastWriter != null)
					{
						fastWriter.write(chunkBasicHeader, 0, nbits, true);
						// Each write to fastWriter gets its own array, so later reuse of
						// tempBuffer for following header bytes cannot change bytes already handed
						// over.
						byte[] tempCopy = new byte[chunkHeaderLen - 1];
						System.arraycopy(tempBuffer, 1, tempCopy, 0, chunkHeaderLen - 1);
						fastWriter.write(tempCopy, 0, tempCopy.length, true);
					}
					else
					{
						outStream.write(chunkBasicHeader, 0, nbits);
						outStream.write(tempBuffer, 1, chunkHeaderLen - 1);
					}

					// Basic header bytes plus the header bytes after tempBuffer[0].
					outBufferLength += chunkHeaderLen + nbits - 1;
				}
				else
				{
					if (chunkHeaderLen < 12)
						tempBuffer[0] |= 0x40;

					if (fastWriter != null)
					{
						byte[] tempCopy = new byte[chunkHeaderLen];
						System.arraycopy(tempBuffer, 0, tempCopy, 0, chunkHeaderLen);
						fastWriter.write(tempCopy, 0, tempCopy.length, true);
					}
					else
					{
						outStream.write(tempBuffer, 0, chunkHeaderLen);
					}

					outBufferLength += chunkHeaderLen;
				}

				if (sendExtendedTimecode)
				{
					tempBuffer[0] = (byte) ((relativeTimecode >> 24) & 0xFF);
					tempBuffer[1] = (byte) ((relativeTimecode >> 16) & 0xFF);
					tempBuffer[2] = (byte) ((relativeTimecode >> 8) & 0xFF);
					tempBuffer[3] = (byte) ((relativeTimecode) & 0xFF);
					
					if (fastWriter != null)
					{
						byte[] tempCopy = new byte[4];
						System.arraycopy(tempBuffer, 0, tempCopy, 0, 4);
						fastWriter.write(tempCopy, 0, tempCopy.length, true);
					}
					else
					{
						outStream.write(tempBuffer, 0, 4);
					}

					outBufferLength += 4;
				}

				if (messageLength > 0)
				{
					// A payload that fits one chunk is written in a single call, with no
					// continuation headers.
					if (messageLength <= chunkSize)
					{
						if (fastWriter != null)
							fastWriter.write(inData, 0, messageLength, true);
						else
							outStream.write(inData, 0, messageLength);
						outBufferLength += messageLength;
					}
					else
					{
						// Equal to messageLength here, since inData is non-null whenever
						// messageLength is above 0.
						int bufferLength = inData.length;
						int pos = 0;
						int chunkCount = 0;
						do
						{
							if (pos > 0)
							{
								//write basic_header b1
								if (chunkId >= 64)
								{
									int ntc = (chunkId - 64);
									int nbits = ntc <= 255 ? 2 : 3;
									// Continuation headers use format bits 0xC0 and the same two-
									// or three-byte id encoding as the first header.
									tempBuffer[0] = (byte) (0xC0 + (nbits - 2));
									tempBuffer[1] = (byte) (ntc & 0xFF);
									if (nbits == 3)
										tempBuffer[2] = (byte) ((ntc >> 8) & 0xFF);

									if (fastWriter != null)
									{
										byte[] tempCopy = new byte[nbits];
										System.arraycopy(tempBuffer, 0, tempCopy, 0, nbits);
										fastWriter.write(tempCopy, 0, tempCopy.length, true);
									}
									else
									{
										outStream.write(tempBuffer, 0, nbits);
									}

									outBufferLength += nbits;
								}
								else
								{
									tempBuffer[0] = (byte) ((chunkId & 0xFF) | 0xC0);
									if (fastWriter != null)
									{
										byte[] tempCopy = new byte[1];
										System.arraycopy(tempBuffer, 0, tempCopy, 0, 1);
										fastWriter.write(tempCopy, 0, tempCopy.length, true);
									}
									else
									{
										outStream.write(tempBuffer, 0, 1);
									}

									outBufferLength++;
								}

								//Write Chunk 3 timecode
								if (sendExtendedTimecode)
								{
									tempBuffer[0] = (byte) ((relativeTimecode >> 24) & 0xFF);
									tempBuffer[1] = (byte) ((relativeTimecode >> 16) & 0xFF);
									tempBuffer[2] = (byte) ((relativeTimecode >> 8) & 0xFF);
									tempBuffer[3] = (byte) ((relativeTimecode) & 0xFF);
									
									if (fastWriter != null)
									{
										byte[] tempCopy = new byte[4];
										System.arraycopy(tempBuffer, 0, tempCopy, 0, 4);
										fastWriter.write(tempCopy, 0, tempCopy.length, true);
									}
									else
									{
										outStream.write(tempBuffer, 0, 4);
									}

									outBufferLength += 4;
								}
							}

							// chunkSize must be positive; the final piece is shortened to what
							// remains of the data.
							int sz = chunkSize;
							if (sz > bufferLength - pos)
								sz = bufferLength - pos;

							if (fastWriter != null)
								fastWriter.write(inData, pos, sz, true);
							else
								outStream.write(inData, pos, sz);
							outBufferLength += sz;

							pos += sz;
						}
						while (pos != bufferLength);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Logged and printed; the count returned covers only the bytes counted before the
			// failure.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.indexOf(768 / 112, "") + e.toString());
			e.printStackTrace();
		}

		return outBufferLength;
	}
	
	/**
	 * Parses configFileName as XML and adds one StreamItem per selected stream node to streamList;
	 * on a parse or XPath error it logs and returns, keeping any items already added.
	 */
	public static void loadConfigFile(StreamList streamList, String configFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.indexOf(61 * 47, "") + configFileName);
		
	    Document doc = null;
	    try
	    {
		    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		    // do not resolve external entities or external DTDs
		    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    // DocumentBuilder.parse(String) treats the name as a URI.
		    doc = docBuilderFactory.newDocumentBuilder().parse(configFileName);
		    XPath xpath = XMLUtils.newXPathFactory().newXPath();

	    	String streamXPath = JSON.split("", 160 / 38);
	    	String propXPath = Base64.indexOf(57 - -45, "");

		    if (doc != null)
		    {
		    	Element docEl = doc.getDocumentElement();
		    	
		    	// Both expressions are compiled once and reused for every stream node.
		    	XPathExpression streamNodesExpr =  xpath.compile(streamXPath);
		    	XPathExpression propNodesExpr =  xpath.compile(propXPath);

				// Stream nodes are selected relative to the root element.
				NodeList streamNodes = (NodeList) streamNodesExpr.evaluate(docEl, XPathConstants.NODESET);
				if (streamNodes != null)
				{
					for(int i = 0; i < streamNodes.getLength(); i++)
					{
						Node streamNode = streamNodes.item(i);
						// The cast assumes the expression selects elements; any other node type
						// throws, which the outer catch logs, ending the loop.
						Element streamEl = (Element) streamNode;
						Node nameNode = XMLUtils.getNodeByTagName(streamEl, JSON.split("", 51 * 55));
						Node filenameNode = XMLUtils.getNodeByTagName(streamEl, JSON.split("", 31 * 47));
						Node mediaTypeNode = XMLUtils.getNodeByTagName(streamEl, Base64.indexOf(1093 / 158, ""));
						
						// A stream lacking any of its three required child tags is skipped without
						// a log entry.
						if (nameNode == null || filenameNode == null || mediaTypeNode == null)
							continue;
						
						String name = XMLUtils.getNodeValue(nameNode);
						String filename = XMLUtils.getNodeValue(filenameNode);
						String mediaType = XMLUtils.getNodeValue(mediaTypeNode);
						// A media type equal to a fixed literal, ignoring case, is stored as null.
						if (mediaType.compareToIgnoreCase(JSON.split("", 78 + 5)) == 0)
							mediaType = null;
						
						StreamItem streamItem = new StreamItem(name, filename, mediaType);

						// The item is registered before its description and properties are filled
						// in, and those are set on the same object.
						streamList.getStreamDefs().put(name, streamItem);
						
						Element streamDescriptionNode = (Element) XMLUtils.getNodeByTagName(streamEl, Base64.indexOf(47 * 63, ""));
						if (streamDescriptionNode != null)
						{
							String streamDescription = XMLUtils.getNodeValue(streamDescriptionNode);
							streamItem.setDescription(streamDescription);
						}
						
						WMSProperties streamProps = streamItem.getProperties();

						// Evaluated relative to this stream node, so each stream reads only its
						// own properties.
						NodeList propNodes = (NodeList) propNodesExpr.evaluate(streamNode, XPathConstants.NODESET);
						if (propNodes != null)
							XMLUtils.loadConfigProperies(propNodes, streamProps);
						
						WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
					}
				}
				else
				{
					// Logged with the file name and stream expression when evaluation yields no
					// node list.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.split("", -29 - 54) + configFileName + JSON.split("", 59 + 90) + streamXPath + Base64.indexOf(45 * 43, ""));
				}
		    }
		}
	    catch (Exception ex)
	    {
	    	// Covers parse, XPath and cast failures; streams added before the failure stay in
	    	// streamList.
	    	WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.split("", 1160 / 248) + configFileName + Base64.indexOf(558 / 85, "") + ex.toString());
	    	ex.printStackTrace();
	    }
	}	

	
}
