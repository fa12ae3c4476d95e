package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long sentBytes);
	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
