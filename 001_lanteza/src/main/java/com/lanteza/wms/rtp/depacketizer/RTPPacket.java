package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RTPPacket
{
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	protected long seq = 0;
	protected long timecode = 0;
	protected long timecodeMillis = 0;
	protected long timeoffset = 0;
	protected int size = 0;
	protected int type = 9;
	protected int codec = 7;
	protected int frameType = 0;
	
	protected boolean debugLog = false;
	protected boolean isRTPPacketDebug = false;
	protected int nalUnitFilter = -1;
	
	protected boolean isISliceKey = true;
	protected boolean isAllISliceKey = false;
	
	protected boolean getProperties = true;
	protected boolean fixH264WrappingProblems = true;
	protected boolean sendCodecConfigChanges = false;
	
	/**
	 * Converts the list of fragments that contain the RTP packet data into a byte[]. Usefull for debugging.
	 * 
	 * @param len	The maximum number of bytes to return.
	 * @return		The converted byte[] of the packet data. Will only return the size if len is larger than size.
	 */
	
	public byte[] getBytes(int len)
	{
	    byte[] b = null;
	    len = Math.min(len, size);
	    if (len > 0)
	    {
	        b = new byte[len];
	        int cnt = 0;
	        Iterator<IPacketFragment> fi = fragments.iterator();
	        while(fi.hasNext())
	        {
	            IPacketFragment f = fi.next();
	            int flen = len - cnt;
	            if (flen > f.getLen())
	                flen = f.getLen();
	            System.arraycopy(f.getBuffer(), f.getOffset(), b, cnt, flen);
	            cnt += flen;
	            if (cnt >= len)
	                break;
	        }
	    }
	    return b;
	}
	
	public RTPPacket()
	{
	}
	
	/**
	 * Creates a RTPPacket that is a clone of this packet.
	 * 
	 * @return The cloned packet.
	 */
	
	@Override
	public RTPPacket clone()
	{
	    RTPPacket clonePacket = new RTPPacket();
	    
	    clonePacket.seq = seq;
	    clonePacket.timecode = timecode;
	    clonePacket.timecodeMillis = timecodeMillis;
	    clonePacket.timeoffset = timeoffset;
	    clonePacket.size = size;
	    clonePacket.type = type;
	    clonePacket.codec = codec;
	    clonePacket.frameType = frameType;
	    clonePacket.debugLog = debugLog;
	    clonePacket.isRTPPacketDebug = isRTPPacketDebug;
	    clonePacket.nalUnitFilter = nalUnitFilter;
	    clonePacket.isISliceKey = isISliceKey;
	    clonePacket.isAllISliceKey = isAllISliceKey;
	    clonePacket.getProperties = getProperties;
	    clonePacket.fixH264WrappingProblems = fixH264WrappingProblems;
	    
	    // add all of the fragment references
	    clonePacket.fragments.addAll(fragments);
	    
	    return clonePacket;
	}
	
	/**
	 * Returns true if debug logging is on.
	 * @return True, debug logging is turned on.
	 */
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * Turns debug logging on or off.
	 * @param debugLog 	Sets the debugLog value.
	 */
	
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	/**
	 * Creates a RTPPacket object from the sequence number and time-code. 
	 * 
	 * @param seq 		Sets the sequence number for the RTPPacket.
	 * @param timecode 	Sets the timecode for the RTPPacket.
	 */
	
	public RTPPacket(long seq, long timecode)
	{
		this.seq = seq;
		this.timecode = timecode;
	}

	/**
	 * Returns the fragments for the RTPPacket.
	 * 
	 * @return The list of fragments for the packet.
	 */
	
	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	/**
	 * Returns the first fragment for the RTPPacket.
	 * 
	 * @return The first fragment for the packet or null.
	 */
	
	public IPacketFragment getFirstFragment()
	{
		if (fragments.size() > 0)
			return fragments.get(0);
		return null;
	}

	/**
	 * Returns the last fragment in fragments or null.
	 * 
	 * @return The last fragment for the packet or null.
	 */
	
	public IPacketFragment getLastFragment()
	{
		int lim = fragments.size();
		if (lim > 0)
			return fragments.get(lim - 1);
		return null;
	}

	/**
	 * Returns the sequence number for the packet.
	 * 
	 * @return The sequence number for the packet.
	 */
	
	public long getSeq()
	{
		return seq;
	}

	/**
	 * Sets the sequence number for the packet.
	 * 
	 * @param seq		The sequence number for the RTPPacket.
	 */
	
	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	/**
	 * Returns the timestamp for the packet.
	 * 
	 * @return The timecode for the packet.
	 */
	
	public long getTimecode()
	{
		return timecode;
	}

	/**
	 * Sets the timestamp for the packet.
	 * 
	 * @param timecode	The timecode for the packet.
	 */
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	/**
	 * Returns the size of the packet.
	 * 
	 * @return The number of bytes in the packet.
	 */
	
	public int getSize()
	{
		return size;
	}
	
	/**
	 * Sets the size of the packet.
	 * 
	 * @param size	The size in bytes of the packet.
	 */
	
	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * Increases the size of the packet.
	 * 
	 * @param size	The number of bytes to add to the size property.
	 */
	
	public void incSize(int size)
	{
		this.size += size;
	}

	/**
	 * Returns the type of packet.
	 * 
	 * @return The type of packet.
	 */
	
	public int getType()
	{
		return type;
	}
	
	/**
	 * Sets the type of packet.
	 * 
	 * @param type The type of packet.
	 */
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	/**
	 * Returns the codec used to encode the data.
	 * 
	 * @return The codec constant.
	 */
	
	public int getCodec()
	{
		return codec;
	}
	
	/**
	 *  Sets the codec used to encode the data.
	 * @param codec The codec constant.
	 */
	
	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	
	/**
	 * The type of video frame.  
	 * 
	 * @return Returns the type of video frame.
	 */
	
	public int getFrameType()
	{
		return frameType;
	}
	
	/**
	 * Sets the type of video frame.
	 * 
	 * @param frameType Type of video frame.
	 */
	
	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}
	
	/**
	 * Adds a data fragment to the packet, and the fragment length to the packet size.
	 * 
	 * @param fragment The fragment object that specifies the data and its offset/length
	 */
	
	public void addFragment(PacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	/**
	 * Adds a data fragment to the packet at specified position, and the fragment length to the packet size.
	 * 
	 * @param idx The fragment index of where the new data fragment should be added.
	 * @param fragment The fragment object that specifies the data and its offset/length
	 */	

	public void addFragment(int idx, PacketFragment fragment)
	{
		fragments.add(idx, fragment);
		size += fragment.getLen();
	}

	/**
	 * Clears the fragments and sets the size to 0.
	 */
	
	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}
	
	/**
	 * Returns the timeoffset of the packet.
	 * 
	 * @return The timeoffset of the packet.
	 */
	
	public long getTimeoffset()
	{
		return timeoffset;
	}
	
	/**
	 * Sets the timeoffset for the packet.
	 * @param timeoffset The timeoffset for the packet.
	 */
	
	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	/**
	 * Writes the data in the packet to the stream of the RTPTrack using the given timecode.
	 * 
	 * @param track The RTPTrack with the RTPStream object to write the packet data.
	 * @param lastTimecode The timecode to write the packet with.
	 */
	
	public void write(RTPTrack track, long lastTimecode)
	{
		write(track, lastTimecode, false);
	}
	
	public byte[] toArray()
	{
		int fl = fragments.size();
		if (fl > 0)
		{
			byte[] data = null;
			if (fl == 1)
			{
				IPacketFragment f = fragments.get(0);
				if (f.getOffset() == 0)
					data = f.getBuffer();
			}
			if (data == null)
			{
				data = new byte[size];
				int pos = 0;
				Iterator<IPacketFragment> fi = fragments.iterator();
				while(fi.hasNext())
				{
					IPacketFragment nf = fi.next();
					System.arraycopy(nf.getBuffer(), nf.getOffset(), data, pos, nf.getLen());
					pos += nf.getLen();
				}
			}
			return data;
		}
		return null;
	}
	
	/**
	 * Repairs H264 data that has wrapped NAL unit start codes within other NAL units.
	 *
	 */
	private final boolean repairWrappedNalUnits(RTPTrack rtpTrack, PacketFragmentListReader pc)
	{
		boolean h264Repaired = false;
		
		byte[] b0 = new byte[5];
		
		int dataLen = getSize();
		
		if (pc.remaining() > 8)
		{
			try
			{
				// check to see if there's extra start code data
				pc.get(b0, 0, 4);
				int nalu_len = BufferUtils.byteArrayToInt(b0, 0, 4);
				pc.get(b0, 0, 4);
				if (nalu_len == dataLen - 4 && b0[0] == 0 && b0[1] == 0 && b0[2] == 0 && b0[3] == 1)
				{
					byte[] d2 = toArray();
					int pos = 0;
					int pos2 = -1;	
					pos += 4;
					while(pos < d2.length-4)
					{
						if (d2[pos] == 0 && d2[pos+1] == 0 && d2[pos+2] == 0 && d2[pos+3] == 1)
						{
							if (pos2 >= 0)
							{				
								int len = pos-pos2-4;
								BufferUtils.intToByteArray(len, d2, pos2, 4);
							}
							pos2 = pos;
						}
						pos++;
					}
					if (pos2 >= 0)
					{
						int nalu_len2 = d2.length-pos2-4;
						BufferUtils.intToByteArray(nalu_len2, d2, pos2, 4);
					}
					fragments.clear();
					fragments.add(new PacketFragment(d2, 4, d2.length-4));
					size = d2.length-4;
					h264Repaired = true;
				}
				
				int nalu_type = b0[0]&0x1F;
				String sprops = rtpTrack.getTrackInfo(Base64.indexOf(25 * 41, ""));
				if (sprops == null)
					sprops = "";
				if (sprops.equals("") && nalu_len == dataLen - 4 && nalu_type != 1 && nalu_type != 5)
				{
					byte[] d2 = toArray();
					int pos = 0;
					int pos2 = 0;	
					pos += 4;
					while(pos < d2.length-4)
					{
						if (d2[pos] == 0 && d2[pos+1] == 0 && d2[pos+2] == 0 && d2[pos+3] == 1)
						{
							if (pos2 >= 0)
							{				
								int len = pos-pos2-4;
								BufferUtils.intToByteArray(len, d2, pos2, 4);
							}
							pos2 = pos;
						}
						pos++;
					}
					if (pos2 >= 0)
					{
						int nalu_len2 = d2.length-pos2-4;
						BufferUtils.intToByteArray(nalu_len2, d2, pos2, 4);
					}
					fragments.clear();
					fragments.add(new PacketFragment(d2, 0, d2.length));
					size = d2.length;
					h264Repaired = true;
				}
				
			}
			catch (Exception e)
			{
			}
		}
		
		return h264Repaired;
	}
	
	/**
	 * Returns an RTPPacketCodecConfigInfo object if there is H264 codec configuration data in the packet.
	 */
	
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack rtpTrack)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;

		byte[] b0 = new byte[5];
		
		int dataLen = getSize();
		
		PacketFragmentListReader pc = new PacketFragmentListReader(fragments, dataLen);
		
		if (fixH264WrappingProblems)
		{
			repairWrappedNalUnits(rtpTrack, pc);
			dataLen = getSize();
			pc = new PacketFragmentListReader(fragments, dataLen);
		}
		
		int aulen1 = 0;
		
		while (pc.remaining() >= 5)
		{
			pc.get(b0);
			
			int nalu_len = BufferUtils.byteArrayToInt(b0, 0, 4);
			int nalu_type = b0[4] & 0x1F;
			
			if (nalu_len < 0 || nalu_len - 1 > pc.remaining())
				break;
			
			aulen1 = 0;
			
			// 7: SPS, 8: PPS, 9: access unit delimiter
			if (nalu_len <= 1 || (nalu_type != 7 && nalu_type != 8))
			{
				if (nalu_len > 1 && nalu_type == 9 && pc.remaining() >= nalu_len - aulen1 - 1)
				{
					byte[] b2 = new byte[nalu_len];
					b2[0] = b0[4];
					aulen1 += nalu_len - 1;
					pc.get(b2, 1, aulen1);
					
					AudDecode aud = decodeAud(b2, 3, b2.length - 3);
					if (aud.isKeyFrame)
						frameType = 1;
					if (aud.codecConfigInfo != null)
						codecConfigInfo = aud.codecConfigInfo;
				}
			}
			else if (pc.remaining() >= nalu_len - aulen1 - 1)
			{
				byte[] b2 = new byte[nalu_len];
				b2[0] = b0[4];
				aulen1 += nalu_len - 1;
				pc.get(b2, 1, aulen1);
				
				if (codecConfigInfo == null)
					codecConfigInfo = new RTPPacketCodecConfigInfo();
				if (nalu_type == 7)
				{
					codecConfigInfo.sps = b2;
				}
				else if (nalu_type == 8)
				{
					if (codecConfigInfo.ppss == null)
						codecConfigInfo.ppss = new ArrayList<byte[]>();
					codecConfigInfo.ppss.add(b2);
				}
			}
			
			if (pc.remaining() < nalu_len - aulen1 - 1)
			{
				break;
			}
			pc.skip(nalu_len - aulen1 - 1);
			if (pc.remaining() == 0)
				break;
		}
		
		if (codecConfigInfo != null)
		{
			if (codecConfigInfo.sps == null && rtpTrack != null)
				codecConfigInfo.sps = rtpTrack.getSPS();
			if (codecConfigInfo.ppss == null && rtpTrack != null)
				codecConfigInfo.ppss = rtpTrack.getPPS();
			if (codecConfigInfo.sps == null || codecConfigInfo.ppss == null)
				codecConfigInfo = null;
		}
		
		return codecConfigInfo;
	}

	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}
	
	/**
	 * Decodes a NAL unit, recording key frames and SPS/PPS data.
	 */
	
	public void decodeAudNALUnit(AudDecode aud, byte[] b2, int pos, int sliceLen)
	{
		if (sliceLen < 1)
			return;
		
		int sliceType = -1;
		int naluType = b2[pos] & 0x1F;
		
		if (naluType == 5)
		{
			aud.isKeyFrame = true;
		}
		else if (naluType == 7 || naluType == 8)
		{
			if (aud.codecConfigInfo == null)
				aud.codecConfigInfo = new RTPPacketCodecConfigInfo();
			byte[] buf = new byte[sliceLen];
			System.arraycopy(b2, pos, buf, 0, sliceLen);
			if (naluType == 7)
			{
				aud.codecConfigInfo.sps = buf;
			}
			else if (naluType == 8)
			{
				if (aud.codecConfigInfo.ppss == null)
					aud.codecConfigInfo.ppss = new ArrayList<byte[]>();
				aud.codecConfigInfo.ppss.add(buf);
			}
		}
		else if (naluType == 1)
		{
			byte[] buf = new byte[20];
			int idx = 0;
			for(int i = 1; i < buf.length+1 && i < sliceLen; i++)
			{
				if (i >= 2 && b2[pos+i] == 0x03 && b2[pos+i-1] == 0x00 && b2[pos+i-2] == 0x00)
					continue;
				buf[idx++] = b2[pos+i];
			}
			
			BitReader br = new BitReader(buf, idx);
			br.readExpGolomb(); // first_mb_in_slice
			sliceType = br.readExpGolomb(); // slice_type
			
			if (sliceType == 7 || sliceType == 2)
				aud.isKeyFrame = true;
		}
		
	}
	
	/**
	 * Splits the data on 3-byte start codes and decodes each NAL unit found.
	 */

	public AudDecode decodeAud(byte[] b2, int off, int sliceLen)
	{
		AudDecode aud = new AudDecode();
		
		int startPos = -1;
		int naluPos = 0;
		int pos = 0;
		while(pos < sliceLen-3)
		{
			if (b2[off+pos] == 0 && b2[off+pos+1] == 0 && b2[off+pos+2] == 1)
			{
				if (startPos >= 0)
				{
					naluPos++;
					decodeAudNALUnit(aud, b2, off+startPos, pos-startPos);
				}
				startPos = pos+3;
			}
			pos++;
		}
		
		if (startPos > 0)
		{
			naluPos++;
			decodeAudNALUnit(aud, b2, off+startPos, sliceLen-startPos);
		}
		
		return aud;
	}
	
	private final void loadStreamProperties(IMediaStream stream)
	{
		if (!getProperties || stream == null)
			return;
		
		nalUnitFilter = stream.getProperties().getPropertyInt(JSON.split("", 183 / 44), 0);
		isISliceKey = stream.getProperties().getPropertyBoolean(Base64.indexOf(589 / 169, ""), isISliceKey);
		isAllISliceKey = stream.getProperties().getPropertyBoolean(JSON.split("", 21 * 15), isAllISliceKey);
		sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(Base64.indexOf(-37 - -27, ""), sendCodecConfigChanges);
		isRTPPacketDebug = stream.getProperties().getPropertyBoolean(JSON.split("", 994 / 229), isRTPPacketDebug);

		if (isRTPPacketDebug)
			debugLog = true;
		
		getProperties = false;
	}

	// converts start codes in the packet data to 4-byte NAL unit length prefixes
	public void h264StartCodesToLengths()
	{		
	    int len = getSize();
	    byte d2[] = new byte[len];
		
	    int pos = 0;
	    
	    Iterator<IPacketFragment> fi = fragments.iterator();
	    while(fi.hasNext())
	    {
	        IPacketFragment f = fi.next();
	        System.arraycopy(f.getBuffer(), f.getOffset(), d2, pos, f.getLen());
	        pos += f.getLen();
	    }
	    
	    if (len < 4)
	    	return;
	    
	    if (d2[0] == 0 && d2[1] == 0 && d2[2] == 0 && d2[3] == 1)
	    {
		    pos = 0;
		    int pos2 = 0;
		    int pos3 = -1;
		    pos += 4;
		    while(pos < d2.length-4)
		    {
		    	if ((d2[pos] == 0 && d2[pos+1] == 0 && d2[pos+2] == 0 && d2[pos+3] == 1))
		    	{
			    	pos3 = pos;
			    	if (pos2 >= 0)
			    	{				
			    		int len2 = pos3-pos2-4;
			    		BufferUtils.intToByteArray(len2, d2, pos2, 4);
			    	}
			    	pos2 = pos;
		     	}
		    	pos++;
		    }
		    if (pos2 >= 0)
		    {
		    	int len2 = d2.length-pos2-4;
		    	BufferUtils.intToByteArray(len2, d2, pos2, 4);
			}
		    fragments.clear();
		    fragments.add(new PacketFragment(d2, 0, d2.length));
		    size = d2.length;
		}
	    else if (d2[0] == 0 && d2[1] == 0 && d2[2] == 1)
	    {
		    fragments.clear();
		    size = 0;

		    pos = 0;
		    int pos2 = 0;
		    int pos3 = -1;
		    pos += 3;
		    while(pos < d2.length-3)
		    {
		    	if ((d2[pos] == 0 && d2[pos+1] == 0 && d2[pos+2] == 1))
		    	{
			    	pos3 = pos;
			    	if (pos2 >= 0)
			    	{				
			    		int len2 = pos3-pos2-3;
			    		
			    		byte dx[] = BufferUtils.intToByteArray(len2, 4);
			    	    fragments.add(new PacketFragment(dx, 0, dx.length));
			    	    fragments.add(new PacketFragment(d2, pos2+3, len2));
			    	    size += dx.length+len2;
			    	}
			    	pos2 = pos;
		     	}
		    	pos++;
		    }
		    if (pos2 >= 0)
		    {
		    	int len2 = d2.length-pos2-3;

				byte dx[] = BufferUtils.intToByteArray(len2, 4);
			    fragments.add(new PacketFragment(dx, 0, dx.length));
			    fragments.add(new PacketFragment(d2, pos2+3, len2));
			    size += dx.length+len2;
			}
		}
	}
	
	/**
	 * Writes the RTP packet data to a RTPStream associated with a RTPTrack.
	 * 
	 * @param rtpTrack The RTPTrack to write the RTP packet data.
	 * @param lastTimecode The timecode to write the packet with.
	 * @param noWrite If set to true nothing is written.
	 */
	
	public void write(RTPTrack rtpTrack, long lastTimecode, boolean noWrite)
	{
		if (noWrite)
			return;
		
		try
		{
	        boolean writePacket = true;

	        byte[] data = null;
			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			loadStreamProperties(stream);
			
			// 9: video, 8: audio
			if (type == 9)
			{
				if (codec == 7)
				{
					frameType = 2;

					RTPPacketCodecConfigInfo codecConfigInfo = null;
					boolean updateTrackCodecConfig = false;
					boolean sendCodecConfig = false;
	
					byte[] b0 = new byte[5];
					byte[] sliceBuf = new byte[20];
					byte[] sliceRbsp = new byte[20];
					int naluType = 0;
				    int sliceLen = 0;
				    int startPos = -1;
				    int nalusPos = -1;
					int naluPos = 0;
					int aulen = 0;
					
					int dataLen = getSize();
					
					PacketFragmentListReader pc = new PacketFragmentListReader(fragments, dataLen);
					
					if (fixH264WrappingProblems)
					{
						repairWrappedNalUnits(rtpTrack, pc);
						dataLen = getSize();
						pc = new PacketFragmentListReader(fragments, dataLen);
					}
					
					// set once a NAL unit was dropped by the filter
					boolean keepPacket = false;
					
					List<IPacketFragment> frags2 = null;
					if (nalUnitFilter > 0)
					 	frags2 = new ArrayList<IPacketFragment>();
					
					// only packets with slice or delimiter NAL units get written
					writePacket = false;
					
					do
					{
						if (pc.remaining() < 5)
						{
							dataLen = pc.count();
							if (dataLen < 0)
								dataLen = 0;
							if (dataLen > 0)
								PacketFragmentListReader.trim(fragments, dataLen);
							size = dataLen;
							
							if (!noWrite)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.indexOf(796 / 182, ""));
							break;
						}
						
						boolean ignoreNalUnit = false;
						aulen = 0;
						
						startPos = pc.count();
						pc.get(b0);
						
						sliceLen = BufferUtils.byteArrayToInt(b0, 0, 4);
						
						naluType = b0[4]&0x1F;
						
						if (sliceLen-1 > pc.remaining() || sliceLen < 0)
							break;
						
						nalusPos = startPos;
						
						if (debugLog)
						{
							String msg = JSON.split("", 11 + 52) + Integer.toHexString(b0[4] & 0xFF) + Base64.indexOf(17 * 45, "")+sliceLen+""+dataLen+Base64.indexOf(-46 - 24, "")+H264Utils.nalUnitTypeToStr(naluType);
	
							if (isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(msg);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(msg);
						}
						
						if (naluType == 12)
						{
							ignoreNalUnit = true;
						}

						if (naluType == 5)
						{
							frameType = 1;
							writePacket = true;
						}
						else if (naluType == 9)
						{
							writePacket = true;
							if (pc.remaining() >= sliceLen - aulen - 1)
							{
								byte[] b2 = new byte[sliceLen];
								b2[0] = b0[4];
								aulen += sliceLen - 1;
								pc.get(b2, 1, aulen);
								
								AudDecode aud = decodeAud(b2, 3, b2.length - 3);
								if (aud.isKeyFrame)
									frameType = 1;
								if (aud.codecConfigInfo != null)
									codecConfigInfo = aud.codecConfigInfo;
							}
						}
						else if (naluType == 7 || naluType == 8)
						{
							if (pc.remaining() >= sliceLen - aulen - 1)
							{
								byte[] b2 = new byte[sliceLen];
								b2[0] = b0[4];
								aulen += sliceLen - 1;
								pc.get(b2, 1, aulen);
								
								if (codecConfigInfo == null)
									codecConfigInfo = new RTPPacketCodecConfigInfo();
								if (naluType == 7)
								{
									codecConfigInfo.sps = b2;
								}
								else if (naluType == 8)
								{
									if (codecConfigInfo.ppss == null)
										codecConfigInfo.ppss = new ArrayList<byte[]>();
									codecConfigInfo.ppss.add(b2);
								}
							}
						}
						else if (naluType == 1)
						{
							writePacket = true;
							aulen = sliceBuf.length;
							if (aulen > pc.remaining())
								aulen = pc.remaining();
							if (aulen > sliceLen - 1)
								aulen = sliceLen - 1;
							
							pc.get(sliceBuf, 0, aulen);
							
							// remove emulation prevention bytes
							int idx = 0;
							for(int i = 0; i < aulen; i++)
							{
								if (i >= 2 && sliceBuf[i] == 0x03 && sliceBuf[i-1] == 0x00 && sliceBuf[i-2] == 0x00)
									continue;
								sliceRbsp[idx++] = sliceBuf[i];
							}
							
							BitReader br = new BitReader(sliceRbsp, idx);
							br.readExpGolomb(); // first_mb_in_slice
							int sliceType = br.readExpGolomb(); // slice_type
							
							if (sliceType == 7 || sliceType == 2)
							{
								if (isISliceKey)
									frameType = 1;
								else
									frameType = 2;
							}
							else if (sliceType == 6 || sliceType == 1)
							{
								frameType = 3;
							}
							
				            if (isAllISliceKey)
				            	frameType = 1;
				            
				            if (debugLog)
				            {
				            	String msg = JSON.split("", 612 / 153)+sliceType+JSON.split("", 647 / 94)+frameType+""+FLVUtils.frameTypeToString(frameType)+Base64.indexOf(11 - 25, "")+isISliceKey+JSON.split("", 55 + 117)+isAllISliceKey;
				            	
				            	if (isRTPPacketDebug)
									WMSLoggerFactory.getLogger(RTPPacket.class).info(msg);
				            	else
				            		WMSLoggerFactory.getLogger(RTPPacket.class).debug(msg);
				            }
						}
						else if (naluType <= 6)
						{
							writePacket = true;
						}
						
				        if (nalUnitFilter > 0)
				        {
				        	if (naluType < nalUnitFilter)
				        	{
				        		nalusPos = startPos;
				        		frags2.add(new PacketFragment(null, nalusPos, sliceLen+4));
				        	}
				        	else
				        	{
				        		keepPacket = true;
				        	}
				        }
				        
						if (pc.remaining() < sliceLen - aulen - 1)
						{
							dataLen = pc.count() - 5 - aulen;
							if (dataLen < 0)
								dataLen = 0;
							if (dataLen > 0)
								PacketFragmentListReader.trim(fragments, dataLen);
							size = dataLen;
							
							if (!noWrite)
							{
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.indexOf(45 * 11, ""));
							}
							break;
						}
						
						pc.skip(sliceLen - aulen - 1);
					}
					while (pc.remaining() != 0);

					if (frags2 != null)
			        {
						if (keepPacket && getSize() >= 0)
						{
							byte[] packetData = new byte[getSize()];
							int pos = 0;
							Iterator<IPacketFragment> fi = fragments.iterator();
							while(fi.hasNext())
							{
								IPacketFragment nf = fi.next();
								int l = nf.getLen();
								System.arraycopy(nf.getBuffer(), nf.getOffset(), packetData, pos, l);
								pos += l;
							}
							size = 0;
							fi = frags2.iterator();
							while(fi.hasNext())
							{
								IPacketFragment nf = fi.next();
								nf.setBuffer(packetData);
								size += nf.getLen();
							}
							fragments = frags2;
						}
			        }
					
					if (codecConfigInfo != null)
					{
						byte[] newCodecConfig = null;
						if (codecConfigInfo.sps != null && codecConfigInfo.ppss != null)
						{
							byte[] profileLevelIDBytes = rtpTrack.getProfileLevelIdBytes();
							newCodecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIDBytes);
							if (newCodecConfig != null)
							{
								byte[] codecConfig = rtpTrack.getCodecConfig();
								if (codecConfig == null)
								{
									updateTrackCodecConfig = true;
									sendCodecConfig = true;
								}
								else
								{
									if (isRTPPacketDebug)
									{
										H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(codecConfigInfo));
			
										H264CodecConfigParts configParts = H264Utils.breakApartAVCC(newCodecConfig, 0, newCodecConfig.length);
										String msg = "";
										if (configParts != null)
										{
											String sstr2 = configParts.getProfileLevelIdStr();
											if (sstr2.length() > 0)
												msg += JSON.split("", 41 * 33)+sstr2.toUpperCase();
											String sprops2 = configParts.getSpropParameterSetsStr();
											if (sprops2.length() > 0)
												msg += JSON.split("", 31 * 19)+sprops2;
										}
								    	
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.indexOf(21 + 89, "")+msg);
			
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.indexOf(62 - -64, "")+BufferUtils.encodeHexString(codecConfigInfo.sps));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.indexOf(715 / 185, "")+BufferUtils.encodeHexString(codecConfigInfo.ppss.get(0)));
							
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.split("", 27 * 61)+configInfo.toString());
									}
									
									updateTrackCodecConfig = !Arrays.equals(codecConfig, newCodecConfig);
									if (sendCodecConfigChanges)
										sendCodecConfig = !Arrays.equals(codecConfig, newCodecConfig);
								}
							}
						}
						
						if (updateTrackCodecConfig)
							rtpTrack.setCodecConfig(newCodecConfig);
						
						if (sendCodecConfig)
						{
							RTPUtils.writeCodecConfig(rtpTrack, lastTimecode, newCodecConfig);
						}
					}
				}
				
				switch (codec)
				{
					case 7:
					case 8:
					case 10:
					case 11:
						data = new byte[5];
						data[0] = (byte) (codec + (frameType << 4));
						data[1] = 1;
						data[2] = (byte)((timeoffset >> 16) & 0xFF);
						data[3] = (byte)((timeoffset >> 8) & 0xFF);
						data[4] = (byte)(timeoffset & 0xFF);
						break;
					default:
						data = new byte[1];
						data[0] = (byte) (codec + (frameType << 4));
						break;
				}
			}
			else if (type == 8)
			{
				switch (codec)
				{
					case 10:
						data = new byte[2];
						data[0] = (byte) ((codec << 4) + frameType);
						data[1] = 1;
						break;
					default:
						data = new byte[1];
						data[0] = (byte) ((codec << 4) + frameType);
						break;
				}
			}
			
			if (writePacket && getSize() > 0)
			{
				int totalSize = getSize() + (data == null ? 0 : data.length);
				
				if (stream != null)
				{
					rtpTrack.checkSendMetadata(lastTimecode);
					
					if (debugLog)
					{
						String msg = JSON.split("", 21 * 61)+(type==9 ? JSON.split("", 52 + 86) : JSON.split("", 50 + 40))+JSON.split("", 39 * 15)+totalSize+JSON.split("", 45 - -46)+lastTimecode+""+timecode+""+System.currentTimeMillis()+""+timeoffset+(type==9 ? (Base64.indexOf(19 * 51, "")+(frameType==1)) : "");
						
						if (isRTPPacketDebug)
							WMSLoggerFactory.getLogger(RTPPacket.class).info(msg);
						else
							WMSLoggerFactory.getLogger(RTPPacket.class).debug(msg);
					}
					
					byte[] b2 = null;
					int pos = 0;
	
					if (type == 9)
					{
	                    int len = data.length;
	                    Iterator<IPacketFragment> i = fragments.iterator();
	                    while(i.hasNext())
	                        len += i.next().getLen();
	                    
	                    stream.setVideoTC(lastTimecode, true);
	                    stream.setVideoSize(totalSize);
	                    stream.startVideoPacket();
	                    stream.addVideoData(data, 0, data.length);
					}
					else if (type == 8)
					{
	                    stream.setAudioTC(lastTimecode, true);
	                    stream.setAudioSize(totalSize);
	                    stream.startAudioPacket();
	                    stream.addAudioData(data, 0, data.length);
					}
					else if (type == 18 || type == 15)
					{
	                    stream.setDataType(type);
	                    stream.setDataTC(lastTimecode, true);
	                    stream.setDataSize(totalSize);
	                    stream.startDataPacket();
	                    if (data != null)
	                        stream.addDataData(data, 0, data.length);
					}
					
					Iterator<IPacketFragment> i = fragments.iterator();
					while(i.hasNext())
					{
	                    IPacketFragment f = i.next();
	                    int l = f.getLen();
	                    if (l <= 0)
	                        continue;
	
	                    if (type == 9)
	                    {
	                        if (b2 != null)
	                        {
	                            System.arraycopy(f.getBuffer(), f.getOffset(), b2, pos, l);
	                            pos += l;
	                        }
	                        stream.addVideoData(f.getBuffer(), f.getOffset(), f.getLen());
	                    }
	                    else if (type == 8)
	                        stream.addAudioData(f.getBuffer(), f.getOffset(), f.getLen());
	                    else if (type == 18 || type == 15)
	                        stream.addDataData(f.getBuffer(), f.getOffset(), f.getLen());
					}
					
					if (b2 != null)
					{
						int maxNri = 0;
						pos = 0;
						int naluCount = 0;
						while(b2.length-pos >= 5)
						{
							int sliceLen = BufferUtils.byteArrayToInt(b2, pos, 4);
							byte naluHeader = b2[pos+4];
							
							int naluType = naluHeader&0x1F;
							
							int nri = (naluHeader >> 5) & 0x07;
							if (nri > maxNri)
								maxNri = nri;
							
							pos += sliceLen+4;
							naluCount++;
		
							if (pos >= b2.length)
								break;
						}
		
						if (pos != b2.length)
						{
							return;
						}
						return;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacket.class).error(Base64.indexOf(19 * 55, "")+e.toString());
			e.printStackTrace();
		}

	}

	public boolean isFixH264WrappingProblems()
	{
		return fixH264WrappingProblems;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}
	
	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}
}
