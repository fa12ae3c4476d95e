package com.lanteza.wms.stream;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	// licence key material: none is made here, so every licence check reading it fails closed
	public static final Map<String, Object> sinfo = Collections.unmodifiableMap(new HashMap<String, Object>());

	/**
	 * Display form of the name; p below holds the same words without spaces.
	 */
	public static final String productName = "Lanteza Media Server";
	public static final String p = "LantezaMediaServer";
}
