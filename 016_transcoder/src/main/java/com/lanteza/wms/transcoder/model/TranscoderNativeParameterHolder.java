/*
 * Adds name, group, description and native type text to a parameter value, and converts between
 * text and the typed value fields. toParamValue parses a string into a new value that copies this
 * holder's index, type and array length. dataTypeToString and valueToString render the type and
 * the held values back to text.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	public TranscoderNativeParameterValue toParamValue(String valueStr)
	{
		// Null text or an unset type (0) yields no value.
		if (valueStr == null || dataType == 0)
			return null;

		TranscoderNativeParameterValue value = new TranscoderNativeParameterValue();
		value.settingIndex = settingIndex;
		value.dataType = dataType;
		value.dataArrLength = dataArrLength;
		try
		{
			// String values are taken whole and never split on commas, even when an array length
			// is set.
			if (dataType == 3)
			{
				value.stringValue = valueStr;
				return value;
			}

			// Example: with array length 3, "1, 2, 3" gives three parts, each trimmed before
			// parsing, while "1,2" has the wrong count and returns null. Without an array length,
			// the whole text is a single element.
			String[] parts = dataArrLength > 0 ? valueStr.split(",") : new String[]{valueStr};
			if (dataArrLength > 0 && parts.length != dataArrLength)
				return null;
			if (dataType == 2)
			{
				value.floatValues = new double[parts.length];
				for (int i = 0; i < parts.length; i++)
					value.floatValues[i] = Double.parseDouble(parts[i].trim());
			}
			else
			{
				value.intValues = new long[parts.length];
				for (int i = 0; i < parts.length; i++)
				{
					String part = parts[i].trim();
					// Type 4 is stored as longs: "true" in any case or "1" gives 1, and any other
					// text gives 0, so it never fails to parse; other non-float types go through
					// Long.parseLong.
					if (dataType == 4)
						value.intValues[i] = (part.equalsIgnoreCase("true") || part.equals("1")) ? 1 : 0;
					else
						value.intValues[i] = Long.parseLong(part);
				}
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return value;
	}

	public String dataTypeToString()
	{
		String ret = "unknown";
		switch (dataType)
		{
			case 1: ret = "int"; break;
			case 2: ret = "float"; break;
			case 3: ret = "string"; break;
			case 4: ret = "boolean"; break;
		}
		// Example: type 2 with array length 3 prints float[3], and an unlisted type with no length
		// prints unknown.
		if (dataArrLength > 0)
			ret += "[" + dataArrLength + "]";
		return ret;
	}

	public String valueToString()
	{
		if (dataType == 3)
			return stringValue == null ? "" : stringValue;

		StringBuffer buf = new StringBuffer();
		// Type 2 reads floatValues and every other type reads intValues; a null array renders as
		// empty text.
		int count = dataType == 2 ? (floatValues == null ? 0 : floatValues.length) : (intValues == null ? 0 : intValues.length);
		for (int i = 0; i < count; i++)
		{
			if (i > 0)
				buf.append(",");
			if (dataType == 2)
				buf.append(floatValues[i]);
			else if (dataType == 4)
				buf.append(intValues[i] != 0);
			else
				buf.append(intValues[i]);
		}
		return buf.toString();
	}

	public String getVariableName()
	{
		return variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getDescription()
	{
		return description;
	}

	public String getNativeType()
	{
		return nativeType;
	}
}
