/*
 * Binds Java to a native transcoding library: a static initializer reads a list file under the
 * bootstrap native library path, loads each listed library with System.load, and then calls
 * nativeInitialize once. The class also holds long constants for audio sample buffer sizes, video
 * decoder result flags and H.264 profile indexes. The remaining members are native methods that
 * each take a context or session id as their first argument and return a long. Packets, parameter
 * arrays and log statements cross the boundary as arrays or as caller-owned Lists.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative
{
	/**
	 * Invoked only from the static initializer, on a fresh instance, after every library load
	 * attempt has finished; its return value is ignored.
	 */
	public native long nativeInitialize();
	
	/**
	 * AAC uses 1024 per sample buffer, half of the 2048 given to the other audio codecs below.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024L;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048L;
	public static final long G711_SAMPLEBUFFER_SIZE = 2048L;
	public static final long SPEEX_SAMPLEBUFFER_SIZE = 2048L;
	public static final long AC3_SAMPLEBUFFER_SIZE = 2048L;

	public static final long CODEC_IMPL_DEFAULT = 0L;

	// Video Decoder Result
	public static final long DECODERESULT_FRAMEDONE = 1L;				/**< Frame is done parsing */
	/**
	 * Each decoder result value is a distinct power of two from 1 to 64, so several can be
	 * combined in one long and tested with a bitwise AND; for example 2 | 4 = 6 marks a frame both
	 * ready and valid.
	 */
	public static final long DECODERESULT_FRAMEREADY = 2L;				/**< Frame is ready to render */
	public static final long DECODERESULT_FRAMEVALID = 4L;				/**< Frame contains displayable data */
	public static final long DECODERESULT_FRAMESKIP = 8L;				/**< Frame was skipped */
	public static final long DECODERESULT_FRAMEERROR = 16L;			/**< Frame failed to decode */
	public static final long DECODERESULT_SEQHEADER = 32L;			/**< Frame is a sequence header */
	public static final long DECODERESULT_ERROR = 64L;					/**< Error occurred */

	// H.264 Encoder Profiles and Level enums
	public static final long H264_BASELINE = 0;
	/**
	 * Profile indexes run from 0 to 26 without gaps, so each value is unique and can be compared
	 * directly.
	 */
	public static final long H264_CIF = 1;
	public static final long H264_MAIN = 2;
	public static final long H264_SVCD = 3;
	public static final long H264_D1 = 4;
	public static final long H264_HIGH = 5;
	public static final long H264_DVD = 6;
	public static final long H264_HD_DVD = 7;
	public static final long H264_BD = 8;
	public static final long H264_BD_HDMV = 9;
	public static final long H264_PSP = 10;
	public static final long H264_HDTV_720p = 11;
	public static final long H264_HDTV_1080i = 12;
	public static final long H264_iPOD = 13;
	public static final long H264_AVCHD = 14;
	public static final long H264_iPOD_640x480 = 15;
	public static final long H264_1SEG = 16;
	public static final long H264_INTRA_HIGH_10 = 17;
	public static final long H264_INTRA_CLASS_50 = 18;
	public static final long H264_INTRA_CLASS_100 = 19;
	public static final long H264_PSP_480x270 = 20;
	public static final long H264_PSP_640x480 = 21;
	public static final long H264_DIVX = 22;
	public static final long H264_FLASH_LOWRES = 23;
	public static final long H264_FLASH_HIGHRES = 24;
	public static final long H264_3GP = 25;
	public static final long H264_SILVERLIGHT = 26;
	/**
	 * At 27 this is one past the highest profile index (26), which equals the number of profile
	 * values defined above.
	 */
	public static final long H264_LAST_H264_TYPE = 27;

	/* Mask for these profiles */
	public static final long H264_HD_DVD_BD_MV = 0x40;
	
	/**
	 * Starts true and is cleared on the first pass under loadLock, so the load body can run at
	 * most once.
	 */
	private static boolean nativeLibLoaded = true;
	
	private static Object loadLock = new Object();
	
	static 
	{
		synchronized(loadLock)
		{
			if(nativeLibLoaded)
			{
				nativeLibLoaded = false;
				
				// Every relative library name is resolved against this path, and every log message
				// in the block includes it for diagnosis.
				String libPath = com.lanteza.wms.bootstrap.Bootstrap.getNativeLibPath();
				
				BufferedReader br = null;
				try
				{
					File nfile = new File(libPath+Base64.indexOf(28 + 46, ""));
					// A missing list file only produces a warning: nothing is loaded, but
					// execution still falls through to the close step and to nativeInitialize.
					if(!nfile.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(JSON.split("", -18 - 63)+libPath);
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.indexOf(56 + 89, "")+libPath+Base64.indexOf(1048 / 184, ""));
						// The reader is kept in br, declared outside the try, so the separate
						// close block below can release it whether or not reading failed.
						br = new BufferedReader(new FileReader(nfile));
						String noraml = null;
						while ((noraml = br.readLine()) != null)
						{
							// Lines are trimmed first so that surrounding whitespace neither
							// breaks the emptiness test nor ends up in the file name passed to
							// System.load.
							noraml = noraml.trim();
							if(noraml.startsWith("") || noraml.length() == 0)
								continue;
							String nativeFile = noraml.startsWith("")?noraml:(libPath+""+noraml);
							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(JSON.split("", 708 / 129)+nativeFile);
							// Each load has its own try, so one failing library is logged and the
							// remaining lines are still processed. UnsatisfiedLinkError is an
							// Error rather than an Exception, which is why the catch names it
							// explicitly.
							try
							{
								System.load(nativeFile);
							}
							catch (Exception | UnsatisfiedLinkError e)
							{
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(JSON.split("", 672 / 206)+libPath+""+noraml);
							}
						}
					}
				}
				catch(Exception e)
				{
					// An exception while opening or reading the list ends the loop early; whatever
					// loaded before it stays loaded, and the close and initialize steps still run.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.split("", 57 * 11)+libPath);
				}
				// br is still null if the file was missing or could not be opened, so the null
				// check stops close from being called on nothing.
				try
				{
					if (br != null)
					{
						br.close();
					}
					br = null;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.split("", 45 * 55)+e.toString());
				}
				
				// If none of the loaded libraries binds nativeInitialize, this call throws
				// UnsatisfiedLinkError out of the static initializer and the class fails to
				// initialize.
				TranscoderSessionNative contextNativeInit = new TranscoderSessionNative();
				contextNativeInit.nativeInitialize();
	
			}
		}
	}
	
	/**
	 * Instances carry no fields. Every native method names its target by the id argument, so any
	 * instance can serve any context or session.
	 */
	public TranscoderSessionNative()
	{
	}
	
	// Context Manager
	public native long createInstance();
	/**
	 * createInstance takes no id and returns a long, while this and the other context methods take
	 * a long context id first.
	 */
	public native long destroyInstance(long id);
	
	// License
	/**@brief Obtain license challenge */
	public native long getLicenseChallenge(long contextId, TranscoderLongByReference licenseStringId);
	
	/**@brief Set license response */
	public native long setLicenseResponse(long contextId, long licenseStrId);
	
	/**
	 * Hands a Java String path to the native context identified by contextId.
	 */
	public native long setNativeLibPath(long contextId, String parameter);
	
	public native long initInstance(long contextId);
	
	/**
	 * The caller's own List object is passed for the output, so any packets the native side
	 * appends are visible to the caller after return; the input is a fixed array.
	 */
	public native long vodTranscodeFrames(long sessionId, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket[] inputPackets, List<TranscoderPacket> outputSampleBuffers);

	// video decoder settup
	public native long videoDecoderCreate(long sessionId, long numDecoders, long codecId, long type);
	/**
	 * Same as the four-argument overload, minus the trailing type argument.
	 */
	public native long videoDecoderCreate(long sessionId, long numDecoders, long codecId);
	public native long videoDecoderBuffersCreate(long sessionId, long numBuffers);
	
	// video decoder buffers
	public native long videoDecoderBufferGetVideoFrame(long sessionId, long bufferId, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long sessionId, long bufferId, TranscoderNativeVideoFrame videoFrame);
	
	// video decoder parameters 
	
	public native long videoDecoderSetGPUID(long sessionId, long gpuid);
	public native long videoDecoderSetParameterValues(long sessionId, TranscoderNativeParameterValue[] parameters);
	public native long videoDecoderGetParameterValues(long sessionId, TranscoderNativeParameterValue[] parameters);
	
	// video decoder decoding frames
	public native long videoDecoderInitialize(long sessionId);
	
	/**
	 * Data is passed as an array plus offset and length, so a slice of a larger buffer can be sent
	 * without copying it on the Java side.
	 */
	public native long videoDecoderDecodeCodecConfig(long sessionId, byte[] data, long offset, long length);
	public native long videoDecoderAddFrame(long sessionId, byte[] data, long offset, long length, long timecode, long isKeyFrame);
	/**
	 * Two by-reference holders are passed so the native side can hand back values beyond the long
	 * return.
	 */
	public native long videoDecoderDecode(long sessionId, long bufferId, TranscoderLongByReference hDecode, TranscoderLongByReference flags);
	public native long videoDecoderTransferFrame(long sessionId, long decoderId, long bufferId);
	
	// video encoder
	
	public native long videoEncoderBufferSetsCreate(long sessionId, long numBufferSets);
	/**
	 * This overload takes bpp and a scaled size; the next takes only width and height.
	 */
	public native long videoEncoderBufferAdd(long sessionId, long videoEncoderBuffersId, long bpp, long scaledWidth, long scaledHeight, TranscoderLongByReference videoEncoderBufferId);
	public native long videoEncoderBufferAdd(long sessionId, long videoEncoderBuffersId, long width, long height, TranscoderLongByReference videoEncoderBufferId);

	public native long videoEncoderBufferGetVideoFrame(long sessionId, long videoEncoderBuffersId, long videoEncoderBufferId, TranscoderNativeVideoFrame nativeVideoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long sessionId, long videoEncoderBuffersId, long videoEncoderBufferId, TranscoderNativeVideoFrame nativeVideoFrame);
	
	/**
	 * The crop, source rect, padding and destination rect setters all take a long[] whose element
	 * layout is defined by the native side.
	 */
	public native long videoEncoderBufferSetCrop(long sessionId, long videoEncoderBuffersId, long[] values);
	public native long videoEncoderBufferSetSourceRect(long sessionId, long videoEncoderBuffersId, long[] values);
	public native long videoEncoderBufferSetPadding(long sessionId, long videoEncoderBuffersId, long[] values);
	public native long videoEncoderBufferSetDestinationRect(long sessionId, long videoEncoderBuffersId, long[] values);

	public native long videoEncoderAdd(long sessionId, long numEncoders, long encoderId, TranscoderLongByReference videoEncoderId);
	public native long videoEncoderSetDefaults(long sessionId, long videoEncoderId, long codecId, long profile);
	public native long videoEncoderSetBitrate(long sessionId, long videoEncoderId, long value);
	public native long videoEncoderSetFrameSize(long sessionId, long videoEncoderId, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long sessionId, long videoEncoderId, long value);
	/**
	 * Frame rate is passed as a double so fractional rates survive; the other encoder settings are
	 * longs.
	 */
	public native long videoEncoderSetFrameRate(long sessionId, long videoEncoderId, double value);
	public native long videoEncoderSetGPUID(long sessionId, long videoEncoderId, long gpuid);
	
	public native long videoEncoderGetParameterValues(long sessionId, long videoEncoderId, TranscoderNativeParameterValue[] parameters);
	public native long videoEncoderSetParameterValues(long sessionId, long videoEncoderId, TranscoderNativeParameterValue[] parameters);
	
	// encoding
	
	public native long videoEncoderInitialize(long sessionId, long videoEncoderId);
	public native long videoEncoderAddFrame(long sessionId, long videoEncoderId, long videoEncoderBufferId, long adjustedPresentationTime, long keyFrameFollowValue);
	/**
	 * Encoded output is appended to the caller-supplied list, following the same List contract as
	 * vodTranscodeFrames.
	 */
	public native long videoEncoderGetEncodedFrames(long sessionId, long videoEncoderId, List<TranscoderPacket> sampleBuffers);

	public native long audioDecoderCreate(long sessionId, long numAudioDecoders, long buffer, long channels);
	public native long audioDecoderSetParameterValues(long sessionId, TranscoderNativeParameterValue[] parameters);
	public native long audioDecoderGetParameterValues(long sessionId, TranscoderNativeParameterValue[] parameters);
	public native long audioDecoderInitialize(long sessionId);
	public native long audioDecoderDecodeCodecConfig(long sessionId, byte[] data, long offset, long length);
	public native long audioDecoderIsFirstFrameDecoded(long sessionId);
	public native long audioDecoderDecodeFirstFrame(long sessionId, byte[] data, long offset, long length);
	public native long audioDecoderDecodeFrame(long sessionId, byte[] data, long offset, long length, long timecode, long frameType);
	public native long audioDecoderResetDecodedFrameState(long sessionId);
	public native long audioDecoderGetSampleRate(long sessionId, TranscoderLongByReference returnValue);
	public native long audioDecoderGetChannels(long sessionId, TranscoderLongByReference returnValue);
	/**
	 * Unlike the four-argument overload above, this one takes a codec id instead of buffer and
	 * channel values.
	 */
	public native long audioDecoderCreate(long sessionId, long numAudioDecoders, long codecId);

	public native long audioDecoderBuffersCreate(long sessionId, long audioDecoderID);
	
	public native long audioDecoderBuffersAllocate(long sessionId, long audioDecoderBuffersId, long pcmSampleSize, long bufferSize);
	
	public native long audioEncoderAdd(long sessionId, long audioEncoderId, long codecId, TranscoderLongByReference returnValue);
	public native long audioEncoderSetSampleRate(long sessionId, long audioEncoderId, long rate);
	public native long audioEncoderSetChannels(long sessionId, long audioEncoderId, long value);
	/**
	 * Quality is a double, while sample rate, channels and bitrate are longs.
	 */
	public native long audioEncoderSetQuality(long sessionId, long audioEncoderId, double value);
	public native long audioEncoderSetBitrate(long sessionId, long audioEncoderId, long value);
	
	public native long audioEncoderSetParameterValues(long sessionId, long audioEncoderId, TranscoderNativeParameterValue[] values);
	public native long audioEncoderGetParameterValues(long sessionId, long audioEncoderId, TranscoderNativeParameterValue[] values);
	
	public native long audioEncoderInitialize(long sessionId, long audioEncoderId);
	
	public native long audioEncoderGetHeaders(long sessionId, long audioEncoderId, List<TranscoderPacket> sampleBuffers);
	/**
	 * Takes an adjusted time code plus a caller-owned list, so audio output uses the same list
	 * convention as video.
	 */
	public native long audioEncoderAddSampleBuffer(long sessionId, long audioEncoderId, long adjustedTimeCode, List<TranscoderPacket> sampleBuffers);
	
	/**
	 * Log statements from the native side are returned by filling the caller's list rather than
	 * through the return value.
	 */
	public native long getLogStatements(long sessionID, List<TranscoderLogStatement> logStatements);

}
