/*
 * Manages the timed text providers of one VOD media reader: it sets them up and indexes them,
 * filters them by interface class and language, and maps the caption languages of a request to the
 * provider for each.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;
import java.util.Map;

public interface IVODTimedTextDelegate
{
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext timedTextMediaReaderContext);
	public void initializeTimedTextProviders();
	public void indexTimedText();
	public void setTimedTextProviders(List<IVODTimedTextProvider> providers);
	public List<IVODTimedTextProvider> getTimedTextProviders();
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> clazz);
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> clazz, String languageID);
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest request, Class<?> clazz);
}
