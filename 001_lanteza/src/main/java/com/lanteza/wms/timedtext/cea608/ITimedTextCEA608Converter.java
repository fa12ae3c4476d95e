/*
 * Converts text caption entries of one language in a timed text representation into timed CEA-608
 * captions, and the factory calls init with the reader context on each new instance.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;

public interface ITimedTextCEA608Converter
{
	public void init(TimedTextMediaReaderContext ctx);
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation ttr, String language, List<TimedTextEntry> entries);
}
