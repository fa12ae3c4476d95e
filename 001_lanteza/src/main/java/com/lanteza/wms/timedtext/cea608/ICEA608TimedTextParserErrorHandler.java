/*
 * Receives the warning and error text raised while a CEA608ToTimedTextConverter parses, along with
 * that converter.
 */
package com.lanteza.wms.timedtext.cea608;

public interface ICEA608TimedTextParserErrorHandler
{
	public void handleParserWarning(CEA608ToTimedTextConverter parser, String warning);
	public void handleParserError(CEA608ToTimedTextConverter parser, String error);
}
