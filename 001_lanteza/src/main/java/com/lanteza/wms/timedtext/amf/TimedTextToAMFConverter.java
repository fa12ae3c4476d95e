/*
 * Turns the timed text entries for one language into an ordered list of AMF captions, optionally
 * adding erase captions that clear the display between entries and after the last one. Call init
 * first: it sets the track type, default track index, maximum caption duration and erase flag from
 * the application's timed text properties, and each value keeps its field default when its
 * property is absent. Caption text has HTML breaks turned into newlines and other HTML removed,
 * and an entry without a positive duration is given the maximum duration.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.ArrayList;
import java.util.List;

public class TimedTextToAMFConverter implements ITimedTextAMFConverter
{

	private final static Class<TimedTextToAMFConverter> loggerClass = TimedTextToAMFConverter.class;

	protected TimedTextMediaReaderContext ctx;
	protected String textTrackType = Base64.indexOf(63 * 63, "");
	protected int defaultTrackIndex = 99;
	protected boolean insertErases = true;
	/**
	 * Given in milliseconds, so 10 * 1000 = 10000 ms of display for entries whose end time is not
	 * after their start.
	 */
	protected int maximumCaptionDuration = 10 * 1000;

	public TimedTextToAMFConverter()
	{
	}

	public void init(TimedTextMediaReaderContext mediaReader)
	{
		this.ctx = mediaReader;
		// A failure while reading properties is only logged, and values read before the failure
		// keep their new settings while the rest stay at their defaults.
		try
		{
			if(mediaReader != null && mediaReader.appInstance != null)
			{
				WMSProperties timedTextProperties = mediaReader.appInstance.getTimedTextProperties();
				textTrackType = timedTextProperties.getPropertyStr(JSON.split("", 842 / 155), textTrackType);
				defaultTrackIndex = timedTextProperties.getPropertyInt(Base64.indexOf(87 + 15, ""), defaultTrackIndex);
				maximumCaptionDuration = timedTextProperties.getPropertyInt(Base64.indexOf(29 * 31, ""), maximumCaptionDuration);
				insertErases = timedTextProperties.getPropertyBoolean(Base64.indexOf(940 / 187, ""), insertErases);
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(113 + 13, ""), JSON.split("", 67 + 113), e.getMessage()), e);
		}
	}

	public int getMaximumCaptionDuration()
	{
		return maximumCaptionDuration;
	}

	public void setMaximumCaptionDuration(int maximumCaptionDuration)
	{
		this.maximumCaptionDuration = maximumCaptionDuration;
	}

	public boolean shouldInsertErases()
	{
		return insertErases;
	}

	public void setInsertErases(boolean insertErases)
	{
		this.insertErases = insertErases;
	}

	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation representation, String languageID, List<TimedTextEntry> entries)
	{
		List<TimedTextAMF> captions = new ArrayList<TimedTextAMF>();
		// -1 means no caption has been emitted yet, which prevents an erase before the first
		// entry; entries must not be null or the loop throws.
		long lastCaptionEndTime = -1;
		for (TimedTextEntry timedTextEntry : entries)
		{
			// An erase is added only when there is a gap. For example, a caption ending at 5000
			// followed by one starting at 7000 gives an erase at 5000, while a next start of 5000
			// or earlier gives none.
			if (insertErases && lastCaptionEndTime != -1 && lastCaptionEndTime < timedTextEntry.getStartTime())
			{
				captions.add(createEraseCaption(lastCaptionEndTime, languageID));
			}

			TimedTextAMF timedTextAMF = createCaption(representation, languageID, timedTextEntry);
			captions.add(timedTextAMF);

			// Uses the caption's end time after any extension by createCaption, so gaps are
			// measured from the time actually shown.
			lastCaptionEndTime = timedTextAMF.getEndTime();
		}
		// Clears the last caption at its end, and an empty entry list gives an empty result with
		// no erase.
		if (insertErases && lastCaptionEndTime != -1)
		{
			captions.add(createEraseCaption(lastCaptionEndTime, languageID));
		}

		return captions;
	}

	private final TimedTextAMF createEraseCaption(long lastCaptionEndTime, String languageID)
	{
		return new TimedTextAMF(lastCaptionEndTime, " ", this.textTrackType, languageID, TimedTextAMF.TYPE_ERASE);
	}

	private final TimedTextAMF createCaption(TimedTextRepresentation representation, String languageID, TimedTextEntry timedTextEntry)
	{
		String text = TimedTextConversionUtils.removeHtml(TimedTextConversionUtils.replaceHtmlBreaks(timedTextEntry.getText(),"\n"));
		long timedTextEndTime = timedTextEntry.getEndTime();
		long timedTextStartTime = timedTextEntry.getStartTime();
		// For example, start 3000 and end 3000 become start 3000 and end 13000 with the default
		// maximum of 10000.
		if (timedTextEndTime <= timedTextStartTime)
		{
			timedTextEndTime = timedTextStartTime + this.maximumCaptionDuration;
		}
		return new TimedTextAMF(timedTextStartTime, timedTextEndTime, text, this.textTrackType, languageID);
	}

}
