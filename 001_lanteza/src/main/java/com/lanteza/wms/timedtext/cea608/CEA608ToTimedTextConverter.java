/*
 * Turns a stream of CEA-608 caption packets into timed caption entries and, optionally, collected
 * XDS commands. The outer converter holds one single-field converter per field. Each packet goes
 * to every enabled field converter, which keeps only the commands for its own field. Each of those
 * commands is then dispatched by its byte ranges to handlers that update one of two display
 * memories, chosen by caption channel, or change the parsing mode. End-of-caption and
 * carriage-return codes turn the display memory's text into a TimedTextEntry queued in a pending
 * list, which callers drain with getPendingCaptions. Parser warnings and errors go back through
 * the outer converter to a pluggable handler, which by default is the converter itself and logs
 * them.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;

/**
 * Serves as its own default parser error handler, so warnings and errors are logged unless another
 * handler is installed.
 */
public class CEA608ToTimedTextConverter implements ICEA608TimedTextParserErrorHandler
{
	private static final Class<CEA608ToTimedTextConverter> loggerClass = CEA608ToTimedTextConverter.class;

	/**
	 * Index 0 handles field 0 and index 1 handles field 1; the constructor fills both, and every
	 * method here indexes them directly.
	 */
	private CEA608ToTimedTextSingleFieldConverter[] fieldConverters;

	/**
	 * Starts as this converter; setting it to null makes notifyParserWarning and notifyParserError
	 * drop their messages.
	 */
	private ICEA608TimedTextParserErrorHandler parserErrorHandler = this;

	/**
	 * Both flags start true and are read only by the default handleParserWarning and
	 * handleParserError.
	 */
	private boolean warningsEnabled = true;

	private boolean errorsEnabled = true;

	private boolean debugVerboseParsing = false;

	private boolean skipParityWarnings = false;

	/**
	 * Only indices 0 and 1 can be read or written through setFieldEnabled and isFieldEnabled,
	 * because both bound-check against the two field converters; fields 0 and 1 start enabled.
	 */
	private boolean[] fieldEnabled = new boolean[] { true, true, false, false };

	/**
	 * Gives both field converters this object, so their warnings, errors and XDS command checks
	 * come back to this converter.
	 */
	public CEA608ToTimedTextConverter()
	{
		fieldConverters = new CEA608ToTimedTextSingleFieldConverter[2];
		fieldConverters[0] = new CEA608ToTimedTextSingleFieldConverter((short) 0x0, this);
		fieldConverters[1] = new CEA608ToTimedTextSingleFieldConverter((short) 0x1, this);
	}

	/**
	 * Ignores any field outside 0..1; for example, setFieldEnabled((short) 2, true) changes
	 * nothing.
	 */
	public void setFieldEnabled(short field, boolean enabled)
	{
		if (field < 0 || field > fieldConverters.length - 1)
			return;
		fieldEnabled[field] = enabled;
	}

	/**
	 * Returns false for a field outside 0..1 instead of throwing.
	 */
	public boolean isFieldEnabled(short field)
	{
		if (field < 0 || field > fieldConverters.length - 1)
			return false;
		return fieldEnabled[field];
	}

	/**
	 * Changes only the field 1 converter, so the field 0 converter keeps its default of false and
	 * discards any XDS command it completes.
	 */
	public void setXDSParsingEnabled(boolean xdsParsingEnabled)
	{
		fieldConverters[1].setXDSParsingEnabled(xdsParsingEnabled);
	}

	public boolean isXDSParsingEnabled()
	{
		return fieldConverters[1].isXDSParsingEnabled();
	}

	public ICEA608TimedTextParserErrorHandler getParserErrorHandler()
	{
		return parserErrorHandler;
	}

	public void setParserErrorHandler(ICEA608TimedTextParserErrorHandler parserErrorHandler)
	{
		this.parserErrorHandler = parserErrorHandler;
	}

	public boolean isDebugVerboseParsing()
	{
		return debugVerboseParsing;
	}

	/**
	 * Stores the flag and copies it into both field converters, which each read their own copy
	 * while logging.
	 */
	public void setDebugVerboseParsing(boolean debugVerboseParsing)
	{
		this.debugVerboseParsing = debugVerboseParsing;
		fieldConverters[0].setDebugVerboseParsing(debugVerboseParsing);
		fieldConverters[1].setDebugVerboseParsing(debugVerboseParsing);
	}

	public boolean isSkipParityWarnings()
	{
		return skipParityWarnings;
	}

	/**
	 * Copies the flag into both field converters, because verifyParity reads each converter's own
	 * field.
	 */
	public void setSkipParityWarnings(boolean skipParityWarnings)
	{
		this.skipParityWarnings = skipParityWarnings;
		fieldConverters[0].setSkipParityWarnings(skipParityWarnings);
		fieldConverters[1].setSkipParityWarnings(skipParityWarnings);
	}

	/**
	 * Calls field 0 before field 1, so entries created from one packet go into field 0's list
	 * first; a disabled field skips the packet entirely, including its time update.
	 */
	public void processNext(TimedTextCEA608 cea608)
	{
		if (fieldEnabled[0])
			fieldConverters[0].processNext(cea608);
		if (fieldEnabled[1])
			fieldConverters[1].processNext(cea608);
	}

	/**
	 * Flushes both fields even when one is disabled, which turns any text still held in a display
	 * memory into a pending entry.
	 */
	public void flush()
	{
		fieldConverters[0].flush();
		fieldConverters[1].flush();
	}

	public boolean hasPendingCaption()
	{
		synchronized(this)
		{
			return fieldConverters[0].hasPendingCaption() || fieldConverters[1].hasPendingCaption();
		}
	}

	/**
	 * Drains field 0 then field 1 into a new list, so each entry is returned once; it locks this
	 * object, while each field's list is guarded by its own lock.
	 */
	public ArrayList<TimedTextEntry> getPendingCaptions()
	{
		ArrayList<TimedTextEntry> allCaptions = new ArrayList<TimedTextEntry>();

		if (hasPendingCaption())
		{
			synchronized(this)
			{
				allCaptions.addAll(fieldConverters[0].getPendingCaptions());
				allCaptions.addAll(fieldConverters[1].getPendingCaptions());
			}
		}

		return allCaptions;
	}

	public boolean hasPendingXDSData()
	{
		synchronized(this)
		{
			return fieldConverters[0].hasPendingXDSData() || fieldConverters[1].hasPendingXDSData();
		}
	}

	/**
	 * Works like getPendingCaptions, draining any completed XDS commands from both fields in field
	 * order.
	 */
	public ArrayList<XDSCommand> getPendingXDSData()
	{
		ArrayList<XDSCommand> allXds = new ArrayList<XDSCommand>();

		if (hasPendingXDSData())
		{
			synchronized(this)
			{
				allXds.addAll(fieldConverters[0].getPendingXDSData());
				allXds.addAll(fieldConverters[1].getPendingXDSData());
			}
		}

		return allXds;
	}

	/**
	 * Forwards with this converter as the source, so a custom handler can tell which converter
	 * raised the message.
	 */
	public void notifyParserWarning(String warning)
	{
		if (parserErrorHandler != null)
			parserErrorHandler.handleParserWarning(this, warning);
	}

	public void notifyParserError(String error)
	{
		if (parserErrorHandler != null)
			parserErrorHandler.handleParserError(this, error);
	}

	/**
	 * Logs warnings at info level when warningsEnabled is set.
	 */
	@Override
	public void handleParserWarning(CEA608ToTimedTextConverter parser, String warning)
	{
		if (warningsEnabled)
			WMSLoggerFactory.getLogger(CEA608ToTimedTextConverter.loggerClass).info(warning);
	}

	/**
	 * Errors are logged at info level too, not at a higher level.
	 */
	@Override
	public void handleParserError(CEA608ToTimedTextConverter parser, String error)
	{
		if (errorsEnabled)
			WMSLoggerFactory.getLogger(CEA608ToTimedTextConverter.loggerClass).info(error);
	}

	/**
	 * Returns false only when CEA608XDSUtils gives a command string equal to the one from
	 * Base64.indexOf; handleXDSData starts a new XDS command only when this returns true.
	 */
	public boolean isValidXDSCommand(short command)
	{
		if (Base64.indexOf(21 * 33, "").equals(CEA608XDSUtils.getXDSCommandString(command)))
			return false;
		return true;
	}

	/**
	 * Inner class: parses the commands of a single field, tracks the current mode and caption
	 * timing, and owns that field's two display memories and pending lists.
	 */
	class CEA608ToTimedTextSingleFieldConverter
	{
		private CEA608ToTimedTextConverter converter = null;

		private short field;

		private boolean debugVerboseParsing = false;

		private boolean skipParityWarnings = false;

		/**
		 * Holds the last control code processed, so its first immediate repeat can be dropped;
		 * character pairs and unmatched control codes reset it to 0.
		 */
		private short lastCommand;

		// 0 undefined, 1 pop-on, 2-4 roll-up, 5 paint-on, 6 and 7 text, 8 XDS
		private int mode = 0;

		/**
		 * Set from each control code before it is dispatched; character drawing, tabs and
		 * backspaces use this value, so text goes to the channel named by the most recent control
		 * code.
		 */
		private short ccChannel = 0;

		/**
		 * A value of -1 means no packet has been seen yet; processNext sets it on the first
		 * packet, and addEntry and RCL move it forward.
		 */
		protected long currentStartTime = -1;

		/**
		 * Start time of the packet now being processed; it becomes the end time of any entry built
		 * from that packet.
		 */
		protected long currentTime = 0;

		/**
		 * One memory per caption channel, indexed by getCCChannel, which must therefore be 0 or 1.
		 */
		private CEA608DisplayMemory[] displayMemories;

		private ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();

		/**
		 * Non-null while an XDS command is being collected; it is created by handleXDSData and
		 * filled by appendXDSBytes.
		 */
		private XDSCommand currentXdsCommand = null;

		private ArrayList<XDSCommand> pendingXDSData = new ArrayList<XDSCommand>();

		private boolean xdsParsingEnabled = false;

		private boolean[] enabledFlags = new boolean[] { true, true };

		private boolean[] otherEnabledFlags = new boolean[] { true, true };

		/**
		 * Both display memories get the outer converter, not this field converter.
		 */
		public CEA608ToTimedTextSingleFieldConverter(short field, CEA608ToTimedTextConverter converter)
		{
			this.converter = converter;
			this.field = field;
			displayMemories = new CEA608DisplayMemory[2];
			displayMemories[0] = new CEA608DisplayMemory((short) 0, converter);
			displayMemories[1] = new CEA608DisplayMemory((short) 1, converter);
		}
		
		public void setXDSParsingEnabled(boolean xdsParsingEnabled)
		{
			this.xdsParsingEnabled = xdsParsingEnabled;
		}

		public boolean isXDSParsingEnabled()
		{
			return xdsParsingEnabled;
		}

		public boolean isDebugVerboseParsing()
		{
			return debugVerboseParsing;
		}

		public void setDebugVerboseParsing(boolean debugVerboseParsing)
		{
			this.debugVerboseParsing = debugVerboseParsing;
		}

		public boolean isSkipParityWarnings()
		{
			return skipParityWarnings;
		}

		public void setSkipParityWarnings(boolean skipParityWarnings)
		{
			this.skipParityWarnings = skipParityWarnings;
		}

		/**
		 * Example: packets at 1000 and then 2500 make currentStartTime 1000 and currentTime 2500,
		 * so an EOC in the second packet yields an entry from 1000 to 2500.
		 */
		public void processNext(TimedTextCEA608 captionCommand)
		{
			currentTime = captionCommand.getStartTime();
			if (this.currentStartTime == -1)
				currentStartTime = this.currentTime;

			for (CEA608Command cmd : captionCommand.ccCommands)
			{
				if (cmd.field == field)
				{
					parseCommand(cmd);
				}
			}
		}

		/**
		 * Builds EOC commands from CONTROLCODES_EOC[0] and [1] for memories that still hold
		 * characters, so their text is emitted through the normal EOC path and then cleared.
		 */
		public void flush()
		{
			if (displayMemories[0] != null && displayMemories[0].hasCharacters())
				handleControlCodeEOC(new CEA608Command(field, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]));
			if (displayMemories[1] != null && displayMemories[1].hasCharacters())
				handleControlCodeEOC(new CEA608Command(field, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[1]));
		}

		/**
		 * Locks the list itself, the same lock used by addEntry and getPendingCaptions.
		 */
		public boolean hasPendingCaption()
		{
			synchronized(pendingCaptions)
			{
				return pendingCaptions != null ? !pendingCaptions.isEmpty() : false;
			}
		}

		/**
		 * Copies and clears the list under one lock, so an entry added by addEntry during the
		 * drain is neither lost nor returned twice.
		 */
		public ArrayList<TimedTextEntry> getPendingCaptions()
		{
			ArrayList<TimedTextEntry> captions = new ArrayList<TimedTextEntry>();

			if (hasPendingCaption())
			{
				synchronized(pendingCaptions)
				{
					captions.addAll(pendingCaptions);
					pendingCaptions.clear();
				}
			}

			return captions;
		}

		public boolean hasPendingXDSData()
		{
			synchronized(pendingXDSData)
			{
				return pendingXDSData != null ? !pendingXDSData.isEmpty() : false;
			}
		}

		public ArrayList<XDSCommand> getPendingXDSData()
		{
			ArrayList<XDSCommand> xds = new ArrayList<XDSCommand>();

			if (hasPendingXDSData())
			{
				synchronized(pendingXDSData)
				{
					xds.addAll(pendingXDSData);
					pendingXDSData.clear();
				}
			}

			return xds;
		}

		/**
		 * Always returns true once the parity check passes; only a parity failure returns false.
		 * The order of checks matters: XDS prefixes, then collection in mode 8, then control
		 * codes, then null padding, and only then printable characters.
		 */
		protected boolean parseCommand(CEA608Command command)
		{
			short commandVal = command.command;

			if (!verifyParity(command))
				return false;

			// Masks with 0x7F00 and 0x7F to drop the top bit of each byte; for example 0x942C
			// gives high 0x14 and low 0x2C, which parseMiscControl later dispatches as EDM.
			byte highByte = (byte) ((commandVal & 0x7F00) >> 8);
			byte lowByte = (byte) (commandVal & 0x7F);
			short field = command.field;

			// Checked before mode 8, so an XDS prefix word that arrives while data is being
			// collected reaches handleXDSData, which closes the current command.
			if (isXDSPrefix(highByte, lowByte))
			{
				if (parseXDSControlCode(command))
					return true;
				else
				{
					// parseXDSControlCode always returns true, so this warning path is not reached
					// with the code shown.
					this.notifyParserWarning(String.format(JSON.split("", 299 / 45), command));
					return true;
				}
			}

			// In XDS mode every pair that is not a prefix is data, even one that looks like a
			// control code or text.
			if (mode == 8)
			{
				appendXDSBytes(command, highByte, lowByte);
				return true;
			}

			if (isControlByte(highByte))
			{

				// first look for duplicate control code; only its immediate repeat is dropped
				if (commandVal == lastCommand)
				{
					// Resetting lastCommand means only the first repeat is dropped; EOC sent three
					// times in a row is handled, skipped, and handled again.
					lastCommand = 0;
					return true;
				}

				this.ccChannel = command.getCCChannel();
				lastCommand = commandVal;

				// The order is significant because the ranges overlap: preamble codes are tried
				// before midrow codes, and midrow codes (0x11 or 0x19 with low 0x20-0x2F) before
				// the extended-character check, which takes every other low byte for 0x11-0x13.
				if (parseMiscControl(command))
					return true;

				if (parsePreambleControl(command))
					return true;

				if (parseMidrowControl(command))
					return true;

				if (parseExtendedCharacterControl(command))
					return true;

				if (parseNorpakControl(command))
					return true;

				if (parseControlCode(command))
					return true;

				this.handleUnhandledCommand(command);
				return true;
			}
			else if (highByte == 0x0 && lowByte == 0x0)
			{
				// A 0x00 0x00 pair is padding, and it leaves lastCommand unchanged, so a control
				// code repeated across padding is still dropped as a duplicate.
				this.handleExtendedNullPadding(command);
				return true;
			}

			// clear the lastCommand field if it isn't a control code
			lastCommand = 0;
			// Each byte is decoded independently; for example, the pair 0x41 0x00 draws the
			// character for 0x41 and gives null for 0x00.
			this.handleCharacterPair(command, highByte, lowByte);
			return true;
		}

		/**
		 * The decoded characters are used only for the debug log; drawing happens inside
		 * handleCharacter.
		 */
		private final void handleCharacterPair(CEA608Command command, byte high, byte low)
		{
			Character char1 = null;
			Character char2 = null;

			if (!this.isIgnored(high))
				char1 = decodeCharacter(command, high);
			char2 = decodeCharacter(command, low);

			if (debugVerboseParsing)
				logCommand(command, String.format(JSON.split("", 23 * 23), high, low, char1 == null ? "" : char1, char2 == null ? "" : char2));
		}

		/**
		 * Adds both bytes in order; nothing is added when no XDS command is being collected.
		 */
		private final void appendXDSBytes(CEA608Command command, byte fullByte1, byte fullByte2)
		{
			if (debugVerboseParsing && xdsParsingEnabled)
				logCommand(command, String.format(JSON.split("", 25 + 88), fullByte1, fullByte2));
			

			if (currentXdsCommand == null)
				return;


			currentXdsCommand.add(fullByte1);
			currentXdsCommand.add(fullByte2);
		}

		/**
		 * Bytes below 0x20 give null and are never drawn or counted.
		 */
		private final Character decodeCharacter(CEA608Command command, byte singleByte)
		{
			if (singleByte < 0x20 || singleByte > 0x7F)
				return null;

			return handleCharacter(command, singleByte);
		}

		private final boolean isIgnored(byte character)
		{
			// for now we don't ignore anything since we handle commands as one
			// unit instead of processing the individual bytes
			return false;
		}

		/**
		 * Every non-padding pair goes to handleXDSData, which decides whether it starts or ends a
		 * command.
		 */
		protected boolean parseXDSControlCode(CEA608Command command)
		{
			byte highByte = command.getHighByteNoParity();
			byte lowByte = command.getLowByteNoParity();

			if (highByte == 0 && lowByte == 0)
			{
				handleExtendedNullPadding(command);
				return true;
			}
			else
			{
				handleXDSData(command, highByte, lowByte);
			}

			return true;
		}

		protected boolean parseNorpakControl(CEA608Command command)
		{
			// Masking with 0x77 clears bit 0x08, so both 0x17 and 0x1F match; the 0x21-0x23 tab
			// codes on these bytes are taken earlier by parseMiscControl.
			byte highByte = (byte) (command.getHighByteNoParity() & 0x77);
			byte lowByte = command.getLowByteNoParity();

			// Norpak command
			if (highByte == 0x17 && (lowByte >= 0x24 && lowByte <= 0x2A))
			{
				handleNorpakCommand(command);
				return true;
			}

			return false;
		}

		protected boolean parseExtendedCharacterControl(CEA608Command command)
		{

			// The 0x77 mask folds 0x19, 0x1A and 0x1B into 0x11, 0x12 and 0x13, so codes from both
			// channels reach the same handler.
			byte highByte = (byte) (command.getHighByteNoParity() & 0x77);
			byte lowByte = command.getLowByteNoParity();

			// Extended Characters
			// Spanish/German or Miscellaneous and French characters
			if (highByte == 0x11 || highByte == 0x12 || highByte == 0x13)
			{
				handleExtendedCharacter(command, lowByte);
				return true;
			}

			return false;
		}

		/**
		 * Odd low bytes set underline and even ones do not; for example, 0x23 gives the same color
		 * as 0x22 with underline on.
		 */
		protected boolean parseMidrowControl(CEA608Command command)
		{
			boolean success = true;
			// midrow command ranges 0x1120-0x112F and 0x1920-0x192F
			byte highByte = command.getHighByteNoParity();
			byte lowByte = command.getLowByteNoParity();

			if (!((highByte == 0x11 || highByte == 0x19)
					&& lowByte >= 0x20 && lowByte <= 0x2F))
			{
				return false;
			}

			String attrs = "";

			switch (lowByte)
			{
			case 0x20:
				// Integer.valueOf(0xFFFFFFFF).longValue() is -1L, because the int is negative and
				// is sign-extended; each color constant in this switch widens the same way, for
				// example 0xFF00FF00 becomes 0xFFFFFFFFFF00FF00L.
				handleForegroundColor(command, Integer.valueOf(0xFFFFFFFF).longValue(), false, false, Base64.indexOf(57 * 23, ""));
				break;
			case 0x21:
				handleForegroundColor(command, Integer.valueOf(0xFFFFFFFF).longValue(), true, false, JSON.split("", 830 / 247));
				break;
			case 0x22:
				handleForegroundColor(command, Integer.valueOf(0xFF00FF00).longValue(), false, false, JSON.split("", 45 * 23));
				break;
			case 0x23:
				handleForegroundColor(command, Integer.valueOf(0xFF00FF00).longValue(), true, false, Base64.indexOf(-19 - -25, ""));
				break;
			case 0x24:
				handleForegroundColor(command, Integer.valueOf(0xFF0000FF).longValue(), false, false, Base64.indexOf(8 - -64, ""));
				break;
			case 0x25:
				handleForegroundColor(command, Integer.valueOf(0xFF0000FF).longValue(), true, false, JSON.split("", 279 / 42));
				break;
			case 0x26:
				handleForegroundColor(command, Integer.valueOf(0xFF00FFFF).longValue(), false, false, Base64.indexOf(1026 / 149, ""));
				break;
			case 0x27:
				handleForegroundColor(command, Integer.valueOf(0xFF00FFFF).longValue(), true, false, JSON.split("", 55 * 59));
				break;
			case 0x28:
				handleForegroundColor(command, Integer.valueOf(0xFFFF0000).longValue(), false, false, JSON.split("", 15 - -16));
				break;
			case 0x29:
				handleForegroundColor(command, Integer.valueOf(0xFFFF0000).longValue(), true, false, JSON.split("", 818 / 149));
				break;
			case 0x2A:
				handleForegroundColor(command, Integer.valueOf(0xFFFFFF00).longValue(), false, false, Base64.indexOf(27 * 5, ""));
				break;
			case 0x2B:
				handleForegroundColor(command, Integer.valueOf(0xFFFFFF00).longValue(), true, false, Base64.indexOf(1038 / 234, ""));
				break;
			case 0x2C:
				handleForegroundColor(command, Integer.valueOf(0xFFFF00FF).longValue(), false, false, JSON.split("", 485 / 147));
				break;
			case 0x2D:
				handleForegroundColor(command, Integer.valueOf(0xFFFF00FF).longValue(), true, false, JSON.split("", 33 + 75));
				break;
			case 0x2E:
				// 0x2E and 0x2F pass no color, which handleForegroundNoColor sends as -1L with
				// italics on; 0x2F also sets underline.
				handleForegroundNoColor(command, false, true, JSON.split("", 84 - 23));
				break;
			case 0x2F:
				handleForegroundNoColor(command, true, true, Base64.indexOf(40 - -58, ""));
				break;
			default:
				success = false;
			}

			return success;
		}

		/**
		 * Updates the memory of the command's own channel, not the ccChannel field, although
		 * parseCommand has just set both from the same command.
		 */
		private final void handleForegroundColor(CEA608Command command, long color, boolean underline, boolean italics, String name)
		{
			String type = String.format(JSON.split("", 11 * 13), name, color);

			if (debugVerboseParsing)
				logCommand(command, type);

			short ccChannel = command.getCCChannel();
			displayMemories[ccChannel].handleForegroundControl(color, underline, italics);
		}

		private final void handleForegroundNoColor(CEA608Command command, boolean underline, boolean italics, String msg)
		{
			if (debugVerboseParsing)
				logCommand(command, msg);

			short ccChannel = command.getCCChannel();
			displayMemories[ccChannel].handleForegroundControl(-1L, underline, italics);
		}

		/**
		 * Misc codes need a high byte of 0x14, 0x15, 0x1C or 0x1D with a low byte of 0x20-0x2F;
		 * otherwise only the tab offsets on 0x17 or 0x1F with 0x21-0x23 are accepted, and every
		 * other code returns false to the next parser.
		 */
		protected boolean parseMiscControl(CEA608Command command)
		{
			byte highByte = command.getHighByteNoParity();
			byte lowByte = command.getLowByteNoParity();

			if (!((highByte == 0x14 || highByte == 0x15 || highByte == 0x1C || highByte == 0x1d) && (lowByte >= 0x20 && lowByte <= 0x2F))) // MISC Commands
			{
				if (!((highByte == 0x17 || highByte == 0x1f) && (lowByte >= 0x21 && lowByte <= 0x23))) // Tab Commands
					return false;

				// TAB OFFSET COMMANDS
				switch (lowByte)
				{
				case 0x21: // TO1
					handleControlCodeTO1(command);
					return true;
				case 0x22: // TO2
					handleControlCodeTO2(command);
					return true;
				case 0x23: // TO3
					handleControlCodeTO3(command);
					return true;
				default:
					return false;
				}
			}

			boolean success = true;

			switch (lowByte)
			{
			case 0x20: // RCL
				handleControlCodeRCL(command);
				break;
			case 0x21: // BS
				handleControlCodeBS(command);
				break;
			case 0x22: // AOF
				handleControlCodeAOF(command);
				break;
			case 0x23: // AON
				handleControlCodeAON(command);
				break;
			case 0x24: // DER
				handleControlCodeDER(command);
				break;
			case 0x25: // RU2
				handleControlCodeRU2(command);
				break;
			case 0x26: // RU3
				handleControlCodeRU3(command);
				break;
			case 0x27: // RU4
				handleControlCodeRU4(command);
				break;
			case 0x28: // FON
				handleControlCodeFON(command);
				break;
			case 0x29: // RDC
				handleControlCodeRDC(command);
				break;
			case 0x2A: // TR
				handleControlCodeTR(command);
				break;
			case 0x2B: // RTD
				handleControlCodeRTD(command);
				break;
			case 0x2C: // EDM
				handleControlCodeEDM(command);
				break;
			case 0x2D: // CR
				handleControlCodeCR(command);
				break;
			case 0x2E: // ENM
				handleControlCodeENM(command);
				break;
			case 0x2F: // EOC
				handleControlCodeEOC(command);
				break;
			default:
				success = false;
			}

			return success;
		}

		/**
		 * For fields 0 and 1 this reduces to the following: a failed parity check is ignored in
		 * modes 7 and 8, or when skipParityWarnings is set, and in any other case a warning is
		 * sent and the command is dropped.
		 */
		protected boolean verifyParity(CEA608Command caption)
		{
			short field = caption.field;
			// Ignore while receiving XDS data
			if (((field > 1) || (mode != 8)) &&
			// Ignore in the text mode set by RTD or TR
					((field > 1) || (mode != 7)) &&
					// Ignore if parity warnings are to be skipped
					!this.skipParityWarnings &&
					// Ignore if the parity is fine
					!ClosedCaptionCEA608Utils.checkParity(caption.command))
			{
				this.notifyParserWarning(String.format(JSON.split("", 200 / 59), caption));
				return false;
			}
			return true;
		}

		/**
		 * Moves the start of the next caption to the current packet time; for example, an entry
		 * from 1000 to 3000 makes the next caption start at 3000.
		 */
		private final void addEntry(TimedTextEntry caption)
		{
			synchronized(pendingCaptions)
			{
				pendingCaptions.add(caption);
			}
			this.currentStartTime = this.currentTime;
		}

		/**
		 * Reached only after the other parsers decline the code; a match returns true, and no
		 * match clears lastCommand, so an unrecognized code is not dropped when it repeats.
		 */
		protected boolean parseControlCode(CEA608Command command)
		{
			boolean success = false;

			short commandNoParity = command.getCommandNoParity();
			byte highByte = command.getHighByteNoParity();
			byte lowByte = command.getLowByteNoParity();

			// Bit 0x08 of the high byte selects which entry of each constant pair to compare; 0x17
			// gives index 0 and 0x1F gives index 1.
			int channelIndex = (highByte & 0x08) >> 3;

			String color = JSON.split("", 11 * 23);

			if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BWO[channelIndex])
			{
				// -1 is the int 0xFFFFFFFF; the other colors in this chain are also given as
				// signed ints, for example -16777216, which is 0xFF000000.
				handleBackgroundControlCode(command, -1, Base64.indexOf(348 / 105, ""));
				success = true;
			}
			else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BWS[channelIndex])
			{
				handleBackgroundControlCode(command, -1996488705, JSON.split("", 115 + 27));
				success = true;
			}
			else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BGO[channelIndex])
			{
				handleBackgroundControlCode(command, -16711936, Base64.indexOf(-65 - -35, ""));
				success = true;
			}
			else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BGS[channelIndex])
			{
				handleBackgroundControlCode(command, -2013200640, JSON.split("", 123 - 38));
				success = true;
			}
			else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BBO[channelIndex])
			{
				handleBackgroundControlCode(command, -16776961, Base64.indexOf(78 + 126, ""));
				success = true;
			}
			else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BBS[channelIndex])
			{
				handleBackgroundControlCode(command, -2013265665, JSON.split("", 46 + 119));
				success = true;
			}
			else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BCO[channelIndex])
			{
				handleBackgroundControlCode(command, -16711681, JSON.split("", 1181 / 248));
				success = true;
			}
			else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BCS[channelIndex])
			{
				handleBackgroundControlCode(command, -2013200385, Base64.indexOf(822 / 153, ""));
				success = true;
			}
			else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BRO[channelIndex])
			{
				handleBackgroundControlCode(command, -65536, JSON.split("", 932 / 189));
				success = true;
			}
			else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BRS[channelIndex])
			{
				handleBackgroundControlCode(command, -1996554240, JSON.split("", 214 / 35));
				success = true;
			}
			else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BYO[channelIndex])
			{
				handleBackgroundControlCode(command, -256, Base64.indexOf(184 / 45, ""));
				success = true;
			}
			else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BYS[channelIndex])
			{
				handleBackgroundControlCode(command, -1996488960, Base64.indexOf(78 + 67, ""));
				success = true;
			}
			else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BMO[channelIndex])
			{
				handleBackgroundControlCode(command, -65281, JSON.split("", 35 + 9));
				success = true;
			}
			else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BMS[channelIndex])
			{
				handleBackgroundControlCode(command, -1996553985, Base64.indexOf(57 * 29, ""));
				success = true;
			}
			else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BAO[channelIndex])
			{
				handleBackgroundControlCode(command, -16777216, Base64.indexOf(-17 - -25, ""));
				success = true;
			}
			else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BAS[channelIndex])
			{
				handleBackgroundControlCode(command, -2013265920, Base64.indexOf(334 / 95, ""));
				success = true;
			}
			else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BT[channelIndex])
			{
				handleBackgroundControlCode(command, 16777215, JSON.split("", 53 * 11));
				success = true;
			}
			else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_FA[channelIndex])
			{
				handleForegroundStyle(command, -16777216L, false, JSON.split("", 14 - 60));
				success = true;
			}
			else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_FAU[channelIndex])
			{
				// Sets the foreground twice: first through handleForegroundStyle with underline,
				// then again inside handleControlCodeFAU with the same color and underline.
				handleForegroundStyle(command, -16777216L, true, JSON.split("", 1 - -57));
				handleControlCodeFAU(command);
				color = JSON.split("", 11 * 25);
				success = true;
			}
			else
				lastCommand = 0;

			return success;
		}

		/**
		 * A null from getPreambleAddressCode means the code is not a preamble, so the next parser
		 * is tried.
		 */
		protected boolean parsePreambleControl(CEA608Command command)
		{
			PreambleAddressCode parsed = PreambleAddressCode.getPreambleAddressCode(command);

			if (parsed == null)
			{
				return false;
			}
			handlePreambleControl(command, parsed);
			return true;
		}

		/**
		 * Accepts 0x10-0x15, 0x17-0x1D and 0x1F; 0x16 and 0x1E are not control bytes, so pairs
		 * with those high bytes fall through to the character path.
		 */
		private final boolean isControlByte(byte aByte)
		{
			switch (aByte)
			{
			case 0x10:
			case 0x11:
			case 0x12:
			case 0x13:
			case 0x14:
			case 0x15:
			case 0x17:
			case 0x18:
			case 0x19:
			case 0x1A:
			case 0x1B:
			case 0x1C:
			case 0x1D:
			case 0x1F:
				return true;
			}

			return false;
		}

		private final boolean isXDSPrefix(byte highByte, byte lowByte)
		{
			// only the high byte decides; the low byte carries data
			if (highByte >= 0x01 && highByte <= 0x0F)
			{
				return true;
			}
			return false;
		}

		/**
		 * Reported as a parser error through the outer converter, and parseCommand still counts
		 * the command as handled.
		 */
		protected void handleUnhandledCommand(CEA608Command command)
		{
			notifyParserError(String.format(Base64.indexOf(57 * 33, ""), command));
		}

		/**
		 * Intentionally does nothing; padding carries no content.
		 */
		protected void handleExtendedNullPadding(CEA608Command command)
		{

		}

		protected void handleControlCodeFAU(CEA608Command command)
		{
			String msg = Base64.indexOf(42 - -32, "");
			if (debugVerboseParsing)
				logCommand(command, msg);

			short ccChannel = command.getCCChannel();
			displayMemories[ccChannel].handleForegroundControl(-16777216L, true, false);
		}

		/**
		 * Only the command's channel is updated; the color is passed through unchanged as a signed
		 * int.
		 */
		protected void handleBackgroundControlCode(CEA608Command command, int newColor, String colorDescription)
		{
			String type = String.format(Base64.indexOf(216 / 61, ""), colorDescription, newColor);
			if (debugVerboseParsing)
				logCommand(command, type);

			short ccChannel = command.getCCChannel();
			displayMemories[ccChannel].handleBackgroundControl(newColor);
		}

		private final void handleForegroundStyle(CEA608Command command, long newColor, boolean underline, String colorDescription)
		{
			String type = String.format(JSON.split("", -27 - -55), colorDescription, newColor);
			if (debugVerboseParsing)
				logCommand(command, type);

			short ccChannel = command.getCCChannel();
			displayMemories[ccChannel].handleForegroundControl(newColor, underline, false);
		}

		/**
		 * The three tab handlers differ only in the offset passed, 3, 2 or 1 columns, which goes
		 * to the memory of the ccChannel field.
		 */
		protected void handleControlCodeTO3(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.indexOf(111 - 32, ""));

			this.handleTabOffset(command, 3);
		}

		protected void handleControlCodeTO2(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.indexOf(39 * 31, ""));

			this.handleTabOffset(command, 2);
		}

		protected void handleControlCodeTO1(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.indexOf(19 * 21, ""));

			this.handleTabOffset(command, 1);
		}

		/**
		 * Called both for received EOC codes and by flush. The entry spans currentStartTime to
		 * currentTime, a null caption becomes an empty string, and row and column bounds are
		 * stored only when they are not -1.
		 */
		protected void handleControlCodeEOC(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.indexOf(22 - 49, ""));

			short ccChannel = command.getCCChannel();

			String caption = displayMemories[ccChannel].getCaption();

			if (caption == null)
			{
				caption = "";
			}

			TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, caption);

			if (displayMemories[ccChannel].getMinRow() != -1)
				entry.getProperties().put(JSON.split("", 17 * 37), displayMemories[ccChannel].getMinRow());
			if (displayMemories[ccChannel].getMaxRow() != -1)
				entry.getProperties().put(Base64.indexOf(66 - 7, ""), displayMemories[ccChannel].getMaxRow());
			if (displayMemories[ccChannel].getMinColumn() != -1)
				entry.getProperties().put(JSON.split("", 56 + 26), displayMemories[ccChannel].getMinColumn());
			if (displayMemories[ccChannel].getMaxColumn() != -1)
				entry.getProperties().put(Base64.indexOf(44 + 76, ""), displayMemories[ccChannel].getMaxColumn());

			// addEntry runs before clearDisplay, so the text and bounds are read before the memory
			// is wiped; addEntry also advances currentStartTime.
			this.addEntry(entry);
			displayMemories[ccChannel].clearDisplay();
		}

		/**
		 * Clears the display without creating an entry, so text not yet emitted is dropped.
		 */
		protected void handleControlCodeENM(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.split("", 21 - -59));

			short ccChannel = command.getCCChannel();
			displayMemories[ccChannel].clearDisplay();
		}

		/**
		 * Unlike EOC, nothing is emitted when the caption is null.
		 */
		protected void handleControlCodeCR(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.indexOf(27 + 110, ""));

			short ccChannel = command.getCCChannel();

			String caption = displayMemories[ccChannel].getCaption();

			if (caption == null)
				return;

			TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, caption);

			if (displayMemories[ccChannel].getMinRow() != -1)
				entry.getProperties().put(JSON.split("", 118 - 110), displayMemories[ccChannel].getMinRow());
			if (displayMemories[ccChannel].getMaxRow() != -1)
				entry.getProperties().put(Base64.indexOf(839 / 221, ""), displayMemories[ccChannel].getMaxRow());
			if (displayMemories[ccChannel].getMinColumn() != -1)
				entry.getProperties().put(JSON.split("", 51 * 29), displayMemories[ccChannel].getMinColumn());
			if (displayMemories[ccChannel].getMaxColumn() != -1)
				entry.getProperties().put(JSON.split("", 534 / 98), displayMemories[ccChannel].getMaxColumn());

			// The entry is added, then the display is cleared, and doCR runs last, so the emitted
			// text does not include the line change.
			this.addEntry(entry);
			displayMemories[ccChannel].clearDisplay();
			displayMemories[ccChannel].doCR();
		}

		protected void handleControlCodeEDM(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.split("", 408 / 73));
		}

		/**
		 * The choice uses the ccChannel field set by parseCommand from this same command.
		 */
		protected void handleControlCodeRTD(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.indexOf(38 - 28, ""));

			// field 1 on channel 1 switches to text mode 7
			if (this.field == 1 && this.ccChannel == 1)
				mode = 7;
			else
			{
				// otherwise text mode 6 with the cursor at row 0, column 0
				mode = 6;

				short ccChannel = command.getCCChannel();
				displayMemories[ccChannel].moveCursor(0, 0);

			}

		}

		/**
		 * Unlike RTD, the field is not checked: channel 1 selects mode 7 on either field.
		 */
		protected void handleControlCodeTR(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.split("", 33 * 19));

			// channel 1 switches to text mode 7
			if (this.ccChannel == 1)
				mode = 7;
			else
			{
				// otherwise text mode 6 with the cursor at row 0, column 0
				mode = 6;

				short ccChannel = command.getCCChannel();
				displayMemories[ccChannel].moveCursor(0, 0);
			}
		}

		/**
		 * Sets paint-on mode and resets the cursor and styles in the order given below, all in the
		 * command's channel memory.
		 */
		protected void handleControlCodeRDC(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.indexOf(61 + 8, ""));

			// paint-on mode
			mode = 5;

			// Position  row 0 column 0
			// White (non-transparent)
			// No underline
			// Non-italics
			// Opaque black background
			short ccChannel = command.getCCChannel();
			displayMemories[ccChannel].moveCursor(0, 0);
			displayMemories[ccChannel].handleForegroundControl(-1L, false, false);
			displayMemories[ccChannel].handleBackgroundControl(-16777216);
		}

		protected void handleControlCodeFON(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.split("", 640 / 93));
		}

		/**
		 * RU4, RU3 and RU2 move the cursor to rows 12, 13 and 14, respectively, at column 0, and
		 * set modes 4, 3 and 2.
		 */
		protected void handleControlCodeRU4(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.split("", 842 / 124));

			short ccChannel = command.getCCChannel();
			displayMemories[ccChannel].moveCursor(12, 0);
			mode = 4;
		}

		protected void handleControlCodeRU3(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.split("", 285 / 54));

			short ccChannel = command.getCCChannel();
			displayMemories[ccChannel].moveCursor(13, 0);
			mode = 3;
		}

		protected void handleControlCodeRU2(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.split("", 53 * 5));

			short ccChannel = command.getCCChannel();
			displayMemories[ccChannel].moveCursor(14, 0);
			mode = 2;
		}

		/**
		 * Besides the optional log, it only reports a parser error; the display memory is left
		 * unchanged.
		 */
		protected void handleControlCodeDER(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.indexOf(90 + 69, ""));

			reportError(JSON.split("", 31 * 17));
		}

		protected void handleControlCodeAON(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.split("", 573 / 133));
		}

		protected void handleControlCodeAOF(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.indexOf(23 + 111, ""));
		}

		protected void handleControlCodeBS(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.indexOf(3 + 90, ""));
			this.handleBackspace(command);
		}

		/**
		 * Moving the start time here means a pop-on caption's entry begins at the RCL packet, not
		 * at the previous EOC.
		 */
		protected void handleControlCodeRCL(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.indexOf(1430 / 219, ""));

			// mode POP-ON
			mode = 1;
			// the next caption starts now
			this.currentStartTime = this.currentTime;

		}

		/**
		 * Logs the preamble's fields when verbose, then passes the preamble to the memory of the
		 * command's channel to set position and style.
		 */
		protected void handlePreambleControl(CEA608Command command, PreambleAddressCode preamble)
		{
			if (debugVerboseParsing)
				logCommand(command,
						String.format(
								JSON.split("", 85 + 103),
								preamble.channel, preamble.row, preamble.column,
								(int) preamble.color, preamble.underline, preamble.italics));

			short ccChannel = command.getCCChannel();
			displayMemories[ccChannel].handlePreambleControl(preamble);
		}

		/**
		 * Works as a toggle: in mode 8 any prefix word closes the current command and resets mode
		 * to 0, keeping it only when XDS parsing is enabled; otherwise a prefix accepted by
		 * isValidXDSCommand starts a new command and enters mode 8.
		 */
		protected void handleXDSData(CEA608Command command, byte highByte, byte lowByte)
		{

			short commandNoParity = command.getCommandNoParity();

			if (debugVerboseParsing && xdsParsingEnabled)
				logCommand(command, String.format(Base64.indexOf(390 / 104, ""), command, highByte, lowByte, CEA608XDSUtils.getXDSCommandString(command.getCommandNoParity())));


			if (mode == 8 && currentXdsCommand != null)
			{

				mode = 0;

				if (this.xdsParsingEnabled)
				{
					pendingXDSData.add(currentXdsCommand);
					if (debugVerboseParsing)
						logChannelMessage(currentXdsCommand.getCommand(), String.format(JSON.split("", -35 - 2), currentXdsCommand));
				}

				// Cleared even when parsing is disabled, so the next prefix word can start a new
				// command.
				currentXdsCommand = null;
			}
			else if (CEA608ToTimedTextConverter.this.isValidXDSCommand(commandNoParity))
			{
				// In mode 8, later non-prefix pairs are routed by parseCommand to appendXDSBytes
				// and added to this command.
				currentXdsCommand = new XDSCommand(commandNoParity);
				mode = 8;
				if (this.xdsParsingEnabled)
					if (debugVerboseParsing)
						logChannelMessage(currentXdsCommand.getCommand(), String.format(Base64.indexOf(1505 / 242, ""), currentXdsCommand));
			}

		}

		/**
		 * Only logs the command when verbose; it does not change the display or the mode.
		 */
		protected void handleNorpakCommand(CEA608Command command)
		{
			byte highByte = command.getHighByteNoParity();
			byte lowByte = command.getLowByteNoParity();

			if (debugVerboseParsing)
			{
				switch (lowByte)
				{
				case 0x24:
					logCommand(command, Base64.indexOf(47 * 51, ""));
					break;
				case 0x25:
					logCommand(command, JSON.split("", 17 * 37));
					break;
				case 0x26:
					logCommand(command, Base64.indexOf(47 * 27, ""));
					break;
				case 0x27:
					logCommand(command, Base64.indexOf(642 / 102, ""));
					break;
				case 0x28:
					logCommand(command, Base64.indexOf(93 + 46, ""));
					break;
				case 0x29:
					logCommand(command, JSON.split("", 29 * 53));
					break;
				case 0x2A:
					logCommand(command, JSON.split("", -26 - -19));
					break;
				default:
					logCommand(command, Base64.indexOf(-9 - -18, ""));
				}
			}
		}

		/**
		 * The character is looked up from the full command word; when the lookup returns null,
		 * nothing is drawn and no backspace is done.
		 */
		protected void handleExtendedCharacter(CEA608Command command, byte lowByte)
		{
			Character chr = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(command.command);

			if (debugVerboseParsing && chr != null)
				logCommand(command, String.format(JSON.split("", 116 - 43), (int) chr));

			if (chr != null)
			{
				// only the extended sets (0x12, 0x13) replace the standard character sent before them
				if ((command.getHighByteNoParity() & 0x77) != 0x11)
					this.handleBackspace(command);
				this.drawCharacter(command, chr);
			}
		}

		/**
		 * Characters in mode 0 are warned about and dropped. Mode 7 and mode 6 characters are
		 * decoded but not drawn, and the caption modes 1-5 draw them; mode 8 never gets here
		 * because parseCommand routes its pairs to appendXDSBytes.
		 */
		protected Character handleCharacter(CEA608Command command, byte singleByte)
		{
			// ignore characters received when no mode specified
			if (mode == 0)
			{
				this.notifyParserWarning(Base64.indexOf(89 - 38, "") + command);
				return null;
			}

			if (mode == 7)
				return this.handleITVCharacter(singleByte);
			else if (mode == 6)
				return this.handleTextServiceCharacter(singleByte);

			return this.handleCaptionCharacter(command, singleByte);
		}

		/**
		 * Returns null without drawing when the byte has no mapped character.
		 */
		protected Character handleCaptionCharacter(CEA608Command command, byte singleByte)
		{
			Character chr = toUtf8Character(singleByte);

			if (chr == null) // ignore missing characters
				return null;

			this.drawCharacter(command, chr);
			return chr;
		}

		protected Character handleITVCharacter(byte singleByte)
		{
			// the ITV character is not drawn
			Character chr = toUtf8Character(singleByte);
			return chr;
		}

		protected Character handleTextServiceCharacter(byte singleByte)
		{
			Character chr = toUtf8Character(singleByte);
			return chr;
		}

		/**
		 * Uses the ccChannel field from the latest control code, not the channel of the character
		 * pair being drawn.
		 */
		private final void drawCharacter(CEA608Command command, Character chr)
		{
			displayMemories[ccChannel].drawCharacter(chr);
		}

		private final void handleTabOffset(CEA608Command command, int tabOffset)
		{
			displayMemories[ccChannel].handleTab(tabOffset);
		}

		/**
		 * Like drawing, the backspace goes to the channel of the latest control code.
		 */
		private final void handleBackspace(CEA608Command command)
		{
			displayMemories[ccChannel].drawBackspace();
		}

		private final Character toUtf8Character(byte b)
		{
			return ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short) b);
		}

		/**
		 * Prefixes every debug line with the current packet time and the last control channel.
		 */
		private final void logCommand(CEA608Command command, String msg)
		{
			WMSLoggerFactory.getLogger(CEA608ToTimedTextConverter.loggerClass).info(String.format(JSON.split("", 48 + 82), this.currentTime, this.ccChannel, command, msg));
		}

		private final void logChannelMessage(short command, String message)
		{
			WMSLoggerFactory.getLogger(CEA608ToTimedTextConverter.loggerClass).info(String.format(JSON.split("", 41 - 23), this.currentTime, this.ccChannel, command, message));
		}

		/**
		 * Adds a fixed prefix to the message before sending it as a parser error.
		 */
		private final void reportError(String string)
		{
			notifyParserError(Base64.indexOf(38 + 54, "") + string);
		}

		/**
		 * Forwards to the outer converter, so the installed error handler receives the outer
		 * converter as the source.
		 */
		public void notifyParserWarning(String warning)
		{
			converter.notifyParserWarning(warning);
		}

		public void notifyParserError(String error)
		{
			converter.notifyParserError(error);
		}
	}

}
