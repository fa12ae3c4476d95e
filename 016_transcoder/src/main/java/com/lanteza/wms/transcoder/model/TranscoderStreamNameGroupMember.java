/*
 * Describes one rendition in a name group and works out when its media-list entry is fully known.
 * getAudioCodec and geVideoCodec find the codec a destination produces: the configured one, or the
 * source codec when the configured value is -1. checkRediness reads the stream's destination
 * settings and the live transcoding session. It fills the shared MediaListRendition with name,
 * bitrates, codec strings and frame size, and marks in the caller's readiness object whatever is
 * still unknown. After a check finds nothing missing, isAllReady latches and later checks return
 * at once.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	/**
	 * Monitor for name, the rendition reference and isAllReady. setLock can swap it so that
	 * several objects synchronize on one shared monitor.
	 */
	protected Object lock = new Object();

	protected String name = "";
	
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	
	/**
	 * Both tracks default to on. Clearing one makes the codec getters return -1 for it and makes
	 * checkRediness skip that track.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;

	/**
	 * Set only at the end of checkRediness and never cleared in this class, so readiness is
	 * one-way.
	 */
	protected boolean isAllReady = false;

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Returns -1 when audio is off, when this name is missing from either the stream config or the
	 * session, or when the destination has no audio settings. A configured codec of -1 falls back
	 * to the session's source codec, which can itself still be -1.
	 */
	public int getAudioCodec(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		int audioCodec = -1;
		if (isAudio)
		{
			TranscoderStreamDestination tsd = transcoderStream.getDestination(name);
			TranscoderSession ts = transcoder.getTranscodingSession();
			TranscoderSessionDestination tsd2 = ts.getSessionDestination(name);
			if (tsd == null || tsd2 == null)
				return audioCodec;

			TranscoderStreamDestinationAudio tsda = tsd.getAudio();
			if (tsda != null)
			{
				audioCodec = tsda.getCodec();
				if (audioCodec == -1)
				{
					audioCodec = ts.getSourceAudioCodec();
				}
			}
		}
		return audioCodec;
	}

	/**
	 * Same resolution as getAudioCodec, but for the video track and the session's source video
	 * codec.
	 */
	public int geVideoCodec(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		int videoCodec = -1;
		if (isVideo)
		{
			TranscoderStreamDestination tsd = transcoderStream.getDestination(name);
			TranscoderSession ts = transcoder.getTranscodingSession();
			TranscoderSessionDestination tsd2 = ts.getSessionDestination(name);
			if (tsd == null || tsd2 == null)
				return videoCodec;

			TranscoderStreamDestinationVideo tsdv = tsd.getVideo();
			if (tsdv != null)
			{
				videoCodec = tsdv.getCodec();
				if (videoCodec == -1)
				{
					videoCodec = ts.getSourceVideoCodec();
				}
			}
		}
		return videoCodec;
	}

	/**
	 * Each missing item only sets a flag in r to true and never clears one. The group can
	 * therefore pass one r to every member and get the OR of their gaps. The rendition is filled
	 * in place, so values found on an earlier call stay even if a later call flags something else.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness r, LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		synchronized (lock)
		{
			// The flag is checked under the lock, but the work below runs unlocked.
			if (isAllReady)
				return;
		}

		TranscoderStreamDestination tsd = transcoderStream.getDestination(name);
		TranscoderSession ts = transcoder.getTranscodingSession();
		TranscoderSessionDestination tsd2 = ts.getSessionDestination(name);
		// A name that is not both configured and live in the session returns without setting any
		// flag, so it does not hold the group back.
		if (tsd == null || tsd2 == null)
			return;

		// Extension and stream name are joined with no separator.
		String renditionName = tsd2.getDstStreamExt() + "" + tsd2.getDstStreamName();
		mediaListRendition.setName(renditionName);
		
		int audioCodec = -1;
		int videoCodec = -1;

		boolean missingBitrateAudio = false;
		boolean missingCodecAudio = false;

		boolean missingBitrateVideo = false;
		boolean missingCodecVideo = false;
		boolean missingSizeVideo = false;

		// A disabled destination flags nothing for either track.
		if (tsd.isEnable() && isAudio)
		{
			TranscoderStreamDestinationAudio tsda = tsd.getAudio();
			// A destination without audio settings counts as complete for audio.
			if (tsda == null)
			{
				missingBitrateAudio = false;
				missingCodecAudio = false;
			}
			else
			{
				audioCodec = tsda.getCodec();
				// -1: pass through the source audio codec
				if (audioCodec == -1)
				{
					// Pass-through takes the source bitrate, which is available only once the
					// session has measured it.
					if (ts.isSourceAudioBitrateAvailable())
						mediaListRendition.setBitrateAudio((int) ts.getSourceAudioBitrate());
					else
						missingBitrateAudio = true;

					// A source codec of -1 means the session has not identified the input audio
					// yet.
					audioCodec = ts.getSourceAudioCodec();
					if (audioCodec == -1)
					{
						missingCodecAudio = true;
					}
					else if (audioCodec == 10)
					{
						// For source codec values 10 and 2, the codec string needs the session's
						// decoded codec info, which may not exist yet. Any other source codec gets
						// a string built from the id alone.
						MediaCodecInfoAudio mediaCodecInfo = ts.getSessionAudio().getCodecInfo();
						if (mediaCodecInfo != null)
							mediaListRendition.setAudioCodecId(mediaCodecInfo.toCodecsStr());
						else
							missingCodecAudio = true;
					}
					else if (audioCodec == 2)
					{
						MediaCodecInfoAudio mediaCodecInfo = ts.getSessionAudio().getCodecInfo();
						if (mediaCodecInfo != null)
							mediaListRendition.setAudioCodecId(mediaCodecInfo.toCodecsStr());
						else
							missingCodecAudio = true;
					}
					else
					{
						MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
						mediaCodecInfo.setCodecId(audioCodec);
						mediaListRendition.setAudioCodecId(mediaCodecInfo.toCodecsStr());
					}
				}
				else if (audioCodec == 10 || audioCodec == 9)
				{
					// Encoded codecs 10 and 9 need a positive configured bitrate. Their codec
					// string comes from this name's encoder, which is absent until that encoder is
					// set up.
					int bitrate = tsda.getBitrate();
					if (bitrate > 0)
						mediaListRendition.setBitrateAudio(bitrate);
					else
						missingBitrateAudio = true;

					MediaCodecInfoAudio mediaCodecInfo = null;
					TranscoderSessionAudioEncode encode = ts.getSessionAudio().getEncode(name);
					if (encode != null)
						mediaCodecInfo = encode.getCodecInfo();
					if (mediaCodecInfo != null)
						mediaListRendition.setAudioCodecId(mediaCodecInfo.toCodecsStr());
					else
						missingCodecAudio = true;
				}
				else
				{
					// Other encoded codecs can always be described from the configured id, so only
					// the bitrate can be missing.
					int bitrate = tsda.getBitrate();
					if (bitrate > 0)
						mediaListRendition.setBitrateAudio(bitrate);
					else
						missingBitrateAudio = true;

					MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
					mediaCodecInfo.setCodecId(audioCodec);
					mediaListRendition.setAudioCodecId(mediaCodecInfo.toCodecsStr());
				}
			}
		}

		if (tsd.isEnable() && isVideo)
		{
			TranscoderStreamDestinationVideo tsdv = tsd.getVideo();
			// Unlike audio, a destination without video settings flags bitrate, codec and size all
			// as missing.
			if (tsdv == null)
			{
				missingBitrateVideo = true;
				missingCodecVideo = true;
				missingSizeVideo = true;
			}
			else
			{
				videoCodec = tsdv.getCodec();
				// -1: pass through the source video codec
				if (videoCodec == -1)
				{
					// Pass-through video takes the measured source bitrate when the session has
					// one.
					if (ts.isSourceVideoBitrateAvailable())
						mediaListRendition.setBitrateVideo((int) ts.getSourceVideoBitrate());
					else
						missingBitrateVideo = true;

					videoCodec = ts.getSourceVideoCodec();
					if (videoCodec == -1)
					{
						missingCodecVideo = true;
						missingSizeVideo = true;
					}
					else if (videoCodec == 7)
					{
						// Only source codec 7 gets a codec string and display size from the
						// session's video info. Other source codecs get an id-only string, and no
						// size is set or flagged.
						MediaCodecInfoVideo mediaCodecInfo = ts.getSessionVideo().getCodecInfo();
						if (mediaCodecInfo != null)
						{
							mediaListRendition.setVideoCodecId(mediaCodecInfo.toCodecsStr());
							mediaListRendition.setSize(mediaCodecInfo.getDisplayWidth(), mediaCodecInfo.getDisplayHeight());
						}
						else
						{
							missingCodecVideo = true;
							missingSizeVideo = true;
						}
					}
					else
					{
						MediaCodecInfoVideo mediaCodecInfo = new MediaCodecInfoVideo();
						mediaCodecInfo.setCodecId(videoCodec);
						mediaListRendition.setVideoCodecId(mediaCodecInfo.toCodecsStr());
					}
				}
				else if (videoCodec == 7 || videoCodec == 8)
				{
					// Encoded codecs 7 and 8 take both codec string and display size from this
					// name's video encoder.
					int bitrate = tsdv.getBitrate();
					if (bitrate > 0)
						mediaListRendition.setBitrateVideo(bitrate);
					else
						missingBitrateVideo = true;

					MediaCodecInfoVideo mediaCodecInfo = null;
					TranscoderSessionVideoEncode encode = ts.getSessionVideo().getEncode(name);
					if (encode != null)
						mediaCodecInfo = encode.getCodecInfo();
					if (mediaCodecInfo != null)
					{
						mediaListRendition.setVideoCodecId(mediaCodecInfo.toCodecsStr());
						mediaListRendition.setSize(mediaCodecInfo.getDisplayWidth(), mediaCodecInfo.getDisplayHeight());
					}
					else
					{
						missingCodecVideo = true;
						missingSizeVideo = true;
					}
				}
				else
				{
					// Other encoded codecs set bitrate and an id-only codec string; size is
					// neither set nor flagged.
					int bitrate = tsdv.getBitrate();
					if (bitrate > 0)
						mediaListRendition.setBitrateVideo(bitrate);
					else
						missingBitrateVideo = true;

					MediaCodecInfoVideo mediaCodecInfo = new MediaCodecInfoVideo();
					mediaCodecInfo.setCodecId(videoCodec);
					mediaListRendition.setVideoCodecId(mediaCodecInfo.toCodecsStr());
				}
			}
		}

		// Audio and video bitrate gaps share one flag in r.
		if (missingBitrateAudio || missingBitrateVideo)
		{
			r.bitrateMissing = true;
		}
		if (missingCodecAudio)
		{
			r.audioCodecIdMissing = true;
		}
		if (missingCodecVideo)
		{
			r.videoCodecIdMissing = true;
		}
		if (missingSizeVideo)
		{
			r.sizeMissing = true;
		}

		synchronized (lock)
		{
			// Latches ready only when no item was flagged on this call.
			if (missingBitrateAudio == false && missingCodecAudio == false && missingBitrateVideo == false && missingCodecVideo == false && missingSizeVideo == false)
				isAllReady = true;
		}
	}

	/**
	 * Builds the name for a given stream. It starts from the stored name, or from a fixed prefix
	 * joined to name when that is null, then replaces each occurrence of a fixed token with
	 * streamName.
	 */
	public String getName(String streamName)
	{
		String patName = getName();
		if (patName == null)
		patName = JSON.split("", 1126/253) + name;
		return patName.replace(JSON.split("", 187/47), streamName);
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	/**
	 * Returns the live rendition that checkRediness fills, not a copy; the lock covers only
	 * reading the reference.
	 */
	public MediaListRendition getMediaListRendition()
	{
		synchronized (lock)
		{
			return mediaListRendition;
		}
	}

}
