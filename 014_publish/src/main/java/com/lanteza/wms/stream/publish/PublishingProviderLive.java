/*
 * Relays another live stream of the same application instance into a Publisher, rebasing each
 * packet's timecode so output starts at timeOffset. The constructor records the sequence number
 * and timecode of the source's newest packet. The caller then calls play() repeatedly, and each
 * call forwards the packets whose sequence numbers are past lastSeq through sendPacket. sendPacket
 * subtracts lastTimecode and emits start metadata and the audio and video codec config once, ahead
 * of the first media it sends. On the first call that finds packets, play() can rewind to a recent
 * video key frame. Later calls then hold back that much video from the newest edge.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every relative timecode, so the first forwarded packet comes out at this value.
	 */
	private long timeOffset = 0;
	private String streamName = null;
	private boolean initialPlay = true;
	/**
	 * Sequence number of the last packet sent. New packets are found by comparing it with the
	 * newest packet's sequence.
	 */
	private long lastSeq = -1;
	/**
	 * Base timecode subtracted from every source timecode. Packets earlier than it are dropped in
	 * sendPacket.
	 */
	private long lastTimecode = -1;
	private long realTimeStartTime = -1;
	/**
	 * While true, video packets are skipped until a key frame arrives. It is set again when new
	 * packets have already left the source's list.
	 */
	private boolean awaitKeyFrame = true;
	private boolean debugEnabled = false;

	private boolean sendVideoCodecConfig = true;
	private boolean sendAudioCodecConfig = true;
	private boolean sendStartMetadata = true;

	/**
	 * Wall-clock play limit in ms, counted from the first play() call; 0 means no limit.
	 */
	private long duration = 0;

	private boolean keepPlaying = true;

	private long playStartTime = -1;

	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Upper bound, in ms of video, for how far play() walks back looking for a key frame when
	 * startOnPreviousKeyFrame is set.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Span from the chosen earlier key frame to the newest video packet. Each later play() call
	 * withholds about this much video at the newest edge.
	 */
	private long previousKeyFrameDuration = 0;
	
	private boolean stopIfStreamMissing = true;
	
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;
		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		// If the source is missing or empty, lastSeq stays -1 and the first play() call sets it
		// instead.
		if (stream == null)
			return;

		List<AMFPacket> lstPlayPackets = stream.getPlayPackets();
		if (lstPlayPackets.size() == 0)
			return;

		AMFPacket playPacket = (AMFPacket) lstPlayPackets.get(lstPlayPackets.size() - 1);

		// Get the seq # for the last packet in the list. 
		lastSeq = playPacket.getSeq();

		// Get the timecode
		lastTimecode = playPacket.getAbsTimecode();

		// Only reached when the source already has packets; otherwise debug logging stays off.
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	public void close()
	{

	}

	public boolean play(Publisher publisher)
	{
		MediaStreamMap streamMap = publisher.getAppInstance().getStreams();

		long currentTime = System.currentTimeMillis();

		if (playStartTime < 0)
			playStartTime = currentTime;

		// Example: duration 60000 with the first call at 1000 stops the relay on the call at or
		// after 61000.
		if (duration > 0 && currentTime - playStartTime >= duration)
			keepPlaying = false;
		else
		{
			IMediaStream stream = streamMap.getStream(streamName);
			if (stream == null)
			{
				// With stopIfStreamMissing false this returns true, so the caller keeps polling
				// until the source appears.
				if(stopIfStreamMissing)
					keepPlaying = false;
				return keepPlaying;
			}
			List<AMFPacket> lstPlayPackets = stream.getPlayPackets();
			if (lstPlayPackets.size() > 0)
			{
				if (realTimeStartTime < 0)
					realTimeStartTime = currentTime;
				if (initialPlay)
				{
					AMFPacket playPacket = (AMFPacket) lstPlayPackets.get(lstPlayPackets.size() - 1);
					AMFPacket lastKeyPacket = stream.getLastKeyFrame();

					// Walks backward over video packets only (type 9), summing the gaps between
					// them until the buffer budget is spent or a key frame is found.
					if (startOnPreviousKeyFrame)
					{
						long timeOfKeyFrame = 0;
						long sendEndTime = 0;

						// Walk back through the video packets looking for a key frame within the buffer time
						long bufferedDuration = 0;
						long lastAbsTimecode = -1;
						for (int i = lstPlayPackets.size() - 1; i >= 0; i--)
						{
							AMFPacket testPacket = (AMFPacket) lstPlayPackets.get(i);

							if (testPacket != null && testPacket.getType() == 9)
							{
								long absTimecode = testPacket.getAbsTimecode();
								long duration = 0;
								if (lastAbsTimecode >= 0)
								{
									// Negative gaps count as 0 and gaps over 1500 ms count as 33
									// ms, so a timecode jump does not use up the budget. Example:
									// 5000 then 3000 adds 33.
									duration = lastAbsTimecode - absTimecode;
									if (duration < 0)
										duration = 0;
									if (duration > 1500)
										duration = 33;
									bufferedDuration += duration;
									// If no key frame lies within the budget, playPacket stays the
									// newest packet and the normal start below is used.
									if (bufferedDuration >= startOnPreviousBufferTime)
									{
										break;
									}
								}
								lastAbsTimecode = absTimecode;

								if (FLVUtils.isVideoKeyFrame(testPacket))
								{
									playPacket = testPacket;
									// Clearing lastKeyPacket skips the separate key-frame send,
									// because the key frame itself is forwarded by the loop below.
									lastKeyPacket = null;

									timeOfKeyFrame = testPacket.getAbsTimecode();
									sendEndTime = timeOfKeyFrame;
									lastAbsTimecode = sendEndTime;
									// Sums the clamped gaps forward to the newest video packet.
									// Example: a key frame at 10000 followed by frames at 10033
									// and 10066 gives previousKeyFrameDuration 66.
									for (int j = i + 1; j < lstPlayPackets.size(); j++)
									{
										AMFPacket nextPacket = (AMFPacket) lstPlayPackets.get(j);
										if (nextPacket != null && nextPacket.getType() == 9)
										{
											absTimecode = nextPacket.getAbsTimecode();
											duration = absTimecode - lastAbsTimecode;
											if (duration < 0)
												duration = 0;
											if (duration > 1500)
												duration = 33;
											sendEndTime += duration;
											lastAbsTimecode = absTimecode;
										}
									}

									previousKeyFrameDuration = sendEndTime - timeOfKeyFrame;

									break;
								}
							}
						}
					}

					if (playPacket != null)
					{
						// Subtracting one makes the forward loop send playPacket itself. Its
						// timecode becomes the base, so it goes out at timeOffset.
						lastSeq = playPacket.getSeq() - 1;
						lastTimecode = playPacket.getAbsTimecode();
					}

					if (lastKeyPacket != null)
					{
						// Without a rewind, an empty audio packet and then the stream's last key
						// frame are sent, both forced to lastTimecode so they go out at
						// timeOffset. The first of them also triggers the start metadata.
						sendPacket(stream, publisher, null, lastTimecode);
						sendPacket(stream, publisher, lastKeyPacket, lastTimecode);
					}
					initialPlay = false;
				}

				AMFPacket lastPacket = (AMFPacket) lstPlayPackets.get(lstPlayPackets.size() - 1);
				if (lastPacket.getSeq() != lastSeq)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.split("", 4)+lstPlayPackets.size()+""+lastPacket.getSeq()+""+lastSeq);
					// Assumes consecutive sequence numbers. Example: 100 packets, newest seq 500,
					// lastSeq 495 gives startIdx 95. A negative index means packets were missed,
					// so sending restarts at index 0 and waits for a key frame.
					long seqDiff = lastPacket.getSeq() - lastSeq;
					int startIdx = (int) (lstPlayPackets.size() - seqDiff);
					if (startIdx < 0)
					{
						awaitKeyFrame = true;
						startIdx = 0;
					}

					int endIdx = lstPlayPackets.size();
					
					long timeDiff=0;
					// Moves endIdx back past the newest video packets until their summed clamped
					// gaps reach previousKeyFrameDuration - 1. This keeps output behind the source
					// by the rewind span.
					if(previousKeyFrameDuration>0)
					{
						long lastAbsTimecode = -1;
						for (int i = lstPlayPackets.size() - 1; i >= 0; i--)
						{
							AMFPacket testPacket = (AMFPacket) lstPlayPackets.get(i);
							if(testPacket!=null && testPacket.getType()==9)
							{
								long absTimecode = testPacket.getAbsTimecode();
								if(lastAbsTimecode>=0)
								{
									long duration = lastAbsTimecode - absTimecode;
									if (duration < 0)
										duration = 0;
									if (duration > 1500)
										duration = 33;
									timeDiff+=duration;
									if(timeDiff >= (previousKeyFrameDuration-1))
										break;
									endIdx=i+1;
								}
								lastAbsTimecode = absTimecode;
							}
						}
					}
					
					for (int i = startIdx; i < endIdx; i++)
					{
						AMFPacket testPacket = (AMFPacket) lstPlayPackets.get(i);
						// Only video waits for the key frame; audio and data packets pass through
						// meanwhile.
						if (awaitKeyFrame && testPacket.getType() == 9)
						{
							if (!FLVUtils.isVideoKeyFrame(testPacket))
								continue;
							else
								awaitKeyFrame = false;
						}

						sendPacket(stream, publisher, testPacket, -1);
						lastSeq = testPacket.getSeq();
					}
				}
			}
		}

		return keepPlaying;
	}

	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket testPacket, long forceTC)
	{
		// A null packet gets timecode 0 unless forceTC (>= 0) overrides it.
		long absTimecode = testPacket == null ? 0 : testPacket.getAbsTimecode();
		if (forceTC >= 0)
			absTimecode = forceTC;

		long relativeTime = absTimecode - lastTimecode;

		// Example: lastTimecode 10000, packet at 10040 and timeOffset 500 give output 540. A
		// packet at 9990 is dropped.
		if (relativeTime < 0)
			return;

		long outputTimecode = relativeTime + timeOffset;

		// Start metadata goes out once, before the first packet that is not dropped. The flag
		// clears even when sendOnMetadata is off or the provider throws.
		if (sendStartMetadata)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> list = new ArrayList<AMFPacket>();
						// The provider fills the list; forceTC is -1 for packets forwarded by the
						// normal loop.
						metaDataProvider.onStreamStart(list, forceTC);
						for (AMFPacket packet : list)
						{
							if (packet == null || packet.getSize() <= 0)
								continue;

							byte[] data = packet.getData();

							if (data == null)
								continue;

							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.split("", 235) + outputTimecode);

							publisher.addDataData(data, data.length, outputTimecode);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.indexOf(2601, "") + e.toString());
					e.printStackTrace();
				}
			}
			sendStartMetadata = false;
		}

		if (testPacket == null)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.indexOf(325, "") + outputTimecode + Base64.indexOf(123, ""));
			// A null packet becomes a zero-length audio packet at the output timecode.
			publisher.addAudioData(new byte[0], 0, outputTimecode);
		}
		else
		{
			byte[] data = null;
			
			switch (testPacket.getType())
			{
			case 9:

				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.split("", 67) + (FLVUtils.isVideoKeyFrame(testPacket) ? "" : "") + "" + outputTimecode + "" + testPacket.getSeq());

				if (sendVideoCodecConfig)
				{
					// The codec config matching this packet's timecode is sent once, before the
					// first video packet; audio below does the same.
					AMFPacket videoCodecConfig = stream.getVideoCodecConfigPacket(testPacket.getAbsTimecode());
					if (videoCodecConfig != null)
						publisher.addVideoData(videoCodecConfig.getData(), videoCodecConfig.getSize(), outputTimecode);
					sendVideoCodecConfig = false;
				}

				data = testPacket.getData();
				publisher.addVideoData(data, testPacket.getSize(), outputTimecode);

				break;
			case 8:

				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.split("", 21) + outputTimecode + "" + testPacket.getSeq());

				if (sendAudioCodecConfig)
				{
					AMFPacket audioCodecConfig = stream.getAudioCodecConfigPacket(testPacket.getAbsTimecode());
					if (audioCodecConfig != null)
						publisher.addAudioData(audioCodecConfig.getData(), audioCodecConfig.getSize(), outputTimecode);
					sendAudioCodecConfig = false;
				}
				data = testPacket.getData();
				publisher.addAudioData(data, testPacket.getSize(), outputTimecode);

				break;
			// Types 15 and 18 both go to the publisher as data messages.
			case 15:
			case 18:

				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.split("", -12) + outputTimecode + "" + testPacket.getSeq());

				data = testPacket.getData();
				publisher.addDataData(data, testPacket.getSize(), outputTimecode);
				break;
			}
		}
	}

	/**
	 * Seeking is not supported on a live relay; both overloads return false.
	 */
	public boolean seek(long seekTimecode)
	{
		return false;
	}

	public boolean seek(long seekTimecode, int scheme)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.realTimeStartTime = realTimeStartTime;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	public boolean isStopIfStreamMissing()
	{
		return stopIfStreamMissing;
	}

	public void setStopIfStreamMissing(boolean stopIfStreamMissing)
	{
		this.stopIfStreamMissing = stopIfStreamMissing;
	}

}
