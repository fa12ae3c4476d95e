/*
 * Represents one source of timed text for a VOD media reader and is set up by init from its
 * configuration item. It reports whether it can provide captions, its file extensions and
 * languages, indexes its captions, and returns per-language renditions and caption counts.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;

public interface IVODTimedTextProvider
{
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx);
	public String getName();
	public String getSourceType();
	public boolean canProvideTimedText();
	public void indexTimedText();
	public List<String> getFileExtensions();
	public List<String> getSupportedLanguageIDs();
	public boolean supportsLanguage(String languageId);
	public boolean supportsInterface(Class<?> ifc);
	public int getNumberCaptions(String languageId);
	public TimedTextLanguageRendition getLanguageRendition(String languageId);
	public TimedTextRepresentation getTimedTextRepresentation();
}
