/*
 * Holds the data-track encode entries by name under one lock; the data encoder worker adopts this
 * lock as its own, so its queue and these lookups share one monitor.
 */
package com.lanteza.wms.transcoder.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class TranscoderSessionData
{
	protected Object lock = new Object();
	private Map<String, TranscoderSessionDataEncode> encodes = new LinkedHashMap<String, TranscoderSessionDataEncode>();

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		TranscoderSessionDataEncode encode = new TranscoderSessionDataEncode(name);
		synchronized (lock)
		{
			// A second add under the same name replaces the earlier entry.
			encodes.put(name, encode);
		}
		return encode;
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized (lock)
		{
			return encodes.get(name);
		}
	}
}
