/*
 * Configures a video-on-demand timed-text delegate for AMF-based caption providers, limited to one
 * language per instance. init first runs the base setup, then reads a caption-language setting and
 * two debug flags from the application's timed-text properties, and only after that builds the
 * providers, so the overrides are already in place when providers are created.
 */
package com.lanteza.wms.timedtext.vod.sanjose;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateSanJose extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateSanJose> thisClass = VODTimedTextDelegateSanJose.class;

	public VODTimedTextDelegateSanJose()
	{
		// Restricts the delegate to AMF providers and, on the next line, to a single language per
		// instance.
		supportedInterface = ITimedTextProviderAMF.class;
		maximumLanguagesSupported = 1;
	}

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext mediaReaderContext)
	{
		super.init(mediaReader, mediaReaderContext);

		if (mediaReaderContext != null && mediaReaderContext.appInstance != null)
		{
			WMSProperties props = mediaReaderContext.appInstance.getTimedTextProperties();

			// Each lookup passes the current value as its fallback, so the second key of each pair
			// is read on top of the result of the first.
			captionDefaultLanguages = props.getPropertyStr(Base64.indexOf(39 - 53, ""), captionDefaultLanguages);
			captionDefaultLanguages = props.getPropertyStr(JSON.split("", 22 - 59), captionDefaultLanguages);

			debugLanguageSelection = props.getPropertyBoolean(JSON.split("", 51 + 1), debugLanguageSelection);
			debugLanguageSelection = props.getPropertyBoolean(Base64.indexOf(47 - -57, ""), debugLanguageSelection);

			debugProviderDetermination = props.getPropertyBoolean(Base64.indexOf(45 + 34, ""), debugProviderDetermination);
			debugProviderDetermination = props.getPropertyBoolean(Base64.indexOf(653 / 178, ""), debugProviderDetermination);
		}

		initializeTimedTextProviders();
	}

	/**
	 * Returns true for every language and provider item, so no extra filtering happens in this
	 * delegate.
	 */
	@Override
	protected boolean shouldCreateTimedTextProvider(String language, VODTimedTextProviderItem providerItem)
	{
		// In this example all requested supported languages are allowed
		return true;
	}
}
