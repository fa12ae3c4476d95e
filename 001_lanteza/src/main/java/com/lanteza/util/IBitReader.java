/*
 * Contract for reading, peeking and skipping bit fields and counting bits left.
 */
package com.lanteza.util;

public interface IBitReader
{
	public int getInt(int bits);
	public int peekInt(int bits);
	public void skip(int bits);
	public int remaining();
}
