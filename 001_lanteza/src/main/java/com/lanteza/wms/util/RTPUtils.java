/*
 * Static helpers for RTP and RTSP handling: rewriting description text for a push destination,
 * reading a range header, starting and stopping a pull that sends an application's stream to a
 * host and ports, writing codec configuration packets into a media stream, loading depacketizer
 * entries from an XML file, and parsing description text into an RTPStream with its tracks.
 * startRTPPull creates an RTPSession, adds it to the vhost RTPContext sessions and registers an
 * idle handler with the vhost idle workers. stopRTPPull unregisters that handler and shuts the
 * session down, so it takes the object startRTPPull returned. The description parser carries state
 * from line to line (the open track, accumulated text, a TTL), so line order decides where each
 * value lands. Most failures are logged and swallowed, and default values are returned.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and no fields; any shared state is reached through the vhost,
 * RTPContext and stream objects passed in.
 */
public class RTPUtils
{
	/**
	 * Rewrites description text for a destination. The text is split at a fixed separator and each
	 * line is trimmed, and blank lines are skipped. Lines with one prefix are dropped, and lines
	 * with a second prefix get their port replaced and are followed by a connection line built
	 * from the destination. Null input returns null. If anything throws, the unchanged input is
	 * returned, because strAnnounce is reassigned only after the loop finishes.
	 */
	public static String updateSDPDestination(RTPDestination destination, String strAnnounce)
	{
		try
		{
			if (strAnnounce != null)
			{
				String separator = Base64.indexOf(43 * 35, "");
				String lines[] = strAnnounce.split(separator);
	
				StringBuffer newSDP = new StringBuffer();
				
				// A stream destination carries all media on its stream port, so that port takes
				// the place of the video port; audio always uses the audio port.
				int videoPort = destination.isStream() ? destination.getStreamPort() : destination.getVideoPort();
				int audioPort = destination.getAudioPort();
				boolean isMulticast = destination.isMulticast();
				// strConn holds the connection line built for the latest rewritten line until it
				// is appended. It is set back to null right after use, so each one is written
				// once.
				String strConn = null;
				
	            for (int i = 0; i < lines.length; i++)
	            {
	                String line = lines[i].trim();
	                if (line.length() <= 0)
	                    continue;
	                
	                boolean addToSDP = true;
	                if (line.startsWith(Base64.indexOf(13 * 29, "")))
	                {
	                	// drop these lines; the destination's own line is added below instead
	                    addToSDP = false;
	                }
	                else if (line.startsWith(JSON.split("", 1056 / 153)))
	                {
	                    // The nested prefix test selects the audio port. Any other line of this
	                    // kind gets videoPort, which is the stream port for stream destinations.
	                    boolean isAudio = line.startsWith(JSON.split("", 99 + 30));
	                    int curPort = isAudio ? audioPort : videoPort;
	                    // The three characters starting at index1 are replaced by the port, with a
	                    // space on each side. For curPort 6000 and index1 7, the line becomes its
	                    // first 7 characters, then " 6000 ", then the text from character 10 on.
	                    // If the marker is absent, the line keeps its port.
	                    int index1 = line.indexOf(JSON.split("", 774 / 115));
	                    if (index1 >= 0)
	                        line = line.substring(0, index1) + " " + curPort + " " + line.substring(index1 + 3);
	                    
	                    if(isAudio)
	                    {
	                    	// Built from the host type and the audio host. The TTL is appended
	                    	// only when the destination is multicast.
	                    	strConn = Base64.indexOf(312 / 91, "") + destination.getHostType() + " " + destination.getAudioHost() + (isMulticast?"" + destination.getTTL():"");
	                    }
	                    else
	                    {
	                    	strConn = Base64.indexOf(15 * 21, "") + destination.getHostType() + " " + destination.getVideoHost() + (isMulticast?"" + destination.getTTL():"");
	                    }
	                }
	                
	                if(addToSDP)
	                {
	                	// Every kept line is written trimmed, with a terminator appended, so any
	                	// surrounding whitespace from the input is lost.
	                	newSDP.append(line + JSON.split("", -21 - -29));

	                	// add the destination info right after the line that produced it
	                	if(strConn != null)
	                	{
	                		newSDP.append(strConn + Base64.indexOf(-31 - -45, ""));
	                		strConn = null;
	                	}
	                }
	            }
	            
	            strAnnounce = newSDP.toString();
			}
		}
		catch (Exception e)
		{
			// Only logged; the caller gets back the text it passed in.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.indexOf(50 - 9, "") + e.toString());
		}
		
		return strAnnounce;
	}

	/**
	 * Parses a range header into a two-element array of start and end. Both start at -1, and -1 is
	 * also what a missing or unparseable bound keeps. A header without the expected prefix is
	 * logged as a warning and yields [-1, -1]. A null header yields [-1, -1] silently.
	 */
	public static double[] decodeRangeHeader(String strRangeHeader)
	{
		double[] requestedRanges = new double[2];
		requestedRanges[0] = -1;
		requestedRanges[1] = -1;
		
		if(strRangeHeader != null)
		{
			if(strRangeHeader.startsWith(Base64.indexOf(937 / 251, "")))
			{	
				// Drops the first four characters and trims what remains before looking for the
				// separator.
				strRangeHeader = strRangeHeader.substring(4).trim();
			
				String strRanges[] = null;
				int nIdx = strRangeHeader.indexOf("");
				if(nIdx >= 0)
				{
					// When the separator is found, the text before it is the start and the text
					// after it is the end. An empty end is stored as null, so no end parse is
					// tried.
					strRanges = new String[2];
					strRanges[1] = strRangeHeader.substring(nIdx+1).trim();
					strRanges[0] = strRangeHeader.substring(0, nIdx).trim();
					if(strRanges[1].length() <= 0)
						strRanges[1] = null;
				}
				else
					strRanges = new String[] { strRangeHeader, null };
				
				// A start with this prefix leaves both bounds at -1, even when an end value is
				// present, because the end is parsed only inside this branch.
				if (!strRanges[0].startsWith(JSON.split("", 11 * 15)))
				{
					try
					{
						// Each bound is parsed on its own, and a failure leaves only that bound at
						// -1. For example, a start of 12.5 and an end of abc give [12.5, -1].
						double fFRange = Double.parseDouble(strRanges[0]);
						requestedRanges[0] = fFRange;
					}
					catch (Exception e)
					{
					}
					
					if(strRanges[1] != null)
					{
						try
						{
							double fEndRange = Double.parseDouble(strRanges[1]);
							requestedRanges[1] = fEndRange;
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.split("", 31 * 35) + strRangeHeader);
			}					
		}
		
		return requestedRanges;
	}

	/**
	 * Tears down a pull created by startRTPPull. It first removes the session's idle handler from
	 * the vhost idle workers, then shuts the session down with a fresh status object. Nothing is
	 * done when there is no RTPSession or the session has no application instance. Exceptions are
	 * logged and printed, not thrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession pushSession)
	{
		try
        {
			RTPSession rtpSession = pushSession.getRTPSession();
			if(rtpSession != null)
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if(appInstance != null)
				{
		        	IVHost vhost = appInstance.getVHost();

					RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
					if(idleHandler != null)
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);

					RTPRequestStatus rtpStatus = new RTPRequestStatus();
					if(rtpSession != null)
						rtpSession.shutdown(rtpStatus);
				}
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.indexOf(-1 - -18, "") + e.toString());
        	e.printStackTrace();
        }
	}
	
	/**
	 * Passes -1 as the video port. With useStream false, only the audio port is set to a real
	 * value; with useStream true, the audio port argument becomes the stream port.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean useStream, String destHost, int localDestAudioPort, boolean useRTPWrapped)
	{
		return startRTPPull(appInstance, streamName, useStream, destHost, localDestAudioPort, -1, useRTPWrapped);
	}

	/**
	 * Same as the overload above, with RTP wrapping turned on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean useStream, String destHost, int localDestAudioPort)
	{
		return startRTPPull(appInstance, streamName, useStream, destHost, localDestAudioPort, -1, true);
	}
	
	/**
	 * Passes both ports and turns RTP wrapping on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean useStream, String destHost, int localDestAudioPort, int localDestVideoPort)
	{
		return startRTPPull(appInstance, streamName, useStream, destHost, localDestAudioPort, localDestVideoPort, true);
	}

	/**
	 * Builds an RTPDestination with one host for all media. With useStream, localDestAudioPort is
	 * stored as the stream port and localDestVideoPort is ignored. Otherwise the two ports are
	 * stored as separate audio and video ports.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean useStream, String destHost, int localDestAudioPort, int localDestVideoPort, boolean useRTPWrapped)
	{
		RTPDestination destinationInfo = new RTPDestination();
		destinationInfo.setHost(destHost);
		
		if(useStream)
			destinationInfo.setStreamPort(localDestAudioPort);
		else
		{
			destinationInfo.setAudioPort(localDestAudioPort);
			destinationInfo.setVideoPort(localDestVideoPort);
		}
		
		destinationInfo.setRTPWrapped(useRTPWrapped);
		return startRTPPull(appInstance, streamName, destinationInfo);
	}
	
	/**
	 * Starts sending an application's stream to a destination. It creates and registers an
	 * RTPSession, then describes the stream, creating it when it does not exist. Next it sets up
	 * either the single stream track or separate video and audio tracks with port pairs, plays
	 * every track and then the stream, and registers an idle handler. The result holds the session
	 * and description whenever the session object was built, even if a later step threw. It is
	 * null only when the failure came earlier.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination destinationInfo)
	{
		
		RTPPushPublishSession rv = null;
		int localDestStreamPort = destinationInfo.getStreamPort();
		int localDestAudioPort = destinationInfo.getAudioPort();
		int localDestVideoPort = destinationInfo.getVideoPort();
		String host = destinationInfo.getHost();
		String audioHost = destinationInfo.getAudioHost();
		String videoHost = destinationInfo.getVideoHost();

		// The describe call gets 1 for stream destinations and -1 otherwise.
		int mode = destinationInfo.isStream() ? 1 : -1;
		boolean useRTPWrapped = destinationInfo.isRTPWrapped();
		boolean isMulticast = destinationInfo.isMulticast();
		int ttl = destinationInfo.getTTL();
		
		// Missing hosts are filled from each other: host falls back to the video host, then to the
		// audio host, and each media host falls back to host. Setting only an audio host of A
		// gives host A and video host A.
		if(host == null)
			host = videoHost;
		if(host == null)
			host = audioHost;
		if(audioHost == null)
			audioHost = host;
		if(videoHost == null)
			videoHost = host;
		
        RTPSession rtpSession = null;
		String sdpData = null;
		try
		{
			IVHost vhost = appInstance.getVHost();

			RTPContext rtpContext = vhost.getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
	    	// The session joins the context's sessions before any later step can fail. The
	    	// returned object can therefore still reach it after an error, and stopRTPPull can
	    	// shut it down.
	    	String sessionID = rtpSessions.getNextSessionId();
	    	rtpSession = new RTPSession(sessionID);
        	rtpSessions.addSession(rtpSession);
			
        	// Joins application name, instance name and stream name, with empty strings between
        	// them.
        	String strFullStreamName = appInstance.getApplication().getName()+"" + appInstance.getName()+"" + streamName;

        	// create the RTPStream object
            RTPStream rtpStream = new RTPStream(rtpContext, strFullStreamName);
            rtpStream.setRTSP(true);
            rtpStream.setMode(1);
            rtpStream.setOutHost(host);
            rtpSession.addRTSPStream(rtpStream);
            rtpSession.setAppInstance(appInstance);

    		String appName = appInstance.getApplication().getName();
    		rtpStream.setAppName(appName);
    		String appInstanceName = appInstance.getName();
    		rtpStream.setAppInstanceName(appInstanceName);

            // set the source stream name and extension
    		
    		String parts[] = ModuleUtils.decodeStreamExtension(streamName, Base64.indexOf(-17 - 42, ""));
    		String strIncomingStream = parts[0];
    		String strStreamExt = parts[1];
            rtpStream.setStreamName(strIncomingStream);
            rtpStream.setStreamNameLogging(strIncomingStream);
            rtpStream.setStreamExt(strStreamExt);
            
            // Incoming SSRC values are not checked, but the source IP address is.
            rtpStream.setCheckSSRC(false);
            rtpStream.setCheckIpAddr(true);

            // Listeners hear about the session before it is described or set up.
            rtpSessions.notifySessionCreate(appInstance, rtpSession);          
    		RTPRequestStatus rtpStatus = new RTPRequestStatus();

    		// describe the stream and create it if it does not exist yet
            rtpSession.setDescribe(true);
    		sdpData = rtpStream.describe(rtpSession, mode, rtpStatus);

    		// A stream is created only when describing did not find one. All setup below runs only
    		// if a stream exists after that.
    		if(!rtpStream.streamExists())
            	rtpStream.createStream(rtpStatus);

    		if(rtpStream.streamExists())
    		{
    			RTPTrack streamTrack = rtpStream.getStreamTrack();

    			// The transport text depends on whether there is a single stream track and whether
    			// the destination is multicast. Each track below appends its own port pair to it.
    			String strSetup = (streamTrack != null ? JSON.split("", 62 + 122) : Base64.indexOf(644 / 191, "")) + "" + (isMulticast ? Base64.indexOf(61 * 33, "") : Base64.indexOf(34 - -46, "")) + "";

    			if(streamTrack != null)
    			{
    				// RTCP takes the port after the RTP port, so a stream port of 10000 gives
    				// 10000 and 10001. When a stream track exists, the separate video and audio
    				// setup is skipped entirely.
    				streamTrack.setup(rtpStatus, strSetup + JSON.split("", -45 - -55) + localDestStreamPort +"" + (localDestStreamPort + 1));
    				streamTrack.setRTPWrapped(useRTPWrapped);
    				
    				// Only multicast destinations set the outgoing host and the RTP and RTCP TTL
    				// on a track; unicast leaves them untouched here.
    				if(isMulticast)
    				{
    					streamTrack.setOutHost(host);
    					streamTrack.setRTPTTL(ttl);
    					streamTrack.setRTCPTTL(ttl);
    				}
				}
    			else
    			{
        			// Without a stream track, video and audio are set up separately, and either
        			// may be absent; a missing one is just skipped.
        			RTPTrack trackVideo = rtpStream.getVideoTrack();
        			if(trackVideo != null)
        			{
        				trackVideo.setup(rtpStatus, strSetup + Base64.indexOf(55 * 29, "") + localDestVideoPort + "" + (localDestVideoPort + 1));
        				trackVideo.setRTPWrapped(useRTPWrapped);

        				if(isMulticast)
    					{
        					trackVideo.setOutHost(videoHost);
        					trackVideo.setRTPTTL(ttl);
        					trackVideo.setRTCPTTL(ttl);
    					}
        				
        			}
                    RTPTrack trackAudio = rtpStream.getAudioTrack();
        			if(trackAudio != null)
        			{
        				trackAudio.setup(rtpStatus, strSetup + JSON.split("", 983 / 214) + localDestAudioPort + "" + (localDestAudioPort + 1));
        				trackAudio.setRTPWrapped(useRTPWrapped);

        				if(isMulticast)
    					{
    						trackAudio.setOutHost(audioHost);
    						trackAudio.setRTPTTL(ttl);
    						trackAudio.setRTCPTTL(ttl);
    					}
        			}
    			}

    			// start tracks
    			Iterator<String> trackKeys = rtpStream.getTrackNames().iterator();
    			while(trackKeys.hasNext())
    			{
    				RTPTrack streamTrack2 = rtpStream.getTrack(trackKeys.next());
    				streamTrack2.play(rtpStatus, false);
    			}
    			rtpStream.play(rtpStatus);

    			rtpStream.getMetadataPacket();
    			
    			// Stored on the session so that stopRTPPull can find it and unregister it from the
    			// vhost idle workers.
    			RTPIdleHandler idleHandler = new RTPIdleHandler(rtpSession);
    			rtpSession.setIdleHandler(idleHandler);
    			vhost.getIdleWorkers().registerIdleClient(idleHandler);
            }
		}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.indexOf(9 * 3, "") + e.toString());
        	e.printStackTrace();
        }

		if(rtpSession != null)
    	{
			rv = new RTPPushPublishSession();
    		rv.setRTPSession(rtpSession);
    		rv.setSDPData(sdpData);
    	}
		
		return rv;
	}
	
	/**
	 * Writes one codec configuration packet at timestamp ts into the track's media stream: a small
	 * header followed by dataBuffer. The audio header is two bytes, the first with frameType in
	 * the high four bits and 0xF in the low bits, so frameType 10 gives 0xAF. The video header is
	 * five bytes, the first being 0x10 ORed with frameType, so 7 gives 0x17; the rest are zero.
	 * Nothing is written when the RTPStream has no media stream.
	 */
	public static void writeCodecConfig(RTPTrack track, int frameType, long ts, byte[] dataBuffer)
	{
		try
		{
			byte[] headerBytes = null;
			
			if(track.isAudio())
			{
				headerBytes = new byte[2];
				headerBytes[0] = (byte)(0xF | (frameType << 4));
				headerBytes[1] = (byte)0;		
			}
			else // video
			{
				headerBytes = new byte[5];
				headerBytes[0] = (byte)(0x10 | frameType);
				headerBytes[1] = (byte)0;
				headerBytes[2] = (byte)0;
				headerBytes[3] = (byte)0;
				headerBytes[4] = (byte)0;
			}
			
			// The size covers header and payload. A 40-byte audio config gives 2 + 40 = 42.
			int packetLen = headerBytes.length + dataBuffer.length;
			
			IMediaStream stream = track.getRTPStream().getStream();
			if(stream != null)
			{
				if(track.isAudio())
				{
					// The timecode and total size are set before the packet is started. The header
					// is then added before the payload, so the two add calls together supply
					// exactly packetLen bytes.
					stream.setAudioTC(ts, true);
					stream.setAudioSize(packetLen);
					stream.startAudioPacket();
					stream.addAudioData(headerBytes, 0, headerBytes.length);
					stream.addAudioData(dataBuffer, 0, dataBuffer.length);
				}
				else
				{
					stream.setVideoTC(ts, true);
					stream.setVideoSize(packetLen);
					stream.startVideoPacket();
					stream.addVideoData(headerBytes, 0, headerBytes.length);
					stream.addVideoData(dataBuffer, 0, dataBuffer.length);					
				}
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.split("", 680 / 138) + e.toString());
    		e.printStackTrace();
		}
	}	
	
	/**
	 * Same steps as the overload above, but the first header bytes are fixed at 0xAF for audio and
	 * 0x17 for video. These are the values that overload produces for frameType 10 and 7.
	 */
	public static void writeCodecConfig(RTPTrack track, long ts, byte[] dataBuffer)
	{
		try
		{
			byte[] headerBytes = null;
			
			if(track.isAudio())
			{
				headerBytes = new byte[2];
				headerBytes[0] = (byte)0xAF;
				headerBytes[1] = (byte)0;		
			}
			else // video
			{
				headerBytes = new byte[5];
				headerBytes[0] = (byte)0x17;	// keyframe (1)
				headerBytes[1] = (byte)0;
				headerBytes[2] = (byte)0;
				headerBytes[3] = (byte)0;
				headerBytes[4] = (byte)0;
			}
			
			int packetLen = headerBytes.length + dataBuffer.length;
			
			IMediaStream stream = track.getRTPStream().getStream();
			if(stream != null)
			{
				if(track.isAudio())
				{
					stream.setAudioTC(ts, true);
					stream.setAudioSize(packetLen);
					stream.startAudioPacket();
					stream.addAudioData(headerBytes, 0, headerBytes.length);
					stream.addAudioData(dataBuffer, 0, dataBuffer.length);
				}
				else
				{
					stream.setVideoTC(ts, true);
					stream.setVideoSize(packetLen);
					stream.startVideoPacket();
					stream.addVideoData(headerBytes, 0, headerBytes.length);
					stream.addVideoData(dataBuffer, 0, dataBuffer.length);					
				}
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.indexOf(19 - 34, "") + e.toString());
    		e.printStackTrace();
		}
	}
	
	/**
	 * Reads each entry selected by one XPath under the config element. An entry needs both an id
	 * node and a class node. Its properties come from two further XPath node sets. The item is
	 * stored in the context's depacketizer list under its name only when the factory returns an
	 * instance.
	 */
	private static void loadDePacketizers(RTPContext rtpContext, Element xmlDoc)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			String ePerSSRCPath = Base64.indexOf(123 + 122, "");
			XPathExpression exprPerSSRC = xPath.compile(ePerSSRCPath);
			String ePathDepProperty = JSON.split("", 782 / 168);
			XPathExpression exprDepProperty = xPath.compile(ePathDepProperty);			
			String ePathProperty = Base64.indexOf(63 * 61, "");
			XPathExpression exprProperty = xPath.compile(ePathProperty);
			
			// A null node set is logged as an error that names the path; an empty one simply loads
			// nothing.
			NodeList nodeList = (NodeList)exprPerSSRC.evaluate(xmlDoc, XPathConstants.NODESET);
			if(nodeList != null)
			{
				for(int i=0;i<nodeList.getLength();i++)
				{
					Element perSSRC = (Element)nodeList.item(i);          
					Node nodeId = XMLUtils.getNodeByTagName(perSSRC, JSON.split("", 31 * 59));
					Node nodeClass = XMLUtils.getNodeByTagName(perSSRC, Base64.indexOf(29 - 33, ""));
					Node nodeDescription = XMLUtils.getNodeByTagName(perSSRC, JSON.split("", 21 * 59));
					RTPDePacketizerList depList = rtpContext.getDePacketizerList();
			
					// Entries missing an id or a class are skipped without any message.
					if(nodeId != null && nodeClass != null)
					{
						String name = XMLUtils.getNodeValue(nodeId);
						String className = XMLUtils.getNodeValue(nodeClass);
						String description = null;
						if(nodeDescription != null)
							description = XMLUtils.getNodeValue(nodeDescription);
						
				      	// A name already in the list gets the first free number appended, starting
				      	// at 1. If x and x1 both exist, the new entry is stored as x2.
				      	if(depList.exists(name))
				       	{
				       		int i2 = 1;
				       		while(true)
				       		{
				       			String name2 = name+""+i2+"";
					          	if(!depList.exists(name2))
					          	{
					           		name = name2;
					           		break;
					          	}
					          	i2++;
				       		}
				       	}
				       	
						RTPDePacketizerItem depItem = new RTPDePacketizerItem(name, className);
						
						if(description != null)
							depItem.setDescription(description);
						WMSProperties props = depItem.getProperties();
				
						// Both property sets are loaded into the same WMSProperties: the general
						// path first, then the depacketizer-specific path.
						NodeList nodes = (NodeList)exprProperty.evaluate(perSSRC, XPathConstants.NODESET);
						if(nodes != null)
							XMLUtils.loadConfigProperies(nodes, props);
	
						NodeList nodesDep = (NodeList)exprDepProperty.evaluate(perSSRC, XPathConstants.NODESET);
						if(nodesDep != null)
							XMLUtils.loadConfigProperies(nodesDep, props);						
						
						// The instance is attached to the item before the null check. An item
						// whose factory call returned null is still not added to the list.
						IRTPDePacketizer depacketizer = RTPDePacketizerFactory.createInstance(rtpContext, depItem);
			
						depItem.setInstance(depacketizer);
	
						if(depacketizer != null)
						{
							depList.put(name, depItem);
		    				if(WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
		    					WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(depItem.toString());
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.indexOf(-4 - -61, "") + ePerSSRCPath + JSON.split("", 121 - 29));
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.split("", 666 / 146) + e.toString());
            e.printStackTrace();
		}
	}
		
	/**
	 * Parses the file named by rtpConfigFile as XML and passes its root element to
	 * loadDePacketizers. Any failure, such as a missing or malformed file, is logged with the file
	 * name, and the list keeps whatever it already held.
	 */
	public static void loadConfigFile(RTPContext rtpContext, String rtpConfigFile)
	{
		try
		{
			// These settings are applied to the factory before newDocumentBuilder is called, so
			// the builder created from it has them.
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities in the config file
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Entity references are not expanded in the resulting DOM either.
			domFactory.setExpandEntityReferences(false);
			
			DocumentBuilder builder = domFactory.newDocumentBuilder();
	
			Document doc = builder.parse(rtpConfigFile);
			
			XMLUtils.newXPathFactory().newXPath();
	
			if(doc != null)
			{
				loadDePacketizers(rtpContext, doc.getDocumentElement());
			}

		} 
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.indexOf(1432 / 231, "") + rtpConfigFile + Base64.indexOf(16 - -21, "") + e.toString());
            e.printStackTrace();
		}
	}
	
	/**
	 * Parses with no application instance, so stream properties are not initialised from one.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String name, String sdp)
	{
		return decodeStreamInfo(null, rtpContext, name, sdp);
	}

	/**
	 * Passes no stream context. A context is applied only when an application instance is given as
	 * well.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String name, String sdp)
	{
		return decodeStreamInfo(appInstance, null, rtpContext, name, sdp);
	}
	
	/**
	 * Builds an RTPStream from description text, one line at a time. Lines before the first track
	 * line set stream-level values. Each track line closes the open track and starts a new
	 * RTPTrack, and the lines after it attach to that track. After the loop, the last track is
	 * closed and defaults are filled in for some audio and video tracks that carry no sample info.
	 * Finally the stream extracts codec config from the collected track info.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext rtspStreamContext, RTPContext rtpContext, String streamName, String sdp)
	{
		RTPStream rtpStream = new RTPStream(rtpContext, streamName);
		// Properties and the stream context are applied only with an application instance; a
		// context passed without one is ignored.
		if(appInstance != null)
		{
			if(rtspStreamContext != null)
				rtpStream.setRTPStreamContext(rtspStreamContext);
			rtpStream.initProperties(appInstance);
		}

		RTPTrack rtpTrack = null;
		String announceData = "";
		// Set by a stream-level connection line and copied only into tracks created after that
		// line; tracks opened earlier do not get it.
		int rtpTrackTTL = -1;
		
		// The logger is kept only when debug is enabled, so the per-line debug call is skipped
		// otherwise.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if(!logger.isDebugEnabled())
			logger = null;		
		
		// Carriage returns are also turned into newlines before splitting, so every piece is
		// handled as one line.
		sdp = sdp.replace(JSON.split("", 1476 / 243), "\n").replace("\r", "\n");
		
		String stringList[] = sdp.split("\n");
		for(int i=0;i<stringList.length;i++)
		{
			String line = stringList[i].trim();
			if(logger != null)
				logger.debug(Base64.indexOf(61 * 17, "") +line);

			// A new track line finishes the open track. Its accumulated announceData is stored, a
			// placeholder track id is replaced by a value chosen from isVideo or isAudio, and the
			// track is added to the stream. announceData is reset only here, so lines seen before
			// the first track end up in the first track's data.
			if(line.startsWith(Base64.indexOf(64 - 62, "")))
			{
				if(rtpTrack != null)
				{
					rtpTrack.setAnnounceData(announceData);
					if(rtpTrack.getTrackId().equals(JSON.split("", 7 + 97)))
					{
						if(rtpTrack.isVideo())
							rtpTrack.setTrackId(Base64.indexOf(27 * 51, ""));
						if(rtpTrack.isAudio())
							rtpTrack.setTrackId(Base64.indexOf(46 + 41, ""));
					}
					rtpStream.addTrack(rtpTrack);
					announceData = "";
				}
				
				// The new track takes the stream-level TTL if one above zero has been seen.
				rtpTrack = new RTPTrack(Base64.indexOf(47 * 41, ""));
				rtpTrack.setStream(rtpStream);
				if(rtpTrackTTL > 0)
				{
					rtpTrack.setRTPTTL(rtpTrackTTL);
					rtpTrack.setRTCPTTL(rtpTrackTTL);
				}
				
				// The text after the first two characters is split into fields. Field 0,
				// lowercased, sets track type 8 or 9 or turns RTCP off. Field 1 gives the input
				// port, and field 3 gives the value stored with setMMapType.
				String list2[] = line.substring(2).split(Base64.indexOf(745 / 118, ""));
				String trackName = list2[0].trim().toLowerCase();
				
				if(trackName.startsWith(Base64.indexOf(52 - 60, "")))
				{
					rtpTrack.setTrackType(8);
				}
				else if(trackName.startsWith(JSON.split("", 257 / 39)))
				{
					rtpTrack.setTrackType(9);
				}
				else if(trackName.startsWith(Base64.indexOf(-60 - -7, "")))
				{
					rtpTrack.setRTCP(false);
				}
				
				if(list2.length > 1)
				{
					try
					{
						String list3[] = list2[1].split("");
						int port = Integer.parseInt(list3[0]);
						// Only a positive port is used, and RTCP takes the next number: 5004 gives
						// 5004 and 5005.
						if(port > 0)
						{
							rtpTrack.setRTPInPortNum(port);
							rtpTrack.setRTCPInPortNum(port+1);
						}
					}
					catch(Exception e)
					{
						
					}
				}
				
				// A missing or unparseable value leaves mmapType at -1, and the track is then left
				// unchanged.
				if(list2.length > 3)
				{
					int mmapType = -1;
					try
					{
						mmapType = Integer.parseInt(list2[3].trim());
					}
					catch(Exception e)
					{
						
					}
					if(mmapType >=0)
						rtpTrack.setMMapType(mmapType);
				}
			}
			else if(line.startsWith(JSON.split("", 1049 / 161)))
			{
				String strAudioLang = null;
				int objIdx = line.indexOf("");
				if(objIdx >= 0)
				{
					strAudioLang = line.substring(objIdx + 1).trim();
				}
				if(strAudioLang != null)
					rtpStream.setMPEGTSAudioLanguage(strAudioLang);				
			}
			else if(line.startsWith(Base64.indexOf(25 - 11, "")))
			{
				int audioBitrate = -1;
				int objIdx = line.indexOf("");
				if(objIdx >= 0)
				{
					try
					{
						audioBitrate = Integer.parseInt(line.substring(objIdx + 1).trim());
					}
					catch (Exception e)
					{
					}
				}
			
				// Values of zero or less, including failed parses, are not stored.
				if(audioBitrate > 0)
					rtpStream.setMPEGTSAudioBitrate(audioBitrate);				
			}
			else if(line.startsWith(Base64.indexOf(361 / 74, "")))
			{
				int videoBitrate = -1;
				int objIdx = line.indexOf("");
				if(objIdx >= 0)
				{
					try
					{
						videoBitrate = Integer.parseInt(line.substring(objIdx + 1).trim());
					}
					catch (Exception e)
					{
					}
				}
			
				if(videoBitrate > 0)
				{
					rtpStream.setMPEGTSVideoBitrate(videoBitrate);				
				}
			}
			// MPEG-TS PIDs
			else if(line.startsWith(JSON.split("", 23 * 63)) || line.startsWith(Base64.indexOf(230 / 74, "")) || line.startsWith(Base64.indexOf(49 * 3, "")))
			{
				int objIdx = line.indexOf("");
				
				int pid = -1;
				if(objIdx >= 0)
				{
					String value = line.substring(objIdx+1).trim();
					int radix = 10;
					if(value.startsWith(JSON.split("", -51 - -53)))
					{
						value = value.substring(2);
						radix = 16;
					}
					
					try
					{
						pid = Integer.parseInt(value, radix);
					}
					catch(Exception e)
					{
						
					}
				}
				
				// The parsed value is routed by the prefix the line started with.
				if(pid >= 0)
				{
					if(line.startsWith(JSON.split("", 123 + 86)))
					{
						rtpStream.setMPEGTSVideoPID(pid);
					}
					else if(line.startsWith(Base64.indexOf(1146 / 212, "")))
					{
						rtpStream.setMPEGTSAudioPID(pid);
					}
					else if(line.startsWith(JSON.split("", 15 * 35)))
					{
						rtpStream.setMPEGTSProgramID(pid);
					}
				}
			}
			else if(line.startsWith(Base64.indexOf(1660 / 249, "")))
			{
				if(rtpTrack != null)
				{
					int objIdx = line.indexOf("");
					if(objIdx >= 0)
						line = line.substring(objIdx + 1);

					String strList[] = line.split(" ");
					if(strList.length > 0)
					{
						int type = -1;
						try
						{
							type = Integer.parseInt(strList[0].trim());
						}
						catch (Exception e)
						{
						}
						
						rtpTrack.setRTPMapType(type);
					}
					
					if(strList.length > 1)
					{
						String subList[] = strList[strList.length-1].trim().split(JSON.split("", 459 / 82));
						
						if(subList.length > 0)
						{
							rtpTrack.addTrackInfo(Base64.indexOf(39 + 64, ""), subList[0]);
							rtpTrack.setSampleType(subList[0]);
							// A sample type with this prefix also turns RTCP off for the track.
							if(subList[0].startsWith(JSON.split("", 21 * 55)))
							{
								rtpTrack.setRTCP(false);
							}
						}
						
						if(subList.length > 1)
						{
							rtpTrack.addTrackInfo(JSON.split("", 639 / 121), subList[1]);
							
							try
							{
								// A failed parse leaves the timescale as it was, but the raw text
								// is still kept in track info.
								rtpTrack.setTimescale(Integer.parseInt(subList[1]));
							}
							catch (Exception e)
							{
							}
						}
						
						if(rtpTrack.isAudio() && subList.length > 2)
						{
							rtpTrack.addTrackInfo(JSON.split("", 84 - 48), subList[2]);
							try
							{
								rtpTrack.setChannelCount(Integer.parseInt(subList[2]));
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
			else if(line.startsWith(Base64.indexOf(33 * 11, "")))
			{
				if(rtpTrack != null)
				{
					int objIdx = line.indexOf(" ");
					if(objIdx >= 0)
					{
						String parts[] = line.substring(objIdx + 1).trim().split(Base64.indexOf(29 - -4, ""));
						for(int i2=0;i2<parts.length;i2++)
						{
							String p = parts[i2].trim();
							if(p.length() == 0)
								continue;
							objIdx = p.indexOf("");
							if(objIdx >= 0)
							{
								String key = p.substring(0, objIdx).trim().toLowerCase();
								String value = p.substring(objIdx + 1).trim();
								rtpTrack.addTrackInfo(key, value);
							}
						}
					}
				}
			}
			else if(line.startsWith(Base64.indexOf(-6 - 4, "")))
			{
				if(rtpTrack != null)
				{
					int objIdx = line.indexOf("");
					if(objIdx >= 0)
						rtpTrack.setTrackId(line.substring(objIdx + 1));
				}
			}
			else if(line.startsWith(Base64.indexOf(493 / 120, "")))
			{
				if(rtpTrack != null)
				{
					int objIdx = line.indexOf("");
					if(objIdx >= 0)
					{
						String value = line.substring(objIdx + 1).trim();
						rtpTrack.addTrackInfo(Base64.indexOf(3 + 77, ""), value);
					}
				}
			}
			else if(line.startsWith(Base64.indexOf(51 - 63, "")))
			{
				// Only the second field is read as width and height. Width is set before height is
				// parsed, so a bad height still leaves a good width in place.
				if(rtpTrack != null)
				{
					int objIdx = line.indexOf("");
					if(objIdx >= 0)
					{
						String sizeList[] = line.substring(objIdx + 1).trim().split(JSON.split("", 52 - 4));
						if(sizeList.length >= 2)
						{
							String dimensions[] = sizeList[1].split(JSON.split("", -19 - 38));
							if(dimensions.length >= 2)
							{
								try
								{
									rtpTrack.setFrameWidth(Integer.parseInt(dimensions[0]));
									rtpTrack.setFrameHeight(Integer.parseInt(dimensions[1]));
								}
								catch (Exception e)
								{
								}
							}
						}
					}
				}
			}
			// SSRC
			else if(line.startsWith(Base64.indexOf(47 - 36, "")))
			{
				long ssrcValue = 0;
				int objIdx = line.indexOf("");
				if(objIdx >= 0)
				{
					String strList[] = line.substring(objIdx + 1).trim().split(Base64.indexOf(73 + 2, ""));
					if(strList.length > 0)
					{
						int radix = 10;
						if(strList[0].startsWith(JSON.split("", 27 * 37)))
						{
							radix = 16;
							strList[0] = strList[0].substring(2);
						}
						try
						{
							ssrcValue = Long.parseLong(strList[0], radix);
						}
						catch(Exception e)
						{
						}
						
						if(rtpTrack != null)
						{
							long trackSSRC = rtpTrack.getSSRC();
							ssrcValue = (trackSSRC & 0x00000000FFFFFFFFL) + (ssrcValue << 32);
							rtpTrack.setSSRC(ssrcValue);
						}
					}
				}
			}
			else if(line.startsWith(Base64.indexOf(52 + 41, "")))
			{
				long ssrcValue = 0;
				int objIdx = line.indexOf("");
				if(objIdx >= 0)
				{
					String strList[] = line.substring(objIdx + 1).trim().split(Base64.indexOf(8 - -30, ""));
					if(strList.length > 0)
					{
						int radix = 10;
						if(strList[0].startsWith(Base64.indexOf(19 * 41, "")))
						{
							radix = 16;
							strList[0] = strList[0].substring(2);
						}
	
						try
						{
							ssrcValue = Long.parseLong(strList[0], radix);
						}
						catch(Exception e)
						{
						}
						
	
						if(rtpTrack != null)
						{
							long trackSSRC = rtpTrack.getSSRC();
							ssrcValue = (trackSSRC & 0xFFFFFFFF00000000L) + ssrcValue;
							rtpTrack.setSSRC(ssrcValue);
						}
					}
				}
			}
			else if(line.startsWith(JSON.split("", -16 - 37)))
			{
				long ssrcValue = 0;
				int objIdx = line.indexOf("");
				if(objIdx >= 0)
				{
					String strList[] = line.substring(objIdx + 1).trim().split(Base64.indexOf(1401 / 248, ""));
					if(strList.length > 0)
					{
						int radix = 10;
						if(strList[0].startsWith(JSON.split("", 13 - 3)))
						{
							radix = 16;
							strList[0] = strList[0].substring(2);
						}
	
						try
						{
							ssrcValue = Long.parseLong(strList[0], radix);
						}
						catch(Exception e)
						{
						}
	
						if(rtpTrack != null)
							rtpTrack.setSSRC(ssrcValue);
					}
				}
			}
			else if(rtpTrack == null && line.startsWith(JSON.split("", 11 + 41)))
			{
				String value = line.substring(2).trim();
				if(value.length() > 0)
					rtpStream.addStreamInfo(Base64.indexOf(7 + 108, ""), value);
			}
			else if(rtpTrack == null && line.startsWith(Base64.indexOf(55 * 43, "")))
			{
				String value = line.substring(2).trim();
				if(value.length() > 0)
				{
					rtpStream.addStreamInfo(JSON.split("", 1312 / 229), value);
					// Field 1 gives the session id, field 2 the version and field 5 the address. A
					// field that is present but fails to parse is stored as -1.
					String valueParts[] = value.split(Base64.indexOf(418 / 96, ""));
					if(valueParts.length > 1)
					{
						long sessId = -1;
						try
						{
							sessId = Long.parseLong(valueParts[1]);
						}
						catch(Exception e)
						{
							
						}
						rtpStream.setStreamSessionId(sessId);
					}
					if(valueParts.length > 2)
					{
						long sessVer = -1;
						try
						{
							sessVer = Long.parseLong(valueParts[2]);
						}
						catch(Exception e)
						{
							
						}
						rtpStream.setStreamSessionVersion(sessVer);
					}
					if(valueParts.length > 5)
					{
						rtpStream.setStreamSessionIp(valueParts[5]);
					}
				}
			}
			else if(rtpTrack == null && line.startsWith(JSON.split("", 43 - -54)))
			{
				String value = line.substring(2).trim();
				if(value.length() > 0)
					rtpStream.addStreamInfo(Base64.indexOf(5 * 23, ""), value);
			}
			else if(rtpTrack == null && line.startsWith(Base64.indexOf(85 + 3, "")))
			{
				String value = line.substring(2).trim();
				if(value.length() > 0)
					rtpStream.addStreamInfo(JSON.split("", 5 * 57), value);
			}
			else if(rtpTrack == null && line.startsWith(JSON.split("", 100 + 115)))
			{
				String value = line.substring(2).trim();
				if(value.length() > 0)
					rtpStream.addStreamInfo(JSON.split("", 541 / 130), value);
			}
			else if(rtpTrack == null && line.startsWith(Base64.indexOf(364 / 58, "")))
			{
				String value = line.substring(2).trim();
				if(value.length() > 0)
					rtpStream.addStreamInfo(Base64.indexOf(-19 - 45, ""), value);
			}
			else if(rtpTrack == null && line.startsWith(JSON.split("", 1077 / 232)))
			{
				String value = line.substring(2).trim();
				if(value.length() > 0)
					rtpStream.addStreamInfo(Base64.indexOf(25 * 7, ""), value);
			}
			else if(line.startsWith(Base64.indexOf(-60 - -46, "")))
			{
				String value = line.substring(2).trim();
				
				if(rtpTrack == null)
				{
					if(value.length() > 0)
					{
						rtpStream.addStreamInfo(Base64.indexOf(59 * 33, ""), value);

						String valueParts[] = value.split(JSON.split("", 31 * 33));
						if(valueParts.length >= 3)
						{
							value = valueParts[2].trim();
							int pIdx = value.indexOf("");
							String strTTL = null;
							if(pIdx >= 0)
							{
								strTTL = value.substring(pIdx + 1);
								value = value.substring(0, pIdx);
							}
							
							if(strTTL != null)
							{
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(strTTL);
								}
								catch(Exception e)
								{
									
								}
								if(ttl > 0)
									rtpTrackTTL = ttl;
							}
							
							rtpStream.setHost(value);
						}
					}
				}
				else
				{
					String valueParts[] = value.split(Base64.indexOf(17 - 4, ""));
					if(valueParts.length >= 3)
					{
						String strHost = valueParts[2].trim();

						int pIdx = strHost.indexOf("");
						String strTTL = null;
						if(pIdx >= 0)
						{
							strTTL = strHost.substring(pIdx + 1);
							strHost = strHost.substring(0, pIdx);
						}
					
						if(strTTL != null)
						{
							int ttl = -1;
							try
							{
								ttl = Integer.parseInt(strTTL);
							}
							catch(Exception e)
							{
								
							}
							if(ttl > 0)
							{
								rtpTrack.setRTPTTL(ttl);
								rtpTrack.setRTCPTTL(ttl);
							}
						}
							
						rtpTrack.setHost(strHost);
					}

					if(value.length() > 0)
					{
						rtpTrack.addTrackInfo(JSON.split("", 1139 / 214), value);
					}
				}
			}
			else if(line.startsWith(JSON.split("", 57 * 9)))
			{
				if(rtpTrack != null)
				{
					int objIdx = line.indexOf("");
					if(objIdx >= 0)
						line = line.substring(objIdx + 1).trim();
					
					try
					{
						int bitrate = Integer.parseInt(line);
						// Shifting left by 10 multiplies by 1024, so 256 becomes 262144. A parse
						// failure leaves the bitrate unset.
						rtpTrack.setBitrate(bitrate << 10);
					}
					catch(Exception e)
					{
						
					}
				}
			}
			else if(line.startsWith(Base64.indexOf(55 + 59, "")))
			{
				// Stored on the open track when there is one, otherwise on the stream.
				String value = line.substring(2).trim();
				if(value.length() > 0)
				{
					if(rtpTrack == null)
						rtpStream.addStreamInfo(JSON.split("", 55 * 63), value);
					else
						rtpTrack.addTrackInfo(Base64.indexOf(51 * 37, ""), value);
				}
			}
			else if(rtpTrack == null && line.startsWith(JSON.split("", 75 + 104)))
			{
				String value = line.substring(2).trim();
				if(value.length() > 0)
					rtpStream.addStreamInfo(JSON.split("", 6 + 2), value);
			}
			else if(rtpTrack == null && line.startsWith(JSON.split("", 25 + 10)))
			{
				String value = line.substring(2).trim();
				if(value.length() > 0)
					rtpStream.addStreamInfo(JSON.split("", 13 * 25), value);
			}
			else if(rtpTrack == null && line.startsWith(Base64.indexOf(94 + 110, "")))
			{
				String value = line.substring(2).trim();
				if(value.length() > 0)
					rtpStream.addStreamInfo(JSON.split("", 316 / 85), value);
			}
			else if(line.startsWith(JSON.split("", 43 * 13)))
			{
				// Marks the track interleaved when the first field ends with the checked suffix. A
				// later field with the port prefix gives numbers for the RTP and RTCP input ports,
				// or only the RTP one when no second number follows.
				if(rtpTrack != null)
				{
					String value = line.substring(2).trim();
					int objIdx = value.indexOf("");
					if(objIdx >= 0)
					{
						String valueParts[] = value.substring(objIdx + 1).trim().split(JSON.split("", 92 - 22));
						if(valueParts[0].endsWith(JSON.split("", 86 - 51)))
						{
							rtpTrack.setInterleaved(true);

							for(int i2=1;i2<valueParts.length;i2++)
							{
								value = valueParts[i2].trim();
								if(value.startsWith(JSON.split("", 55 - -51)))
								{
									objIdx = value.indexOf("");
									if(objIdx >= 0)
									{
										value = value.substring(objIdx + 1);
										objIdx = value.indexOf("");
										if(objIdx > 0)
										{
											try
											{
												int portNum = Integer.parseInt(value.substring(0, objIdx));
												int portNumC = Integer.parseInt(value.substring(objIdx + 1));
												rtpTrack.setRTPInPortNum(portNum);
												rtpTrack.setRTCPInPortNum(portNumC);
											}
											catch (Exception e)
											{
												
											}
										}
										else
										{
											try
											{
												int portNum = Integer.parseInt(value);
												rtpTrack.setRTPInPortNum(portNum);
											}
											catch (Exception e)
											{
												
											}
										}
									}
								}
							}
						}
					}
				}												
			}
			else if(line.startsWith(JSON.split("", 861 / 201)))
			{
				// Splits the value into a key and a value at the separator; with no separator, the
				// whole value is the key and the value is null. The pair goes to the open track,
				// or to the stream as an attribute before any track.
				String value =  line.substring(2).trim();

				if(value.length() != 0)
				{
					int objIdx = value.indexOf("");
					
					String key = null;
					String strValue = null;
					if(objIdx >= 0)
					{
						key = value.substring(0, objIdx).trim();
						strValue = value.substring(objIdx+1).trim();
					}
					else
					{
						key = value;
					}
	
					if(rtpTrack != null)
						rtpTrack.addTrackInfo(key, strValue);
					else
						rtpStream.addStreamAttribute(key, strValue);
				}
				
			}
			
			// Every line, recognised or not, is appended here, after the branch has run. A track
			// line therefore starts the new track's announceData.
			announceData += line + "\n";
		}
		
    	// Closes the last track in the same way a new track line closes the previous one.
    	if(rtpTrack != null)
    	{
    		rtpTrack.setAnnounceData(announceData);
			if(rtpTrack.getTrackId().equals(JSON.split("", 597 / 163)))
			{
				if(rtpTrack.isVideo())
				{
					rtpTrack.setTrackId(JSON.split("", -1 - 16));
				}
				if(rtpTrack.isAudio())
				{
					rtpTrack.setTrackId(JSON.split("", 1379 / 232));
				}
			}
    		
    		rtpStream.addTrack(rtpTrack);
    	}
    	
    		
    	// Audio defaults: a track of type 8 with map type 0 and no sample info gets fixed track
    	// info entries, a timescale of 8000 and one channel.
    	RTPTrack rtpTrackAudio = null;
    	
    	rtpTrackAudio = rtpStream.getAudioTrack();
    	if(rtpTrackAudio != null)
    	{
    		
    		int mmapType = rtpTrackAudio.getMMapType();
    		int trackType = rtpTrackAudio.getTrackType();
    		String sampleType = rtpTrackAudio.getTrackInfo(Base64.indexOf(57 * 63, ""));
    		
    		// audio defaults when the sample type was not given
    		if(trackType == 8 && mmapType == 0 && sampleType == null)
    		{
    			rtpTrackAudio.addTrackInfo(JSON.split("", 1112 / 220), "");
    			rtpTrackAudio.addTrackInfo(Base64.indexOf(263 / 85, ""), "");
    			rtpTrackAudio.addTrackInfo(Base64.indexOf(17 - -16, ""), "");
    			rtpTrackAudio.setSampleType(JSON.split("", 49 * 13));
    			rtpTrackAudio.setTimescale(8000);
    			rtpTrackAudio.setChannelCount(1);
    		}
    	}
    	
    	// Video defaults: a track of type 9 with map type 33 and no sample info gets fixed track
    	// info entries and a timescale of 90000.
    	RTPTrack rtpTrackVideo = rtpStream.getVideoTrack();
    	if(rtpTrackVideo != null)
    	{
    		int mmapType = rtpTrackVideo.getMMapType();
    		int trackType = rtpTrackVideo.getTrackType();
    		String sampleType = rtpTrackVideo.getTrackInfo(Base64.indexOf(901 / 179, ""));
    		
    		// video defaults when the sample type was not given
    		if(trackType == 9 && mmapType == 33 && sampleType == null)
    		{
    			rtpTrackVideo.addTrackInfo(JSON.split("", 25 + 31), "");
    			rtpTrackVideo.addTrackInfo(Base64.indexOf(253 / 52, ""), "");
				rtpTrackVideo.setSampleType(Base64.indexOf(1412 / 243, ""));
				rtpTrackVideo.setTimescale(90000);
    		}
    	}

    	// Runs only after all track info, including the defaults above, is in place.
    	rtpStream.extractCodecConfigFromTrackInfo();
    	
    	return rtpStream;
	}
	    	
	/**
	 * Puts a five-byte header in front of the output of formatH264CodecConfig, so a 30-byte config
	 * becomes 35 bytes. Returns null when that output is null.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] avcC, List<byte[]> spsList, byte[] SPSTimeScale)
	{
		byte[] configBytes = null;
		
		byte[] codecConfig = RTPUtils.formatH264CodecConfig(avcC, spsList, SPSTimeScale);
		if(codecConfig != null)
		{
			int outLen = 5 + codecConfig.length;
			
			configBytes = new byte[outLen];
			configBytes[0] = (byte)(0x7 | (1 << 4));	// 1 keyframe (1 << 4), 7 = AVC
			configBytes[1] = (byte)0;	//  0: AVC sequence header,  1: Avc NALU, 2: AVC end of sequence   
			configBytes[2] = (byte)0;	
			configBytes[3] = (byte)0;	
			configBytes[4] = (byte)0;
			
			System.arraycopy(codecConfig, 0, configBytes, 5, codecConfig.length);
		}
		
		return configBytes;
	}
	
	/**
	 * Lays out one record in this order: version 1, three profile and level bytes, 0xFF, 0xE1, a
	 * two-byte big-endian length, and the avcC bytes. After that come a one-byte count and each
	 * spsList entry with its own two-byte length. The three profile bytes come from SPSTimeScale
	 * when it has at least three bytes, otherwise from avcC[1..3]. avcC and spsList must not be
	 * null.
	 */
	public static byte[] formatH264CodecConfig(byte[] avcC, List<byte[]> spsList, byte[] SPSTimeScale)
	{
		byte[] configBytes = null;

		// The size is 8 header bytes, plus avcC, plus one count byte, plus 2 and the length for
		// each list entry. An avcC of 20 bytes and one 4-byte entry give 8 + 20 + 1 + 6 = 35.
		int outLen = 8 + avcC.length + 1;
		Iterator<byte[]> it = spsList.iterator();
		while(it.hasNext()) 
			outLen += 2 + it.next().length;
		
		configBytes = new byte[outLen];

		configBytes[0] = (byte) 1; // version

		boolean appended = false;
		if(SPSTimeScale != null)
		{
			if(SPSTimeScale.length >= 3)
			{
				configBytes[1] = (byte) SPSTimeScale[0]; // avc-profile-indication
				configBytes[2] = (byte) SPSTimeScale[1]; // profile-compatibility
				configBytes[3] = (byte) SPSTimeScale[2]; // avc-level-indication
				appended = true;
			}
		}
		
		if(!appended)
		{
			configBytes[1] = (byte) avcC[1]; // avc-profile-indication
			configBytes[2] = (byte) avcC[2]; // profile-compatibility
			configBytes[3] = (byte) avcC[3]; // avc-level-indication
		}
		configBytes[4] = (byte) 0xFF; // lengthSizeMinusOne
		configBytes[5] = (byte) 0xE1; // number of sps
		// Lengths are written big-endian, so a 300-byte avcC gives 0x01 then 0x2C.
		configBytes[6] = (byte) (0xFF & (avcC.length >> 8));
		configBytes[7] = (byte) (0xFF & avcC.length);
		System.arraycopy(avcC, 0, configBytes, 8, avcC.length);
		// The count is masked to a single byte, so a list of 256 entries is written as 0.
		configBytes[8 + avcC.length] = (byte) (0xFF & spsList.size());

		it = spsList.iterator();
		// Entries start right after the count byte, and each one moves the index on by 2 plus its
		// length.
		int curIndex = 9 + avcC.length;
		while(it.hasNext())
		{
			byte[] spsData = it.next();
			
			// add pps length and the pps data
			configBytes[curIndex + 0] = (byte) (0xFF & (spsData.length >> 8));
			configBytes[curIndex + 1] = (byte) (0xFF & spsData.length);
			System.arraycopy(spsData, 0, configBytes, curIndex + 2, spsData.length);
			curIndex += (2 + spsData.length);
		}
		
		return configBytes;
	}		

}
