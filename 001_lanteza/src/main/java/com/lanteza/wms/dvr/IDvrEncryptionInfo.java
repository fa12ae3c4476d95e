/*
 * Encryption settings that serialize to a new array or into one at an offset, and that can be
 * cloned.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo
{
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
	public int serialize(byte[] data , int offset);
	public Object clone() throws CloneNotSupportedException;
}
