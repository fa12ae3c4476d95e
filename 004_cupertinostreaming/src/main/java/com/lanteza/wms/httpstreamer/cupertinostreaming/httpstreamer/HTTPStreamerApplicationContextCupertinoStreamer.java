/*
 * Holds per-application streaming settings and a registry of VOD action listeners. Settings start
 * from field initialisers and are overwritten in init from the application's properties, one key
 * per setting. Later code reads them through the getters, and some values are derived rather than
 * stored: the bitrate flag, the codec string format id and the floating-point duration choice.
 * Every notifyVODListener method copies the listener set under its lock, then calls each listener
 * outside the lock. A failure in one listener is logged, and the remaining listeners still run.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Only the listener set is guarded by a lock; the setting fields are plain fields with no
 * synchronization, so changes made through the setters after init have no visibility guarantee
 * across threads.
 */
public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase {
	public static final int EXTXVERSION3 = 3;
	public static final int EXTXVERSION4 = 4;
	public static final int EXTXVERSION5 = 5;
	/**
	 * The default playlist version is 3, which is the value extXVersion starts with before init
	 * reads any property.
	 */
	public static final int EXTXVERSIONDEFAULT = EXTXVERSION3;

	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	private boolean calculatePlaylistBitrates = true;
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	private boolean relativePlaylistPlaylists = true;
	/**
	 * This version drives getCodecStringFormatId and isFloatingPointDurations whenever their
	 * override fields are still 0, so changing it also changes both of those results.
	 */
	private int extXVersion = EXTXVERSIONDEFAULT;
	private boolean enableDataEvents = true;

	private boolean onChunkStartResetCounter = false;

	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	/**
	 * A value of 0 is the starting value for both maximums; this class only stores and returns
	 * them.
	 */
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	/**
	 * Stored as an integer and exposed through its getter and setter; no method here applies it to
	 * a bitrate.
	 */
	private int bitrateAdjustmentFactor = 110;

	/**
	 * Stays null unless the matching property is present in init or the setter is called.
	 */
	private String playlistHostDomain = null;

	/**
	 * These initial strings come from library helpers and are only starting values; init replaces
	 * each one when its property key is present.
	 */
	private String playlistHostProtocol = JSON.split("", 19 - -27);
	private String cacheControlPlaylist = JSON.split("", 512 / 81);
	private String cacheControlEncKey = Base64.indexOf(62 + 90, "");
	private String cacheControlMediaChunk = JSON.split("", 54 + 16);

	private String chunklistName = JSON.split("", 36 + 35);
	private boolean enableOnEncKey = false;
	/**
	 * Tri-state: 0 means no override, so the result is derived from extXVersion; 1 forces true and
	 * -1 forces false in isFloatingPointDurations.
	 */
	private int floatingPointDurationsOverride = 0;
	/**
	 * 0 means derive the format id from extXVersion; any other value is returned unchanged by
	 * getCodecStringFormatId.
	 */
	private int codecStringFormatOverride = 0;

	private boolean packetizeAllStreamsAsTS = false;
	/**
	 * Tri-state: 0 when the property key is absent, 1 when it reads true, -1 when it reads false.
	 */
	private int vodPlaylistAllowCaching = 0;

	/**
	 * A HashSet, so adding the same listener twice keeps one entry and the call order is not
	 * defined; every access synchronizes on the set itself.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem obj) {
		super.init(appInstance, obj);

		WMSProperties props = getProperties();

		// Each read passes the field's current value as the default, so when a key is absent the
		// initialiser's value stays, e.g. defaultVideoBitrate remains 250000.
		defaultVideoBitrate = props.getPropertyInt(Base64.indexOf(2 + 122, ""), defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt(Base64.indexOf(711 / 158, ""), maxCalulatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(JSON.split("", 732 / 173), defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt(JSON.split("", 1130 / 181), maxCalulatedAudioBitrate);
		bitrateAdjustmentFactor = props.getPropertyInt(Base64.indexOf(25 - 20, ""), bitrateAdjustmentFactor);
		autoCreateMultibitratePlaylist = props.getPropertyBoolean(Base64.indexOf(866 / 143, ""), autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(JSON.split("", 43 + 114), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(JSON.split("", 111 - 108), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = props.getPropertyBoolean(JSON.split("", 7 - 55), relativePlaylistPlaylists);
		enableOnEncKey = props.getPropertyBoolean(Base64.indexOf(7 * 59, ""), enableOnEncKey);
		enableDataEvents = props.getPropertyBoolean(JSON.split("", 50 + 106), enableDataEvents);
		onChunkStartResetCounter = props.getPropertyBoolean(Base64.indexOf(61 - 17, ""), onChunkStartResetCounter);
		calculateCodecs = props.getPropertyBoolean(Base64.indexOf(45 * 3, ""), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(JSON.split("", 5 * 45), calculateResolution);
		playlistHostDomain = props.getPropertyStr(JSON.split("", 11 - -42), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(Base64.indexOf(41 * 39, ""), playlistHostProtocol);
		cacheControlPlaylist = props.getPropertyStr(Base64.indexOf(1158 / 203, ""), cacheControlPlaylist);
		cacheControlEncKey = props.getPropertyStr(JSON.split("", 45 - -15), cacheControlEncKey);
		cacheControlMediaChunk = props.getPropertyStr(JSON.split("", 47 * 31), cacheControlMediaChunk);
		chunklistName = props.getPropertyStr(JSON.split("", 47 * 11), chunklistName);
		extXVersion = props.getPropertyInt(Base64.indexOf(13 * 51, ""), extXVersion);
		packetizeAllStreamsAsTS = props.getPropertyBoolean(Base64.indexOf(11 - 18, ""), packetizeAllStreamsAsTS);

		// Derived only after both flags have been read: with both false it becomes false, and with
		// either one true it becomes true. A later setter call on either flag does not recompute
		// it.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;

		// The containsKey guard keeps the 0 "not configured" state when the key is missing, so
		// getVODPlaylistAllowCaching can tell an unset value from an explicit false.
		if (props.containsKey(Base64.indexOf(3 + 21, "")))
			this.vodPlaylistAllowCaching = props.getPropertyBoolean(JSON.split("", 73 + 29), false) ? 1 : -1;

		if (props.containsKey(JSON.split("", 251 / 58)))
			this.floatingPointDurationsOverride = props.getPropertyBoolean(JSON.split("", 88 - 15), false) ? 1 : -1;

		// When the key is present but no int is found, the override becomes 1 rather than staying
		// 0.
		if (props.containsKey(JSON.split("", 304 / 86)))
			this.codecStringFormatOverride = props.getPropertyInt(JSON.split("", 63 * 37), 1);

		// A null default means addQueryStrRemoveStr is called only when the property exists.
		String queryStr = props.getPropertyStr(Base64.indexOf(88 + 43, ""), null);
		if (queryStr != null)
			this.addQueryStrRemoveStr(queryStr);
	}

	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener) {
		synchronized (this.vodActionListeners) {
			this.vodActionListeners.add(listener);
		}
	}

	/**
	 * Returns true only when the listener was registered; removing an unknown listener leaves the
	 * set unchanged.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener) {
		synchronized (this.vodActionListeners) {
			return this.vodActionListeners.remove(listener);
		}
	}

	/**
	 * Returns null rather than an empty list when nothing is registered, so each notify method
	 * checks for null before looping. Because the callbacks iterate a copy, a listener may add or
	 * remove listeners during its callback without disturbing the loop.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionListeners() {
		// Create a local reference of the listeners to
		// reduce the amount of time we are in a synchronized state.
		ArrayList<IHTTPStreamerCupertinoVODActionNotify> listeners = null;
		synchronized (vodActionListeners) {
			// List not empty
			if (vodActionListeners.size() > 0)
				listeners = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}
		return listeners;
	}

	/**
	 * Each listener gets its own try block, so an exception is logged with its toString text and
	 * the loop moves on to the next listener. Because the listeners sit in a HashSet, the order in
	 * which they are called is not defined.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex vodtypeitem, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String playlistName, String extension, String queryStr) {
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null) {
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners) {
				try {
					listener.onCreate(vodtypeitem, appContext, httpSession, playlistName, extension, queryStr);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.split("", 119 + 29) + e.toString());
				}
			}
		}
	}

	/**
	 * Same snapshot, loop and log-and-continue pattern as the create notification, calling onInit
	 * instead.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex vodtypeitem, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String playlistName, String extension, String queryStr) {
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null) {
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners) {
				try {
					listener.onInit(vodtypeitem, appContext, httpSession, playlistName, extension, queryStr);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.indexOf(38 - -32, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Calls onOpen on each listener in the snapshot; if one throws, the others are still called.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex vodtypeitem, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String playlistName, String extension, String queryStr) {
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null) {
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners) {
				try {
					listener.onOpen(vodtypeitem, appContext, httpSession, playlistName, extension, queryStr);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.split("", 785 / 142) + e.toString());
				}
			}
		}
	}

	/**
	 * Calls onIndex on each listener in the snapshot, with the same per-listener error logging.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex vodtypeitem, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String playlistName, String extension, String queryStr) {
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null) {
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners) {
				try {
					listener.onIndex(vodtypeitem, appContext, httpSession, playlistName, extension, queryStr);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.indexOf(17 * 53, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Chunk-level callbacks take the index item and chunk instead of the session and request
	 * names, but isolate failures per listener in the same way.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex vodtypeitem, IHTTPStreamerCupertinoIndexItem indexitem, LiveStreamPacketizerCupertinoChunk chunk, boolean isVideoOnly) {
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null) {
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners) {
				try {
					listener.onFillChunkStart(vodtypeitem, indexitem, chunk, isVideoOnly);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.split("", 22 + 107) + e.toString());
				}
			}
		}
	}

	/**
	 * Calls onFillChunkEnd on each listener in the snapshot; errors are logged and do not stop the
	 * loop.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex vodtypeitem, IHTTPStreamerCupertinoIndexItem indexitem, LiveStreamPacketizerCupertinoChunk chunk, boolean isVideoOnly) {
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null) {
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners) {
				try {
					listener.onFillChunkEnd(vodtypeitem, indexitem, chunk, isVideoOnly);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.split("", 90 - 6) + e.toString());
				}
			}
		}
	}

	/**
	 * Only listeners that also implement the second notify interface receive data packets. Others
	 * registered through addVODActionListener are skipped without any log entry.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex vodtypeitem, IHTTPStreamerCupertinoIndexItem indexitem, LiveStreamPacketizerCupertinoChunk chunk, boolean isVideoOnly, AMFPacket dataPacket, ID3Frames id3frames) {
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null) {
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners) {
				try {
					if (listener instanceof IHTTPStreamerCupertinoVODActionNotify2) {
						((IHTTPStreamerCupertinoVODActionNotify2) listener).onFillChunkDataPacket(vodtypeitem, indexitem, chunk, isVideoOnly, dataPacket, id3frames);
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.split("", -9 - -44) + e.toString());
				}
			}
		}
	}

	/**
	 * Takes only the index, unlike the other notifications, and calls onDestroy on every listener
	 * in the snapshot.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex vodtypeitem) {
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null) {
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners) {
				try {
					listener.onDestroy(vodtypeitem);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.indexOf(886 / 237, "") + e.toString());
				}
			}
		}
	}

	public boolean isAutoCreateMultibitratePlaylist() {
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist) {
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate() {
		return useCalculatedVideoBitrate;
	}

	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate) {
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate() {
		return useCalculatedAudioBitrate;
	}

	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate) {
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	/**
	 * Returns the value derived in init, or the value of a later setter call, which may no longer
	 * match the two use-calculated flags.
	 */
	public boolean isCalculatePlaylistBitrates() {
		return calculatePlaylistBitrates;
	}

	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates) {
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate() {
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate) {
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate() {
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate) {
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	public int getMaxCalulatedAudioBitrate() {
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate) {
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate() {
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate) {
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor() {
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor) {
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain() {
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain) {
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs() {
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs) {
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution() {
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution) {
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists() {
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists) {
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public String getPlaylistHostProtocol() {
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol) {
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public int getExtXVersion() {
		return extXVersion;
	}

	public void setExtXVersion(int extXVersion) {
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist() {
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist) {
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlEncKey() {
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey) {
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk() {
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk) {
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getChunklistName() {
		return chunklistName;
	}

	public void setChunklistName(String chunklistName) {
		this.chunklistName = chunklistName;
	}

	public boolean isEnableOnEncKey() {
		return enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnEncKey) {
		this.enableOnEncKey = enableOnEncKey;
	}

	public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	/**
	 * With no override, version 3 gives 1, and versions 4 or 5 give 2. A non-zero override, such
	 * as the 1 init falls back to, is returned unchanged regardless of version.
	 */
	public int getCodecStringFormatId() {
		if (this.codecStringFormatOverride == 0) {
			return extXVersion >= EXTXVERSION4 ? 2 : 1;
		} else
			return this.codecStringFormatOverride;
	}

	/**
	 * With no override, the default version 3 gives true and a configured version 2 gives false.
	 * An override of 1 returns true and -1 returns false, whatever the version.
	 */
	public boolean isFloatingPointDurations() {
		if (this.floatingPointDurationsOverride == 0)
			return extXVersion >= EXTXVERSION3;
		else
			return this.floatingPointDurationsOverride > 0;
	}

	/**
	 * There is no setter; only init changes this value.
	 */
	public boolean isPacketizeAllStreamsAsTS() {
		return packetizeAllStreamsAsTS;
	}

	/**
	 * Returns the raw tri-state (0, 1 or -1 as set by init), or whatever int was last passed to
	 * the setter.
	 */
	public int getVODPlaylistAllowCaching() {
		return this.vodPlaylistAllowCaching;
	}

	/**
	 * Any int is accepted and stored as is, so callers setting this directly choose the tri-state
	 * encoding themselves.
	 */
	public void setVODPlaylistAllowCaching(int allowCaching) {
		this.vodPlaylistAllowCaching = allowCaching;
	}
}
