package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;

public interface ITimedTextAMFConverter
{
	public void init(TimedTextMediaReaderContext ctx);
	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation representation, String languageID, List<TimedTextEntry> entries);
}
