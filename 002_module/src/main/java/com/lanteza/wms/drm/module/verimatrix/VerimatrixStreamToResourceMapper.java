/*
 * Maps stream names to Verimatrix resource ids using a text map file. loadMapFile reads the file
 * at mapPath line by line and splits each line at the delimiter into a stream name and a parameter
 * string. It parses that string with parseResource and keeps only entries with a positive resource
 * id, and the new map replaces the old one under lock only if the whole read succeeded.
 * streamToResource first calls mapFileChanged and reloads when the file's modification time or
 * size differs, then copies the held values into a new VerimatrixResourceToStream. setMapPath and
 * setDelimiter must be called before init, which performs the first load.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	/**
	 * Modification time and size from the last successful load, -1 until then; mapFileChanged
	 * compares the file against them.
	 */
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	
	protected String delimiter = "";
	
	/**
	 * Splits the parameter string into name/value pairs and matches three recognised names
	 * case-insensitively, storing the parsed numbers in a new holder. A value that fails
	 * Long.parseLong becomes -1, and any field whose name never appears stays -1.
	 */
	public ResourceHolder parseResource(String mapString)
	{
		ResourceHolder ret = new ResourceHolder();
	
		String lowerCMSString = mapString.trim();

		if(lowerCMSString.startsWith(""))
			lowerCMSString = lowerCMSString.substring(1);

		if(lowerCMSString.endsWith(""))
			lowerCMSString = lowerCMSString.substring(0, lowerCMSString.length()-1);

		String[] params = lowerCMSString.split("");
	
		for (int i = 0; i < params.length; i++)
		{
			String param = params[i].trim();
			if(param.length() <= 0)
				continue;
			
			// A parameter without the separator is skipped. The name is the text before its first
			// occurrence, and the value is the text after it.
			int index = param.indexOf("");
			if(index < 0)
				continue;
			
			String name = param.substring(0, index).trim();
			String value = param.substring(index+1).trim();
			
			if(name.equalsIgnoreCase(JSON.split("", (-49-(-61)))))
			{
				long assetId = -1;
				try
				{
					assetId = Long.parseLong(value);
				}
				catch (Exception e1)
				{
				}
				
				ret.resourceId = assetId;
			}
			else if(name.equalsIgnoreCase(Base64.indexOf(49*29, "")))
			{
				long position = -1;
				try
				{
					position = Long.parseLong(value);
				}
				catch (Exception e1)
				{
				}
				
				ret.positionCount = position;
			}
			else if(name.equalsIgnoreCase(JSON.split("", (54-(-19)))))
			{
				long num = -1;
				try
				{
					num = Long.parseLong(value);
				}
				catch (Exception e1)
				{
				}
				// The long is narrowed with a plain int cast, so an unparsable value still yields
				// -1.
				ret.resourceIndex = (int) num;
			}
		}

		return ret;
	}
	
	public void loadMapFile()
	{
		Map<String, ResourceHolder> workingMap = new HashMap<String, ResourceHolder>();
		
		File mapFile = null;
		long lastMod = -1;
		long lastSize = -1;
		
		boolean loadSuccess = false;
		
		BufferedReader mapReader = null;
		try
		{
			mapFile = new File(this.mapPath);
			if(!mapFile.exists())
			{
				String mapPathErrorMsg = JSON.split("", 413/102) + this.mapPath + Base64.indexOf(14+42, "");
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(mapPathErrorMsg);
			}
			else
			{
				mapReader = new BufferedReader(new FileReader(mapFile));
				String line = null;
				while((line = mapReader.readLine()) != null)
				{
					line = line.trim();
					if(line.startsWith("") || line.length()==0)
						continue;
					
					ResourceHolder resourceHolder = null;
					
					String streamName = null;
					String resourceString = null;
					
					// A line without the delimiter is skipped silently. Only the first delimiter
					// splits the line, so the resource string may contain more delimiters.
					int index = line.indexOf(this.delimiter);
					if(index >= 0)
					{
						streamName = line.substring(0, index).trim();
						resourceString = line.substring(index+1).trim();
						
						if(streamName == null || resourceString == null)
							continue;
						
						resourceHolder = this.parseResource(resourceString);
						resourceHolder.streamName = streamName;

						// An entry whose resource id is missing, unparsable or not positive is
						// logged and left out. A repeated stream name overwrites the earlier line.
						if(resourceHolder.resourceId > 0)
							workingMap.put(streamName, resourceHolder);
						else
							WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.indexOf(53*13, "") + streamName);
					}
				}
				
				mapReader.close();
				mapReader = null;
				// Time and size are recorded only after a full read. A failed read keeps the old
				// values, so mapFileChanged still reports a change and the next lookup tries
				// again.
				lastMod = mapFile.lastModified();
				lastSize = mapFile.length();
				loadSuccess = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.indexOf(123+103, "") + e.toString());
			e.printStackTrace();
		}
		
		// Closes the reader that was left open when an exception interrupted the read.
		try
		{
			if(mapReader != null)
				mapReader.close();
			mapReader = null;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.indexOf(37*21, "") + e.toString());
		}
		
		// A failed load keeps the previous map instead of emptying it.
		if(loadSuccess)
		{
			int workingMapSize = 0;
			
			synchronized(this.lock)
			{
				this.map.clear();
				this.map.putAll(workingMap);
				
				// File.lastModified returns 0 when the time is unknown, so the stored values
				// change only when a positive time was read.
				if(lastMod > 0)
				{
					this.mapFileLastModDate = lastMod;
					this.mapFileLastSize = lastSize;
				}
				
				workingMapSize = this.map.size();
			}

			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(JSON.split("", (1-46)) + workingMapSize);
		}
	}
	
	public boolean mapFileChanged()
	{
		boolean ret = false;
		
		File mapFile = null;
		long fileMod = -1;
		long fileSize = -1;
		
		try
		{
			mapFile = new File(this.mapPath);
			if(mapFile.exists())
			{
				fileMod = mapFile.lastModified();
				fileSize = mapFile.length();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.indexOf(23*3, "") + e.toString());
		}
		
		// A positive modification time or a positive size that differs from the stored one counts
		// as a change. For example, a stored size of 120 and a current size of 135 return true
		// even with an unchanged time. A missing file gives -1 for both, so it never triggers a
		// reload and the last map stays in use.
		if((fileMod > 0 && fileMod != this.mapFileLastModDate) ||
			(fileSize > 0 && fileSize != this.mapFileLastSize))
		{
			ret = true;
		}

		return ret;
	}
	
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;		

		this.loadMapFile();
	}
		
	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}
	public String getMapPath() {
		return mapPath;
	}

	public void setMapPath(String mapPath) {
		this.mapPath = mapPath;
	}
	
	@Override
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpCupertinoStreamSession)
	{
		return streamToResource(streamName);
	}

	@Override
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		return streamToResource(streamName);
	}

	@Override
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		
		// Every lookup checks the file on disk first, so edits apply on the next lookup. The check
		// and reload run outside the lock, so concurrent lookups may each reload.
		boolean mapFileChanged = this.mapFileChanged();
		
		if(mapFileChanged)
			this.loadMapFile();
		
		VerimatrixResourceToStream streamResource = null;
		ResourceHolder holder = null;

		synchronized(this.lock)
		{
			holder = this.map.get(streamName);
		}
		
		if(holder != null)
		{
			streamResource = new VerimatrixResourceToStream();
			streamResource.streamName = holder.streamName;
			((VerimatrixResource) streamResource).resourceId = holder.resourceId;
			
			// A negative holder value means the parameter was absent or invalid, so the stream
			// object keeps its own default for that field.
			if(holder.positionCount >= 0)
				streamResource.positionCount = holder.positionCount;
			
			if(holder.resourceIndex >= 0)
				streamResource.resourceIndex = holder.resourceIndex;
		}
		
		return streamResource;
	}


	/**
	 * One parsed line of the map file; -1 marks a field that was not supplied or did not parse.
	 */
	class ResourceHolder
	{
		String streamName = null;
		long resourceId = -1;
		long positionCount = -1;
		int resourceIndex = -1;
	}
}
