/*
 * Contract for an index item that has a position and start and stop timecodes, all of which can be
 * set.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public interface IHTTPStreamerSanJoseIndexItem
{
	public long getStartTimecode();

	public void setStartTimecode(long startTimecode);

	public long getStopTimecode();

	public void setStopTimecode(long stopTimecode);

	public int getIndex();

	public void setIndex(int index);
}
