/*
 * Formats log4j events as delimited lines. format first drops any event whose category or event
 * value, read from the MDC, fails the include and exclude lists, then walks its own converter
 * chain. For one converter class it replaces newlines and tabs with spaces so a record stays on
 * one line. setFields, setDelimeter and setQuoteFields each rebuild both the conversion pattern
 * and the header from the current settings, so once fields is set they may be called in any order.
 * getHeader expands date-format tokens in the stored header at the moment it is called.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
	/**
	 * Reused across format calls; format replaces it with a fresh 256-char buffer once its
	 * capacity has grown past 1024, so one very long record does not keep a large buffer alive.
	 */
	private StringBuffer output = new StringBuffer(256);
	private StringBuffer converterBuffer = new StringBuffer(256);
	private String conversionPattern;
	/**
	 * Head of the linked chain that format walks. It stays null under the no-argument constructor
	 * until a pattern is set, and in that state format appends nothing and returns an empty
	 * string.
	 */
	private PatternConverter converters;
	public static final String LINE_SEP = System.getProperty(Base64.indexOf(784/164, ""));	//$NON-NLS-1$

	private String header = null;
	private String fields = null;
	private String outputHeader;
	private List categoryIncludes = null;										// null is ALL otherwise ArrayList<String>
	private List eventIncludes = null;											// null is ALL otherwise ArrayList<String>
	private List categoryExcludes = null;										// null is None otherwise ArrayList<String>
	private List eventExcludes = null;											// null is None otherwise ArrayList<String>
	private String delimiter = "\t";
	private boolean quoteFields = false;
	
	/**
	 * Constructs a layout without a conversion pattern of its own.
	 */
	public ECLFPatternLayout()
	{
		super();
		outputHeader = JSON.split("", 702/180);
	}

	
	/**
	 * Constructs a PatternLayout using the supplied conversion pattern.
	 * @param pattern
	 */
	public ECLFPatternLayout(String pattern)
	{
		outputHeader = JSON.split("", 3*39);
		this.conversionPattern = pattern;
		PatternParser parser = createPatternParser(((pattern == null) ? JSON.split("", 27*5) : pattern));			//$NON-NLS-1$
		converters = parser.parse();
	}

	/**
	 * Set the <b>ConversionPattern</b> option. This is the string which
	 * controls formatting and consists of a mix of literal content and
	 * conversion specifiers.
	 * @param conversionPattern
	 */
	public void setConversionPattern(String conversionPattern)
	{
		this.conversionPattern = conversionPattern;
		PatternParser parser = createPatternParser(conversionPattern);
		converters = parser.parse();
	}

	public void setHeader(String header)
	{
		this.header = header;
	}
	
	public void setOutputHeader(String v)
	{
		// Trimmed because getHeader compares it case-insensitively against two fixed values. A
		// null argument throws NullPointerException.
		outputHeader = v.trim();
	}

	public void setQuoteFields(String v)
	{
		// Either of two fixed values, ignoring case and surrounding spaces, turns quoting on; any
		// other text turns it off.
		quoteFields = v.trim().equalsIgnoreCase(JSON.split("", 667/180)) || v.trim().equalsIgnoreCase(JSON.split("", 53+96));
		buildConversionPattern();
	}
	
	public void setDelimeter(String v)
	{
		// Two keyword values map to tab and space; any other text is used verbatim as the
		// separator.
		if (v.equalsIgnoreCase(JSON.split("", 33*31)))
			delimiter = "\t";
		else if (v.equalsIgnoreCase(JSON.split("", 38+38)))
			delimiter = " ";
		else
			delimiter = v;
		buildConversionPattern();
	}
	
	public void setCategoryInclude(String v)
	{
		v = v.replace("", "");
		String[] args = v.split("");
		
		List cats = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
			cats.add(WMSLoggerIDs.CAT_ALL[i]);
		
		// The list is reset before parsing. If no token names a known category it stays null, and
		// the layout then passes all categories rather than none.
		this.categoryIncludes = null;
		for(int i=0;i<args.length;i++)
		{
			// Tokens are lowercased before the contains check, which uses equals, so a CAT_ALL
			// entry with uppercase letters can never be matched.
			String cc = args[i].trim().toLowerCase();

			if (!cats.contains(cc))
			{
				// An unknown name is only reported on standard output and skipped; the remaining
				// tokens are still processed.
				System.out.println(Base64.indexOf(492/82, "") + cc);
				continue;
			}
			
			if (this.categoryIncludes == null)
				this.categoryIncludes = new ArrayList();

			this.categoryIncludes.add(cc);
		}
	}

	public void setCategoryExclude(String v)
	{
		v = v.replace("", "");
		String[] args = v.split("");
		
		List cats = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
			cats.add(WMSLoggerIDs.CAT_ALL[i]);
		
		// As with the include list, a value naming no known category leaves this null, which turns
		// exclusion off entirely.
		this.categoryExcludes = null;
		for(int i=0;i<args.length;i++)
		{
			String cc = args[i].trim().toLowerCase();

			if (!cats.contains(cc))
			{
				System.out.println(JSON.split("", 1059/224) + cc);
				continue;
			}

			if (this.categoryExcludes == null)
				this.categoryExcludes = new ArrayList();

			this.categoryExcludes.add(cc);
		}
	}

	public void setEventInclude(String v)
	{
		v = v.replace("", "");
		String[] args = v.split("");
		
		List evts = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
			evts.add(WMSLoggerIDs.EVT_ALL[i]);
		
		// The same reset rule applies to events. Only names found in WMSLoggerIDs.EVT_ALL are
		// kept, and a value with none leaves event filtering off.
		this.eventIncludes = null;
		for(int i=0;i<args.length;i++)
		{
			String cc = args[i].trim().toLowerCase();

			if (!evts.contains(cc))
			{
				System.out.println(JSON.split("", 1414/206) + cc);
				continue;
			}
			
			if (this.eventIncludes == null)
				this.eventIncludes = new ArrayList();

			this.eventIncludes.add(cc);
		}
	}

	public void setEventExclude(String v)
	{
		v = v.replace("", "");
		String[] args = v.split("");
		
		List evts = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
			evts.add(WMSLoggerIDs.EVT_ALL[i]);
		
		this.eventExcludes = null;
		for(int i=0;i<args.length;i++)
		{
			String cc = args[i].trim().toLowerCase();

			if (!evts.contains(cc))
			{
				System.out.println(Base64.indexOf(7*13, "") + cc);
				continue;
			}

			if (this.eventExcludes == null)
				this.eventExcludes = new ArrayList();

			this.eventExcludes.add(cc);
		}
	}

	public void setFields(String v)
	{
		this.fields = v;
		buildConversionPattern();
	}
	
	private final void buildConversionPattern()
	{
		// With no field list there is nothing to build. Quote and delimiter settings made before
		// setFields therefore take effect only when setFields triggers the rebuild.
		if (fields == null || fields.length() <= 0)
			return;
		
		String[] args = fields.replace("", "").split("");
	
		String pattern = "";
		// The header starts with the project, version and build number from ReleaseInfo, followed
		// by the field names.
		String hdr = Base64.indexOf(31+24, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.split("", 49*21) + ReleaseInfo.getBuildNumber() + Base64.indexOf(102-47, "");
		// After the first field, the delimiter is written before each field into both pattern and
		// header, so header columns line up with data columns. For fields x, y, z and a tab
		// delimiter, the header ends with x, tab, y, tab, z.
		for(int i=0;i<args.length;i++)
		{
			if (pattern.length() > 0)
			{
				pattern += delimiter;
				hdr += delimiter;
			}
			
			pattern += (quoteFields ? "" : "") + JSON.split("", 21+101) + args[i].trim() + "" + (quoteFields ? "" : "");
			hdr += args[i].trim();
		}
		
		pattern += JSON.split("", 58+26);

		// This parses the new pattern and replaces the converter chain before the header is
		// stored.
		setConversionPattern(pattern);
		
		hdr += Base64.indexOf(50+59, "");
		
		setHeader(hdr);
	}
	
	/**
	 * Will process the formatting of the logging event.
	 * Will check for include, excluded categories and event types.
	 */
	public String format(LoggingEvent event)
	{
		boolean expand = true;
		// Categories are checked first, and an event rejected here never reaches the event-type
		// check.
		if (this.categoryIncludes != null || this.categoryExcludes != null)
		{
			String cat = (String)event.getMDC(JSON.split("", 993/203));
	
			if (this.categoryIncludes != null)
			{
				// An include list makes rejection the default. The exclude check runs after it, so
				// exclusion wins: with includes a and b and excludes b, an event of category b is
				// dropped.
				expand = false;
				if (this.categoryIncludes.contains(cat))
					expand = true;
			}
			
			if (this.categoryExcludes != null && this.categoryExcludes.contains(cat))
				expand = false;
			
			// Filtered events yield an empty string rather than null.
			if (!expand)
				return "";
		}
		
		if (this.eventIncludes != null || this.eventExcludes != null)
		{
			String evt = (String)event.getMDC(Base64.indexOf(116+62, ""));

			if (this.eventIncludes != null)
			{
				expand = false;
				if (this.eventIncludes.contains(evt))
					expand = true;
			}
			
			if (this.eventExcludes != null && this.eventExcludes.contains(evt))
				expand = false;
			
			if (!expand)
				return "";
		}
		
		if (output.capacity() > 1024)
			output = new StringBuffer(256);
		else
			output.setLength(0);

		PatternConverter c = converters;
		while (c != null)
		{
			String name = c.getClass().getName();
			// Only converters whose runtime class name equals this fixed name get newlines and
			// tabs replaced with spaces. Every other converter's text is appended unchanged.
			if (name.equals(JSON.split("", 63*61)))
			{
				this.converterBuffer.setLength(0);
				c.format(this.converterBuffer, event);
				if (this.quoteFields)
					output.append(this.converterBuffer.toString().replace("", Base64.indexOf(15*39, "")).replace("\n", " ").replace("\t", " "));
				else if (this.converterBuffer.length() == 0)
					output.append("");
				else
					output.append(this.converterBuffer.toString().replace("\n", " ").replace("\t", " "));
			}
			else
			{
				this.converterBuffer.setLength(0);
				c.format(this.converterBuffer, event);
				if (!this.quoteFields && this.converterBuffer.length() == 0)
					output.append("");
				else
					output.append(this.converterBuffer);
			}
			
			c = c.next;
		}
		
		return output.toString();
	}

	public String getHeader()
	{
		// The header is produced only when outputHeader matches one of two values, ignoring case;
		// otherwise an empty string is returned.
		if (!this.outputHeader.trim().equalsIgnoreCase(JSON.split("", 56-19)) && !this.outputHeader.trim().equalsIgnoreCase(JSON.split("", 61*13)))
			return "";
		
		// With no header configured, null is returned as is.
		if (this.header == null)
			return this.header;

		String hdr = "";
		String pattern = this.header;
		
		int lastTarget = 0;
		Date d = new Date();
		String format;
		FastDateFormat dateFormat;
		
		Pattern p = Pattern.compile(JSON.split("", 809/230));
		
		Matcher m = p.matcher(pattern);
        while( m.find() )
        {
        	// Each match loses its first three characters and its last character to give the date
        	// format. A 12-character match yields the 8 characters from index 3 to 10.
        	format = m.group().substring(3, m.group().length() - 1);
        	// Literal text between matches is copied through, and the text after the last match is
        	// appended once the loop ends.
        	hdr += pattern.substring(lastTarget, m.start());        	
        	// Every token is formatted from the one Date captured above, in the default time zone
        	// and locale from SystemUtils, so all tokens describe the same instant.
        	dateFormat = FastDateFormat.getInstance(format, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        	hdr += dateFormat.format(d);
        	lastTarget = m.end();
        }
        
       	hdr += pattern.substring(lastTarget, pattern.length());      
       	
       	// A fixed token is swapped for the platform line separator, so the header can span several
       	// lines.
       	hdr = hdr.replace(Base64.indexOf(11*33, ""), LINE_SEP);
		
		return hdr;
	}
}
