/*
 * Represents one audio or video rendition of a smooth-streaming index: its stream name, extension,
 * key bitrate string, per-track bitrates, play window and fragment time maps. open builds a
 * disconnected media stream for the name and looks up a media reader by extension. Only a
 * smooth-streaming reader is configured, opened and kept. The audio and video fragment getters
 * then read through that reader, and close releases it. mediaReaderLock guards both reader fields,
 * so fragment reads and close never interleave.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry {

	protected boolean isVideo = false;
	protected boolean isAudio = false;
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	/**
	 * Defaults to 9, the type the playlist indexer gives video renditions; 8 marks audio ones.
	 */
	protected int entryType = 9;
	
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;
	
	protected IMediaStream stream = null;
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
    /**
     * Guards baseReader and mediaReader, which open publishes and close clears together.
     */
    protected Object mediaReaderLock = new Object();   
	protected int index = 0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected boolean isPlayReadyDecrypt = false;

	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	protected long playStart = 0;
	/**
	 * Stays at -1 until a caller sets a play duration.
	 */
	protected long playDuration = -1;
	
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}
	
	/**
	 * Matches on stream name and extension only, ignoring bitrate; the argument must be non-null,
	 * and an entry lacking a name or extension never matches.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if(streamName == null)
			return false;
		if(streamExt == null)
			return false;

		return streamName.equals(entry.streamName) && streamExt.equals(entry.streamExt);
	}
	
	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public String getBitrate() {
		return bitrate;
	}

	public void setBitrate(String bitrate) {
		this.bitrate = bitrate;
	}

	public boolean isVideo() {
		return isVideo;
	}

	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}

	public boolean isAudio() {
		return isAudio;
	}

	public void setAudio(boolean isAudio) {
		this.isAudio = isAudio;
	}
	
	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags() {
		return videoFrags;
	}

	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags) {
		this.videoFrags = videoFrags;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags() {
		return audioFrags;
	}

	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags) {
		this.audioFrags = audioFrags;
	}


	/**
	 * Both reader references are cleared even when the reader's own close throws, so isOpen
	 * reports false afterwards; that exception is dropped silently.
	 */
	public void close()
	{
		try
		{
	        synchronized(mediaReaderLock)
	        {
	        	if(baseReader!=null)
	        	{
		        	try
		        	{
		        		baseReader.close();
		        	}
		        	catch(Exception e) {}
	        	}
	        	
	        	baseReader = null;
	        	mediaReader = null;
	        }
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.split("", 118 + 55)+ e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * An entry counts as open only while a smooth-streaming reader is held, since a base reader of
	 * any other type is never stored.
	 */
	public boolean isOpen()
	{
        synchronized(mediaReaderLock)
        {
        	return mediaReader != null;
        }
	}
	
	/**
	 * isVideo and isAudio must be set before calling, because they are passed to the reader along
	 * with majorVersion and minorVersion. Errors are logged and printed, not thrown.
	 */
	public void open(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, int majorVersion, int minorVersion)
	{
		try
		{
			String streamNameBase = this.getStreamName();			
			String streamExt = this.getStreamExt();
			MediaStreamMap streams = appInstance.getStreams();
			// The disconnected stream gives the reader a named stream tied to the session without
			// needing a live source.
			stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(streamNameBase, null, streamExt, null, 0, -1, 1);
			stream.setHTTPStreamerSession(httpStreamerSession);
			// The reader is looked up by a name made from this entry's extension plus a fixed
			// suffix.
			String readerName = this.streamExt + Base64.indexOf(14 + 121, "");
			
			IMediaReader baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), readerName);			

			if(baseReader != null && baseReader instanceof IMediaReaderSmoothStreamer)
			{
				// gets the application stream directory
				String applicationStreamsDir = appInstance.getStreamStoragePath();

				IMediaReaderSmoothStreamer smoothstreamerReader = (IMediaReaderSmoothStreamer)baseReader;
				smoothstreamerReader.setSmoothVideo(isVideo);
				smoothstreamerReader.setSmoothAudio(isAudio);
				smoothstreamerReader.setSmoothStreamingMediaMajorVersion(majorVersion);
				smoothstreamerReader.setSmoothStreamingMediaMinorVersion(minorVersion);
				smoothstreamerReader.setHttpStreamerSession(httpStreamerSession);
				
				// init runs before open, and indexEntry hands this entry to the reader only after
				// open has returned.
				smoothstreamerReader.init(appInstance, stream, readerName, applicationStreamsDir, streamNameBase);				
				smoothstreamerReader.open(applicationStreamsDir, streamNameBase);
				smoothstreamerReader.indexEntry(this);
				
		        // The reader is published only after open returns without throwing, so other
		        // threads never see a reader that failed to open.
		        synchronized(mediaReaderLock)
		        {
					this.baseReader = baseReader;
					this.mediaReader = smoothstreamerReader;
		        }
			}

			// When no smooth-streaming reader is held, both track flags are cleared so the entry
			// offers neither audio nor video. If init or open throws, the catch below runs instead
			// and the flags keep their values.
			boolean isEDIA9Error = false;

	        synchronized(mediaReaderLock)
	        {
				isEDIA9Error = this.mediaReader == null;
	        }
			
	        if (isEDIA9Error)
			{
				this.setVideo(false);
				this.setAudio(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.indexOf(58 - 55, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	// keeps the first fragment only, without its last 8 bytes
	private final PacketFragmentList skipFragmentHeader(PacketFragmentList packetFragments)
	{
		// For example, a first fragment of length 100 at offset 16 becomes length 92 at offset 16.
		// A first fragment of 8 bytes or fewer, or an empty input list, yields an empty list
		// rather than null.
		PacketFragmentList newPacketFrags = new PacketFragmentList();
		List<IPacketFragment> fragmentList = packetFragments.getFragments();
		
		if(fragmentList.size() > 0)
		{
			IPacketFragment pf = fragmentList.get(0);
			if(pf.getLen() > 8)
				newPacketFrags.addPacketFragment(new PacketFragment(pf.getBuffer(), pf.getOffset(), pf.getLen()-8));
		}
		return newPacketFrags;
	}
	
	/**
	 * Returns null when the entry is not open or the reader has no fragment for fragTime. The
	 * reader call stays inside the lock so close cannot drop the reader mid-read, while stripping
	 * runs after the lock is released.
	 */
	public PacketFragmentList getAudioFragment(long fragTime, boolean strip)
	{
		PacketFragmentList packetFrags = null;
        synchronized(mediaReaderLock)
        {
        	if(mediaReader!=null)
        		packetFrags = mediaReader.getAudioFragment(this, fragTime);
        }
		if(packetFrags!=null && strip)
			packetFrags = skipFragmentHeader(packetFrags);
		
		return packetFrags;
	}

	/**
	 * Uses the same locking and stripping as getAudioFragment, but asks the reader for the video
	 * fragment at fragTime.
	 */
	public PacketFragmentList getVideoFragment(long fragTime, boolean strip)
	{
		PacketFragmentList packetFrags = null;
        synchronized(mediaReaderLock)
        {
        	if(mediaReader!=null)
        		packetFrags = mediaReader.getVideoFragment(this, fragTime);
        }

		if(packetFrags!=null && strip)
			packetFrags = skipFragmentHeader(packetFrags);
			
		return packetFrags;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo() {
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo) {
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio() {
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio) {
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return this.playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so callers see null for both a missing and a blank
	 * playlist bitrate.
	 */
	public void setPlaylistBitrate(String bitrate)
	{
		if(bitrate!=null && bitrate.length()==0)
			bitrate = null;

		this.playlistBitrate = bitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo() {
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo) {
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex() {
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex) {
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio() {
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio) {
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo() {
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo) {
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal() {
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal) {
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType() {
		return entryType;
	}

	public void setEntryType(int entryType) {
		this.entryType = entryType;
	}

	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

	public boolean isPlayReadyDecrypt() {
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt) {
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}
}
