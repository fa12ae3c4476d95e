/*
 * Queues a destination's data items on the caller's thread and drains them on a pooled worker
 * cycle. Plain data items and metadata-update items go through sendDataPacket, which uses the
 * packet sorter when one exists and otherwise writes straight to the destination publisher.
 * onMetaData items go to the session destination to be merged and sent. Items taken while the
 * session destination is still unset are consumed and dropped.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;

// Passes the source's data packets and onMetaData to one destination; onMetaData is merged with the destination's
// encoder info by the session destination, which hands the result back here as an update.
public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private static final int ITEM_DATA = 0;
	private static final int ITEM_ONMETADATA = 1;
	private static final int ITEM_ONMETADATAUPDATE = 2;

	/**
	 * Queue entry; timecode holds the sort timecode for onMetaData items and the packet's absolute
	 * timecode for the others.
	 */
	class DataItem
	{
		int itemType = ITEM_DATA;
		AMFPacket packet = null;
		long timecode = 0;
		boolean updateOnly = false;

		DataItem(int itemType, AMFPacket packet, long timecode, boolean updateOnly)
		{
			this.itemType = itemType;
			this.packet = packet;
			this.timecode = timecode;
			this.updateOnly = updateOnly;
		}
	}

	private String name = null;
	private TranscoderStreamDestinationData streamDestinationData = null;
	private TranscoderSessionDestination sessionDestination = null;
	private ITranscoderWorkerSorterSender sorterSender = null;
	private LinkedList<DataItem> pendingItems = new LinkedList<DataItem>();

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData streamDestinationData)
	{
		super.init(liveStreamTranscoder);
		this.streamDestinationData = streamDestinationData;
		this.name = streamDestinationData.getDestination().getName();
		this.sessionDestination = transcodingSession.getSessionDestination(this.name);
		// The sender that the sorter calls back with this destination's packets in timecode order.
		this.sorterSender = transcodingSession.getSortAdderWorker(this.name);
	}

	public String getName()
	{
		return name;
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		addItem(new DataItem(ITEM_DATA, packet, packet.getAbsTimecode(), false));
	}

	public void addPassThroughOnMetadataPacket(AMFPacket packet, long sortTimecode, boolean updateOnly)
	{
		addItem(new DataItem(ITEM_ONMETADATA, packet, sortTimecode, updateOnly));
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		addItem(new DataItem(ITEM_ONMETADATAUPDATE, packet, packet.getAbsTimecode(), false));
	}

	private void addItem(DataItem item)
	{
		synchronized(lock)
		{
			pendingItems.add(item);
		}
		// Called outside the lock; runIfNeeded takes the lock itself and starts a cycle only if
		// none is running.
		runIfNeeded();
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return pendingItems.size() > 0;
		}
	}

	@Override
	public void run()
	{
		int cycleCount = 0;
		while(true)
		{
			DataItem item = null;
			synchronized(lock)
			{
				// Ends the cycle on deactivation, on an empty queue or when the limit is passed,
				// and runIfNeeded reschedules if items are still queued. Because the test is
				// cycleCount > maxCycleCount, one cycle handles up to maxCycleCount + 1 items,
				// which is 11 with the default of 10.
				if (!active || cycleCount > maxCycleCount || pendingItems.size() <= 0)
				{
					isRunning = false;
					runIfNeeded();
					return;
				}
				item = pendingItems.removeFirst();
				cycleCount++;
			}

			try
			{
				// With no session destination the item is discarded, and continue goes straight
				// back to the loop check.
				if (sessionDestination == null)
					continue;
				if (item.itemType == ITEM_ONMETADATA)
				{
					sessionDestination.updateOnMetadata(item.packet, item.timecode, item.updateOnly);
					sessionDestination.sendOnMetadataUpdate();
				}
				else
					sendDataPacket(item.packet, item.timecode);
			}
			catch(Exception e)
			{
				// Failures are logged and the loop moves on to the next item, so one bad packet
				// does not stop the worker.
				WMSLoggerFactory.getLogger(TranscoderWorkerDataEncoder.class).error("TranscoderWorkerDataEncoder.run[" + name + "]: " + e.toString());
			}
		}
	}

	private void sendDataPacket(AMFPacket packet, long timecode)
	{
		// When a packet sorter exists, the packet is copied into a holder and queued under this
		// destination's name for ordered delivery; otherwise it is written at once.
		TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
		if (packetSorter != null)
		{
			TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, packet.getType(), timecode);
			// addFragment copies the bytes, so the holder does not share the packet's buffer.
			holder.addFragment(packet.getData(), 0, packet.getSize());
			packetSorter.addDataPacket(name, holder);
		}
		else
		{
			// This is the lock the sort adder holds while publishing, so direct and sorted writes
			// to one publisher do not interleave.
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				// A missing publisher drops the packet.
				if (publisher != null)
					publisher.addDataData(packet.getData(), 0, packet.getSize(), timecode);
			}
		}
	}
}
