/*
 * Plain holder of stream metadata values as public fields, with no behaviour. String fields start
 * as null and numeric fields as -1. Callers can therefore tell an absent value from a real zero.
 */
package com.lanteza.util;

// the common onMetaData values of an FLV stream; numbers are -1 when absent
public class OnMetadataBasic
{
	public String author = null;
	public String copyright = null;
	public String description = null;
	public String keywords = null;
	public String rating = null;
	public String title = null;
	public String presetname = null;
	public String creationdate = null;
	public String videodevice = null;
	/**
	 * Numbers are doubles because onMetaData values arrive as AMF numbers. Test presence with !=
	 * -1, since 0 is a real value.
	 */
	public double framerate = -1;
	public double width = -1;
	public double height = -1;
	public double displayWidth = -1;
	public double displayHeight = -1;
	public double frameWidth = -1;
	public double frameHeight = -1;
	public String videocodecid = null;
	public double videodatarate = -1;
	public double avclevel = -1;
	public double avcprofile = -1;
	public double videokeyframe_frequency = -1;
	public String audiodevice = null;
	public double audiosamplerate = -1;
	public double audiochannels = -1;
	public double audioinputvolume = -1;
	public String audiocodecid = null;
	public double audiodatarate = -1;
}
