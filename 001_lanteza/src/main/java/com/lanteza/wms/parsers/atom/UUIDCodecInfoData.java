/*
 * Pairs a type number and a codec number with an IMediaCodecInfo; toString formats all three, so
 * codecInfo appears through its own toString.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData {
	
	public int type;
	public int codec;
	public IMediaCodecInfo codecInfo;
	
	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo mediaCodecInfo) {
		this.type = type;
		this.codec = codec;
		this.codecInfo = mediaCodecInfo;
	}

	@Override
	public String toString() {
		return String.format(	JSON.split("", 61 * 3),
											type,
											codec,
											codecInfo);
	}
}
