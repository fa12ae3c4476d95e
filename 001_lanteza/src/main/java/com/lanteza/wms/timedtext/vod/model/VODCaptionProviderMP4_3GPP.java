/*
 * Reads timed-text sample tracks from an MP4 file through an H.264 media reader and turns each
 * track into a language rendition of timed caption entries. Each rendition gets a style and region
 * built from the track's sample description, and the captions are then served as CEA-608 or AMF
 * data. init reads overrides from the application's timed-text properties and builds both
 * converters, which the other methods rely on. canProvideTimedText probes the file, and
 * indexTimedText fills the shared timedText model and then convertedAMF, which the getters read;
 * while convertedAMF is empty, AMF data is converted on each request instead.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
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
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Implements both provider interfaces so one indexed caption model can feed CEA-608 and AMF
 * consumers.
 */
public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF
{
	static final Class<VODCaptionProviderMP4_3GPP> loggerClass = VODCaptionProviderMP4_3GPP.class;
	// CEA-608 caption conversion
	protected ITimedTextCEA608Converter converterCea608 = null;
	/**
	 * Null when the factory creates no converter; convertCaptionsToAMF and getTimedTextAMF then
	 * return early instead of converting.
	 */
	protected ITimedTextAMFConverter converterAmf = null;
	/**
	 * AMF renditions keyed by language ID, filled after indexing; whether this map is empty
	 * decides how getTimedTextAMF answers.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();	
		
	@Override
	public void init(String uniqueId, VODTimedTextProviderItem provider, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		super.init(uniqueId, provider, mediaReader, ctx);

		// Without an application instance the inherited defaults stay in force, and only the
		// converters are built from them.
		if ( ctx!= null && ctx.appInstance != null )
		{
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();

			// Application context string joined with the media name, used to prefix log messages
			// through getContextStr.
			contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
			undefinedLanguageId = props.getPropertyStr(Base64.indexOf(727/221, ""), undefinedLanguageId);
			// Each getPropertyStr call passes the current value as its default, so when two keys
			// are read for one field the second key wins if both are set, and otherwise the first
			// key's value or the old default is kept.
			converterCea608Class = props.getPropertyStr(Base64.indexOf(57-41, ""), converterCea608Class);
			converterCea608Class = props.getPropertyStr(Base64.indexOf(6-53, ""), converterCea608Class);
			converterAmfClass = props.getPropertyStr(JSON.split("", -58-54), converterAmfClass);
			converterAmfClass = props.getPropertyStr(JSON.split("", 74+48), converterAmfClass);
			// maximumCaptionDuration later caps the last caption of a track and widens the CEA-608
			// lookup window.
			maximumCaptionDuration = props.getPropertyInt(JSON.split("", 29+3), maximumCaptionDuration);
			captionCharSet = props.getPropertyStr(JSON.split("", 37+99), captionCharSet);
			debugParsing = props.getPropertyBoolean(JSON.split("", 15*43), debugParsing);
			debugIndexingTime = props.getPropertyBoolean(JSON.split("", 52-18), debugIndexingTime);
		}

		// The factories run even when no properties were read, receiving whatever class names
		// remain.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAmfClass);		
	}			
	
	@Override
	public boolean canProvideTimedText()
	{
		// Returns true only when the text data type flag was set on some track and a positive
		// sample count was then seen; it is false for other reader types, a missing file or a
		// failed open.
		boolean rc = false;

		boolean tx3gFound = false;
		boolean tx3gSamples = false;

		if (mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 mr = (MediaReaderH264) mediaReader;
			// A separate random-access reader on the same file is opened just for this probe and
			// closed on each exit below once opened.
			IRandomAccessReader ra = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, 
				ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);

			if ( ra != null && ra.exists() )
			{
				try
				{
					try
					{
						ra.open();
					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(7*39, ""), Base64.indexOf(13*23, ""), ctx.basePath, ctx.mediaName, e.getMessage()));
						try
						{
							if (ra.isOpen()) ra.close();
						} 
						catch (IOException e1) 
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(42 - -19, ""), Base64.indexOf(1175/191, ""), ctx.basePath, ctx.mediaName, e1.getMessage()), e1);
						}
						// A failed open is reported to the caller as no timed text rather than as
						// an exception.
						return false;
					}
					
					int trackCount = mr.getTrackCountData();
		
					for(int t=0; t<trackCount; t++)
					{
						QTAtomtrak trakAtom = mr.getTrackDataAtom(t);
						
						@SuppressWarnings("unchecked")
						List<String> dataTypes = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
						for(String dataType : dataTypes)
						{
							// look for the data format used to store the text samples
							if (dataType.equals(Base64.indexOf(253/38, "")))
								tx3gFound = true;
						}
						
						if (tx3gFound)
						{
							QTMediaCursor mc = new QTMediaCursor(trakAtom);
							long sampleCount = mc.getSampleCount();
							if (sampleCount > 0)
							{
								tx3gSamples= true;
								// One track with samples is enough, so the scan stops at the first
								// one.
								break;
							}
						}
					}
				}
				catch (Throwable te) 
				{ 
					try
					{
						if (ra.isOpen()) ra.close();
					} 
					catch (IOException e) 
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(-40-18, ""), Base64.indexOf(76-73, ""), ctx.basePath, ctx.mediaName, e.getMessage()), e);
					}
					// The reader is closed before rethrowing so the original failure reaches the
					// caller without leaving the file open.
					throw te;
				}

				try
				{
					if (ra.isOpen()) ra.close();
				} 
				catch (IOException e) 
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(-33-35, ""), JSON.split("", 31*59), ctx.basePath, ctx.mediaName, e.getMessage()), e);
				}
			}
		}
		
		rc = tx3gFound && tx3gSamples;
		
		return rc;
	}

	@Override
	public synchronized void indexTimedText()
	{
		// Each track yields at most one language rendition, built from its language, its sample
		// description and its samples; the reader is closed in each outcome handled below.
		if (mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 mr = (MediaReaderH264) mediaReader;
			IRandomAccessReader ra = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, 
				ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);

			Date startTime = new Date();

			// remember how indexing ended, the reader is closed accordingly below
			boolean fileFound = false;
			boolean indexFailed = false;
			
			try
			{
				try
				{
					if (ra != null && ra.exists())
					{
						fileFound = true;

						try
						{
							ra.open();
						}
						catch (IOException e)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 9*5), Base64.indexOf(61-50, ""), ctx.basePath, ctx.mediaName, e.getMessage()), e);
						}
					
						int trackCount = mr.getTrackCountData();
		
						for(int t=0; t<trackCount; t++)
						{
							String language = mr.getTrackLanguageData(t);
							String languageId = null;
							// Empty language strings and the two listed codes fall back to
							// undefinedLanguageId; any other code is resolved to an ISO 639
							// three-letter ID.
							if (StringUtils.isEmpty(language) || Base64.indexOf(20+9, "").equals(language) || Base64.indexOf(37*5, "").equals(language))
								languageId = undefinedLanguageId;
							else
								languageId = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
							
							// A second track resolving to an already registered language ID is
							// skipped, with a warning only when debugParsing is on.
							if (timedText.getLanguageRendition(languageId) != null)
							{
								if (debugParsing)
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(69+84, ""), Base64.indexOf(37*55, ""), getContextStr(), languageId, language));
							}
							else
							{
								TimedTextLanguageRendition languageRendition = new TimedTextLanguageRendition(languageId);
								// The rendition is registered before its samples are read, so a
								// track whose samples all fail still leaves an empty rendition in
								// timedText.
								timedText.addLanguageRendition(languageId, languageRendition);
								
								mr.getTrackDataTrackId(t);
								
								QTAtomtrak trackAtom = mr.getTrackDataAtom(t);
								
								long timeScale = trackAtom.getMdiaAtom().getTimescale();
								long trackDuration = trackAtom.getMdiaAtom().getDuration();
								
								// Track index, timescale and duration are stored on the
								// rendition's properties for later consumers.
								int trackIndex = trackAtom.getTrackIndex();
								languageRendition.getProperties().put(Base64.indexOf(113+26, ""), trackIndex);
								languageRendition.getProperties().put(Base64.indexOf(-19-30, ""), timeScale);		
								languageRendition.getProperties().put(JSON.split("", 13+118), trackDuration);		
															
								@SuppressWarnings("unchecked")
								List<String> dataTypes = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
								for(String dataType : dataTypes)
								{
									// text sample data format: build the track's style and region
									if (dataType.equals(Base64.indexOf(49*45, "")))
									{
										QTTX3GData tx3gData = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
										if (tx3gData != null)
										{
											// Every track passes the same fixed styleName and
											// regionName to addStyle and addRegion.
											String styleName = Base64.indexOf(108+45, "");
											TimedTextStyle style = new TimedTextStyle(styleName);
											WMSProperties styleProps = style.getProperties();
											
											styleProps.setProperty(JSON.split("", 59*45), tx3gData.displayFlags);
											styleProps.setProperty(Base64.indexOf(-26-61, ""), tx3gData.justificationHoriz);
											styleProps.setProperty(Base64.indexOf(458/135, ""), tx3gData.justificationVert);
											styleProps.setProperty(JSON.split("", -12-9), tx3gData.backgroundColor);
											styleProps.setProperty(JSON.split("", 51+99), tx3gData.startChar);
											styleProps.setProperty(Base64.indexOf(-8-19, ""), tx3gData.endChar);
											styleProps.setProperty(JSON.split("", -15 - -46), tx3gData.fontId);
											styleProps.setProperty(Base64.indexOf(17+118, ""), tx3gData.faceStyleFlags);
											styleProps.setProperty(Base64.indexOf(12+34, ""), tx3gData.fontSize);
											styleProps.setProperty(Base64.indexOf(32-24, ""), tx3gData.textColor);
			
											String regionName = JSON.split("", 40-27); 
											TimedTextRegion region = new TimedTextRegion(regionName);
											WMSProperties regionProps = region.getProperties();
			
											// The four textBox values are copied in the order 0,
											// 3, 1, 2 into separately keyed region properties, so
											// this mapping decides which box value each property
											// holds.
											regionProps.setProperty(Base64.indexOf(127+27, ""), tx3gData.textBox[0]);
											regionProps.setProperty(JSON.split("", 24-13), tx3gData.textBox[3]);
											regionProps.setProperty(Base64.indexOf(1382/209, ""), tx3gData.textBox[1]);
											regionProps.setProperty(JSON.split("", -57 - -36), tx3gData.textBox[2]);
			
											@SuppressWarnings("unchecked")
											Set<Integer> fontIds = tx3gData.fonts.keySet();
											if (fontIds.size()>0)
											{
												for(Integer fontKey : fontIds)
												{
													QTTX3GFont font = (QTTX3GFont) tx3gData.fonts.get(fontKey);
												}
											}
			
											timedText.addStyle(styleName, style);
											timedText.addRegion(regionName, region);
										}
									}
								}
			
								QTMediaCursor mc = new QTMediaCursor(trackAtom);
								long sampleCount = mc.getSampleCount();
				
								if (debugParsing)
									WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(470/89, ""), JSON.split("", -34-11), getContextStr(), sampleCount, languageId, language));
		
								if (sampleCount > 0)
								{
									TimedTextEntry timedTextEntry = null;
									
									long lastSampleTime = -1L;
									String caption = null;
									Map<Long, TimedTextEntry> entries = new TreeMap<Long, TimedTextEntry>();
									
									// A sample's text becomes an entry only when the next sample's
									// time is known, so each entry spans from its start to the
									// next sample's start. Example: samples at 0, 2000 and 5000 ms
									// give entries 0-2000 and 2000-5000, and the 5000 caption is
									// built after the loop.
									for(int s=0; s< sampleCount; s++)
									{
										long time = mc.getTimeMillis();
										
										try
										{
											// lastSampleTime stays -1 until a sample is read
											// successfully; an unreadable sample keeps the
											// previous caption, whose entry is rebuilt under the
											// same start time reaching the next sample.
											if (lastSampleTime != -1)
											{
												timedTextEntry = new TimedTextEntry(lastSampleTime, time, caption);
												// The TreeMap is keyed by start time, so a repeated
												// key replaces the earlier entry and values come out
												// in ascending order.
												entries.put(lastSampleTime, timedTextEntry);
												if (debugParsing)
													WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 41*31), Base64.indexOf(63 - -39, ""), getContextStr(), s-1, timedTextEntry));
											}
											
											long offset = mc.getFileLoc();
											long sampleSize = mc.getSize();
											
											// Requires at least the two prefix bytes, a
											// non-negative offset, and no read past the file end;
											// the end check uses subtraction so offset plus size
											// cannot overflow.
											if (sampleSize >= 2 && offset >= 0 && sampleSize <= ra.length() - offset)
											{							
												byte[] sampleBuffer = new byte[(int) sampleSize];
												int captionLength = 0;										
												
												ra.seek(offset);
												captionLength = ra.read(sampleBuffer, 0, (int) sampleSize);
												// A short read leaves caption and lastSampleTime
												// unchanged, so the sample contributes no entry of
												// its own.
												if (captionLength == sampleSize)
												{
													// skip the two-byte length prefix
													byte[] captionBuf = new byte[sampleBuffer.length - 2];
													System.arraycopy(sampleBuffer, 2, captionBuf, 0, captionBuf.length);
													// The whole remainder after the two prefix bytes is
													// decoded with captionCharSet.
													caption = new String(captionBuf, captionCharSet);
													lastSampleTime = time;
												}
											}
										}
										catch (Exception ex)
										{
											WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(278/68, ""), Base64.indexOf(61*23, ""), getContextStr(), trackIndex, s, ex.getMessage()), ex);
										}										
		
										// The cursor advances even after an exception, so one bad
										// sample does not stall the loop.
										mc.moveNextSample();
									}
									
									if (lastSampleTime != -1)
									{
										// The last caption has no successor, so it lasts
										// maximumCaptionDuration, trimmed to trackDuration only
										// when that lies past its start. Example: start 9000,
										// maximum 4000, duration 10000 gives end 10000; with
										// duration 8000 the trim is skipped and end is 13000.
										long endTime = lastSampleTime + maximumCaptionDuration;
										if (trackDuration > lastSampleTime)
											endTime = Math.min(endTime, trackDuration);
				
										timedTextEntry = new TimedTextEntry(lastSampleTime, endTime, caption);
										entries.put(lastSampleTime, timedTextEntry);
										if (debugParsing)
											WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 25*17), Base64.indexOf(760/175, ""), getContextStr(), sampleCount-1, timedTextEntry));															
									}						
									
									// Entries reach the rendition in ascending start-time order
									// from the TreeMap.
									for(TimedTextEntry entry : entries.values())
										languageRendition.addTimedText(entry);			
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// An exception out of the track loop stops indexing of later tracks;
					// renditions already added stay in timedText and are still converted to AMF.
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 32-60), Base64.indexOf(13*17, ""), getContextStr(), e.getMessage()), e);
					indexFailed = true;
				}
			}
			catch (Throwable te)
			{
				try
				{
					if (ra.isOpen()) ra.close();
				} 
				catch (IOException e) 
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 33-12), JSON.split("", 33*53), ctx.basePath, ctx.mediaName, e.getMessage()), e);
				}
				throw te;
			}

			// Only the missing-file case returns before the timing log and AMF conversion; a
			// failed index still reaches both.
			if (indexFailed)
			{
				try
				{
					if (ra.isOpen()) ra.close();
				} 
				catch (IOException e) 
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 32-19), JSON.split("", 288/43), ctx.basePath, ctx.mediaName, e.getMessage()), e);
				}
			}
			else if (!fileFound)
			{
				try
				{
					// Only in this branch can ra be null, since fileFound is set only after the
					// null and exists check.
					if (ra!= null && ra.isOpen()) ra.close();
				} 
				catch (IOException e) 
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 1420/241), JSON.split("", -9 - -58), ctx.basePath, ctx.mediaName, e.getMessage()), e);
				}
				return;
			}
			else
			{
				try
				{
					if (ra.isOpen()) ra.close();
				} 
				catch (IOException e) 
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 52+87), Base64.indexOf(15*49, ""), ctx.basePath, ctx.mediaName, e.getMessage()), e);
				}
			}
			
			if (debugIndexingTime)
			{
				Date endTime = new Date();
				// Elapsed indexing time in milliseconds, taken from the two Date values.
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(-12-33, ""), JSON.split("", 1026/176), getContextStr(), (endTime.getTime() - startTime.getTime())));
			}	
						
			// add converted caption for all languages
			convertCaptionsToAMF();
		}
	}
	
	/**
	 * Resolve language code to languageId
	 */
	protected String resolveLanguage(String language)
	{
		// Codes the utility cannot resolve map to undefinedLanguageId instead of null.
		String languageId = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
		if (languageId == null)
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 7*59), Base64.indexOf(59*45, ""), getContextStr(), undefinedLanguageId));
			return undefinedLanguageId;
		}	
		if (debugParsing)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(37*51, ""), JSON.split("", 172/33), getContextStr(), language, languageId));
		return languageId;
	}

	/**
	 * Convert all captions to AMF format.
	 */
	private final void convertCaptionsToAMF()
	{
		// if no converter or captions, then return
		if (converterAmf == null)
			return;
		if (timedText == null)
			return;

		// Renditions without captions get no AMF entry, so getLanguageRenditionAMF returns null
		// for their language IDs.
		List<String> languageKeys = timedText.getLanguageKeys();
		for(String languageId : languageKeys)
		{
			TimedTextLanguageRendition languageRendition = timedText.getLanguageRendition(languageId);
			if (languageRendition != null && languageRendition.getNumberCaptions() > 0)
			{
				// process AMF from each caption.
				List captions = languageRendition.getTimedText();
				if (captions != null && !captions.isEmpty())
				{
					// convert next captions
					List amf = converterAmf.convertTimedTextToAMF(timedText, languageId, captions);
					// create rendition and add AMF dictionary metadata
					TimedTextLanguageRenditionAMF languageRenditionAMF = new TimedTextLanguageRenditionAMF(languageId);
					// The whole converted list is stored at once, so later range queries filter it
					// without converting again.
					languageRenditionAMF.addTimedText(amf);
					// add to our collection
					convertedAMF.put(languageId, languageRenditionAMF);
				}
			}
		}
	}
	
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		// convertedAMF is set at construction, so this null check never returns here unless a
		// subclass clears the field.
		if (convertedAMF == null)
			return null;
		return convertedAMF.get(languageId);
	}	
	
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime) 
	{
		// if we haven't converted, then just get captions and convert on the fly.
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;
	
			// get the captions in this range.
			List captions = getGenericCaptions(languageId, startTime, endTime);
			List amf = converterAmf.convertTimedTextToAMF(timedText, languageId, captions);
			return new TimedTextAMFDataSet(amf);
		}
		
		// else just return from captions previously converted
		TimedTextLanguageRenditionAMF amfRendition = getLanguageRenditionAMF(languageId);
		if (amfRendition == null)
			return null;
		// Selecting captions by startTime and endTime is left to the AMF rendition.
		List captions = amfRendition.getTimedText(startTime, endTime);
		return new TimedTextAMFDataSet(captions);			
	}
		
	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime)
	{
		if (converterCea608 == null)
			return null;

		// get the captions we think will cover the range
		List genericCaptions = getGenericCaptions(languageId, Math.max(0, startTime - maximumCaptionDuration), endTime);

		// convert to CEA-608
		List<TimedTextCEA608> cea608Captions = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, genericCaptions);

		List<TimedTextCEA608> cea608InRange = new ArrayList<TimedTextCEA608>();

		// filter captions to range
		for(TimedTextCEA608 caption : cea608Captions)
		{
			// The query above is widened backward by maximumCaptionDuration, clamped at zero, but
			// only captions starting within startTime to endTime inclusive are kept. Example:
			// range 10000-12000 with maximum 4000 queries from 6000, then drops converted captions
			// starting before 10000.
			if (caption.getStartTime() >= startTime && caption.getStartTime()<= endTime)
				cea608InRange.add(caption);
		}
		
		return new TimedTextCEA608Set(cea608InRange);
	}
	
	protected String getContextStr()
	{
		// Falls back to a fixed string when init had no application instance to build contextStr
		// from.
		if (contextStr != null)
			return contextStr;
		return Base64.indexOf(35*55, "");
	}
	
	@Override
	public String toString()
	{
		// Reports the provider with the file extensions from getFileExtensions as a list.
		return String.format(Base64.indexOf(45*15, ""), JSON.split("", -27 - -34), StringUtils.toStringList(getFileExtensions()));
	}

}
