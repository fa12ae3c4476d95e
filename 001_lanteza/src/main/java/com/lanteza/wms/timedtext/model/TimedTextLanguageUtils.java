/*
 * Keeps two static lookup tables of ISO 639 language mappings, one keyed by two-letter code and
 * one by three-letter code, and converts between the two code forms. The tables are filled once
 * when the class loads: a static field initializer calls initLanguages, which creates fresh maps
 * and passes every built-in entry through addLanguage, the same method callers may use later to
 * add entries. Every lookup reads these shared maps directly, so each query depends on that
 * load-time fill having completed. resolveLanguageToISO639ThreeLetter adds length-based rules on
 * top of the two lookups to turn a loosely formatted language tag into a three-letter code.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * All members are static, so the state lives in the two class-wide maps below and is shared by
 * every caller that uses this class in the same class loader.
 */
public class TimedTextLanguageUtils {

	@SuppressWarnings("unused")
	private static final Class<TimedTextLanguageUtils> selfClass = TimedTextLanguageUtils.class;

	/**
	 * Maps each two-letter key to its mapping object; it is filled by addLanguage and trimmed by
	 * removeLanguage. A later entry with the same key replaces the earlier one, because
	 * HashMap.put overwrites.
	 */
	private static HashMap<String, ISO639LanguageMapping> languagesByTwoLetter;
	/**
	 * Holds each primary three-letter key and, through addLanguage, every alternative three-letter
	 * key, so several keys here can point at one mapping object.
	 */
	private static HashMap<String, ISO639LanguageMapping> languagesByThreeLetter;

	/**
	 * Evaluated during class initialization. The two map fields above have no initializers of
	 * their own, so the maps that initLanguages assigns are kept. If initLanguages throws, class
	 * initialization fails with ExceptionInInitializerError and the class cannot be used
	 * afterwards.
	 */
	private static boolean initialized = initLanguages();
	
	/**
	 * Looks the argument up in the two-letter map and returns the matched entry's threeLetter
	 * field. Any key not present yields null, including a code that differs only in letter case,
	 * because HashMap matches keys exactly with String.equals.
	 */
	public static String iso639TwoLetterToThreeLetterLanguageCode(String language) {
		ISO639LanguageMapping lm = languagesByTwoLetter.get(language);
		if (lm == null)
			return null;
		return lm.threeLetter;
	}

	/**
	 * Works like the two-letter conversion in reverse. The key may be a primary or an alternative
	 * three-letter code, since addLanguage puts both into languagesByThreeLetter, and either one
	 * returns the entry's twoLetter field. Unknown keys give null.
	 */
	public static String iso639ThreeLetterToTwoLetterLanguageCode(String language) {
		ISO639LanguageMapping lm = languagesByThreeLetter.get(language);
		if (lm == null)
			return null;
		return lm.twoLetter;
	}
	
	/**
	 * Builds the built-in table. It first replaces both maps with empty ones, then registers
	 * entries one by one in source order, so if two entries share a key the later call wins. Each
	 * entry is a new ISO639LanguageMapping built from two code values, the current alternatives
	 * list and an English display name. The method returns true whenever it finishes, and that
	 * result is stored in initialized.
	 */
	private static synchronized boolean initLanguages() {
		// The maps are created here rather than at the field declarations, so this is where they
		// come into existence. Any addLanguage call made before this point would throw
		// NullPointerException on the null map.
		languagesByTwoLetter = new HashMap<String, ISO639LanguageMapping>();
		languagesByThreeLetter = new HashMap<String, ISO639LanguageMapping>();

		// alt is the alternatives argument passed to the following constructor calls. It stays
		// null for entries that have only one three-letter code, and a null list makes addLanguage
		// skip its alternatives loop.
		List<String> alt = null;
		// The two code arguments come from calls to JSON.split and Base64.indexOf, each taking a
		// literal string and an integer expression, and they are evaluated here while the class
		// loads. The last argument is the display name stored with the entry.
		addLanguage(new ISO639LanguageMapping(JSON.split("gfz", 1654 / 243), alt, Base64.indexOf(61 * 45, "x{"), "Afar"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(27 * 23, ",,$"), alt, JSON.split("bf", 593 / 181), "Abkhaz"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(346 / 99, "br`"), alt, JSON.split("oj", 62 + 80), "Avestan"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(15 - -55, "'!:"), alt, Base64.indexOf(42 + 22, "!'"), "Afrikaans"));
		addLanguage(new ISO639LanguageMapping(JSON.split("t}v", 43 * 63), alt, JSON.split("ha", 23 * 63), "Akan"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(-8 - 42, "/\"8"), alt, JSON.split("s~", -4 - -54), "Amharic"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(-16 - 59, "tdp"), alt, Base64.indexOf(17 * 31, "n~"), "Aragonese"));
		addLanguage(new ISO639LanguageMapping(JSON.split("\"6$", 33 * 3), alt, JSON.split("gu", 1491 / 230), "Arabic"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(16 - 32, "1\"?"), alt, JSON.split("du", 55 * 35), "Assamese"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(90 + 92, "way"), alt, Base64.indexOf(21 * 27, "vn"), "Avaric"));
		addLanguage(new ISO639LanguageMapping(JSON.split(".)<", 33 * 15), alt, JSON.split("g~", 1419 / 229), "Aymara"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(1005 / 208, "e\u007fc"), alt, Base64.indexOf(47 * 35, ",4"), "Azerbaijani"));
		addLanguage(new ISO639LanguageMapping(JSON.split("{{p", 61 * 13), alt, JSON.split("nl", -29 - 55), "Bashkir"));
		addLanguage(new ISO639LanguageMapping(JSON.split("\u007f{s", 126 + 31), alt, JSON.split("ok", 39 - 26), "Belarusian"));
		addLanguage(new ISO639LanguageMapping(JSON.split("$2$", 75 + 123), alt, Base64.indexOf(23 + 38, "\u007fy"), "Bulgarian"));
		addLanguage(new ISO639LanguageMapping(JSON.split("\u007fww", 7 * 59), alt, Base64.indexOf(307 / 79, "al"), "Bihari"));
		addLanguage(new ISO639LanguageMapping(JSON.split("28!", 116 - 36), alt, JSON.split("am", (33 + 106) / 41), "Bislama"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(59 * 27, "{{v"), alt, Base64.indexOf(-62 - -4, "$*"), "Bambara"));
		addLanguage(new ISO639LanguageMapping(JSON.split("nh`", 45 - 1), alt, JSON.split("fk", 1108 / 251), "Bengali"));

		// An entry with an extra three-letter code gets a newly created one-element list, and the
		// list is built before the constructor call that receives it.
		alt = new ArrayList<String>();
		alt.add(JSON.split("rnj", -27 - -33));
		addLanguage(new ISO639LanguageMapping(JSON.split("m\u007fu", 25 - -22), alt, JSON.split("s}", 59 * 35), "Tibetan Standard, Tibetan, Central"));

		// alt goes back to null right after the entry that used the list, so the entries that
		// follow do not pick up the same alternative code. Every entry with alternatives below is
		// followed either by this kind of reset or by a brand-new list, so no two entries are
		// handed the same list object.
		alt = null;
		addLanguage(new ISO639LanguageMapping(JSON.split("(9)", -37 - 17), alt, Base64.indexOf(44 + 7, "qf"), "Breton"));
		addLanguage(new ISO639LanguageMapping(JSON.split("s}`", 49 - 32), alt, JSON.split("rb", 59 - 11), "Bosnian"));
		addLanguage(new ISO639LanguageMapping(JSON.split("yzh", 27 - -31), alt, Base64.indexOf(3 - 21, "-."), "Catalan; Valencian"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(7 * 23, "bjf"), alt, Base64.indexOf(12 + 72, "70"), "Chechen"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(-58 - 3, " ,$"), alt, Base64.indexOf(15 * 53, "xt"), "Chamorro"));
		addLanguage(new ISO639LanguageMapping(JSON.split("l\u007fb", 76 - 29), alt, JSON.split(".!", 23 * 59), "Corsican"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(56 + 37, ">,:"), alt, Base64.indexOf(753 / 183, "gw"), "Cree"));

		alt = new ArrayList<String>();
		alt.add(Base64.indexOf(63 * 27, "f|b"));
		addLanguage(new ISO639LanguageMapping(JSON.split("eb{", 121 + 45), alt, JSON.split("fu", 1042 / 198), "Czech"));

		alt = null;
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(16 + 26, "icy"), alt, Base64.indexOf(91 + 15, ")>"), "Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(1008 / 166, "eo~"), alt, JSON.split(":,", 51 * 35), "Chuvash"));

		alt = new ArrayList<String>();
		alt.add(JSON.split(".?7", 23 * 15));
		addLanguage(new ISO639LanguageMapping(JSON.split("li|", 7 * 57), alt, Base64.indexOf(-21 - -16, "8%"), "Welsh"));

		alt = null;
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(44 - 37, "cig"), alt, JSON.split("ge", (2137 + -845) / 341), "Danish"));

		alt = new ArrayList<String>();
		alt.add(JSON.split("abz", 978 / 143));
		addLanguage(new ISO639LanguageMapping(JSON.split(")+:", 40 + 37), alt, Base64.indexOf(47 * 49, ";e"), "German"));

		alt = null;
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(5 * 9, "igy"), alt, Base64.indexOf(99 + 74, "ix"), "Divehi; Dhivehi; Maldivian;"));
		addLanguage(new ISO639LanguageMapping(JSON.split("kj~", 107 - 60), alt, JSON.split("b}", 2710 / 414), "Dzongkha"));
		addLanguage(new ISO639LanguageMapping(JSON.split("arc", 741 / 153), alt, Base64.indexOf(361 / 112, "fa"), "Ewe"));

		alt = new ArrayList<String>();
		alt.add(Base64.indexOf(-31 - 27, "!5-"));
		addLanguage(new ISO639LanguageMapping(JSON.split("`jk", 1204 / 240), alt, JSON.split("vx", 61 * 15), "Greek, Modern"));

		alt = null;
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(261 / 55, "aka"), alt, JSON.split("h`", 29 * 49), "English"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(1490 / 224, "cwg"), alt, JSON.split("ha", 65 - 20), "Esperanto"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(-44 - -63, "`dt"), alt, JSON.split("4!", 39 * 39), "Spanish; Castilian"));
		addLanguage(new ISO639LanguageMapping(JSON.split("ubf", 118 - 70), alt, JSON.split("b|", 31 * 25), "Estonian"));

		alt = new ArrayList<String>();
		alt.add(JSON.split("ccr", -64 - 31));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(40 + 84, "9(-"), alt, JSON.split("&1", 33 * 3), "Basque"));

		// Persian directly follows Basque with a second new list instead of a reset, so each of
		// the two entries gets its own list object.
		alt = new ArrayList<String>();
		alt.add(Base64.indexOf(10 - -21, "oes"));
		addLanguage(new ISO639LanguageMapping(JSON.split("ws`", 5 * 61), alt, Base64.indexOf(56 - -13, "#'"), "Persian"));

		alt = null;
		addLanguage(new ISO639LanguageMapping(JSON.split("wg\u007f", 51 * 43), alt, JSON.split("%\"", 69 + 30), "Fula; Fulah; Pulaar; Pular"));
		addLanguage(new ISO639LanguageMapping(JSON.split("blh", 880 / 194), alt, Base64.indexOf(36 + 48, "2<"), "Finnish"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(65 + 77, "hfz"), alt, JSON.split("=6", 16 + 75), "Fijian"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(-56 - -55, "9an"), alt, JSON.split("\u007fu", 5 * 5), "Faroese"));

		alt = new ArrayList<String>();
		alt.add(JSON.split("ctb", 1028 / 200));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(67 + 127, "$1%"), alt, Base64.indexOf(63 * 5, "}n"), "French"));

		alt = null;
		addLanguage(new ISO639LanguageMapping(JSON.split("2'/", 34 - -50), alt, Base64.indexOf(424 / 101, "b|"), "Western Frisian"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(377 / 99, "dh`"), alt, Base64.indexOf(46 + 71, "27"), "Irish"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(39 * 59, ":2>"), alt, JSON.split("(4", 62 - -49), "Scottish Gaelic; Gaelic"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(289 / 76, "dhb"), alt, JSON.split("ak", 459 / 66), "Galician"));
		addLanguage(new ISO639LanguageMapping(JSON.split("tf{", 56 - 5), alt, Base64.indexOf(47 * 61, "tz"), "Guaraní"));
		addLanguage(new ISO639LanguageMapping(JSON.split("bsm", 104 - 67), alt, Base64.indexOf(33 + 24, "~o"), "Gujarati"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(68 + 37, ".&="), alt, JSON.split("bp", 739 / 140), "Manx"));
		addLanguage(new ISO639LanguageMapping(JSON.split("icv", 57 * 41), alt, JSON.split("\u007fy", 71 - 16), "Hausa"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(11 * 29, "w%#"), alt, Base64.indexOf(17 - 25, "0<"), "Hebrew (modern)"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(336 / 52, "nnf"), alt, JSON.split("22", 12 + 78), "Hindi"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(26 - -41, "+)*"), alt, Base64.indexOf(109 - 52, "qu"), "Hiri Motu"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(957 / 162, "mtq"), alt, JSON.split("9 ", 3 * 27), "Croatian"));
		addLanguage(new ISO639LanguageMapping(JSON.split("ysg", 35 * 59), alt, Base64.indexOf(712 / 109, "ns"), "Haitian; Haitian Creole"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(21 - -23, "dx`"), alt, JSON.split("lp", 1007 / 208), "Hungarian"));

		alt = new ArrayList<String>();
		alt.add(Base64.indexOf(74 + 49, ":.0"));
		addLanguage(new ISO639LanguageMapping(JSON.split("ykv", 21 * 45), alt, JSON.split("k}", 712 / 236), "Armenian"));

		alt = null;
		addLanguage(new ISO639LanguageMapping(JSON.split("r~n", 36 + 22), alt, JSON.split("l\u007f", 977 / 198), "Herero"));
		addLanguage(new ISO639LanguageMapping(JSON.split("jjd", 62 + 101), alt, Base64.indexOf(1074 / 224, "md"), "Interlingua"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(29 - -17, "gat"), alt, JSON.split("j`", (2185 + 160) / 588), "Indonesian"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(27 * 61, "&<4"), alt, Base64.indexOf(148 / 32, "m`"), "Interlingue"));
		addLanguage(new ISO639LanguageMapping(JSON.split("jfj", 268 / 78), alt, Base64.indexOf(837 / 244, "jc"), "Igbo"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(513 / 121, "mlo"), alt, JSON.split("25", 51 * 57), "Nuosu"));
		addLanguage(new ISO639LanguageMapping(JSON.split("#;'", 16 - 38), alt, Base64.indexOf(79 + 84, "jo"), "Inupiaq"));
		addLanguage(new ISO639LanguageMapping(JSON.split("yu}", 70 + 106), alt, Base64.indexOf(55 * 55, "8="), "Ido"));

		alt = new ArrayList<String>();
		alt.add(Base64.indexOf(63 * 17, "fst"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(62 - -62, "5.2"), alt, Base64.indexOf(-47 - 50, "vs"), "Icelandic"));

		alt = null;
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(1067 / 159, "osi"), alt, Base64.indexOf((-55 + 387) / 110, "jp"), "Italian"));
		addLanguage(new ISO639LanguageMapping(JSON.split("<=\"", 27 * 47), alt, Base64.indexOf(27 * 47, "<#"), "Inuktitut"));
		addLanguage(new ISO639LanguageMapping(JSON.split("itk", 721 / 188), alt, Base64.indexOf(-35 + 37, "hb"), "Japanese"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(-55 - -2, "!-;"), alt, Base64.indexOf(10, "`}"), "Javanese"));

		alt = new ArrayList<String>();
		alt.add(JSON.split("`mf", 35 * 45));
		addLanguage(new ISO639LanguageMapping(JSON.split("|ym", 53 * 27), alt, Base64.indexOf(-64 - -55, "<9"), "Georgian"));

		alt = null;
		addLanguage(new ISO639LanguageMapping(JSON.split("nii", 1249 / 231), alt, JSON.split("\u007fr", 47 - 27), "Kongo"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(898 / 162, "nol"), alt, JSON.split("uv", 19 + 11), "Kikuyu, Gikuyu"));
		addLanguage(new ISO639LanguageMapping(JSON.split("\"?*", 82 + 119), alt, Base64.indexOf(63 * 5, "pv"), "Kwanyama, Kuanyama"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(400 / 102, "he\u007f"), alt, JSON.split("on", 10 + 122), "Kazakh"));
		addLanguage(new ISO639LanguageMapping(JSON.split("&/#", 59 * 23), alt, JSON.split("nj", 1007 / 182), "Kalaallisut, Greenlandic"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(906 / 242, "hlh"), alt, JSON.split("{|", 113 + 63), "Khmer"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(35 - 24, "`mc"), alt, Base64.indexOf(85 - 22, "t."), "Kannada"));
		addLanguage(new ISO639LanguageMapping(JSON.split("x{g", 3 * 17), alt, JSON.split("oj", 490 / 107), "Korean"));
		addLanguage(new ISO639LanguageMapping(JSON.split("mf}", 62 - 24), alt, JSON.split("0.", 59 + 32), "Kanuri"));
		addLanguage(new ISO639LanguageMapping(JSON.split("enc", 87 - 73), alt, JSON.split("dc", 19 + 124), "Kashmiri"));
		addLanguage(new ISO639LanguageMapping(JSON.split("hqw", 5 * 7), alt, JSON.split("vk", 27 * 39), "Kurdish"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(102 - 7, "4/,"), alt, Base64.indexOf(915 / 142, "mq"), "Komi"));
		addLanguage(new ISO639LanguageMapping(JSON.split(" +7", -30 - -1), alt, Base64.indexOf(68 - 18, "yd"), "Cornish"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(832 / 142, "nou"), alt, Base64.indexOf(47 * 11, "n\u007f"), "Kyrgyz"));

		alt = null;
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(759 / 217, "oeq"), alt, JSON.split("q\u007f", 42 - 13), "Latin"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(235 / 71, "op\u007f"), alt, JSON.split("w~", 55 * 61), "Luxembourgish, Letzeburgesch"));
		addLanguage(new ISO639LanguageMapping(JSON.split("?!2", 109 + 6), alt, JSON.split("\u007fs", -26 - 51), "Ganda"));
		addLanguage(new ISO639LanguageMapping(JSON.split("jne", 418 / 68), alt, JSON.split("io", 475 / 85), "Limburgish, Limburgan, Limburger"));
		addLanguage(new ISO639LanguageMapping(JSON.split("cy\u007f", 25 * 7), alt, Base64.indexOf(5 * 39, "/*"), "Lingala"));
		addLanguage(new ISO639LanguageMapping(JSON.split("igh", (177 + 1377) / 309), alt, JSON.split("99", 37 * 17), "Lao"));
		addLanguage(new ISO639LanguageMapping(JSON.split("ec\u007f", 37 * 53), alt, Base64.indexOf(470 / 150, "op"), "Lithuanian"));
		addLanguage(new ISO639LanguageMapping(JSON.split("!;-", 37 * 41), alt, JSON.split("oq", (6782 + -4007) / 870), "Luba-Katanga"));
		addLanguage(new ISO639LanguageMapping(JSON.split("7=+", 37 * 31), alt, Base64.indexOf(-18 - 29, "=$"), "Latvian"));
		addLanguage(new ISO639LanguageMapping(JSON.split("& *", 5 * 47), alt, Base64.indexOf(21 + 61, "?4"), "Malagasy"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(18 - 17, "lck"), alt, JSON.split("im", 909 / 195), "Marshallese"));

		alt = new ArrayList<String>();
		alt.add(Base64.indexOf(-44 - 3, "<3<"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(39 * 15, "$8\""), alt, JSON.split("|{", 43 * 19), "Maori"));

		alt = new ArrayList<String>();
		alt.add(JSON.split("obg", -36 - 58));
		addLanguage(new ISO639LanguageMapping(JSON.split("~\u007fq", 59 * 9), alt, Base64.indexOf(41 * 57, "li"), "Macedonian"));

		alt = null;
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(-6 - 40, "?28"), alt, JSON.split("|~", 73 - 56), "Malayalam"));
		addLanguage(new ISO639LanguageMapping(JSON.split("hii", 61 * 9), alt, JSON.split("nj", 491 / 160), "Mongolian"));
		addLanguage(new ISO639LanguageMapping(JSON.split(">5'", 120 - 37), alt, Base64.indexOf(342 / 64, "ht"), "Marathi (Mara?hi)"));

		alt = new ArrayList<String>();
		alt.add(JSON.split("fmt", 26 + 625));
		addLanguage(new ISO639LanguageMapping(JSON.split("ivg", 49 - 45), alt, Base64.indexOf(660 / 125, "hu"), "Malay"));

		alt = null;
		addLanguage(new ISO639LanguageMapping(JSON.split("f`y", 112 - 69), alt, Base64.indexOf(24 - 7, "|f"), "Maltese"));

		alt = new ArrayList<String>();
		alt.add(JSON.split("gsu", 310 / 58));
		addLanguage(new ISO639LanguageMapping(JSON.split("qd\u007f", -9 - 59), alt, Base64.indexOf(23 * 27, " 7"), "Burmese"));

		alt = null;
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(77 - 43, "lbq"), alt, Base64.indexOf(41 * 39, "q!"), "Nauru"));
		// Display names may use Unicode escapes, as here, or literal accented letters, as for
		// Guaraní. Both forms produce ordinary String values.
		addLanguage(new ISO639LanguageMapping(JSON.split("gei", 9 * 33), alt, JSON.split("jg", 12 - -24), "Norwegian Bokm\u00e5l"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(-4 - -29, "w~~"), alt, JSON.split("&-", 48 - -56), "North Ndebele"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(11 * 53, ")-9"), alt, JSON.split("au", -26 - -41), "Nepali"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(81 + 8, "7>4"), alt, JSON.split("~v", 56 + 120), "Ndonga"));

		alt = new ArrayList<String>();
		alt.add(Base64.indexOf(29 - 7, "rbl"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(47 * 37, "% )"), alt, JSON.split("#\"", 45 * 33), "Dutch"));

		alt = null;
		addLanguage(new ISO639LanguageMapping(JSON.split(">?=", 29 + 51), alt, JSON.split("-*", 49 * 51), "Norwegian Nynorsk"));
		addLanguage(new ISO639LanguageMapping(JSON.split("mkw", 432 / 142), alt, JSON.split("yw", 17 - -38), "Norwegian"));
		addLanguage(new ISO639LanguageMapping(JSON.split(";4;", -2 - 41), alt, Base64.indexOf(47 * 27, ";$"), "South Ndebele"));
		addLanguage(new ISO639LanguageMapping(JSON.split("coy", 15 * 35), alt, Base64.indexOf(696 / 134, "kp"), "Navajo, Navaho"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(358 / 114, "m}d"), alt, Base64.indexOf(1004 / 146, "h~"), "Chichewa; Chewa; Nyanja"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(43 * 3, "naj"), alt, Base64.indexOf(19 + 26, "bm"), "Occitan"));
		addLanguage(new ISO639LanguageMapping(JSON.split("~xz", 39 * 7), alt, JSON.split(" :", 20 - -59), "Ojibwe, Ojibwa"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(51 * 59, ".0."), alt, Base64.indexOf(13 * 33, "bc"), "Oromo"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(53 + 80, "jtn"), alt, Base64.indexOf(30 + 55, ":$"), "Oriya"));
		addLanguage(new ISO639LanguageMapping(JSON.split("kvu", 794 / 192), alt, JSON.split("':", 35 + 37), "Ossetian, Ossetic"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(3 * 19, "i{u"), alt, Base64.indexOf(-56 - -36, "<,"), "Panjabi, Punjabi"));
		addLanguage(new ISO639LanguageMapping(JSON.split("dy\u007f", 89 + 91), alt, JSON.split("tl", 350 / 72), "Pali"));
		addLanguage(new ISO639LanguageMapping(JSON.split("=!#", 52 + 57), alt, JSON.split("o,", 61 * 43), "Polish"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(-20 - -35, "\u007feb"), alt, JSON.split("tv", 302 / 69), "Pashto, Pushto"));
		addLanguage(new ISO639LanguageMapping(JSON.split("gwk", 9 * 63), alt, JSON.split("vs", 1215 / 174), "Portuguese"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(522 / 75, "wrm"), alt, Base64.indexOf(87 - 51, "up"), "Quechua"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(13*33, "\u007fag"), alt, Base64.indexOf(785 / 160, "vh"), "Romansh"));
		addLanguage(new ISO639LanguageMapping(JSON.split("vph", 345 / 85), alt, JSON.split("uf", -57 - 32), "Kirundi"));
		
		alt = new ArrayList<String>();
		alt.add(JSON.split(">8#", -51 - 1));
		addLanguage(new ISO639LanguageMapping(JSON.split("+55", 109 + 12), alt, JSON.split("=?", -43 - -26), "Romanian, Moldavian, Moldovan"));

		alt = null;
		addLanguage(new ISO639LanguageMapping(JSON.split("iin", 3 + 24), alt, Base64.indexOf(27 - 62, "/+"), "Russian"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(10 - 50, "304"), alt, JSON.split("~z", 37 - -7), "Kinyarwanda"));
		addLanguage(new ISO639LanguageMapping(JSON.split("l!/", 9 * 7), alt, JSON.split("uf", 1424 / 228), "Sanskrit (Sa?sk?ta)"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(663 / 115, "vtc"), alt, JSON.split("h\u007f", -27 - -54), "Sardinian"));
		addLanguage(new ISO639LanguageMapping(JSON.split("|~u", 17 * 31), alt, JSON.split("es", 36 - 14), "Sindhi"));
		addLanguage(new ISO639LanguageMapping(JSON.split("ujm", -42 - -48), alt, Base64.indexOf(30, "mz"), "Northern Sami"));
		addLanguage(new ISO639LanguageMapping(JSON.split("*;<", 11 * 43), alt, Base64.indexOf(49 * 35, "`s"), "Sango"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(3 * 49, "`}{"), alt, JSON.split("vo", 1249 / 226), "Sinhala, Sinhalese"));

		alt = new ArrayList<String>();
		alt.add(JSON.split("oqq", -97 + 125));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(62 - -48, "=#;"), alt, Base64.indexOf(485 / 150, "po"), "Slovak"));

		alt = null;
		addLanguage(new ISO639LanguageMapping(JSON.split("oqh", -16 - 52), alt, JSON.split("ph", 25 - 22), "Slovene"));
		addLanguage(new ISO639LanguageMapping(JSON.split("pij", 626 / 191), alt, JSON.split("ro", 43 * 3), "Samoan"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(109 + 82, "l. "), alt, JSON.split("ui", 1300 / 204), "Shona"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(30 - -64, "-0-"), alt, Base64.indexOf(701 / 145, "wj"), "Somali"));
		
		alt = new ArrayList<String>();
		alt.add(JSON.split("3?6", -32 - 14));
		addLanguage(new ISO639LanguageMapping(JSON.split("8=$", 35 * 57), alt, JSON.split("pu", 687 / 225), "Albanian"));

		alt = null;
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(51 + 9, "oon"), alt, JSON.split("06", 53 * 23), "Serbian"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(45 * 41, "fe`"), alt, Base64.indexOf(63 + 127, "ml"), "Swati"));
		addLanguage(new ISO639LanguageMapping(JSON.split("`{a", 72 + 75), alt, Base64.indexOf(342 / 54, "us"), "Southern Sotho"));
		addLanguage(new ISO639LanguageMapping(JSON.split("34,", 43 - -21), alt, JSON.split("ur", 865 / 136), "Sundanese"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(-66 - 10, "gbs"), alt, Base64.indexOf(894 / 201, "ws"), "Swedish"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(-1 - -27, "il}"), alt, JSON.split(" #", 24 + 59), "Swahili"));
		addLanguage(new ISO639LanguageMapping(JSON.split("weh", 486 / 125), alt, Base64.indexOf(95 + 66, "uc"), "Tamil"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(197 / 60, "wai"), alt, JSON.split("m\u007f", 9 * 17), "Telugu"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(541 / 132, "pbm"), alt, Base64.indexOf(-5 - 5, "\"0"), "Tajik"));
		addLanguage(new ISO639LanguageMapping(JSON.split("/4<", -65 - -28), alt, Base64.indexOf(57 * 45, "qn"), "Thai"));
		addLanguage(new ISO639LanguageMapping(JSON.split(".2.", -7 - -1), alt, JSON.split("=#", 41 * 33), "Tigrinya"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(1315 / 229, "qsl"), alt, Base64.indexOf(76 + 90, "rl"), "Turkmen"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(53 + 83, "|nf"), alt, JSON.split("5.", -30 - 1), "Tagalog"));
		addLanguage(new ISO639LanguageMapping(JSON.split("aey", 23 * 19), alt, JSON.split("pk", 410 / 100), "Tswana"));
		addLanguage(new ISO639LanguageMapping(JSON.split("?##", 53 * 31), alt, JSON.split("2(", 106 + 124), "Tonga (Tonga Islands)"));
		addLanguage(new ISO639LanguageMapping(JSON.split("ega", 100 - 51), alt, Base64.indexOf(41 - 32, "}x"), "Turkish"));
		addLanguage(new ISO639LanguageMapping(JSON.split("nhs", 52 + 102), alt, JSON.split("pv", 670 / 139), "Tsonga"));
		addLanguage(new ISO639LanguageMapping(JSON.split("-;/", 7 - 14), alt, JSON.split("wp", 918 / 246), "Tatar"));
		addLanguage(new ISO639LanguageMapping(JSON.split("\u007f{d", 115 - 104), alt, Base64.indexOf(31 * 33, "+w"), "Twi"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(-52 - -24, "0$."), alt, JSON.split("!/", 47 * 27), "Tahitian"));
		addLanguage(new ISO639LanguageMapping(JSON.split("po`", 1003 / 190), alt, Base64.indexOf(21 * 17, "0!"), "Uighur, Uyghur"));

		alt = null;
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(-17 - -15, "+4r"), alt, JSON.split("8%", 49 - -60), "Ukrainian"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(28 - 5, "bj}"), alt, Base64.indexOf(473 / 113, "qw"), "Urdu"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(51 * 33, "fnw"), alt, JSON.split("zj", 19 * 21), "Uzbek"));
		addLanguage(new ISO639LanguageMapping(JSON.split("k{q", 24 + 37), alt, JSON.split("pb", 1245 / 185), "Venda"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(27 * 33, "-58"), alt, JSON.split("<\"", -37 - 17), "Vietnamese"));
		addLanguage(new ISO639LanguageMapping(JSON.split("uki", 428 / 135), alt, JSON.split("+1", 116 - 23), "Volap\u00fck"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(240 / 71, "thk"), alt, JSON.split("l}", 29 * 23), "Walloon"));
		addLanguage(new ISO639LanguageMapping(JSON.split("(om", 59 * 13), alt, Base64.indexOf(295 / 59, "ri"), "Wolof"));
		addLanguage(new ISO639LanguageMapping(JSON.split("}nh", 55 * 35), alt, JSON.split("|m", 904 / 192), "Xhosa"));
		addLanguage(new ISO639LanguageMapping(JSON.split("sbh", 92 + 78), alt, JSON.split("8+", 39 * 55), "Yiddish"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(541 / 129, "}jt"), alt, Base64.indexOf(-27 - 22, "6?"), "Yoruba"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(715 / 114, "|oi"), alt, JSON.split("\u007fg", -65 - 26), "Zhuang, Chuang"));

		// Chinese is the last entry with an alternative code. The reset that follows means Zulu,
		// the final entry, is registered with null alternatives.
		alt = new ArrayList<String>();
		alt.add(Base64.indexOf(51 - -27, "-'9"));
		addLanguage(new ISO639LanguageMapping(Base64.indexOf(-39 - 35, "l\u007fw"), alt, JSON.split("{j", 3 * 11), "Chinese"));

		alt = null;
		addLanguage(new ISO639LanguageMapping(JSON.split("yqi", 213 / 61), alt, Base64.indexOf(281 / 47, "\u007fs"), "Zulu"));
		
		// Reached only if every addLanguage call above returned normally.
		return true;
	}

	/**
	 * Registers one mapping under its twoLetter and threeLetter keys, then under every string in
	 * threeLetterAlternatives, with all keys pointing to the same object. Adding an entry whose
	 * code is already present replaces the older entry for that key only, so the older entry may
	 * stay reachable through its other keys. The method locks on the class object, which makes
	 * concurrent addLanguage and removeLanguage calls run one at a time. A null argument throws
	 * NullPointerException on the first field access.
	 */
	public static synchronized void addLanguage(ISO639LanguageMapping lo) {
		// The two primary keys are written first and the alternatives after them. If an
		// alternative equals another entry's three-letter key, it takes over that key's mapping.
		languagesByTwoLetter.put(lo.twoLetter, lo);
		languagesByThreeLetter.put(lo.threeLetter, lo);

		// A null list means the entry has no alternative codes. Alternatives go only into the
		// three-letter map, so they are found through iso639ThreeLetterToTwoLetterLanguageCode and
		// getLanguageByIso639ThreeLetterCode but never through the two-letter map.
		if (lo.threeLetterAlternatives != null) {
			for(String lang3code2 : lo.threeLetterAlternatives)
				languagesByThreeLetter.put(lang3code2, lo);
		}
	}

	/**
	 * Removal works by key: whatever is stored under lo.twoLetter and under lo.threeLetter is
	 * deleted. Keys listed in threeLetterAlternatives are not touched here. Like addLanguage, it
	 * holds the class lock while it runs.
	 */
	public static synchronized void removeLanguage(ISO639LanguageMapping lo) {
		languagesByTwoLetter.remove(lo.twoLetter);
		languagesByThreeLetter.remove(lo.threeLetter);
	}

	/**
	 * Returns the shared mapping object for a primary or alternative three-letter code, or null
	 * when the key is absent. Callers receive the same instance that the maps hold, so two keys of
	 * one entry give the identical object.
	 */
	public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String lang3code) {
		return languagesByThreeLetter.get(lang3code);
	}

	/**
	 * Two-letter version of the lookup above. resolveLanguageToISO639ThreeLetter uses it both for
	 * plain two-letter input and for the prefix of hyphenated tags.
	 */
	public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String lang2code) {
		return languagesByTwoLetter.get(lang2code);
	}

	/**
	 * Turns a language string into a three-letter code by picking one rule from the input's
	 * length: an exact three-letter key, a two-letter key, or the first two characters of a longer
	 * hyphenated tag. The length ranges do not overlap, so only one rule can apply to a given
	 * input, and if it fails the method returns null without trying another. Matching is
	 * case-sensitive throughout.
	 */
	public static String resolveLanguageToISO639ThreeLetter(String lang) {
		// StringUtils.isEmpty is true for both null and the empty string, so either input returns
		// null before lang.length() could throw.
		if (StringUtils.isEmpty(lang))
			return null;
		
		// A known three-letter code is returned exactly as given, not replaced by the entry's
		// threeLetter field, so an alternative code comes back unchanged. A three-letter string
		// that is not a key goes on to the later checks, none of which accept length 3, and ends
		// at null.
		if (lang.length() == 3) {
			ISO639LanguageMapping lmThree = getLanguageByIso639ThreeLetterCode(lang);
			if (lmThree != null)
				return lang;
		}
		
		// For a known two-letter key the entry's primary threeLetter is returned; this path never
		// returns an alternative.
		if (lang.length() == 2) {
			ISO639LanguageMapping lmTwo = getLanguageByIso639TwoLetterCode(lang);
			if (lmTwo != null)
				return lmTwo.threeLetter;
		} 
		
		// For a tag made of a two-letter code, a hyphen and a region, such as five characters with
		// the hyphen at index 2, only substring(0, 2) is looked up. contains accepts a hyphen at
		// any position, so for a three-letter prefix followed by a hyphen at index 3, the first
		// two letters of that prefix are what get looked up. Strings longer than three characters
		// with no hyphen skip this check.
		if (lang.length() > 3 && lang.contains("-")) {
			ISO639LanguageMapping lmTwo = getLanguageByIso639TwoLetterCode(lang.substring(0, 2));
			if (lmTwo != null)
				return lmTwo.threeLetter;
		}
		
		// Reached for single characters, unknown two- or three-letter codes, longer strings
		// without a hyphen, and hyphenated tags whose first two characters are not a key.
		return null;
	}

}
