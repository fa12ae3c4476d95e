package com.lanteza.wms.timedtext.model;

import java.util.List;

// one ISO 639 language: its 639-2 three letter code, the alternative (bibliographic) three letter codes,
// its 639-1 two letter code and its English name
public class ISO639LanguageMapping
{
	public String threeLetter = null;
	public List<String> threeLetterAlternatives = null;
	public String twoLetter = null;
	public String name = null;

	/**
	 * The alternatives list is stored as given and may be null.
	 */
	public ISO639LanguageMapping(String threeLetter, List<String> threeLetterAlternatives, String twoLetter, String name)
	{
		this.threeLetter = threeLetter;
		this.threeLetterAlternatives = threeLetterAlternatives;
		this.twoLetter = twoLetter;
		this.name = name;
	}

	public String getThreeLetter()
	{
		return threeLetter;
	}

	public String getTwoLetter()
	{
		return twoLetter;
	}

	public String getName()
	{
		return name;
	}

	public String toString()
	{
		// For example, "fra" with alternatives [fre] gives {fra[fre]/fr: French}.
		return "{" + threeLetter + (threeLetterAlternatives == null ? "" : threeLetterAlternatives.toString()) + "/" + twoLetter + ": " + name + "}";
	}
}
