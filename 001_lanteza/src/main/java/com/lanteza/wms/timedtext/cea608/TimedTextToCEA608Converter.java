/*
 * Turns timed-text entries into CEA-608 command sequences. init reads color, line width and
 * character set from the timed-text properties of the application instance; channel is set only
 * through its setter. convertTextCaptionsToCEA608 walks the entries in order. Each entry is split
 * on HTML breaks, stripped of markup and wrapped to charsPerLine. buildCommands then packs the
 * result into 16-bit words between fixed control codes, and erase entries are added at gaps
 * between entries and after the last one.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter
{
	private static final Class<TimedTextToCEA608Converter> logClass = TimedTextToCEA608Converter.class;
	
	/**
	 * Used as an index into the control-code tables, and color indexes the rows of COL0_LOWBYTE,
	 * so both must be valid indexes for those tables.
	 */
	protected int channel = 0;
	protected int charsPerLine = 31;
	protected int color = 0;
	protected String characterSet = Base64.indexOf(31 * 51, "");
	
	protected TimedTextMediaReaderContext ctx;
	
	/**
	 * ctx is stored even when null. Property read failures are only logged, and the earlier values
	 * are kept.
	 */
	public void init(TimedTextMediaReaderContext ctx)
	{
		this.ctx = ctx;
		
		try
		{
			if (ctx != null)
			{
				if (ctx.appInstance != null)
				{
					WMSProperties props = ctx.appInstance.getTimedTextProperties();
					color = props.getPropertyInt(Base64.indexOf(51 * 49, ""), color);
					charsPerLine = props.getPropertyInt(JSON.split("", 19 * 25), charsPerLine);
					characterSet = props.getPropertyStr(Base64.indexOf(-40 - 28, ""), characterSet);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.split("", -63 - -20), Base64.indexOf(65 + 26, ""), e.getMessage()), e);			
		}
	}
	
	public int getChannel()
	{
		return channel;
	}

	public void setChannel(int channel)
	{
		this.channel = channel;
	}

	public int getCharsPerLine()
	{
		return charsPerLine;
	}

	public void setCharsPerLine(int charsPerLine)
	{
		this.charsPerLine = charsPerLine;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public String getCharacterSet()
	{
		return characterSet;
	}

	public void setCharacterSet(String characterSet)
	{
		this.characterSet = characterSet;
	}

	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation ttr, String language, List<TimedTextEntry> entries)
	{
		List<TimedTextCEA608> captions = new ArrayList<TimedTextCEA608>();

		if (entries == null || entries.isEmpty())
			return captions;

		// -1 marks that no entry has been seen yet. An erase is added only when the previous entry
		// ended before the next one starts: entries 0-2000 and 3000-4000 give caption, erase at
		// 2000, caption, erase at 4000.
		long lastendtime = -1;
		
		for (TimedTextEntry entry : entries)
		{
			if (lastendtime != -1)
			{
				if (lastendtime < entry.getStartTime())
					captions.add(createEraseCommand(lastendtime));
			}
			
			// The conversion context is looked up again for each entry.
			captions.add(convertEntry(getCaptionContext(ctx), entry));
			lastendtime = entry.getEndTime();
		}

		captions.add(createEraseCommand(lastendtime));
		
		return captions;
	}
	
	private final CEACaptionConversionContext getCaptionContext(TimedTextMediaReaderContext ctx)
	{
		// Returns null as soon as any link in the chain is missing; that null is passed on to the
		// character conversion.
		if (ctx == null)
			return null;
		
		IApplicationInstance appInstance = ctx.appInstance;
		if (appInstance == null)
			return null;

		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
			return null;

		return vhost.getCEACaptionConversionContext();
	}

	private final TimedTextCEA608 convertEntry(CEACaptionConversionContext ctx, TimedTextEntry entry)
	{
		List<String> lines = breakIntoLines(entry.getText());
		// Always uses caption type 0, together with the characterSet and channel fields.
		CEA608Command[] commands = buildCommands(ctx, lines, characterSet, channel, (short)0);

		if (ArrayUtils.isEmpty(commands))
			return null;
		
		return new TimedTextCEA608(entry.getStartTime(), entry.getEndTime(), commands);
	}

	private final List<String> breakIntoLines(String text)
	{
		List<String> lines = new ArrayList<String>();
		
		String[] braeklines = TimedTextConversionUtils.breakOnHtmlBreaks(text);
		for (String breakline : braeklines)
		{
			String line = TimedTextConversionUtils.removeHtml(breakline);
			lines.addAll(TimedTextConversionUtils.breakTextIntoLines(line, charsPerLine));
		}
		return lines;
	}

	private final TimedTextCEA608 createEraseCommand(long time)
	{
		// erases non-displayed and displayed memory at the given time
		CEA608Command[] commands = new CEA608Command[2];
		// Both words use caption type 0, with ENM first and EDM second, taken from this channel's
		// table entries.
		commands[0] = new CEA608Command((short)0, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[1] = new CEA608Command((short)0, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		TimedTextCEA608 entry = new TimedTextCEA608(time, time, commands);
		return entry;
	}

	private final CEA608Command[] buildCommands(CEACaptionConversionContext ctx, List<String> lines, String charSet, int channel, short captionType)
	{
		// size the command list from the measured byte count
		int clen = 3 + lines.size() * 2 + measureCommandLength(ctx, lines, charSet, channel)/2+2;
		CEA608Command[] commands = new CEA608Command[clen];	
		int cpos = 0;
		int col = 0;

		commands[cpos++] = new CEA608Command(captionType, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[cpos++] = new CEA608Command(captionType, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel]);
		// Written with row index 0, before col is recomputed below.
		commands[cpos++] = new CEA608Command(captionType, (short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][col] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][col]));

		// Bottom-aligns the block: two lines use row indexes 13 and 14. With more than 15 lines
		// col is 0 and only the first 15 lines are emitted.
		col = 15 - lines.size();
		if (col < 0)
			col = 0;			
		
		for (int lidx = 0; lidx < Math.min(lines.size(), 15); lidx++)
		{
			commands[cpos++] = new CEA608Command(captionType, (short)((ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][col + lidx] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][col + lidx]) & 0xFFFF));
			commands[cpos++] = new CEA608Command(captionType, ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0]);
		
			String line = lines.get(lidx);
			boolean flip = false;
			// Bytes pair into one word, with the first byte high. A byte below 0x20 must start a
			// word of its own, so a half-filled word is first closed with 0x80 as its low byte.
			// For example "AB" gives 0x4142, while "A" followed by control byte 0x11 gives 0x4180
			// and then a new word.
			for (int cidx = 0; cidx < line.length(); cidx++)
			{
				byte[] cea608bytes = charToCea608Bytes(ctx, line, cidx, charSet, channel);
				for (int bidx = 0; bidx < cea608bytes.length; bidx++)
				{
					if ((cea608bytes[bidx] & 0xFF) < 0x20)
					{
						if (flip)
						{
							commands[cpos].command |= 0x80;
							flip = !flip;
							cpos++;
						}
					}
				
					if (!flip)
					{
						commands[cpos] = new CEA608Command((short)0, (short)cea608bytes[bidx]);
						flip = !flip;
						commands[cpos].command <<= 8;
					}
					else
					{
						commands[cpos].command |= cea608bytes[bidx];
						flip = !flip;
						cpos++;
					}
				}
			}
			// An odd byte count at line end is padded with 0x80, so each line starts on a fresh
			// word.
			if (flip)
			{
				// write single byte
				commands[cpos].command |= 0x80;
				cpos++;
			}
		}
		
		// Every sequence ends with EDM and then EOC.
		commands[cpos++] = new CEA608Command(captionType, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		commands[cpos++] = new CEA608Command(captionType, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel]);
		
		return commands;
	}
	
	private final byte[] charToCea608Bytes(CEACaptionConversionContext ctx, String line, int cidx, String charSet, int channel)
	{
		String str = line;
		byte[] res = ClosedCaptionCEA608Utils.charUTF8ToCAE608(ctx, str, cidx, charSet, channel);
		return res;
	}

	/**
	 * Must follow exactly the packing rules of buildCommands, counting one pad byte wherever a
	 * control byte breaks a half-filled word and one for an odd trailing byte. If the two drift
	 * apart, the command array is sized wrongly. A line "A" counts 2 bytes.
	 */
	private final int measureCommandLength(CEACaptionConversionContext ctx, List<String> lines, String charSet, int channel)
	{
		int result = 0;
		
		for (String line : lines)
		{
			boolean flip = false;
			int cea608_bytecount = 0;
			
			for (int cidx = 0; cidx < line.length(); cidx++)
			{
				byte[] cea608bytes = charToCea608Bytes(ctx, line, cidx, charSet, channel);
				for (int bidx = 0; bidx < cea608bytes.length; bidx++)
				{
					if ((cea608bytes[bidx] & 0xFF) < 0x20)
					{
						if (flip)
						{
							cea608_bytecount++;
							flip = !flip;
						}
					}
					cea608_bytecount++;
					flip = !flip;
				}
			}
			if (flip)
				cea608_bytecount++;
			
			result += cea608_bytecount;
		}

		return result;
	}	
}
