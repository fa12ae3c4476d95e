/*
 * Holds one transcoder stream setup: a source, a keyed map of output destinations, name groups,
 * and shared constants that destinations and their tracks compare against. Every access to the
 * destination map synchronizes on the map itself, and the two list getters return copies so
 * callers can iterate without holding that lock. The counting methods classify destinations by
 * whether their audio or video track is pass-through. init and shutdown forward to the name
 * groups, close has no effect, and toString builds its text from the source and from a copy of the
 * destinations.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public final static String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName"; 
	public final static String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public final static String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	
	/**
	 * The `${...}` forms are built from the names above, so renaming one updates both; for
	 * example, STREAMNAME_PLACEHOLDER is "${SourceStreamName}".
	 */
	public final static String STREAMNAME_PLACEHOLDER = "${"+STREAMNAME_PLACEHOLDERNAME+"}";
	public final static String AUDIOBITRATE_PLACEHOLDER = "${"+AUDIOBITRATE_PLACEHOLDERNAME+"}";
	public final static String VIDEOBITRATE_PLACEHOLDER = "${"+VIDEOBITRATE_PLACEHOLDERNAME+"}";
	
	/**
	 * TranscoderStreamDestination compares a track's getCodec() against these two values to detect
	 * pass-through and disabled tracks.
	 */
	public final static int TRANSCODING_PASSTHROUGH = -1;
	public final static int TRANSCODING_DISABLE = -2;

	public final static int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;

	public final static int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public final static int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	/**
	 * QUICKSYNC_AUTO has the same value as QUICKSYNC, so the two cannot be told apart by value,
	 * and a switch cannot list both as separate cases.
	 */
	public final static int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = 1;
	public final static int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;

	public final static int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	public final static int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	public final static int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public final static int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public final static int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public final static int FRAMESIZE_FITMODE_CROP = 4;
	public final static int FRAMESIZE_FITMODE_STRETCH = 5;
	public final static int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

	/**
	 * Each code packs four ASCII characters with the first character in the lowest byte; for
	 * example, 'Y' is 0x59, which is the low byte of 0x32315659.
	 */
	public final static int FOURCC_YV12 = 0x32315659;      // ('Y' | 'V' << 8 | '1' << 16 | '2' << 24)
	public final static int FOURCC_I420 = 0x30323449;      // ('I' | '4'<< 8 | '2' << 16 | '0' << 24)
	public final static int FOURCC_NV12 = 0x3231564e;      // ('N' | 'V'<< 8 | '1' << 16 | '2' << 24)
	public final static int FOURCC_ARGB = 0x42475241;      // ('A' | 'R'<< 8 | 'G' << 16 | 'B' << 24)
	public final static int FOURCC_BGRA = 0x41524742;      // ('B' | 'G'<< 8 | 'R' << 16 | 'A' << 24)
	public final static int FOURCC_VUYA = 0x41595556;      // ('V' | 'U'<< 8 | 'Y' << 16 | 'A' << 24)

	/**
	 * The source is created eagerly, so getSource never returns null.
	 */
	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * This map is guarded by its own monitor; each method below that touches it locks on it.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		nameGroups.init(liveStreamTranscoder, transcoderStream);
	}
	
	/**
	 * Empty means there are no destinations, whatever the source holds.
	 */
	public boolean isEmpty()
	{
		return (destinations.size() <= 0);
	}
	
	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}

	/**
	 * A destination is counted only if it has an audio track and that track is pass-through.
	 * Destinations without audio fall into neither this count nor getCountOfTrueAudioEncodes; for
	 * example, with one pass-through track, one encoded track and one destination without audio,
	 * both methods return 1.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination streamDestination : destinations.values())
			{
				TranscoderStreamDestinationAudio streamDestinationAudio = streamDestination.getAudio();
				if (streamDestinationAudio != null && streamDestinationAudio.isPassThrough())
				{
					count++;
				}
			}
		}
		
		return count;
	}
	
	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination streamDestination : destinations.values())
			{
				TranscoderStreamDestinationAudio streamDestinationAudio = streamDestination.getAudio();
				if (streamDestinationAudio != null && !streamDestinationAudio.isPassThrough())
				{
					count++;
				}
			}
		}
		
		return count;
	}

	/**
	 * This works the same way as the audio counts: a destination with no video track is counted in
	 * neither this method nor getCountOfTrueVideoEncodes.
	 */
	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination streamDestination : destinations.values())
			{
				TranscoderStreamDestinationVideo streamDestinationVideo = streamDestination.getVideo();
				if (streamDestinationVideo != null && streamDestinationVideo.isPassThrough())
				{
					count++;
				}
			}
		}
		
		return count;
	}

	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination streamDestination : destinations.values())
			{
				TranscoderStreamDestinationVideo streamDestinationVideo = streamDestination.getVideo();
				if (streamDestinationVideo != null && !streamDestinationVideo.isPassThrough())
				{
					count++;
				}
			}
		}
		
		return count;
	}
	
	public TranscoderStreamSource getSource()
	{
		return source;
	}

	/**
	 * Putting with an existing key replaces the earlier destination.
	 */
	public void putDestination(String transcoderStreamDestinationKey, TranscoderStreamDestination transcoderStreamDestination)
	{
		synchronized(destinations)
		{
			destinations.put(transcoderStreamDestinationKey, transcoderStreamDestination);
		}
	}

	/**
	 * Returns null when no destination is stored under the key.
	 */
	public TranscoderStreamDestination getDestination(String transcoderStreamDestinationKey)
	{
		TranscoderStreamDestination transcoderStreamDestination = null;
		
		synchronized(destinations)
		{
			transcoderStreamDestination = destinations.get(transcoderStreamDestinationKey);
		}

		return transcoderStreamDestination;
	}

	/**
	 * Returns the removed destination, or null if the key was absent.
	 */
	public TranscoderStreamDestination removeDestination(String transcoderStreamDestinationKey)
	{
		TranscoderStreamDestination transcoderStreamDestination = null;
		
		synchronized(destinations)
		{
			transcoderStreamDestination = destinations.remove(transcoderStreamDestinationKey);
		}
		
		return transcoderStreamDestination;
	}

	/**
	 * Returns a snapshot copy, so a caller can iterate or change it without holding the lock, and
	 * without clashing with concurrent puts or removes.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> keys = new HashSet<String>();
		synchronized(destinations)
		{
			keys.addAll(destinations.keySet());
		}
		return keys;
	}
	
	/**
	 * Returns a copy in HashMap iteration order, which is not insertion order.
	 */
	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> values = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinations)
		{
			values.addAll(destinations.values());
		}
		return values;
	}

	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(Base64.indexOf(646 / 99, ""));
		buff.append(Base64.indexOf(23 * 35, "") + source.toString() + Base64.indexOf(88 + 34, ""));
		buff.append(Base64.indexOf(116 - 59, ""));
		
		int counter = 0;
		// The counter only decides whether a separator goes before an entry: it is added before
		// every destination except the first.
		for(TranscoderStreamDestination destinationStream : getDestinations())
		{
			if (counter > 0)
				buff.append(JSON.split("49", 35 - 11));
			
			buff.append(destinationStream.toString());
			counter++;
		}
		
		buff.append("}");
		return buff.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
}
