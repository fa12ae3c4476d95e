/*
 * Exercises the live fragment window of Smooth Streaming. Fragments are added and trimmed, then
 * the test checks what stays and what the lookups by start time return. Three smaller checks
 * follow. A cloned PlayReady key info must be found in a hash set. A multicast authorizer given a
 * bad address must not be running after init. A data fragment added with a data track handler must
 * make the packetizer produce non-empty manifest XML flagged as data.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.multicast.SmoothStreamingMulticastAuthorizer;

// Smooth Streaming: the live window of fragments that the manifest lists and the server hands out
public class SmoothStreamingFragmentsTest
{
	/**
	 * The conversion constant times 1000, so i * 2 * S in the loop is i * 2 seconds, the unit the
	 * comments below use.
	 */
	private static final long S = LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT * 1000;

	@Test
	public void windowTrimsOldFragmentsAndServesByStartTime()
	{
		SmoothStreamingFragments fragments = new SmoothStreamingFragments(9);
		fragments.setSmoothBufferTargetDuration(4000);
		fragments.setSmoothBufferMinFragmentCount(2);
		// With no fragments held the lookup gives null rather than an empty range.
		assertNull(fragments.getStartStopTimecodes(1));
		for (int i = 0; i < 6; i++)
		{
			SmoothStreamingFragment fragment = new SmoothStreamingFragment();
			fragment.setStartTimecode(i * 2 * S);
			fragment.setStopTimecode((i + 1) * 2 * S);
			// The first byte of each fragment's first piece is its index i. The bytes served can
			// then be traced to a fragment: the one starting at 8 s carries 4.
			fragment.getFragmentList().addPacketFragment(new PacketFragment(new byte[]{(byte)i, 1, 2}, 0, 1));
			fragment.getFragmentList().addPacketFragment(new PacketFragment(new byte[]{9, 9}, 0, 2));
			fragments.addFragment(fragment.getStartTimecode(), fragment);
			// Trimming after each add keeps the window at the target duration. After the sixth
			// add, at 10 s, only the fragments starting at 6, 8 and 10 s remain.
			fragments.trim(fragment.getStartTimecode());
		}

		// a 4 s buffer at the fragment starting at 10 s keeps the fragments from 6 s on
		assertEquals(3, fragments.size());
		// Start 6 s, stop 12 s, and 6 s, the difference of the two. With three fragments held,
		// argument 4 gives null.
		assertArrayEquals(new long[]{6 * S, 12 * S, 6 * S}, fragments.getStartStopTimecodes(2));
		assertNull(fragments.getStartStopTimecodes(4));
		List<long[]> timeInfo = fragments.getTimeInfo(8 * S, 12 * S, 1);
		assertEquals(2, timeInfo.size());
		assertEquals(8 * S, timeInfo.get(0)[0]);
		// The third argument changes how many entries come back for the same range: 1 gives two, 3
		// gives three.
		assertEquals(3, fragments.getTimeInfo(8 * S, 12 * S, 3).size());

		assertEquals(3, fragments.getFragmentBytes(8 * S, false).size());
		// With true, only one piece comes back, and it begins with the fragment's index byte, 4.
		assertEquals(1, fragments.getFragmentBytes(8 * S, true).size());
		assertEquals(4, fragments.getFragmentBytes(8 * S, true).toByteArray()[0]);
		// The fragment at 2 s was trimmed, so its bytes are gone.
		assertNull(fragments.getFragmentBytes(2 * S, false));
	}

	@Test
	public void keyInfoCopyIsFoundWhereTheKeyInfoIs() throws Exception
	{
		// a DVR chunk's copy holds its key info as a clone: equal, with the key bytes in new arrays
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		keyInfo.setContentKey(new byte[]{16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1});
		keyInfo.setSeed(new byte[]{7, 7, 7});
		keyInfo.setChecksum(new byte[]{1, 1, 2, 2, 3, 3, 4, 4});
		Set<PlayReadyKeyInfo> keyInfos = new HashSet<PlayReadyKeyInfo>();
		keyInfos.add(keyInfo);
		// The clone must be equal to the original and have the same hash code, or contains fails.
		assertTrue(keyInfos.contains(keyInfo.clone()));
	}

	@Test
	public void authorizerWhoseSocketFailsDoesNotStart()
	{
		// "[x" is no address: no socket is made, so no thread may spin on it
		SmoothStreamingMulticastAuthorizer authorizer = new SmoothStreamingMulticastAuthorizer("[x");
		authorizer.init();
		// Read before shutdown, so the check sees the state init left; shutdown still runs before
		// the assertion can fail.
		boolean alive = authorizer.isAlive();
		authorizer.shutdown();
		assertFalse(alive);
	}

	@Test
	public void dataFragmentPutsTheDataTrackInTheManifestParts()
	{
		final SmoothStreamingDataTrack track = new SmoothStreamingDataTrack();
		track.getQualityLevels().add(new SmoothStreamingDataTrackQualityLevel());
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		packetizer.setDataTrackHandler(new IHTTPStreamerSmoothLivePacketizerDataTrackHandler()
		{
			public SmoothStreamingDataTrack getTrackInfo() { return track; }
			public String getTrackData(long timecode) { return ""; }
		});
		SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
		header.setHeaderData(new PacketFragment(new byte[]{1}, 0, 1));
		// The fragment runs from 0 to 2 s, and the handler's track has one quality level.
		packetizer.addDataFragment(0, 2 * S, header);
		assertTrue(packetizer.isXMLIsData());
		assertTrue(packetizer.getXMLData().length() > 0);
	}
}
