/*
 * Buffers the packets that the sorter releases for one destination, and writes each to the
 * publisher in arrival order on a pooled worker cycle. sendSortedPacket only enqueues and does not
 * schedule a cycle, so draining starts when runIfNeeded is next called. publish holds the session
 * destination's lock for a whole packet, so its start call and incremental adds stay together.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

// Receives the packets of one destination from the packet sorter in timecode order and writes them to its publisher.
public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	private String name = null;
	private TranscoderSessionDestination sessionDestination = null;
	private LinkedList<TranscoderPacketSorterHolder> pendingPackets = new LinkedList<TranscoderPacketSorterHolder>();

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination destination)
	{
		super.init(liveStreamTranscoder);
		this.name = destination.getName();
		this.sessionDestination = transcodingSession.getSessionDestination(this.name);
	}

	public String getName()
	{
		return name;
	}

	public void sendSortedPacket(TranscoderPacketSorterHolder packetHolder)
	{
		synchronized(lock)
		{
			// Only enqueues; no runIfNeeded here.
			pendingPackets.add(packetHolder);
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return pendingPackets.size() > 0;
		}
	}

	@Override
	public void run()
	{
		int cycleCount = 0;
		while(true)
		{
			TranscoderPacketSorterHolder packetHolder = null;
			synchronized(lock)
			{
				// Same limit as the data encoder: up to maxCycleCount + 1 packets per cycle, after
				// which runIfNeeded reschedules if more remain.
				if (!active || cycleCount > maxCycleCount || pendingPackets.size() <= 0)
				{
					isRunning = false;
					runIfNeeded();
					return;
				}
				packetHolder = pendingPackets.removeFirst();
				cycleCount++;
			}

			try
			{
				publish(packetHolder);
			}
			catch(Exception e)
			{
				// Failures are logged and the loop continues with the next packet.
				WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error("TranscoderWorkerSortAdder.run[" + name + "]: " + e.toString());
			}
		}
	}

	private void publish(TranscoderPacketSorterHolder packetHolder)
	{
		if (sessionDestination == null)
			return;

		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher == null)
				return;

			List<byte[]> fragments = packetHolder.getFragments();
			// Type 8 goes to audio, 9 to video, and 15 or 18 to data; any other type is skipped
			// without an error.
			switch(packetHolder.type)
			{
				case 8:
					// The start call takes the total size summed by addFragment, for example 30
					// for fragments of 10 and 20, and the Inc calls then append each fragment in
					// order.
					publisher.startAudioData(packetHolder.getSize(), packetHolder.packetTimecode);
					for(byte[] fragment : fragments)
						publisher.addAudioDataInc(fragment, 0, fragment.length);
					break;
				case 9:
					publisher.startVideoData(packetHolder.getSize(), packetHolder.packetTimecode);
					for(byte[] fragment : fragments)
						publisher.addVideoDataInc(fragment, 0, fragment.length);
					break;
				case 15:
				case 18:
					publisher.startDataData(packetHolder.getSize(), packetHolder.packetTimecode);
					for(byte[] fragment : fragments)
						publisher.addDataDataInc(fragment, 0, fragment.length);
					break;
			}
		}
	}
}
