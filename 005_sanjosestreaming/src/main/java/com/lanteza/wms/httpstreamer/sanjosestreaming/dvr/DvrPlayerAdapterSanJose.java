/*
 * Turns a DVR stream store's manifest entries and chunks into what an HTTP fragment player asks
 * for: a binary bootstrap (getPlaylistAbst and getMultiBitratePlaylistAbst, both through
 * buildAbst), a text manifest for one stream or for several bitrate versions (the getPlaylistF4M
 * overloads and getMultibitratePlaylistF4M), and media fragments (convertDvrChunks). For a
 * fragment, stored chunks are parsed into AMF packets and generated codec config packets are
 * placed first. All packets are then sorted by time and pushed through processPacketHolder,
 * encryptAndAddHolder and addHolderToChunk, which serialize each one, encrypt it when an encryptor
 * is set, append it and update the chunk's counters. The manifest builders read the codec and
 * metadata entries at the playlist start to get frame dimensions, falling back to parseDimensions
 * on the stored metadata. The instance-level sequenceNumber is shared by every bootstrap this
 * adapter builds.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;

	public static final String	SAN_JOSE_DVR_MEDIA_PREFIX				= ""; 

	/**
	 * When non-null, encryptAndAddHolder replaces every serialized block, including the intro
	 * marker, with the encryptor's output before it is appended to the chunk.
	 */
	private SanJoseEncryptor 	encryptor 								= null;
	/**
	 * Written as the bootstrap info version and post-incremented once per buildAbst call. The
	 * first bootstrap from a new adapter therefore carries 0, the next 1, and so on across all
	 * streams this instance serves.
	 */
	private int 				sequenceNumber 							= 0;

	/**
	 * Takes the inherited debug flag, then lets an application property override it. The inherited
	 * value is passed as the default, so it stays in force when the property is absent or there is
	 * no context.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext applicationContext)
	{
		boolean debug = super.isDebug(applicationContext);
		
		if (applicationContext != null)
		{
			debug = applicationContext.getProperties().getPropertyBoolean(Base64.indexOf(55, ""), debug);
		}

		return debug;
	}

	/**
	 * Types 8 and 9 follow FLV tag numbering (audio, video). Audio and video holders flagged as
	 * codec config are dropped here, which is why generateVideoConfigHolder and
	 * generateAudioConfigHolder build their holders with the config flag false. Holders of any
	 * other type, such as script data, pass whatever their flag. If holderToRTMPBlock returns
	 * null, the packet is skipped without any error.
	 */
	private final void processPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder holder)
	{
		SanJoseTSHolder tsHolder = null;

		if (holder.getType() == 8)
		{
			if (!holder.isCodecConfig())
			{
				byte[] rtmpBlock = SanJoseUtilities.holderToRTMPBlock(holder);
				
				if (rtmpBlock != null)
				{
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), rtmpBlock, 0, rtmpBlock.length, holder.getTimecode());
					
					// The holder's block length is the serialized size, while dataLen keeps the
					// source payload size. addHolderToChunk adds dataLen, not the block length, to
					// the chunk's data size.
					tsHolder.setDataLen(holder.getDataLen());
					encryptAndAddHolder(chunk, tsHolder);
				}
			}
		}
		else if (holder.getType() == 9)
		{
			if (!holder.isCodecConfig())
			{
				byte[] rtmpBlock = SanJoseUtilities.holderToRTMPBlock(holder);
				
				if (rtmpBlock != null)
				{
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), rtmpBlock, 0, rtmpBlock.length, holder.getTimecode());
					// Only video holders carry the keyframe flag onward; addHolderToChunk uses it
					// to count key frames.
					tsHolder.setDataLen(holder.getDataLen());
					if (holder.getType() == 9)
						tsHolder.setKey(holder.isKey());
					
					encryptAndAddHolder(chunk, tsHolder);
				}
			}
		}
		else
		{
			byte[] rtmpBlock = SanJoseUtilities.holderToRTMPBlock(holder);
			if (rtmpBlock != null)
			{
				tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), rtmpBlock, 0, rtmpBlock.length, holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
				encryptAndAddHolder(chunk, tsHolder);
			}
		}		
	}
	
	/**
	 * A null holder is ignored. When encryption returns a non-null array, the holder is repointed
	 * at that whole array, from offset 0 to its full length. A null result leaves the unencrypted
	 * bytes in place, and they are appended unchanged.
	 */
	private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (null == holder)
			return;
		
		if (null != encryptor)
		{
			byte[] block = holder.getBlock();
			int boffset = holder.getOffset();
			int blen = holder.getLen();
			
			byte[] encryptedBlock = encryptor.encryptChunk(block, boffset, blen, true);
			if (null != encryptedBlock)
			{
				holder.setBlock(encryptedBlock);
				holder.setOffset(0);
				holder.setLen(encryptedBlock.length);
			}
		}

		addHolderToChunk(chunk, holder);
	}
	
	/**
	 * Type 8 bumps the audio count, and type 9 bumps the video count plus the key count for
	 * keyframes. Any other type, such as the intro marker or metadata, adds bytes without touching
	 * a counter. A null chunk makes the call do nothing.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (null == chunk)
			return;
		
		byte[] block = holder.getBlock();
		
		switch(holder.getType())
		{
			case 8:
				chunk.incAudioCount();
				break;
				
			case 9:
				chunk.incVideoCount();
				if (holder.isKey())
					chunk.incVideoKeyCount();
				break;
		}
		
		chunk.addBlock(block, holder.getOffset(), holder.getLen());
		
		chunk.incDataSize(holder.getDataLen());
	}
	
	/**
	 * Converts the request into the store's time scale through the manifest's time map, then
	 * builds the bootstrap with the alignment so each bitrate version is shifted consistently.
	 * Compared with getPlaylistAbst it also passes false as the third argument of getEntries. A
	 * missing store, a missing manifest, no entries or any exception gives null.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext applicationContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistReq, IDvrMbrPlaylistAlignment alignment)
	{
		try
	    {
			if (dvrStreamStore == null)
				return null;
			
			if (alignment != null)
				alignment.get(dvrStreamStore.getStreamName());

			IDvrManifest dvrManifest = dvrStreamStore.getManifest();
			if (dvrManifest == null)
				return null;
			
			List<DvrManifestEntry> dvrEntries = getEntries(dvrStreamStore, DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistReq), false);
			if (dvrEntries == null || dvrEntries.isEmpty())
			    return null;

			return buildAbst(applicationContext, dvrStreamStore, dvrEntries, dvrStreamStore.getStreamName(), dvrPlaylistReq, alignment);
	    }
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 142), JSON.split("", 231), dvrStreamStore.getContextStr()), e);
	    	e.printStackTrace();
	        return null;
	    }
	}

	/**
	 * Single-bitrate form: getEntries is called with true, and buildAbst gets no alignment. The
	 * null results match getMultiBitratePlaylistAbst.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext applicationContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistReq)
	{
	    try
	    {
	    	if (dvrStreamStore == null)
	    		return null;
			
			IDvrManifest dvrManifest = dvrStreamStore.getManifest();
			if (dvrManifest == null)
			    return null;

			List<DvrManifestEntry> dvrEntries = getEntries(dvrStreamStore, DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistReq), true);
			if (dvrEntries == null || dvrEntries.isEmpty())
   			    return null;
			
			return buildAbst(applicationContext, dvrStreamStore, dvrEntries, dvrStreamStore.getStreamName(), dvrPlaylistReq, null);
	    }
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(819, ""), Base64.indexOf(783, ""), dvrStreamStore.getContextStr()), e);
	    	e.printStackTrace();
	        return null;
	    }
	}
	
	/**
	 * Writes one outer box holding a single segment run table and a single fragment run table.
	 * Each box starts with a four-byte length placeholder that is patched after its contents are
	 * written. Fragment times come from the shifted entries and are scaled into the context's time
	 * scale. Returns null when there are no entries, no store, no shifted entries or an exception.
	 */
	private final byte[] buildAbst(IHTTPStreamerApplicationContext applicationContext, IDvrStreamStore dvStreamStore, List<DvrManifestEntry> dvrEntries, String requestStreamName, DvrPlaylistRequest dvrPlaylistReq, IDvrMbrPlaylistAlignment alignment)
	{
	    boolean debug = isDebug(applicationContext);

		if (CollectionUtils.isEmpty(dvrEntries) || (dvStreamStore == null))
			return null;
		
	    DvrPlayerAdapterContextSanJose ctx  = createContext(applicationContext);
		// Source times are treated as milliseconds. With timeScale 1000 the multiplier is 1.0;
		// with 90000 it is 90.0, so a start of 2000 becomes 180000.
		double multiplier = ((double)ctx.timeScale / (double)1000);

		// The base class maps manifest entries onto shifted entries, using the alignment when one
		// is given. An empty result can be logged in detail before null is returned.
		List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(applicationContext, dvStreamStore, dvrEntries, dvrPlaylistReq, alignment);

		if(CollectionUtils.isEmpty(shiftedEntries))
		{
			if(isMbrDebugOnEmptyShiftedEntries( applicationContext))
				logDetailsWhenShiftingFails( dvStreamStore, dvrEntries,dvrPlaylistReq, alignment);
			return null;
		}
		
		int shiftedEntriesCount = shiftedEntries.size();
		
		// The bootstrap is flagged live only when both the request and the store are live.
		boolean playlistRequestIsLive = dvrPlaylistReq.isLiveRequest();
		if (dvStreamStore != null)
			playlistRequestIsLive = playlistRequestIsLive && dvStreamStore.isLive();

		long firstTimecode = -1;
		long lastTimecode = -1;

		SanJoseRandomAccessBuffer buff = null;
			
		try
		{			
			// All fragments go into one segment, so the segment run table has a single entry of 8
			// bytes, matching the shift by 3 below.
			int segmentRunEntryCount = 1;

	        String streamName = requestStreamName;
			String abstBody = Base64.indexOf(173, "");

			String adsText = "";
			String licenseDRM = "";
			String licenseKeyToken = "";
			String afrtQualityModifier = "";

			DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
			DvrMbrShiftedEntry lastEntry = shiftedEntries.get(shiftedEntriesCount - 1);

			if (debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 95), dvStreamStore.getContextStr(), firstEntry));
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 4), dvStreamStore.getContextStr(), lastEntry));
			}

			// abst header
			int headerLen = 0;
			headerLen += 4 + 4; // box len + label
			headerLen += 4; // version + flags
			headerLen += 4; // bootstrap info version
			
			headerLen++; // profile, live and update flags
			
			headerLen += 4; // time scale
			headerLen += 8 + 8; // current media time + time code offset
			
			headerLen += SanJoseUtilities.getABSTStringLength(streamName);
			
			headerLen++; // server entry count
			headerLen++; // server base url
			headerLen++; // quality entry count

			headerLen += SanJoseUtilities.getABSTStringLength(abstBody) +
			             SanJoseUtilities.getABSTStringLength(adsText) +
			             SanJoseUtilities.getABSTStringLength(licenseDRM);

			// asrt box
			headerLen++; // segment run table count
			headerLen += 4 + 4; // box len + label
			headerLen += 4; // version + flags
			headerLen++; // quality entry count
			headerLen += SanJoseUtilities.getABSTStringLength(licenseKeyToken);
			headerLen += 4; // segment run entry count
			headerLen += (segmentRunEntryCount << 3); // 8 bytes per segment run entry

			// afrt box
			headerLen++; // fragment run table count
			headerLen += 4 + 4; // box len + label
			headerLen += 4; // version + flags
			headerLen += 4; // time scale
			headerLen++; // quality entry count
			headerLen += SanJoseUtilities.getABSTStringLength(afrtQualityModifier);
			headerLen += 4; // fragment run entry count

			// 16 bytes reserved per fragment run entry
			int totalBoxLen = headerLen + (shiftedEntriesCount << 4);
			buff = new SanJoseRandomAccessBuffer(totalBoxLen);

			byte[] intBuff = new byte[4];
			byte[] longBuff = new byte[8];

			// write box len placeholder + box label
			long abstBoxLenPos = buff.getFilePointer();
			buff.write(intBuff);
			buff.write(JSON.split("", 3).getBytes());
		
			// version
			BufferUtils.longToByteArray(1, intBuff, 0, 1);
			buff.write(intBuff, 0, 1);
	
			// flags
			BufferUtils.longToByteArray(0, intBuff, 0, 3);
			buff.write(intBuff, 0, 3);
			
			// bootstrap info version
			BufferUtils.intToByteArray(sequenceNumber++, intBuff, 0, 4);
			buff.write(intBuff);
	
	    	int profile = 0;
			boolean updateAvailable = true;
			// Profile sits in the top two bits, live is bit value 32 and update is bit value 1.
			// Live with profile 0 gives 0 + 32 + 1 = 33; a recorded stream gives 1.
			int profileLiveUpdateFlags = (profile << 6) + (playlistRequestIsLive ? 32 : 0) + (updateAvailable ? 1 : 0);
			
			if(debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(123, ""), dvStreamStore.getContextStr(), profile, playlistRequestIsLive, updateAvailable, profileLiveUpdateFlags));
			BufferUtils.intToByteArray(profileLiveUpdateFlags, intBuff, 0, 1);
			buff.write(intBuff, 0, 1);
			
			// time scale
			BufferUtils.longToByteArray(ctx.timeScale, longBuff, 0, 4);
			buff.write(longBuff, 0, 4);
			
			// current media time taken from the start of the last entry
			long ts =  Math.round(multiplier * (double)lastEntry.start);
			BufferUtils.longToByteArray(ts, longBuff, 0, 8);
			buff.write(longBuff);

			if(debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 1053), dvStreamStore.getContextStr(), ts));

			// time code offset
			BufferUtils.longToByteArray(0L, longBuff, 0, 8);
			buff.write( longBuff );
			
			// Strings go out in the platform's default charset, each followed by one zero
			// terminator byte.
			buff.write(streamName.getBytes());
			buff.write(0);
			
			buff.write(1); // server entry count
			buff.write(0); // server base url
			buff.write(1); // quality entry count
			
			buff.write(abstBody.getBytes());
			buff.write(0);

			buff.write(adsText.getBytes());
			buff.write(0);

			buff.write(licenseDRM.getBytes());
			buff.write(0);

			buff.write(1); // segment run table count

			//
			// build asrt box
			//

			long asrtBoxLenPos = buff.getFilePointer();
			// Reuses intBuff as the length placeholder. Its leftover bytes do not matter because
			// writeAtomSize(asrtBoxLenPos) overwrites them.
			buff.write(intBuff);
			buff.write(Base64.indexOf(2, "").getBytes());

			BufferUtils.longToByteArray(1, intBuff, 0, 1);
			buff.write(intBuff, 0, 1);

			// The update flag goes into the three-byte flags field of this table and of the
			// fragment table below.
			BufferUtils.longToByteArray(updateAvailable ? 1 : 0, intBuff, 0, 3);
			buff.write(intBuff, 0, 3);

			buff.write(1); // quality entry count

			buff.write(licenseKeyToken.getBytes());
			buff.write(0);

			BufferUtils.longToByteArray(segmentRunEntryCount, intBuff, 0, 4);
			buff.write(intBuff);

			// With one run entry this writes the pair (1, shiftedEntriesCount). For 5 shifted
			// entries, segment 1 holds 5 fragments.
			int firstSegment = 1;
			for (int segmentIndex = 0; segmentIndex < segmentRunEntryCount; segmentIndex++)
			{
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(441, ""), dvStreamStore.getContextStr(), segmentIndex, firstSegment, shiftedEntriesCount));

				BufferUtils.longToByteArray(firstSegment, intBuff, 0, 4);
				buff.write(intBuff);

				// fragments per segment
				BufferUtils.longToByteArray(shiftedEntriesCount, intBuff, 0, 4);
				buff.write(intBuff);

				firstSegment++;
			}

			// Patched before the fragment run table count is written, so the length covers only
			// this table.
			buff.writeAtomSize(asrtBoxLenPos);

			buff.write(1); // fragment run table count

			//
			// build afrt box
			//

			long afrtBoxLenPos = buff.getFilePointer();
			// Same placeholder reuse as for the segment table; writeAtomSize(afrtBoxLenPos) fixes
			// it later.
			buff.write(intBuff);
			buff.write(Base64.indexOf(6, "").getBytes());

			BufferUtils.longToByteArray(1, intBuff, 0, 1);
			buff.write(intBuff, 0, 1);

			BufferUtils.longToByteArray(updateAvailable ? 1 : 0, intBuff, 0, 3);
			buff.write(intBuff, 0, 3);

			// time scale
			BufferUtils.intToByteArray(ctx.timeScale, intBuff, 0, 4);
			buff.write(intBuff);
			
			buff.write(1); // quality entry count

			buff.write(afrtQualityModifier.getBytes());
			buff.write(0);
			
			// ctx.maxEntries is passed as the duration tolerance that decides whether neighbouring
			// fragments share a run entry.
			FragmentEntries fragmentEntries = groupFragmentEntries(shiftedEntries, ctx.maxEntries);
			
			// The count written is that of the grouped run entries, which can be smaller than
			// shiftedEntriesCount.
			BufferUtils.longToByteArray(fragmentEntries.entries.size(), intBuff, 0, 4);
			buff.write(intBuff);

			// Each run entry is 16 bytes: a 4-byte one-based fragment id, an 8-byte scaled start
			// and a 4-byte scaled duration.
			for(FragmentEntry fragmentEntry : fragmentEntries.entries)
			{
				BufferUtils.longToByteArray(fragmentEntry.id, intBuff, 0, 4);
				buff.write(intBuff);
				
				// first fragment timestamp
				long ffts = Math.round(multiplier * (double)fragmentEntry.startTime);
				
				// Example: start 10000 and duration 4000 at timeScale 90000 give ffts 900000 and
				// ffd 360000. The duration is narrowed to int.
				int ffd = (int)Math.round(multiplier * (double)fragmentEntry.duration);
				
				if(debug)
			    	WMSLoggerFactory.getLogger(logClass).info(
							String.format(JSON.split("", 55),
									dvStreamStore.getContextStr(), 
									fragmentEntry.id, 
									fragmentEntry.startTime, 
									ffts, 
									fragmentEntry.duration, 
									ffd));
				
				BufferUtils.longToByteArray(ffts , longBuff, 0, 8);
				buff.write(longBuff);
				
				BufferUtils.intToByteArray(ffd, intBuff, 0, 4);
				buff.write(intBuff);
			}
			
			if(debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(5, ""), dvStreamStore.getContextStr(), fragmentEntries.totalDuration));

			// The fragment table is patched before the outer box, so the outer length is measured
			// after every nested byte is written.
			buff.writeAtomSize(afrtBoxLenPos);

			buff.writeAtomSize(abstBoxLenPos);
			buff.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 222), Base64.indexOf(5, ""), requestStreamName), e);
			
			e.printStackTrace();
			return null;
		}
		
		if (buff != null)
		{
			ABSTData ad = new ABSTData();
			ad.data = buff.toArray();
			ad.firstTimecode = firstTimecode;
			ad.lastTimecode = lastTimecode;
		}
		
		return buff.toArray();
	}
	
	// consecutive fragments whose durations differ by no more than margin share one run entry
    private final FragmentEntries groupFragmentEntries(List<DvrMbrShiftedEntry> shiftedEntries, int margin)
    {
    	// A run entry's duration is compared only with the duration of the entry that began the
    	// current run, because previousFragmentDuration changes only when a new entry is added.
    	// With margin 10, durations 4000, 4008 and 4016 give two entries: 4008 joins the run, but
    	// 4016 is 16 away from 4000. totalDuration still sums every fragment, and an empty list
    	// yields no entries and a total of 0.
    	FragmentEntries fragmentEntries = new FragmentEntries();

    	long totalDuration = 0L;
    	long previousFragmentDuration = -1L;
    	
    	for (DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
    	{
    		long fragmentDuration = shiftedEntry.stop- shiftedEntry.start;
			totalDuration += fragmentDuration;
			if(previousFragmentDuration != -1 && Math.abs(fragmentDuration-previousFragmentDuration) <= margin)
	    	{
					continue;
	    	}
    		
			long firstFragmentTs = shiftedEntry.start; 
			
			// The shifted entry's index plus one becomes the run entry's fragment id, so fragment
			// numbering starts at 1. The start is kept unscaled; buildAbst scales it when writing.
			FragmentEntry newFragmentEntry = new FragmentEntry(shiftedEntry.index + 1L, firstFragmentTs, fragmentDuration);
			fragmentEntries.entries.add(newFragmentEntry);
	    	
	    	previousFragmentDuration = fragmentDuration;
    	}
		fragmentEntries.totalDuration = totalDuration;
		
		return fragmentEntries;
    }

    /**
     * Grouped run entries in input order, plus the summed duration of every fragment in source
     * time units, before scaling.
     */
    protected class FragmentEntries {
    	public long totalDuration;
    	public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		
		@Override
		public String toString() {
			return String.format(JSON.split("", 83), entries.size(), totalDuration);
		}
    }
    
    /**
     * One fragment run entry: the first fragment number it covers, that fragment's start and its
     * duration, all unscaled.
     */
    protected class FragmentEntry {
    	
    	public FragmentEntry(long id, long startTime, long duration) {
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
    	public long id;
    	public long startTime;
    	public long duration;

    	@Override
    	public String toString() {
    		return String.format(Base64.indexOf(20, ""), id, startTime, duration);
    	}
    }
    
	@SuppressWarnings("unused")
	class ABSTData
	{
		byte[] data = null;
		long firstTimecode = -1;
		long lastTimecode = -1;
	}
	
	/**
	 * A serialized block with the offset and byte count of the part that parseDimensions parses
	 * and the manifests encode.
	 */
	@SuppressWarnings("unused")
	class MetaBlockHolder 
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}
	
	/**
	 * The constructor takes height before width. Every caller passes (0, 0), which the manifest
	 * code treats as unknown size.
	 */
	@SuppressWarnings("unused")
	class DimensionHolder 
	{
		public int width;
		public int height;
		
		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;			
		}
	}
	
	/**
	 * The fragment's time range comes from the video entry when video is present, otherwise from
	 * the audio entry. The start is shifted by anchorTimecode, but the duration is not. Example: a
	 * video entry from 5000 to 9000 with anchor 100000 gives start 105000 and duration 4000.
	 * Returns null without a store or without at least one complete audio or video pair.
	 */
	public Object convertDvrChunks(
			IHTTPStreamerApplicationContext applicationContext,
			IDvrStreamStore dvrStreamStore, int chunkId,
			DvrManifestEntry videoManifestEntry, DvrChunk videoChunk,
			DvrManifestEntry audioManifestEntry, DvrChunk audioChunk,
			DvrManifestEntry dataManifestEntry, DvrChunk dataChunk, long anchorTimecode)
	{
		if (dvrStreamStore == null)
			return null;
		
		LiveStreamPacketizerSanJoseChunk sanChunk = null;
		
		boolean debug = isDebug(applicationContext);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 19), Base64.indexOf(96, ""), dvrStreamStore.getContextStr(), chunkId, videoManifestEntry, audioManifestEntry, dataManifestEntry, anchorTimecode));

		// A stream counts only when both its manifest entry and its chunk are present. Packets and
		// codec info below are taken from any non-null chunk, even one whose entry is missing.
		boolean haveVideo = false;
		if (videoManifestEntry != null && videoChunk != null)
			haveVideo = true;
		boolean haveAudio = false;
		if (audioManifestEntry != null && audioChunk != null)
			haveAudio = true;
		
		if (!haveAudio && !haveVideo)
			return null;
		
		boolean haveMetaData = false;
		if (dataManifestEntry != null && dataChunk != null)
			haveMetaData = true;
		
		// isAV is fixed at true, so the chunk's stream mode is set to 1.
		boolean isAV = true;
		
		long chunkStartTimecode = 0L;
		long chunkEndTimecode = 0L;
		
		if (haveVideo)
		{
			if (videoManifestEntry != null)
			{
				chunkStartTimecode = videoManifestEntry.getStartTimecode();
				chunkEndTimecode = videoManifestEntry.getStopTimecode();
			}
		}
		else
		{
			if (haveAudio)
			{
				if (audioManifestEntry != null)
				{
					chunkStartTimecode = audioManifestEntry.getStartTimecode();
					chunkEndTimecode = audioManifestEntry.getStopTimecode();
				}
			}
		}
		
		sanChunk = new LiveStreamPacketizerSanJoseChunk(chunkId);
		
		long blockLen = chunkEndTimecode-chunkStartTimecode;
		sanChunk.setStartTimecode(chunkStartTimecode + anchorTimecode);
		sanChunk.setCacheable(false);
		sanChunk.setEncUrl(null);
		sanChunk.setEncRepeaterBytes(null);
		sanChunk.setStreamMode(isAV ? 1 : 2);
		sanChunk.setDuration(blockLen);

		if (audioChunk != null)
 			sanChunk.setCodecInfoAudio(audioChunk.getMediaInfoAudio());
		
		if (videoChunk != null)
			sanChunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());
		
		// add introMarker: 4 byte size placeholder followed by a 4 byte marker
		byte[] introMarkerBin = new byte[8];
		// Copies a four-byte marker into bytes 4 to 7 and leaves bytes 0 to 3 zero for the size
		// patched at the end.
		System.arraycopy(Base64.indexOf(1357, "").getBytes(), 0, introMarkerBin, 4, 4);
		// This is the chunk's first block, which is why the final size patch reads block 0. As
		// type 18 it adds bytes but updates no audio or video counter.
		encryptAndAddHolder(sanChunk, new SanJoseTSHolder(18, -1, introMarkerBin, 0, introMarkerBin.length, chunkStartTimecode + anchorTimecode));
		
		// read and create AMF holders
		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		// The parser applies anchorTimecode to the packet times, so createPacketHolder is later
		// called with an anchor of 0 to avoid adding it twice.
		if (videoChunk != null)
			videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, anchorTimecode);

		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if (audioChunk != null)
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, anchorTimecode);

		List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
		if (dataChunk != null)
			dataPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataChunk, anchorTimecode);
		
		// Get the mp4 configs
		if (videoPackets != null && !videoPackets.isEmpty())
		{
			// Config holders are built from the first packet of each stream, timestamped at the
			// chunk start and appended before the sorted media. That way the fragment carries
			// decoder configuration ahead of its frames.
			SanJosePacketHolder tmpConfigHolder = generateVideoConfigHolder(chunkStartTimecode + anchorTimecode, videoPackets.get(0));
			if (tmpConfigHolder != null)
				processPacketHolder(sanChunk, tmpConfigHolder);
		}
		
		if (audioPackets != null && !audioPackets.isEmpty())
		{
			SanJosePacketHolder tmpConfigHolder1 = generateAudioConfigHolder(chunkStartTimecode + anchorTimecode, audioPackets.get(0));
			if (tmpConfigHolder1 != null)
				processPacketHolder(sanChunk, tmpConfigHolder1);
		}
		
		// Audio, video and data packets are merged and then ordered by the base class
		// PacketTimeComparator, so the output interleaves them in time order, not stream by
		// stream.
		List<AMFPacket> avPackets = new ArrayList<AMFPacket>();
		if (audioPackets != null && !audioPackets.isEmpty())
			avPackets.addAll(audioPackets);
		if (videoPackets != null && !videoPackets.isEmpty())
			avPackets.addAll(videoPackets);
		if (dataPackets != null && !dataPackets.isEmpty())
			avPackets.addAll(dataPackets);

        Collections.sort(avPackets, new DvrPlayerAdapterBase.PacketTimeComparator());			
		
		if (avPackets != null && !avPackets.isEmpty())
		{
			for(int i=0; i<avPackets.size(); i++)
			{										
				SanJosePacketHolder tmpHolder = createPacketHolder(avPackets.get(i), 0);
				processPacketHolder(sanChunk, tmpHolder);
			}
		}
		
		// update first entry to data length
		LiveStreamingSanJoseBlock block = (LiveStreamingSanJoseBlock)sanChunk.getBlockList().get(0);
		// Writes the chunk's total size, as counted after every block is added, into the first
		// four bytes of the intro marker block, at that block's own offset in its buffer.
		BufferUtils.longToByteArray(sanChunk.getSize(), block.getBuffer(), block.getOffset(), 4);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 1035),
					Base64.indexOf(1363, ""), 
					dvrStreamStore.getContextStr(),  
					sanChunk.getAudioCount(), sanChunk.getVideoCount(), sanChunk.getBlockCount(), sanChunk.getDataSize()));

		return sanChunk;
	}
    
	/**
	 * Only when the first packet's codec is 7 (H.264) and its holder has codec info with a config
	 * array. The payload is 0x17 (high four bits frame type 1, low four bits codec 7), then 0 for
	 * a sequence header, then three zero bytes, then the config. A 40-byte config gives a 45-byte
	 * payload. Any other case returns null.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket videoPacket)
	{
		SanJosePacketHolder videoConfigHolder = null;
		SanJosePacketHolder tmpHolder = createPacketHolder(videoPacket, 0);
		if (tmpHolder.getCodec() == 7)
		{
			MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)tmpHolder.getCodecInfo();
			if (videoCodecInfo != null)
			{
				byte[] configData = videoCodecInfo.getCodecConfig();
				if (configData != null)
				{
		    		byte[] avcCodecData = new byte[configData.length + 5];
		    		avcCodecData[0] = 0x17;
		    		avcCodecData[1] = 0;
		    		System.arraycopy(configData, 0, avcCodecData, 5, configData.length);

		    		AMFPacket configPacket = new AMFPacket(9, 0, avcCodecData.length);
		    		configPacket.setAbsTimecode(timecode);
		    		configPacket.addData(avcCodecData, 0, avcCodecData.length);
	    			
		    		videoConfigHolder = new SanJosePacketHolder(configPacket, 9, 7, false, timecode);	    			
				}
			}
		}
		
		return videoConfigHolder;
	}
	
	/**
	 * Only when the first packet's codec is 10 (AAC) with stored config bytes. The payload starts
	 * with 0xAF, whose top four bits give 10, then 0 for a sequence header. A 2-byte config gives
	 * a 4-byte payload. Any other case returns null.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket audioPacket)
	{
		SanJosePacketHolder audioConfigHolder = null;
		SanJosePacketHolder tmpHolder = createPacketHolder(audioPacket, 0);

		if (tmpHolder.getCodec() == 10)
		{
			MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio)tmpHolder.getCodecInfo();
			if (audioCodecInfo != null)
			{
				byte[] configData = audioCodecInfo.getCodecConfig();
				if (configData != null)
				{
		    		byte[] aacCodecData = new byte[configData.length + 2];
		    		aacCodecData[0] = (byte)0xAF;
		    		aacCodecData[1] = 0;
		    		System.arraycopy(configData, 0, aacCodecData, 2, configData.length);
	    			
		    		AMFPacket configPacket = new AMFPacket(8, 0, aacCodecData.length);
		    		configPacket.setAbsTimecode(timecode);
		    		configPacket.addData(aacCodecData, 0, aacCodecData.length);
		    		
					audioConfigHolder = new SanJosePacketHolder(configPacket, 8, 10, false, timecode);	    			
				}
			}
		}
		
		return audioConfigHolder;
	}
		
	
	/**
	 * The codec is read only for audio (8) and video (9) packets and is 0 for anything else. For
	 * config packets it also decodes codec details. H.264 skips 5 header bytes and AAC skips 2,
	 * which matches the layouts built by generateVideoConfigHolder and generateAudioConfigHolder.
	 * Example: a 45-byte H.264 config packet yields a 40-byte codec config copy.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet, long anchorTimecode)
	{
		long timecode = packet.getAbsTimecode();
		
		boolean isCodecConfig = false;
		
		if (FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet))
			isCodecConfig = true;
		
		boolean videoKeyframe = FLVUtils.isVideoKeyFrame(packet);
		int packetType = packet.getType();
		int packetCodec = 0;
		if (packetType == 8)
		{
			packetCodec = FLVUtils.getAudioCodec(packet);
		}
		else if (packetType == 9)
		{
			packetCodec = FLVUtils.getVideoCodec(packet);
		}
		
		SanJosePacketHolder h = new SanJosePacketHolder(packet, packetType, packetCodec, isCodecConfig, timecode + anchorTimecode);
		
		h.setKey(videoKeyframe);

		if (isCodecConfig)
		{
			if (packetType == 9 && packetCodec == 7)
			{
				H264CodecConfigInfo videoCodecConfigInfo = null;
				// The H.264 branch decodes only when more than 5 bytes are present. If decoding
				// returns null, the holder is left without codec info.
				if (packet.getSize() > 5)
					videoCodecConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);
				
				if (videoCodecConfigInfo != null)
				{
					byte[] ccbuff = new byte[packet.getSize() - 5];
					System.arraycopy(packet.getData(), 5, ccbuff, 0, ccbuff.length);
					
					MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
					videoCodecInfo.setCodecId(7);
					videoCodecInfo.setVideoLevel(videoCodecConfigInfo.levelIDC);
					videoCodecInfo.setVideoProfile(videoCodecConfigInfo.profileIDC);
					videoCodecInfo.setVideoWidth(videoCodecConfigInfo.width);
					videoCodecInfo.setVideoHeight(videoCodecConfigInfo.height);
					videoCodecInfo.setDisplayWidth(videoCodecConfigInfo.displayWidth);
					videoCodecInfo.setDisplayHeight(videoCodecConfigInfo.displayHeight);
					videoCodecInfo.setFrameRate(videoCodecConfigInfo.frameRate);
					videoCodecInfo.setCodecConfig(ccbuff);
								
					h.setCodecInfo(videoCodecInfo);
				}
			}
			else if (packetType == 8)
			{
				if (packetCodec == 10)
				{
					AACFrame aacFrame = null;
					// The AAC branch needs at least 4 bytes, meaning 2 header bytes plus a config
					// of at least 2 bytes, before decoding from offset 2.
					if (packet.getSize() >= 4)
						aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
					
					if (aacFrame != null)
					{
						byte[] ccbuff = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 2, ccbuff, 0, ccbuff.length);
						
						MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						audioCodecInfo.setAudioChannels(aacFrame.getChannels());
						audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						audioCodecInfo.setCodecConfig(ccbuff);
						
						h.setCodecInfo(audioCodecInfo);
					}
				}
				else if (packetCodec == 2)
				{
					// The MP3 branch needs at least 5 bytes because the 4 header bytes are read
					// from offset 1. Shorter packets return the holder as it stands.
					if (packet.getSize() < 5)
						return h;
									
					byte[] mp3data = new byte[4];
					MP3HeaderData mp3header = new MP3HeaderData();
					System.arraycopy(packet.getData(), 1, mp3data, 0, mp3data.length);
				
					int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3data, mp3header);
					if (syncHeader != 0)
					{
						MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3header);
						
						// Header mode 3 maps to one channel; modes 0 to 2 and any other value
						// leave two.
						int audioChannels = 2;
						switch (mp3header.h_mode)
						{
							case 0:
								audioChannels = 2;
								break;
							case 1:
								audioChannels = 2;
								break;
							case 2:
								audioChannels = 2;
								break;
							case 3:
								audioChannels = 1;
								break;
						}
						
						MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(2);
						audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3header.h_layer));
						audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3header));
						audioCodecInfo.setAudioChannels(audioChannels);
						audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3header));
					}
				}
			}
		}
		
		return h;
	}
	
	/**
	 * Entries are fetched with the request as given. The codec and metadata entries are looked up
	 * at the start of the first entry, and the work is handed to the full overload. With no
	 * entries this logs a warning and returns null; any exception, including a missing manifest,
	 * also returns null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext applicationContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistReq)
	{
		if (dvrStreamStore == null)
			return null;
		
	    boolean debug = isDebug(applicationContext);
		
		 try
		 {
		 	List<DvrManifestEntry> dvrEntries = getEntries(dvrStreamStore, dvrPlaylistReq, true);
		 	if (dvrEntries == null || dvrEntries.isEmpty())
		 	{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.split("", 80), JSON.split("", 429), dvrStreamStore.getContextStr()));
		        return null;
		 	}
			long defaultPlaylistStart = dvrEntries.get(0).getStartTimecode();
			IDvrManifest dvrManifest = dvrStreamStore.getManifest();
		    DvrManifestCodecEntry codecEntry = null;
		    DvrManifestEntry tmpEntry = dvrManifest.getCodecEntryForTime(defaultPlaylistStart);
		    if (tmpEntry != null && tmpEntry instanceof DvrManifestCodecEntry)
		    	codecEntry = (DvrManifestCodecEntry)tmpEntry;	    
		    
		    DvrManifestOnMetadataEntry tmpOnMetaDataEntry = null;
		    tmpEntry = dvrManifest.getMetadataEntryForTime(defaultPlaylistStart);
		    if (tmpEntry != null && tmpEntry instanceof DvrManifestOnMetadataEntry)
		    	tmpOnMetaDataEntry = (DvrManifestOnMetadataEntry)tmpEntry;	  
		    
		    String playlist = getPlaylistF4M(applicationContext, dvrStreamStore, dvrStreamStore.getStreamName(), dvrEntries, codecEntry, tmpOnMetaDataEntry, dvrPlaylistReq);
		    if (debug)
		    	System.out.println(Base64.indexOf(3, "") + playlist);
		    
		    return playlist;
		 }
		 catch (Exception e)
		 {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 1365), JSON.split("", 325), dvrStreamStore.getContextStr()), e);
		 	e.printStackTrace();
		 	return null;
		 }
	}
	
	/**
	 * Always returns a new packet. Non-empty metadata bytes are copied into a fresh array, so
	 * later changes to the entry's array do not reach the packet. Null or empty data leaves the
	 * packet's buffer unset. The entry itself must be non-null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry e)
	{
		AMFPacket tmpPacket = null;
		byte[] buff = e.getData();

		tmpPacket = new AMFPacket();
		if (buff != null)
		{
			int bufflen = buff.length;
			if (bufflen > 0)
			{
				byte[] newbuff = new byte[bufflen];
				System.arraycopy(buff, 0, newbuff, 0, bufflen);
				tmpPacket.setDataBuffer(newbuff);
			}
		}
		
		return tmpPacket;
	}	
	
	/**
	 * Returns null for a null entry. Otherwise the metadata is serialized as a type 18 holder at
	 * the given time. Both callers run inside a try block that catches a failure here.
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry tmpOnMetaDataEntry, long defaultPlaylistStart)
	{
		MetaBlockHolder metaBlockHolder = new MetaBlockHolder();
		
		if (tmpOnMetaDataEntry == null)
			return null;
		
		AMFPacket onMetaDataPacket = createAMFPacketFromMetadataRecord(tmpOnMetaDataEntry);
		if (onMetaDataPacket == null)
			return null;
		
		SanJosePacketHolder onMetaDataHolder = new SanJosePacketHolder(onMetaDataPacket, 18, -1, false, defaultPlaylistStart);
		metaBlockHolder.block = SanJoseUtilities.holderToRTMPBlock(onMetaDataHolder);
		// The region skips the first 11 bytes and leaves 15 bytes off in total, so the last 4
		// bytes are excluded too. A 111-byte block gives offset 11 and size 96.
		metaBlockHolder.boffset = 11;
		metaBlockHolder.bsize = metaBlockHolder.block.length-15;
		
		int offsetAdjustment = 0;
		if (metaBlockHolder.block[metaBlockHolder.boffset+offsetAdjustment] == 0x00)
			offsetAdjustment++;
		
		return metaBlockHolder;
	}
	
	/**
	 * Expects at least two AMF values, with the second an AMF object (type 3) or an ECMA array
	 * (type 8), and reads width and height from it. A parse failure, a null holder or any other
	 * shape leaves both at 0.
	 */
	private final DimensionHolder parseDimensions(MetaBlockHolder metaBlockHolder)
	{
		DimensionHolder dimensions = new DimensionHolder(0, 0);
		
		if (metaBlockHolder == null || metaBlockHolder.block == null)
			return dimensions;
		
		AMFDataList amfList = null;
		try
		{
			amfList = new AMFDataList(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize);
		}
		catch(Exception e)
		{
			amfList = null;
		}
		
		if (amfList != null)
		{
			if (amfList.size() >= 2)
			{
				int dataType = amfList.getType(1);
				if (dataType == 3)
				{
					AMFDataObj amfObj = (AMFDataObj)amfList.get(1);
					dimensions.width = amfObj.getInt(Base64.indexOf(3, ""));
					dimensions.height = amfObj.getInt(JSON.split("", 341));
				}					
				else if (dataType == 8)
				{
					AMFDataMixedArray amfMixedArray = (AMFDataMixedArray)(Object)amfList.get(1);
					dimensions.width = amfMixedArray.getInt(JSON.split("", 36));
					dimensions.height = amfMixedArray.getInt(Base64.indexOf(3, ""));
				}
			}
		}
		
		return dimensions;
	}
	
	
	/**
	 * Live needs both the store and the request to be live. Frame size comes from the codec
	 * entry's video info, and the stored metadata is parsed only when that leaves width or height
	 * non-positive. Any exception returns null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext applicationContext, IDvrStreamStore dvrStreamStore, String requestStreamName, List<DvrManifestEntry> dvrEntries, DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry tmpOnMetaDataEntry, DvrPlaylistRequest dvrPlaylistReq)
	{
		if(CollectionUtils.isEmpty(dvrEntries))
			return null;

	    boolean debug = false;
		if(applicationContext != null)
			debug =  isDebug( applicationContext); 
				
		DvrPlayerAdapterContextSanJose ctx  = createContext(applicationContext);
		
		try
		{
			boolean isLive = false;
			long defaultPlaylistStart = 0L;
			if (dvrStreamStore.isLive() && dvrPlaylistReq.isLiveRequest())
			{
				isLive = true;
			}  		
	  		if (dvrPlaylistReq != null)
	  			defaultPlaylistStart = dvrPlaylistReq.getPlaylistStart();   
	  		
			String timePrefix = isLive ? ctx.streamTypeLive : ctx.streamTypeRecorded;

			long minTimeseconds = 0;
			long maxTimeseconds = 0;			
			int pduration = 0;
			
			int numberEntries = dvrEntries.size();
			// Duration is computed only with more than one entry; each end is truncated to whole
			// seconds first. A first start of 12500 and a last stop of 72900 give 12 and 72, so
			// pduration is 60; a single entry leaves 0.
			if(numberEntries > 1)
			{
				DvrManifestEntry entry = dvrEntries.get(0);
				minTimeseconds = entry.getStartTimecode() / 1000L;
				entry = dvrEntries.get(numberEntries-1);
				maxTimeseconds = entry.getStopTimecode()  / 1000L;
				pduration = (int)(maxTimeseconds-minTimeseconds);				
				if(debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(17, ""), dvrEntries.get(0)));
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 1175), dvrEntries.get(numberEntries-1)));
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 1521), minTimeseconds, maxTimeseconds, pduration));
				}	
			}	
			
			
			StringBuffer playList = new StringBuffer();	  		


			DimensionHolder dimensions = new DimensionHolder(0, 0);
			String mediattag = Base64.indexOf(91, "");
			
				if (codecEntry != null)
				{
					MediaCodecInfoVideo mediaInfoVideo = codecEntry.getVideoCodec();
					if (mediaInfoVideo != null && mediaInfoVideo.isVideo())
					{
						dimensions.width = mediaInfoVideo.getVideoWidth();
						dimensions.height = mediaInfoVideo.getVideoHeight();
					}
					
				}
			
			if(dvrPlaylistReq != null)
			{
				// The metadata holder is built at the playlist start converted into the store's
				// time scale. If conversion returns null, the raw request value is kept.
				DvrPlaylistRequest tmpDVRPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrPlaylistReq);
				if (tmpDVRPlaylistRequest != null)
					defaultPlaylistStart = tmpDVRPlaylistRequest.getPlaylistStart();
			}
			
			MetaBlockHolder mbh = createMetaBlockHolder(tmpOnMetaDataEntry, defaultPlaylistStart);
	    	
	  		if ((dimensions.height <= 0 || dimensions.width <= 0) && hasMetaBlock(mbh))
			{
				dimensions = parseDimensions(mbh);
			}
			
			String metaDataString = null;
			if (hasMetaBlock(mbh))
				metaDataString = Base64.encodeBytes(mbh.block, mbh.boffset, mbh.bsize, 8);
		    
			playList.append(JSON.split("", 183));	  		
			playList.append(JSON.split("", 3127)+ctx.manifestNamespace+JSON.split("", 91));
			playList.append('\n');
	  		if(requestStreamName != null)
	  		{
			  	playList.append(Base64.indexOf(5, "")+identityString(requestStreamName)+JSON.split("", 1225));
				playList.append('\n');
	  		}
	  		
	  		if(dimensions.width > 0 && dimensions.height > 0)
	  		{
			  	playList.append(JSON.split("", -76)+dimensions.width+JSON.split("", 5));
				playList.append('\n');
			  	playList.append(Base64.indexOf(5, "")+dimensions.height+JSON.split("", 45));
				playList.append('\n');
	  		}
			
			playList.append(Base64.indexOf(5, "")+ctx.mimeType+Base64.indexOf(-46, ""));
			playList.append('\n');
		  	playList.append(JSON.split("", 43)+timePrefix+Base64.indexOf(-31, ""));
			playList.append('\n');
		  	
		  	playList.append(Base64.indexOf(37, "")+ctx.deliveryType+JSON.split("", -4));
			playList.append('\n');

			// streamType
			String streamType = JSON.split("", 88);
			// The stream type carries the store's DVR window in seconds, with any non-positive
			// window written as -1. A window of 0 becomes -1. This applies unless the namespace
			// equals the fixed value compared against.
			if (!Base64.indexOf(30, "").equals(ctx.manifestNamespace))
			{
				int cont = 0;
				int dvrWSecs = dvrStreamStore.getDvrStorageWindowSeconds();
				
				if (dvrWSecs <= 0 )
					dvrWSecs = -1;
				
				streamType = String.format(JSON.split("", 109), dvrWSecs);
			}
			
			// A live manifest gets the stream type line; a recorded one gets the duration line
			// from pduration.
			if (isLive)
			{
				playList.append("\t" + streamType);
				playList.append('\n');
			}
			else
			{ 
			  	playList.append(Base64.indexOf(4, "")+pduration+Base64.indexOf(-57, ""));
				playList.append('\n');
			}

			// No per-stream bitrate is known here, so 125000 is substituted wherever
			// replaceSizeTokens inserts a bitrate.
			int defaultBitrate = 125000;
			String mediaAttr = "";
			String attr = "";
			
			if (dimensions.width > 0 && dimensions.height > 0)
			{
				attr = Base64.indexOf(21, "")+dimensions.width+Base64.indexOf(4, "")+dimensions.height+JSON.split("", 65);
			}

			playList.append(JSON.split("", 5)+attr+mediaAttr+JSON.split("", 122)
			+ replaceSizeTokens(Base64.indexOf(4, "").replace("", getRandomString(dvrStreamStore)), defaultBitrate)
		  	+JSON.split("", 72));
			
			playList.append('\n');
			
			if(metaDataString != null)
			{
			  	playList.append(Base64.indexOf(42, "")+metaDataString+Base64.indexOf(-53, ""));
				playList.append('\n');
			}
			
			playList.append(Base64.indexOf(6, ""));
			
			playList.append(JSON.split("", 119)+mediattag+JSON.split("", 5)+replaceTimeTokens(JSON.split("", 495), minTimeseconds, defaultBitrate)+Base64.indexOf(87, ""));
			playList.append('\n');
			
			playList.append(JSON.split("", 495));
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 62), playList.toString()));
			
			return playList.toString();
		}	
	  	catch (Exception e)
	  	{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 5), Base64.indexOf(41, ""), requestStreamName), e);
	  		e.printStackTrace();
	  	}
		return null;
	}

    /**
     * Builds a new context for each call from the DVR properties of the HTTP context. Time scale,
     * duration tolerance, namespace, mime type and the type strings are all read from it.
     */
    private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext httpCtx)
    {
		WMSProperties props = getDvrProperties(httpCtx);
    	return new DvrPlayerAdapterContextSanJose(props, httpCtx);
    }

    /**
     * Replaces every occurrence of the token with the decimal text of the third argument.
     */
    private final String replaceTimeTokens(String urlToken, long minTimeSeconds, long maxTimeSeconds)
    {
    	urlToken = urlToken.replace(JSON.split("", 5), maxTimeSeconds + "");
    	
    	return urlToken;
    }

    /**
     * The first token becomes the bitrate in decimal, and the second token is removed.
     */
    private final String replaceSizeTokens(String urlToken, long bitrate)
    {
    	urlToken = urlToken.replace(Base64.indexOf(6, ""), bitrate + "");
    	urlToken = urlToken.replace(Base64.indexOf(3, ""), "");
    	return urlToken;
    }
    
    private final String identityString(String incoming)
	{
		return incoming;
	}
	
	/**
	 * Versions and bitrates are paired by index in streamIndex's order. If any version lacks a
	 * store, entries or shifted entries, the whole manifest is null. Live holds only if the
	 * request is live, or absent, and every store is live. Each version's media entry is keyed by
	 * its bandwidth string, which ties it to its bootstrap.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext applicationContext, String recordingId, IApplicationInstance appInstance, DvrSessionInfo dvrSession, String originalStreamName, IHTTPStreamerSanJoseIndex streamIndex, DvrPlaylistRequest dvrPlaylistReq, IDvrMbrPlaylistAlignment alignment)
	{
		boolean isLive = true;
		if (dvrPlaylistReq != null)
			isLive = dvrPlaylistReq.isLiveRequest();
	    boolean debug = isDebug(applicationContext);
		DvrPlayerAdapterContextSanJose ctx  = createContext(applicationContext);
		StringBuffer playListStr = new StringBuffer();
		
		if(debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 165), Base64.indexOf(-45, ""), dvrPlaylistReq, appInstance.getName(), dvrSession, originalStreamName));
		
		long minDuration = -1;
		try
		{
			DimensionHolder overallMaxDimensions = new DimensionHolder(0, 0);

		    List<Long> bitrates = streamIndex.getBitrates();
		    List<String> versions = streamIndex.getStreamNames();

			int maxDvrWSecs =  0;
			
			StringBuffer streamBuffer = new StringBuffer();
			
			for (int i = 0; i < versions.size(); i++)
			{
				DimensionHolder dimensions = new DimensionHolder(0, 0);
				
				String originalRequestName = versions.get(i);
				String requestName = dvrSession.getStreamVersionName(originalRequestName, true);
				IDvrStreamStore qsStream = DvrStreamManagerUtils.getDvrStore(appInstance, dvrSession.getDvrManagerId(), requestName);
				if (qsStream == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(-52, ""), Base64.indexOf(1961, ""), originalRequestName));
					return null;
				}
				// One recorded version is enough to make the whole manifest non-live.
				isLive = isLive && qsStream.isLive();
				
				MediaCodecInfoVideo mediaInfoVideo = null;
			
				if (alignment != null)
					alignment.get(qsStream.getStreamName());
				
				// convert the request to the stream's own time scale
				IDvrManifest dvrManifest = qsStream.getManifest();
				DvrPlaylistRequest tmpDVRPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistReq);

				List<DvrManifestEntry> dvrEntries = getEntries(qsStream, tmpDVRPlaylistRequest, true);
				if (dvrEntries == null || dvrEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(663, ""), JSON.split("", -46), qsStream.getContextStr()));
					return null;
				}
				
				List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(applicationContext, qsStream, dvrEntries, dvrPlaylistReq, alignment);
				if(CollectionUtils.isEmpty(shiftedEntries))
				{
					if(isMbrDebugOnEmptyShiftedEntries( applicationContext))
						logDetailsWhenShiftingFails( qsStream, dvrEntries,dvrPlaylistReq, alignment);
					return null;
				}				
				
				DvrManifestCodecEntry codecEntry = null;
			    DvrManifestEntry tmpEntry = dvrManifest.getCodecEntryForTime(tmpDVRPlaylistRequest.getPlaylistStart());
			    if (tmpEntry != null && tmpEntry instanceof DvrManifestCodecEntry)
			    	codecEntry = (DvrManifestCodecEntry)tmpEntry;	    
			    
			    DvrManifestOnMetadataEntry onMetaDataEntry = null;
			    tmpEntry = dvrManifest.getMetadataEntryForTime(tmpDVRPlaylistRequest.getPlaylistStart());
			    if (tmpEntry != null && tmpEntry instanceof DvrManifestOnMetadataEntry)
			    	onMetaDataEntry = (DvrManifestOnMetadataEntry)tmpEntry;	  
			    
				String mediattag = Base64.indexOf(3, "");
				
				if (qsStream.hasVideo() && codecEntry != null)
				{
					mediaInfoVideo = codecEntry.getVideoCodec();
					if (mediaInfoVideo != null && mediaInfoVideo.isVideo())
					{
						dimensions.width = mediaInfoVideo.getVideoWidth();
						dimensions.height = mediaInfoVideo.getVideoHeight();
					}
				}
					
				MetaBlockHolder mbh = createMetaBlockHolder(onMetaDataEntry, tmpDVRPlaylistRequest.getPlaylistStart());
				
				// For video streams, a metadata size is taken only when it is wider than what the
				// codec entry gave.
				if (qsStream.hasVideo() && ( (dimensions.width <= 0 || dimensions.height <= 0) && hasMetaBlock(mbh)))
				{
					DimensionHolder dimensionsTmp = parseDimensions(mbh);
					if( dimensionsTmp.width > dimensions.width)
					{
						dimensions.width = dimensionsTmp.width;
						dimensions.height = dimensionsTmp.height;
					}
				}
				
				String metaDataString = null;
				if (hasMetaBlock(mbh))
					metaDataString = Base64.encodeBytes(mbh.block, mbh.boffset, mbh.bsize, 8);
			  	
				long minTimeseconds = 0;
				int pduration = 0;
				int numberEntries = shiftedEntries.size();
				if(numberEntries > 1)
				{
					DvrMbrShiftedEntry entry = shiftedEntries.get(0);
					long myMinTimeseconds = entry.start;
					entry = shiftedEntries.get(numberEntries-1);
					long myMaxTimeseconds = entry.stop;
					// Both values use integer division by 1000, so a start of 10000 gives 10. A
					// span from 10000 to 74500 gives a pduration of 64 seconds.
					minTimeseconds = Math.round(myMinTimeseconds)/1000;
					pduration = Math.round((myMaxTimeseconds - myMinTimeseconds)/1000L); //In seconds
				}		
				
				// The first version sets minDuration, and later ones can only lower it while it
				// stays positive. Durations 60 then 45 give 45, but a first duration of 0 stays 0.
				if(minDuration == -1)
					minDuration = pduration; 
				if(minDuration > 0)
					minDuration = Math.min(minDuration,pduration);
				
				
				long bitrate = bitrates.get(i);
				
			  	// Kilobits use 1024 and never drop below 1. 800000 gives 781; 500 gives 1.
			  	long bitrate_kbps = bitrate/1024L;
			  	if(bitrate_kbps <= 0L)
			  		bitrate_kbps = 1L;

			  	String bandwidthString = bitrate + "";
				String tmp = bitrate_kbps + "";

				String video_profile = "";
								
				if(dimensions.width > 0 && dimensions.height > 0)
				{
					video_profile = JSON.split("", -32)+dimensions.width+Base64.indexOf(24, "")+dimensions.height+Base64.indexOf(93, "");
					
					// Width and height maxima are tracked separately, so the overall size can
					// combine values from different versions.
					if(dimensions.width > overallMaxDimensions.width)
						overallMaxDimensions.width = dimensions.width;
					
					if(dimensions.height > overallMaxDimensions.height)
						overallMaxDimensions.height = dimensions.height;
				}
				
				int dvrWSecs = qsStream.getDvrStorageWindowSeconds();				
				
				// Keeps the smallest positive DVR window across versions. If none is positive it
				// stays 0 and becomes -1 in the stream type.
				if(dvrWSecs > 0)
				{
					if(maxDvrWSecs == 0)
						maxDvrWSecs = dvrWSecs;
					else
						maxDvrWSecs = Math.min(maxDvrWSecs,dvrWSecs);
				}

				String bootStrapKey = JSON.split("", -90)+bandwidthString;

				String mediaTagString = Base64.indexOf(-15, "") + bootStrapKey
						+ JSON.split("", -14) + mediattag + Base64.indexOf(6, "")
						+ replaceTimeTokens(JSON.split("", 2773), minTimeseconds, bitrate)
						+ JSON.split("", 385);
				streamBuffer.append(mediaTagString+"\n");

				String mediaString = String.format(Base64.indexOf(-21, ""), 
						bootStrapKey, 
						video_profile, 
						tmp, 
						replaceSizeTokens(JSON.split("", 93).replace("", getRandomString(qsStream)),bitrate));

				streamBuffer.append(mediaString+"\n");

				if (metaDataString != null)
				{
					String outMetaDataStr = JSON.split("", 6) + metaDataString + JSON.split("", 18);
					streamBuffer.append(outMetaDataStr+"\n");
				}
				
				String fooStr = Base64.indexOf(-27, "");
				streamBuffer.append(fooStr);
				
			}
			
			playListStr.append(JSON.split("", 715));
			playListStr.append(Base64.indexOf(651, "")+ctx.manifestNamespace+JSON.split("", 1537)+"\n");
			if (originalStreamName != null)
				playListStr.append(Base64.indexOf(5, "")+identityString(originalStreamName)+JSON.split("", 85)+"\n");

			if (overallMaxDimensions.width > 0 && overallMaxDimensions.height > 0)
			{
				playListStr.append(JSON.split("", 13)+overallMaxDimensions.width+JSON.split("", 150)+"\n");
				playListStr.append(Base64.indexOf(3465, "")+overallMaxDimensions.height+Base64.indexOf(3, "")+"\n");
			}
			
		  	playListStr.append(Base64.indexOf(46, "")+ctx.mimeType+JSON.split("", 5)+"\n");
		  	String timePrefix = isLive ? ctx.streamTypeLive : ctx.streamTypeRecorded;
		  	playListStr.append(Base64.indexOf(-9, "")+timePrefix+JSON.split("", 10)+"\n");
		  	playListStr.append(Base64.indexOf(5, "")+ctx.deliveryType+Base64.indexOf(4, "")+"\n");
		  	
		  	String streamType = Base64.indexOf(85, "");
		  	if(!JSON.split("", 1479).equals(ctx.manifestNamespace))
			{
		  		if (maxDvrWSecs <= 0 )
		  			maxDvrWSecs = -1;
				
				streamType = String.format(JSON.split("", 92), maxDvrWSecs);
			}
		  	
		  	if(isLive)
		  	{
		  		playListStr.append("\t" + streamType+"\n");
		  	}
		  	else
		  	{
				playListStr.append(JSON.split("", -8)+minDuration+JSON.split("", -3)+"\n");
			}   

			// Version entries are written after the shared header lines, in the order the loop
			// built them.
			playListStr.append(streamBuffer);
		  	playListStr.append(JSON.split("", 3));
			
					
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 969), playListStr.toString()));
			
			return playListStr.toString();
		}		
		catch (Exception e)
	  	{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 2989), Base64.indexOf(41, ""), recordingId), e);
	  		e.printStackTrace();
	  	}
		return null;

	}
		
	/**
	 * A null store gives "". A store that is not a DvrStreamStoreBase throws ClassCastException,
	 * which the manifest builders catch and turn into null.
	 */
	private final String getRandomString(IDvrStreamStore qsStream)
	{
		String string = "";
		if(qsStream != null)
		{
			 string = ((DvrStreamStoreBase)qsStream).getSanJoseRandomString();
		}		
		return string;
	}

	/**
	 * The size is length minus 15, so a serialized block of 15 bytes or fewer has no usable
	 * metadata and is neither parsed nor encoded.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder mbh)
	{
		return mbh != null && mbh.block != null && mbh.bsize > 0;
	}
}
