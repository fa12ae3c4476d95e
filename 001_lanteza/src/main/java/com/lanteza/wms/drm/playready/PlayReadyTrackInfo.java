/*
 * Plain holder for one track's data type, algorithm ID, IV size and key ID, read and written
 * through getters and setters with no checks.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.JSON;

public class PlayReadyTrackInfo
{
	/**
	 * The default comes from a helper call; the other fields start at 0, 0 and null.
	 */
	private String dataType = JSON.split("$<8:", -56-(-41));
	private int algorithmID = 0;
	private int ivSize = 0;
	private byte[] keyID = null;
	
	public PlayReadyTrackInfo()
	{
	}
	
	public String getDataType()
	{
		return dataType;
	}
	
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}
	
	public int getAlgorithmID()
	{
		return algorithmID;
	}
	
	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}
	
	public int getIvSize()
	{
		return ivSize;
	}
	
	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}
	
	public byte[] getKeyID()
	{
		return keyID;
	}
	
	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}

}
