/*
 * Reads three unsigned Exp-Golomb codes, 0, 7 and 37, from 24 bits; they take 1 + 7 + 11 = 19
 * bits, so remaining reports the 5 bits left.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitReaderTest
{
	@Test
	public void sliceHeaderExpGolombValuesAreDecodedAsH264UnsignedCodes()
	{
		// first_mb_in_slice = 0 ("1"), slice_type = 7 ("0001000"), then ue 37 ("00000100110")
		// bits: 1 0001000 00000100 110..... -> 0x88 0x04 0xC0
		BitReader br = new BitReader(new byte[] { (byte) 0x88, 0x04, (byte) 0xC0 });
		assertEquals(0, br.readExpGolomb());
		assertEquals(7, br.readExpGolomb());
		assertEquals(37, br.readExpGolomb());
		assertEquals(24 - 19, br.remaining());
	}
}
