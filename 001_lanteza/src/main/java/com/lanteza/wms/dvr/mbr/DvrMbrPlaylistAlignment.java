package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

/**
 * This class is the default implementation of the IDvrMbrPlaylistAlignment and calculates the alignment of playlists for
 * a given set of recordings defined its chunk sizes and dvr stores. This implementation does a full set of alignment
 * calculations for all the recordings set.
 */
public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase
		implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignment> thisClass = DvrMbrPlaylistAlignment.class;

	public DvrMbrPlaylistAlignment(List<Long> chunkSizes, List<IDvrStreamStore> dvrStores)
	{
		super(chunkSizes, dvrStores);

		IApplicationInstance appInstance = null;

		// this block checks whether all the recordings have video
		for (IDvrStreamStore dvrStore : dvrStores)
		{
			// need to know if tracks have video as the alignment type changes when a track has none
			if (appInstance == null)
				appInstance = dvrStore.getAppInstance();

			if (!dvrStore.hasVideo())
				alignmentType = 8;

		}

		if (appInstance != null)
		{
			WMSProperties dvrProps = appInstance.getDvrProperties();
			properties.putAll(dvrProps);
		}

		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.indexOf(42-33, ""),
				minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.indexOf(267/83, ""),
				minimumUtcTimeGapSize);
		doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.split("",61*49),
				doDebug);
		doDebug = properties.getPropertyBoolean(JSON.split("",67+106), doDebug);

		// we may explicitly force the UTC time scale for the alignment
		boolean doBaseTimeAlignment = properties.getPropertyBoolean(JSON.split("",-23-45), false);
		if (doBaseTimeAlignment)
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(dvrStores);
	}

	@Override
	public void recalculateAlignment(boolean fullAlignment)
	{
		DvrMbrAlignmentResolver alignmentResolver = new DvrMbrAlignmentResolver(this);
		if (fullAlignment)
			alignmentResolver.createAlignment();
		else
			alignmentResolver.updateAlignment();
	}
}
