/*
 * Ties an application instance and a DVR manager id to a map from stream names to version names.
 * Every read and write of the private map locks on the map itself, so mappings can be added and
 * looked up from several threads.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	private IApplicationInstance appInstance = null;
	private String dvrManagerId = null;
	private Map<String, String> streamVersions = new HashMap<String, String>();

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamVersions)
	{
		this(appInstance, dvrManagerId);
		// A null map leaves the mapping empty. The entries are copied, so later changes to the
		// caller's map have no effect here.
		if (streamVersions != null)
			this.streamVersions.putAll(streamVersions);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	public void putStreamVersionMapping(String streamName, String versionName)
	{
		synchronized(streamVersions)
		{
			streamVersions.put(streamName, versionName);
		}
	}

	public boolean hasStreamVersion(String streamName)
	{
		synchronized(streamVersions)
		{
			return streamVersions.containsKey(streamName);
		}
	}

	/**
	 * Version mapped to the stream; when none is mapped, the stream name itself if useStreamNameIfMissing, else null.
	 */
	public String getStreamVersionName(String streamName, boolean useStreamNameIfMissing)
	{
		String versionName;
		synchronized(streamVersions)
		{
			versionName = streamVersions.get(streamName);
		}
		// A stream mapped to null is treated like an unmapped one here, though hasStreamVersion
		// reports it as present.
		if (versionName == null && useStreamNameIfMissing)
			versionName = streamName;
		return versionName;
	}
}
