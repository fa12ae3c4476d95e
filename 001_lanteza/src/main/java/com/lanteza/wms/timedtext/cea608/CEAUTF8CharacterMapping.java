package com.lanteza.wms.timedtext.cea608;

// a configured character: its CEA-608 code (one byte, or a two byte pair) and the UTF-8 character it stands for
public class CEAUTF8CharacterMapping
{
	private Character cea608Char = null;
	private Character utf8Char = null;

	public CEAUTF8CharacterMapping(Character cea608Char, Character utf8Char)
	{
		this.cea608Char = cea608Char;
		this.utf8Char = utf8Char;
	}

	public Character getCea608Char()
	{
		return cea608Char;
	}

	public Character getUtf8Char()
	{
		return utf8Char;
	}

	public String toString()
	{
		// Each code prints as at least four hex digits; for example, the pair 0x11 0x30 prints as
		// 0x1130.
		return String.format("{CEAUTF8CharacterMapping: cea608:0x%04x utf8:0x%04x}", (int)cea608Char.charValue(), (int)utf8Char.charValue());
	}
}
