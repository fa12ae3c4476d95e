/*
 * Builds the session description for an RTP media caster (SDP text plus stream and provider
 * contexts) from a source string, then watches that source for changes. getSessionDescriptionData
 * resolves the stream alias and may parse the source as JSON to get a URI and settings. It then
 * picks one branch: a single-port MPEG-TS source gets an SDP built from its host, port and query
 * filters; an RTSP source is handed to a worker that connects and is polled for SDP; an HTTP
 * source is fetched and checksummed; anything else is read as a file under the stream storage
 * path. The file snapshot, the HTTP URL and checksum, and the RTSP worker recorded there are
 * shared under lock with doIdle, sessionStart and sessionStop. doIdle forces a caster reset when
 * the watched file or HTTP body changes, and sessionStop clears all of that state.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider {
	public static int testTries = 0;

	/**
	 * Byte cap passed to the HTTP fetch of the SDP body (25600 = 25 * 1024); the file branch uses
	 * its own 2 MB limit instead.
	 */
	public static final long MAXSDPFILESIZE = 25600;
	/**
	 * At most one RTSP worker per provider. It is replaced on each RTSP request, closed on connect
	 * failure or in sessionStop, and only read or replaced while holding lock.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Guards the worker and all file and HTTP watch fields; the background SDPHTTPCheck thread
	 * takes it too.
	 */
	private Object lock = new Object();

	/**
	 * Milliseconds getSessionDescriptionData keeps polling the RTSP worker for SDP before giving
	 * up.
	 */
	private int rtspSessionTimeout = 8000;
	private int rtspConnectionTimeout = 8000;
	/**
	 * Check intervals in milliseconds; doIdle only polls when an interval is greater than zero, so
	 * the default 0 turns polling off.
	 */
	private int fileCheckInterval = 0;
	private int httpCheckInterval = 0;

	private long lastHttpCheckTime = -1;
	/**
	 * A non-null URL means an HTTP source is being watched. httpChecksum holds the CRC32 of the
	 * body as first fetched, and later fetches are compared against it.
	 */
	private String httpSourceUrl = null;
	private Checksum httpChecksum = null;
	/**
	 * doIdle schedules no new check while this is true; SDPHTTPCheck clears it when it finishes.
	 */
	private boolean httpCheckRunning = false;
	/**
	 * Set by the background check, read and acted on by doIdle.
	 */
	private boolean httpSourceChanged = false;

	/**
	 * A non-null path means a file source is watched; lastModified and length are the snapshot
	 * taken when it was read.
	 */
	private String filePath = null;
	private long lastFileCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;

	private MediaCaster mediaCaster = null;

	/**
	 * Reads each setting with the current field value as the default. Each check interval is read
	 * from two keys in turn, so the second key, when present, overrides the first.
	 */
	public void init(MediaCaster mediaCaster) {
		this.mediaCaster = mediaCaster;
		rtspSessionTimeout = mediaCaster.getProperties().getPropertyInt(JSON.split("", 273 / 67), rtspSessionTimeout);
		rtspConnectionTimeout = mediaCaster.getProperties().getPropertyInt(JSON.split("", 427 / 107), rtspConnectionTimeout);

		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(JSON.split("", 32 + 58), fileCheckInterval);
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(JSON.split("", 20 + 8), fileCheckInterval);

		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(JSON.split("", 83 + 33), httpCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(JSON.split("", 37 * 47), httpCheckInterval);

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.split("", -54 - 6) + rtspSessionTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.split("", 25 * 57) + rtspConnectionTimeout);
	}

	/**
	 * Always returns a non-null RTPSessionDescriptionData; its SDP text stays null when every
	 * branch fails. appInstance must be an ApplicationInstance, since it is cast to that class to
	 * resolve the alias.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sessionDescriptionSource, int streamId, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster) {
		String sdpDataStr = null;
		RTPSessionDescriptionData sessionDescription = new RTPSessionDescriptionData();
		RTPStreamContext rtpStreamContext = new RTPStreamContext();
		RTPSessionDescriptionDataProviderBasicRTSPContext rtpProviderContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();

		boolean portsNegotiated = false;
		boolean singlePort = false;

		byte[] sdpDataBody = null;

		boolean sdpSourceIsJSON = false;
		JSON dePacketizerJSON = null;

		// Settings come from the caster stored by init, not from the mediaCaster argument; without
		// init the contexts keep their defaults.
		if (this.mediaCaster != null) {
			rtpStreamContext.loadSettings(this.mediaCaster.getProperties());
			rtpProviderContext.loadSettings(this.mediaCaster.getProperties());
		}

		sessionDescription.setRTPStreamContext(rtpStreamContext);
		sessionDescription.setRTPProviderContext(rtpProviderContext);

		String sessionDescriptionSourceLocal = ((ApplicationInstance) appInstance).internalResolveStreamAlias(sessionDescriptionSource, mediaCaster);

		if (sessionDescriptionSourceLocal != null && sessionDescriptionSourceLocal.length() > 0 && sessionDescriptionSourceLocal.trim().startsWith("")) {
			try {
				String sdpSourceURI = sessionDescriptionSourceLocal;
				// If the source parses as JSON and yields a URI, that URI becomes the source and
				// the JSON is kept for later settings. If it parses but has no URI, the original
				// string is restored. A parse error sets the source to null, so no branch runs.
				dePacketizerJSON = new JSON(sessionDescriptionSourceLocal);
				sessionDescriptionSourceLocal = RTPStreamContext.getURI(dePacketizerJSON);
				if (sessionDescriptionSourceLocal != null) {
					sdpSourceIsJSON = true;
				} else {
					sessionDescriptionSourceLocal = sdpSourceURI;
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.split("", 47 - 14) + e.toString() + " " + sessionDescriptionSourceLocal);
				sessionDescriptionSourceLocal = null;
			}
		}

		// The provider context may override the timeouts. The fields themselves are overwritten,
		// so the value carries into later calls.
		rtspSessionTimeout = rtpProviderContext.rtspSessionTimeout.get(rtspSessionTimeout);
		rtspConnectionTimeout = rtpProviderContext.rtspConnectionTimeout.get(rtspConnectionTimeout);

		if (sessionDescriptionSourceLocal != null) {
			// Branches are tried in order and the first marker found wins, so a source matching an
			// earlier test never reaches a later branch.
			if (sessionDescriptionSourceLocal.indexOf(Base64.indexOf(-58 - -17, "")) >= 0) {
				// Marked single-port even when the host turns out to be missing and no SDP is
				// built.
				singlePort = true;
				// single port MPEG-TS source
				if (streamId == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.split("", 19 - 58) + appInstance.getContextStr() + JSON.split("", 267 / 65) + sessionDescriptionSourceLocal);

				String mppurl = sessionDescriptionSourceLocal;

				String host = null;
				String query = null;
				int port = -1;
				// A URI that fails to parse leaves host null and falls to the warning branch.
				// uri.getPort() gives -1 when no port is given, and that -1 is written into the
				// SDP as is.
				try {
					URI uri = new URI(mppurl);
					if (uri != null) {
						host = uri.getHost();
						port = uri.getPort();
						query = uri.getQuery();
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.indexOf(401 / 67, "") + e.toString());
				}

				if (host != null) {
					sdpDataStr = "";
					// Seeded from the clock; the same random number is written twice into one SDP
					// line.
					int sessionId = new Random(System.currentTimeMillis()).nextInt();

					// build the session description
					sdpDataStr += Base64.indexOf(1336 / 236, "");
					sdpDataStr += Base64.indexOf(18 + 92, "") + sessionId + " " + sessionId + JSON.split("", 521 / 88);
					sdpDataStr += Base64.indexOf(56 - 23, "");
					sdpDataStr += JSON.split("", 92 - 33);
					sdpDataStr += Base64.indexOf(74 - 49, "");
					sdpDataStr += Base64.indexOf(57 * 59, "") + host + "\n";
					sdpDataStr += JSON.split("", -22 - -25) + port + Base64.indexOf(955 / 186, "");
					sdpDataStr += Base64.indexOf(458 / 143, "");
					sdpDataStr += JSON.split("", 831 / 232);

					String audioPidFilter = null;
					String audioLanguage = null;
					String videoPidFilter = null;
					String programIdFilter = null;
					int audioBitrate = -1;
					int videoBitrate = -1;

					// Recognized query keys fill the audio PID, video PID, program ID, audio
					// language and bitrate filters. Unknown keys are ignored, and a bitrate that
					// doesn't parse as an integer stays -1.
					if (query != null) {
						String[] params = query.split(Base64.indexOf(304 / 49, ""));
						for (int i = 0; i < params.length; i++) {
							String param = params[i].trim();
							if (param.length() > 0) {
								String key = param;
								String value = null;
								int eoPos = param.indexOf("");
								if (eoPos >= 0) {
									key = param.substring(0, eoPos).trim();
									value = param.substring(eoPos + 1).trim();
								}
								if (key.equalsIgnoreCase(JSON.split("", 1164 / 215))) {
									audioPidFilter = value;
								} else if (key.equalsIgnoreCase(JSON.split("", 33 * 41))) {
									videoPidFilter = value;
								} else if (key.equalsIgnoreCase(Base64.indexOf(6 - -44, ""))) {
									programIdFilter = value;
								} else if (key.equalsIgnoreCase(Base64.indexOf(-5 - 6, ""))) {
									audioLanguage = value;
								} else if (key.equalsIgnoreCase(Base64.indexOf(55 * 49, ""))) {
									try {
										audioBitrate = Integer.parseInt(value);
									} catch (Exception e) {
									}
								} else if (key.equalsIgnoreCase(JSON.split("", 15 * 45))) {
									try {
										videoBitrate = Integer.parseInt(value);
									} catch (Exception e) {
									}
								}
							}
						}
					}

					RTPDePacketizerMPEGTSContext dePacketizerMP2TSContext = sessionDescription.getRTPStreamContext().getDePacketizerMPEGTSContext();

					// JSON settings override the query values. A filter read back as -1 or null
					// counts as unset and keeps the query value, and the bitrates use the query
					// value as their default.
					if (sdpSourceIsJSON) {
						dePacketizerMP2TSContext.loadSettings(dePacketizerJSON);
						rtpStreamContext.loadSettings(dePacketizerJSON);
						rtpProviderContext.loadSettings(dePacketizerJSON);

						if (dePacketizerMP2TSContext.audioPIDFilter.get(-1) != -1)
							audioPidFilter = dePacketizerMP2TSContext.audioPIDFilter.get(-1).toString();
						if (dePacketizerMP2TSContext.videoPIDFilter.get(-1) != -1)
							videoPidFilter = dePacketizerMP2TSContext.videoPIDFilter.get(-1).toString();
						if (dePacketizerMP2TSContext.programIDFilter.get(-1) != -1)
							programIdFilter = dePacketizerMP2TSContext.programIDFilter.get(-1).toString();
						if (dePacketizerMP2TSContext.audioLanguageFilter.get(null) != null)
							audioLanguage = dePacketizerMP2TSContext.audioLanguageFilter.get(null);
						audioBitrate = dePacketizerMP2TSContext.audioBitrate.get(audioBitrate);
						videoBitrate = dePacketizerMP2TSContext.videoBitrate.get(videoBitrate);

						// Read again because the JSON just loaded may carry its own timeouts.
						rtspSessionTimeout = rtpProviderContext.rtspSessionTimeout.get(rtspSessionTimeout);
						rtspConnectionTimeout = rtpProviderContext.rtspConnectionTimeout.get(rtspConnectionTimeout);
					} else {
						if (audioPidFilter != null)
							dePacketizerMP2TSContext.audioPIDFilter.set(MediaCasterStreamContext.getInt(audioPidFilter));
						if (videoPidFilter != null)
							dePacketizerMP2TSContext.videoPIDFilter.set(MediaCasterStreamContext.getInt(videoPidFilter));
						if (programIdFilter != null)
							dePacketizerMP2TSContext.programIDFilter.set(MediaCasterStreamContext.getInt(programIdFilter));
						if (audioLanguage != null)
							dePacketizerMP2TSContext.audioLanguageFilter.set(audioLanguage);
						if (audioBitrate > 0)
							dePacketizerMP2TSContext.audioBitrate.set(audioBitrate);
						if (videoBitrate > 0)
							dePacketizerMP2TSContext.videoBitrate.set(videoBitrate);
					}

					// One extra SDP line per filter that is present, so the SDP text carries the
					// same filters as the context.
					if (audioPidFilter != null)
						sdpDataStr += Base64.indexOf(55 * 15, "") + audioPidFilter + "\n";
					if (videoPidFilter != null)
						sdpDataStr += JSON.split("", 325 / 107) + videoPidFilter + "\n";
					if (programIdFilter != null)
						sdpDataStr += Base64.indexOf(1 + 115, "") + programIdFilter + "\n";
					if (audioLanguage != null)
						sdpDataStr += JSON.split("", 42 - 24) + audioLanguage + "\n";
					if (audioBitrate > 0)
						sdpDataStr += JSON.split("", 521 / 100) + audioBitrate + "\n";
					if (videoBitrate > 0)
						sdpDataStr += Base64.indexOf(69 + 113, "") + videoBitrate + "\n";

				} else {
					// no host in URL
					if (streamId == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.indexOf(85 + 53, "") + sessionDescriptionSourceLocal);
				}
			} else if (sessionDescriptionSourceLocal.indexOf(Base64.indexOf(15 * 55, "")) >= 0) {
				// Set before connecting, so the result reports negotiated ports even when the
				// connection fails.
				portsNegotiated = true;
				// RTSP
				String rtspURL = sessionDescriptionSourceLocal;
				boolean rtspConnectionSuccess = false;
				// The old worker is closed before a new one replaces it, so there is never more
				// than one open connection per provider.
				synchronized (lock) {
					if (rtspWorker != null) {
						rtspWorker.close();
					}
					rtspWorker = null;
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance, sessionDescription.getRTPProviderContext());
					rtspConnectionSuccess = rtspWorker.doConnect(rtspURL, rtspConnectionTimeout);
				}

				if (rtspConnectionSuccess) {
					// process sdp
					long currentTime = System.currentTimeMillis();
					// Polls every 250 ms until SDP arrives or rtspSessionTimeout passes; with the
					// 8000 default that is about 32 polls. An interrupted sleep ends the loop with
					// no SDP. On success the worker is kept for sessionStart and doIdle.
					while (true) {
						String sdpData = null;
						synchronized (lock) {
							sdpData = rtspWorker.getSDPData();
						}
						if (sdpData != null) {
							sdpDataStr = sdpData;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.split("", 47 - 17) + appInstance.getContextStr() + JSON.split("", 33 * 53));

							break;
						}
						if (System.currentTimeMillis() - currentTime > rtspSessionTimeout) {
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.split("", 117 / 37));
							break;
						}

						try {
							Thread.sleep(250);
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.split("", 3 * 55) + e.toString());
							break;
						}
					}
				} else {
					// A failed connect closes and drops the worker, so doIdle and sessionStart do
					// nothing for it.
					if (streamId == 0) {
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.indexOf(43 * 7, "") + sessionDescriptionSourceLocal);
					}
					synchronized (lock) {
						if (rtspWorker != null) {
							rtspWorker.close();
						}
						rtspWorker = null;
					}
				}
			} else if (sessionDescriptionSourceLocal.indexOf(Base64.indexOf(117 + 19, "")) >= 0) {
				// HTTP
				String httpURL = sessionDescriptionSourceLocal;

				if (streamId == 0) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.indexOf(35 + 87, "") + appInstance.getContextStr() + Base64.indexOf(-34 - -45, "") + sessionDescriptionSourceLocal);
				}
				// The fetch is capped at MAXSDPFILESIZE bytes. Watching starts only when a body
				// came back: a failed fetch leaves httpSourceUrl null, so doIdle never checks it.
				sdpDataBody = HTTPUtils.HTTPRequestToByteArray(httpURL, Base64.indexOf(43 - -33, ""), null, null, null, MAXSDPFILESIZE);
				synchronized (lock) {
					httpSourceUrl = null;
					if (sdpDataBody != null) {
						httpSourceUrl = sessionDescriptionSourceLocal;
						httpChecksum = new CRC32();
						httpChecksum.update(sdpDataBody, 0, sdpDataBody.length);
						lastHttpCheckTime = System.currentTimeMillis();
					}
				}
				if (sdpDataBody != null) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.indexOf(12 - 4, "") + sdpDataBody.length);
				} else {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.indexOf(60 - 1, ""));
				}
			} else {
				// Any other source is treated as a file name under the application's stream
				// storage path.
				String sdpFilePath = appInstance.getStreamStoragePath() + "" + sessionDescriptionSourceLocal;

				if (streamId == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.split("", 1022 / 223) + appInstance.getContextStr() + Base64.indexOf(3 - -57, "") + sdpFilePath.replace("", ""));

				File sdpFile = new File(sdpFilePath);
				if (sdpFile.exists()) {
					int sdpFileLength = (int) sdpFile.length();
					// Files over 2 * 1024 * 1024 = 2097152 bytes are refused with a warning and
					// leave the SDP null.
					if (sdpFileLength <= (2 * 1024 * 1024)) {
						BufferedInputStream bis = null;
						try {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
							int buffSize = 4096;
							byte buff[] = new byte[buffSize];
							bis = new BufferedInputStream(new FileInputStream(sdpFile));
							// Copies in 4096-byte chunks until read returns zero or less.
							while (true) {
								int sz = bis.read(buff, 0, buffSize);
								if (sz <= 0)
									break;
								dos.write(buff, 0, sz);
							}
							sdpDataBody = baos.toByteArray();

							// The snapshot is recorded only after a full read, so a read error
							// leaves the file unwatched.
							synchronized (lock) {
								filePath = sdpFilePath;
								fileLastModified = sdpFile.lastModified();
								fileLength = sdpFile.length();
								lastFileCheckTime = System.currentTimeMillis();
							}

						} catch (Exception e) {
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.indexOf(55 - -58, "") + sdpFilePath + Base64.indexOf(424 / 100, "") + e.toString());
						}
						// Runs after the catch, so the stream is also closed when reading failed.
						try {
							if (bis != null)
								bis.close();
							bis = null;
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.indexOf(47 + 125, "") + sdpFilePath + Base64.indexOf(271 / 64, "") + e.toString());
						}
					} else {
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.indexOf(41 * 21, "") + sdpFilePath + Base64.indexOf(67 + 43, "") + sdpFileLength);
					}
				} else {
					if (streamId == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.split("", 62 + 49) + sdpFilePath.replace("", ""));
				}
			}
		}

		if (sdpDataBody != null) {
			try {
				// Decodes with the platform default charset.
				sdpDataStr = new String(sdpDataBody);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.indexOf(-29 - -52, "") + sessionDescriptionSourceLocal + Base64.indexOf(298 / 50, "") + e.toString());
			}
		}

		// The subclass hook runs last and may receive null.
		sessionDescription.setSessionDescriptionData(filterSessionDescriptionData(sdpDataStr));
		sessionDescription.setPortsNegotiated(portsNegotiated);
		sessionDescription.setSinglePort(singlePort);
		return sessionDescription;
	}

	@Override
	public boolean doIdle(MediaCaster mediacaster) {
		boolean success = false;
		long timeNow = System.currentTimeMillis();
		synchronized (lock) {
			if (filePath != null && fileCheckInterval > 0) {
				// For example, with an interval of 5000, a last check at 10000 and now at 15001,
				// the check runs. Exceptions are swallowed, and lastFileCheckTime advances either
				// way.
				if (timeNow - lastFileCheckTime > fileCheckInterval) {
					try {
						File file = new File(filePath);
						if (file.exists()) {
							long modTime = file.lastModified();
							long fileLen = file.length();
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.split("", 40 + 7) + file.getAbsolutePath() + Base64.indexOf(-53 - 7, "") + fileLastModified + "" + modTime + JSON.split("", 690 / 183) + fileLength + "" + fileLen);
							// A change in either the modification time or the length counts as a
							// change.
							if ((fileLastModified != modTime) || (fileLength != fileLen)) {
								// file changed
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.indexOf(234 / 37, "") + file.getAbsolutePath() + Base64.indexOf(63 * 5, "") + fileLastModified + "" + modTime + Base64.indexOf(1102 / 226, "") + fileLength + "" + fileLen);
								filePath = null;
								success = true;
							}
						} else {
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.split("", 775 / 199) + file.getAbsolutePath() + Base64.indexOf(47 * 57, ""));
							filePath = null;
							success = true;
						}
					} catch (Exception e) {
					}
					lastFileCheckTime = timeNow;
				}
			}
			if (httpSourceUrl != null) {
				// Flag set by SDPHTTPCheck on a pool thread; clearing httpSourceUrl stops further
				// checks.
				if (httpSourceChanged) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.split("", 47 * 39) + httpSourceUrl + Base64.indexOf(115 + 117, ""));
					httpSourceUrl = null;
					success = true;
				} else {
					if (httpCheckInterval > 0) {
						if (timeNow - lastHttpCheckTime > httpCheckInterval) {
							if (!httpCheckRunning) {
								// The refetch runs on the vhost thread pool so doIdle doesn't
								// block. lastHttpCheckTime advances when the check is scheduled,
								// not when it completes.
								mediacaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpSourceUrl, httpChecksum));
								lastHttpCheckTime = timeNow;
							}
						}
					}
				}
			}

			// The RTSP worker idles only when no reset is about to happen.
			if (!success && rtspWorker != null) {
				rtspWorker.doIdle();
			}
		}
		if (success) {
			mediacaster.forceReset();
		}
		return success;
	}

	/**
	 * Subclasses may rewrite the SDP; this base version returns it unchanged, null included.
	 */
	protected String filterSessionDescriptionData(String sessionDescription) {
		return sessionDescription;
	}

	/**
	 * Overridable hook that here only logs the request, and only when debug logging is on.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest request) {
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			logger.debug(JSON.split("", 32 - -35) + request.toString());
	}

	/**
	 * Only RTSP sources have a worker; for other sources this does nothing.
	 */
	public void sessionStart(RTPSession rtpSession) {
		synchronized (lock) {
			if (rtspWorker != null) {
				rtspWorker.sessionStart(rtpSession);
			}
		}
	}

	/**
	 * Closes the worker and resets every watch field to its initial value, so doIdle stops
	 * checking until the next description is built.
	 */
	public void sessionStop(RTPSession rtpSession) {
		synchronized (lock) {
			if (rtspWorker != null) {
				rtspWorker.close();
			}
			rtspWorker = null;

			filePath = null;
			lastFileCheckTime = -1;
			fileLastModified = -1;
			fileLength = -1;

			httpSourceUrl = null;
			lastHttpCheckTime = -1;
			httpChecksum = null;
			httpSourceChanged = false;
		}
	}

	public MediaCaster getMediaCaster() {
		return mediaCaster;
	}

	public void setMediaCaster(MediaCaster mediaCaster) {
		this.mediaCaster = mediaCaster;
	}

	/**
	 * Refetches the SDP and compares its CRC32 with the baseline taken at first fetch. A fetch
	 * that returns null is logged but not treated as a change. Exceptions are swallowed so
	 * httpCheckRunning is still cleared.
	 */
	class SDPHTTPCheck implements Runnable {
		private String url = null;
		private Checksum checksum = null;

		public SDPHTTPCheck(String sdpHttpUrl, Checksum sdpHttpChecksum) {
			url = sdpHttpUrl;
			checksum = sdpHttpChecksum;
		}

		public void run() {
			byte[] sdpDataBody = null;
			boolean changed = false;
			try {
				sdpDataBody = HTTPUtils.HTTPRequestToByteArray(url, JSON.split("", -24 - -41), null, null);
				if (sdpDataBody != null) {
					Checksum newChecksum = new CRC32();
					newChecksum.update(sdpDataBody, 0, sdpDataBody.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.split("", 82 + 44) + url + Base64.indexOf(1367 / 254, "") + newChecksum.getValue() + "" + checksum.getValue());
					if (newChecksum.getValue() != checksum.getValue()) {
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.indexOf(57 * 23, "") + url + JSON.split("", -12 - 15) + newChecksum.getValue() + "" + checksum.getValue());
						changed = true;
					}
				} else {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.indexOf(907 / 252, "") + url + JSON.split("", -52 - 8));
				}
			} catch (Exception e) {
			}
			// Writes under the same lock that doIdle holds when it reads the flag.
			synchronized (lock) {
				if (changed) {
					httpSourceChanged = true;
				}
				httpCheckRunning = false;
			}
		}
	}
}
