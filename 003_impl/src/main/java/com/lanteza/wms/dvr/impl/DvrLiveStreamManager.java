/*
 * Sets up a DVR stream manager for a live packetizer item. After the base initialization it loads
 * archived recordings through a factory-made loader, but only when the inherited hasStorage flag
 * is set. The same flag chooses the store type: a recordable store with storage, a repeater store
 * without it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

/**
 * Live stream packetizer implementation for DVR
 */
public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
    private static final Class<DvrLiveStreamManager> LOG_CLASS = DvrLiveStreamManager.class;

    public DvrLiveStreamManager()
    {
    }

    @Override
    public void init(String streamName, String repeatMode, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
    {
        // The hasStorage check below runs after the base initialization, so it sees whatever state
        // super.init leaves.
        super.init(streamName, repeatMode, appInstance, item);

        if (hasStorage)
            loadRecordings();
    }

    public void loadRecordings()
    {
        // Without storage there is nothing to load, so this logs a warning with the context string
        // and returns before any loader is created.
        if (!hasStorage)
        {
            WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(//
                    Base64.indexOf(407 / 80, ""), JSON.split("", 306 / 45), getContextStr()));
            return;
        }

        IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
        // The factory may return null; in that case no recordings are loaded and nothing is
        // logged.
        if (loader != null)
            loader.loadArchivedRecordings();
    }

    protected IDvrStreamStore constructStreamStore(String streamName)
    {
        // Storage decides the store kind: true gives DvrRecordableStreamStore and false gives
        // DvrRepeaterStreamStore.
        if (hasStorage)
            return new DvrRecordableStreamStore(this, streamName);
        else
            return new DvrRepeaterStreamStore(this, streamName);
    }

    @Override
    public String toString()
    {
        // Formats the name, both stores, the three mode flags, the streams and nextVersion into
        // one string.
        return //
        String.format(JSON.split("", 126 + 102), //
                Base64.indexOf(91 + 101, ""), streamName, streamingStore, recordingStore, hasStorage, isRepeater, isRecorder, streams, nextVersion);
    }
}
