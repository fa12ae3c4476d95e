/*
 * Keeps one caption channel's screen as a 15 by 32 grid of chars, where 0 marks an empty cell.
 * Drawing, backspace, tab and carriage return move a cursor across the grid. Preamble and mid-row
 * codes set the pen style. getCaption reads the grid back as text, and the min and max queries
 * give the box that holds characters.
 */
package com.lanteza.wms.timedtext.cea608;

// the 15 rows by 32 columns caption grid of one data channel, with the cursor that characters are drawn at
public class CEA608DisplayMemory
{
	public static final int ROWS = 15;
	public static final int COLUMNS = 32;

	private short channel = 0;
	private CEA608ToTimedTextConverter converter = null;
	private char[][] cells = new char[ROWS][COLUMNS];
	/**
	 * The cursor starts on the bottom row, index 14, at column 0.
	 */
	private int cursorRow = ROWS - 1;
	private int cursorColumn = 0;
	private long foregroundColor = -1L;
	private int backgroundColor = -16777216;
	private boolean underline = false;
	private boolean italics = false;

	public CEA608DisplayMemory(short channel, CEA608ToTimedTextConverter converter)
	{
		this.channel = channel;
		this.converter = converter;
	}

	public short getChannel()
	{
		return channel;
	}

	public void clearDisplay()
	{
		// Clears only the cells; the cursor and pen style keep their values.
		for (int r = 0; r < ROWS; r++)
			for (int c = 0; c < COLUMNS; c++)
				cells[r][c] = 0;
	}

	public boolean hasCharacters()
	{
		return getMinRow() != -1;
	}

	// rows and columns are counted from 0
	public void moveCursor(int row, int column)
	{
		// Out-of-range positions are clamped, so moveCursor(20, -3) lands at row 14, column 0.
		cursorRow = Math.max(0, Math.min(ROWS - 1, row));
		cursorColumn = Math.max(0, Math.min(COLUMNS - 1, column));
	}

	public int getCursorRow()
	{
		return cursorRow;
	}

	public int getCursorColumn()
	{
		return cursorColumn;
	}

	public void drawCharacter(Character chr)
	{
		if (chr == null)
			return;
		// At column 31 the cursor stays put, so further characters overwrite the last cell of the
		// row.
		cells[cursorRow][cursorColumn] = chr.charValue();
		if (cursorColumn < COLUMNS - 1)
			cursorColumn++;
	}

	public void drawBackspace()
	{
		if (cursorColumn > 0)
			cursorColumn--;
		// A backspace at column 0 clears column 0 itself.
		cells[cursorRow][cursorColumn] = 0;
	}

	public void handleTab(int tabOffset)
	{
		// The tab is clamped at the last column, so a tab of 3 from column 30 lands on 31.
		cursorColumn = Math.min(COLUMNS - 1, cursorColumn + tabOffset);
	}

	// a carriage return starts the cursor's row again from column 0
	public void doCR()
	{
		cursorColumn = 0;
	}

	public void handlePreambleControl(PreambleAddressCode preamble)
	{
		// Preamble rows count from 1, so row 15 becomes index 14, the bottom row; the column is
		// clamped as given.
		moveCursor(preamble.row - 1, preamble.column);
		foregroundColor = preamble.color;
		underline = preamble.underline;
		italics = preamble.italics;
	}

	// a mid-row code takes the place of a space on screen
	public void handleForegroundControl(long color, boolean underline, boolean italics)
	{
		// Only a code with color -1 and italics on keeps the current color; every other case takes
		// the new color.
		if (color != -1L || !italics)
			this.foregroundColor = color;
		this.underline = underline;
		this.italics = italics;
		// A space is drawn only after a visible character. With 'A' in column 4 and the cursor at
		// 5, a space fills 5 and the cursor moves to 6.
		if (cursorColumn > 0 && cells[cursorRow][cursorColumn - 1] != ' ' && cells[cursorRow][cursorColumn - 1] != 0)
			drawCharacter(' ');
	}

	public void handleBackgroundControl(int color)
	{
		this.backgroundColor = color;
	}

	public long getForegroundColor()
	{
		return foregroundColor;
	}

	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	public boolean isUnderline()
	{
		return underline;
	}

	public boolean isItalics()
	{
		return italics;
	}

	public int getMinRow()
	{
		for (int r = 0; r < ROWS; r++)
			if (rowHasCharacters(r))
				return r;
		return -1;
	}

	public int getMaxRow()
	{
		for (int r = ROWS - 1; r >= 0; r--)
			if (rowHasCharacters(r))
				return r;
		return -1;
	}

	public int getMinColumn()
	{
		// Takes the smallest column over all rows: a row starting at 4 and another at 1 give 1. An
		// empty grid gives -1.
		int min = -1;
		for (int r = 0; r < ROWS; r++)
			for (int c = 0; c < COLUMNS; c++)
				if (cells[r][c] != 0 && (min == -1 || c < min))
					min = c;
		return min;
	}

	public int getMaxColumn()
	{
		int max = -1;
		for (int r = 0; r < ROWS; r++)
			for (int c = COLUMNS - 1; c >= 0; c--)
				if (cells[r][c] != 0 && c > max)
					max = c;
		return max;
	}

	private boolean rowHasCharacters(int row)
	{
		for (int c = 0; c < COLUMNS; c++)
			if (cells[row][c] != 0)
				return true;
		return false;
	}

	// the rows that hold characters, top to bottom, joined by line breaks; null when the memory is empty
	public String getCaption()
	{
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < ROWS; r++)
		{
			if (!rowHasCharacters(r))
				continue;
			StringBuilder line = new StringBuilder();
			for (int c = 0; c < COLUMNS; c++)
				line.append(cells[r][c] == 0 ? ' ' : cells[r][c]);
			// Empty cells become spaces, and then leading and trailing whitespace is cut while
			// inner gaps stay. A row holding only drawn spaces still counts and adds an empty
			// line.
			String text = line.toString().replaceAll("\\s+$", "").replaceAll("^\\s+", "");
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(text);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}
}
