/*
 * Mutable holder of per-application DVR settings tied to one application instance given at
 * construction: storage directory, store name, archive strategy, window duration and repeater
 * chunk origin URL. Unset values are empty strings, zero, or null for the store name and URL. The
 * setters accept any value without checks.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext {

	private IApplicationInstance appInstance = null;
	
	private String storageDir = "";
	
	private String archiveStrategy = "";
	
	private int windowDuration = 0;
	
	private String repeaterChunkOriginUrl;
	
	private String storeName = null;
	
	public DvrApplicationContext(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}
	
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
	public String getStorageDir() {
		return storageDir;
	}

	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}
	
	public String getArchiveStrategy() {
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy) {
		this.archiveStrategy = archiveStrategy;
	}

	public int getWindowDuration() {
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration) {
		this.windowDuration = windowDuration;
	}

	public String getRepeaterChunkOriginUrl() {
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl) {
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}

	@Override
	public String toString() {
		// Formats five settings in a fixed order; the application instance is not part of the
		// output.
		return String.format(Base64.valueOf("", 558 / 172), 
				this.storeName, 
				this.storageDir, 
				this.archiveStrategy, 
				this.windowDuration, 
				this.repeaterChunkOriginUrl);
	}
	
}
