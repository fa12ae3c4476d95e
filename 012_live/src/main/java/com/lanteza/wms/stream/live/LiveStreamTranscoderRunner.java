/*
 * Serializes work for a stream's live transcoders onto a thread pool. Callers queue packets,
 * metadata and reset, close or shutdown commands, and a single submitted run drains the queue in
 * FIFO order. Each item goes to every listed transcoder that the stream still resolves.
 * Per-transcoder TranscoderInfo tracks the codec ids it has seen and whether a codec config packet
 * still has to be sent, so a codec change resets the transcoder and a stored config packet is
 * injected ahead of media. A run handles at most maxCycleCount items, then resubmits itself if
 * work remains, and transcoder calls are made only while the license holder is non-null and valid.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * Command codes stored in PacketHolder.type; run dispatches each queued item on this value.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	public static final int COMMAND_SHUTDOWN = 5;
	
	/**
	 * Executes this runner; both the enqueue methods and run itself submit it.
	 */
	private ThreadPool threadPool = null;
	/**
	 * Only its key set is used, copied into transcoderNames; run resolves each transcoder through
	 * the stream by name.
	 */
	private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = null;
	/**
	 * Codec state per transcoder name, created lazily in run; only run touches it, and the
	 * scheduled flag keeps run from executing twice at once.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();

	/**
	 * FIFO of pending work, guarded by lock; items leave from index 0.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True from the moment a run is claimed until it exits, guarded by lock, so at most one run is
	 * queued or executing and items are handled in order.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Items handled per run before it yields its pool thread.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;

	/**
	 * The names run iterates; each name is looked up again on the stream for every item.
	 */
	private List<String> transcoderNames = new ArrayList<String>();
	
	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
    
	/**
	 * Clearing and refilling keeps the same list object, so run keeps iterating the list it
	 * already holds.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
	{
		this.liveStreamTranscoders = liveStreamTranscoders;
		this.transcoderNames.clear();
		this.transcoderNames.addAll(liveStreamTranscoders.keySet());
	}

	/**
	 * Every enqueue method follows this pattern: add under lock, and submit only if this caller
	 * flipped scheduled from false to true. Calls made while a run is pending just queue; the
	 * submit happens outside the lock.
	 */
	public void resetTimecodes()
	{
		boolean schedule = false;
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}
		if (schedule)
			threadPool.execute(this);
	}

	/**
	 * absTC and resetFLVTimecodes travel in the holder and are passed unchanged to each
	 * transcoder's handleOnMetadata.
	 */
	public void handleOnMetadata(AMFPacket packet, long absTC, boolean resetFLVTimecodes)
	{
		boolean schedule = false;
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(packet,absTC,resetFLVTimecodes));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}
		if (schedule)
			threadPool.execute(this);
	}

	public void handlePacket(AMFPacket packet)
	{
		boolean schedule = false;
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(packet));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}
		if (schedule)
			threadPool.execute(this);
	}

	/**
	 * Queued behind earlier packets, so the transcoders close only after those packets are
	 * delivered.
	 */
	public void close()
	{
		boolean schedule = false;
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}
		if (schedule)
			threadPool.execute(this);
	}

	public void shutdown()
	{
		boolean schedule = false;
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_SHUTDOWN));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}
		if (schedule)
			threadPool.execute(this);
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	/**
	 * Read under lock on every cycle; with 20, a run handles 20 items and exits on its 21st cycle.
	 */
	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

 	public void run()
	{
 		int cycleCount = 0;

		String streamName = stream.getName();
		MediaStreamMap streams = stream.getStreams();
		// Used only to give error log lines the stream's context.
		String ctxStr = streams.getAppInstance().getContextStr() + "" + streamName;

		// Loops until the queue is empty or the cycle limit is reached; an exception on one item
		// is logged and the loop moves to the next.
		while (true)
		{

			try
			{
			
				boolean exitNow = false;
				boolean shouldReSchedule = false;
	
				PacketHolder packetHolder = null;

				synchronized (lock)
				{
					cycleCount++;
					if (cycleCount > maxCycleCount)
					{
						exitNow = true;
					}
					else if (packetQueue.size() > 0)
					{
						packetHolder = packetQueue.remove(0);
					}
					else
					{
						exitNow = true;
					}
	
					// Clearing scheduled and rechecking the queue under the same lock closes the
					// gap with enqueuers: an item added after this point sees scheduled false and
					// submits a new run, and one added before is caught here and resubmitted.
					if (exitNow)
					{
						scheduled = false;
						if (packetQueue.size() > 0)
						{
							scheduled = true;
							shouldReSchedule = true;
						}
					}
	
				}
	
				// Submitted outside the lock; the new run can start only after this one has
				// released it.
				if (shouldReSchedule)
					threadPool.execute(this);
				
				if (exitNow)
					return;

				try
				{
					
					if(packetHolder != null)
					{
						// A name the stream no longer resolves is skipped for this item.
						for (String transcoderName : transcoderNames)
						{
							
							ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(transcoderName);
							if(liveStreamTranscoder == null)
								continue;
							
							TranscoderInfo transcoderInfo = transcoderInfos.get(transcoderName);
							if(transcoderInfo == null)
							{
								transcoderInfo = new TranscoderInfo();
								transcoderInfos.put(transcoderName, transcoderInfo);
							}
							
							if(packetHolder.type == COMMAND_PACKET)
							{
								boolean resetCodecs=false;
								int type = packetHolder.packet.getType();

								// 8: audio, 9: video; a codec change resets the transcoder
								if(type == 8)
								{
									// Empty packets are ignored for codec tracking. The first
									// non-empty audio packet records its codec, and a later one
									// with a different id marks the transcoder for reset.
									if(packetHolder.packet.getSize() > 0)
									{
										int ac = FLVUtils.getAudioCodec(packetHolder.packet);
										if(transcoderInfo.audioCodec<0)
											transcoderInfo.audioCodec = ac;
										else
										{
											if(transcoderInfo.audioCodec != ac)
												resetCodecs=true;
										}
									}
								}
								else if(type == 9)
								{
									if(packetHolder.packet.getSize() > 0)
									{
										int vc = FLVUtils.getVideoCodec(packetHolder.packet);
										
										if(transcoderInfo.videoCodec<0)
											transcoderInfo.videoCodec = vc;
										else
										{
											if(transcoderInfo.videoCodec != vc)
												resetCodecs=true;
										}
									}
								}
								
								// After the reset both codec ids are -1 and both config flags are
								// pending again, so the config check below runs for this same
								// packet.
								if(resetCodecs)
								{
									resetTranscoder(liveStreamTranscoder, transcoderInfo);
								}

								AMFPacket pCodecConfig = null;

								// Each pending flag is cleared and then set again if the packet is
								// empty or no stored config exists for its timecode. For audio
								// codec id 10 or video codec id 7, a packet that is not itself a
								// config packet pulls the stored config, while other codecs just
								// clear the flag.
								if(transcoderInfo.audioConfigPending || transcoderInfo.videoConfigPending)
								{
									if(transcoderInfo.audioConfigPending && type == 8)
									{
										transcoderInfo.audioConfigPending = false;

										if(packetHolder.packet.getSize()<=0)
										{
											transcoderInfo.audioConfigPending = true;
										}
										else if(FLVUtils.getAudioCodec(packetHolder.packet)==10)
										{
											if (!FLVUtils.isAudioCodecConfig(packetHolder.packet))
											{
												pCodecConfig = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (pCodecConfig == null)
												{
													transcoderInfo.audioConfigPending = true;
												}
											}
										}
									}
									else if (transcoderInfo.videoConfigPending && type == 9)
									{
										transcoderInfo.videoConfigPending = false;

										if(packetHolder.packet.getSize()<=0)
										{
											transcoderInfo.videoConfigPending = true;
										}
										else if(FLVUtils.getVideoCodec(packetHolder.packet)==7)
										{
											if (!FLVUtils.isVideoCodecConfig(packetHolder.packet))
											{
												pCodecConfig = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (pCodecConfig == null)
												{
													transcoderInfo.videoConfigPending = true;
												}
											}
										}
									}
								}
								
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								
								// A new packet is built with the current packet's timecode so the
								// stored config packet is not re-stamped; it is delivered just
								// before the media packet.
								if (pCodecConfig != null)
								{
									AMFPacket pCodecConfigCopy = new AMFPacket(pCodecConfig.getType(), pCodecConfig.getSrc(), pCodecConfig.getSize());
									pCodecConfigCopy.setAbsTimecode(packetHolder.packet.getAbsTimecode());
									pCodecConfigCopy.addData(pCodecConfig.getData(),0, pCodecConfig.getSize());
									if (licenseHolder != null && licenseHolder.isValid())
										liveStreamTranscoder.handlePacket(stream, pCodecConfigCopy);
								}

								// The media packet is forwarded even if a config packet is still
								// pending.
								if (licenseHolder != null && licenseHolder.isValid())
									liveStreamTranscoder.handlePacket(stream, packetHolder.packet);
							}
							else if(packetHolder.type == COMMAND_ONMETADATA)
							{
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (licenseHolder != null && licenseHolder.isValid())
									liveStreamTranscoder.handleOnMetadata(stream, packetHolder.packet, packetHolder.timecode, packetHolder.flag);
							}
							else if(packetHolder.type == COMMAND_RESETSTREAM)
							{
								// Clears codec state and resets the transcoder, as a detected
								// codec change does.
								resetTranscoder(liveStreamTranscoder, transcoderInfo);
							}	
							else if(packetHolder.type == COMMAND_CLOSE)
							{
								try
								{
									// Cleared first so a reopened stream re-learns codecs and
									// resends config packets.
									transcoderInfo.reset();

									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if (licenseHolder != null && licenseHolder.isValid())
										liveStreamTranscoder.close(stream);
								}
								catch (Exception e)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class);
									logger.error(JSON.split("", 29 * 43) + e.toString());
								}
							}
							else if (packetHolder.type == COMMAND_SHUTDOWN)
							{
								// Shutdown and the destroy notification happen only with a valid
								// license; a failure is logged and the steps below still run.
								try
								{
									transcoderInfo.reset();
									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if (licenseHolder != null && licenseHolder.isValid())
									{
										liveStreamTranscoder.shutdown(stream);
										stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder,stream);
									}
								}
								catch (Exception e)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class);
									logger.error(Base64.indexOf(72 + 25, "") + e.toString());
								}

								// release the license counter slot and verify the key data
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								// This block runs whenever a license holder exists, valid or not.
								// Any exception in it is discarded, and a byte mismatch ends the
								// process with exit status 1.
								if (licenseHolder != null)
								{
									try
									{
										int cid = 1;
										IApplicationInstance appInstance = stream.getStreams().getAppInstance();
										BigInteger key1BI = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(1318 / 252, ""));
										BigInteger key2BI = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(13 * 53, ""));
										byte[] key1 = key1BI.toByteArray();
										byte[] key2 = key2BI.toByteArray();

										String expectedTxt = null;
										byte[] expected = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, expected, 0, ModuleConnect.lc.length);
										for (int i = 0; i < expected.length; i++)
										{
											expected[i] ^= key1[(i + 11) % key1.length];
										}
 
										synchronized (Server.getInstance().getLicenseCounter(cid))
										{
											((ApplicationInstance) appInstance).getLicenseCounter(cid).disconnect(licenseHolder, expected);
										}
										
										byte[] actual = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, actual, 0, ModuleConnect.lc.length);
										for (int i = 0; i < ModuleConnect.lc.length; i++)
										{
											byte b0 = actual[i];
											actual[i] ^= key1[(i + 11) % key1.length];
											byte b1 = actual[i];
											actual[i] ^= key2[(i + 8) % key2.length];
											byte b2 = actual[i];
		 									if(expected[i] != actual[i]) {
												WMSLogger logger3 = WMSLoggerFactory.getLogger(null);
												String err = JSON.split("", 1435 / 239) + i + JSON.split("", 104 - 48) + expected[i] + Base64.indexOf(41 - 32, "") + actual[i] + Base64.indexOf(70 - 69, "")
														+ b0 + "" + b1 + "" + b2 + "" + JSON.split("", 59 - -11)
														+ key1.length + "" + key2.length
														+ Base64.indexOf(2 - 61, "") + expected.length + "" + ModuleConnect.lc.length + "" + actual.length + "";
												logger3.error(err);
												System.exit(1);
											}

										}
									} catch(Exception e) {}
								}

								// Unregisters the transcoder from the server and then compares
								// bytes the same way; a mismatch exits the process, and exceptions
								// are discarded.
								try
								{
									BigInteger key1BI = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(167 / 51, ""));
									BigInteger key2BI = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(1119 / 174, ""));
									byte[] key1 = key1BI.toByteArray();
									byte[] key2 = key2BI.toByteArray();

									byte[] expected = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, expected, 0, ModuleConnect.lc.length);
									for (int i = 0; i < expected.length; i++)
										expected[i] ^= key1[(i + 11) % key1.length];

									Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder, expected);

									if(expected != null)
									{
										byte[] actual = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, actual, 0, ModuleConnect.lc.length);
										for (int i = 0; i < ModuleConnect.lc.length; i++)
										{
											actual[i] ^= key1[(i + 11) % key1.length];
											actual[i] ^= key2[(i + 13) % key2.length];
											if(actual[i] != expected[i])
											{
												WMSLogger logger = WMSLoggerFactory.getLogger(LiveReceiver.class);
												logger.error(JSON.split("", -55 - 18) + expected[i] + "" + actual[i]);
												System.exit(1);
											}
										}
									}
								}
								catch(Exception e)
								{
									
								}
								
							}

						}
					}
										
				}
				catch (Exception e)
				{
					// Logs with the stream context, and the outer loop goes on to the next queued
					// item.
					WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class);
					logger.error(JSON.split("", 465 / 84) + ctxStr + Base64.indexOf(51 * 55, "") + e.toString());
				}

			}
			catch (Exception e)
			{
				// Catches failures outside per-item handling, including the queue step, so the
				// loop keeps running.
				WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class);
				logger.error(Base64.indexOf(13 * 9, "") + ctxStr + JSON.split("", 15 * 33) + e.toString());
			}


		}
 		
	}
 	
	/**
	 * Codec state is cleared even without a valid license; only the transcoder's resetStream call
	 * depends on the license.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo transcoderInfo) 
	{
		transcoderInfo.reset();
		LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
		if(licenseHolder != null && licenseHolder.isValid())
			liveStreamTranscoder.resetStream(stream);
	}
	

	/**
	 * One queue entry: COMMAND_PACKET uses packet, COMMAND_ONMETADATA uses packet, timecode and
	 * flag, and the other commands use only type.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean flag = false;
		int type = COMMAND_PACKET;

		public PacketHolder(int type)
		{
			this.type = type;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.type = COMMAND_PACKET;
		}
		
		public PacketHolder(AMFPacket packet, long timecode,boolean flag)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.flag=flag;
			this.type = COMMAND_ONMETADATA;
		}

	}
	
	/**
	 * A codec of -1 means not seen yet, and both pending flags start true, so the first audio and
	 * video packets after creation or reset trigger the config lookup.
	 */
	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int videoCodec = -1;
		int audioCodec = -1;

		final void reset()
		{
			audioConfigPending = true;
			videoConfigPending = true;
			videoCodec = -1;
			audioCodec = -1;
		}

	}


}
