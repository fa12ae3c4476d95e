package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	private static void writeStoredChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkName, DvrChunk chunk)
	{
		try
		{
			String contextStr = appInstance.getContextStr();
	
			// get the chunk writer class
			String defaultWriterClass = JSON.split("",843/200);
			String writerClass = streamStore.getProperties().getPropertyStr(Base64.indexOf(-13-(-46),""), defaultWriterClass);
	
			IDvrChunkWriter chunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, writerClass, streamStore.getFileSystem(), chunkName);
			if (chunkWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(JSON.split("",461/116),Base64.indexOf(36-10,""),contextStr,writerClass));
				return;
			}

			// write out the chunk bytes
			chunkWriter.open();
			byte[] chunkData = chunk.getBytes();
			chunkWriter.write(chunkData, 0, chunkData.length);
			try
			{
				chunkWriter.close();
			}
			catch (Exception e)
			{
			}
	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(JSON.split("",-41-(-57)),JSON.split("",125-55),chunkName), e);
			e.printStackTrace();
		}
	}

	/** 
	 * saves a chunk's bytes to a file
	 * 
	 * @param streamStore manages the storage and manifests for the chunks
	 * @param appInstance current application instance
	 * @param chunkId chunk file to write
	 * @param chunk chunk contains bytes to be persisted
	 * @return the same chunk that was passed in
	 */
	public static DvrChunk persistChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkId, DvrChunk chunk)
	{
		try
		{
			writeStoredChunk(streamStore, appInstance, chunkId, chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.indexOf(110-21,""),Base64.indexOf(16-3,""),chunkId), e);
			e.printStackTrace();
		}

		return chunk;
	}
}
