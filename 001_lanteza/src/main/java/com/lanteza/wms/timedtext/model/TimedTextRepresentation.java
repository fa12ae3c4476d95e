package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/*
 * General class holding the information about the text track.
 * The properties are set depending on the type of timed text file
 * such as SUBR.
 * Styles, regions, and languages (Renditions) are contained in this class mainly
 * for writing out the player configuration.
 */

public class TimedTextRepresentation {

	private static final Class<TimedTextRepresentation> loggerClass = TimedTextRepresentation.class;

	// name to identify the text track
	protected String name = null;

	// the type of source data such as ttml or caption
	protected String sourceType = null;

	// type of timed text such as STR or SMI
	protected String timedTextType = null;

	// StyleID-style mappings
	protected Map<String, TimedTextStyle> styles = new HashMap<String, TimedTextStyle>();

	// RegionID-region mappings
	protected Map<String, TimedTextRegion> regions = new HashMap<String, TimedTextRegion>();

	// language-rendition mappings
	protected Map<String, TimedTextLanguageRendition> renditions = new LinkedHashMap<String, TimedTextLanguageRendition>();

	// set of class properties
	protected WMSProperties properties = new WMSProperties();

	// dataTrack indexes for caption language sources
	private HashMap<String, Integer> dataTrackIndexes = new HashMap<String, Integer>();
	
	// the object to use for synchronized code blocks
	protected Object lock = new Object();

	/**
	 * Creates a new text track
	 * 
	 * @param value
	 *            The type of timed text such as STR
	 */
	public TimedTextRepresentation(String value) {
		this.timedTextType = value;
	}

	/**
	 * @return The lock to use for synchronized blocks
	 */
	public Object getLock() {
		return lock;
	}

	/**
	 * @return The properties of the text track
	 */
	public WMSProperties getProperties() {
		WMSProperties val;
		synchronized (lock) {
			val = properties;
		}
		return val;
	}

	/**
	 * @return The name of the text track
	 */
	public String getName() {
		String val;
		synchronized (lock) {
			val = name;
		}
		return val;
	}

	/**
	 * @param value
	 *            The name to assign to the text track
	 */
	public void setName(String value) {
		synchronized (lock) {
			name = value;
		}
	}

	/**
	 * @param value
	 *            The language id to check for in the list of renditions
	 * @return The rendition for the language if one is found otherwise null.
	 */
	public TimedTextLanguageRendition getLanguageRendition(String value) {
		synchronized (lock) {
			if (this.renditions == null || this.renditions.isEmpty())
				return null;

			return this.renditions.get(value);
		}
	}

	/**
	 * Adds a new rendition to this timed text representation
	 * 
	 * @param key
	 *            The language id of the new rendition.
	 * @param rendition
	 */
	public void addLanguageRendition(String key, TimedTextLanguageRendition rendition) {
		synchronized (lock) {
			if (StringUtils.isEmpty(key) || rendition == null)
				return;

			/*
			 * add the rendition to the list using the language as the key
			 */
			this.renditions.put(key, rendition);
		}
	}

	/**
	 * @param key
	 *            The key used to identify the rendition
	 */
	public void removeLanguageRendition(String key) {
		synchronized (lock) {
			if (StringUtils.isEmpty(key))
				return;
			this.renditions.remove(key);
		}
	}

    public List<String> getLanguageKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        synchronized (lock) {
            keys.addAll(renditions.keySet());
        }
        return keys;
    }

	/**
	 * Clears the renditions from the text track
	 */
	public void clearLanguageRenditions() {
		synchronized (lock) {
			this.renditions.clear();
		}
	}

	/**
	 * @param key
	 *            They key to check for in the list of styles.
	 * @return A style reference if one is found otherwise null.
	 */
	public TimedTextStyle getStyle(String key) {
		synchronized (lock) {
			if (this.styles == null || this.styles.isEmpty())
				return null;

			return this.styles.get(key);
		}
	}

	/**
	 * @param key
	 *            The key used to map to the style entry in the styles list
	 * @param value
	 *            The style reference to add
	 */
	public void addStyle(String key, TimedTextStyle value) {
		synchronized (lock) {
			if (StringUtils.isEmpty(key) || value == null)
				return;

			/*
			 * add the style to the list under the given key
			 */
			this.styles.put(key, value);
		}
	}

	/**
	 * @param key
	 *            The key to remove
	 */
	public void removeStyle(String key) {
		synchronized (lock) {
			if (StringUtils.isEmpty(key))
				return;
			this.styles.remove(key);
		}
	}

    public List<String> getStyleKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        synchronized (lock) {
            keys.addAll(styles.keySet());
        }
        return keys;
    }

	/**
	 * Clears the styles from the text track
	 */
	public void clearStyles() {
		synchronized (lock) {
			this.styles.clear();
		}
	}

	/**
	 * @param key
	 *            They key to check for in the list of regions.
	 * @return A region reference if one is found otherwise null.
	 */
	public TimedTextRegion getRegion(String key) {
		synchronized (lock) {
			if (this.regions == null || this.regions.isEmpty())
				return null;

			return this.regions.get(key);
		}
	}

	/**
	 * @param key
	 *            The key used to add to the list of regions
	 * @param value
	 *            The region reference to add to the list
	 */
	public void addRegion(String key, TimedTextRegion value) {
		synchronized (lock) {
			if (StringUtils.isEmpty(key) || value == null)
				return;

			/*
			 * add the region to the list under the given key
			 */
			this.regions.put(key, value);
		}
	}

	/**
	 * @param key
	 *            The key used to map to the region
	 */
	public void removeRegion(String key) {
		synchronized (lock) {
			if (StringUtils.isEmpty(key))
				return;
			this.regions.remove(key);
		}
	}

    public List<String> getRegionKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        synchronized (lock) {
            keys.addAll(regions.keySet());
        }
        return keys;
    }

	/**
	 * Clears the regions from the text track
	 */
	public void clearRegions() {
		synchronized (lock) {
			this.regions.clear();
		}
	}

	/**
	 * @return The type of timed text associated with this text track
	 */
	public String getTimedTextType() {
		return timedTextType;
	}

	/**
	 * @param value
	 *            The type of source data such as ttml or caption
	 */
	public void setSourceType(String value) {
		this.sourceType = value;
	}

	/**
	 * @return value The type of source data such as ttml or caption
	 */
	public String getSourceType() {
		return this.sourceType;
	}

	/**
	 * @return Map<String, Integer> of language:dataTrackIndex
	 */
	synchronized public Map<String, Integer> getSourceDataTracksInfo() {
		return this.dataTrackIndexes;
	}

	/**
	 * adds a language:dataTrackIndex pair to the text track
	 * 
	 * @param key
	 *            The language id from the source
	 * @param value
	 *            The index of the caption track
	 */
	synchronized public void addDataTrackIndex(String key, int value) {
		this.dataTrackIndexes.put(key, value);
	}

	/**
	 * Returns the data track index associated with the input language
	 * 
	 * @param key
	 *            The language to check against
	 * @return The data track index of the language, or -1 if none was added for it
	 */
	synchronized public int getDataTrackIndex(String key) {
		return this.dataTrackIndexes.getOrDefault(key, -1);
	}

	/**
	 * String to write out the contents of a text track
	 */
	public String toString() {
		return String.format(JSON.split("",127+77), JSON.split("",1116/213), name, com.lanteza.util.StringUtils.toStringList(properties));
	}

}
