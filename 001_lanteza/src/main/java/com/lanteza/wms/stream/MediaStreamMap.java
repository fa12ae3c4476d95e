/*
 * Keeps the registry of media streams for one application instance, together with the
 * per-stream-name objects built around those streams: published stream names, name groups, live
 * stream packetizers, DVR recorders and license holders. Streams live in one map whose long keys
 * put the owning client or net connection id in the upper 32 bits and the stream id in the lower
 * bits; clientless streams use the bare id. Two read/write locks split the state: streamLock
 * guards streams and both license maps, while streamNamesLock guards published names and name
 * groups. Packetizers, recorders and listeners are each guarded by the monitor of their own
 * collection. Create and destroy paths call the application's module hooks and the registered
 * IMediaStreamNotify listeners, and the license paths check derived key bytes after each counter
 * call and stop the process on a mismatch.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
	/**
	 * Logger category used by getDvrRecorders; every other method names MediaStreamMap.class
	 * directly.
	 */
	private static final Class<MediaStreamMap> loggerClass = MediaStreamMap.class;
    
    /**
     * Same size as the range that the clientless getNextStreamIndex wraps through: its 0xFFFF mask
     * keeps indices below this value.
     */
    public static final int MAXSTREAMINDEX = 65536;
    
    /**
     * Stream index to stream, guarded by streamLock. A key can map to null: the getNextStreamIndex
     * methods store null to reserve a free index before any stream exists, so readers that walk
     * values() must skip nulls.
     */
    protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
    /**
     * Published stream name to the stream that publishes it, guarded by streamNamesLock; a later
     * setStreamName for the same name replaces the earlier entry.
     */
    protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
    /**
     * Per-stream license holders, keyed by stream index and then by license key. It shares
     * streamLock with streams so that destroyStream can remove a stream and its holders in one
     * write-locked step.
     */
    protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
    /**
     * Per-packetizer license holders, keyed by packetizer instance and then by license key; also
     * guarded by streamLock, not by the liveStreamPacketizers monitor.
     */
    protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
    
    /**
     * Stream name to every name group that lists it. It stays null until initNameGroups runs under
     * the streamNamesLock write lock, so the read-only group queries check it for null first.
     */
    protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
    /**
     * All registered name groups, in insertion order; created lazily together with
     * streamNameToGroup.
     */
    protected List<MediaStreamMapGroup> nameGroups = null;
    /**
     * Next id handed to a name group. It is read and bumped only while holding the streamNamesLock
     * write lock, by getNextNameGroupId and by addNameGroup for groups whose id is negative.
     */
    protected long nameGroupId = 1;
    
    protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
    protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
    
    protected IApplicationInstance appInstance = null;
    
    /**
     * Listener list guarded by its own monitor; the notify methods copy it first so callbacks run
     * without the lock held.
     */
    protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
    
	/**
	 * Running counter for getNextStreamIndex(); only its low 16 bits are used as a stream id.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();
    
    public MediaStreamMap(IApplicationInstance appInstance)
    {
        this.appInstance = appInstance;
    }
    
    /**
     * Packetizer name concatenated with stream name (see packetizerKey) to packetizer instance;
     * the map object itself is the monitor for every access and is exposed by
     * getLiveStreamPacketizerLock.
     */
    protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
    /**
     * Recorder name concatenated with stream name (see dvrRecorderKey) to recorder instance,
     * guarded by its own monitor.
     */
    protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
    
    /**
     * Hands out the lock that guards streams and the license maps, so a caller can hold it across
     * several operations; whatever the caller locks it must unlock in a finally block.
     */
    public WMSReadWriteLock getStreamListLock()
    {
    	return streamLock;
    }
    
    /**
     * Hands out the lock that guards published names and name groups, on the same terms as
     * getStreamListLock.
     */
    public WMSReadWriteLock getStreamNameLock()
    {
    	return streamNamesLock;
    }

    /**
     * Copies the key set while the read lock is held, so the caller may iterate the list while
     * names are added or cleared. The result is null only if the copy threw.
     */
    public List<String> getPublishStreamNames()
    {
        List<String> publishStreamNames = null;
        streamNamesLock.readLock().lock();
        try
        {
            publishStreamNames = new ArrayList<String>(streamNames.keySet());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", 18 - -27) + e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }
        return publishStreamNames;
    }

    /**
     * Copies the values under the read lock, then drops nulls after the lock is released. The
     * nulls are index reservations left by getNextStreamIndex that have no stream yet.
     */
    public List<IMediaStream> getStreams()
    {
        List<IMediaStream> streamList = new ArrayList<IMediaStream>();
        streamLock.readLock().lock();
        try
        {
        	streamList.addAll(streams.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(57 + -29, "") + e.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }
        // Walks backwards so that remove(int) shifts only elements already visited.
        for (int c=streamList.size()-1;c>=0;c--)
        {
        	if (streamList.get(c)==null)
        		streamList.remove(c);
        }
        return streamList;
    }

    public IMediaStream getStream(IClient client, int streamid)
    {
        return getStream(client, streamid, false);
    }

	/**
	 * Finds or makes a stream keyed by the bare stream id with no client or connection in the key,
	 * building a missing one from streamType through MediaStreamFactory.
	 */
	public IMediaStream getStreamClientless(int streamid, String streamType)
	{
		Long streamKey = new Long(streamid);
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(streamKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(120 - 81, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Lookup and insertion take the lock separately, so two callers racing on the same id can
		// each create a stream; the later put replaces the earlier one in the map.
		if (stream == null)
		{
			stream = MediaStreamFactory.createStream(streamType, this, streamid);

			streamLock.writeLock().lock();
			try
			{
				streams.put(streamKey, stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", 57 * 55) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		}

		// These hooks run whenever appInstance is set, for a stream found in the map as well as
		// for one just created.
		if (appInstance != null)
		{
			appInstance.getModFunctions().onStreamCreate(stream);
			notifyMediaStreamCreate(stream);
		}
		return stream;
	}
	
    /**
     * Looks up or creates a stream owned by a client. Example: client id 5, stream id 1 gives key
     * (5 << 32) + 1 = 21474836481. With a null client the key is the bare stream id.
     */
    public IMediaStream getStream(IClient client, int streamid, boolean createStream)
    {
        long streamKey = streamid;
        IMediaStream stream = null;
        Long indexKey;
        if (client != null)
        	streamKey = ((long) client.getClientId() << 32) + streamid;
        
    	indexKey = new Long(streamKey);
        
        streamLock.readLock().lock();
        try
        {
            stream = streams.get(indexKey);
            // When not creating, the client's own stream cache decides the result and replaces the
            // map lookup. The cache is locked on its own monitor while nested inside the read
            // lock.
            if (!createStream)
            {
            	Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
            	synchronized(streamCache)
            	{
            		stream = streamCache.get(indexKey);
            	}
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(26 - -50, "") + e.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }

        // Creation uses the client's stream type when it has one and a default type otherwise,
        // then stores the stream under the write lock before wiring it to the client.
        if (stream == null && createStream)
        {
        	String streamTypeStr = Base64.indexOf(484 / 148, "");
        	String streamType = client.getStreamType();
        	if (streamType != null)
        		streamTypeStr = streamType;
        	
        	stream = MediaStreamFactory.createStream(streamTypeStr,this,streamid);

            streamLock.writeLock().lock();
            try
            {
                streams.put(indexKey, stream);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", -65 - 3) + e.toString());
            }
            finally
            {
                streamLock.writeLock().unlock();
            }
            
            // Copies the client's buffer time, packetizer list and transcoder list onto the new
            // stream, registers it, and adds it to the client cache under the same key used in
            // streams. Later non-creating lookups for this client read from that cache.
            if (client != null)
            {
            	stream.setBufferTime(client.getBufferTime());
            	stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
            	stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
            	((Client)client).registerStream(stream);
            	stream.setClient(client);
            	
            	Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
            	synchronized(streamCache)
            	{
            		streamCache.put(indexKey, stream);
            	}
            }
            
            // Module hooks and listeners are told about the stream only after it is in the map and
            // attached to its client.
            if (appInstance != null)
            {
                appInstance.getModFunctions().onStreamCreate(stream);
                notifyMediaStreamCreate(stream);
            }
        }
        return stream;
    }

    public IMediaStream getStream(INetConnection netConnection, int streamid)
    {
        return getStream(netConnection, streamid, false);
    }

    /**
     * Looks up or creates a stream owned by a net connection, keyed by the connection id shifted
     * into the upper 32 bits. Unlike the client variant it keeps no cache, and on creation it
     * calls only the module onStreamCreate hook, not notifyMediaStreamCreate.
     */
    public IMediaStream getStream(INetConnection netConnection, int streamid, boolean createStream)
    {
        long streamKey = streamid;
        IMediaStream stream = null;
        Long indexKey;
        if (netConnection != null)
        	streamKey = ((long) netConnection.getNetConnectionId() << 32) + streamid;
        
    	indexKey = new Long(streamKey);
        
        streamLock.readLock().lock();
        try
        {
            stream = streams.get(indexKey);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", -34 - -43) + e.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }

        if (stream == null && createStream)
        {
        	// A connection supplies its stream type to MediaStreamFactory; without a connection
        	// the stream is instantiated by reflection from a class name. Any reflection failure
        	// is swallowed, leaving stream null.
        	if (netConnection!=null)
        	{
        		String streamTypeStr = JSON.split("", 510 / 131);
        		String streamType = netConnection.getStreamType();
        		
        		if (streamType != null)
        			streamTypeStr = streamType;
        		
        		stream = MediaStreamFactory.createStream(streamTypeStr,this,streamid);
        	}
        	else
        	{
                try
                {
        			Class<?> c = Class.forName(Base64.indexOf(555 / 146, ""));
        			if (c != null)
        			{
        				stream = (IMediaStream)c.newInstance();
        			}
                }
                catch (Exception e)
                {

                }
                
                stream.setSrc(streamid);
        	}

            streamLock.writeLock().lock();
            try
            {
                streams.put(indexKey, stream);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", 27 * 61) + e.toString());
            }
            finally
            {
                streamLock.writeLock().unlock();
            }
            
            // Registration with the connection happens after the map insert, so the stream can be
            // found by index before the connection knows about it.
            if (netConnection != null)
            	netConnection.registerStream(stream);
            
            if (appInstance != null)
            {
                appInstance.getModFunctions().onStreamCreate(stream);
            }
        }
        return stream;
    }

    /**
     * Returns the stream currently publishing under name, or null when none is registered.
     */
    public IMediaStream getStream(String name)
    {
        IMediaStream stream = null;
        streamNamesLock.readLock().lock();
        try
        {
            stream = streamNames.get(name);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(945 / 150, "") + e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }
        return stream;
    }

    /**
     * Binds name to stream, replacing any earlier publisher of the same name.
     */
    public void setStreamName(IMediaStream stream, String name)
    {
        streamNamesLock.writeLock().lock();
        try
        {
            streamNames.put(name, stream);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(66 + 7, "") + e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
    }

    /**
     * Removes the binding for name whatever stream holds it; clearStreamName(name, stream) removes
     * it only for a matching stream.
     */
    public void clearStreamName(String name)
    {
        streamNamesLock.writeLock().lock();
        try
        {
            streamNames.remove(name);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", 480 / 116) + e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
    }

    // client id in the upper 32 bits, stream id in the lower
    public long streamToIndex(IMediaStream stream)
    {
        // Rebuilds the map key from a stream. It gives the same value that getStream used as the
        // key only for streams owned by a client or by nobody; a stream registered through a net
        // connection is not keyed by a client id.
        long streamKey = stream.getSrc();
        IClient client = stream.getClient();
        if (client != null)
        	streamKey = ((long) client.getClientId() << 32) + streamKey;
    	return streamKey;
    }
    
    /**
     * Removes the name only if it is still bound to this stream, compared by index rather than by
     * reference. An old publisher shutting down therefore cannot clear a name that a newer stream
     * has taken over.
     */
    public void clearStreamName(String name, IMediaStream stream)
    {
        streamNamesLock.writeLock().lock();
        try
        {
            IMediaStream stream1 = streamNames.get(name);
            if (stream1 != null)
            {
            	if (streamToIndex(stream) == streamToIndex(stream1))
            	{
            		streamNames.remove(name);
            	}
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", 21 * 31) + e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
    }

    /**
     * Finds the lowest stream id from 1 upward that is free for this connection and reserves it by
     * storing null under its key. The read-locked check skips taken ids cheaply, and the
     * write-locked recheck stops two callers from reserving the same id.
     */
    public int getNextStreamIndex(INetConnection netConnection)
    {
        int index = 0;
        while (true)
        {
            Long indexKey = new Long(((long) netConnection.getNetConnectionId() << 32) + ++index);
            streamLock.readLock().lock();
            try
            {
                if (streams.containsKey(indexKey))
                    indexKey = null;
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(1376 / 217, "") + e.toString());
            }
            finally
            {
                streamLock.readLock().unlock();
            }

            if (indexKey != null)
            {
                streamLock.writeLock().lock();
                try
                {
                    if (streams.containsKey(indexKey))
                        indexKey = null;
                    else
                        streams.put(indexKey, null);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(3 * 25, "") + e.toString());
                }
                finally
                {
                    streamLock.writeLock().unlock();
                }

                // A null indexKey here means another thread took the id between the two checks, so
                // the loop moves on to the next id.
                if (indexKey != null)
                    return index;
            }
        }
    }

    /**
     * Same scan-and-reserve as the net connection variant, keyed by client id. Example: client 7
     * with ids 1 and 2 in use gets 3, and key (7 << 32) + 3 now maps to null until a stream is
     * stored there.
     */
    public int getNextStreamIndex(IClient client)
    {
        int index = 0;
        while (true)
        {
            Long indexKey = new Long(((long) client.getClientId() << 32) + ++index);
            streamLock.readLock().lock();
            try
            {
                if (streams.containsKey(indexKey))
                    indexKey = null;
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(61 * 15, "") + e.toString());
            }
            finally
            {
                streamLock.readLock().unlock();
            }

            if (indexKey != null)
            {
                streamLock.writeLock().lock();
                try
                {
                    if (streams.containsKey(indexKey))
                        indexKey = null;
                    else
                        streams.put(indexKey, null);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", 290 / 56) + e.toString());
                }
                finally
                {
                    streamLock.writeLock().unlock();
                }

                if (indexKey != null)
                    return index;
            }
        }
    }
    
	/**
	 * Hands out clientless ids in the range 1..65535 from the shared counter, wrapping at 16 bits
	 * and skipping ids still in use. Example: counter value 65536 masks to 0 and is skipped, 65537
	 * gives 1. If every id in the range is taken, the loop never returns.
	 */
	public int getNextStreamIndex()
	{
		while (true)
		{
			int index = (int) (nextStreamId.incrementAndGet()&0xFFFF); // unsigned short
			if (index==0)
				continue;
			
			Long indexKey = new Long(index);
			
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(indexKey))
					indexKey = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(51 + 21, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (indexKey != null)
			{
				streamLock.writeLock().lock();
				try
				{
					if (streams.containsKey(indexKey))
						indexKey = null;
					else
						streams.put(indexKey, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", 83 - 56) + e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}

				if (indexKey != null)
					return index;
			}
		}
	}

    /**
     * The size includes keys reserved with a null value, so it can be larger than
     * getStreams().size().
     */
    public int getCount()
    {
    	int count = 0;
        streamLock.readLock().lock();
        try
        {
            count=streams.size();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", 1314 / 193) + e.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }
    	return count;
    }

    /**
     * Destroys the stream that this connection and stream id key to.
     */
    public void removeStream(INetConnection netConnection, int streamid)
    {
        long index = ((long) netConnection.getNetConnectionId() << 32) + streamid;
        destroyStream(index, Base64.indexOf(3 * 17, ""));
    }

    /**
     * Drops the client's cache entry before destroying, so a lookup running at the same time
     * cannot return the stream from the cache after it is shut down.
     */
    public void removeStream(IClient client, int streamid)
    {
        long index = ((long) client.getClientId() << 32) + streamid;
    	
    	Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
    	synchronized(streamCache)
    	{
    		streamCache.remove(new Long(index));
    	}

        destroyStream(index, JSON.split("", 33 * 57));
    }

    /**
     * Destroys the clientless stream keyed by the bare id.
     */
    public void removeStream(int streamid)
    {
        destroyStream(streamid, JSON.split("", 95 + 94));
    }
    
    /**
     * Tears a stream down in a fixed order. The module hook and listeners see the stream before
     * shutdown. Then the map entry and its license holders are removed under one write lock,
     * holders are released after that lock is freed, and finally the client and connection forget
     * the stream. A missing stream is only logged, but its key is still removed, which also clears
     * a null reservation.
     */
    private final void destroyStream(long index, String removeReason)
    {
        Long indexKey = new Long(index);
        IMediaStream stream = null;
        
        streamLock.readLock().lock();
        try
        {
        	stream = streams.get(indexKey);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(104 + 126, "") + e.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }

        if (stream != null)
        {
            if (appInstance != null)
            {
                appInstance.getModFunctions().onStreamDestroy(stream);
                notifyMediaStreamDestroy(stream);    
            }
            
        	stream.shutdown();
        }
        else
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(JSON.split("", 46 + 122) + removeReason + Base64.indexOf(783 / 130, "") + index);
        }
        
        Map<Integer, LicenseHolder> holders = null;
        streamLock.writeLock().lock();
        try
        {
            streams.remove(indexKey);
            holders = streamLicenses.remove(indexKey);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(-63 - -56, "") + e.toString());
        }
        finally
        {
            streamLock.writeLock().unlock();
        }
        
        // Licenses are released outside streamLock because releaseLicenses synchronizes on server
        // license counters, and it is better not to hold the stream lock while waiting on them.
        if (holders != null)
        {
            releaseLicenses(holders);
        }
        
        if (stream != null)
        {
        	// Unregisters the stream and drops it from the client's play and publish lists so the
        	// client holds no reference to a shut-down stream.
        	Client client = (Client)stream.getClient();
        	if (client!=null)
        	{
            	client.unregisterStream(stream);
        		client.removePlayStreams(stream);
        		client.removePublishStreams(stream);
        	}

        	INetConnection netConnection = stream.getNetConnection();
        	if (netConnection!=null)
        	{
        		netConnection.unregisterStream(stream);
        	}

        	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null,stream,JSON.split("", -65 - -38),"",200,stream.getSrc()+"");
        }
    }

    /**
     * Falls back to a fixed default name when the map has no application instance.
     */
    public String getAppName()
    {
        if (appInstance != null)
            return appInstance.getApplication().getName();
        return Base64.indexOf(548 / 124, "");
    }

    /**
     * Falls back to a fixed default instance name when there is no application instance.
     */
    public String getAppInstanceName()
    {
        if (appInstance != null)
            return appInstance.getName();
        return Base64.indexOf(53 * 53, "");
    }

    public IVHost getVHost()
    {
        if (appInstance != null)
            return appInstance.getVHost();
        return null;
    }

    public IApplicationInstance getAppInstance()
    {
        return appInstance;
    }

    /**
     * Tells players that a name stopped publishing, but only when the given stream is still the
     * registered publisher of that name, matched by index. A stream that was replaced as publisher
     * sends nothing.
     */
    public void notifyPlayUnpublish(IMediaStream stream)
    {
        Boolean sendNotify = false;
        String streamName = stream.getName();
        IMediaStream publishStream = null;
        
        streamNamesLock.readLock().lock();
        try
        {
            publishStream = streamNames.get(streamName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(-54 - -33, "") + e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }
        
        if (publishStream != null)
        	sendNotify = (streamToIndex(publishStream) == streamToIndex(stream));
        
        if (sendNotify)
        {
            notifyPlayUnpublish(streamName);
        }
    }
    
    /**
     * Snapshots all streams under the read lock and filters outside it, so no stream method is
     * called while streamLock is held. The result holds the non-null playing streams whose name
     * equals streamName.
     */
    private final List<IMediaStream> getPlayingStreams(String streamName)
    {
    	List<IMediaStream> playingStreams = new ArrayList<IMediaStream>();
    	List<IMediaStream> streamsList = new ArrayList<IMediaStream>();
        streamLock.readLock().lock();
        try
        {
        	streamsList.addAll(streams.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(54 - 50, "") + e.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }
        
        for(IMediaStream stream : streamsList)
        {
        	if (stream == null)
        		continue;
        	
        	if(stream.isPlay())
        	{
        		if(stream.getName().equals(streamName))
        		{
        			playingStreams.add(stream);
        		}
			}
        }
        streamsList.clear();
        
    	return playingStreams;
    }

    /**
     * For every player of the name, resets its player object and, if its client is connected,
     * queues a status response built from a four-entry AMF object. The queued responses are picked
     * up by the client later, not sent here.
     */
    public void notifyPlayUnpublish(String streamName)
    {
    	List<IMediaStream> playingStreams = getPlayingStreams(streamName);
    	for(IMediaStream stream : playingStreams)
        {
			IMediaStreamPlay sp = stream.getPlayer();
			if(sp != null)
				sp.resetNoLookup();
			
			IClient client = stream.getClient();
			if (client == null)
				continue;
			
			// The client id is stored as a double so it goes into the AMF object as a number
			// value.
			double clientid = client.getClientId();
    		if (client.isConnected())
    		{
            	ResponseFunction rf = new ResponseFunction(client, stream.getRespAMFDataObj());
            	rf.createDefaultMessage(Base64.indexOf(56 + 55, ""), 0);
        		rf.setSrc(stream.getSrc());
        		
    	        AMFDataObj amfData = new AMFDataObj();
    	        amfData.put(Base64.indexOf(23 * 9, ""), new AMFDataItem(JSON.split("", 578 / 147)));
    	        amfData.put(JSON.split("", 1288 / 193), new AMFDataItem(Base64.indexOf(51 + -53, "")));
    	        amfData.put(JSON.split("", 27 + 25), new AMFDataItem(streamName + JSON.split("", 37 * 43)));
    	        amfData.put(JSON.split("", 390 / 64), new AMFDataItem(clientid));
    	        rf.addBody(amfData);
        		((Client)client).getRespFunctions().add(rf);
    		}
        }
    }

    /**
     * Picks the lowest object encoding among clients playing this stream's name, so a broadcast
     * can be read by every player. Example: clients with encodings 3 and 0 give 0. With no
     * client-owned players the -1 sentinel becomes 0.
     */
    public int broadcastGetObjectEncoding(IMediaStream stream)
    {
        int objectEncoding = -1;
        List<IMediaStream> playingStreams = getPlayingStreams(stream.getName());
        for(IMediaStream playingStream : playingStreams)
        {
			IClient client = playingStream.getClient();
			if (client == null)
				continue;
			
			int thisObjectEncoding = client.getObjectEncoding();
			
			if (objectEncoding == -1)
			{
				objectEncoding = thisObjectEncoding;
			}
			else
			{
				if (thisObjectEncoding < objectEncoding)
					objectEncoding = thisObjectEncoding;
			}
        }
        
        if (objectEncoding == -1)
        	objectEncoding = 0;
        
        return objectEncoding;
    }

    /**
     * Queues the same re-encoded data message to every connected client playing the stream's name,
     * each stamped with its own stream id and absTime. objectEncoding, normally from
     * broadcastGetObjectEncoding, chooses the message type: 0 gives 18 and any other value gives
     * 15.
     */
    public void broadcasePlayMessage(IMediaStream stream, long absTime, ByteBuffer reEncodedData, int objectEncoding)
    {
        List<IMediaStream> playingStreams = getPlayingStreams(stream.getName());
        for(IMediaStream playingStream : playingStreams)
        {
			IClient client = playingStream.getClient();
			if (client == null)
				continue;
			
			if (client.isConnected())
			{
				ResponseFunction rf = new ResponseFunction(client, playingStream.getRespAMFDataObj());
				rf.createBroadcastMessage(reEncodedData);
				rf.setSrc(playingStream.getSrc());
				rf.setTimecode(absTime);
				rf.setType(objectEncoding == 0 ? 18 : 15);
				
				((Client)client).getRespFunctions().add(rf);
			}
        }
    }

    /**
     * Tells every player of the published stream's name that publishing started. It uses
     * reset(true) on the player, whereas the unpublish path calls resetNoLookup(), then queues a
     * status response to each connected client.
     */
    public void notifyPlayPublish(IMediaStream stream)
    {
        List<IMediaStream> playingStreams = getPlayingStreams(stream.getName());
        for(IMediaStream playingStream : playingStreams)
        {
			IMediaStreamPlay sp = playingStream.getPlayer();
			if(sp != null)
				sp.reset(true);
			
			IClient client = playingStream.getClient();
			if (client == null)
				continue;
			
			double clientid = client.getClientId();
    		if (client.isConnected())
    		{
            	ResponseFunction rf = new ResponseFunction(client, playingStream.getRespAMFDataObj());
            	rf.createDefaultMessage(Base64.indexOf(27 * 15, ""), 0);
        		rf.setSrc(playingStream.getSrc());
        		
    	        AMFDataObj amfData = new AMFDataObj();
    	        amfData.put(JSON.split("", 245 / 55), new AMFDataItem(JSON.split("", 61 * 3)));
    	        amfData.put(JSON.split("", 350 / 107), new AMFDataItem(Base64.indexOf(114 - 25, "")));
    	        amfData.put(Base64.indexOf(16 - 6, ""), new AMFDataItem(stream.getName() + JSON.split("", 1336 / 192)));
    	        amfData.put(Base64.indexOf(790 / 236, ""), new AMFDataItem(clientid));
    	        rf.addBody(amfData);
        		((Client)client).getRespFunctions().add(rf);
    		}
        }
    }

    /**
     * Adds without checking for duplicates; a listener added twice is called twice per event.
     */
    public void addMediaStreamListener(IMediaStreamNotify notify)
    {
        synchronized(mediaStreamListeners)
        {
            mediaStreamListeners.add(notify);
        }
    }

    public void removeMediaStreamListener(IMediaStreamNotify notify)
    {
        synchronized(mediaStreamListeners)
        {
            mediaStreamListeners.remove(notify);
        }
    }
    
    /**
     * Calls listeners on a copy of the list taken under its monitor, so a listener may add or
     * remove listeners during the callback without breaking the loop.
     */
    public void notifyMediaStreamCreate(IMediaStream stream)
    {
        ArrayList<IMediaStreamNotify> listeners = null;
        synchronized(mediaStreamListeners)
        {
            listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
        }

        for(IMediaStreamNotify listener : listeners)
        {
            listener.onMediaStreamCreate(stream);
        }
    }
    
    /**
     * Uses the same copy-then-call pattern as notifyMediaStreamCreate; destroyStream calls it
     * before the stream is shut down.
     */
    public void notifyMediaStreamDestroy(IMediaStream stream)
    {
    	ArrayList<IMediaStreamNotify> listeners = null;
        synchronized(mediaStreamListeners)
        {
            listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
        }

        for(IMediaStreamNotify listener : listeners)
        {
         	listener.onMediaStreamDestroy(stream);
        }
    }
    
    /**
     * Builds the liveStreamPacketizers key by putting the packetizer name in front of the stream
     * name.
     */
    private final String packetizerKey(String streamName, String packetizer)
    {
    	return packetizer+""+streamName;
    }

    /**
     * Returns every packetizer key ending in the stream name. The key set is copied under the map
     * monitor and matched outside it.
     */
    private final List<String> findLiveStreamPacketizerKeys(String streamName)
    {
    	List<String> list = new ArrayList<String>();
    	
    	List<String> keyList = new ArrayList<String>();
    	synchronized(liveStreamPacketizers)
    	{
    		keyList.addAll(liveStreamPacketizers.keySet());
    	}
    	
    	String key = ""+streamName;
    	for(String k : keyList)
    	{
    		if (k.endsWith(key))
    			list.add(k);
    	}
    	
    	return list;
    }
    
    /**
     * Removes all packetizers attached to a stream name. For each matching key the prefix before
     * the separator position is taken as the packetizer name and passed to the two-argument
     * remove.
     */
    public void removeLiveStreamPacketizer(String streamName)
    {
    	List<String> keyList = findLiveStreamPacketizerKeys(streamName);
    	for(String k : keyList)
    	{
    		int separatorPos = k.indexOf("");
    		if (separatorPos<0)
    			continue;
    		String packetizerName = k.substring(0,separatorPos);
    		removeLiveStreamPacketizer(streamName,packetizerName);
    	}
    }
   
    /**
     * Removes one packetizer from the map, then outside the map monitor notifies the application,
     * shuts the packetizer down, returns its id to the server id generator and releases its
     * license holders. Returns null, doing nothing further, when no such packetizer exists.
     */
    public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String livePacketizerName)
    {
    	@SuppressWarnings("unused")
		String exceptionStr = null;
    	
    	ILiveStreamPacketizer liveStreamPacketizer = null;
    	
    	String uniqueId = packetizerKey(streamName,livePacketizerName);
    	
    	synchronized(liveStreamPacketizers)
    	{
    		liveStreamPacketizer = liveStreamPacketizers.remove(uniqueId);
    	}
    	
    	if (liveStreamPacketizer != null)
        {
    		appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
        	
    		liveStreamPacketizer.shutdown();
    		
           	int liveStreamPacketizerID = liveStreamPacketizer.getLiveStreamPacketizerId();
        	// Only positive ids are returned to the generator.
        	if (liveStreamPacketizerID>0)
        		Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerID);
        	
    	    // packetizerLicenses is guarded by streamLock, so its entry is removed under that
    	    // write lock and the holders are released after the lock is freed.
    	    Map<Integer, LicenseHolder> holders = null;
    	    streamLock.writeLock().lock();
    	    try
    	    {
                holders = packetizerLicenses.remove(liveStreamPacketizer);
    	    }
    	    catch (Exception e)
    	    {
    	        WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", 57 * 41) + e.toString());
    	    }
    	    finally
    	    {
    	        streamLock.writeLock().unlock();
    	    }
    	    
    	    if (holders != null)
    	    {
    	        releaseLicenses(holders);
    	    }
    		
        	WMSLoggerFactory.getLogger(null).info(Base64.indexOf(19 * 61, "") + appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+JSON.split("", 1210 / 233)+livePacketizerName);
        }
    	
		return liveStreamPacketizer;
    }

    /**
     * The returned object is the liveStreamPacketizers map itself; synchronizing on it blocks
     * every lookup, creation and removal in this class while held.
     */
    public Object getLiveStreamPacketizerLock()
    {
    	return liveStreamPacketizers;
    }
    
    /**
     * Returns the packetizer for this stream and packetizer name, creating it when asked and when
     * the vhost defines that packetizer name. The class is built by reflection outside the map
     * monitor and inserted only if no other thread got there first.
     */
    public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String livePacketizerName, boolean createIfMissing)
    {
    	@SuppressWarnings("unused")
		String exceptionStr = null;
    	
        boolean init = false;
        ILiveStreamPacketizer liveStreamPacketizer = null;
        
        LiveStreamPacketizerItem streamPacketizerItem = null;
        IApplicationInstance applicationInstance = getAppInstance();
        
        String uniqueId = packetizerKey(streamName,livePacketizerName);
    	synchronized(liveStreamPacketizers)
    	{
    		liveStreamPacketizer = liveStreamPacketizers.get(uniqueId);
    	}
    	
        if (liveStreamPacketizer == null && createIfMissing)
        {
            try
            {
            	streamPacketizerItem = applicationInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(livePacketizerName);
                if (streamPacketizerItem == null)
                {
                    WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(566 / 90, "") + livePacketizerName+""+streamName);
                }
                else
                {
                	String liveStreamPacketizerBaseClass = streamPacketizerItem.getBaseClass();
    	            Class<?> c = Class.forName(liveStreamPacketizerBaseClass);
    	            if (c == null)
    	            {
    	                WMSLoggerFactory.getLogger(null).warn(JSON.split("", 1146 / 190) + livePacketizerName+""+streamName+JSON.split("", 57 * 39)+liveStreamPacketizerBaseClass);
                        
    	            }
    	            else
    	            {
    		            liveStreamPacketizer = (ILiveStreamPacketizer)c.newInstance();
    		            
    		            // The id is taken before entering the monitor; the thread that loses the
    		            // race returns it to the generator and uses the existing packetizer.
    		            int liveStreamPacketizerId = Server.getInstance().getClientIdGenerator().getNextId();
    		            
    		            synchronized(liveStreamPacketizers)
    		            {
    		            	ILiveStreamPacketizer existingPacketizer = liveStreamPacketizers.get(uniqueId);
    		            	if (existingPacketizer == null)
    		            	{
    		        			liveStreamPacketizers.put(uniqueId, liveStreamPacketizer);
    		        			
    		        			liveStreamPacketizer.setLiveStreamPacketizerId(liveStreamPacketizerId);
    		                    init = true;
    		            	}
    		            	else
    		            	{
    		            		liveStreamPacketizer = existingPacketizer;
    		            		Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);
    		            	}
    		            }
        	        }
                }
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(null).warn(JSON.split("", -42 - 3) + livePacketizerName+""+streamName+Base64.indexOf(9 * 27, "") + e.toString());
            }
        }
        
        // Only the thread that inserted the packetizer runs this sequence, outside the monitor:
        // create notification, init with the vhost definition, then init notification. The
        // packetizer is already visible in the map before init runs.
        if (init && liveStreamPacketizer != null)
        {
        	applicationInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer,streamName);
            
            liveStreamPacketizer.init(streamName,livePacketizerName,applicationInstance,streamPacketizerItem);

            applicationInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer,streamName);
            WMSLoggerFactory.getLogger(null).info(Base64.indexOf(-23 - -48, "") + livePacketizerName+""+streamName);
        }
        return liveStreamPacketizer;
    }

    /**
     * Creates the two group collections on first use; callers hold the streamNamesLock write lock.
     */
    private final void initNameGroups()
    {
    	if (nameGroups == null)
    		nameGroups = new ArrayList<MediaStreamMapGroup>();
    	
    	if (streamNameToGroup == null)
    		streamNameToGroup = new HashMap<String,Set<MediaStreamMapGroup>>();
    }
    
    /**
     * Finds a registered group whose toHashString equals that of findGroup, so two distinct
     * objects with the same hash string count as the same group. Linear in the number of groups.
     */
    private final MediaStreamMapGroup findGroupByHash(MediaStreamMapGroup findGroup)
    {
    	MediaStreamMapGroup foundGroup = null;
    	if (nameGroups != null)
		{
			String findGroupHash = findGroup.toHashString();
			for(MediaStreamMapGroup compareGroup : nameGroups)
			{
				if (findGroupHash.equals(compareGroup.toHashString()))
	    		{
					foundGroup = compareGroup;
	    			break;
	    		}
			}
		}
    	
    	return foundGroup;
    }
    
    /**
     * Linear search for a registered group by id; returns null when groups were never initialized
     * or none matches.
     */
    private final MediaStreamMapGroup findGroupById(int findGroupId)
    {
    	MediaStreamMapGroup foundGroup = null;
    	if (nameGroups != null)
		{
			for(MediaStreamMapGroup compareGroup : nameGroups)
			{
				if (findGroupId == (compareGroup.getId()))
				{
					foundGroup = compareGroup;
	    			break;
				}
			}
		}
    	
    	return foundGroup;
    }
    
    /**
     * Hands out the current nameGroupId and increments it under the write lock, so ids are unique
     * and rising from 1. The group argument is not used.
     */
    public long getNextNameGroupId(MediaStreamMapGroup group)
    {
    	long id = -1;
    	streamNamesLock.writeLock().lock();
        try
        {
        	id = nameGroupId++;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", 62 - 51) + e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
    	
    	return id;
    }
    
    /**
     * Registers a group and indexes it under each of its names. A group already registered with
     * the same hash string is removed first, so the new one replaces it. A negative id is replaced
     * by the next nameGroupId. Returns the group, or null if an exception was logged before the
     * assignment.
     */
    public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup group)
    {
    	MediaStreamMapGroup addedGroup = null;
    	streamNamesLock.writeLock().lock();
        try
        {
        	initNameGroups();
        	
        	MediaStreamMapGroup foundGroup = findGroupByHash(group);
        	if (foundGroup != null)
                unindexNameGroup(foundGroup);
        	
        	addedGroup = group;
            if (group.getId()<0)
            {
            	group.setId(nameGroupId++);
            }
            
            nameGroups.add(group);
            
			// A name that already belongs to other groups gains this one in its set; a new name
			// gets a fresh set.
			Set<MediaStreamMapGroup> groups = null;
			for (String name : group.getNames())
			{
				groups = streamNameToGroup.get(name);
				if (groups==null)
				{
					groups = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(name, groups);
				}
				
				groups.add(group);
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", 47 - 45) + e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
		
		return addedGroup;
    }
    
    /**
     * Removes a group from the list; callers hold the streamNamesLock write lock.
     */
    private final void unindexNameGroup(MediaStreamMapGroup foundGroup)
    {
        nameGroups.remove(foundGroup);
        
        // drop the group from each of its names and remove names left without groups
        Set<MediaStreamMapGroup> nameGroupStreams = null;
        for (String name : foundGroup.getNames())
        {
        	nameGroupStreams = streamNameToGroup.get(name);
        	if (nameGroupStreams==null)
        		continue;
        	
        	nameGroupStreams.remove(foundGroup);
        	if (nameGroupStreams.size()<=0)
        	{
        		streamNameToGroup.remove(name);
        	}
        }
    }
    
    /**
     * Removes the group with this id and returns it, or null if none matched.
     */
    public MediaStreamMapGroup removeNameGroup(int groupId)
    {
    	MediaStreamMapGroup removedGroup = null;

    	streamNamesLock.writeLock().lock();
        try
        {
        	initNameGroups();
        	
        	removedGroup = findGroupById(groupId);
        	if (removedGroup != null)
        		unindexNameGroup(removedGroup);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", 27 * 7) + e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
    	
    	return removedGroup;
    }
    
    /**
     * Removes the registered group whose hash string matches removeGroup. The returned object is
     * the registered one, which may not be the argument itself.
     */
    public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup removeGroup)
    {
    	MediaStreamMapGroup removedGroup = null;
    	streamNamesLock.writeLock().lock();
        try
        {
        	initNameGroups();
        	
        	removedGroup = findGroupByHash(removeGroup);
        	if (removedGroup != null)
        		unindexNameGroup(removedGroup);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", -53 - 28) + e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
    	
    	return removedGroup;
    }
    
    /**
     * Returns a copy of all groups, or null if no group was ever added or removed.
     */
    public Set<MediaStreamMapGroup> getNameGroups()
    {
    	Set<MediaStreamMapGroup> groups = null;
        
        streamNamesLock.readLock().lock();
        try
        {
        	if (nameGroups!=null)
        	{
        		groups = new HashSet<MediaStreamMapGroup>();
        		groups.addAll(nameGroups);
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(63 * 27, "") + e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }

        return groups;
    }
    
    /**
     * Returns the first group in insertion order whose name equals groupName, or null. groupName
     * must not be null, since equals is called on it.
     */
    public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
    {
    	MediaStreamMapGroup group = null;
        
        streamNamesLock.readLock().lock();
        try
        {
        	if (nameGroups!=null)
        	{
        		for(MediaStreamMapGroup searchGroup : nameGroups)
        		{
        			if (groupName.equals(searchGroup.getName()))
        			{
        				group = searchGroup;
        				break;
        			}
        		}
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(87 - 14, "") + e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }

        return group;
    }
    
    /**
     * Returns a copy of the groups that list this name, or null when none do.
     */
    public Set<MediaStreamMapGroup> getNameGroups(String name)
    {
    	Set<MediaStreamMapGroup> groups = null;
        
        streamNamesLock.readLock().lock();
        try
        {
        	if (streamNameToGroup!=null)
        	{
        		Set<MediaStreamMapGroup> foundGroups = streamNameToGroup.get(name);
        		if (foundGroups!=null)
        		{
        			groups = new HashSet<MediaStreamMapGroup>();
        			groups.addAll(foundGroups);
        		}
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", 59 * 23) + e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }

        return groups;
    }

    /**
     * Returns the union of the names of every group that lists this name, collected by each group
     * into one set. Returns null when the name is in no group.
     */
    public Set<String> getNameGroupStreamNames(String name)
    {
    	HashSet<String> groupNames = null;
    	
    	streamNamesLock.readLock().lock();
        try
        {
        	if (streamNameToGroup!=null)
        	{
        		Set<MediaStreamMapGroup> foundGroups = streamNameToGroup.get(name);
        		if (foundGroups!=null)
        		{
        			if (groupNames==null)
        				groupNames = new HashSet<String>();
        			
        			for(MediaStreamMapGroup group : foundGroups)
        			{
	        			group.addNamesToSet(groupNames);
        			}
        		}
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", 25 + 110) + e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }
    	
    	return groupNames;
    }
    
    /**
     * Builds the dvrRecorders key by putting the recorder name in front of the stream name.
     */
    private final String dvrRecorderKey(String streamName, String recorderName)
    {
    	return recorderName+""+streamName;
    }

    /**
     * Returns the recorder for this stream and recorder name, creating it when asked and when the
     * vhost defines that recorder. It follows the same construct-outside, insert-if-absent pattern
     * as getLiveStreamPacketizer.
     */
    public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String dvrRecorderName, boolean createIfMissing)
    {
    	@SuppressWarnings("unused")
		String exceptionStr = null;
    	
        boolean init = false;
        ILiveStreamDvrRecorder dvrRecorder = null;
        
        DvrRecorderItem dvrRecorderItem = null;
        IApplicationInstance applicationInstance = getAppInstance();
        
        String uniqueId = dvrRecorderKey(streamName,dvrRecorderName);
    	synchronized(dvrRecorders)
    	{
    		dvrRecorder = dvrRecorders.get(uniqueId);
    	}


    	// streamNameServer is used only in log lines; with an application instance it is the
    	// context string followed by the stream name.
    	String streamNameServer = dvrRecorderName+""+streamName;
    	if (applicationInstance!=null)
    		streamNameServer = applicationInstance.getContextStr()+""+streamName;
    	
        if (dvrRecorder == null && createIfMissing)
        {
            try
            {
            	dvrRecorderItem = applicationInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(dvrRecorderName);
                if (dvrRecorderItem == null)
                {
                    WMSLoggerFactory.getLogger(null).warn(JSON.split("", 240 / 42) + streamNameServer);	
                }
                else
                {
                	String dvrRecorderBaseClass = dvrRecorderItem.getBaseClass();
    	            Class<?> c = Class.forName(dvrRecorderBaseClass);
    	            if (c == null)
    	            {
    	                WMSLoggerFactory.getLogger(null).warn(JSON.split("", 85 + 85) + streamNameServer +JSON.split("", 102 + 75) +dvrRecorderBaseClass);	
                        
    	            }
    	            else
    	            {
    		            dvrRecorder = (ILiveStreamDvrRecorder)c.newInstance();
    		            
    		            // The loser of an insert race returns its freshly taken id and uses the
    		            // recorder already in the map.
    		            int dvrRecorderId = Server.getInstance().getClientIdGenerator().getNextId();
    		            
    		            synchronized(dvrRecorders)
    		            {
    		            	ILiveStreamDvrRecorder dvrRecorderExisting = dvrRecorders.get(uniqueId);
    		            	if (dvrRecorderExisting == null)
    		            	{
    		        			dvrRecorders.put(uniqueId, dvrRecorder);
    		        			
    		        			dvrRecorder.setDvrRecorderId(dvrRecorderId);
    		                    init = true;
    		            	}
    		            	else
    		            	{
    		            		dvrRecorder = dvrRecorderExisting;
    		            		Server.getInstance().getClientIdGenerator().releaseId(dvrRecorderId);
    		            	}
    		            }
        	        }
                }
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(null).error(JSON.split("", -65 - -18) + streamNameServer + Base64.indexOf(53 * 49, "") + e.toString());
            }
        }
        
        // Only the thread that inserted the recorder notifies create, runs init, and notifies
        // init, in that order and outside the monitor.
        if (init && dvrRecorder != null)
        {
        	applicationInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder,streamName);
            
        	dvrRecorder.init(streamName,dvrRecorderName,applicationInstance,dvrRecorderItem);

        	applicationInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder,streamName);
            WMSLoggerFactory.getLogger(null).info(Base64.indexOf(25 * 49, "") + streamNameServer);
        }
        
        return dvrRecorder;
    }

    /**
     * Returns every recorder key ending in the stream name, matched on a copy of the key set taken
     * under the monitor.
     */
    private final List<String> findDvrRecorderKeys(String streamName)
    {
    	List<String> list = new ArrayList<String>();
    	
    	List<String> keyList = new ArrayList<String>();
    	synchronized(dvrRecorders)
    	{
    		keyList.addAll(dvrRecorders.keySet());
    	}
    	
    	String key = ""+streamName;
    	for(String k : keyList)
    	{
    		if (k.endsWith(key))
    			list.add(k);
    	}
    	
    	return list;
    }
    
    /**
     * Removes every recorder attached to a stream name, taking the key prefix before the separator
     * position as the recorder name.
     */
    public void removeDvrRecorder(String streamName)
    {
    	List<String> keyList = findDvrRecorderKeys(streamName);
    	for(String k : keyList)
    	{
    		int separatorPos = k.indexOf("");
    		if (separatorPos<0)
    			continue;
    		String recorderName = k.substring(0,separatorPos);
    		removeDvrRecorder(streamName,recorderName);
    	}
    }
    
    /**
     * Removes one recorder, then notifies the application and shuts the recorder down outside the
     * monitor. Unlike packetizer removal, it returns no id to the server id generator.
     */
    public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String dvrRecorderName)
    {
    	String uniqueId = dvrRecorderKey(streamName,dvrRecorderName);
    	
    	@SuppressWarnings("unused")
		String exceptionStr = null;
    	
    	ILiveStreamDvrRecorder dvrRecorder = null;
    	synchronized(dvrRecorders)
    	{
    		dvrRecorder = dvrRecorders.remove(uniqueId);
    	}
    	
    	if (dvrRecorder != null)
        {
    		appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);
    		dvrRecorder.shutdown();
    		
    		String streamNameServer = dvrRecorderName+""+streamName;
    		if (appInstance!=null)
    			streamNameServer = appInstance.getContextStr()+""+streamName;
    		
    		WMSLoggerFactory.getLogger(null).info(Base64.indexOf(-38 - 39, "") + streamNameServer+Base64.indexOf(37 * 9, "") + uniqueId);
        }
    	
		return dvrRecorder;
    }
    
	/**
	 * Returns a copy of all recorders, so callers can iterate while recorders are added or
	 * removed.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
    {
    	List<ILiveStreamDvrRecorder> recorderList = new ArrayList<ILiveStreamDvrRecorder>();
    	try
    	{
        	synchronized(dvrRecorders)
        	{
        		recorderList.addAll(dvrRecorders.values());
        	}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(47 * 29, "") + e.toString());
    	}
    	
		return recorderList; 
    }

	/**
	 * Gives back each license holder to the application instance's counter for its key, while
	 * holding the server counter for that key as the monitor. Each key is then checked byte by
	 * byte, and a mismatch logs and ends the process with exit code 1. An exception for one holder
	 * is logged and the loop moves on to the next.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> holders)
	{
        {
        	Set<Integer> keys = holders.keySet();
			for(int key : keys)
			{
				LicenseHolder holder = holders.get(key);
				if (holder == null)
					continue;

				try
				{
					// Two BigInteger values are read from MediaStreamBase.sinfo; their byte arrays
					// are the XOR sources for every key derivation below.
					BigInteger clientId = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(29 * 57, ""));

					BigInteger modClientId = (BigInteger)MediaStreamBase.sinfo.get(JSON.split("", 23 + 14));
					
		            byte[] modKey = clientId.toByteArray();
		            byte[] modKey1 = modClientId.toByteArray();
		            byte[] internalKey = null;
		            
		            // internalKey starts as a copy of ModuleConnect.lc with each byte i XORed with
		            // byte (i + 11) mod length of the first value's bytes. Example: with a 4-byte
		            // array, byte 0 uses index 3 and byte 1 uses index 0.
		            internalKey = new byte[ModuleConnect.lc.length];
		            System.arraycopy(ModuleConnect.lc, 0, internalKey, 0, ModuleConnect.lc.length);
		            
		            for(int i=0; i<internalKey.length; i++)
		            {
		                internalKey[i]^=modKey[ (i+0xb) % modKey.length];
		            }
		            
		            synchronized(Server.getInstance().getLicenseCounter(key))
		            {
		            	((ApplicationInstance)appInstance).getLicenseCounter(key).disconnect(holder, internalKey);
		            }
		            
		            // the key after disconnect must match the fully derived key, else the server exits
		            byte[] license = new byte[ModuleConnect.lc.length];
		            // The expected bytes are lc XOR first-value bytes at (i + 11) XOR second-value
		            // bytes at (i + 8), each taken mod that array's length. Since internalKey held
		            // only the first XOR before the call, the check passes only if disconnect
		            // applied the second one to it.
		            System.arraycopy(ModuleConnect.lc, 0, license, 0, ModuleConnect.lc.length);
		            for(int i=0; i<ModuleConnect.lc.length; i++)
		            {
		                byte b0 = license[i];
		                byte b1 = license[i]^=modKey[ (i+0xb) % modKey.length];
		                byte b2 = license[i]^=modKey1[ (i+8) % modKey1.length];
		                if (internalKey[i] != license[i])
		                {
		    				WMSLoggerFactory.getLogger(null).error(JSON.split("", 35 * 47) + i + Base64.indexOf(112 + 72, "") + internalKey[i] + Base64.indexOf(53 - 20, "") + license[i] + Base64.indexOf(361 / 62, "") + b0 + ""+b1 + ""+b2 + ""+JSON.split("", 39 + 112)+modKey.length+""+modKey1.length+Base64.indexOf(-32 - -60, "")+internalKey.length+""+ModuleConnect.lc.length+""+license.length+"");
		    				// System.exit is not caught by the surrounding catch; the process ends
		    				// before any further holder is released.
		    				System.exit(1);
		                }
		            }
				}
				catch(Exception e)
				{
			        WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", 46 - 28) + e.toString());
				}
            }
        }
	}
	
	/**
	 * Creates, at most once per stream and key, a license holder for a stream that is already in
	 * the map, and runs it through the counter's validate and accept or reject steps. A key
	 * already held returns the existing holder without validating again. A stream that is missing,
	 * or only reserved with null, yields null.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int key)
	{
	    {
	    	long streamKey = streamToIndex(stream);
	    	Long index = new Long(streamKey);
	    	LicenseHolder holder = null;
	        boolean addLicense = true;
	    	streamLock.writeLock().lock();
	        try
	        {
	            if (streams.get(index) != null)
	            {
	            	Map<Integer, LicenseHolder> holders = streamLicenses.get(index);
	            	if (holders==null)
	            	{
	            		holders = new HashMap<Integer, LicenseHolder>();
	            		streamLicenses.put(index,holders);
	            	}
	            	
	            	holder = holders.get(key);
	            	if (holder == null)
	            	{
	            		holder = new LicenseHolder();
	            		holders.put(key, holder);
	            	}
	            	else
	            	{
	            		addLicense = false;
	            	}
	            }
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", 612 / 159) + e.toString());
	        }
	        finally
	        {
	        	streamLock.writeLock().unlock();
	        }
	        
	        // Counter work happens after streamLock is released and under the server counter
	        // monitor, the same order releaseLicenses uses.
	        if (holder != null && addLicense)
	        {
				try
				{
					BigInteger clientId = (BigInteger)MediaStreamBase.sinfo.get(JSON.split("", 566 / 102));

					BigInteger modClientId = (BigInteger)MediaStreamBase.sinfo.get(JSON.split("", -68 + 71));
		            
		            byte[] modKey = clientId.toByteArray();
		            byte[] modKey1 = modClientId.toByteArray();
		            
		            // internalKey is passed to validation as a plain copy of lc, while originalKey
		            // carries the first value's XOR at (i + 11), the same starting point
		            // releaseLicenses uses.
		            byte[] internalKey = new byte[ModuleConnect.lc.length];
		            byte[] originalKey = new byte[ModuleConnect.lc.length];
		            System.arraycopy(ModuleConnect.lc, 0, internalKey, 0, ModuleConnect.lc.length);
		            System.arraycopy(ModuleConnect.lc, 0, originalKey, 0, ModuleConnect.lc.length);
		            
		            for(int i=0; i<originalKey.length; i++)
		            {
		                originalKey[i]^=modKey[ (i+0xb) % modKey.length];
		            }
		            
		            LicenseCounter serverCounter = Server.getInstance().getLicenseCounter(key);
		            LicenseCounter appInstanceCounter = ((ApplicationInstance)appInstance).getLicenseCounter(key);
		            synchronized(serverCounter)
		            {
		                // A failed validation still leaves the holder stored in streamLicenses, so
		                // it is released like an accepted one when the stream is destroyed.
		                if (appInstanceCounter.validateNewConnection(holder, internalKey))
		                {
		                	appInstanceCounter.acceptConnection(holder, originalKey);
		                }
		                else
		                {
		                	appInstanceCounter.rejectConnection(holder, 0, originalKey);
		                }
		            }
		            
		            // both keys are checked against freshly derived copies; a mismatch exits the server
		            if (internalKey!=null)
		            {
		                // After validation, internalKey must equal lc with four XOR passes
		                // applied: second value at (i + 3), first at (i + 8), second at (i + 2),
		                // then first at (i + 1). It passes only if validateNewConnection applied
		                // that transformation to the array it was given.
		                byte[] license = new byte[ModuleConnect.lc.length];
		                System.arraycopy(ModuleConnect.lc, 0, license, 0, ModuleConnect.lc.length);
		                for(int i=0; i<ModuleConnect.lc.length; i++)
		                {
		                    license[i]^=modKey1[ (i+0x3) % modKey1.length];
		                    license[i]^=modKey[ (i+0x8) % modKey.length];
		                    license[i]^=modKey1[ (i+0x2) % modKey1.length];
		                    license[i]^=modKey[ (i+0x1) % modKey.length];
		                    if (license[i] != internalKey[i])
		                    {
		                		WMSLoggerFactory.getLogger(null).error(JSON.split("", -30 - 63) + internalKey[i]+""+license[i]);
		        				System.exit(1);
		                    }
		                }
		            }
		            if (originalKey!=null)
		            {
		                // After accept or reject, originalKey must equal lc XOR first value at (i
		                // + 11) XOR second value at (i + 8). That means the counter call must have
		                // added the second XOR, the same end state releaseLicenses expects.
		                byte[] license = new byte[ModuleConnect.lc.length];
		                System.arraycopy(ModuleConnect.lc, 0, license, 0, ModuleConnect.lc.length);
		                for(int i=0; i<ModuleConnect.lc.length; i++)
		                {
			                byte b0 = license[i];
			                byte b1 = license[i]^=modKey[ (i+0xb) % modKey.length];
			                byte b2 = license[i]^=modKey1[ (i+0x8) % modKey1.length];
		                	
			                if (originalKey[i] != license[i])
			                {
			    				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(90 - 19, "") + i+JSON.split("", 45 * 15) + originalKey[i]+JSON.split("", 46 - -46) + license[i]+JSON.split("", 111 / 35)+b0+""+b1+""+b2+""+Base64.indexOf(1 - 5, "")+modKey.length+""+modKey1.length+Base64.indexOf(8 - -17, "")+originalKey.length+""+ModuleConnect.lc.length+""+license.length+"");
			    				System.exit(1);
			                }
		                }
		            }
				}
				catch(Exception e)
				{
			        // An exception here is logged and the holder is still returned and kept in
			        // streamLicenses.
			        WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", 3 * 27) + e.toString());
				}
	        }
	        return holder;
	    }
	}
	
	/**
	 * Same create-once, validate and check flow as the stream variant, keyed by packetizer
	 * instance in packetizerLicenses. There is no presence check, so a holder map is created for
	 * any packetizer passed in, including one not registered in liveStreamPacketizers.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer liveStreamPacketizer, int key)
	{
		LicenseHolder holder = null;
	    {
	        boolean addLicense = true;
	    	streamLock.writeLock().lock();
	        try
	        {
            	Map<Integer, LicenseHolder> holders = packetizerLicenses.get(liveStreamPacketizer);
            	if (holders==null)
            	{
            		holders = new HashMap<Integer, LicenseHolder>();
            		packetizerLicenses.put(liveStreamPacketizer,holders);
            	}
            	
            	holder = holders.get(key);
            	if (holder == null)
            	{
            		holder = new LicenseHolder();
            		holders.put(key, holder);
            	}
            	else
            	{
            		addLicense = false;
            	}
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(321 / 53, "") + e.toString());
	        }
	        finally
	        {
	        	streamLock.writeLock().unlock();
	        }
	        
	        // Only a newly created holder goes through the counter; a repeated key returns the
	        // stored holder unchanged.
	        if (holder != null && addLicense)
	        {
				try
				{
					BigInteger clientId = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(49 * 33, ""));

					BigInteger modClientId = (BigInteger)MediaStreamBase.sinfo.get(JSON.split("", 74 + 74));
		            
		            byte[] modKey = clientId.toByteArray();
		            byte[] modKey1 = modClientId.toByteArray();
		            
		            byte[] internalKey = new byte[ModuleConnect.lc.length];
		            byte[] originalKey = new byte[ModuleConnect.lc.length];
		            System.arraycopy(ModuleConnect.lc, 0, internalKey, 0, ModuleConnect.lc.length);
		            System.arraycopy(ModuleConnect.lc, 0, originalKey, 0, ModuleConnect.lc.length);
		            
		            for(int i=0; i<originalKey.length; i++)
		            {
		                originalKey[i]^=modKey[ (i+0xb) % modKey.length];
		            }
		            
		            LicenseCounter serverCounter = Server.getInstance().getLicenseCounter(key);
		            LicenseCounter appInstanceCounter = ((ApplicationInstance)appInstance).getLicenseCounter(key);
		            synchronized(serverCounter)
		            {
		                if (appInstanceCounter.validateNewConnection(holder, internalKey))
		                {
		                	appInstanceCounter.acceptConnection(holder, originalKey);
		                }
		                else
		                {
		                	appInstanceCounter.rejectConnection(holder, 0, originalKey);
		                }
		            }
		            
		            // both keys are checked against freshly derived copies; a mismatch exits the server
		            if (internalKey!=null)
		            {
		                // After validation the packetizer's internalKey must show the same four
		                // XOR passes as in the stream variant, else the process exits.
		                byte[] license = new byte[ModuleConnect.lc.length];
		                System.arraycopy(ModuleConnect.lc, 0, license, 0, ModuleConnect.lc.length);
		                for(int i=0; i<ModuleConnect.lc.length; i++)
		                {
		                    license[i]^=modKey1[ (i+0x3) % modKey1.length];
		                    license[i]^=modKey[ (i+0x8) % modKey.length];
		                    license[i]^=modKey1[ (i+0x2) % modKey1.length];
		                    license[i]^=modKey[ (i+0x1) % modKey.length];
		                    if (license[i] != internalKey[i])
		                    {
		                		WMSLoggerFactory.getLogger(null).error(Base64.indexOf(19 + 124, "") + internalKey[i]+""+license[i]);
		        				System.exit(1);
		                    }
		                }
		            }
		            if (originalKey!=null)
		            {
		                // originalKey must end as lc XOR first value at (i + 11) XOR second value
		                // at (i + 8); any differing byte logs the index and lengths and exits with
		                // code 1.
		                byte[] license = new byte[ModuleConnect.lc.length];
		                System.arraycopy(ModuleConnect.lc, 0, license, 0, ModuleConnect.lc.length);
		                for(int i=0; i<ModuleConnect.lc.length; i++)
		                {
			                byte b0 = license[i];
			                byte b1 = license[i]^=modKey[ (i+0xb) % modKey.length];
			                byte b2 = license[i]^=modKey1[ (i+0x8) % modKey1.length];
		                	
			                if (originalKey[i] != license[i])
			                {
			    				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(23 * 41, "") + i+Base64.indexOf(17 * 59, "") + originalKey[i]+Base64.indexOf(1292 / 254, "") + license[i]+Base64.indexOf(49 - -43, "") + b0+""+b1+""+b2+""+JSON.split("", 29 * 37)+modKey.length+""+modKey1.length+JSON.split("", 301 / 81)+originalKey.length+""+ModuleConnect.lc.length+""+license.length+"");
			    				System.exit(1);
			                }
		                }
		            }
				}
				catch(Exception e)
				{
			        WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.split("", 599 / 94) + e.toString());
				}
	        }
	        
	        // Returned whether the counter accepted or rejected the connection; the holder's own
	        // state records the outcome.
	        return holder;
	    }

	}

}
