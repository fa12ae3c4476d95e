package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Asked by the media caster watchdog whether each media caster is healthy, and before one is reset.
 */
public interface IMediaCasterValidateMediaCaster
{
	/**
	 * The start and stop calls wrap the per media caster checks of one validation pass on an
	 * application instance.
	 */
	public void onValidateMediaCastersStart(IApplicationInstance appInstance);

	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);

	public void onValidateMediaCastersStop(IApplicationInstance appInstance);

	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
}
