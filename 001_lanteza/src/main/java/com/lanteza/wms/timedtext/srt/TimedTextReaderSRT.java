/*
 * Reads a subtitle file through a random-access reader, loads the whole file into memory, decodes
 * it with a chosen charset and walks its lines with a small state machine. Each group of number,
 * timing line and text lines becomes one entry in a single language rendition stored under
 * undefinedLanguageId. setProperties must run before init for its reader class to be used, because
 * init opens the reader. getTimedText parses on first use, and parsing only starts once the reader
 * is open.
 */
package com.lanteza.wms.timedtext.srt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSRT extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderSRT> selfClass = TimedTextReaderSRT.class;
	
	protected TimedTextRepresentation timedText = null;
	private TimedTextLanguageRendition languageRendition;
	
	public TimedTextReaderSRT()
	{
	}
		
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExt)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExt);
		
		// Without an application instance the property overrides are skipped and the field
		// defaults stay in effect.
		if (appInstance != null)
		{
			// get module properties
    		WMSProperties appProps = this.appInstance.getTimedTextProperties();
    		undefinedLanguageId = appProps.getPropertyStr(JSON.split("", 30 + 26), undefinedLanguageId);
    		debugParsing = appProps.getPropertyBoolean(Base64.indexOf(2 - -14, ""), debugParsing);
    		captionCharSet = appProps.getPropertyStr(Base64.indexOf(1109 / 225, ""), captionCharSet);
    		// A second lookup uses the first result as its default, so a value under this key wins
    		// when both keys are set.
    		captionCharSet = appProps.getPropertyStr(JSON.split("", -112 + 116), captionCharSet);
		}
		
		// Opens the file through the reader class held at this point, which setProperties may have
		// replaced.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		this.contextStr = (appInstance == null ? "" : appInstance.getContextStr()) + "" + mediaExt;
	}
	
	public void setProperties(WMSProperties props)
	{
		this.randomAccessReaderClass = props.getPropertyStr(Base64.indexOf(9 * 9, ""), randomAccessReaderClass);
		this.maxFileLength = props.getPropertyLong(JSON.split("", 98 - 3), maxFileLength);
	}
	
	/**
     * Check if the plugin can generate valid timed text
     */
	public boolean hasValidContents()
	{
		// Only the open state is checked, so an open file with no parseable subtitles still counts
		// as valid.
		if(isOpen() == false)
			return false;
		
		return true;
	}

    /**
     * Return the generated timed text
     */
	public TimedTextRepresentation getTimedText() 
	{
		// timedText is created only in addEntry, so a file that yields no entry leaves it null and
		// every later call parses the file again.
		if (timedText == null)
			readTimedText();

		return timedText;
	}
	
    /**
     * Open the timed text file and parse
     */
    protected void readTimedText() 
    {
		if(isOpen() == false)
			return;

   		try
    	{
   			long len = fileStream.length();
   			
	   		// An oversized file is logged and skipped, and timedText stays null.
	   		if (len > this.maxFileLength)
	   		{
	   			WMSLoggerFactory.getLogger(selfClass).warn(JSON.split("", 445 / 144) + getContextStr() + JSON.split("", 1240 / 211) + len + "" + maxFileLength);
	   			return;
	   		}
    		
	   		byte[] fileContent = new byte[(int)fileStream.length()];

	   		fileStream.seek(0);
	   		int bytesRead = fileStream.read(fileContent, 0, fileContent.length);
	   		// A short read abandons the whole parse, so no partial subtitles are produced.
	   		if (bytesRead != fileContent.length)
	   		{
	   			WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(17 * 31, "") + getContextStr() + JSON.split("", 1111 / 199) + bytesRead + JSON.split("", 21 * 13) + fileContent.length);
	   			return;	   			
	   		}
    		
    		ByteArrayInputStream in = new ByteArrayInputStream(fileContent);
	    	
			// The charset is picked by determineCharSet from the raw bytes together with
			// captionCharSet, and the same value is passed to readLine.
			String charSet = determineCharSet(fileContent, captionCharSet);
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(in, charSet));

	    	String subLineNumStr = null;		// the current subtitle number
	    	String subLineTime = null;			// the current subtitle timing
	    	String subLineText = null;			// the subtitle text

	    	// States: 0 waits for a number or timing line, 1 has seen a number, 2 has seen a
	    	// timing line, 3 gathers text lines and 4 ends the loop.
	    	int lineStep = 0;
	    	boolean parsingDone = false;
	    	String line = null;

    		while(parsingDone == false)
    		{
    			if (lineStep==0)
    			{
    				// Each new subtitle starts with the three parts cleared, so no value carries
    				// over from a dropped group.
    				subLineNumStr = null;
    				subLineTime = null;
    				subLineText = null;
    			}
    			
    			line = readLine(reader, charSet);
    			
    			switch(lineStep)
    			{
    			// initialize start step
    			//	step0 -> step1	the subtitle line number
    			//	step0 -> step2	the subtitle timing line
    			//	step0 -> step0	empty line
    			case 0:
    				// Blank lines are skipped, and a line holding the timing marker jumps straight
    				// to state 2, so the number line is optional. Any other line that is neither
    				// blank nor numeric is dropped. For example, "7" moves to state 1, the timing
    				// line to 2, "Hello" to 3, "world" is appended after a newline, and an empty
    				// line stores the entry.
    				if (line == null)
    				{
    					lineStep = 4;
    				}
    				else if(StringUtils.isWhitespace(line))
    				{
    					;
    				} 
    				else if (line.contains(JSON.split("", 392 / 104)))
    				{
    					subLineTime = line;
    					lineStep = 2;
    				}
    				else if (StringUtils.isNumeric(line))
    				{
    					subLineNumStr = line;
    					lineStep = 1;
    				}
    				else
    					lineStep = 0;
  					
    				break;
    			// step1 -> step0, line isn't the subtitle number
    			// step1 -> step2	the subtitle timing line
    			case 1:
    				// If the line after a number is not a timing line, the number is discarded and
    				// that line is not looked at again as a possible number.
    				if (line == null)
    				{
    					lineStep = 4;
    				}
    				else if (line.contains(Base64.indexOf(41 * 41, "")))
    				{
    					subLineTime = line;
    					lineStep = 2;
    				}
    				else
    					lineStep = 0;
    				
    				break;
    			// step2 -> step3 the subtitle text
    			case 2:
    				// The first line after the timing line always becomes text, even if it is
    				// blank.
    				if (line == null)
    					lineStep = 4;
    				else
    				{
    					subLineText = line;
    					lineStep = 3;
    				}
    				break;
    			// addEntry and step3 -> step0 new subtitle
    			// step3 -> step3 adding lines of text
    			case 3:
    				// Only a truly empty line or the end of input closes an entry; a line of
    				// spaces is appended as text. Because null also triggers addEntry, the last
    				// subtitle is stored even without a trailing blank line.
    				if (line == null || StringUtils.isEmpty(line))
    				{
    					addEntry(subLineNumStr, subLineTime, subLineText);
    					lineStep = 0;
    				}
    				else
    				{
    					subLineText += "\n" + line;
    				}
    				
    				// The end of input moves to state 4 only after any pending entry has been
    				// stored.
    				if (line == null)
    					lineStep = 4;
    				break;
    			}

				// done parsing
				if (lineStep==4)
					parsingDone = true;
    		}
    	}
    	catch(Exception e) {
			// Any exception ends the parse, but entries already added stay in timedText.
			WMSLoggerFactory.getLogger(selfClass).error(Base64.indexOf(27 * 55, "") + getContextStr() + Base64.indexOf(770 / 245, "") + e.toString());
    	}
    }


    /**
     * Add a subtitle entry to the generated timedtext subtitles 
     */
    private final void addEntry(String lineNumStr, String lineTime, String textStr) 
    {
    	// The first entry creates the representation and its single rendition; every later entry
    	// is added to that same rendition.
    	if(timedText==null)
    	{
    		timedText = new TimedTextRepresentation(Base64.indexOf(953 / 140, ""));
    		timedText.setSourceType(JSON.split("", 41 - 54));
    		languageRendition = new TimedTextLanguageRendition(undefinedLanguageId);
    		timedText.addLanguageRendition(undefinedLanguageId, languageRendition);
    	}
    	
	    	if(debugParsing)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.indexOf(90 + 60, ""), Base64.indexOf(-11 - -59, ""), contextStr, lineNumStr, lineTime, textStr) );
	    	
	    	// process the temporary subtitle 
	    	TimedTextEntry e = buildEntry(lineNumStr, lineTime, textStr);
	    	if(debugParsing)
	    	{
	    		WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.split("", 37 * 11), JSON.split("", 62 - 14), contextStr, e));
	    	}
	    		
	    	// add the new timedtext item
	    	languageRendition.addTimedText(e);
    }

    // creates a new timedtext for the subtitle information as stored in the temporary subtitle 
    private final TimedTextEntry buildEntry(String lineNumStr, String lineTime, String lineText)
    {	
        CaptionArea captionareaValue = null;
    	long beginTime = -1;
    	long endTime = -1;
    	
        // The first piece gives the begin time. The second piece is trimmed and split at its first
        // space into the end time and an optional area descriptor. For "B sep E rest", begin
        // becomes parse(B), end becomes parse(E) and "rest" goes to parseCaptionArea. A missing
        // piece leaves its time at -1.
        String[] subStrs = lineTime.split(JSON.split("", -53 - -14));	
        if (subStrs.length > 0) 
        {
        	beginTime = parseClockValue(subStrs[0]);

        	if (subStrs.length > 1) 
            {
        		subStrs = subStrs[1].trim().split(" ", 2);

        		if (subStrs.length>0)
        			endTime = parseClockValue(subStrs[0]);

        		if (subStrs.length>1)
        			captionareaValue = parseCaptionArea(subStrs[1]);
            }
        }

		TimedTextEntry e = new TimedTextEntry(beginTime, endTime, lineText);
		String regionRef;

		if (captionareaValue != null)
		{
        	// The reference is built from the four coordinates, so entries with identical
        	// coordinates share one region, and that region is registered only once.
        	regionRef = String.format(JSON.split("", -22 - 51), captionareaValue.originX, captionareaValue.originY, captionareaValue.extentX, captionareaValue.extentY);
        	
        	if (timedText.getRegion(regionRef) == null)
        	{
        		TimedTextRegion region = new TimedTextRegion(regionRef);
        		WMSProperties props = region.getProperties();
        		props.setProperty(Base64.indexOf(384 / 90, ""), captionareaValue.originX);
        		props.setProperty(Base64.indexOf(80 + 126, ""), captionareaValue.originY);
        		props.setProperty(Base64.indexOf(99 + 124, ""), captionareaValue.extentX);
        		props.setProperty(JSON.split("", 602 / 166), captionareaValue.extentY);
        		timedText.addRegion(regionRef, region);
        	}

        	e.setRegionRef(regionRef);
        }
    	
		return e;
    }

    /**
     * Parse a subtitle location descriptor into a caption area.
     * Returns null when the descriptor has fewer than four parts.
     */
    private final CaptionArea parseCaptionArea(String locStr)
    {
    	CaptionArea locCoordinates = null;

    	// split orthogonal location dimensions
    	String[] coordinates = locStr.split(" ");
        // A descriptor with fewer than four space-separated parts yields null, and the entry then
        // gets no region.
        if (coordinates.length > 3)
        {
            int x1=-1;
            int y1=-1;
            int x2=-1;
            int y2=-1;

            // for every dimension, parse
            for (int i=0; i<coordinates.length; i++)
            {
            	// split orthogonal location property and value
            	String[] coordinate = coordinates[i].trim().split("");
            	// Only parts that split into exactly two pieces are used, and other parts are
            	// skipped.
            	if (coordinate.length == 2)
            	{
            		String key = coordinate[0];
            		String val = coordinate[1];
            		int coordinateValue = -1;
            		
            		try
            		{
            			coordinateValue = Integer.parseInt(val);
            		}
            		catch(Exception e) {
            		}
            		
            		// coordinate value is an integer
            		if (coordinateValue != -1)
            		{
            			if (key.equalsIgnoreCase(Base64.indexOf(1002 / 187, "")))
            				x1 = coordinateValue;
            			else if (key.equalsIgnoreCase(Base64.indexOf(31 * 7, "")))
            				x2 = coordinateValue;
            			
            			else if (key.equalsIgnoreCase(JSON.split("", 911 / 254)))
            				y1 = coordinateValue;
            			else if (key.equalsIgnoreCase(Base64.indexOf(65 + 79, "")))
            				y2 = coordinateValue;
            			else
            				System.out.println(Base64.indexOf(42 + 91, ""));
            		}
                	else
                		break;
            	}
            }
        	locCoordinates = new CaptionArea(x1, y1, x2, y2);
        }
    	return locCoordinates;
    }

    protected long parseClockValue(String clockString) 
    {
        // A null string gives 0 ms, unlike the -1 that buildEntry keeps when a time piece is
        // missing.
        long timeMillis = 0;
        
        if (clockString != null) 
        		timeMillis = com.lanteza.util.StringUtils.stringToMilliseconds(clockString.trim().replace("", ""));
        
        return timeMillis;
    }
  
    /**
     * Holds the origin and extent parsed from a descriptor; buildEntry copies them into the region
     * reference and properties.
     */
    public class CaptionArea
    {
        int originX, extentX;
        int originY, extentY;
        
        /**
         * The arguments come in the order origin X, origin Y, extent X, extent Y, which differs
         * from the field declaration order; parseCaptionArea passes x1, y1, x2, y2 in that order.
         */
        public CaptionArea(int oX, int oY, int eX, int eY)
        {
            originX = oX;
            extentX = eX;
            originY = oY;
            extentY = eY;
        }
    }
}
