/*
 * Moves a stream's packets and timecode resets to its DVR recorders on a thread pool, in the order
 * they were queued. handlePacket and resetTimecodes add commands to packetQueue under lock. Only
 * the call that finds nothing scheduled hands this runner to the pool. run drains the queue and
 * passes each command to every active recorder named by the last setLiveStreamDvrs call.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets of a published stream to its DVR recorders on the handler thread pool, in arrival order.
 */
public class LiveStreamDvrRunner implements Runnable
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;

	private ThreadPool threadPool = null;
	private IMediaStream stream = null;
	private List<String> recorderNames = new ArrayList<String>();
	private Map<String, ILiveStreamDvrRecorder> startedRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Limits one run to 20 commands, so one stream cannot hold a pool thread indefinitely. For
	 * example, with 25 commands queued, the run handles 20, and on cycle 21 it finds 5 left,
	 * reschedules itself and returns.
	 */
	private int maxCycleCount = 20;

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	/**
	 * Only the map's keys are kept. Recorders are fetched from the stream by name on every
	 * command, so a recorder replaced under the same name is picked up.
	 */
	public void setLiveStreamDvrs(Map liveStreamDvrs)
	{
		recorderNames.clear();
		for (Object name : liveStreamDvrs.keySet())
			recorderNames.add((String)name);
	}

	public void handlePacket(AMFPacket packet)
	{
		queue(new PacketHolder(COMMAND_PACKET, packet));
	}

	public void resetTimecodes()
	{
		queue(new PacketHolder(COMMAND_RESETSTREAM, null));
	}

	/**
	 * The decision to schedule is made under lock, but execute is called after the lock is
	 * released. The scheduled flag means concurrent callers trigger only one execute.
	 */
	private final void queue(PacketHolder holder)
	{
		boolean schedule = false;
		synchronized (lock)
		{
			packetQueue.add(holder);
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}
		if (schedule)
			threadPool.execute(this);
	}

	public void run()
	{
		int cycleCount = 0;
		while (true)
		{
			PacketHolder holder = null;
			boolean reschedule = false;
			synchronized (lock)
			{
				cycleCount++;
				// cycleCount is incremented before the check, so cycles 1 to 20 take a command and
				// the next cycle goes to the else branch.
				if (cycleCount <= maxCycleCount && packetQueue.size() > 0)
					holder = packetQueue.remove(0);
				else
				{
					// scheduled stays true only when commands remain, and this runner then
					// schedules itself again. With an empty queue it becomes false, so the next
					// queue call schedules a new run.
					scheduled = packetQueue.size() > 0;
					reschedule = scheduled;
				}
			}

			if (holder == null)
			{
				if (reschedule)
					threadPool.execute(this);
				return;
			}

			// One timestamp per command is used for the touch of every recorder.
			long now = System.currentTimeMillis();
			for (String name : recorderNames)
			{
				try
				{
					ILiveStreamDvrRecorder recorder = stream.getDvrRecorder(name);
					if (recorder == null || !recorder.isActive())
						continue;

					if (holder.type == COMMAND_PACKET)
					{
						recorder.touch(now);
						// put returns the previous recorder for this name. startStream runs when
						// the name had none, or had a different instance, before the first packet
						// reaches the recorder. Reset commands do not change this map.
						if (startedRecorders.put(name, recorder) != recorder)
							recorder.startStream(stream);
						recorder.handlePacket(stream, holder.packet);
					}
					else
						recorder.resetStream(stream);
				}
				catch (Exception e)
				{
					// A failing recorder is logged and skipped. The other recorders still get the
					// command, and the command is not retried.
					WMSLoggerFactory.getLogger(LiveStreamDvrRunner.class).error("LiveStreamDvrRunner.run["+stream.getContextStr()+"/"+name+"]: "+e.toString());
				}
			}
		}
	}

	class PacketHolder
	{
		int type = COMMAND_PACKET;
		AMFPacket packet = null;

		PacketHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}
	}
}
