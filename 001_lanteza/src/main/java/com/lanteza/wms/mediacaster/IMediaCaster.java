/*
 * Defines the contract for a component that brings a stream into an application instance from
 * outside. `init` binds the caster to its stream item, its definition, the app instance, an id and
 * a stream extension. Players register and unregister against it, and MINA `IoSession` open and
 * close callbacks report its network sessions. The remaining accessors expose connect timestamps,
 * stream-timeout bookkeeping, reconnect wait and a type code, which a caller polls together with
 * `doWatchdog`.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

/**
 * Interface for all MediaCaster extensions
 */
public interface IMediaCaster
{
	/**
	 * Reason codes read through `getStreamTimeoutReason`; `GOOD` and `MISSING` sit at 100 and 101,
	 * apart from the 0 to 6 block.
	 */
	public final static int STREAMTIMEOUTREASON_UNKNOWN = 0;
	public final static int STREAMTIMEOUTREASON_NOTIMEOUT = 1;
	public final static int STREAMTIMEOUTREASON_NOSESSION = 2;
	public final static int STREAMTIMEOUTREASON_NOURL = 3;
	public final static int STREAMTIMEOUTREASON_NOSTREAM = 4;
	public final static int STREAMTIMEOUTREASON_RECONNECTRUNNING = 5;
	public final static int STREAMTIMEOUTREASON_NORTSPSESSION = 6;
	public final static int STREAMTIMEOUTREASON_GOOD = 100;
	public final static int STREAMTIMEOUTREASON_MISSING = 101;

	/**
	 * Type codes stored through `setMediaCasterType`; `MediaCaster` starts every instance at
	 * `MEDIACASTERTYPE_UNKNOWN`.
	 */
	public final static int MEDIACASTERTYPE_UNKNOWN = 0;
	public final static int MEDIACASTERTYPE_LIVEREPEATER = 1;
	public final static int MEDIACASTERTYPE_SHOUTCAST = 2;
	public final static int MEDIACASTERTYPE_RTPLIVE = 3;

	/**
	 * `MediaCasterFactory` calls this once, right after construction, and passes the stream name
	 * as `mediaCasterId`.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);

	public IVHost getVHost();

	public String getMediaCasterId();

	public void setMediaCasterId(String mediaCasterId);

	public IMediaStream getStream();

	public void setStream(IMediaStream stream);

	public IApplicationInstance getAppInstance();

	public void setAppInstance(IApplicationInstance appInstance);

	public MediaCasterItem getMediaCasterDef();

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef);

	public void shutdown(boolean clearStream);
	
	public void registerPlayer(IMediaStreamPlay mediaStreamPlay);
	
	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay);

	public int getIdleTimeout();

	public void sessionOpened(IoSession session);
	
	public void sessionClosed(IoSession session);

	public MediaCasterStreamItem getMediaCasterStreamItem();

	public void forceReset();
	
	public boolean doWatchdog();

	public int getStreamTimeout();

	public void setStreamTimeout(int streamTimeout);

	public long getStreamMissingTime();

	public long getStreamLastSeq();

	public int getStreamTimeoutReason();

	public long getStreamTimeoutLastTime();

	public long getStreamTimeoutLastReset();

	public boolean isSession();

	public boolean isStream();

	public long getConnectLastAttempt();

	public long getConnectLastSuccess();

	public long getConnectLastForceReset();

	public boolean isStreamIsRunning();

	public int getReconnectWaitTime();

	public void setReconnectWaitTime(int reconnectWaitTime);	
	
	public int getMediaCasterType();
	public void setMediaCasterType(int mediaCasterType);
	
	/**
	 * In `MediaCaster` this is the one monitor guarding the session list, the stream reference and
	 * the running flag, so callers that synchronize on it see those three consistently.
	 */
	public Object getLock();
	
	/**
	 * `MediaCaster` sends a start or stop notification only when this value actually changes.
	 */
	public void setStreamRunning(boolean streamRunning);
}
