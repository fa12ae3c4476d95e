/*
 * Supplies chunk, video NAL unit and audio frame encrypt methods that return null, so subclasses
 * override only the kind they perform.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public abstract class CupertinoEncryptorBase implements ICupertinoEncryptor
{
	public byte[] encryptChunk(byte[] inBuffer, int inOffs, int inSize, boolean isFinal)
	{
		return null;
  	}

	public byte[] encryptVideoNALUnit(byte[] inBuffer, int inOffs, int inSize) {
		return null;
	}

	public byte[] encryptAudioFrame(int inTrackId, byte[] inBuffer, int inOffs, int inSize, int time) {
		return null;
	}
}
