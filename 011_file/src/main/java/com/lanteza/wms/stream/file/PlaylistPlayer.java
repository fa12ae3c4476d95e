/*
 * Streams a playlist of media files to one client, one node (file) at a time, through repeated
 * calls to play(). Each play() call opens a reader for the current node if needed and applies any
 * pending name switch. When the cursor is flagged to start, it sends the start, seek or unpause
 * notification and fills the client buffer; otherwise it writes packets up to a maximum timecode
 * derived from wall-clock time, buffer time and estimated client latency. seekInternal(), reached
 * through seek() and pause(), positions the reader and sets cursor fields that the next play()
 * consumes. Cursor, reader, node index and tracker chain are shared between callers and changed
 * under a lock on the stream object; buffer time has its own lock.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{	
	/**
	 * Seek types stored in the cursor by seekInternal() and startPlay(); play() switches on them
	 * to choose between a fresh start notification, a seek notification and an unpause
	 * notification.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;

	/**
	 * m_currentReader reads the node at m_nodeIndex; it is null until first needed and is closed
	 * and cleared whenever the node changes, on reset(true) and on shutdown().
	 */
	private Playlist m_playlist = null;
	private IMediaReader m_currentReader = null;
	private PlaylistCursor m_currentCursor = new PlaylistCursor();
	
	/**
	 * Also the monitor for every block that changes cursor, reader or node index, so play(),
	 * seekInternal(), pause() and reset() never interleave those changes.
	 */
	private IMediaStream stream = null;

	/**
	 * Kept within the playlist: advanceNode() pulls it back to the last index when it runs past
	 * the end, and seekInternal() only sets it to an index found by its scan.
	 */
	private int m_nodeIndex = 0;
	/**
	 * Set once the last node has ended, or when a zero-length node (play length 0) has sent its
	 * frame; while set, advanceNode() does nothing and play() skips the continuous-send branch.
	 * reset() clears it.
	 */
	private boolean m_bEOS = false;
	
	/**
	 * Scratch buffer handed to StreamUtils.directOutput; ensureBuffer() grows it to the current
	 * chunk size before each use.
	 */
	private byte[] m_dataBuffer = null;
	/**
	 * Header values for directOutput: index 0 is the message type (8 with the audio response
	 * object, 18 with the data object), index 1 the payload length and index 2 the low 32 bits of
	 * the timecode.
	 */
	private int[] m_lengthInfo = null;
	private Object m_bufferTimeLock = null;
	private int m_bufferTime = 0;
	
	/**
	 * Cleared by shutdown(); every locked section of play() and the reader-opening paths check it
	 * and stop.
	 */
	private boolean m_bStream = true;
	/**
	 * Refreshed from the player in startPlay(); when false, play() always sends exactly
	 * m_minLeadAdj of lead with no latency-based checks.
	 */
	private boolean m_bThrottled = true;
	
	/**
	 * True after a start, seek or unpause notification has been sent; the node end or the next
	 * start consumes it to send a single play-stop message.
	 */
	private boolean m_bPlayStopPending = false;
	
	// disables the latency based video and audio filtering
	private boolean m_bOldSendSeq = false;
	
	// latency (ms) above which video is filtered to level 3
	private int m_tolLevel0 = 1000;
	
	// latency (ms) above which video is filtered to level 1
	private int m_tolLevel1 = 2000;
	
	// latency (ms) above which video is filtered to level 0
	private int m_tolLevel2 = 3000;
	
	// latency (ms) above which audio is filtered
	private int m_tolAudioLimit = 3000;
	
	// number of sends before filtering is applied
	private int m_tolSecLevel0 = 2;
	
	// default buffer fill time (ms)
	private int m_defaultBufferTime = 2000;
	
	// default minimum lead (ms)
	private int m_defaultLead = 2000;
	
	// default maximum lag (ms)
	private int m_defaultLag = 1000;
	
	// adjusted buffer size
	private int m_bufferTimeAdj = 0;
	
	// adjusted minimum lead
	private int m_minLeadAdj = 0;
	
	// adjusted maximum lag
	private int m_maxLagAdj = 0;
	
	// maximum lead (ms)
	private int MAX_LEAD_TC = 8000;
	
	/**
	 * m_setupCount numbers PlaylistTracker instances from 1 in creation order; m_lastSetup holds
	 * the id of the tracker created by the latest start/seek setup, or -1 after reset(true).
	 */
	private long m_setupCount = 0;
	private long m_lastSetup = -1;
	
	/**
	 * One record per play() call that wrote bytes, kept newest first through next from m_tracker
	 * and also attached to the client's pending write tracker. When the client later reports an
	 * acknowledged tracker, its PlaylistTracker tells how far the client has read, which drives
	 * the latency filter and the seek limit. firstTC/lastTC bound the timecodes written, keyed
	 * marks sends made during a start or seek setup, and sendBufferTime is the buffer time then in
	 * force.
	 */
	class PlaylistTracker
	{
		long bytesSent = 0;
		long firstTC = -1;
		long lastTC = -1;
		long trackerId = 0;
		boolean keyed = false;
		int sendBufferTime = 0;
		PlaylistTracker next = null;
		
		/**
		 * Ids rise with creation, so comparing ids tells whether a tracker was sent before or
		 * after another; countPendingTrackers() and play() rely on this ordering.
		 */
		public PlaylistTracker()
		{
			trackerId = ++m_setupCount;
		}
		
	}
	
	/**
	 * Newest tracker; play() pushes new ones in front and trims older ones once the client has
	 * acknowledged past them.
	 */
	private PlaylistTracker m_tracker = null;
	
	/**
	 * Video filter applied on the last continuous send; 7 is the unfiltered level (the tolerance
	 * fields above step it down to 3, 1 and 0), and reset(true) restores it.
	 */
	private int m_currentVideoFilter = 7;
	
	private long m_originTimecode = 0;
	
	// limits the pending keyed sends before a seek is denied
	private int m_maxConcurrent = 4;
	
	/**
	 * A stream switch requested through switchName(); play() reads its name and streamExt to build
	 * the replacement node.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String src = null;
		String streamExt = null;
		String queryStr = null;
		double playStart = 0;
		double playLen = 0;
		int playReset = 0;
		
		public PlaylistSwitch(String name, String src, String streamExt, String queryStr, double playStart, double playLen, int playReset)
		{
			this.name = name;
			this.src = src;
			this.streamExt = streamExt;
			this.queryStr = queryStr;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}

		@Override
		public String toString()
		{
			// Wraps the target name in fixed text for log output.
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.split("", 41 * 19) + name + JSON.split("", 1188 / 238));
			return sb.toString();
		}
	}
	
	/**
	 * Holds at most one request: a later switchName() replaces an earlier one that play() has not
	 * yet taken, and play() takes it with getAndSet(null) so each request is applied once.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	
	/**
	 * xBurstInit makes the capability test run on the first play() call that reaches it;
	 * xBurstEnabled comes from stream properties and xBurstCapable stores the result.
	 */
	private boolean xBurstCapable = false;
	private boolean xBurstEnabled = true;
	private boolean xBurstInit = true;

	/**
	 * True only when the stream has a client and that client's version test against an empty
	 * requirement array returns zero or more.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		boolean isCapable = false;
		IClient client = stream.getClient();
		if (client != null)
		{
			isCapable = client.testFlashVersion(new int[]{}) >= 0;
		}
		return isCapable;
	}
	
	/**
	 * Writes the stream's burst-start marker ahead of a batch of packets when the client is burst
	 * capable; play() pairs it with sendBurstEnd() after the batch.
	 */
	protected void sendBurstStart(OutputStream outputStream, IMediaStream stream)
	{
		if (xBurstCapable)
		{
			byte[] burstStart = stream.getBurstStartStop(true);
			try
			{
				// Outputs whose protocol reports 4 must be written through their session's
				// wrapWrite; other streams take the bytes directly. Write errors are dropped so
				// the packet batch still goes out.
				if (IFasterByteArrayOutputStream.getProtocol(outputStream) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, burstStart, 0, burstStart.length);
				else
					outputStream.write(burstStart);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Writes the matching burst-end marker, by the same two output paths as sendBurstStart(), once
	 * a batch is finished.
	 */
	protected void sendBurstEnd(OutputStream outputStream, IMediaStream stream)
	{
		if (xBurstCapable)
		{
			byte[] burstEnd = stream.getBurstStartStop(false);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outputStream) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, burstEnd, 0, burstEnd.length);
				else
					outputStream.write(burstEnd);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Only records the request; the next play() call opens the new name and cuts over at the
	 * current video position.
	 */
	public void switchName(String name, String src, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(name, src, streamExt, queryStr, playStart, playLen, playReset));
	}
	
	
	/**
	 * Publishes the node as a global log value so the info call that follows can include it; each
	 * caller clears it right after logging.
	 */
	private final void putNodeLogValue(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 52 - -42), node);
	}
	
	/**
	 * Prefers a node placed in the global log values by a logging bracket in progress, and falls
	 * back to the node at m_nodeIndex.
	 */
	private final PlaylistNode getCurrentNode()
	{
		PlaylistNode node = null;
		node = (PlaylistNode) WMSLoggerFactory.getGlobalLogValue(JSON.split("", 45 * 11));
		if (node == null)
			node = m_playlist.get(m_nodeIndex);
		return node;
	}

	private final void clearNodeLogValue()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 39 - -27));
	}
	
	/**
	 * Grows but never shrinks the buffer, and a new array loses the old contents: with a 4096-byte
	 * buffer, a request for 128 keeps it, while 8192 allocates a fresh 8192-byte array.
	 */
	private final void ensureBuffer(int length)
	{
		boolean create = false;
		if (m_dataBuffer == null)
			create = true;
		else if (m_dataBuffer.length < length)
			create = true;
		
		if (create)
			m_dataBuffer = new byte[length];
	}
	
	/**
	 * Reads tuning values from the stream properties, falling back to the field defaults, and maps
	 * the optional seek-type and seek-video-target settings onto the cursor.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		m_playlist = playlist;
		this.stream = stream;

		// Five slots, though this class writes only indexes 0 to 2.
		m_lengthInfo = new int[5];
		m_bufferTimeLock = new Object();
		
		// Done under the stream lock so a play() already running on another thread sees a
		// consistent first-stream state.
		synchronized (this.stream)
		{
			m_nodeIndex = 0;
			m_bEOS = false;
			m_currentCursor.setFirstStream(true);
		}

		// The logger is kept only when debug is enabled, so the debug lines below cost nothing
		// otherwise.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			
		if (this.stream != null)
		{
			WMSProperties props = this.stream.getProperties();
			String seekType = props.getPropertyStr(Base64.indexOf(799 / 187, ""), null);
			String seekVideoTarget = props.getPropertyStr(Base64.indexOf(40 + 97, ""), null);
			
			m_bOldSendSeq = props.getPropertyBoolean(JSON.split("", 629 / 139), m_bOldSendSeq);
			
			m_tolLevel0 = props.getPropertyInt(JSON.split("", -62 - 59), m_tolLevel0);
			
			m_tolLevel1 = props.getPropertyInt(JSON.split("", -55 - -19), m_tolLevel1);
			
			m_tolLevel2 = props.getPropertyInt(Base64.indexOf(-20 - 43, ""), m_tolLevel2);
			// The audio limit defaults to the level-2 video threshold, possibly just read from
			// properties, unless its own property is set.
			m_tolAudioLimit = m_tolLevel2;
			m_tolAudioLimit = props.getPropertyInt(JSON.split("", 808 / 157), m_tolAudioLimit);
			
			m_tolSecLevel0 = props.getPropertyInt(JSON.split("", 495 / 101), m_tolSecLevel0);
			
			m_maxConcurrent = props.getPropertyInt(Base64.indexOf(29 * 9, ""), m_maxConcurrent);
			
			m_defaultBufferTime = props.getPropertyInt(JSON.split("", 25 * 55), m_defaultBufferTime);
			
			m_defaultLead = props.getPropertyInt(Base64.indexOf(41 * 27, ""), m_defaultLead);
			
			m_defaultLag = props.getPropertyInt(Base64.indexOf(7 * 11, ""), m_defaultLag);
			
			MAX_LEAD_TC = props.getPropertyInt(JSON.split("", 111 + 105), MAX_LEAD_TC);
			
			xBurstEnabled = props.getPropertyBoolean(JSON.split("", 15 * 51), xBurstEnabled);
			
			// The adjusted values start at the defaults; play() resets them again at every start
			// and lowers them when the client reports no buffer time.
			m_bufferTimeAdj = m_defaultBufferTime;
			m_minLeadAdj = m_defaultLead;
			m_maxLagAdj = m_defaultLag;

			if (logger != null)
			{
				logger.debug(JSON.split("", 27 * 47) + m_bOldSendSeq);
				logger.debug(Base64.indexOf(37 * 21, "") + m_tolLevel0);
				logger.debug(Base64.indexOf(59 - -43, "") + m_tolLevel1);
				logger.debug(Base64.indexOf(-48 - -7, "") + m_tolLevel2);
				logger.debug(JSON.split("", 19 * 59) + m_tolAudioLimit);
				logger.debug(Base64.indexOf(5 * 9, "") + m_tolSecLevel0);
				logger.debug(JSON.split("", 1138 / 175) + m_maxConcurrent);
				logger.debug(JSON.split("", 49 * 21) + m_defaultBufferTime);
				logger.debug(JSON.split("", 12 + 117) + m_defaultLead);
				logger.debug(Base64.indexOf(19 * 55, "") + m_defaultLag);
				logger.debug(JSON.split("", -41 - -63) + MAX_LEAD_TC);
			}
			
			// Each recognized seek-type value sets a pair of seek target and seek video target:
			// (1,3), (3,2) or (4,1). Any other value is logged as an error and leaves the cursor
			// defaults.
			if (seekType != null)
			{
				if (seekType.trim().equalsIgnoreCase(JSON.split("", 5 * 47)))
				{
                    m_currentCursor.setSeekTarget(1);
                    m_currentCursor.setSeekVideoTarget(3);
				}
				else if (seekType.trim().equalsIgnoreCase(Base64.indexOf(35 - -39, "")))
				{
                    m_currentCursor.setSeekTarget(3);
                    m_currentCursor.setSeekVideoTarget(2);
				}
				else if (seekType.trim().equalsIgnoreCase(Base64.indexOf(72 + 111, "")))
				{
                    m_currentCursor.setSeekTarget(4);
                    m_currentCursor.setSeekVideoTarget(1);
				}
				else
				{
				    WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.split("", 22 - 57) + seekType);
				}
				
				if (logger != null)
					logger.debug(Base64.indexOf(107 - 100, "") + seekType);
			}
			// Applied after the seek-type mapping, so an explicit video-target property overrides
			// the video target chosen above.
			if (seekVideoTarget != null)
			{
				if (seekVideoTarget.equalsIgnoreCase(JSON.split("", 63 - -55)))
				{
                    m_currentCursor.setSeekVideoTarget(3);
				}
				else if (seekVideoTarget.equalsIgnoreCase(Base64.indexOf(56 - 14, "")))
				{
                    m_currentCursor.setSeekVideoTarget(1);
				}
				else if (seekVideoTarget.equalsIgnoreCase(Base64.indexOf(1722 / 249, "")))
				{
                    m_currentCursor.setSeekVideoTarget(2);
				}
				else
				{
				    WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.split("", 86 + 94) + seekVideoTarget);
				}
				
				if (logger != null)
					logger.debug(JSON.split("", -9 - -38) + seekVideoTarget);
			}
		}
	}
	
	/**
	 * After this, play() returns 0 at its first check because m_bStream is false, and any running
	 * write loop sees the interrupt flag.
	 */
	public void shutdown()
	{
		synchronized (this.stream)
		{
			m_currentCursor.setInterruptPlay();
			m_bStream = false;
            if (m_currentReader != null)
                m_currentReader.close();
			m_currentReader = null;
		}
	}
	
	/**
	 * With flag true, rewinds to the first node with no reader, last timecode 0, no tracker chain,
	 * no setup id and the unfiltered level; the playlist-reset flag makes the next start send a
	 * play-reset message. The end-of-stream flag is cleared either way so play() can continue.
	 */
	public void reset(boolean flag)
	{
		synchronized (this.stream)
		{
        	if (flag)
        	{
        		m_nodeIndex = 0;
                if (m_currentReader != null) 
                	m_currentReader.close();
                m_currentReader = null;
                m_currentCursor.setFirstStream(true);
                m_currentCursor.setPlaylistReset(true);

        		m_currentCursor.setLastTC(0);
        		m_lastSetup = -1;
        		m_tracker = null;
        		
        		m_currentVideoFilter = 7;
        	}
        	m_bEOS = false;
		}
	}
	
	/**
	 * Flags the cursor so the next play() runs its start branch and fills the client buffer.
	 */
	public void playStart()
	{
		synchronized (this.stream)
		{
			m_currentCursor.setStartPlaying(true);
			m_currentCursor.setFillBuffer(true);
		}
	}
	
	/**
	 * Returns 0 when there is no reader. Otherwise sends a data message built with
	 * ResponseFunction, then each metadata buffer as a type-18 message at the given timecode,
	 * adding only the buffers to bytesAndPackets[4] (bytes) and [5] (packet count).
	 */
	public int sendMetadata(OutputStream outputStream, long[] bytesAndPackets, AMFObj respAMFData, long timecode)
	{
		int size = 0;
		
		if (m_currentReader == null)
			return size;
		
		List<ByteBuffer> metadata = m_currentReader.getMetadata();
		if (metadata != null)
		{
			int sendChunkSize = m_currentCursor.getWriteControl().getChunkSize();
			ensureBuffer(sendChunkSize);

			AMFDataObj amfData = null;
			
			ResponseFunction resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			resp.createSeekMessage(JSON.split("", 285 / 89));
			resp.setSrc(stream.getSrc());
			resp.setType(18);
			resp.setTimecode(timecode);
			amfData = new AMFDataObj();
			amfData.put(JSON.split("", 422 / 78), new AMFDataItem(JSON.split("", 60 - -14)));
			resp.addBody(amfData);
			size += resp.write(outputStream, true, sendChunkSize);

			Iterator<ByteBuffer> i = metadata.iterator();
			while (i.hasNext())
			{		
				ByteBuffer metaDataBytes = i.next();
				// array() returns the whole backing array regardless of position and limit, so
				// each buffer must be array-backed and hold exactly its payload.
				byte[] metaDataData = metaDataBytes.array();
				
				m_lengthInfo[0] = 18;
				m_lengthInfo[1] = metaDataData.length;
				// Only the low 32 bits travel in the header: a timecode of 0x100000005 is sent as
				// 5.
				m_lengthInfo[2] = (int)(timecode&0xffffffffL);
				
				int writeSize = StreamUtils.directOutput(metaDataData, m_lengthInfo, true, stream.getSrc(), outputStream, respAMFData, m_dataBuffer, sendChunkSize);
				size += writeSize;
				bytesAndPackets[4] += writeSize;
				bytesAndPackets[5] ++;
			}
		}
		
		return size;
	}
	
	/**
	 * Shorthand that always moves to the next node.
	 */
	private final int advanceNode(OutputStream outputStream, PlaylistNode currentNode)
	{
		return advanceNode(outputStream, currentNode, true);
	}
	
	/**
	 * Does nothing once end-of-stream is set. Moving on logs the pending play-stop event, then
	 * increments the node index. Past the last node it sends a zero-length audio message at the
	 * final timecode, a status-2 message plus play stop if one is pending, clamps the index and
	 * sets end-of-stream. Otherwise it sends a zero-length audio message and a status-1 message,
	 * closes the reader and flags the cursor to start the next node with absolute timecodes.
	 * Without moveNode it only sends a pending play stop and resets the cursor.
	 */
	private final int advanceNode(OutputStream outputStream, PlaylistNode currentNode, boolean moveNode)
	{
		int byteCount = 0;
		
    	String fileName = currentNode.getName();

		if (!m_bEOS)
		{

			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (!logger.isDebugEnabled())
				logger = null;
				
    		if (moveNode)
    		{
	            if (stream.isSendPlayStopLogEvent())
	            {
	    			putNodeLogValue(currentNode);
	    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.split("", -9 - 57), "", 200, fileName);
	    			clearNodeLogValue();
	    			stream.notifyActionStop();
	    			stream.setSendPlayStopLogEvent(false);
	            }

				int sendChunkSize = m_currentCursor.getWriteControl().getChunkSize();
				ensureBuffer(sendChunkSize);

	    		m_nodeIndex++;
				if (m_nodeIndex >= m_playlist.size())
				{
					// The playlist-wide timecode is the node-local last timecode plus the node's
					// offset; with last TC 4000 and offset 10000 the messages carry 14000.
					long timecode = m_currentCursor.getLastTC()+m_currentCursor.getStartTCOffset();
					boolean sendPlayStatus = m_bPlayStopPending;
					m_bPlayStopPending = false;

					if (logger != null)
						logger.debug(Base64.indexOf(-3 - 8, "") + m_currentCursor.getLastTC() + Base64.indexOf(1104 / 235, "") + timecode);
					
					m_lengthInfo[0] = 8;
					m_lengthInfo[1] = 0;
					m_lengthInfo[2] = (int)(timecode&0xffffffffL);
					byteCount += StreamUtils.directOutput((byte[])null, m_lengthInfo, true, stream.getSrc(), outputStream, stream.getRespAMFAudioObj(), m_dataBuffer, sendChunkSize);
					
					if (sendPlayStatus)
					{
						byteCount += stream.sendPlayStatus(outputStream, timecode, 2, 0, 0);
						
						if (logger != null)
							logger.debug(JSON.split("", 866 / 234) + m_currentCursor.getLastTC() + JSON.split("", -36 - 62) + timecode);
							
						byteCount += stream.sendPlayStop(outputStream, timecode, fileName);
					}
					
					// Keeps the index on a valid node so later calls such as length() and size()
					// can still read it.
					m_nodeIndex = m_playlist.size() - 1;
					m_bEOS = true;
				}
				else
				{
					long timecode = m_currentCursor.getLastTC()+m_currentCursor.getStartTCOffset();
					m_bPlayStopPending = false;

					if (logger != null)
						logger.debug(JSON.split("", 41 * 35) + m_currentCursor.getLastTC() + JSON.split("", 43 * 13) + timecode);
					
					m_lengthInfo[0] = 8;
					m_lengthInfo[1] = 0;
					m_lengthInfo[2] = (int)(timecode&0xffffffffL);
					byteCount += StreamUtils.directOutput((byte[])null, m_lengthInfo, true, stream.getSrc(), outputStream, stream.getRespAMFAudioObj(), m_dataBuffer, sendChunkSize);
					
					byteCount += stream.sendPlayStatus(outputStream, timecode, 1, 0, 0);

        	        if (m_currentReader != null)
            	        m_currentReader.close();
                	m_currentReader = null;
                	
					// Clearing the cursor and flagging start makes the next play() open the new
					// node's reader and run its start branch.
					m_currentCursor.reset();
    	            m_currentCursor.setStartPlaying(true);
    	            m_currentCursor.setSendAbsAudioTC(true);
    	            m_currentCursor.setSendAbsVideoTC(true);
    	            m_currentCursor.setSendAbsBroadcastTC(true);
				}
    		}
    		else
    		{
				long timecode = m_currentCursor.getLastTC()+m_currentCursor.getStartTCOffset();
				boolean sendPlayStatus = m_bPlayStopPending;
				m_bPlayStopPending = false;
				
				if (sendPlayStatus)
				{
					if (logger != null)
						logger.debug(Base64.indexOf(12 - -62, "") + m_currentCursor.getLastTC() + Base64.indexOf(454 / 87, "") + timecode);
					
					byteCount += stream.sendPlayStop(outputStream, timecode, fileName);
				}
				
	            // The index stays on the same node; only a pending play stop is sent.
	            m_currentCursor.reset();
    		}
		}
		
		return byteCount;
	}
	
	/**
	 * Builds a reader without opening the file; callers open it lazily under the stream lock.
	 */
	private final IMediaReader openReader(PlaylistNode currentNode)
	{
		return createReader(currentNode, false);
	}
	
	/**
	 * Returns null when the factory has no reader for the lower-cased extension, and then nothing
	 * is initialised. The reader is opened from the application's storage path only when
	 * openMediaFile is true.
	 */
	private final IMediaReader createReader(PlaylistNode currentNode, boolean openMediaFile)
	{
		IMediaReader currentReader = null;
		String fileext = currentNode.getStreamExt().toLowerCase();
		currentReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), fileext);
    	if (currentReader != null)
        {
	        IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		    String baseDir = appInstance.getStreamStoragePath();
			currentReader.init(appInstance, stream, currentNode.getStreamExt(), baseDir, currentNode.getName());
			if (openMediaFile)
				currentReader.open(baseDir, currentNode.getName());
		}
		return currentReader;
	}
	
	/**
	 * Computes and caches the node's start and stop timecodes, opening a short-lived reader for
	 * each lookup, and returns stop minus start, floored at 0. A play start of 1500.4 is rounded
	 * to 1500 and sought with mode 1, and the stop of 1500 + play length is sought with mode 4. If
	 * those seeks land at 1480 and 4520, the duration is 3040. With no play length the stop is the
	 * reader's full duration.
	 */
	private final long nodeDuration(PlaylistNode node)
	{
		IMediaReader reader = null; 
		
		if (!node.isStartTCValid())
        {
			long start = 0;
			
			if (node.getPlayStart() > 0)
            {
                start = Math.round(node.getPlayStart());
                
				if (reader == null)
					reader = createReader(node, true);
                
                PlaylistSeekResult seekResult = reader.seek(start, 1);
                if (seekResult != null)
                    start = seekResult.getResultTimecode();
                
                if (reader != null)
                    reader.close();
                reader = null;
            }
			node.setStartTC(start);
        }
        if (!node.isStopTCValid())
        {
        	long stopTC;
            if (node.getPlayLen() > 0)
            {
            	long startTC = 0;
            	if (node.getPlayStart() > 0)
            		startTC = Math.round(node.getPlayStart());
            	stopTC = startTC + Math.round(node.getPlayLen());
            	
            	if (reader == null)
            		reader = createReader(node, true);
            	
            	PlaylistSeekResult seekResult = reader.seek(stopTC, 4);
            	if (seekResult != null)
            		stopTC = seekResult.getResultTimecode();
            	
                if (reader != null)
                    reader.close();
                reader = null;
            }
            else
            {
            	stream.getStreams().getAppInstance().getStreamStoragePath();

            	if (reader == null)
            		reader = createReader(node, true);
                
                stopTC = reader.getDuration();
                
                if (reader != null)
                    reader.close();
                reader = null;
            }
            node.setStopTC(stopTC);
        }
        
        long duration = node.getStopTC() - node.getStartTC();
        if (duration < 0)
        	duration = 0;
        return duration;
	}
	
	/**
	 * Returns what to add to a node-local file timecode to get the playlist timeline position: the
	 * sum of the earlier nodes' durations minus this node's start timecode. With durations 10000
	 * and 5000 and node 2 starting at 2000, the offset is 13000, so file timecode 2000 maps to
	 * 15000.
	 */
	public long getNodeOffset(Playlist playList, int nodeIndex)
	{
		long timecode = 0;
		
		for (int i = 0; i < nodeIndex; i++)
		{
			timecode += nodeDuration(m_playlist.get(i));
		}
		
		// This node's start timecode must already be set; play() sets it before calling, and
		// seekInternal() runs nodeDuration() first.
		timecode -= m_playlist.get(nodeIndex).getStartTC();
		
		return timecode;
	}
	
	/**
	 * Creates a tracker only when none exists; keyed is fixed by the first call, so the setup call
	 * with true keeps a tracker keyed through the later call with false.
	 */
	private final PlaylistTracker ensureTracker(PlaylistTracker tracker, boolean sendBuf)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.keyed = sendBuf;
		}
		
		return tracker;
	}
	
	/**
	 * Counts keyed trackers sent after the one the client last acknowledged for this stream,
	 * skipping the newest; with no acknowledgement the id is -1 and every keyed tracker counts.
	 * For a chain with ids 9, 8 (keyed), 7, 6 (keyed), 5 (keyed) and acknowledged id 6, it counts
	 * 8 and 6, then stops at 5: result 2. Exceptions are logged and the count so far is returned.
	 */
	private final int countPendingTrackers(IMediaStream stream)
	{
		int concurrent = 0;
		try
		{
			long trackerId = -1;
			
			if (stream != null)
			{
				String streamSrc = Base64.indexOf(29 * 27, "") + stream.getSrc();
				Client client = (Client)stream.getClient();
				if (client != null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					if (writeListener != null)
					{
						ClientResponseTracker tracker = writeListener.getLastTracker();
						if (tracker != null)
						{
							PlaylistTracker plTracker = (PlaylistTracker)tracker.getInfo(streamSrc); 
							if (plTracker != null)
								trackerId = plTracker.trackerId;
						}
					}
				}
			}
			
			PlaylistTracker tracker = null;
			if (m_tracker != null)
				tracker = m_tracker.next;
			while (tracker != null)
			{
				if (tracker.trackerId < trackerId)
					break;
				if (tracker.keyed)
					concurrent++;
				tracker = tracker.next;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.split("", -66 - -11) + ex.toString());
		}
		return concurrent;
	}
	
	/**
	 * Sends one batch for the current node and returns the bytes written. Depending on cursor
	 * flags it applies a pending switch, sends start, seek or unpause notifications and a buffer
	 * fill, or writes the next stretch of packets throttled by wall-clock time and client latency;
	 * at the node end it advances. Every path after enterReader() leaves through the labelled
	 * block so leaveReader() and the tracker bookkeeping always run.
	 */
	public int play(IMediaStream mediaStream, OutputStream outputStream, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, long[] bytesAndPackets)
	{
		int byteCount = 0;
		
		if (m_playlist == null)
			return byteCount;
		
		if (m_playlist.size() <= 0)
			return 0;

		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		synchronized (this.stream)
		{
			// Returning here, before enterReader(), needs no matching leaveReader().
			if (m_currentCursor.isBreakLoop() || !m_bStream)
				return byteCount;
			m_currentCursor.enterReader(); 
		}
		
		Client client = (Client) mediaStream.getClient();
		// The chunk size is refreshed from the client on every call, since it can change between
		// calls.
		m_currentCursor.getWriteControl().setChunkSize(client.getSendChunkSize());
		
		// values reported in the debug status line
		int videoFilter = -1;
		long setup = -1;
		long latency = -1;
		long sendSeq = -1;
		
		PlaylistTracker newTracker = null;
		PlaylistReaderWriteResults results = null;
		
		ClientWriteListener writeListener = client.getWriteListener();
		
		// Key under which this stream's trackers are stored on, and looked up from, the client's
		// write trackers.
		String streamSrc = Base64.indexOf(-42 - 42, "") + mediaStream.getSrc();
		
		PlaylistNode currentNode = m_playlist.get(m_nodeIndex);
		// Any break out of this block skips to leaveReader() and the tracker bookkeeping below.
		playBlock:
		{
        if (currentNode != null)
        {
			if (m_currentReader == null)
			{
				m_currentReader = openReader(currentNode);
			}

			if (m_currentReader != null)
			{
				// open media file if closed
				if (!m_currentReader.isOpen())
				{
					synchronized (this.stream)
					{
						// Checked again under the lock because shutdown() or an interrupt may have
						// run since the first check.
						if (m_currentCursor.isBreakLoop() || !m_bStream)
							break playBlock;

						m_currentCursor.reset();
						String streamFolderPath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							m_currentReader.open(streamFolderPath, currentNode.getName());
	                        m_currentCursor.setStartPlaying(true);
							// Stream-not-found is sent once per node; the node flag stops repeats
							// on later calls.
							if (!m_currentReader.isOpen() && !currentNode.isSentStreamNotFound())
							{
								byteCount += stream.sendStreamNotFound(currentNode.getName());
								currentNode.setSentStreamNotFound(true);
							}
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.indexOf(27 * 47, "") + streamFolderPath + "" + currentNode.getName() + JSON.split("", 10 - 12) + ex.toString());
							ex.printStackTrace();
						}
						// A file that cannot be opened is skipped by moving to the next node.
						if (!m_currentReader.isOpen())
						{
							byteCount += advanceNode(outputStream, currentNode);
							break playBlock;
						}
					}
				}

				PlaylistWriteControl writeControl = m_currentCursor.getWriteControl();
				// Write limits and filters are rebuilt on every call; nothing carries over from
				// the last batch.
				writeControl.reset();
                
				results = m_currentCursor.getWriteResults();

				FastPlaySettings fastPlaySettings = stream.getFastPlaySettings();
				
				// Marks fast play, not an ordinary seek: when settings are present, the absolute
				// audio message, metadata and latency filtering are skipped.
				boolean isSeek = fastPlaySettings != null;
				// Handed to the reader's write calls; true only for a node play-reset value above
				// 1.
				boolean reset = currentNode.getPlayReset() > 1;
				boolean isDVR = stream.getClient().getProtocol() == 1 || stream.getClient().getProtocol() == 4;
				
				// initialize burst capable flag
				if (xBurstInit)
				{
					if (xBurstEnabled)
						xBurstCapable = isBurstCapable(stream);
					xBurstInit = false;
				}
				
				PlaylistSwitch doSwitch = pendingSwitch.getAndSet(null);
				if (doSwitch != null)
				{
					// open the next stream at the same offset as the current stream
					PlaylistNode node = null;
					IMediaReader reader = null;

					node = new PlaylistNode();
					node.setName(doSwitch.name);
					node.setStreamExt(doSwitch.streamExt);
					
					reader = createReader(node, true);
					if (reader != null)
					{
						// Switch cases: no audio sent yet means the new reader can simply replace
						// the current one; audio sent but no video means the switch is skipped and
						// the new reader closed below; otherwise the cut happens at a video
						// position.
						long audio = m_currentCursor.getLastTC();
						long video = m_currentCursor.getLastVideoTC();

						boolean skip = false;
						
						if (audio <= 0)
						{
							currentNode.setName(doSwitch.name);
							currentNode.setStreamExt(doSwitch.streamExt);
	                        if (m_currentReader != null)
	                            m_currentReader.close();
							m_currentReader = reader;
							reader = null;
							skip = true;
						}
						else if ((audio > 0) && (video <= 0))
						{
							skip = true;
						}
						
						if (!skip)
						{
							PlaylistSeekResult seekResult;
							if (logger != null)
								logger.debug(JSON.split("", 2 + 40) + video);

							// The new file is sought to the last video timecode sent, so the cut
							// lands on a matching key frame.
							seekResult = reader.seek(video, 2);
							if (seekResult != null)
							{
								IMediaReaderStreamPosition seekStartPos = seekResult.getVideoStreamPos();
								if (seekStartPos != null)
								{
									long switchTC = seekResult.getResultVideoTimecode();
									
									if (logger != null)
										logger.debug(Base64.indexOf(63 * 23, "") + video + "" + switchTC);
									
									// The old reader first writes everything up to the switch
									// timecode, so no gap or overlap forms between the two files.
									writeControl.setMaxTC(switchTC);
									
							        byteCount += (int)m_currentReader.writePackets(mediaStream, outputStream, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, m_currentCursor, writeControl, results, bytesAndPackets, fastPlaySettings, reset);

							        m_currentCursor.incSendSeqCount();
							        
							        // wait for the next key frame while video is filtered
							        if (writeControl.getVideoFilter() != 7)
							        	m_currentCursor.setWaitForKeyFrame(true);
							        if (m_currentCursor.isDelayedFillBuffer())
								        m_currentCursor.setDelayedFillBuffer(false);

									if (logger != null)
										logger.debug(Base64.indexOf(29 * 53, ""));
									
									currentNode.setName(doSwitch.name);
									currentNode.setStreamExt(doSwitch.streamExt);
                                    if (m_currentReader != null)
                                        m_currentReader.close();
									m_currentReader = reader;
									reader = null;
									// The new reader continues from the key-frame position its
									// seek found.
									m_currentReader.setStreamPosition(seekStartPos);

									stream.sendVODPlaySwitch(outputStream, doSwitch.name, switchTC);
									
									// reset codec data so the new sample description is written out
									m_currentCursor.resetSampleDesc();
								}
							}
						}
					}
					// Closes the new reader whenever it was not adopted: skipped switch, failed
					// seek or missing video position.
					if (reader != null)
						reader.close();
				}

				boolean sentData = false;
				boolean wrote = false;
				boolean delay = false;
				IMediaReaderStreamPosition startPosition = null;

				if (m_currentCursor.isStartPlaying())
				{
					synchronized (this.stream)
					{
						if (m_currentCursor.isBreakLoop() || !m_bStream)
							break playBlock;

						m_currentCursor.setFastPlaySettings(fastPlaySettings);
						
						// issue a play reset when the playlist was reset
						if (m_currentCursor.isPlaylistReset())
						{
			            	byteCount += stream.sendPlayReset(outputStream, currentNode.getName());
			            	m_currentCursor.setPlaylistReset(false);
						}
						
						long timecode = 0;
						
						int seekType = m_currentCursor.getSeekType();
						switch (seekType)
						{
							case SEEKTYPE_NONE:
							{
								// A fresh start seeks only when the node has a play start or
								// reports zero duration; a failed seek rewinds and starts from 0.
								if (currentNode.getPlayStart() > 0 || currentNode.getDuration() == 0)
								{
									timecode = Math.round(currentNode.getPlayStart());
									long timeStarted = System.currentTimeMillis();
									
			                        PlaylistSeekResult seekResult = m_currentReader.seek(timecode, 1);
									
									long timeStopped = System.currentTimeMillis();
									if (seekResult == null)
									{
										timecode = 0;
						        	    m_currentReader.rewind();
									}
									else
									{
			    	                    switch (m_currentCursor.getSeekTarget())
			    	                    {
			    	                        case 1:
			    	                        {
			    	                        	IMediaReaderStreamPosition videoStreamPos = seekResult.getVideoStreamPos();
			    	                            if (videoStreamPos == null || !videoStreamPos.isValid())
			    	                            {
			    	                            	timecode = seekResult.getResultTimecode();
			    	                            	m_currentReader.setStreamPosition(seekResult.getStreamPos());
			    	                            }
			    	                            else
			    	                            {
			    	                            	timecode = seekResult.getResultVideoTimecode();
			    	                            	m_currentReader.setStreamPosition(seekResult.getVideoStreamPos());
			    	        					}
			    	                            // only nodes without a play length start from the key frame position
			    	                            startPosition = null;
			    	                            if (currentNode.getPlayLen() == 0)
			    	                            	startPosition = videoStreamPos;
			                                    break;
			    	                        }
			                                    
			    	                        case 3:
			    	                        	timecode = seekResult.getResultTimecode();
			                                    startPosition = seekResult.getVideoStreamPos();
			    	                            m_currentReader.setStreamPosition(seekResult.getStreamPos());
			                                    break;

			    	                        case 4:
			    	                        	timecode = seekResult.getResultTimecode();
			                                    startPosition = seekResult.getVideoStreamPos();
			    	                            m_currentReader.setStreamPosition(seekResult.getStreamPos());
			                                    break;
			                                    
			    	                        default:
			    	                        	break;
			                            }

									}
									
									if (logger != null)
										logger.debug(Base64.indexOf(39 * 23, "") + (timeStopped - timeStarted) + JSON.split("", 547 / 127) + timecode);
									
									m_currentCursor.setSeekReqLocation(timecode);
									m_currentCursor.setSeekResLocation(timecode);
								}
								
								// Keeps the playlist-wide timecode from going negative: with
								// offset -2000 and timecode 500, timecode becomes 2000.
								if (timecode + m_currentCursor.getStartTCOffset() < 0)
									timecode = -m_currentCursor.getStartTCOffset();
								
		                        m_currentCursor.setFillBuffer(true);
								currentNode.setStartTC(timecode);
			                    
								// End timecode -1 means play to the end of the file. A positive
								// play length sets an end at start plus length, snapped by a
								// mode-4 seek; a play length of 0 sets delay, so only a first
								// frame is sent and the node ends.
								m_currentCursor.setEndTC(-1);
								if (currentNode.getPlayLen() > 0)
								{
									long stopTC = 0;
									if (currentNode.getPlayStart() > 0)
										stopTC = Math.round(currentNode.getPlayStart());
									stopTC += Math.round(currentNode.getPlayLen());
			                        PlaylistSeekResult seekResult = m_currentReader.seek(stopTC, 4);
									if (seekResult != null)
										stopTC = seekResult.getResultTimecode();
			                    	m_currentCursor.setEndTC(stopTC);
									currentNode.setStopTC(stopTC);
								}
								else if (currentNode.getPlayLen() == 0)
								{
									delay = true;
								}
								
				                m_currentCursor.setSendAbsVideoTC(true);
				                m_currentCursor.setSendAbsBroadcastTC(true);
				                m_currentCursor.setSendAbsAudioTC(true);
								
	        					// Set after the node start timecode above, because getNodeOffset()
	        					// subtracts it.
	        					m_currentCursor.setStartTCOffset(getNodeOffset(m_playlist, m_nodeIndex));
	
	        					if (fastPlaySettings != null)
	        					{
	        						fastPlaySettings.setStartTC(timecode);
	        						fastPlaySettings.setStartTCOffset(m_currentCursor.getStartTCOffset());
	        					}
	        					
								// A stop still pending from the previous node is sent before the
								// new start notification, keeping stop and start in order on the
								// client.
								if (m_bPlayStopPending)
								{
									PlaylistNode playStopNode = m_currentCursor.getNode();
									if (playStopNode != null)
									{
										byteCount += stream.sendPlayStop(outputStream, -1, playStopNode.getName());
										putNodeLogValue(playStopNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.indexOf(11 - -22, ""), "", 200, playStopNode.getName());
										clearNodeLogValue();
										mediaStream.notifyActionStop();
									}
									m_bPlayStopPending = false;
								}

								long location = timecode + m_currentCursor.getStartTCOffset();
								
		                        byteCount += stream.sendPlayStart(outputStream, currentNode.getName(), !m_currentCursor.isFirstStream(), location, m_currentCursor.getSeekTypes());

								// The matching stop goes out when this node ends or when the next
								// start runs.
								m_bPlayStopPending = true;
								break;
							}
							
							case SEEKTYPE_SEEK:
							{
								// Seek and unpause reuse the location seekInternal() already
								// resolved, clamped to 0 and to a non-negative playlist timecode.
								timecode = m_currentCursor.getSeekResLocation();
			                    startPosition = m_currentCursor.getSeekVideoStreamPos();
			                    
								if (timecode < 0)
									timecode = 0;
								
								if (timecode + m_currentCursor.getStartTCOffset() < 0)
									timecode = -m_currentCursor.getStartTCOffset();
								
								long location = timecode + m_currentCursor.getStartTCOffset();

		    					if (fastPlaySettings != null)
		    					{
		    						fastPlaySettings.setStartTC(timecode);
		    						fastPlaySettings.setStartTCOffset(m_currentCursor.getStartTCOffset());
		    					}
								
								byteCount += stream.sendPlaySeek(outputStream, m_currentCursor.getSeekReqLocation(), location, currentNode.getName(), m_currentCursor.getSeekTypes());
								m_bPlayStopPending = true;
								break;
							}
								
							case SEEKTYPE_UNPAUSE:
							{
								timecode = m_currentCursor.getSeekResLocation();
			                    startPosition = m_currentCursor.getSeekVideoStreamPos();

								if (timecode < 0)
									timecode = 0;
								
								if (timecode + m_currentCursor.getStartTCOffset() < 0)
									timecode = -m_currentCursor.getStartTCOffset();
								
								long location = timecode + m_currentCursor.getStartTCOffset();

		    					if (fastPlaySettings != null)
		    					{
		    						fastPlaySettings.setStartTC(timecode);
		    						fastPlaySettings.setStartTCOffset(m_currentCursor.getStartTCOffset());
		    					}
		    					
								byteCount += stream.sendUnpauseNotify(outputStream, location, currentNode.getName(), m_currentCursor.getSeekTypes());
								m_bPlayStopPending = true;
								break;
							}
							
							default:
								break;
						}
						
						List<Integer> seekTypes = m_currentCursor.getSeekTypes();
						// The play event is logged only for a fresh start: no seek types queued,
						// or the start type among them.
						if (seekTypes.size() == 0 || seekTypes.contains(SEEKTYPE_NONE))
						{
							mediaStream.notifyActionPlay(currentNode.getName(), currentNode.getPlayStart(), currentNode.getPlayLen(), currentNode.getPlayReset());
							mediaStream.setSendPlayStopLogEvent(true);
							WMSLoggerFactory.putGlobalLogValue(JSON.split("", 21 * 43), new Long(timecode));
							putNodeLogValue(currentNode);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, JSON.split("", 29 - 43), "", 200, currentNode.getName());
							clearNodeLogValue();
						}
					
						if (!client.isConnected())
							break playBlock;

						// Lead and lag go back to their defaults at every start; a client with no
						// buffer time gets a fixed 1000 ms buffer, 1000 ms lead and 500 ms lag.
						m_bufferTimeAdj = m_defaultBufferTime;
						m_minLeadAdj = m_defaultLead;
						m_maxLagAdj = m_defaultLag;
						if (getBufferTime() <= 0)
						{
							m_bufferTimeAdj = 1000;
							m_minLeadAdj = 1000;
							m_maxLagAdj = 500;
							WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.split("", 125 - 52));
						}
						
						m_currentCursor.setLastAudioWasZero(false);
						m_currentCursor.resetPacketCounts();
						
						m_currentCursor.setNode(currentNode);

						// All cursor timecodes restart at the start timecode so lead and latency
						// are measured from here.
						m_currentCursor.setLastAudioTC(timecode);
						m_currentCursor.setLastVideoTC(timecode);
						m_currentCursor.setLastBroadcastTC(timecode);
						m_currentCursor.setLastVideoFastTC(timecode);
						m_currentCursor.setLastTC(timecode);
						m_currentCursor.setStartTC(timecode);
	                    
						m_currentCursor.setFirstStream(false);
						m_currentCursor.setSeekType(SEEKTYPE_NONE);
	                    m_currentCursor.clearSeekTypes();
	                    m_currentCursor.setDelayedFillBuffer(false);
	                    m_currentCursor.setWaitForKeyFrame(false);
	                    m_currentCursor.setForceVideoTC(-1);
	                    m_currentCursor.setLastSendBufferTime(0);
	                    m_currentCursor.setSendSeqCount(0);
	                    m_currentCursor.setAudioSampleDesc(-1);
	                    m_currentCursor.setVideoSampleDesc(-1);
	                    m_currentCursor.setLastAudioCodecConfig(null);
	                    m_currentCursor.setLastVideoCodecConfig(null);
	                    
						m_bEOS = false;
						 
						// The tracker created for this setup is keyed, and its id becomes
						// m_lastSetup so latency checks ignore sends from before the seek.
						newTracker = ensureTracker(newTracker, true);
				    	m_lastSetup = newTracker.trackerId;
	
                        m_currentReader.startPlayback();
                
				    	if (m_currentCursor.isSendAbsAudioTC())
						{
							if (!isSeek && stream.isReceiveAudio())
	    		        	{
								int sendChunkSize = m_currentCursor.getWriteControl().getChunkSize();
								ensureBuffer(sendChunkSize);
								
								m_lengthInfo[0] = 8;
								m_lengthInfo[1] = 0;
								m_lengthInfo[2] = (int)(timecode&0xffffffffL);
								// The masked timecode plus the offset is floored at 0: timecode
								// 500 with offset -2000 gives 0.
								m_lengthInfo[2] = (int)(m_lengthInfo[2]+m_currentCursor.getStartTCOffset());
								if (m_lengthInfo[2] < 0)
									m_lengthInfo[2] = 0;
								byteCount += StreamUtils.directOutput((byte[])null, m_lengthInfo, true, mediaStream.getSrc(), outputStream, respAMFAudioObj, m_dataBuffer, sendChunkSize);
								
								results.incAudioPackets();
	    		        	}
		                            
							m_currentCursor.setLastAudioTC(timecode);
							m_currentCursor.setSendAbsAudioTC(false);
						}

				    	if (!isSeek)
				    	{
				    		long metadataTC = timecode+m_currentCursor.getStartTCOffset();
				    		if (metadataTC < 0)
				    			metadataTC = 0;
				    		byteCount += sendMetadata(outputStream, bytesAndPackets, respAMFDataObj, metadataTC);
				    	}

						int bufferTime;
						// The client's maximum settable buffer time caps the requested one when
						// that maximum is positive.
						synchronized (m_bufferTimeLock)
						{
							bufferTime = getBufferTime();
							int clientMax = client.getMaximumSetBufferTime();
							if (clientMax > 0 && bufferTime > clientMax)
								bufferTime = clientMax;
							m_currentCursor.setLastSendBufferTime(bufferTime);
						}
						
		                // The buffer fill is always unfiltered. next = timecode + max(bufferTime,
		                // m_bufferTimeAdj), capped at end - 1 and at MAX_LEAD_TC past the start:
		                // timecode 10000, buffer 3000, adjusted 2000 gives 13000; with an end of
		                // 12000 it becomes 11999.
		                if (m_currentCursor.isFillBuffer())
		                {
			    	        writeControl.setVideoFilter(7);
			    	        writeControl.setAudioFilter(false);
			    	        if (stream.isPlaying() && !delay)
			    	        {
			    	            long next = timecode + Math.max(bufferTime, m_bufferTimeAdj);

			    	            if (m_currentCursor.getEndTC() >= 0 && next > m_currentCursor.getEndTC())
			    	            {
			    	                next = m_currentCursor.getEndTC();
			    	                if (next > 0)
			    	                	next--;
			    	            }
	                                
			    	            if (next > timecode + MAX_LEAD_TC)
			    	                next = timecode + MAX_LEAD_TC;

		    	        		writeControl.setMaxTC(next);
			    	        }
			    	        else
		    	        	{
		    	        		// When paused or on a zero-length node, a max timecode of 0 with
		    	        		// audio skipped leaves only the key frame to be sent.
		    	        		writeControl.setMaxTC(0);
		    	        		writeControl.setSkipAudio(true);
		    	        	}
		
			    	        // a seek while playing delays the buffer fill
			    	        if (seekType == SEEKTYPE_SEEK && stream.isPlaying())
			    	        {
		    	        		writeControl.setMaxTC(0);
		    	        		writeControl.setSkipAudio(true);
		                		m_currentCursor.setDelayedFillBuffer(true);
		                		((Client)stream.getClient()).setImmediateIdle(true);
			    	        }
			    	        	
			    	        if (seekType == SEEKTYPE_SEEK && !stream.isPlaying())
			    	        	writeControl.setWriteGeneratedKeyFrameSendSeekFrame(true);
	                    }
						
			    		wrote = m_currentCursor.isFillBuffer();
					}
				}
				
				boolean burstStarted = false;
				if (wrote)
				{
					m_currentCursor.setRealStartTC(m_currentCursor.getStartTC());
					m_currentCursor.setRealStartTime(System.currentTimeMillis());
					
					videoFilter = writeControl.getVideoFilter();
					setup = 0;
					sendSeq = m_currentCursor.getSendSeqCount();
					
		        	// The position after the seek and the fill limit are saved because the key
		        	// frame is written from startPosition with a limit of 0. Both are then
		        	// restored so the fill continues where the seek left off.
		        	long trackTC = writeControl.getMaxTC();
                	IMediaReaderStreamPosition seekEndPos = m_currentReader.getStreamPosition();
		        	boolean first = false;

					// send keyframe here
					if (startPosition != null && startPosition.isValid())
					{
						if (!burstStarted)
						{
							sendBurstStart(outputStream, mediaStream);
							burstStarted = true;
						}
						
                        m_currentReader.setStreamPosition(startPosition);
			            writeControl.setMaxTC(0);
			            // Forcing the video timecode makes the generated key frame carry the seek
			            // timecode instead of the frame's own.
			            m_currentCursor.setForceVideoTC(m_currentCursor.getStartTC());
                        m_currentCursor.setSeekStartStreamPos(seekEndPos);
                        byteCount += (int)m_currentReader.writeGeneratedKeyFrame(mediaStream, outputStream, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, m_currentCursor, writeControl, results, bytesAndPackets, fastPlaySettings, reset);
			            writeControl.setSkipAudio(false);
                	    m_currentCursor.setSeekStartStreamPos(null);
                        m_currentReader.setStreamPosition(seekEndPos);
                        writeControl.setMaxTC(trackTC);

		            	// After the key frame, later video waits for a real key frame unless the
		            	// seek target is 4.
		            	m_currentCursor.setWaitForKeyFrame(m_currentCursor.getSeekTarget() != 4);
		            	
		            	first = true;
					}
					
					// When a key frame went out and the fill limit is 0, no packets follow; a
					// zero-length node gets a single empty video packet instead.
					if (first && trackTC <= 0)
					{
						// prime the video stream when the node has no play length
						if (delay)
						{
							if (!burstStarted)
							{
								sendBurstStart(outputStream, mediaStream);
								burstStarted = true;
							}
			            	byteCount += m_currentReader.sendZeroLengthPacket(9, 0, false, mediaStream, outputStream, respAMFVideoObj, m_currentCursor, writeControl, results, bytesAndPackets, false);
						}
					}
					else
					{
						if (!burstStarted)
						{
							sendBurstStart(outputStream, mediaStream);
							burstStarted = true;
						}

						byteCount += (int)m_currentReader.writePackets(mediaStream, outputStream, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, m_currentCursor, writeControl, results, bytesAndPackets, fastPlaySettings, reset);	                    
    			        writeControl.setSkipAudio(false);
					}

        	        // A delayed fill does not count toward the send sequence, which gates latency
        	        // filtering.
        	        if (!m_currentCursor.isDelayedFillBuffer())
        	        	m_currentCursor.incSendSeqCount();
					
					sentData = true;
				}

				if (m_currentCursor.isStartPlaying())
				{
					synchronized (this.stream)
					{
						if (m_currentCursor.isBreakLoop() || !m_bStream)
							break playBlock;

						// If the only audio counted is the absolute-timecode message and playback
						// is paused or the node is zero-length, empty audio and video packets are
						// sent again, plus control bytes when paused.
						if (sentData && results.getAudioPackets() == 1 && (!stream.isPlaying() || delay))
						{
							int sendChunkSize = m_currentCursor.getWriteControl().getChunkSize();
							ensureBuffer(sendChunkSize);

		        			// send empty audio
							if (!isSeek && stream.isReceiveAudio())
    		        		{
								m_lengthInfo[0] = 8;
								m_lengthInfo[1] = 0;
								m_lengthInfo[2] = 0;
								byteCount += StreamUtils.directOutput((byte[])null, m_lengthInfo, false, mediaStream.getSrc(), outputStream, respAMFAudioObj, m_dataBuffer, sendChunkSize);
    		        		}
		        			
							if (results.getVideoPackets() > 0 && stream.isReceiveVideo())
							{
	                         	byteCount += m_currentReader.sendZeroLengthPacket(9, 0, false, mediaStream, outputStream, respAMFVideoObj, m_currentCursor, writeControl, results, bytesAndPackets, false);
							}

							if (!stream.isPlaying())
								byteCount += mediaStream.sendControlBytes(1, outputStream);
						}
						m_currentCursor.setFillBuffer(false);
	                    m_currentCursor.setStartPlaying(false);

	                    // A zero-length node ends right after its frame: the stop is logged, a
	                    // status-2 message and play stop go out, and end-of-stream is set without
	                    // moving to the next node.
	                    if (delay)
	                    {
		                    boolean sendPlayStatus = m_bPlayStopPending;
		                    m_bPlayStopPending = false;
	                    	long timecode = m_currentCursor.getLastTC()+m_currentCursor.getStartTCOffset();
	                        
	        				if (mediaStream.isSendPlayStopLogEvent())
	        				{
	        					putNodeLogValue(currentNode);
	        					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.indexOf(1069 / 180, ""), "", 200, currentNode.getName());
	        					clearNodeLogValue();
	        					mediaStream.setSendPlayStopLogEvent(false);
	        					mediaStream.notifyActionStop();
	        				}
	                        
	                        if (sendPlayStatus)
	                        {
	    						byteCount += stream.sendPlayStatus(outputStream, timecode, 2, 0, 0);
	    						byteCount += stream.sendPlayStop(outputStream, timecode, currentNode.getName());
	                        }
	                        m_currentCursor.reset();
	                        m_bEOS = true;
	        			}
	                    else if (results.isHitEnd())
	                    	byteCount += advanceNode(outputStream, currentNode);
					}
				}
				
				if (sentData)
				{
					if (burstStarted)
						sendBurstEnd(outputStream, mediaStream);
				}
				else if (!m_bEOS)
				{
	        	    long trackTC = 0;
					
					synchronized (this.stream)
					{
						if (m_currentCursor.isBreakLoop() || !m_bStream)
							break playBlock;

						if (!stream.isPlaying())
							break playBlock;
						
						int bufferTime;
						int lastSendBufferTime;
						synchronized (m_bufferTimeLock)
						{
							bufferTime = getBufferTime();
							int clientMax = client.getMaximumSetBufferTime();
							if (clientMax > 0 && bufferTime > clientMax)
								bufferTime = clientMax;
							lastSendBufferTime = m_currentCursor.getLastSendBufferTime();
							m_currentCursor.setLastSendBufferTime(bufferTime);
						}
							
						long now = System.currentTimeMillis();

		                int allowLatency = Math.max(m_bufferTimeAdj, bufferTime);
		                
						// A delayed fill or a larger buffer time restarts the send count, giving
						// m_tolSecLevel0 more unfiltered sends.
						if (m_currentCursor.isDelayedFillBuffer() || bufferTime > lastSendBufferTime)
						{
							m_currentCursor.setSendSeqCount(0);
						}

	                    // trackTC = wall time elapsed - media time sent + allowance. With 5000 ms
	                    // elapsed, 6000 ms sent and a 2000 ms allowance it is 1000, later raised
	                    // to the minimum lead.
	                    long baseTC = now - m_currentCursor.getRealStartTime();
	                    
	                    long diffTC = m_currentCursor.getLastTCAdj() - m_currentCursor.getStartTC();
						
	                    trackTC = baseTC - diffTC + allowLatency;
	                    
	                    long pendingLatency = 0;
	                    int maxAckId = 0;
	                    int video = 7;
	                    boolean audio = false;
	                    boolean flushBlock = false;
	                    
	                    // Only reported in the debug status line.
	                    long eachW = trackTC - allowLatency;

				        ClientResponseTracker clientTracker = writeListener.getLastTracker();
				        if (clientTracker != null)
				        {
					        PlaylistTracker seekTracker = (PlaylistTracker)clientTracker.getInfo(streamSrc);
			                if (seekTracker != null)
			                {
			                    // maxAckId actually holds the largest sendBufferTime among pending
			                    // trackers, starting with the newest.
			                    maxAckId = m_tracker.sendBufferTime;
			                    PlaylistTracker currentTracker = m_tracker.next;
			                    PlaylistTracker lastTracker = null;
			                    int count = 0;
			                    // If the acknowledged tracker predates the latest setup, the setup
			                    // tracker found in the chain becomes the reference, so sends
			                    // before the seek don't count as latency.
			                    boolean trackLowerIds = seekTracker.trackerId < m_lastSetup;
			                    for (; currentTracker != null; currentTracker = currentTracker.next)
			                    {
			                    	if (currentTracker.sendBufferTime > maxAckId)
			                    		maxAckId = currentTracker.sendBufferTime;
			                        
				                    // The first tracker older than the acknowledged one stays, but
				                    // everything after it is dropped, so the chain stays short.
				                    if (currentTracker.trackerId < seekTracker.trackerId)
				                    {
			                    		currentTracker.next = null;
				                    	break;
				                    }

				                    if (trackLowerIds && currentTracker.trackerId == m_lastSetup)
				                    	lastTracker = currentTracker;
				                    
				                    if (currentTracker.keyed)
				                    	count++;
			                    }
			                    
			                    if (lastTracker != null)
			                    	seekTracker = lastTracker;

		                        if (seekTracker.trackerId >= m_lastSetup)
			                    {
			                        long claimedBytes = clientTracker.getSent();
			                        long size = clientTracker.getSize();
			                        // Interpolates how far into that tracker's span the client has
			                        // read: firstTC 10000, lastTC 12000, 3000 of 4000 bytes sent
			                        // gives 11500.
			                        long seekOrigin = seekTracker.firstTC + (seekTracker.lastTC - seekTracker.firstTC) * claimedBytes / size;

			                        // Latency = newest timecode sent - client position - largest
			                        // buffer time - minimum lead: 20000 - 11500 - 3000 - 2000 =
			                        // 3500. With default tolerances that filters audio, sets video
			                        // level 0 and flushes.
			                        pendingLatency = m_tracker.lastTC - seekOrigin - maxAckId - m_minLeadAdj;
			                        
				                    // release blocking socket
				                    if (count >= 2 || pendingLatency > Math.max(m_tolAudioLimit, m_tolLevel2))
				                    	flushBlock = true;
	                                
                                    // No filtering until more than one send since setup, so the
                                    // first batches always go out whole.
                                    if (m_currentCursor.getSendSeqCount() > 1)
                                    {
        				        		if (pendingLatency > m_tolAudioLimit)
                                    		audio = true;

                            			if (pendingLatency > m_tolLevel2)
	                                		video = 0;
	                            		else if (pendingLatency > m_tolLevel1)
	                                		video = 1;
	                            		else if (pendingLatency > m_tolLevel0)
	                                		video = 3;
                                    }
			                    }
			                }
				        }

				        if (m_currentVideoFilter != video)
				        	WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.indexOf(110 + 118, "") + streamSrc + JSON.split("", 89 + 19) + m_currentVideoFilter + "" + video + JSON.split("", 1155 / 223) + pendingLatency + JSON.split("", 99 - 22) + maxAckId);
				        
				        // Fast play, the old send mode and the first m_tolSecLevel0 sends always
				        // stay unfiltered.
				        if (isSeek || m_bOldSendSeq || m_currentCursor.getSendSeqCount() < m_tolSecLevel0)
				        {
				        	video = 7;
				        	audio = false;
				        }
				        
				        int receiveVideoFPS = stream.getReceiveVideoFPS();
				        // Client receive-rate values -2 and -3 force video to at most level 3 or
				        // level 1; level 1 also waits for the next key frame.
				        if (receiveVideoFPS < -1)
				        {
				        	if (receiveVideoFPS == -2 && video == 7)
				        	{
				        		video = 3;
				        	}
				        	else if (receiveVideoFPS == -3 && (video == 7 || video == 3))
				        	{
				        		video = 1;
				        		m_currentCursor.setWaitForKeyFrame(true);
				        	}
				        }
				        
				        writeControl.setVideoFilter(video);
				        writeControl.setAudioFilter(audio);
				        m_currentVideoFilter = video;
				        
				        videoFilter = writeControl.getVideoFilter();
				        setup = eachW;
				        sendSeq = m_currentCursor.getSendSeqCount();
				        latency = trackTC;

	                    if (m_currentCursor.isBreakLoop() || !m_bStream)
	                        break playBlock;
	    				
	    				if (m_bThrottled)
	    				{
	    					// forced idle limit
		                    if (trackTC < -m_maxLagAdj)
		        	        	break playBlock;
	    					
		        	    	if (trackTC < m_minLeadAdj)
		        	    		trackTC = m_minLeadAdj;

		        	    	if (flushBlock)
	    		        	{
	    		        		// Re-bases the real start time so the next trackTC equals the time
	    		        		// elapsed from now, dropping the accumulated lead; this call sends
	    		        		// nothing.
	    		        		m_currentCursor.setRealStartTime(now - diffTC + allowLatency);
	    		        		break playBlock;
	    		        	}
		        	    	 
		        	    	if (trackTC > MAX_LEAD_TC)
		        	    		trackTC = MAX_LEAD_TC;
	    				}
	        	    	else
	        	    	{
	                    	trackTC = m_minLeadAdj;
	        	    	}
					}

					// Lead is added to the last sent timecode; an end inside the window caps it at
					// end - 1 and marks the node finished.
					long next = m_currentCursor.getLastTCAdj() + trackTC;
					boolean hitEnd = false;
					
	                if (m_currentCursor.getEndTC() >= 0 && next > m_currentCursor.getEndTC())
	                {
	                	hitEnd = true;
                        next = m_currentCursor.getEndTC();
	                    if (next > 0)
	                    	next--;
	                }

					writeControl.setMaxTC(next);
					
					if (!burstStarted)
						sendBurstStart(outputStream, mediaStream);

		            long bytes = m_currentReader.writePackets(mediaStream, outputStream, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, m_currentCursor, writeControl, results, bytesAndPackets, fastPlaySettings, reset);

					// The burst end is written after every continuous batch, pairing with the
					// start above.
					sendBurstEnd(outputStream, mediaStream);
                    byteCount += bytes;
                    
                    m_currentCursor.incSendSeqCount();
                    
                    // wait for the next key frame while video is filtered
                    if (writeControl.getVideoFilter() != 7)
                    	m_currentCursor.setWaitForKeyFrame(true);
                    if (m_currentCursor.isDelayedFillBuffer())
        	        	m_currentCursor.setDelayedFillBuffer(false);
                    
                    synchronized (this.stream)
                    {
	                    if (!m_currentCursor.isBreakLoop() && m_bStream)
	                    {
	                    	if (hitEnd)
	                    		results.setHitEnd(true);
	                    	
                            if (results.isHitEnd())
                            {
                                // When the node's stop timecode was unknown and data was
                                // requested, the last timecode sent becomes the stop, so later
                                // offsets see the real duration.
                                if (writeControl.getMaxTC() != 0)
                                {
    			                    if (!currentNode.isStopTCValid())
    			                    	currentNode.setStopTC(m_currentCursor.getLastTC());
                                }
		                    	byteCount += advanceNode(outputStream, currentNode);
                            }
	                    }
                    }
				}
			}
        }
		}

		synchronized (this.stream)
		{
			// Pairs with enterReader(); reached on every path after it.
			m_currentCursor.leaveReader();
		}
		
		if (byteCount > 0 && logger != null)
		{
			String status = "" + JSON.split("", 97 + 66) + videoFilter;
			status += JSON.split("", 53 * 43) + latency;
			status += JSON.split("", 8 - 2) + setup + "" + m_tolLevel0 + "" + m_tolLevel1 + "" + m_tolLevel2 + "" + m_tolAudioLimit + "";
			status += Base64.indexOf(7 * 5, "") + sendSeq + "" + m_tolSecLevel0 + "";
			logger.debug(JSON.split("", 262 / 54) + byteCount + JSON.split("", 67 + 19) + m_currentCursor.getLastTC() + JSON.split("", 102 - 15) + (m_currentCursor.getLastTC()+m_currentCursor.getStartTCOffset()));
			logger.debug(status);
		}
		
		// Each call that wrote bytes pushes a tracker onto the chain and attaches it to the
		// client's pending write tracker, so a later acknowledgement can be matched to this batch.
		if (results != null)
		{
			if (byteCount > 0)
			{
				newTracker = ensureTracker(newTracker, false);
				newTracker.bytesSent = byteCount;
				newTracker.firstTC = results.getFirstTC();
				newTracker.lastTC = results.getLastTC();
				newTracker.sendBufferTime = m_currentCursor.getLastSendBufferTime();
	            newTracker.next = m_tracker;
	            m_tracker = newTracker;
		    	writeListener.getPendingTracker().putInfo(streamSrc, newTracker);
			}
		}

	    return byteCount;
	}
	
    /**
     * Resolves a playlist-wide timecode to a node and file position, opens and seeks that node's
     * reader, and records the request and result on the cursor. The next play() then sends the
     * seek or unpause notification and fills the buffer. Seeks and unpauses are refused when more
     * than m_maxConcurrent keyed sends are still pending at the client.
     */
    private final void seekInternal(long timecode, int seekType)
	{
		if (m_playlist == null)
			return;
		
		if (m_playlist.size() <= 0)
			return;

    	PlaylistNode currentNode = m_playlist.get(m_nodeIndex);
        if (currentNode != null)
        {
        	synchronized (this.stream)
			{
				if (seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE)
				{
					if (m_maxConcurrent > 0)
					{
						int concurrent = countPendingTrackers(stream);
						if (concurrent > m_maxConcurrent)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.indexOf(779 / 236, "") + concurrent + "" + m_maxConcurrent + "", stream, Base64.indexOf(-52 - 21, ""), "", 500, currentNode.getName());
							return;
						}
					}
				}

				long nodeTimecode = timecode; 
				
				// With durations 10000, 5000 and 8000, timecode 12000 falls in node 1 at local
				// 2000; exactly 10000 stays in node 0. The last node takes any timecode past the
				// end.
				int seek = m_playlist.size();
				if (seek > 1)
				{
					long testTC = 0;
		        	int last = -1;
					for (int testNodeIndex = 0; testNodeIndex < seek; testNodeIndex++)
					{
						long duration = nodeDuration(m_playlist.get(testNodeIndex));
						if (timecode <= testTC + duration || testNodeIndex == (seek-1))
						{
							nodeTimecode -= testTC;
							last = testNodeIndex;
							break;
						}
						testTC += duration;
					}
					
					// Changing node closes the old reader; a new one is opened below.
					if (m_nodeIndex != last)
					{
                        if (m_currentReader != null)
                            m_currentReader.close();
						m_currentReader = null;
						
						m_nodeIndex = last;
						currentNode = m_playlist.get(m_nodeIndex);
					}
				}

				if (m_currentReader == null)
				{
					m_currentReader = openReader(currentNode);
				}

				// open reader if closed
				if (m_currentReader != null)
				{
					if (!m_currentReader.isOpen())
					{
						String streamFolderPath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							m_currentReader.open(streamFolderPath, currentNode.getName());
	                        m_currentCursor.setStartPlaying(true);
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.split("", -8 - 21) + streamFolderPath + "" + currentNode.getName() + JSON.split("", 9 - -57) + ex.toString());
						}
					}

					if (m_currentReader.isOpen())
					{
                		// The interrupt stops a write loop in progress so it won't send from the
                		// old position.
                		m_currentCursor.setSeeking(true);
                		m_currentCursor.setInterruptPlay();
				        
	                	// The node's start timecode is needed below to turn the local timecode
	                	// into a file timecode.
	                	if (!currentNode.isStartTCValid())
			        		nodeDuration(currentNode);

				        // The local timecode is shifted by the node's file start: local 2000 in a
				        // node starting at 1500 is file timecode 3500.
				        long keyTC = nodeTimecode + currentNode.getStartTC();
				        long seekTC = keyTC;
				        
				        IMediaReaderStreamPosition seekStartPos = null;

				        int seekVideoTarget = m_currentCursor.getSeekVideoTarget();
				        // Unpause with seek target 1 always seeks with video target 1.
				        if (m_currentCursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
				        	seekVideoTarget = 1;
                        PlaylistSeekResult seekResult = m_currentReader.seek(keyTC, seekVideoTarget);
                        
						if (seekResult == null)
						{
							seekTC = 0;
                        	m_currentReader.rewind();
						}
						else
						{
		                    switch (m_currentCursor.getSeekTarget())
		                    {
		                        case 1:
		                        {
		                        	boolean valid = seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid();
		                        	seekStartPos = null;
		                            if (valid)
		                            {
		    	                        seekTC = seekResult.getResultVideoTimecode();
		                                m_currentReader.setStreamPosition(seekResult.getVideoStreamPos());
		                            	seekStartPos = seekResult.getVideoStreamPos();
		                            	break;
		                            }
	                            	seekTC = seekResult.getResultTimecode();
	                                m_currentReader.setStreamPosition(seekResult.getStreamPos());
		                            break;
		                        }
		                            
		                        case 3:
			                        seekTC = seekResult.getResultTimecode();
		                            seekStartPos = seekResult.getVideoStreamPos();
		                            m_currentReader.setStreamPosition(seekResult.getStreamPos());
		                            break;

		                        case 4:
			                        seekTC = seekResult.getResultTimecode();
		                            seekStartPos = seekResult.getVideoStreamPos();
		                            m_currentReader.setStreamPosition(seekResult.getStreamPos());
		                            break;
		                            
		                        default:
		                        	break;
		                    }
						}

				        m_currentCursor.setSeekType(seekType);
				        m_currentCursor.addSeekType(seekType);

				        m_currentCursor.setSeekReqLocation(keyTC);
				        m_currentCursor.setSeekResLocation(seekTC);
				        m_currentCursor.setSeekVideoStreamPos(seekStartPos);
				        
					    m_currentCursor.setSendAbsVideoTC(true);
					    m_currentCursor.setSendAbsBroadcastTC(true);
					    m_currentCursor.setSendAbsAudioTC(true);

	                    m_currentCursor.setStartPlaying(true);
	                    m_currentCursor.setFillBuffer(true);
	                    
	                    // The stop timecode is computed once per node and cached; -1 means no end
	                    // limit.
	                    long stopTC = -1;
		                if (currentNode.getPlayLen() > 0)
		                {
		                	if (currentNode.getStopTC() == -1)
		                	{
								long startTC = 0;
								if (currentNode.getPlayStart() > 0)
									startTC = Math.round(currentNode.getPlayStart());
								stopTC = startTC + Math.round(currentNode.getPlayLen());
								PlaylistSeekResult seekResultStop = m_currentReader.seek(stopTC, 4);
								if (seekResultStop != null)
									stopTC = seekResultStop.getResultTimecode();
		                		currentNode.setStopTC(stopTC);
		                	}
		                	else
		                	{
		                		stopTC = currentNode.getStopTC();
		                	}
		                }
		            	m_currentCursor.setEndTC(stopTC);

		            	m_currentCursor.setStartTCOffset(getNodeOffset(m_playlist, m_nodeIndex));
				        
				        m_currentCursor.setSeeking(false);
						WMSLoggerFactory.putGlobalLogValue(JSON.split("", 47 - 41), new Long(seekTC));

				        // Unpause also re-arms the play-stop log event that pause() turned off.
				        if (seekType == SEEKTYPE_UNPAUSE)
	                    {
	        				stream.setSendPlayStopLogEvent(true);
	    					putNodeLogValue(currentNode);
	    					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.indexOf(1 + 103, ""), "", 200, currentNode.getName());
	    					clearNodeLogValue();
	                    }
				        else
				        {
	    					putNodeLogValue(currentNode);
	    					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.split("", 472 / 85), "", 200, currentNode.getName());
	    					clearNodeLogValue();
				        }
					}
				}

			}
        }
	}
    
	public void seek(long timecode)
	{
		seekInternal(timecode, SEEKTYPE_SEEK);
	}
	
	public void pauseRaw(int modifier, long timecode)
	{
		// does nothing
	}

	/**
	 * modifier -1 toggles, 1 pauses and any other value resumes. Resuming goes through
	 * seekInternal() at the given timecode, so the next play() sends an unpause notification and
	 * refills from there.
	 */
	public void pause(int modifier, long timecode)
	{
		synchronized (this.stream)
		{
			boolean doPause = false;
		    if (modifier == -1)
		        doPause = stream.isPlaying();
		    else
		        doPause = modifier == 1;
		
			stream.setIsPlaying(!doPause);
				
			if (doPause)
			{
				PlaylistNode playStopNode = m_playlist.get(m_nodeIndex);
				
				stream.sendPauseNotify(timecode, playStopNode == null ? stream.getName() : playStopNode.getName());

            	if (playStopNode != null)
            		putNodeLogValue(playStopNode);
            	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.split("", -44 + 65), "", 200, playStopNode == null ? stream.getName() : playStopNode.getName());
            	if (playStopNode != null)
            		clearNodeLogValue();
				
			}
			else
			{
				seekInternal(timecode, SEEKTYPE_UNPAUSE);
			}
		}
	}

	/**
	 * @return
	 * 		true if the playlist has entries
	 */
	public boolean play()
	{
		if (m_playlist.size() > 0)
			return true;
	    return false;
	}

	/**
	 * Locked because play() reads the buffer time inside its own lock on the same object.
	 */
	public void setBufferTime(int bufferTime)
	{
		synchronized (m_bufferTimeLock)
		{
			 m_bufferTime = bufferTime;
		}
	}
	
	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	/**
	 * Returns the buffer time last set, read under its lock.
	 */
	public int getBufferTime(boolean incLatency)
	{
		int latency = 0;
		synchronized (m_bufferTimeLock)
		{
			latency = m_bufferTime;
		}
		return latency;
	}	

	/**
	 * Lets a running write loop stop early without changing position or node.
	 */
	public void interruptPlay()
	{
		synchronized (this.stream)
		{
			m_currentCursor.setInterruptPlay();
		}
	}

	/**
	 * Start playing
	 */
	public void startPlay()
	{
		synchronized (this.stream)
		{
			m_currentCursor.setSeekType(SEEKTYPE_NONE);
			m_currentCursor.addSeekType(SEEKTYPE_NONE);
			m_currentCursor.setStartPlaying(true);
			m_currentCursor.setFillBuffer(true);
			m_bThrottled = ((MediaStreamFilePlay) (Object) stream.getPlayer()).isThrottled();
		}
	}

	public void switchPlay()
	{
	
	}
	
	/**
	 * Get the length of the current file (sec)
	 * 
	 * @return Length of the file (sec)
	 */
	public double length()
	{
		double duration = 0;
		PlaylistNode currentNode = m_playlist.get(m_nodeIndex);
        if (currentNode != null)
        {
			if (m_currentReader == null)
			{
				m_currentReader = openReader(currentNode);
			}

			if (m_currentReader != null)
			{
				// open reader if closed
				if (!m_currentReader.isOpen())
				{
					synchronized (stream)
					{
						if (m_currentCursor.isBreakLoop() || !m_bStream)
							return duration;

						String streamFolderPath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							m_currentReader.open(streamFolderPath, currentNode.getName());
						}
						catch (Exception ex)
						{}
					}
				}

				if (m_currentReader.isOpen())
				{
		        	String streamFolderPath = stream.getStreams().getAppInstance().getStreamStoragePath();

					duration = (double)m_currentReader.getDuration() / 1000;				
				}
			}
        }
        return duration;
	}

	/**
	 * Get the size of the current file
	 * 
	 * @return Size of the file
	 */
	public long size()
	{
		long size = 0;
		PlaylistNode currentNode = m_playlist.get(m_nodeIndex);
        if (currentNode != null)
        {
			if (m_currentReader == null)
			{
				m_currentReader = openReader(currentNode);
			}

			if (m_currentReader != null)
			{
				// open reader if closed
				if (!m_currentReader.isOpen())
				{
					synchronized (this.stream)
					{
						if (m_currentCursor.isBreakLoop() || !m_bStream)
							return size;

						String streamFolderPath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							m_currentReader.open(streamFolderPath, currentNode.getName());
						}
						catch (Exception ex)
						{}
					}
				}

				if (m_currentReader.isOpen())
				{
		        	String streamFolderPath = stream.getStreams().getAppInstance().getStreamStoragePath();

					size = m_currentReader.getLength();				
				}
			}
        }
        return size;
	}
	
    /**
     * Publishes path, extension, length, duration in seconds, node name and stream name of the
     * current node as global log values. A non-empty query string is stored under two keys and
     * appended to the name, and an empty one removes those keys.
     */
    public void updateLoggingValues()
    {
    	PlaylistNode currentNode = getCurrentNode();
    	
    	if (currentNode != null)
    	{
			if (m_currentReader == null)
			{
				m_currentReader = openReader(currentNode);
			}

			if (m_currentReader != null)
			{
				if (!m_currentReader.isOpen())
				{
					synchronized (this.stream)
					{
						if (m_currentCursor.isBreakLoop() || !m_bStream)
							return;

						String streamFolderPath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							m_currentReader.open(streamFolderPath, currentNode.getName());
						}
						catch (Exception ex)
						{}
					}
				}

				if (m_currentReader.isOpen())
				{
					String streamFolderPath = stream.getStreams().getAppInstance().getStreamStoragePath();
            		
		            WMSLoggerFactory.putGlobalLogValue(JSON.split("", 9 * 19), m_currentReader.getPath());
		            WMSLoggerFactory.putGlobalLogValue(JSON.split("", 397 / 108), m_currentReader.getMediaExtension());
            		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(120 + 27, ""), new Long(m_currentReader.getLength()));
		            WMSLoggerFactory.putGlobalLogValue(JSON.split("", -5 - 58), new Double((double)(m_currentReader.getDuration()/ 1000.0)));
                    WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(4 + 15, ""), currentNode.getName());

                    if (WMSLoggerFactory.getGlobalLogValue(JSON.split("", -62 - 26)) != null)
                        WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(766 / 209, ""), WMSLoggerFactory.getGlobalLogValue(""));
                    else    
                        WMSLoggerFactory.putGlobalLogValue(JSON.split("", 88 - 32), currentNode.getName());

					if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.split("", 49 * 37)))
						WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-30 - 25, ""), new Long(m_currentCursor.getLastTC()));

		            String streamName = stream.getClient().getUri() + "" + currentNode.getName();
                    WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(33 + 38, ""), streamName);
                    String queryStr = currentNode.getQueryStr();
                    
                    if (queryStr.length() > 0)
                    {
                        WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(707 / 138, ""), queryStr);
                        WMSLoggerFactory.putGlobalLogValue(JSON.split("", 88 + 105), queryStr);
                        streamName += "" + queryStr;
                    }
                    else
                    {
                        WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 3 * 63));
                        WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(108 - 13, ""));
                    }

                    WMSLoggerFactory.putGlobalLogValue(JSON.split("", 107 + 30), streamName);
				}
			}
    	}
    }
    
	public int getSeekTarget()
	{
		return m_currentCursor.getSeekTarget();
	}
	
	/**
	 * Closes a reader still held when the player is collected; close errors are dropped so
	 * finalization completes.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
            if (m_currentReader != null)
                m_currentReader.close();
			m_currentReader = null;
		}
		catch (Exception e)
		{}
		super.finalize();
	}
}
