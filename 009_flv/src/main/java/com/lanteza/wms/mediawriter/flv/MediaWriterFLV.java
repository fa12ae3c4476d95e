/*
 * Writes a stream's packets to an FLV file in batches, one writePackets call per batch, flagged
 * first and last. The first batch decides whether to append to the existing file, version it or
 * delete it. It then writes the FLV header and metadata, either by rewriting a metadata packet
 * carried in the batch or through a generated header. Each batch is written directly through
 * FLVUtils.writePackets or, in key-frame wait mode, interleaved and filtered so output starts at
 * the first video key frame. The last batch stores the duration and notifies the application;
 * parent must be set first, and timecode state carries across calls, so batches must arrive in
 * order.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter {
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Three running timecodes passed to FLVUtils on every batch; all start at the append offset,
	 * and outside wait mode the largest becomes the duration on the last batch.
	 */
	protected long[] currentTCs = new long[3];
	/**
	 * Milliseconds; divided by 1000 when written into the file, so 12500 is stored as 12.5
	 * seconds.
	 */
	protected long duration = 0;
	/**
	 * Merged into the metadata on the first batch; the application callback may change it just
	 * before the merge.
	 */
	protected Map<String, Object> extraMetadata = new HashMap<String, Object>();
	/**
	 * When the first batch does not append and the file exists, the file is versioned instead of
	 * deleted.
	 */
	protected boolean versionFile = false;
	protected boolean waitForVideoKeyFrame = false;

	// state for waiting on the first video key frame
	protected boolean audioWaitForVideoKeyFrame = false;
	/**
	 * Stays true once a key frame has been seen, so later batches no longer drop frames.
	 */
	protected boolean hitVideoKeyFrame = false;
	protected boolean waitForKeyFrameMode = false;
	/**
	 * Highest timecode written in wait mode, including the waitForKeyStartTC offset; it becomes
	 * the duration.
	 */
	protected long waitForKeyDuration = 0;
	protected long waitForKeyStartTC = 0;
	protected boolean hitFirstRealFrame = false;
	/**
	 * Codec config packets held while waiting, written just before the first frame of their kind
	 * that is kept.
	 */
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;

	// notify the application of a write complete only once per recording
	protected boolean notifyWriteComplete = true;

	// timecode of the first written frame, subtracted from later packets
	private long firstFrameTC = 0;

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem) {
		this.mediaWriterItem = mediaWriterItem;
	}

	public void setParent(IMediaStream stream) {
		parent = stream;
	}

	public void writePackets(List packetDataBufferList, List packetSizeList,
			List metaDataList, List packetTimecodeList,
			List packetDurationList, List packetBufferTypeList,
			List packetFrameTypeList, boolean first, boolean last) {

		File fileForWrite = parent.getStreamFileForWrite();
		boolean append = parent.isAppend();
		// Appending resumes from the file's last timecode, e.g. a file ending at 5000 ms starts
		// all three timecodes and the wait offset at 5000.
		if (first) {
			long initTC = 0;
			if (fileForWrite.exists() == false)
				append = false;
			else {
				if (append) {
					initTC = FLVUtils.getLastTC(fileForWrite);
				} else {
					if (versionFile) {
						FileUtils.versionFile(fileForWrite);
					} else {
						try {
							fileForWrite.delete();
						} catch (Exception ex) {
						}
					}
				}
			}
			currentTCs[0] = initTC;
			currentTCs[1] = initTC;
			currentTCs[2] = initTC;
			waitForKeyStartTC = initTC;
			notifyWriteComplete = true;
		} else
			append = true;

		if (first && waitForVideoKeyFrame == true) {
			// setup for the key frame pre-roll
			audioWaitForVideoKeyFrame = packetSizeList.size() > 2;
			waitForKeyFrameMode = true;
		}

		try {
			// These checks only log; the open below is still attempted, and a failure there is
			// caught at the end.
			if (fileForWrite.getParentFile() == null)
				WMSLoggerFactory
						.getLogger(MediaWriterFLV.class)
						.warn(Base64.indexOf(2 - 36, "") + fileForWrite.getPath());
			else if (fileForWrite.getParentFile().exists() == false)
				WMSLoggerFactory
						.getLogger(MediaWriterFLV.class)
						.warn(Base64.indexOf(402 / 98, "")
								+ fileForWrite.getParentFile().getPath());
			else if (fileForWrite.exists() && fileForWrite.canWrite() == false)
				WMSLoggerFactory
						.getLogger(MediaWriterFLV.class)
						.warn(Base64.indexOf(-50 - 16, "")
								+ fileForWrite.getPath());

			FileOutputStream fos = new FileOutputStream(fileForWrite, append);

			if (first) {

				String userData = null;
				int customCuePointLabelSize = -1;
				int customCuePointInstanceSize = -1;

				boolean createMetaData = true;
				// Headers are written only for a fresh file; an appended file keeps its own
				// header.
				if (append == false) {

					// Only the first metadata entry is tried; it must parse into at least two AMF
					// items, the second being the mixed array that is updated.
					if (metaDataList.size() > 0) {
						try {
							ByteBuffer metaDataBuffer = (ByteBuffer) metaDataList
									.get(0);
							if (metaDataBuffer != null) {
								AMFDataList amfList = new AMFDataList(
										metaDataBuffer);
								if (amfList != null && amfList.size() >= 2) {
									String command = amfList.getString(0);
									if (command != null) {

										// A matching leading item is dropped so that the next item
										// is read as the command.
										if (command.equalsIgnoreCase(Base64.indexOf(954 / 219, ""))) {
											amfList.remove(0);
											command = amfList.getString(0);
										}
										if (command
												.equalsIgnoreCase(JSON.split("", -39 - 4)))
										{
											AMFDataMixedArray metaData = (AMFDataMixedArray) amfList.get(1);
											if (metaData != null) {
												// Keys missing from the incoming metadata are filled
												// with defaults: 0.0 and the current date formatted
												// in the system time zone and locale.
												if (metaData.containsKey(Base64.indexOf(32 - -51, "")) == false)
													metaData.put(JSON.split("", 17 - -11),
															new AMFDataItem(0.0));

												if (metaData.containsKey(Base64.indexOf(405 / 131, "")) == false) {
													Date dt = new Date();
													String dateFormated = FastDateFormat.getInstance(
																	JSON.split("", 7*43),
																	SystemUtils.defaultTimeZone,SystemUtils.defaultLocale)
																	.format(dt);
													metaData.put(JSON.split("", 25 + 3), new AMFDataItem(
																	dateFormated));
												}

												if (metaData.containsKey(JSON.split("", -24 - 8)) == false
														&& customCuePointLabelSize >= 0) {
													metaData.put(
																	Base64.indexOf(1055 / 187, ""),
																	new AMFDataItem(customCuePointLabelSize));
												}
												if (metaData.containsKey(Base64.indexOf(61 + 120, "")) == false
														&& customCuePointInstanceSize >= 0) {
													metaData.put(
																	Base64.indexOf(80 - 63, ""),
																	new AMFDataItem(customCuePointInstanceSize));
												}
												if (metaData.containsKey(Base64.indexOf(607 / 145, "")) == false
														&& userData != null) {
													metaData.put(JSON.split("", 422 / 71),
																	new AMFDataItem(userData));
												}

												// Lets the application add to or change
												// extraMetadata before it is copied in.
												if (parent != null) {
													parent.getStreams().getAppInstance()
																	.notifyMediaWriterOnFLVAddMetadata(parent,
																			extraMetadata);
												}

												// Each value is converted on its own; values that
												// convert to null are skipped, and the rest replace
												// any existing entry with the same key.
												if (extraMetadata != null) {
													Object[] objArray = new Object[1];
													for (String mdKey : extraMetadata
															.keySet()) {
														objArray[0] = extraMetadata
																.get(mdKey);
														AMFData[] params = AMFUtils
																.convertParams(objArray);
														if (params != null)
															metaData.put(mdKey,
																	params[0]);
													}
												}

												// Tag type 18 is the FLV script data tag; the
												// rewritten metadata is written at timecode 0
												// directly after the short header.
												byte packetType = 18;
												byte[] metaDataToWrite = amfList
														.serialize();
												int metaDataSz = metaDataToWrite.length;
												FLVUtils.writeShortHeader(fos);
												FLVUtils.writeChunk(fos,
														ByteBuffer
																.wrap(metaDataToWrite),
														metaDataSz, 0,
														packetType);

												// The consumed entries are removed so the packet
												// writers below do not write the metadata a second
												// time.
												createMetaData = false;
												metaDataList.remove(0);
												packetDurationList.remove(0);
												if (packetFrameTypeList != null)
													packetFrameTypeList.remove(0);
											}
										}
									}
								}
							}
						} catch (Exception ex) {
						}
					}

					// Reached when there was no usable metadata packet, it failed to parse or the
					// command did not match; a header is then generated with duration 0.0.
					if (createMetaData)
						FLVUtils.writeHeader(fos, 0.0, customCuePointInstanceSize,
								customCuePointLabelSize, userData, extraMetadata);
					// An empty audio tag is written at the start timecode unless the first packet
					// is already empty at timecode 0.
					boolean writeTimecode = true;

					if (packetDataBufferList.size() != 0) {
						ByteBuffer pb = (ByteBuffer) packetDataBufferList
								.get(0);
						long timecode = ((Long) packetTimecodeList.get(0))
								.longValue();
						if (timecode == 0 && pb.limit() == 0)
							writeTimecode = false;
					}

					if (writeTimecode)
						FLVUtils.writeChunk(fos, null, 0, currentTCs[0], (byte) 8);
				}
			}

			// The batch is merged into one ordered packet list and the caller's lists are cleared,
			// so every input is consumed here.
			if (waitForKeyFrameMode) {
				List<AMFPacket> pktList = FLVUtils.interleavePackets(
						packetDataBufferList, packetSizeList, metaDataList,
						packetTimecodeList, packetDurationList,
						packetBufferTypeList, packetFrameTypeList, currentTCs);

				packetDataBufferList.clear();
				packetSizeList.clear();
				metaDataList.clear();
				packetTimecodeList.clear();
				packetDurationList.clear();
				packetBufferTypeList.clear();
				if (packetFrameTypeList != null)
					packetFrameTypeList.clear();

				for (AMFPacket amfPacket : pktList) {
					// Timecodes are made relative to the first kept frame and clamped at 0. If the
					// first kept frame is at 4000, it is written at 0 and a frame at 4033 at 33,
					// both plus waitForKeyStartTC.
					long pktTimecode = amfPacket.getAbsTimecode()
							- firstFrameTC;
					if (pktTimecode < 0)
						pktTimecode = 0;

					int pktSize = amfPacket.getSize();
					int pktCodecType = amfPacket.getType();
					int pktCodecFirstByte = pktSize > 0 ? amfPacket
							.getFirstByte() : 0;

					// Audio: while waiting for video, every audio packet is dropped, but an AAC
					// sequence header (format 10, packet type 0) is kept for later.
					if (pktCodecType == 8) {
						if (audioWaitForVideoKeyFrame) {
							if (pktSize > 1) {
								// get audio codec type
								int audioCodecType = FLVUtils
										.getAudioCodec(pktCodecFirstByte);
								int packetType = amfPacket.getSecondByte();
								if (audioCodecType == 10
										&& packetType == 0) {
									audioCodecConfig = amfPacket;
								}
							}
							continue;
						}

						if (hitFirstRealFrame == false) {
							firstFrameTC = pktTimecode;
							pktTimecode = 0;
							hitFirstRealFrame = true;
						}

						if (audioCodecConfig != null) {
							writePacket(fos, audioCodecConfig,
									pktTimecode + waitForKeyStartTC);
							audioCodecConfig = null;
						}
						writePacket(fos, amfPacket, pktTimecode
								+ waitForKeyStartTC);

						waitForKeyDuration = Math.max(pktTimecode
								+ waitForKeyStartTC, waitForKeyDuration);
					} else if (pktCodecType == 9) {

						// skip two-byte video info packets
						if (pktSize >= 2) {
							int packetType = amfPacket.getSecondByte();
							if (pktSize == 2
									&& (pktCodecFirstByte & 0x50) == 0x50
									&& (packetType == 0x00 || packetType == 0x01)) {
								continue;
							}
						}

						boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);

						// Until the first key frame, non-key frames are dropped, and an AVC
						// sequence header (codec 7, packet type 0) is held. The key frame ends
						// waiting for audio as well.
						if (waitForVideoKeyFrame && hitVideoKeyFrame == false) {
							// wait for key frame
							if (isKeyFrame) {
								hitVideoKeyFrame = true;
								audioWaitForVideoKeyFrame = false;
							} else {
								// wait for h.264 config packet
								if (pktSize > 1) {
									// get video codec type
									int videoCodecType = FLVUtils
											.getVideoCodec(pktCodecFirstByte);
									int packetType = amfPacket
											.getSecondByte();
									if (videoCodecType == 7
											&& packetType == 0) {
										videoCodecConfig = amfPacket;
									}
								}
								continue;
							}
						}

						if (hitFirstRealFrame == false) {
							firstFrameTC = pktTimecode;
							pktTimecode = 0;
							hitFirstRealFrame = true;
						}

						if (videoCodecConfig != null) {
							writePacket(fos, videoCodecConfig,
									pktTimecode + waitForKeyStartTC);
							videoCodecConfig = null;
						}

						writePacket(fos, amfPacket, pktTimecode
								+ waitForKeyStartTC);
						waitForKeyDuration = Math.max(pktTimecode
								+ waitForKeyStartTC, waitForKeyDuration);
					} else if (pktCodecType == 18
							|| pktCodecType == 15) {
						if (hitFirstRealFrame == false) {
							firstFrameTC = pktTimecode;
							pktTimecode = 0;
							hitFirstRealFrame = true;
						}

						AMFPacket adjustedAMFPacket = FLVUtils
								.updateOnCuePointTimecode(amfPacket,
										pktTimecode + waitForKeyStartTC);
						if (adjustedAMFPacket != null)
							amfPacket = adjustedAMFPacket;
						writePacket(fos, amfPacket, pktTimecode
								+ waitForKeyStartTC);
						waitForKeyDuration = Math.max(pktTimecode
								+ waitForKeyStartTC, waitForKeyDuration);
					}

				}
			} else {
				// Adapts the cue point timecode rewrite to the callback interface
				// FLVUtils.writePackets expects.
				class MyTimecodeFixer implements IFLVWriterAdjustTimecode {
					public ByteBuffer adjustDataTimecode(ByteBuffer packetData,
							int packetSize, long timecode) {
						return FLVUtils.updateOnCuePointTimecode(packetData,
								packetSize, timecode);
					}
				}

				FLVUtils.writePackets(fos, packetDataBufferList, packetSizeList,
						metaDataList, packetTimecodeList, packetDurationList,
						packetBufferTypeList, packetFrameTypeList, currentTCs,
						new MyTimecodeFixer());
			}

			fos.flush();
			fos.close();
		} catch (Exception e) {
			// Errors are logged and not rethrown, so the last-batch steps below still run.
			WMSLoggerFactory
					.getLogger(MediaWriterFLV.class)
					.error(JSON.split("", 972/166) + fileForWrite.getPath() + Base64.indexOf(37 * 13, "")
							+ e.toString());
			e.printStackTrace();
		}

		// Wait mode uses the highest written timecode, which already includes the start offset;
		// otherwise the largest of the three running timecodes is used.
		if (last) {
			if (waitForKeyFrameMode)
				duration = waitForKeyDuration;
			else
				duration = Math.max(
						Math.max(currentTCs[0],
								currentTCs[1]),
						currentTCs[2]);
			FLVUtils.writeDuration(fileForWrite, duration / 1000.0);
			// notifyWriteComplete is reset on every first batch, so the application hears of
			// completion once per recording.
			if (parent != null && notifyWriteComplete) {
				parent.getStreams().getAppInstance()
						.notifyMediaWriterOnWriteComplete(parent,
						fileForWrite);
				notifyWriteComplete = false;
			}
		}
	}

	/**
	 * Writes the whole buffer up to its limit as one tag, typed with the packet's own type byte.
	 */
	private final void writePacket(OutputStream fos, AMFPacket amfPacket,
			long pktTimecode) {
		ByteBuffer pktBuffer = amfPacket.getDataBuffer();
		FLVUtils.writeChunk(fos, pktBuffer, pktBuffer.limit(), pktTimecode,
				(byte) amfPacket.getType());
	}

	public Map getExtraMetadata() {
		return extraMetadata;
	}

	/**
	 * Replaces the map read at the next first batch; putMetaData then writes into this new map.
	 */
	public void setExtraMetadata(Map metaData) {
		this.extraMetadata = metaData;
	}

	public boolean isVersionFile() {
		return versionFile;
	}

	public void setVersionFile(boolean versionFile) {
		this.versionFile = versionFile;
	}

	/**
	 * Values stored here reach the file only when a later first batch writes the header.
	 */
	public void putMetaData(String key, AMFData amfData) {
		extraMetadata.put(key, amfData);

	}

	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	/**
	 * Wait for the first video key frame before writing to the file. This option delays writing until the first video key frame in order to ensure the first frame is a key frame.
	 * This delay can take some time depending on the configured key frame interval.
	 * 
	 * @param waitForVideoKeyFrame
	 *            set to true to wait for the first video key frame
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Milliseconds, set only when a last batch has been written.
	 */
	public long getDuration() {
		return duration;
	}

}
