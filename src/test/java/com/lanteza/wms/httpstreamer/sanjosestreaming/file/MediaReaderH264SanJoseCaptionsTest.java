/*
 * Checks that inserting captions into a chunk's packet list merges them by timecode. A reader gets
 * a captions delegate and a stubbed provider, then four packets at 0, 100, 200 and 300 and two
 * captions starting at 150 and 250. The list must come out in timecode order with each caption
 * between its neighbours.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.vod.sanjose.VODTimedTextDelegateSanJose;

// HDS from a file: the captions of a chunk go in among its packets at their own times
public class MediaReaderH264SanJoseCaptionsTest
{
	@Test
	public void captionsGoInAtTheirOwnTimes() throws Exception
	{
		final TimedTextAMFDataSet captions = new TimedTextAMFDataSet();
		captions.add(new TimedTextAMF(150, 200, "a", "onTextData", "eng"));
		captions.add(new TimedTextAMF(250, 300, "b", "onTextData", "eng"));
		// The instance initializer of the anonymous subclass sets the delegate. The provider field
		// is private, so it is set by reflection below.
		MediaReaderH264SanJose reader = new MediaReaderH264SanJose() {{ captionsDelegate = new VODTimedTextDelegateSanJose(); }};
		Field provider = MediaReaderH264SanJose.class.getDeclaredField("captionsProvider");
		provider.setAccessible(true);
		provider.set(reader, new ITimedTextProviderAMF()
		{
			public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId) { return null; }
			// Ignores the language and the time range and always returns both captions, so where
			// they land depends only on how insertCaptions orders them.
			public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime) { return captions; }
		});

		List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
		for (long timecode = 0; timecode < 400; timecode += 100)
		{
			AMFPacket packet = new AMFPacket(9, 0, 0);
			packet.setAbsTimecode(timecode);
			// The second argument is the millisecond timecode times 90, e.g. 300 gives 27000.
			packets.add(new MediaReaderH264Packet(packet, timecode * 90, 7, 0, true));
		}
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		chunk.timecodeDuration = 400;
		reader.insertCaptions(packets, chunk);

		long[] timecodes = new long[packets.size()];
		for (int i = 0; i < timecodes.length; i++)
			timecodes[i] = packets.get(i).getTimecode();
		// Four packets plus two captions give six entries: 150 sits between 100 and 200, and 250
		// between 200 and 300. The captions' end times add no entries of their own.
		assertArrayEquals(new long[]{0, 100, 150, 200, 250, 300}, timecodes);
	}
}
