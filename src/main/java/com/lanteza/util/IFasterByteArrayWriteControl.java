/*
 * A single callback that takes src, a start or end flag, a type and a payload object.
 */
package com.lanteza.util;

// an output stream told where the writing of a stream's command starts and ends
public interface IFasterByteArrayWriteControl
{
	public void writeControl(int src, boolean start, int type, Object data);
}
