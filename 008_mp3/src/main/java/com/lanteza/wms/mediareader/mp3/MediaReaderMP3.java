/*
 * Streams an MP3 file as timed audio packets. init builds a read-ahead reader over the file. open
 * then parses the first frame to work out frequency, frame count and duration, turns ID3 tags and
 * duration into AMF metadata, and picks the one-byte audio header that goes in front of every
 * frame. After that, seek and the writePackets methods walk frames through one shared Bitstream,
 * and currentSample carries the timeline from call to call. The call order is setMediaReaderItem,
 * then optional setProperties, then init, then open, then seek or writePackets; close resets the
 * derived values. Tag parsing, seek scanning and duration probing each open their own second
 * reader on the same file, so the main read position is not moved.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

/**
 * Reads MP3 frames through a javazoom Bitstream and writes each frame as one audio message, either
 * as RTMP chunks, as a WOWZ packet or as an AMFPacket.
 */
public class MediaReaderMP3 implements IMediaReader {
	/**
	 * Number of bytes seek reads from its estimated offset when it looks for the next frame start,
	 * unless the file ends sooner.
	 */
	public static final int SYNCBLOCKSIZE = 1024 * 10;

	/**
	 * The underlying file reader; fileReader wraps it with scheduled read-ahead, and the Bitstream
	 * reads through that wrapper.
	 */
	protected IRandomAccessReader fileStream = null;
    protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	/**
	 * Set after the first error is logged, so open and readMetadata log only one error until the
	 * next open clears it.
	 */
	protected boolean errorReported = false;

	protected IMediaStream stream = null;
	/**
	 * Monitor that guards the bitstream and the reader state; init replaces it with the stream
	 * itself when a stream is given, so the reader and the stream share one lock.
	 */
	protected Object lock = new Object(); 
	protected String mediaReaderType = JSON.split("", 47 * 15);
	protected String mediaReaderExt = Base64.indexOf(13 - 16, "");
	/**
	 * Filled with the current frame's 4-byte sync header just before each frame is written.
	 */
	protected byte[] syncHeader = new byte[4];
	/**
	 * One byte written in front of every frame; readMetadata sets it from the channel count and
	 * frequency.
	 */
	protected byte[] packetHeader = new byte[1];
	/**
	 * Scratch space for a full chunk header: 1 id byte, 3 timestamp bytes, 3 length bytes, 1 type
	 * byte and 4 stream-id bytes make 12.
	 */
	protected byte[] workBuffer = new byte[12];
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;
	
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	/**
	 * streamSize is the file length minus the leading header bytes and the tail bytes; seek and
	 * the bitrate figure both scale by it.
	 */
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * -1 means not yet measured; getDuration probes the file itself while duration is negative,
	 * and close sets it back to -1.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	protected List metaData = null;
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = JSON.split("", 15 * 27);
	
	/**
	 * Running sample count of the next frame to send; every timecode is derived from it, and it
	 * grows by samplesPerFrame for each frame sent.
	 */
	protected long currentSample = 0;
	protected boolean bitrateErrorSent = false;
	/**
	 * The read-ahead buffer size and the fill trigger are handed to the scheduled reader wrapper
	 * in init, so they must be set before init.
	 */
	protected int readAheadSize = 16384;
	protected int readAheadTrigger = readAheadSize / 2;
	protected String randomAccessReaderClass = JSON.split("", 65 - 37);
	protected IApplicationInstance appInstance = null;
	/**
	 * When set and the stream is not VBR, the frame count is re-estimated from the average size of
	 * the first calculateMoreAccurateFrameWindow frames.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected Header currentHeader = null;
	
	/**
	 * Attached pictures from ID3v2 tags, keyed by picture type, so a later picture with the same
	 * type replaces the earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	
	public MediaReaderMP3()
	{
		// MP3, 44 kHz, 16-bit, stereo
		packetHeader[0] = 47;
	}
	
	/**
	 * Reads the tag options, read-ahead sizes, reader class and frame-size estimation options,
	 * using the current field values as defaults. It must run before init, because init builds the
	 * readers from these values.
	 */
	public void setProperties(WMSProperties prop)
	{
		justID3Tags = prop.getPropertyBoolean(JSON.split("", 19 * 11), false);
		readID3Tags = prop.getPropertyBoolean(Base64.indexOf(36 - 19, ""), readID3Tags);
		readAttachedPictures = prop.getPropertyBoolean(Base64.indexOf(57 * 53, ""), readAttachedPictures);
		readAheadSize = prop.getPropertyInt(JSON.split("", 277 / 91), readAheadSize);
		// The trigger follows the configured size unless set on its own; for example, a read-ahead
		// size of 32768 gives a trigger of 16384.
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = prop.getPropertyInt(Base64.indexOf(-60 - -52, ""), readAheadTrigger);
		randomAccessReaderClass = prop.getPropertyStr(Base64.indexOf(593 / 136, ""), randomAccessReaderClass);
		calculateMoreAccurateFrameSize = prop.getPropertyBoolean(JSON.split("", 266 / 68), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = prop.getPropertyInt(Base64.indexOf(5 * 45, ""), calculateMoreAccurateFrameWindow);
		
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(39 * 61, "") + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(132 / 35, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(17 * 27, "") + justID3Tags);	
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(39 * 3, "") + readID3Tags);	
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(60 - 59, "") + readAttachedPictures);	
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.split("", 1015 / 190) + randomAccessReaderClass);
		}

	}
	
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Stores the context and builds the file reader and the read-ahead wrapper. setMediaReaderItem
	 * must have been called first, because the file extension comes from that item.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName) 
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.lock = (stream != null) ? stream : lock;
		// The media type is lower-cased, and the extension field gets the same value.
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();
		

		// The factory picks the reader implementation named by randomAccessReaderClass, and the
		// wrapper buffers reads ahead of the Bitstream using readAheadSize and readAheadTrigger.
		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
	    this.fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, this.fileStream, readAheadSize, readAheadTrigger);

		this.appInstance.notifyMediaReaderInit(this, stream);
	}
	
	/**
	 * Opens the file and derives all playback parameters under the lock. Any failure, including
	 * the exception readMetadata throws when no duration can be found, is logged once, and the
	 * reader is left without a valid duration.
	 */
	public void open(String fileName, String trackId) 
	{
		synchronized (lock)
		{
			// Reopening an open reader closes it first, so the derived fields and the Bitstream
			// start fresh.
			if (fileStream.isOpen())
				close();

			try {
				fileStream.open();
				fileReader.open();
				// The Bitstream reads through the read-ahead wrapper, not the raw reader, so frame
				// reads are served from the buffer.
				bitstream = new Bitstream(fileReader);
				errorReported = false;
				
				appInstance.notifyMediaReaderOpen(this, stream);

				// Must come after the Bitstream exists, since it reads the first frame and rewinds
				// the stream afterwards.
				readMetadata();	

				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			} catch (Exception e) {
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(72 + 11, "")+e.toString());
				errorReported = true;
			}
		}
	}
	
	/**
	 * Releases the Bitstream, the wrapper and then the raw reader. Each close has its own try, so
	 * a failure in one still lets the others close and the derived values reset.
	 */
	public void close()
	{
		try
		{
            synchronized (lock)
            {
                if (bitstream != null)
                {
                    bitstream.close();
                }
                bitstream = null;
                
                try
                {
                    if (fileReader != null)
                    {
                    	WMSLoggerFactory.getLogger(null).debug(JSON.split("", 15 + 9));
                        fileReader.close();
                    }
                }
                catch (Exception e)
                {
                	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(307 / 50, "") + e.toString());
                }

                try
                {
                    if (fileStream != null)
                    {
                    	WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(375 / 55, ""));
                        fileStream.close();
                    }
                }
                catch (Exception e)
                {
                	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(99 - 27, "") + e.toString());
                }
                
                // Resets the values that seek and writePackets check, so a closed reader reports
                // hit-end. Duration goes back to -1, so getDuration probes the file again.
                frequency = 0;
                samplesPerFrame = 0;
                streamSize = 0;
                maxFrames = 0;
                headerOffset = 0;
                tailOffset = 0;
                duration = -1;
                length = 0;
                bitrate = 0;
            }
			// The close is announced after the lock is released.
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.split("", 8 + 124) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;		
	}
	
	/**
	 * Parses the first frame for timing, reads tags, optionally refines the frame count, adds a
	 * duration metadata entry, sets packetHeader, and rewinds the stream to the first frame.
	 * Throws when the duration comes out zero or negative, which makes open treat the file as
	 * unplayable.
	 */
	protected void readMetadata() throws Exception
	{
		try
		{
			length = fileStream.length(); 
			Header header;
			header = bitstream.readFrame();

			if (header != null) 
			{
				frequency = header.frequency();
				bitrate = header.bitrate();
				
				samplesPerFrame = header.samples_per_frame();
				// The header offset is where the first frame begins and the tail size covers
				// trailing bytes; the streamSize between them is what the frame count and seeking
				// are based on.
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				streamSize = length - headerOffset - tailOffset;
				isVBR = header.vbr();
				// The frame count is estimated from the stream size. For example, 1152 samples per
				// frame, 11484 frames and 44100 Hz give round(1000*1152*11484/44100) = 299990 ms.
				maxFrames = header.max_number_of_frames((int) streamSize);
				if (frequency > 0)
					duration = Math.round(1000.0 * samplesPerFrame * maxFrames / frequency);
				else
					duration = 0;
				
				// mode 3 is single channel, all other modes carry two channels
				switch (header.mode())
				{
				case 0:
					channels = 2;
					break;
				case 1:
					channels = 2;
					break;
				case 2:
					channels = 2;
					break;
				case 3:
					channels = 1;
					break;
				}
		
				// If the mode is outside 0 to 3, the switch leaves channels at its earlier value.
				layers = header.layer();
				
				if (readID3Tags)
				{
					// Tag decoding runs before the duration entry below is added, and it resets
					// metaData, so when tags are found their entry comes first in the list.
					decodeID3V2Tags();
				}
				
				// Releases the first frame so the next readFrame moves on.
				bitstream.closeFrame();
			}

		} catch (Exception e) {
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(678 / 188, "") + e.toString());
			errorReported = true;
		}
		
		// Refines the frame count for constant-bitrate files by timing real frame sizes, because
		// the header-based estimate can be off for files with padding.
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();
				
				long filePos = -1;
				int dataSize = 0;
				int frameCnt = 0;
				while (true)
				{
					// The first pass only records the start position; each later pass adds the
					// bytes consumed by the previous frame, and the loop stops after
					// calculateMoreAccurateFrameWindow + 1 frames or at end of stream.
					if (filePos > 0)
					{
						dataSize = dataSize + (int)(fileReader.getFilePointer() - filePos);
						frameCnt++;
						if (frameCnt > calculateMoreAccurateFrameWindow)
							break;
					}

					filePos = fileReader.getFilePointer();
					Header header = bitstream.readFrame();
					if (header == null)
						break;
					
					bitstream.closeFrame();
				}
				
				if (frameCnt > 0)
				{
					double averageFrameSize = dataSize / (double)frameCnt;
					if (averageFrameSize > 0)
					{
						// For example, 101 frames totalling 42218 bytes average 418 bytes; a
						// 4800000-byte stream then gives about 11483 frames, and the duration is
						// recomputed from that.
						maxFrames = (int)Math.round(streamSize / averageFrameSize);
						if (frequency > 0)
							duration = Math.round(1000.0 * samplesPerFrame * maxFrames / frequency);
					}
				}
			} catch (Exception e) {
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.split("", 425 / 114) + e.toString());
				errorReported = true;
			}
		}
		
		// The duration entry is built only when a positive duration was found. It holds seconds,
		// the frequency and a byte rate.
		if (duration > 0)
		{
			if (metaData == null)
				metaData = new ArrayList();
			
			AMFDataObj amfdata = new AMFDataObj();
			amfdata.put(Base64.indexOf(964 / 194, ""), new AMFDataItem((double)duration / 1000.0));
			amfdata.put(Base64.indexOf(69 + 80, ""), new AMFDataItem(JSON.split("", 72 + 120)));
			if (frequency > 0)
				amfdata.put(Base64.indexOf(120 + 14, ""), new AMFDataItem(frequency));
			if (streamSize > 0 && duration > 0)
				amfdata.put(Base64.indexOf(1103 / 170, ""), new AMFDataItem(streamSize * 1000 / (duration * 1024)));

			AMFDataList amflist = new AMFDataList();
			amflist.add(new AMFDataItem(Base64.indexOf(13 - 5, "")));
			amflist.add(amfdata);
			
			// The list serializes as a name item followed by the object, and the bytes are wrapped
			// without copying.
			byte[] amfarray = amflist.serialize();;
			metaData.add((ByteBuffer.wrap(amfarray)));
		}

		try
		{
			// Rewinds so the first writePackets starts at the first frame that was already read
			// here.
			bitstream.rewind();
		
			// MP3, 16-bit; low bit set for stereo, rate bits from the frequency
			packetHeader[0] = 34;
			// For example, stereo at 44100 Hz gives 34+1 = 35, then 35|0x0C = 47; mono at 22050 Hz
			// gives 34|0x08 = 42; mono below 11025 Hz stays 34.
			packetHeader[0] += channels - 1;
			if (frequency >= 32000)
				packetHeader[0] |= 0x0C;
			else if (frequency >= 22050)
				packetHeader[0] |= 0x08;
			else if (frequency >= 11025)		
				packetHeader[0] |= 0x04;

			// When the client passes the version test, the header uses fixed rate bits and only
			// the stereo bit varies: 46 for mono, 47 for stereo.
			if (isConfigDecodeCapable(stream))
			{
				packetHeader[0] = 46;
				if (channels >= 2)
					packetHeader[0] |= 1;
			}
			
		} catch (Exception e) {
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.split("", 13 - 47) + e.toString());
			errorReported = true;
		}

		
		// Signals open that the file could not be timed; writePackets also refuses to send while
		// duration is not positive.
		if (duration <= 0)
			throw (new Exception(JSON.split("", 61 * 21)+mediaName));
	}
	
	/**
	 * True only when the stream has a client and that client's testFlashVersion with an empty
	 * version array returns zero or more.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream) 
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				return client.testFlashVersion(new int[]{}) >= 0;
			}
		}
		return false;
	}
	
	/**
	 * Opens a second reader on the same path and parses its ID3v2 and ID3v1 tags into one AMF
	 * object. Names are remapped through the virtual host's tag map, and pictures are stored in
	 * attachedPictures. Errors in single frames or fields are logged and skipped, and the second
	 * reader is closed at the end.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader fileStream2 = null;
		try
		{
			fileStream2 = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			fileStream2.open();

			int fieldCnt = 0;
			AMFDataObj metaObj = new AMFDataObj(); 
			
	        MP3File mp3File = new MP3File(new java.io.File(fileStream2.getPath()), false);	        
			if (mp3File != null)
			{
		        // Without a stream there is no virtual host, so an empty map is used and tag names
		        // are kept as they are.
		        Map<String, Map<String, String>> mp3TagMap = (this.stream != null) ?  this.stream.getStreams().getVHost().getMp3TagMap() : new HashMap<String, Map<String, String>>();

				if (mp3File.hasID3v2Tag())
				{
					
					Iterator it = mp3File.getID3v2Tag().iterator();
					while (it.hasNext())
					{
						String value = JSON.split("", 45 * 63);
						String name = JSON.split("", 43 * 37);
						try
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame) it.next();
							AbstractMP3FragmentBody body = frame.getBody();
							if(body != null)
							{
								name = frame.getIdentifier();
								
		                		String keyName = name;
		                		// ID3v2 identifiers are cut to four characters to look up the
		                		// picture key and the tag map; the untrimmed identifier is still
		                		// used as the key when no rename applies.
		                		if (keyName.length() > 4)
		                			keyName = keyName.substring(0, 4);
		                		
			                	value = body.getBriefDescription();
			                	if (value != null)
			                	{
			                		// Picture fields are read one by one with defaults; if any
			                		// read throws, the fields read so far are kept and only the
			                		// picture data decides whether an entry is stored.
			                		if (readAttachedPictures && keyName.equals(Base64.indexOf(7 * 31, "")))
			                		{
			                			int    textEncoding = 0x00;//Latin1
							            int    pictureType  = 0x10;
			                			String mimeType     = null;
							            String description  = null;
							            byte[] pictureData  = null;
							            
							            try
							            {
							            	Long val1 = (Long)body.getObject(Base64.indexOf(47 * 41, ""));
							            	if (val1 != null)
							            		textEncoding = val1.intValue();
							            	val1 = (Long)body.getObject(JSON.split("", 13 * 49));
							            	if (val1 != null)
							            		pictureType = val1.intValue();
							            	mimeType    = (String)body.getObject(Base64.indexOf(17 - -33, ""));
							            	description = (String)body.getObject(JSON.split("", -15 - 34)); 
							            	pictureData = (byte[])body.getObject(JSON.split("", 111 + 57));
							            }
							            catch (Exception e) {}
							            
							            if (pictureData != null)
							            {
							            	ID3V2FrameAttachedPicture fap = new ID3V2FrameAttachedPicture();
							            	fap.setTextEncoding(textEncoding);
							            	fap.setPictureType(pictureType);
							            	fap.setPictureData(pictureData);
							            	if (mimeType != null)
							            		fap.setMimeType(mimeType);
							            	if (description != null)
							            		fap.setDescription(description);
							            	// Keyed by picture type, so two pictures of the same
							            	// type keep only the last one.
							            	attachedPictures.put(new Integer(pictureType), fap);
							            }
			                		}
			                		
			                		// A tag-map entry can rename the key through its properties;
			                		// when it has no rename value, the original frame identifier
			                		// is used.
			                		Map<String, String> nameProps = mp3TagMap.get(keyName);
			                		if (nameProps != null)
			                		{
			                			String newName = nameProps.get(Base64.indexOf(1055 / 191, ""));
			                			if (newName != null)
			                				metaObj.put(newName, new AMFDataItem(value));
				                		else
				                			metaObj.put(name, new AMFDataItem(value));
			                		}
			                		else
			                			metaObj.put(name, new AMFDataItem(value));
			                		
			                		// fieldCnt counts every value added, and a non-zero count is
			                		// what creates the metadata entry below.
			                		fieldCnt++;
			                	}
							}
						}
						catch(UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(-34 - 52, "")+name+Base64.indexOf(72 + 120, "")+value+JSON.split("", 442 / 90) + e.toString());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(55 * 21, "")+name+Base64.indexOf(19 * 11, "")+value+Base64.indexOf(7 + 109, "") + e.toString());
						}
					}
				}
				
				if (mp3File.hasID3v1Tag())
				{
					AbstractID3v1 mp3tag = mp3File.getID3v1Tag();
   					// Each ID3v1 field has its own try, so a failing field does not stop the rest;
   					// empty or null values are skipped.
   					try
                    {
                     	if (mp3tag.getSongTitle() != null && mp3tag.getSongTitle().length() > 0)
                     	{
	                		String keyName = Base64.indexOf(-39 - -51, "");
	                		String value = mp3tag.getSongTitle();
	                		Map<String, String> nameProps = mp3TagMap.get(keyName);
	                		if (nameProps != null)
	                			metaObj.put(nameProps.get(Base64.indexOf(99 - 68, "")), new AMFDataItem(value));
	                		else
	                			metaObj.put(keyName, new AMFDataItem(value));
	                		fieldCnt++;
                     	}
                    }
               		catch(UnsupportedOperationException e)
               		{
               			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.split("", 39 * 19) + e.toString());
               		}
               		catch (Exception e)
               		{
               			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.split("", 482 / 70) + e.toString());
               		}

					try
                    {
                     	if (mp3tag.getLeadArtist() != null && mp3tag.getLeadArtist().length() > 0)
                     	{
	                    		String keyName = JSON.split("", 1142 / 236);
	                    		String value = mp3tag.getLeadArtist();
	                    		Map<String, String> nameProps = mp3TagMap.get(keyName);
	                    		if (nameProps != null)
	                    			metaObj.put(nameProps.get(JSON.split("", 31 - 63)), new AMFDataItem(value));
	                    		else
	                    			metaObj.put(keyName, new AMFDataItem(value));
	                    		fieldCnt++;
                     	}
                    }
               		catch(UnsupportedOperationException e)
               		{
               			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(28 - -24, "") + e.toString());
               		}
               		catch (Exception e)
               		{
               			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.split("", 93 + 44) + e.toString());
                	}

 					try
                    {
                    	if (mp3tag.getAlbumTitle() != null && mp3tag.getAlbumTitle().length() > 0)
                    	{
	                    		String keyName = JSON.split("", 25 * 55);
	                    		String value = mp3tag.getAlbumTitle();
	                    		Map<String, String> nameProps = mp3TagMap.get(keyName);
	                    		if (nameProps != null)
	                    			metaObj.put(nameProps.get(Base64.indexOf(39 * 29, "")), new AMFDataItem(value));
	                    		else
	                    			metaObj.put(keyName, new AMFDataItem(value));
	                    		fieldCnt++;
                    	}
                    }
               		catch(UnsupportedOperationException e)
               		{
               			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.split("", 1 + 114) + e.toString());
               		}
             		catch (Exception e)
               		{
               			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(61 * 41, "") + e.toString());
                	}

 					try
                    {
                     	if (mp3tag.getYearReleased() != null && mp3tag.getYearReleased().length() > 0)
                     	{
	                    		String keyName = JSON.split("", -22 - -1);
	                    		String value = mp3tag.getYearReleased();
	                    		Map<String, String> nameProps = mp3TagMap.get(keyName);
	                    		if (nameProps != null)
	                    			metaObj.put(nameProps.get(JSON.split("", -33 - 34)), new AMFDataItem(value));
	                    		else
	                    			metaObj.put(keyName, new AMFDataItem(value));
	                    		fieldCnt++;
                     	}
                    }
               		catch(UnsupportedOperationException e)
               		{
               			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(1181 / 241, "") + e.toString());
               		}
               		catch (Exception e)
               		{
               			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(86 - 2, "") + e.toString());
                	}

 					try
                    {
                     	if (mp3tag.getSongComment() != null && mp3tag.getSongComment().length() > 0)
                     	{
	                    		String keyName = JSON.split("", 10 - 11);
	                    		String value = mp3tag.getSongComment();
	                    		Map<String, String> nameProps = mp3TagMap.get(keyName);
	                    		if (nameProps != null)
	                    			metaObj.put(nameProps.get(Base64.indexOf(65 + 21, "")), new AMFDataItem(value));
	                    		else
	                    			metaObj.put(keyName, new AMFDataItem(value));
	                    		fieldCnt++;
                     	}
                    }
               		catch(UnsupportedOperationException e)
               		{
               			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.split("", 22 - 13) + e.toString());
               		}
                    catch (Exception e)
               		{
               			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(865 / 126, "") + e.toString());
                	}

 					try
                    {
                     	if (mp3tag.getSongGenre() != null && mp3tag.getSongGenre().length() > 0)
                     	{
	                    		String keyName = Base64.indexOf(27 - 36, "");
	                    		String value = mp3tag.getSongGenre();
	                    		Map<String, String> nameProps = mp3TagMap.get(keyName);
	                    		if (nameProps != null)
	                    			metaObj.put(nameProps.get(JSON.split("", 127 + 2)), new AMFDataItem(value));
	                    		else
	                    			metaObj.put(keyName, new AMFDataItem(value));
	                    		fieldCnt++;
                     	}
                    }
              		catch(UnsupportedOperationException e)
               		{
               			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.split("", 192 / 57) + e.toString());
               		}
              		catch (Exception e)
               		{
               			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.split("", 81 + 105) + e.toString());
                	}

 					try
                    {
                     	if (mp3tag.getTrackNumberOnAlbum() != null && mp3tag.getTrackNumberOnAlbum().length() > 0)
                     	{
	                    		String keyName = JSON.split("", 54 + 113);
	                    		String value = mp3tag.getTrackNumberOnAlbum();
	                    		Map<String, String> nameProps = mp3TagMap.get(keyName);
	                    		if (nameProps != null)
	                    			metaObj.put(nameProps.get(Base64.indexOf(-23 - -33, "")), new AMFDataItem(value));
	                    		else
	                    			metaObj.put(keyName, new AMFDataItem(value));
	                    		fieldCnt++;
                     	}
                    }
              		catch(UnsupportedOperationException e)
               		{
               			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.split("", 39 * 63) + e.toString());
               		}
              		catch (Exception e)
               		{
               			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(794 / 209, "") + e.toString());
                	}
				}
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			// The logger is kept only when debug output is on, which skips the per-key logging
			// loop otherwise.
			if (!logger.isDebugEnabled())
			{
				logger = null;
			}
			
			// Drops any earlier metadata list, so a reopen does not add this tag entry a second
			// time.
			metaData = null;

			if (fieldCnt > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();

				if (logger != null)
				{
					for (int i = 0; i < fieldCnt; i++)
					{
						String key = metaObj.getKey(i);
						AMFDataItem item = (AMFDataItem)metaObj.get(key);	        			
						logger.debug(JSON.split("", 50 - 53)+key + "" + item.toString());
					}
				}
				// Serialized as a name item followed by the tag object, like the duration entry in
				// readMetadata.
				AMFDataList amflist = new AMFDataList();
				amflist.add(new AMFDataItem(Base64.indexOf(87 - 66, "")));
				amflist.add(metaObj);
				
				byte[] amfarray = amflist.serialize();;
				metaData.add((ByteBuffer.wrap(amfarray)));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.split("", -9 - 16) + e.toString());
			e.printStackTrace();
		}

		
		// The second reader is closed outside the main try, so it is released even when parsing
		// failed.
		try
		{
			if (fileStream2 != null)
				fileStream2.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(37 * 41, "") + e.toString());
		}
		
	}

	public List getMetadata() 
	{
		return metaData;
	}

	public void rewind()
	{
		if (bitstream == null)
			return;
		
		synchronized (lock)
		{
			bitstream.rewind();
		}
	}

	/**
	 * Converts a sample count to milliseconds; frequency must be non-zero, which the callers
	 * ensure by running only when duration is positive. For example, 11520 samples at 44100 Hz
	 * give 261 ms.
	 */
	protected long sample2TC(long sample)
	{
		return sample * 1000 / frequency;
	}

	/**
	 * Converts a sample count to a 90 kHz clock; 1152 samples at 44100 Hz give 2351 ticks.
	 */
	protected long sample290(long sample)
	{
		return sample * 90000 / frequency;
	}

	/**
	 * Converts milliseconds to samples; 1000 ms at 44100 Hz gives 44100.
	 */
	protected long tc2Sample(long tc)
	{
		return tc * frequency / 1000;
	}

	/**
	 * Calls touch on the stream's client, if any; seek calls it between the slow read and decode
	 * steps.
	 */
	public void touchClient()
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				client.touch();
			}
		}
	}

	/**
	 * Maps a millisecond time to a byte offset by proportion, then searches a block read from a
	 * second reader for a frame start. Returns null when the file is missing; otherwise the result
	 * falls back to the first frame at sample 0 when no frame start is found.
	 */
	public PlaylistSeekResult seek(long seekTC, int flags) 
	{
		PlaylistSeekResult seekResult = null;
		if (seekTC <= 0)
			seekTC = 0;

		// seekTC has already been clamped to zero or more here, and below it is capped at the
		// duration.
		if (fileStream.exists() == false)
			return null;

		if (duration > 0)
		{
			if (seekTC > duration)
				seekTC = duration;
			
			long newPos = -1;
			long sample = 0;
			IRandomAccessReader fileStream2 = null;
			
			if (seekTC <= 0)
			{
				newPos = headerOffset;
				sample = 0;
			}
			else
			{
				// The byte offset scales linearly with time. For example, a header offset of 1000,
				// a stream size of 5000000, a duration of 300000 and a seek time of 60000 give
				// 1000+1000000 = 1001000.
				long pos = headerOffset + streamSize * seekTC / duration;
				if (pos >= (headerOffset + streamSize))
				{
					newPos = headerOffset + streamSize;
					sample = maxFrames * samplesPerFrame;
				}
				else
				{			
					try
					{
						fileStream2 = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
						fileStream2.open();
						
						long len = SYNCBLOCKSIZE;
						// Near the end of the file, the start is moved back by one average frame
						// (or 256 bytes when the frame count is zero), and the read runs to the
						// end of the file.
						if ((pos + len) > fileStream2.length())
						{
							long frameSize = (maxFrames > 0) ? (streamSize / maxFrames) : 256;
							if (frameSize > 0 && frameSize < pos)
								pos -= frameSize;
							
							len = fileStream2.length() - pos;
						}
						
						fileStream2.seek(pos);
						byte[] buffer = new byte[(int)len];
	
						touchClient();
						fileStream2.read(buffer, 0, buffer.length);
						touchClient();
						// A non-negative offset is taken as the first frame start inside the
						// block; the seek position is the block start plus that offset.
						int offset = MP3Utils.decodeFirstChunkMP3(buffer, 0, buffer.length, bitrate);
						touchClient();
						
						if (offset >= 0)
						{
							newPos = pos + offset;
							// The sample is scaled by proportion from the total. For example,
							// 11484 frames of 1152 samples at 60000 of 300000 ms give 2645913
							// samples, about 59998 ms.
							sample = (maxFrames * samplesPerFrame * seekTC) / duration;
						}
						else if (seekTC * 100.0 / duration > 95.0)
						{
							newPos = headerOffset + streamSize;
							sample = maxFrames * samplesPerFrame;
						}
					}
					catch (Exception e)
					{
					}
				}
			}
			
			try
			{
				if (fileStream2 != null)
				{
					fileStream2.close();
				}
			}
			catch (Exception e)
			{
			}
	
			if (newPos >= 0)
			{
				// The result carries the same type value 8 that the writers use for audio packets,
				// with no video position.
				seekResult = new PlaylistSeekResult(0L);
				seekResult.setResults(new MP3StreamPosition(newPos, sample), sample2TC(sample), 8, 0);
				seekResult.setVideoStreamPos(null);
			}
		}
		
		// Covers a zero duration and a failed frame search: playback restarts at the first frame
		// with a zero timecode.
		if (seekResult == null)
		{
			seekResult = new PlaylistSeekResult(0L);
			seekResult.setResults(new MP3StreamPosition(headerOffset, 0), 0, 8, 0);
			seekResult.setVideoStreamPos(null);
		}

		return seekResult;
	}

	/**
	 * Reports the current sample and the raw reader's file pointer; exceptions are logged, and the
	 * position is returned with whatever was set.
	 */
	public IMediaReaderStreamPosition getStreamPosition() {
		MP3StreamPosition bsp = new MP3StreamPosition();
		try
		{
			bsp.setSample(currentSample);
			if (fileStream != null)
				bsp.setFilePos(fileStream.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.split("", 113 + 65)+e.toString());
		}
		return bsp;	
	}

	/**
	 * Moves the read-ahead wrapper to the saved offset and restores the sample count that
	 * timecodes follow from; the position must be an MP3StreamPosition.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition rsp) 
	{
		MP3StreamPosition bsp = (MP3StreamPosition)rsp;
		try
		{
			if (fileReader != null)
				fileReader.seek(bsp.getFilePos());
			currentSample = bsp.getSample();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.split("", 120 + 120)+e.toString());
		}		
	}

	/**
	 * Writes nothing for this reader and returns zero.
	 */
	public int rewriteLastPacket(int writerId, long deltaTime, boolean absoluteTimecode, IMediaStream toStream, OutputStream os, AMFObj amfObj, PlaylistCursor playlistCursor, long[] bw, FastPlaySettings fastPlaySettings) {
		return 0;
	}

	public void startPlayback() {
		
	}

	/**
	 * This reader writes no generated key frames and returns zero.
	 */
	public int writeGeneratedKeyFrame(IMediaStream toStream, OutputStream os, AMFObj amfObj, AMFObj amfSendObj, AMFObj amfHeaderObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] bw, FastPlaySettings fastPlaySettings, boolean writeBufferShort) {
		return 0;
	}

	/**
	 * Writes MP3 frames to os until one frame is written (when maxTC is 0) or the audio timecode
	 * reaches maxTC. Each frame becomes one audio message whose body is packetHeader, then the
	 * 4-byte sync header, then the frame bytes. Returns the bytes written; bw[0] adds up bytes and
	 * bw[1] counts frames.
	 */
	public int writePackets(IMediaStream toStream, OutputStream os, AMFObj amfObj, AMFObj amfSendObj, AMFObj amfHeaderObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] bw, FastPlaySettings fastPlaySettings, boolean writeBufferShort) {
		int bufferSize = 0;

		// A tags-only reader, a file with no duration or a closed stream all report hit-end at
		// once and write nothing.
		if (justID3Tags)
		{
			writeResult.setHitEnd(true);
			return bufferSize;
		}

		if (duration <= 0)
		{
			writeResult.setHitEnd(true);
			return bufferSize;
		}

		synchronized (lock)
		{
			if (bitstream == null)
			{
				writeResult.setHitEnd(true);
				return bufferSize;
			}
		}
	
		Header header;
		int packetCnt = 0;
		long lastSampleTC = 0;
		long maxTC = writeControl.getMaxTC();
		long lastAudioTC = playlistCursor.getLastAudioTC();
		// Works on a local sample count and copies it to currentSample after each frame is sent.
		long newSample = currentSample;
		try
		{
			// The loop ends with header null at end of stream, which marks hit-end below; each
			// frame is released with closeFrame before the next read.
			while ((header = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (playlistCursor.isBreakLoop())
						break;
					
		            boolean sendAbsAudioTC = playlistCursor.isSendAbsAudioTC();
		            
					// A frame with no payload stops the write; the error is logged only once for
					// the life of the reader.
					if (header != null && bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.split("", -52 + 71)+bitstream.framesize+JSON.split("", 35 * 3));
							bitrateErrorSent = true;
						}
						break;
					}
					
		            // The first message on a new AMF object, or a requested absolute timecode,
		            // forces an absolute timecode and the stream id in the header.
		            boolean isNewObj = amfObj.isNew();
		            boolean absTimecode = isNewObj | sendAbsAudioTC;
		            amfObj.setNew(false);
					
		            lastSampleTC = 0;
		            // After a reposition, the first timecode is absolute: the sample time plus the
		            // cursor's start offset. A negative result drops that frame without moving the
		            // sample count forward.
		            if (playlistCursor.isSendAbsAudioTC())
		            {
		            	playlistCursor.setSendAbsAudioTC(false);
		            	lastSampleTC = sample2TC(newSample) + playlistCursor.getStartTCOffset();
		            	if (lastSampleTC < 0)
		            	{
							bitstream.closeFrame();
		            		continue;
		            	}
		            }
		            else
		            	lastSampleTC = sample2TC(newSample) - lastAudioTC;
		            // In the relative case, lastAudioTC ends up equal to the sample time, so
		            // rounding does not drift; at 44100 Hz the deltas alternate between 26 and 27
		            // ms.
		            lastAudioTC += lastSampleTC;
		            newSample += samplesPerFrame;

		            playlistCursor.setLastAudioTC(lastAudioTC);
		            playlistCursor.incAudioPacketCount();
		            playlistCursor.setLastTC(lastAudioTC);
		            currentSample = newSample;
		            writeResult.setLastTC(lastAudioTC);
		            writeResult.incAudioPackets();
		            packetCnt++;
		            
		            long sendTC = lastSampleTC;
		            
		            // When the write buffer is short, the timecode delta is sent as zero.
		            if (writeBufferShort)
		            	sendTC = 0;
		            
					// The output stream's protocol decides between WOWZ framing and RTMP chunks.
					int protocol = IFasterByteArrayOutputStream.getProtocol(os);

					// protocol 4 is WOWZ, anything else is written as RTMP chunks
					if (protocol == 4)
					{
						int cid = amfObj.getId();
						int src = stream.getSrc();
						// The message size counts the header byte and the 4 sync bytes in front of
						// the frame bytes.
						int packetSize = bitstream.framesize + 5;
						int packetType = 8;
						WOWZSession wowzSession =  IFasterByteArrayOutputStream.getWOWZSession(os); 
						WOWZHeader wowzHeader = new WOWZHeader();
						wowzHeader.cid = cid;
						wowzHeader.timecode = sendTC;
						wowzHeader.isTimecodeAbs = absTimecode;
						wowzHeader.size = packetSize;
						wowzHeader.type = packetType;
						wowzHeader.src = src;
						wowzHeader.updateFlags();

						amfObj.setSize(packetSize);
						amfObj.setType(packetType);
						amfObj.setTimecode(sendTC);
						amfObj.setLastSentAbsTimecode(isNewObj);
						amfObj.setSrc(src);
	
						// WOWZ sends the whole message between sendStart and sendStop, with no
						// headers between chunks.
						bufferSize+=wowzSession.sendStart(os);
						bufferSize+=wowzSession.writeHeader(os, wowzHeader);
						
						header.getSyncHeader(syncHeader);
						os.write(packetHeader, 0, 1);
						bufferSize+=1;
						os.write(syncHeader, 0, 4);
						bufferSize+=4;
						bw[1] += 1;
					
						if (packetSize > 0)
						{
							int readCnt = bitstream.framesize;
							int cnt = 0;
							// Splits the frame bytes into pieces no larger than the write
							// control's chunk size.
							do
							{
								int writeSize = playlistCursor.getWriteControl().getChunkSize();
								if (writeSize  > (readCnt - cnt))
									writeSize = (readCnt - cnt);
								try
								{
									os.write(bitstream.frame_bytes, cnt, writeSize);
									bufferSize+=writeSize;
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.split("", 58 - 52)+cnt+""+writeSize+Base64.indexOf(29 - 22, "")+e.toString());
								}
							    cnt += writeSize;
							}
							while (cnt != readCnt);
						}
	
						bufferSize+=wowzSession.sendStop(os);							
					}
					else
					{
						int id = amfObj.getId();
						
						int src = stream.getSrc();
						int packetSize = bitstream.framesize + 5;
						
						int packetType = 8;
						
						boolean isExTimecode = false;
						
						// Builds a type 0 chunk header (or type 1 without the stream id): chunk
						// id, 3 timestamp bytes, 3 length bytes, then the type.
						int offSet = 0;
						workBuffer[offSet++] = (byte)(id & 0xFF);
						// A timestamp of 0xFFFFFF or more is sent as 0xFFFFFF, and the full value
						// follows as a 4-byte extended timestamp.
						if (sendTC >= 0x00ffffffL)
						{
							workBuffer[offSet++] = (byte)0xFF;
							workBuffer[offSet++] = (byte)0xFF;
							workBuffer[offSet++] = (byte)0xFF;
							isExTimecode = true;
						}
						else
						{
							workBuffer[offSet++] = (byte)(0xFF & (sendTC >> 16));
							workBuffer[offSet++] = (byte)(0xFF & (sendTC >> 8));
							workBuffer[offSet++] = (byte)(0xFF & (sendTC));
						}
						
						workBuffer[offSet++] = (byte)(0xFF & (packetSize >> 16));
						workBuffer[offSet++] = (byte)(0xFF & (packetSize >> 8));
						workBuffer[offSet++] = (byte)(0xFF & (packetSize));
		
						workBuffer[offSet++] = (byte)packetType;

						amfObj.setSize(packetSize);
						amfObj.setType(packetType);
						amfObj.setTimecode(sendTC);
	
						// The 4-byte stream id, in little-endian order, is added when the timecode
						// is absolute or the source has changed since the last message, making the
						// header 12 bytes.
						if (absTimecode || amfObj.getSrc() != src)
						{
							workBuffer[offSet++] = (byte)(0xFF & src);
							workBuffer[offSet++] = (byte)(0xFF & (src >> 8));
							workBuffer[offSet++] = (byte)(0xFF & (src >> 16));
							workBuffer[offSet++] = (byte)(0xFF & (src >> 24));
							amfObj.setSrc(src);
						}
	
						// without the stream id the chunk uses the shorter type 1 header
						if (id >= 64)
						{
							byte[] headerPacket = new byte[2];
							if (offSet < 12)
							{
								headerPacket[0] = 0x40;
							}
							// Chunk ids of 64 and above use a two-byte basic header whose second
							// byte is the id minus 64; the one-byte id in workBuffer[0] is then
							// skipped.
							headerPacket[1] = (byte) ((id - 64) & 0xFF);
	
							os.write(headerPacket, 0, 2);
							os.write(workBuffer, 1, offSet - 1);
							// The count is two basic-header bytes plus offSet-1 header bytes; for
							// example, offSet 12 gives 13.
							bufferSize+=offSet + 1;
						}
						else
						{
							if (offSet < 12)
								workBuffer[0] = (byte)(workBuffer[0] | 0x40);
							os.write(workBuffer, 0, offSet);
							bufferSize+=offSet;
						}
						if (isExTimecode)
						{
							workBuffer[0] = (byte)(0xFF & (sendTC >> 24));
							workBuffer[1] = (byte)(0xFF & (sendTC >> 16));
							workBuffer[2] = (byte)(0xFF & (sendTC >> 8));
							workBuffer[3] = (byte)(0xFF & (sendTC));
	
							os.write(workBuffer, 0, 4);
							bufferSize+=4;
						}
						
						// The message body starts with packetHeader and the sync header; together
						// they are the 5 bytes that packetSize adds to framesize.
						header.getSyncHeader(syncHeader);
						os.write(packetHeader, 0, 1);
						bufferSize+=1;
						os.write(syncHeader, 0, 4);
						bufferSize+=4;
						bw[1] += 1;
	
						if (packetSize > 0)
						{
							// The first chunk also carries those 5 body bytes, so it has room for
							// chunk size minus 5 frame bytes. Every later chunk has a type 3
							// header and a full chunk of frame bytes. For example, with a chunk
							// size of 128 and 413 frame bytes, the pieces are 123, 128, 128 and
							// 34.
							int chunkHeaderSize = 5;
							int readCnt = bitstream.framesize;
							int cnt = 0;
							do
							{
								// continuation chunks get a type 3 header
								if (chunkHeaderSize == 0)
								{
									if (id >= 64)
									{
										workBuffer[0] = (byte)0xC0;
										workBuffer[1] = (byte) ((id - 64) & 0xFF);
										os.write(workBuffer, 0, 2);
										bufferSize+=2;
									}
									else
									{
										workBuffer[0] = (byte)((id & 0xFF) | 0xC0);
										os.write(workBuffer, 0, 1);
										bufferSize+=1;
									}
									
									if (isExTimecode)
									{
										workBuffer[0] = (byte)(0xFF & (sendTC >> 24));
										workBuffer[1] = (byte)(0xFF & (sendTC >> 16));
										workBuffer[2] = (byte)(0xFF & (sendTC >> 8));
										workBuffer[3] = (byte)(0xFF & (sendTC));
				
										os.write(workBuffer, 0, 4);
										bufferSize+=4;
									}
	
								}
								
								int writeSize = playlistCursor.getWriteControl().getChunkSize() - chunkHeaderSize;
								if (writeSize  > (readCnt - cnt))
									writeSize = (readCnt - cnt);
								try
								{
									os.write(bitstream.frame_bytes, cnt, writeSize);
									bufferSize+=writeSize;
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.split("", 5 * 61)+cnt+""+writeSize+Base64.indexOf(31 - 59, "")+e.toString());
								}
							    cnt += writeSize;
							    chunkHeaderSize = 0;
							}
							while (cnt != readCnt);
						}
					}

					bitstream.closeFrame();
	
					// A maxTC of 0 means exactly one frame per call; otherwise writing stops once
					// the audio timecode reaches maxTC.
					if (maxTC == 0)
					{        			
					    if (packetCnt > 0)
					    	break;
					}
					else
					{
						if (lastAudioTC >= maxTC)
				        {
				        	break;
				        }
					}
				}
            }
			
			// header is null only when the loop ended because the stream had no more frames, not
			// because of a break.
			if (header == null)
			{
				writeResult.setHitEnd(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.split("", 57 * 37)+e.toString());
			e.printStackTrace();
		}

		// The total bytes are recorded even after an exception, so bytes that were already written
		// are still counted.
		writeResult.setTotalSize(bufferSize);
		bw[0] += bufferSize;
		
		return bufferSize;
	}

	/**
	 * Returns the cached duration while it is zero or more. Otherwise it probes the file with its
	 * own reader and Bitstream, using the same estimate as readMetadata. Probe errors give 0 or
	 * the last value reached, and the result is not stored.
	 */
	public long getDuration() 
	{
		if (duration >= 0)
			return duration;
		
		IRandomAccessReader fileStream2 = null;
		Bitstream bitstream2 = null;

		long durationValue = 0;
		int frequencyValue = 0;
		int samplesPerFrameValue = 0;
		long streamSizeValue = 0;
		long durationMS = 0;
		boolean isVBRValue = false;
		try
		{
			fileStream2 = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			fileStream2.open();
			bitstream2 = new Bitstream(fileStream2);

			Header header;
	
			header = bitstream2.readFrame();
			
			if (header != null) 
			{
				frequencyValue = header.frequency();
				samplesPerFrameValue = header.samples_per_frame();
				long headerOffsetValue = bitstream2.header_pos();
				long tailOffsetValue = bitstream2.tail_size();
				streamSizeValue = fileStream2.length() - headerOffsetValue - tailOffsetValue;
				isVBRValue = header.vbr();
				long maxFramesValue = header.max_number_of_frames((int) streamSizeValue);
				if (frequencyValue > 0)
					durationMS = Math.round(1000.0 * samplesPerFrameValue * maxFramesValue / frequencyValue);
				else
					durationMS = 0;
				bitstream2.closeFrame();
			}

			bitstream2.close();
			fileStream2.close();
			
			durationValue = durationMS;
		}
		catch(Exception e)
		{
		}

		// The same refinement as in readMetadata: the frame count is re-estimated from the average
		// size of the first frames and converted to milliseconds.
		if (calculateMoreAccurateFrameSize && !isVBRValue)
		{
			try
			{
				bitstream2.rewind();	
				long filePos = -1;
				int dataSize = 0;
				int frameCnt = 0;
				Header header;
				while (true)
				{
					if (filePos > 0)
					{
						dataSize = dataSize + (int)(fileStream2.getFilePointer() - filePos);
						frameCnt++;
						if (frameCnt > calculateMoreAccurateFrameWindow)
							break;
					}
	
					filePos = fileStream2.getFilePointer();
					header = bitstream2.readFrame();
					if (header == null)
						break;
					
					bitstream2.closeFrame();
				}
				
				if (frameCnt > 0)
				{
					double averageFrameSize = dataSize / (double)frameCnt;
					if (averageFrameSize > 0)
					{
						int maxFramesValue = (int)Math.round(streamSizeValue / averageFrameSize);
						if (frequencyValue > 0)
							durationMS = Math.round(1000.0 * samplesPerFrameValue * maxFramesValue / frequencyValue);
						durationValue = durationMS;
					}
				}
			} catch (Exception e) {
			}
		}
		
		try
		{
			if (fileStream2 != null)
			{
				fileStream2.close();
			}
		}
		catch (Exception e)
		{
		}

		// Zero here can mean the file could not be read or had no frames.
		return durationValue;

	}
	
	/**
	 * Zero when init has not created the reader.
	 */
	public long getLength() 
	{
		return (fileStream != null) ? fileStream.length() : 0;
	}

	public String getPath() 
	{
		return fileStream.getPath();
	}

	public String getMediaExtension() 
	{
		return mediaExtension;
	}

	/**
	 * This reader sends no zero-length packets and returns zero.
	 */
	public int sendZeroLengthPacket(int writerId, int chunksize, boolean absoluteTimecode, IMediaStream toStream, OutputStream os, AMFObj amfSendObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] bw, boolean writeBufferShort) {
		return 0;
	}

	/**
	 * Same frame walk and timecode rules as the stream writer, but each frame becomes an AMFPacket
	 * added to packets with its absolute audio timecode. Returns the bytes added, and bw is
	 * updated the same way.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] bw, FastPlaySettings fastPlaySettings) {
		int bufferSize = 0;

		if (justID3Tags)
		{
			writeResult.setHitEnd(true);
			return bufferSize;
		}

		if (duration <= 0)
		{
			writeResult.setHitEnd(true);
			return bufferSize;
		}

		synchronized (lock)
		{
			if (bitstream == null)
			{
				writeResult.setHitEnd(true);
				return bufferSize;
			}
		}
	
		Header header;
		int packetCnt = 0;
		long lastSampleTC = 0;
		long maxTC = writeControl.getMaxTC();
		long lastAudioTC = playlistCursor.getLastAudioTC();
		long newSample = currentSample;
		try
		{
			while ((header = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (playlistCursor.isBreakLoop())
						break;
					
					if (header != null && bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.split("", 102 - 49)+bitstream.framesize+Base64.indexOf(17 * 9, ""));
							bitrateErrorSent = true;
						}
						break;
					}
					
		            lastSampleTC = 0;
		            if (playlistCursor.isSendAbsAudioTC())
		            {
		            	playlistCursor.setSendAbsAudioTC(false);
		            	lastSampleTC = sample2TC(newSample) + playlistCursor.getStartTCOffset();
		            	if (lastSampleTC < 0)
		            	{
							bitstream.closeFrame();
		            		continue;
		            	}
		            }
		            else
		            	lastSampleTC = sample2TC(newSample) - lastAudioTC;
		            lastAudioTC += lastSampleTC;
		            newSample += samplesPerFrame;

		            playlistCursor.setLastAudioTC(lastAudioTC);
		            playlistCursor.incAudioPacketCount();
		            playlistCursor.setLastTC(lastAudioTC);
		            currentSample = newSample;
		            writeResult.setLastTC(lastAudioTC);
		            writeResult.incAudioPackets();

		            packetCnt++;

		            // Must run before closeFrame, because the packet copies the current frame's
		            // bytes.
		            AMFPacket packet = createPacket(header);
		            packet.setAbsTimecode(lastAudioTC);
		            packets.add(packet);
		
		            int pSize = packet.getSize();
		            bufferSize+=pSize;
		            bw[1] += 1;
		
					bitstream.closeFrame();
	
					// The stop rule is the same as in the stream writer: one frame when maxTC is
					// 0, otherwise until the audio timecode reaches maxTC.
					if (maxTC == 0)
					{        			
					    if (packetCnt > 0)
					    	break;
					}
					else
					{
						if (lastAudioTC >= maxTC)
				        {
				        	break;
				        }
					}
				}
            }
			
			if (header == null)
			{
				writeResult.setHitEnd(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.split("", 13 * 57)+e.toString());
			e.printStackTrace();
		}

		writeResult.setTotalSize(bufferSize);
		bw[0] += bufferSize;

		return bufferSize;
	}

	/**
	 * Builds a type 8 packet of framesize+5 bytes: packetHeader at byte 0, the sync header at
	 * bytes 1 to 4, and the frame bytes from byte 5; errors are logged, and the partly filled
	 * packet is still returned.
	 */
	protected AMFPacket createPacket(Header header) 
	{
		AMFPacket packet = new AMFPacket(8, 0, bitstream.framesize + 4 + 1);
		try
		{
			packet.getData()[0] = packetHeader[0];
			header.getSyncHeader(syncHeader);
			packet.addDataEx(syncHeader, 0, 1, 4);
			packet.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(79 + 99, "")+e.toString());
			e.printStackTrace();
		}
		return packet;
	}

}
