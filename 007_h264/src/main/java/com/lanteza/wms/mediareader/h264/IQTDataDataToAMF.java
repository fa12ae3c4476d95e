/*
 * Callback that turns one data-track sample, passed as a buffer slice, into bytes.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(long sample, QTAtomtrak dataTrackAtom, byte[] buf, int offset, int size);
}
