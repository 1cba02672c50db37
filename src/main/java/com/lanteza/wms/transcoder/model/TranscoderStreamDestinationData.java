/*
 * Data-track variant of the destination settings; it only stores the given destination, and its
 * toString returns one Base64.valueOf text with no field values in it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		super();
		this.destination = destination;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.valueOf("", 41 * 15));

		return sb.toString();
	}
}
