package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;

public class PlaylistTest
{
	@Test
	public void serverSidePlaylistKeepsItsItemsInOrderAndOnlyTheFirstFlushes() throws Exception
	{
		String text = "# evening\nmp4:intro.mp4 0 10\n\nmp4:main.mp4 30\nflv:outro\n";
		Playlist playlist = new PlaylistParser().parse(new StringReader(text));

		// The line starting with # and the blank line make no item, so five lines give three.
		assertEquals(3, playlist.size());
		assertEquals("mp4:intro.mp4", playlist.get(0).getName());
		assertEquals(0.0, playlist.get(0).getPlayStart(), 0.0);
		assertEquals(10.0, playlist.get(0).getPlayLen(), 0.0);
		// Only the first item gets play reset 1; later items give 0.
		assertEquals(1, playlist.get(0).getPlayReset());
		assertEquals("mp4:main.mp4", playlist.get(1).getName());
		assertEquals(30.0, playlist.get(1).getPlayStart(), 0.0);
		// With one number it is the start, and the length stays -1.
		assertEquals(-1.0, playlist.get(1).getPlayLen(), 0.0);
		assertEquals(0, playlist.get(1).getPlayReset());
		// A line with no numbers gets start -2.
		assertEquals(-2.0, playlist.get(2).getPlayStart(), 0.0);
		// An index past the end gives null rather than throwing.
		assertEquals(null, playlist.get(3));
	}

	@Test
	public void seekKeepsReaderOutAndInterruptOnlyBreaksTheRunningLoop()
	{
		PlaylistCursor cursor = new PlaylistCursor();

		// an interrupt while no reader loop runs must not stop the next play
		cursor.setInterruptPlay();
		assertFalse(cursor.isBreakLoop());

		cursor.enterReader();
		cursor.setInterruptPlay();
		assertTrue(cursor.isBreakLoop());
		cursor.leaveReader();
		assertFalse(cursor.isBreakLoop());

		// while a seek runs the reader stays out
		cursor.setSeeking(true);
		cursor.enterReader();
		assertTrue(cursor.isBreakLoop());
		cursor.setSeeking(false);
		assertFalse(cursor.isBreakLoop());
	}
}
