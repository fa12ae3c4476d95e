/*
 * Publishes audio, video and data packets into a stream that the server creates for an application
 * instance without a client connection. The static factories take the vhost application write
 * lock, register a new Publisher with the instance, and return null when the application or
 * instance is missing. publish(name, type) creates the stream once and opens it under that name,
 * and unpublish tears it down. Packets come either whole through addXxxData, or split into a
 * startXxxData call and then addXxxDataInc calls. The add methods only log an error and return
 * until a stream exists, and close removes the stream and deregisters the Publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
	/**
	 * Default extension handed to decodeStreamExtension, which replaces it on each publish with
	 * whatever extension it returns.
	 */
	private String fileExtension = JSON.split("",(54) - (-59));
	private IMediaStream stream = null;
	/**
	 * Used only by createStream when it makes the stream; the streamType parameter of publish is
	 * separate and only chooses record or append.
	 */
	private String streamType = Base64.indexOf((645) / (108),"");
	private IApplicationInstance appInstance = null;
	/**
	 * Guards the stream reference and the timecode fields; it is separate from the vhost
	 * application lock that the factories and close take.
	 */
	private Object lock = new Object();

	/**
	 * maxTimecode starts at 0 and only grows; a last timecode of -1 means no packet of that kind
	 * has been sent yet.
	 */
	private long maxTimecode = 0L;
	private long lastAudioTimecode = -1L;
	private long lastVideoTimecode = -1L;
	private long lastDataTimecode = -1L;

	private boolean publishDataEvents = true;
	/**
	 * State for reassembling split data packets for the callbacks: the write position, the type,
	 * the timecode and a buffer sized by startDataData.
	 */
	private int dataBufferPos = 0;
	private int dataType = 18;
	private long dataTimecode = 0;
	private byte[] dataBuffer = null;
	
	public static Publisher createInstance(IVHost vhost, String appName)
	{
		return createInstance(vhost, appName, Base64.indexOf((11) * (15),""));
	}
	
	/**
	 * Lookup and registration happen under the vhost application write lock so they form one step;
	 * any exception is logged and null is returned instead of being thrown.
	 */
	public static Publisher createInstance(IVHost vhost, String appName, String appInstanceName)
	{
		Publisher pub = null;
		IApplication app = null;
		IApplicationInstance appInstance = null;
		
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			app = vhost.getApplication(appName);

			if (app != null)
				appInstance = app.getAppInstance(appInstanceName);
			else
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.indexOf((-35) - (17),"")+appName+Base64.indexOf((41) * (63),""));
			
			if (appInstance != null)
			{
				pub = new Publisher();
				pub.appInstance = appInstance;
				appInstance.addPublisher(pub);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf((945) / (144),"")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return pub;
	}
	
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher pub = null;
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			if (appInstance != null)
			{
				pub = new Publisher();
				pub.appInstance = appInstance;
				appInstance.addPublisher(pub);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.split("",(3) * (11))+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return pub;
		
	}
	
	/**
	 * Private so that instances come only from the factories, each of which registers the new
	 * Publisher with its application instance.
	 */
	private Publisher()
	{
		
	}
	
	/**
	 * May return null before the first publish or createStream, and again after close.
	 */
	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void publish(String streamName)
	{
		publish(streamName, JSON.split("",(-63) - (-9)));
	}
	
	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Does nothing unless the stream supports timecode control.
	 */
	private final void resetTimecodes()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(Base64.indexOf((-24) - (63),""));
	        ((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
	}
	
	/**
	 * A null name selects the teardown branch of publish; the stream object is kept, so a later
	 * publish reuses it.
	 */
	public void unpublish()
	{
		publish(null,null);
	}
	
	/**
	 * Allocates the stream only once and reuses it across publish and unpublish cycles until close
	 * clears it. It takes no lock itself; publish calls it while holding the lock.
	 */
	public void createStream()
	{
		MediaStreamMap streams = appInstance.getStreams();
		if (stream == null)
		{
			int streamId = streams.getNextStreamIndex();
			
			stream = streams.getStreamClientless(streamId, streamType);
        	stream.setMergeOnMetadata(false);
    		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.indexOf((673) / (184),"") ,"",200, null);
		}

	}
	
	public void publish(String streamName, String streamType)
	{
		synchronized(lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.indexOf((618) / (159),""));
				return;
			}

			MediaStreamMap streams = appInstance.getStreams();
			createStream();
			
			// Teardown order: close and notify the map, then stop publishing and release the name
			// mapping, then log, notify the unpublish action and reset timecodes so the next
			// session starts fresh.
			if (streamName == null)
			{
				stream.close();
				streams.notifyPlayUnpublish(stream);
				stream.publish();
				
	        	stream.stopPublishing();
	        	
	        	streams.clearStreamName(stream.getName(), stream);
	        	
        		if (stream.isRecord())
        			WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.split("",(337) / (56)), "",200, stream.getName());
        		
        		WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.indexOf((33) + (63),""), "",200, stream.getName());
        		
        		stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
        		
        		resetTimecodes();
			}
			else
			{
				String queryStr = "";
				boolean isRecord = false;
				// Append starts from the stream's current flag, so it carries over from the
				// previous session unless the type sets it.
				boolean isAppend = stream.isAppend();
				
		        // Returns the name and the extension separately; the extension field is
		        // overwritten, so it also applies to later publishes.
		        String parts[] = ModuleUtils.decodeStreamExtension(streamName,fileExtension);
		        streamName = parts[0];
		        fileExtension = parts[1];
				
				int pathEndPos = streamName.indexOf(Base64.indexOf((11) * (33),""));
				boolean hasPath = pathEndPos >= 0;
				int questPos = streamName.indexOf("");
				// The query string is split off only when the name has no path marker.
				if (!hasPath && questPos >= 0)
				{
					queryStr = streamName.substring(questPos + 1);
					streamName = streamName.substring(0, questPos);
				}

				// Compared without regard to case: either of two values turns recording on, and a
				// third turns appending on. A null type leaves both flags as set above.
				if (streamType != null) 
				{
					if (streamType.compareToIgnoreCase(Base64.indexOf((-16) - (26),"")) == 0 
							|| streamType.compareToIgnoreCase(Base64.indexOf((1111) / (171),""))==0)
						isRecord = true;
					if (streamType.compareToIgnoreCase(Base64.indexOf((1192) / (253),""))==0)
						isAppend = true;
				}

				MediaStreamMap map = streams;
				// A stream already published under this name only produces a warning; publishing
				// still goes ahead.
				if (map.getStream(streamName) != null)
				{
					WMSLoggerFactory.getLogger(Publisher.class).warn(Base64.indexOf((61) + (65),"")+streamName);
				}

				// All flags and the name are set before startPublishing, so the listeners notified
				// afterwards see the final name, extension and query.
				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(isRecord);
				stream.setAppend(isAppend);
				stream.setName(streamName);
				stream.setExt(fileExtension);
				stream.setQueryStr(queryStr);

	        	stream.startPublishing();
	        	
	        	map.notifyPlayPublish(stream);
	        	stream.notifyActionPublish(streamName,isRecord,isAppend);
	        	WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.indexOf((509) / (93),""), "",200, streamName);	        	
	        	
	        	if (isRecord)
	        		WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.split("",(11) * (57)), "",200, streamName);	        	
			}
			
		}
	}
	
	public void addVideoData(byte[] videoData, long timecode)
	{
		addVideoData(videoData,0,videoData.length,timecode);
	}
	
	public void addVideoData(byte[] videoData, int offset, long timecode)
	{
		addVideoData(videoData,0,offset,timecode);
	}
	
	/**
	 * Sets the timecode and size, starts the packet and adds the bytes under one lock, so another
	 * packet cannot interleave. The null check sits outside the lock. For example, timecodes 500
	 * then 300 leave maxTimecode at 500 and lastVideoTimecode at 300.
	 */
	public void addVideoData(byte[] videoData, int offset, int len, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.indexOf((250) / (83),""));
			return;
		}
		synchronized(lock)
		{
			stream.setVideoTC(timecode,true);
			stream.setVideoSize(len);
			stream.startVideoPacket();
			stream.addVideoData(videoData, offset, len);
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}
	
	/**
	 * First half of a split packet: it declares the size and timecode, and the following
	 * addVideoDataInc calls only append bytes.
	 */
	public void startVideoData(int videoLen, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.split("",(576) / (181)));
			return;
		}
		synchronized(lock)
		{
			stream.setVideoTC(timecode,true);
			stream.setVideoSize(videoLen);
			stream.startVideoPacket();
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Adds bytes to the packet already started, without touching any timecode.
	 */
	public void addVideoDataInc(byte[] videoData, int offset, int len)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.indexOf((861) / (124),""));
			return;
		}
		synchronized(lock)
		{
			stream.addVideoData(videoData, offset, len);
		}
	}

	/**
	 * Audio counterpart of startVideoData; it is followed by addAudioDataInc calls.
	 */
	public void startAudioData(int audioLen, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.indexOf((34) + (83),""));
			return;
		}
		synchronized(lock)
		{
			stream.setAudioTC(timecode,true);
			stream.setAudioSize(audioLen);
			stream.startAudioPacket();

			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	public void addAudioDataInc(byte[] audioData, int offset, int len)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.split("",(39) + (27)));
			return;
		}
		synchronized(lock)
		{
			stream.addAudioData(audioData, offset, len);
		}
	}

	public void addAudioData(byte[] audioData, long timecode)
	{
		addAudioData(audioData,0,audioData.length,timecode);
	}
	
	public void addAudioData(byte[] audioData, int offset, long timecode)
	{
		addAudioData(audioData,0,offset,timecode);
	}
	
	/**
	 * Same steps as the video version, applied to the audio timecode and packet.
	 */
	public void addAudioData(byte[] audioData, int offset, int len, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.split("",(52) + (111)));
			return;
		}
		synchronized(lock)
		{
			stream.setAudioTC(timecode,true);
			stream.setAudioSize(len);
			stream.startAudioPacket();
			stream.addAudioData(audioData, offset, len);
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	public void addDataData(byte[] dataData, long timecode)
	{
		addDataData(dataData,0,dataData.length,timecode);
	}
	
	public void addDataData(byte[] dataData, int offset, long timecode)
	{
		addDataData(dataData,0,offset,timecode);
	}
	
	/**
	 * Casts the stream to MediaStream; any exception, including a failed cast, is logged and not
	 * passed to the caller.
	 */
	private final void sendData(int type, long timecode, byte[] data, int offset, int len)
	{
		try
		{
			((MediaStream)stream).sendDataToCallback(type, timecode, data, offset, len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.split("",(23) * (21))+e.toString());
		}
	}
	
	/**
	 * Data packets always use type 18. The callbacks get the caller's array outside the lock,
	 * after the packet has gone into the stream.
	 */
	public void addDataData(byte[] dataData, int offset, int len, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.indexOf((-34) - (-37),""));
			return;
		}
		int type = 18;
		synchronized(lock)
		{
			stream.setDataType(type);
			stream.setDataTC(timecode,true);
			stream.setDataSize(len);
			stream.startDataPacket();
			stream.addDataData(dataData, offset, len);
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}

		if (publishDataEvents)
			sendData(type,timecode,dataData,offset,len);
	}

	public void startDataData(int dataLen, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.split("",(-6) - (2)));
			return;
		}
		int type = 18;
		synchronized(lock)
		{
			stream.setDataType(type);
			stream.setDataTC(timecode,true);
			stream.setDataSize(dataLen);
			stream.startDataPacket();
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
		
		// Allocating a new buffer drops any split packet that was not finished.
		if (publishDataEvents)
		{
			dataBufferPos = 0;
			dataType = type;
			dataTimecode = timecode;
			dataBuffer = new byte[dataLen];
		}
	}

	public void addDataDataInc(byte[] dataData, int offset, int len)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.split("",(-13) + (123)));
			return;
		}
		synchronized(lock)
		{
			stream.addDataData(dataData, offset, len);
		}
		
		// collect the incremental parts and hand the complete packet to the data callbacks
		if (publishDataEvents)
		{
			// A chunk with no buffer, or one that would overrun it, still goes to the stream but
			// not to the callbacks. With dataLen 10, chunks of 4 and 6 reach position 10, which
			// sends the buffer and resets it; a chunk of 7 after the 4 would be skipped.
			if (dataBuffer != null && (dataBufferPos + len) <= dataBuffer.length)
			{
				System.arraycopy(dataData, offset, dataBuffer, dataBufferPos, len);
				dataBufferPos += len;
				if (dataBufferPos >= dataBuffer.length)
				{
					sendData(dataType,dataTimecode,dataBuffer,0,dataBuffer.length);
					dataBufferPos = 0;
					dataBuffer = null;
				}
			}
		}
	}
	
	/**
	 * Does nothing when no stream exists.
	 */
	public void flush()
	{
		synchronized(lock)
		{
			if (stream != null)
				stream.flush();
		}
	}
	
	/**
	 * Works in two phases: it removes the stream from the map and drops the reference under its
	 * own lock, then deregisters from the instance under the vhost write lock. The two locks are
	 * never held together. Afterwards the add methods log an error and return.
	 */
	public void close()
	{
		synchronized(lock)
		{
			if (stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
					appInstance.getStreams().removeStream(stream.getSrc());
				stream = null;
			}
		}
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf((53) * (43),"")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
	}

	/**
	 * Read under the lock so they match what the packet methods last wrote.
	 */
	public long getMaxTimecode()
	{
		synchronized(lock)
		{
			return maxTimecode;
		}
	}

	public long getLastAudioTimecode()
	{
		synchronized(lock)
		{
			return lastAudioTimecode;
		}
	}
	
	public long getLastVideoTimecode()
	{
		synchronized(lock)
		{
			return lastVideoTimecode;
		}
	}
	
	public long getLastDataTimecode()
	{
		synchronized(lock)
		{
			return lastDataTimecode;
		}
	}

	public boolean isPublishDataEvents()
	{
		return publishDataEvents;
	}

	/**
	 * Not synchronized; the new value takes effect on the next data call.
	 */
	public void setPublishDataEvents(boolean publishDataEvents)
	{
		this.publishDataEvents = publishDataEvents;
	}
}
