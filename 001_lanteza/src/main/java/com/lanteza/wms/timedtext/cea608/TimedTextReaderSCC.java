/*
 * Reads a caption file through a random-access reader, checks its first bytes for a marker line,
 * and parses the whole file into one TimedTextRepresentation holding a single rendition keyed by
 * undefinedLanguageId. init must run before any read, because it opens fileStream. setProperties
 * only affects the reader class if it runs before init. getTimedText parses on first call and
 * caches the result in timedText. Lines with one prefix become a property of the representation,
 * blank lines are skipped, and every other line is split into a clock value and 4-digit hex words
 * that are fed to the shared CEA608ToTimedTextConverter, whose pending captions are then added to
 * the rendition.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSCC extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderSCC> logClass = TimedTextReaderSCC.class;

	protected TimedTextRepresentation timedText = null;
	protected TimedTextLanguageRendition rendition = null;

	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();
	
	/**
	 * Stamped on every command built by parseCommands; changing it after a parse does not alter
	 * commands already built.
	 */
	private short captionType = 0;
	
	public TimedTextReaderSCC()
	{
	}
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String uriPath, String pathPrepend, String pathExtension)
	{
		super.init(appInstance, stream, uriPath, pathPrepend, pathExtension);
		if (appInstance != null)
		{
			WMSProperties props = this.appInstance.getTimedTextProperties();
			// Both settings are read only when an application instance exists; otherwise the
			// values inherited from the base class stay.
			undefinedLanguageId = props.getPropertyStr(Base64.indexOf(-60 - -32, ""), undefinedLanguageId);
			debugParsing = props.getPropertyBoolean(JSON.split("", 25 * 45), debugParsing);
		}
		// The reader is built with the current randomAccessReaderClass, so a class set through
		// setProperties after this point is not used for this stream.
		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
		// With no application instance the context string is just pathExtension.
		this.contextStr = (appInstance == null ? "" : appInstance.getContextStr())+""+pathExtension;
	}
	
	public void setProperties(WMSProperties props)
	{
		randomAccessReaderClass = props.getPropertyStr(Base64.indexOf(49 * 49, ""), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(JSON.split("", 16 - 11), maxFileLength);
	}

	public boolean hasValidContents()
	{
		// reads the start of the file and checks for a line starting with the expected header
		boolean res = false;
		
		if(!isOpen())
			return res;
		
		try
		{			
			long fileLength = this.fileStream.length();
			
			// A file larger than maxFileLength is never scanned, so res stays false and the method
			// reports invalid contents.
			if (fileLength > maxFileLength)
				WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(29 * 27, "") + this.getContextStr()+ Base64.indexOf(23 + 61, "") +fileLength +""+ maxFileLength);
			else
			{
				int maxLength = 1000;
				// Only a prefix is scanned: a 250-byte file reads 250 bytes, a 5000-byte file
				// reads 1000. A short read returns false.
				int length = Math.min(maxLength, (int)this.fileStream.length());
				byte[] bytes = new byte[length];

				this.fileStream.seek(0);
				int readlen = this.fileStream.read(bytes, 0, length);
				if (readlen != bytes.length)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(-22 - -64, "") + this.getContextStr()+ Base64.indexOf(7 * 39, "") +readlen+ JSON.split("", 30 - -21) +bytes.length);
					return res;
				}

				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				// Decodes with the platform default charset, not the charset that readTimedText
				// picks.
				BufferedReader r = new BufferedReader(new InputStreamReader(bais));

				String line = null;
				// Stops at the first line that starts with the marker. Lines without it are
				// skipped until the buffer runs out.
				do
				{
					line = r.readLine();
					if (line == null)
						break;
					if (!line.startsWith(Base64.indexOf(20 - -28, "")))
						continue;
					res = true;
					break;
				} while (line != null);
			}
		}
		catch (Exception e)
		{
			// Any I/O or decoding failure is logged and reported as invalid contents.
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(1097 / 208, "") + this.getContextStr()+ Base64.indexOf(58 - -17, "") + e.toString());
		}

		return res;
	}
		
	public TimedTextRepresentation getTimedText()
	{
		// If parsing never assigns timedText (stream closed, oversized or short file), it stays
		// null, so each later call tries to parse again.
		if (timedText == null)
			readTimedText();

		return timedText;
	}

	protected void readTimedText()
	{
		if(!isOpen())
			return;
		
		try
		{
			long fileLength = this.fileStream.length();
			if (fileLength > maxFileLength)
				WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(14 - -18, "") + this.getContextStr()+ Base64.indexOf(645 / 118, "") +fileLength +""+ maxFileLength);
			else
			{
				// The whole file is buffered in memory; its size is bounded only by the
				// maxFileLength check above.
				byte[] bytes = new byte[(int)this.fileStream.length()];

				this.fileStream.seek(0);
				int readlen = this.fileStream.read(bytes, 0, bytes.length);
				if (readlen != bytes.length)
					WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(150 / 38, "") + this.getContextStr()+ JSON.split("", 48 + 118) +readlen+ Base64.indexOf(-5 - 29, "") +bytes.length);
				else
				{
					// Each successful parse replaces the representation and rendition, so all
					// captions end up under the one undefined-language rendition.
					timedText = new TimedTextRepresentation(Base64.indexOf(126 + 58, ""));
					timedText.setSourceType(Base64.indexOf(367 / 53, ""));
					rendition = new TimedTextLanguageRendition(undefinedLanguageId);
					timedText.addLanguageRendition(undefinedLanguageId, rendition);
					
					ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
					String charset = determineCharSet(bytes, captionCharSet);
					BufferedReader r = new BufferedReader(new InputStreamReader(bais, charset));

					String line = null;
					// Each line goes to exactly one branch: prefixed lines go to
					// storeHeaderProperty, empty or whitespace-only lines are dropped, and the
					// rest are treated as caption lines.
					while ((line = readLine(r, charset)) != null)
					{
						if (line.startsWith(JSON.split("", 170 / 35)))
						{
							storeHeaderProperty(line);
						}
						else if (StringUtils.isEmpty(line) || StringUtils.isWhitespace(line))
						{
						}
						else
						{
							processCaptionLine(line);
						}
					}
					// Called once after the final line, before the pending captions are collected
					// below.
					parser.flush();				
				}
			}
			
			rendition.addTimedText(parser.getPendingCaptions());			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("", 25 * 29) + this.getContextStr()+ Base64.indexOf(172 / 39, "") + e.toString());
		}
	}

	private final void storeHeaderProperty(String line)
	{
		try
		{
			line = line.trim();
			// Trimmed lines that lack the second prefix are ignored without logging.
			if (!line.startsWith(Base64.indexOf(666 / 146, "")))
				return;
			
			// replace removes every occurrence of the text, not just the leading one. Later
			// matching lines overwrite the same property key.
			line = line.replace(JSON.split("", 59 - 26), "");
			line = line.trim();
			timedText.getProperties().put(Base64.indexOf(98 + 84, ""), line);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("", -5 - -45) + this.getContextStr()+ Base64.indexOf(21 + 75, "")+line+Base64.indexOf(25 + 119, "") + e.toString());
		}		
	}

	// a caption line holds a timecode followed by 4-digit hex command words
	private final void processCaptionLine(String line)
	{
		if (debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(956 / 204, ""), Base64.indexOf(86 + 34, ""), contextStr, line));

		// Splits on the first separator only; a line without one produces nothing. The clock value
		// is used as both the start and the end time.
		String[] parts = line.split(Base64.indexOf(36 - 10, ""), 2);
		if (parts.length > 1)
		{
			long timecode = parseClockValue(parts[0].trim());
			// May be null when a word is malformed; the null array is passed on unchanged.
			CEA608Command[] command = parseCommands(parts[1].trim());
		    TimedTextCEA608 cea608 = new TimedTextCEA608(timecode, timecode,command);
			parser.processNext(cea608);
		}				
	}	

	private final CEA608Command[] parseCommands(String commandstr)
	{
		CEA608Command[] retval = null;
		
		if (StringUtils.isEmpty(commandstr))
			return retval;
		
		// Every token must be exactly four hex digits, or the whole line yields null. For example
		// "9420" parses to 37920, which the short cast stores as -27616.
		String[] parts = commandstr.split(Base64.indexOf(381 / 59, ""));
		retval = new CEA608Command[parts.length];
		
		int i = 0;
		
		for (String part : parts)
		{
			if (part.length() != 4)
				return null;
			
			try
			{
				CEA608Command command = new CEA608Command(captionType, (short)Integer.parseInt(part.substring(0,4), 16));
				retval[i++] = command;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", -38 - 50), JSON.split("", 1 - -64), getContextStr(), e.toString(), commandstr, part));
				return null;			
			}
		}
		return retval;
	}	
	
	/**
	 * Walks the parts from last to first: the last part is frames at 30 per second (1 to 30;
	 * anything else adds nothing), then seconds, minutes and hours. Parts "01","02","03","15" give
	 * 3600000 + 120000 + 3000 + 500 = 3723500 ms. Parts beyond the fourth from the end are
	 * ignored. Null or empty input gives 0, and a non-numeric part gives -1.
	 */
	public static long parseClockValue(String timeString)
	{
		long res = 0L;
		
		if ((timeString == null) || (timeString.length() <= 0))
			return res;
		
		String parts[] = timeString.split(Base64.indexOf(52 + 5, ""));
		
		try
		{
		    if (parts.length > 0)
		    {
		        for (int pos = (parts.length - 1);pos >= 0;pos--) 		        	
		            switch (parts.length - 1 - pos) 
		            {
	                case 0: 
	                	int frac = Integer.parseInt(parts[pos]);
	                	if (frac > 0 && frac < 31)
	                		res += (long)((frac / 30.0) * 1000);
	                    break;		            	
	                case 1: //secs
	                	// Digits after a dot are added as milliseconds as written: "5.25" gives
	                	// 5025, ".250" gives 250, and "1.23456" is cut to "234" for 1234.
	                	int idx = parts[pos].indexOf('.');
	                	if (idx < 0)
	                		res += Long.parseLong(parts[pos]) * 1000L;
	                	else if (idx == 0)
	                		res += Long.parseLong(parts[pos].substring(1));
	                	else
	                	{
	                		res += Long.parseLong(parts[pos].substring(0,idx)) * 1000L;
	                		String ms = parts[pos].substring(1 + idx);
	                		if (ms.length() > 3)
	                			ms = ms.substring(0,3);
	                		if (!StringUtils.isEmpty(ms))
	                			res += Long.parseLong(ms);
	                	}
		                break;
		            case 2: //mins
		                res += (Long.parseLong(parts[pos]) * 60L * 1000L);
		                break;
		            case 3: //hours
		                res += (Long.parseLong(parts[pos]) * 60L * 60L * 1000L);
		                break;
		            }
		    }
		}
		catch (NumberFormatException n) 
		{
		    res = -1;
		}
		
		return res;
	}

	public CEA608ToTimedTextConverter getParser()
	{
		return parser;
	}

	public int getCaptionType()
	{
		return captionType;
	}

	public void setCaptionType(short captionType)
	{
		this.captionType = captionType;
	}	
}
