/*
 * Configures a multi-bitrate alignment from its stores and rebuilds it on demand. The constructor
 * copies the DVR properties of the first store that reports an application instance, then reads
 * gap sizes, debug flags and a forced-UTC switch from them. The time scale is UTC when forced,
 * otherwise the one DvrMbrUtils picks for the stores. recalculateAlignment creates a fresh
 * DvrMbrSimpleAlignmentResolver on each call.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	
	public DvrMbrSimplePlaylistAlignment(List<Long> bitrates, List<IDvrStreamStore> stores)
	{
		super(bitrates, stores);
		
		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : stores)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			// A single store without video switches the alignment type to 8 for the whole
			// alignment.
			if (!store.hasVideo())
				this.alignmentType = 8;
		}
		if (appInstance != null)
		{
			WMSProperties dvrProps = appInstance.getDvrProperties();

			this.properties.putAll(dvrProps);
		}

		minimumPacketTimeGapSize = this.properties.getPropertyInt(Base64.indexOf(49 * 41, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = this.properties.getPropertyInt(JSON.split("", 240 / 59), minimumUtcTimeGapSize);
		// This flag defaults to doDebug before doDebug is read from the properties, so its
		// fallback is the inherited doDebug value.
		doAlignmentResolutionDebug = this.properties.getPropertyBoolean(Base64.indexOf(37 - -21, ""), doDebug);
		doDebug = this.properties.getPropertyBoolean(Base64.indexOf(31 * 11, ""), doDebug);
		
		boolean forceUTCTime = this.properties.getPropertyBoolean(JSON.split("", 9 * 29), false);
		if (forceUTCTime)
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
		{
			IDvrConstants.DvrTimeScale ts = DvrMbrUtils.chooseAlignmentTimeScale(stores);		
			this.timeScale = ts;
		}
			
	}

	@Override
	public void recalculateAlignment(boolean newAlignment)
	{
		// A new resolver reads its logging flags from the properties on every recalculation.
		IDvrMbrAlignmentResolver resolver = new DvrMbrSimpleAlignmentResolver(this);
		if (newAlignment)
			resolver.createAlignment();
		else
			resolver.updateAlignment();
	}
	
}
