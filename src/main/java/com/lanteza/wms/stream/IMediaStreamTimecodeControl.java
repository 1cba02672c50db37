/*
 * Lets a caller reset the timecodes of whatever implements it.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamTimecodeControl
{
	public void resetTimecodes();
}
