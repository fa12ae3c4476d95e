/*
 * Drives one RTP pull through connect, disconnect and the watchdog. init reads properties, picks a
 * provider and schedules the first connect on the vhost thread pool. connect builds and registers
 * an RTPSession, publishes the RTPStream and hands the session to the provider; disconnect undoes
 * those steps in reverse. On each pass, doWatchdog tracks the sequence of the last play packet and
 * calls forceReset when there is no session or the stream stalls past streamTimeout. rtpSession,
 * idleHandler, shutdown and connectScheduled are shared across threads and read or written under
 * the inherited lock.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Media caster that pulls an RTP source in: its session description provider gets the SDP
 * (SDP file, HTTP, RTSP DESCRIBE, udp:// MPEG-TS), an RTP session and stream are built from it in
 * publish mode, and the provider starts the RTSP session (SETUP/PLAY) when there is one.
 */
public class RTPMediaCaster extends MediaCaster implements IRTPSessionDescriptionSessionHandler
{
	private static final Class<RTPMediaCaster> logClass = RTPMediaCaster.class;

	// 1: RTP interleaved over the RTSP connection, 2: RTP over UDP
	private int rtpRequestTransportMode = 2;

	/**
	 * Picked in init from the rtpSessionDescriptionDataProvider property, falling back to
	 * RTPSessionDescriptionDataProviderBasic.
	 */
	private IRTPSessionDescriptionDataProvider sessionDescriptionDataProvider = null;
	/**
	 * Non-null only from the end of a successful connect until the next disconnect; read and
	 * written under lock.
	 */
	private RTPSession rtpSession = null;
	private RTPIdleHandler idleHandler = null;
	/**
	 * Set by shutdown and never cleared, so no scheduled connect runs after it.
	 */
	private boolean shutdown = false;
	/**
	 * True from scheduling until the scheduled task finishes, so at most one connect is pending or
	 * running.
	 */
	private boolean connectScheduled = false;

	public RTPMediaCaster()
	{
		super();
		setMediaCasterType(IMediaCaster.MEDIACASTERTYPE_RTPLIVE);
	}

	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId, streamExt);

		String transport = getProperties().getPropertyStr("rtpTransportMode", null);
		if (transport != null)
			rtpRequestTransportMode = transport.equalsIgnoreCase("interleave") || transport.equalsIgnoreCase("tcp") ? 1 : 2;
		// In milliseconds, default 12000. Zero or less turns stall detection off in doWatchdog.
		streamTimeout = getProperties().getPropertyInt("streamTimeout", 12000);

		// createProvider never returns null, so init can call init on the result directly.
		sessionDescriptionDataProvider = createProvider(getProperties().getPropertyStr("rtpSessionDescriptionDataProvider", null));
		sessionDescriptionDataProvider.init(this);

		// Connect runs on a pool thread with no delay, so init returns before the source is
		// reached.
		scheduleConnect(0);
	}

	private final IRTPSessionDescriptionDataProvider createProvider(String className)
	{
		if (className != null)
		{
			try
			{
				// Needs a public no-argument constructor. A missing class, a class of the wrong
				// type or a constructor error is logged, and the basic provider is used instead.
				return (IRTPSessionDescriptionDataProvider)Class.forName(className).newInstance();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("RTPMediaCaster.createProvider[" + getContextStr() + "]: " + className + ": " + e.toString());
			}
		}
		return new RTPSessionDescriptionDataProviderBasic();
	}

	public int getRTPRequestTransportMode()
	{
		return rtpRequestTransportMode;
	}

	public void setRTPRequestTransportMode(int rtpRequestTransportMode)
	{
		this.rtpRequestTransportMode = rtpRequestTransportMode;
	}

	private final void scheduleConnect(final int delay)
	{
		synchronized (lock)
		{
			// A request arriving while a connect is pending, or after shutdown, is dropped; that
			// includes the reconnect from forceReset.
			if (shutdown || connectScheduled)
				return;
			connectScheduled = true;
		}
		getVHost().getThreadPool().execute(new Runnable()
		{
			public void run()
			{
				try
				{
					// An interrupted sleep just lets the connect go ahead early.
					if (delay > 0)
						Thread.sleep(delay);
				}
				catch (InterruptedException e)
				{
				}
				try
				{
					boolean stop = false;
					// Shutdown is checked again after the delay, since it may have run in the
					// meantime.
					synchronized (lock)
					{
						stop = shutdown;
					}
					if (!stop)
					{
						connect();
						// A shutdown that ran during connect may have found rtpSession still null,
						// so this disconnect tears down the session connect just made.
						synchronized (lock)
						{
							stop = shutdown;
						}
						// shut down while connecting
						if (stop)
							disconnect();
					}
				}
				finally
				{
					// stays set while connecting so the watchdog does not start a second connect
					synchronized (lock)
					{
						connectScheduled = false;
					}
				}
			}
		});
	}

	/**
	 * Gets the session description and builds the RTP session that publishes the stream.
	 */
	protected boolean connect()
	{
		// Recorded before anything can fail, so the retry wait in doWatchdog counts from this
		// attempt.
		long now = System.currentTimeMillis();
		setConnectLastAttempt(now);
		((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(this);

		// The source (SDP file, URL, RTSP or udp address) is the name part of the media caster id
		// as parsed by MediaCasterItem.
		String source = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId)).getName();
		// This caster is passed as both session handler and media caster, with stream id 0.
		RTPSessionDescriptionData sessionDescription = sessionDescriptionDataProvider.getSessionDescriptionData(appInstance, source, 0, this, this);
		String sdp = sessionDescription == null ? null : sessionDescription.getSessionDescriptionData();
		// A missing or empty SDP fails before any session is created, so there is nothing to clean
		// up.
		if (sdp == null || sdp.length() == 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn("RTPMediaCaster.connect[" + getContextStr() + "]: no session description: " + source);
			((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(this);
			return false;
		}

		IVHost vhost = appInstance.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
		// The session is added to the RTP context before the stream is decoded, so the failure
		// branch below must remove it again.
		RTPSession session = new RTPSession(rtpContext.getSessions().getNextSessionId());
		session.setVHost(vhost);
		session.setAppInstance(appInstance);
		rtpContext.getSessions().addSession(session);

		RTPRequestStatus status = new RTPRequestStatus();
		RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, sessionDescription.getRTPStreamContext(), rtpContext, mediaCasterId, sdp);
		if (rtpStream != null)
		{
			// setRTSP is true only when the provider negotiated ports, which is the RTSP case.
			rtpStream.setRTSP(sessionDescription.isPortsNegotiated());
			rtpStream.setMode(RTPStream.MODE_PUBLISH);
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
			rtpStream.setStreamName(mediaCasterId);
			rtpStream.setStreamNameLogging(mediaCasterId);
			rtpStream.setStreamExt(streamExt);
			rtpStream.setStreamType(mediaCasterDef.getStreamType());
			session.addRTSPStream(rtpStream);

			// Create, announce and record run in this order, each only while status is still good,
			// so the first failure stops the chain.
			rtpStream.createStream(status);
			if (status.isGood())
				rtpStream.announce(status);
			if (status.isGood())
				rtpStream.record(status);
		}

		// On any failure the session is shut down and unregistered, and the method returns false
		// with rtpSession still null. doWatchdog then retries once reconnectWaitTime has passed.
		if (rtpStream == null || !status.isGood() || rtpStream.getStream() == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn("RTPMediaCaster.connect[" + getContextStr() + "]: could not start the RTP session: " + source);
			session.shutdown(status);
			rtpContext.getSessions().removeSession(session);
			((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(this);
			return false;
		}

		// disconnect unregisters this same handler, reading it back from idleHandler.
		RTPIdleHandler newIdleHandler = new RTPIdleHandler(session);
		session.setIdleHandler(newIdleHandler);
		vhost.getIdleWorkers().registerIdleClient(newIdleHandler);

		synchronized (lock)
		{
			rtpSession = session;
			idleHandler = newIdleHandler;
			// Clears stall tracking so a new session starts with a fresh timeout window.
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
		setStream(rtpStream.getStream());

		// RTSP source: SETUP and PLAY on the session the provider described
		sessionDescriptionDataProvider.sessionStart(session);

		// Success is recorded only after the provider has been given the session.
		setConnectLastSuccess(System.currentTimeMillis());
		((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(this);
		WMSLoggerFactory.getLogger(logClass).info("RTPMediaCaster.connect[" + getContextStr() + "]: " + source);
		return true;
	}

	protected void disconnect()
	{
		RTPSession session = null;
		RTPIdleHandler oldIdleHandler = null;
		// The fields are swapped to null under lock, so when disconnects overlap (shutdown,
		// forceReset, the connect thread) only one of them tears the session down.
		synchronized (lock)
		{
			session = rtpSession;
			oldIdleHandler = idleHandler;
			rtpSession = null;
			idleHandler = null;
		}

		// The stream is marked not running even when there is no session to close.
		setStreamRunning(false);
		if (session == null)
			return;

		// The provider's sessionStop comes first, then the idle handler, shutdown and removal: the
		// reverse of connect.
		sessionDescriptionDataProvider.sessionStop(session);
		if (oldIdleHandler != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(oldIdleHandler);
		session.shutdown(new RTPRequestStatus());
		appInstance.getVHost().getRTPContext().getSessions().removeSession(session);
	}

	@Override
	public void forceReset()
	{
		setConnectLastForceReset(System.currentTimeMillis());
		disconnect();
		// If a connect is still pending, this scheduleConnect is dropped and the pending one
		// stands.
		scheduleConnect(getReconnectDelay(System.currentTimeMillis()));
	}

	public void shutdown(boolean isAppShutdown)
	{
		synchronized (lock)
		{
			// The flag is set before disconnect so a scheduled connect sees it and skips or undoes
			// its work.
			shutdown = true;
		}
		disconnect();
	}

	@Override
	public boolean doWatchdog()
	{
		// Every path through doWatchdog returns false.
		if (!validateMediaCaster())
			return false;

		// the provider resets the media caster itself when the SDP source changed
		if (sessionDescriptionDataProvider != null && sessionDescriptionDataProvider.doIdle(this))
			return false;

		long now = System.currentTimeMillis();
		int timeoutReason = STREAMTIMEOUTREASON_GOOD;
		boolean reset = false;
		boolean stalled = false;

		synchronized (lock)
		{
			IMediaStream mediaStream = getStream();
			// The checks are tried in order: timeout off, no session, no stream, then stall
			// detection. Only the first that matches sets the reason.
			if (streamTimeout <= 0)
				timeoutReason = STREAMTIMEOUTREASON_NOTIMEOUT;
			else if (rtpSession == null)
			{
				timeoutReason = STREAMTIMEOUTREASON_NORTSPSESSION;
				// With no session, a reset is asked for only when no connect is pending and
				// reconnectWaitTime has passed since connectLastAttempt.
				if (!connectScheduled && now - connectLastAttempt > reconnectWaitTime)
					reset = true;
			}
			else if (mediaStream == null)
				timeoutReason = STREAMTIMEOUTREASON_NOSTREAM;
			else
			{
				List<AMFPacket> playPackets = mediaStream.getPlayPackets();
				// An empty play packet list counts as stalled, and so does a last sequence number
				// unchanged since the previous pass.
				if (playPackets.size() == 0)
					stalled = true;
				else
				{
					long seq = playPackets.get(playPackets.size() - 1).getSeq();
					if (seq != streamLastSeq)
						streamLastSeq = seq;
					else
						stalled = true;
				}

				if (stalled)
				{
					timeoutReason = STREAMTIMEOUTREASON_MISSING;
					// Example with streamTimeout 12000: the first stalled pass at t=0 sets
					// streamMissingTime to 0, and a reset comes only on a pass still stalled after
					// t=12000. Any progress sets the time back to -1.
					if (streamMissingTime == -1)
						streamMissingTime = now;
					else if (now - streamMissingTime > streamTimeout)
						reset = true;
				}
				else
					streamMissingTime = -1;
			}
		}

		// Only the GOOD reason sets the running flag; other reasons leave it as it was, and
		// disconnect clears it.
		if (timeoutReason == STREAMTIMEOUTREASON_GOOD)
			setStreamRunning(true);

		// The reset goes ahead only when resetMediaCaster returns true; forceReset then
		// disconnects and schedules a reconnect.
		if (reset && resetMediaCaster())
		{
			setStreamTimeoutLastReset(now);
			WMSLoggerFactory.getLogger(logClass).info("RTPMediaCaster.doWatchdog[" + getContextStr() + "]: reset, reason: " + timeoutReason);
			forceReset();
		}

		// The reason and time are recorded on every pass that gets this far, including passes that
		// reset.
		setStreamTimeoutReason(timeoutReason);
		setStreamTimeoutLastTime(now);
		return false;
	}

	/**
	 * The player and MINA session hooks below do nothing here.
	 */
	public void registerPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	public void sessionOpened(IoSession session)
	{
	}

	public void sessionClosed(IoSession session)
	{
	}
}
