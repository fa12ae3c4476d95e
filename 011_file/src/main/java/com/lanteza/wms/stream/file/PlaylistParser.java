package com.lanteza.wms.stream.file;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads a server-side playlist: one item a line, "name [start [length]]" with start and length in
 * seconds (start -2 and length -1 as in a play command); blank lines and lines starting with # are skipped.
 * The first item flushes what was playing, the items after it are appended.
 */
public class PlaylistParser
{
	/**
	 * Every non-blank line that does not start with # becomes one item, so the returned playlist
	 * is empty when all lines are blank or comments.
	 */
	public Playlist parse(Reader reader) throws IOException
	{
		Playlist playlist = new Playlist();
		BufferedReader br = new BufferedReader(reader);
		String line;
		while ((line = br.readLine()) != null)
		{
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;

			// Fields are split on runs of whitespace, so a name cannot contain spaces and fields
			// past the third are ignored.
			String[] parts = line.split("\\s+");
			PlaylistNode node = new PlaylistNode();
			node.setName(parts[0]);
			// A start or length that is not a number throws NumberFormatException, which is not an
			// IOException, and stops the whole parse.
			node.setPlayStart(parts.length > 1 ? Double.parseDouble(parts[1]) : -2);
			node.setPlayLen(parts.length > 2 ? Double.parseDouble(parts[2]) : -1);
			// Only the first item gets reset 1. Every later item gets 0.
			node.setPlayReset(playlist.size() == 0 ? 1 : 0);
			playlist.add(node);
		}
		return playlist;
	}
}
