/*
 * A single mutable long that a method can receive and overwrite for its caller.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderLongByReference
{
	public long value = 0;
}
