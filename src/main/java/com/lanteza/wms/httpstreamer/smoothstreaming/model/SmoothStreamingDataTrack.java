/*
 * Holds the description of one data track for a manifest: type, subtype and name come from the
 * constructor, while an attribute map, a list of quality levels and one item container are created
 * empty along with the object. The getters return those same map, list and container objects, so
 * callers fill them in place rather than through setters.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One data track (StreamIndex of type text/data): its attributes, quality levels and data items.
 */
public class SmoothStreamingDataTrack
{
	private String type = null;
	private String subType = null;
	private String name = null;
	private String parentStreamIndex = null;
	private long timeScale = -1;
	private boolean manifestOutput = true;
	private Map<String, String> attributes = new HashMap<String, String>();
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();
	/**
	 * Created once per track and never replaced here; its indexOffset and list are public fields
	 * edited directly by callers.
	 */
	private SmoothStreamingDataTrackDatas datas = new SmoothStreamingDataTrackDatas();

	public SmoothStreamingDataTrack(String type, String subType, String name)
	{
		this.type = type;
		this.subType = subType;
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public String getSubType()
	{
		return subType;
	}

	public String getName()
	{
		return name;
	}

	public String getParentStreamIndex()
	{
		return parentStreamIndex;
	}

	public long getTimeScale()
	{
		return timeScale;
	}

	public boolean isManifestOutput()
	{
		return manifestOutput;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}

	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return qualityLevels;
	}

	public SmoothStreamingDataTrackDatas getDatas()
	{
		return datas;
	}
}
