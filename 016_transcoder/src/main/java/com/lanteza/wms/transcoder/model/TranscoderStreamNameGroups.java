/*
 * Keeps name groups by name under one lock and starts them when their media-list data is ready.
 * init initializes each group and checks its readiness, then sends complete groups at once.
 * Incomplete groups that have members go to a daemon DelayStart thread, which polls every
 * pollInterval ms. The thread sends groups as they complete, or after startTimeout those whose
 * bitrate is known, and logs the rest. shutdown stops that thread and shuts down every group.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	protected Object lock = new Object();

	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	
	protected DelayStart delayStart = null;

	public TranscoderStreamNameGroups()
	{
	}

	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		// Groups are copied out under the lock so init, readiness checks and send run without
		// holding it.
		List<TranscoderStreamNameGroup> ngroups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			ngroups.addAll(members.values());
		}

		// init groups and send
		List<TranscoderStreamNameGroup> pendingGroups = new ArrayList<TranscoderStreamNameGroup>();
		for (TranscoderStreamNameGroup group : ngroups)
		{
			group.init(transcoder, transcoderStream);
			
			TranscoderStreamNameGroupRediness r = new TranscoderStreamNameGroupRediness();
			group.checkRediness(r);
			
			// A group with no members is neither sent nor queued.
			if (group.getMemberCount() > 0)
			{
				if (r.isComplete())
				{
					group.send(transcoder);
				}
				else
				{
					pendingGroups.add(group);
				}
			}

		}

		// check for pending groups
		// wait until they are ready or the start timeout has passed
		// then send with what is available
		if (pendingGroups.size() > 0)
		{
			// All fields are set before start() so the thread never sees them unset.
			delayStart = new DelayStart();
			delayStart.setName(Base64.indexOf(221, "") + transcoder.getContextStr() + "");
			delayStart.setDaemon(true);
			delayStart.groups = pendingGroups;
			delayStart.startTimeout = transcoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = transcoder;
			delayStart.start();
		}
	}

	public void shutdown(LiveStreamTranscoder transcoder)
	{
		// Clearing running only asks the thread to stop; it exits at its next check and is not
		// joined.
		if (delayStart != null)
			delayStart.running = false;
		delayStart=null;

		List<TranscoderStreamNameGroup> groups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			groups.addAll(members.values());
		}
		for (TranscoderStreamNameGroup group : groups)
		{
			group.shutdown(transcoder);
		}
	}

	public void addNameGroup(TranscoderStreamNameGroup group)
	{
		synchronized (lock)
		{
			// A group with the same name replaces the earlier one. setLock makes the group share
			// this collection's monitor.
			members.put(group.getName(), group);
			group.setLock(this.lock);
		}
	}

	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup group)
	{
		synchronized (lock)
		{
			// Removes by the group's current name and returns null when nothing is stored under
			// it.
			return members.remove(group.getName());
		}
	}

	public TranscoderStreamNameGroup removeNameGroup(String name)
	{
		synchronized (lock)
		{
			return members.remove(name);
		}
	}

	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		synchronized (lock)
		{
			return members.get(name);
		}
	}

	/**
	 * Returns a copy, so callers can iterate while groups are added or removed.
	 */
	public Set<String> getNameGroupNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized (lock)
		{
			names.addAll(members.keySet());
		}
		return names;
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> m = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			m.addAll(members.values());
		}
		return m;
	}

	/**
	 * Poller that sends pending groups once they are ready or the start timeout expires; init
	 * overwrites startTimeout.
	 */
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> groups = null;
		int pollInterval = 75;
		long startTimeout = 5 * 1000L;

		LiveStreamTranscoder transcoder = null;

		boolean running = true;

		@Override
		public void run()
		{
			// The timeout clock starts only once the session has processed packets. It starts when
			// both audio and video counts exceed 2, or when either exceeds 15, for example audio
			// 20 and video 0 when no video arrives.
			long startTime = -1;
			do
			{
				long now = System.currentTimeMillis();

				if (startTime < 0)
				{
					// wait until the transcoding session has processed some packets
					TranscoderSession ts = transcoder.getTranscodingSession();
					if (ts != null)
					{
						if (ts.getMediaPacketsAudioProcessed() > 2 && ts.getMediaPacketsVideoProcessed() > 2)
						{
							startTime = now;
						}
						else if (ts.getMediaPacketsAudioProcessed() > 15 || ts.getMediaPacketsVideoProcessed() > 15)
						{
							// one is probably not available
							startTime = now;
						}
					}
				}

				// Iterates a copy because sent groups are removed from groups inside the loop.
				List<TranscoderStreamNameGroup> groupsCopy = new ArrayList<TranscoderStreamNameGroup>();
				groupsCopy.addAll(groups);
				for (TranscoderStreamNameGroup group : groupsCopy)
				{
					TranscoderStreamNameGroupRediness r = new TranscoderStreamNameGroupRediness();
					group.checkRediness(r);

					// With startTimeout 5000 and startTime 1000, at now 6001 the elapsed 5001
					// exceeds the timeout. A group whose bitrate is known is then sent even with
					// codec or size still missing.
					if (r.isComplete() || ((startTime >= 0 && now-startTime > startTimeout) && r.isBitrateReady()))
					{
						group.send(transcoder);
						groups.remove(group);
					}

					// Stops checking the remaining groups as soon as shutdown clears running.
					if (!running)
						break;
				}

				// timed out: log the groups that are still not ready
				if (startTime >= 0 && now-startTime > startTimeout)
				{
					for (TranscoderStreamNameGroup group : groups)
					{
						TranscoderStreamNameGroupRediness r = new TranscoderStreamNameGroupRediness();
						group.checkRediness(r);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.split("",4 - -1) + transcoder.getContextStr() +JSON.split("",100) + group.getName()+ Base64.indexOf(1269, "")+ r + "");
					}
					break;
				}

				// Sleeps only while work remains; an interrupted sleep is ignored and polling
				// continues.
				if (groups.size() > 0 && running)
				{
					try
					{
						Thread.sleep(pollInterval);
					}
					catch (Exception e)
					{
					} ;
				}
			}
			while (groups.size() > 0 && running);
			// Clears the outer reference when the thread ends.
			delayStart = null;
		}
	}

}
