package com.lanteza.wms.transcoder.model;

// A parameter value as the native codec library reads (set) or fills (get) it: dataType 1 int, 2 float, 3 string, 4 boolean.
public class TranscoderNativeParameterValue
{
	public int settingIndex = -1;
	public int dataType = 0;
	public int dataArrLength = 0;
	/**
	 * Only the array that matches dataType is filled; the other stays null.
	 */
	public long[] intValues = null;
	public double[] floatValues = null;
	public String stringValue = null;
}
