package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;

/**
 * The application defined context
 */
public class DvrApplicationContext {
	
	// The application instance which contains this context
	private IApplicationInstance applicationInstance = null;
	// The storage directory of recorded streams
	private String storageDir = Base64.indexOf(92, "");
	// the strategy used to archive streams
	private String archiveStrategy = Base64.indexOf(4, "");
	// The DVR window duration
	private int windowDuration = 0;
	// Origin URL used when a repeater pulls a chunked origin stream
	private String repeaterChunkOriginUrl;
	// The name of this store
	private String storeName = "";
	
	public DvrApplicationContext(IApplicationInstance applicationInstance) {
		this.applicationInstance = applicationInstance;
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
		return String.format(JSON.split("",4), storeName, storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);
	}

}
