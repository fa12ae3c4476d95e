package com.lanteza.wms.timedtext.cea608;

import java.text.Normalizer;

// CEA-608 line 21 caption codes (byte pairs shown without their parity bit)
public class ClosedCaptionCEA608Utils
{
	// ITU-T T.35 header of ATSC A/53 caption data in an H.264 SEI message: country code (USA),
	// provider code (ATSC) and user identifier "GA94"
	public static final byte[] SEI_STARTCODE = { (byte)0xb5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34 };
	/**
	 * This byte follows the start code. The value 3 marks cc_data, the caption payload.
	 */
	public static final int SEI_USER_DATA_TYPE_CC = 0x03;

	// miscellaneous control codes for CC1, CC2 (field 1) and CC3, CC4 (field 2)
	public static final short[] CONTROLCODES_RCL = misc(0x20);
	public static final short[] CONTROLCODES_BS = misc(0x21);
	public static final short[] CONTROLCODES_AOF = misc(0x22);
	public static final short[] CONTROLCODES_AON = misc(0x23);
	public static final short[] CONTROLCODES_DER = misc(0x24);
	public static final short[] CONTROLCODES_RU2 = misc(0x25);
	public static final short[] CONTROLCODES_RU3 = misc(0x26);
	public static final short[] CONTROLCODES_RU4 = misc(0x27);
	public static final short[] CONTROLCODES_FON = misc(0x28);
	public static final short[] CONTROLCODES_RDC = misc(0x29);
	public static final short[] CONTROLCODES_TR = misc(0x2a);
	public static final short[] CONTROLCODES_RTD = misc(0x2b);
	public static final short[] CONTROLCODES_EDM = misc(0x2c);
	public static final short[] CONTROLCODES_CR = misc(0x2d);
	public static final short[] CONTROLCODES_ENM = misc(0x2e);
	public static final short[] CONTROLCODES_EOC = misc(0x2f);

	// background attribute codes (white, green, blue, cyan, red, yellow, magenta, black; opaque or semi-transparent)
	public static final short[] CONTROLCODES_BWO = attr(0x10, 0x20);
	public static final short[] CONTROLCODES_BWS = attr(0x10, 0x21);
	public static final short[] CONTROLCODES_BGO = attr(0x10, 0x22);
	public static final short[] CONTROLCODES_BGS = attr(0x10, 0x23);
	public static final short[] CONTROLCODES_BBO = attr(0x10, 0x24);
	public static final short[] CONTROLCODES_BBS = attr(0x10, 0x25);
	public static final short[] CONTROLCODES_BCO = attr(0x10, 0x26);
	public static final short[] CONTROLCODES_BCS = attr(0x10, 0x27);
	public static final short[] CONTROLCODES_BRO = attr(0x10, 0x28);
	public static final short[] CONTROLCODES_BRS = attr(0x10, 0x29);
	public static final short[] CONTROLCODES_BYO = attr(0x10, 0x2a);
	public static final short[] CONTROLCODES_BYS = attr(0x10, 0x2b);
	public static final short[] CONTROLCODES_BMO = attr(0x10, 0x2c);
	public static final short[] CONTROLCODES_BMS = attr(0x10, 0x2d);
	public static final short[] CONTROLCODES_BAO = attr(0x10, 0x2e);
	public static final short[] CONTROLCODES_BAS = attr(0x10, 0x2f);
	// background transparent, foreground black, foreground black underlined
	public static final short[] CONTROLCODES_BT = attr(0x17, 0x2d);
	public static final short[] CONTROLCODES_FA = attr(0x17, 0x2e);
	public static final short[] CONTROLCODES_FAU = attr(0x17, 0x2f);

	// preamble address codes for rows 1 to 15, column 0: the high byte per channel and the low byte per colour
	// (white, green, blue, cyan, red, yellow, magenta, italics)
	private static final int[] PAC_ROW_HIBYTE = { 0x11, 0x11, 0x12, 0x12, 0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x10, 0x13, 0x13, 0x14, 0x14 };
	private static final int[] PAC_ROW_LOWBYTE = { 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x40, 0x60, 0x40, 0x60 };
	/**
	 * Indexed [channel][row - 1] and already shifted into the upper byte, so an entry can be ORed
	 * with a COL0_LOWBYTE entry.
	 */
	public static final short[][] COL0_HIBYTE = new short[4][15];
	public static final short[][] COL0_LOWBYTE = new short[8][15];

	static
	{
		// Odd channels set bit 3 of the high byte. For example, channel 1 row 1 gives (0x11 |
		// 0x08) << 8 = 0x1900, and colour 2 row 2 gives 0x60 | 0x04 = 0x64.
		for (int channel = 0; channel < 4; channel++)
			for (int row = 0; row < 15; row++)
				COL0_HIBYTE[channel][row] = (short)((PAC_ROW_HIBYTE[row] | ((channel & 0x01) << 3)) << 8);
		for (int color = 0; color < 8; color++)
			for (int row = 0; row < 15; row++)
				COL0_LOWBYTE[color][row] = (short)(PAC_ROW_LOWBYTE[row] | (color << 1));
	}

	/**
	 * One code per channel, with high byte 0x14, 0x1c, 0x15 or 0x1d. For example, misc(0x2c) gives
	 * 0x142c, 0x1c2c, 0x152c and 0x1d2c.
	 */
	private static short[] misc(int low)
	{
		return new short[] { (short)(0x1400 | low), (short)(0x1c00 | low), (short)(0x1500 | low), (short)(0x1d00 | low) };
	}

	/**
	 * Entries 0 and 2, and entries 1 and 3, are equal because the field is not encoded. For
	 * example, attr(0x10, 0x20) gives 0x1020, 0x1820, 0x1020, 0x1820.
	 */
	private static short[] attr(int high, int low)
	{
		return new short[] { (short)((high << 8) | low), (short)(((high | 0x08) << 8) | low), (short)((high << 8) | low), (short)(((high | 0x08) << 8) | low) };
	}

	// the basic characters that differ from ASCII, by code 0x20-0x7F
	private static final char[][] BASIC_SPECIAL = { {0x2a, '\u00e1'}, {0x5c, '\u00e9'}, {0x5e, '\u00ed'}, {0x5f, '\u00f3'}, {0x60, '\u00fa'}, {0x7b, '\u00e7'}, {0x7c, '\u00f7'}, {0x7d, '\u00d1'}, {0x7e, '\u00f1'}, {0x7f, '\u2588'} };
	// special characters 0x11 0x30-0x3F
	private static final String SPECIAL_CHARS = "\u00ae\u00b0\u00bd\u00bf\u2122\u00a2\u00a3\u266a\u00e0\u00a0\u00e8\u00e2\u00ea\u00ee\u00f4\u00fb";
	// extended characters 0x12 0x20-0x3F (Spanish, miscellaneous, French) and 0x13 0x20-0x3F (Portuguese, German, Danish)
	private static final String EXTENDED_CHARS_12 = "\u00c1\u00c9\u00d3\u00da\u00dc\u00fc\u2018\u00a1*'\u2014\u00a9\u2120\u2022\u201c\u201d\u00c0\u00c2\u00c7\u00c8\u00ca\u00cb\u00eb\u00ce\u00cf\u00ef\u00d4\u00d9\u00f9\u00db\u00ab\u00bb";
	private static final String EXTENDED_CHARS_13 = "\u00c3\u00e3\u00cd\u00cc\u00ec\u00d2\u00f2\u00d5\u00f5{}\\^_|~\u00c4\u00e4\u00d6\u00f6\u00df\u00a5\u00a4\u2502\u00c5\u00e5\u00d8\u00f8\u250c\u2510\u2514\u2518";

	// sets bit 7 so that the byte has odd parity
	public static byte calcParity(byte b)
	{
		// Bit 7 of the input is ignored. For example, 0x20 (one bit set) stays 0x20, while 0x14
		// (two bits set) becomes 0x94.
		int v = b & 0x7f;
		return (byte)((Integer.bitCount(v) % 2 == 0) ? (v | 0x80) : v);
	}

	public static boolean checkParity(byte b)
	{
		// All eight bits are counted, so pass the byte as received, with its parity bit.
		return Integer.bitCount(b & 0xff) % 2 == 1;
	}

	// true when both bytes of the pair have odd parity
	public static boolean checkParity(short command)
	{
		return checkParity((byte)((command >> 8) & 0xff)) && checkParity((byte)(command & 0xff));
	}

	// a basic character code (0x20-0x7F) as UTF-8, null for codes outside that range
	public static Character cea608CharToCharUTF8(short code)
	{
		// Strips the parity bit. Codes below 0x20 are control codes, not characters.
		int c = code & 0x7f;
		if (c < 0x20)
			return null;
		for (char[] special : BASIC_SPECIAL)
			if (special[0] == c)
				return special[1];
		// Every other code in range is its ASCII character.
		return (char)c;
	}

	// a special or extended character pair (0x11 0x30-0x3F, 0x12 and 0x13 0x20-0x3F, either channel) as UTF-8
	public static Character cea608ExtendedCharacterToUTF8(short command)
	{
		// Masking with 0x77 clears both the parity bit and the channel bit, so 0x19 on channel 2
		// is read as 0x11.
		int high = (command >> 8) & 0x77;
		int low = command & 0x7f;
		if (high == 0x11 && low >= 0x30 && low <= 0x3f)
			return SPECIAL_CHARS.charAt(low - 0x30);
		if (high == 0x12 && low >= 0x20 && low <= 0x3f)
			return EXTENDED_CHARS_12.charAt(low - 0x20);
		if (high == 0x13 && low >= 0x20 && low <= 0x3f)
			return EXTENDED_CHARS_13.charAt(low - 0x20);
		return null;
	}

	// The CEA-608 bytes for the character at cidx: one basic character byte, a special character pair, or
	// for an extended character a basic stand-in followed by the pair that replaces it. Control characters give none.
	public static byte[] charUTF8ToCAE608(CEACaptionConversionContext ctx, String str, int cidx, String charSet, int channel)
	{
		char c = str.charAt(cidx);
		// Bit 3 of the high byte selects the odd channel; for example, channel 1 turns 0x11 into
		// 0x19.
		int channelBit = (channel & 0x01) << 3;
		if (ctx != null)
		{
			Character mapped = ctx.getCEA608Char(c);
			if (mapped != null)
			{
				int code = mapped.charValue();
				// A mapping above 0xff is a byte pair, high byte first. Its channel bit is
				// replaced with this channel's bit.
				if (code > 0xff)
					return new byte[] { (byte)(((code >> 8) & 0x77) | channelBit), (byte)(code & 0x7f) };
				return new byte[] { (byte)(code & 0x7f) };
			}
		}
		// Tabs and line breaks become a space instead of being dropped.
		if (c == '\t' || c == '\n' || c == '\r')
			return new byte[] { 0x20 };
		// Other control characters produce no bytes, so the result can be empty.
		if (c < 0x20)
			return new byte[0];
		for (char[] special : BASIC_SPECIAL)
			if (special[1] == c)
				return new byte[] { (byte)special[0] };
		// The basic set uses these ASCII codes for other characters, so they are not sent as
		// themselves. For example, '{' is sent as 0x13 0x29.
		if (c < 0x7f && "*\\^_`{|}~".indexOf(c) < 0)
			return new byte[] { (byte)c };
		int idx = SPECIAL_CHARS.indexOf(c);
		if (idx >= 0)
			return new byte[] { (byte)(0x11 | channelBit), (byte)(0x30 + idx) };
		idx = EXTENDED_CHARS_12.indexOf(c);
		if (idx >= 0)
			return new byte[] { basicStandIn(c), (byte)(0x12 | channelBit), (byte)(0x20 + idx) };
		idx = EXTENDED_CHARS_13.indexOf(c);
		if (idx >= 0)
			return new byte[] { basicStandIn(c), (byte)(0x13 | channelBit), (byte)(0x20 + idx) };
		// Characters found in no table fall back to their unaccented letter, or are dropped when
		// there is none.
		byte standIn = basicStandIn(c);
		return standIn == 0x20 ? new byte[0] : new byte[] { standIn };
	}

	// the unaccented letter for an accented one, else a space
	private static byte basicStandIn(char c)
	{
		String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
		if (base.length() > 0)
		{
			char b = base.charAt(0);
			// Symbols and bases that are not ASCII give a space instead.
			if (Character.isLetterOrDigit(b) && b < 0x7f)
				return (byte)b;
		}
		return 0x20;
	}
}
