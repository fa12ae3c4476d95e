/*
 * Gives callers the JVM default charset through Charset.defaultCharset.
 */
package org.apache.mina.util;

import java.nio.charset.Charset;

public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}
