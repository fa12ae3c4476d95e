/*
 * Moves a stream's packets and timecode resets to its live packetizers on a thread pool, in queue
 * order. Commands go into packetQueue under lock, and the scheduled flag means only the call that
 * finds no run pending hands this runner to the pool. run handles up to 20 commands per run, then
 * reschedules itself if more are waiting. Each packetizer is looked up through the stream map by
 * stream name and packetizer name for every command.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets of a published stream to its live packetizers on the handler thread pool, in arrival order.
 */
public class LiveStreamPacketizerRunner implements Runnable
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;

	private ThreadPool threadPool = null;
	private IMediaStream stream = null;
	private List<String> packetizerNames = new ArrayList<String>();
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * For example, 30 queued commands are handled as 20 in this run and 10 in a rescheduled one.
	 */
	private int maxCycleCount = 20;

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	/**
	 * Only the names are kept; packetizers are looked up again for each command.
	 */
	public void setLiveStreamPacketizers(Map liveStreamPacketizers)
	{
		packetizerNames.clear();
		for (Object name : liveStreamPacketizers.keySet())
			packetizerNames.add((String)name);
	}

	public void handlePacket(AMFPacket packet)
	{
		queue(new PacketHolder(COMMAND_PACKET, packet));
	}

	public void resetTimecodes()
	{
		queue(new PacketHolder(COMMAND_RESETSTREAM, null));
	}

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
				if (cycleCount <= maxCycleCount && packetQueue.size() > 0)
					holder = packetQueue.remove(0);
				else
				{
					// With an empty queue, scheduled is cleared so the next queue call starts a
					// run. Otherwise it stays set while the runner reschedules itself.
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

			// The stream name is read once per command and used for every packetizer lookup of
			// that command.
			String streamName = stream.getName();
			long now = System.currentTimeMillis();
			for (String name : packetizerNames)
			{
				try
				{
					// The last argument is true for packet commands and false for resets. The
					// stream map is therefore asked differently depending on the command.
					ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(streamName, name, holder.type == COMMAND_PACKET);
					if (packetizer == null || !packetizer.isActive())
						continue;

					if (holder.type == COMMAND_PACKET)
					{
						packetizer.touch(now);
						// The packetizer itself records which stream it last started with.
						// startStream is called only when that was a different stream or none, so
						// the first packet of a new stream triggers it.
						if (packetizer.getAndSetStartStream(stream) != stream)
							packetizer.startStream(stream);
						packetizer.handlePacket(stream, holder.packet);
					}
					else
						packetizer.resetStream(stream);
				}
				catch (Exception e)
				{
					// An exception from one packetizer is logged with the stream context and name,
					// and the loop continues with the next packetizer.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error("LiveStreamPacketizerRunner.run["+stream.getContextStr()+"/"+name+"]: "+e.toString());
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
