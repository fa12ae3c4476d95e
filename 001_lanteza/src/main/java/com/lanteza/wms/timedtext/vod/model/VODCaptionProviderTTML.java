/*
 * Loads captions from a companion caption file for H.264 media and serves them in two forms:
 * CEA-608 sets and AMF data sets. init reads settings from the application instance's timed-text
 * properties and builds one converter for each form. indexTimedText opens the reader, stores its
 * timed text and converts each non-empty language rendition to AMF into convertedAMF.
 * getCEA608Data converts on every call. getTimedTextAMF slices the stored AMF, or converts the
 * requested window directly if nothing was stored.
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

public class VODCaptionProviderTTML extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF
{
	static final Class<VODCaptionProviderTTML> selfClass = VODCaptionProviderTTML.class;
	
	protected ITimedTextCEA608Converter converterCea608 = null;
	protected ITimedTextAMFConverter converterAmf = null;
	/**
	 * Keyed by language id and filled only by convertLanguageRenditionsToAMF; while it is empty,
	 * getTimedTextAMF converts captions on demand instead.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	
	
	
	@Override
	public void init(String instanceName, VODTimedTextProviderItem providerItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		super.init(instanceName, providerItem, mediaReader, ctx);
		
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties appInstProps = this.ctx.appInstance.getTimedTextProperties();
			contextStr = ctx.appInstance.getContextStr()+""+ctx.mediaName;

			// Each lookup passes the field's current value as its default, so a missing property
			// leaves that setting unchanged.
			undefinedLanguageId = appInstProps.getPropertyStr(Base64.indexOf(-51 - -32, ""), undefinedLanguageId);
			
			// Two keys feed the same field in turn; the second wins when set, because its default
			// is the result of the first.
			converterCea608Class = appInstProps.getPropertyStr(JSON.split("", 191 / 39), converterCea608Class);
			converterCea608Class = appInstProps.getPropertyStr(Base64.indexOf(-64 - 32, ""), converterCea608Class);
			converterAmfClass = appInstProps.getPropertyStr(JSON.split("", 62 + 37), converterAmfClass);
			converterAmfClass = appInstProps.getPropertyStr(JSON.split("", 29 * 39), converterAmfClass);

			captionPathNamingRule = appInstProps.getPropertyStr(Base64.indexOf(943 / 159, ""), captionPathNamingRule);
			captionFileNamingRule = appInstProps.getPropertyStr(Base64.indexOf(-29 - -31, ""), captionFileNamingRule);
			captionCharSet = appInstProps.getPropertyStr(JSON.split("", -13 - 38), captionCharSet);
			maximumCaptionDuration = appInstProps.getPropertyInt(Base64.indexOf(417 / 71, ""), maximumCaptionDuration);
			debugCaptionFileDetermination = appInstProps.getPropertyBoolean(Base64.indexOf(998 / 167, ""), debugCaptionFileDetermination);
			debugCaptionFileDetermination = appInstProps.getPropertyBoolean(JSON.split("", 99 / 33), debugCaptionFileDetermination);
			debugIndexingTime = appInstProps.getPropertyBoolean(Base64.indexOf(47 * 63, ""), debugIndexingTime);
		}
		
		// The converters are built even when ctx or appInstance is null, from whatever class names
		// the fields hold; callers treat a null converter as having no output.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx,converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx,converterAmfClass);
	}
	
	
	public synchronized void indexTimedText()
	{
		if (!(mediaReader instanceof MediaReaderH264))
			return;			// companion caption files are only handled for h.264

		Date modStart = new Date();
		
		// With no companion file the method returns early, leaving timedText and convertedAMF
		// unchanged.
		ITimedTextReader ttReader = getCompanionCaptionFile();
		if (ttReader == null)
			return;

		try
		{
			// The reader is opened only if needed; the finally block closes it even when open or
			// conversion throws.
			if (!ttReader.isOpen())
				ttReader.open();
			
			timedText = ttReader.getTimedText();
			if (timedText != null)
				convertLanguageRenditionsToAMF();
		}
		catch(Exception ex)
		{
			// Failures are logged, not rethrown, so timedText may already be replaced while the
			// AMF conversion is incomplete.
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.split("", 774 / 157), Base64.indexOf(31 * 19, ""), ex.getMessage()), ex);
		}
		finally
		{
			ttReader.close();
		}
		
		if (debugIndexingTime)
		{
			Date modEnd = new Date();
			// The elapsed milliseconds cover the file lookup, the read and the AMF conversion.
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.split("", 40 + 28), Base64.indexOf(391 / 77, ""), contextStr, Long.valueOf(modEnd.getTime() - modStart.getTime())));
		}
	}

	
	
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime)
	{
		if (converterCea608 == null)
			return null;
		
		// The query start is moved back by maximumCaptionDuration and clamped at zero, so captions
		// that began earlier but may still be showing reach the converter. For example, startTime
		// 3000 with a duration of 5000 queries from 0.
		List ttList = getGenericCaptions(languageId, Math.max(0L, startTime-maximumCaptionDuration), endTime);
		List<TimedTextCEA608> ceaList = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, ttList);
		
		List<TimedTextCEA608> ceaReturnList = new ArrayList<TimedTextCEA608>();
		
		for(TimedTextCEA608 cea:ceaList)
		{
			// Only entries whose start falls inside the requested range, with both ends included,
			// are returned; earlier ones served only as context.
			if (cea.getStartTime() >= startTime && cea.getStartTime() <= endTime)
				ceaReturnList.add(cea);
		}
		
		return new TimedTextCEA608Set(ceaReturnList);
	}
	
	private final void convertLanguageRenditionsToAMF()
	{
		if (converterAmf == null)
			return;
		if (timedText == null)
			return;
			
		for(String languageId:timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition rendition = timedText.getLanguageRendition(languageId);
			// Languages with no captions get no map entry, so getTimedTextAMF returns null for
			// them once any other language was stored.
			if (rendition != null && rendition.getNumberCaptions() > 0)
			{
				List ttList = rendition.getTimedText();
				if (ttList != null && !ttList.isEmpty())
				{
					List amfList = converterAmf.convertTimedTextToAMF(timedText, languageId, ttList);
					
					TimedTextLanguageRenditionAMF amfRendition = new TimedTextLanguageRenditionAMF(languageId);
					amfRendition.addTimedText(amfList);
					
					convertedAMF.put(languageId, amfRendition);
				}
			}
		}
	}
	
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if (convertedAMF == null)
			return null;
		
		// Returns null for a language that was never converted.
		return convertedAMF.get(languageId);
	}

	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime)
	{
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;
			
			// If no amf was created for media then we will convert from scratch
			List ttList = getGenericCaptions(languageId, startTime, endTime);
			List amfList = converterAmf.convertTimedTextToAMF(timedText, languageId, ttList);
			return new TimedTextAMFDataSet(amfList);
		}
		else
		{
			TimedTextLanguageRenditionAMF amfRendition = convertedAMF.get(languageId);
			if (amfRendition == null)
				return null;
			// The stored rendition supplies only the captions for the requested time range.
			List amfList = amfRendition.getTimedText(startTime, endTime);
			return new TimedTextAMFDataSet(amfList);
		}
	}

	public boolean canProvideTimedText()
	{
		// Only checks that a companion file was found; the reader is not opened here.
		ITimedTextReader ttReader = getCompanionCaptionFile();
		return ttReader != null;
	}
	
	@Override
	public String toString() 
	{ 
		// Formats a label with the supported language ids and file extensions, each rendered as a
		// list.
		return String.format(JSON.split("", 39 - 56)
				, Base64.indexOf(26 - 9, ""), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
