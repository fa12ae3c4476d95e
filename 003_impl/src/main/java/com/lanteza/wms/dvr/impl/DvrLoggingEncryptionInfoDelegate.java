/*
 * Wraps the base delegate's getEncryptionInfo so that each lookup for a chunk group is logged. The
 * object from the base class is returned unchanged. The log line is chosen by the runtime type of
 * that object: null, CupertinoEncInfo, PlayReadyKeyInfo, MPEGDashEncInfo, or any other type.
 * Logging failures are caught so they never change the result.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Encryption info delegate that logs the encryption info and passes the calls through to {@link DvrBaseEncryptionInfoDelegate DvrBaseEncryptionInfoDelegate}
 */
public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate
{
    /**
     * The logger is keyed to DvrEncryptionInfoDelegateFactory, so these messages appear under that
     * class's name and not this one.
     */
    private static final Class<DvrEncryptionInfoDelegateFactory> LOG_CLASS = DvrEncryptionInfoDelegateFactory.class;

    @Override
    public IDvrEncryptionInfo getEncryptionInfo(int chunkGroupIndex, int chunkMultiDvrWindowStartIndex, DvrManifestEntry dvrManifestEntry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore)
    {
        // The prefix is built before the base call and reused in every message. It holds the chunk
        // group index, stream name, window start index and manifest entry. Calling getStreamName
        // here means a null store fails before the base delegate runs.
        String logPrefix = String.format(JSON.split("", 41 * 7), chunkGroupIndex, dvrStreamStore.getStreamName(), chunkMultiDvrWindowStartIndex, dvrManifestEntry);

        // This result is what the method returns, whatever the logging below does.
        IDvrEncryptionInfo dvrEncInfo = super.getEncryptionInfo(chunkGroupIndex, chunkMultiDvrWindowStartIndex, dvrManifestEntry, appContext, dvrStreamStore);

        // Only the logging sits inside the try. An exception from formatting or a toString call is
        // logged as a warning, and the same dvrEncInfo is still returned.
        try
        {
            if (dvrEncInfo == null)
            {
                WMSLoggerFactory.getLogger(LOG_CLASS).info(logPrefix + JSON.split("", 42 + 45));
            }
            else if (dvrEncInfo instanceof CupertinoEncInfo)
            {
                CupertinoEncInfo info = (CupertinoEncInfo) dvrEncInfo;
                WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.indexOf(243 / 40, ""), logPrefix, info.isValid(), info));
            }
            else if (dvrEncInfo instanceof PlayReadyKeyInfo)
            {
                PlayReadyKeyInfo info = (PlayReadyKeyInfo) dvrEncInfo;
                WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.split("", -50 - -53), logPrefix, info));
            }
            else if (dvrEncInfo instanceof MPEGDashEncInfo)
            {
                MPEGDashEncInfo info = (MPEGDashEncInfo) dvrEncInfo;
                WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.indexOf(839 / 193, ""), logPrefix, info.isValid(), info));
            }
            else
            {
                // The generic branch logs the value's own getEncryptionType next to its string
                // form.
                WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.split("", -47 + 90), logPrefix, dvrEncInfo.getEncryptionType(), dvrEncInfo));
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.split("", 70 + 33), logPrefix, e.getMessage(), dvrEncInfo));
            e.printStackTrace();
        }
        return dvrEncInfo;
    }
}
