/*
 * Stand-in for the modified MINA 1.x CharsetUtil, which no registry serves: the platform's
 * default charset.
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
