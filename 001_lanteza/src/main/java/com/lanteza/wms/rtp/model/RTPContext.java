/*
 * Holds the RTP state for one virtual host: a session registry, a cache of RTP streams keyed by
 * stream id, the depacketizer list, default packetizer items per codec for audio, video and stream
 * output, and RTSP tunneling sessions keyed by session id. UDP port and socket-address bookkeeping
 * is handed to a UDP port manager taken from the Server instance, and callers must hold that
 * manager's lock around it. Each map has its own synchronization: the streams map and the
 * tunneling map each serve as their own monitor. doWatchdog snapshots the tunneling sessions under
 * that lock, then shuts down and removes any that closed more than 10 seconds earlier.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPContext
{
    private RTPSessions sessions = null;
    private IVHost vhost = null;
	/**
	 * Guarded by synchronizing on the map itself; a stream id put twice keeps only the later
	 * stream.
	 */
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>(); 
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	
	private UDPPortManager udpPortManager = null;
	
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	
	/**
	 * Also serves as the monitor returned by getRTSPTunnelingLock, so outside code that locks it
	 * excludes every method here that touches tunneling sessions, including the watchdog.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();

	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new RTPSessions(this.vhost);
		// The port manager comes from the Server instance rather than the vhost, so the lock
		// returned by getLock and the pool of ports also come from there.
		this.udpPortManager = Server.getInstance().getUDPPortManager();
		
		// Default items keyed by codec number; the first constructor argument is 8 for audio, 9
		// for video and 0 for stream, the same values the matching getters pass when they build an
		// override item.
		putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, Base64.indexOf(50 + 112, "")));
		putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, Base64.indexOf(41 * 49, "")));
		putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11, Base64.indexOf(51 - 38, "")));
		
		putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, JSON.split("", 54 - 21)));
		putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, Base64.indexOf(-52 - -41, "")));
		
		putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, JSON.split("", 13 * 49)));
	}

	public void doWatchdog()
	{
		List<RTSPTunnelingSession> timedOut = null;
		// look for and close stale sessions
		synchronized(this.rtspTunnelingSessions)
		{
			if (this.rtspTunnelingSessions.size() > 0)
			{
				// The sessions are copied while the lock is held so that session shutdown can run
				// later without holding the map lock.
				timedOut = new ArrayList<RTSPTunnelingSession>();
				timedOut.addAll(this.rtspTunnelingSessions.values());
			}
		}
		
		if (timedOut != null)
		{
			long now = System.currentTimeMillis();
			Iterator<RTSPTunnelingSession> itr = timedOut.iterator();
			while (itr.hasNext())
			{
				RTSPTunnelingSession session = itr.next(); 
				long time = session.getCloseTime();
				// A negative close time is skipped, so only sessions with a recorded close time
				// can expire.
				if (time < 0)
					continue;
				// Strictly greater than 10000 ms: with a close time of 1000 and now at 11001 the
				// difference is 10001, so the session is shut down; at now 11000 it stays until a
				// later pass.
				if ((now - time) > 10000) // RTSP session timeout
				{
					String sessionId = session.getRTSPTunnelingSessionId();
					session.shutdown();
					synchronized(this.rtspTunnelingSessions)
					{
						// Removal re-acquires the lock because shutdown above ran outside it.
						this.rtspTunnelingSessions.remove(sessionId);
					}
				}
			}
		}
	}

	public void init()
	{
	}

	public void shutdown()
	{
	}

	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codec)
	{
        // An application-level RTP property, keyed by a prefix plus the codec's name, takes
        // precedence and yields a new item built from its text; otherwise the built-in default is
        // returned, which is null for an unregistered codec.
        String strItem = appInstance.getRTPProperties().getPropertyStr(Base64.indexOf(23 * 35, "") + FLVUtils.audioCodecToString(codec), null);
        if (strItem != null)
            return new RTPPacketizerItem(8, codec, strItem);
        // Boxed Integer keys compare by value, so this finds the entry stored by
        // putAudioPacketizerItem for the same codec.
        return audioPacketizerItems.get(new Integer(codec));
	}

	public void putAudioPacketizerItem(int codec, RTPPacketizerItem rtpPacketizerItem)
	{
		audioPacketizerItems.put(new Integer(codec), rtpPacketizerItem);
	}

	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codec)
	{
        // Same override-then-default lookup as for audio, using the video codec name and type 9.
        String strItem = appInstance.getRTPProperties().getPropertyStr(Base64.indexOf(1079 / 170, "") + FLVUtils.videoCodecToString(codec), null);
        if (strItem != null)
            return new RTPPacketizerItem(9, codec, strItem);
        return videoPacketizerItems.get(new Integer(codec));
	}

	public void putVideoPacketizerItem(int codec, RTPPacketizerItem rtpPacketizerItem)
	{
		videoPacketizerItems.put(new Integer(codec), rtpPacketizerItem);
	}

	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codec)
	{
        // Same lookup for stream output, using the stream codec name and type 0.
        String strItem = appInstance.getRTPProperties().getPropertyStr(Base64.indexOf(83 + 8, "") + FLVUtils.streamCodecToString(codec), null);
        if (strItem != null)
            return new RTPPacketizerItem(0, codec, strItem);
        return streamPacketizerItems.get(new Integer(codec));
	}

	public void putStreamPacketizerItem(int codec, RTPPacketizerItem rtpPacketizerItem)
	{
		streamPacketizerItems.put(new Integer(codec), rtpPacketizerItem);
	}

    public RTPSessions getSessions()
    {
    	return sessions;
    }
    
    public IVHost getVHost()
    {
    	return vhost;
    }
	
	public UDPTransportManager getUDPTransportManager()
	{
		return this.vhost.getUDPTransportManager();
	}
    
    // threads should synchronize on this object
    public Object getLock()
    {
    	// Callers of the acquire and release methods below synchronize on this object, which
    	// belongs to the UDP port manager.
    	return this.udpPortManager.getLock();
    }
	
	
	
	// must be synchronized on externally on getLock()
	public boolean acquireSocketAddress(SocketAddress addr)
	{
		return this.udpPortManager.acquireSocketAddress(addr);
	}
	
	// must be synchronized on externally on getLock()
	public boolean releaseSocketAddress(SocketAddress addr)
	{
		return this.udpPortManager.releaseSocketAddress(addr);
	}
	
	// must be synchronized on externally on getLock()
	public int acquireUDPPortPair(int port)
	{
		return this.udpPortManager.acquireUDPPortPair(port);
	}
	
	public int [] expandToPortPair(int rtpPort)
	{
		// Not marked as needing the lock, unlike the acquire and release calls around it.
		return this.udpPortManager.expandToPortPair(rtpPort);
	}
	
	// must be synchronized on externally on getLock()
	public int acquireUDPPortPair()
	{
		return this.udpPortManager.acquireUDPPortPair();
	}

	// must be synchronized on externally on getLock()
	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releaseUDPPortPair(port);
	}


	public void cacheRTPStream(RTPStream s)
	{
		synchronized(streams)
		{
			streams.put(s.getStreamId(), s);
		}
	}
	
	public RTPStream uncacheRTPStream(String id)
	{
		RTPStream ret = null;
		synchronized(streams)
		{
			// Returns null when no stream is cached under this id.
			ret = streams.remove(id);
		}
		return ret;
	}

	public RTPDePacketizerList getDePacketizerList() {
		return dePacketizerList;
	}
	
	
	// return null if none of the deePacketizer instances can handle this track.
	public String getDePacketizerName(RTPTrack track)
	{
		String name = null;
		
		// Walks names in the order the list returns them, and the first depacketizer whose
		// canHandle accepts the track wins; entries with no instance are passed over.
		Iterator<String> itr = dePacketizerList.getDePacketizerItemNames().iterator();
		while(itr.hasNext())
		{
			String name1 = itr.next();
			IRTPDePacketizer dePacketizer = dePacketizerList.getDePacketizerItem(name1).getInstance();
			if (dePacketizer == null)
				continue;
			if (dePacketizer.canHandle(track))
			{
				name = name1;
				break;
			}
		}
		
		return name;
	}
	
	public Object getRTSPTunnelingLock()
	{
		// Hands out the map itself as the monitor, matching the synchronized blocks used
		// throughout this class.
		return this.rtspTunnelingSessions;
	}

	public RTSPTunnelingSession getRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		RTSPTunnelingSession sessionInfo = null;
		synchronized(this.rtspTunnelingSessions)
		{
			sessionInfo = this.rtspTunnelingSessions.get(rtspTunnelingSessionId);
		}
		return sessionInfo;
	}
	
	public RTSPTunnelingSession removeRTSPTunnelingSession(String currentRTSPTunnelingSessionId)
	{
		RTSPTunnelingSession currentSessionInfo = null;
		synchronized(this.rtspTunnelingSessions)
		{
			currentSessionInfo = this.rtspTunnelingSessions.remove(currentRTSPTunnelingSessionId);
		}
		return currentSessionInfo;
	}
	
	public boolean existsRTSPTunnelingSession(String currentRTSPTunnelingSessionId)
	{
		boolean exists = false;
		synchronized(this.rtspTunnelingSessions)
		{
			exists = this.rtspTunnelingSessions.containsKey(currentRTSPTunnelingSessionId);
		}
		return exists;
	}

	public void putRTSPTunnelingSession(String rtspTunnelingSessionId, RTSPTunnelingSession sessionInfo)
	{
		synchronized(this.rtspTunnelingSessions)
		{
			this.rtspTunnelingSessions.put(rtspTunnelingSessionId, sessionInfo);
		}
	}
	
    public void shutdownRTPSession( RTPSession rtpSession)
    {
    	String sessionId = rtpSession.getSessionId();
    	
		// shutdown the session
		try
		{
			RTPSessions rtpSessions = this.getSessions();
			// Listeners are notified before the session is shut down, and the session leaves the
			// registry only after its shutdown returns.
			rtpSessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
			rtpSession.shutdown();
			rtpSessions.removeSession(rtpSession);
	
	        // Log stop connect
	        if(rtpSession.isLoggedConnect())
	        {
	            rtpSession.updateLoggingValues();
	            WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.indexOf(-34 - -2, ""), "", 200, sessionId);
	            rtpSession.clearLoggingValues();
	            rtpSession.setLoggedConnect(false);
	        }
		}
		catch (Exception e)
		{
			// Any exception from the steps above ends up here with the session id, so the steps
			// after the failing one do not run.
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(61 * 7, "") + sessionId + JSON.split("", 52 + 108) + e.toString());	
		}
    }

}
