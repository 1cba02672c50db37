/*
 * Holds server identification constants, all set to the same product name string, plus one static
 * mutable map shared by every user of the class.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	public static final String productName = "Lanteza Media Server";
	public static final String serverName = productName;
	public static final String p = productName;
	public static final String STR_HEADER_SERVER_PRODUCT = productName;

	public static final Map<String, Object> sinfo = new HashMap<String, Object>();
}
