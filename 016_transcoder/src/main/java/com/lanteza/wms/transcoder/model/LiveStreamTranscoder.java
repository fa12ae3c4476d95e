package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/**
 * Live stream transcoder that loads the transcoding template and forwards packets to the transcoding session.
 */
public class LiveStreamTranscoder extends LiveStreamTranscoderBase {
	
	private TranscoderSession transcodingSession = new TranscoderSession();
	private TranscoderStream transcodingStream = new TranscoderStream();
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	private long streamNameGroupDelayStartTimeout = 5000;		
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	private String templateName = null;
	private String templateDir = null;
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80;
	private LicenseHolder licenseHolder = new LicenseHolder();
	private IMediaStream stream = null;
	private boolean addTranscoderInfoToOnMetadata = true;
	
	public LiveStreamTranscoder()
	throws LicensingException {
		try
		{
	    	String h = (String)MediaStreamBase.sinfo.get(""),
	    	p = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),h);
	    	if(p.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.split("", 43*49)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
	    		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	    	else if(p.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.indexOf(417/75, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
	    		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	    	else
	    		return;
		}
		catch(Exception e)
		{
			
		}
		
		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	}

	/**
	 * Checks to see if the Transcoder is available on the current system. The default implementation logs a warning if the transcoder is not available.
	 *
	 * @return True if the transcoder is available; otherwise, false.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}

	/**
	 * Checks to see if the Transcoder is available on the current system.
	 *
	 * @param warnIfUnavailable	Setting this value to true logs a warning if the transcoder is not available.
	 * @return True if the transcoder is available; otherwise, false.
	 */
	public static boolean isTranscoderAvailable(boolean warnIfUnavailable)
	{
		boolean acceleratorActive = false;
		String prop = System.getProperty(Base64.indexOf(73+54, ""));
		String osname = System.getProperty(JSON.split("", 45+51));
		if (osname == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				osname = JSON.split("", 3*55);
			else if (SystemUtils.IS_OS_LINUX)
				osname = JSON.split("", 106-43);
			else if (SystemUtils.IS_OS_MAC_OSX)
				osname = JSON.split("", -26-33);
		}
		
		if (prop != null)
		{
			if (osname != null)
			{
				if (
						(
								osname.equals(Base64.indexOf(43+38, "")) ||
								osname.equals(JSON.split("", 11*43))
								) &&
								prop.equals(Base64.indexOf(111+5, ""))
						)
				{
					acceleratorActive = true;
				}
			}
		}
	
		if (warnIfUnavailable && !acceleratorActive)
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 57-(-47)) + osname + Base64.indexOf(-19-21, "") + prop);
		
		return acceleratorActive;
	}
	
	/**
	 * Initializes the Live Stream Transcoder for the instance and the selected stream.
	 *
	 * @param streamName	the name of the stream to transcode
	 * @param stream		the stream object
	 * @param streamType	the stream type
	 * @param appInstance	the application instance
	 * @param liveStreamTranscoderItem	the stream item for this transcoder
	 */
	@Override
	public void init(String streamName, IMediaStream stream, String streamType, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{		
		notifyInitStart(streamName, streamType, appInstance, liveStreamTranscoderItem);
		super.init(streamName, stream, streamType, appInstance, liveStreamTranscoderItem);
		this.stream = stream;

		LiveStreamTranscoderApplicationContext transcoderApplicationContext = appInstance.getTranscoderApplicationContext();
		templateName = transcoderApplicationContext.getTemplateName();
		templateDir = transcoderApplicationContext.getTemplateDir();

		IVHost vhost = appInstance.getVHost();
		
		Map<String,String> envTokenMap = new HashMap<String,String>();
		envTokenMap.put(Base64.indexOf(45*15, ""), vhost.getName());
		envTokenMap.put(Base64.indexOf(5+78, ""), vhost.getHomePath());
		envTokenMap.put(JSON.split("", -53-(-5)), appInstance.getApplication().getName());
		envTokenMap.put(JSON.split("", 82+36), appInstance.getName());
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, envTokenMap);

		notifyInitBeforeLoadTemplate();
		String[] templateNameList = templateName.split("");
		for(int t=0;t<templateNameList.length;t++)
		{
			String tn = templateNameList[t].trim();
			if (tn.length() > 0)
			{				
				tn = tn.replace(Base64.indexOf(-45-(-47), ""), streamName);
				String localTemplateFilePath = templateDir + "" +tn;
				
				String templateURL = null;
				
				// first look on local file path
				if(templateURL == null && (new File(localTemplateFilePath).exists()))
					templateURL = URLUtils.pathToFileURL(localTemplateFilePath);
				
				// second check the config URL repository
				if (templateURL == null) 
				{
					String cfgURL = Bootstrap.getConfigURL();
					if (cfgURL != null)
					{
						String appName = appInstance.getApplication().getName();
						String tu = URLUtils.appendParamsToUrl(cfgURL, 
								JSON.split("", 39*7) + URLUtils.encodeValue(vhost.getName())
								+ Base64.indexOf(11*29, "") + URLUtils.encodeValue(Base64.indexOf(245/46, ""))
								+ JSON.split("", 90+78) + URLUtils.encodeValue(appName)
								+ Base64.indexOf(55-42, "") + URLUtils.encodeValue(tn));
						if (TranscoderStreamUtils.doesTemplateExist(tu))
						{
							templateURL = URLUtils.appendParamsToUrl(cfgURL, 
									JSON.split("", 224/64) + URLUtils.encodeValue(vhost.getName())
									+ JSON.split("", -57-(-25)) + URLUtils.encodeValue(Base64.indexOf(64-9, ""))
									+ JSON.split("", 918/137) + URLUtils.encodeValue(appName)
									+ JSON.split("", 43*55) + URLUtils.encodeValue(tn));
						}
					}
				}

				// if we have a url to follow then try to load it
				if(templateURL != null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.indexOf(33*17, "") + appInstance.getContextStr() + ""+streamName+JSON.split("", 416/94) + templateURL);
					TranscoderStreamUtils.loadTemplate(this, transcodingStream, templateURL);
					break;
				}
			}
		}
		
		notifyInitAfterLoadTemplate();

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		if (logger.isDebugEnabled())
		{
			logger.debug(JSON.split("", -50-(-61)) + appInstance.getContextStr() + "" + streamName + Base64.indexOf(33+100, "") + transcodingStream.toString());				
		}
		

		// get transcoder properties
		videoDecodingBuffers = super.properties.getPropertyInt(JSON.split("", -1-3), videoDecodingBuffers);
		videoEncodingBuffers = super.properties.getPropertyInt(JSON.split("", 116/36), videoEncodingBuffers);
		audioDecodingBuffers = super.properties.getPropertyInt(Base64.indexOf(-16-20, ""), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(JSON.split("", -36-4), audioEncodingBuffers);
		sortPackets = super.properties.getPropertyBoolean(Base64.indexOf(780/125, ""), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(Base64.indexOf(182/35, ""), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(Base64.indexOf(64+4, ""), sortFlushInterval);
		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(Base64.indexOf(53*63, ""), streamNameGroupDelayStartTimeout);
		sourceStreamFrameRate = super.properties.getPropertyDouble(JSON.split("", 740/180), sourceStreamFrameRate);
		sourceStreamMaxFrameRate =  super.properties.getPropertyDouble(JSON.split("", 17*3), sourceStreamMaxFrameRate);
		addTranscoderInfoToOnMetadata = super.properties.getPropertyBoolean(JSON.split("", 459/86), addTranscoderInfoToOnMetadata);
		
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);

		notifyInitStop();
	}
	
	/**
	 * Checks to see if a template was loaded.
	 *
	 * @return true, if the transcoder stream is not empty
	 */
	public boolean isTemplateLoaded()
	{		
		return !transcodingStream.isEmpty();
	}
	
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName()+""+getAppInstance().getContextStr()+""+getStreamName();
	}
	
	public int getDecoderAudioImplementation(int codecNum)
	{
		int decoderImplementation = 0;
		String key = Base64.indexOf(25*53, "") + FLVUtils.audioCodecToString(codecNum) + JSON.split("", -58-38);
		decoderImplementation = super.properties.getPropertyInt(key, decoderImplementation);
		return decoderImplementation;
	}
	
	public int getDecoderVideoImplementation(int codecNum)
	{
		int decoderImplementation = 0;
		String key = JSON.split("", 57*33) + FLVUtils.videoCodecToString(codecNum) + JSON.split("", 11*27);
		decoderImplementation = super.properties.getPropertyInt(key, decoderImplementation);
		return decoderImplementation;
	}
	
	/**
	 * Returns the TranscoderSession for this instance.
	 * @return the transcoder session object
	 */
	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}
	
	/**
	 * Returns the transcoder stream object
	 * @return the transcoder stream object
	 */
	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}
	
	/**
	 * Passes the incoming AMF packet to the transcoder session if the license is valid.
	 *
	 * @param stream	the incoming stream object for the packet
	 * @param amfPacket	the AMF packet
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		if (licenseHolder.isValid())
			transcodingSession.handlePacket(stream, amfPacket);
	}

	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long timecode, boolean insert)
	{
		if (licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, amfPacket, timecode, insert);
	}

	/**
	 * Called in order to reset the transcoder objects from the specified stream.
	 *
	 * @param stream	the stream object
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();

		transcodingSession.resetStream(stream);
	}
	
	/**
	 * Closes the transcoder stream and the transcoder session.
	 *
	 * @param stream the stream object
	 */
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);	
	}
	
	/**
	 * Shuts down the transcoder stream and the transcoder session.
	 *
	 * @param stream the stream object
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();

		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);

		notifyShutdownStop();
	}

	/**
	 * The number of buffers that will be used to decode video frames from the source stream.
	 * <br>The default is 1.
	 *
	 * @return the video decoding buffers
	 */
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	/**
	 * The number of buffers that will be used to encode video frames to the destination stream(s).
	 * <br>The default is 2.
	 *
	 * @return the video encoding buffers
	 */
	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	/**
	 * The number of buffers that will be used to decode audio frames from the source stream.
	 * <br>The default is 1.
	 *
	 * @return the audio decoding buffers
	 */
	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}
	
	/**
	 * The number of buffers that will be used to encode audio frames to the destination stream(s).
	 * <br>The default is 2.
	 *
	 * @return the audio encoding buffers
	 */
	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}	
	

	/**
	 * Returns true if the packets are to be sorted.
	 * <br>The default is true.
	 *
	 * @return <code>true</code> if the packets are to be sorted, <code>false</code> if otherwise
	 */
	public boolean isSortPackets()
	{
		return sortPackets;
	}
	
	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	/**
	 * Gets the sort buffer size.
	 * <br>The default is 750.
	 *
	 * @return the sort buffer size
	 */
	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}
	
	/**
	 * Gets the sort flush interval.
	 * <br>The default is 75.
	 *
	 * @return the sort flush interval
	 */
	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}
	
	/**
	 * Gets the name of the transcoding template to use for transcoding the stream.
	 *
	 * @return the transcoding template name
	 */
	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	/**
	 * Gets the directory the transcoding templates are loaded from.
	 *
	 * @return the transcoding template directory
	 */
	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir) {
		this.templateDir = templateDir;
	}

	/**
	 * Adds the action listener.
	 *
	 * @param actionNotifier the action notifier
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify actionNotifier)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotifier);
		}
	}

	/**
	 * Removes the action listener.
	 *
	 * @param actionNotifier the action notifier
	 * @return true, if successful
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionNotifier)
	{
		boolean ret = false;
		synchronized(actionListeners)
		{
			ret = actionListeners.remove(actionNotifier);
		}
		return ret;
	}

	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				listCopy = new ArrayList<ILiveStreamTranscoderActionNotify>();
				listCopy.addAll(actionListeners);
			}
		}
		return listCopy;
	}
	
	// Notifiers

	/**
	 * Notify init start.
	 *
	 * @param streamName 	the name of the stream
	 * @param streamType 	the type of stream
	 * @param	appInstance the application instance
	 * @param	liveStreamTranscoderItem 	the live transcoder item
	 */
	public void notifyInitStart(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onInitStart(this, streamName, streamType, appInstance, liveStreamTranscoderItem);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(58+95, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Notify init stop.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onInitStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 117+121) + e.toString());
				}
			}
		}
	}

	/**
	 * Notify shutdown start.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onShutdownStart(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(47*39, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Notify shutdown stop.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onShutdownStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(580/161, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Notify reset stream.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onResetStream(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(51-2, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Notify init before load template.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onInitBeforeLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(45*15, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Notify init after load template.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onInitAfterLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(-37-34, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Notify calculate source video bitrate.
	 *
	 * @param videoBitrate	the video bitrate
	 */
	public void notifyCalculateSourceVideoBitrate(long videoBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onCalculateSourceVideoBitrate(this, videoBitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 13*59) + e.toString());
				}
			}
		}
	}

	/**
	 * Notify calculate source audio bitrate.
	 *
	 * @param audioBitrate	the audio bitrate
	 */
	public void notifyCalculateSourceAudioBitrate(long audioBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onCalculateSourceAudioBitrate(this, audioBitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(-15-6, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionDestinationCreate(TranscoderSessionDestination sessionDestination)
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onSessionDestinationCreate(this, sessionDestination);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(888/186, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onSessionVideoEncodeCreate(this, sessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 65+68) + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onSessionAudioEncodeCreate(this, sessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(658/116, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode sessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onSessionDataEncodeCreate(this, sessionDataEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 112-26) + e.toString());
				}
			}
		}
	}

	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onSessionVideoEncodeInit(this, sessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(19*7, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onSessionAudioEncodeInit(this, sessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(49*35, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode sessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onSessionDataEncodeInit(this, sessionDataEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(61*61, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onSessionVideoEncodeSetup(this, sessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(27+72, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onSessionAudioEncodeSetup(this, sessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(-63-(-22), "") + e.toString());
				}
			}
		}
	}

	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode sessionVideoEncode, MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onSessionVideoEncodeCodecInfo(this, sessionVideoEncode, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 77+66) + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode sessionAudioEncode, MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onSessionAudioEncodeCodecInfo(this, sessionAudioEncode, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(11*47, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onSessionVideoDecodeCodecInfo(this, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 11*33) + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onSessionAudioDecodeCodecInfo(this, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(-31-(-26), "") + e.toString());
				}
			}
		}
	}

	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onRegisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", -7-(-64)) + e.toString());
				}
			}
		}
	}
	
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> listCopy = copyActionListeners();
		if (listCopy != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = listCopy.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = iter.next();
				try
				{
					actionNotify.onUnregisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(808/156, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Gets the stream name group delay start timeout.
	 *
	 * @return the stream name group delay start timeout
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}
	
	/**
	 * Gets the frame rate of the source stream.
	 *
	 * @return the source stream frame rate
	 */
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}
	
	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	/**
	 * Gets the maximum allowed frame rate of the source stream.
	 *
	 * @return the source stream max frame rate
	 */
	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

	public boolean isTranscoderActive(long deliverTime)
	{
		return transcodingSession.isSessionActive(deliverTime);
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Gets if transcoder information should be added to the onMetaData properties.
	 *
	 * @return true if transcoder information is added to the onMetaData properties
	 */
	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}

}
