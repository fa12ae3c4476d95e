package com.lanteza.wms.timedtext.model;

import java.util.Arrays;
import java.util.List;

// one ISO 639 language: its 639-2 three letter code, the alternative (bibliographic) three letter codes,
// its 639-1 two letter code and its English name
public class ISO639LanguageMapping
{
	// the common languages: ISO 639-2 code, its bibliographic alternative, ISO 639-1 code, name
	public static final ISO639LanguageMapping[] COMMON_LANGUAGES = {
		new ISO639LanguageMapping("ara", null, "ar", "Arabic"),
		new ISO639LanguageMapping("zho", Arrays.asList("chi"), "zh", "Chinese"),
		new ISO639LanguageMapping("ces", Arrays.asList("cze"), "cs", "Czech"),
		new ISO639LanguageMapping("dan", null, "da", "Danish"),
		new ISO639LanguageMapping("nld", Arrays.asList("dut"), "nl", "Dutch"),
		new ISO639LanguageMapping("eng", null, "en", "English"),
		new ISO639LanguageMapping("fin", null, "fi", "Finnish"),
		new ISO639LanguageMapping("fra", Arrays.asList("fre"), "fr", "French"),
		new ISO639LanguageMapping("deu", Arrays.asList("ger"), "de", "German"),
		new ISO639LanguageMapping("ell", Arrays.asList("gre"), "el", "Greek"),
		new ISO639LanguageMapping("heb", null, "he", "Hebrew"),
		new ISO639LanguageMapping("hin", null, "hi", "Hindi"),
		new ISO639LanguageMapping("hun", null, "hu", "Hungarian"),
		new ISO639LanguageMapping("ind", null, "id", "Indonesian"),
		new ISO639LanguageMapping("ita", null, "it", "Italian"),
		new ISO639LanguageMapping("jpn", null, "ja", "Japanese"),
		new ISO639LanguageMapping("kor", null, "ko", "Korean"),
		new ISO639LanguageMapping("msa", Arrays.asList("may"), "ms", "Malay"),
		new ISO639LanguageMapping("nor", null, "no", "Norwegian"),
		new ISO639LanguageMapping("pol", null, "pl", "Polish"),
		new ISO639LanguageMapping("por", null, "pt", "Portuguese"),
		new ISO639LanguageMapping("ron", Arrays.asList("rum"), "ro", "Romanian"),
		new ISO639LanguageMapping("rus", null, "ru", "Russian"),
		new ISO639LanguageMapping("spa", null, "es", "Spanish"),
		new ISO639LanguageMapping("swe", null, "sv", "Swedish"),
		new ISO639LanguageMapping("tha", null, "th", "Thai"),
		new ISO639LanguageMapping("tur", null, "tr", "Turkish"),
		new ISO639LanguageMapping("ukr", null, "uk", "Ukrainian"),
		new ISO639LanguageMapping("vie", null, "vi", "Vietnamese")
	};

	public String threeLetter = null;
	public List<String> threeLetterAlternatives = null;
	public String twoLetter = null;
	public String name = null;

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
		return "{" + threeLetter + (threeLetterAlternatives == null ? "" : threeLetterAlternatives.toString()) + "/" + twoLetter + ": " + name + "}";
	}
}
