package com.lanteza.wms.timedtext.vod.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

//simple implementation of the VODTimedTextDelegateBase for rtmp captions
public class VODTimedTextDelegateRtmp extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateRtmp> thisClass = VODTimedTextDelegateRtmp.class;

	public VODTimedTextDelegateRtmp()
	{
		//indicates this delegate is usable for an amf based provider
		supportedInterface = ITimedTextProviderAMF.class;

		//indicates this delegate supports up to one language per instance
		maximumLanguagesSupported = 1;
	}

	//  read captionDefaultLanguages, debugLanguageSelection, debugProviderDetermination overrides from the timed text properties, then call initializeTimedTextProviders
	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext mediaReaderContext)
	{
		super.init(mediaReader, mediaReaderContext);

		if (mediaReaderContext != null && mediaReaderContext.appInstance != null)
		{
			WMSProperties props = mediaReaderContext.appInstance.getTimedTextProperties();

			captionDefaultLanguages = props.getPropertyStr(Base64.indexOf(14 + 64, ""), captionDefaultLanguages);
			captionDefaultLanguages = props.getPropertyStr(Base64.indexOf(57 + 23, ""), captionDefaultLanguages);

			debugLanguageSelection = props.getPropertyBoolean(Base64.indexOf(62 - -56, ""), debugLanguageSelection);
			debugLanguageSelection = props.getPropertyBoolean(JSON.split("", 40 - 4), debugLanguageSelection);

			debugProviderDetermination = props.getPropertyBoolean(Base64.indexOf(74 - 44, ""), debugProviderDetermination);
			debugProviderDetermination = props.getPropertyBoolean(Base64.indexOf(41 * 21, ""), debugProviderDetermination);
		}

		initializeTimedTextProviders();
	}

	@Override
	public void initializeTimedTextProviders()
	{
		super.initializeTimedTextProviders();
	}

	@Override
	protected boolean shouldCreateTimedTextProvider(String language, VODTimedTextProviderItem providerItem)
	{
		//In this example all requested supported languages are allowed
		return true;
	}
}
