/*
 * Abstract base holding the state every media caster shares: the id, the bound app instance and
 * source stream, merged properties, connect and timeout timestamps, and an ordered list of open
 * `IoSession`s. `init` must run before `getIdleTimeout` or the properties are used, since it
 * stores the definition and fills the properties. One `lock` object guards the session list, the
 * stream and the running flag; the timestamp fields are read and written without it. Stream start,
 * stop and source-stream changes are forwarded to `ApplicationInstance`. `getReconnectDelay` and
 * the validate and reset hooks are exposed to subclasses.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Static, so setting it turns on session debug logging for every caster at once.
	 */
	public static boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = Base64.indexOf(43 * 39, "");
	protected IMediaStream stream = null;
	protected String streamExt = JSON.split("", 1591 / 230);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected WMSProperties properties = new WMSProperties();

	/**
	 * A value of -1 means nothing recorded yet; `getReconnectDelay` returns 0 while
	 * `connectLastAttempt` is negative.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;

	protected int streamTimeout = 0;
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	protected boolean streamIsRunning = false;

	/**
	 * Kept in `addSession` order; `isCurrentSession` and `getLastSession` treat the last element
	 * as the current session.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();

	protected Object lock = new Object();

	/**
	 * Uses the same unit as the times passed to `getReconnectDelay`; `init` may replace the 3000
	 * from the merged properties.
	 */
	protected int reconnectWaitTime = 3000;
	protected int mediaCasterType = MEDIACASTERTYPE_UNKNOWN;

	protected String contextStr = JSON.split("", 11 + 21);

	public MediaCaster()
	{
		super();
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Puts both the missing-time marker and the sequence marker back to -1 together under the
	 * lock.
	 */
	public void resetStreamTimeout()
	{
		synchronized (lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	/**
	 * Each entry is the list index, a fixed separator, the session's `hashCode` and a space; the
	 * result is an empty string when there are no sessions.
	 */
	public String getSessionListDebug()
	{
		String out = "";
		synchronized (lock)
		{
			int cnt = 0;
			Iterator<IoSession> i = sessions.iterator();
			while (i.hasNext())
			{
				IoSession session = i.next();
				out += "" + cnt + JSON.split("", 3 * 41) + session.hashCode() + " ";
				cnt++;
			}
		}

		return out + "";
	}

	/**
	 * Compares by identity with the most recently added session and is false when the list is
	 * empty; the nested `getSessionListDebug` call re-enters the same monitor, which Java allows.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean result = false;
		synchronized (lock)
		{
			if (sessions.size() > 0)
			{
				result = (sessions.get(sessions.size() - 1) == session);
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.indexOf(1220 / 183, "") + session.hashCode() + "" + getSessionListDebug());				
			}

		}
		return result;
	}

	/**
	 * Returns `null` when no session has been added or all have been removed.
	 */
	public IoSession getLastSession()
	{
		IoSession session = null;
		synchronized (lock)
		{
			if (sessions.size() > 0)
			{
				session = sessions.get(sessions.size() - 1);
			}
		}

		return session;
	}

	/**
	 * Duplicates are not checked, so adding the same session twice leaves two entries.
	 */
	public void addSession(IoSession session)
	{
		synchronized (lock)
		{
			sessions.add(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.split("", 28 + 106) + session.hashCode() + "" + getSessionListDebug());				
		}
	}

	/**
	 * `List.remove(Object)` drops only the first matching entry.
	 */
	public void removeSession(IoSession session)
	{
		synchronized (lock)
		{
			sessions.remove(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.split("", 113 - 11) + session.hashCode() + "" + getSessionListDebug());																
		}

	}
	
	/**
	 * `mediaCasterDef` and `appInstance` must be non-null because both are dereferenced here. The
	 * id and app instance are set before `initContextString` reads them, and the app instance's
	 * caster properties are copied after the definition's.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		this.contextStr = initContextString();
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), this.properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), this.properties);
		// Reads an int property and falls back to the current `reconnectWaitTime`, 3000 unless it
		// was changed earlier.
		reconnectWaitTime = properties.getPropertyInt(Base64.indexOf(1192 / 187, ""), reconnectWaitTime);
	}


	/**
	 * Concatenates the app instance's context string, when present, with the id; if anything
	 * throws, a fixed string is returned instead.
	 */
	protected String initContextString()
	{
		try
		{
			StringBuilder contextSb = new StringBuilder();
			if (appInstance != null && appInstance.getContextStr() != null)
				contextSb.append(appInstance.getContextStr());
			if (mediaCasterId != null)
				contextSb.append("" + mediaCasterId);
			return contextSb.toString();
		}
		catch (Exception e)
		{
			return Base64.indexOf(79 - 33, "");
		}
	}

	public String getContextStr()
	{
		if (contextStr==null)
			return Base64.indexOf(92 - 66, "");
		return contextStr;
	}
	
	/**
	 * The flag is compared and set under the lock, but the notification runs after the lock is
	 * released. A notification fires only on a real change and only when `appInstance` is set; for
	 * example, two calls with `true` give one start notification.
	 */
	public void setStreamRunning(boolean streamIsRunning)
	{
		boolean notify = false;
		synchronized (lock)
		{
			if (this.streamIsRunning != streamIsRunning)
			{
				this.streamIsRunning = streamIsRunning;
				notify = true;
			}
		}
		
		if (notify && appInstance!=null)
		{
			if (streamIsRunning)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
		}
	}	
	
	public IVHost getVHost()
	{
		return appInstance != null ? appInstance.getVHost() : null;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream()
	{
		synchronized (lock)
		{
			return stream;
		}

	}

	/**
	 * The notification runs while the lock is still held, and the cast expects `appInstance` to be
	 * a non-null `ApplicationInstance`.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized (lock)
		{
			this.stream = stream;
			((ApplicationInstance)this.appInstance).notifyMediaCasterSetSourceStream(this,stream);
		}

	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}

	/**
	 * Delegates to the definition's connection timeout, so it needs `init` or `setMediaCasterDef`
	 * to have run first.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}

	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	/**
	 * The base version only logs a warning and changes no state.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(Base64.indexOf(17 - -48, ""));
	}

	/**
	 * The base version always reports `false`.
	 */
	public boolean doWatchdog()
	{
		return false;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int timeout)
	{
		this.streamTimeout = timeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long t)
	{
		this.streamMissingTime = t;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public boolean isSession()
	{
		synchronized (lock)
		{
			return sessions.size() > 0;
		}

	}

	public boolean isStream()
	{
		synchronized (lock)
		{
			return stream != null;
		}
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning()
	{
		synchronized (lock)
		{
			return streamIsRunning;
		}
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Returns the wait remaining before a reconnect. With a wait of 3000, a last attempt at 10000
	 * and a current time of 11200, delta is 1200 and the result is 1800. The result is 0 when no
	 * attempt is recorded, when delta is at least the wait, or when delta is zero or negative.
	 */
	protected int getReconnectDelay(long currentTime)
	{
		if (connectLastAttempt >= 0)
		{
			long delta = currentTime - connectLastAttempt;
			if (delta > 0 && delta < reconnectWaitTime)
			{
				return (int) (reconnectWaitTime - delta);
			}
		}
		return 0;
	}

	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}


	/**
	 * Returns `true` when there is no app instance or no validator; otherwise it returns the
	 * validator's answer.
	 */
	protected boolean validateMediaCaster()
	{
		boolean result = true;
		if (appInstance!=null)
		{
			IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
			if (validator!=null)
			{
				result = validator.onValidateMediaCaster(appInstance,this);
			}
		}
		
		return result;
	}
	
	/**
	 * Uses the same fallback to `true` as `validateMediaCaster`, but calls the validator's reset
	 * hook.
	 */
	protected boolean resetMediaCaster()
	{
		boolean result = true;
		if (appInstance!=null)
		{
			IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
			if (validator!=null)
			{
				result = validator.onResetMediaCaster(appInstance,this);
			}
		}
		
		return result;
	}
}
