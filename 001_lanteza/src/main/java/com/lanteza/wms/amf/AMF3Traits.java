package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * AMF3 object traits: class name, dynamic flag and sealed member names.
 */
public class AMF3Traits
{
	public String className = "";
	public boolean dynamic = true;
	/**
	 * Externalizable objects write their own body instead of sealed and dynamic members.
	 */
	public boolean externalizable = false;
	public List<String> sealedNames = new ArrayList<String>();
}
