/*
 * Sets out what every stream encryptor provides. init sets the key material for one chunk and
 * variant, and the two flag methods tell callers whether to encrypt whole chunks or single
 * samples. close ends use of the encryptor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public interface ICupertinoEncryptor
{
	public void init(CupertinoEncInfo encInfo, int chunkId,int variantId);
	public void close();
	public byte[] encryptChunk(byte[] chunkBuffer, int segBytesRead, int bufferContentLength, boolean isLastChunk);
	public byte[] encryptVideoNALUnit(byte[] data, int packetStart, int packetLength);
	public byte[] encryptAudioFrame(int audioCodecType, byte[] data, int packetStart, int packetLength, int audioPacketType);
	public boolean isChunkEncryptor();
	public boolean isSampleEncryptor();
}
