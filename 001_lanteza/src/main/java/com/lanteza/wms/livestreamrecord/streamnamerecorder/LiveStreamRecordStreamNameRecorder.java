/*
 * Keeps one AppEntry per application instance. Each AppEntry listens to every stream of that
 * instance and maps registered names to caller opaques and to the stream now being recorded under
 * each name. Publish and unpublish events and the register calls change these maps under one
 * shared lock. The notify from init then hears start, switch or stop, and every notify call is
 * made after the lock is released. init must run first, since notify is used without a null check.
 */
package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records streams by name: a name registered for an application instance is recorded whenever a stream
 * by that name is published there, also when it is published after the registration or published again.
 */
public class LiveStreamRecordStreamNameRecorder
{
	/**
	 * The stream-create listener of one instance and the action listener of each of its streams;
	 * its three maps are guarded by the outer lock.
	 */
	class AppEntry implements IMediaStreamNotify, IMediaStreamActionNotify
	{
		IApplicationInstance appInstance = null;
		/**
		 * Registered names to their opaques. An opaque may be null, which is why onPublish tests
		 * containsKey rather than get.
		 */
		Map<String, Object> opaques = new HashMap<String, Object>();
		/**
		 * Name to the stream whose publish began the current recording; the name is absent when
		 * nothing records under it.
		 */
		Map<String, IMediaStream> recording = new HashMap<String, IMediaStream>();
		/**
		 * Streams already given this listener, so a stream met both on creation and during
		 * registration gets it only once.
		 */
		Set<IMediaStream> listenedStreams = new HashSet<IMediaStream>();

		AppEntry(IApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		void listen(IMediaStream stream)
		{
			synchronized (lock)
			{
				// add returns false for a stream already present, which makes listen idempotent;
				// the stream is called only after the lock is left.
				if (!listenedStreams.add(stream))
					return;
			}
			stream.addClientListener((IMediaStreamActionNotify)this);
		}

		public void onMediaStreamCreate(IMediaStream stream)
		{
			listen(stream);
		}

		public void onMediaStreamDestroy(IMediaStream stream)
		{
			synchronized (lock)
			{
				// Only streams in the set are detached; removing them first means a second destroy
				// does nothing.
				if (!listenedStreams.remove(stream))
					return;
			}
			stream.removeClientListener((IMediaStreamActionNotify)this);
		}

		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			Object opaque = null;
			IMediaStream oldStream = null;
			synchronized (lock)
			{
				// Publishes of names that are not registered are ignored.
				if (!opaques.containsKey(streamName))
					return;
				opaque = opaques.get(streamName);
				// The stream that put returns decides the event. A different stream sends switch,
				// none sends start, and the same stream published again sends nothing.
				oldStream = recording.put(streamName, stream);
			}
			if (oldStream != null && oldStream != stream)
				notify.onSwitchRecord(appInstance, oldStream, stream, streamName, opaque);
			else if (oldStream == null)
				notify.onStartRecord(appInstance, stream, streamName, opaque);
		}

		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			Object opaque = null;
			synchronized (lock)
			{
				// Only the stream now recorded under the name can stop it. Example: A publishes
				// and then B publishes under the same name, which sends a switch from A to B. When
				// A later unpublishes, the map holds B, so the call returns.
				if (recording.get(streamName) != stream)
					return;
				recording.remove(streamName);
				opaque = opaques.get(streamName);
			}
			notify.onStopRecord(appInstance, stream, streamName, opaque);
		}

		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
		}

		public void onPause(IMediaStream stream, boolean isPause, long location)
		{
		}

		public void onSeek(IMediaStream stream, double location)
		{
		}

		public void onStop(IMediaStream stream)
		{
		}
	}

	/**
	 * One lock for the apps map and for every entry's maps.
	 */
	private Object lock = new Object();
	private IVHost vhost = null;
	private ILiveStreamRecordStreamNameRecorderActionNotify notify = null;
	private Map<IApplicationInstance, AppEntry> apps = new HashMap<IApplicationInstance, AppEntry>();

	public void init(IVHost vhost, ILiveStreamRecordStreamNameRecorderActionNotify notify)
	{
		this.vhost = vhost;
		this.notify = notify;
	}

	/**
	 * With create false this only looks up, returning null for an unknown instance. A new entry is
	 * stored under the lock, while listeners are attached after the lock is left. The create
	 * listener goes on before the existing streams are walked, so a stream made in between is
	 * still caught. listen's set stops a stream seen both ways from being attached twice.
	 */
	private AppEntry getAppEntry(IApplicationInstance appInstance, boolean create)
	{
		AppEntry entry = null;
		boolean created = false;
		synchronized (lock)
		{
			entry = apps.get(appInstance);
			if (entry == null && create)
			{
				entry = new AppEntry(appInstance);
				apps.put(appInstance, entry);
				created = true;
			}
		}
		if (created)
		{
			appInstance.addMediaStreamListener(entry);
			for (IMediaStream stream : appInstance.getStreams().getStreams())
				entry.listen(stream);
		}
		return entry;
	}

	/**
	 * Registers the name; if a stream by that name is published now its recording starts at once.
	 */
	public void registerStreamName(IApplicationInstance appInstance, String streamName, Object opaque)
	{
		AppEntry entry = getAppEntry(appInstance, true);
		IMediaStream oldStream = null;
		Object oldOpaque = null;
		synchronized (lock)
		{
			// Registering a name again replaces its opaque and stops any running recording,
			// sending the old opaque, before a new start can happen.
			oldOpaque = entry.opaques.put(streamName, opaque);
			oldStream = entry.recording.remove(streamName);
		}
		if (oldStream != null)
			notify.onStopRecord(appInstance, oldStream, streamName, oldOpaque);

		// A stream found by the name with isOpen true and isPlay false starts recording at once;
		// any other stream waits for its onPublish.
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
		{
			entry.listen(stream);
			if (!stream.isPlay() && stream.isOpen())
			{
				synchronized (lock)
				{
					// Stored before the start is sent, so a later onPublish of the same stream
					// finds it and sends no second start.
					entry.recording.put(streamName, stream);
				}
				notify.onStartRecord(appInstance, stream, streamName, opaque);
			}
		}
	}

	/**
	 * Unregisters the name, stopping its recording if one is running.
	 */
	public void unregisterStreamName(IApplicationInstance appInstance, String streamName)
	{
		// Never creates an entry, so an instance that was never registered is left alone; the
		// entry and its listeners stay after its last name goes.
		AppEntry entry = getAppEntry(appInstance, false);
		if (entry == null)
			return;
		IMediaStream stream = null;
		Object opaque = null;
		synchronized (lock)
		{
			opaque = entry.opaques.remove(streamName);
			// Stop is sent only if a recording was running, and it carries the opaque the name was
			// registered with.
			stream = entry.recording.remove(streamName);
		}
		if (stream != null)
			notify.onStopRecord(appInstance, stream, streamName, opaque);
	}

	/**
	 * Null both for a name that is not registered and for one registered with a null opaque.
	 */
	public Object getStreamOpaque(IApplicationInstance appInstance, String streamName)
	{
		AppEntry entry = getAppEntry(appInstance, false);
		if (entry == null)
			return null;
		synchronized (lock)
		{
			return entry.opaques.get(streamName);
		}
	}

	/**
	 * The registered names of the application instance with their opaque values.
	 */
	public Map<String, Object> getStreamOpaques(IApplicationInstance appInstance)
	{
		// A copy filled under the lock, so the caller can iterate it while events change the
		// registrations; an unknown instance gives an empty map.
		Map<String, Object> ret = new HashMap<String, Object>();
		AppEntry entry = getAppEntry(appInstance, false);
		if (entry != null)
		{
			synchronized (lock)
			{
				ret.putAll(entry.opaques);
			}
		}
		return ret;
	}
}
