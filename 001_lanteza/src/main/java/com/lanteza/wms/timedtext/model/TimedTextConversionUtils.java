/*
 * Helpers that split caption text at HTML line breaks, strip tags and common entities, and
 * word-wrap text to a fixed width.
 */
package com.lanteza.wms.timedtext.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TimedTextConversionUtils
{
	private static final Pattern HTML_BREAK = Pattern.compile("<\\s*br\\s*/?\\s*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");

	// splits text at HTML line breaks and at line feeds
	public static String[] breakOnHtmlBreaks(String text)
	{
		if (text == null)
			return new String[0];
		// The -1 limit keeps trailing empty strings, so "a<br>" gives ["a", ""], and a carriage
		// return before a line feed is dropped as part of the split.
		return replaceHtmlBreaks(text, "\n").split("\r?\n", -1);
	}

	public static String replaceHtmlBreaks(String text, String replacement)
	{
		if (text == null)
			return null;
		// Backslash and dollar sign are escaped because replaceAll treats them as escapes and
		// group references in the replacement.
		return HTML_BREAK.matcher(text).replaceAll(replacement.replace("\\", "\\\\").replace("$", "\\$"));
	}

	// removes HTML tags and decodes the common character entities
	public static String removeHtml(String text)
	{
		if (text == null)
			return null;
		String str = HTML_TAG.matcher(text).replaceAll("");
		// &amp; is decoded last so that "&amp;lt;" becomes "&lt;" and not "<".
		str = str.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
		return str;
	}

	// word wraps text into lines of at most maxChars characters; words longer than a line are cut
	public static List<String> breakTextIntoLines(String text, int maxChars)
	{
		List<String> lines = new ArrayList<String>();
		if (text == null)
			return lines;
		if (maxChars <= 0)
		{
			lines.add(text);
			return lines;
		}
		StringBuilder line = new StringBuilder();
		for(String word : text.trim().split("\\s+"))
		{
			if (word.length() == 0)
				continue;
			// A word longer than maxChars flushes the current line and is emitted in maxChars
			// pieces. With maxChars 4, "abcdefghij" gives "abcd" and "efgh", and "ij" is left to
			// join the words after it.
			while (word.length() > maxChars)
			{
				if (line.length() > 0)
				{
					lines.add(line.toString());
					line.setLength(0);
				}
				lines.add(word.substring(0, maxChars));
				word = word.substring(maxChars);
			}
			if (line.length() > 0 && line.length() + 1 + word.length() > maxChars)
			{
				lines.add(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0)
				line.append(' ');
			line.append(word);
		}
		if (line.length() > 0)
			lines.add(line.toString());
		return lines;
	}
}
