/*
 * Checks three parts of the file playlist. A server-side playlist text is parsed into items.
 * PlaylistCursor's break flag follows interrupts, reader entry and seeking. When a second seek
 * arrives while the PlaylistSeeker thread is still inside the reader for the first, the cursor
 * ends at the second.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class PlaylistTest
{
	@Test
	public void serverSidePlaylistKeepsItsItemsInOrderAndOnlyTheFirstFlushes() throws Exception
	{
		String text = "# evening\nmp4:intro.mp4 0 10\n\nmp4:main.mp4 30\nflv:outro\n";
		// The comment line and the blank line make no item, so five lines of text give three
		// items.
		Playlist playlist = new PlaylistParser().parse(new StringReader(text));

		assertEquals(3, playlist.size());
		assertEquals("mp4:intro.mp4", playlist.get(0).getName());
		assertEquals(0.0, playlist.get(0).getPlayStart(), 0.0);
		assertEquals(10.0, playlist.get(0).getPlayLen(), 0.0);
		// The reset is 1 for the first item and 0 for the later ones.
		assertEquals(1, playlist.get(0).getPlayReset());
		assertEquals("mp4:main.mp4", playlist.get(1).getName());
		assertEquals(30.0, playlist.get(1).getPlayStart(), 0.0);
		assertEquals(-1.0, playlist.get(1).getPlayLen(), 0.0);
		assertEquals(0, playlist.get(1).getPlayReset());
		// An item with no length gets -1; the outro, with neither start nor length, gets start -2.
		assertEquals(-2.0, playlist.get(2).getPlayStart(), 0.0);
		// Asking past the end gives null instead of throwing.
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
		// Leaving the reader clears the break that the interrupt set.
		assertFalse(cursor.isBreakLoop());

		// while a seek runs the reader stays out
		cursor.setSeeking(true);
		cursor.enterReader();
		// A running seek forces the break by itself, and clearing the seek lets the entered reader
		// go on.
		assertTrue(cursor.isBreakLoop());
		cursor.setSeeking(false);
		assertFalse(cursor.isBreakLoop());
	}

	// a second seek that comes while the seeker still runs the first is the one the cursor ends at
	@Test(timeout = 10000)
	public void seekDuringARunningSeekEndsAtTheNewPosition() throws Exception
	{
		final CountDownLatch inFirstSeek = new CountDownLatch(1);
		final CountDownLatch secondAsked = new CountDownLatch(1);
		final List<Long> seeks = new ArrayList<Long>();
		IMediaReader reader = (IMediaReader)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMediaReader.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method m, Object[] args) throws Exception
			{
				if (!m.getName().equals("seek"))
					return null;
				seeks.add((Long)args[0]);
				if (seeks.size() == 1)
				{
					inFirstSeek.countDown();
					// The first reader seek blocks here until the main thread has queued the
					// second, so the second request lands mid-seek.
					secondAsked.await();
				}
				return new PlaylistSeekResult((Long)args[0]);
			}
		});
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMediaStream.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method m, Object[] args)
			{
				// Every stream call answers null; only the reader's seek calls are recorded.
				return null;
			}
		});
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistSeeker seeker = new PlaylistSeeker(stream, reader, cursor);

		// This request is queued before the thread starts, so run finds it at once.
		seeker.seek(1000, 1);
		Thread thread = new Thread(seeker);
		thread.start();
		inFirstSeek.await();
		seeker.seek(5000, 1);
		secondAsked.countDown();
		// The join depends on run returning once the last pending request is handled.
		thread.join();

		assertEquals("[1000, 5000]", seeks.toString());
		// Both positions reached the reader in order, and the cursor ends at 5000 rather than at
		// the 1000 it was serving.
		assertEquals(5000, cursor.getSeekReqLocation());
	}
}
