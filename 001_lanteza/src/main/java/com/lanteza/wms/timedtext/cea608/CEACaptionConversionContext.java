package com.lanteza.wms.timedtext.cea608;

import java.util.HashMap;
import java.util.Map;

// the character mappings a virtual host adds to the CEA-608 character set
public class CEACaptionConversionContext
{
	/**
	 * Keyed by CEA-608 code. A lookup by UTF-8 character has to scan the values.
	 */
	private Map<Character, CEAUTF8CharacterMapping> characterMapping = new HashMap<Character, CEAUTF8CharacterMapping>();

	public Map<Character, CEAUTF8CharacterMapping> getCharacterMapping()
	{
		return characterMapping;
	}

	// the configured CEA-608 code for a UTF-8 character, or null
	public Character getCEA608Char(char utf8Char)
	{
		// This is a linear scan. If two codes map to the same character, whichever HashMap yields
		// first wins.
		synchronized(characterMapping)
		{
			for(CEAUTF8CharacterMapping mapping : characterMapping.values())
			{
				if (mapping.getUtf8Char() != null && mapping.getUtf8Char().charValue() == utf8Char)
					return mapping.getCea608Char();
			}
		}
		return null;
	}

	// the configured UTF-8 character for a CEA-608 code, or null
	public Character getUTF8Char(char cea608Char)
	{
		// The map is keyed by CEA-608 code, so this is a direct lookup.
		CEAUTF8CharacterMapping mapping = characterMapping.get(cea608Char);
		return mapping == null ? null : mapping.getUtf8Char();
	}
}
