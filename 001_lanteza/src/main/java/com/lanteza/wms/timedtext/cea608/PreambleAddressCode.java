package com.lanteza.wms.timedtext.cea608;

// a preamble address code: the row (1-15), column, colour and style a caption row starts with
public class PreambleAddressCode
{
	// row by the low three bits of the high byte, for the two halves (low byte 0x40-0x5F, 0x60-0x7F)
	private static final int[][] ROWS = { {11, -1}, {1, 2}, {3, 4}, {12, 13}, {14, 15}, {5, 6}, {7, 8}, {9, 10} };
	private static final int[] COLORS = { 0xFFFFFFFF, 0xFF00FF00, 0xFF0000FF, 0xFF00FFFF, 0xFFFF0000, 0xFFFFFF00, 0xFFFF00FF };

	public short channel = 0;
	public int row = 0;
	public int column = 0;
	public long color = -1L;
	public boolean underline = false;
	public boolean italics = false;

	// the code in a byte pair, or null if the pair is not a preamble address code
	public static PreambleAddressCode getPreambleAddressCode(CEA608Command command)
	{
		int high = command.getHighByteNoParity();
		int low = command.getLowByteNoParity();
		// A preamble address code has a high byte of 0x10-0x1F and a low byte of 0x40-0x7F, both
		// without parity bits.
		if (high < 0x10 || high > 0x1f || low < 0x40)
			return null;
		int row = ROWS[high & 0x07][(low & 0x20) != 0 ? 1 : 0];
		// High byte 0x10 or 0x18 with a low byte of 0x60-0x7F has no row and is not a preamble
		// address code.
		if (row < 0)
			return null;
		PreambleAddressCode pac = new PreambleAddressCode();
		pac.channel = (short)((high & 0x08) >> 3);
		pac.row = row;
		pac.underline = (low & 0x01) != 0;
		// Bits 1-4 of the low byte mean colour for 0-6, italics for 7, and an indent of (attr - 8)
		// * 4 columns for 8-15. For example, low byte 0x54 gives attr 10 and column 8.
		int attr = (low >> 1) & 0x0f;
		// Colours are ARGB ints widened with sign, so white becomes -1, the same value as the
		// default.
		if (attr < 7)
			pac.color = Integer.valueOf(COLORS[attr]).longValue();
		else if (attr == 7)
			pac.italics = true;
		else
			pac.column = (attr - 8) * 4;
		return pac;
	}

	public String toString()
	{
		return "{PreambleAddressCode: channel:" + channel + " row:" + row + " column:" + column + " color:" + color + " underline:" + underline + " italics:" + italics + "}";
	}
}
