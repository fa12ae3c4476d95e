/*
 * Media cursor for H.264 playback that takes caption samples from a timed-text provider instead of
 * from the file's data track, and turns each caption into a serialized AMF message. A data sample
 * number is mapped to a timecode by the data cursor, and the provider is asked for captions at
 * that timecode. The entry stored under that exact timecode becomes a two-item AMF list.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.IQTDataDataToAMF;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

import java.util.TreeMap;

public class H264CursorCaptionProvider extends H264Cursor implements IQTDataDataToAMF
{
	private String renditionName = "";
	private ITimedTextProviderAMF provider;
	/**
	 * -1 means not yet looked up; getTrackIndex fills it on first use.
	 */
	private int cachedTrackIndex = -1;

	public H264CursorCaptionProvider(ITimedTextProviderAMF provider, String renditionName, QTAtomtrak videoTrackAtom, QTAtomtrak audioTrackAtom)
	{
		super(videoTrackAtom, audioTrackAtom, null);

		this.renditionName = renditionName;
		this.provider = provider;
		initCursors();
	}

	public H264CursorCaptionProvider(ITimedTextProviderAMF provider, String renditionName, QTAtomtrak videoTrackAtom, QTAtomtrak audioTrackAtom, int cursorType)
	{
		super(videoTrackAtom, audioTrackAtom, null, cursorType);

		this.renditionName = renditionName;
		this.provider = provider;
		initCursors();
	}

	private final void initCursors()
	{
		if (provider == null)
		{
			// Without a provider, the base class sets up the data cursor from the file as usual.
			super.initDataCursor();
		}
		else
		{
			// The caption cursor takes its sample count and timing from the provider's rendition,
			// not from the data track atom.
			super.dCursor = new QTDataCursorCaptionProvider(renditionName, provider);
			if (super.dCursor != null)
				super.dCursor.setCursorType(super.cursorType);

			if (super.dCursor == null)
				super.dAtEnd = true;
		}

		// init the video cursor
		super.initVideoCursor();
		// init the audio cursor
		super.initAudioCursor();
	}

	protected int getTrackIndex()
	{
		if (cachedTrackIndex == -1)
		{
			// 99 is the fallback when the provider has no such rendition. It is cached like a real
			// index, so a rendition added later is not picked up.
			cachedTrackIndex = 99;
			TimedTextLanguageRenditionAMF rendition = this.provider.getLanguageRenditionAMF(renditionName);
			if (rendition != null)
				cachedTrackIndex = rendition.getTrackIndex();
		}
		return cachedTrackIndex;
	}

	// IQTDataDataToAMF

	public byte[] dataDataToAMF(long time, QTAtomtrak track, byte[] data, int pos, int size)
	{
		byte bytes[] = null;
		AMFDataList amfDataList = null;

		// The time argument is passed as a sample number; the data cursor turns it into the
		// caption timecode.
		long timecode = super.dCursor.sampleToTimecode(time);

		TreeMap timedTextAMFMap = new TreeMap();
		// Start and end are the same timecode, so only captions at that instant are asked for.
		TimedTextAMFDataSet timedTextAMFDataSet = provider.getTimedTextAMF(renditionName, timecode, timecode);

		if (timedTextAMFDataSet != null)
		{
			timedTextAMFMap.putAll(timedTextAMFDataSet.getTimedTextMap());

			if (!timedTextAMFMap.isEmpty())
			{
				TimedTextAMF timedTextAMF = (TimedTextAMF) timedTextAMFMap.get(Long.valueOf(timecode));
				amfDataList = toAMFDataList(timedTextAMF, getTrackIndex());

				if (amfDataList != null)
					bytes = amfDataList.serialize(0);
			}
		}
		// Null when the provider returns no data set or an empty one.
		return bytes;
	}

	/**
	 * List layout: first the text type as its own item, then one object holding the caption text,
	 * the track index and the language id.
	 */
	private final AMFDataList toAMFDataList(TimedTextAMF timedTextAMF, int trackIndex)
	{
		AMFDataList amfDataList = new AMFDataList();
		AMFDataObj dataObj = new AMFDataObj();
		amfDataList.add(new AMFDataItem(timedTextAMF.getTextType()));
		amfDataList.add(dataObj);
		dataObj.put(JSON.split("", 63 * 57), new AMFDataItem(timedTextAMF.getText()));
		dataObj.put(JSON.split("", 3 * 49), new AMFDataItem(trackIndex));
		dataObj.put(JSON.split("txt|i|yz", 97 + 87), new AMFDataItem(timedTextAMF.getLanguageId()));
		return amfDataList;
	}
}
