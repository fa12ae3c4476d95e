/*
 * Declares the contract for a virtual host: numeric constants for license counters, protocol
 * counters, codecs, file formats and message content types, plus methods over its clients,
 * applications, thread pools, timeouts, idle workers, streaming lists and configuration. Only
 * signatures and constants appear, so every behavior comes from implementing classes. Many methods
 * come in pairs that callers use together, such as init with shutdown, add with remove for each
 * listener kind, and get with set for each tunable value. Three getters return the ThreadPool
 * class, whose constructor takes the IVHost it serves.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost
{
	public static final String VHOST_DEFAULT = "_defaultVHost_";
	
	/**
	 * License counter slots are dense indices starting at 0 with no gaps, so they can index an
	 * array of LICENSECOUNTER_TOTAL entries.
	 */
	public static final int LICENSECOUNTER_PUBLISHER = 0;
	public static final int LICENSECOUNTER_TRANSCODE_DECODE = 1;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODE = 2;
	public static final int LICENSECOUNTER_NDVR = 3;
	public static final int LICENSECOUNTER_DRM_EZDRM_LIVE = 4;
	public static final int LICENSECOUNTER_DRM_EZDRM_VOD = 5;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_LIVE = 6;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_VOD = 7;
	public static final int LICENSECOUNTER_PUBLISHERTRANSCODER = 8;
	public static final int LICENSECOUNTER_DRM_BUYDRM_LIVE = 9;
	public static final int LICENSECOUNTER_DRM_BUYDRM_VOD = 10;
	public static final int LICENSECOUNTER_TRANSCODE_DECODEPOLLING = 11;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODEPOLLING = 12;
	public static final int LICENSECOUNTER_TRANSCODE_STREAMNAMES = 13;

	/**
	 * The per-media decode and encode counters continue the same sequence at 14 to 19: audio,
	 * video, then audio plus video for decode, and the same three for encode.
	 */
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIO = 14;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTVIDEO = 15;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIOVIDEO = 16;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIO = 17;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTVIDEO = 18;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIOVIDEO = 19;
	
	/**
	 * One past the highest license index (19 + 1 = 20); a new counter must take index 20 and raise
	 * this total, or arrays sized by it will have no slot for it.
	 */
	public static final int LICENSECOUNTER_TOTAL = 20;

	/**
	 * Protocol counter indices run 0 to 7 with no gaps, like the license indices.
	 */
	public static final int COUNTER_RTMP = 0;
	public static final int COUNTER_RTP = 1;
	public static final int COUNTER_HTTPCUPERTINO = 2;
	public static final int COUNTER_HTTPSMOOTH = 3;
	public static final int COUNTER_HTTPSANJOSE = 4;
	public static final int COUNTER_HTTPWEBM = 5;
	public static final int COUNTER_HTTPMPEGDASH = 6;
	public static final int COUNTER_HTTPDVRCHUNKS = 7;

	/**
	 * Equals the number of COUNTER_ indices (7 + 1 = 8), which is the size for any per-protocol
	 * array.
	 */
	public static final int COUNTER_TOTAL = 8;
	
    /**
     * Video codec ids use -1 for unknown, and the assigned ids run 2 to 11 with 0 and 1 left
     * unused, so 0 or 1 names no video codec in this list.
     */
    public static final int CODEC_VIDEO_UNKNOWN = -1;
    public static final int CODEC_VIDEO_SPARK = 2;
    public static final int CODEC_VIDEO_SCREEN = 3;
    public static final int CODEC_VIDEO_VP6 = 4;
    public static final int CODEC_VIDEO_VP6A = 5;
    public static final int CODEC_VIDEO_SCREEN2 = 6;
    public static final int CODEC_VIDEO_H264 = 7;
    public static final int CODEC_VIDEO_VP8 = 8;
	public static final int CODEC_VIDEO_H263 = 9;
    public static final int CODEC_VIDEO_MPEG4 = 10;
    public static final int CODEC_VIDEO_MPEG2 = 11;

    /**
     * Audio codec ids run 0 to 11 plus 15, with -1 for unknown; some names share a number, so a
     * stored id cannot tell those names apart.
     */
    public static final int CODEC_AUDIO_UNKNOWN = -1;
    public static final int CODEC_AUDIO_PCM_BE = 0;
    public static final int CODEC_AUDIO_PCM_SWF = 1;
    /**
     * Same value 1 as CODEC_AUDIO_PCM_SWF, so a switch on audio ids cannot have separate cases for
     * both, because Java rejects duplicate case labels.
     */
    public static final int CODEC_AUDIO_AC3 = 1;
    public static final int CODEC_AUDIO_MP3 = 2;
    public static final int CODEC_AUDIO_PCM_LE = 3;
    public static final int CODEC_AUDIO_NELLYMOSER_16MONO = 4;
    public static final int CODEC_AUDIO_NELLYMOSER_8MONO = 5;
    public static final int CODEC_AUDIO_NELLYMOSER = 6;
    public static final int CODEC_AUDIO_G711_ALAW = 7;
    public static final int CODEC_AUDIO_G711_MULAW = 8;
    /**
     * RESERVED and VORBIS are both 9, the second shared value in this list.
     */
    public static final int CODEC_AUDIO_RESERVED = 9;    
    public static final int CODEC_AUDIO_VORBIS = 9;    
    public static final int CODEC_AUDIO_AAC = 10;
    public static final int CODEC_AUDIO_SPEEX = 11;
    /**
     * MP3_8 skips 12 to 14 and sits at 15, the largest audio id.
     */
    public static final int CODEC_AUDIO_MP3_8 = 15;
    
    /**
     * The only stream codec id besides the -1 unknown marker is CODEC_STREAM_MP2T at 0.
     */
    public static final int CODEC_STREAM_UNKNOWN = -1;
    public static final int CODEC_STREAM_MP2T = 0;
    
    /**
     * File formats use -1 for unknown and start at 1, so 0 matches no format.
     */
    public static final int FILEFORMAT_UNKNOWN = -1;
    public static final int FILEFORMAT_FLV = 1;
    public static final int FILEFORMAT_MP4 = 2;
    
    /**
     * The low content type bytes are 0x0, 0x1 and 0x3 to 0x6, which leaves 0x2 and 0x7 unassigned
     * in this list.
     */
    public static final byte CONTENTTYPE_UKNOWN = 0x0;
    public static final byte CONTENTTYPE_SETCHUNKSIZE = 0x1;
    public static final byte CONTENTTYPE_WATCHDOG = 0x3;
    public static final byte CONTENTTYPE_BUFFERSIZE = 0x4;
    public static final byte CONTENTTYPE_ACKBANDWIDTH = 0x5;
    public static final byte CONTENTTYPE_SETBANDWIDTH = 0x6;
    
    public static final byte CONTENTTYPE_AUDIO = 0x8;
    public static final byte CONTENTTYPE_VIDEO = 0x9;

    /**
     * DATA and DATA0 are both 0x12 (18), and DATA3 is 0xf (15), three lower. The shared-object and
     * function groups below follow the same pattern: the plain name equals its 0 form and the 3
     * form is three lower (0x13 and 0x10, 0x14 and 0x11).
     */
    public static final byte CONTENTTYPE_DATA = 0x12;
    public static final byte CONTENTTYPE_DATA0 = 0x12;
    public static final byte CONTENTTYPE_DATA3 = 0xf;

    public static final byte CONTENTTYPE_SHAREDOBJECTS = 0x13;
    public static final byte CONTENTTYPE_SHAREDOBJECTS0 = 0x13;
    public static final byte CONTENTTYPE_SHAREDOBJECTS3 = 0x10;

    public static final byte CONTENTTYPE_FUNCTION = 0x14;
    public static final byte CONTENTTYPE_FUNCTION0 = 0x14;
    public static final byte CONTENTTYPE_FUNCTION3 = 0x11;

    /**
     * 0x16 (22) sits just above FUNCTION's 0x14, leaving 0x15 unassigned.
     */
    public static final byte CONTENTTYPE_MEDIACHUNK = 0x16;
    
    /**
     * 0x7F is 127, the largest value a signed Java byte holds, so it fits without a cast; any
     * larger hex literal here would need one.
     */
    public static final byte CONTENTTYPE_PLAYCALLBACK = 0x7F;
    
    public static final String ACCEPTORS_ACCEPTOR = "acceptor";
    public static final String ACCEPTORS_HANDLERADAPTER = "handlerAdapter";

    public void init(String vhostName);
	public void shutdown();

	public StreamList getStreamTypes();

	public String getProperty(String key);

	public int getClientTimeout();

	public int getNextNetConnectionId();

	public IClient getClient(int clientId);

	public IClient getClient(int clientId, boolean useConnectionLimit);
	
	public void removeClient(int clientId);

	public void killClient(int clientId);
	
	public void killRTSPSession(String sessionId);

	public IApplication getApplication(String appName);

	public boolean isApplicationLoaded(String name);

	public String getHomePath();

	public WMSProperties getProperties();

	/**
	 * The pool size getters and setters take plain ints, and the interface sets no range, so rules
	 * for zero or negative sizes are left to implementers.
	 */
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int number);

	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int number);

	public int getFileIOPoolSize();
	public void setFileIOPoolSize(int number);

	public void setClientTimeout(int clientTimeout);

	public HostPortList getHostPortsList();
	@NoMBean
	public ThreadPool getThreadPool();
	@NoMBean
	public ThreadPool getTransportThreadPool();
	@NoMBean
	public ThreadPool getHandlerThreadPool();
	public String getName();

	public void setAdminInterfaceHostPort(HostPort value);
	public int getClientCount();
	public int getNetConnectionProcessorCount();
	public void setNetConnectionProcessorCount(int value);
    public void addApplicationListener(IApplicationNotify value);
    public void removeApplicationListener(IApplicationNotify value);
    public void addAcceptorListener(IAcceptorNotify value);
    public void removeAcceptorListener(IAcceptorNotify value);

    /**
     * Both counter getters are overloaded with an int position, and the COUNTER_ constants are the
     * int indices this interface defines in the range 0 to 7, though the signatures do not tie the
     * two together.
     */
    public IOScheduler getIOScheduler();
    public IOPerformanceCounter getIoPerformanceCounter();
    public IOPerformanceCounter getIoPerformanceCounter(int position);
    public ConnectionCounter getConnectionCounter();
    public ConnectionCounterSimple getConnectionCounter(int position);
    
    /**
     * The start date and the running time come back as Strings, while getTimeRunningSeconds gives
     * the running time as a double.
     */
    public String getDateStarted();

    public String getTimeRunning();
    public double getTimeRunningSeconds();
    public int getConnectionLimit();

    public MediaReaderList getMediaReaders();
    public MediaWriterList getMediaWriters();
    public Map getMp3TagMap();

    public CEACaptionConversionContext getCEACaptionConversionContext();

    public void updateLoggingDuration();
    public int getApplicationTimeout();
    public void setApplicationTimeout(int value);
    public int getPingTimeout();
    public void setPingTimeout(int value);

    public int getValidationFrequency();
    public void setValidationFrequency(int value);
    
    public int getMaximumPendingWriteBytes();
    public void setMaximumPendingWriteBytes(int value);

    public int getMaximumPendingReadBytes();
    public void setMaximumPendingReadBytes(int value);
    
    public int getMaximumSetBufferTime();
    public void setMaximumSetBufferTime(int value);

    /**
     * Hands out the lock object itself, so callers acquire and release it on their own and must
     * pair each lock with an unlock.
     */
    public  WMSReadWriteLock getApplicationLock();

    /**
     * The idle frequencies, worker count and timeouts below are plain int get and set pairs whose
     * signatures carry no units.
     */
    public int getClientIdleFrequency();
    public void setClientIdleFrequency(int value);
    
    public int getRTPIdleFrequency();
    public void setRTPIdleFrequency(int value);

    public int getNetConnectionIdleFrequency();
    public void setNetConnectionIdleFrequency(int value);
    
    public int getIdleCheckFrequency();
    public void setIdleCheckFrequency(int value);

    public int getIdleWorkerCount();
    public void setIdleWorkerCount(int value);

    public int getKeepAliveTimeout();
    public void setKeepAliveTimeout(int value);
    
    public void addIdleWorkerListener(IIdleWorkerNotify idleWorkerNotify);
    public void removeIdleWorkerListener(IIdleWorkerNotify idleWorkerNotify);
    
    public HostPortConfig getNetConnectionHostPortConfig();
    public MediaCasterSettings getMediaCasterSettings();
    public MediaCasterList getMediaCasterList();
    
    public List getApplicationNames();
    public List getApplicationFolderNames();
    public boolean applicationExists(String appName);
    
    public RTPContext getRTPContext();
    public HTTPStreamerContext getHTTPStreamerContext();
    
    public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();
    public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();
    
    public AuthenticationList getAuthenticationList();
    public int getIdleMinimumWaitTime();
    public void setIdleMinimumWaitTime(int value);

    public IdleWorkersUtil getIdleWorkers();
    
    /**
     * Paired with a public setter, so any holder of the interface can change the shutting-down
     * flag.
     */
    public boolean isShuttingDown();
    public void setShuttingDown(boolean shuttingDown);
    
    public void reparentClient(IClient client);
    public Properties getDynamicLogProperties();
    public void setDynamicLogProperties(Properties logProps);

    public void shutdownApplication(String appName);
    public void unbindAllHostPorts();
    public void suspendAllHostPorts();

    public void closeHostPort(HostPort hp, boolean unbindHostPort);
    public boolean isSuspended();

    /**
     * touchApplicationInstance and startApplicationInstance each come in a one-string form and an
     * application-plus-instance form, and both return a boolean.
     */
    public boolean touchApplicationInstance(String fullName);
	public boolean touchApplicationInstance(String appName, String appInstance);

	public boolean startApplicationInstance(String fullName);
	public boolean startApplicationInstance(String appName, String appInstance);
	
	public UDPTransportManager getUDPTransportManager();
	
	public HTTPStreamerList getHTTPStreamerList();
	
	/**
	 * Adapters are stored and fetched by String name, and getHTTPStreamerAdapterIDs returns those
	 * ids as a List of Strings.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String name);
	public void putHTTPStreamerAdapter(String name, IHTTPStreamerAdapter adapter);
	public List<String> getHTTPStreamerAdapterIDs();
	
	public LiveStreamPacketizerList getLiveStreamPacketizerList();
	public LiveStreamTranscoderList getLiveStreamTranscoderList();
	
	public TimedTextProviderConfiguration getTimedTextProviderConfig();
	
	/**
	 * Each startup stream is a StartupStream holding an application name, a media caster type and
	 * a stream name.
	 */
	public List<StartupStream> getStartupStreams();
	public void addStartupStream(StartupStream startupStream);
	
	public boolean isStartStarupStreams();
	public void setStartStarupStreams(boolean startStarupStreams);
	
	public void startStartupStreams();
	public void stopStartupStreams();
	
	public boolean createApplication(String appName, String baseName, String instanceName);
	public boolean removeApplication(String appName);

    public String readVHostConfig(String fileName);
    public boolean writeVHostConfig(String fileName,String configStr);
    
    public DvrRecorderList getDvrRecorderList();
    public DvrStoreList getDvrStoreList();

    /**
     * Returns an int, while the CONTENTTYPE_ constants above are bytes, so comparing against them
     * widens the byte to an int.
     */
    public int getMediaReaderContentType(String mediaStreamName);
    
    /**
     * Returns void, so any per-protocol result can only come back through the caller's boolean
     * array, which the caller must allocate.
     */
    public void getProtocolUsage(boolean[] protocolUsePublish);
}
