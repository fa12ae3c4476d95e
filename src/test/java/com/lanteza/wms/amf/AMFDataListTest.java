/*
 * Builds a connect-style command list, writes it as AMF0 and as AMF3 behind the switch marker,
 * reads it back and checks every value through check. Two hand-made AMF3 byte sequences then test
 * how references resolve for strings, objects and sealed traits. indexOf finds the switch sequence
 * in the serialized bytes.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class AMFDataListTest
{
	// AMF0 mixed arrays are left out: AMFDataMixedArray names its AMF0 charset with a hidden string
	private AMFDataList command(boolean withMixedArray)
	{
		AMFDataObj info = new AMFDataObj();
		info.put("app", "live");
		info.put("objectEncoding", 3);
		info.put("fpad", false);
		AMFDataArray codecs = new AMFDataArray();
		codecs.add("avc1");
		codecs.add(-5);
		codecs.add(0.25);
		info.put("codecs", codecs);
		if (withMixedArray)
		{
			AMFDataMixedArray meta = new AMFDataMixedArray();
			meta.put("width", new AMFDataItem(1280));
			meta.put("0", new AMFDataItem("first"));
			info.put("meta", meta);
		}
		info.put("when", new Date(1234567890123L));
		info.put("again", info.get("codecs")); // same object twice: an AMF3 reference

		AMFDataList list = new AMFDataList();
		list.add("connect");
		list.add(1.0);
		list.add(info);
		list.add(new AMFDataItem());
		list.add(new AMFDataByteArray(new byte[] { 1, 2, 3 }));
		return list;
	}

	private void check(AMFDataList list)
	{
		assertEquals(5, list.size());
		assertEquals("connect", list.getString(0));
		assertEquals(1, list.getInt(1));
		AMFDataObj info = list.getObject(2);
		assertEquals("live", info.getString("app"));
		assertEquals(3, info.getInt("objectEncoding"));
		assertEquals(false, info.getBoolean("fpad"));
		AMFDataArray codecs = info.getArray("codecs");
		assertEquals("avc1", codecs.getString(0));
		assertEquals(-5, codecs.getInt(1));
		assertEquals(0.25, codecs.getDouble(2), 0);
		AMFDataMixedArray meta = (AMFDataMixedArray) info.get("meta");
		// meta is null after the AMF0 round trip, where the command is built without a mixed
		// array, so its checks only run on the AMF3 path.
		if (meta != null)
		{
			assertEquals(1280, meta.getInt("width"));
			assertEquals("first", meta.getString("0"));
		}
		assertEquals(1234567890123L, info.getDate("when").getTime());
		assertEquals(5, list.getType(3));
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((AMFDataByteArray) list.get(4)).getData());
	}

	@Test
	public void valuesWrittenAndReadBack()
	{
		// AMF0: string marker 2, u16 length, UTF-8 bytes; number marker 0, big-endian double
		byte[] amf0 = new AMFDataList(new byte[] { 2, 0, 3, 'a', 'b', 'c', 0, 0x40, 0x59, 0, 0, 0, 0, 0, 0 }).serialize();
		// Parsing and then serializing reproduces the input bytes exactly.
		assertArrayEquals(new byte[] { 2, 0, 3, 'a', 'b', 'c', 0, 0x40, 0x59, 0, 0, 0, 0, 0, 0 }, amf0);
		check(new AMFDataList(command(false).serialize()));

		// AMF3 behind the 0x11 switch: the command name stays AMF0, the object goes as AMF3
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);
		byte[] amf3 = command(true).serialize(context);
		assertEquals(2, amf3[0]);
		// The sequence is found past the first byte, after the AMF0 command name.
		assertTrue(indexOf(amf3, new byte[] { 0x11, 0x0A, 0x0B, 0x01 }) > 0);
		AMFDataList read = new AMFDataList(amf3);
		check(read);
		assertTrue(read.getObject(2).get("meta") instanceof AMFDataMixedArray);
		// The repeated codecs array reads back as one shared object, not a copy.
		assertSame(read.getObject(2).get("codecs"), read.getObject(2).get("again"));

		// hand-made AMF3: integer 128 (U29 0x81 0x00), string "hi" then its reference, object reference
		AMFDataList hand = new AMFDataList(new byte[] { 0x11, 0x09, 0x09, 0x01, 0x04, (byte) 0x81, 0x00, 0x06, 0x05, 'h', 'i', 0x06, 0x00,
				0x0A, 0x0B, 0x01, 0x03, 'k', 0x0A, 0x00, 0x01 });
		AMFDataArray arr = (AMFDataArray) hand.get(0);
		assertEquals(128, arr.getInt(0));
		assertEquals("hi", arr.getString(1));
		assertEquals("hi", arr.getString(2));
		AMFDataObj obj = arr.getObject(3);
		// The object reference resolves to the enclosing array, the first complex value read.
		assertSame(arr, obj.get("k"));

		// hand-made AMF3: sealed traits with member "x", then an object that refers to those traits
		AMFDataArray sealed = (AMFDataArray) new AMFDataList(new byte[] { 0x11, 0x09, 0x05, 0x01, 0x0A, 0x13, 0x01, 0x03, 'x', 0x04, 0x01,
				0x0A, 0x01, 0x04, 0x02 }).get(0);
		// The second object reuses the first's traits, so its single value is read as x.
		assertEquals(1, sealed.getObject(0).getInt("x"));
		assertEquals(2, sealed.getObject(1).getInt("x"));
	}

	private static int indexOf(byte[] b, byte[] sub)
	{
		// Returns the first index where sub matches, or -1; an empty sub matches at 0.
		for (int i = 0; i + sub.length <= b.length; i++)
		{
			int j = 0;
			while (j < sub.length && b[i + j] == sub[j])
				j++;
			if (j == sub.length)
				return i;
		}
		return -1;
	}
}
