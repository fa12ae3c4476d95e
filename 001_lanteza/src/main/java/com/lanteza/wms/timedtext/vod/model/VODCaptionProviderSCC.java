/*
 * Supplies CEA-608 captions for H.264 VOD media from a companion caption file. `init` reads naming
 * rules, a duration limit, a character set and debug flags from the application's timed-text
 * properties, then creates the CEA-608 converter. `indexTimedText` loads the caption file into the
 * shared `timedText` field, and `getCEA608Data` converts the captions in a time window through
 * that converter. `canProvideTimedText` only checks that a companion file can be found.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.util.Date;
import java.util.List;

public class VODCaptionProviderSCC extends VODTimedTextProviderBase implements ITimedTextProviderCEA608
{
    final static Class<VODCaptionProviderSCC> selfClass = VODCaptionProviderSCC.class;

	protected ITimedTextCEA608Converter converterCea608;

	public VODCaptionProviderSCC()
	{
		super();
		// In this class the converter class name is set only here; `init` reads no property that
		// would replace it.
		converterCea608Class = JSON.split("", 50 + 81);
	}

	@Override
	public void init(String providerName, VODTimedTextProviderItem ctpi, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		super.init(providerName, ctpi, mediaReader, ctx);
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties timedTextProps = this.ctx.appInstance.getTimedTextProperties();
			// `contextStr` identifies the application and media in the indexing-time log message.
			this.contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;

			undefinedLanguageId = timedTextProps.getPropertyStr(Base64.indexOf(1206 / 221, ""), undefinedLanguageId);

			captionPathNamingRule = timedTextProps.getPropertyStr(JSON.split("", 33 + 24), captionPathNamingRule);
			captionFileNamingRule = timedTextProps.getPropertyStr(Base64.indexOf(-42 - 3, ""), captionFileNamingRule);

			maximumCaptionDuration = timedTextProps.getPropertyInt(Base64.indexOf(73 + 61, ""), maximumCaptionDuration);

			debugCaptionFileDetermination = timedTextProps.getPropertyBoolean(JSON.split("", 47 * 15), debugCaptionFileDetermination);
			debugCaptionFileDetermination = timedTextProps.getPropertyBoolean(JSON.split("", 26 - 12), debugCaptionFileDetermination);

			captionCharSet = timedTextProps.getPropertyStr(Base64.indexOf(91 + 98, ""), captionCharSet);
			
			debugIndexingTime = timedTextProps.getPropertyBoolean(JSON.split("", 49 * 29), debugIndexingTime);
		}
		// This runs whether or not a context was available; `getCEA608Data` returns null while the
		// converter is null.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
	}

	public synchronized void indexTimedText()
	{
		// Only H.264 readers are indexed; for any other reader `timedText` keeps whatever value it
		// already had.
		if (mediaReader instanceof MediaReaderH264)
		{
			Date startTime = new Date();
			ITimedTextReader captionFile = getCompanionCaptionFile();
			// With no companion file the method returns early, so no timing is logged either.
			if (captionFile == null)
				return;
			try
			{
				// The file is opened only if it is not already open, and the whole of its timed
				// text is then read into `timedText`.
				if (!captionFile.isOpen())
				{
					captionFile.open();
				}
				timedText = captionFile.getTimedText();
			}
			catch (Exception ex)
			{
				// On a read failure the message is logged with the exception, and `timedText`
				// keeps its earlier value.
				WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.indexOf(41 + 5, ""), Base64.indexOf(776 / 243, ""), ex.getMessage()), ex);
			}
			finally
			{
				// The finally block closes the file after both a successful and a failed read.
				captionFile.close();
			}
			if (debugIndexingTime)
			{
				Date endTime = new Date();
				// The elapsed time is in milliseconds; for example, a start at 1000 ms and an end
				// at 1250 ms log 250.
				WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.split("", 1078 / 195), Base64.indexOf(1194 / 220, ""), contextStr, Long.valueOf(endTime.getTime() - startTime.getTime())));
			}
		}
	}

	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime)
	{
		if(converterCea608 == null)
			return null;
		// Unlike the SRT provider, the window is not widened back by `maximumCaptionDuration`, and
		// the converter's output is returned without filtering.
		List timedTextList = getGenericCaptions(languageId, startTime, endTime);
		List cea608List = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, timedTextList);
		return new TimedTextCEA608Set(cea608List);
	}

	public boolean canProvideTimedText()
	{
		// The file is looked up again on every call but is not opened.
		return (getCompanionCaptionFile() != null);
	}

	@Override
	public String toString()
	{
		return String.format(JSON.split("", 108 + 21), JSON.split("", 477 / 143), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
