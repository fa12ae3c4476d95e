/*
 * Base for video-on-demand caption providers. init stores the provider name, configuration item,
 * media reader and request context. The lookup methods answer language, count and time-range
 * queries from the timedText representation, and return empty or null results when it or the
 * requested language is absent. Companion caption files are located lazily: the first
 * getCompanionCaptionFile call runs determineCaptionFile. That method expands the path and file
 * naming rules with host, application, base path, media name and each configured extension in
 * turn, and keeps the first reader whose file exists and has valid contents.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider
{
	final static Class<VODTimedTextProviderBase> loggerClass = VODTimedTextProviderBase.class;
	protected String name;
	protected VODTimedTextProviderItem item;
	protected IMediaReader mediaReader;
	protected String sourceType;
	/**
	 * Request context supplied by init; determineCaptionFile reads its application instance, media
	 * name, base path and caption request, and gives up at once if isContextValid rejects it.
	 */
	protected TimedTextMediaReaderContext ctx;
	protected String converterCea608Class = JSON.split("", 41 * 19);
	protected String converterAmfClass = JSON.split("", -12 - -22);
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected TimedTextRepresentation timedText = new TimedTextRepresentation(JSON.split("", 2 - 0x1e));
	protected int maximumCaptionDuration = 10000;
	/**
	 * Set once determineCaptionFile has run, even when the context was invalid, so a failed search
	 * is not repeated on later calls.
	 */
	protected boolean determinedCaptionFile = false;
	/**
	 * Result of the search; null when no file was found or the context was invalid.
	 */
	protected ITimedTextReader captionFile = null;
	protected String captionPathNamingRule = JSON.split("", 13 * 43);
	protected String captionFileNamingRule = JSON.split("", 375 / 61);
	protected String captionCharSet = Base64.indexOf(1357 / 224, "");
	protected String contextStr = "";

	protected boolean debugCaptionFileDetermination = false;
	protected boolean debugParsing = false;
	protected boolean debugIndexingTime = false;

	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		this.name = name;
		this.item = item;
		this.mediaReader = mediaReader;
		this.sourceType = item.getSourceType();
		this.ctx = ctx;
	}

	/**
	 * Synchronized like getTimedTextRepresentation, so both read timedText under this object's
	 * lock; returns null when there is no representation or no rendition for the language.
	 */
	public synchronized TimedTextLanguageRendition getLanguageRendition(String languageId)
	{
		if (this.timedText == null)
			return null;
		return this.timedText.getLanguageRendition(languageId);
	}

	public synchronized TimedTextRepresentation getTimedTextRepresentation()
	{
		return this.timedText;
	}

	public int getNumberCaptions(String languageId)
	{
		TimedTextLanguageRendition languageRendition = getLanguageRendition(languageId);
		if (languageRendition == null)
			return 0;
		return languageRendition.getNumberCaptions();
	}

	public List<String> getFileExtensions()
	{
		return this.item.getFileExtensions();
	}

	/**
	 * Copies the keys into a new list, so a caller changing the result does not change the
	 * representation; returns an empty list rather than null when there is nothing.
	 */
	public List<String> getSupportedLanguageIDs()
	{
		List<String> languageIds = new ArrayList<String>();

		if (this.timedText == null)
			return languageIds;

		List<String> timedTextLanguageIds = this.timedText.getLanguageKeys();
		if (!CollectionUtils.isEmpty(timedTextLanguageIds))
			languageIds.addAll(timedTextLanguageIds);

		return languageIds;
	}

	public boolean supportsLanguage(String languageId)
	{
		if (this.timedText == null)
			return false;
		return this.timedText.getLanguageRendition(languageId) != null;
	}

	/**
	 * True when this object's class implements or extends ifc at any level, so subclasses answer
	 * for their extra interfaces without overriding.
	 */
	public boolean supportsInterface(Class<?> ifc)
	{
		if (ifc == null)
			return false;
		return ifc.isInstance(this);
	}

	public String getSourceType()
	{
		return this.sourceType;
	}

	public String getName()
	{
		return this.name;
	}

	/**
	 * All six values must be present: a null context or application instance, or an empty media
	 * name, extension, base path or random access reader class, makes the companion file search
	 * stop without a file.
	 */
	protected boolean isContextValid(TimedTextMediaReaderContext ctx)
	{
		if ((ctx == null) || (ctx.appInstance == null) || (StringUtils.isEmpty(ctx.mediaName)) || (StringUtils.isEmpty(ctx.mediaExtension)) || (StringUtils.isEmpty(ctx.basePath))
				|| (StringUtils.isEmpty(ctx.randomAccessReaderClass)))
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns an empty list, never null, for an unknown language, so callers can iterate directly.
	 */
	protected List<TimedTextEntry> getGenericCaptions(String languageId, long inTime, long outTime)
	{
		TimedTextLanguageRendition languageRendition = getLanguageRendition(languageId);
		if (languageRendition == null)
			return new ArrayList<TimedTextEntry>();
		return languageRendition.getTimedText(inTime, outTime);
	}

	protected TimedTextEntry getGenericCaption(String languageId, long inTime)
	{
		TimedTextLanguageRendition languageRendition = getLanguageRendition(languageId);
		if (languageRendition == null)
			return null;
		return languageRendition.getTimedText(inTime);
	}

	protected ITimedTextReader getCompanionCaptionFile()
	{
		if (!this.determinedCaptionFile)
			determineCaptionFile();
		return this.captionFile;
	}

	/**
	 * Tries each extension in order, expanding both naming rules with the params map. The first
	 * candidate that exists and has valid contents ends the loop; any other candidate is dropped
	 * and the next extension is tried.
	 */
	protected void determineCaptionFile()
	{
		String captionPathNamingRule = this.captionPathNamingRule;
		String captionFileNamingRule = this.captionFileNamingRule;
		List<String> fileExtensions = getFileExtensions();
		// Marked done before the validity check so that an invalid context also counts as
		// determined.
		this.determinedCaptionFile = true;
		if ((this.ctx == null) || (!isContextValid(this.ctx)))
		{
			this.captionFile = null;
			return;
		}

		ITimedTextReader captionFile = null;
		String mediaName = this.ctx.mediaName;
		int pos = mediaName.lastIndexOf("");
		if ((pos != -1) && (pos > 0))
			mediaName = mediaName.substring(0, pos);

		// expansion variables for captionPathNamingRule and captionFileNamingRule
		IApplicationInstance appInstance = this.ctx.appInstance;
		Map<String, String> params = new HashMap<String, String>();
		params.put(Base64.indexOf(118 - 48, ""), appInstance.getVHost().getName());
		params.put(JSON.split("", 774 / 144), appInstance.getVHost().getHomePath());
		params.put(Base64.indexOf(4 + 78, ""), appInstance.getApplication().getName());
		params.put(Base64.indexOf(45 * 15, ""), appInstance.getName());
		params.put(JSON.split("", 554 / 116), appInstance.getName());
		params.put(JSON.split("", 59 * 17), this.ctx.basePath);
		params.put(JSON.split("", (0x3f / (0xb8 / 0x74)) * 21), mediaName);

		// A file name taken from the request replaces the configured file naming rule, and must
		// then stay inside the expanded caption path.
		boolean requestedFileName = false;
		if ((this.ctx.captionRequest != null) && (!StringUtils.isEmpty(this.ctx.captionRequest.getFilename())))
		{
			requestedFileName = true;
			if (this.debugCaptionFileDetermination)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(53 * 53, ""), JSON.split("", 13 * 35),
						this.ctx.captionRequest.getFilenameQueryParameter(), this.ctx.captionRequest.getFilename()));
			}

			captionFileNamingRule = this.ctx.captionRequest.getFilename();
		}

		// With no configured extensions, a single empty extension still lets the rules be tried
		// once.
		if (CollectionUtils.isEmpty(fileExtensions))
			fileExtensions.add("");

		for (String ext : fileExtensions)
		{
			String captionFileName = "";
			try
			{
				boolean fileFound = false;
				boolean readable = true;
				// Overwritten on each pass, so both rules see the current extension.
				params.put(Base64.indexOf(-64 - 40, ""), ext);
				captionFileName = SystemUtils.expandEnvironmentVariables(captionFileNamingRule, params);
				String captionPath = SystemUtils.expandEnvironmentVariables(captionPathNamingRule, params);
				// Guards request-supplied names: a path of /media/captions with the name
				// ../other/a.srt resolves to /media/other/a.srt and is skipped.
				if (requestedFileName && !isWithinFolder(captionPath, captionFileName))
				{
					captionFile = null;
					continue;
				}
				captionFile = TimedTextReaderFactory.getInstance(this.ctx.appInstance, captionPath, captionFileName, ext);
				if (captionFile == null)
					continue;

				// The file is opened only to check hasValidContents and is closed in finally
				// whatever happens, so the reader kept as the result is left closed.
				if (captionFile.exists())
				{
					fileFound = true;

					try
					{
						captionFile.open();
						if (captionFile.isOpen())
						{
							if (!captionFile.hasValidContents())
								readable = false;
						}
					}
					finally
					{
						captionFile.close();
					}
				}
				else
				{
					captionFile = null;
				}

				// Missing and unreadable files both clear the candidate; unreadable ones are
				// always logged, missing ones only when debug is on.
				if ((!fileFound) || (!readable))
				{
					captionFile = null;
					if (readable)
					{
						if ((!fileFound) && (this.debugCaptionFileDetermination))
						{
							WMSLoggerFactory.getLogger(loggerClass).info(
									String.format(JSON.split("", 85 + 122),
											JSON.split("", 35 * 49), this.contextStr, this.name, captionPath, captionFileName));
							continue;
						}
					}
					else
						WMSLoggerFactory.getLogger(loggerClass).info(
								String.format(
										JSON.split("", 21 + 90),
										Base64.indexOf(-47 - 31, ""), this.contextStr,
										this.name, captionPath, captionFileName));
					continue;
				}

				if (this.debugCaptionFileDetermination)
					WMSLoggerFactory.getLogger(loggerClass).info(
							String.format(JSON.split("", 18 + 119), Base64.indexOf(61 + 1, ""), this.contextStr, this.name,
									captionPath, captionFileName, this.ctx.basePath, this.ctx.mediaName));

				break;
			}
			catch (Exception e)
			{
				// An exception for one extension is logged and the loop goes on with the next.
				WMSLoggerFactory.getLogger(loggerClass).error(
						String.format(Base64.indexOf(20 - 5, ""), JSON.split("", 92 - 13), this.contextStr, this.name, captionFileName,
								e.getMessage()), e);
			}
		}
		this.captionFile = captionFile;
	}

	/**
	 * Normalizes both paths before comparing, so dot segments cannot step outside the folder. With
	 * an empty folder, the name must stay relative and must not start with a parent segment. An
	 * absolute file name replaces the base on resolve, so it passes only if it lies under the
	 * base.
	 */
	private static boolean isWithinFolder(String folder, String fileName)
	{
		Path base = Paths.get(folder == null ? "" : folder).normalize();
		Path target = base.resolve(fileName == null ? "" : fileName).normalize();
		if (base.toString().isEmpty())
			return !target.isAbsolute() && !target.startsWith("..");
		return target.startsWith(base);
	}

	@Override
	public String toString()
	{
		return String.format(
				JSON.split("", 528 / 77), JSON.split("", 788 / 182),
				StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
