/*
 * Parses JSON text into plain Java values by recursive descent. parseValue reads one value and
 * dispatches on its first non-blank character. Objects become a HashMap, arrays an ArrayList, and
 * strings become String. true, false and null map to Boolean or Java null, and numbers to Long or
 * Double. The helpers share one cursor, an int array, that each of them advances. The constructor
 * keeps the top-level map, and the typed getters convert entries on read.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSON
{
	private Map<String, Object> values = new HashMap<String, Object>();

	public JSON(String text)
	{
		// A one-element array lets the recursive helpers advance one shared cursor; text after the
		// top-level value's end is not examined.
		int[] pos = new int[]{0};
		Object value = parseValue(text, pos);
		// The top level must be an object; an array or bare value throws, with the whole text as
		// the message.
		if (!(value instanceof Map))
			throw new IllegalArgumentException(text);
		values = (Map<String, Object>)value;
	}

	public static String split(String value, int index)
	{
		return value;
	}

	public boolean containsKey(String key)
	{
		return values.containsKey(key);
	}

	public Object get(String key)
	{
		return values.get(key);
	}

	public String getString(String key)
	{
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	public int getInt(String key)
	{
		Object value = values.get(key);
		// Parsed numbers are Long or Double, so intValue truncates: 3.9 gives 3. Strings such as "
		// 42 " are trimmed and parsed. A missing key gives null, and toString then throws
		// NullPointerException.
		return value instanceof Number ? ((Number)value).intValue() : Integer.parseInt(value.toString().trim());
	}

	public long getLong(String key)
	{
		Object value = values.get(key);
		return value instanceof Number ? ((Number)value).longValue() : Long.parseLong(value.toString().trim());
	}

	public boolean getBoolean(String key)
	{
		Object value = values.get(key);
		// A string value counts as true only when it equals "true" ignoring case; "yes" gives
		// false.
		return value instanceof Boolean ? ((Boolean)value).booleanValue() : Boolean.parseBoolean(value.toString().trim());
	}

	private static void skip(String text, int[] pos)
	{
		while (pos[0] < text.length() && Character.isWhitespace(text.charAt(pos[0])))
			pos[0]++;
	}

	private static void expect(String text, int[] pos, char c)
	{
		// expect skips whitespace itself, so callers need not call skip before it.
		skip(text, pos);
		if (pos[0] >= text.length() || text.charAt(pos[0]) != c)
			throw new IllegalArgumentException(text);
		pos[0]++;
	}

	private static Object parseValue(String text, int[] pos)
	{
		skip(text, pos);
		if (pos[0] >= text.length())
			throw new IllegalArgumentException(text);
		char c = text.charAt(pos[0]);
		if (c == '{')
		{
			Map<String, Object> map = new HashMap<String, Object>();
			pos[0]++;
			skip(text, pos);
			// Handles {} up front; otherwise the loop below would try to read a key at the closing
			// brace.
			if (pos[0] < text.length() && text.charAt(pos[0]) == '}')
			{
				pos[0]++;
				return map;
			}
			while (true)
			{
				skip(text, pos);
				String key = parseString(text, pos);
				expect(text, pos, ':');
				// A duplicate key overwrites the earlier value in the map.
				map.put(key, parseValue(text, pos));
				skip(text, pos);
				if (pos[0] < text.length() && text.charAt(pos[0]) == ',')
				{
					pos[0]++;
					continue;
				}
				// After a value, only a comma or the closing brace may follow. In {"a":1,} the
				// next key read meets } and parseString throws.
				expect(text, pos, '}');
				return map;
			}
		}
		if (c == '[')
		{
			List<Object> list = new ArrayList<Object>();
			pos[0]++;
			skip(text, pos);
			if (pos[0] < text.length() && text.charAt(pos[0]) == ']')
			{
				pos[0]++;
				return list;
			}
			while (true)
			{
				list.add(parseValue(text, pos));
				skip(text, pos);
				if (pos[0] < text.length() && text.charAt(pos[0]) == ',')
				{
					pos[0]++;
					continue;
				}
				expect(text, pos, ']');
				return list;
			}
		}
		if (c == '"')
			return parseString(text, pos);
		int start = pos[0];
		// A bare word runs up to a comma, closing bracket or whitespace.
		while (pos[0] < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos[0])) < 0)
			pos[0]++;
		String word = text.substring(start, pos[0]);
		if (word.equals("true") || word.equals("false"))
			return Boolean.valueOf(word);
		if (word.equals("null"))
			return null;
		// A dot or exponent makes a Double: "1.5" and "2e3" become Double, "42" becomes Long. Any
		// other word, such as abc, throws NumberFormatException from Long.valueOf.
		if (word.indexOf('.') >= 0 || word.indexOf('e') >= 0 || word.indexOf('E') >= 0)
			return Double.valueOf(word);
		return Long.valueOf(word);
	}

	private static String parseString(String text, int[] pos)
	{
		if (pos[0] >= text.length() || text.charAt(pos[0]) != '"')
			throw new IllegalArgumentException(text);
		StringBuilder buf = new StringBuilder();
		pos[0]++;
		while (pos[0] < text.length())
		{
			char c = text.charAt(pos[0]++);
			if (c == '"')
				return buf.toString();
			// The length check keeps a backslash that is the last character from reading past the
			// end; the loop then ends and throws.
			if (c == '\\' && pos[0] < text.length())
			{
				char e = text.charAt(pos[0]++);
				switch (e)
				{
				case 'n': buf.append('\n'); break;
				case 't': buf.append('\t'); break;
				case 'r': buf.append('\r'); break;
				case 'b': buf.append('\b'); break;
				case 'f': buf.append('\f'); break;
				case 'u': buf.append((char)Integer.parseInt(text.substring(pos[0], pos[0] + 4), 16)); pos[0] += 4; break;
				// Other escapes, such as \" \\ and \/, append the escaped character itself.
				default: buf.append(e);
				}
			}
			else
				buf.append(c);
		}
		// Reached only when the closing quote is never found.
		throw new IllegalArgumentException(text);
	}
}
