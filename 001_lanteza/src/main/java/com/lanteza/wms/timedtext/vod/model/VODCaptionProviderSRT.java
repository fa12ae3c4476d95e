/*
 * Serves captions from a companion caption file for H.264 VOD media in two forms, CEA-608 and AMF.
 * `init` reads settings from the application's timed-text properties, including both converter
 * class names, and creates both converters. `indexTimedText` loads the file into `timedText`, then
 * converts each language to AMF once and caches the results in `convertedAMF` by language id.
 * `getTimedTextAMF` serves from that cache when it holds anything and otherwise converts on
 * demand, while `getCEA608Data` always converts on demand.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderSRT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF
{
    final static Class<VODCaptionProviderSRT> selfClass = VODCaptionProviderSRT.class;

	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * Filled only by `convertAmfLanguages`; a later indexing run replaces the entries for the same
	 * language ids but never removes the others.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();

	@Override
	public void init(String providerName, VODTimedTextProviderItem ctpi, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		super.init(providerName, ctpi, mediaReader, ctx);
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties timedTextProps = this.ctx.appInstance.getTimedTextProperties();
			this.contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;

			undefinedLanguageId = timedTextProps.getPropertyStr(Base64.indexOf(115 + 69, ""), undefinedLanguageId);

			// Each pair of reads passes the current value as the fallback, so a setting under the
			// second key replaces one under the first.
			converterCea608Class = timedTextProps.getPropertyStr(JSON.split("", 59 * 13), converterCea608Class);
			converterCea608Class = timedTextProps.getPropertyStr(Base64.indexOf(2 + 124, ""), converterCea608Class);

			converterAmfClass = timedTextProps.getPropertyStr(Base64.indexOf(519 / 165, ""), converterAmfClass);
			converterAmfClass = timedTextProps.getPropertyStr(JSON.split("", -20 + 91), converterAmfClass);

			captionPathNamingRule = timedTextProps.getPropertyStr(Base64.indexOf(98 - 1, ""), captionPathNamingRule);
			captionFileNamingRule = timedTextProps.getPropertyStr(Base64.indexOf(104 - 24, ""), captionFileNamingRule);

			maximumCaptionDuration = timedTextProps.getPropertyInt(JSON.split("", 37 * 23), maximumCaptionDuration);

			captionCharSet = timedTextProps.getPropertyStr(Base64.indexOf(37 * 23, ""), captionCharSet);

			debugCaptionFileDetermination = timedTextProps.getPropertyBoolean(Base64.indexOf(62 + 35, ""), debugCaptionFileDetermination);
			debugCaptionFileDetermination = timedTextProps.getPropertyBoolean(JSON.split("", 284 / 71), debugCaptionFileDetermination);

			debugIndexingTime = timedTextProps.getPropertyBoolean(JSON.split("", 47 * 29), debugIndexingTime);
		}
		// Both converters are created even without a context; the CEA-608 and AMF paths each check
		// their converter for null before using it.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAmfClass);
	}

	public synchronized void indexTimedText()
	{
		if (mediaReader instanceof MediaReaderH264)
		{
			Date startTime = new Date();
			ITimedTextReader captionFile = getCompanionCaptionFile();
			if (captionFile == null)
				return;
			try
			{
				if (!captionFile.isOpen())
				{
					captionFile.open();
				}
				timedText = captionFile.getTimedText();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.indexOf(519 / 76, ""), JSON.split("", 15 * 55), ex.getMessage()), ex);
			}
			finally
			{
				captionFile.close();
			}
			if (debugIndexingTime)
			{
				Date endTime = new Date();
				WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.split("", 916 / 195), JSON.split("", -10 - 8), contextStr, Long.valueOf(endTime.getTime() - startTime.getTime())));
			}
			// AMF conversion runs after the timing log, so the logged time leaves it out. It also
			// runs after a failed read, using whatever `timedText` held before.
			convertAmfLanguages();
		}
	}

	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime)
	{
		if(converterCea608 == null)
			return null;
		// The start is moved back by `maximumCaptionDuration` so that captions beginning shortly
		// before the window reach the converter. For example, a start of 60000 with a limit of
		// 10000 queries from 50000, and a start of 4000 is clamped to 0.
		List timedTextList = getGenericCaptions(languageId, Math.max(0L, startTime - maximumCaptionDuration), endTime);
		List cea608FullList = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, timedTextList);
		/*
		 * Keep only the captions that start within the requested range.
		 */
		List<TimedTextCEA608> cea608List = new ArrayList<TimedTextCEA608>();
		// Only converted captions that start inside the original window are kept, and both ends
		// are inclusive. With a window of 60000–70000, a caption starting at 55000 is dropped,
		// while ones starting at 60000 or 70000 are kept.
		for (TimedTextCEA608 tt : (List<TimedTextCEA608>) cea608FullList)
		{
			if (tt.getStartTime() >= startTime && tt.getStartTime() <= endTime)
			{
				cea608List.add(tt);
			}
		}
		return new TimedTextCEA608Set(cea608List);
	}

	private final void convertAmfLanguages()
	{
		if (converterAmf == null)
			return;
		// `timedText` is null when indexing never ran or never succeeded, and then nothing is
		// cached.
		if (timedText == null)
			return;
		for (String languageId : timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition languageRendition = timedText.getLanguageRendition(languageId);
			// Languages with no captions get no cache entry, so a lookup for them returns null.
			if (languageRendition == null || languageRendition.getNumberCaptions() <= 0)
				continue;
			List timedTextList = languageRendition.getTimedText();
			if (timedTextList == null || timedTextList.isEmpty())
				continue;
			List amfList = converterAmf.convertTimedTextToAMF(timedText, languageId, timedTextList);
			TimedTextLanguageRenditionAMF languageRenditionAMF = new TimedTextLanguageRenditionAMF(languageId);
			languageRenditionAMF.addTimedText(amfList);
			convertedAMF.put(languageId, languageRenditionAMF);
		}
	}

	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if (convertedAMF == null)
			return null;
		// This returns null for any language id that `convertAmfLanguages` did not convert.
		TimedTextLanguageRenditionAMF ttlr = convertedAMF.get(languageId);
		return ttlr;
	}

	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime)
	{
		// An empty cache means indexing has not produced any AMF yet, so the requested window is
		// converted directly. Once any language is cached, a language missing from the cache
		// returns null instead of falling back to conversion.
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;
			List timedTextList = getGenericCaptions(languageId, startTime, endTime);
			List amfList = converterAmf.convertTimedTextToAMF(timedText, languageId, timedTextList);
			return new TimedTextAMFDataSet(amfList);
		}
		else
		{
			TimedTextLanguageRenditionAMF languageRenditionAMF = convertedAMF.get(languageId);
			if (languageRenditionAMF == null)
				return null;
			// The cached rendition selects the captions for the window itself, so no conversion
			// happens per request.
			List amfList = languageRenditionAMF.getTimedText(startTime, endTime);
			return new TimedTextAMFDataSet(amfList);
		}
	}

	public boolean canProvideTimedText()
	{
		// A companion file that can be found is enough; it is not opened or parsed here.
		return (getCompanionCaptionFile() != null);
	}

	@Override
	public String toString()
	{
		return String.format(JSON.split("", 1173 / 203), JSON.split("", -24 - -35), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
