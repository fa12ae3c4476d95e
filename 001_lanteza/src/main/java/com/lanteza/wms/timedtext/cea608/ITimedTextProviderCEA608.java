/*
 * Supplies the CEA-608 captions of one language between a start and an end time.
 */
package com.lanteza.wms.timedtext.cea608;

public interface ITimedTextProviderCEA608
{
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime);
}
