/*
 * Serves a video-on-demand Cupertino index from a media file on disk. init builds a disconnected
 * stream and reads encryption settings. open then obtains a reader for the stream's extension and
 * keeps it only if it implements IMediaReaderCupertino. indexFile has that reader build the item
 * list, then resolves encryption info and stamps it onto every item. fillChunk later asks the
 * reader to write one chunk and encrypts it when needed. The readerLock object guards the shared
 * mediaReader across all of these calls. init must precede open, because open reads the stream
 * that init creates.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.Iterator;

/**
 * A file-based (VOD) Cupertino index
 */
public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase {
    /**
     * Set only by open and cleared by close, always under readerLock; while null, indexFile and
     * fillChunk skip their reader work.
     */
    private IMediaReaderCupertino mediaReader = null;
    private Object readerLock = new Object();
    private String encUrlPrefix = null;
    private String encKeyProperty = null;
    /**
     * Separate ID3 header and footer frame sets for video and audio-only chunks; fillChunk and
     * getID3Bitrate both pick between them by the isAudioChunk flag.
     */
    private ID3Frames id3Header = new ID3Frames();
    private ID3Frames id3Footer = new ID3Frames();
    private ID3Frames id3HeaderAudio = new ID3Frames();
    private ID3Frames id3FooterAudio = new ID3Frames();

    /**
     * When true, encryption keys come from the module hook calls rather than the URL-prefix or
     * stored-key paths in indexFile.
     */
    private boolean encryptionEnabled = false;

    /**
     * The raw request string kept from init, URL-encoded into the key URL that indexFile builds.
     */
    private String requestPath = null;

    /**
     * Brackets the work with VOD listener start and end notifications so listeners see the chunk
     * before and after it is filled.
     */
    @Override
    public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioChunk) {
    	((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, item, chunk, isAudioChunk);

        ID3Frames id3FramesForHeader = isAudioChunk ? id3HeaderAudio : id3Header;
        ID3Frames id3FramesForFooter = isAudioChunk ? id3FooterAudio : id3Footer;

        // Encryption info was attached to the item by indexFile; when it is null, no encryptor is
        // made and the chunk is left in clear.
        CupertinoEncInfo encInfo = item.getEncInfo();
        ICupertinoEncryptor encryptor = null;
        if(encInfo != null)
        {
        	// Lets the module hook adjust this chunk's key info before the encryptor is built from
        	// it.
        	if(encryptionEnabled)
        	{
        		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)this.httpStreamerSession, this, encInfo, chunk.getChunkIndex(), 3);
        	}
            encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
            encryptor.init(encInfo, chunk.getChunkIndex(), chunk.getStreamMode());
        }

        // The reader is used under the lock so a concurrent close cannot null or close it
        // mid-fill.
        synchronized(readerLock)
        {
            if(mediaReader != null)
            {
                mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer) appContext, this, item, chunk, isAudioChunk, id3FramesForHeader, id3FramesForFooter, encryptor);
            }
        }
        
        // Some encryptors work while the reader writes, and others encrypt the finished chunk
        // afterwards; only the latter kind is applied here.
        if(encryptor != null && encryptor.isChunkEncryptor())
        	LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
        if(encryptor != null)
        	encryptor.close();
        
    	((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, item, chunk, isAudioChunk);
    }

    /**
     * Each encryption setting is read first from the streamer context properties and then from the
     * application instance properties, so an instance value overrides a context value, and both
     * fall back to the current field value.
     */
    @Override
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String requestString, String streamExt, String streamName, long startTime, long chunkCount, TimedTextRequest timedTextRequest) {
        super.init(appContext, httpSession, requestString, streamExt, streamName, startTime, chunkCount, timedTextRequest);

        MediaStreamMap mediaStreamMap = appInstance.getStreams();
        // A disconnected stream is bound to this session so open can reach the app instance, vhost
        // readers and storage path through it.
        stream = new MediaStreamDisconnected();
        stream.init(mediaStreamMap, 0, new WMSProperties());
        stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
        stream.setHTTPStreamerSession(httpSession);
        this.requestPath = requestString;

        WMSProperties mediaCupertinoProps = appContext.getProperties();
        WMSProperties cupertinoProps = appInstance.getProperties();

        encUrlPrefix = mediaCupertinoProps.getPropertyStr(Base64.indexOf(102-62, ""), encUrlPrefix);        
        encUrlPrefix = cupertinoProps.getPropertyStr(Base64.indexOf(43*59, ""), encUrlPrefix);

        encKeyProperty = mediaCupertinoProps.getPropertyStr(Base64.indexOf(825/157, ""), encKeyProperty);
        encKeyProperty = cupertinoProps.getPropertyStr(JSON.split("", 33+21), encKeyProperty);

        encryptionEnabled = mediaCupertinoProps.getPropertyBoolean(JSON.split("", 49-13), encryptionEnabled);
        encryptionEnabled = cupertinoProps.getPropertyBoolean(JSON.split("", 29*15), encryptionEnabled);
    }

    /**
     * Must run after open; without a reader no items are produced, yet the encryption branch still
     * runs and the loop simply finds no items.
     */
    public void indexFile(IHTTPStreamerSession httpSession) {

        synchronized(readerLock)
        {
            if(mediaReader != null)
            {
                mediaReader.indexFile(this);
            }
        }

        String logPrefix = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;

        // The key source is chosen in order: the module hook when encryption is enabled, else a
        // generated key when a URL prefix is set, else the stored info from
        // LiveStreamPacketizerCupertinoUtils.
        if(encryptionEnabled)
        {
			CupertinoEncInfo newEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, newEncInfo, -1L, 1);
			// Only valid hook output replaces encInfo; otherwise encInfo keeps whatever the base
			// class held.
			if(newEncInfo.isValid())
			{
				newEncInfo.setEncMethodIfNotSet();
				encInfo = newEncInfo;
			}
        }
        else if(encUrlPrefix != null)
        {
            // When no key exists for the stream, encInfo is left untouched.
            byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
            if(encKey != null)
            {
                if(httpSession != null)
                    appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, encKey);

                String encUrlFull = encUrlPrefix;
                if(encUrlFull.endsWith("")==false)
                    encUrlFull+="";
                encUrlFull += appInstance.getApplication().getName() + "" + appInstance.getName() + ""+HTTPStreamerUtils.urlEncode(requestPath)+JSON.split("", -13-22);

                // The key is kept as both a hex string and raw bytes, with the built URL as its
                // location, and flagged internal.
                encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrlFull);
                encInfo.setInternal(true);
            }
        }
        else
        {
            encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
        }

        // Logs either the key with its URL or, for the two method codes checked, the method name.
        if(encInfo != null)
        {
            if(encInfo.getEncKey()!=null && encInfo.getEncUrl()!=null)
            {
                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.split("", 77+22)+logPrefix+Base64.indexOf(33*5, "")+encInfo.getEncKey().substring(28)+Base64.indexOf(1+35, "")+encInfo.getEncUrl());
            }
            else if(encInfo.getEncMethod()==100 || encInfo.getEncMethod()==101)
            {
                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.split("", 433/71)+logPrefix+Base64.indexOf(12+107, "")+CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
            }
        }

        long encKeyIndex = 0;
        // Items inherit the last valid info, so a chunk whose hook result is invalid reuses the
        // previous valid key rather than going unencrypted.
        CupertinoEncInfo lastValidEncInfo = encInfo;

        Iterator itemIterator = items.iterator();
        while (itemIterator.hasNext())
        {
            IHTTPStreamerCupertinoIndexItem item = (IHTTPStreamerCupertinoIndexItem) itemIterator.next();
            
            if(encryptionEnabled)
            {
    			// Each item starts from a clone of the base info, not of the previous item's, so
    			// hook edits do not build up across items.
    			CupertinoEncInfo newEncInfo;
    			if(encInfo==null)
    				newEncInfo = new CupertinoEncInfo();
    			else
    				newEncInfo = encInfo.clone();
    			CupertinoEncInfo itemEncInfo = newEncInfo;
	        	// Indexes start at 1; for three items the hook sees 1, 2 and 3.
	        	encKeyIndex++;
    			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, itemEncInfo, encKeyIndex, 2);
    			// When the hook returns info equal to the last valid one, the earlier object is
    			// kept, so consecutive items share one instance.
    			if(itemEncInfo.isValid() && !itemEncInfo.equals(lastValidEncInfo))
    			{
    				itemEncInfo.setEncMethodIfNotSet();
    				lastValidEncInfo = itemEncInfo;
    			}
            }
            
            // Without encryption enabled, every item gets the same encInfo, which may be null.
            item.setEncInfo(lastValidEncInfo);
        }
    }

    @Override
    public void close() {
        super.close();
        try
        {
            synchronized(readerLock)
            {
                if (mediaReader != null)
                    mediaReader.close();
                // Cleared even if close throws inside the lock; when an exception escapes before
                // this step, it is only logged.
                mediaReader = null;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.indexOf(1084/189, "") + e.toString());
        }
    }

    @Override
    public void open() {
        super.open();
        // Reopening first closes any current reader; close also calls super.close and re-enters
        // readerLock, which Java monitors allow.
        synchronized(readerLock)
        {
            if(mediaReader!=null)
                close();
            mediaReader = null;
        }

        try {
            // The reader name is derived from the stream extension, so the extension selects the
            // reader implementation.
            String readerModule = streamExt+JSON.split("", 57*49);
            String readerName = readerModule;
            IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), readerName);
            if (reader != null)
            {
                IApplicationInstance appInstance = stream.getStreams().getAppInstance();
                String rootPath = appInstance.getStreamStoragePath();
                reader.init(appInstance, stream, readerModule, rootPath, streamName);
                reader.open(rootPath, streamName);
                // A reader without Cupertino support is closed and logged, leaving mediaReader
                // null so later calls do nothing.
                if(reader instanceof IMediaReaderCupertino)
                {
                    synchronized(readerLock)
                    {
                        mediaReader = (IMediaReaderCupertino)reader;
                    }
                }
                else
                {
                    reader.close();
                    WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.split("", 45 - -63)+streamExt+""+streamName);
                }
            }
        } catch (Exception e) {
            // Any failure while opening is logged, not thrown, and mediaReader stays null.
            WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.indexOf(106+64, "") + e.toString());
        }
    }

	/**
	 * Adds the bitrate that the ID3 header and footer add per chunk. For a 500-byte header, empty
	 * footer and chunkDurationTarget 10000, this gives 500*8*1000/10000 = 400.
	 */
	@Override
	public int getID3Bitrate(boolean isAudioChunk)
	{
        ID3Frames id3FramesForHeader = isAudioChunk ? this.id3HeaderAudio : this.id3Header;
        ID3Frames id3FramesForFooter = isAudioChunk ? this.id3FooterAudio : this.id3Footer;

		int id3Bitrate = 0;
		// A zero or negative target would divide by zero or give a negative rate, so 0 is returned
		// instead.
		if(chunkDurationTarget>0)
		{
			// The long factors keep size*8*1000 from overflowing int before the division.
			id3Bitrate = (int)(id3Bitrate + id3FramesForHeader.getSize()*8L*1000L/chunkDurationTarget);
			id3Bitrate = (int)(id3Bitrate + id3FramesForFooter.getSize()*8L*1000L/chunkDurationTarget);
		}
		return id3Bitrate;
    }
    
    @Override
    public ID3Frames getID3FramesHeader()
    {
        return id3Header;
    }

    @Override
    public ID3Frames getID3FramesFooter()
    {
        return id3Footer;
    }

    @Override
    public ID3Frames getID3FramesHeaderAudio()
    {
        return id3HeaderAudio;
    }

    @Override
    public ID3Frames getID3FramesFooterAudio()
    {
        return id3FooterAudio;
    }
}
