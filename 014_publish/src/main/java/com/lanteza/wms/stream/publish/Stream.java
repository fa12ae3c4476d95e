package com.lanteza.wms.stream.publish;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * A stream published by the server itself from a playlist of files and live streams.
 * Each item is played in real time through a Publisher; when an item ends the next one starts
 * where the last left off (plus the time offset between items), and with repeat on the list starts over.
 */
public class Stream implements Runnable
{
	private static final Class<Stream> logClass = Stream.class;

	private String name = null;
	private Publisher publisher = null;
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	private int currentIndex = -1;
	private IPublishingProvider provider = null;
	private boolean repeat = false;
	private boolean sendOnMetadata = false;
	/**
	 * Milliseconds added after the last timecode when the next item starts, e.g. max timecode
	 * 60000 gives an offset of 60080.
	 */
	private int timeOffsetBetweenItems = 80;
	/**
	 * Pause in milliseconds between play calls on the provider.
	 */
	private int sleepTime = 75;

	private Object lock = new Object();
	private Thread thread = null;
	private boolean running = false;
	private boolean switchPending = false;

	public static Stream createInstance(IVHost vhost, String applicationName, String name)
	{
		Publisher publisher = Publisher.createInstance(vhost, applicationName);
		if (publisher == null)
			return null;
		return new Stream(publisher, name);
	}

	private Stream(Publisher publisher, String name)
	{
		this.publisher = publisher;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Publisher getPublisher()
	{
		return publisher;
	}

	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	/**
	 * Adds an item to the playlist. start: -2 live stream if one by that name is published, else the file;
	 * -1 live stream only; 0 or more the file from that second. length: seconds to play, -1 to the end.
	 * With reset the playlist is cleared and the new item starts now.
	 */
	public boolean play(String itemName, int start, int length, boolean reset)
	{
		synchronized (lock)
		{
			// The cleared list plus switchPending makes the running thread close the current item;
			// currentIndex -1 then opens the new item at index 0.
			if (reset)
			{
				playlist.clear();
				currentIndex = -1;
				switchPending = true;
			}
			playlist.add(new PlaylistItem(itemName, start, length, playlist.size()));
			// The first play publishes and starts the thread; later calls only add to the list the
			// thread reads.
			if (thread == null)
			{
				publisher.publish(name);
				running = true;
				startThread();
			}
		}
		return true;
	}

	public void run()
	{
		while (true)
		{
			IPublishingProvider current = null;
			boolean stop = false;
			synchronized (lock)
			{
				if (!running)
					break;
				// The provider is null on the first pass and after closeProvider.
				if (switchPending || provider == null)
				{
					switchPending = false;
					closeProvider();
					if (!openNextItem())
						stop = true;
				}
				current = provider;
			}

			if (stop)
				break;

			boolean keepPlaying = false;
			try
			{
				// Called outside the lock, so play and closeAndWait are not held up while a
				// provider sends packets.
				keepPlaying = current.play(publisher);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("Stream.run[" + name + "]: " + e.toString());
			}

			synchronized (lock)
			{
				// Only the provider that just played may end its item; if it was replaced or
				// closed meanwhile the flag is left alone.
				if (!keepPlaying && current == provider)
					switchPending = true;
			}

			try
			{
				Thread.sleep(sleepTime);
			}
			catch (InterruptedException e)
			{
				// The interrupt comes from closeAndWait, so the loop is left at once.
				break;
			}
		}

		boolean playlistDone = false;
		synchronized (lock)
		{
			closeProvider();
			// ended by the playlist running out rather than by closeAndWait
			playlistDone = running;
			if (playlistDone && currentIndex + 1 < playlist.size())
			{
				// items were added while this thread was finishing: carry on in a fresh thread
				startThread();
				return;
			}
			running = false;
			thread = null;
		}
		// Unpublished outside the lock; when closeAndWait ended the thread, closeAndWait
		// unpublishes itself.
		if (playlistDone)
			publisher.unpublish();
	}

	// called with lock held
	private void startThread()
	{
		thread = new Thread(this, "StreamPublisher-" + name);
		thread.setDaemon(true);
		thread.start();
	}

	// called with lock held: opens the item after the current one, false when the playlist is done
	private boolean openNextItem()
	{
		if (playlist.size() == 0)
			return false;

		int next = currentIndex + 1;
		if (next >= playlist.size())
		{
			if (!repeat)
				return false;
			next = 0;
		}
		currentIndex = next;
		PlaylistItem item = playlist.get(next);

		long timeOffset = 0;
		// An offset applies only once something has been published, so the first item starts at
		// timecode 0.
		if (publisher.getMaxTimecode() > 0 || publisher.getLastVideoTimecode() >= 0 || publisher.getLastAudioTimecode() >= 0)
			timeOffset = publisher.getMaxTimecode() + timeOffsetBetweenItems;

		IPublishingProvider newProvider = null;
		int start = item.getStart();
		boolean liveExists = publisher.getAppInstance().getStreams().getStream(item.getName()) != null;
		// -1 is always live; -2 is live only if a stream by that name exists at this moment;
		// anything else plays the file.
		if (start == -1 || (start == -2 && liveExists))
			newProvider = new PublishingProviderLive(publisher, timeOffset, item.getName());
		else
		{
			newProvider = new PublishingProviderMediaReader(publisher, timeOffset, item.getName());
			try
			{
				// Start 0 needs no seek; seconds become milliseconds, e.g. 30 gives 30000.
				if (start > 0)
					newProvider.seek(start * 1000L);
			}
			catch (Exception e)
			{
				// the file could not be opened: its play ends at once and the next item follows
				WMSLoggerFactory.getLogger(logClass).warn("Stream.seek[" + name + "]: " + item.getName() + ": " + e.toString());
			}
		}

		// A length of 0 or -1 leaves the duration unset, so the item plays to its end.
		if (item.getLength() > 0)
			newProvider.setDuration(item.getLength() * 1000L);
		newProvider.setSendOnMetadata(sendOnMetadata);
		// Each item's real-time clock starts when the item is opened, not when it was queued.
		newProvider.setRealTimeStartTime(System.currentTimeMillis());
		provider = newProvider;

		WMSLoggerFactory.getLogger(logClass).info("Stream.switch[" + name + "]: " + item.getName() + " start:" + start + " length:" + item.getLength());
		return true;
	}

	private void closeProvider()
	{
		if (provider != null)
		{
			try
			{
				provider.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("Stream.closeProvider[" + name + "]: " + e.toString());
			}
		}
		provider = null;
	}

	/**
	 * Stops the playlist, waits for the publishing thread to end, then unpublishes and closes the publisher.
	 */
	public void closeAndWait()
	{
		Thread t = null;
		synchronized (lock)
		{
			running = false;
			t = thread;
		}
		// The join is skipped when called from the publishing thread itself, which would wait on
		// itself.
		if (t != null && t != Thread.currentThread())
		{
			t.interrupt();
			try
			{
				// Waits at most 10 seconds; the provider is closed and the stream unpublished even
				// if the thread is still running.
				t.join(10000);
			}
			catch (InterruptedException e)
			{
			}
		}
		synchronized (lock)
		{
			closeProvider();
		}
		publisher.unpublish();
		publisher.close();
	}
}
