/*
 * A listener whose callbacks do nothing; subclasses override only the ones they need. For each
 * TrackEntry, WebMReaderParser calls onTrackVideo and/or onTrackAudio before onTrack.
 */
package com.lanteza.wms.mediareader.webm;

public class WebMReaderParserNotifyBase
{
	public void onTrack(long trackNumber, long trackUID, byte[] matroskaTrackInfo, long defaultDuration, String codecId, String codecName, byte[] codecPrivate)
	{
	}

	public void onTrackVideo(long flagInterlaced, long stereoMode, long pixelWidth, long pixelHeight, long[] aspectRatio, double frameRate, boolean error)
	{
	}

	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
