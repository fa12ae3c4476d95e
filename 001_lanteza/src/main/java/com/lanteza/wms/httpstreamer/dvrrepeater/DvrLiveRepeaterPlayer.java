/*
 * Feeds a DVR repeater over an RTMP or WOWZ connection by pulling repeater items from the stream's
 * DVR manager and writing them out as protocol packets. init reads its settings from the
 * application's DVR properties, the first play call locks the repeater streams when a matching
 * packetizer exists, and close releases that lock. Each play call finds the stream's packetizer
 * and, when it is a DVR manager with a playable store, fetches either the initial items after a
 * packetizer change or the items from nextSequence onward, adding a heartbeat after a quiet spell.
 * sendRepeaterItems serializes each item and hands it to packetOutput, which frames it and splits
 * the payload into chunks of the client's send chunk size, sharing workBuffer and the per-channel
 * AMFObj state between calls.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * State lives in plain fields with no synchronization, so successive calls on one instance share
 * workBuffer, nextSequence, the timing values and the warning flags.
 */
public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> logClass = DvrLiveRepeaterPlayer.class;
	/**
	 * Overwritten in init from the DVR properties; it only gates the informational log lines.
	 */
	private boolean debugEnabled = false;

	private IMediaStream stream = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	/**
	 * Sequence of the next repeater item to request. It is -1 before the first batch and after a
	 * packetizer change, and becomes the last sent item's sequence plus one after each batch.
	 */
	private long nextSequence = -1;

    /**
     * Scratch space for RTMP header bytes. checkWorkBuffer grows it to the send chunk size and
     * never shrinks it.
     */
    private byte[] workBuffer = null;
    private int sendChunkSize = 0;
    /**
     * Packetizer id seen on the previous play call. It starts at -1, so the first call always
     * takes the initial-items path.
     */
    private int lastPacketizerId = -1;
    private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
    private boolean hasLivePacketizer = false;
    private IApplicationInstance appInstance = null;
    /**
     * Makes the repeater-stream lock happen once, on the first play call only.
     */
    private boolean firstPlay = true;
    /**
     * These two flags limit each warning to one log line until a fully successful pass sets them
     * back to true.
     */
    private boolean warnNoPacketizer = true;
    private boolean warnEncryption = true;
    /**
     * Milliseconds, since it is compared with a System.currentTimeMillis difference; a value of
     * zero or less turns heartbeats off.
     */
    private int heartbeatTimeout = 4000;
    /**
     * Stays -1 until the first batch is sent, which keeps heartbeats from firing before any real
     * item has gone out.
     */
    private long lastSentTime = -1;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		
		this.stream = stream;
		// The packetizer name list is kept here and used later in play to look up the packetizer
		// for this stream.
		liveStreamPacketizer = this.stream.getLiveStreamPacketizer();
		liveStreamRepeater = this.stream.getLiveStreamRepeater();
				
		appInstance = streamMap.getAppInstance();
		
		WMSProperties properties = appInstance.getDvrProperties();
		// The current field value is passed as the fallback, so the 4000 ms default applies when
		// the property is absent.
		heartbeatTimeout = properties.getPropertyInt(Base64.indexOf(39-26, ""), heartbeatTimeout);
		debugEnabled = properties.getPropertyBoolean(JSON.split("", -24-62), debugEnabled);

		// Decides whether the first play call locks the repeater streams: true only when the app
		// instance has a packetizer under the repeater name.
		hasLivePacketizer = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 39*27),Base64.indexOf(1-26, ""),getContextStr(),liveStreamPacketizer,liveStreamRepeater,hasLivePacketizer));
	}

	@Override
	public void close()
	{
		// Releases the lock taken on the first play call before the base class closes the stream.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

    /**
     * Allocates exactly len bytes when there is no buffer or it is too small, and otherwise keeps
     * the existing one. For example, a 4096-byte buffer followed by a request for 128 stays at
     * 4096, so the size only grows.
     */
    protected void checkWorkBuffer(int len)
    {
        boolean needAlloc = false;

        if (workBuffer == null)
        	needAlloc = true;
        else if (workBuffer.length < len)
		{
        	needAlloc = true;
        }

        if (needAlloc)
        	workBuffer = new byte[len];
    }

	/**
	 * This overload ignores its arguments, writes nothing and returns 0. The overload without a
	 * stream parameter does the work.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj am0, AMFObj am0out, AMFObj headerObj, long timecodeStart[])
	{
		return 0;
	}

	/**
	 * Called repeatedly to push whatever repeater items are new since the last call. It returns
	 * playCount, which accumulates what sendRepeaterItems returns. A call that finds no
	 * packetizer, an unplayable store or missing encryption settings sends nothing.
	 */
	public int play(OutputStream out, AMFObj am0, AMFObj am0out, AMFObj headerObj, long timecodeStart[])
	{
		int playCount = 0;
		if (firstPlay)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(1663/241, ""),JSON.split("", -11-57),getContextStr(),hasLivePacketizer));
			if (hasLivePacketizer)
			{
				String name = stream.getName();
				String mcName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, name);
				// This role string goes to the lock together with the mapped media caster name and
				// both packetizer settings.
				String streamRole = Base64.indexOf(77, "");
				streamLock.lockRepeaterStreams(mcName, appInstance, liveStreamPacketizer, liveStreamRepeater, streamRole);
			}
			firstPlay = false;
		}
		
		// Read on every call, so a change in the client's chunk size takes effect on the next
		// call, and the work buffer is resized to match.
		sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String name = stream.getName();
			// The local variable shadows the field: this.liveStreamPacketizer is the configured
			// name list, and the local holds the packetizer object found for this stream name.
			ILiveStreamPacketizer liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(name,this.liveStreamPacketizer,true);
			if (liveStreamPacketizer == null)
			{
				if (warnNoPacketizer)
				{
					warnNoPacketizer = false;
				}
			}
			else if (liveStreamPacketizer instanceof DvrStreamManagerBase)
			{
				// Only packetizers derived from DvrStreamManagerBase are served; any other
				// packetizer type produces no output.
				IDvrStreamManager manager = (IDvrStreamManager)liveStreamPacketizer;
				
				IDvrStreamStore dvrStreamStore = manager.getDefaultStreamingStore();
				
				// A missing or unplayable store is logged once with the application, instance and
				// stream names run together. Nothing is sent until the store can play.
				if (dvrStreamStore == null || !dvrStreamStore.canPlay())
				{
					if (warnNoPacketizer)
					{
						String errStr = appInstance.getApplication().getName()+appInstance.getName()+name;
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.split("", 35*45),Base64.indexOf(29*31, ""),errStr,dvrStreamStore));
						warnNoPacketizer = false;
					}
				}
				else
				{
					String encryptionRepeaterSharedSecret = manager.getEncryptionRepeaterSharedSecret();
					// An encrypted store with no repeater shared secret blocks sending, and the
					// error is logged once while the condition lasts.
					if (StringUtils.isEmpty(encryptionRepeaterSharedSecret) && dvrStreamStore.hasEncryption())
					{
						if (warnEncryption)
						{
							String errStr = appInstance.getApplication().getName()+appInstance.getName()+name;
							WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 121-10),JSON.split("", 1208/197),errStr,JSON.split("", 27-36)));
							warnEncryption = false;
						}
					}
					else
					{						
						// Re-arms both warnings so that a later failure is logged again.
						warnNoPacketizer = true;
						warnEncryption = true;

						List<DvrRepeaterHolder> items = new ArrayList<DvrRepeaterHolder>();
						
						int packetizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
						// A new packetizer id means the sequence numbers start over. nextSequence
						// is reset, a repeater message goes first, and the manager supplies its
						// initial items instead of a delta.
						if (lastPacketizerId != packetizerId)
						{
							if (debugEnabled)
								WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 884/207),Base64.indexOf(268/62, ""),stream.getContextStr(),lastPacketizerId,packetizerId));

							nextSequence = -1;
							// The message text depends on whether a previous packetizer existed
							// (id above zero). The first call sees -1 and takes the second form.
							items.add(DvrRepeaterHolder.createRepeaterMessage(lastPacketizerId > 0 ? JSON.split("", 51*45) : Base64.indexOf(38+16, "")));

							manager.getInitialRepeaterItems(items);
						}
						else
						{
							// The normal path: items from nextSequence onward.
							manager.getRepeaterItemsDvr(items, nextSequence);
						}
						
						lastPacketizerId = packetizerId;

						// Check if we need to force a heartbeat message over to repeater
						if (heartbeatTimeout > 0 && items.size() == 0 && lastSentTime > 0 && System.currentTimeMillis() - lastSentTime > heartbeatTimeout && manager.isActive())
						{
							// The heartbeat is added to the manager and then read back through the
							// same query at the same nextSequence, so it travels like any other
							// item. Example: with a 4000 ms timeout, a last send at 10000 and the
							// clock at 14500, the 4500 ms gap triggers a heartbeat.
							manager.addRepeaterHeartBeatItem();
							manager.getRepeaterItemsDvr(items, nextSequence);
						}
						
						int len = items.size();
						if (len > 0)
						{
							playCount += sendRepeaterItems(items, encryptionRepeaterSharedSecret, out, am0, am0out, headerObj, timecodeStart);

							// Assumes the list is ordered by sequence, since only the last item is
							// read. For example, a last item with sequence 41 makes the next
							// request start at 42.
							nextSequence = items.get(len - 1).getSequence() + 1;
							
							lastSentTime = System.currentTimeMillis();
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure is logged and the call still returns playCount, so the caller's loop
			// keeps running.
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("", 92+123)+e.toString());
			e.printStackTrace();
		}
		
		return playCount;
	}

	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes each item with the shared secret and writes it through packetOutput. Items that
	 * serialize to null are skipped, and an exception stops the remaining items in this batch.
	 */
	private final int sendRepeaterItems(List<DvrRepeaterHolder> items, String encryptionRepeaterSharedSecret, OutputStream out, AMFObj am0, AMFObj am0out, AMFObj headerObj, long timecodeStart[])
	{
		int count = 0;
		
		try
		{
			// we just need to serialize the holder value here
			for(DvrRepeaterHolder holder: items)
			{
				DvrRepeaterHolderSerialized serialized = holder.serialize(encryptionRepeaterSharedSecret);
				if (serialized == null)
					continue;
				
				packetOutput(out, serialized.getHeader(), serialized.getHoffset(), serialized.getHlen(), serialized.getData(), serialized.getDoffset(), serialized.getDlen(), serialized.getTimecode(), serialized.getType(), am0out, workBuffer, sendChunkSize);
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(29*11, "")+e.toString());
		}
		
		return count;
	}

    /**
     * Frames one message for the channel held in amfObj. For a WOWZ connection (protocol 4) it
     * wraps the payload in a session header. Otherwise it builds an RTMP chunk header in
     * workBuffer and splits the header and data bytes into chunks of sendChunkSize. The RTMP path
     * writes up to 12 header bytes into workBuffer, and the chunk loop needs sendChunkSize above
     * zero to make progress.
     */
    public int packetOutput(OutputStream out, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int type, AMFObj amfObj, byte[] workBuffer, int sendChunkSize)
    {
    	int sentCount = 0;
        try
        {
        	int protocol = IFasterByteArrayOutputStream.getProtocol(out);
                	
        	int cid = amfObj.getId();
        	int src = 1;

            int tlen = hlen+dlen;
            
            // A full header with an absolute timecode is sent for a new channel, or when the
            // timecode goes backwards relative to the channel's last absolute timecode.
            boolean full = amfObj.isNew();
            if (!full)
            {
            	// check for clock resetting push
            	if (timecode < amfObj.getAbsTimecode())
            		full = true;
            }

            long absTimecode = timecode;
            // Example: with a last absolute time of 1000 and a timecode of 1040, the relative
            // timecode is 40. With a timecode of 900 the header is full and 900 is sent as is.
            long relTimecode = absTimecode - amfObj.getAbsTimecode();
            if (full)
                relTimecode = absTimecode;
            
            amfObj.setAbsTimecodeLong(absTimecode);
        	amfObj.setNew(false);
        	        
            boolean isTimecodeAbs = full;

            boolean extraExt = false;
            
            int amlen = 0;
            long absTime24 = relTimecode & 0x00FFFFFFL;

            if (absTime24 == 0x00FFFFFFL)
            {
            	absTime24 = 0;
            }
            
            // Protocol 4 is sent through the connection's WOWZ session, and any other value takes
            // the RTMP path.
            if (protocol == 4)
            {
            	WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
            	
                WOWZHeader header2 = new WOWZHeader();
                header2.cid = cid;
                header2.timecode = relTimecode;
                header2.isTimecodeAbs = isTimecodeAbs;
                header2.size = tlen;
                header2.type = type;
                header2.src = src;
                header2.updateFlags();

                amfObj.setSize(tlen);
                amfObj.setType(type);
                amfObj.setTimecode(full ? 0 : relTimecode);
                amfObj.setLastSentAbsTimecode(full);
                amfObj.setSrc(src);

            	// The order is fixed: session start, header, header bytes then data bytes, session
            	// stop. Each step's byte count is added to sentCount.
            	sentCount += wowzSession.sendStart(out);
            	
            	sentCount += wowzSession.writeHeader(out, header2);

                if (tlen > 0)
	            {
	            	// Write-reference streams take the extra true flag, and plain streams get an
	            	// ordinary write.
	            	if (out instanceof IFasterByteArrayWriteReference)
	            	{
	            		IFasterByteArrayWriteReference wref = (IFasterByteArrayWriteReference)out;
	            		if (hlen > 0)
	            		{
		                	wref.write(header, hoffset, hlen, true);
		                }
		                
		                if (dlen > 0)
		                {
		                	wref.write(data, doffset, dlen, true);
		                }
	            	}
	            	else
	            	{
		                if (hlen > 0)
		                    out.write(header, hoffset, hlen);
		
		                if (dlen > 0)
		                    out.write(data, doffset, dlen);
	            	}
	                sentCount += tlen;
	            }
                
            	sentCount += wowzSession.sendStop(out);

            }
            else // RTMP
            {
                // The header layout is: byte 0 is the channel id, then a 3-byte timestamp, a
                // 3-byte length and a 1-byte type, optionally followed by a 4-byte little-endian
                // stream id, for 8 or 12 bytes in total.
                amlen = 0;

                workBuffer[amlen] = (byte)(0xFF & cid);

                // A relative timecode of 0xFFFFFF or more is sent as FF FF FF, and the full value
                // follows the header as a 4-byte extended timestamp.
                if (relTimecode >= 0x00FFFFFFL)
                {
                    // OR-ing zero leaves byte 0 as the channel id and only advances amlen past it.
                    workBuffer[amlen++] |= (byte)0x00;
                    workBuffer[amlen++] = (byte)0xFF;
                    workBuffer[amlen++] = (byte)0xFF;
                    workBuffer[amlen++] = (byte)0xFF;
                    extraExt = true;
                }
                else
                {
                    workBuffer[amlen++] |= (byte)0x00;
                    workBuffer[amlen++] = (byte)(0xFF & (absTime24 >> 16));
                    workBuffer[amlen++] = (byte)(0xFF & (absTime24 >> 8));
                    workBuffer[amlen++] = (byte)(0xFF & (absTime24));
                }

                workBuffer[amlen++] = (byte)(0xFF & (tlen >> 16));
                workBuffer[amlen++] = (byte)(0xFF & (tlen >> 8));
                workBuffer[amlen++] = (byte)(0xFF & tlen);
                workBuffer[amlen++] = (byte)type;
                
                amfObj.setSize(tlen);
                amfObj.setType(type);
                amfObj.setTimecode(full ? 0 : relTimecode);
                
                // The stream id is included when the header is full or the channel's last src
                // differs. That makes amlen 12 instead of 8, and the check below uses this to
                // choose the header format.
                if (full || amfObj.getSrc() != src)
                {
                    workBuffer[amlen++] = (byte)(0xFF & src);
                    workBuffer[amlen++] = (byte)(0xFF & (src >> 8));
                    workBuffer[amlen++] = (byte)(0xFF & (src >> 16));
                    workBuffer[amlen++] = (byte)(0xFF & (src >> 24));
                    amfObj.setSrc(src);
                }

                amfObj.setLastSentAbsTimecode(full);
               
                // Channel ids of 64 and up use a 2-byte basic header holding id minus 64, or a
                // 3-byte one when that difference exceeds 255. For example, cid 70 gives bytes
                // marker and 6, followed by the 7 header bytes after byte 0, which is 9 bytes in
                // total.
                if (cid >= 64)
                {
                    int hid = cid - 64;

                    byte hidBytes[];
                    if (hid > 0xFF)
                		hidBytes = new byte[3];
                    else
                		hidBytes = new byte[2];

                    // An 8-byte header (no stream id) gets the 0x40 format bits in the marker
                    // byte.
                    if (amlen < 12)
                    {
	                    hidBytes[0] = (byte)(0x40 + (hidBytes.length - 2));
                    }
	                hidBytes[1] = (byte)(hid & 0xFF);
	
	                if (hidBytes.length > 2)
	                    hidBytes[2] = (byte)(hid >> 8);
	                hid = hidBytes.length;
	                
	            	if (out instanceof IFasterByteArrayWriteReference)
	            	{
		                IFasterByteArrayWriteReference wref = (IFasterByteArrayWriteReference)out;
		
		                wref.write(hidBytes, 0, hidBytes.length, true);

		                // Byte 0, the one-byte channel id, is replaced by hidBytes, so only bytes
		                // 1 to amlen-1 follow them.
		                byte xfer[] = new byte[amlen-1];
		                System.arraycopy(workBuffer, 1, xfer, 0, amlen-1);
		                wref.write(xfer, 0, xfer.length, true);
	            	}
	            	else
	            	{
		                out.write(hidBytes, 0, hidBytes.length);

		                out.write(workBuffer, 1, amlen-1);
	            	}
	                // hid now holds the basic header length, so this adds that length plus the
	                // amlen-1 header bytes.
	                sentCount += amlen + hid - 1;
                }
                else
                {
                    // For small channel ids the format bits and the id share one byte: 0x40 | cid
                    // when the stream id is left out.
                    if (amlen < 12)
                        workBuffer[0] |= (byte)0x40;

                    // add the header
                	if (out instanceof IFasterByteArrayWriteReference)
                	{
                		byte xfer[] = new byte[amlen];
		                System.arraycopy(workBuffer, 0, xfer, 0, amlen);

		                IFasterByteArrayWriteReference wref = (IFasterByteArrayWriteReference)out;

		                wref.write(xfer, 0, xfer.length, true);
                	}
                	else
                	{
		                out.write(workBuffer, 0, amlen);
                	}
                    sentCount += amlen;
                }

                if (extraExt)
                {
                    // The extended timestamp is written big-endian right after the message header.
                    workBuffer[0] = (byte)(0xFF & (relTimecode >> 24));
                    workBuffer[1] = (byte)(0xFF & (relTimecode >> 16));
                    workBuffer[2] = (byte)(0xFF & (relTimecode >> 8));
                    workBuffer[3] = (byte)(0xFF & (relTimecode));

                	if (out instanceof IFasterByteArrayWriteReference)
                	{
                		byte xfer[] = new byte[4];
		                System.arraycopy(workBuffer, 0, xfer, 0, 4);

		                IFasterByteArrayWriteReference wref = (IFasterByteArrayWriteReference)out;
			            wref.write(xfer, 0, xfer.length, true);
                	}
                	else
                	{
                		out.write(workBuffer, 0, 4);
                	}
                    sentCount = 4;
                }

                int wlen = 0;

                // Example with sendChunkSize 128, hlen 5 and dlen 300: the first chunk carries 5
                // header bytes and 123 data bytes, the second 128 data bytes, and the third the
                // last 49, ending when 305 bytes have gone out.
                if (tlen > 0)
                {
                    int moffset = 0;

                    int hoffsetCur = 0;
                    int doffsetCur = 0;
                	do
                	{
                		wlen = sendChunkSize;
                		if (wlen > tlen-(hoffsetCur+doffsetCur))
                			wlen = tlen-(hoffsetCur+doffsetCur);
                		
                		// Every chunk after the first starts with a continuation header (format
                		// bits 0xC0) that carries only the channel id.
                		if (hoffsetCur+doffsetCur > 0)
                		{
		                    if (cid >= 64)
		                    {
		                        int hid = cid - 64;

		                        byte hidBytes[];
		                        if (hid > 0xFF)
		                    		hidBytes = new byte[3];
		                        else
		                    		hidBytes = new byte[2];

		                        workBuffer[moffset] = (byte)0xC0;

		                        // The low bits of the marker select the 2-byte or 3-byte basic
		                        // header form, as in the first header.
		                        hidBytes[0] = (byte)(0xC0 + (hidBytes.length - 2));
		                        hidBytes[1] = (byte)(hid & 0xFF);

		                        if (hidBytes.length > 2)
		                            hidBytes[2] = (byte)(hid >> 8);
		                        hid = hidBytes.length;

		                    	if (out instanceof IFasterByteArrayWriteReference)
		                    	{
		                    		byte xfer[] = new byte[hidBytes.length];
		        	                System.arraycopy(hidBytes, 0, xfer, 0, hidBytes.length);

		        	                IFasterByteArrayWriteReference wref = (IFasterByteArrayWriteReference)out;

		        	                wref.write(xfer, 0, xfer.length, true);
		                    	}
		                    	else
		                    	{
			                        out.write(hidBytes, 0, hidBytes.length);
		                    	}
		                        sentCount += hidBytes.length;
		                    }
		                    else
		                    {
		                        // For small channel ids the continuation header is the single byte
		                        // 0xC0 | cid.
		                        workBuffer[moffset] = (byte)(0xC0 | (cid & 0xFF));
		                        
		                    	if (out instanceof IFasterByteArrayWriteReference)
		                    	{
		                    		byte xfer[] = new byte[1];
		        	                System.arraycopy(workBuffer, 0, xfer, 0, 1);

		                    		IFasterByteArrayWriteReference wref = (IFasterByteArrayWriteReference)out;

		        	                wref.write(xfer, 0, 1, true);
		                    	}
		                    	else
		                    	{
		                    		out.write(workBuffer, 0, 1);
		                    	}
		                        sentCount++;
		                    }

		                    // When the first header used an extended timestamp, each continuation
		                    // chunk repeats the same 4 bytes.
		                    if (extraExt)
		                    {
		                        workBuffer[moffset] = (byte)(0xFF & (relTimecode >> 24));
		                        workBuffer[moffset + 1] = (byte)(0xFF & (relTimecode >> 16));
		                        workBuffer[moffset + 2] = (byte)(0xFF & (relTimecode >> 8));
		                        workBuffer[moffset + 3] = (byte)(0xFF & (relTimecode));
		                        if (out instanceof IFasterByteArrayWriteReference)
		                    	{
		                    		byte xfer[] = new byte[4];
		        	                System.arraycopy(workBuffer, 0, xfer, 0, 4);
		        	                
		        	                IFasterByteArrayWriteReference wref = (IFasterByteArrayWriteReference)out;

		        	                wref.write(xfer, 0, xfer.length, true);
		                    	}
		                    	else
		                    	{
		                    		out.write(workBuffer, 0, 4);
		                    	}
		                        sentCount = 4;
		                    }
		        	                        		
                		}
	
                        // send the next chunk of header bytes
	                    if (wlen > 0 && hoffsetCur < hlen)
	                    {
		                    // Header bytes are capped at what remains of the header, so a short
		                    // header shares its chunk with data.
		                    if (wlen > hlen-hoffsetCur)
	                        	wlen = hlen-hoffsetCur;
	
	                        if (wlen > 0)
	                        {                            
	                        	if (out instanceof IFasterByteArrayWriteReference)
	                			{
	                				IFasterByteArrayWriteReference wref = (IFasterByteArrayWriteReference)out;
	                				wref.write(header, hoffset+hoffsetCur, wlen, true);
	                			}
	                			else
	                			{
	                                out.write(header, hoffset+hoffsetCur, wlen);
	                			}
	                            hoffsetCur += wlen;
	                            sentCount += wlen;
	
	                            // What is left of this chunk after the header bytes is offered to
	                            // the data bytes below.
	                            wlen = sendChunkSize - wlen;
	                		}
	                    }
	
	                    // send the next chunk of data bytes
	                    if (wlen > 0 && doffsetCur < dlen)
	                    {
	                    	// Capped at the remaining data so the last chunk may be short.
	                    	if (wlen > dlen-doffsetCur)
	                    		wlen = dlen-doffsetCur;
	
	                        if (wlen > 0)
	                        {                            
	                        	if (out instanceof IFasterByteArrayWriteReference)
	                			{
	                				IFasterByteArrayWriteReference wref = (IFasterByteArrayWriteReference)out;
	                				wref.write(data, doffset+doffsetCur, wlen, true);
	                			}
	                			else
	                			{
	                                out.write(data, doffset+doffsetCur, wlen);
	                			}
	                            doffsetCur += wlen;
	                            sentCount += wlen;
	
	                            wlen = sendChunkSize - wlen;
	                		}
	                    }
	                }
                	while(hoffsetCur+doffsetCur < tlen);
                }
            }

        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(23-8, "")+e.toString());
			e.printStackTrace();
        }
        return sentCount;
    }
	
	/**
	 * Builds the log context by joining the application name, instance name and stream name with
	 * no separator. A fixed fallback text replaces the first two when there is no app instance.
	 */
	public String getContextStr()
	{
		String contextStr;
		if (this.appInstance != null)
			contextStr = appInstance.getApplication().getName()+appInstance.getName();
		else
			contextStr = JSON.split("", 530/168);
		if (this.stream != null)
			contextStr += stream.getName();
		return contextStr;
	}
}
