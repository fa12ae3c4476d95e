/*
 * Represents one media track of an RTP stream. It holds the track's attributes, codec
 * configuration and ports, and carries RTP and RTCP traffic in both directions. announce resolves
 * a depacketizer name, setup parses the client transport, creates the depacketizer in publish mode
 * and reserves ports, and record or play then bind the UDP ports unless the track is interleaved
 * or uses a configured destination. Incoming datagrams reach the depacketizer through the two
 * inner handler classes while the owning RTPStream's lock is held. Outgoing packets are either
 * framed onto the RTSP output stream or sent from the bound UDP ports. Most accessors lock on
 * stream.getStreamLock(), so setStream must be called before them.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
    public static final String STREAMINFO_SAMPLETYPE = "sample-type";
    public static final String STREAMINFO_TIMESCALE = "timescale";
    public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
    public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
    public static final String STREAMINFO_CLIPRECT = "cliprect";
    public static final String STREAMINFO_CONFIG = "config";
    public static final String STREAMINFO_CONFIGURATION = "configuration";
    public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
    public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
    public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
    public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
    public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
    public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
    public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
    public static final String STREAMINFO_SIZELENGTH = "sizelength";
    public static final String STREAMINFO_INDEXLENGTH = "indexlength";
    public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
    public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
    public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
    public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
    public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";
    /**
     * Default for samplesPerFrame: 1024 samples per frame.
     */
    public static final int SAMPLES_PERFRAME = 1024;

    /**
     * RTP payload type numbers: 14 is the static MPEG audio type, and 96 and 97 lie in the dynamic
     * range (96-127).
     */
    public static final int RTPMAPTYPE_MP3 = 14;
    public static final int RTPMAPTYPE_H264 = 96;
    public static final int RTPMAPTYPE_AAC = 97;

    /**
     * The constructor always overwrites this initial value with its argument.
     */
    private String trackId = Base64.indexOf(-60 - 9, "");
    private RTPStream stream = null;
    /**
     * Holds the track's attributes. It is created in the constructor and read and written only
     * under the stream lock.
     */
    private Map<String, String> trackInfo = null;

    /**
     * 0 marks a whole-stream track, 8 audio and 9 video, as tested by isStreamTrack, isAudio and
     * isVideo.
     */
    private int trackType = 0;

    /**
     * Frame and display sizes stay 0 until set, or until a getter fills them lazily from
     * codecConfig through updateFrameDimensions.
     */
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int displayWidth = 0;
    private int displayHeight = 0;

    private HandleRTPMessage rtpMessageHandler = null;
    private HandleRTCPMessage rtcpMessageHandler = null;

    private IRTPDePacketizer dePacketizer = null;
    private String dePacketizerName = null;
    /**
     * The raw codec configuration. For H.264 the SPS and PPS list below are derived from it by
     * setCodecConfig or by extractCodecConfigFromTrackInfo.
     */
    private byte[] codecConfig = null;
    private byte[] sps = null;
    private List<byte[]> ppsList = null;
    
    private int timescale = 0;
    private int channelCount = 1;
    private String sampleType = "";
    private String announceData = "";
    private boolean interleaved = false;
    /**
     * Set by setup when a client asks for interleaving without channel numbers. getTransportStr
     * then advertises the channels the stream allocated.
     */
    private boolean autoAllocatedInterleave = false;
    private int samplesPerFrame = SAMPLES_PERFRAME;
    /**
     * When true, the depacketizer side is expected to wait for a first end-to-end packet before
     * timing starts. setup sets it only for non-interleaved multicast publishing.
     */
    private boolean waitForFirstEnd = true;
    private String host = null;
    private String outHost = null;
    /**
     * Taken from the process-wide SSRC generator, so each new track starts with its own value
     * unless setSSRC replaces it.
     */
    private long ssrc;
    private int maxPacketSize = 1438;
    private int rtpMapType = -1;
    private int mmapType = -1;
    private int bitrate = -1;
    /**
     * These flags make only the first interleaved send failure after each bind get logged; bind
     * resets them to true.
     */
    private boolean logRtpSendError = true;
    private boolean logRtcpSendError = true;

    private RTPPort rtpPort = null;
    private RTPPort rtcpPort = null;

    /**
     * "Out" ports are the remote side's ports, or interleaved channel numbers, taken from the
     * client transport. "In" ports are the local UDP ports reserved from the RTPContext. -1 means
     * none.
     */
    private int rtpOutPortNum = -1;
    private int rtcpOutPortNum = -1;
    private int rtpInPortNum = -1;
    private int rtcpInPortNum = -1;

    /**
     * Multicast TTL defaults. They can be overridden by connection data, by a transport ttl item
     * or by an RTP destination.
     */
    private int rtpTTL = 63;
    private int rtcpTTL = 63;

    private int rtpAddressCount = 1;
    private int rtcpAddressCount = 1;
	private boolean rtcp = true;
	
	/**
	 * Passed to the packetizer on each bind. setup may change it for MPEG-TS output, depending on
	 * the transport profile prefix.
	 */
	private boolean rtpWrapped = true;
	/**
	 * Set in setup when the stream's preconfigured RTPDestination matches the client's unicast or
	 * multicast choice. In that case bind opens no sockets, and the transport string reports the
	 * destination's addresses.
	 */
	private boolean useRtpDestination = false;
	private String rtspSetupUrl = null;
	
	/**
	 * Built lazily on the first send from the stream's out host and the out port number, then
	 * reused.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	private IRTPPacketizer rtpPacketizer = null;

    /**
     * Lets the profile-level-id warnings in getProfileLevelIdBytes fire at most once per track.
     */
    private boolean profileLevelIdUnchecked = true;
    
    // rtp-info stuff
    private long rtpInfoSeq = -1;
    private long rtpInfoNTPTime = -1;

    /**
     * Creates the RTP and RTCP handlers bound to this track and draws an SSRC. stream stays null
     * here, so any lock-guarded accessor throws until setStream is called.
     */
    public RTPTrack(String trackId)
    {
    	rtpMessageHandler = new HandleRTPMessage(this);
    	rtcpMessageHandler = new HandleRTCPMessage(this);
    	trackInfo = new HashMap<String, String>();
        this.trackId = trackId;
        this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
    }

	public String getTrackId()
    {
        return trackId;
    }

    public void setTrackId(String trackId)
    {
        this.trackId = trackId;
    }

    public RTPStream getStream()
    {
        return stream;
    }
    
    public void setStream(RTPStream stream)
    {
        this.stream = stream;
    }

    /**
     * A per-track override wins; when it is null the stream's out host is used, which needs a
     * non-null stream.
     */
    public String getOutHost()
    {
    	return this.outHost == null ? this.stream.getOutHost() : this.outHost;
    }
    
    public void setOutHost(String outHost)
    {
    	this.outHost = outHost;
    }

    /**
     * Same fallback as getOutHost. extractCodecConfigFromTrackInfo sets the override from
     * connection data.
     */
    public String getHost()
    {
    	return this.host == null ? this.stream.getHost() : this.host;
    }
    
    public void setHost(String host)
    {
    	this.host = host;
    }

    public boolean isStreamTrack()
    {
        synchronized (stream.getStreamLock())
        {
            return (trackType == 0);
        }
    }

    public boolean isAudio()
    {
        synchronized (stream.getStreamLock())
        {
            return (trackType == 8);
        }
    }

    public boolean isVideo()
    {
        synchronized (stream.getStreamLock())
        {
            return (trackType == 9);
        }
    }

    public int getTrackType()
    {
        synchronized (stream.getStreamLock())
        {
            return trackType;
        }
    }

    public void setTrackType(int trackType)
    {
        synchronized (stream.getStreamLock())
        {
            this.trackType = trackType;
        }
    }
    
    /**
     * Copies the keys under the lock so the caller can iterate the list without holding the stream
     * lock.
     */
    public List<String> getTrackInfoKeys()
    {
    	List<String> keys = new ArrayList<String>();
        synchronized (stream.getStreamLock())
        {
        	keys.addAll(trackInfo.keySet());
        }
    	return keys;
   }

    public void addTrackInfo(String key, String value)
    {
        synchronized (stream.getStreamLock())
        {
            trackInfo.put(key, value);
        }
    }
    
    public String getTrackInfo(String key)
    {
        String value = null;
        synchronized (stream.getStreamLock())
        {
            value = trackInfo.get(key);
        }
        return value;
    }

    /**
     * Returns -1 when the RTP stream has no media stream yet; otherwise returns the codec id the
     * media stream was published with.
     */
    public int getVideoCodecId()
    {
    	int videoCodecId = -1;
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
		{
			videoCodecId = mediaStream.getPublishVideoCodecId();
		}
    	
    	return videoCodecId;
    }

    public int getAudioCodecId()
    {
    	int audioCodecId = -1;

		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
		{
			audioCodecId = mediaStream.getPublishAudioCodecId();
		}
    	
    	return audioCodecId;
    }

    /**
     * Parses codecConfig with the publish video codec id to fill both sizes. It does nothing for
     * non-video tracks, without a config, or when parsing returns null. Callers already hold the
     * stream lock, and Java monitors are reentrant, so the nested synchronized does not block.
     */
    private final void updateFrameDimensions()
    {
    	if (isVideo() && codecConfig != null)
    	{
    		ICodecConfigInfoVideo videoCCInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
    		if (videoCCInfo != null)
    		{
                synchronized (stream.getStreamLock())
                {
                	frameWidth = videoCCInfo.getFrameWidth();
                	frameHeight = videoCCInfo.getFrameHeight();
                	displayWidth = videoCCInfo.getDisplayWidth();
                	displayHeight = videoCCInfo.getDisplayHeight();
                }
    		}
    	}
    }
    
    /**
     * Tries a lazy update when the display width is unset. It then falls back to the frame width,
     * e.g. display 0 and frame 1280 gives 1280.
     */
    public int getDisplayWidth()
    {
        synchronized (stream.getStreamLock())
        {
        	if (displayWidth <= 0)
        		updateFrameDimensions();
    		return displayWidth > 0 ? displayWidth : frameWidth;
        }
    }
    
    
    /**
     * Returns 0 when neither a setter nor the codec config supplied a width.
     */
    public int getFrameWidth()
    {
        synchronized (stream.getStreamLock())
        {
        	if (frameWidth <= 0)
        		updateFrameDimensions();
        	
            return frameWidth;
        }
    }

    public void setFrameWidth(int frameWidth)
    {
        synchronized (stream.getStreamLock())
        {
            this.frameWidth = frameWidth;
        }
    }

    public void setDisplayWidth(int displayWidth)
    {
        synchronized (stream.getStreamLock())
        {
            this.displayWidth = displayWidth;
        }
    }

    /**
     * The same fallback as getDisplayWidth, e.g. display 0 and frame 720 gives 720.
     */
    public int getDisplayHeight()
    {
        synchronized (stream.getStreamLock())
        {
        	if (displayHeight <= 0)
        		updateFrameDimensions();
    		return displayHeight > 0 ? displayHeight : frameHeight;
        }
    }    
    
    public int getFrameHeight()
    {
        synchronized (stream.getStreamLock())
        {
        	if (frameHeight <= 0)
        		updateFrameDimensions();
        	
            return frameHeight;
        }
    }

    public void setDisplayHeight(int displayHeight)
    {
        synchronized (stream.getStreamLock())
        {
        	this.displayHeight = displayHeight;
        }
    }

    public void setFrameHeight(int frameHeight)
    {
        synchronized (stream.getStreamLock())
        {
            this.frameHeight = frameHeight;
        }
    }
    
    public boolean isCodecConfig()
    {
        synchronized (stream.getStreamLock())
        {
            return codecConfig != null;
        }
    }
    
    /**
     * Returns the stored array reference read under the lock, not a copy.
     */
    public byte[] getSPS()
    {
    	byte[] spsBytes = null;
        synchronized (stream.getStreamLock())
        {
            spsBytes = sps;
        }
        return spsBytes;
    }

    public List<byte[]> getPPS()
    {
    	List<byte[]> ppsBytes = null;
        synchronized (stream.getStreamLock())
        {
            ppsBytes = ppsList;
        }
        return ppsBytes;
    }

    public byte[] getCodecConfig()
    {
    	byte[] codecConfigBytes = null;
        synchronized (stream.getStreamLock())
        {
            codecConfigBytes = codecConfig;
        }
        return codecConfigBytes;
    }

    /**
     * Clears the SPS and PPS first, so a null config, or one that breakApartAVCC cannot split
     * (null result), leaves both null. A splittable AVCC record replaces them with its parts. The
     * split is tried for any track type.
     */
    public void setCodecConfig(byte[] codecConfig)
    {
        synchronized (stream.getStreamLock())
        {
            this.codecConfig = codecConfig;
            ppsList = null;
            sps = null;
            if (this.codecConfig != null)
            {
	            H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if (h264CodecConfigParts != null)
				{
					ppsList = h264CodecConfigParts.ppss;
					sps = h264CodecConfigParts.sps;
				}
            }
        }
    }
    
	/**
	 * Reads a hex-encoded entry from track info and decodes it. Returns null when the entry is
	 * absent.
	 */
	public byte[] getConfigBytes()
    {
        byte[] configBytes = null;

        String configHex = this.getTrackInfo(Base64.indexOf(1203 / 198, ""));
        if (configHex != null)
        	configBytes = BufferUtils.decodeHexString(configHex);
        
        return configBytes;
    }

	/**
	 * Returns the decoded profile-level-id bytes, or null when the entry is missing, not valid
	 * hex, or the stream is set to ignore it. A 3-byte value holds profile_idc, the constraint
	 * flags and level_idc.
	 */
	public byte[] getProfileLevelIdBytes()
    {
        byte[] profileLevelIdBytes = null;
        String profileLevelIdStr = this.getTrackInfo(Base64.indexOf(4 - 56, ""));
        boolean ignore_profile_level_id = getStream() == null ? false : getStream().isRTPIgnoreProfileLevelId();
        if (!ignore_profile_level_id && profileLevelIdStr != null)
        {
        	try
        	{
	            profileLevelIdBytes = BufferUtils.decodeHexString(profileLevelIdStr.replace("", "").replace("", ""));
        	}
        	catch(Exception e)
        	{
        		// invalid hex string
        		profileLevelIdBytes = null;
        	}
			// check to see if we can log a warning about profile_idc or level_idc
			if (profileLevelIdBytes != null && profileLevelIdUnchecked)
			{
				profileLevelIdUnchecked = false;
				
				// For the bytes 42 E0 1F, profile_idc is 0x42 = 66 and level_idc is 0x1F = 31.
				// Byte 1, the constraint flags, is not checked.
				if (profileLevelIdBytes.length == 3)
				{
					int profile_idc = profileLevelIdBytes[0] & 0xff;
					int level_idc = profileLevelIdBytes[2] & 0xff;
					
					boolean validProfile = H264Utils.isValidProfile(profile_idc);
					boolean validLevel = H264Utils.isValidLevel(level_idc);
					
					if (!validProfile)
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.indexOf(376 / 57, "")+profile_idc+JSON.split("", 100 + 5)+BufferUtils.encodeHexString(profileLevelIdBytes));
					if (!validLevel)
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.split("", 27 + 78)+level_idc+JSON.split("", 32 + 60)+BufferUtils.encodeHexString(profileLevelIdBytes));
				}
				else 
				{
					WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.indexOf(39 * 13, "")+BufferUtils.encodeHexString(profileLevelIdBytes));
				}
			}
        }

        return profileLevelIdBytes;
    }
    
    /**
     * Builds codec configuration from the track attributes. Video tracks get it from base64
     * SPS/PPS parameter sets, and audio tracks from a base64 or hex entry. It then reads
     * connection data for host, TTL and address count. Fields are written directly, without the
     * stream lock and without the AVCC split that setCodecConfig does.
     */
    public void extractCodecConfigFromTrackInfo()
    {
        boolean ignore_sprop_parameter_sets = stream.isRTPIgnoreSPropParameterSets();
        
        byte[] end_codecConfig = null;
        byte[] end_sps = null;
        List<byte[]> end_ppsList = null;
        
        if (isVideo())
        {
            // check for cd if we don't already have one
            if (end_codecConfig == null)
            {
        		// The parameter-set entry is dropped entirely when the stream is configured to
        		// ignore it, leaving video with no SPS or PPS.
        		String paramSetsStr = this.getTrackInfo(Base64.indexOf(33 * 35, ""));
        		
        		if (ignore_sprop_parameter_sets)
        			paramSetsStr = null;
        		
        		if (paramSetsStr != null)
        		{
        			// H264
        			// create cd
        			String[] paramSets = paramSetsStr.split(Base64.indexOf(303 / 54, ""));
        			int foundPPS = 0;
	        		for(int pi = 0; pi < paramSets.length; pi++)
	        		{
        				// Blank pieces, such as one after a trailing separator, are skipped before
        				// base64 decoding.
        				if (paramSets[pi].trim().length() > 0)
        				{
    	        			byte[] nalData = Base64.decode(paramSets[pi].trim());
    	        			if (nalData != null)
    	        			{
    	        				// The low five bits of the first NAL byte give the unit type: 7 is
    	        				// kept as the SPS (a later one replaces an earlier one), 8 is
    	        				// appended as a PPS, and other types are dropped.
    	        				int nal_ref_idc = nalData[0] & 0x1f;
    	        				if (nal_ref_idc == 7)
    	        				{
    	        					end_sps = nalData;
    	        				}
    	        				else if (nal_ref_idc == 8)
    	        				{
    	        					if (end_ppsList == null)
    	        						end_ppsList = new ArrayList<byte[]>();
    	        					end_ppsList.add(nalData);
    	        					foundPPS++;
    	        				}
    	        			}
        				}
	        		}
	        		
	        		// if we got at least 1 sps and 1 pps, use them
                	if (end_sps != null && foundPPS > 0)
                	{
                		try
                    	{
                			// create cd
                    		end_codecConfig = RTPUtils.formatH264CodecConfig(end_sps, end_ppsList, getProfileLevelIdBytes());
                    	}
                    	catch(Exception ce)
                		{
                    		WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.indexOf(35 - -32, "")+ce.toString());
                		}
            		}
                	else
                	{
                		// error cases
                		if (end_sps == null)
                		{
                			WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.split("", 202 / 44));
                		}

                		if (end_ppsList == null)
                		{
                			WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.indexOf(50 - 25, ""));
                		}
                		else if (end_ppsList.size() == 0)
                		{
                			WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.split("", 636 / 100));
                		}
                	}
        		}

            }
        }
        else if (isAudio())
        {
            // The base64 config is used only when the attribute compares equal, ignoring case, to
            // the expected value.
            String audioInfoStr = getTrackInfo(Base64.indexOf(31 * 13, ""));
            if (audioInfoStr != null && audioInfoStr.equalsIgnoreCase(JSON.split("", 55 * 27)))
            {
            	String codecConfigBase64 = getTrackInfo(JSON.split("", 63 - -6));
            	if (codecConfigBase64 != null)
                	end_codecConfig = Base64.decode(codecConfigBase64);
            }
            
            // a hex encoded codec config overrides the one above
            String codecConfigHex = getTrackInfo(Base64.indexOf(31 * 15, ""));
            if (codecConfigHex != null)
            	end_codecConfig = BufferUtils.decodeHexString(codecConfigHex);
        }
        
    	// if we have a codec config, then set it
    	if (end_codecConfig != null)
    		this.codecConfig = end_codecConfig;
        
        // if we are on VIDEO, then keep the SPS/PPS found above
    	if (isVideo())
    	{
    		this.sps = end_sps;
    		this.ppsList = end_ppsList;
    	}

        // extract ip address (if found)
        String hostInfoStr = this.getTrackInfo(Base64.indexOf(110 - 23, ""));
        if (hostInfoStr == null)
        	hostInfoStr = this.getStream().getStreamInfo(Base64.indexOf(18 + 14, ""));
        
        if (hostInfoStr != null)
        {
        	String[] parts = hostInfoStr.split(JSON.split("", 35 * 55));
        	// Fewer than three fields means the entry is ignored and host, TTL and address count
        	// keep their values.
        	if (parts.length >= 3)
        	{
        		// third field holds the address, optionally followed by ttl and address count
        		String ip = parts[2];
        		int ttl = -1;
        		int addressCount = -1;
        		
        		if (ip.indexOf("") >= 0)
        		{
        			int val = -1;
        			
        			String[] parts2 = ip.split("");
        			
        			if (parts2.length > 0)
        				ip = parts2[0];
        			
        			if (parts2.length > 1)
        			{
        				// Parse failures leave val at -1, so an unparsable TTL or count never
        				// replaces the current one.
        				try {val = Integer.parseInt(parts2[1]);}catch(Exception ep){};
        				if (val >= 0)
        					ttl = val;
        			}
        			
        			if (parts2.length > 2)
        			{
        				val = -1;
        				try {val = Integer.parseInt(parts2[2]);}catch(Exception ep){};
        				if (val >= 0)
        					addressCount = val;
        			}
        		}
        		
        		// Setting host makes getHost return this address instead of the stream's host.
        		host = ip;
        		if (ttl >= 0)
        			rtpTTL = rtcpTTL = ttl;
        		if (addressCount >= 0)
        			rtpAddressCount = rtcpAddressCount = addressCount;
        	}
        }
    }

    /**
     * These four accessors synchronize on the track object, not on the stream lock used elsewhere.
     */
    public synchronized int getRTPOutPortNum()
    {
        return rtpOutPortNum;
    }
    
    public synchronized void setRTPOutPortNum(int rtpOutPortNum)
    {
        this.rtpOutPortNum = rtpOutPortNum;
    }
    
    public synchronized int getRTCPOutPortNum()
    {
        return rtcpOutPortNum;
    }

    public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
    {
        this.rtcpOutPortNum = rtcpOutPortNum;
    }
    
    public IVHost getVHost()
    {
    	return stream.getVHost();
    }
    
    /**
     * Returns null when the stream has no virtual host; callers such as bind then fail on the
     * null.
     */
    public RTPContext getRTPContext()
    {
    	IVHost vHost = stream.getVHost();
    	if (vHost != null)
    		return vHost.getRTPContext();
    	return null;
    }
    
    /**
     * Pushes the wrapped flag to the packetizer, then opens the RTP port and, if enabled, the RTCP
     * port. Both are skipped when an RTP destination is used or the track is interleaved. Existing
     * port objects are reused, and their handler, TTL and address count are reapplied on every
     * call.
     */
    public void bind()
    {
    	IRTPPacketizer packetizer = this.getRTPPacketizer();
    	if (packetizer != null)
    		packetizer.setRTPWrapped(rtpWrapped);
    	
    	if (!useRtpDestination && !interleaved)
    	{
    		String bindAddress = resolveBindAddress();
    		
        	// getOutHost() will return the stream out host or the out host for this track (set via the module(s))
        	String outHost = getOutHost();
        	if (outHost == null)
        		outHost = this.getRTPStream().getOutHost();
                
            // When publishing, the bind address decides multicast; when playing, the out host
            // does.
            boolean isOutHostMulticast = false;
            if (this.getRTPStream().isModePublish())
            {
            	// if the stream is being published to then listen to the incoming data on the first address
                isOutHostMulticast = NetworkUtils.isAddressMulticast(bindAddress);
            }
            else
            {
                isOutHostMulticast = NetworkUtils.isAddressMulticast(outHost);
            }
            
            // Unicast with no local port reserves an even/odd pair from the context, e.g. base
            // 6970 gives RTP 6970 and RTCP 6971. Multicast keeps the port numbers already set, for
            // example from SDP.
            if (!isOutHostMulticast && rtpInPortNum < 0)
            {
            	// only get ports if not multicast
            	int basePortNum = this.getRTPContext().acquireUDPPortPair();
            	this.rtpInPortNum = basePortNum;
            	this.rtcpInPortNum = basePortNum + 1;
            }
            
            // Mode 1 is passed for publishing and 2 for playback.
            int streamMode = 2;
            
            if (getRTPStream().isModePublish())
            	streamMode = 1;
            
            if (rtpPort == null)
            {
            	rtpPort = new RTPPort(bindAddress, rtpInPortNum, outHost, rtpOutPortNum, isOutHostMulticast);
            	rtpPort.setTrack(this);
            }
            if (rtpPort != null)
            {
                rtpPort.setHandler(rtpMessageHandler);
                rtpPort.setTTL(rtpTTL);
                rtpPort.setAddressCount(rtpAddressCount);
                rtpPort.bind(streamMode);
            }
            
            // RTCP is skipped when setup saw only one client port, or when setRTCP(false) was
            // called.
            if (isRTCP())
            {
	            if (rtcpPort == null)
	            {
	            	rtcpPort = new RTPPort(bindAddress, rtcpInPortNum, outHost, rtcpOutPortNum, isOutHostMulticast);
	            	rtcpPort.setTrack(this);
	            }
	            if (rtcpPort != null)
	            {
	                rtcpPort.setHandler(rtcpMessageHandler);
	                rtcpPort.setTTL(rtcpTTL);
	                rtcpPort.setAddressCount(rtcpAddressCount);
	                rtcpPort.bind(streamMode);
	            }
            }
    	}
    	
    	// Re-enables logging of the first interleaved send failure for this binding.
    	logRtpSendError = true;
    	logRtcpSendError = true;
	}

    /**
     * Shuts down both ports and returns the reserved local ports to the context, then marks them
     * unset so a later addPorts or bind reserves new ones.
     */
    public void unbind()
    {
        if (rtpPort != null)
        	rtpPort.shutdown();
        rtpPort = null;
        if (rtcpPort != null)
        	rtcpPort.shutdown();
        rtcpPort = null;
    	if (rtpInPortNum > 0)
    	{
    		RTPContext rtpContext = this.getRTPContext();
    		
    		// An even RTP port with RTCP at +1, e.g. 6970 and 6971, came from one acquire and is
    		// released once. Any other combination releases each number separately.
    		if (rtpInPortNum % 2 == 0 && rtpInPortNum + 1 == rtcpInPortNum)
    		{
    			// ports form a pair, release it once
    			rtpContext.releaseUDPPortPair(rtpInPortNum);
    		}
    		else
    		{
	    		rtpContext.releaseUDPPortPair(rtpInPortNum);
	    		rtpContext.releaseUDPPortPair(rtcpInPortNum);
    		}
    	}
	    rtpInPortNum = -1;
	    rtcpInPortNum = -1;
    }

    /**
     * Unbinds the ports, then lets the depacketizer clean up for this track and drops it, so a
     * later setup must create a new one.
     */
    public void shutdown(RTPRequestStatus status)
    {
        unbind();
        if (dePacketizer != null)
        	dePacketizer.shutdown(this);
        dePacketizer = null;
    }
    
    /**
     * A multicast host, or any non-RTSP stream, binds to the track or stream host. RTSP unicast
     * binds to the local IP the RTSP connection arrived on.
     */
    private final String resolveBindAddress()
    {
        String bindAddress = null;

    	boolean isHostMulticast = false;
    	
    	// we have different bind logic for negotiated stuff
    	String host = this.getHost();
    	if (host != null && host.length() > 0)
    	{
        	// if host is a multicast, use it as the bind port
            isHostMulticast = NetworkUtils.isAddressMulticast(host);
    	}
    	
    	if (isHostMulticast || !stream.isRTSP())
    	{
    		bindAddress = this.getHost();
    	}
    	else
    	{
    		// For a non-multicast, we only bind to the IP on which the connection was made
    		bindAddress = stream.getRTSPBindIpAddress();
    	}
    	return bindAddress;
    }
    
    /**
     * Reserves a new pair only when both local ports are unset (0 or negative). setup sets both to
     * 0 to force this; a positive port from SDP is otherwise kept.
     */
    public void addPorts()
    {
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
    	{
	    	int basePortNum1 = -1;
	    	int basePortNum2 = -1;
	    	
	    	basePortNum1 = this.getRTPContext().acquireUDPPortPair();
    		basePortNum2 = basePortNum1 +1;
	    	
	    	this.rtpInPortNum = basePortNum1;
	    	this.rtcpInPortNum = basePortNum2;
    	}    	
    }

    /**
     * These setters write without any lock, unlike the size and type setters.
     */
    public void setRTPInPortNum(int portNum)
    {
    	this.rtpInPortNum = portNum;
    }

    public void setRTCPInPortNum(int portNum)
    {
    	this.rtcpInPortNum = portNum;
    }
    
    public int getRTPInPortNum()
    {
        return rtpInPortNum;
    }

    public int getRTCPInPortNum()
    {
        return rtcpInPortNum;
    }

    public RTPPort getRTPPort()
    {
    	return rtpPort;
    }

    public RTPPort getRTCPPort()
    {
    	return rtcpPort;
    }
    
    /**
     * Only interleaved tracks register: the out port numbers act as channel numbers, so the
     * session can route $-framed data to this track's handlers.
     */
    public void attachToWMSSession(RtmpSessionInfo sessionInfo)
    {
    	if (interleaved)
    	{
    		sessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
    		sessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
    	}
    }

    /**
     * Clears every interleave handler registered on the session, not just this track's two
     * channels.
     */
    public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
    {
    	sessionInfo.clearRTPInterleaveHandler();
    }
    

    /**
     * A jitter-triggered call skips binding, so ports are opened only on the first record or play.
     */
    public void record(RTPRequestStatus status, boolean jitter)
    {
    	if (!jitter)
    		bind();
    }

    public void play(RTPRequestStatus status, boolean jitter)
    {
        if (!jitter)
        	bind();
    }
    
    public void pause(RTPRequestStatus status)
    {
    }

    public int getTimescale()
    {
        synchronized (stream.getStreamLock())
        {
            return timescale;
        }
    }

    public void setTimescale(int timescale)
    {
        synchronized (stream.getStreamLock())
        {
            this.timescale = timescale;
        }
    }

    public int getChannelCount()
    {
        synchronized (stream.getStreamLock())
        {
            return channelCount;
        }
    }

    public void setChannelCount(int channelCount)
    {
        synchronized (stream.getStreamLock())
        {
            this.channelCount = channelCount;
        }
    }

    public String getSampleType()
    {
        synchronized (stream.getStreamLock())
        {
            return sampleType;
        }
    }

    public void setSampleType(String sampleType)
    {
        synchronized (stream.getStreamLock())
        {
            this.sampleType = sampleType;
        }
    }

    public RTPStream getRTPStream()
    {
        return stream;
    }
    
    /**
     * Drops the port references without shutting them down or releasing port numbers, unlike
     * unbind.
     */
    public void clearPorts()
    {
        synchronized (stream.getStreamLock())
        {
        	rtpPort = null;
        	rtcpPort = null;
        }
    }

	/**
	 * Parses the client's Transport header into port numbers, TTL, interleaving and unicast or
	 * multicast choice. It then prepares the depacketizer (publish) or matches the stream's RTP
	 * destination (play), and reserves local ports when UDP is needed. Errors inside the locked
	 * block are swallowed; only earlier failures are logged.
	 */
	public void setup(RTPRequestStatus status, String requestTransport)
	{
    	try
    	{
        	String rtspLocalBind = null;
        	boolean transportMulticast = false;
        	
        	// parse the transport for the port numbers and
        	// whether the transport is multi-cast or not
        	if (requestTransport != null)
        	{
        		// NOTE: client transport request
                requestTransport = getRTPStream().transportFindBestMatch(requestTransport);
                String[] transportStrs = requestTransport.split(JSON.split("", 197 / 61));
        		for(int t = 0; t < transportStrs.length; t++)
        		{
        			String transportItem = transportStrs[t].trim();
        			if (transportItem.length() <= 0)
        				continue;
        			if (t == 0)
        				rtspLocalBind = transportItem;
        			// If both multicast and unicast items appear, the last one wins.
        			if (transportItem.startsWith(JSON.split("", 73 + 10)))
        			{
        				transportMulticast = true;
        			}
                	else if (transportItem.startsWith(Base64.indexOf(55 * 15, "")))
                	{
                		transportMulticast = false;
                	}
                	else if (transportItem.startsWith(Base64.indexOf(23 * 7, "")))
                    {
                		// Text after the first cut point is discarded, and the value after the key
                		// is split into ports. Two ports set RTP and RTCP; one port sets RTP only
                		// and turns RTCP off. Parse failures keep the previous numbers.
                		int p1 = transportItem.indexOf("");
                		if (p1 >= 0)
                			transportItem = transportItem.substring(0, p1);
	                	p1 = transportItem.indexOf("");
	                	if (p1 < 0)
	                		p1 = transportItem.indexOf("");
	                    if(p1 >= 0)
	                    {
	                		String[] str2 = (transportItem.substring(p1+1)).split(JSON.split("", 534 / 79));
	                		if (str2.length >= 2)
	                		{
		                    	try
								{
		                			rtpOutPortNum = Integer.parseInt(str2[0]);
			                		rtcpOutPortNum = Integer.parseInt(str2[1]);
								}
								catch (Exception e)
								{
								};
	                		}
	                		else if (str2.length >= 1)
	                		{
		                    	try
								{
		                			rtpOutPortNum = Integer.parseInt(str2[0]);
		                    		this.setRTCP(false);
								}
								catch (Exception e)
								{
								};
	                		}
	                    }
                    }
                	else if (transportItem.startsWith(Base64.indexOf(59 - 54, "")))
                    {
                		int p1 = transportItem.indexOf("");
                		if (p1 >= 0)
                		{
                			String ttlstr = transportItem.substring(p1+1);
                			int val = -1;
                			try
							{
								val = Integer.parseInt(ttlstr);
							}
							catch (Exception e)
							{
							};
                			// Only positive TTLs are accepted, and they apply to both RTP and
                			// RTCP.
                			if (val > 0)
                				rtpTTL = rtcpTTL = val;
                		}
                    }
                	else if (transportItem.startsWith(JSON.split("", -57 - 51)))
                	{
                	    // extract ports						                    
                		interleaved = true;	
                		
                		int p1 = transportItem.indexOf("");
                	    if (p1 < 0)
                	    	p1 = transportItem.indexOf("");

                	    if(p1 >= 0)
                	    {
                	    	String[] ports = (transportItem.substring(p1+1)).split(JSON.split("", 871 / 142));
                	    	if (ports.length >= 2)
                	    	{
                	    		try
	                    		{
	                    			rtpOutPortNum = Integer.parseInt(ports[0]);
	                    			rtcpOutPortNum = Integer.parseInt(ports[1]);
	                    		}
	                    		catch(Exception e)
	                    		{
	                    		}
                	    	}
                	    	else if (ports.length >= 1)
                	    	{
	                    		try
	                    		{
	                    			rtpOutPortNum = Integer.parseInt(ports[0]);
	                    			this.setRTCP(false);
	                    		}
	                    		catch(Exception e)
	                    		{
	                    		}
                	    	}
                	    }
                	}
        		}
        	}
        	
        	RTPContext rtpContext = getRTPStream().getRTPContext();

            try
            {
                // Everything from here runs under the stream lock so the depacketizer and port
                // state change together with packet handling.
                synchronized (stream.getStreamLock())
                {
                	if (getRTPStream().isModePublish())
                	{
                        // The name comes from announce; the matching item may be missing, in which
                        // case only a warning is logged.
                        RTPDePacketizerItem dePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);

                        IApplicationInstance appInstance = getRTPStream().getAppInstance();
                        
                        // bind to get UDP datagrams
                		if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
                		{
                			boolean isHostMulticast = false;
                			String rtspBindIpAddress = resolveBindAddress();
	                		if (rtspBindIpAddress != null)
	                			isHostMulticast = NetworkUtils.isAddressMulticast(rtspBindIpAddress);
	                		
	                		// since we don't known the first timestamp yet, wait to get the first end-to-end packet
	                		this.setWaitForFirstEnd(!this.isInterleaved() && isHostMulticast);
                		}

                		// NOTE: we can get a null depacketizer if we can't find an implementation
						if (dePacketizerItem != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.split("", 11 * 25)+this.getSampleType()+"");

						// NOTE: we need to call startup for de-packetizer to rely info from correct RTPTrack
						if (dePacketizer != null)
							dePacketizer.startup(this);
                	}
                	else
                	{
				        if (rtspLocalBind != null)
				        {
				        	RTPStream rtpStream = getRTPStream();
				        	
				        	// check for matching client RTPDestination data for UNICAST/MULTICAST
    						RTPDestination rtpDestination = rtpStream.getRTPDestination();
    						if (rtpDestination != null)
    						{
    							// A unicast/multicast mismatch removes the destination from the
    							// stream, which also affects the other tracks of that stream.
    							if (transportMulticast != rtpDestination.isMulticast())
    							{
    								rtpStream.setRTPDestination(null);
    							}
    							else
    							{
    								// transports match
    								useRtpDestination = true;
    								// For a multicast destination, its TTL is copied onto the
    								// existing RTP and RTCP port objects.
    								if (rtpDestination.isMulticast())
    								{
    									RTPPort rtpPort = getRTPPort();
    									rtpPort.setTTL(rtpDestination.getTTL());
    									RTPPort rtcpPort = getRTCPPort();
    									rtcpPort.setTTL(rtpDestination.getTTL());
    								}
    							}
    						}
				        	
				        	if (!useRtpDestination)
				        	{
				        		// For MPEG-TS output the profile prefix decides whether packets
				        		// are RTP-wrapped; any other prefix keeps the current value.
				        		if (rtpStream.isMPEGTSOut())
				        		{
				        			// relay auto detect
				        			if (rtspLocalBind.startsWith(JSON.split("", 53 - 50)))
				        				rtpWrapped = false;
				        			else if (rtspLocalBind.startsWith(JSON.split("", -60 - -47)))
				        				rtpWrapped = true;
				        		}
				        		
				        		// switch to interleaved mode with automatically allocated channels
    					        if (rtspLocalBind.endsWith(Base64.indexOf(11 * 47, "")) && !interleaved)
    					        {
    		                        int portNumber = this.getStream().getAutoAllocateInterleavePorts();
                                    interleaved = true;	
                                    autoAllocatedInterleave = true;
                                    rtpOutPortNum = portNumber;
                                    rtcpOutPortNum = portNumber + 1;
    					        }
				        	}
				        }
                	}
                	
                	// get the ports if we are not interleaved or using a destination
                	if (!useRtpDestination && !interleaved)
    				{
                		boolean isHostMulticast = false;

                        // we have different bind logic for negotiated stuff
                    	String host = this.getHost();
                    	if (host != null && host.length() > 0)
                    	{
                            isHostMulticast = NetworkUtils.isAddressMulticast(host);
                    	}

                		// RTSP unicast that is not pinned to SDP ports has any earlier port
                		// numbers discarded, so addPorts always reserves a fresh pair. Otherwise
                		// addPorts keeps the existing ports when either is positive.
                		if (!isHostMulticast && (stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts()))
                		{
                			// For a non-multicast, we only bind to the IP on which the connection was made
                			// and assign any available port number
                        	this.rtpInPortNum = 0;
                        	this.rtcpInPortNum = 0;
                		}
                		
                		
                		this.addPorts();
    				}
                }
            }
            catch (Exception e)
            {
            }
    	}
    	catch(Exception e)
    	{
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(-2 - -34, "")+e.toString());
        	e.printStackTrace();
    	}
	}

    public String getAnnounceData()
    {
        return announceData;
    }

    public void setAnnounceData(String announceData)
    {
        this.announceData = announceData;
    }

    public IRTPDePacketizer getRTPDePacketizer()
    {
        IRTPDePacketizer dePacketizer = null;
        synchronized (stream.getStreamLock())
        {
        	dePacketizer = this.dePacketizer;
        }
        return dePacketizer;
    }

    public String getRTPDePacketizerName()
    {
    	String dePacketizerName = null;
        synchronized (stream.getStreamLock())
        {
        	dePacketizerName = this.dePacketizerName;
        }
        return dePacketizerName;
    }
    
    public void setRTPDePacketizerName(String dePacketizerName)
    {
    	this.dePacketizerName = dePacketizerName;
    }
    
	/**
	 * Resolves the depacketizer name from the RTP context if it is not already set. If none is
	 * found, the status becomes RTSP 461 (Unsupported Transport) so the request is refused.
	 */
	public void announce(RTPRequestStatus status)
	{
    	try
    	{
    		if(dePacketizerName == null)
    		{
				dePacketizerName = this.getRTPStream().getRTPContext().getDePacketizerName(this);
    		}
			if (dePacketizerName == null)
			{
				// return an error
				RTSPStatics.setStatus(status, 461, JSON.split("", 573 / 144));
			}
    	}
    	catch(Exception e)
    	{
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.split("", -12 - 32)+e.toString());
    	}
	}

	/**
	 * Builds the Transport reply from the best-matching request option. The appended part depends
	 * on the mode: destination addresses, auto-allocated channels, or local server ports.
	 * Interleaved tracks with client-chosen channels get nothing appended, not even the SSRC.
	 */
	public String getTransportStr(String requestTransport)
	{
        RTPStream rtpStream = getRTPStream();
		String transportStr = rtpStream.transportFindBestMatch(requestTransport);

		String ssrcStr = "";
		// In mode 1 the SSRC is left-padded to eight upper-case hex digits, e.g. 0x1A2B becomes
		// 00001A2B.
		if(rtpStream.getMode() == 1)
		{
			String tmpSSRC = Long.toHexString(getSSRC());
	        while(tmpSSRC.length() < 8)
	        	tmpSSRC = "0"+tmpSSRC;
	        tmpSSRC = tmpSSRC.toUpperCase();
	        ssrcStr = Base64.indexOf(1413 / 230, "")+tmpSSRC;
		}
		
		if (useRtpDestination)
		{
			RTPDestination rtpDestination = rtpStream.getRTPDestination();
			if (rtpDestination != null)
			{
				String host = null;
				int port = -1;
				
				// A whole-stream destination wins; otherwise video or audio host and port are
				// chosen by track type, and RTCP is reported at port+1.
				if (rtpDestination.isStream())
				{
					host = rtpDestination.getHost();
					port = rtpDestination.getStreamPort();
				}
				else if (isVideo())
				{
					host = rtpDestination.getVideoHost();
					port = rtpDestination.getVideoPort();
				}
				else
				{
					host = rtpDestination.getAudioHost();
					port = rtpDestination.getAudioPort();
				}
					
				transportStr += Base64.indexOf(1194 / 175, "")+host+JSON.split("", 29 * 61)+port+""+(port+1)+JSON.split("\"nop ", 9 * 49)+rtpDestination.getTTL()+ssrcStr;
			}
		}
		else if (autoAllocatedInterleave)
		{
			transportStr += JSON.split("", 97 - 42)+rtpOutPortNum+(isRTCP() ? ""+rtcpOutPortNum : "")+ssrcStr;
		}
		else if (!interleaved)
		{
			// The RTSP connection IP is preferred; when it is null or equals the compared
			// constant, the track's host is used instead.
			String host = getStream().getRTSPConnectionIpAddress();
			if (host == null)
			{
				host = this.getHost();
			}
			else 
			{
				if (host.equals(Base64.indexOf(925 / 154, "")))
				{
					host = this.getHost();
				}
			}

			// Advertises the locally reserved ports, with the RTCP port only when RTCP is enabled.
			transportStr += JSON.split("", 1050 / 164)+host+JSON.split("", 59 * 63)+getRTPInPortNum()+(isRTCP() ? ""+getRTCPInPortNum() : "")+ssrcStr;
		}
        WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.indexOf(11 * 31, "") + transportStr);
        
		return transportStr;
	}
	
	public void setInterleaved(boolean interleaved)
	{
		synchronized (stream.getStreamLock())
        {
			this.interleaved = interleaved;
        }
	}

	public boolean isInterleaved()
	{
		synchronized (stream.getStreamLock())
        {
	        return interleaved;
        }
	}
	
	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int val)
	{
		this.samplesPerFrame = val;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean val)
	{
		waitForFirstEnd = val;
	}

	/**
	 * Delegates to the stream, passing this track so the stream knows which track's latency is
	 * reported.
	 */
	public void checkSendMetadata(long packetLatency)
	{
        stream.checkSendMetadata(packetLatency, this);
	}

    /**
     * Receives RTCP datagrams or interleaved RTCP chunks. It marks the stream active and feeds the
     * depacketizer under the stream lock, then counts bytes outside the lock. Finally it flushes
     * queued direct messages under the lock again. The cast assumes the media stream is a
     * MediaStream.
     */
    class HandleRTCPMessage implements IRTPMessageHandler
    {
    	RTPTrack track = null;
    	
		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}
    	
    	public void handleMessage(SocketAddress remoteAddress, byte[] message, int offset, int length)
		{
            RTPStream rtpStream = track.getRTPStream();
            Object streamLock = rtpStream.getStreamLock();
            synchronized (streamLock)
            {
	            rtpStream.touch();
	            if (dePacketizer != null)
	            	dePacketizer.handleRTCPPacket(remoteAddress, track, message, offset, length);
            }
            rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
            IMediaStream mediastream = rtpStream.getStream();
            if (mediastream != null)
            {
                mediastream.getMediaIOPerformance().incrementMessagesIn(length, 1);
                if (((MediaStream) mediastream).isSendDirectMessages()) {
                    synchronized (streamLock) {
                        ((MediaStream) mediastream).processSendDirectMessages();
                    }
                }
            }
		}
    };
    
    /**
     * Same flow as the RTCP handler, but calls handleRTPPacket. Packets arriving before setup
     * creates the depacketizer are only counted.
     */
    class HandleRTPMessage implements IRTPMessageHandler
    {
    	private RTPTrack track = null;

    	public HandleRTPMessage(RTPTrack track)
    	{
    		this.track = track;
    	}
    	
		public void handleMessage(SocketAddress remoteAddress, byte[] message, int offset, int length)
		{
            RTPStream rtpStream = track.getRTPStream();
            Object streamLock = rtpStream.getStreamLock();
            synchronized (streamLock)
            {
	            rtpStream.touch();
	            if (dePacketizer != null)
	            	dePacketizer.handleRTPPacket(remoteAddress, track, message, offset, length);
            }
            rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
            IMediaStream mediastream = rtpStream.getStream();
            if (mediastream != null)
            {
                mediastream.getMediaIOPerformance().incrementMessagesIn(length, 1);
                if (((MediaStream) mediastream).isSendDirectMessages()) {
                    synchronized (streamLock) {
                        ((MediaStream) mediastream).processSendDirectMessages();
                    }
                }
            }
		}
    };

	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int mtu)
	{
		this.maxPacketSize = mtu;
	}
	
	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}
	
	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType()
	{
		return rtpMapType;
	}
	
	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getMMapType()
	{
		return mmapType;
	}
	
	public void setMMapType(int mmapType)
	{
		this.mmapType = mmapType;
	}

	/**
	 * A positive MPEG-TS bitrate configured on the stream for the track's type overrides the
	 * stored value. For example, stored 500000 with a video TS bitrate of 2000000 gives 2000000,
	 * and a TS value of 0 keeps 500000.
	 */
	public int getBitrate()
	{
		int N = bitrate;
		
		RTPStream rtpStream = this.getRTPStream();

		if (rtpStream != null)
		{
			if (isAudio())
			{
				int audioBitsPerSecond = rtpStream.getMPEGTSAudioBitrate();
				if (audioBitsPerSecond > 0)
					N = audioBitsPerSecond;
			}
			else if (isVideo())
			{
				int videoBitsPerSecond = rtpStream.getMPEGTSVideoBitrate();
				if (videoBitsPerSecond > 0)
					N = videoBitsPerSecond;
			}
		}
		
		return N;
	}

	public void setBitrate(int N)
	{
		this.bitrate = N;
	}

	/**
	 * Stays null until an out port above 0 is known. It uses the stream's out host, not the
	 * per-track override from getOutHost.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String host = this.getRTPStream().getOutHost();
			int port = this.getRTPOutPortNum();
			if (port > 0)
			{
				rtpOutAddress = new InetSocketAddress(host, port);
			}
		}
		
		return rtpOutAddress;
	}

	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String host = this.getRTPStream().getOutHost();
			int port = this.getRTCPOutPortNum();
			if (port > 0)
			{
				rtcpOutAddress = new InetSocketAddress(host, port);
			}
		}
		
		return rtcpOutAddress;
	}
	
	/**
	 * Interleaved sends write a 4-byte header: 36 ('$'), the channel masked to 7 bits, and a
	 * 16-bit length. For example, channel 2 and length 1200 give 24 02 04 B0, followed by the
	 * payload. Otherwise the packet goes from the RTP port to the out address. The I/O counters
	 * are incremented even when the write failed or no address exists.
	 */
	public void sendRTPMessage(OutputStream inStream, byte[] message, int offset, int length)
	{
		if (interleaved)
		{
			try
			{
				// interleaved header: '$', channel, 2 byte length
				byte[] tcpHeader = new byte[4];
				tcpHeader[0] = 36;
				tcpHeader[1] = (byte)(rtpOutPortNum & 127);
				BufferUtils.intToByteArray(length, tcpHeader, 2, 2);
				inStream.write(tcpHeader, 0, tcpHeader.length);
				inStream.write(message, offset, length);
			}
			catch(Exception e)
			{
				if (logRtpSendError)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.indexOf(446 / 87, "") + e.toString());
				logRtpSendError = false;
			}
		}
		else
		{
			InetSocketAddress rtpOutAddress = this.getRTPOutAddress();
			if (rtpOutAddress != null)
			{
				this.getRTPPort().sendResponse(message, offset, length, rtpOutAddress);
			}
		}

        stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
        IMediaStream mediastream = stream.getStream();
        if (mediastream != null)
            mediastream.getMediaIOPerformance().incrementMessagesOut(length, 1);
	}
	
	/**
	 * Returns the bytes written only for interleaved sends, e.g. 4 + 60 = 64 for a 60-byte report.
	 * UDP sends and failed writes return 0.
	 */
	public int sendRCTPMessage(OutputStream inStream, byte[] message, int offset, int length)
	{
		int sendLength = 0;
		
		if (interleaved)
		{
			try
			{
				// interleaved header: '$', channel, 2 byte length
				byte[] tcpHeader = new byte[4];
				tcpHeader[0] = 36;
				tcpHeader[1] = (byte)(rtcpOutPortNum  & 127);
				BufferUtils.intToByteArray(length, tcpHeader, 2, 2);
				inStream.write(tcpHeader, 0, tcpHeader.length);
				inStream.write(message, offset, length);
				sendLength += tcpHeader.length + length;
			}
			catch(Exception e)
			{
				if (logRtcpSendError)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(JSON.split("", 39 * 49) + e.toString());
				logRtcpSendError = false;
			}
		}
		else
		{
			InetSocketAddress rtcpOutAddress = this.getRTCPOutAddress();
			if (rtcpOutAddress != null)
			{
				this.getRTCPPort().sendResponse(message, offset, length, rtcpOutAddress);
			}
		}

        stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
        IMediaStream mediastream = stream.getStream();
        if (mediastream != null)
            mediastream.getMediaIOPerformance().incrementMessagesOut(length, 1);

        return sendLength;
	}

    public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}

    public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}
    
    public boolean isRTCP()
    {
    	return rtcp;
    }
    
    public void setRTCP(boolean enabled)
    {
    	rtcp = enabled;
    }

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean val)
	{
		this.rtpWrapped = val;
	}
	
	/**
	 * Silently does nothing when no RTP stream or media stream exists yet.
	 */
	public void setPublishVideoCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream == null)
			return;

		IMediaStream mediaStream = rtpStream.getStream();
		if (mediaStream == null)
			return;
		
		mediaStream.setPublishVideoCodecId(codecId);
	}
	
	public void setPublishAudioCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream == null)
			return;

		IMediaStream mediaStream = rtpStream.getStream();
		if (mediaStream == null)
			return;
		
		mediaStream.setPublishAudioCodecId(codecId);
	}

	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int ttl)
	{
		rtcpTTL = ttl;
	}
	
	public String getRTSPSetupURL()
	{
		return rtspSetupUrl;
	}
	
	public void setRTSPSetupURL(String rtspSetupUrl)
	{
		this.rtspSetupUrl = rtspSetupUrl;
	}
	
	 public long getRTPInfoSeq()
	 {
	 	return rtpInfoSeq;
	 }
	 
	 public void setRTPInfoSeq(long val)
	 {
	 	this.rtpInfoSeq = val;
	 }
	 
	 public long getRTPInfoNTPTime()
	 {
	 	return rtpInfoNTPTime;
	 }
	 
	 public void setRTPInfoNTPTime(long val)
	 {
	 	this.rtpInfoNTPTime = val;
	 }
}
