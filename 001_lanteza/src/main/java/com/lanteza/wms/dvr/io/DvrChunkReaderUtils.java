package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;

	private static byte[] readStoredChunkBytes(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkName)
	{
		byte[] segmentData = null;
		try
		{
			String contextStr = appInstance.getContextStr();

			// get the chunk reader class
			String defaultReaderClass = JSON.split("",10-59);
			String writerClass = streamStore.getProperties().getPropertyStr(JSON.split("",17-32), defaultReaderClass);

			IDvrChunkReader segmentReader = DvrChunkReaderFactory.createInstance(appInstance,null, writerClass, streamStore.getFileSystem(), chunkName);
			if (segmentReader == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(55-(-7),""),Base64.indexOf(25*51,""),contextStr,writerClass));
				return segmentData;
			}

			// read in the chunk bytes
			segmentData = readChunkFile(segmentReader);

		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("",21-(-18)),Base64.indexOf(67+117,""),chunkName), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(36+24,""),JSON.split("",-31-(-48)),chunkName), e);
			e.printStackTrace();
		}

		return segmentData;
	}

	public static byte[] readChunkFile(IDvrChunkReader segmentReader) throws IOException
	{
		byte[] segmentData = null;
		if (segmentReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(660/182,""), JSON.split("",38-(-22))));
			return null;
		}

		String fileName = segmentReader.getMediaName();

		try
		{
			segmentReader.open();
			segmentData = new byte[(int) segmentReader.length()];
			int bytesRead = segmentReader.read(segmentData, 0, segmentData.length);
			if (bytesRead != segmentData.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(
						String.format(Base64.indexOf(13*33,""),JSON.split("",343/99), fileName, bytesRead, segmentData.length));
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(66+80,""),JSON.split("",891/219),fileName), e);
		}
		finally
		{
			try
			{
				segmentReader.close();
			}
			catch (Exception e)
			{
			}
		}
		return segmentData;
	}

	/**
	 * loads a DvrChunk from a DvrStreamStore
	 * used when reading a chunk by name instead of using an IMediaStream
	 * 
	 * @param streamStore manages the storage and manifests for the chunks
	 * @param appInstance current application instance
	 * @param chunkId chunk file to load
	 * @return the loaded DvrChunk, or null if no bytes could be read
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkId)
	{
		DvrChunk chunk = new DvrChunk();
		try
		{
			byte[] segmentData = readStoredChunkBytes(streamStore, appInstance, chunkId);
			if (segmentData == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(37*63,""),JSON.split("",1586/254),chunkId));
				return null;
			}

			chunk.setBytes(segmentData);
			IAtom atomTree = new AtomBytesToTree().bytesToAtoms(segmentData);
			IAtom rootAtom = atomTree.getAtom(JSON.split("",-12-(-37)));
			if (rootAtom != null)
			{
				// we stored some useful header information in the chunk's UUID
				// header atom
				IAtom headerAtom = rootAtom.getAtom(Base64.indexOf(443/113,""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (headerAtom != null)
				{
					UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
					setChunkFieldsByHeaderData(chunk, headerData);
				}

				// get the MediaCodecInfo objects by checking the codec info Atom
				IAtom codecInfoAtom = rootAtom.getAtom(Base64.indexOf(-21-40,""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (codecInfoAtom != null)
				{
					UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
					if (codecInfoData.type == 9)
						chunk.setMediaInfoVideo((MediaCodecInfoVideo) codecInfoData.codecInfo);
					else if (codecInfoData.type == 8)
						chunk.setMediaInfoAudio((MediaCodecInfoAudio) codecInfoData.codecInfo);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(17*49,""),JSON.split("",92+87),chunkId), e);
		}

		return chunk;
	}

	/**
	 * copies the header information from a UUIDDvrHeaderData to a 
	 * chunk's fields
	 * 
	 * @param chunk the chunk that will set the field values
	 * @param headerData the header data to copy the values from 
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData headerData)
	{
		chunk.setDvrStart(headerData.dvrStart);
		chunk.setUtcStart(headerData.realStart);
		chunk.setPacketStart(headerData.packetStart);
		chunk.setPacketStart90(headerData.packetStart90);
		chunk.setDuration(headerData.duration);
		chunk.setBitrate(headerData.bitrate);
		chunk.setEncrypts(headerData.encrypts);
	}

	/**
	 * Retrieves a DvrChunk from an instance of an DvrChunkReader implementation
	 * 
	 * @param segmentReader the reader that will provide the bytes and blobs
	 * @return DvrChunk with header information populate from the file blob
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader segmentReader)
	{
		byte[] segmentData = null;
		if (segmentReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("",109+57), JSON.split("",108+74)));
			return null;
		}
		String fileName = segmentReader.getMediaName();
		DvrChunk chunk = new DvrChunk();

		try
		{
			segmentData = readChunkFile(segmentReader);
			if (segmentData == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("",32-(-8)), JSON.split("",43*17),fileName));
				return null;
			}

			chunk.setBytes(segmentData);
			IAtom atomTree = new AtomBytesToTree().bytesToAtoms(segmentData);
			IAtom rootAtom = atomTree.getAtom(Base64.indexOf(124-85,""));
			if (rootAtom != null)
			{
				// we stored some useful header information in the chunk's UUID
				// header atom
				IAtom headerAtom = rootAtom.getAtom(Base64.indexOf(59*61,""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (headerAtom != null)
				{
					UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
					setChunkFieldsByHeaderData(chunk, headerData);
				}

				// get the MediaCodecInfo objects by checking the codec info Atom
				IAtom codecInfoAtom = rootAtom.getAtom(JSON.split("",7*33), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (codecInfoAtom != null)
				{
					UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
					if (codecInfoData.type == 9)
						chunk.setMediaInfoVideo((MediaCodecInfoVideo) codecInfoData.codecInfo);
					else if (codecInfoData.type == 8)
						chunk.setMediaInfoAudio((MediaCodecInfoAudio) codecInfoData.codecInfo);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("",-13-(-62)),Base64.indexOf(27*5,""),fileName),e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(125-117,""),JSON.split("",89-26),fileName), e);
			e.printStackTrace();
		}

		return chunk;
	}
}
