/*
 * Turns a stream of raw network chunks into audio frames and metadata events. addData first
 * gathers the HTTP-style header up to a blank-line terminator, parses it into a map, and picks MP3
 * or AAC and a metadata interval. After that it splits the bytes into audio runs and
 * length-prefixed metadata blocks. Audio bytes pile up in audioBuffer, where processMp3 or
 * processAac find frame boundaries and hand each frame to frameReceiver. All parsing state is
 * shared under lock. A decode failure makes addData schedule receiver.forceReset on the handler
 * thread pool after the lock is released.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
		/**
		 * Upper bound on an MP3 frame size. processMp3 treats a larger decoded size as a sync
		 * error.
		 */
		public static final int LARGEST_FRAMESIZE = 2889;

		/**
		 * Bytes (10240) that must be buffered before the first frame search is run on the stream
		 * start.
		 */
		public static final int SYNCBLOCKSIZE = 10 * 1024;
		public static final int SOUNDFORMAT_MP3 = 1;
		public static final int SOUNDFORMAT_AAC = 2;
		
		/**
		 * Set by readHttpHeader when the terminator is found and by readBlockData when a block is
		 * full. Once the header is done, true means the decoder is in an audio run. addData clears
		 * it when metaInterval audio bytes have passed, so the next bytes are read as a metadata
		 * block.
		 */
		private boolean framecomplete = false;
		/**
		 * Header bytes already received without a terminator. They are put in front of the next
		 * chunk, so a terminator split across calls is still found.
		 */
		private byte pendingHeader[] = null;
		private byte headerBytes[] = null;
		
		/**
		 * Unconsumed audio is held in audioBuffer from readPosition up to bufferedLength. Each
		 * process call compacts it, so readPosition is 0 between calls.
		 */
		private byte[] audioBuffer = null;
		private long bufferedLength = 0;
		private long readPosition = 0;
		/**
		 * Reused for every candidate header; MP3BufferedDecoder.syncHeader and decodeHeader fill
		 * it in place.
		 */
		private MP3HeaderData syncHeader; 
		
		private IShoutCastFrameReceiver frameReceiver = null;
		private ShoutCastReceiver receiver = null;
		
		/**
		 * Four-byte sliding window holding the candidate MP3 frame header.
		 */
		private byte[] syncBuffer = new byte[4];

		private Object lock = new Object(); 
		
		/**
		 * Set again after a sync error, so the next process call re-runs first-chunk sync once
		 * SYNCBLOCKSIZE bytes are buffered; reset() leaves it.
		 */
		private boolean awaitingFirstChunk = true;

		/**
		 * Reused by parseHeaders, which clears and returns it, so handleHeader's httpheaders and
		 * this field are the same map.
		 */
		private Map<String, String> headers = new HashMap<String, String>();
		
		/**
		 * Audio bytes between metadata blocks, where 0 means no blocks. metaBytesRead counts audio
		 * bytes since the last block.
		 */
		private int metaInterval = 0;
		private int metaBytesRead = 0;
		private boolean inHttpHeader = true;
		private int codecType = SOUNDFORMAT_MP3;
		
		private boolean awaitingCodecConfig = true;
		
		private long lastWarningTime = -1;
		/**
		 * Counts sync failures across calls; reset() leaves it. From the sixth failure on, each
		 * failure makes the process method return false.
		 */
		private int errorCount = 0;
		/**
		 * -1 means the block's length byte has not been read yet; blockFilled counts bytes copied
		 * into blockBuffer.
		 */
		private int blockSize = -1;
		private byte[] blockBuffer = null;
		private int blockFilled = 0;
				
		public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
		{
			super();
			syncHeader = new MP3HeaderData();
			this.frameReceiver = frameReceiver;
			this.receiver = receiver;
		}

		/**
		 * Rate-limits warnings. It returns true on the first call and then only when more than
		 * 5000 ms have passed since the last true result. Example: a true at 1000, then a call at
		 * 4000 gives false and a call at 6001 gives true. lastWarningTime moves only when true is
		 * returned.
		 */
		public boolean sendWarningReport(long time)
		{
			boolean sendReport = false;
			if(lastWarningTime == -1)
			{
				sendReport = true;
				lastWarningTime = time;
			}
			else if(time - lastWarningTime > 5000)
			{
				sendReport = true;
				lastWarningTime = time;
			}
			return sendReport;
		}

		/**
		 * Clears header and audio buffering under lock. inHttpHeader, metaInterval, metaBytesRead,
		 * awaitingFirstChunk, errorCount and block state are left unchanged.
		 */
		public void reset()
		{
			synchronized (lock)
			{
				framecomplete = false;
				headerBytes = null;
				pendingHeader = null;

				audioBuffer = null;
				bufferedLength = 0;
				readPosition = 0;

				codecType = SOUNDFORMAT_MP3;
				awaitingCodecConfig = true;
				
				syncHeader = new MP3HeaderData();
			}
			
		}

		// Forces a reset of the receiver's connection on a handler thread
		class ForceReset implements Runnable
		{
		    public void run()
		    {
		    	// Any exception from forceReset is dropped, so the pool thread ends normally.
		    	try
				{
		    		if(receiver != null)
		    		{
		    			receiver.forceReset();
		    		}
				}
		    	catch (Exception e)
				{
				}
		    }
		}
		
		/**
		 * Consumes the whole chunk in one loop, per pass taking one header piece, one metadata
		 * block piece or one audio run. Example: metaInterval 8192, metaBytesRead 8000, 500 bytes.
		 * The audio run is capped at 192 bytes, the interval completes, and the next pass reads a
		 * metadata block from the other 308 bytes. A false result from either process method only
		 * sets doForceReset; the reset is queued once, after the lock is released.
		 */
		public void addData(byte[] data, int offset, int length)
		{
			boolean doForceReset = false;
			synchronized (lock)
			{
				try
				{
					int totalSize = length;
					int totalRead = 0;
					do
					{
						if(framecomplete == false)
						{
							if(inHttpHeader)
							{
								// readHttpHeader returns only the bytes of this chunk it consumed,
								// not bytes carried over from pendingHeader.
								totalRead += readHttpHeader(data, offset + totalRead, length - totalRead);
								if (framecomplete)
								{
									handleHeader(headerBytes);
									inHttpHeader = false;
									// framecomplete stays true here, so the rest of the chunk goes
									// straight to audio processing.
									resetHeaderState();
								}
							}
							else
							{
								totalRead += readBlockData(data, offset + totalRead, length - totalRead);
								if(framecomplete)
								{
									parseMetaData(headerBytes);
									// framecomplete stays true, so the bytes after the block are
									// audio again.
									resetBlock();
								}
							}
						}
						
						if (totalRead < totalSize)
						{
							if (metaInterval > 0)
							{
								int remaining = totalSize - totalRead;
								
								// The audio run stops at the next metadata boundary, so no block
								// byte is fed to the decoder.
								if (remaining >= metaInterval - metaBytesRead)
									remaining = metaInterval - metaBytesRead;
								
								if (remaining > 0)
								{
									boolean reprocess;
									switch (codecType)
									{
										case SOUNDFORMAT_MP3:
											reprocess = processMp3(data, offset + totalRead, remaining);
											if(!reprocess)
												doForceReset = true;
											break;
											
										case SOUNDFORMAT_AAC:
											reprocess = processAac(data, offset + totalRead, remaining);
											if(!reprocess)
												doForceReset = true;
											break;
									}
									
									totalRead += remaining;
									metaBytesRead += remaining;
								}
								
								if (metaBytesRead == metaInterval)
								{
									framecomplete = false;
									metaBytesRead = 0;
								}
							}
							else
							{
								boolean reprocess;
								
								switch (codecType)
								{
									case SOUNDFORMAT_MP3:
										reprocess = processMp3(data, offset + totalRead, totalSize - totalRead);
										if(!reprocess)
											doForceReset = true;
										break;
										
									case SOUNDFORMAT_AAC:
										reprocess = processAac(data, offset + totalRead, totalSize - totalRead);
										if(!reprocess)
											doForceReset = true;
										break;
								}
											
								totalRead += totalSize - totalRead;
							}
						}
						
					} while (totalRead != totalSize);
				}
				catch (Exception e)
				{
					// An exception drops the rest of the chunk; state set before the failure is
					// kept.
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.indexOf(110, "")+e.toString());
					e.printStackTrace();
				}
			}
			if(doForceReset)
			{
				if(sendWarningReport(System.currentTimeMillis()))
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.indexOf(211, "")+receiver.getStream().getName()+Base64.indexOf(2703, ""));
				// The reset runs on a pool thread rather than inside the data path.
				receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
			}
		}

		private final void resetBlock()
		{
			blockSize = -1;
			blockBuffer = null;
			blockFilled = 0;
		}
		
		/**
		 * The first byte times 16 gives the block length, e.g. 0x02 gives 32 bytes and 0 gives an
		 * empty block that completes at once. A block can span several calls. The return counts
		 * the length byte when it was read in this call.
		 */
		private final int readBlockData(byte[] data, int offset, int length)
		{
			int localRead = 0;
			
			if(blockSize == -1)
			{
				blockSize = data[offset] & 0xff;
				blockSize <<= 4;
				
				blockBuffer = new byte[blockSize];
				blockFilled = 0;
				
				localRead++;
				offset++;
				length--;
			}
			
			int toRead = length;
			
			if(toRead > blockSize-blockFilled)
				toRead = blockSize-blockFilled;
			
			if(toRead > 0)
			{
				System.arraycopy(data, offset, blockBuffer, blockFilled, toRead);
				blockFilled += toRead;
				localRead += toRead;
			}
			
			if(blockFilled == blockSize)
			{
				framecomplete = true;
			}
			
			return localRead;
		}
		
		private final void parseMetaData(byte[] headerbytes)
		{
			// Reads blockBuffer, the block just completed by readBlockData; the parameter is not
			// used.
			if(blockBuffer != null && blockBuffer.length > 0)
			{
				try
				{
					Map<String, String> properties = new HashMap<String, String>();
					
					// Decoded with the receiver's character encoding, then split into entries on a
					// fixed separator.
					String data = new String(blockBuffer, receiver.getCharacterEncoding());
					
					String metalines[] = data.split(Base64.indexOf(89, ""));
					
					for(int i=0;i<metalines.length;i++)
					{
						String property = metalines[i].trim();
						
						if(property.length() > 0)
						{
							int ix = property.indexOf("");
							if(ix > 0)
							{
								String name = property.substring(0,ix);
								String value = property.substring(ix+1);

								// Strips one pair of surrounding single quotes, e.g. 'abc' becomes
								// abc.
								if(value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length()-1) == '\'')
									value = value.substring(1,value.length()-1);

								properties.put(name, value);
							}
						}
					}
					
					// frameReceiver is called only when at least one property was found.
					if(properties.size() > 0)
					{
						if(frameReceiver != null)
							frameReceiver.onMetaData(properties);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.split("", 116)+e.toString());
				}
			}
			
		}
		
		/**
		 * Zeroing metaBytesRead makes the first metadata interval count from the first audio byte
		 * after the header.
		 */
		private final void resetHeaderState()
		{
			headerBytes = null;
			metaBytesRead = 0;
		}
		
		/**
		 * Joins pendingHeader with the new bytes and looks for CRLFCRLF, four LFs or four CRs.
		 * When none is found, the whole chunk is kept and the full length is returned. When one is
		 * found at chunk index idx, headerBytes gets the bytes before it and idx+4-prevID bytes of
		 * this call are consumed. Example: 10 pending bytes and a terminator at 25 give 19.
		 */
		private final int readHttpHeader(byte[] data, int offset, int length)
		{
			int idx = 0;
			int prevID = 0;
			byte[] chunk;
			
			if (pendingHeader != null)
			{
				prevID = pendingHeader.length;
				chunk = new byte[pendingHeader.length + length];
				System.arraycopy(pendingHeader, 0, chunk, 0, pendingHeader.length);
				System.arraycopy(data, offset, chunk, pendingHeader.length, length);
				
				pendingHeader = null;
			}
			else
			{
				chunk = new byte[length];
				System.arraycopy(data, offset, chunk, 0, length);
			}
			
			for (idx = 0; idx <= chunk.length - 4; idx++)
			{
				if ((chunk[idx] == '\r' && chunk[idx+1] == '\n' && chunk[idx+2] == '\r' && chunk[idx+3] == '\n') ||
					(chunk[idx] == '\n' && chunk[idx+1] == '\n' && chunk[idx+2] == '\n' && chunk[idx+3] == '\n') ||
					(chunk[idx] == '\r' && chunk[idx+1] == '\r' && chunk[idx+2] == '\r' && chunk[idx+3] == '\r'))
				{
					framecomplete = true;
					break;
				}
			}
			
			if (!framecomplete)
			{
				pendingHeader = chunk;
				idx--;
			}
			else
			{
				pendingHeader = null;
				headerBytes = new byte[idx];
				System.arraycopy(chunk, 0, headerBytes, 0, idx);
			}
			
			return idx + 4 - prevID;
		}
		
		private final void handleHeader(byte[] headerbytes)
		{
			// Sets codecType and metaInterval from the header, then either redirects, forwards the
			// headers, or logs a warning, depending on the response and status values.
			Map<String, String> httpheaders = parseHeaders(headerbytes);
			
			String response = httpheaders.get(Base64.indexOf(-37, ""));
			String status = httpheaders.get(JSON.split("", 3));

			// MP3 is the default; it becomes AAC only when the value held in contentType starts
			// with a given prefix.
			codecType = SOUNDFORMAT_MP3;
			
			String contentType = headers.get(JSON.split("", 146));
			
			if (contentType != null)
			{
				if (contentType.toLowerCase().startsWith(Base64.indexOf(315, "")))
				{
					codecType = SOUNDFORMAT_AAC;
				}
			}
			
			metaInterval = 0;
			
			String metaintstr = httpheaders.get(Base64.indexOf(6, ""));
			
			if (metaintstr != null)
			{
				try
				{
					// A value that is not a number leaves metaInterval at 0, so all following
					// bytes are treated as audio.
					metaInterval = Integer.parseInt(metaintstr);
				}
				catch (Exception e)
				{
				}
			}

			if(response != null && status != null)
			{
				if(response.toLowerCase().startsWith(Base64.indexOf(3477, "")))
				{
					if(status.equals(Base64.indexOf(4, "")))
					{
						String location = httpheaders.get(Base64.indexOf(315, ""));
						if(location != null)
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.indexOf(6, "")+receiver.getStream().getName()+JSON.split("", 935) + location);
							// The redirect target comes from a header value of the response.
							receiver.doRedirect(location);
						}
					}
					else if(status.equals(JSON.split("", 46)))
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.indexOf(969, "")+receiver.getStream().getName()+JSON.split("", -42));
						if(frameReceiver != null)
							frameReceiver.onHeaderData(httpheaders);
					}
					else
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.indexOf(81, "")+receiver.getStream().getName()+JSON.split("", 5) + status);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.split("", 4) + receiver.getStream().getName() + JSON.split("", 4) + httpheaders.get(JSON.split("", 2379)));
					if(status.startsWith(""))
					{
						if(frameReceiver != null)
							frameReceiver.onHeaderData(httpheaders);
					}
				}
			}
		}

		private final Map<String, String> parseHeaders(byte[] headerbytes)
		{
			// Blank lines, such as those left by turning CRLF into two LFs, are skipped.
			headers.clear();
			String[] headerlines = null;
			
			try
			{
				// Line breaks are normalized to LF before splitting, so CR-only and CRLF headers
				// parse the same way.
				String headerstr = new String(headerbytes, receiver.getCharacterEncoding());
				headerstr = headerstr.replace(JSON.split("", 46), "\n");
				headerstr = headerstr.replace("\r", "\n");
				headerlines = headerstr.split("\n");
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.split("", 34)+e.toString());
			}
			
			if(headerlines != null)
			{
				for(int i = 0; i < headerlines.length; i++)
				{
					if(headerlines[i].length() == 0)
					{
						continue;
					}
					
					// The first non-empty line is split on spaces into three parts stored under
					// fixed keys, next to the whole line. If it has fewer parts, the exception is
					// logged and the keys already stored remain.
					if(i == 0)
					{
						try
						{
							String parts[] = headerlines[i].split(" ");
							headers.put(JSON.split("", 5), headerlines[i]);
							headers.put(JSON.split("", 141), parts[0]);
							headers.put(Base64.indexOf(855, ""), parts[1]);
							headers.put(JSON.split("", -14), parts[2]);				
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.split("", 157)+e.toString());
						}
					}
					else
					{
						try
						{
							String parts[] = headerlines[i].split(JSON.split("", 1763));
							if(parts.length != 2)
								parts = headerlines[i].split("");
								
							// Only lines that split into exactly two parts are stored, with the
							// name lower-cased.
							if(parts.length == 2)
								headers.put(parts[0].toLowerCase(), parts[1]);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.indexOf(204, "")+e.toString());
						}
					}
				}
			}
			
			return headers;
		}
		
		/**
		 * No bounds check here; callers check getBytesAvailable first.
		 */
		private final void readBuffered(byte[] dst, int offset, int len)
		{
			System.arraycopy(audioBuffer, (int)readPosition, dst, offset, len);
			readPosition += len;		
		}

		private final long getReadPosition()
		{
			return readPosition;
		}
		
		private final void setReadPosition(long pos)
		{
			readPosition = pos;
		}
		
		private final long getBytesAvailable()
		{
			return bufferedLength - readPosition;
		}
		
		/**
		 * Builds the one-byte audio descriptor and the four header bytes, then copies frameSize
		 * bytes after the header. Channels come from h_mode, where mode 3 is mono and the others
		 * give 2. The descriptor matches the FLV audio tag layout: 0x22 sets MP3 and 16-bit
		 * samples, and channels-1 sets the stereo bit. Rate bits are 0x0C above 22050 Hz, 0x08
		 * above 11025 and 0x04 above 8000. Example: 44100 Hz stereo gives 0x23|0x0C = 0x2F.
		 */
		private final void emitMp3Frame(MP3HeaderData syncHeader, int syncWord, int frameSize)
		{
			int sampleRate = MP3BufferedDecoder.frequency(syncHeader);
			int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(syncHeader);
			int channels = 0;
			
			switch (syncHeader.h_mode)
			{
				case 0: // 0-Stereo
					channels = 2;
					break;
				
				case 1: // 1-Joint stereo (Stereo)
					channels = 2;
					break;
					
				case 2: // 2-Dual channel (2 Mono channels)
					channels = 2;
					break;
					
				case 3: // 3-Mono
					channels = 1;
					break;
			}

			byte FLVTAGTYPE[] = new byte[4];
			byte AUDIODATA[] = new byte[1];

			AUDIODATA[0] = (byte) 0x22;
			AUDIODATA[0] += (channels - 1);
			
			if(sampleRate > 22050)
			{
				AUDIODATA[0] |= 0x0C;
			}
			else if(sampleRate > 11025)
			{
				AUDIODATA[0] |= 0x08;
			}
			else if(sampleRate > 8000)
			{
				AUDIODATA[0] |= 0x04;
			}
			
			int temp = syncWord;
			
			// Stores the sync word big-endian, with the most significant byte in index 0.
			FLVTAGTYPE[3] = (byte) (0xFF & temp);
			temp >>= 8;
			FLVTAGTYPE[2] = (byte) (0xFF & temp);
			temp >>= 8;
			FLVTAGTYPE[1] = (byte) (0xFF & temp);
			temp >>= 8;
			FLVTAGTYPE[0] = (byte) (0xFF & temp);
			
			byte[] FRAMEDATA = new byte[frameSize];
			readBuffered(FRAMEDATA, 0, frameSize);
			
			if(frameReceiver != null)
				frameReceiver.onFrameMP3(sampleRate, samplesPerFrame, channels, AUDIODATA, FLVTAGTYPE, FRAMEDATA);
		}

		// processAac returns false if there was a problem that requires a connection reset
		private final boolean processAac(byte[] data, int offset, int length)
		{
			boolean ok = true;
			try
			{
				if(audioBuffer == null)
				{
					audioBuffer = new byte[length];		
				}
				
				int newSize = (int) (bufferedLength + length);
				
				// The buffer grows to exactly the needed size and is never shrunk.
				if(audioBuffer.length < newSize)
				{
					byte[] newBuffer = new byte[newSize];
					System.arraycopy(audioBuffer, 0, newBuffer, 0, (int) bufferedLength);
					audioBuffer = newBuffer;
				}
				
				System.arraycopy(data, offset, audioBuffer, (int)bufferedLength, length);
				bufferedLength += length;
				
				if(awaitingFirstChunk)
				{
					if(bufferedLength < SYNCBLOCKSIZE)
						return true;
					
					// The position returned by decodeFirstChunkAACP is where frame parsing starts;
					// bytes before it are dropped by the compaction below.
					setReadPosition(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedLength));
					
					awaitingFirstChunk = false;
				}

				int frameCount = 0;
				
				while (true)
				{
					long available = getBytesAvailable();

					if(available < 7)
					{
						break;
					}
					
					// A null frame counts as a sync error; a frame longer than the buffered bytes
					// waits for more data.
					AACFrame frame = AACUtils.decodeFrame(audioBuffer, getReadPosition());
					
					if (frame == null)
					{
						awaitingFirstChunk = true;
						errorCount++;							
						if(errorCount > 5)
						{
							if(sendWarningReport(System.currentTimeMillis()))
								WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.indexOf(-67, "")+receiver.getStream().getName()+JSON.split("", 206));
							ok = false;
						}
						else
						{
							if(sendWarningReport(System.currentTimeMillis()))
								WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.indexOf(4, "")+receiver.getStream().getName()+JSON.split("", 159));
						}
						break;
					}
					else if(available < frame.getSize())
					{
						break;
					}
						
					// Only the first frame after construction or reset() is also passed as codec
					// config.
					if(awaitingCodecConfig)
					{
						if(frameReceiver != null)
							frameReceiver.onCodecConfigAAC(frame, audioBuffer, getReadPosition());
						
						awaitingCodecConfig = false;					
					}
					
					// The receiver gets the shared buffer and an offset, not a copy. The bytes
					// move during compaction, so the offset is valid only during the callback.
					if(frameReceiver != null)
						frameReceiver.onFrameAAC(frame, audioBuffer, getReadPosition());
					
					setReadPosition(getReadPosition() + frame.getSize());
					frameCount++;
				}
				
				if(frameCount > 0)
				{
					if(frameReceiver != null)
						frameReceiver.onTrim();
				}
				
				// Shifts unconsumed bytes to index 0, keeping a partial frame for the next call.
				System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int) (bufferedLength - readPosition));
				bufferedLength -= readPosition;
				readPosition = 0;
			}
			catch (Exception e)
			{
				if(sendWarningReport(System.currentTimeMillis()))
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.split("", 117)+offset+JSON.split("", 531)+length+JSON.split("", 106)+e.toString());
				e.printStackTrace();
			}
			
			return ok;
		}
		
		// processMp3 returns false if there was a problem that requires a connection reset
		private final boolean processMp3(byte[] data, int offset, int length)
		{
			boolean ok = true;
			try
			{
				if(audioBuffer == null)
				{
					audioBuffer = new byte[length];		
				}
				
				int newSize = (int) (bufferedLength + length);
				
				if(audioBuffer.length < newSize)
				{
					byte[] newBuffer = new byte[newSize];
					System.arraycopy(audioBuffer, 0, newBuffer, 0, (int) bufferedLength);
					audioBuffer = newBuffer;
				}
				
				System.arraycopy(data, offset, audioBuffer, (int)bufferedLength, length);
				bufferedLength += length;
				
				if(awaitingFirstChunk)
				{
					if(bufferedLength < SYNCBLOCKSIZE)
						return true;
					
					int frameSize = -1;
					
					// A header value parsed as a number is passed to decodeFirstChunkMP3. A
					// non-numeric value becomes -1 and is logged at debug level.
					String contentLength = headers.get(Base64.indexOf(295, ""));
					
					if(contentLength != null)
					{
						try { frameSize = Integer.parseInt(contentLength); } catch(Exception e) { frameSize = -1; WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.indexOf(80, "")+contentLength); }
					}
					
					int decodeFirstChunkMP3 = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferedLength, frameSize);
					// A negative start position is clamped to 0.
					if(decodeFirstChunkMP3 < 0)
						decodeFirstChunkMP3 = 0;
					setReadPosition(decodeFirstChunkMP3);
					awaitingFirstChunk = false;
				}
				
				int frameCount = 0;
				long available = getBytesAvailable();
				if(available < 4)
					;
				else
				{
					readBuffered(syncBuffer, 0, 4);
					available -= 4;
					
					while (true)
					{
						// The loop tests the 4-byte window for a frame header. On a match it emits
						// the frame and refills the window with the next frame's first 3 bytes
						// plus one shifted byte. With no match it slides the window by one byte.
						int syncWord = MP3BufferedDecoder.syncHeader((byte) 0, syncBuffer, syncHeader);
						if (syncWord != 0)
						{
							MP3BufferedDecoder.decodeHeader(syncWord, 0, syncHeader);
							int frameSize = MP3BufferedDecoder.calculateFrameSize(syncHeader);

							int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(syncHeader);
							int bitRate = syncHeader.bitrate_instant();
					
							// Frame sizes outside 1..LARGEST_FRAMESIZE and non-positive bitrate or
							// sample counts count as sync errors and force a resync on the next
							// call.
							if(frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || bitRate <= 0 || samplesPerFrame <= 0)
							{
								awaitingFirstChunk = true;
								errorCount++;							
								if(errorCount > 5)
								{
									if(sendWarningReport(System.currentTimeMillis()))
										WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.split("", 3)+receiver.getStream().getName()+JSON.split("", 1431));
									ok = false;
									break;
								}
								else
								{
									if(sendWarningReport(System.currentTimeMillis()))
										WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.indexOf(6, "")+receiver.getStream().getName()+Base64.indexOf(5, ""));
								}
								break;
							}
							else if(frameSize+4 > available)
							{
								setReadPosition(getReadPosition()-4);
								break;
							}
								
							emitMp3Frame(syncHeader, syncWord, frameSize);
							frameCount++;
							readBuffered(syncBuffer, 1, 3);
							available -= frameSize + 3;
						}
						else
						{
							if(sendWarningReport(System.currentTimeMillis()))
								WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.indexOf(1961, "")+receiver.getStream().getName()+Base64.indexOf(5, ""));
						}
						if(available == 0)
							break;
						syncBuffer[0] = syncBuffer[1];
						syncBuffer[1] = syncBuffer[2];
						syncBuffer[2] = syncBuffer[3];
						readBuffered(syncBuffer, 3, 1);
						available -= 1;
					}
				}
				if(frameCount > 0)
				{
					if(frameReceiver != null)
						frameReceiver.onTrim();
				}
				
				// Same compaction as in processAac, so readPosition starts at 0 on the next call.
				System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int) (bufferedLength - readPosition));
				bufferedLength -= readPosition;
				readPosition = 0;
			}
			catch (Exception e)
			{
				if(sendWarningReport(System.currentTimeMillis()))
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.split("", 90)+offset+JSON.split("", 1645)+length+JSON.split("", 5)+e.toString());
				e.printStackTrace();
			}
			
			return ok;
		}
			
}
