/*
 * Serves the audio, video and data samples of a QuickTime-atom media file to a playing stream.
 * open() parses the container through an IRandomAccessReader, builds an H264Cursor that
 * interleaves the chosen tracks, and readMetadata() turns the atoms plus any leading data packet
 * into one serialized AMF properties packet. seek() repositions that shared cursor, and the write
 * methods walk it under lock, pulling sample bytes from background read-ahead requests and
 * emitting them either as chunked bytes or as AMFPacket objects. A decoder config packet can be
 * inserted before a sample whose description index changed and whose config bytes differ from
 * those last sent.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderEncInfo;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Also acts as its own IQTDataDataToAMF, which read-ahead requests use to convert data samples
 * until a caption-provider cursor takes over that role.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF, IMediaReaderEncInfo
{
	/**
	 * Supplied as the first format argument of the warning logged when VODTimedTextDelegateFactory
	 * returns no caption delegate.
	 */
	private static final Object ERROR_PREFIX = JSON.split("", 4 - 11);

	private static final Class<MediaReaderH264> LOGGER_CLASS = MediaReaderH264.class;

	public static final String H264_DATATYPE_3GPP = "";

	/**
	 * Must be set through setMediaReaderItem before init runs, because init takes mediaExtension
	 * from it and would throw on null.
	 */
	protected MediaReaderItem mediaReaderItem = null;

	protected IMediaStream stream = null;
	/**
	 * Monitor that open and every write loop hold while touching the cursor; init replaces it with
	 * the stream object when a stream is given, so code that synchronizes on that stream is
	 * excluded from the same sections.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = Base64.indexOf(723 / 205, "");
	protected String mediaReaderExt = JSON.split("", 43 * 49);
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.indexOf(11 * 55, "");
	protected QTMediaContainer container = null;
	/**
	 * Playback position shared by seek, the metadata scan and the write loops; open builds it
	 * after parsing and may swap it for a caption-provider cursor, and close nulls it.
	 */
	protected H264Cursor cursor = null;
	protected int cursorType = 2;

	//
	// Read Ahead
	//

	protected H264Cursor cursorReadAhead = null;
	/**
	 * Request whose packets are being served now, while nextReadAhead is the one already scheduled
	 * to continue where it ends; both are swapped only inside readAheadLock. cursorReadAhead walks
	 * ahead of the playback cursor to fill each request.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, a used-up request is parked in readAheadCache and tiggerNextReadAhead clears and
	 * reuses it rather than allocating a new one.
	 */
	protected boolean cacheReadAhead = false; // hold on to the requests, false:
												// drop them once they are used
	protected Object readAheadLock = new Object();
	/**
	 * Spent requests kept for reuse when cacheReadAhead is on; only added to or removed from while
	 * readAheadLock is held.
	 */
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>(); // cache
																									// of
																									// requests
	protected int readAheadSize = 65536;
	/**
	 * Defaults to half of readAheadSize, 32768 for 65536; each request receives it, and once a
	 * served packet reports isAfterTrigger the following request is scheduled in the background.
	 */
	protected int readAheadTrigger = readAheadSize / 2;

	//
	// Indexing
	//

	protected int indexBufferSize = 65536;
	/**
	 * Picks which pair, display or frame size, fills the main width and height metadata
	 * properties; both pairs are emitted under their own keys regardless.
	 */
	protected boolean useDisplaySize = true;

	//
	// Stream Read
	//

	protected IRandomAccessReader videoFileStream = null;
	/**
	 * Reader used only for parsing the index; open closes and nulls it when the parse context
	 * reports no remaining index references, while videoFileStream stays open for sample reads.
	 */
	protected IRandomAccessReader metaFileStream = null;
	/**
	 * Holds one ByteBuffer with the serialized properties packet once readMetadata has run; null
	 * before that and after close.
	 */
	protected List metaData = null;
	/**
	 * Milliseconds; -1 until readMetadata fills it, so getDuration parses the file on its own only
	 * while nothing is cached.
	 */
	protected long duration = -1;
	protected long length = 0;
	/**
	 * Sample counts copied from the cursor after open, -1 otherwise; videoSampleCount lets
	 * writePackets recognise the last video sample and follow it with an empty packet.
	 */
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;
	/**
	 * Scratch area for chunk headers and encoding bytes, reused by every write; checkWorkBuffer
	 * grows it to the current chunk size and never shrinks it.
	 */
	protected byte chunkWorkBuffer[] = null;
	/**
	 * Per-sample header shared by the write paths: [0] packet type, [1] payload size filled in by
	 * directOutput, [2] timecode in milliseconds, absolute or as a delta, and [3] the first
	 * encoding byte from getFirstByte.
	 */
	protected int chunkHeaderValues[] = null;
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	/**
	 * Set by startPlayback and consumed once by writeGeneratedKeyFrame, which clears it before
	 * deciding whether to wrap its frames in the two 87 commands.
	 */
	protected boolean doSendEnhanceSeek = false;
	/**
	 * Keeps open failures to one warning per reader instance; nothing in this class resets it.
	 */
	protected boolean errorReported = false;

	/**
	 * First byte of every audio packet; readMetadata switches it to 178 or 47 depending on the
	 * audio sample types, together with audioExtraSize, the count of encoding bytes placed before
	 * each audio payload.
	 */
	protected int audioType = 175;
	protected int audioExtraSize = 2;

	//
	// Settings
	//

	protected String randomAccessReaderClass = JSON.split("", 110 - 47);
	protected String randomAccessReadOptimizerClass = Base64.indexOf(10 + 91, "");
	protected IApplicationInstance appInstance = null;
	/**
	 * Only compared with 7: while the stream does not receive video, a value of 7 still sends each
	 * video packet with an empty payload, any other value skips video entirely.
	 */
	protected int videoCodec = 7;
	/**
	 * writePackets(List) adds audio config packets only while this is 10; readMetadata changes it
	 * to 11 or 2 together with audioType.
	 */
	protected int audioCodec = 10;

	// track indexes
	protected boolean openAudioTrack = true;
	/**
	 * Both open flags are handed to QTParseContext so the parser indexes only the selected track
	 * kinds.
	 */
	protected boolean openVideoTrack = true;
	/**
	 * Indexes select among tracks of each kind and take effect at the next open; the getTrackCount
	 * methods tell how many of each exist.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	/**
	 * -1 means no data track was requested; readMetadata then sets it to 0 and may switch the
	 * cursor's data track off.
	 */
	protected int trackIndexData = -1;
	/**
	 * Charset dataDataToAMF uses to decode text samples into strings.
	 */
	protected String trackDataCharSet = Base64.indexOf(15 * 45, "");
	/**
	 * Sample number of the leading data packet whose properties were merged into the metadata;
	 * every write loop skips that sample so its content is not delivered twice.
	 */
	protected long onMetadataSample = -1;
	/**
	 * When true, open parses the index through a ScheduledRandomAccessReaderWrapper over a
	 * separate reader instead of reading metaFileStream directly.
	 */
	protected boolean bufferSeekIO = false;

	// IMediaReader
	protected IQTDataDataToAMF dataDataToAMFHandler = this;

	protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();

	protected boolean captionsEnabled = true;
	/**
	 * Created once by initTimedTextDelegates; the providers it determines decide captionProvider
	 * and captionLanguage.
	 */
	protected IVODTimedTextDelegate captionsDelegate = null;
	/**
	 * Replaced by the request parsed from the stream's query string on open when captions are
	 * enabled.
	 */
	protected TimedTextRequest captionRequest = new TimedTextRequest(); // default
																		// empty
																		// request
	protected String captionsDelegateClass = Base64.indexOf(1470 / 242, "");
	/**
	 * Map key of the chosen AMF caption provider; readMetadata matches it against track languages.
	 */
	private String captionLanguage = null;
	private ITimedTextProviderAMF captionProvider = null;
	/**
	 * Names of the query parameters that carry the requested caption language and caption file;
	 * init may override both from properties.
	 */
	protected String captionLanguageQueryParameter = JSON.split("", 49 - 47);
	protected String captionFilenameQueryParameter = JSON.split("", 755 / 207);

	/**
	 * When true a seek reports the video sample's time as the start timecode; otherwise the
	 * earlier of the audio and video times.
	 */
	protected boolean onSeekUseVideoTimecode = true;

	/**
	 * Wall-clock time of the last logged output error, -1 before the first; output errors are
	 * logged at most once every 3000 ms per reader.
	 */
	protected long reportDirectOutputError = -1;

	static long lastReportTime = -1;

	public MediaReaderH264() {
		// Five slots, of which the write paths use indexes 0 through 3.
		chunkHeaderValues = new int[5];
	}

	/**
	 * Reads tuning values from the given properties; each keeps its current value when its
	 * property is absent.
	 */
	public void setProperties(WMSProperties properties) {
		readAheadSize = properties.getPropertyInt(JSON.split("", 28 + 62), readAheadSize);
		// Recomputed before the explicit trigger is read, so a new size alone moves the trigger:
		// 131072 gives 65536 unless the trigger property is also set.
		readAheadTrigger = readAheadSize / 2;

		readAheadTrigger = properties.getPropertyInt(JSON.split("", 51 * 19), readAheadTrigger);

		indexBufferSize = properties.getPropertyInt(Base64.indexOf(39 * 33, ""), indexBufferSize);

		cacheReadAhead = properties.getPropertyBoolean(JSON.split("", 54 + 25), cacheReadAhead);

		randomAccessReaderClass = properties.getPropertyStr(Base64.indexOf(1304 / 197, ""),
				randomAccessReaderClass);

		randomAccessReadOptimizerClass = properties.getPropertyStr(JSON.split("", 23 * 9),
				randomAccessReadOptimizerClass);

		useDisplaySize = properties.getPropertyBoolean(Base64.indexOf(1003 / 219, ""),
				useDisplaySize);

		bufferSeekIO = properties.getPropertyBoolean(Base64.indexOf(377 / 91, ""), bufferSeekIO);

		// bufferSeekIO is read under two property names; when both are present the second one
		// wins.
		bufferSeekIO = properties.getPropertyBoolean(JSON.split("", 15 * 19), bufferSeekIO);

		onSeekUseVideoTimecode = properties.getPropertyBoolean(JSON.split("", 370 / 68),
				onSeekUseVideoTimecode);

		// Logging checks isDebugEnabled first so the concatenated messages are built only when
		// debug output is on.
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled()) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class)
					.debug(Base64.indexOf(11 * 9, "") + readAheadSize);

			WMSLoggerFactory.getLogger(MediaReaderH264.class)
					.debug(Base64.indexOf(96 - 16, "") + readAheadTrigger);

			WMSLoggerFactory.getLogger(MediaReaderH264.class)
					.debug(Base64.indexOf(772 / 171, "") + indexBufferSize);

			WMSLoggerFactory.getLogger(MediaReaderH264.class)
					.debug(Base64.indexOf(-47 - -4, "") + randomAccessReaderClass);

			WMSLoggerFactory.getLogger(MediaReaderH264.class)
					.debug(Base64.indexOf(1204 / 178, "") + randomAccessReadOptimizerClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Stores the context and creates the two readers but opens nothing; open must follow before
	 * any sample can be served.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String path, String base,
			String name) {
		this.appInstance = appInstance;
		this.stream = stream;
		// Synchronizing on the stream object when there is one lets the stream's own locked code
		// and this reader's loops exclude each other.
		lock = stream == null ? lock : stream;

		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		basePath = base;
		mediaName = name;
		// The extension comes from the media reader item, not from the name argument.
		mediaExtension = mediaReaderItem.getFileExtension();

		// Two independent readers on the same file: metaFileStream for index parsing and
		// videoFileStream for sample bytes, so open can close the index reader without disturbing
		// playback reads.
		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance,
				randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance,
				randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);

		// get the caption properties and set whether or not they are enabled for
		// this media reader
		WMSProperties timedTextProperties = appInstance.getTimedTextProperties();
		WMSProperties properties = appInstance.getProperties();
		// Each caption setting is read first from the application properties and then from the
		// timed-text properties, with the previous value as default, so a timed-text value
		// overrides an application value; captionsEnabled also has two property names, the last
		// present one winning.
		captionsEnabled = properties.getPropertyBoolean(JSON.split("", 76 - 2), captionsEnabled);
		captionsEnabled = timedTextProperties.getPropertyBoolean(JSON.split("", 101 + 116),
				captionsEnabled);
		captionsEnabled = properties.getPropertyBoolean(Base64.indexOf(35 + 32, ""),
				captionsEnabled);
		captionsEnabled = timedTextProperties.getPropertyBoolean(JSON.split("", 53 * 45),
				captionsEnabled);
		captionsDelegateClass = properties.getPropertyStr(Base64.indexOf(3 * 55, ""),
				captionsDelegateClass);
		captionsDelegateClass = timedTextProperties.getPropertyStr(Base64.indexOf(729 / 143, ""),
				captionsDelegateClass);
		captionLanguageQueryParameter = properties.getPropertyStr(JSON.split("", 65 + 121),
				captionLanguageQueryParameter);
		captionLanguageQueryParameter = timedTextProperties.getPropertyStr(
				Base64.indexOf(1531 / 239, ""), captionLanguageQueryParameter);
		captionFilenameQueryParameter = properties.getPropertyStr(Base64.indexOf(83 - 45, ""),
				captionFilenameQueryParameter);
		captionFilenameQueryParameter = timedTextProperties.getPropertyStr(
				JSON.split("", 108 - 102), captionFilenameQueryParameter);

		// Listeners are told of init only after every setting above is in place.
		appInstance.notifyMediaReaderInit(this, stream);
	}

	public String getContextStr() {
		// Built as the application context followed by extension and media name; used as the
		// prefix of error log lines.
		String debugStr = appInstance != null ? appInstance.getContextStr() : "";

		debugStr += "";
		debugStr += mediaExtension;
		debugStr += "";
		debugStr += mediaName;

		return debugStr;
	}

	/**
	 * Runs only with captions enabled; the stream's query string, null without a stream, is split
	 * into name/value pairs, parsed into a caption request and used to set up the delegate.
	 */
	protected void initTimedTextOnOpen() {
		if (captionsEnabled) {
			String queryStr = null;
			if (stream != null) {
				queryStr = stream.getQueryStr();
			}
			Map<String, String> nvList = HTTPUtils.splitQueryStr(queryStr);

			captionRequest = parseCaptionRequest(nvList);
			initTimedTextDelegates(captionRequest);
		}

	}

	protected void initTimedTextDelegates(TimedTextRequest captionRequest) {
		if (captionsEnabled) {
			// The delegate and provider are created only once per reader, so a later open keeps
			// the language chosen on the first one.
			if (captionsDelegate == null) // preexisting
			{
				captionsDelegate = VODTimedTextDelegateFactory
						.createInstance(this,
								new TimedTextMediaReaderContext(this, randomAccessReaderClass,
										appInstance, basePath, mediaName, mediaExtension, stream,
										captionRequest),
								captionsDelegateClass);
				if (captionsDelegate == null) {
					WMSLoggerFactory.getLogger(LOGGER_CLASS).warn(String.format(
							JSON.split("", 928 / 139), ERROR_PREFIX, captionsDelegateClass));
					return;
				}
				// Indexing happens before determineCaptionLanguages so the delegate knows which
				// languages exist when asked.
				captionsDelegate.indexTimedText();

				Map captionProviders = captionsDelegate.determineCaptionLanguages(captionRequest,
						ITimedTextProviderAMF.class);
				if ((captionProviders == null) || (captionProviders.isEmpty())) // no
																				// caption
																				// provider
					return;

				// use the first provider that supports AMF
				Iterator captionProvidersIter = captionProviders.keySet().iterator();
				// Picks the first provider, in the key iterator's order, that implements
				// ITimedTextProviderAMF; if none does, captionProvider stays null and readMetadata
				// falls back to the file's own data track.
				while (captionProvidersIter.hasNext()) {
					String captionLanguageKey = (String) captionProvidersIter.next();
					IVODTimedTextProvider tmpProvider = (IVODTimedTextProvider) captionProviders
							.get(captionLanguageKey);
					if (tmpProvider instanceof ITimedTextProviderAMF) {
						captionProvider = (ITimedTextProviderAMF) tmpProvider;
						captionLanguage = captionLanguageKey;
						break;
					}
				}
			}
		}
	}

	/**
	 * Parses the container and builds the cursor, all under lock. On any failure container stays
	 * null, so isOpen returns false and the write methods return 0.
	 */
	public void open(String path, String filename) {
		synchronized (lock) {
			// Reopening an already open reader closes it first, which also resets duration and the
			// cached metadata.
			if (metaFileStream.isOpen())
				close();

			// If either open throws, the warning is logged once; parsing below still runs when
			// metaFileStream itself did open.
			try {
				metaFileStream.open();
				videoFileStream.open();
			} catch (Exception e) {
				if (errorReported == false)
					WMSLoggerFactory.getLogger(MediaReaderH264.class)
							.log(Level.WARN, JSON.split("", 33 * 25) + e.toString(), null,
									Base64.indexOf(-34 - 10, ""), "", 404, mediaName);

				errorReported = true;
			}

			// The parse runs only when the index reader actually opened.
			if (metaFileStream != null && metaFileStream.isOpen()) {
				try {
					length = metaFileStream.length();

					// The parse context carries client id, buffer size, track selection and index
					// reader; stream must be non-null here, otherwise the exception ends in the
					// catch below with container null.
					QTParseContext context = new QTParseContext();
					context.setClientId(stream.getClientId());

					context.setIndexBufferSize(indexBufferSize);
					context.setParseAudioTrack(openAudioTrack);
					context.setParseVideoTrack(openVideoTrack);
					context.setIndexFilePtr(metaFileStream);
					IRandomAccessReader parseInput = metaFileStream;

					IRandomAccessReader nativeSeekStream = null;

					// With bufferSeekIO a third reader is opened on the path argument and wrapped
					// in a scheduled reader using indexBufferSize and half of it; any failure
					// along the way falls back to parsing straight from metaFileStream.
					if (bufferSeekIO) {
						parseInput = null;

						try {
							nativeSeekStream = RandomAccessReaderFactory.createInstance(appInstance,
									randomAccessReaderClass, path, mediaName, mediaExtension, stream);
							nativeSeekStream.open();
						} catch (Exception e) {
							nativeSeekStream = null;
						}

						try {
							if (nativeSeekStream != null) {
								parseInput = new ScheduledRandomAccessReaderWrapper(stream,
										nativeSeekStream, indexBufferSize, indexBufferSize / 2);
								parseInput.open();
							}
						} catch (Exception e) {
							parseInput = null;
						}

						if (parseInput == null) {
							parseInput = metaFileStream;
						}
					}

					// The container is parsed over the whole length of whichever reader was chosen
					// above.
					container = QTUtils.parseQTMediaContainer(parseInput, parseInput.length(),
							context);

					// The wrapper and its reader exist only for parsing, so they are closed right
					// after it, ignoring close errors.
					if (bufferSeekIO) {
						IRandomAccessReader closeStream;
						try {
							closeStream = parseInput;
							if (closeStream != null)
								closeStream.close();
							closeStream = null;
						} catch (Exception e) {
						}

						try {
							closeStream = nativeSeekStream;
							if (closeStream != null)
								closeStream.close();
							closeStream = null;
						} catch (Exception e) {
						}
					}

					if (container != null) {
						// Listeners hear of the open before the cursor and metadata exist.
						appInstance.notifyMediaReaderOpen(this, stream);

						// Tracks are picked by the configured indexes; trackIndexData may still be
						// -1 here because readMetadata only moves it to 0 afterwards.
						QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);

						QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);

						QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);

						cursor = new H264Cursor(videoTrack, audioTrack, dataTrack, cursorType);

						if (cursor != null) {
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}
						// Must follow cursor creation: the metadata scan reads leading data
						// samples through the cursor and may switch its data track off; it also
						// sets captionProvider, which the check below needs.
						readMetadata();// also gets caption metadata

						if (captionProvider != null) // NOTE: this replaces the
														// cursor created above
						{
							// The replacement cursor takes only video and audio tracks plus the
							// caption provider, so caption samples come from the provider instead
							// of a file data track; sample counts are refreshed from it.
							cursor = new H264CursorCaptionProvider(captionProvider, captionLanguage,
									videoTrack, audioTrack, cursorType);
							if (cursor != null) {
								videoSampleCount = cursor.getVideoSampleCount();
								audioSampleCount = cursor.getAudioSampleCount();
								dataSampleCount = cursor.getDataSampleCount();
							}
						}

						// Extract-metadata listeners run once metaData and the final cursor are in
						// place.
						appInstance.notifyMediaReaderExtractMetaData(this, stream);

						// When no parsed index structure still refers to metaFileStream it is
						// closed and nulled here; otherwise it stays open for later index reads.
						if (context.getIndexRefCount() <= 0) {
							metaFileStream.close();
							metaFileStream = null;
						}
					}

					// A null result from the parser is reported once with status 500, unlike the
					// 404 used for open and read exceptions.
					if (container == null) {
						if (errorReported == false)
							WMSLoggerFactory.getLogger(MediaReaderH264.class)
									.log(Level.WARN, Base64.indexOf(9 - 30, ""), null,
											JSON.split("", 47 * 33), "", 500, mediaName);

						errorReported = true;
					}
				} catch (Exception e) {
					if (errorReported == false)
						WMSLoggerFactory.getLogger(MediaReaderH264.class)
								.log(Level.WARN, JSON.split("", 55 * 49) + e.toString(), null,
										JSON.split("", 7 * 35), "", 404, mediaName);

					// Any exception during parsing or metadata building leaves the reader closed
					// by nulling container, even when some steps had succeeded.
					errorReported = true;
					container = null;
				}
			}
		}
	}

	public boolean isOpen() {
		return container != null;
	}

	/**
	 * Nulls container first so isOpen turns false, closes readers and cursor, then resets
	 * duration, counts and metadata so a later getDuration or open starts fresh.
	 */
	public void close() {
		container = null;

		try {
			if (videoFileStream != null)
				videoFileStream.close();

			if (metaFileStream != null)
				metaFileStream.close();

			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class)
					.error(JSON.split("", 17 * 43) + getContextStr() + Base64.indexOf(207 / 35, "")
							+ e.toString());
		}

		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;

		cursor = null;

		length = 0;

		onMetadataSample = -1;

		// Uses appInstance, so close needs a prior init.
		appInstance.notifyMediaReaderClose(this, stream);
	}

	// Parse the container to build the metadata packet
	protected void readMetadata() {
		// Without a container the metadata is cleared and nothing else changes.
		if (container == null) {
			metaData = null;
			return;
		}

		initTimedTextOnOpen(); // run this here so we know if we need caption
								// metadata

		boolean foundData = false;
		// textTrackID is the track id of the requested data track, used below to decide which text
		// track gets a full descriptor; it stays -1 when no data track was requested.
		long textTrackID = -1;
		if (trackIndexData != -1) {
			foundData = true;
			textTrackID = getTrackDataTrackId(trackIndexData);
		} else {
			trackIndexData = 0;
		}
		//
		// Build a property list
		//

		metaData = new ArrayList();
		AMFDataMixedArray amfProps = new AMFDataMixedArray();

		// Get the video and audio trak
		QTAtommoov moovAtom = container.getMoovAtom();
		QTAtomtrak videoTrack = moovAtom.getVideoTrack(trackIndexVideo);
		QTAtomstbl videoStbl = videoTrack == null ? null
				: videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		QTAtomtrak audioTrack = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomstbl audioStbl = audioTrack == null ? null
				: audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();

		// look for properties in the leading data samples
		if (cursor != null && cursor.getDataSampleCount() > 0
				&& hasTextDataTypeMatch(moovAtom, trackIndexData)) {
			// The scan moves the shared cursor, so its position is saved here and restored after
			// the loop.
			IMediaReaderStreamPosition streamPosition = getStreamPosition();
			for (int i = 0; i < 10; i++) // account for potentially multiple
											// data packets
			{
				// At most 10 leading samples are inspected, and only while the cursor time is
				// still 0; types 18 and 15 are the data samples that may hold properties.
				int curType = cursor.getCurrentType();
				// there is already an increment in timecode, so stop looking
				if (cursor.getTimeMillis() > 0) {
					break;
				}

				if (curType == 18 || curType == 15) {
					try {
						long fileLoc = cursor.getFileLoc();
						long size = cursor.getSize();

						if (size > 0) {
							// The whole sample is read into a fresh array of its size, inside the
							// sample reader's monitor; a short read skips the sample.
							int byteCount = (int) size;
							byte tmpBuf[] = new byte[byteCount];
							int bytesRead = 0;

							// avoid a race condition with reads done by
							// 'ScheduledRandomAccessReaderWrapper'
							synchronized (videoFileStream) {
								videoFileStream.seek(fileLoc);
								bytesRead = videoFileStream.read(tmpBuf, 0, byteCount);
							}

							if (bytesRead == size) {
								AMFDataList packetData = new AMFDataList(tmpBuf);

								// A candidate needs at least two entries, the first a string (type
								// 2); an optional leading name entry is dropped before the second
								// name is compared case-insensitively.
								if (packetData.size() > 1 && packetData.get(0).getType() == 2) {
									// strip a preceding name entry if it's there
									if (packetData.getString(0).equals(JSON.split("", 30 + 113))) {
										packetData.remove(0);
									}

									if (packetData.size() > 1 && packetData.get(0).getType() == 2
											&& packetData.getString(0)
													.equalsIgnoreCase(JSON.split("", 11 - 1))) {
										int amfType = packetData.get(1).getType();

										// Type 3 values are read as AMFDataObj and type 8 as
										// AMFDataMixedArray; every key is copied into amfProps, so
										// a later duplicate key overwrites an earlier one, and the
										// sample number is remembered.
										if (amfType == 3 || amfType == 8) {
											if (amfType == 3) {
												AMFDataObj packetProps = (AMFDataObj) packetData.get(1);
												List<String> keys = packetProps.getKeys();
												Iterator<String> ki = keys.iterator();
												while (ki.hasNext()) {
													String key = ki.next();
													amfProps.put(key, packetProps.get(key));
												}
											} else if (amfType == 8) {
												AMFDataMixedArray packetProps = (AMFDataMixedArray) packetData
														.get(1);
												List<String> keys = packetProps.getKeys();
												Iterator<String> ki = keys.iterator();
												while (ki.hasNext()) {
													String key = ki.next();
													amfProps.put(key, packetProps.get(key));
												}
											}

											onMetadataSample = cursor.getSample();
										}
									}
								}
							}
						}
					} catch (Exception e2) {
					}
				}

				// Errors on a candidate sample are swallowed; the scan stops at the first sample
				// that yielded properties, after 10 samples, or at the end of the cursor.
				if (onMetadataSample >= 0) {
					break;
				}

				cursor.moveNextSample();

				if (cursor.isAtEnd()) {
					break;
				}
			}

			// Restoring the saved position lets playback start from the first sample even though
			// the scan advanced the cursor.
			setStreamPosition(streamPosition);
		}

		boolean foundCaptionTrack = false;
		AMFDataArray amfTrakDescriptors = new AMFDataArray();

		// Builds one descriptor per track with language, timescale and duration, plus one entry
		// per sample description type.
		int tracks = moovAtom.getTrakCount();
		int dataTrackIndex = 0;
		for (int i = 0; i < tracks; i++) {
			QTAtomtrak track = moovAtom.getTrak(i);
			if (track != null) {
				String language = track.getLanguageStr();
				// Tracks with an empty language get a fixed default string instead.
				if (language.length() <= 0)
					language = JSON.split("", -5 - -51);

				AMFDataObj trackDescriptor = new AMFDataObj();

				// Timescale and duration come from the mdia atom in its own units, not
				// milliseconds.
				trackDescriptor.put(Base64.indexOf(-17 - -19, ""), new AMFDataItem(language));
				trackDescriptor.put(JSON.split("", -64 - -3),
						new AMFDataItem(track.getMdiaAtom().getTimescale()));
				trackDescriptor.put(JSON.split("", 23 * 43),
						new AMFDataItem(track.getMdiaAtom().getDuration()));

				AMFDataArray trackData = new AMFDataArray();
				boolean foundTrack = false;
				for (String curType : track.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes()) {
					// dataTrackIndex ends as the index of the last track that lists any sample
					// type; a synthesized caption track below is numbered one past it.
					dataTrackIndex = track.getTrackIndex();

					boolean skipTrack = false;

					AMFDataObj trackDescriptorData = new AMFDataObj();
					// For the text sample type: without a requested data track and without a
					// caption provider the entry is left out; with a provider, tracks whose
					// language is empty or equals captionLanguage get a full text descriptor and
					// others are marked skipped; without a provider only the requested data track
					// id gets the full descriptor.
					if (curType.equals(JSON.split("", 29 * 47))) {
						if (foundData == false && captionProvider == null)
							continue;

						if (captionProvider != null) {
							// if the track language is not set or matches the
							// caption language, describe the track for the
							// caption provider
							if (StringUtils.isEmpty(language) || language.equals(captionLanguage)) {
								TimedTextLanguageRenditionAMF languageRendition = captionProvider
										.getLanguageRenditionAMF(language);
								if (languageRendition != null) {
									// The rendition records the index of the file track that
									// describes it.
									languageRendition.setTrackIndex(dataTrackIndex);
								}
								trackDescriptorData = buildTX3GDescriptor(
										track.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(),
										curType);
								foundCaptionTrack = true;
							} else {
								skipTrack = true;
							}
						} else if (textTrackID == track.getTrackId()) {
							trackDescriptorData = buildTX3GDescriptor(
									track.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(),
									curType);
							foundCaptionTrack = true;
						} else {
							skipTrack = true;
						}
					}

					// A skipped entry keeps its slot in the list but carries a fixed placeholder
					// value instead of the sample type.
					if (skipTrack) {
						trackDescriptorData.put(JSON.split("", 1012 / 205),
								new AMFDataItem(Base64.indexOf(683 / 147, "")));
					} else {
						trackDescriptorData.put(Base64.indexOf(-12 - -21, ""), new AMFDataItem(curType));
					}

					trackData.add(trackDescriptorData);
					foundTrack = true;
				}

				// A track whose every sample type was left out produces no descriptor at all.
				if (foundTrack) {
					trackDescriptor.put(Base64.indexOf(41 * 41, ""), trackData);

					amfTrakDescriptors.add(trackDescriptor);
				}
			}
		}

		// With no caption provider and no requested data track, a matching type on data track 0
		// turns the cursor's data track off entirely, so such samples are never sent.
		if (captionProvider == null) {
			if (foundData == false && hasDataTypeContaining(moovAtom, trackIndexData)) {
				cursor.setDataAtEnd();
				cursor.dCursor = null;
				cursor.dataTrackAtom = null;
			}
		}

		// When a caption provider exists but no file track matched its language, a descriptor is
		// synthesized from the language rendition with timescale 1000 and the rendition's duration
		// times 1000; if the last data-bearing track had index 2, the rendition gets index 3.
		if (captionProvider != null && foundCaptionTrack == false) {
			TimedTextLanguageRenditionAMF languageRendition = captionProvider
					.getLanguageRenditionAMF(captionLanguage);
			if (languageRendition != null) {
				languageRendition.setTrackIndex(dataTrackIndex + 1);

				AMFDataObj trackDescriptor = new AMFDataObj();

				trackDescriptor.put(Base64.indexOf(56 + 52, ""), new AMFDataItem(captionLanguage));
				trackDescriptor.put(Base64.indexOf(55 * 39, ""), new AMFDataItem(1000));
				trackDescriptor.put(JSON.split("", 630 / 112),
						new AMFDataItem(languageRendition.getDuration() * 1000L));

				AMFDataArray trackData = new AMFDataArray();
				AMFDataObj trackDescriptorData = new AMFDataObj();
				trackDescriptorData.put(Base64.indexOf(90 + 2, ""),
						new AMFDataItem(JSON.split("", 27 + 55)));
				trackData.add(trackDescriptorData);
				trackDescriptor.put(Base64.indexOf(-37 - -47, ""), trackData);
				amfTrakDescriptors.add(trackDescriptor);
			}
		}

		amfProps.put(Base64.indexOf(13 * 51, ""), amfTrakDescriptors);

		// Audio channel count and timescale are taken from the selected audio track only.
		if (audioStbl != null) {
			amfProps.put(Base64.indexOf(-7 - 23, ""), new AMFDataItem(audioStbl.getAudioChannels()));
			amfProps.put(Base64.indexOf(37 * 31, ""),
					new AMFDataItem(audioTrack.getMdiaAtom().getTimescale()));
		}

		// Frame rate is the video timescale divided by get(0, 1) of the time-to-sample table:
		// 24000 / 1001 gives about 23.976; it stays 0 without that table.
		if (videoStbl != null) {
			long timescale = videoTrack.getMdiaAtom().getTimescale();
			double framerate = 0;
			if (videoStbl.getTimeToSample() != null)
				framerate = (double) timescale / (long) videoStbl.getTimeToSample().get(0, 1);
			amfProps.put(Base64.indexOf(-51 - -54, ""), new AMFDataItem(framerate));
		}

		amfProps.put(JSON.split("", 45 * 25), new AMFDataItem(2d));

		if (videoStbl != null) {
			// AVC level and profile are added only when the video stbl has AVCC data.
			AVCCData avccData = videoStbl.getAVCCData();
			if (avccData != null) {
				amfProps.put(JSON.split("", 255 / 63), new AMFDataItem(avccData.getAvcLevel()));
				amfProps.put(JSON.split("", 63 * 9), new AMFDataItem(avccData.getAvcProfile()));
			}
		}

		// Only the first sample type of the audio and of the video table is reported.
		if (audioStbl != null) {
			amfProps.put(JSON.split("", 22 + 48),
					new AMFDataItem((String) audioStbl.getDataTypes().get(0)));
		}

		if (videoStbl != null) {
			amfProps.put(JSON.split("", 33 - -17),
					new AMFDataItem((String) videoStbl.getDataTypes().get(0)));
		}

		if (videoStbl != null) {
			// The main width and height come from the display or frame size per useDisplaySize;
			// the four keys that follow always carry both pairs.
			if (useDisplaySize) {
				amfProps.put(JSON.split("", 32 - -32), new AMFDataItem(videoStbl.getDisplayWidth()));
				amfProps.put(Base64.indexOf(92 + 97, ""), new AMFDataItem(videoStbl.getDisplayHeight()));
			} else {
				amfProps.put(JSON.split("", 502 / 92), new AMFDataItem(videoStbl.getFrameWidth()));
				amfProps.put(JSON.split("", -48 - -12), new AMFDataItem(videoStbl.getFrameHeight()));
			}

			amfProps.put(JSON.split("", -22 - -4), new AMFDataItem(videoStbl.getFrameWidth()));
			amfProps.put(JSON.split("", 30 - 58), new AMFDataItem(videoStbl.getFrameHeight()));
			amfProps.put(Base64.indexOf(922 / 180, ""), new AMFDataItem(videoStbl.getDisplayWidth()));
			amfProps.put(Base64.indexOf(294 / 98, ""), new AMFDataItem(videoStbl.getDisplayHeight()));

			// The stbl frame rate is added under its own key only when positive.
			double fps = videoStbl.getFrameRate();
			if (fps > 0)
				amfProps.put(JSON.split("", -9 - -36), new AMFDataItem(fps));
		}

		// Reports the moov atom's offset plus 8, the length of a standard atom size-and-type
		// header.
		amfProps.put(Base64.indexOf(20 - 14, ""),
				new AMFDataItem(container.getMoovAtom().getOffset() + 8));

		double audioDuration = 0;
		if (audioTrack != null) {
			long timescale = audioTrack.getMdiaAtom().getTimescale();
			long duration = audioTrack.getMdiaAtom().getDuration();

			audioDuration = (double) duration / (double) timescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class)
					.debug(Base64.indexOf(-31 - -21, "") + audioDuration + "" + timescale + ""
							+ duration);
		}

		double videoDuration = 0;
		if (videoTrack != null) {
			long timescale = videoTrack.getMdiaAtom().getTimescale();
			long duration = videoTrack.getMdiaAtom().getDuration();

			videoDuration = (double) duration / (double) timescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class)
					.debug(JSON.split("", 76 + 19) + videoDuration + "" + timescale + "" + duration);
		}

		WMSLoggerFactory.getLogger(MediaReaderH264.class)
				.debug(JSON.split("", 41 * 13) + Math.max(audioDuration, videoDuration));

		// Duration is the longer of the two tracks, rounded to milliseconds: audio 441000 / 44100
		// = 10.0 s and video 250250 / 24000 = 10.427 s give 10427.
		duration = Math.round(Math.max(audioDuration, videoDuration) * 1000.0);

		amfProps.put(Base64.indexOf(975 / 177, ""),
				new AMFDataItem(Math.max(audioDuration, videoDuration)));

		// The packet is a name string followed by the property array, serialized once and stored
		// as the only metaData entry.
		AMFDataList props = new AMFDataList();
		props.add(new AMFDataItem(Base64.indexOf(45 * 61, "")));
		props.add(amfProps);

		byte propsData[] = props.serialize();
		metaData.add(ByteBuffer.wrap(propsData));

		// adjust the audio codec settings for some sample descriptions
		if (audioStbl != null) {
			// Audio settings follow the sample type list and whether description 0 has decoder
			// config: if the first checked name is listed, or the second is listed without config,
			// audioType becomes 47 with one extra byte and codec 2; otherwise, when the third name
			// is listed and there is no config, 178 with one byte and codec 11.
			List dataTypes = audioStbl.getDataTypes();

			byte audioDecoderConfig[] = getAudioCodecConfig(0);

			if ((dataTypes.contains(Base64.indexOf(21 * 41, "")) == false)
					&& ((dataTypes.contains(JSON.split("", 523 / 135)) == false)
							|| (audioDecoderConfig != null))) {
				if ((dataTypes.contains(JSON.split("", -51 - 47)) == true)
						&& (audioDecoderConfig == null)) {
					audioType = 178;
					audioExtraSize = 1;
					audioCodec = 11;

				}

			} else {
				audioType = 47;
				audioExtraSize = 1;
				audioCodec = 2;
			}
		}
	}

	/**
	 * True when the lower-cased sample type of the selected data track contains either of two
	 * fixed strings; false when the track or its stbl is absent.
	 */
	private final boolean hasTextDataTypeMatch(QTAtommoov container, int track) {
		boolean hasTextDescriptor = false;

		QTAtomtrak dataTrack = container.getDataTrack(track);
		QTAtomstbl videoStbl = dataTrack == null ? null
				: dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		if (videoStbl != null) {
			for (String curType : videoStbl.getDataTypes()) {
				if (curType.toLowerCase().indexOf(JSON.split("", 1244 / 227)) >= 0
						|| curType.toLowerCase().indexOf(Base64.indexOf(-49 - -47, "")) >= 0) {
					hasTextDescriptor = true;
					break;
				}
			}
		}

		return hasTextDescriptor;
	}

	/**
	 * Same test as hasTextDataTypeMatch with a single fixed string; decides whether readMetadata
	 * switches the data track off.
	 */
	private final boolean hasDataTypeContaining(QTAtommoov container, int track) {
		boolean hasTextDescriptor = false;

		QTAtomtrak dataTrack = container.getDataTrack(track);
		QTAtomstbl videoStbl = dataTrack == null ? null
				: dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		if (videoStbl != null) {
			for (String curType : videoStbl.getDataTypes()) {
				if (curType.toLowerCase().indexOf(JSON.split("", 23 - 8)) >= 0) {
					hasTextDescriptor = true;
					break;
				}
			}
		}

		return hasTextDescriptor;
	}

	/**
	 * Builds the AMF description of a timed-text track: the type always, and when data is present
	 * a style object, a text box object, display and justification values, and a font table keyed
	 * by font id.
	 */
	private final AMFDataObj buildTX3GDescriptor(QTTX3GData data, String type) {
		AMFDataObj trackDescriptorData = new AMFDataObj();

		// static data each track descriptor should have
		trackDescriptorData.put(JSON.split("", 9 * 29), new AMFDataItem(type));

		if (data != null) {
			AMFDataObj dataTextStyle = new AMFDataObj();
			trackDescriptorData.put(JSON.split("", 88 + 39), dataTextStyle);

			AMFDataObj dataTextBox = new AMFDataObj();
			trackDescriptorData.put(Base64.indexOf(-64 + 97, ""), dataTextBox);

			// one text style and one text box
			trackDescriptorData.put(Base64.indexOf(422 / 71, ""), new AMFDataItem(data.displayFlags));
			trackDescriptorData.put(Base64.indexOf(17 - 8, ""),
					new AMFDataItem(data.justificationHoriz));
			trackDescriptorData.put(JSON.split("", 45 * 47), new AMFDataItem(data.justificationVert));
			trackDescriptorData.put(Base64.indexOf(569 / 115, ""),
					new AMFDataItem(data.backgroundColor));

			// Box elements are read in the order 0, 3, 1, 2; keep that pairing of keys to indexes
			// when changing the box layout.
			dataTextBox.put(Base64.indexOf(59 * 17, ""), new AMFDataItem(data.textBox[0]));
			dataTextBox.put(Base64.indexOf(57 * 5, ""), new AMFDataItem(data.textBox[3]));
			dataTextBox.put(Base64.indexOf(33 * 9, ""), new AMFDataItem(data.textBox[1]));
			dataTextBox.put(JSON.split("", 45 + 74), new AMFDataItem(data.textBox[2]));

			dataTextStyle.put(JSON.split("", 73 + 59), new AMFDataItem(data.startChar));
			dataTextStyle.put(JSON.split("", 75 + 31), new AMFDataItem(data.endChar));
			dataTextStyle.put(JSON.split("", 29 * 39), new AMFDataItem(data.fontId));
			dataTextStyle.put(JSON.split("", 15 * 11), new AMFDataItem(data.faceStyleFlags));
			dataTextStyle.put(JSON.split("", 122 + 8), new AMFDataItem(data.fontSize));
			dataTextStyle.put(Base64.indexOf(99 + 4, ""), new AMFDataItem(data.textColor));

			// The font table is added only when fonts exist; each entry maps the font id, as a
			// string, to the font name.
			if (data.fonts.size() > 0) {
				AMFDataObj dataFontTable = new AMFDataObj();
				trackDescriptorData.put(JSON.split("", 62 - -37), dataFontTable);
				for (Integer curFontId : data.fonts.keySet()) {
					QTTX3GFont curFont = data.fonts.get(curFontId);
					dataFontTable.put(curFont.fontId + "", new AMFDataItem(curFont.fontName));
				}
			}
		}

		return trackDescriptorData;
	}

	/**
	 * Returns the cached value when readMetadata has run; otherwise parses the file with a fresh
	 * reader and context, independent of open, and returns the longer track duration in
	 * milliseconds, or 0 when anything fails.
	 */
	public long getDuration() {
		if (duration >= 0)
			return duration;

		double bestDuration = 0;
		IRandomAccessReader durationFile = null;

		try {
			durationFile = RandomAccessReaderFactory.createInstance(appInstance,
					randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			durationFile.open();

			QTParseContext context = new QTParseContext();
			context.setClientId(stream.getClientId());
			context.setIndexFilePtr(durationFile);

			QTMediaContainer localContainer = QTUtils.parseQTMediaContainer(durationFile,
					durationFile.length(), context);

			QTAtomtrak videoTrack = localContainer.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak audioTrack = localContainer.getMoovAtom().getAudioTrack(trackIndexAudio);

			double audioDuration = 0;
			if (audioTrack != null) {
				long timescale = audioTrack.getMdiaAtom().getTimescale();
				long duration = audioTrack.getMdiaAtom().getDuration();

				audioDuration = (double) duration / (double) timescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class)
						.debug(Base64.indexOf(33 * 49, "") + audioDuration + "" + timescale + ""
								+ duration);
			}

			double videoDuration = 0;
			if (videoTrack != null) {
				long timescale = videoTrack.getMdiaAtom().getTimescale();
				long duration = videoTrack.getMdiaAtom().getDuration();

				videoDuration = (double) duration / (double) timescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class)
						.debug(Base64.indexOf(36 + 115, "") + videoDuration + "" + timescale + ""
								+ duration);
			}

			bestDuration = Math.max(audioDuration, videoDuration);
		} catch (Exception e) {
		}

		// The temporary reader is closed even after a parse failure, and close errors are ignored.
		if (durationFile != null)
			try {
				durationFile.close();
			} catch (Exception e) {
			}

		return Math.round(bestDuration * 1000.0);
	}

	/**
	 * With no container a default position is returned; otherwise the cursor's three sample
	 * numbers, with -1 for data when the data track is at its end.
	 */
	public IMediaReaderStreamPosition getStreamPosition() {
		if (container == null)
			return new H264StreamPosition();

		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(),
				(cursor.isAtDataEnd() ? -1 : cursor.getDataSample()));
	}

	/**
	 * Negative audio or video samples leave those tracks untouched, while a negative data sample
	 * parks the data track at its end; expects an H264StreamPosition.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition pos) {
		if (container == null)
			return;

		H264StreamPosition typedPos = (H264StreamPosition) pos;

		long audioSample = typedPos.getAudioSample();
		long videoSample = typedPos.getVideoSample();
		long dataSample = typedPos.getDataSample();

		if (audioSample >= 0)
			cursor.setAudioSample(audioSample);
		if (videoSample >= 0)
			cursor.setVideoSample(videoSample);
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();
	}

	/**
	 * Length of the sample reader, not the length field recorded during open; 0 once no reader
	 * exists.
	 */
	public long getLength() {
		return videoFileStream != null ? videoFileStream.length() : 0;
	}

	public String getMediaExtension() {
		return mediaExtension;
	}

	/**
	 * Returns the list built by readMetadata, null while closed.
	 */
	public List getMetadata() {
		return metaData;
	}

	/**
	 * Needs init to have created the sample reader.
	 */
	public String getPath() {
		return videoFileStream.getPath();
	}

	/**
	 * Moves all three tracks back to sample 0; ignored while closed.
	 */
	public void rewind() {
		if (container == null)
			return;

		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	/**
	 * Negative times are clamped to 0 before searching.
	 */
	public PlaylistSeekResult seek(long time, int seekType) {
		if (time <= 0)
			time = 0;

		return internalSeek(time, seekType);
	}

	/**
	 * Converts a millisecond time into audio, video and data sample numbers, then into a
	 * PlaylistSeekResult holding both the exact position and, when seekType asks for it, a
	 * key-frame-aligned video position.
	 */
	protected PlaylistSeekResult internalSeek(long time, int seekType) {

		// The result starts with the requested time and is returned unchanged while closed.
		PlaylistSeekResult result = new PlaylistSeekResult(time);
		if (container == null)
			return result;

		long audioSample = -1;
		long keyVideoSample = -1;
		long videoSample = -1;
		long dataSample = -1;

		if (cursor.containsAudio()) {
			// Each lookup converts milliseconds to the track's own timecode units before finding
			// the sample.
			audioSample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(time));
		}
		// Update the data sample
		if (cursor.containsData()) {
			// A data sample is accepted only at or after the requested time: up to 10 following
			// samples are tried, and if the track ends first the data sample becomes -1. Example:
			// time 5000 with samples at 4900 and 5100 picks the 5100 one.
			dataSample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(time));

			if (dataSample >= 0) {
				for (int i = 0; i < 10; i++) // account for potentially multiple
												// data packets
				{
					long curDataTimecode = cursor.dataSampleToTimecode(dataSample);
					long curDataTimeMS = cursor.dataTimecodeToTimeMillis(curDataTimecode);

					// we are at the min timecode
					if (curDataTimeMS >= time) {
						break;
					}

					// if we aren't at the min timecode, make sure there is a
					// next sample available
					if (cursor.getDataSampleValid(dataSample + 1)) {
						dataSample++;

						continue;
					}

					// if we are here, there is no next sample, return invalid
					// sample results
					dataSample = -1;
					break;
				}
			}
		}

		if (cursor.containsVideo()) {
			// The exact video sample is kept for the main position even when a key sample is also
			// found.
			videoSample = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(time));
			// Only seek types 1, 2 and 3 look up a key sample, passing the type through; any other
			// type leaves keyVideoSample at -1 so the result's video position is all -1.
			switch (seekType) {
			case 1:
				keyVideoSample = cursor.videoFindKeySample(videoSample, 1);
				break;

			case 2:
				keyVideoSample = cursor.videoFindKeySample(videoSample, 2);
				break;

			case 3:
				keyVideoSample = cursor.videoFindKeySample(videoSample, 3);
				break;

			default:
				break;
			}
		}

		// Audio and data samples are realigned to the key sample's time so the key-frame position
		// carries all three tracks.
		if (keyVideoSample >= 0) {
			long videoTimecode = cursor.videoSampleToTimecode(keyVideoSample);
			long videoTimeMS = cursor.videoTimecodeToTimeMillis(videoTimecode);

			// Find the audio sample at the video starting point
			long tmpAudioTimecode = cursor.audioTimeMillisToTimecode(videoTimeMS);
			long tmpAudioSample = cursor.audioTimecodeToSample(tmpAudioTimecode);

			// Find the data sample at the video starting point
			long dataTimecode = cursor.dataTimeMillisToTimecode(videoTimeMS);
			long tmpDataSample = cursor.dataTimecodeToSample(dataTimecode);

			if (tmpDataSample >= 0) {
				for (int i = 0; i < 10; i++) // account for potentially multiple
												// data packets
				{
					long curDataTimecode = cursor.dataSampleToTimecode(tmpDataSample);
					long curDataTimeMS = cursor.dataTimecodeToTimeMillis(curDataTimecode);

					// we are at the min timecode
					if (curDataTimeMS >= videoTimeMS) {
						break;
					}

					// if we aren't at the min timecode, make sure there is a
					// next sample available
					if (cursor.getDataSampleValid(tmpDataSample + 1)) {
						tmpDataSample++;

						continue;
					}

					// if we are here, there is no next sample, return invalid
					// sample results
					tmpDataSample = -1;
					break;
				}
			}

			tmpAudioTimecode = cursor.audioSampleToTimecode(tmpAudioSample);
			long tmpAudioMS = cursor.audioTimecodeToTimeMillis(tmpAudioTimecode);
			// If the chosen audio sample starts before the key frame, the next one is used when it
			// exists: key frame at 4000 ms with audio at 3980 and 4003 picks 4003.
			if (tmpAudioMS < videoTimeMS) {
				// Move our selected audio sample position forward if there is
				// an audio sample there
				if (cursor.getAudioSampleValid(tmpAudioSample + 1)) {
					tmpAudioSample++;
					tmpAudioTimecode = cursor.audioSampleToTimecode(tmpAudioSample);
				}
			}

			H264StreamPosition videoPosition = new H264StreamPosition(tmpAudioSample, keyVideoSample,
					tmpDataSample);
			result.setVideoStreamPos(videoPosition);
			// The reported key-frame start is the earlier of that audio time and the key frame
			// time, or the key frame time alone when the exact audio lookup found nothing.
			if (audioSample >= 0) {
				long audioBasedTime = cursor.audioTimecodeToTimeMillis(tmpAudioTimecode);
				long startTimecode = Math.min(audioBasedTime, videoTimeMS);
				result.setResultVideoTimecode(startTimecode);
			} else {
				result.setResultVideoTimecode(videoTimeMS);
			}
			// Reset for the video track so the cursor can deliver from it again after the seek.
			cursor.resetVideoAtEnd();

		} else
			result.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));

		// The start timecode uses the video time when configured or the earlier of audio and video
		// times; with only one track present that track's time is used, and 0 when neither exists.
		long audioStartTimecode = 0;
		if (audioSample >= 0 && videoSample >= 0) {
			long audioTimecode = cursor.audioSampleToTimecode(audioSample);
			long audioBasedTime = cursor.audioTimecodeToTimeMillis(audioTimecode);

			long videoTimecode = cursor.videoSampleToTimecode(videoSample);
			long videoBasedTime = cursor.videoTimecodeToTimeMillis(videoTimecode);

			// use the video timecode if configured, otherwise the earlier of
			// both
			if (onSeekUseVideoTimecode) {
				audioStartTimecode = videoBasedTime;
			} else {
				audioStartTimecode = Math.min(audioBasedTime, videoBasedTime);
			}

			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		} else if (videoSample >= 0) {
			long videoTimecode = cursor.videoSampleToTimecode(videoSample);

			long videoBasedTime = cursor.videoTimecodeToTimeMillis(videoTimecode);
			audioStartTimecode = videoBasedTime;

			cursor.resetVideoAtEnd();
		} else if (audioSample >= 0) {
			long audioTimecode = cursor.audioSampleToTimecode(audioSample);
			long audioBasedTime = cursor.audioTimecodeToTimeMillis(audioTimecode);

			audioStartTimecode = audioBasedTime;

			cursor.resetAudioAtEnd();
		}

		// The data track is reactivated only when a valid data sample was found; otherwise it
		// keeps its state.
		if (dataSample >= 0) {
			cursor.resetDataAtEnd();
		}

		H264StreamPosition pos = new H264StreamPosition(audioSample, videoSample, dataSample);
		// Both the result position and the timecodes record the exact, not key-aligned, samples;
		// the search time keeps the clamped request.
		result.setResults(pos, audioStartTimecode, 8, 1);

		result.setResultTimecode(audioStartTimecode);
		result.setSearchTimecode(time);

		return result;
	}

	/**
	 * Allocates the work buffer on first use and replaces it only when a larger chunk size is
	 * requested.
	 */
	protected void checkWorkBuffer(int size) {
		boolean allocateBuffer = false;
		if (chunkWorkBuffer == null)
			allocateBuffer = true;
		else if (chunkWorkBuffer.length < size)
			allocateBuffer = true;

		if (allocateBuffer)
			chunkWorkBuffer = new byte[size];
	}

	/**
	 * Marks the start of playback so the next generated key frame may be wrapped in the enhanced
	 * seek commands.
	 */
	public void startPlayback() {
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}

	/**
	 * Asks the client for a version test with an empty requirement list and treats any
	 * non-negative answer as capable; streams without a client are never capable.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream) {
		IClient client = stream.getClient();

		if (client != null) {
			int requiredVersion[] = {};

			int version = client.testFlashVersion(requiredVersion);
			return version >= 0;
		}

		return false;
	}

	/**
	 * Prefers the sample description recorded in the read-ahead packet and falls back to the
	 * cursor's own; fetching the packet here may also schedule the next read-ahead.
	 */
	protected long getSampleDesc(H264Cursor cursor, long sample, int type) {
		long sampleDesc = 0;
		H264ReadAheadPacket packet = getReadAheadPacket(type, sample);
		if (packet != null) {
			sampleDesc = packet.getSampleDesc();
		} else {
			sampleDesc = cursor.getSampleDesc();
		}

		return sampleDesc;
	}

	/**
	 * Writes only video samples starting at the cursor, with timecodes pinned to the cursor's
	 * forced video time, so a seek shows a frame at once. Without seekTarget 4 it stops after one
	 * video packet; with 4 it continues until passing the seek start sample.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj amfAudio,
			AMFObj amfVideo, AMFObj amfData, PlaylistCursor playCursor,
			PlaylistWriteControl writeControl, PlaylistReaderWriteResults result, long info[],
			FastPlaySettings fastPlaySettings, boolean ftPiggyback) {
		if (container == null)
			return 0;

		int totalWritten = 0;
		int videoPackets = 0;
		boolean writeEnhanceCmd = doSendEnhanceSeek;
		doSendEnhanceSeek = false;

		// seekStartVideoSample is -1 when the cursor has no recorded seek start position.
		long seekStartVideoSample = playCursor.getSeekStartStreamPos() == null ? -1
				: ((H264StreamPosition) (playCursor.getSeekStartStreamPos())).getVideoSample();
		int seekTarget = playCursor.getSeekTarget();

		// The forced video time is read once and cleared, so later writePackets calls fall back to
		// sample times.
		long forceInitialTimecode = playCursor.getForceVideoTC();
		playCursor.setForceVideoTC(-1);

		boolean sendSeekFrame = writeControl.isWriteGeneratedKeyFrameSendSeekFrame();
		boolean isKeyFrameSeekDone = false;

		boolean enhancedSeekCapable = isEnhancedSeekCapable(stream);

		// The work buffer must hold at least one chunk before any packet is written.
		int chunkSize = (int) playCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		// Sample reads go forward here; only fast play sets another direction.
		videoFileStream.setDirecton(1);

		boolean firstPacket = true;

		while (true) {
			// The lock is taken per sample, so other holders of the stream monitor can run between
			// samples.
			synchronized (lock) {
				if (playCursor.isBreakLoop())
					break;

				if (cursor.isAtEnd()) {
					result.setHitEnd(true);
					break;
				}

				long mediaTC = cursor.getTimeMillis();

				chunkHeaderValues[2] = (int) mediaTC;
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = (int) getFirstByte(cursor);

				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);

				switch (chunkHeaderValues[0]) {
				case 9: { // Video
					if (stream.isReceiveVideo() == false)
						break;

					// The first video packet may carry an absolute timecode of forced time plus
					// start offset; all later ones use 0 as their delta, and piggyback mode forces
					// 0 too.
					boolean sendAbsTC = playCursor.isSendAbsVideoTC();
					if (sendAbsTC) {
						chunkHeaderValues[2] = (int) (forceInitialTimecode
								+ playCursor.getStartTCOffset());
						playCursor.setSendAbsVideoTC(false);
					} else
						chunkHeaderValues[2] = 0;

					// The cursor records the forced time as the last video time so following
					// deltas start from it.
					playCursor.setLastVideoTC(forceInitialTimecode);
					playCursor.incVideoPacketCount();

					if (ftPiggyback)
						chunkHeaderValues[2] = 0;

					// The 87 command with type 0 precedes the first frame only when the client
					// passed the version test and playback just started.
					if (firstPacket) {
						if (enhancedSeekCapable && writeEnhanceCmd)
							totalWritten += writeEnhancedCmd(87, 0x00, chunkHeaderValues[2],
									sendAbsTC, stream, out, amfVideo, info, chunkSize);
						firstPacket = false;
					}

					// A changed sample description sends the matching AVC config first, unless the
					// cursor already holds identical config bytes; when it was sent, the frame
					// itself carries delta 0 instead of an absolute time.
					if (sampleDesc != playCursor.getVideoSampleDesc()) {
						byte buf[] = getVideoCodecConfig(sampleDesc);
						if (playCursor.compareAndSetVideoCodecConfig(buf) == false
								&& sendVideoTrakData(chunkHeaderValues[2], sendAbsTC, stream, out,
										amfVideo, playCursor, writeControl, result, info,
										ftPiggyback, buf) > 0) {
							sendAbsTC = false;
							chunkHeaderValues[2] = 0;
						}

						playCursor.setVideoSampleDesc(sampleDesc);
					}

					// composition time is relative to the forced timecode
					int amfLen = directOutput(chunkHeaderValues, sample, sendAbsTC, stream.getSrc(),
							out, amfVideo, chunkWorkBuffer, chunkSize, cursor, false,
							mediaTC - forceInitialTimecode);

					totalWritten += amfLen;

					result.incVideoPackets();
					result.setLastTC(forceInitialTimecode);

					info[2] += amfLen;
					info[3]++;

					videoPackets++;
					break;
				}
				default:
					break;
				}

				// The cursor advances for every sample, including audio and data, which are passed
				// over without sending.
				cursor.moveNextSample();

				// The cursor has already moved on, so the next sample number is compared with the
				// seek start: the closing 87 command is written on reaching it, and the loop ends
				// once past it, or already at it when sendSeekFrame is off.
				if (seekTarget != 4) {
					if (videoPackets > 0)
						break;
				} else {
					long currentSample = cursor.getVideoSample();
					if (sendSeekFrame) {
						if (currentSample == seekStartVideoSample) {
							if (firstPacket == false && (enhancedSeekCapable && writeEnhanceCmd)
									&& isKeyFrameSeekDone == false) {
								totalWritten += writeEnhancedCmd(87, 0x01, 0, false, stream, out,
										amfVideo, info, chunkSize);
								isKeyFrameSeekDone = true;
							}
						}

						if (currentSample > seekStartVideoSample) {
							break;
						}
					}
					// if the start sample DNE, send the next sample
					else if (currentSample >= seekStartVideoSample) {
						break;
					}
				}
			}
		}

		// If frames were sent but the closing command was not, it is written here, so an opening
		// command is always followed by a closing one.
		if (firstPacket == false && (enhancedSeekCapable && writeEnhanceCmd)
				&& isKeyFrameSeekDone == false) {
			totalWritten += writeEnhancedCmd(87, 0x01, 0, false, stream, out, amfVideo, info,
					chunkSize);
			isKeyFrameSeekDone = true;
		}

		result.setTotalSize(totalWritten);
		return totalWritten;
	}

	/**
	 * Video gets 23 for a key frame and 39 otherwise, audio gets the current audioType, and data
	 * or unknown types get 0.
	 */
	public byte getFirstByte(H264Cursor cursor) {
		byte firstByte = 0;

		switch (cursor.getCurrentType()) {
		case 9:
			firstByte = (byte) (cursor.isKeyFrame() ? 23 : 39);
			break;

		case 8:
			firstByte = (byte) audioType;
			break;

		case 15:
		case 18:
			firstByte = 0;
			break;
		}

		return firstByte;
	}

	/**
	 * Sends a two-byte video packet of command and type through directOutputBuf; returns 0 without
	 * a client and logs rather than throws on failure.
	 */
	protected int writeEnhancedCmd(int cmd, int type, int timecode, boolean absTC,
			IMediaStream stream, OutputStream out, AMFObj amfObj, long info[], int chunkSize) {
		int written = 0;
		if (stream.getClient() == null)
			return 0;

		try {
			int amfHeader[] = new int[5];
			amfHeader[1] = 0;
			amfHeader[2] = timecode;
			amfHeader[0] = 9;

			byte buf[] = new byte[2];
			buf[0] = (byte) cmd;
			buf[1] = (byte) (type & 0xFF);
			amfHeader[1] = buf.length;

			int pktLen = directOutputBuf(amfHeader, absTC, stream.getSrc(), out, amfObj,
					chunkWorkBuffer, chunkSize, buf);

			written += pktLen;

			info[2] += pktLen;
			info[3]++;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class)
					.error(JSON.split("", 30 - -55) + getContextStr() + Base64.indexOf(35 + 120, "")
							+ e.toString());
		}

		return written;
	}

	/**
	 * Only type 9 writes anything: a five-byte video packet with the given seek timecode and no
	 * sample payload; other types return 0.
	 */
	public int sendZeroLengthPacket(int type, int tcSeek, boolean absTC, IMediaStream stream,
			OutputStream out, AMFObj amfObj, PlaylistCursor playCursor,
			PlaylistWriteControl writeControl, PlaylistReaderWriteResults result, long info[],
			boolean ftPiggyback) {
		int written = 0;

		switch (type) {
		case 9: {
			QTAtommoov moov = container.getMoovAtom();
			if (moov != null) {
				QTAtomtrak trak = moov.getVideoTrack(trackIndexVideo);
				if (trak != null) {
					QTAtommdia mdia = trak.getMdiaAtom();
					if (mdia != null) {
						QTAtomminf minf = mdia.getMinfAtom();
						if (minf != null) {
							QTAtomstbl stbl = minf.getStblAtom();
							if (stbl != null) {
								long sampleDesc = playCursor.getVideoSampleDesc();
								if (sampleDesc < 0)
									sampleDesc = 0;
								AVCCData avccData = stbl.getAVCCData((int) sampleDesc);
								if (avccData != null) {
									avccData.getAvccBytes();
								}
							}
						}
					}
				}
			}

			int chunkSize = (int) playCursor.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkSize);

			int dataOffset = 0;
			// 5 byte header only, no payload
			byte data[] = new byte[5];
			int amfHeader[] = new int[5];
			amfHeader[1] = 0;
			amfHeader[2] = tcSeek;
			amfHeader[0] = 9;

			// Payload is 23, 2 and three zeros; the size field is then set from the bytes written,
			// 5.
			data[dataOffset++] = 23;

			data[dataOffset++] = 2; // Command type 2

			data[dataOffset++] = 0;

			data[dataOffset++] = 0;

			data[dataOffset++] = 0;

			amfHeader[1] = dataOffset;
			int pktLen = directOutputBuf(amfHeader, absTC, stream.getSrc(), out, amfObj,
					chunkWorkBuffer, chunkSize, data);
			written += pktLen;
			info[2] += pktLen;
			info[3]++;
		}
			break;
		}

		return written;
	}

	/**
	 * Walks moov, video trak, mdia, minf and stbl and returns the AVC config bytes for the given
	 * description index, or null when any level is absent.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc) {
		byte[] rawData = null;

		QTAtomtrak trak = null;
		QTAtommdia mdia = null;
		QTAtomminf minf = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null) {
			trak = moov.getVideoTrack(trackIndexVideo);
			if (trak != null) {
				mdia = trak.getMdiaAtom();
				if (mdia != null) {
					minf = mdia.getMinfAtom();
					if (minf != null) {
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null) {
							AVCCData avccData = stbl.getAVCCData((int) sampleDesc);
							if (avccData != null) {
								rawData = avccData.getAvccBytes();
							}
						}
					}
				}
			}
		}

		return rawData;
	}

	/**
	 * Prefixes the config bytes with 23 and four zero bytes and sends them once with timecode 0
	 * and a relative header, whatever timecode was passed; nothing is written when rawData is
	 * null.
	 */
	public int sendVideoTrakData(int timecode, boolean absTC, IMediaStream stream, OutputStream out,
			AMFObj amfVideo, PlaylistCursor playCursor, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults result, long info[], boolean ftPiggyback, byte rawData[]) {
		int written = 0;
		boolean doubleStream = false;

		int chunkSize = (int) playCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		if (rawData != null) {
			int dataOffset = 0;
			// add the command info
			int cmdInfo = 5;
			int dataLen = rawData.length;
			byte data[] = new byte[cmdInfo + dataLen];
			int amfHeader[] = new int[5];
			amfHeader[1] = 0;
			amfHeader[2] = timecode;
			amfHeader[0] = 9;

			data[dataOffset++] = 23;

			data[dataOffset++] = 0; // Command type 0

			data[dataOffset++] = 0;

			data[dataOffset++] = 0;

			data[dataOffset++] = 0;

			System.arraycopy(rawData, 0, data, dataOffset, rawData.length);

			// Example: 38 config bytes give a 43-byte payload.
			amfHeader[1] = dataOffset + rawData.length;
			amfHeader[2] = 0;
			int count = 1;
			if (doubleStream)
				count = 2;

			boolean absoluteTC = false;
			for (int i = 0; i < count; i++) {
				int pktLen = directOutputBuf(amfHeader, absoluteTC, stream.getSrc(), out,
						amfVideo, chunkWorkBuffer, chunkSize, data);

				written += pktLen;

				info[2] += pktLen;
				info[3]++;
			}
		}

		return written;
	}

	/**
	 * Same walk as getVideoCodecConfig on the audio track, returning the esds specData for the
	 * description index.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc) {
		byte[] rawData = null;

		QTAtomtrak trak = null;
		QTAtommdia mdia = null;
		QTAtomminf minf = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null) {
			trak = moov.getAudioTrack(trackIndexAudio);
			if (trak != null) {
				mdia = trak.getMdiaAtom();
				if (mdia != null) {
					minf = mdia.getMinfAtom();
					if (minf != null) {
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null) {
							ESDSData esdsData = stbl.getESDSData((int) sampleDesc);
							if (esdsData != null) {
								rawData = esdsData.specData;
							}
						}
					}
				}
			}
		}

		return rawData;
	}

	/**
	 * Sends the audio config as 0xAF, 0 followed by the raw bytes; counted in the audio slots of
	 * info, and nothing is written when rawData is null.
	 */
	public int sendAudioTrakData(int timecode, boolean absTC, IMediaStream stream, OutputStream out,
			AMFObj amfAudio, PlaylistCursor playCursor, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults result, long info[], boolean ftPiggyback, byte rawData[]) {
		int written = 0;

		if (rawData != null) {
			int chunkSize = (int) playCursor.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkSize);

			int amfHeader[] = new int[5];
			amfHeader[1] = 0;
			amfHeader[2] = timecode;
			amfHeader[0] = 8;

			byte data[] = new byte[2 + rawData.length];

			data[0] = (byte) 0xAF;
			data[1] = 0;

			System.arraycopy(rawData, 0, data, 2, rawData.length);
			amfHeader[1] = data.length;

			int pktLen = directOutputBuf(amfHeader, absTC, stream.getSrc(), out, amfAudio,
					chunkWorkBuffer, chunkSize, data);

			written += pktLen;

			info[0] += pktLen;
			info[1]++;
		}

		return written;
	}

	/**
	 * Routes to writePacketsFastPlay only when fast-play settings exist with a direction of 0 or
	 * more; a negative direction or no settings uses the normal forward writer.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj amfAudio, AMFObj amfVideo,
			AMFObj amfData, PlaylistCursor playCursor, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults result, long info[], FastPlaySettings fastPlaySettings,
			boolean ftPiggyback) {
		if (container == null)
			return 0;

		if (fastPlaySettings != null) {
			if (fastPlaySettings.getDirection() < 0)
				return writePackets(stream, out, amfAudio, amfVideo, amfData, playCursor,
						writeControl, result, info, ftPiggyback);
			else
				return writePacketsFastPlay(stream, out, amfAudio, amfVideo, amfData, playCursor,
						writeControl, result, info, fastPlaySettings, ftPiggyback);
		} else
			return writePackets(stream, out, amfAudio, amfVideo, amfData, playCursor, writeControl,
					result, info, ftPiggyback);
	}

	/**
	 * Writes interleaved samples from the cursor until a video frame went out or more than 20
	 * samples were processed, or, with a positive maxTC, until that time is reached. info collects
	 * bytes and counts: [0,1] audio, [2,3] video, [4,5] data, [6,7] video frames rejected by the
	 * write control.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj amfAudio, AMFObj amfVideo,
			AMFObj amfData, PlaylistCursor playCursor, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults result, long info[], boolean ftPiggyback) {
		int totalWritten = 0;

		int count = 0;
		boolean videoSent = false;

		long maxTC = writeControl.getMaxTC();

		// Reads always go forward here, undoing any reverse direction left by fast play.
		videoFileStream.setDirecton(1);

		int chunkSize = (int) playCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		while (true) {
			// As in the key-frame writer, the lock is held per sample rather than for the whole
			// call.
			synchronized (lock) {
				if (playCursor.isBreakLoop())
					break;

				if (cursor.isAtEnd()) {
					result.setHitEnd(true);
					break;
				}

				// Header values are refreshed from the cursor for each sample because the write
				// helpers overwrite the size slot.
				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = (int) getFirstByte(cursor);

				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);

				// The timecode is treated as unsigned 32-bit so the comparison with maxTC does not
				// go negative.
				long tc = (chunkHeaderValues[2] & 0xFFFFFFFFL);
				boolean sendPacket = true;
				// A sample at or beyond maxTC is neither sent nor consumed, so the next call
				// resumes with it.
				if (maxTC > 0 && tc >= maxTC)
					sendPacket = false;

				if (sendPacket) {
					switch (chunkHeaderValues[0]) {
					case 8: { // Audio
						if (stream.isReceiveAudio() == false || writeControl.isSkipAudio()
								|| writeControl.isAudioFilter())
							break;

						// The first audio packet after a start carries absolute time plus start
						// offset; while that sum is negative the packet is dropped and the next
						// one tries again. Later packets carry the unsigned delta from the last
						// audio time, 1040 - 1000 = 40.
						boolean absoluteTC = playCursor.isSendAbsAudioTC();
						if (playCursor.isSendAbsAudioTC()) {
							chunkHeaderValues[2] += playCursor.getStartTCOffset();
							if (chunkHeaderValues[2] < 0)
								break;

							playCursor.setSendAbsAudioTC(false);
						} else
							chunkHeaderValues[2] = (int) ((tc - playCursor.getLastAudioTC())
									& 0xFFFFFFFFL);

						if (chunkHeaderValues[2] >= 0) {
							if (ftPiggyback)
								chunkHeaderValues[2] = 0;

							// Config is re-sent only when the description index changes and the
							// bytes differ from those last sent; after sending it the audio frame
							// uses delta 0 and a relative header.
							if (sampleDesc != playCursor.getAudioSampleDesc()) {
								byte buf[] = getAudioCodecConfig(sampleDesc);
								if (playCursor.compareAndSetAudioCodecConfig(buf) == false
										&& sendAudioTrakData(chunkHeaderValues[2], absoluteTC, stream,
												out, amfAudio, playCursor, writeControl, result, info,
												ftPiggyback, buf) > 0) {
									absoluteTC = false;
									chunkHeaderValues[2] = 0;
								}

								playCursor.setAudioSampleDesc(sampleDesc);
							}

							// The last audio time is recorded as the sample time, not the sent
							// delta, so the next delta is measured in media time.
							playCursor.setLastAudioTC(tc);
							playCursor.incAudioPacketCount();

							int amfLen = directOutput(chunkHeaderValues, sample, absoluteTC,
									stream.getSrc(), out, amfAudio, chunkWorkBuffer, chunkSize,
									cursor, false);
							totalWritten += amfLen;

							result.incAudioPackets();

							info[0] += amfLen;
							info[1]++;
						}
						break;
					}
					case 9: { // Video
						// Video is dropped early only when reception is off and videoCodec is not
						// 7; with 7 the frame is still sent, with an empty payload, below.
						if (stream.isReceiveVideo() == false && videoCodec != 7) {
							break;
						}

						// After a start or seek, frames are discarded until FLVUtils reports frame
						// type 1 for the first byte.
						if (playCursor.isWaitForKeyFrame()) {
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) == 1)
								playCursor.setWaitForKeyFrame(false);
							else
								break;
						}

						boolean absoluteTC = playCursor.isSendAbsVideoTC();
						// A forced initial time replaces the sample time for the first absolute
						// video timecode, and tc follows it so the next delta is measured from
						// that forced time.
						if (playCursor.isSendAbsVideoTC()) {
							long initialTimecode = playCursor.getForceVideoTC();
							if (initialTimecode >= 0) {
								chunkHeaderValues[2] = (int) (initialTimecode
										+ playCursor.getStartTCOffset());
								tc = initialTimecode;
							} else {
								chunkHeaderValues[2] += playCursor.getStartTCOffset();
							}

							if (chunkHeaderValues[2] < 0)
								break;

							playCursor.setForceVideoTC(-1);
							playCursor.setSendAbsVideoTC(false);
						} else
							chunkHeaderValues[2] = (int) ((tc - playCursor.getLastVideoTC())
									& 0xFFFFFFFFL);

						// The write control may reject a frame by its first byte; rejected frames
						// are tallied in info[6] and info[7] rather than sent.
						boolean sendVideo = writeControl.testVideoFrame(chunkHeaderValues[3]);

						if (chunkHeaderValues[2] >= 0 && sendVideo) {
							if (ftPiggyback)
								chunkHeaderValues[2] = 0;

							if (sampleDesc != playCursor.getVideoSampleDesc()) {
								byte buf[] = getVideoCodecConfig(sampleDesc);
								if (playCursor.compareAndSetVideoCodecConfig(buf) == false) {
									int pktLen = sendVideoTrakData(chunkHeaderValues[2],
											absoluteTC, stream, out, amfVideo, playCursor,
											writeControl, result, info, ftPiggyback, buf);
									if (pktLen > 0) {
										absoluteTC = false;
										chunkHeaderValues[2] = 0;
									}

									totalWritten += pktLen;
								}

								playCursor.setVideoSampleDesc(sampleDesc);
							}

							playCursor.setLastVideoTC(tc);
							playCursor.incVideoPacketCount();

							// dropFrame makes directOutput send header and encoding bytes with no
							// payload.
							boolean dropFrame = (stream.isReceiveVideo() == false && videoCodec == 7);

							int amfLen = directOutput(chunkHeaderValues, sample, absoluteTC,
									stream.getSrc(), out, amfVideo, chunkWorkBuffer, chunkSize,
									cursor, dropFrame);
							totalWritten += amfLen;

							result.incVideoPackets();

							// follow the last video sample with an empty packet
							if (videoSampleCount > 0 && sample == (videoSampleCount - 1)) {
								// The last video sample is followed by a second packet for the
								// same sample with skipFrame set, carrying only the five encoding
								// bytes.
								totalWritten += directOutput(chunkHeaderValues, sample, absoluteTC,
										stream.getSrc(), out, amfVideo, chunkWorkBuffer, chunkSize,
										cursor, true);

								result.incVideoPackets();
							}

							videoSent = true;

							info[2] += amfLen;
							info[3]++;
							break;
						}

						if (sendVideo == false) {
							info[6] += chunkHeaderValues[1];
							info[7]++;
						}
						break;
					}
					case 18:
					case 15: { // Data
						// Data samples skip the one already merged into the metadata and use the
						// same absolute-then-delta timecodes as audio, tracked by the broadcast
						// time.
						if (onMetadataSample >= 0 && sample == onMetadataSample)
							break;

						boolean absoluteTC = playCursor.isSendAbsBroadcastTC();
						if (playCursor.isSendAbsBroadcastTC()) {
							chunkHeaderValues[2] += playCursor.getStartTCOffset();
							if (chunkHeaderValues[2] < 0)
								break;

							playCursor.setSendAbsBroadcastTC(false);
						} else
							chunkHeaderValues[2] = (int) ((tc - playCursor.getLastBroadcastTC())
									& 0xFFFFFFFFL);

						playCursor.setLastBroadcastTC(tc);
						playCursor.incDataPacketCount();

						if (ftPiggyback)
							chunkHeaderValues[2] = 0;

						int amfLen = directOutput(chunkHeaderValues, sample, absoluteTC,
								stream.getSrc(), out, amfData, chunkWorkBuffer, chunkSize, cursor,
								false);

						totalWritten += amfLen;

						info[4] += amfLen;
						info[5]++;
						break;
					}
					default:
						break;
					}

					result.setLastTC(tc);
					count++;

					cursor.moveNextSample();

					// With maxTC 0 a call ends after the first video frame or the 21st sample;
					// otherwise it ends once the sample time reaches maxTC.
					if (maxTC == 0) {
						if (videoSent || count > 20)
							break;
					} else if (tc >= maxTC)
						break;
				} else
					break;
			}
		}

		result.setTotalSize(totalWritten);
		return totalWritten;
	}

	/**
	 * Sends only key frames after the first, spacing their timecodes by elapsed media time divided
	 * by the speed multiplier, and steps the cursor backward for a negative direction. Audio is
	 * not sent; data samples always carry absolute adjusted timecodes.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream out, AMFObj amfAudio,
			AMFObj amfVideo, AMFObj amfData, PlaylistCursor playCursor,
			PlaylistWriteControl writeControl, PlaylistReaderWriteResults result, long info[],
			FastPlaySettings fastPlaySettings, boolean ftPiggyback) {
		int totalWritten = 0;

		double multiplier = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		Math.round(1000.0 / fastPlaySettings.getFps());
		long startTC = fastPlaySettings.getStartTC();

		// Sample reads follow the play direction, which writePackets sets back to forward.
		videoFileStream.setDirecton(direction);

		// Reverse play marks the cursor unable to use dependent frames; forward play updates those
		// flags after every video sample below.
		if (direction < 0) {
			playCursor.setVideoCanDFrame(false);
			playCursor.setVideoCanPFrame(false);
		}

		int chunkSize = (int) playCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		boolean videoSent = false;

		long maxTC = writeControl.getMaxTC();

		while (true) {
			synchronized (lock) {
				if (playCursor.isBreakLoop())
					break;

				if (cursor.isAtEnd()) {
					result.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = (int) getFirstByte(cursor);

				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);

				long tc = (chunkHeaderValues[2] & 0xFFFFFFFFL);

				boolean sendPacket = true;
				if (maxTC > 0 && tc >= maxTC)
					sendPacket = false;

				if (sendPacket) {
					switch (chunkHeaderValues[0]) {
					case 9: { // Video
						int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
						if (playCursor.isWaitForKeyFrame()) {
							if (frameType == 1)
								playCursor.setWaitForKeyFrame(false);
							else
								break;
						}

						boolean sendVideo = true;
						boolean absoluteTC = playCursor.isSendAbsVideoTC();
						if (playCursor.isSendAbsVideoTC()) {
							long initialTimecode = playCursor.getForceVideoTC();
							if (initialTimecode >= 0) {
								chunkHeaderValues[2] = (int) (initialTimecode
										+ playCursor.getStartTCOffset());
								tc = initialTimecode;
							} else {
								chunkHeaderValues[2] += playCursor.getStartTCOffset();
							}

							if (chunkHeaderValues[2] < 0)
								break;

							playCursor.setForceVideoTC(-1);
							playCursor.setSendAbsVideoTC(false);

							// The last fast time starts at the first frame's media time; later key
							// frames are spaced relative to it.
							playCursor.setLastVideoFastTC(tc);
						} else {
							// Delta is the scaled distance from the start time minus what was
							// already sent: start 10000, multiplier 4, last fast time 10500 and a
							// key frame at 14000 give 4000 / 4 - 500 = 500, moving the last fast
							// time to 11000.
							long nominalTimeDelta = playCursor.getLastVideoFastTC() - startTC;
							long timecodeDelta = Math
									.round(Math.abs(startTC - tc) / multiplier) - nominalTimeDelta;

							// only key frames are sent
							sendVideo = frameType == 1;

							if (sendVideo) {
								chunkHeaderValues[2] = (int) (timecodeDelta & 0xFFFFFFFFL);
								playCursor.incLastVideoFastTC(timecodeDelta); // add
																				// the
																				// delta
							}
						}

						if (sendVideo) {
							if (ftPiggyback)
								chunkHeaderValues[2] = 0;

							if (sampleDesc != playCursor.getVideoSampleDesc()) {
								byte buf[] = getVideoCodecConfig(sampleDesc);
								if (playCursor.compareAndSetVideoCodecConfig(buf) == false
										&& sendVideoTrakData(chunkHeaderValues[2], absoluteTC, stream,
												out, amfVideo, playCursor, writeControl, result, info,
												ftPiggyback, buf) > 0) {
									absoluteTC = false;
									chunkHeaderValues[2] = 0;
								}

								playCursor.setVideoSampleDesc(sampleDesc);
							}

							playCursor.setLastVideoTC(tc);
							playCursor.incVideoPacketCount();

							int amfLen = directOutput(chunkHeaderValues, sample, absoluteTC,
									stream.getSrc(), out, amfVideo, chunkWorkBuffer, chunkSize,
									cursor, false);

							totalWritten += amfLen;

							videoSent = true;

							info[2] += amfLen;
							info[3]++;

							result.incVideoPackets();

							// keep track of prev packet syncframe state
							if (direction > 0) {
								playCursor.setVideoCanPFrame(true);
								if (frameType == 1)
									playCursor.setVideoCanDFrame(true);
							}
						} else {
							// keep track of prev packet syncframe state
							if (direction > 0) {
								// Skipped frames clear the flags in forward play, so a skipped key
								// frame also marks dependent frames unusable.
								playCursor.setVideoCanPFrame(false);
								if (frameType == 1)
									playCursor.setVideoCanDFrame(false);
							}
						}
						break;
					}
					case 18:
					case 15: { // Data
						if (onMetadataSample >= 0 && sample == onMetadataSample)
							break;

						boolean absoluteTC = true;

						// Data time is the sample time plus start offset, dropped while negative,
						// then passed through calcTCAdj and always sent with an absolute header.
						long dataTC = (chunkHeaderValues[2] & 0xFFFFFFFFL) + playCursor.getStartTCOffset();
						if (dataTC < 0) {
							break;
						}

						chunkHeaderValues[2] = (int) (playCursor.calcTCAdj(dataTC) & 0xFFFFFFFFL);

						if (ftPiggyback) {
							chunkHeaderValues[2] = 0;
						}

						int amfLen = directOutput(chunkHeaderValues, sample, absoluteTC,
								stream.getSrc(), out, amfData, chunkWorkBuffer, chunkSize, cursor,
								false);

						totalWritten += amfLen;

						playCursor.setLastBroadcastTC(tc);
						playCursor.incDataPacketCount();

						info[4] += amfLen;
						info[5]++;
						break;
					}
					default:
						break;
					}

					result.setLastTC(tc);

					// The cursor steps backward or forward depending on direction, so reverse play
					// walks samples in decreasing order.
					if (direction < 0) {
						cursor.movePrevSample();
					} else {
						cursor.moveNextSample();
					}

				} else
					break;

				// The loop continues until a video frame was sent and, with a positive maxTC, the
				// adjusted time reaches it.
				if (!(videoSent == true
						&& (maxTC == 0 || playCursor.calcTCAdj(tc) >= maxTC)))
					continue;

				break;
			}
		}

		result.setTotalSize(totalWritten);

		return totalWritten;
	}

	/**
	 * Writes with no extra offset added to the composition time.
	 */
	protected int directOutput(int amfHeader[], long index, boolean absHeader, int src,
			OutputStream out, AMFObj amfObj, byte workBuffer[], int workBufferLen,
			H264Cursor cursor, boolean skipFrame) {
		return directOutput(amfHeader, index, absHeader, src, out, amfObj, workBuffer,
				workBufferLen, cursor, skipFrame, 0);
	}

	/**
	 * Writes one sample as a packet: payload bytes come from the read-ahead packet, prefixed for
	 * audio by audioExtraSize bytes and for video by five bytes of first byte, 1 and a 3-byte
	 * composition time. With protocol 4 the packet goes through a WOWZSession, otherwise as chunks
	 * with headers built here.
	 */
	protected int directOutput(int amfHeader[], long index, boolean absHeader, int src,
			OutputStream out, AMFObj amfObj, byte workBuffer[], int workBufferLen,
			H264Cursor cursor, boolean skipFrame, long videoInitialTimecode) {
		int written = 0;

		try {
			// The header timecode is read back as unsigned, so a delta stored as a negative int
			// becomes a large positive value.
			long timecode = ((int) amfHeader[2] & 0xFFFFFFFFL);
			int packetType = amfHeader[0];
			byte buf[] = null;
			int offset = 0;
			int amfSize = 0;

			// Without a read-ahead packet amfSize stays 0, so only the encoding bytes, if any, are
			// sent.
			H264ReadAheadPacket packet = getReadAheadPacket(packetType, index);

			if (packet != null) {
				buf = packet.getBuffer();
				offset = packet.getBufferOffet();

				int size = (int) packet.getSize();

				// A data sample whose first payload byte is 0 is sent as type 15 whether the
				// cursor reported 18 or 15.
				if (size > 0 && (packetType == 18 || packetType == 15) && buf[offset] == 0) {
					packetType = 15;
				}

				amfSize = size;
			}

			if (skipFrame == true)
				amfSize = 0;

			// The header size slot keeps the raw payload size while amfSize, used on the wire,
			// adds the encoding bytes.
			amfHeader[1] = amfSize;

			int encodingInfoLen = 0;
			if (packetType == 8)
				encodingInfoLen = audioExtraSize;
			else if (packetType == 9)
				encodingInfoLen = 5;

			amfSize += encodingInfoLen;

			int protocol = IFasterByteArrayOutputStream.getProtocol(out);

			int cid = amfObj.getId();
			boolean isNew = amfObj.isNew();
			// A fresh AMFObj forces an absolute timecode the first time it is used; setNew(false)
			// below makes later packets relative unless absHeader is set.
			boolean absTimecode = isNew;

			if (absHeader)
				absTimecode = true;

			int bootFlag = 0;

			amfObj.setNew(false);

			if (protocol == 4) {
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);

				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = cid;
				wowzHeader.timecode = timecode;
				wowzHeader.isTimecodeAbs = absTimecode;
				wowzHeader.size = amfSize;
				wowzHeader.type = packetType;
				wowzHeader.src = src;
				wowzHeader.updateFlags();

				// The AMFObj records size, type, timecode, src and whether it was new, mirroring
				// what was sent.
				amfObj.setSize(amfSize);
				amfObj.setType(packetType);
				amfObj.setTimecode(timecode);
				amfObj.setLastSentAbsTimecode(isNew);
				amfObj.setSrc(src);

				written += wowzSession.sendStart(out);
				written += wowzSession.writeHeader(out, wowzHeader);

				if (amfSize > 0) {
					int remain = amfSize;
					int offs = 0;
					boolean firstChunk = true;

					int postOffset = offset;

					// Each pass writes at most workBufferLen bytes, the first including the
					// encoding bytes: chunk size 128 and a 300-byte video payload make amfSize
					// 305, split 128 (5 + 123), 128 and 49.
					while (true) {
						int len = workBufferLen;
						if (len > remain - offs)
							len = remain - offs;

						try {
							if (encodingInfoLen > 0 && firstChunk) {
								workBuffer[0] = getFirstByte(cursor);

								workBuffer[1] = 1;

								if (encodingInfoLen >= 5 && cursor.getCurrentType() == 9) {
									// Composition time adds videoInitialTimecode and is written as
									// its low three bytes, big-endian.
									int ctts = (int) (cursor.getCTTSMillis() + videoInitialTimecode);
									workBuffer[2] = (byte) ((ctts >> 16) & 0xFF);
									workBuffer[3] = (byte) ((ctts >> 8) & 0xFF);
									workBuffer[4] = (byte) (ctts & 0xFF);
								}

								out.write(workBuffer, 0, encodingInfoLen);
							}

							if (buf != null) {
								int dataLen = firstChunk ? len - encodingInfoLen : len;

								out.write(buf, postOffset, dataLen);

								postOffset += dataLen;
							}

							firstChunk = false;
						} catch (Exception e) {
							// A failing write on one chunk is logged, at most once per 3000 ms,
							// and the loop still counts the chunk and moves on.
							long curTime = System.currentTimeMillis();
							if (reportDirectOutputError < 0
									|| ((curTime - reportDirectOutputError) >= 3000L)) {
								WMSLoggerFactory.getLogger(MediaReaderH264.class)
										.error(JSON.split("", 41 * 7) + getContextStr()
												+ JSON.split("", 75 - 54) + e.toString());
								e.printStackTrace();

								reportDirectOutputError = curTime;
							}
						}

						written += len;
						offs += len;

						if (offs == remain)
							break;
					}
				}

				written += wowzSession.sendStop(out);
			} else {
				// Builds the first header: channel id byte, 3-byte big-endian timecode, 3-byte
				// big-endian size, type byte, and a 4-byte little-endian src when the timecode is
				// absolute or src changed.
				int offset1 = 0;

				workBuffer[offset1++] = (byte) (cid & 0xFF);

				// Times at or above 0xFFFFFF are written as 0xFFFFFF and followed by the full
				// 4-byte time, e.g. 20000000 ms; smaller times fit the 3 bytes.
				if (timecode >= (long) 0xFFFFFF) {
					workBuffer[offset1++] = (byte) 0xFF;
					workBuffer[offset1++] = (byte) 0xFF;
					workBuffer[offset1++] = (byte) 0xFF;
					bootFlag = 1;
				} else {
					workBuffer[offset1++] = (byte) (0xFF & (timecode >> 16));
					workBuffer[offset1++] = (byte) (0xFF & (timecode >> 8));
					workBuffer[offset1++] = (byte) (0xFF & timecode);
				}

				workBuffer[offset1++] = (byte) (0xFF & (amfSize >> 16));
				workBuffer[offset1++] = (byte) (0xFF & (amfSize >> 8));
				workBuffer[offset1++] = (byte) (0xFF & amfSize);

				workBuffer[offset1++] = (byte) packetType;

				amfObj.setSize(amfSize);
				amfObj.setType(packetType);
				amfObj.setTimecode(timecode);

				// src is also included for relative timecodes when it differs from the last src
				// sent on this object.
				if (absTimecode || amfObj.getSrc() != src) {
					workBuffer[offset1++] = (byte) (0xFF & src);
					workBuffer[offset1++] = (byte) (0xFF & (src >> 8));
					workBuffer[offset1++] = (byte) (0xFF & (src >> 16));
					workBuffer[offset1++] = (byte) (0xFF & (src >> 24));
					amfObj.setSrc(src);
				}

				// Ids from 64 up go into extra bytes holding id - 64 in low-high order, 2 bytes up
				// to a remainder of 255 and 3 beyond; id 70 writes 6 as the second byte.
				if (cid >= 64) {
					int leftOver = cid - 64;
					int hsz = (leftOver > 0xFF) ? 3 : 2;
					byte data[] = new byte[hsz];
					if (offset1 < 12) {
						data[0] = (byte) (64 + (hsz - 2));
					}
					data[1] = (byte) (0xFF & leftOver);
					if (hsz == 3) {
						data[2] = (byte) (0xFF & (leftOver >> 8));
					}

					out.write(data, 0, hsz);
					out.write(workBuffer, 1, offset1 - 1);

					written += offset1 + 1;
				} else {
					// An 8-byte header, without src, gets 0x40 added to its first byte, so id 4
					// becomes 0x44; the 12-byte form keeps the plain id.
					if (offset1 < 12) {
						workBuffer[0] |= 0x40;
					}

					out.write(workBuffer, 0, offset1);
					written += offset1;
				}

				// The extended timecode follows the first header and is repeated after every
				// continuation header below.
				if (bootFlag != 0) {
					workBuffer[0] = (byte) (0xFF & (timecode >> 24));
					workBuffer[1] = (byte) (0xFF & (timecode >> 16));
					workBuffer[2] = (byte) (0xFF & (timecode >> 8));
					workBuffer[3] = (byte) (0xFF & timecode);
					out.write(workBuffer, 0, 4);

					written += 4;
				}

				if (amfSize > 0) {
					int remain = amfSize;
					int offs = 0;
					// subId is the one-byte continuation header used for ids below 64.
					int subId = 0xC0 | (cid & 0xFF);

					boolean firstChunk = true;

					int postOffset = offset;

					while (true) {
						// Every chunk after the first starts with a continuation header, the
						// one-byte 0xC0 | id form or the multi-byte form for ids from 64 up.
						if (offs > 0) {
							int hsz = 1;
							int leftOver = cid - 64;

							if (cid >= 64) {
								hsz = (leftOver > 0xFF) ? 3 : 2;
								workBuffer[0] = (byte) (0xC0 + (hsz - 2));
								workBuffer[1] = (byte) (0xFF & leftOver);
								if (hsz == 3) {
									workBuffer[2] = (byte) (0xFF & (leftOver >> 8));
								}

								out.write(workBuffer, 0, hsz);
								written += hsz;
							} else {
								workBuffer[0] = (byte) subId;
								out.write(workBuffer, 0, 1);
								written += 1;
							}

							if (bootFlag != 0) {
								workBuffer[0] = (byte) (0xFF & (timecode >> 24));
								workBuffer[1] = (byte) (0xFF & (timecode >> 16));
								workBuffer[2] = (byte) (0xFF & (timecode >> 8));
								workBuffer[3] = (byte) (0xFF & timecode);
								out.write(workBuffer, 0, 4);

								written += 4;
							}
						}

						int len = workBufferLen;
						if (len > remain - offs)
							len = remain - offs;

						try {
							if (encodingInfoLen > 0 && firstChunk) {
								workBuffer[0] = getFirstByte(cursor);

								workBuffer[1] = 1;

								if (encodingInfoLen >= 5 && cursor.getCurrentType() == 9) {
									int ctts = (int) (cursor.getCTTSMillis() + videoInitialTimecode);
									workBuffer[2] = (byte) ((ctts >> 16) & 0xFF);
									workBuffer[3] = (byte) ((ctts >> 8) & 0xFF);
									workBuffer[4] = (byte) (ctts & 0xFF);
								}

								out.write(workBuffer, 0, encodingInfoLen);
							}

							if (buf != null) {
								int dataLen = firstChunk ? len - encodingInfoLen : len;

								out.write(buf, postOffset, dataLen);

								postOffset += dataLen;
							}

							firstChunk = false;
						} catch (Exception e) {
							long curTime = System.currentTimeMillis();
							if (reportDirectOutputError < 0
									|| ((curTime - reportDirectOutputError) >= 3000L)) {
								WMSLoggerFactory.getLogger(MediaReaderH264.class)
										.error(JSON.split("", 126 + 122) + getContextStr()
												+ Base64.indexOf(-59 - -6, "") + e.toString());
								e.printStackTrace();

								reportDirectOutputError = curTime;
							}
						}

						written += len;
						offs += len;

						if (offs == remain)
							break;
					}
				}
			}
		} catch (Exception e) {
			// Failures outside the chunk loop, such as in header writes, are throttled the same
			// way and the byte count reached so far is returned.
			long curTime = System.currentTimeMillis();
			if (reportDirectOutputError < 0 || ((curTime - reportDirectOutputError) >= 3000L)) {
				WMSLoggerFactory.getLogger(MediaReaderH264.class)
						.error(Base64.indexOf(403 / 58, "") + getContextStr() + JSON.split("", 13 * 43)
								+ e.toString());
				e.printStackTrace();

				reportDirectOutputError = curTime;
			}
		}

		return written;
	}

	/**
	 * Same header and chunking as directOutput for a ready-made buffer: size comes from
	 * amfHeader[1] and no encoding bytes are added, which suits the config and command packets
	 * built in this class.
	 */
	protected int directOutputBuf(int amfHeader[], boolean absHeader, int src, OutputStream out,
			AMFObj amfObj, byte workBuffer[], int workBufferLen, byte buf[]) {
		int written = 0;

		try {
			long timecode = ((int) amfHeader[2] & 0xFFFFFFFFL);
			int amfSize = amfHeader[1];
			int packetType = amfHeader[0];

			int protocol = IFasterByteArrayOutputStream.getProtocol(out);

			int cid = amfObj.getId();
			boolean isNew = amfObj.isNew();
			boolean absTimecode = isNew;

			if (absHeader)
				absTimecode = true;

			int bootFlag = 0;

			amfObj.setNew(false);

			if (protocol == 4) {
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);

				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = cid;
				wowzHeader.timecode = timecode;
				wowzHeader.isTimecodeAbs = absTimecode;
				wowzHeader.size = amfSize;
				wowzHeader.type = packetType;
				wowzHeader.src = src;
				wowzHeader.updateFlags();

				amfObj.setSize(amfSize);
				amfObj.setType(packetType);
				amfObj.setTimecode(timecode);
				amfObj.setLastSentAbsTimecode(isNew);
				amfObj.setSrc(src);

				written += wowzSession.sendStart(out);
				written += wowzSession.writeHeader(out, wowzHeader);

				// Under protocol 4 the whole buffer is written in one go between sendStart and
				// sendStop.
				if (amfSize > 0) {
					out.write(buf, 0, amfSize);
					written += amfSize;
				}

				written += wowzSession.sendStop(out);
			} else {
				int offset = 0;

				workBuffer[offset++] = (byte) (cid & 0xFF);

				if (timecode >= (long) 0xFFFFFF) {
					workBuffer[offset++] = (byte) 0xFF;
					workBuffer[offset++] = (byte) 0xFF;
					workBuffer[offset++] = (byte) 0xFF;
					bootFlag = 1;
				} else {
					workBuffer[offset++] = (byte) (0xFF & (timecode >> 16));
					workBuffer[offset++] = (byte) (0xFF & (timecode >> 8));
					workBuffer[offset++] = (byte) (0xFF & timecode);
				}

				workBuffer[offset++] = (byte) (0xFF & (amfSize >> 16));
				workBuffer[offset++] = (byte) (0xFF & (amfSize >> 8));
				workBuffer[offset++] = (byte) (0xFF & amfSize);

				workBuffer[offset++] = (byte) packetType;

				amfObj.setSize(amfSize);
				amfObj.setType(packetType);
				amfObj.setTimecode(timecode);

				if (absTimecode || amfObj.getSrc() != src) {
					workBuffer[offset++] = (byte) (0xFF & src);
					workBuffer[offset++] = (byte) (0xFF & (src >> 8));
					workBuffer[offset++] = (byte) (0xFF & (src >> 16));
					workBuffer[offset++] = (byte) (0xFF & (src >> 24));
					amfObj.setSrc(src);
				}

				if (cid >= 64) {
					int leftOver = cid - 64;
					int hsz = (leftOver > 0xFF) ? 3 : 2;
					byte data[] = new byte[hsz];
					if (offset < 12) {
						data[0] = (byte) (64 + (hsz - 2));
					}
					data[1] = (byte) (0xFF & leftOver);
					if (hsz == 3) {
						data[2] = (byte) (0xFF & (leftOver >> 8));
					}

					out.write(data, 0, hsz);
					out.write(workBuffer, 1, offset - 1);

					written += offset + 1;
				} else {
					if (offset < 12) {
						workBuffer[0] |= 0x40;
					}

					out.write(workBuffer, 0, offset);
					written += offset;
				}

				if (bootFlag != 0) {
					workBuffer[0] = (byte) (0xFF & (timecode >> 24));
					workBuffer[1] = (byte) (0xFF & (timecode >> 16));
					workBuffer[2] = (byte) (0xFF & (timecode >> 8));
					workBuffer[3] = (byte) (0xFF & timecode);
					out.write(workBuffer, 0, 4);

					written += 4;
				}

				if (amfSize > 0) {
					int remain = amfSize;
					int offs = 0;
					int subId = 0xC0 | (cid & 0xFF);

					while (true) {
						if (offs > 0) {
							int hsz = 1;
							int leftOver = cid - 64;
							if (cid >= 64) {
								hsz = (leftOver > 0xFF) ? 3 : 2;
								workBuffer[0] = (byte) (0xC0 + (hsz - 2));
								workBuffer[1] = (byte) (0xFF & leftOver);
								if (hsz == 3) {
									workBuffer[2] = (byte) (0xFF & (leftOver >> 8));
								}

								out.write(workBuffer, 0, hsz);
								written += hsz;
							} else {
								workBuffer[0] = (byte) subId;
								out.write(workBuffer, 0, 1);
								written += 1;
							}

							if (bootFlag != 0) {
								workBuffer[0] = (byte) (0xFF & (timecode >> 24));
								workBuffer[1] = (byte) (0xFF & (timecode >> 16));
								workBuffer[2] = (byte) (0xFF & (timecode >> 8));
								workBuffer[3] = (byte) (0xFF & timecode);
								out.write(workBuffer, 0, 4);

								written += 4;
							}
						}

						int len = workBufferLen;
						if (len > remain - offs)
							len = remain - offs;

						try {
							// Payload slices are taken straight from buf at offs; a failing slice
							// is logged with the same 3000 ms throttle and still counted.
							out.write(buf, offs, len);
						} catch (Exception e) {
							long curTime = System.currentTimeMillis();
							if (reportDirectOutputError < 0
									|| ((curTime - reportDirectOutputError) >= 3000L)) {
								WMSLoggerFactory.getLogger(MediaReaderH264.class)
										.error(JSON.split("", 10 - 28) + getContextStr()
												+ Base64.indexOf(49 * 53, "") + e.toString());

								reportDirectOutputError = curTime;
							}
						}

						written += len;
						offs += len;

						if (offs == remain)
							break;
					}
				}
			}
		} catch (Exception e) {
			long curTime = System.currentTimeMillis();
			if (reportDirectOutputError < 0 || ((curTime - reportDirectOutputError) >= 3000L)) {
				WMSLoggerFactory.getLogger(MediaReaderH264.class)
						.error(JSON.split("", 1108 / 171) + getContextStr()
								+ Base64.indexOf(1170 / 226, "") + e.toString());
				e.printStackTrace();

				reportDirectOutputError = curTime;
			}
		}

		return written;
	}

	/**
	 * Walks every sample with a fresh cursor, leaving the playback cursor untouched, logs samples
	 * whose size is not positive or at least maxSize, then logs the count; needs an open
	 * container.
	 */
	public void debugPackets(int maxSize) {
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);

		QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);

		QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);

		QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);

		H264Cursor cursor = new H264Cursor(videoTrack, audioTrack, dataTrack, 1);

		int count = 0;

		while (true) {
			int size = (int) cursor.getSize();
			cursor.getTimeMillis();

			if (size <= 0 || size >= maxSize) {
				logger.info(Base64.indexOf(601 / 171, "") + size + "" + maxSize);
			}

			cursor.moveNextSample();

			if (cursor.isAtEnd())
				break;

			count++;
		}

		logger.info(Base64.indexOf(109 + 63, "") + count);

	}

	/**
	 * Fills a read-ahead request with consecutive samples from the read-ahead cursor, starting
	 * where the previous request ended or, without one, at the playback cursor, and hands it to
	 * the virtual host's IO scheduler. Returns null when the read-ahead cursor is already at the
	 * end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest prevRequest) {
		H264ReadAheadRequest readAheadRequest = null;

		QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);

		QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);

		QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);

		// The read-ahead cursor is created once; with a caption provider it also becomes the
		// handler that turns data samples into AMF for the rest of this reader's life.
		if (cursorReadAhead == null) {
			if (captionProvider == null) {
				cursorReadAhead = new H264Cursor(videoTrack, audioTrack, dataTrack);
			} else {
				cursorReadAhead = new H264CursorCaptionProvider(captionProvider,
						captionLanguage, videoTrack, audioTrack);
				dataDataToAMFHandler = (IQTDataDataToAMF) cursorReadAhead; // kept
																			// for
																			// the
																			// lifecycle
																			// of
																			// the
																			// media
																			// reader
			}
		}

		if (prevRequest != null)
			cursorReadAhead.setCurrentPosition(prevRequest.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());

		if (cursorReadAhead.isAtEnd() == false) {
			// A cached request is cleared and reused, keeping the data track and handler set when
			// it was first built.
			if (readAheadCache.size() > 0) {
				readAheadRequest = readAheadCache.remove(0);
				readAheadRequest.clear();
			} else {
				readAheadRequest = new H264ReadAheadRequest();
				readAheadRequest.setDataTrack(dataTrack);
				readAheadRequest.setDataDataToAMFHandler(dataDataToAMFHandler);
			}

			// Every request reads from the same sample reader and uses the current trigger size.
			readAheadRequest.setFileStream(videoFileStream);
			readAheadRequest.setReadAheadTrigger(readAheadTrigger);

			long totalSize = 0;
			// Adds samples until their total exceeds readAheadSize or the cursor ends; at least
			// one is always added. With 65536 and 20000-byte samples four are taken, 80000 bytes
			// in all.
			do {
				long size = cursorReadAhead.getSize();
				int type = cursorReadAhead.getCurrentType();
				long sample = cursorReadAhead.getSample();
				long sampleDesc = cursorReadAhead.getSampleDesc();

				readAheadRequest.addPacket(type, sample, cursorReadAhead.getFileLoc(), size,
						sampleDesc);

				totalSize += size;

				cursorReadAhead.moveNextSample();
			} while (totalSize <= readAheadSize && !cursorReadAhead.isAtEnd());

			if (readAheadRequest != null) {
				// The end position is stored so the next request continues exactly where this one
				// stopped.
				readAheadRequest.setCursorPosition(cursorReadAhead.getCurrentPosition());

				if (stream != null)
					stream.getStreams().getVHost().getIOScheduler().executeRaw(readAheadRequest);
			}
		}

		return readAheadRequest;
	}

	/**
	 * Finds the bytes for a sample under readAheadLock: first in the current request, then in the
	 * already scheduled next one, and finally in a new request started from the playback cursor,
	 * waiting for each. Returns null when none holds the sample.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int type, long sample) {
		H264ReadAheadPacket packet = null;

		synchronized (readAheadLock) {
			findPacket: {
				if (currReadAhead != null) {
					// Each candidate request is waited on before its packets are searched.
					currReadAhead.waitForComplete();

					packet = currReadAhead.getReadAheadPacket(type, sample);

					if (packet != null)
						break findPacket;

					// A request that lacks the sample is spent; it is parked for reuse when
					// caching is on, otherwise dropped.
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);

					currReadAhead = null;
				}

				// The prefetched request takes over as current.
				currReadAhead = nextReadAhead;
				nextReadAhead = null;

				if (currReadAhead != null) {
					currReadAhead.waitForComplete();

					packet = currReadAhead.getReadAheadPacket(type, sample);

					if (packet != null)
						break findPacket;

					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);

					currReadAhead = null;
				}

				// Neither request held the sample, for instance after a seek, so a new one is
				// built from the playback cursor's position.
				currReadAhead = tiggerNextReadAhead(null);

				if (currReadAhead != null) {
					currReadAhead.waitForComplete();

					packet = currReadAhead.getReadAheadPacket(type, sample);

					if (packet == null) {
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);

						currReadAhead = null;
					}
				}
			}

			// start the next read ahead once the trigger point is passed
			if (packet != null && nextReadAhead == null && packet.isAfterTrigger) {
				// Once the served packet lies past the trigger point and nothing is queued, the
				// next request is scheduled to start where the current one ends, so reading
				// overlaps playback.
				nextReadAhead = tiggerNextReadAhead(currReadAhead);
			}
		}

		return packet;
	}

	/**
	 * Builds AMFPacket objects into the given list instead of writing bytes, with absolute
	 * timecodes on every packet; stopping rules match the byte writer, though videoSent is cleared
	 * again by each audio or data packet added.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor playCursor,
			PlaylistWriteControl writeControl, PlaylistReaderWriteResults result, long info[],
			FastPlaySettings fastPlaySettings) {
		int totalWritten = 0;

		int count = 0;
		boolean videoSent = false;

		long maxTC = writeControl.getMaxTC();

		videoFileStream.setDirecton(1);

		while (true) {
			synchronized (lock) {
				// Returns at once when closed, since cursor is null then.
				if (playCursor.isBreakLoop() || cursor == null)
					break;

				if (cursor.isAtEnd()) {
					result.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = (int) getFirstByte(cursor);

				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);

				long tc = (chunkHeaderValues[2] & 0xFFFFFFFFL);
				boolean sendPacket = true;
				if (maxTC > 0 && tc >= maxTC)
					sendPacket = false;

				if (sendPacket) {
					AMFPacket amfPacket = null;
					switch (chunkHeaderValues[0]) {
					case 8: // Audio
						if (stream.isReceiveAudio() && writeControl.isSkipAudio() == false) {
							if (writeControl.isAudioFilter() == false) {
								playCursor.setLastAudioTC(tc);
								playCursor.incAudioPacketCount();

								// Audio config packets are built only for audioCodec 10; the
								// description index is recorded only when a config packet was
								// actually added.
								if (audioCodec == 10
										&& sampleDesc != playCursor.getAudioSampleDesc()) {
									byte audioDecoderConfig[] = getAudioCodecConfig(sampleDesc);
									if (playCursor.compareAndSetAudioCodecConfig(
											audioDecoderConfig) == false) {
										amfPacket = buildAudioConfigPacket(chunkHeaderValues[2],
												audioDecoderConfig);
										if (amfPacket != null) {
											amfPacket.setAbsTimecode(tc);

											packets.add(amfPacket);

											count++;
											totalWritten += amfPacket.getSize();

											info[0] += amfPacket.getSize();
											info[1]++;

											playCursor.setAudioSampleDesc(sampleDesc);
										}
									}
								}

								amfPacket = getFramePacket(chunkHeaderValues, sample);
								if (amfPacket != null) {
									amfPacket.setAbsTimecode(tc);

									packets.add(amfPacket);

									count++;

									totalWritten += amfPacket.getSize();

									videoSent = false;

									result.incAudioPackets();

									info[0] += amfPacket.getSize();
									info[1]++;
								}

							}
						}
						break;
					case 9: // Video
						if (stream.isReceiveVideo() == false) {
							break;
						}

						if (playCursor.isWaitForKeyFrame()) {
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) == 1)
								playCursor.setWaitForKeyFrame(false);
							else
								break;
						}

						boolean sendVideo = writeControl.testVideoFrame(chunkHeaderValues[3]);

						if (sendVideo) {
							// Video config follows the same rule: added when the description
							// changes and its bytes differ from the last config, recorded only
							// after it was added.
							if (sampleDesc != playCursor.getVideoSampleDesc()) {
								byte videoDecoderConfig[] = getVideoCodecConfig(sampleDesc);
								if (playCursor.compareAndSetVideoCodecConfig(
										videoDecoderConfig) == false) {
									amfPacket = buildVideoConfigPacket(chunkHeaderValues[2],
											videoDecoderConfig);
									if (amfPacket != null) {
										amfPacket.setAbsTimecode(tc);

										packets.add(amfPacket);

										count++;

										totalWritten += amfPacket.getSize();

										result.incVideoPackets();

										info[2] += amfPacket.getSize();
										info[3]++;

										playCursor.setVideoSampleDesc(sampleDesc);
									}
								}
							}

							playCursor.setLastVideoTC(tc);
							playCursor.incVideoPacketCount();

							amfPacket = getFramePacket(chunkHeaderValues, sample);
							if (amfPacket != null) {
								amfPacket.setAbsTimecode(tc);

								packets.add(amfPacket);

								count++;

								totalWritten += amfPacket.getSize();

								result.incVideoPackets();

								info[2] += amfPacket.getSize();
								info[3]++;

								videoSent = true;
							}
						} else {
							info[6] += chunkHeaderValues[1];
							info[7]++;
						}
						break;
					case 15: // Data
					case 18:
						// Data samples skip the metadata sample and are otherwise passed through
						// with their absolute time.
						if (onMetadataSample >= 0 && sample == onMetadataSample)
							break;

						playCursor.incDataPacketCount();

						amfPacket = getFramePacket(chunkHeaderValues, sample);
						if (amfPacket != null) {
							amfPacket.setAbsTimecode(tc);

							packets.add(amfPacket);

							count++;

							totalWritten += amfPacket.getSize();

							result.incDataPackets();

							videoSent = false;

							info[4] += amfPacket.getSize();
							info[5]++;

						}
						break;
					}

					result.setLastTC(tc);

					cursor.moveNextSample();

					if (maxTC == 0) {
						if (videoSent || count > 20)
							break;
					} else if (tc >= maxTC)
						break;
				} else
					break;
			}
		}

		result.setTotalSize(totalWritten);
		return totalWritten;
	}

	/**
	 * Wraps AVC config bytes after the 23, 0, 0, 0, 0 prefix, returning null for null input; the
	 * caller sets the packet's timecode.
	 */
	private final AMFPacket buildVideoConfigPacket(int timecode, byte[] data) {
		AMFPacket videoDecoderConfig = null;

		if (data != null) {
			videoDecoderConfig = new AMFPacket(9, 0, data.length + 5);
			byte[] buf = videoDecoderConfig.getData();

			buf[0] = 23;
			buf[1] = 0; // Command type 0
			buf[2] = 0;
			buf[3] = 0;
			buf[4] = 0;

			videoDecoderConfig.addDataEx(data, 0, 5, data.length);

		}
		return videoDecoderConfig;
	}

	/**
	 * Wraps audio config bytes after 0xAF, 0, returning null for null input.
	 */
	private final AMFPacket buildAudioConfigPacket(int timecode, byte[] data) {
		AMFPacket audioDecoderConfig = null;

		if (data != null) {
			audioDecoderConfig = new AMFPacket(8, 0, data.length + 2);
			byte[] buf = audioDecoderConfig.getData();

			buf[0] = (byte) 0xAF;
			buf[1] = 0;

			audioDecoderConfig.addDataEx(data, 0, 2, data.length);
		}
		return audioDecoderConfig;
	}

	/**
	 * Copies one sample into an AMFPacket with its encoding bytes: five for video, audioExtraSize
	 * for audio, none for data. Returns null when no read-ahead packet or an empty one is found,
	 * and logs any error.
	 */
	protected AMFPacket getFramePacket(int amfHeader[], long index) {
		AMFPacket amfPacket = null;

		try {
			int packetType = amfHeader[0];
			int amfSize = 0;
			H264ReadAheadPacket packet = getReadAheadPacket(packetType, index);

			if (packet != null)
				amfSize = (int) packet.getSize();

			if (amfSize > 0) {
				int encodingInfoLen = 5;
				if (packetType == 8)
					encodingInfoLen = audioExtraSize;
				else if (packetType == 18 || packetType == 15)
					encodingInfoLen = 0;

				amfPacket = new AMFPacket(amfHeader[0], 0, amfSize + encodingInfoLen);

				byte[] buf = amfPacket.getData();

				buf[0] = (byte) chunkHeaderValues[3];

				if (encodingInfoLen > 1) // not all audio codecs have more than one byte of header
					buf[1] = 1;
				// The video composition time is written without any initial-time offset, unlike
				// the forced-time path of directOutput.
				if (encodingInfoLen == 5) {
					int ctts = (int) cursor.getCTTSMillis();
					buf[2] = (byte) ((ctts >> 16) & 0xFF);
					buf[3] = (byte) ((ctts >> 8) & 0xFF);
					buf[4] = (byte) (ctts & 0xFF);
				}

				byte data[] = null;
				int offset = 0;

				if (packet != null) {
					data = packet.getBuffer();
					offset = packet.boffset;
				}

				amfPacket.addDataEx(data, offset, encodingInfoLen, amfSize);

			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class)
					.error(JSON.split("", 51 - -15) + getContextStr() + JSON.split("", 47 * 45)
							+ e.toString());
			e.printStackTrace();
		}

		return amfPacket;
	}

	public int getTrackIndexVideo() {
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndexVideo) {
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio() {
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio) {
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData() {
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData) {
		this.trackIndexData = trackIndexData;
	}

	/**
	 * Track counts are 0 while closed; the language, id, atom and size accessors below likewise
	 * return an empty string, -1 or null without a container.
	 */
	public int getTrackCountVideo() {
		int count = 0;
		if (container != null) {
			QTAtommoov moov = container.getMoovAtom();
			count = moov.getVideoTrackCount();
		}

		return count;
	}

	public int getTrackCountAudio() {
		int count = 0;
		if (container != null) {
			QTAtommoov moov = container.getMoovAtom();
			count = moov.getAudioTrackCount();
		}

		return count;
	}

	public int getTrackCountData() {
		int count = 0;
		if (container != null) {
			QTAtommoov moov = container.getMoovAtom();
			count = moov.getDataTrackCount();
		}

		return count;
	}

	public String getTrackLanguageAudio(int audioTrackIndex) {
		String language = "";

		if (container != null) {
			QTAtommoov moov = container.getMoovAtom();
			language = moov.getAudioTrackLanguage(audioTrackIndex);
		}

		return language;
	}

	public String getTrackLanguageData(int dataTrackIndex) {
		String language = "";

		if (container != null) {
			QTAtommoov moov = container.getMoovAtom();
			language = moov.getDataTrackLanguage(dataTrackIndex);
		}

		return language;
	}

	/**
	 * Looks the track up by media type and index and reads the id from its tkhd atom; readMetadata
	 * uses the data track id to pick which text track gets a full descriptor.
	 */
	public long getTrackDataTrackId(int trackIndexData) {
		long trackID = -1;
		if (container != null) {
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndexData);
			if (trak != null) {
				trackID = trak.getTkhdAtom().getTrackId();
			}
		}
		return trackID;
	}

	public long getTrackAudioTrackId(int trackIndexAudio) {
		long trackID = -1;
		if (container != null) {
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndexAudio);
			if (trak != null) {
				trackID = trak.getTkhdAtom().getTrackId();
			}
		}
		return trackID;
	}

	public QTAtomtrak getTrackDataAtom(int trackIndexData) {
		QTAtomtrak trak = null;
		if (container != null) {
			QTAtommoov moov = container.getMoovAtom();
			trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndexData);
		}

		return trak;
	}

	public QTAtomtrak getTrackAudioAtom(int trackIndexAudio) {
		QTAtomtrak trak = null;
		if (container != null) {
			QTAtommoov moov = container.getMoovAtom();
			trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndexAudio);
		}

		return trak;
	}

	public QTAtomtrak getTrackVideoAtom(int trackIndexVideo) {
		QTAtomtrak trak = null;
		if (container != null) {
			QTAtommoov moov = container.getMoovAtom();
			trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndexVideo);
		}

		return trak;
	}

	public long getTrackVideoTrackId(int trackIndexVideo) {
		long trackID = -1;
		if (container != null) {
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndexVideo);
			if (trak != null) {
				trackID = trak.getTkhdAtom().getTrackId();
			}
		}

		return trackID;
	}

	/**
	 * Width comes from the track's tkhd atom and is -1 when the track is absent; the height
	 * accessor below works the same way.
	 */
	public long getTrackVideoWidth(int trackIndexVideo) {
		long width = -1;
		if (container != null) {
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndexVideo);
			if (trak != null) {
				width = trak.getTkhdAtom().getTrackWidth();
			}
		}
		return width;
	}

	public long getTrackVideoHeight(int trackIndexVideo) {
		long height = -1;
		if (container != null) {
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndexVideo);
			if (trak != null) {
				height = trak.getTkhdAtom().getTrackHeight();
			}
		}

		return height;
	}

	public String getTrackDataCharSet() {
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String trackDataCharSet) {
		this.trackDataCharSet = trackDataCharSet;
	}

	/**
	 * Turns a text sample into an AMF list of a name and an object with track index, language and,
	 * when it fits, the decoded text; returns null unless the track's data type is 2.
	 */
	public byte[] dataDataToAMF(long sample, QTAtomtrak dataTrackAtom, byte buf[], int offset,
			int length) {
		AMFDataList textData = null;
		byte result[] = null;

		QTAtomstbl videoStbl = dataTrackAtom == null ? null
				: dataTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		if (videoStbl != null && videoStbl.getDataTrackType() == 2) {
			textData = new AMFDataList();
			AMFDataObj trackData = new AMFDataObj();
			textData.add(new AMFDataItem(JSON.split("", 73 + 91)));
			textData.add(trackData);

			String language = dataTrackAtom.getLanguageStr();
			trackData.put(Base64.indexOf(71 + 78, ""), new AMFDataItem(""));
			trackData.put(Base64.indexOf(743 / 228, ""), new AMFDataItem(dataTrackAtom.getTrackIndex()));
			trackData.put(Base64.indexOf(88 + 101, ""), new AMFDataItem(language));

			if (length >= 2) {
				int textBytes = 0;

				// The first two bytes hold the text length; text is decoded only when that length
				// is positive and fits the rest: length 12 allows up to 10 text bytes, 11 would
				// skip it. A charset failure leaves the text empty.
				int textLength = (int) BufferUtils.byteArrayToInt(buf, offset, 2);
				textBytes += 2;

				if (textLength > 0 && textLength <= length - textBytes) {
					String text = "";
					try {
						text = new String(buf, offset + textBytes, textLength,
								trackDataCharSet);
					} catch (Exception e) {
					}

					trackData.put(Base64.indexOf(397 / 75, ""), new AMFDataItem(text));

				}
			}
		}

		if (textData != null)
			result = textData.serialize(0);

		return result;
	}

	public int getCursorType() {
		return cursorType;
	}

	public void setCursorType(int cursorType) {
		this.cursorType = cursorType;
	}

	/**
	 * Reads PlayReady sample info of the chosen audio track through metaFileStream; like the video
	 * variant it needs an open container.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int audioTrackIndex) {
		PlayReadySampleInfo playReadyInfo = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null) {
			QTAtomtrak trak = moov.getAudioTrack(audioTrackIndex);
			if (trak != null) {
				playReadyInfo = trak.getPlayReadySampleInfo(metaFileStream, 0);
			}
		}

		return playReadyInfo;
	}

	/**
	 * Same lookup as the audio variant for the chosen video track.
	 */
	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int videoTrackIndex) {
		PlayReadySampleInfo playReadyInfo = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null) {
			QTAtomtrak trak = moov.getVideoTrack(videoTrackIndex);
			if (trak != null) {
				playReadyInfo = trak.getPlayReadySampleInfo(metaFileStream, 0);
			}
		}

		return playReadyInfo;
	}

	/**
	 * Returns the moov atom's PlayReady info, or null when there is no moov.
	 */
	public PlayReadyMediaInfo getPlayReadyInfo() {
		PlayReadyMediaInfo playReadyInfo = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null) {
			playReadyInfo = moov.getPlayReadyInfo();
		}

		return playReadyInfo;
	}

	// parses the querystring for caption-specific request information
	private final TimedTextRequest parseCaptionRequest(Map<String, String> queryParams) {
		TimedTextRequest captionRequest = new TimedTextRequest();

		// The language value is lower-cased and parsed into ids; a parse failure leaves the
		// request without any language fields.
		String requestLanguageStr = queryParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(requestLanguageStr)) {
			requestLanguageStr = requestLanguageStr.toLowerCase(); // normalize

			try {
				List languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(requestLanguageStr);
				captionRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				captionRequest.setLanguageRequestStr(requestLanguageStr);
				captionRequest.setLanguageIDs(languageIDs);
			} catch (Exception e) {
			}
		}

		// A non-empty filename parameter is copied along with its parameter name.
		String requestFilename = queryParams.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(requestFilename)) {
			captionRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			captionRequest.setFilename(requestFilename);
		}

		return captionRequest;
	}

	/**
	 * Returns the same MediaReaderEncInfo instance on every call.
	 */
	public MediaReaderEncInfo getEncInfo() {
		return encInfo;
	}
}
