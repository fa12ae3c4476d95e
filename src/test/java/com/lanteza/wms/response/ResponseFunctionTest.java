/*
 * Writes an onStatus call whose object body outgrows one 128-byte chunk and checks the first
 * chunk's header bytes. It then feeds the chunks to a RequestFunction and reads the same command
 * back.
 */
package com.lanteza.wms.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ResponseFunctionTest
{
	@Test
	public void callIsChunkedAndReadsBackAsTheSameCommand()
	{
		ResponseFunction call = new ResponseFunction((IClient)null);
		call.setObjectEncoding(3);
		call.createDefaultMessage("onStatus", 7);
		call.setSrc(1);
		AMFDataObj info = new AMFDataObj();
		for (int i = 0; i < 20; i++)
			info.put("key" + i, new AMFDataItem("a value long enough to need several chunks " + i));
		call.addBody(info);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = call.write(out, 128);
		byte[] b = out.toByteArray();
		assertEquals(b.length, written);

		// type 0 header on chunk stream 3: timestamp, length, type 17 (AMF3 command), stream id 1 little endian
		assertEquals(0x03, b[0]);
		// Message length, 24 bits big endian.
		int size = ((b[4] & 0xFF) << 16) | ((b[5] & 0xFF) << 8) | (b[6] & 0xFF);
		assertEquals(17, b[7]);
		assertEquals(1, b[8]);

		RequestFunction read = new RequestFunction();
		read.setSize(size);
		read.setType(b[7]);
		// The full header is 12 bytes, so the body starts at 12.
		int pos = 12;
		while (read.isPartial())
		{
			// Each chunk after the first begins with 0xC3, a one-byte continuation header for
			// chunk stream 3.
			if (pos > 12)
				assertEquals((byte)0xC3, b[pos++]);
			// Each chunk holds 128 body bytes except the last, which holds what remains.
			int n = Math.min(128, size - read.getDataSize());
			read.addData(b, pos, n);
			pos += n;
		}
		// Every written byte is used, so there is no extra or missing chunk.
		assertEquals(b.length, pos);
		assertFalse(read.isPartial());

		AMFDataList message = read.getMessage();
		assertEquals("onStatus", message.getString(0));
		assertEquals(7.0, message.getDouble(1), 0);
		assertEquals(5, message.getType(2));
		assertEquals("a value long enough to need several chunks 19", message.getObject(3).getString("key19"));
	}
}
