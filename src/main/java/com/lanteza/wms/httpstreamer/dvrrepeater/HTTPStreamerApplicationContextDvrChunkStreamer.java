/*
 * Application context for DVR chunk streaming that, after the base initialization, reads one
 * boolean application property into a debug flag for fragment request errors, which callers can
 * read or override through the accessors.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean dvrChunkDebugFragmentRequestErrors = false;
	
	@Override
	public void init(IApplicationInstance applicationInstance, HTTPStreamerItem hTTPStreamerItem)
	{
		super.init(applicationInstance, hTTPStreamerItem);
		
		// The current field value is passed as the default, so a missing property leaves the flag
		// false. This must come after super.init, which supplies getProperties.
		dvrChunkDebugFragmentRequestErrors = getProperties().getPropertyBoolean(Base64.valueOf("", 41 * 63), dvrChunkDebugFragmentRequestErrors);
	}
	
	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}

}
