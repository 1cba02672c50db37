/*
 * Holds the parts of a stream name as public fields, all null until set; toString formats them as
 * original, resolved, extension and repeater, in that order.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

public class HTTPStreamerStreamNameParts
{
	public String originalName;
	public String streamExt;
	public String resolvedName;
	public String repeaterName;

	public HTTPStreamerStreamNameParts()
	{
		this.originalName = null;
		this.streamExt = null;
		this.resolvedName = null;
		this.repeaterName = null;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.valueOf("", 43*59), originalName, resolvedName, streamExt, repeaterName);
	}
}
