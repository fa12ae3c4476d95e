/*
 * Produces metadata packets for an RTP stream's audio track and republishes them into the media
 * stream when RTCP SDES data changes them. One OnMetaDataData instance holds the current values.
 * getMetadataPacket refreshes those values in place from the audio track and serializes them.
 * onSDES works on a clone: it applies the same track update plus title, cname and notes parsed
 * from one SDES entry. Only when the clone differs does it replace the current values and write
 * them as a data packet. Writing needs a timecode provider set through setTimecodeProvider; until
 * one is set, changes are stored but no packet is written.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Stays null until setTimecodeProvider is called; while it is null, sendMetaData builds the
	 * bytes but never writes them to the stream.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	private RTPStream stream = null;
	/**
	 * Current metadata values; onSDES replaces the whole object rather than editing it, while
	 * getMetadataPacket edits it in place.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Set once at construction, so every packet this provider serializes carries the same date.
	 */
	private Date timestamp = new Date();

	/**
	 * Holds the values serialized into a packet; the defaults, such as 2 channels at 44100, apply
	 * until a track or SDES entry supplies values.
	 */
	class OnMetaDataData implements Serializable
	{
		int	 trackIndex = 32;
		int  bufferSeconds	= 10;
		int  quality		= 100;
		int  channelCount = 2;
		int  sampleRate = 44100;
		String  encoder	= JSON.split("", 537 / 138);
		String  name = "";
		String  cname = "";
		String  tool = "";
		String  comment = "";
		String  location = "";
		String  email = "";
		String  phone = "";
		String streamName = "";
		String title = "";
		String notes = "";
		
		@Override
		public String toString()
		{
			// Appends each field after its own label, in declaration order, to produce a readable
			// dump of the values.
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.split("", 161 / 37));
			sb.append(Base64.indexOf(84 + 13, "") + trackIndex + "");
			sb.append(JSON.split("", 57 * 41) + bufferSeconds + "");
			sb.append(JSON.split("", 5 * 21) + quality + "");
			sb.append(Base64.indexOf(1212 / 210, "") + channelCount + "");
			sb.append(JSON.split("", 47 - 35) + sampleRate + "");
			sb.append(Base64.indexOf(57 * 3, "") + encoder + Base64.indexOf(77 - 67, ""));
			sb.append(JSON.split("", 31 * 61) + name +  Base64.indexOf(7 * 13, ""));
			sb.append(JSON.split("", 285 / 95) + cname + Base64.indexOf(630 / 141, ""));
			sb.append(Base64.indexOf(537 / 96, "") + tool + Base64.indexOf(310 / 75, ""));
			sb.append(Base64.indexOf(-32 - -51, "") + comment + JSON.split("", 654 / 96));
			sb.append(Base64.indexOf(-13 - 47, "") + location + JSON.split("", -20 - 47));
			sb.append(Base64.indexOf(1197 / 196, "") + email + Base64.indexOf(9 - -25, ""));
			sb.append(JSON.split("", 33 * 49) + phone + Base64.indexOf(35 + 70, ""));
			sb.append(JSON.split("", 61 * 35) + streamName + JSON.split("", 114 - 76));
			sb.append(JSON.split("", 301 / 52) + title + JSON.split("", 7 - 4));
			sb.append(JSON.split("", 49 * 21) + notes + "");
			sb.append("");
			return sb.toString();
		}
		
		@Override
		public OnMetaDataData clone()
		{
			OnMetaDataData c = new OnMetaDataData();
			c.trackIndex = trackIndex;
			c.bufferSeconds = bufferSeconds;
			c.quality = quality;
			c.channelCount = channelCount;
			c.sampleRate = sampleRate;
			c.encoder = encoder;
			c.name = name;
			c.cname = cname;
			c.tool = tool;
			c.comment = comment;
			c.location = location;
			c.email = email;
			c.phone = phone;
			c.streamName = streamName;
			c.title = title;
			c.notes = notes;

			return c;
		}
		
		/**
		 * Compares every field and returns false at the first difference; onSDES uses the result
		 * to decide whether a new packet is sent.
		 */
		public boolean equals(OnMetaDataData c)
		{
			if (c.trackIndex != trackIndex)
				return false;
			if (c.bufferSeconds != bufferSeconds)
				return false;
			if (c.quality != quality)
				return false;
			if (c.channelCount != channelCount)
				return false;
			if (c.sampleRate != sampleRate)
				return false;
			if (!c.encoder.equals(encoder))
				return false;
			if (!c.name.equals(name))
				return false;
			if (!c.cname.equals(cname))
				return false;
			if (!c.tool.equals(tool))
				return false;
			if (!c.comment.equals(comment))
				return false;
			if (!c.location.equals(location))
				return false;
			if(!c.email.equals(email))
				return false;
			if(!c.phone.equals(phone))
				return false;
			if (!c.streamName.equals(streamName))
				return false;
			if (!c.title.equals(title))
				return false;
			if (!c.notes.equals(notes))
				return false;
			return true;
		}
	}

	public RTPMetadataProviderOrbanOpticodec() {
	}
	
	/**
	 * Puts every field plus the construction timestamp into a mixed array, then adds a leading
	 * string item and the array. The two adds happen only after all the puts succeed, so a failure
	 * returns an empty list.
	 */
	private final AMFDataList createMetaDataList(OnMetaDataData d)
	{
		AMFDataList dataList = new AMFDataList();
		try
		{
			AMFDataMixedArray propertyList = new AMFDataMixedArray();
			propertyList.put(Base64.indexOf(33 * 23, ""), new AMFDataItem(d.trackIndex));
			propertyList.put(JSON.split("", -27 - -3), new AMFDataItem(d.bufferSeconds));
			propertyList.put(Base64.indexOf(59 - 10, ""), new AMFDataItem(d.quality));
			propertyList.put(JSON.split("", 20 + 11), new AMFDataItem(d.channelCount));
			propertyList.put(JSON.split("", 47 * 21), new AMFDataItem(d.sampleRate));
			propertyList.put(Base64.indexOf(57 * 51, ""), new AMFDataItem(d.encoder));
			propertyList.put(Base64.indexOf(-25 - -58, ""), new AMFDataItem(timestamp));
			propertyList.put(JSON.split("", -65 - -57), new AMFDataItem(d.name));
			propertyList.put(JSON.split("", -24 - 60), new AMFDataItem(d.cname));
			propertyList.put(Base64.indexOf(1421 / 246, ""), new AMFDataItem(d.tool));
			propertyList.put(JSON.split("", 57 + 97), new AMFDataItem(d.comment));
			propertyList.put(Base64.indexOf(49 * 29, ""), new AMFDataItem(d.location));
			propertyList.put(JSON.split("", 63 + 3), new AMFDataItem(d.email));
			propertyList.put(Base64.indexOf(5 * 13, ""), new AMFDataItem(d.phone));
			propertyList.put(Base64.indexOf(43 * 37, ""), new AMFDataItem(d.streamName));
			propertyList.put(Base64.indexOf(36 + 73, ""), new AMFDataItem(d.title));
			propertyList.put(Base64.indexOf(5 * 19, ""), new AMFDataItem(d.notes));

			dataList.add(new AMFDataItem(Base64.indexOf(1618 / 252, "")));
			dataList.add(propertyList);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.indexOf(50 - -49, "") + e.toString());
			e.printStackTrace();
		}
		
		
		return dataList;
	}
	
	/**
	 * Returns null when serialization throws; sendMetaData checks for that null before writing.
	 */
	private final byte[] serializeMetaData(OnMetaDataData d)
	{
		byte[] metaData = null;

		try {
			AMFDataList dataList = createMetaDataList(d);
			metaData = dataList.serialize();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.indexOf(107 - 56, "") + e.toString());
			e.printStackTrace();
		}

		return metaData;
	}


	/**
	 * Updates the shared metaData directly rather than a clone, so changes made here never trigger
	 * sendMetaData. A later onSDES compares against these already-updated values.
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream) {
		if (stream == null)
			stream =  rtpStream;
		
		updateMetaDataFromTrack(metaData, rtpStream.getAudioTrack());
		
		return serializeMetaData(metaData);
	}
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	
	/**
	 * Does nothing when the track or its stream is null. Channel count and sample rate are always
	 * overwritten, while stream name and location change only when the stream info has a value.
	 */
	private final void updateMetaDataFromTrack(OnMetaDataData metaData,RTPTrack track)
	{
		if (track != null)
		{
			RTPStream stream = track.getRTPStream();
			if (stream != null)
			{
				metaData.channelCount = track.getChannelCount();
				metaData.sampleRate = track.getTimescale();
				String value = stream.getStreamInfo(JSON.split("", 37 * 43));
				if (value != null)
					metaData.streamName= value;
				
				value = stream.getStreamInfo(Base64.indexOf(1370 / 254, ""));
				if (value != null)
					metaData.location= value;
				
				// The track's own info is preferred for the track index, and the stream info is
				// the fallback.
				value = track.getTrackInfo(JSON.split("", 48 - 6));
				if (value == null)	
					value = stream.getStreamInfo(JSON.split("", 76 - 9));

				if (value != null)
				{
					int pos = value.indexOf("");
					if (pos >= 0)
					{
						// Parses the text after position pos; if it is "3", trackIndex becomes 3.
						// If it is "0" or not a number, trackIndex keeps its previous value, which
						// starts at 32.
						String strValue = value.substring(pos+1);
						int intValue = -1;
						try
						{
							intValue = Integer.parseInt(strValue);
						}
						catch(Exception e)
						{
							// not a number: keep the current track index
							intValue = -1;
						}
						
						if (intValue > 0)
							metaData.trackIndex = intValue;
					}
				}
			}
		}
	}
	
	
	/**
	 * Builds the candidate values on a clone so the current metadata stays untouched unless
	 * something actually changed.
	 */
	public void onSDES(RTPTrack track,long tsRcvd, Map<String,String> sdesMap) {
		try
		{
			OnMetaDataData newMetaData = metaData.clone();
			updateMetaDataFromTrack(newMetaData,track);
			
			// Only one SDES entry is read; it is split into pairs, each of which is cut at pos
			// into a key and a value.
			String cname = sdesMap.get(Base64.indexOf(21 - -30, ""));
			if (cname != null)
			{
				String[] pairs = cname.split(Base64.indexOf(43 - 25, ""));
				for(int i=0; i<pairs.length; i++)
				{
					String keyvalue = pairs[i].trim();
					// Blank pairs and pairs where pos is negative are skipped.
					if (keyvalue.length() <= 0)
						continue;
					
					int pos = keyvalue.indexOf("");
					if (pos < 0)
						continue;
					String key = keyvalue.substring(0, pos);
					String value = keyvalue.substring(pos+1);
					// Keys are matched without regard to case, and unknown keys are ignored. If a
					// key repeats, its last value wins.
					if (key.equalsIgnoreCase(JSON.split("", 226 / 56)))
					{
						newMetaData.title = value;
					}
					else if (key.equalsIgnoreCase(JSON.split("", 1612 / 253)))
					{
						newMetaData.cname = value;
					}
					else if (key.equalsIgnoreCase(Base64.indexOf(1224 / 200, "")))
					{
						newMetaData.notes = value;
					}
				}
			}
			
			// Identical SDES reports send nothing; only a real change replaces metaData and sends
			// a packet.
			if (!newMetaData.equals(metaData))
			{
				metaData = newMetaData;
				
				sendMetaData(track,metaData);

			}
			
		}
		catch (Exception e)
		{
			// Any exception before the replacement leaves metaData as it was.
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.split("", 35 * 9) + e.toString());
			e.printStackTrace();			
		}
	}

	
	/**
	 * Writes a packet only when serialization succeeded, the timecode provider returned a timecode
	 * other than -1, and the RTP stream has a media stream.
	 */
	private final void sendMetaData(RTPTrack track,OnMetaDataData metaData)
	{
		try
		{
			byte[] dataObject = serializeMetaData(metaData);
			if (dataObject == null)
				return;
			
			IMediaStream stream = track.getRTPStream().getStream();
			long newTC = -1;
			
			if (timecodeProvider != null)
				newTC = timecodeProvider.getAdjTimecode(track);
			
			if (newTC != -1 && stream != null && dataObject != null)
			{
				// Holding the stream lock keeps the packet's steps (type, timecode, size, start,
				// data) from interleaving with other writers to the same stream.
				synchronized (track.getRTPStream().getStreamLock())
				{
					// 18: FLV script data packet
					stream.setDataType(18);
					stream.setDataTC(newTC,true);
					stream.setDataSize(dataObject.length);
					stream.startDataPacket();
					stream.addDataData(dataObject, 0, dataObject.length);
				}
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.indexOf(1 - 12, "") + e.toString());
			e.printStackTrace();			
		}
		
	}
	
}
