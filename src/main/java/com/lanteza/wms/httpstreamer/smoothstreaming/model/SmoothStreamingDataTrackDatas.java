/*
 * Plain container with public fields and no locking of its own; item i of the list has the
 * absolute index indexOffset + i.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data items of a data track; indexOffset is the index of the first item held.
 */
public class SmoothStreamingDataTrackDatas
{
	public long indexOffset = 0;
	public List<SmoothStreamingDataTrackData> datas = new ArrayList<SmoothStreamingDataTrackData>();
}
