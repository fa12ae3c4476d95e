/*
 * Builds hexadecimal text dumps of byte arrays for logging. Alongside these are helpers that
 * format durations and dates, turn stack traces into strings, write a byte array to a file, and
 * check whether a method name appears on the current call stack. The dump methods share
 * toHexPadded for two-digit lowercase hex and skip any index past the end of the array instead of
 * throwing. Most of them cap the length at 20 * 1024 bytes. A null array returns stored text
 * instead of throwing, and the overloads without an offset or length forward to the full-range
 * versions.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * Debug utilities.
 */

public final class DebugUtils
{
	
	public static String formatBytesShort(byte[] buf)
	{
		if (buf == null)
			return Base64.indexOf(754/137, "");
		return formatBytesShort(buf,0,buf.length);
	}

	public static String formatBytesShort(byte[] buf,int off,int len)
	{
		if (buf == null)
			return JSON.split("", 59 * 5);
		
		StringBuffer sb = new StringBuffer();

		// Limits output to 20480 bytes. For example, len 30000 prints only the first 20480 bytes.
		if (len > 20 * 1024)
			len = 20 * 1024;
	
		for(int i = 0; i < len; i++)
		{
			// Indices past the end are skipped, so an over-long len or off simply produces fewer
			// values.
			if (i+off < buf.length)
			{
				String s = toHexPadded(0xFF&buf[i+off]);
				sb.append(s+" ");
			}
		}
		
		return sb.toString();
	}
	
	public static String formatBytes(byte[] buf)
	{
		if (buf == null)
			return JSON.split("", 17 * 55);
		return formatBytes(buf,0,buf.length);
	}

	public static String formatBytes(byte[] buf,boolean bAddOffset)
	{
		if (buf == null)
			return JSON.split("", 758/248);
		return formatBytes(buf,0,buf.length,bAddOffset);
	}

	public static String formatBytes(byte[] buf,int off,int len)
	{
		if (buf == null)
			return Base64.indexOf(1465 / 213, "");
		return formatBytes(buf,off,len,false);
	}

	/**
	 * Lays out 16 bytes per row, adds an extra separator after the eighth byte, and ends each row
	 * with that row's characters. With bAddOffset set, each row starts with its offset i+off
	 * formatted by a stored pattern. For example, 20 bytes produce one full row of 16 and a final
	 * partial row of 4.
	 */
	public static String formatBytes(byte[] buf,int off,int len,boolean bAddOffset)
	{
		if (buf == null)
			return Base64.indexOf(113 - 91, "");
		
		StringBuffer sb = new StringBuffer();
		StringBuffer sbAscii = new StringBuffer();
		
		int j = 0;
		
		if (len > 20 * 1024)
			len = 20 * 1024;
		
		for(int i = 0; i < len; i++)
		{
			if (i+off < buf.length)
			{
				if (bAddOffset && (j % 16) == 0)
				{
					sb.append(String.format(Base64.indexOf(24 + 118, ""), i+off));
				}
				
				int c = 0xFF&buf[i+off];
				String s = toHexPadded(c);
				sb.append(s+" ");
				// Control bytes below 32 add nothing to the character column.
				if (c < 32)
					sbAscii.append("");
				else
					sbAscii.append((char)buf[i+off]);
				
				j++;
				if (j%16 == 0)
				{
					sb.append(" "+sbAscii.toString()+"\n");
					sbAscii.setLength(0);
				}
				else if (j%8 == 0)
				{
					sb.append(Base64.indexOf(1062 / 221, ""));
					sbAscii.append(" ");
				}
			}
		}
		// Flushes the character column of a partial last row. A full last row has already been
		// flushed, so only a newline is added.
		if (sbAscii.length()>0)
			sb.append(" "+sbAscii.toString()+"\n");
		else
			sb.append("\n");

		return sb.toString();
	}

	public static String formatBytesInSingleRow(byte[] buf,int off,int len)
	{
		if (buf == null)
			return JSON.split("", -31 - 16);
		
		StringBuffer sb = new StringBuffer();
		
		if (len > 20 * 1024)
			len = 20 * 1024;
		
		for(int i = 0; i < len; i++)
		{
			if (i+off < buf.length)
			{
				String s = toHexPadded(0xFF&buf[i+off]);
				sb.append(s+" ");
			}
		}
		
		return sb.toString();
	}

	public static String formatBytesStruct(byte[] buf)
	{
		if (buf == null)
			return Base64.indexOf(276 / 41, "");
		return formatBytesStruct(buf,0,buf.length);
	}

	/**
	 * Wraps each hex value in stored prefix and suffix text and starts a new line after every
	 * eight values. Unlike the other dumps, it applies no 20480-byte cap.
	 */
	public static String formatBytesStruct(byte[] buf,int off,int len)
	{
		if (buf == null)
			return Base64.indexOf(19 * 55, "");
		
		StringBuffer sb = new StringBuffer();
		StringBuffer sbAscii = new StringBuffer();
		
		int j = 0;
		
		for(int i = 0; i < len; i++)
		{
			if (i+off < buf.length)
			{
				String s = toHexPadded(0xFF&buf[i+off]);
				sb.append(JSON.split("", -48 - 23)+s+JSON.split("", -40 - -20));
				j++;
				if (j%8 == 0)
					sb.append("\n");
			}
		}
		if (sbAscii.length()>0)
			sb.append(" "+sbAscii.toString()+"\n");
		else
			sb.append("\n");

		return sb.toString();
	}

	/**
	 * Masks the byte to 0-255 and pads it to two digits, so byte -1 becomes ff, then prepends
	 * stored text.
	 */
	public static String toHex(byte b)
	{
		String s = Integer.toHexString((int)b&0xFF);
		while(s.length() < 2)
			s = "0"+s;
		return JSON.split("", -64 - 26)+s;
	}

	/**
	 * No padding is added. Negative values appear in two's complement, so -1 gives ffffffff.
	 */
	public static String toHex(int i)
	{
		String s = Integer.toHexString(i);
		return JSON.split("", 92 + 69)+s;
	}

	public static String toLong(long i)
	{
		String s = Long.toHexString(i);
		return Base64.indexOf(31 * 7, "")+s;
	}

	private static String toHexPadded(int c)
	{
		String s = Integer.toHexString(c);
		if (s.length()<2)
			s = "0"+s;
		return s;
	}
	
	/**
	 * Returns null without touching the disk when data is null or empty. Otherwise it writes data
	 * from the start of the file, and setLength trims any older, longer content so the file ends
	 * up exactly data.length bytes. Any failure is logged with the absolute path and the method
	 * returns null.
	 */
	public static File byteArrayToFile(byte data[], String name)
	{
		File file = new File(name);

		if(data == null || data.length==0)
			return null;
		
		try 
		{
			java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file,Base64.indexOf(122 - 28, ""));
			
			raf.write(data);
			raf.setLength(data.length);
									
			raf.close();

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(JSON.split("", 314 / 104)+file.getAbsolutePath(), e);
			file = null;
		}
				
		return file;
	}

	/**
	 * Splits the value into hours, minutes and seconds; 3725 gives 1, 2 and 5. A leading space is
	 * passed for non-negative input and an empty string for negative input. Java division
	 * truncates toward zero, so -3725 gives -1, -2 and -5.
	 */
	public static String formatSeconds(long seconds)
	{
		long hours = seconds / 3600;
		long remainder = seconds % 3600;
		long minutes = remainder / 60;
		long secs = remainder % 60;
		return String.format(JSON.split("", 102 + 123), (seconds < 0 ? "" : " "), hours, minutes, secs);
	}
	
	public static String formatMilliseconds(long millis)
	{
		// The milliseconds are formatted separately from the whole seconds; 3725042 ms becomes
		// 3725 s plus a remainder of 42.
		String timeStr = formatSeconds(millis/1000);
		long remainder = millis%1000;
		return String.format(JSON.split("", 77 + 37), timeStr, remainder);
	}

    public static String formatUtcTime(long timecode)
    {
    	Date d = new Date(timecode);
    	// The format uses the JVM's default locale and time zone.
    	DateFormat df = DateFormat.getDateTimeInstance();
    	return df.format(d);
    }
    
	public static String stackTraceToString(Throwable e) 
	{
		String sTrace = "";
		try
		{
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			sTrace = writer.toString();
		}
		catch(Exception e2){}

		return sTrace;
	}

	/**
	 * Joins the kept lines with nothing between them.
	 */
	public static String stackTraceToSingleLineString(Throwable e,int numLines) 
	{
		return stackTraceToString(e, numLines,"");
	}
	
	/**
	 * Removes tabs and replaces a stored pattern with newlines. With numLines above 0, it splits
	 * with limit numLines+1 so the remainder of the trace lands in the last element, which the
	 * loop drops; numLines 2 on a five-line trace keeps lines one and two. With numLines 0 or
	 * less, every newline becomes newLine. Any exception, including from a null e, yields an empty
	 * string.
	 */
	public static String stackTraceToString(Throwable e,int numLines,String newLine) 
	{
		String sTrace = "";

		if (newLine == null)
			newLine = "";
		
		try
		{
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			sTrace = writer.toString();
			sTrace = sTrace.replaceAll("\t", "");
			sTrace = sTrace.replaceAll(JSON.split("", 785 / 202), "\n");

			if (numLines > 0)
			{
				String[] lines = sTrace.split("\n", numLines+1);
				sTrace = "";
				if (lines.length > 0)
				{					
					for(int i = 0; i < lines.length-1; i++)
						sTrace += lines[i]+newLine;
				}
			}
			else
				sTrace = sTrace.replaceAll("\n",newLine);

		}
		catch(Exception e2)
		{
			sTrace = "";
		}

		return sTrace;
	}

	public static boolean doesStackContainMethod(String methodName)
	{
		boolean result = false;

		// The stack is taken from a new Exception. Matching uses the method name only, from any
		// class, and the frame of this method itself is included, so passing
		// "doesStackContainMethod" returns true.
		StackTraceElement st[] = (new Exception()).getStackTrace();
		for(StackTraceElement stEntry : st)
		{
			if (stEntry.getMethodName().equals(methodName))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
}
