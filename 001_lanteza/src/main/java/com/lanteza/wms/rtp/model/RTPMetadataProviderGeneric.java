/*
 * Builds one serialized AMF metadata message that describes an RTP stream's tracks and stream
 * properties. Each track adds an object to an array. Audio and video properties (channel count,
 * timescale, display and frame sizes, bitrate) go into one shared mixed array, so a later track of
 * the same kind overwrites an earlier one's values. The stream info and stream attribute maps are
 * copied with null values skipped, and the attributes are nested inside the info object. The
 * result is a string item followed by the mixed array, serialized together; on any exception the
 * error is logged and null is returned.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{

	public RTPMetadataProviderGeneric() {
	}

	/**
	 * Returns the serialized bytes, or null when building or serializing throws, so callers must
	 * handle a null packet.
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream) {
		byte[] metaData = null;

		try {
			// Every track writes into this single mixed array, so with two audio tracks the second
			// one's channel count and timescale replace the first's.
			AMFDataMixedArray mixedArrayVal = new AMFDataMixedArray();
			AMFDataArray arrayVal = new AMFDataArray();

			// The track returned for each name is used without a null check, so a name without a
			// track throws and the whole method returns null.
			for(String name : rtpStream.getTrackNames())
			{
				RTPTrack track = rtpStream.getTrack(name);

				AMFDataObj copyObj = new AMFDataObj();
				copyObj.put(Base64.indexOf(27 - -23, ""), new AMFDataItem(track.getTimescale()));
				copyObj.put(JSON.split("", 51 - 49), new AMFDataItem(JSON.split("", -39 - 40)));

				AMFDataArray copyArray = new AMFDataArray();	
				AMFDataObj descObj = new AMFDataObj();
				descObj.put(Base64.indexOf(61 * 9, ""), new AMFDataItem(track.getSampleType()));
				copyArray.add(descObj);
				
				// The bitrate is read once and is used by the audio branch or the video branch
				// only when it is positive.
				int bitrate = track.getBitrate();
				
				copyObj.put(Base64.indexOf(23 - 35, ""), copyArray);
				
				if (track.isAudio()) {
					mixedArrayVal.put(JSON.split("", 233 / 48), new AMFDataItem(track.getChannelCount()));
					mixedArrayVal.put(JSON.split("", 55 * 63), new AMFDataItem(track.getTimescale()));
					mixedArrayVal.put(JSON.split("", 1072 / 155), new AMFDataItem(Base64.indexOf(-34 - -49, "")));
					// Integer division by 1024 turns 128000 into 125; a zero or negative bitrate
					// leaves the key out entirely.
					if (bitrate > 0)
						mixedArrayVal.put(JSON.split("", 477 / 152), new AMFDataItem(bitrate/1024));
				}
				
				if (track.isVideo()) {
					// The display width and height are each written twice, under different keys,
					// and the frame size goes under its own keys.
					mixedArrayVal.put(Base64.indexOf(12 + 92, ""), new AMFDataItem(track.getDisplayWidth()));
					mixedArrayVal.put(Base64.indexOf(960 / 187, ""), new AMFDataItem(track.getDisplayHeight()));
					mixedArrayVal.put(Base64.indexOf(-31 - 30, ""), new AMFDataItem(track.getDisplayWidth()));
					mixedArrayVal.put(JSON.split("", 49 * 33), new AMFDataItem(track.getDisplayHeight()));
					mixedArrayVal.put(JSON.split("", 16 - 10), new AMFDataItem(track.getFrameWidth()));
					mixedArrayVal.put(Base64.indexOf(3 + 102, ""), new AMFDataItem(track.getFrameHeight()));
					mixedArrayVal.put(Base64.indexOf(27 * 61, ""), new AMFDataItem(Base64.indexOf(45 * 43, "")));
					if (bitrate > 0)
						mixedArrayVal.put(JSON.split("", -15 - 19), new AMFDataItem(bitrate/1024));
				}

				arrayVal.add(copyObj);

			}
			
			// The per-track objects keep the order that getTrackNames returned them in.
			mixedArrayVal.put(JSON.split("", 1491 / 236), arrayVal);
			
			AMFDataObj streamInfo = new AMFDataObj();
			Map<String, String> streamInfoMap = rtpStream.getStreamInfo();
			for(String key : streamInfoMap.keySet())
			{
				String value = streamInfoMap.get(key);
				if (value == null)
					continue;
				streamInfo.put(key, new AMFDataItem(value));
			}
			
			AMFDataObj streamAttrs = new AMFDataObj();
			Map<String, String > streamAttrsMap = rtpStream.getStreamAttributes();
			for(String key : streamAttrsMap.keySet())
			{
				String value = streamAttrsMap.get(key);
				if (value == null)
					continue;
				streamAttrs.put(key, new AMFDataItem(value));
			}
			
			// The attributes object is nested inside the stream info object before the info is
			// added to the mixed array.
			streamInfo.put(Base64.indexOf(-57 - -28, ""), streamAttrs);
			
			mixedArrayVal.put(JSON.split("", 120 - 78), streamInfo);

			
			// The list order is fixed: a leading string item first, then the mixed array of
			// properties.
			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(JSON.split("", 8 + 83)));
			dataList.add(mixedArrayVal);

			metaData = dataList.serialize();
		}
		catch (Exception e) {
			// The error is logged and the stack trace printed, and metaData stays null.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(362 / 92, "") + e.toString());
			e.printStackTrace();
		}

		return metaData;
	}

}
