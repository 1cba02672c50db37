/*
 * One native log line with its level, context type and index (-1 when unset) and text.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = -1;
	public String statement = null;
}
