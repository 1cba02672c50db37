/*
 * Holds media caster settings as a mutable bean: the processor count defaults to 2 and the
 * host/port config starts as a new HostPortConfig. Setters store values as given, with no range or
 * null checks.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

public class MediaCasterSettings {

	private int mediaCasterProcessorCount = 2;
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();
	
	public HostPortConfig getMediaCasterHostPortConfig() {
		return mediaCasterHostPortConfig;
	}
	
	public void setMediaCasterHostPortConfig(HostPortConfig mediaCasterHostPortConfig) {
		this.mediaCasterHostPortConfig = mediaCasterHostPortConfig;
	}
	
	public int getMediaCasterProcessorCount() {
		return mediaCasterProcessorCount;
	}
	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount) {
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}
}
